// Stand-in for ExoPlayer 2.x's DefaultDrmSessionManager (not served here): the stand-in player decrypts nothing, so it keeps nothing it is given.
package com.google.android.exoplayer2.drm;

import java.util.HashMap;
import java.util.UUID;

public class DefaultDrmSessionManager<T> implements DrmSessionManager<T> {
    public DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm mediaDrm, HttpMediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters) {}
}
