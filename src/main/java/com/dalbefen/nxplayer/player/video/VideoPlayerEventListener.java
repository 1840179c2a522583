/*
 * Lets a backend report playback start, pause and completion, whether subtitles or audio tracks
 * exist, cast connection changes, and errors with one of the three ERROR_TYPE codes plus a fatal
 * flag.
 */
package com.dalbefen.nxplayer.player.video;

public interface VideoPlayerEventListener {
    void onPlaybackCompletion();
    void onPlaybackStart();
    void onPlaybackPause();
    void onNotifySubtitle(boolean hasSubtitle);
    void onNotifyAudioTrack(boolean hasAudioTrack, boolean force);
    void onCastStateChange(boolean connected);
    int ERROR_TYPE_UNKNOWN = 0;
    int ERROR_TYPE_NETWORK = 1;
    int ERROR_TYPE_MKV = 2;
    void onNotifyError(int errorType, boolean fatal);
}
