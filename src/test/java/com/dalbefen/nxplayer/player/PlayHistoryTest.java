/*
 * Drives the recent-items screen of MainActivity against a history of a stream and a local clip
 * saved at 5000 of 60000 ms. It checks that clicking the clip starts VideoPlayerActivity with the
 * clip path and position appended. It also checks that the share context action opens a chooser,
 * that delete leaves one stored entry, and that the view-type menu item swaps grid and list.
 */
package com.dalbefen.nxplayer.player;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.XmlHistoryParser;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.dalbefen.nxplayer.Screens.*;
import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayHistoryTest {
    @Test
    public void replayAtPositionShareRemoveAndSwitchView() throws Exception {
        TestUtils.resetSingletons();
        File clip = file("Movies/clip.mp4", "c");
        XmlHistoryParser.insertHistoryItem(RuntimeEnvironment.getApplication(),
                new HistoryItem(MediaType.STREAM, "http://h/live.m3u8"));
        XmlHistoryParser.insertHistoryItem(RuntimeEnvironment.getApplication(),
                new HistoryItem(MediaType.VIDEO, clip.getPath(), 5000, 60000));
        // The clip, inserted last, sits at position 0, so the click and the share below act on it;
        // position 1 is the stream.
        MainActivity a = start(R.id.action_recent);
        assertEquals(2, list(a).getCount());

        list(a).performItemClick(null, 0, 0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The saved 5000 ms becomes the position parameter of the fileName extra, after nxext=1.
        assertEquals(clip.getPath() + "?nxext=1&position=5000", play.getStringExtra("fileName"));

        contextItem(a, 0, R.id.action_shareto);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        // Deleting position 1, the stream, leaves only the clip in the stored history.
        contextItem(a, 1, R.id.action_delete);
        assertEquals(1, XmlHistoryParser.readHistoryList(a).size());

        // Records the current kind, so the check holds whichever view the screen starts with:
        // after the toggle a grid must have become a list, and a list must no longer be one.
        boolean grid = list(a) instanceof GridView;
        shadowOf(a).clickMenuItem(R.id.action_viewtype);
        assertEquals(grid, list(a) instanceof ListView);
    }
}
