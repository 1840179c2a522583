// Stand-in for the ExoPlayer cast extension's CastPlayer (not served here): no Cast session ever comes, so it stays idle.
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;

public final class CastPlayer implements Player {
    public CastPlayer(CastContext castContext) {}

    /** No session ever comes or goes, so the listener is never told anything. */
    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {}

    /** No remote player state ever changes. */
    public void addListener(Player.EventListener listener) {}

    /** Without a session there is no queue to load. */
    public void loadItems(MediaQueueItem[] items, int startIndex, long positionMs, int repeatMode) {}

    public boolean getPlayWhenReady() { return false; }

    public void setPlayWhenReady(boolean playWhenReady) {}

    public int getPlaybackState() { return STATE_IDLE; }

    /** Kotlin's `repeatMode = ...` (CastPlayerInstance.setLooping) needs this getter to see the setter as a property. */
    public int getRepeatMode() { return REPEAT_MODE_OFF; }

    public void setRepeatMode(int repeatMode) {}

    public int getBufferedPercentage() { return 0; }

    public long getCurrentPosition() { return 0; }

    public long getDuration() { return C.TIME_UNSET; }

    public void seekTo(long positionMs) {}

    public void stop() {}

    public void release() {}
}
