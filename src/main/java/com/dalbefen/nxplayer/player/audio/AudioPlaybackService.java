/*
 * Runs the audio player as a service so that playback can go on outside any one screen. Clients
 * bind, get the service through LocalBinder and call the IPlayback and IAudioEffectController
 * methods, which are passed to the shared Player and to an AudioFxController built on the player's
 * audio session. The service registers itself as the player's callback and passes each event on to
 * its own callback list, refreshing the foreground notification when the play state changes. A
 * started intent either begins playback or tells the callbacks to stop before the service pauses
 * and stops itself. A sleep timer posted on the service's Handler pauses playback, and onDestroy
 * releases the effects and then the player.
 */
package com.dalbefen.nxplayer.player.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.player.Playlist;
import com.dalbefen.nxplayer.player.Sample;
import com.dalbefen.nxplayer.player.audioplayer.AudioFxController;
import com.dalbefen.nxplayer.player.audioplayer.IAudioEffectController;
import com.dalbefen.nxplayer.player.audioplayer.IPlayback;
import com.dalbefen.nxplayer.player.audioplayer.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound and started service that plays the audio playlist through Player in the background, with
 * a notification while playing, a sleep timer and the audio effects of its session.
 */
public class AudioPlaybackService extends Service implements IPlayback, IPlayback.Callback, IAudioEffectController {
    /**
     * Actions read by onStartCommand; any other action, or a null intent, does nothing but return
     * the start mode.
     */
    public static final String ACTION_PLAY = "com.dalbefen.nxplayer.player.PLAY";
    public static final String ACTION_STOP_SERVICE = "com.dalbefen.nxplayer.player.STOP_SERVICE";
    /**
     * There is one notification id, so each startForeground call replaces the previous
     * notification instead of adding another.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Every dispatch loops over a copy of this list, so a callback can register or unregister
     * itself during the call without a ConcurrentModificationException.
     */
    private final List<Callback> mCallbacks = new ArrayList<>(2);
    private final Handler mHandler = new Handler();
    private Player mPlayer;
    private AudioFxController mAudioFxController;
    /**
     * Starts as true, so the notification appears as soon as playback starts unless a client turns
     * it off.
     */
    private boolean mNotificationVisible = true;
    /**
     * Wall-clock time in ms at which the sleep timer fires, or -1 when no timer is set;
     * getTimerState derives the remaining time from it.
     */
    private long mTimerEndTime = -1;

    public class LocalBinder extends Binder {
        public AudioPlaybackService getService() {
            return AudioPlaybackService.this;
        }
    }

    /**
     * Runs once when the timer ends. It clears the end time before pausing, so getTimerState
     * already reports no timer when the pause's events arrive.
     */
    private final Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            mTimerEndTime = -1;
            pause();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = Player.getInstance(getApplicationContext());
        mPlayer.registerCallback(this);
        // The effects controller is built on the player's session id, so it has to be created
        // after the player.
        mAudioFxController = new AudioFxController(this, mPlayer.getSessionId(), AudioFxController.MODE_MUSIC, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Checked first, so a PLAY intent that arrives while already playing leaves playback
            // alone.
            if (!isPlaying()) {
                play();
            }
        } else if (ACTION_STOP_SERVICE.equals(action)) {
            // Each callback gets onStopService before playback is paused and the service is asked
            // to stop. The copy lets a callback unregister itself inside the loop.
            for (Callback callback : new ArrayList<>(mCallbacks)) {
                callback.onStopService();
            }
            pause();
            stopSelf();
        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed, so playback does not resume on its own.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Cancels a pending sleep timer so that mTimerTask cannot call pause() on a released
        // player.
        mHandler.removeCallbacks(mTimerTask);
        stopForeground(true);
        // The effects are released before the player, since they are attached to its session.
        mAudioFxController.release();
        mPlayer.releasePlayer();
        mCallbacks.clear();
        super.onDestroy();
    }

