// Stand-in for renderscript-v8's Element (not served here): the stand-in's only element, 8-bit ARGB pixels.
package android.support.v8.renderscript;

public final class Element {
    static final Element ARGB_8888 = new Element();

    private Element() {}
}
