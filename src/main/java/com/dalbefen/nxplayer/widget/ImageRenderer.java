/*
 * Blurs images with RenderScript's intrinsic blur, and adjusts contrast and brightness through a
 * color matrix. A renderer comes from with(context) and starts at radius 25 and size 480. radius
 * and size return the same object, so settings can be chained before calling renderBlur, which
 * first resizes the image to fit a size-by-size square.
 */
package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.WorkerThread;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class ImageRenderer {
    public static final int MIN_SIZE = 0;
    public static final int MAX_SIZE = 480;
    public static final int MIN_RADIUS = 0;
    public static final int MAX_RADIUS = 25;

    private int radius;
    private float size;
    private Context context;

    private ImageRenderer(Context context) {
        this.context = context;
        radius(MAX_RADIUS);
        size(MAX_SIZE);
    }

    public static ImageRenderer with(Context context) {
        return new ImageRenderer(context);
    }

    public int getRadius() {
        return radius;
    }

    public float getSize() {
        return size;
    }

    public ImageRenderer radius(@IntRange(from = MIN_RADIUS, to = MAX_RADIUS) int radius) {
        this.radius = radius;
        return this;
    }

    public ImageRenderer size(@FloatRange(from = MIN_SIZE, to = MAX_SIZE) float size) {
        this.size = size;
        return this;
    }

    @WorkerThread
    public Bitmap renderBlur(int resId) {
        Bitmap bitmapOriginal = BitmapFactory.decodeResource(context.getResources(), resId);
        return renderBlur(bitmapOriginal);
    }

    @WorkerThread
    public Bitmap renderBlur(Bitmap bitmapOriginal) {
        RenderScript renderScript = RenderScript.create(context);
        // Resizing happens whenever size exceeds 25. scaleDown fits the image inside a
        // size-by-size square, so with the defaults the longer side of the blurred image is about
        // 480 pixels.
        Bitmap image =  (getSize() > 0 && getSize() > MAX_RADIUS) ? scaleDown(bitmapOriginal) : bitmapOriginal;
        Bitmap outputBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation inAlloc = Allocation.createFromBitmap(renderScript, image, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
        Allocation outAlloc = Allocation.createFromBitmap(renderScript, outputBitmap);
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, inAlloc.getElement());
        // ScriptIntrinsicBlur accepts radii above 0 up to 25, the same bound as MAX_RADIUS.
        blurScript.setRadius(getRadius());
        blurScript.setInput(inAlloc);
        blurScript.forEach(outAlloc);
        outAlloc.copyTo(outputBitmap);
        // A RenderScript context is created and destroyed on every call, so each blur pays its
        // setup cost.
        renderScript.destroy();
        return outputBitmap;
    }

    /**
     * <p>Adjusts the contrast of <code>bmp</code>
     * by <code>contrast</code> and the
     * brightness by <code>brightness</code></p>
     *
     * <p>For best result, the range of parameters should be:<br>
     * <ul>
     *     <li><code>contrast</code> from <code>0</code> to <code>2</code> with <code>1</code> as a medium</li>
     *     <li><code>brightness</code> from <code>-255</code> to <code>255</code> with <code>0</code> as a medium</li>
     * </ul>
     * </p>
     *
     * @param contrast The value to adjust the contrast.
     * @param brightness The value to adjust the brightness
     * @param imageBitmap the source bitmap
     * @return the modified bitmap
     */
    public Bitmap renderBrightness(Bitmap imageBitmap, float contrast, float brightness) {
        // Each color channel becomes channel * contrast + brightness, and alpha is kept. For
        // example, a red of 100 with contrast 1.2 and brightness 10 becomes 130. Results outside 0
        // to 255 are clamped.
        ColorMatrix cm = new ColorMatrix(new float[]
                { contrast, 0, 0, 0, brightness,
                0, contrast, 0, 0, brightness,
                0, 0, contrast, 0, brightness,
                0, 0, 0, 1, 0 });

        // The output matches the source size and config, and the source bitmap is not modified.
        Bitmap ret = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), imageBitmap.getConfig());

        Canvas canvas = new Canvas(ret);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(imageBitmap, 0, 0, paint);

        return ret;
    }

    @WorkerThread
    public Bitmap scaleDown(Bitmap realImage) {
        // The smaller ratio fits both sides within size and keeps the aspect: 1920x1080 at size
        // 480 gives ratio 0.25 and 480x270. Smaller images are enlarged the same way, so 240x120
        // becomes 480x240.
        float ratio = Math.min(
                getSize() / realImage.getWidth(),
                getSize() / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width, height, true);
    }
}
