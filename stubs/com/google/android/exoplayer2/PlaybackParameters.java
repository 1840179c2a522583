// Stand-in for ExoPlayer 2.x's PlaybackParameters (not served here): playback speed and pitch.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed, pitch;

    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
