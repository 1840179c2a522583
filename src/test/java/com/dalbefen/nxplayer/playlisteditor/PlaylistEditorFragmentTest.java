/*
 * Exercises the playlist editor in MainActivity with a backed-up playlist named Trip that holds
 * two local clips and one stream. It opens the playlist, plays the stream entry, plays all from an
 * entry, re-sorts by name and by modification date, shares, deletes an entry along with its file,
 * and opens the share menu. The Screens helpers drive the UI, and waitFor polls until the list
 * reaches the state asked for.
 */
package com.dalbefen.nxplayer.playlisteditor;

import android.content.Intent;
import android.support.design.widget.BottomSheetDialog;
import android.widget.AbsListView;
import android.widget.Button;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.XmlPlaylistItem;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.sort.PlaylistSortingType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;

import static com.dalbefen.nxplayer.Screens.*;
import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistEditorFragmentTest {
    @Before
    public void setUp() throws Exception {
        TestUtils.resetSingletons();
    }

    @Test
    public void backedUpPlaylist() throws Exception {
        // The m3u lists b, a and a radio stream in that order; the true passed to XmlPlaylistItem
        // matches the true used with getPlaylistFile and getPlaylistFileName below.
        File b = file("dalbefen/nxplayer/Trip/b.mp4", "b"), a = file("dalbefen/nxplayer/Trip/a.mp4", "a");
        file("dalbefen/nxplayer/Trip/Trip.m3u", "#EXTM3U\n#EXTINF:0,b\nb.mp4\n#EXTINF:0,a\na.mp4\n#EXTINF:-1,Radio\nhttp://h/radio.mp3\n");
        XmlPlaylistParser.insertPlaylistsList(Collections.singletonList(new XmlPlaylistItem("Trip", MediaType.VIDEO, MediaType.VIDEO, true)));
        MainActivity host = start(R.id.action_playlist);
        waitFor(() -> list(host).getCount() == 1);
        // Opening the single playlist lists its three entries in file order, with b first.
        list(host).performItemClick(null, 0, 0);
        idle();
        AbsListView list = list(host);
        waitFor(() -> list.getCount() == 3);
        assertEquals(FileUtils.getFileName(b), ((M3uItemMerge) list.getItemAtPosition(0)).getFilename());

        // The stream at row 2 plays in VideoPlayerActivity, with its EXTINF name as the title
        // parameter.
        list.performItemClick(null, 2, 2);
        Intent play = shadowOf(host).getNextStartedActivity();
        assertTrue(play.getComponent().getClassName().endsWith("VideoPlayerActivity"));
        assertEquals("http://h/radio.mp3?nxext=1&title=Radio", play.getStringExtra("fileName"));

        // Play all from row 1 passes the playlist file and index=1.
        contextItem(host, 1, R.id.action_playall);
        assertEquals(M3uPlaylistParser.getPlaylistFileName("Trip", true) + "?nxext=1&index=1",
                shadowOf(host).getNextStartedActivity().getStringExtra("fileName"));

        // By name, descending: play all from "b" starts on "b"
        PlaylistSortingType.Companion.setDefaultType(host, PlaylistSortingType.NAME);
        // Descending by name puts Radio, b, a in order. Play all from row 1 passes a cached
        // playlist path and an index, and the entry at that index in the cache is b.
        view(host, R.id.button_order).performClick();
        waitFor(() -> ((M3uItemMerge) list.getItemAtPosition(0)).getTitle().equals("Radio"));
        assertEquals(host.getString(R.string.sort_name), ((Button) view(host, R.id.button_sort)).getText().toString());
        contextItem(host, 1, R.id.action_playall);
        String[] cached = shadowOf(host).getNextStartedActivity().getStringExtra("fileName").split("\\?nxext=1&index=");
        assertEquals(FileUtils.getFileName(b), M3uPlaylistParser.readPlaylist(new File(cached[0])).get(Integer.parseInt(cached[1])).getFilename());

        // By date, ascending: the older "b" before "a"; a stream goes by its title
        b.setLastModified(1_000_000L);
        a.setLastModified(2_000_000L);
        // With b modified at 1,000,000 ms and a at 2,000,000 ms, the second press of the order
        // button sorts ascending, so b is at row 0 and a at row 1.
        PlaylistSortingType.Companion.setDefaultType(host, PlaylistSortingType.MODIFIED);
        view(host, R.id.button_order).performClick();
        waitFor(() -> ((M3uItemMerge) list.getItemAtPosition(1)).getTitle().equals("a"));
        assertEquals("b", ((M3uItemMerge) list.getItemAtPosition(0)).getTitle());

        contextItem(host, 0, R.id.action_shareto);
        assertEquals(Intent.ACTION_SEND, shadowOf(host).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // Deleting row 1, a, removes a.mp4 from disk and leaves two entries in the backed-up file.
        contextItem(host, 1, R.id.action_delete);
        waitFor(() -> list.getCount() == 2);
        assertFalse(a.exists());
        assertEquals(2, M3uPlaylistParser.readPlaylist(M3uPlaylistParser.getPlaylistFile("Trip", true)).size());

        // The share item of the options menu opens a BottomSheetDialog.
        shadowOf(host).clickMenuItem(R.id.action_shareto);
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
