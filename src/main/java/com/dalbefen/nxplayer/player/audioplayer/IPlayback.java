/*
 * Defines the playback contract: playing and navigating a Playlist of Sample items, querying
 * progress and duration, and notifying a Callback that listeners register and unregister to hear
 * about track starts, play or pause changes, completion and service stop.
 */
package com.dalbefen.nxplayer.player.audioplayer;

import android.support.annotation.Nullable;

import com.dalbefen.nxplayer.player.Playlist;
import com.dalbefen.nxplayer.player.Sample;

public interface IPlayback {

    /**
     * Both sample arguments are marked nullable, so handlers must cope with a start or completion
     * that carries no sample.
     */
    interface Callback {
        void onStartPlaying(@Nullable Sample playingSample);

        void onPlayStatusChanged(boolean playing);

        void onComplete(@Nullable Sample playingSample);

        void onStopService();
    }

    int getDuration();

    Playlist.PlayMode getPlayMode();

    Sample getPlayingSong();

    int getPlayingSongPosition();

    Playlist getPlaylist();

    int getProgress();

    boolean isPlaying();

    boolean pause();

    boolean play();

    /**
     * Play calls return a boolean telling whether the request was accepted.
     */
    boolean play(int position);

    boolean play(Playlist list);

    boolean play(Playlist list, int position);

    boolean play(String source);

    boolean playNext();

    boolean playPrev();

    void registerCallback(Callback callback);

    void releasePlayer();

    void removeCallbacks();

    boolean seekTo(int progress);

    void setNotificationVisibility(boolean visibility);

    boolean setPitch(float pitch);

    void setPlayMode(Playlist.PlayMode mode);

    void setPlaylist(Playlist list);

    void setSource(String source);

    void unregisterCallback(Callback callback);
}
