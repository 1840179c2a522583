// Stand-in for Google Cast's MediaInfo (not served here): no Cast device ever plays it, so it keeps nothing its Builder is given.
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private MediaInfo() {}

    public static final class Builder {
        public Builder(String contentId) {}

        public Builder setStreamType(int streamType) { return this; }

        public Builder setContentType(String contentType) { return this; }

        public Builder setMetadata(MediaMetadata metadata) { return this; }

        public MediaInfo build() { return new MediaInfo(); }
    }
}
