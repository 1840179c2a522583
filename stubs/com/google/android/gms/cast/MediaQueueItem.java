// Stand-in for Google Cast's MediaQueueItem (not served here): no Cast session ever loads it, so it keeps nothing.
package com.google.android.gms.cast;

public final class MediaQueueItem {
    private MediaQueueItem() {}

    public static final class Builder {
        public Builder(MediaInfo media) {}

        public MediaQueueItem build() { return new MediaQueueItem(); }
    }
}
