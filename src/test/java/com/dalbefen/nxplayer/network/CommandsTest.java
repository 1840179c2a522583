/*
 * Exercises the command endpoint of the app's HTTP file server. Each test loads the NetTest media
 * library, starts the server service and destroys it afterwards. On a phone the server reports its
 * type but refuses playback, while under the television qualifier it starts player activities and
 * answers control queries from a running VideoPlayerActivity. command() sends each request from a
 * worker thread while the test thread keeps the main looper turning, since replies that involve
 * the player are produced there.
 */
package com.dalbefen.nxplayer.network;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;
import com.dalbefen.nxplayer.network.httpserver.presenter.URLStatus;
import com.dalbefen.nxplayer.network.httpserver.presenter.URLStatusParser;
import com.dalbefen.nxplayer.player.remoteplayer.PlayerState;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import static com.dalbefen.nxplayer.network.NetTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HttpFileService> server;

    @Before
    public void setUp() throws Exception {
        // The library is set up before the server starts, so the media it serves exists from the
        // first request.
        library();
        server = startServer();
    }

    @After
    public void tearDown() {
        // Destroying the service stops the server before the next test starts its own.
        server.destroy();
    }

    /** A request from another thread, while the main looper runs (the player answers there). */
    static String command(String path) {
        // The request runs on the common fork-join pool; a checked failure is wrapped so
        // supplyAsync can carry it.
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
            try {
                return body(get(HttpFileServerUtils.PREFIX_COMMAND + path));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            // The test thread waits through until rather than a blocking get, because the player
            // answers on the main looper.
            until(reply::isDone);
            // The future is already done, so get returns at once or rethrows the request's failure
            // wrapped.
            return reply.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String played(Intent intent) {
        // getShortClassName gives the class relative to the package, for example
        // ".player.video.VideoPlayerActivity", followed by the fileName extra.
        return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("fileName");
    }

    @Test
    public void mobileAnswersItsTypeButPlaysNothing() throws Exception {
        assertEquals("mobile", command("appid"));
        assertEquals("5.3.1", command("version"));
        // A phone refuses to play a stream and to take control commands, and starts no activity.
        assertNotEquals("OK", command("playstream" + song.getPath()));
        assertEquals("KO", command("playcontrol/play"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvPlaysAndIsControlled() throws Exception {
        assertEquals("tv", command("appid"));
        // Robolectric's metadata shadow reports a 90000 ms duration for the video, which
        // getduration returns later.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        assertEquals("OK", command("playstream" + video.getPath()));
        Intent videoPlayer = shadowOf(app).getNextStartedActivity();
        assertEquals(".player.video.VideoPlayerActivity " + video.getPath(), played(videoPlayer));
        // The Mix playlist exists in the library and opens the audio player, while the missing
        // Nothing playlist answers KO.
        assertEquals("OK", command("playstream/playlist/Mix/playlist.m3u"));
        assertTrue(played(shadowOf(app).getNextStartedActivity()).startsWith(".player.audio.AudioPlayerActivity "));
        assertEquals("KO", command("playstream/playlist/Nothing/playlist.m3u"));
        String url = "http://" + local() + song.getPath();
        // A URL wrapped in a URLStatus of audio type plays in the audio player, with the plain URL
        // as its fileName.
        assertEquals("OK", command("playstream" + URLStatusParser.Factory.getUrl(new URLStatus(MediaType.AUDIO, url))));
        assertEquals(".player.audio.AudioPlayerActivity " + url, played(shadowOf(app).getNextStartedActivity()));

        // Before any player runs, the state's title is the "not started" string.
        assertTrue(command("playcontrol/getstate").contains("<title>" + app.getString(R.string.notstarted)));
        // The video player that the first playstream asked for, as the system would start it.
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, videoPlayer).setup();
        Thread.sleep(700);      // it starts playing after a delay on a Timer
        // An always-true until lets the looper run the tasks the timer posted before querying the
        // player.
        until(() -> true);
        assertEquals("title:c.mp4", command("playcontrol/gettitle"));
        assertEquals("type:video", command("playcontrol/gettype"));
        assertEquals("duration:90000", command("playcontrol/getduration"));
        // One file was played, so there is no previous or next entry.
        assertEquals("prevnext:false", command("playcontrol/getprevnext"));
        PlayerState state = new PlayerState();
        // The reply starts with "state:", and the rest must parse into a PlayerState.
        assertTrue(state.readFromString(command("playcontrol/getstate").substring("state:".length())));
        assertTrue(state.getMIsPlaying() && "c.mp4".equals(state.getMTitle()));
        assertEquals("KO", command("playcontrol/rewind"));
        // The player is torn down so it does not stay running.
        player.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "television")
    public void tvPlaysAFolderOfThePhone() throws Exception {
        // "Play on TV" on the Clips folder: the TV fetches the phone's list into its cache, then plays it.
        String folder = "http://" + local() + "/video/folder/Clips/playlist.m3u";
        // The folder URL points at this device's own server, so the TV side fetches the Clips
        // listing over HTTP.
        assertEquals("OK", command("playstream" + URLStatusParser.Factory.getUrl(new URLStatus(MediaType.VIDEO, folder))));
        Intent[] played = new Intent[1];
        // The player starts only after the list has been fetched, so the test polls for the
        // started activity.
        until(() -> (played[0] = shadowOf(app).getNextStartedActivity()) != null);
        String list = played[0].getStringExtra("fileName");
        assertTrue(list.endsWith("/playlist.m3u"));
        String prefix = HttpFileServerUtils.Factory.getNetworkPathPrefix();
        String m3u = new String(Files.readAllBytes(new File(list).toPath()));
        // The cached list refers to each file through the network path prefix; both c.mp4 and
        // e.mp4 from Clips must appear, and the file's text is the failure message.
        assertTrue(m3u, m3u.contains("\n" + prefix + video.getPath() + "\n") && m3u.contains("\n" + prefix + video.getParent() + "/e.mp4\n"));

        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, played[0]).setup();
        Thread.sleep(700);      // it starts playing after a delay on a Timer
        until(() -> true);
        // With two entries in the played list, previous and next are offered.
        assertEquals("prevnext:true", command("playcontrol/getprevnext"));
        assertEquals("title:c.mp4", command("playcontrol/gettitle"));
        player.pause().stop().destroy();
    }
}
