/*
 * Drives a full-screen audio player on top of a bound AudioPlaybackService. onStart binds the
 * service. Once it connects, the activity either hands the service the playlist built from its
 * launch intent or adopts the service's current one. It then registers itself as
 * IPlayback.Callback, so song, play-state and completion events refresh the title, album art,
 * blurred background and play button. While playing, a handler loop polls the service once a
 * second to move the seek bar and time label. A tap-to-show overlay holds pitch, volume, sleep
 * timer, rotation, info and share controls, while hardware media keys and a RemotePlayer adapter
 * drive the same service.
 */
package com.dalbefen.nxplayer.player.audio;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileSharing;
import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.Utils;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.player.AudioEffectFragment;
import com.dalbefen.nxplayer.player.Playlist;
import com.dalbefen.nxplayer.player.Sample;
import com.dalbefen.nxplayer.player.audioplayer.AudioUtils;
import com.dalbefen.nxplayer.player.audioplayer.IPlayback;
import com.dalbefen.nxplayer.player.remoteplayer.IRemotePlayer;
import com.dalbefen.nxplayer.player.remoteplayer.RemotePlayerNative;
import com.dalbefen.nxplayer.widget.BannerAdTargetForPlayer;
import com.dalbefen.nxplayer.widget.ImageRenderer;
import com.dalbefen.nxplayer.widget.VerticalSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio player activity
 */

public class AudioPlayerActivity extends AppCompatActivity implements IPlayback.Callback {
    /**
     * Period of the progress polling loop; each run reposts itself after this delay while playback
     * continues.
     */
    private static final  long  UPDATE_PROGRESS_INTERVAL     = 1000;  // ms
    private static final  int   KEYCODE_MEDIA_PLAY           = KeyEvent.KEYCODE_MEDIA_PLAY;
    private static final  int   KEYCODE_MEDIA_PAUSE          = KeyEvent.KEYCODE_MEDIA_PAUSE;

    LinearLayout mBackground;
    VerticalSeekBar mSeekBarVolume;
    RelativeLayout mSettingsContainer;
    RelativeLayout mSettingsLayout;
    ImageView           mImageViewAlbum;
    TextView            mTextViewName, mTextViewArtist;
    TextView            mTextViewProgress, mTextViewDuration;
    TextView            mTextTimer;
    ImageButton         mButtonTimer;
    SeekBar             mSeekBarProgress;
    VerticalSeekBar mSeekBarPitch;
    private String mFilename;
    ImageButton mButtonPitchDefault;
    ImageView mButtonAudioEffect;
    ImageView mButtonPlayModeToggle;
    ImageView mButtonPlayToggle;
    ImageView mButtonPlayPrev;
    ImageView mButtonPlayNext;

    AlbumAnimator mAlbumAnimator;
    /**
     * Set only at the end of onServiceConnected, after the views have been synced; onDestroy
     * unbinds only when it is true.
     */
    private boolean mBound = false;
    /**
     * Built by setupView from the launch intent, or replaced by the service's playlist when the
     * activity was opened without a source.
     */
    private Playlist mPlaylist;
    /**
     * Becomes false when the screen is opened through ACTION_VIEW with a data URI; onSongUpdated
     * adds songs to the history only while this is true.
     */
    private boolean mIsInternalSource = true;
    /**
     * Null until the service connects, which is why most handlers check it before use.
     */
    private AudioPlaybackService mPlayer;
    private BannerAdTargetForPlayer mBannerAdTarget;
    private RemotePlayerNative mRemotePlayerNative;
    /**
     * Pitch factor read from preferences and updated by the pitch bar, whose positions 0 to 40 map
     * to 0.80 to 1.20.
     */
    float mPitch = 1.0f;

    /**
     * The remote-control side of this player: RemotePlayerNative passes the commands to the bound
     * service.
     */
    private class RemotePlayer implements IRemotePlayer {
        @Override
        public String getTitle() {
            // Returns an empty title rather than null when nothing is playing or the service is
            // not bound yet.
            Sample song = mPlayer != null ? mPlayer.getPlayingSong() : null;
            return song != null ? song.getTitle() : "";
        }

        @Override
        public MediaType getType() {
            return MediaType.AUDIO;
        }

        @Override
        public long getPosition() {
            return mPlayer != null ? mPlayer.getProgress() : 0;
        }

        @Override
        public long getDuration() {
            return mPlayer != null ? mPlayer.getDuration() : 0;
        }

        @Override
        public boolean isPlaying() {
            return mPlayer != null && mPlayer.isPlaying();
        }

