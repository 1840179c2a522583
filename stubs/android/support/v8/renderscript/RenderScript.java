// Stand-in for renderscript-v8's RenderScript (not served here): a context object; the stand-in works on the CPU.
package android.support.v8.renderscript;

import android.content.Context;

public final class RenderScript {
    private RenderScript() {}

    public static RenderScript create(Context context) { return new RenderScript(); }

    public void destroy() {}
}
