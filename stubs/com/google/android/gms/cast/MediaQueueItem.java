// Stand-in for Google Cast's MediaQueueItem (not served here): carries its MediaInfo.
package com.google.android.gms.cast;

public final class MediaQueueItem {
    private final MediaInfo media;

    private MediaQueueItem(MediaInfo media) { this.media = media; }

    public static final class Builder {
        private final MediaInfo media;

        public Builder(MediaInfo media) { this.media = media; }

        public MediaQueueItem build() { return new MediaQueueItem(media); }
    }
}
