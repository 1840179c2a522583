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
    private Player player;
    private boolean useController = true;

    public PlayerView(Context context) { this(context, null); }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(surfaceView = new SurfaceView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(subtitleView = new SubtitleView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) { this.player = player; }

    public void setUseController(boolean useController) { this.useController = useController; }

    public View getVideoSurfaceView() { return surfaceView; }

    public SubtitleView getSubtitleView() { return subtitleView; }
}
