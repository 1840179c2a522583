// Stand-in for ExoPlayer 2.x's PlayerView (not served here): a plain FrameLayout with a SurfaceView and a SubtitleView, no controls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final SubtitleView subtitleView;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(surfaceView = new SurfaceView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(subtitleView = new SubtitleView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The stand-in player draws nothing, so the view has nothing to show of it. */
    public void setPlayer(Player player) {}

    /** The stand-in has no controls. */
    public void setUseController(boolean useController) {}

    public View getVideoSurfaceView() { return surfaceView; }

    public SubtitleView getSubtitleView() { return subtitleView; }
}
