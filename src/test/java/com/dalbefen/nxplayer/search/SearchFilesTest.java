/*
 * Robolectric tests of the search tab of MainActivity. setUp writes four media files, scans their
 * folder into the media repository, opens the search tab and searches "beach", which matches three
 * of the four files. The tests then reopen the tab, play a result, add results to a playlist,
 * apply a filter and delete a checked file. Each step waits for the result list to reach the
 * expected count.
 */
package com.dalbefen.nxplayer.search;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.data.MediaLocalDataSourceTest;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;

import org.junit.Before;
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
public class SearchFilesTest {
    /**
     * The activity under test. setUp assigns it, and searchKeptForNextVisitAndPlay replaces it
     * with a newly started one.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        TestUtils.resetSingletons();
        file("Media/beach.mp3", "a");
        file("Media/beach.mp4", "b");
        file("Media/beach2.mp4", "c");
        file("Media/city.mp4", "d");
        // The scan runs before the tab opens, so the search works on a repository that already
        // lists these files.
        MediaLocalDataSourceTest.scan(Injection.provideMediaRepository(RuntimeEnvironment.getApplication()),
                new File(Environment.getExternalStorageDirectory(), "Media"));
        a = start(R.id.action_search);
        ((EditText) view(a, R.id.text_keyword)).setText("beach");
        view(a, R.id.button_search).performClick();
        // city.mp4 lacks the keyword, leaving beach.mp3, beach.mp4 and beach2.mp4.
        waitFor(() -> list(a).getCount() == 3);
    }

    @Test
    public void searchKeptForNextVisitAndPlay() throws Exception {
        // A second start must bring back the last keyword and its three results without a new
        // search.
        a = start(R.id.action_search);
        assertEquals("beach", ((EditText) view(a, R.id.text_keyword)).getText().toString());
        waitFor(() -> list(a).getCount() == 3);
        // Relies on beach.mp4 sitting at position 1. A video result launches VideoPlayerActivity
        // with the file path in "fileName".
        list(a).performItemClick(null, 1, 1);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("fileName").endsWith("Media/beach.mp4"));
    }

    @Test
    public void mixedSelectionRefusedThenOneTypeAddedAndFiltered() throws Exception {
        // All three results mix audio and video, so adding them to a playlist is refused with the
        // notthesametype message.
        view(a, R.id.button_selectall).performClick();
        view(a, R.id.button_addto).performClick();
        assertEquals(a.getString(R.string.addtofilelist_err_notthesametype),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        // Limiting the type to video leaves beach.mp4 and beach2.mp4.
        popup(view(a, R.id.button_type), a.getString(R.string.video));
        waitFor(() -> list(a).getCount() == 2);
        view(a, R.id.button_selectall).performClick();
        view(a, R.id.button_addto).performClick();
        enter("Beach");
        File beach = M3uPlaylistParser.getPlaylistFile("Beach", false);
        // The wait ends only when the "Beach" playlist file holds both videos and the progress
        // dialog has closed.
        waitFor(() -> M3uPlaylistParser.readPlaylist(beach).size() == 2 && !ShadowDialog.getLatestDialog().isShowing());

        view(a, R.id.button_filter).performClick();
        // Choosing the first filter entry and confirming is expected to hide both remaining
        // results.
        dialog().getListView().performItemClick(null, 0, 0);
        ok(dialog());
        waitFor(() -> list(a).getCount() == 0);
    }

    @Test
    public void deleteCheckedAfterConfirmation() throws Exception {
        // Checks the third result, which is beach2.mp4 as the file assertion below shows, then
        // deletes it from the options menu after confirmation.
        contextItem(a, 2, R.id.action_select);
        shadowOf(a).clickMenuItem(R.id.action_deletefiles);
        ok(dialog());
        waitFor(() -> list(a).getCount() == 2);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Media/beach2.mp4").exists());
        // The singular toast text is expected for a count of one.
        assertEquals("1 file deleted.", ShadowToast.getTextOfLatestToast());
    }
}