    /**
     * Foreground with a notification while playing and visible; otherwise the notification goes.
     */
    private void updateNotification() {
        // The notification shows only when three things hold: it is enabled, there is a current
        // sample and playback is running. For example, pausing calls onPlayStatusChanged(false),
        // which ends here and removes the notification.
        Sample sample = getPlayingSong();
        if (!mNotificationVisible || sample == null || !isPlaying()) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating a channel that already exists does not
        // add a second one, so doing it on each update does not pile up channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio), NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent content = PendingIntent.getActivity(this, 0,
                new Intent(this, AudioPlayerActivity.class), flags);
        // This is called on every update: the first call puts the service in the foreground, and
        // later calls refresh the same notification with the current title and artist.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_playback_play)
                .setContentTitle(sample.getTitle())
                .setContentText(sample.getArtist())
                .setContentIntent(content)
                .setOngoing(true)
                .build());
    }

    /**
     * Pauses playback after timeInMillis; with enable false the timer is cancelled. The player is
     * told when the timer ends, so a track completing then does not start the next one.
     */
    public void setTimer(boolean enable, long timeInMillis) {
        // Any earlier timer is cleared first, so a new call replaces it, and enable false leaves
        // no timer at all.
        mHandler.removeCallbacks(mTimerTask);
        mTimerEndTime = -1;
        mPlayer.setTimerCheckPoint(-1);
        if (enable) {
            // Example: at wall-clock 1,000,000 ms with timeInMillis 600,000, the end time is
            // 1,600,000. The player gets that as its checkpoint, and the Handler runs the pause
            // 600,000 ms later.
            mTimerEndTime = System.currentTimeMillis() + timeInMillis;
            mPlayer.setTimerCheckPoint(mTimerEndTime);
            mHandler.postDelayed(mTimerTask, timeInMillis);
        }
    }

    /**
     * Time left on the sleep timer in ms, or -1 when no timer is set.
     */
    public long getTimerState() {
        // Clamped at 0, so a timer whose end has passed but whose task has not run yet reports 0,
        // never a negative value. With end 1,600,000 and now 1,000,000 the result is 600,000.
        return mTimerEndTime < 0 ? -1 : Math.max(0, mTimerEndTime - System.currentTimeMillis());
    }

    // IPlayback.Callback: the player's events are passed on to the registered callbacks.

    @Override
    public void onStartPlaying(@Nullable Sample playingSample) {
        // Passed on without touching the notification; onPlayStatusChanged carries the changes
        // that affect it.
        for (Callback callback : new ArrayList<>(mCallbacks)) callback.onStartPlaying(playingSample);
    }

    @Override
    public void onPlayStatusChanged(boolean playing) {
        // The notification is updated before the clients are told, so it already matches the new
        // state when they react.
        updateNotification();
        for (Callback callback : new ArrayList<>(mCallbacks)) callback.onPlayStatusChanged(playing);
    }

    @Override
    public void onComplete(@Nullable Sample playingSample) {
        // Only a completion with no sample refreshes the notification; a completion that carries a
        // sample leaves it as it is.
        if (playingSample == null) updateNotification();
        for (Callback callback : new ArrayList<>(mCallbacks)) callback.onComplete(playingSample);
    }

    /**
     * The service sends onStopService to its own callbacks from onStartCommand, so this event from
     * the player is not passed on.
     */
    @Override
    public void onStopService() {
    }

    // IPlayback

    @Override
    public int getDuration() { return mPlayer.getDuration(); }

    @Override
    public Playlist.PlayMode getPlayMode() { return mPlayer.getPlayMode(); }

    @Override
    public Sample getPlayingSong() { return mPlayer.getPlayingSong(); }

    @Override
    public int getPlayingSongPosition() { return mPlayer.getPlayingSongPosition(); }

    @Override
    public Playlist getPlaylist() { return mPlayer.getPlaylist(); }

    @Override
    public int getProgress() { return mPlayer.getProgress(); }

    @Override
    public boolean isPlaying() { return mPlayer.isPlaying(); }

    @Override
    public boolean pause() { return mPlayer.pause(); }

    @Override
    public boolean play() { return mPlayer.play(); }

    @Override
    public boolean play(int position) { return mPlayer.play(position); }

    @Override
    public boolean play(Playlist list) { return mPlayer.play(list); }

    @Override
    public boolean play(Playlist list, int position) { return mPlayer.play(list, position); }

    @Override
    public boolean play(String source) { return mPlayer.play(source); }

    @Override
    public boolean playNext() { return mPlayer.playNext(); }

    @Override
    public boolean playPrev() { return mPlayer.playPrev(); }

    @Override
    public void registerCallback(Callback callback) {
        // Duplicates are ignored, so a client that registers twice still gets each event once.
        if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
    }

    /**
     * Releasing through the IPlayback interface stops the service; the player itself is released
     * in onDestroy.
     */
    @Override
    public void releasePlayer() { stopSelf(); }

    /**
     * Removes every listener, including those registered by other clients.
     */
    @Override
    public void removeCallbacks() { mCallbacks.clear(); }

    @Override
    public boolean seekTo(int progress) { return mPlayer.seekTo(progress); }

    @Override
    public void setNotificationVisibility(boolean visibility) {
        // Takes effect at once: turning it off removes a notification that is showing, and turning
        // it on shows one if something is playing.
        mNotificationVisible = visibility;
        updateNotification();
    }

    @Override
    public boolean setPitch(float pitch) { return mPlayer.setPitch(pitch); }

    @Override
    public void setPlayMode(Playlist.PlayMode mode) { mPlayer.setPlayMode(mode); }

    @Override
    public void setPlaylist(Playlist list) { mPlayer.setPlaylist(list); }

    @Override
    public void setSource(String source) { mPlayer.setSource(source); }

    @Override
    public void unregisterCallback(Callback callback) { mCallbacks.remove(callback); }

    // IAudioEffectController: the effects of the player's audio session.

    @Override
    public boolean getBassBoostEnabled() { return mAudioFxController.getBassBoostEnabled(); }

    @Override
    public short getBassBoostStrength() { return mAudioFxController.getBassBoostStrength(); }

    @Override
    public boolean getBassBoostStrengthSupported() { return mAudioFxController.getBassBoostStrengthSupported(); }

    @Override
    public boolean getEqualizerEnabled() { return mAudioFxController.getEqualizerEnabled(); }

    @Override
    public short getEqualizerBandLevel(short band) { return mAudioFxController.getEqualizerBandLevel(band); }

    @Override
    public short[] getEqualizerBandLevelRange() { return mAudioFxController.getEqualizerBandLevelRange(); }

    @Override
    public int getEqualizerCenterFreq(short band) { return mAudioFxController.getEqualizerCenterFreq(band); }

    @Override
    public short getEqualizerNumberOfBands() { return mAudioFxController.getEqualizerNumberOfBands(); }

    @Override
    public short getEqualizerPreset() { return mAudioFxController.getEqualizerPreset(); }

    @Override
    public List<String> getEqualizerPresetsNames() { return mAudioFxController.getEqualizerPresetsNames(); }

    @Override
    public String getEqualizerProperties() { return mAudioFxController.getEqualizerProperties(); }

    @Override
    public boolean getLoudnessEnhancerEnabled() { return mAudioFxController.getLoudnessEnhancerEnabled(); }

    @Override
    public float getLoudnessEnhancerTargetGain() { return mAudioFxController.getLoudnessEnhancerTargetGain(); }

    @Override
    public void handlePreferenceChanged(String key) { mAudioFxController.handlePreferenceChanged(key); }

    @Override
    public void setBassBoostEnabled(boolean enabled) { mAudioFxController.setBassBoostEnabled(enabled); }

    @Override
    public void setBassBoostStrength(short strength) { mAudioFxController.setBassBoostStrength(strength); }

    @Override
    public void setEqualizerBandLevel(short band, short level) { mAudioFxController.setEqualizerBandLevel(band, level); }

    @Override
    public void setEqualizerEnabled(boolean enabled) { mAudioFxController.setEqualizerEnabled(enabled); }

    @Override
    public void setEqualizerPreset(short preset) { mAudioFxController.setEqualizerPreset(preset); }

    @Override
    public void setEqualizerProperties(String properties) { mAudioFxController.setEqualizerProperties(properties); }

    @Override
    public void setLoudnessEnhancerEnabled(boolean enabled) { mAudioFxController.setLoudnessEnhancerEnabled(enabled); }

    @Override
    public void setLoudnessEnhancerTargetGain(int gain) { mAudioFxController.setLoudnessEnhancerTargetGain(gain); }
}
