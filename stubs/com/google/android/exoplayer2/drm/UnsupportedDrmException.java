// Stand-in for ExoPlayer 2.x's UnsupportedDrmException (not served here).
package com.google.android.exoplayer2.drm;

public class UnsupportedDrmException extends Exception {
}
