// Stand-in for Google Cast's MediaInfo (not served here): carries what its Builder is given.
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId, contentType;
    private final int streamType;
    private final MediaMetadata metadata;

    private MediaInfo(Builder b) {
        contentId = b.contentId;
        contentType = b.contentType;
        streamType = b.streamType;
        metadata = b.metadata;
    }

    public static final class Builder {
        private final String contentId;
        private String contentType;
        private int streamType;
        private MediaMetadata metadata;

        public Builder(String contentId) { this.contentId = contentId; }

        public Builder setStreamType(int streamType) { this.streamType = streamType; return this; }

        public Builder setContentType(String contentType) { this.contentType = contentType; return this; }

        public Builder setMetadata(MediaMetadata metadata) { this.metadata = metadata; return this; }

        public MediaInfo build() { return new MediaInfo(this); }
    }
}
