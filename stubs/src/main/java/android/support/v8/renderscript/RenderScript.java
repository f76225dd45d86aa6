// Stand-in for the RenderScript support library (not served as a jar; its native runtime does not
// run here): the context that the allocations and scripts belong to. The scripts run in Java.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
