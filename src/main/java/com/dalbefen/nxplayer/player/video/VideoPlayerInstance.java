/*
 * Extends MediaController.MediaPlayerControl with visibility, loading a sample at a start
 * position, stopping, releasing, track and size queries, subtitle and audio choice, speed and
 * looping, so VideoPlayer can swap backends and forward calls unchanged; setSpeed returns a
 * boolean.
 */
package com.dalbefen.nxplayer.player.video;

import android.view.View;
import android.widget.MediaController;

import com.dalbefen.nxplayer.player.Sample;

import java.util.List;

public interface VideoPlayerInstance extends MediaController.MediaPlayerControl {
    void setVisible(boolean visible);
    void releasePlayer();
    void stopPlayBack();
    boolean isEnded();
    View getVideoView();
    int getVideoWidth();
    int getVideoHeight();
    void setEventListener(VideoPlayerEventListener listener);
    void setPlayState(Sample sample, int startPosition, boolean autoStart);
    void setIsIPTV(boolean isIPTV);
    void setAudioEffect();
    void setAudioTrack();
    void setSubtitle();
    boolean canAudioEffect();
    boolean setSpeed(float speed);
    List<TrackInfo> getTrackInfo();
    void setLooping(boolean isLooping);
}
