package com.dalbefen.nxplayer.playlistmanager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbefen.nxplayer.PlaylistsHost;
import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.model.MediaFileItem;
import com.dalbefen.nxplayer.model.PlaylistItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static com.dalbefen.nxplayer.PlaylistsHost.row;
import static com.dalbefen.nxplayer.PlaylistsHost.waitFor;
import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerFragmentTest {
    private MediaRepository repository;

    @Before
    public void setUp() throws Exception {
        TestUtils.resetSingletons();
        repository = Injection.provideMediaRepository(RuntimeEnvironment.getApplication());
    }

    private static int at(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((PlaylistItem) list.getAdapter().getItem(i)).getName().equals(name))
                return i;
        return -1;
    }

    private static PlaylistItem item(ListView list, String name) {
        return at(list, name) < 0 ? null : (PlaylistItem) list.getAdapter().getItem(at(list, name));
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playlistsTab() throws Exception {
        File a = file("Music/a.mp3", "a"), b = file("Music/b.mp3", "bb");
        PlaylistManagerFragment fragment = PlaylistManagerFragment.newInstance();
        PlaylistsHost host = PlaylistsHost.host(fragment);
        ListView list = fragment.getView().findViewById(R.id.list_view);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.text_notification).getVisibility());

        // "Add to new playlist" of the library screens: the tab follows the repository
        repository.addNewPlaylist("Road", MediaType.AUDIO, MediaType.AUDIO, false);
        repository.addFilesToPlaylist(Arrays.asList(new MediaFileItem(a.getPath(), MediaType.AUDIO, MediaType.AUDIO),
                new MediaFileItem(b.getPath(), MediaType.AUDIO, MediaType.AUDIO)), "Road", (step, total) -> { });
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(2, item(list, "Road").getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("[2 audios]", ((TextView) row.findViewById(R.id.text_desc)).getText().toString());

        list.performItemClick(row, 0, 0);
        assertEquals("Road", host.editorRequest.getName());

        fragment.onContextItemSelected(row(R.id.action_play, 0));
        Intent play = shadowOf(host).getNextStartedActivity();
        assertTrue(play.getComponent().getClassName().endsWith("AudioPlayerActivity"));
        assertEquals(item(list, "Road").getAbsoluteName(), play.getStringExtra("fileName"));

        fragment.onContextItemSelected(row(R.id.action_backup, 0));
        Dialog export = ShadowDialog.getLatestDialog();
        assertEquals("Road" + host.getString(R.string.backup_ext),
                ((TextView) export.findViewById(R.id.dlg_ep_textName)).getText().toString());
        ok();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertEquals(host.getString(R.string.backupplaylist) + "(2/2)", shadowOf((ProgressDialog) progress).getMessage().toString());
        PlaylistItem backup = item(list, "Road_backup");
        assertTrue(backup.isBackuped());
        File folder = new File(FileUtils.getAppExternalFolder(), "Road_backup");
        assertTrue(new File(folder, "b.mp3").exists());

        fragment.onContextItemSelected(row(R.id.action_info, 1));
        String details = message();
        assertTrue(details, details.contains("Items: 2") && details.contains("Backed up: Yes"));

        fragment.onContextItemSelected(row(R.id.action_delete, 1));
        ok();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(folder.exists());
        assertTrue(b.exists());
    }

    @Test
    public void backupRefusals() throws Exception {
        repository.addNewPlaylist("Road", MediaType.AUDIO, MediaType.AUDIO, false);
        repository.addNewPlaylist("Road_backup", MediaType.AUDIO, MediaType.AUDIO, true);
        repository.addNewPlaylist("Live", MediaType.STREAM, MediaType.STREAM, false);
        PlaylistManagerFragment fragment = PlaylistManagerFragment.newInstance();
        PlaylistsHost host = PlaylistsHost.host(fragment);
        ListView list = fragment.getView().findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getCount() == 3);

        fragment.onContextItemSelected(row(R.id.action_backup, at(list, "Live")));
        assertEquals(host.getString(R.string.playlistcannotbackupstreamplaylist), message());
        fragment.onContextItemSelected(row(R.id.action_backup, at(list, "Road_backup")));
        assertEquals(host.getString(R.string.playlistisbackedup), message());

        fragment.onContextItemSelected(row(R.id.action_backup, at(list, "Road")));
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ep_textName);
        assertEquals("Road_backup_1", name.getText().toString());
        name.setText("Road_backup");
        ok();
        assertEquals(host.getString(R.string.playlistnameexistent), message());
        assertEquals(3, list.getAdapter().getCount());
    }
}
