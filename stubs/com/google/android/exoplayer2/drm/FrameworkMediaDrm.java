// Stand-in for ExoPlayer 2.x's FrameworkMediaDrm (not served here): carries the DRM scheme's UUID.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class FrameworkMediaDrm {
    private final UUID uuid;

    private FrameworkMediaDrm(UUID uuid) { this.uuid = uuid; }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        return new FrameworkMediaDrm(uuid);
    }
}
