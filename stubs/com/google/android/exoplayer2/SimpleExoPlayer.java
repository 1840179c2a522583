// Stand-in for ExoPlayer 2.x's SimpleExoPlayer (not served here): a player that decodes nothing (see below).
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Checks that the source can be read, takes its duration from MediaMetadataRetriever when that knows it, and
 * moves the position with SystemClock.uptimeMillis while playing; events reach the listeners on the main Looper.
 */
public class SimpleExoPlayer implements Player {
    /** Its renderers; the stand-in finds no tracks for any of them. */
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT};

    private final Context context;
    private final DefaultTrackSelector trackSelector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AudioListener> audioListeners = new CopyOnWriteArrayList<>();
    private final Runnable endTask = this::reachEnd;
    private Runnable loadTask;

    private int state = STATE_IDLE, repeatMode = REPEAT_MODE_OFF, audioSessionId;
    private boolean playWhenReady;
    private float speed = 1f;
    private long positionMs, positionAt, durationMs = C.TIME_UNSET;

    SimpleExoPlayer(Context context, DefaultTrackSelector trackSelector) {
        this.context = context;
        this.trackSelector = trackSelector;
    }

    public void addListener(Player.EventListener listener) { listeners.add(listener); }

    public void removeListener(Player.EventListener listener) { listeners.remove(listener); }

    public void addAudioListener(AudioListener listener) { audioListeners.add(listener); }

    public int getAudioSessionId() { return audioSessionId; }

    public int getRendererType(int index) { return RENDERER_TYPES[index]; }

    /** No video track is ever found. */
    public Format getVideoFormat() { return null; }

    public int getPlaybackState() { return state; }

    public boolean getPlayWhenReady() { return playWhenReady; }

    public long getDuration() { return durationMs; }

    /** A window whose length is not known may still grow. */
    public boolean isCurrentWindowDynamic() { return durationMs == C.TIME_UNSET; }

    /** Everything is at hand once the source is ready. */
    public int getBufferedPercentage() {
        return (state == STATE_READY || state == STATE_ENDED) && durationMs != C.TIME_UNSET ? 100 : 0;
    }

    /**
     * The position comes from the clock, not from decoded media: playing from 2000 ms for 500 ms
     * of uptime at speed 2 gives 3000 ms.
     */
    public long getCurrentPosition() {
        long pos = positionMs;
        if (isPlaying()) pos += (long) ((SystemClock.uptimeMillis() - positionAt) * speed);
        return durationMs == C.TIME_UNSET ? pos : Math.min(pos, durationMs);
    }

    public void setPlayWhenReady(boolean play) {
        if (play == playWhenReady) return;
        markPosition();
        playWhenReady = play;
        scheduleEnd();
        notifyState();
    }

    /**
     * Never tells listeners onRepeatModeChanged, which ExoPlayer does.
     */
    public void setRepeatMode(int mode) { repeatMode = mode; }

    public void setPlaybackParameters(PlaybackParameters params) {
        markPosition();
        speed = params == null ? 1f : params.speed;
        scheduleEnd();
    }

    /** One window only: the index is not used. */
    public void seekTo(int windowIndex, long posMs) { seekTo(posMs); }

    /**
     * Calls neither onSeekProcessed nor onPositionDiscontinuity, both of which ExoPlayer sends
     * after a seek.
     */
    public void seekTo(long posMs) {
        positionMs = Math.max(0, durationMs == C.TIME_UNSET ? posMs : Math.min(posMs, durationMs));
        positionAt = SystemClock.uptimeMillis();
        if (state == STATE_ENDED && (durationMs == C.TIME_UNSET || positionMs < durationMs)) setState(STATE_READY);
        else scheduleEnd();
    }

    /** Keeps a position given by seekTo beforehand; the source is read on the main Looper. */
    public void prepare(MediaSource source) {
        // Sends no onTimelineChanged or onTracksChanged, unlike ExoPlayer, so listeners learn of
        // the load only through state changes and errors.
        cancelTasks();
        durationMs = C.TIME_UNSET;
        final Uri uri = source.getUri();
        loadTask = () -> load(uri);
        handler.post(loadTask);
        setState(STATE_BUFFERING);
    }

    public void stop(boolean reset) {
        cancelTasks();
        markPosition();
        if (reset) {
            positionMs = 0;
            durationMs = C.TIME_UNSET;
            trackSelector.setCurrentMappedTrackInfo(null);
        }
        setState(STATE_IDLE);
    }

    public void release() {
        cancelTasks();
        listeners.clear();
        audioListeners.clear();
        state = STATE_IDLE;
    }

    private void load(Uri uri) {
        loadTask = null;
        try {
            durationMs = readDuration(uri);
        } catch (IOException e) {
            setState(STATE_IDLE);
            ExoPlaybackException error = ExoPlaybackException.createForSource(e);
            for (Player.EventListener l : listeners) l.onPlayerError(error);
            return;
        }
        if (durationMs != C.TIME_UNSET) positionMs = Math.min(positionMs, durationMs);
        positionAt = SystemClock.uptimeMillis();
        trackSelector.setCurrentMappedTrackInfo(new MappingTrackSelector.MappedTrackInfo(RENDERER_TYPES.length));
        if (audioSessionId <= 0) {
            audioSessionId = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
            if (audioSessionId > 0) for (AudioListener l : audioListeners) l.onAudioSessionId(audioSessionId);
        }
        setState(STATE_READY);
    }

    /** Throws when a local source can't be read; network streams are taken as they are, of unknown length. */
    private long readDuration(Uri uri) throws IOException {
        String scheme = uri.getScheme();
        File file = null;
        if (scheme == null || "file".equals(scheme)) {
            file = new File(uri.getPath());
            if (!file.isFile() || !file.canRead()) throw new FileNotFoundException(file.getPath());
        } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException(uri.toString());
            }
        } else {
            // So a remote Uri that cannot be fetched still reaches READY, where ExoPlayer would
            // report a source error.
            return C.TIME_UNSET;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file != null) retriever.setDataSource(file.getPath());
            else retriever.setDataSource(context, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? C.TIME_UNSET : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return C.TIME_UNSET;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    private void markPosition() {
        positionMs = getCurrentPosition();
        positionAt = SystemClock.uptimeMillis();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endTask);
        if (isPlaying() && durationMs != C.TIME_UNSET && speed > 0) {
            handler.postDelayed(endTask, (long) Math.ceil((durationMs - getCurrentPosition()) / speed));
        }
    }

    /**
     * A loop restart calls no onPositionDiscontinuity, which ExoPlayer sends on each repeat.
     */
    private void reachEnd() {
        positionAt = SystemClock.uptimeMillis();
        if (repeatMode == REPEAT_MODE_OFF || durationMs <= 0) {
            positionMs = durationMs;
            setState(STATE_ENDED);
        } else {
            positionMs = 0;
            scheduleEnd();
        }
    }

    private void cancelTasks() {
        handler.removeCallbacks(endTask);
        if (loadTask != null) handler.removeCallbacks(loadTask);
        loadTask = null;
    }

    private void setState(int newState) {
        markPosition();
        state = newState;
        scheduleEnd();
        notifyState();
    }

    private void notifyState() {
        for (Player.EventListener l : listeners) l.onPlayerStateChanged(playWhenReady, state);
    }
}
