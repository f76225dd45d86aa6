// Stand-in for the RenderScript support library's Element (not served as a jar): the pixel type
// of an allocation. Only four 8-bit channels (ARGB_8888 bitmaps) are used.
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
