// Stand-in for Google Cast's MediaStatus (not served here): the repeat mode constant the app passes.
package com.google.android.gms.cast;

public final class MediaStatus {
    private MediaStatus() {}

    public static final int REPEAT_MODE_REPEAT_OFF = 0;
}
