/*
 * Plays a Sample's URI through the layout's VideoView and reports playback events to a
 * VideoPlayerEventListener. The constructor finds the VideoView and a shutter view and hooks
 * prepare, completion and info callbacks: preparing captures the MediaPlayer and applies the
 * looping flag, and the start of rendering hides the shutter. setPlayState loads a sample,
 * rebuilds the audio-effect controller, seeks to the saved position, then starts or pauses.
 * mBreakPosition keeps the last paused or sought position so start can resume there if the view's
 * position reads 0. Subtitles, audio-track switching and IPTV do nothing here.
 */
package com.dalbefen.nxplayer.player.video;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.dalbefen.nxplayer.R;
import com.dalbefen.nxplayer.player.AudioEffectFragment;
import com.dalbefen.nxplayer.player.Sample;
import com.dalbefen.nxplayer.player.audioplayer.AudioFxController;
import com.dalbefen.nxplayer.player.audioplayer.IAudioEffectController;

import java.util.List;

/**
 * Video instance on the platform MediaPlayer, used for formats that ExoPlayer does not play.
 */
public class MediaPlayerInstance implements VideoPlayerInstance {

    /**
     * The resume point used by start; it is set by pause, seekTo and setPlayState.
     */
    private int mBreakPosition = 0;
    /**
     * Set on completion and cleared by seekTo and setPlayState.
     */
    private boolean mIsEnded = false;
    /**
     * Kept so a looping value set before preparation can be applied in onPrepared.
     */
    private boolean mLooping = false;
    private AppCompatActivity mActivity;
    private VideoPlayerEventListener mEventListener;
    private VideoView mVideoView;
    private View mShutter;
    /**
     * Null until the first onPrepared; the video size getters and setSpeed check it.
     */
    private MediaPlayer mMediaPlayer;
    private AudioFxController mAudioFxController;

    MediaPlayerInstance(AppCompatActivity activity) {
        mActivity = activity;
        initPlayer();
    }

