// Stand-in for ExoPlayer 2.x's FrameworkMediaCrypto (not served here): a type only.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
    private FrameworkMediaCrypto() {}
}
