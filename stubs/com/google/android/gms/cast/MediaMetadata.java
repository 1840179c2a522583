// Stand-in for Google Cast's MediaMetadata (not served here): a media type and its string values.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mediaType;
    private final Bundle values = new Bundle();

    public MediaMetadata(int mediaType) { this.mediaType = mediaType; }

    public void putString(String key, String value) { values.putString(key, value); }
}