        @Override
        public boolean getPrevNextEnabled() {
            // Prev and next are offered only when the service playlist holds at least two songs.
            return mPlayer != null && mPlayer.getPlaylist().size() > 1;
        }

        @Override
        public void play() {
            if (mPlayer != null && !mPlayer.isPlaying()) mPlayer.play();
        }

        @Override
        public void pause() {
            if (mPlayer != null) mPlayer.pause();
        }

        @Override
        public void stop() {
            // Pauses before closing the screen, so that onDestroy sees a non-playing player.
            pause();
            finish();
        }

        @Override
        public void prev() {
            if (mPlayer != null) mPlayer.playPrev();
        }

        @Override
        public void next() {
            if (mPlayer != null) mPlayer.playNext();
        }

        @Override
        public void setPosition(long pos) {
            // The long position is narrowed to int before seeking.
            seekTo((int) pos);
        }
    }

    private Handler mHandler = new Handler();
    /**
     * Polling loop run on the main thread. It converts the service position to seek bar units and
     * reposts itself only while playing and while that value stays within 0 to max. Once playback
     * stops, or the value leaves that range, the loop ends until something posts it again.
     */
    private Runnable mProgressCallback = new Runnable() {
        @Override
        public void run() {
            if (mPlayer.isPlaying()) {
                // Scales position to bar units; for example, with a bar max of 1000, position
                // 60000 ms and duration 240000 ms give 250.
                int progress = (int) (mSeekBarProgress.getMax()
                        * ((float) mPlayer.getProgress() / mPlayer.getDuration()));
                updateProgressTextWithPosition(mPlayer.getProgress());

                if (progress >= 0 && progress <= mSeekBarProgress.getMax()) {
                    // The animated setProgress overload exists only from API 24 (N), so older
                    // devices get the plain call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mSeekBarProgress.setProgress(progress, true);
                    } else {
                        mSeekBarProgress.setProgress(progress);
                    }

                    // Set duration value again if it is 00:00
                    if (mTextViewDuration.getText().equals(Utils.DURATION_0)
                            && mPlayer.getDuration() > 0) {
                        // Fills in a duration that was still 0 when onSongUpdated first formatted
                        // it.
                        mTextViewDuration.setText(Utils.formatDuration(mPlayer.getDuration()));
                    }
                    mHandler.postDelayed(this, UPDATE_PROGRESS_INTERVAL);
                }
                // The timer countdown is refreshed only while the overlay that shows it is
                // visible.
                if (mSettingsLayout.getVisibility() == View.VISIBLE) {
                    updateTimerState();
                }
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Since we have bound to a explicit
            // service that we know is running in our own process, we can cast
            // its IBinder to a concrete class and directly access it.
            AudioPlaybackService.LocalBinder binder = (AudioPlaybackService.LocalBinder) service;
            // The binder comes from a local service, so mPlayer becomes usable here and is null
            // before this point.
            mPlayer = binder.getService();
            mPlayer.registerCallback(AudioPlayerActivity.this);

            // A non-null file name means the launch intent named a source, so that playlist
            // replaces the service's. The PLAY start command is sent only when the playlist yields
            // a current song.
            if (mFilename != null) {
                mPlayer.setPlaylist(mPlaylist);
                if (mPlayer.getPlayingSong() != null) {
                    startService(new Intent(AudioPlayerActivity.this, AudioPlaybackService.class)
                            .setAction("com.dalbefen.nxplayer.player.PLAY"));
                }
            } else {
                // When the screen is opened without a source, it adopts the playlist the service
                // already holds.
                mPlaylist = mPlayer.getPlaylist();
            }

            // The saved repeat mode is applied only to a non-empty playlist; LIST is the fallback
            // when nothing was saved.
            if (mPlaylist.size() > 0) {
                // Resume play mode from Preference
                Playlist.PlayMode playMode = Playlist.PlayMode.getType(
                        PreferencesHandler.getString(
                                AudioPlayerActivity.this,
                                getString(R.string.pref_key_audioplayer_repeatmode),
                                Playlist.PlayMode.LIST.typeName()));
                mPlaylist.setPlayMode(playMode);
            }
            // Pushes the current song, mode and play state into the views, because the callbacks
            // report only later changes.
            onSongUpdated(mPlayer.getPlayingSong());
            updatePlayMode(mPlayer.getPlayMode());
            updatePlayToggle(mPlayer.isPlaying());
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mPlayer.unregisterCallback(AudioPlayerActivity.this);
        }
    };
    /**
     * Lists the keys that onKeyDown handles, so that repeated events for them are reported as
     * consumed rather than passed on.
     */
    private static boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KEYCODE_MEDIA_PLAY
                || keyCode == KEYCODE_MEDIA_PAUSE;
    }
    /**
     * Inverse of the polling loop's scaling: with bar max 1000 and duration 240000 ms, progress
     * 250 maps to 60000 ms. Returns 0 before the service is bound.
     */
    private int progressToPosition(int progress) {
        if (mPlayer == null) {
            return 0;
        }
        return (int) (mPlayer.getDuration()
                * ((float) progress / mSeekBarProgress.getMax()));
    }
    /**
     * Opens the effects dialog only when AudioEffectFragment accepts the current service, and
     * shows an error toast otherwise. The dialog is marked not cancelable.
     */
    private void handleAudioEffects() {
        if (AudioEffectFragment.isValid(mPlayer)) {
            FragmentManager fm = getSupportFragmentManager();
            AudioEffectFragment fragment = AudioEffectFragment.newInstance(mPlayer,
                    AudioEffectFragment.MODE_MUSIC);
            fragment.setCancelable(false);
            fragment.show(fm, getString(R.string.audioeffects));
        } else {
            Toast.makeText(this, R.string.audioeffecterror, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shows a details dialog for the current song, built as HTML. The album, artist and mime type
     * rows appear only when they are non-empty; title, bitrate, duration and path are always
     * listed. Nothing is shown when no song is current.
     */
    private void handleInfo() {
        Sample song = mPlayer.getPlayingSong();
        Spanned spanned;

        if (song != null) {
            String info = String.format("<b>%s: </b>%s<br><div>",
                    getString(R.string.title), song.getTitle());
            if (song.getAlbum() != null && !song.getAlbum().isEmpty()) {
                info += String.format("<b>%s: </b>%s<br><div>",
                        getString(R.string.album), song.getAlbum());
            }
            if (song.getArtist() != null && !song.getArtist().isEmpty()) {
                info += String.format("<b>%s: </b>%s<br><div>",
                        getString(R.string.artist), song.getArtist());
            }
            if (song.getMimetype() != null && !song.getMimetype().isEmpty()) {
                info += String.format("<b>%s: </b>%s<br><div>",
                        getString(R.string.mimetype), song.getMimetype());
            }
            // The bitrate is divided by 1000 for the kbps label; for example, 320000 is shown as
            // 320.
            info += String.format("<b>%s: </b>%s kbps<br><div>",
                    getString(R.string.bitrate), song.getBitrate() / 1000);
            info += String.format("<b>%s: </b>%s<br><div>",
                    getString(R.string.duration), Utils.formatDuration(song.getDuration()));
            info += String.format("<b>%s: </b>%s",
                    getString(R.string.path), song.getFilename());


            // From API 24 fromHtml takes a flags argument, and the single-argument form is
            // deprecated there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(info, 0);
            } else {
                spanned = Html.fromHtml(info);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder = builder.setTitle(R.string.details).setMessage(spanned)
                    .setPositiveButton(getString(R.string.ok), null);

            AlertDialog dialog = builder.create();
            ViewUtils.setDialogTransparent(dialog);
            dialog.show();
        }
    }
    /**
     * Offers the sleep timer choices in a single-choice dialog, preselecting the index saved in
     * preferences. The saved value is a list index, not a duration. Index 0 turns the timer off,
     * index 1 sets it to the time left in the current song, and any other index reads a minute
     * count from the values array.
     */
    private void handleSleepTimer() {
        String[] strValues = getResources().getStringArray(R.array.pref_sleep_timer_titles);
        final int[] values = getResources().getIntArray(R.array.pref_sleep_timer_values);
        int defaultValue = PreferencesHandler.getInt(this,
                getString(R.string.pref_key_sleep_timer),
                0);
        // One-element holder that lets the anonymous listeners share the chosen index. It starts
        // with the saved index, so pressing Start without touching the list keeps that choice.
        final List<Integer> mIndexSelected = new ArrayList<>();

        mIndexSelected.add(defaultValue);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.sleeptimer)
                .setSingleChoiceItems(strValues, defaultValue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIndexSelected.clear();
                        mIndexSelected.add(which);
                    }
                }).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int selectedValue = mIndexSelected.get(0);

                        PreferencesHandler.putInt(AudioPlayerActivity.this,
                                getString(R.string.pref_key_sleep_timer), selectedValue);
                        if (mPlayer != null) {
                            if (selectedValue == 0) {
                                mPlayer.setTimer(false, 0);
                            } else if (selectedValue == 1) {
                                long duration = mPlayer.getDuration();
                                long progress = mPlayer.getProgress();

                                // With duration 180000 and progress 179000 only 1000 ms remain, so
                                // no timer is set, although the index is still saved.
                                if (duration - 2000 > progress) {  // more than 2 seconds left
                                    mPlayer.setTimer(true, duration - progress);
                                }
                            } else if (selectedValue < values.length) {
                                // The array entry is a minute count; an entry of 30, for example,
                                // gives 30 * 60 * 1000 = 1800000 ms. Indexes past the end of the
                                // array set nothing.
                                long minutes = values[selectedValue];

                                mPlayer.setTimer(true, minutes * 60 * 1000);
                            }
                            // Reopening the overlay refreshes the timer label and restarts its
                            // auto-hide countdown.
                            showSettings();
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        ViewUtils.setDialogTransparent(dialog);
        dialog.show();
    }
    /**
     * Also cancels the pending auto-hide so that it cannot fire on an overlay that is already
     * hidden.
     */
    private void hideSettings() {
        setSettingsLayoutVisible(false);
        mSettingsContainer.removeCallbacks(mFadeOut);
    }
    private void seekTo(int position) {
        if (mPlayer != null) {
            mPlayer.seekTo(position);
        }
    }
    /**
     * The fade-in runs only when the overlay is not yet visible, so repeated showSettings calls do
     * not restart it, while the fade-out always runs. setFillAfter keeps the final alpha after
     * each animation ends.
     */
    private void setSettingsLayoutVisible(boolean visible) {
        if (visible) {
            if (mSettingsLayout.getVisibility() != View.VISIBLE) {
                Animation fade = new AlphaAnimation(0, 1);
                fade.setDuration(500);
                fade.setFillAfter(true);
                mSettingsLayout.startAnimation(fade);
                mSettingsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            Animation fade = new AlphaAnimation(1, 0);
            fade.setDuration(500);
            fade.setFillAfter(true);
            mSettingsLayout.startAnimation(fade);
            mSettingsLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Wires the overlay controls. Most of them call showSettings after acting, so using a control
     * keeps the overlay open for another four seconds. This must run after setupView has looked up
     * mButtonTimer and mTextTimer, which updateTimerState uses.
     */
    private void setupCenterSettingsRegion() {
        mSettingsContainer = findViewById(R.id.layout_centercontainer);
        mSettingsLayout = findViewById(R.id.layout_settings);
        mSeekBarPitch = findViewById(R.id.seekbar_pitch);
        mSeekBarVolume = findViewById(R.id.seekbar_volume);
        mButtonPitchDefault = findViewById(R.id.button_pitch_default);

        mSettingsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSettingsLayout.getVisibility() != View.VISIBLE) {
                    showSettings();
                } else {
                    hideSettings();
                }
            }
        });

        // Setup animation state
        final ImageButton buttonAniState = findViewById(R.id.button_animationstate);

        // The icon reflects the saved animation preference: it shows the pause icon while rotation
        // is on.
        if (PreferencesHandler.getBoolean(this, getString(R.string.pref_key_audio_album_enableanimation), true)) {
            buttonAniState.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            buttonAniState.setImageResource(android.R.drawable.ic_media_play);
        }
        buttonAniState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAlbumAnimator.isEnabled()) {
                    buttonAniState.setImageResource(android.R.drawable.ic_media_play);
                    mAlbumAnimator.setEnabled(false);
                } else {
                    buttonAniState.setImageResource(android.R.drawable.ic_media_pause);
                    mAlbumAnimator.setEnabled(true);
                }
                showSettings();
            }
        });

        // Setup info button
        final ImageButton buttonInfo = findViewById(R.id.button_info);
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleInfo();
                showSettings();
            }
        });

        final ImageButton buttonShare = findViewById(R.id.button_share);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Sample song = mPlayer != null ? mPlayer.getPlayingSong() : null;
                if (song != null) {
                    FileSharing.shareTo(AudioPlayerActivity.this,
                            new File(song.getFilename()));
                }
                showSettings();
            }
        });

        // setSplitTrack exists from API 21; turning it off draws the track without a gap around
        // the thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSeekBarPitch.setSplitTrack(false);
            mSeekBarVolume.setSplitTrack(false);
        }

        String pitchStr = getString(R.string.pref_audio_pitch_default_value);

        // updateAudioPitch applies pitch only on API 23 and later, so the pitch control is hidden
        // below that.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LinearLayout layoutAudioPitch = findViewById(R.id.layout_audiopitch);
            layoutAudioPitch.setVisibility(View.INVISIBLE);
        }
        mSeekBarPitch.setMax(40);
        mPitch = Float.parseFloat(
                PreferencesHandler.getString(this, getString(R.string.pref_key_audio_pitch), pitchStr)
        );
        // Bar position is the percentage minus 80, clamped to 0 to 40. A saved 1.0 gives 20, while
        // 0.5 gives -30 and is clamped to 0, and 1.5 gives 70 and is clamped to 40.
        int progress = (int) (100 * mPitch) - 80; // at least 80%
        if (progress < 0) {
            progress = 0;
        }
        if (progress > mSeekBarPitch.getMax()) {
            progress = mSeekBarPitch.getMax();
        }
        // Set before the listener is attached, so loading the saved value neither writes it back
        // nor opens the overlay.
        mSeekBarPitch.setProgress(progress);        // 80%~120%
        mSeekBarPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverse mapping: position 0 gives 0.80, 20 gives 1.00 and 40 gives 1.20. The
                // value is saved as a string and applied at once.
                mPitch = (progress + 80) / 100.0f;
                PreferencesHandler.putString(
                        AudioPlayerActivity.this,
                        getString(R.string.pref_key_audio_pitch),
                        String.valueOf(mPitch));
                updateAudioPitch();
                showSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mButtonPitchDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 20 means pitch 1.00; setProgress fires onProgressChanged, which saves
                // and applies it.
                mSeekBarPitch.setProgress(20);
            }
        });
        updatePitchLockState();

        // Setup volume
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar uses the music stream's own step range, so bar positions equal stream volume
        // steps.
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        mSeekBarVolume.setMax(maxVolume);
        mSeekBarVolume.setProgress(volume);
        mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // FLAG_REMOVE_SOUND_AND_VIBRATE asks the system to drop any pending sound or
                // vibration for this change.
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC, progress,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                showSettings();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Setup sleep timer
        updateTimerState();
        mButtonTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSleepTimer();
            }
        });
    }
    /**
     * Inflates the layout, looks up every view and builds the local playlist from the intent. It
     * runs again on orientation changes, which replaces the view references, the album animator
     * and the playlist object.
     */
    private void setupView() {
        setContentView(R.layout.activity_audioplayer);
        mBackground = findViewById(R.id.container);
        // Album image view
        mImageViewAlbum = findViewById(R.id.image_view_album);
        mTextViewName = findViewById(R.id.text_view_name);
        mTextViewArtist = findViewById(R.id.text_view_artist);
        mTextViewProgress = findViewById(R.id.text_view_progress);
        mTextViewDuration = findViewById(R.id.text_view_duration);
        mSeekBarProgress = findViewById(R.id.seek_bar);
        mButtonPlayModeToggle = findViewById(R.id.button_play_mode_toggle);
        mButtonPlayToggle = findViewById(R.id.button_play_toggle);
        mButtonPlayPrev = findViewById(R.id.button_play_prev);
        mButtonPlayNext = findViewById(R.id.button_play_next);
        mButtonAudioEffect = findViewById(R.id.button_effect);
        mButtonTimer = findViewById(R.id.button_timer);
        mTextTimer = findViewById(R.id.text_timer);

        // Setup Album area
        Point point = ViewUtils.getScreenSize(AudioPlayerActivity.this);
        // The album art is a square 70% of screen width; a 1080 px wide screen, for example, gives
        // 756 x 756.
        if (point.x > 0) {
            ViewGroup.LayoutParams layoutParams = mImageViewAlbum.getLayoutParams();
            layoutParams.width = (int) (0.7 * point.x);
            layoutParams.height = layoutParams.width;
            mImageViewAlbum.requestLayout();
        }
        // start() acts only when animation is enabled; a paused state is applied later by
        // updatePlayToggle.
        mAlbumAnimator = new AlbumAnimator(mImageViewAlbum);
        mAlbumAnimator.start();

        mPlaylist = new Playlist();

        Intent i = getIntent();
        String action = getIntent().getAction();

        // A "fileName" extra marks an in-app source. Otherwise an ACTION_VIEW intent is played
        // from its data URI as an external source. With neither, mFilename stays null and the
        // service's own playlist is used.
        if (i.getStringExtra("fileName") != null) {
            mFilename = i.getStringExtra("fileName");
            mPlaylist.setSource(mFilename);
            mIsInternalSource = true;
        } else if (Intent.ACTION_VIEW.equals(action)) {
            Uri[] uris = new Uri[1];
            uris[0] = i.getData();
            mFilename = i.getData().toString();
            mPlaylist.setSource(this, uris);
            mIsInternalSource = false;
        }

        mSeekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the label here, because the polling loop sets the label
                // itself for programmatic updates.
                if (fromUser) {
                    updateProgressTextWithProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling stops during a drag so that the loop does not move the thumb under the
                // finger.
                mHandler.removeCallbacks(mProgressCallback);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once, on release. Polling restarts only when playing, because the loop
                // would end at once otherwise.
                AudioPlayerActivity.this.seekTo(progressToPosition(seekBar.getProgress()));
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mHandler.removeCallbacks(mProgressCallback);
                    mHandler.post(mProgressCallback);
                }
            }
        });

        mButtonPlayModeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }

                // Cycles to the next mode, saves it as the default for later sessions, applies it
                // to the service and updates the icon.
                Playlist.PlayMode mode = Playlist.PlayMode.switchNextMode(mPlayer.getPlayMode());

                PreferencesHandler.putString(
                        AudioPlayerActivity.this,
                        getString(R.string.pref_key_audioplayer_repeatmode), mode.typeName());
                mPlayer.setPlayMode(mode);
                updatePlayMode(mode);
            }
        });
        mButtonPlayToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.play();
                }
            }
        });
        mButtonPlayPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                mPlayer.playPrev();
            }
        });
        mButtonPlayNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer == null) {
                    return;
                }
                mPlayer.playNext();
            }
        });
        mButtonAudioEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAudioEffects();
            }
        });

        // Lets the layout extend under the status bar.
        if (mBackground != null) {
            mBackground.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setupCenterSettingsRegion();
    }
    /**
     * Auto-hide task that showSettings posts on the settings container.
     */
    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            setSettingsLayoutVisible(false);
        }
    };
    private void showSettings() {
        setSettingsLayoutVisible(true);
        mSettingsContainer.removeCallbacks(mFadeOut);
        // Cancels and then reposts, so the four-second countdown restarts from the latest
        // interaction.
        mSettingsContainer.postDelayed(mFadeOut, 4000);

        updateTimerState();
    }
    /**
     * Applies mPitch only on API 23 and later. It is also called from onStartPlaying, so each new
     * song gets the saved pitch.
     */
    private void updateAudioPitch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPlayer != null) {
            mPlayer.setPitch(mPitch);
        }
    }
    /**
     * A null bitmap falls back to the theme colour. Otherwise the image is blurred by the given
     * radius and darkened before being set as the background.
     */
    private void updateBackground(Bitmap bitmap, int blurRadius) {
        if (bitmap == null) {
            mBackground.setBackgroundResource(R.color.colorPrimary);
        } else {
            try {
                bitmap = ImageRenderer.with(this).size(blurRadius).renderBlur(bitmap);
                bitmap = ImageRenderer.with(this).renderBrightness(bitmap, 1.0f, -40);
                mBackground.setBackground(new BitmapDrawable(getResources(), bitmap));
            } catch (Exception e) {
            }
        }
    }
    /**
     * Always leaves the pitch controls enabled, with the default icon.
     */
    private void updatePitchLockState() {
        mButtonPitchDefault.setImageResource(R.drawable.ic_value_default);
        mSeekBarPitch.setEnabled(true);
    }
    /**
     * Maps each play mode to its icon; null falls back to the playlist's default mode.
     */
    private void updatePlayMode(Playlist.PlayMode mode) {
        if (mode == null) {
            mode = Playlist.PlayMode.getDefault();
        }
        switch (mode) {
            case LIST:
                mButtonPlayModeToggle.setImageResource(R.drawable.ic_playlist_order);
                break;
            case LOOP:
                mButtonPlayModeToggle.setImageResource(R.drawable.ic_playlist_loop);
                break;
            case SHUFFLE:
                mButtonPlayModeToggle.setImageResource(R.drawable.ic_playlist_shuffle);
                break;
            case SINGLE:
                mButtonPlayModeToggle.setImageResource(R.drawable.ic_playlist_loop_one);
                break;
            default:
                break;
        }
    }
    /**
     * Keeps the album rotation in step with playback.
     */
    private void updatePlayToggle(boolean isPlaying) {
        mButtonPlayToggle.setImageResource(isPlaying ? R.drawable.ic_playback_pause : R.drawable.ic_playback_play);
        if (isPlaying) {
            mAlbumAnimator.start();
        } else {
            mAlbumAnimator.pause();
        }
    }
    private void updateProgressTextWithPosition(int position) {
        mTextViewProgress.setText(Utils.formatDuration(position));
    }
    private void updateProgressTextWithProgress(int progress) {
        mTextViewProgress.setText(Utils.formatDuration(progressToPosition(progress)));
    }
    /**
     * A negative timer state means no timer is running; otherwise the remaining time is shown.
     * Does nothing before the service connects.
     */
    private void updateTimerState() {
        if (mPlayer != null) {
            long timeInMillis = mPlayer.getTimerState();

            if (timeInMillis < 0) {
                mButtonTimer.setImageResource(R.drawable.ic_menu_timer_off);
                mTextTimer.setText("");
            } else {
                mButtonTimer.setImageResource(R.drawable.ic_menu_timer_on);
                mTextTimer.setText(Utils.formatDuration((int) timeInMillis));
            }
        }
    }

    /**
     * Called with null when no further song follows; that resets the controls and calls
     * setCloseState(false) on the banner, as a pause does.
     */
    @Override
    public void onComplete(@Nullable Sample sample) {
        onSongUpdated(sample);

        if (sample == null && mBannerAdTarget != null) {
            mBannerAdTarget.setCloseState(false);
        }
    }

    /**
     * Rebuilds the layout for either orientation and re-syncs it from the service; any other
     * orientation value leaves the screen as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupView();

            if (mPlayer != null) {
                onSongUpdated(mPlayer.getPlayingSong());
                updatePlayMode(mPlayer.getPlayMode());
                updatePlayToggle(mPlayer.isPlaying());
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setupView();

            if (mPlayer != null) {
                onSongUpdated(mPlayer.getPlayingSong());
                updatePlayMode(mPlayer.getPlayMode());
                updatePlayToggle(mPlayer.isPlaying());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setupView inflates the layout.
        setTheme(R.style.AppTheme_Dark_NoActionBar_AudioPlayer);
        setupView();

        mBannerAdTarget = new BannerAdTargetForPlayer(this, true, true);
        // The remote adapter reads state through RemotePlayer, whose methods check for a null
        // mPlayer.
        mRemotePlayerNative = new RemotePlayerNative(this, new RemotePlayer());
    }

    @Override
    protected void onDestroy() {
        // Unbinds first and removes the callback explicitly, because onServiceDisconnected is not
        // called for a normal unbind.
        if (mBound) {
            unbindService(mConnection);
            mPlayer.unregisterCallback(this);
            mBound = false;
        }

        // A player that is not playing has its position saved for resuming and is then stopped. A
        // playing one keeps running after the screen closes.
        if (mPlayer != null && !mPlayer.isPlaying()) {
            if (mFilename != null) {
                String location = mFilename;
                int posOfParamSign = mFilename.indexOf("?");

                // The query part is dropped from the saved location; "song.mp3?x=1", for example,
                // becomes "song.mp3".
                if (mFilename.contains("?")) {
                    location = mFilename.substring(0, posOfParamSign);
                }
                PreferencesHandler.setLastPlaySource(this, MediaType.AUDIO, location,
                        mPlayer.getPlayingSongPosition(), mPlayer.getProgress());
            }
            mPlayer.stopSelf();
        }

        if (mBannerAdTarget != null) {
            mBannerAdTarget.destroy();
        }
        mRemotePlayerNative.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key repeats trigger no action; repeats of media keys are still reported as handled.
        if (event.getRepeatCount() > 0) {
            return isMediaKey(keyCode);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    } else {
                        mPlayer.play();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (mPlayer != null) {
                    mPlayer.playNext();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (mPlayer != null) {
                    mPlayer.playPrev();
                }
                return true;
            case KEYCODE_MEDIA_PLAY:
                if (mPlayer != null && !mPlayer.isPlaying()) {
                    mPlayer.play();
                }
                return true;
            case KEYCODE_MEDIA_PAUSE:
                if (mPlayer != null && mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                return true;
            // Back always finishes the screen, and onDestroy then decides whether playback
            // continues.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mBannerAdTarget != null) {
            mBannerAdTarget.pause();
        }
    }

    /**
     * Starts or stops the polling loop with playback. Removing before posting ensures that only
     * one loop runs.
     */
    @Override
    public void onPlayStatusChanged(boolean isPlaying) {
        updatePlayToggle(isPlaying);
        if (isPlaying) {
            mHandler.removeCallbacks(mProgressCallback);
            mHandler.post(mProgressCallback);
            if (mBannerAdTarget != null) {
                mBannerAdTarget.setCloseState(true);
            }
        } else {
            mHandler.removeCallbacks(mProgressCallback);

            if (mBannerAdTarget != null) {
                mBannerAdTarget.setCloseState(false);
            }
        }
    }

    /**
     * Polling resumes when the screen returns from the background, since onStop removed it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlayer != null && mPlayer.isPlaying()) {
            mHandler.removeCallbacks(mProgressCallback);
            mHandler.post(mProgressCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mBannerAdTarget != null) {
            mBannerAdTarget.resume();
        }
    }

    /**
     * Null resets the play icon, the bar, the time label, polling and the rotation. A song updates
     * the texts, album art, background, polling and history.
     */
    public void onSongUpdated(@Nullable Sample sample) {
        if (sample == null) {
            mButtonPlayToggle.setImageResource(R.drawable.ic_playback_play);
            mSeekBarProgress.setProgress(0);
            updateProgressTextWithProgress(0);
            mHandler.removeCallbacks(mProgressCallback);
            mAlbumAnimator.pause();
        } else {
            mTextViewName.setText(sample.getTitle());
            mTextViewArtist.setText(sample.getArtist());
            mTextViewDuration.setText(Utils.formatDuration(sample.getDuration()));

            // Load album image
            Bitmap bitmap = AudioUtils.parseAlbum(sample.getFilename());

            // Without embedded art, a vinyl image is shown over a fixed background with blur
            // radius 1. With art, the art itself is blurred with radius 240 to make the
            // background.
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.vinylrecord);
                updateBackground(BitmapFactory.decodeResource(getResources(), R.drawable.audioplayer_background), 1);
            } else {
                updateBackground(bitmap, 240);
            }
            bitmap = AudioUtils.getCroppedBitmap(bitmap);
            mImageViewAlbum.setImageBitmap(bitmap);

            mHandler.removeCallbacks(mProgressCallback);
            if (mPlayer != null && mPlayer.isPlaying()) {
                mHandler.post(mProgressCallback);
                mButtonPlayToggle.setImageResource(R.drawable.ic_playback_pause);
            }

            // History is recorded only for in-app sources and for songs that have a URI.
            if (mIsInternalSource && sample.getUri() != null) {
                Injection.provideMediaRepository(getApplicationContext())
                        .addToHistory(new HistoryItem(MediaType.AUDIO, sample.getFilename()));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to the playback service
        Intent intent = new Intent(this, AudioPlaybackService.class);

        // BIND_AUTO_CREATE creates the service if needed. The binding is released in onDestroy,
        // not onStop.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStartPlaying(@Nullable Sample sample) {
        onSongUpdated(sample);
        // Reapplies the saved pitch to each new song.
        updateAudioPitch();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only polling stops here; the service binding lasts until onDestroy.
        mHandler.removeCallbacks(mProgressCallback);
    }

    /**
     * When the service asks to stop, the screen pauses playback if it is playing and then closes.
     */
    @Override
    public void onStopService() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        finish();
    }

    /**
     * Spins the album image one full turn every six seconds at constant speed, repeating without
     * end. Its enabled flag mirrors a preference and gates start and pause, so neither call
     * touches the animator while it is disabled.
     */
    private class AlbumAnimator {
        boolean mEnabled = true;
        ObjectAnimator mAnimator;

        AlbumAnimator(ImageView imageView) {
            mEnabled = PreferencesHandler.getBoolean(AudioPlayerActivity.this,
                    getString(R.string.pref_key_audio_album_enableanimation), true);

            mAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0f, 360f);
            mAnimator.setDuration(6000);
            // The identity interpolator gives constant speed, so each repeat joins the next
            // without easing.
            mAnimator.setInterpolator(new TimeInterpolator() {
                @Override
                public float getInterpolation(float v) {
                    return v;
                }
            });
            mAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }

        boolean isEnabled() {
            return mEnabled;
        }

        void pause() {
            if (mEnabled) {
                mAnimator.pause();
            }
        }

        void setEnabled(boolean enabled) {
            mEnabled = enabled;
            PreferencesHandler.putBoolean(AudioPlayerActivity.this,
                    getString(R.string.pref_key_audio_album_enableanimation), mEnabled);

            if (mEnabled) {
                if (mPlayer.isPlaying()) {
                    start();
                }
            } else {
                pause();
                // end() moves the image to the final value of 360 degrees, which looks the same as
                // no rotation.
                mAnimator.end();
            }
        }

        void start() {
            if (mEnabled) {
                // Starts the animator the first time, and afterwards resumes a paused spin instead
                // of restarting it from 0 degrees.
                if (!mAnimator.isStarted()) {
                    mAnimator.start();
                } else {
                    mAnimator.resume();
                }
            }
        }
    }
}
