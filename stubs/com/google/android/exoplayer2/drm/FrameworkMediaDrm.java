// Stand-in for ExoPlayer 2.x's FrameworkMediaDrm (not served here): a type only; the stand-in player decrypts nothing.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class FrameworkMediaDrm {
    private FrameworkMediaDrm() {}

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        return new FrameworkMediaDrm();
    }
}
