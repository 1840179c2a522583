// Stand-in for renderscript-v8's ScriptIntrinsicBlur (not served here): a box blur (across, then down) into the output.
package android.support.v8.renderscript;

public final class ScriptIntrinsicBlur {
    private int radius;
    private Allocation input;

    private ScriptIntrinsicBlur() {}

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) { return new ScriptIntrinsicBlur(); }

    public void setRadius(float radius) { this.radius = Math.round(radius); }

    public void setInput(Allocation input) { this.input = input; }

    public void forEach(Allocation output) {
        int w = input.width, h = input.height;
        int[] across = new int[w * h];
        blur(input.pixels, across, h, w, w, 1);
        blur(across, output.pixels, w, h, 1, w);
    }

    /** Blurs count lines of length n each; a line starts at index line * lineStep, its pixels step apart. */
    private void blur(int[] src, int[] dst, int count, int n, int lineStep, int step) {
        int window = 2 * radius + 1;
        for (int line = 0; line < count; line++) {
            int base = line * lineStep;
            for (int i = 0; i < n; i++) dst[base + i * step] = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int sum = 0;
                for (int k = -radius; k <= radius; k++) sum += channel(src, base, step, k, n, shift);
                for (int i = 0; i < n; i++) {
                    dst[base + i * step] |= (sum / window) << shift;
                    sum += channel(src, base, step, i + radius + 1, n, shift)
                            - channel(src, base, step, i - radius, n, shift);
                }
            }
        }
    }

    private static int channel(int[] src, int base, int step, int i, int n, int shift) {
        return src[base + Math.max(0, Math.min(n - 1, i)) * step] >>> shift & 0xff;
    }
}
