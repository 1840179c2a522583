// Stand-in for renderscript-v8's Allocation (not served here): a bitmap's ARGB pixels, copied in and out.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public final class Allocation {
    public static final int USAGE_GRAPHICS_TEXTURE = 2;

    public enum MipmapControl { MIPMAP_NONE }

    final int width, height;
    final int[] pixels;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * This stub ignores rs, mips and usage, which the library uses to create the allocation.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        return new Allocation(bitmap);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) { return new Allocation(bitmap); }

    public Element getElement() { return Element.ARGB_8888; }

    public void copyTo(Bitmap bitmap) { bitmap.setPixels(pixels, 0, width, 0, 0, width, height); }
}
