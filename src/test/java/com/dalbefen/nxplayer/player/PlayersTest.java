/*
 * Robolectric tests of the video, audio, image and dispatching players, each started by an Intent
 * whose fileName extra carries a path or URL plus query-style parameters such as index, position
 * and title. Media files come from TestUtils.file, and the MediaMetadataRetriever and MediaPlayer
 * shadows are given durations so playback can run to an end. The remote helper broadcasts commands
 * and reads the state broadcast in reply, and audioService binds one real AudioPlaybackService
 * that the activities connect to. Each test starts from reset singletons, including the audio
 * Player's static instance.
 */
package com.dalbefen.nxplayer.player;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.TestUtils;
import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.XmlHistoryParser;
import com.dalbefen.nxplayer.common.XmlPlaylistItem;
import com.dalbefen.nxplayer.common.XmlPlaylistParser;
import com.dalbefen.nxplayer.m3u.M3uItem;
import com.dalbefen.nxplayer.m3u.M3uPlaylistParser;
import com.dalbefen.nxplayer.player.audio.AudioPlaybackService;
import com.dalbefen.nxplayer.player.audio.AudioPlayerActivity;
import com.dalbefen.nxplayer.player.remoteplayer.PlayerState;
import com.dalbefen.nxplayer.player.remoteplayer.RemotePlayerUtils;
import com.dalbefen.nxplayer.player.video.ExoPlayerInstance;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;
import com.dalbefen.nxplayer.widget.ImageSliderLayout;
import com.google.android.exoplayer2.ExoPlaybackException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.dalbefen.nxplayer.TestUtils.file;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * The Robolectric application, used by the helpers to build intents, send broadcasts, read
     * preferences and register the service binding.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestUtils.resetSingletons();
        // Clears the audio Player's static sInstance by reflection so each test builds its own;
        // set(null, null) writes a static field.
        java.lang.reflect.Field player = com.dalbefen.nxplayer.player.audioplayer.Player.class.getDeclaredField("sInstance");
        player.setAccessible(true);
        player.set(null, null);
    }

    /**
     * Runs every task queued on the paused main looper, so posted UI updates and broadcast
     * deliveries finish before an assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates a file with content x and registers its duration in milliseconds with the metadata
     * shadow, so a value of 60000 makes the player see a one-minute clip.
     */
    private File media(String name, int duration) throws Exception {
        File f = file(name, "x");
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        return f;
    }

    /**
     * Builds the activity with the fileName extra and runs it through setup; the real 700 ms sleep
     * lets the Timer thread fire, and idle then runs what it posted to the main thread.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, String fileName) throws Exception {
        Intent intent = new Intent(app, cls).putExtra("fileName", fileName);
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        Thread.sleep(700);   // the video player starts after a delay on a Timer
        idle();
        return c;
    }

    /** A remote-control command, as the network side sends it; GET_STATE_ALL returns the reply. */
    private PlayerState remote(String action) {
        // The receiver is registered before anything is sent. The command and GET_STATE_ALL go out
        // in that order, with an idle after each, so the command takes effect before the state is
        // asked for. The last reply fills state, and the receiver is removed before returning.
        final PlayerState state = new PlayerState();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                state.readFromString(intent.getStringExtra(RemotePlayerUtils.STATE_VALUE));
            }
        };
        app.registerReceiver(receiver, new IntentFilter(RemotePlayerUtils.STATE_ALL));
        // setPackage restricts the broadcast to this app's own package.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle();
        app.sendBroadcast(new Intent(RemotePlayerUtils.GET_STATE_ALL).setPackage(app.getPackageName()));
        idle();
        app.unregisterReceiver(receiver);
        return state;
    }

    /** The audio service, bound as the system would bind it; every MediaPlayer source lasts 60 s. */
    private AudioPlaybackService audioService() {
        // MediaInfo(60000, 0) gives each data source a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class).create().get();
        // Registers the service's binder for its component, so a bindService call from an activity
        // connects to this same instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlaybackService.class), service.onBind(null));
        return service;
    }

    @Test
    public void videoPlayerPlaysPlaylist() throws Exception {
        // Three one-minute clips listed by relative name in one m3u; index=1 with position=5000
        // starts on b five seconds in.
        for (String n : new String[]{"a", "b", "c"}) media("v/" + n + ".mp4", 60000);
        File list = file("v/list.m3u", "#EXTM3U\na.mp4\nb.mp4\nc.mp4\n");
        ActivityController<VideoPlayerActivity> c = open(VideoPlayerActivity.class, list.getPath() + "?nxext=1&index=1&position=5000");
        VideoPlayerActivity a = c.get();
        TextView title = a.findViewById(R.id.text_info);
        assertEquals("b.mp4", title.getText().toString());
        PlayerState s = remote(RemotePlayerUtils.GET_STATE_ALL);
        assertTrue(s.getMIsPlaying() && s.getMPrevNextEnabled());
        // At least 5000, since playback may have moved on by the time the state is read.
        assertTrue(s.getMPosition() >= 5000);
        assertEquals(60000, s.getMDuration());
        // the end of b advances to c; previous goes back
        ShadowLooper.idleMainLooper(56, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("c.mp4", title.getText().toString());
        assertEquals("b.mp4", remote(RemotePlayerUtils.PREV).getMTitle());

        // One press of repeat stores loop in the video repeat-mode preference, and one press of
        // speed-up shows 1.25 X.
        a.findViewById(R.id.button_repeat).performClick();
        assertEquals("loop", PreferencesHandler.getString(a, a.getString(R.string.pref_key_videoplayer_repeatmode), ""));
        a.findViewById(R.id.button_speedup).performClick();
        assertEquals("1.25 X", ((TextView) a.findViewById(R.id.text_speed)).getText().toString());
        // The info dialog's message holds b's path resolved against the playlist's folder.
        a.findViewById(R.id.button_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().toString().contains(new File(list.getParent(), "b.mp4").getPath()));
        info.dismiss();
        a.findViewById(R.id.button_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(View.GONE, a.findViewById(R.id.button_mediaroute).getVisibility());

        // Closing saves the last play source as the playlist at index 1 plus a position; the regex
        // drops the trailing digits because the exact position depends on timing. The first
        // history entry is b, the clip shown at close.
        c.pause().stop().destroy();
        assertEquals(list.getPath() + "?nxext=1&index=1&position=" ,
                PreferencesHandler.getString(a, a.getString(R.string.pref_key_player_lastplaysource), "").replaceAll("\\d+$", ""));
        List<HistoryItem> history = XmlHistoryParser.readHistoryList(a);
        assertEquals(new File(list.getParent(), "b.mp4").getPath(), history.get(0).getLocation());
    }

    @Test
    public void videoPlayerPicksEngine() throws Exception {
        // expected holds an index into shown for each name: 0 is the ExoPlayer view, 1 the
        // VideoView, 2 the GIF view, and only that view may be visible.
        int[] shown = {R.id.exoplayer_view, R.id.video_view, R.id.gif_view};
        String[] names = {"v/a.mp4", "v/b.wmv", "v/c.gif", "v/missing.mkv"};
        int[] expected = {0, 1, 2, 1};  // a failed MKV asks for MediaPlayer
        media("v/a.mp4", 1000);
        media("v/b.wmv", 1000);
        // The GIF file starts with a GIF89a header; no file is written for missing.mkv.
        file("v/c.gif", "GIF89a");
        for (int i = 0; i < names.length; i++) {
            VideoPlayerActivity a = open(VideoPlayerActivity.class, new File(android.os.Environment.getExternalStorageDirectory(), names[i]).getPath()).get();
            // The file name is the assertion message, so a failure names the file that picked the
            // wrong view.
            for (int j = 0; j < shown.length; j++)
                assertEquals(names[i], j == expected[i], a.findViewById(shown[j]).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void iptvStreamFallsBackFromM3u8ToTsBeforeItFails() throws Exception {
        // isIPTV marks the source as a live channel, and the title parameter names it.
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("fileName", "http://h/live.m3u8?nxext=1&title=Live").putExtra("isIPTV", true);
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity a = c.get();
        Thread.sleep(700);
        idle();
        // Reaches the ExoPlayer wrapper through mPlayer and its mExoPlayer field, so source errors
        // can be fed straight to its onPlayerError.
        java.lang.reflect.Field f = VideoPlayerActivity.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        Object player = f.get(a);
        f = player.getClass().getDeclaredField("mExoPlayer");
        f.setAccessible(true);
        // the source errors of the m3u8 form, then of the ts form, as the player reports them
        ExoPlayerInstance exo = (ExoPlayerInstance) f.get(player);
        exo.onPlayerError(ExoPlaybackException.createForSource(new java.io.IOException()));
        idle();
        // No toast after the first error means it was retried instead of reported; the second
        // error shows playbackerror.
        assertNull(ShadowToast.getTextOfLatestToast());
        exo.onPlayerError(ExoPlaybackException.createForSource(new java.io.IOException()));
        idle();
        assertEquals(a.getString(R.string.playbackerror), ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }

    @Test
    public void videoPlayerQualitySubtitleAndTrackDialogs() throws Exception {
        // Two entries share tvg-id n1 and are titled News HD and News SD; the player shows them as
        // one channel, News [HD].
        File list = file("v/tv.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"n1\",News HD\nhttp://h/hd.m3u8\n#EXTINF:-1 tvg-id=\"n1\",News SD\nhttp://h/sd.m3u8\n");
        VideoPlayerActivity a = open(VideoPlayerActivity.class, list.getPath()).get();
        TextView title = a.findViewById(R.id.text_info);
        assertEquals("News [HD]", title.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.button_share).getVisibility());
        a.findViewById(R.id.button_highquality).performClick();
        android.support.v7.app.AlertDialog quality = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the quality list is the SD variant, which retitles the channel to News [SD].
        quality.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("News [SD]", title.getText().toString());
        quality.dismiss();

        a.findViewById(R.id.button_captionstyle).performClick();
        idle();
        Dialog subtitles = ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) subtitles.findViewById(R.id.spinner_textsize)).setSelection(4);
        idle();
        assertEquals("0.0733", PreferencesHandler.getString(a, a.getString(R.string.pref_key_subtitle_text_size), ""));
        subtitles.findViewById(R.id.button_close).performClick();
        idle();
        a.findViewById(R.id.button_audiotrack).performClick();
        Dialog tracks = ShadowDialog.getLatestDialog();
        assertTrue(tracks.isShowing());
    }

    @Test
    public void audioPlayerPlaysInService() throws Exception {
        // Bound before the activity opens, so the activity connects to this instance.
        AudioPlaybackService service = audioService();
        file("a/x.mp3", "x");
        file("a/y.mp3", "y");
        File list = file("a/list.m3u", "#EXTM3U\nx.mp3\ny.mp3\n");
        ActivityController<AudioPlayerActivity> c = open(AudioPlayerActivity.class, list.getPath());
        AudioPlayerActivity a = c.get();
        Intent started;
        // Skips started-service intents that carry no action until the PLAY command turns up.
        do started = shadowOf(app).getNextStartedService(); while (started.getAction() == null);  // the binding
        assertEquals("com.dalbefen.nxplayer.player.PLAY", started.getAction());
        // The recorded start intent is handed to the service by hand, with start id 1.
        service.onStartCommand(started, 0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("x.mp3", ((TextView) a.findViewById(R.id.text_view_name)).getText().toString());
        assertTrue(a.findViewById(R.id.container).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        // leaving while playing keeps the service; a new player screen takes up its playlist
        c.pause().stop().destroy();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // A new screen with no fileName extra shows the service's current track, x.mp3, and the
        // remote state reports the same title.
        c = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        idle();
        a = c.get();
        TextView name = a.findViewById(R.id.text_view_name);
        assertEquals("x.mp3", name.getText().toString());
        assertEquals("x.mp3", remote(RemotePlayerUtils.GET_STATE_ALL).getMTitle());

        // The play toggle pauses, then resumes; next and previous step between y.mp3 and x.mp3.
        a.findViewById(R.id.button_play_toggle).performClick();
        assertFalse(service.isPlaying());
        a.findViewById(R.id.button_play_toggle).performClick();
        assertTrue(service.isPlaying());
        a.findViewById(R.id.button_play_next).performClick();
        idle();
        assertEquals("y.mp3", name.getText().toString());
        a.findViewById(R.id.button_play_prev).performClick();
        idle();
        assertEquals("x.mp3", name.getText().toString());
        // The play-mode toggle switches the service to LOOP and stores loop in the audio
        // repeat-mode preference.
        a.findViewById(R.id.button_play_mode_toggle).performClick();
        assertEquals(Playlist.PlayMode.LOOP, service.getPlayMode());
        assertEquals("loop", PreferencesHandler.getString(a, a.getString(R.string.pref_key_audioplayer_repeatmode), ""));

        a.findViewById(R.id.button_effect).performClick();
        // Robolectric's SDK 35 reports no equalizer presets, so the effects are unavailable
        assertEquals(a.getString(R.string.audioeffecterror), ShadowToast.getTextOfLatestToast());

        ((android.widget.SeekBar) a.findViewById(R.id.seekbar_pitch)).setProgress(30);
        assertEquals("1.1", PreferencesHandler.getString(a, a.getString(R.string.pref_key_audio_pitch), ""));
        // sleep timer after 15 minutes
        a.findViewById(R.id.button_timer).performClick();
        android.support.v7.app.AlertDialog timer = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks row 2 of the timer list and confirms; right after, more than 14 × 60000 ms remain.
        timer.getListView().performItemClick(null, 2, 2);
        timer.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(service.getTimerState() > 14 * 60000);
        // Advancing the looper 15 minutes fires the timer: playback stops and getTimerState falls
        // back to -1.
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.MINUTES);
        assertFalse(service.isPlaying());
        assertEquals(-1, service.getTimerState());

        // The effects dialog as it opens where effects are available; recreated without its controller, it closes
        ActivityController<android.support.v7.app.AppCompatActivity> host = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup();
        // The fragment gets the bound service directly and is shown under the tag fx, which is
        // looked up again after recreate.
        AudioEffectFragment.newInstance(service, AudioEffectFragment.MODE_MUSIC).show(host.get().getSupportFragmentManager(), "fx");
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.recreate();
        idle();
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("fx"));

        // Leaving now that playback has stopped lets the service stop itself, unlike the earlier
        // exit while playing; both tracks are in the history.
        c.pause().stop().destroy();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(2, XmlHistoryParser.readHistoryList(a).size());
    }

    @Test
    public void imagePlayerSlideshowWithMusic() throws Exception {
        // The bound service plays the slideshow's background music.
        AudioPlaybackService service = audioService();
        File song = file("a/x.mp3", "x");
        // Registers a playlist named Road holding x.mp3 and sets it as the image player's
        // background audio, so the slideshow starts it in the service.
        XmlPlaylistParser.insertPlaylistsList(java.util.Collections.singletonList(new XmlPlaylistItem("Road", MediaType.AUDIO, MediaType.AUDIO, false)));
        M3uPlaylistParser.writePlaylist(M3uPlaylistParser.getPlaylistFile("Road", false), java.util.Collections.singletonList(new M3uItem(song.getPath())));
        PreferencesHandler.putString(app, app.getString(R.string.pref_key_imageplayer_backgroundaudio), "Road");
        for (String n : new String[]{"1", "2", "3"}) file("i/" + n + ".jpg", n);
        File list = file("i/pics.m3u", "#EXTM3U\n1.jpg\n2.jpg\n3.jpg\n");
        // slides change every 15 s (of real time: the slider cycles on a Timer)
        PreferencesHandler.putString(app, app.getString(R.string.pref_key_imageplayer_transition_duration), "5");
        PreferencesHandler.putString(app, app.getString(R.string.pref_key_imageplayer_display_duration), "10");
        ActivityController<ImagePlayerActivity> c = Robolectric.buildActivity(ImagePlayerActivity.class,
                new Intent(app, ImagePlayerActivity.class).putExtra("fileName", list.getPath() + "?nxext=1&index=1")).setup();
        idle();
        ImagePlayerActivity a = c.get();
        ImageSliderLayout slider = a.findViewById(R.id.slider);
        // index=1 opens on the second picture.
        assertEquals(1, slider.getCurrentPosition());
        assertTrue(service.isPlaying());

        View playPause = a.findViewById(R.id.button_playpause);
        // Pausing stops the music; resuming starts it again, and the slider is then at 2; the
        // third press pauses once more.
        playPause.performClick();
        assertFalse(service.isPlaying());
        playPause.performClick();
        assertTrue(service.isPlaying());
        assertEquals(2, slider.getCurrentPosition());
        playPause.performClick();

        a.findViewById(R.id.button_settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) settings.findViewById(R.id.spinner_scaletype)).setSelection(2);
        idle();
        assertEquals("2", PreferencesHandler.getString(a, a.getString(R.string.pref_key_imageplayer_scaletype), ""));
        for (int i = 0; i < slider.size(); i++)
            assertEquals(BaseSliderView.ScaleType.CenterCrop, slider.getSliderView(i).getScaleType());
        settings.dismiss();

        a.findViewById(R.id.button_share).performClick();
        // The chooser wraps the share intent, whose stream URI uses the content scheme.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // Recreating the activity keeps the current slide.
        int position = slider.getCurrentPosition();
        c.recreate();
        assertEquals(position, ((ImageSliderLayout) c.get().findViewById(R.id.slider)).getCurrentPosition());
    }

    /**
     * True while any page of the view pager still shows the slider library's loading bar, meaning
     * some image load has not yet ended.
     */
    private static boolean loading(ViewGroup pages) {
        for (int p = 0; p < pages.getChildCount(); p++)
            if (pages.getChildAt(p).findViewById(com.daimajia.slider.library.R.id.loading_bar).getVisibility() == View.VISIBLE) return true;
        return false;
    }

    @Test
    public void imageSlideshowGoesPastAPictureThatCannotLoad() throws Exception {
        // Bound so the activity can connect; the returned instance is not used here.
        audioService();
        file("i/1.jpg", "1");
        file("i/3.jpg", "3");
        File list = file("i/pics.m3u", "#EXTM3U\n1.jpg\n2.jpg\n3.jpg\n");     // 2.jpg was deleted
        PreferencesHandler.putString(app, app.getString(R.string.pref_key_imageplayer_display_duration), "10");
        ActivityController<ImagePlayerActivity> c = Robolectric.buildActivity(ImagePlayerActivity.class,
                new Intent(app, ImagePlayerActivity.class).putExtra("fileName", list.getPath() + "?nxext=1&index=0")).setup();
        ImageSliderLayout slider = c.get().findViewById(R.id.slider);
        ViewGroup pages = slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        // Two moves, to 1 (the absent 2.jpg) and then 2. After each, the inner loop polls up to
        // 100 times, sleeping 20 ms of real time and advancing the looper 20 ms, so it waits at
        // most about two seconds.
        for (int i = 1; i <= 2; i++) {
            slider.moveNextPosition();
            // the page shown and those beside it end their loads, the missing one too
            for (int tries = 0; loading(pages) && tries < 100; tries++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            assertFalse(loading(pages));
            // Reaching position i shows the picture that can't load did not stop the slider.
            assertEquals(i, slider.getCurrentPosition());
        }
        c.pause().stop().destroy();
    }

    @Test
    public void imagePlayerAnswersRemoteControlWhileOpen() throws Exception {
        for (String n : new String[]{"1", "2", "3"}) file("i/" + n + ".jpg", n);
        audioService();
        // The playlist has no #EXTM3U header and no index parameter.
        ActivityController<ImagePlayerActivity> c = Robolectric.buildActivity(ImagePlayerActivity.class, new Intent(app,
                ImagePlayerActivity.class).putExtra("fileName", file("i/pics.m3u", "1.jpg\n2.jpg\n3.jpg\n").getPath())).setup();
        // For pictures the state reports the current slide as the position, 1 here, and the slide
        // count, 3, as the duration.
        PlayerState s = remote(RemotePlayerUtils.GET_STATE_ALL);
        assertEquals(MediaType.IMAGE, s.getMType());
        assertEquals(1, s.getMPosition());
        assertEquals(3, s.getMDuration());
        // NEXT moves to 2.jpg, and PAUSE clears the playing flag.
        assertEquals("2.jpg", remote(RemotePlayerUtils.NEXT).getMTitle());
        assertFalse(remote(RemotePlayerUtils.PAUSE).getMIsPlaying());
        c.destroy();
        // After destroy, the title read back is empty.
        assertEquals("", remote(RemotePlayerUtils.GET_STATE_ALL).getMTitle());
    }

    @Test
    public void allPlayerOpensByType() throws Exception {
        // With the storage permission granted, each case opens at once.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        File song = file("a/x.mp3", "x");
        File pics = file("i/pics.m3u", "1.jpg\n2.jpg\n");
        // Each case gives a file, its MIME type (null for the picture playlist) and the activity
        // it must start.
        Object[][] cases = {{song, "audio/mpeg", AudioPlayerActivity.class}, {pics, null, ImagePlayerActivity.class},
                {file("v/a.mp4", "x"), "video/mp4", VideoPlayerActivity.class}};
        for (Object[] k : cases) {
            android.net.Uri uri = android.net.Uri.fromFile((File) k[0]);
            AllPlayer a = Robolectric.buildActivity(AllPlayer.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, (String) k[1])).setup().get();
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) k[2]).getName(), started.getComponent().getClassName());
            assertEquals(uri, started.getData());
            // The started activity gets the same URI, and AllPlayer finishes itself.
            assertTrue(a.isFinishing());
        }
        // With the permission denied, AllPlayer stays open; a denied result shows the
        // dialog_ma_msg dialog, and dismissing it finishes the activity.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        AllPlayer a = Robolectric.buildActivity(AllPlayer.class, new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(song), "audio/mpeg")).setup().get();
        assertFalse(a.isFinishing());
        a.onRequestPermissionsResult(0, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dialog_ma_msg), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.dismiss();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void playLastResumesLastSource() {
        Activity drawer = Robolectric.buildActivity(Activity.class).setup().get();
        // With no last source saved, playLast still returns true but starts nothing.
        assertTrue(PlayerIntent.playLast(drawer));
        assertNull(shadowOf(drawer).getNextStartedActivity());
        // Media type AUDIO, index 2 and position 3000 become AudioPlayerActivity and the fileName
        // extra built from the path.
        PreferencesHandler.setLastPlaySource(app, MediaType.AUDIO, "/m/list.m3u", 2, 3000);
        assertTrue(PlayerIntent.playLast(drawer));
        Intent started = shadowOf(drawer).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("/m/list.m3u?nxext=1&index=2&position=3000", started.getStringExtra("fileName"));
    }
}
