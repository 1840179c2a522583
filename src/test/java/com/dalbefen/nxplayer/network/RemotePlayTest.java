/*
 * Tests playback on the device whose address is stored in remote.ip; setUp points it at the
 * sharing server started locally. On a TV configuration, it checks the remote paths that
 * RepositoryHelper builds for a folder and a playlist. It then checks that remote play from the
 * Audio tab starts a player on the song's network link, marked as remote. Otherwise, remote play
 * shows a type error that leads to the Remote explorer, and with the server gone, a connection
 * error naming the stored address appears.
 */
package com.dalbefen.nxplayer.network;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.RemotePlaybackHelper;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;
import com.dalbefen.nxplayer.network.httpserver.presenter.RepositoryHelper;
import com.dalbefen.nxplayer.remoteexplorer.RemoteExplorerFragment;
import com.dalbefen.nxplayer.sort.CategoryType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.dalbefen.nxplayer.Screens.*;
import static com.dalbefen.nxplayer.network.NetTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemotePlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HttpFileService> server;
    private MediaRepository repository;

    @Before
    public void setUp() throws Exception {
        repository = library();
        server = startServer();
        // Remote playback in these tests therefore talks to this test's own server.
        PreferencesHandler.putString(app, "remote.ip", local());
    }

    @After
    public void tearDown() {
        server.destroy();
    }

    /**
     * Waits until the latest dialog is an AlertDialog that is actually showing, then returns it.
     */
    private AlertDialog alert() throws Exception {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The app on its Audio tab, the permission request it starts with set aside. */
    private MainActivity audioTab() throws Exception {
        // The Audio tab first lists a single row, the Music folder; clearing the started
        // activities leaves getNextStartedActivity to report only what the test itself triggers.
        MainActivity a = start(R.id.action_audio);
        waitFor(() -> list(a).getCount() == 1);
        shadowOf(app).clearNextStartedActivities();
        return a;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    @Config(qualifiers = "television")
    public void tvPlaysWhatThisDeviceShares() throws Exception {
        RepositoryHelper helper = new RepositoryHelper(repository);
        List<MediaCategoryItem> folders = new ArrayList<>();
        repository.readCategoriesByType(MediaType.AUDIO, CategoryType.FOLDER, folders::addAll);
        // A folder category maps to the path of its section, its kind and its name, ending in
        // playlist.m3u.
        assertEquals("/audio/folder/Music/playlist.m3u", helper.getCategoryNameForRemotePlay(folders.get(0)));
        assertEquals("/playlist/Mix/playlist.m3u", helper.getPlaylistNameForRemotePlay(new PlaylistItem("Mix", 2, false, MediaType.AUDIO, MediaType.AUDIO)));
        // A playlist unknown to the repository has no remote path: null.
        assertNull(helper.getPlaylistNameForRemotePlay(new PlaylistItem("Nothing", 0, false, MediaType.AUDIO, MediaType.AUDIO)));

        // A song of the Audio tab, played on the TV from its context menu.
        MainActivity a = audioTab();
        // Opens the Music folder, whose list then holds a.mp3 and b.mp3.
        list(a).performItemClick(null, 0, 0);
        idle();
        waitFor(() -> list(a).getCount() == 2);
        contextItem(a, 0, R.id.action_remoteplay);
        Intent[] played = new Intent[1];
        until(() -> (played[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The player gets the network prefix plus the song's absolute path, with isRemote set.
        assertEquals(HttpFileServerUtils.Factory.getNetworkPathPrefix() + song.getPath(), played[0].getStringExtra("fileName"));
        assertTrue(played[0].getBooleanExtra("isRemote", false));
    }

    @Test
    public void otherDevicesOfferTheRemoteExplorer() throws Exception {
        MainActivity a = audioTab();
        contextItem(a, 0, R.id.action_remoteplay);
        AlertDialog dialog = alert();
        assertEquals(a.getString(R.string.remotetypeerror), message(dialog));
        // Confirming the dialog switches to the Remote explorer and starts no player.
        ok(dialog);
        assertTrue(current(a) instanceof RemoteExplorerFragment);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With the server destroyed, the helper's connection to remote.ip fails. The wait is for a
        // dialog other than the earlier one, which shows the connection error.
        server.destroy();
        new RemotePlaybackHelper(a, song.getPath(), MediaType.AUDIO).start();
        until(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(String.format(a.getString(R.string.remoteconnecterror), local()), message(alert()));
    }
}
