/*
 * Robolectric tests of the playlist manager tab of MainActivity. setUp resets shared singletons
 * and then takes the media repository, which each test seeds with playlists. The tests drive the
 * tab's list through context-menu actions and dialogs, then check the list rows, dialog texts,
 * started intents and files on disk. The helpers at and item find a row by playlist name, and
 * message reads the text of the newest dialog.
 */
package com.dalbefen.nxplayer.playlistmanager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.model.MediaFileItem;
import com.dalbefen.nxplayer.model.PlaylistItem;
import com.dalbefen.nxplayer.playlisteditor.PlaylistEditorFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static com.dalbefen.nxplayer.Screens.*;
import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerFragmentTest {
    /**
     * The repository the tests seed directly; it is fetched in setUp only after
     * TestUtils.resetSingletons has run.
     */
    private MediaRepository repository;

    @Before
    public void setUp() throws Exception {
        // Must run before provideMediaRepository so the provider call comes after the reset and
        // not before it.
        TestUtils.resetSingletons();
        repository = Injection.provideMediaRepository(RuntimeEnvironment.getApplication());
    }

    /**
     * Linear scan over the adapter positions, returning the first match, so a duplicate name
     * always resolves to the lower position; -1 means no row has that name. Each item is cast to
     * PlaylistItem, so a list holding any other type throws ClassCastException.
     */
    private static int at(AbsListView list, String name) {
        for (int i = 0; i < list.getCount(); i++)
            if (((PlaylistItem) list.getItemAtPosition(i)).getName().equals(name))
                return i;
        return -1;
    }

    /**
     * Gives null when the name is absent. Otherwise it scans twice, once to test the position and
     * once to fetch it.
     */
    private static PlaylistItem item(AbsListView list, String name) {
        return at(list, name) < 0 ? null : (PlaylistItem) list.getItemAtPosition(at(list, name));
    }

    /**
     * Reads android.R.id.message from the most recently shown dialog; with no dialog, or a dialog
     * lacking that view, this throws NullPointerException.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void playlistsTab() throws Exception {
        File a = file("Music/a.mp3", "a"), b = file("Music/b.mp3", "bb");
        MainActivity host = start(R.id.action_playlist);
        AbsListView list = list(host);
        // No playlist exists yet, so the empty-tab notification is expected to be visible.
        assertEquals(View.VISIBLE, view(host, R.id.text_notification).getVisibility());

        // "Add to new playlist" of the library screens: the tab follows the repository
        repository.addNewPlaylist("Road", MediaType.AUDIO, MediaType.AUDIO, false);
        // The progress callback is ignored; only the final playlist contents matter here.
        repository.addFilesToPlaylist(Arrays.asList(new MediaFileItem(a.getPath(), MediaType.AUDIO, MediaType.AUDIO),
                new MediaFileItem(b.getPath(), MediaType.AUDIO, MediaType.AUDIO)), "Road", (step, total) -> { });
        waitFor(() -> list.getCount() == 1);
        assertEquals(2, item(list, "Road").getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The row summary counts entries by type: two audio files give "[2 audios]".
        assertEquals("[2 audios]", ((TextView) row.findViewById(R.id.text_desc)).getText().toString());

        contextItem(host, 0, R.id.action_play);
        Intent play = shadowOf(host).getNextStartedActivity();
        assertTrue(play.getComponent().getClassName().endsWith("AudioPlayerActivity"));
        // The player is expected to receive the playlist's absolute name in the "fileName" extra.
        assertEquals(item(list, "Road").getAbsoluteName(), play.getStringExtra("fileName"));

        contextItem(host, 0, R.id.action_backup);
        Dialog export = ShadowDialog.getLatestDialog();
        // The export dialog proposes the playlist name with the backup extension string appended.
        assertEquals("Road" + host.getString(R.string.backup_ext),
                ((TextView) export.findViewById(R.id.dlg_ep_textName)).getText().toString());
        ok(dialog());
        Dialog progress = ShadowDialog.getLatestDialog();
        // Accepting runs the backup behind a ProgressDialog, and a second row, "Road_backup",
        // appears when it ends.
        waitFor(() -> list.getCount() == 2);
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        // The last progress text is the backupplaylist string plus "(2/2)" for the two copied
        // files, and the dialog is no longer showing.
        assertEquals(host.getString(R.string.backupplaylist) + "(2/2)", shadowOf((ProgressDialog) progress).getMessage().toString());
        PlaylistItem backup = item(list, "Road_backup");
        assertTrue(backup.isBackuped());
        // The copies go into a folder named after the backup playlist under the app's external
        // folder; checking for b.mp3 confirms a file was copied.
        File folder = new File(FileUtils.getAppExternalFolder(), "Road_backup");
        assertTrue(new File(folder, "b.mp3").exists());

        // Position 1 is taken to be the backup row, so this depends on "Road_backup" sorting after
        // "Road".
        contextItem(host, 1, R.id.action_info);
        String details = message();
        assertTrue(details, details.contains("Items: 2") && details.contains("Backed up: Yes"));

        contextItem(host, 1, R.id.action_delete);
        ok(dialog());
        waitFor(() -> list.getCount() == 1);
        // Deleting the backup playlist removes its copied folder but leaves the source file b.mp3
        // in place.
        assertFalse(folder.exists());
        assertTrue(b.exists());

        // The row view built earlier for position 0 is reused; the click opens
        // PlaylistEditorFragment tagged with that playlist's name.
        list.performItemClick(row, 0, 0);
        idle();
        assertTrue(current(host) instanceof PlaylistEditorFragment);
        assertEquals("Road", current(host).getTag());
    }

    @Test
    public void backupRefusals() throws Exception {
        repository.addNewPlaylist("Road", MediaType.AUDIO, MediaType.AUDIO, false);
        // The last argument marks this playlist as already backed up, and the third playlist is a
        // stream; both cases are refused below.
        repository.addNewPlaylist("Road_backup", MediaType.AUDIO, MediaType.AUDIO, true);
        repository.addNewPlaylist("Live", MediaType.STREAM, MediaType.STREAM, false);
        MainActivity host = start(R.id.action_playlist);
        AbsListView list = list(host);
        waitFor(() -> list.getCount() == 3);

        // The context menu hides backup for these two; the fragment still refuses it
        current(host).onContextItemSelected(row(R.id.action_backup, at(list, "Live")));
        assertEquals(host.getString(R.string.playlistcannotbackupstreamplaylist), message());
        current(host).onContextItemSelected(row(R.id.action_backup, at(list, "Road_backup")));
        assertEquals(host.getString(R.string.playlistisbackedup), message());

        // A "Road_backup" playlist already exists, so the proposed name gets a "_1" suffix:
        // "Road_backup_1".
        contextItem(host, at(list, "Road"), R.id.action_backup);
        TextView name = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ep_textName);
        assertEquals("Road_backup_1", name.getText().toString());
        // Typing the taken name back in must be refused with the name-exists message, and no
        // fourth row may appear.
        name.setText("Road_backup");
        ok(dialog());
        assertEquals(host.getString(R.string.playlistnameexistent), message());
        assertEquals(3, list.getCount());
    }
}
