// Stand-in for ExoPlayer 2.x's AudioListener (not served here): told the player's audio session id.
package com.google.android.exoplayer2.audio;

public interface AudioListener {
    default void onAudioSessionId(int audioSessionId) {}
}
