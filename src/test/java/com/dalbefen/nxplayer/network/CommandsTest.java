package com.dalbefen.nxplayer.network;

import android.app.Application;
import android.content.Intent;

import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;
import com.dalbefen.nxplayer.network.httpserver.presenter.URLStatus;
import com.dalbefen.nxplayer.network.httpserver.presenter.URLStatusParser;
import com.dalbefen.nxplayer.player.remoteplayer.IRemotePlayer;
import com.dalbefen.nxplayer.player.remoteplayer.PlayerState;
import com.dalbefen.nxplayer.player.remoteplayer.RemotePlayerNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.concurrent.CompletableFuture;

import static com.dalbefen.nxplayer.network.NetTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    /** The playing player as RemotePlayerNative sees it. */
    public static class Player implements IRemotePlayer {
        public final PlayerState state = new PlayerState();
        public String calls = "";

        public String getTitle() { return state.getMTitle(); }
        public MediaType getType() { return state.getMType(); }
        public long getPosition() { return state.getMPosition(); }
        public long getDuration() { return state.getMDuration(); }
        public PlayerState getState() { return state; }
        public boolean isPlaying() { return state.getMIsPlaying(); }
        public boolean getPrevNextEnabled() { return state.getMPrevNextEnabled(); }
        public void play() { calls += "play "; state.setMIsPlaying(true); }
        public void pause() { calls += "pause "; state.setMIsPlaying(false); }
        public void stop() { calls += "stop "; }
        public void prev() { calls += "prev "; }
        public void next() { calls += "next "; }
        public void setPosition(long pos) { calls += "seek" + pos + " "; state.setMPosition(pos); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<HttpFileService> server;

    @Before
    public void setUp() throws Exception {
        library();
        server = startServer();
    }

    @After
    public void tearDown() {
        server.destroy();
    }

    /** A request from another thread, while the main looper runs (the player answers there). */
    private static String command(String path) throws Exception {
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
            try {
                return body(get(HttpFileServerUtils.PREFIX_COMMAND + path));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        until(reply::isDone);
        return reply.get();
    }

    private String nextPlayed() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName() + " " + intent.getStringExtra("fileName");
    }

    @Test
    public void mobileAnswersItsTypeButPlaysNothing() throws Exception {
        assertEquals("mobile", command("appid"));
        assertEquals("5.3.1", command("version"));
        assertNotEquals("OK", command("playstream" + song.getPath()));
        assertEquals("KO", command("playcontrol/play"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvPlaysAndIsControlled() throws Exception {
        assertEquals("tv", command("appid"));
        assertEquals("OK", command("playstream" + video.getPath()));
        assertEquals(".player.video.VideoPlayerActivity " + video.getPath(), nextPlayed());
        assertEquals("OK", command("playstream/playlist/Mix/playlist.m3u"));
        assertTrue(nextPlayed().startsWith(".player.audio.AudioPlayerActivity "));
        assertEquals("KO", command("playstream/playlist/Nothing/playlist.m3u"));
        String url = "http://" + local() + song.getPath();
        assertEquals("OK", command("playstream" + URLStatusParser.Factory.getUrl(new URLStatus(MediaType.AUDIO, url))));
        assertEquals(".player.audio.AudioPlayerActivity " + url, nextPlayed());

        assertTrue(command("playcontrol/getstate").contains("<title>" + app.getString(com.dalbefen.nxplayer.R.string.notstarted)));
        Player player = new Player();
        player.state.setMTitle("Song");
        player.state.setMType(MediaType.AUDIO);
        player.state.setMDuration(90000);
        RemotePlayerNative nativePlayer = new RemotePlayerNative(app, player);
        for (String c : new String[]{"play", "pause", "prev", "next", "setposition/1500"}) assertEquals("OK", command("playcontrol/" + c));
        assertEquals("play pause prev next seek1500 ", player.calls);
        assertEquals("type:audio", command("playcontrol/gettype"));
        assertEquals("title:Song", command("playcontrol/gettitle"));
        assertEquals("position:1500", command("playcontrol/getposition"));
        assertEquals("duration:90000", command("playcontrol/getduration"));
        assertEquals("isplaying:false", command("playcontrol/isplaying"));
        assertEquals("prevnext:false", command("playcontrol/getprevnext"));
        PlayerState state = new PlayerState();
        assertTrue(state.readFromString(command("playcontrol/getstate").substring("state:".length())));
        assertEquals("Song", state.getMTitle());
        assertEquals(1500, state.getMPosition());
        nativePlayer.release();
    }
}
