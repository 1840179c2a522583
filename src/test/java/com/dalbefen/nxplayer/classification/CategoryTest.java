/*
 * Drives the folder screen of each media tab the way a user would. open scans a Music/Rock folder
 * holding two files, sets folder grouping as the tab's default, starts the app on the tab and
 * opens the single folder row. The tests then use the list's clicks and context menus to play one
 * file or all files, add selected files to playlists and filter by them, delete and share, hide
 * file info in the video grid, and tag GIFs. Each test checks what happens through started
 * intents, files on storage, dialogs, toasts or row tags.
 */
package com.dalbefen.nxplayer.classification;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.data.MediaLocalDataSourceTest;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.player.audio.AudioPlayerActivity;
import com.dalbefen.nxplayer.sort.CategoryType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.dalbefen.nxplayer.Screens.*;
import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    private File rock;

    private MainActivity open() throws Exception {
        return open(MediaType.AUDIO, "mp3", R.id.action_audio);
    }

    /** Scans Music/Rock (a.ext, b.ext), then opens its folder on the tab as a user does. */
    private MainActivity open(MediaType type, String ext, int tab) throws Exception {
        // Resetting first binds the repository to this test's context before anything scans.
        TestUtils.resetSingletons();
        file("Music/Rock/a." + ext, "a");
        file("Music/Rock/b." + ext, "b");
        rock = new File(Environment.getExternalStorageDirectory(), "Music/Rock");
        MediaLocalDataSourceTest.scan(Injection.provideMediaRepository(RuntimeEnvironment.getApplication()), rock);
        // With folder grouping as the default, the tab's first row is the Rock folder, which is
        // the only one scanned.
        CategoryType.Companion.setDefaultType(RuntimeEnvironment.getApplication(), type, CategoryType.FOLDER);
        MainActivity a = start(tab);
        list(a).performItemClick(null, 0, 0);
        idle();
        // The folder's files load in the background, so the wait lasts until both a and b are
        // shown.
        waitFor(() -> list(a).getCount() == 2);
        return a;
    }

    private static FileInfoItem item(MainActivity a, int pos) {
        return (FileInfoItem) list(a).getItemAtPosition(pos);
    }

    @Test
    public void listPlayOneAndPlayAllFromPosition() throws Exception {
        MainActivity a = open();
        list(a).performItemClick(null, 0, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(rock, "a.mp3").getPath(), play.getStringExtra("fileName"));

        // Play all is started from row 1, which is why the playlist URL ends with index=1.
        contextItem(a, 1, R.id.action_playall);
        String all = shadowOf(a).getNextStartedActivity().getStringExtra("fileName");
        assertTrue(all, all.endsWith("_tempplaylist.m3u?nxext=1&index=1"));
        // The part before '?' is the temporary m3u file; it must list both of the folder's files.
        assertEquals(2, M3uPlaylistParser.readPlaylist(new File(all.substring(0, all.indexOf('?')))).size());
    }

    @Test
    public void addSelectedToNewAndExistingPlaylistThenFilterThem() throws Exception {
        MainActivity a = open();
        contextItem(a, 0, R.id.action_select);
        view(a, R.id.button_addto).performClick();
        // With no playlists yet, Add to asks for a name, and entering Mix creates the playlist
        // holding the one selected file.
        enter("Mix");
        File mix = M3uPlaylistParser.getPlaylistFile("Mix", false);
        waitFor(() -> M3uPlaylistParser.readPlaylist(mix).size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MediaType.AUDIO, XmlPlaylistParser.readPlaylistsList().get(0).getMediaType());

        contextItem(a, 1, R.id.action_select);
        view(a, R.id.button_addto).performClick();
        // Row 0 of this dialog is now the existing Mix playlist, so b is appended to it and the
        // count becomes 2.
        dialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> M3uPlaylistParser.readPlaylist(mix).size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[Mix]", item(a, 0).mTag);

        view(a, R.id.button_filter).performClick();
        // The first filter entry is Mix, which holds both files; the list is expected to end up
        // empty.
        dialog().getListView().performItemClick(null, 0, 0);
        ok(dialog());
        waitFor(() -> list(a).getCount() == 0);
    }

    @Test
    public void deleteAfterConfirmationAndShare() throws Exception {
        MainActivity a = open();
        contextItem(a, 0, R.id.action_shareto);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        contextItem(a, 0, R.id.action_delete);
        // Deletion waits for the confirmation dialog; only after OK does the file disappear and
        // the list drop to one row.
        ok(dialog());
        waitFor(() -> list(a).getCount() == 1);
        assertFalse(new File(rock, "a.mp3").exists());
        assertEquals("1 file deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInfoHidesInGridForVideo() throws Exception {
        MainActivity a = open(MediaType.VIDEO, "mp4", R.id.action_video);
        contextItem(a, 0, R.id.action_info);
        // Video folders show as a grid; the info action hides the info block in the row and saves
        // the choice as false under category.fileinfo.show.
        assertEquals(View.GONE, list(a).getChildAt(0).findViewById(R.id.layout_info).getVisibility());
        assertFalse(PreferencesHandler.getBoolean(a, "category.fileinfo.show", true));
    }

    @Test
    public void gifsTaggedWithPlaylistsOfTheirSubtype() throws Exception {
        MainActivity a = open(MediaType.IMAGE, "gif", R.id.action_image);  // GIFs are images played as video
        contextItem(a, 0, R.id.action_select);
        view(a, R.id.button_addto).performClick();
        enter("Gifs");
        waitFor(() -> "[Gifs]".equals(item(a, 0).mTag));
    }
}
