/*
 * Tests the IPTV tab of MainActivity. Channels come from a file picked through the system chooser
 * or downloaded from a local NanoHTTPD server, and the test then filters, plays and adds them to
 * stream playlists. Entries sharing a tvg-id are grouped into one row, so CHANNELS shows as News,
 * holding two tracks, and Sport. open sets host and list, which item and the waitFor conditions
 * then read.
 */
package com.dalbefen.nxplayer.playlistimporter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uItemMerge;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.mainui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import fi.iki.elonen.NanoHTTPD;

import static com.dalbefen.nxplayer.Screens.*;
import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistImporterFragmentTest {
    /**
     * Two entries share tvg-id n1 in group News, one Sport channel sits in group Sport, and a
     * local mp3 has no tags.
     */
    private static final String CHANNELS = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"n1\" group-title=\"News\",News HD\nhttp://h/news_hd.ts\n"
            + "#EXTINF:-1 tvg-id=\"n1\" group-title=\"News\",News SD\nhttp://h/news_sd.ts\n"
            + "#EXTINF:-1 tvg-id=\"s1\" group-title=\"Sport\",Sport\nhttp://h/sport.m3u8\n"
            + "#EXTINF:10,Local\n/m/local.mp3\n";
    private MainActivity host;
    private AbsListView list;

    @Before
    public void setUp() throws Exception {
        TestUtils.resetSingletons();
    }

    private void open() throws Exception {
        host = start(R.id.action_iptv);
        list = list(host);
    }

    private M3uItemMerge item(int position) {
        return (M3uItemMerge) list.getItemAtPosition(position);
    }

    /**
     * Clicks the row at position in the current dialog's list, then idles so the choice takes
     * effect.
     */
    private void pick(int position) {
        dialog().getListView().performItemClick(null, position, position);
        idle();
    }

    @Test
    public void iptvTab() throws Exception {
        // Of the two saved channels, the list shows one.
        ReservedPlaylistParser.writeChannels(Arrays.asList(new M3uItem("http://h/last.m3u8"), new M3uItem("/m/old.mp3")));
        open();
        waitFor(() -> list.getCount() == 1);

        // The system chooser returns a document of the primary storage
        file("Download/tv.m3u", CHANNELS);
        shadowOf(host).clickMenuItem(R.id.action_openfile);
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A picked .txt file is refused with the importplaylist_notplaylist toast.
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("Download/tv.txt", "x"))));
        assertEquals(host.getString(R.string.importplaylist_notplaylist), ShadowToast.getTextOfLatestToast());
        // The percent-encoded document id primary:Download/tv.m3u refers to the file written
        // above; once it is read, the list holds News with two tracks and Sport.
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Ftv.m3u")));
        waitFor(() -> list.getCount() == 2);
        assertEquals(2, item(0).mTracks.size());
        assertEquals("Sport", item(1).getTitle());

        // In the filter dialog, row 2 keeps only the Sport group and row 0 brings both rows back.
        view(host, R.id.button_filter).performClick();
        pick(2);
        waitFor(() -> list.getCount() == 1 && item(0).mAlbum.equals("Sport"));
        pick(0);
        waitFor(() -> list.getCount() == 2);

        // Clicking Sport starts VideoPlayerActivity with the title parameter and isIPTV set.
        list.performItemClick(null, 1, 1);
        Intent play = shadowOf(host).getNextStartedActivity();
        assertTrue(play.getComponent().getClassName().endsWith("VideoPlayerActivity"));
        assertEquals("http://h/sport.m3u8?nxext=1&title=Sport", play.getStringExtra("fileName"));
        assertTrue(play.getBooleanExtra("isIPTV", false));

        // Play all writes a playlist of the three tracks: both News variants and Sport.
        view(host, R.id.button_playall).performClick();
        play = shadowOf(host).getNextStartedActivity();
        assertEquals(3, M3uPlaylistParser.readPlaylist(new java.io.File(play.getStringExtra("fileName"))).size());

        // A new stream playlist, then an existing one
        contextItem(host, 1, R.id.action_select);
        // The name typed as Fav creates a stream playlist and tags row 1 [Fav]. Row 0 is then
        // added to it through row 0 of the choice dialog, leaving Fav with three tracks.
        view(host, R.id.button_addto).performClick();
        ((EditText) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Fav");
        ok(dialog());
        waitFor(() -> "[Fav]".equals(item(1).mTag) && !ShadowDialog.getLatestDialog().isShowing());
        contextItem(host, 0, R.id.action_select);
        view(host, R.id.button_addto).performClick();
        pick(0);
        waitFor(() -> "[Fav]".equals(item(0).mTag));
        assertEquals(3, M3uPlaylistParser.readPlaylist(M3uPlaylistParser.getPlaylistFile("Fav", false)).size());
    }

    @Test
    public void downloadFromUrl() throws Exception {
        // The server listens on a free port. /gone.m3u answers 404, /tv.m3u returns CHANNELS, and
        // any other path returns only the #EXTM3U header.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return session.getUri().equals("/gone.m3u") ? newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "none")
                        : newFixedLengthResponse(Response.Status.OK, "audio/x-mpegurl", session.getUri().equals("/tv.m3u") ? CHANNELS : "#EXTM3U\n");
            }
        };
        // The finally block stops the server even when an assertion fails.
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getListeningPort();
            open();
            shadowOf(host).clickMenuItem(R.id.action_download);
            ((EditText) dialog().findViewById(R.id.text_url)).setText(url + "/tv.m3u");
            ok(dialog());
            waitFor(() -> list.getCount() == 2);

            // The reopened dialog is prefilled with the last URL entered.
            shadowOf(host).clickMenuItem(R.id.action_download);
            EditText text = dialog().findViewById(R.id.text_url);
            assertEquals(url + "/tv.m3u", text.getText().toString());
            text.setText(url + "/gone.m3u");
            ok(dialog());
            // The 404 gives the openfilefailed toast naming the URL, and the URL is still saved as
            // download.address.
            waitFor(() -> (host.getString(R.string.openfilefailed, url + "/gone.m3u")).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(url + "/gone.m3u", PreferencesHandler.getString(host, "download.address", ""));

            // A file without items keeps the last channels; a cache file that can't be written fails
            shadowOf(host).clickMenuItem(R.id.action_download);
            // After /empty.m3u the dialog closes and the saved channels stay in place.
            enter(url + "/empty.m3u");
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertFalse(ReservedPlaylistParser.readChannels().isEmpty());
            // Creates blocked.m3u as a directory in the external cache dir, with a child inside
            // it, so a file of that name can't be written there.
            java.nio.file.Files.createDirectories(host.getExternalCacheDir().toPath().resolve("blocked.m3u/x"));
            shadowOf(host).clickMenuItem(R.id.action_download);
            enter(url + "/blocked.m3u");
            waitFor(() -> (host.getString(R.string.openfilefailed, url + "/blocked.m3u")).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop();
        }
    }
}
