// Stand-in for ExoPlayer 2.x's CaptionStyleCompat (not served here): a subtitle style; no cue is ever drawn with it.
package com.google.android.exoplayer2.text;

import android.graphics.Typeface;

public final class CaptionStyleCompat {
    public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType,
            int edgeColor, Typeface typeface) {}
}
