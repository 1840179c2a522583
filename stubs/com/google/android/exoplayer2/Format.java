// Stand-in for ExoPlayer 2.x's Format (not served here): the fields of one track's format.
package com.google.android.exoplayer2;

public final class Format {
    public static final int NO_VALUE = -1;

    public String id, sampleMimeType, language;
    public int bitrate = NO_VALUE, width = NO_VALUE, height = NO_VALUE;
    public int channelCount = NO_VALUE, sampleRate = NO_VALUE;
    public float frameRate = NO_VALUE;
}
