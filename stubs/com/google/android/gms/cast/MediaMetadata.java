// Stand-in for Google Cast's MediaMetadata (not served here): the media type and keys the app passes; no Cast device ever reads them.
package com.google.android.gms.cast;

public final class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    public MediaMetadata(int mediaType) {}

    public void putString(String key, String value) {}
}
