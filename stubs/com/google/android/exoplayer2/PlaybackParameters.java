// Stand-in for ExoPlayer 2.x's PlaybackParameters (not served here): playback speed (the stand-in plays no sound to pitch).
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed, float pitch) { this.speed = speed; }
}
