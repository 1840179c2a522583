package com.dalbefen.nxplayer.network;

import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.HttpURLConnection;

import static com.dalbefen.nxplayer.network.NetTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {
    /**
     * Controller of the service started in setUp; kept so tearDown can destroy it.
     */
    private ServiceController<HttpFileService> server;

    @Before
    public void setUp() throws Exception {
        // library() comes before startServer(): it resets the singletons and fills the repository
        // whose folders and playlists the server then lists.
        library();
        server = startServer();
    }

    @After
    public void tearDown() {
        server.destroy();
    }

    /**
     * Fails with the requested path as the message when the status is not 200, so a broken entry
     * names itself; otherwise returns the M3U text.
     */
    private static String m3u(String path) throws Exception {
        HttpURLConnection c = get(path);
        assertEquals(path, 200, c.getResponseCode());
        return body(c);
    }

    @Test
    public void playlistsOverHttp() throws Exception {
        // Every link the server writes starts with this prefix. Links are matched as prefix, path
        // and newline, so a longer path that merely starts the same way does not pass.
        String prefix = HttpFileServerUtils.Factory.getNetworkPathPrefix();
        String root = m3u("/playlist.m3u");
        // The root playlist links one sub-playlist for each of the four sections.
        for (String entry : new String[]{"/playlist/playlist.m3u", "/audio/playlist.m3u", "/video/playlist.m3u", "/image/playlist.m3u"})
            assertTrue(root, root.contains(prefix + entry + "\n"));
        String lists = m3u("/playlist/playlist.m3u");
        // A playlist list gives the title line ("Mix") directly above the link to that playlist's
        // own M3U.
        assertTrue(lists, lists.contains("Mix\n" + prefix + "/playlist/Mix/playlist.m3u\n"));
        String mix = m3u("/playlist/Mix/playlist.m3u");
        // Mix holds the absolute paths saved in library(); b.mp3 is checked only by the end of its
        // line.
        assertTrue(mix, mix.contains(prefix + song.getPath() + "\n") && mix.contains("b.mp3\n"));
        String audio = m3u("/audio/playlist.m3u");
        // The audio section offers both a folder view and a genre view.
        assertTrue(audio, audio.contains(prefix + "/audio/folder/playlist.m3u\n") && audio.contains("/audio/genre/playlist.m3u\n"));
        assertTrue(m3u("/audio/folder/playlist.m3u").contains(prefix + "/audio/folder/Music/playlist.m3u\n"));
        assertTrue(m3u("/video/folder/Clips/playlist.m3u").contains(prefix + video.getPath() + "\n"));
        // The keyword is the path segment after /search; "a" finds the song a.mp3.
        assertTrue(m3u("/search/a/playlist.m3u").contains(prefix + song.getPath() + "\n"));

        // A playlist or folder the library does not have is refused with 403.
        assertEquals(403, get("/playlist/Nothing/playlist.m3u").getResponseCode());
        assertEquals(403, get("/audio/folder/Nothing/playlist.m3u").getResponseCode());
    }

    @Test
    public void filesOverHttp() throws Exception {
        // The song holds the ten bytes "0123456789", so each range below can be read straight off
        // its content.
        HttpURLConnection whole = get(song.getPath());
        assertEquals("0123456789", body(whole));
        String etag = whole.getHeaderField("ETag");
        // Sending the received ETag back as If-None-Match gives 304, with no body.
        assertEquals(304, get(song.getPath(), "If-None-Match", etag).getResponseCode());

        // Range ends are inclusive: bytes=2-5 is four bytes, "2345", out of a total of 10.
        HttpURLConnection part = get(song.getPath(), "Range", "bytes=2-5");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
        assertEquals("2345", body(part));
        // An open end runs to the last byte: 7- gives bytes 7, 8 and 9.
        assertEquals("789", body(get(song.getPath(), "Range", "bytes=7-")));
        // An end past the file is clipped: 8-50 becomes 8-9, so Content-Length is 2.
        HttpURLConnection pastEnd = get(song.getPath(), "Range", "bytes=8-50");
        assertEquals("bytes 8-9/10", pastEnd.getHeaderField("Content-Range"));
        assertEquals("2", pastEnd.getHeaderField("Content-Length"));
        assertEquals("89", body(pastEnd));
        // The last byte index is 9, so a start of 10 is unsatisfiable and gets 416.
        assertEquals(416, get(song.getPath(), "Range", "bytes=10-").getResponseCode());

        // notes.txt lies under Lib but is not a scanned media file, so it is refused.
        assertEquals(403, get(com.dalbefen.nxplayer.TestUtils.file("Lib/notes.txt", "x").getPath()).getResponseCode());
        // Resources come from a fixed set of names; an unknown name gets 403.
        assertEquals(200, get("/resource/playlista.png").getResponseCode());
        assertEquals(403, get("/resource/nothing.png").getResponseCode());
        // A thumbnail URL is "/thumbnail" followed by the file's absolute path.
        assertEquals(200, get("/thumbnail" + picture.getPath()).getResponseCode());
        // A song without a picture gets the audio icon.
        assertEquals(200, get("/thumbnail" + song.getPath()).getResponseCode());
    }

    @Test
    public void webPages() throws Exception {
        // Without the extension trial, the start page is a plain table, and folders are ordinary
        // links.
        String page = body(get("/"));
        assertTrue(page, page.contains("<table id=\"customers\">") && page.contains("href=\"/audio/folder/Music\">Music<"));
        assertTrue(body(get("/audio/folder/Music")).contains(">a.mp3</a>"));
        assertTrue(body(get("/video/filetype")).contains("href=\"/video/filetype/mp4\""));
        assertTrue(body(get("/playlist")).contains("Mix"));
        assertTrue(body(get("/playlist/Mix")).contains(">b.mp3</a>"));
        assertTrue(body(get("/search/c")).contains(">c.mp4</a>"));

        // The trial of the extension opens the fuller pages at once.
        PreferencesHandler.putLong(RuntimeEnvironment.getApplication(), "billing.castandsharingextension.fst", System.currentTimeMillis());
        // until() sleeps 25 ms, idles the main looper once and returns, so work posted after the
        // preference change is done before the next request.
        until(() -> true);
        page = body(get("/"));
        // With the trial, pages become a grid that navigates through onclick handlers instead of
        // hrefs.
        assertTrue(page, page.contains("class=\"grid-container\"") && page.contains("window.location='/audio/folder/Music'"));
        assertTrue(body(get("/image/folder/Pics")).contains("src=\"/thumbnail" + picture.getPath() + "\""));
        assertTrue(body(get("/playlist")).contains("/thumbnail" + song.getPath()));
        // In search results, items open in the page's player by their absolute path.
        assertTrue(body(get("/search/b")).contains("showPlayer('" + song.getParent() + "/b.mp3'"));
    }
}
