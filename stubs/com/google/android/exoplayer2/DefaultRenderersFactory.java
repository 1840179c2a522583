// Stand-in for ExoPlayer 2.x's DefaultRenderersFactory (not served here): the stand-in player renders nothing, so it keeps no settings.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0, EXTENSION_RENDERER_MODE_ON = 1;

    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setExtensionRendererMode(int mode) { return this; }
}
