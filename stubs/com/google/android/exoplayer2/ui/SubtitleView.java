// Stand-in for ExoPlayer 2.x's SubtitleView (not served here): an empty view; no cue ever comes to show.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.text.CaptionStyleCompat;

public class SubtitleView extends View {
    public SubtitleView(Context context) { super(context); }

    public void setStyle(CaptionStyleCompat style) {}

    public void setFractionalTextSize(float fractionOfHeight) {}
}
