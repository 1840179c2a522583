// Stand-in for ExoPlayer 2.x's SubtitleView (not served here): keeps its style and text size; no cue ever comes to show.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

public class SubtitleView extends View {
    private CaptionStyleCompat style;
    private float fractionalTextSize;

    public SubtitleView(Context context) { super(context); }

    public void setStyle(CaptionStyleCompat style) { this.style = style; }

    public void setFractionalTextSize(float fractionOfHeight) { fractionalTextSize = fractionOfHeight; }
}
