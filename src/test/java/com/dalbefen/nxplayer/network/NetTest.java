package com.dalbefen.nxplayer.network;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.data.MediaRepository;
import com.dalbefen.nxplayer.data.MediaLocalDataSourceTest;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.network.httpserver.HttpFileServerUtils;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the network tests: a small library, the sharing service, requests over 127.0.0.1. */
public class NetTest {
    public static File song, video, picture;

    /** Music/a.mp3 and b.mp3, Clips/c.mp4 and e.mp4, Pics/d.png, the playlist "Mix" of the two songs. */
    public static MediaRepository library() throws Exception {
        TestUtils.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        MediaRepository repository = Injection.provideMediaRepository(context);
        song = TestUtils.file("Lib/Music/a.mp3", "0123456789");
        TestUtils.file("Lib/Music/b.mp3", "b");
        video = TestUtils.file("Lib/Clips/c.mp4", "c");
        TestUtils.file("Lib/Clips/e.mp4", "e");
        picture = TestUtils.file("Lib/Pics/d.png", "d");
        MediaLocalDataSourceTest.scan(repository, new File(Environment.getExternalStorageDirectory(), "Lib"));
        repository.addNewPlaylist("Mix", MediaType.AUDIO, MediaType.AUDIO, false);
        repository.savePlaylist("Mix", false, Arrays.asList(new M3uItem(song.getPath()),
                new M3uItem(new File(song.getParent(), "b.mp3").getPath())));
        return repository;
    }

    /** HttpFileService started as the sharing dialog starts it (a free port from 8080 on). */
    public static ServiceController<HttpFileService> startServer() {
        Context context = RuntimeEnvironment.getApplication();
        HttpFileServerUtils.Factory.getPort();
        Intent intent = new Intent(context, HttpFileService.class).setAction(HttpFileService.ACTION_STARTSERVICE);
        return Robolectric.buildService(HttpFileService.class, intent).create().startCommand(0, 1);
    }

    public static String local() {
        return "127.0.0.1:" + HttpFileServerUtils.Factory.getMPort();
    }

    /** GET http://127.0.0.1:port + path; headers as name, value pairs. */
    public static HttpURLConnection get(String path, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + local() + path.replace(" ", "%20")).openConnection();
        for (int i = 0; i < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
        c.getResponseCode();
        return c;
    }

    public static String body(HttpURLConnection c) throws Exception {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        return out.toString("UTF-8");
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            Thread.sleep(25);       // first, so that a request has reached the server before the looper runs
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail();
    }
}
