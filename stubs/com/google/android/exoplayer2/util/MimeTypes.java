// Stand-in for ExoPlayer 2.x's MimeTypes (not served here): tells video and audio MIME types by their top-level type.
package com.google.android.exoplayer2.util;

public final class MimeTypes {
    private MimeTypes() {}

    public static boolean isVideo(String mimeType) { return mimeType != null && mimeType.startsWith("video/"); }

    public static boolean isAudio(String mimeType) { return mimeType != null && mimeType.startsWith("audio/"); }
}
