// Stand-in for ExoPlayer 2.x's RendererCapabilities (not served here): the support levels the app compares.
package com.google.android.exoplayer2;

public interface RendererCapabilities {
    int FORMAT_HANDLED = 4;
    int ADAPTIVE_NOT_SUPPORTED = 0;
}