    /**
     * Initialize Player
     */
    private void initPlayer() {
        mVideoView = mActivity.findViewById(R.id.video_view);
        mVideoView.setFocusable(false);
        mVideoView.setFocusableInTouchMode(false);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The MediaPlayer is only reachable through this callback, so it is captured here.
                mMediaPlayer = mediaPlayer;
                if (mEventListener != null) {
                    // Reports that no subtitles exist, and that audio effects are available only
                    // when a controller exists.
                    mEventListener.onNotifySubtitle(false);
                    mEventListener.onNotifyAudioTrack(canAudioEffect(), false);
                }
                // Applies a looping value that was set before the player existed.
                if (mMediaPlayer.isLooping() != mLooping) {
                    mMediaPlayer.setLooping(mLooping);
                }
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mIsEnded = true;
                if (mEventListener != null) {
                    mEventListener.onPlaybackCompletion();
                }
            }
        });
        mShutter = mActivity.findViewById(R.id.video_view_shutter);
        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                // The shutter covers the view until the first frame is drawn; returning true marks
                // the event as handled.
                if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    mShutter.setVisibility(View.INVISIBLE);
                    return true;
                }
                return false;
            }
        });
    }

    // 音声エフェクトを呼び出す
    private void handleAudioEffect() {
        // Shows the effect fragment only when AudioEffectFragment.isValid accepts the controller;
        // otherwise a short toast is shown.
        if (AudioEffectFragment.isValid(mAudioFxController)) {
            FragmentManager supportFragmentManager = mActivity.getSupportFragmentManager();
            AudioEffectFragment fragment = AudioEffectFragment.newInstance(mAudioFxController,
                    AudioEffectFragment.MODE_MOVIE);
            fragment.setCancelable(false);
            fragment.setEventHandler(new AudioEffectFragment.EventHandler() {
                @Override
                public IAudioEffectController syncController() {
                    // Returns the field itself, so the fragment sees a controller that
                    // setPlayState has replaced.
                    return mAudioFxController;
                }
            });
            fragment.show(supportFragmentManager, mActivity.getString(R.string.audioeffects));
        } else {
            Toast.makeText(mActivity, R.string.audioeffecterror, Toast.LENGTH_SHORT).show();
        }

    }

    private static boolean isHelix(Uri uri) {
        // Matches ".rm" anywhere in the lowercased URI string, so a name such as "clip.rmvb" also
        // matches.
        return uri.toString().toLowerCase().contains(".rm");
    }

    @Override
    public boolean canAudioEffect() {
        return mAudioFxController != null;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mVideoView.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        return mVideoView.getBufferPercentage();
    }

    @Override
    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public List<TrackInfo> getTrackInfo() {
        // This player gives no track list, so callers receive null.
        return null;
    }

    @Override
    public int getVideoHeight() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoHeight() : 0;
    }

    @Override
    public View getVideoView() {
        return mVideoView;
    }

    @Override
    public int getVideoWidth() {
        return mMediaPlayer != null ? mMediaPlayer.getVideoWidth() : 0;
    }

    @Override
    public boolean isEnded() {
        return mIsEnded;
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public void pause() {
        mVideoView.pause();
        // Remembers where playback stopped, so start can seek back if the view's position has
        // reset to 0.
        mBreakPosition = mVideoView.getCurrentPosition();
        if (mEventListener != null) {
            mEventListener.onPlaybackPause();
        }
    }

    @Override
    public void releasePlayer() {
        // After suspend, the shutter is hidden, the effect controller is released, and the
        // listener is dropped so no further events are reported.
        mVideoView.suspend();
        mShutter.setVisibility(View.INVISIBLE);
        if (mAudioFxController != null) {
            mAudioFxController.release();
            mAudioFxController = null;
        }
        mEventListener = null;
    }

    @Override
    public void seekTo(int position) {
        mIsEnded = false;
        mVideoView.seekTo(position);
        // The position is read back after the seek and stored as the resume point.
        mBreakPosition = mVideoView.getCurrentPosition();
    }

    @Override
    public void setAudioEffect() {
        handleAudioEffect();
    }

    @Override
    public void setAudioTrack() {
        // unsupported
    }

    @Override
    public void setEventListener(VideoPlayerEventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    public void setIsIPTV(boolean iptv) {
        // unsupported
    }

    @Override
    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            // Player exceptions are swallowed; mLooping still holds the value for the next
            // onPrepared.
            try {
                if (mMediaPlayer.isLooping() != looping) {
                    mMediaPlayer.setLooping(looping);
                }
            } catch (Exception ignored) {
                // Nothing to do
            }
        }
    }

    @Override
    public void setPlayState(Sample sample, int savedPosition, boolean playState) {
        mIsEnded = false;
        // Negative saved positions clamp to 0.
        mBreakPosition = savedPosition > 0 ? savedPosition : 0;
        // The shutter covers the view until rendering starts.
        mShutter.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(sample.getUri());
        // For URIs containing ".rm", the shutter is hidden by a 500 ms timer instead of waiting
        // for rendering to start.
        if (isHelix(sample.getUri())) {
            mShutter.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mShutter.setVisibility(View.INVISIBLE);
                }
            }, 500);
        }
        // A new controller is built only when the view reports a positive session id, and the old
        // one is released first. With an id of 0, any earlier controller stays.
        if (mVideoView.getAudioSessionId() > 0) {
            if (mAudioFxController != null) {
                mAudioFxController.release();
                mAudioFxController = null;
            }
            mAudioFxController = new AudioFxController(mActivity, mVideoView.getAudioSessionId(), AudioFxController.MODE_MOVIE, true);
        }
        if (playState) {
            // Seeking happens before start or pause, and only for a positive saved position.
            if (savedPosition > 0) {
                mVideoView.seekTo(savedPosition);
            }
            mVideoView.start();
            if (mEventListener != null) {
                mEventListener.onPlaybackStart();
            }
        } else {
            if (savedPosition > 0) {
                mVideoView.seekTo(savedPosition);
            }
            mVideoView.pause();
            if (mEventListener != null) {
                mEventListener.onPlaybackPause();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean setSpeed(float speed) {
        boolean result = false;
        // PlaybackParams requires API 23, hence the TargetApi. The result is false if the player
        // is not yet prepared or throws.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
                result = true;
            } catch (Exception ignored) {
                // Nothing to do
            }
        }
        return result;
    }

    @Override
    public void setSubtitle() {
        // unsupported
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            mVideoView.setVisibility(View.VISIBLE);
        } else {
            mVideoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void start() {
        // Resumes from the stored break point when the view's position has reset to 0.
        if(mVideoView.getCurrentPosition() == 0 && mBreakPosition != 0) {
            mVideoView.seekTo(mBreakPosition);
        }
        mVideoView.start();
        if (mEventListener != null) {
            mEventListener.onPlaybackStart();
        }
    }

    @Override
    public void stopPlayBack() {
        // The effect controller is released together with playback, and canAudioEffect then
        // returns false.
        mVideoView.stopPlayback();
        if (mAudioFxController != null) {
            mAudioFxController.release();
            mAudioFxController = null;
        }
    }

}
