/*
 * Full-screen video playback screen. It reads what to play from the launching Intent into a
 * Playlist, hands each chosen Sample to a VideoPlayer, and wraps the player in a MediaController
 * with extra rows for speed, volume, repeat mode, rotation, quality, sharing, info and audio or
 * subtitle options. The player reports back through VideoPlayerEventListener callbacks, which
 * toggle buttons, advance the playlist or show errors, and an inner IRemotePlayer adapter gives
 * RemotePlayerNative the same controls. Setup in onCreate runs in a fixed order (parse the Intent,
 * create the player, build the UI, then casting) because each step reads fields the previous one
 * sets. Playback starts after a timer, and play history is written on pause, on every sample
 * switch and, as the last played source, on destroy.
 */
package com.dalbefen.nxplayer.player.video;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.common.FileSharing;
import com.dalbefen.nxplayer.common.FileUtils;
import com.dalbefen.nxplayer.common.HistoryItem;
import com.dalbefen.nxplayer.common.MediaType;
import com.dalbefen.nxplayer.common.PreferencesHandler;
import com.dalbefen.nxplayer.common.Utils;
import com.dalbefen.nxplayer.common.ViewUtils;
import com.dalbefen.nxplayer.data.Injection;
import com.dalbefen.nxplayer.player.Playlist;
import com.dalbefen.nxplayer.player.Playlist.PlayMode;
import com.dalbefen.nxplayer.player.Sample;
import com.dalbefen.nxplayer.player.remoteplayer.IRemotePlayer;
import com.dalbefen.nxplayer.player.remoteplayer.RemotePlayerNative;
import com.dalbefen.nxplayer.widget.BannerAdTargetForPlayer;
import com.dalbefen.nxplayer.widget.MediaRouteButtonEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// An Activity to play videos.
public class VideoPlayerActivity extends AppCompatActivity implements
        VideoPlayerEventListener {

    /**
     * Delay before the first playback start in onCreate and before every delayed controller show
     * in showControllerDelayed.
     */
    private static final long WAIT_STATE_UPDATE_TIMEOUT = 500;    // in millisecond

    /**
     * Created at the end of onCreate and paused, resumed and destroyed with the activity; its
     * close state follows playback start, pause and completion.
     */
    private BannerAdTargetForPlayer mBannerAdTarget;
    private VideoPlayer mPlayer;
    private MediaControllerEx mMediaController;
    private LinearLayout mInfoLayout;
    private LinearLayout mTitleLayout;
    private LinearLayout mControlMainLayout;
    private LinearLayout mControlExtensionLayout;
    private ImageButton mbuttonHQ;
    private ImageButton mbuttonShare;
    private ImageView mImageSpeedStatus;
    private TextView mTextSpeed;
    private ImageButton mButtonSpeedUp;
    private ImageButton mButtonSpeedDown;
    private SeekBar mSeekBarSpeed;
    /**
     * Current playback rate, shared by the speed label, the seek bar and the step buttons; 1.0 is
     * normal speed and the only value that shows the ic_speed icon.
     */
    private float mCurrentSpeed = 1.0f;
    private SeekBar mSeekBarVolume;
    private ImageButton mButtonRepeat;
    private ImageButton mButtonAudioEffect;
    private ImageButton mButtonAudioTrack;
    private ImageButton mButtonCaptionStyle;
    private ImageButton mButtonMore;
    private Space mSpace;
    private TextView mTextInfo;
    /**
     * Refilled by parseInputSamples; its current item and play mode drive every reload, prev/next
     * and completion step.
     */
    private Playlist mPlaylist = new Playlist();
    /**
     * True only when a fileName or ACTION_VIEW intent yields more than one playlist entry; it
     * gates the prev/next buttons, playPrev/playNext, the remote prev/next flag and the looping
     * rule in updatePlayMode.
     */
    private boolean mHasPlaylist;
    private String mFilename = null;
    /**
     * False for items opened through a plain ACTION_VIEW intent; for those, neither
     * savePlayHistory nor onDestroy records anything.
     */
    private boolean mIsInternalSource = true;
    /**
     * Position captured in onPause and stored as the last-play position in onDestroy.
     */
    private int mPausedPosition = 0;
    private boolean mIsIPTV = false;
    private Sample mCurrentSample = null;
    /**
     * Set false just before sharing so the pause that follows leaves the banner close state alone;
     * onPlaybackPause then sets it back to true.
     */
    private boolean mPauseFromUser = true;
    /**
     * Set when the user quits through back or a remote stop, so the pause raised while finishing
     * does not bring the controller up again.
     */
    private boolean mQuitByUser = false;
    /**
     * Timer for the delayed first start; onDestroy cancels it so the start cannot fire after the
     * activity is gone.
     */
    private Timer mDelayTimer = null;
    private boolean mLooping = false;

    /**
     * Casting objects filled by setupCasting; because that setup ignores failures, onPause and
     * onResume check mMediaRouter for null.
     */
    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter.Callback mMediaRouterCallback;
    private MediaRouteButtonEx mButtonMediaRoute;
    private RemotePlayerNative mRemotePlayerNative;

    /**
     * The remote-control side of this player: RemotePlayerNative passes the commands here.
     */
    private class RemotePlayer implements IRemotePlayer {
        @Override
        public String getTitle() {
            // An empty title and a VIDEO type are returned while no sample has been chosen yet.
            return mCurrentSample != null ? mCurrentSample.getTitle() : "";
        }

        @Override
        public MediaType getType() {
            return mCurrentSample != null ? FileUtils.getMediaType(mCurrentSample.getUri()) : MediaType.VIDEO;
        }

        @Override
        public long getPosition() {
            return mPlayer.getCurrentPosition();
        }

        @Override
        public long getDuration() {
            return mPlayer.getDuration();
        }

        @Override
        public boolean isPlaying() {
            return mPlayer.isPlaying();
        }

        @Override
        public boolean getPrevNextEnabled() {
            // Prev/next are offered remotely only for a multi-item playlist, matching playPrev and
            // playNext, which return early otherwise.
            return mHasPlaylist;
        }

        @Override
        public void play() {
            // Resumes the loaded sample without reloading it; pause likewise only pauses.
            togglePlayback(true, false);
        }

        @Override
        public void pause() {
            togglePlayback(false, false);
        }

        @Override
        public void stop() {
            // Marked as a user quit before finishing, as with the back key, so the closing pause
            // does not reshow the controller.
            mQuitByUser = true;
            finish();
        }

        @Override
        public void prev() {
            playPrev();
        }

        @Override
        public void next() {
            playNext();
        }

        @Override
        public void setPosition(long pos) {
            // The position is narrowed to int for the player's seekTo.
            mPlayer.seekTo((int) pos);
        }
    }

    /**
     * Keeps the cast button's visibility in step with route availability whenever a provider or
     * route is added, changed or removed.
     */
    private class MediaRouterCallback extends MediaRouter.Callback {
        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshRoute();
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshRoute();
            // When a provider changes and the selected route matches the remote-playback selector,
            // the player is told that casting is active.
            MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute();
            if (route != null && route.matchesSelector(mMediaRouteSelector))
                mPlayer.setHasCasting();
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshRoute();
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoute();
        }

        /**
         * Shows the button only while a non-default route matching the selector is available.
         */
        private void refreshRoute() {
            if (isCastingAvailable()) {
                mButtonMediaRoute.setVisibility(View.VISIBLE);
            } else {
                mButtonMediaRoute.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must run after parseInputSamples, which sets the IPTV flag passed here, and before setupUI,
     * which attaches the controller to this player.
     */
    private void loadPlayers() {
        mPlayer = new VideoPlayer(this);
        mPlayer.setEventListener(this);
        mPlayer.setIsIPTV(mIsIPTV);
    }

    /**
     * Derives the navigation bar size by comparing the app's usable display size with the real
     * size. Example: usable 1920x1080 against real 2040x1080 gives (120, 1080), a side bar; usable
     * 1080x1920 against real 1080x2040 gives (1080, 120), a bottom bar; equal sizes give (0, 0).
     */
    public Point getNavigationBarSize() {
        Point appUsableSize = getAppUsableScreenSize();
        Point realScreenSize = getRealScreenSize();
        if (appUsableSize.x < realScreenSize.x)
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        else if (appUsableSize.y < realScreenSize.y)
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        else
            return new Point();
    }

    private Point getAppUsableScreenSize() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private Point getRealScreenSize() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Returns one of the Surface.ROTATION_* constants for the default display.
     */
    private int getRotation() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Moves the controller and title out from under the navigation bar for the current
     * orientation; onConfigurationChanged repeats the same steps for a new orientation.
     */
    private void updateControllerViewLayout(){
        int orientation = getResources().getConfiguration().orientation;
        if (orientation  == Configuration.ORIENTATION_LANDSCAPE) {
            mSpace.setVisibility(View.VISIBLE);
            Point size = getNavigationBarSize();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
            // In landscape, x < y means a side bar, e.g. (120, 1080), so only a right margin is
            // added. Otherwise the bar runs along the bottom or is absent, e.g. (0, 0), and its
            // height is used as both top and bottom margin.
            if(size.x < size.y)
                layoutParams.setMargins(0, 0, size.x, 0);
            else
                layoutParams.setMargins(0, size.y, 0, size.y);
            mMediaController.requestLayout();
            int horizontalPadding;
            // The smaller of left and bottom padding is taken as the base. After side-bar padding
            // is added to left and right, bottom still holds the base, so repeated calls do not
            // keep growing the padding.
            if(mTitleLayout.getPaddingLeft() < mTitleLayout.getPaddingBottom())
                horizontalPadding = mTitleLayout.getPaddingLeft();
            else
                horizontalPadding = mTitleLayout.getPaddingBottom();
            // Title and main controls get the side-bar width on both sides only in the side-bar
            // case; the bottom-bar case leaves their padding as it was.
            if(size.x < size.y) {
                mTitleLayout.setPadding(size.x + horizontalPadding, horizontalPadding, size.x + horizontalPadding, horizontalPadding);
                mControlMainLayout.setPadding(size.x, 0, size.x, 0);
            }
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSpace.setVisibility(View.GONE);
            Point size = getNavigationBarSize();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
            // In portrait the bar height, e.g. 120 from (1080, 120), becomes the bottom margin,
            // and the extra side padding is removed.
            layoutParams.setMargins(0, 0, 0, size.y);
            mMediaController.requestLayout();
            int horizontalPadding;
            if(mTitleLayout.getPaddingLeft() < mTitleLayout.getPaddingBottom())
                horizontalPadding = mTitleLayout.getPaddingLeft();
            else
                horizontalPadding = mTitleLayout.getPaddingBottom();
            mTitleLayout.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
            mControlMainLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Binds every control and wires its click or seek handling, then creates the controller around
     * mPlayer, so mPlayer must already exist. Most handlers end with mMediaController.show() to
     * restart its auto-hide timeout.
     */
    private void setupUI() {
        mInfoLayout = findViewById(R.id.layout_info);
        mButtonRepeat = findViewById(R.id.button_repeat);
        mButtonAudioEffect = findViewById(R.id.button_audioeffect);
        mButtonAudioTrack = findViewById(R.id.button_audiotrack);
        mButtonCaptionStyle = findViewById(R.id.button_captionstyle);
        mTextInfo = findViewById(R.id.text_info);
        mControlMainLayout = findViewById(R.id.layout_controll_main);
        mControlExtensionLayout = findViewById(R.id.layout_controll_extension);
        mTitleLayout = findViewById(R.id.layout_title);
        mSpace = findViewById(R.id.layout_space);
        mButtonMore = findViewById(R.id.button_more);
        mButtonMore.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                // Toggles the extension row with a slide animation and flips the arrow icon to
                // match.
                if(mControlExtensionLayout.getVisibility() == View.VISIBLE) {
                    ViewUtils.slideUp(mControlExtensionLayout);
                    mControlExtensionLayout.setVisibility(View.INVISIBLE);
                    mButtonMore.setImageResource(R.drawable.ic_expand_more);
                }
                else {
                    ViewUtils.slideDown(mControlExtensionLayout);
                    mControlExtensionLayout.setVisibility(View.VISIBLE);
                    mButtonMore.setImageResource(R.drawable.ic_expand_less);
                }
                mMediaController.show();
            }
        });
        ImageButton buttonInfo = findViewById(R.id.button_info);
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                handleInfo();
                mMediaController.show();
            }
        });
        mbuttonHQ = findViewById(R.id.button_highquality);
        mbuttonHQ.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                handleHQ();
                mMediaController.show();
            }
        });
        mbuttonShare = findViewById(R.id.button_share);
        mbuttonShare.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                // make auto-pause invalid
                mPauseFromUser = false;
                // Shares the current sample's file; updateSampleInfo hides this button for
                // streams.
                FileSharing.shareTo(VideoPlayerActivity.this, new File(mCurrentSample.getFilename()));
                mMediaController.show();
            }
        });
        mTextSpeed = findViewById(R.id.text_speed);
        mTextSpeed.setText(R.string.pref_playback_speed_default_title);
        mTextSpeed.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                // Tapping the label resets to 1.0 and shows the formatted value, e.g. "1.00 X". If
                // that text is not one of the speed titles, handleSpeedChange falls back to
                // searching by value.
                if(mCurrentSpeed != 1.0f) {
                    mCurrentSpeed = 1.0f;
                    mPlayer.setSpeed(mCurrentSpeed);
                    mMediaController.show();
                    mSeekBarSpeed.setProgress(speedToProgress(mCurrentSpeed));
                    mTextSpeed.setText(String.format("%.2f", mCurrentSpeed) + " X");
                    mImageSpeedStatus.setImageResource(R.drawable.ic_speed);
                }
            }
        });
        mSeekBarSpeed = findViewById(R.id.seekbar_speed);
        mImageSpeedStatus = findViewById(R.id.image_speed);
        // The speed icon resets to normal speed exactly as the label does.
        mImageSpeedStatus.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                if(mCurrentSpeed != 1.0f) {
                    mCurrentSpeed = 1.0f;
                    mPlayer.setSpeed(mCurrentSpeed);
                    mMediaController.show();
                    mSeekBarSpeed.setProgress(speedToProgress(mCurrentSpeed));
                    mTextSpeed.setText(String.format("%.2f", mCurrentSpeed) + " X");
                    mImageSpeedStatus.setImageResource(R.drawable.ic_speed);
                }
            }
        });
        mButtonSpeedUp = findViewById(R.id.button_speedup);
        mButtonSpeedUp.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                handleSpeedChange(true);
                mMediaController.show();
            }
        });
        mButtonSpeedDown = findViewById(R.id.button_speeddown);
        mButtonSpeedDown.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                handleSpeedChange(false);
                mMediaController.show();
            }
        });
        // Progress 0..100 covers 0.25x..4.0x through speedToProgress and progressToSpeed, with 50
        // at normal speed.
        mSeekBarSpeed.setMax(100);
        mSeekBarSpeed.setProgress(speedToProgress(mCurrentSpeed));
        mSeekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change speed, so setProgress calls made elsewhere do not loop
                // back here. Label and icon update only if the player accepts the rate, while
                // mCurrentSpeed keeps the new value either way.
                if(fromUser) {
                    mCurrentSpeed = progressToSpeed(progress);
                    if (mPlayer.setSpeed(mCurrentSpeed)) {
                        mTextSpeed.setText(String.format("%.2f", mCurrentSpeed) + " X");
                        if (mCurrentSpeed == 1.0f)
                            mImageSpeedStatus.setImageResource(R.drawable.ic_speed);
                        else
                            mImageSpeedStatus.setImageResource(R.drawable.ic_speed_off);
                    }
                    mMediaController.show();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mSeekBarVolume = findViewById(R.id.seekbar_volume);
        final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The seek bar range matches the music stream's volume steps and starts at the current
        // level.
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mSeekBarVolume.setMax(maxVolume);
        mSeekBarVolume.setProgress(currentVolume);
        mSeekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change is applied to the music stream, with the flag that
                // suppresses the system's sound and vibration.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                mMediaController.show();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ImageButton rotateCtrl = findViewById(R.id.button_rotate);
        rotateCtrl.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                // From an unlocked orientation, the click first locks to the side the display now
                // shows (rotations 0 and 180 count as portrait, 90 and 270 as landscape), then
                // flips it. Example: unlocked at ROTATION_90 locks to landscape, so the click ends
                // by requesting portrait.
                int curOrientation = getRequestedOrientation();
                if (curOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    try {
                        switch (getRotation()) {
                            case Surface.ROTATION_0:
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case Surface.ROTATION_90:
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                            case Surface.ROTATION_180:
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                break;
                            case Surface.ROTATION_270:
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                        }
                        // If reading the rotation throws, curOrientation stays unspecified and the
                        // click falls through to landscape.
                        curOrientation = getRequestedOrientation();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                if(curOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });

        mButtonRepeat.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                // Cycles to the next PlayMode, saves it under the repeat-mode preference that
                // onCreate reads back, and updates the icon and looping.
                if (mPlaylist == null)
                    return;
                PlayMode mode = mPlaylist.getPlayMode();
                mode = PlayMode.switchNextMode(mode);
                PreferencesHandler.putString(VideoPlayerActivity.this, getString(R.string.pref_key_videoplayer_repeatmode), mode.typeName());
                mPlaylist.setPlayMode(mode);
                updatePlayMode(mode);
                mMediaController.show();
            }
        });

        mButtonAudioEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.setAudioEffect();
            }
        });

        mButtonAudioTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.setAudioTrack();
            }
        });

        mButtonCaptionStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.setSubtitle();
            }
        });

        // Controller and player are linked both ways: the player gets the controller, and the
        // controller drives the player.
        mMediaController = new MediaControllerEx(this);
        mPlayer.setMediaController(mMediaController);
        mMediaController.setMediaPlayer(mPlayer);
        // Anchors to the info layout's parent when that is a View, otherwise to the info layout
        // itself.
        View anchorView = mInfoLayout.getParent() instanceof View ? (View) mInfoLayout.getParent() : mInfoLayout;
        mMediaController.setAnchorView(anchorView);
        mMediaController.setEnabled(true);

        // Positions the controller for the starting orientation; onConfigurationChanged handles
        // later changes.
        updateControllerViewLayout();

        // Prev/next are wired only for a multi-item playlist, and onNewIntent rewires or clears
        // them. The platform method takes the next listener first, then prev.
        if(mHasPlaylist) {
            mMediaController.setPrevNextListeners(new View.OnClickListener() {
                @Override 
                public void onClick(View v) {
                    playNext();
                }
            }, new View.OnClickListener() {
                @Override 
                public void onClick(View v) {
                    playPrev();
                }
            });
        }
    }

    // Progress 0..50 maps to speed 0.25..1.0, progress 50..100 maps to speed 1.0..4.0
    private int speedToProgress(float speed) {
        // Example: 0.5 gives 0.25 * 50 / 0.75 = 16.67, truncated to 16; 2.0 gives 1.0 * 50 / 3 +
        // 50 = 66; 1.0 gives 50.
        int progress;
        if(speed < 1.0f)
            progress = (int)((speed - 0.25f) * 50.0f / 0.75);
        else
            progress = (int)((speed - 1.0f) * 50.0f / 3.0f) + 50;
        return progress;
    }

    /**
     * Inverse of speedToProgress, but truncation there means a round trip can drift. Progress 25
     * gives 25 * 0.75 / 50 + 0.25 = 0.625, and 66 gives 16 * 3 / 50 + 1 = 1.96 rather than 2.0.
     */
    private float progressToSpeed(int progress) {
        float speed;
        if(progress < 50)
            speed = progress * 0.75f / 50.0f + 0.25f;
        else
            speed = (progress - 50) * 3.0f / 50.0f + 1.0f;
        return speed;
    }

    /**
     * Lists the current sample's track tags as single choices with the current track preselected.
     * Picking one stores its index and restarts the sample from position 0; the dialog stays open
     * until OK.
     */
    private void handleHQ() {
        final List<CharSequence> qualityLabels = new ArrayList<>();
        qualityLabels.addAll(mCurrentSample.getTrackTags());
        final CharSequence[] qualityLabelsArray = qualityLabels.toArray(new CharSequence[qualityLabels.size()]);
        final int selected = mCurrentSample.getCurrentTrackIndex();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.videoquality)
                .setSingleChoiceItems(qualityLabelsArray, selected,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCurrentSample.setCurrentTrackIndex(which);
                                setPlayState(mCurrentSample, 0, true);
                            }
                        })
                .setPositiveButton(getString(R.string.ok), null);

        AlertDialog alertDialog = builder.create();
        ViewUtils.setDialogTransparent(alertDialog);
        alertDialog.show();
    }

    /**
     * Builds an HTML summary of the current sample and its tracks, rendered by Html.fromHtml in a
     * dialog; it does nothing before a sample is chosen.
     */
    private void handleInfo() {
        if(mCurrentSample == null)
            return;
        StringBuilder sb = new StringBuilder();
        sb.append("<b>").append(getString(R.string.title)).append(": </b>").append(mCurrentSample.getTitle()).append("<br><div>");
        if(mCurrentSample.getAlbum() != null && !mCurrentSample.getAlbum().isEmpty())
            sb.append("<b>").append(getString(R.string.album)).append(": </b>").append(mCurrentSample.getAlbum()).append("<br><div>");
        if(mCurrentSample.getArtist() != null && !mCurrentSample.getArtist().isEmpty())
            sb.append("<b>").append(getString(R.string.artist)).append(": </b>").append(mCurrentSample.getArtist()).append("<br><div>");
        if(mCurrentSample.getMimetype() != null && !mCurrentSample.getMimetype().isEmpty())
            sb.append("<b>").append(getString(R.string.mimetype)).append(": </b>").append(mCurrentSample.getMimetype()).append("<br><div>");
        // Per-track lines are shown when the player reports tracks. Only otherwise is the video
        // resolution shown, and only once a width is known.
        List<TrackInfo> trackinfoList = mPlayer.getTrackInfo();
        if(trackinfoList != null && trackinfoList.size() > 0) {
            for (TrackInfo trackInfo: trackinfoList) {
                sb.append("<b>");
                switch (trackInfo.mType) {
                    case TrackInfo.TRACK_TYPE_AUDIO:
                        sb.append(getString(R.string.audio)).append(": ");
                        break;
                    case TrackInfo.TRACK_TYPE_VIDEO:
                        sb.append(getString(R.string.video)).append(": ");
                        break;
                    case TrackInfo.TRACK_TYPE_TEXT:
                        sb.append(getString(R.string.subtitle)).append(": ");
                        break;
                    default:
                        break;
                }
                sb.append("</b>");
                sb.append(trackInfo.mMimetype).append(" [").append(trackInfo.mDesc).append("]").append("<br><div>");
            }
        }
        else {
            if(mPlayer.getVideoWidth() > 0)
                sb.append("<b>").append(getString(R.string.resolution)).append(": </b>").append(mPlayer.getVideoWidth()).append("x").append(mPlayer.getVideoHeight()).append("<br><div>");
        }
        if (mCurrentSample.getBitrate() != 0) {
            // Bitrate is shown in kbps by integer division, e.g. 128000 becomes 128.
            sb.append("<b>").append(getString(R.string.audiobitrate)).append(": </b>").append(mCurrentSample.getBitrate() / 1000).append(" kbps").append("<br><div>");
        }
        sb.append("<b>").append(getString(R.string.duration)).append(": </b>").append(Utils.formatDuration(mPlayer.getDuration())).append("<br><div>");
        sb.append("<b>").append(getString(R.string.path)).append(": </b>").append(mCurrentSample.getFilename());
        Spanned formattedText;
        // On N and later the legacy mode flag is passed; older releases only have the one-argument
        // form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            formattedText = Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            formattedText = Html.fromHtml(sb.toString());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.details).setMessage(formattedText)
                .setPositiveButton(getString(R.string.ok), null);

        AlertDialog alertDialog = builder.create();
        ViewUtils.setDialogTransparent(alertDialog);
        alertDialog.show();
    }

    /**
     * Steps the speed one entry up or down the preference speed arrays, relying on the title and
     * value arrays being index-aligned.
     */
    private void handleSpeedChange(boolean speedUp) {
        List<String> speedTitles = Arrays.asList(getResources().getStringArray(R.array.pref_playback_speed_titles));
        List<String> speedValues = Arrays.asList(getResources().getStringArray(R.array.pref_playback_speed_values));
        // The current index is found by label text. When the label is not one of the titles, e.g.
        // after a seek-bar drag, the loop below finds the first value above the current speed
        // instead.
        int speedIndex = speedTitles.indexOf(mTextSpeed.getText().toString());
        int newSpeedIndex;
        if(speedIndex < 0) {
            // Example with values 0.5, 1.0, 1.5 and speed 1.2: the loop stops at index 2. Speed-up
            // steps back to 1, so the new index is 2 (1.5); speed-down moves to 1 (1.0). A speed
            // below every value stops at 0, and speed-up then gives -1 + 1 = 0.
            for (speedIndex = 0; speedIndex < speedValues.size(); speedIndex++) {
                if (mCurrentSpeed < Float.parseFloat(speedValues.get(speedIndex)))
                    break;
            }
            if (speedUp)
                speedIndex--;
        }
        // A speed above every value leaves the index at the array size, so it is clamped to the
        // last entry.
        if(speedIndex >= speedValues.size())
            speedIndex = speedValues.size() - 1;
        if(speedUp) {
            newSpeedIndex = speedIndex + 1;
            if (newSpeedIndex >= speedTitles.size())
                newSpeedIndex = speedTitles.size() - 1;
        } else {
            newSpeedIndex = speedIndex - 1;
            if (newSpeedIndex < 0)
                newSpeedIndex = 0;
        }
        // At either end of the list the clamped new index equals the current one, so nothing
        // happens. If the player rejects the rate, mCurrentSpeed still holds it, but the label and
        // seek bar stay unchanged and a toast reports the error.
        if (newSpeedIndex != speedIndex) {
            mCurrentSpeed = Float.parseFloat(speedValues.get(newSpeedIndex));
            if (mPlayer.setSpeed(mCurrentSpeed)) {
                mTextSpeed.setText(speedTitles.get(newSpeedIndex));
                mSeekBarSpeed.setProgress(speedToProgress(mCurrentSpeed));
                if (mCurrentSpeed == 1.0f)
                    mImageSpeedStatus.setImageResource(R.drawable.ic_speed);
                else
                    mImageSpeedStatus.setImageResource(R.drawable.ic_speed_off);
            }
            else
                Toast.makeText(this, R.string.setspeederror, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The quality button is shown only when the sample has more than one video track.
     */
    private void onNotifyMultiVideoTrack(boolean show) {
        if (show)
            mbuttonHQ.setVisibility(View.VISIBLE);
        else
            mbuttonHQ.setVisibility(View.GONE);
    }

    /**
     * Controller whose show and hide also show or hide the info layout and switch the system bars
     * between visible and immersive.
     */
    private class MediaControllerEx extends MediaController {
        MediaControllerEx(Context context) {
            super(context);
        }

        @Override 
        public void hide() {
            super.hide();
            mInfoLayout.setVisibility(View.GONE);
            hideSystemUI();
        }

        @Override 
        public void show() {
            try {
                // Shows the controller for 4000 ms before it auto-hides; any exception thrown
                // while showing is caught and ignored.
                super.show(4000);
                mInfoLayout.setVisibility(View.VISIBLE);
                showSystemUI();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Uses the same layout flags as showSystemUI, so content keeps its place when the bars appear
     * or hide; only the hide and immersive flags are added here.
     */
    private void hideSystemUI() {
        int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        // Flags are applied to the player's video view and are skipped until that view exists.
        if(mPlayer.getVideoView() != null)
            mPlayer.getVideoView().setSystemUiVisibility(uiOption);
    }

    private void showSystemUI() {
        int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if(mPlayer.getVideoView() != null)
            mPlayer.getVideoView().setSystemUiVisibility(uiOption);
    }

    /**
     * Reads the current intent into the playlist and fields, taking the first matching source: the
     * app's own VIEW action with a data URI, a fileName extra, or a system ACTION_VIEW. Returns
     * true when the resulting file name is non-null and equals the one from before the call.
     */
    private boolean parseInputSamples() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String prevFilename = mFilename;
        // Each call resets the IPTV and playlist flags before the branches decide them again.
        mIsIPTV = intent.getBooleanExtra("isIPTV", false);
        Uri[] sources;
        mHasPlaylist = false;

        // This branch never sets mHasPlaylist, which was just reset to false, so such items play
        // without prev/next.
        if ("com.dalbefen.nxplayer.player.VIEW".equals(action)) {
            sources = new Uri[]{intent.getData()};
            mFilename = intent.getData().toString();
            mPlaylist.setSource(this, sources);
            mIsInternalSource = true;
        } else if (intent.getStringExtra("fileName") != null) {
            // Local files
            String fileName = intent.getStringExtra("fileName");
            mPlaylist.setSource(fileName);
            mFilename = fileName;
            // A local file name can expand into several entries; prev/next is enabled only for
            // more than one.
            mHasPlaylist = mPlaylist.size()>1;
            mIsInternalSource = true;
        } else if (android.content.Intent.ACTION_VIEW.equals(action)) {
            // Incoming files
            sources = new Uri[]{intent.getData()};
            mFilename = intent.getData().toString();
            mPlaylist.setSource(this, sources);
            mHasPlaylist = mPlaylist.size()>1;
            // External URIs are marked non-internal, which keeps them out of play history.
            mIsInternalSource = false;
        }
        // If no branch matches, mFilename keeps its previous value, so the result is true whenever
        // an earlier call set one.
        return mFilename != null && mFilename.equals(prevFilename);
    }

    /**
     * Repeats the steps of updateControllerViewLayout for the new orientation, then schedules a
     * delayed controller show.
     */
    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mSpace.setVisibility(View.VISIBLE);
            Point size = getNavigationBarSize();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
            if(size.x < size.y)
                layoutParams.setMargins(0, 0, size.x, 0);
            else
                layoutParams.setMargins(0, size.y, 0, size.y);
            mMediaController.requestLayout();
            int horizontalPadding;
            if(mTitleLayout.getPaddingLeft() < mTitleLayout.getPaddingBottom())
                horizontalPadding = mTitleLayout.getPaddingLeft();
            else
                horizontalPadding = mTitleLayout.getPaddingBottom();
            if(size.x < size.y) {
                mTitleLayout.setPadding(size.x + horizontalPadding, horizontalPadding, size.x + horizontalPadding, horizontalPadding);
                mControlMainLayout.setPadding(size.x, 0, size.x, 0);
            }
            showControllerDelayed();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mSpace.setVisibility(View.GONE);
            Point size = getNavigationBarSize();
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, size.y);
            mMediaController.requestLayout();
            int horizontalPadding;
            if(mTitleLayout.getPaddingLeft() < mTitleLayout.getPaddingBottom())
                horizontalPadding = mTitleLayout.getPaddingLeft();
            else
                horizontalPadding = mTitleLayout.getPaddingBottom();
            mTitleLayout.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
            mControlMainLayout.setPadding(0, 0, 0, 0);
            showControllerDelayed();
        }
    }

    /**
     * Each call makes a one-shot Timer that cancels itself when it fires, then shows the
     * controller on the UI thread, because the timer thread must not touch views.
     */
    private void showControllerDelayed() {
        if(mMediaController != null) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(mMediaController != null)
                                mMediaController.show();
                        }
                    });
                }
            }, WAIT_STATE_UPDATE_TIMEOUT);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the inflated layout uses it.
        setTheme(R.style.AppTheme_Dark_NoActionBar_Fullscreen_VideoPlayer);
        // Keep the screen on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_videoplayer);
        // Order matters: the player needs the IPTV flag from parsing, setupUI needs the player,
        // and setupCasting finds its button in the content view.
        parseInputSamples();
        loadPlayers();
        setupUI();
        setupCasting();

        // The saved repeat mode, defaulting to LIST, is applied after setupUI because
        // updatePlayMode sets the repeat button icon.
        PlayMode mode = PlayMode.getType(PreferencesHandler.getString(this, getString(R.string.pref_key_videoplayer_repeatmode), PlayMode.LIST.typeName()));
        mPlaylist.setPlayMode(mode);
        updatePlayMode(mode);

        showSystemUI();
        // Playback starts after WAIT_STATE_UPDATE_TIMEOUT on the UI thread, reloading the
        // playlist's current item and honouring its initial position.
        mDelayTimer = new Timer();
        mDelayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        togglePlayback(true, true);
                    }
                });
            }
        }, WAIT_STATE_UPDATE_TIMEOUT);

        mBannerAdTarget = new BannerAdTargetForPlayer(this, true, true);
        // Remote commands reach this activity through the inner RemotePlayer adapter; onDestroy
        // releases it.
        mRemotePlayerNative = new RemotePlayerNative(this, new RemotePlayer());
    }

    @Override
    protected void onDestroy() {
        if(mDelayTimer != null) {
            mDelayTimer.cancel();
            mDelayTimer = null;
        }
        // Unlocks any orientation the rotate button requested.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if(mIsInternalSource) {
            // Only internal, non-IPTV sources with a file name are stored as the last played
            // source, using mPausedPosition from the last onPause. A sample with URL parameters,
            // or a one-item playlist, is stored by its history name at index 0; otherwise the
            // playlist file name and current index are stored. Failures here are ignored.
            if(!mIsIPTV && mFilename != null) {
                try {
                    if (mCurrentSample != null && (mCurrentSample.getURLParameters() != null || mPlaylist.size()==1)) {
                        PreferencesHandler.setLastPlaySource(this, FileUtils.getMediaType(mCurrentSample.getUri()),
                                mCurrentSample.getFileNameForHistory(), 0, mPausedPosition);
                    } else {
                        PreferencesHandler.setLastPlaySource(this, FileUtils.getMediaType(mPlaylist.getCurrent().getUri()),
                                FileUtils.getFileName(Uri.parse(mFilename)), mPlaylist.getIndex(), mPausedPosition);
                    }
                } catch (Exception e) {
                }
            }
        }
        // A player that is casting is kept rather than released when the activity ends.
        if(mPlayer.isCasting())
            mPlayer.setKeepForCasting();
        else
            mPlayer.releasePlayer();
        if(mBannerAdTarget != null)
            mBannerAdTarget.destroy();
        mRemotePlayerNative.release();
        super.onDestroy();
    }

 	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes on key up and consumes the event, marking the quit as the user's so the
        // resulting pause does not reshow the controller.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            mQuitByUser = true;
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Reuses the running activity for a new intent; setIntent must come first because
     * parseInputSamples reads getIntent(). The IPTV flag, looping and prev/next buttons are
     * refreshed before the current item is reloaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        parseInputSamples();
        mPlayer.setIsIPTV(mIsIPTV);
        // Looping depends on mHasPlaylist, which the parse just recomputed.
        updatePlayMode(mPlaylist.getPlayMode());
        if(mHasPlaylist) {
            mMediaController.setPrevNextListeners(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playNext();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playPrev();
                }
            });
        } else {
            mMediaController.setPrevNextListeners(null, null);
        }
        togglePlayback(true, true);
    }

    @Override
    public void onNotifyAudioTrack(boolean hasAudioEffect, boolean hasAudiotrack) {
        if (hasAudioEffect)
            mButtonAudioEffect.setVisibility(View.VISIBLE);
        else
            mButtonAudioEffect.setVisibility(View.GONE);
        if (hasAudiotrack)
            mButtonAudioTrack.setVisibility(View.VISIBLE);
        else
            mButtonAudioTrack.setVisibility(View.GONE);
    }

    @Override
    public void onNotifyError(int error, boolean fallbackTriggered) {
        // A fallback-triggered MKV error tags the current item with "forceMediaPlayer" and reloads
        // it from 0; every other error only posts a toast on the UI thread.
        if(fallbackTriggered) {
            if(error != VideoPlayerEventListener.ERROR_TYPE_MKV)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(VideoPlayerActivity.this, R.string.playbackerror, Toast.LENGTH_LONG).show();
                    }
                });
            else {
                mPlaylist.getCurrent().setExtendedInfo("forceMediaPlayer");
                setPlayState(mPlaylist.getCurrent(), 0, true);
            }
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VideoPlayerActivity.this, R.string.playbackerror, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onNotifySubtitle(boolean hasSubtitle) {
        if(hasSubtitle) {
            mButtonCaptionStyle.setVisibility(View.VISIBLE);
        }
        else {
            mButtonCaptionStyle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A casting player keeps playing; otherwise it pauses. History is saved before the
        // position is captured for onDestroy, and route callbacks stop until onResume adds them
        // back.
        if(!mPlayer.isCasting())
            mPlayer.pause();
        savePlayHistory();
        mPausedPosition = mPlayer.getCurrentPosition();
        if(mBannerAdTarget != null)
            mBannerAdTarget.pause();
        if(mMediaRouter != null)
            mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    @Override
    public void onPlaybackCompletion() {
        // Advances when the playlist reports a next item; otherwise the banner close state is
        // cleared.
        if(mPlaylist.hasNext(true))
            playNext();
        else {
            if(mBannerAdTarget != null)
                mBannerAdTarget.setCloseState(false);
        }
    }

    private void playPrev() {
        // playPrev and playNext do nothing without a multi-item playlist; otherwise they load the
        // neighbouring item from position 0.
        if (!mHasPlaylist)
            return;
        setPlayState(mPlaylist.getPrev(), 0, true);
    }

    private void playNext() {
        if (!mHasPlaylist)
            return;
        setPlayState(mPlaylist.getNext(), 0, true);
    }

    @Override
    public void onPlaybackPause() {
        // The first pause after sharing leaves the banner state alone and resets the flag; the
        // controller is shown unless the user is quitting.
        if(mPauseFromUser) {
            if(mBannerAdTarget != null)
                mBannerAdTarget.setCloseState(false);
        }
        else {
            mPauseFromUser = true;
        }
        if(!mQuitByUser)
            mMediaController.show();
    }

    @Override
    public void onPlaybackStart() {
            if(mBannerAdTarget != null)
                mBannerAdTarget.setCloseState(true);
            mMediaController.show();
    }

    /**
     * Central switch to a new sample, ignored for null. History is saved first, while the player
     * still holds the outgoing sample's position; then the player loads the new one, the title and
     * buttons refresh, and the controller is shown after the delay.
     */
    private void setPlayState(Sample sample, int position, boolean prepare){
        if (sample != null) {
            savePlayHistory();
            mCurrentSample = sample;
            mPlayer.setPlayState(mCurrentSample, position, prepare);
            updateSampleInfo();
            showControllerDelayed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showControllerDelayed();
        if(mBannerAdTarget != null)
            mBannerAdTarget.resume();
        // Re-registers the route callback removed in onPause and asks for active discovery while
        // the activity is visible.
        if(mMediaRouter != null)
            mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    private void savePlayHistory() {
        try {
            // Records the current sample's position and duration in the media repository, only for
            // internal non-IPTV samples with a URI; failures are ignored.
            if (mIsInternalSource && !mIsIPTV && mCurrentSample != null && mCurrentSample.getUri() != null) {
                Injection.provideMediaRepository(getApplicationContext())
                        .addToHistory(new HistoryItem(FileUtils.getMediaType(mCurrentSample.getUri()),
                        mCurrentSample.getFileNameForHistory(), mPlayer.getCurrentPosition(), mPlayer.getDuration()));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity shows the controller again.
        if(mMediaController != null)
            mMediaController.show();
        return super.onTouchEvent(event);
    }

    /**
     * Refreshes the title line and per-sample buttons: share is hidden for streams, and quality is
     * shown only for more than one track.
     */
    private void updateSampleInfo() {
        if(mCurrentSample != null) {
            mTextInfo.setText(mCurrentSample.getTitleWithHQ());
            if (FileUtils.isStream(mCurrentSample.getUri()))
                mbuttonShare.setVisibility(View.GONE);
            else
                mbuttonShare.setVisibility(View.VISIBLE);
            boolean hasMultipleVideoTrack = mCurrentSample.getTrackCount() > 1;
            onNotifyMultiVideoTrack(hasMultipleVideoTrack);
        }
    }

    /**
     * Sets the repeat icon and derives looping, with null falling back to PlayMode.getDefault().
     * SINGLE always loops; LOOP and SHUFFLE loop only without a multi-item playlist, where the
     * single item repeats; LIST never loops.
     */
    private void updatePlayMode(PlayMode mode) {
        if(mode == null)
            mode = PlayMode.getDefault();
        switch (mode) {
            case SINGLE:
                mButtonRepeat.setImageResource(R.drawable.ic_menu_repeat_one);
                break;
            case LIST:
                mButtonRepeat.setImageResource(R.drawable.ic_menu_repeat_order);
                break;
            case LOOP:
                mButtonRepeat.setImageResource(R.drawable.ic_menu_repeat_all);
                break;
            case SHUFFLE:
                mButtonRepeat.setImageResource(R.drawable.ic_menu_repeat_shuffle);
                break;
        }
        mLooping = mode == PlayMode.SINGLE || (!mHasPlaylist && mode != PlayMode.LIST);

        // Skipped while no player exists; mLooping still keeps the value.
        if(null != mPlayer)
            mPlayer.setLooping(mLooping);
    }

    /**
     * Ignoring the default route means only an external route that supports remote playback
     * counts.
     */
    private boolean isCastingAvailable() {
        return mMediaRouter != null && mMediaRouter.isRouteAvailable(mMediaRouteSelector,
                MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE);
    }

    /**
     * Builds a selector for the remote-playback control category and binds it to the route button,
     * shown only when such a route is available. Any failure during this setup is ignored.
     */
    private void setupCasting() {
        try {
            mButtonMediaRoute = findViewById(R.id.button_mediaroute);
            mMediaRouter = MediaRouter.getInstance(getApplicationContext());
            mMediaRouteSelector = new MediaRouteSelector.Builder().addControlCategory(
                    "android.media.intent.category.REMOTE_PLAYBACK").build();
            mMediaRouterCallback = new MediaRouterCallback();
            mButtonMediaRoute.setRouteSelector(mMediaRouteSelector);
            if (isCastingAvailable())
                mButtonMediaRoute.setVisibility(View.VISIBLE);
            else
                mButtonMediaRoute.setVisibility(View.GONE);
            mButtonMediaRoute.setListener(new MediaRouteButtonEx.Listener() {
                @Override
                public void onClicked() {
                    // Clicking the route button tells the player to enable casting.
                    mPlayer.setCastEnabled();
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public void onCastStateChange(boolean casting) {
        // While casting, the local main controls are hidden and the More button is greyed out and
        // disabled.
        if(casting) {
            mControlMainLayout.setVisibility(View.GONE);
            mButtonMore.setImageResource(R.drawable.ic_expand_more_grey);
            mButtonMore.setEnabled(false);
        }
        else {
            mControlMainLayout.setVisibility(View.VISIBLE);
            mButtonMore.setImageResource(R.drawable.ic_expand_more);
            mButtonMore.setEnabled(true);
        }
    }

    /**
     * Handles four cases. Start with reload loads the playlist's current item, at its initial
     * position once if that is positive, otherwise from 0. Start without reload resumes the
     * player. Stop with reload loads the item unprepared at 0. Stop without reload pauses.
     */
    public void togglePlayback(boolean startPlay, boolean reload) {
        if (startPlay) {
            if (reload) {
                if (mPlaylist.getInitPosition() > 0) {
                    setPlayState(mPlaylist.getCurrent(), mPlaylist.getInitPosition(), true);
                    // The initial position is cleared after use, so later reloads start at 0.
                    mPlaylist.clearInitPosition();
                } else
                    setPlayState(mPlaylist.getCurrent(), 0, true);
            } else
                mPlayer.start();
        } else {
            if (reload)
                setPlayState(mPlaylist.getCurrent(), 0, false);
            else
                mPlayer.pause();
        }
    }
}
