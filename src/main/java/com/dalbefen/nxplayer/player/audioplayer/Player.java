/*
 * Wraps one MediaPlayer in a process-wide instance that plays the current Sample of a Playlist and
 * reports events to registered callbacks. play() resets the player, sets the data source and
 * prepares asynchronously; the prepared listener then seeks to the playlist's initial position and
 * starts playback unless a pause was requested in between. On completion the playlist advances
 * according to its play mode, unless a timer checkpoint marks the end as timer-driven. The
 * mIsPaused and mIsPrepared flags are shared by every play and pause path and decide whether
 * play() resumes or reloads. releasePlayer() clears the instance, so the next getInstance() builds
 * a new one.
 */
package com.dalbefen.nxplayer.player.audioplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dalbefen.nxplayer.player.Playlist;
import com.dalbefen.nxplayer.player.Sample;

import java.util.ArrayList;
import java.util.List;

public class Player
        implements IPlayback,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final String TAG = "Player";

    /**
     * Volatile so the double-checked locking in getInstance sees a fully constructed instance.
     */
    private static volatile Player sInstance = null;

    private List<Callback> mCallbacks = new ArrayList<>(2);
    private Context mContext;
    /**
     * Set by pause() and cleared by each explicit play or navigation call; onPrepared reads it to
     * decide whether to start.
     */
    private boolean mIsPaused = false;
    /**
     * True only after the prepared callback for the current data source; play() clears it before
     * reset so that resuming never calls start() on an unprepared player.
     */
    private boolean mIsPrepared = false;
    private MediaPlayer mPlayer;
    private Playlist mPlaylist;


    /**
     * Expected time of a timer-triggered completion; -1 when unset.
     */
    private long mTimerCheckPoint = -1;

    private Player(Context context) {
        this.mContext = context;
        mPlayer = new MediaPlayer();
        mPlaylist = new Playlist();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mIsPrepared = true;
                // A positive initial position is passed to seekTo in milliseconds once and then
                // cleared, so later preparations start from the beginning.
                if (mPlaylist.getInitPosition() > 0) {
                    mPlayer.seekTo(mPlaylist.getInitPosition());
                    mPlaylist.clearInitPosition();
                }
                if (!mIsPaused) {
                    mPlayer.start();
                }
                // Listeners hear true when playback started and false when a pause was pending
                // during preparation.
                notifyPlayStatusChanged(!mIsPaused);
            }
        });
    }

    /**
     * When the instance already exists at the first check, the passed context is ignored; the
     * inner else only runs if another thread created the instance between the two checks.
     */
    public static Player getInstance(Context context) {
        if (sInstance == null) {
            synchronized (Player.class) {
                if (sInstance == null) {
                    sInstance = new Player(context);
                } else {
                    sInstance.setContext(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * The notify helpers deliver each event to the callbacks in registration order on the calling
     * thread.
     */
    private void notifyComplete(Sample sample) {
        for (Callback callback : mCallbacks) {
            callback.onComplete(sample);
        }
    }

    private void notifyPlayStatusChanged(boolean isPlaying) {
        for (Callback callback : mCallbacks) {
            callback.onPlayStatusChanged(isPlaying);
        }
    }

    private void notifyStartPlaying(Sample sample) {
        for (Callback callback : mCallbacks) {
            callback.onStartPlaying(sample);
        }
    }

    private void setContext(Context context) {
        this.mContext = context;
    }

    @Override
    public int getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    @Override
    public Playlist.PlayMode getPlayMode() {
        // After releasePlayer the playlist is null, so LIST is reported as the mode.
        return mPlaylist != null ? mPlaylist.getPlayMode() : Playlist.PlayMode.LIST;
    }

    @Nullable
    @Override
    public Sample getPlayingSong() {
        return mPlaylist != null ? mPlaylist.getCurrent() : null;
    }

    @Override
    public int getPlayingSongPosition() {
        return mPlaylist != null ? mPlaylist.getIndex() : 0;
    }

    @Override
    public Playlist getPlaylist() {
        return mPlaylist;
    }

    @Override
    public int getProgress() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    /**
     * Audio session id of the underlying MediaPlayer, or 0 once the player has been released.
     */
    public int getSessionId() {
        return mPlayer != null ? mPlayer.getAudioSessionId() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * MediaPlayer's OnCompletionListener callback
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The checkpoint is compared with System.currentTimeMillis(), and only positive values are
        // checked. Example: completing 300 ms before the checkpoint gives ms = -300, inside the
        // window, so the end counts as timer-driven; completing 800 ms after gives 800 and only
        // clears the stale checkpoint; completing more than 500 ms before keeps it for a later
        // completion.
        boolean endedByTimer = false;
        if (mTimerCheckPoint > 0) {
            long ms = System.currentTimeMillis() - mTimerCheckPoint;
            if (ms > 500) {
                mTimerCheckPoint = -1;          // reset
            } else if (ms >= -500) {
                endedByTimer = true;
                mTimerCheckPoint = -1;         // reset
            }
        }

        // Nothing is played next when the completion falls within 500 ms of the timer
        // checkpoint, or in LIST mode when the playing song is the last one of the list;
        // listeners are then notified with null.
        Sample sample = null;
        if (!endedByTimer && !(mPlaylist.getPlayMode() == Playlist.PlayMode.LIST
                && mPlaylist.getIndex() == mPlaylist.size() - 1)) {
            // mIsPaused is cleared before each play() so that it loads the chosen sample instead
            // of resuming the finished one.
            if (mPlaylist.getPlayMode() == Playlist.PlayMode.SINGLE) {
                mIsPaused = false;
                sample = mPlaylist.getCurrent();
                play();
            } else if (mPlaylist.hasNext(true)) {
                mIsPaused = false;
                sample = mPlaylist.getNext();
                play();
            }
        }

        // Callbacks receive the sample that is about to play, or null when playback stops.
        notifyComplete(sample);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false lets MediaPlayer also call the completion listener, so an error goes
        // through the same advance logic as a normal end.
        return false;
    }

    @Override
    public boolean pause() {
        // The flag is set even when nothing is playing; a later play() resumes with start()
        // only once the current sample has been prepared.
        mIsPaused = true;
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            notifyPlayStatusChanged(false);
            return true;
        }
        return false;
    }

    @Override
    public boolean play() {
        // Resume path: only a prepared player paused by pause() is restarted without reloading.
        if (mIsPaused && mIsPrepared) {
            mPlayer.start();
            notifyPlayStatusChanged(true);
            mIsPaused = false;
            return true;
        }

        // mIsPrepared is cleared before reset so that a play() call during asynchronous
        // preparation reloads instead of calling start() early; reset returns the player to the
        // idle state that setDataSource requires.
        if (mPlaylist.prepare()) {
            try {
                mIsPrepared = false;
                mPlayer.reset();
                // With a context the sample's URI is used.
                if (mContext != null) {
                    mPlayer.setDataSource(mContext, mPlaylist.getCurrent().getUri());
                } else {
                    // without a context, fall back to the file path
                    mPlayer.setDataSource(mPlaylist.getCurrent().getFilename());
                }
                // prepareAsync returns at once and playback begins in onPrepared, so true here
                // only means loading has started.
                mPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, "play: ", e);
                notifyPlayStatusChanged(false);
                return false;
            }
            // Start listeners are told at load time, before preparation completes.
            notifyStartPlaying(mPlaylist.getCurrent());
            return true;
        }
        return false;
    }

    @Override
    public boolean play(int position) {
        if (mPlaylist != null && position >= 0 && position < mPlaylist.size()) {
            mIsPaused = false;
            mPlaylist.setIndex(position);
            return play();
        }
        return false;
    }

    @Override
    public boolean play(Playlist playlist) {
        if (playlist == null) {
            return false;
        }
        mIsPaused = false;
        setPlaylist(playlist);
        return play();
    }

    @Override
    public boolean play(Playlist playlist, int index) {
        // The index is checked against the new playlist and set on it before it replaces the
        // current one.
        if (playlist != null && index >= 0 && index < playlist.size()) {
            mIsPaused = false;
            playlist.setIndex(index);
            setPlaylist(playlist);
            return play();
        }
        return false;
    }

    /**
     * start immediately after set dataSource
     */
    @Override
    public boolean play(String source) {
        if (source == null) {
            return false;
        }
        mIsPaused = false;
        setSource(source);
        return play();
    }

    @Override
    public boolean playNext() {
        mIsPaused = false;
        // Without a next item the current sample is kept and false is returned, but the pause flag
        // is still cleared.
        if (mPlaylist.hasNext(false)) {
            mPlaylist.getNext();
            play();
            return true;
        }
        return false;
    }

    @Override
    public boolean playPrev() {
        mIsPaused = false;
        // Returns true whatever getPrev() or play() achieve.
        mPlaylist.getPrev();
        play();
        return true;
    }

    @Override
    public void registerCallback(Callback callback) {
        // A callback already in the list (by equals) is not added again.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    @Override
    public void releasePlayer() {
        // The instance is unusable afterwards; getInstance() creates a new Player because
        // sInstance is cleared.
        mPlaylist = null;
        mIsPrepared = false;
        mPlayer.reset();
        mPlayer.release();
        mPlayer = null;
        sInstance = null;
    }

    @Override
    public void removeCallbacks() {
        mCallbacks.clear();
    }

    @Override
    public boolean seekTo(int progress) {
        if (mPlaylist == null || mPlaylist.size() == 0 || mPlaylist.getCurrent().getFilename() == null) {
            return false;
        }

        if (mPlayer != null) {
            // Seeking at or past a known duration is treated as the end of the track: with a
            // 180000 ms duration, seekTo(180000) pauses and runs onCompletion, advancing as if the
            // track had ended. A duration of 0 or less goes straight to seekTo.
            if (mPlayer.getDuration() > 0 && mPlayer.getDuration() <= progress) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                onCompletion(mPlayer);
            } else {
                mPlayer.seekTo(progress);
            }
            return true;
        }
        return false;
    }

    @Override
    public void setNotificationVisibility(boolean visibility) {
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean setPitch(float pitch) {
        boolean isSuccess = false;
        // PlaybackParams needs API 23, so this returns false on older devices, after release, or
        // when setPlaybackParams throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPlayer != null) {
            try {
                PlaybackParams params = new PlaybackParams().setPitch(pitch);
                mPlayer.setPlaybackParams(params);
                isSuccess = true;
            } catch (Exception e) {
            }
        }

        return isSuccess;
    }

    @Override
    public void setPlayMode(Playlist.PlayMode mode) {
        if (mPlaylist != null) {
            mPlaylist.setPlayMode(mode);
        }
    }

    @Override
    public void setPlaylist(Playlist list) {
        // A null list becomes an empty Playlist, keeping mPlaylist non-null for the navigation
        // methods; nothing starts until play() is called.
        mPlaylist = list != null ? list : new Playlist();
        mIsPaused = false;
    }

    @Override
    public void setSource(String source) {
        // The source becomes a one-item playlist; a null source leaves it empty.
        Playlist playlist = new Playlist();
        if (source != null) {
            playlist.setSource(source);
        }
        mPlaylist = playlist;
        mIsPaused = false;
    }

    /**
     * Takes a System.currentTimeMillis() timestamp; a positive value arms the 500 ms window
     * checked in onCompletion.
     */
    public void setTimerCheckPoint(long timerCheckPoint) {
        this.mTimerCheckPoint = timerCheckPoint;
    }

    @Override
    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }
}
