package com.dalbefen.nxplayer.network;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.RemotePlaybackHelper;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.model.MediaCategoryItem;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;
import com.dalbefen.nxplayer.network.httpserver.presenter.RepositoryHelper;
import com.dalbefen.nxplayer.sort.CategoryType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.dalbefen.nxplayer.network.NetTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemotePlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HttpFileService> server;
    private SharingTest.Host host;
    private MediaRepository repository;

    @Before
    public void setUp() throws Exception {
        repository = library();
        server = startServer();
        host = Robolectric.buildActivity(SharingTest.Host.class).setup().get();
        PreferencesHandler.putString(host, "remote.ip", local());
    }

    @After
    public void tearDown() {
        server.destroy();
    }

    private AlertDialog alert() throws Exception {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    @Config(qualifiers = "television")
    public void tvPlaysWhatThisDeviceShares() throws Exception {
        RepositoryHelper helper = new RepositoryHelper(repository);
        List<MediaCategoryItem> folders = new ArrayList<>();
        repository.readCategoriesByType(MediaType.AUDIO, CategoryType.FOLDER, folders::addAll);
        String category = helper.getCategoryNameForRemotePlay(folders.get(0));
        assertEquals("/audio/folder/Music/playlist.m3u", category);
        assertEquals("/playlist/Mix/playlist.m3u", helper.getPlaylistNameForRemotePlay(new PlaylistItem("Mix", 2, false, MediaType.AUDIO, MediaType.AUDIO)));
        assertNull(helper.getPlaylistNameForRemotePlay(new PlaylistItem("Nothing", 0, false, MediaType.AUDIO, MediaType.AUDIO)));

        new RemotePlaybackHelper(host, song.getPath(), MediaType.AUDIO).start();
        Intent[] played = new Intent[1];
        until(() -> (played[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(HttpFileServerUtils.Factory.getNetworkPathPrefix() + song.getPath(), played[0].getStringExtra("fileName"));
        assertTrue(played[0].getBooleanExtra("isRemote", false));
    }

    @Test
    public void otherDevicesOfferTheRemoteExplorer() throws Exception {
        new RemotePlaybackHelper(host, song.getPath(), MediaType.AUDIO).start();
        AlertDialog dialog = alert();
        assertEquals(host.getString(R.string.remotetypeerror), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> host.remoteExplorerRequested);
        assertNull(shadowOf(app).getNextStartedActivity());

        server.destroy();
        new RemotePlaybackHelper(host, song.getPath(), MediaType.AUDIO).start();
        until(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(String.format(host.getString(R.string.remoteconnecterror), local()),
                ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
    }
}
