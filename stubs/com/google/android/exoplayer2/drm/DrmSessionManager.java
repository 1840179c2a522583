// Stand-in for ExoPlayer 2.x's DrmSessionManager (not served here): a type only.
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
