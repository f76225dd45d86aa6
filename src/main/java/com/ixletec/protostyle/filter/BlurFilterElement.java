/*
 * Blurs a bitmap with the RenderScript intrinsic Gaussian blur, using a radius kept in the range 0
 * to 25. An element is built either from a DOM node through createElement or from a DataMap
 * through loadData, and both paths end in the constructor, which clamps the radius and creates the
 * blur script. The script is created lazily by initScript and replaced by reset, both under
 * scriptLock. applyRenderScript runs it on the caller's input and output allocations and copies
 * the result back into the bitmap.
 */
package com.ixletec.protostyle.filter;

import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.element.FilterElement;
import com.ixletec.protostyle.element.RenderScriptFilterElement;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BlurFilterElement extends RenderScriptFilterElement {

    private static final String TAG = BlurFilterElement.class.getSimpleName();

    private static final float DEFAULT_BLUR_RADIUS = 0f;

    /**
     * Serves as the DOM attribute name, the property name for setValue and get, and the DataMap
     * key, so all three uses must stay the same string.
     */
    private static String BLUR_RADIUS = "blurRadius";
    private float blurRadius;
    private ScriptIntrinsicBlur script;
    /**
     * Guards creating and destroying script so that initScript and reset do not do so at the same
     * time.
     */
    private Object scriptLock = new Object();

    /**
     * Constructor
     */
    public BlurFilterElement(String id, float blurRadius) {
        super(id, FilterElement.FilterType.BLUR);
        // The radius goes through setRadius, so values from createElement and loadData are
        // clamped to 0..25 too.
        setRadius(blurRadius);

        // The script is created right away, so Protostyle must already be able to supply a
        // RenderScript context when an element is constructed.
        initScript();
    }

    /**
     * Create a BlurFilterElement from the given DOM node
     */
    public static FilterElement createElement(Node node) {
        FilterElement filter = null;
        NamedNodeMap attrs = node.getAttributes();
        String id = DOMUtil.getAttributeValue(attrs, ID);
        String radiusStr = DOMUtil.getAttributeValue(attrs, BLUR_RADIUS);

        // A missing id or radius logs an error and leaves the result null.
        if (StringUtil.isEmpty(id)) {
            ProtostyleLog.e(TAG, "A <filter> element must be defined with an 'id'.");
        }
        else if (StringUtil.isEmpty(radiusStr)) {
            ProtostyleLog.e(TAG, "A <filter> element must be defined with a 'blurRadius'.");
        }
        else {
            float radius = 0f;
            try {
                radius = Float.parseFloat(radiusStr);
            }
            catch (NumberFormatException nfe) {
                ProtostyleLog.e(TAG, "The <filter> element expected a float 'blurRadius', but got %s", radiusStr);
                // A non-numeric radius such as "abc" also yields null, while a numeric one out of
                // range is accepted and clamped by the constructor.
                return null;
            }

            filter = new BlurFilterElement(id, radius);
        }

        return filter;
    }

    /**
     * Sets the radius of the blur. Values outside the range 0 to 25 are
     * logged and clamped into that range.
     * 
     * @param radius
     */
    public void setRadius(float radius) {
        if (radius < 0 || radius > 25) {
            ProtostyleLog.e(TAG, "Expected a radius witin the range of 0 < radius <= 25, but got %f", radius);
        }

        // Clamps into 0 to 25: 30 becomes min(25, 30) = 25, and -3 becomes max(0, -3) = 0, while
        // values in range pass through unchanged.
        blurRadius = Math.max(0, Math.min(25, radius));
    }

    /**
     * @return the radius of the blur.
     */
    public float getRadius() {
        return blurRadius;
    }

    // ==================================================================================================================
    // Implementations
    // ==================================================================================================================
    @Override
    public void setValue(String propertyName, float propertyValue) {
        if (BLUR_RADIUS.equals(propertyName)) {
            setRadius(propertyValue);
        }
    }

    @Override
    public PXExpressionValue get(String propertyName) {
        // Only blurRadius is exposed; any other property name yields null.
        return BLUR_RADIUS.equals(propertyName) ? new PXDoubleValue(getRadius()) : null;
    }

    @Override
    protected boolean applyRenderScript(Allocation in, Allocation out, Bitmap bmp) {
        // We need an input and output allocation
        // in order to do script processing...
        boolean applied = blurRadius > 0 && bmp != null && in != null && out != null;
        // A radius of 0 skips the work and returns false, leaving the bitmap untouched.
        if (applied) {
            initScript();

            // Give the radius to the script
            // and apply the blur using the given input / output
            // Allocations...
            script.setRadius(blurRadius);
            // The input must be set before forEach writes the blurred pixels into out, and only
            // then is out copied into bmp.
            script.setInput(in);
            script.forEach(out);

            // Then update the bitmap with the result...
            out.copyTo(bmp);
        }

        return applied;
    }

    @Override
    protected void reset() {
        synchronized(scriptLock) {
            if (script != null) {
                // Only an existing script is destroyed and replaced, so reset does nothing when no
                // script exists.
                script.destroy();
                script = null;

                initScript();
            }
        }
    }

    private void initScript() {
        synchronized (scriptLock) {
            if (script == null) {
                // Initialize a render script object
                RenderScript rs = Protostyle.getInstance().getRenderScript();
                // U8_4 means four 8-bit channels per pixel, so the allocations passed to
                // applyRenderScript must use that layout.
                script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            }
        }
    }

    @Override
    public float getDefaultValue(String propertyName) {
        if (BLUR_RADIUS.equals(propertyName)) {
            return DEFAULT_BLUR_RADIUS;
        }

        // Unknown properties default to 0, the same as the blur radius default.
        return 0f;
    }

    @Override
    public void saveData(DataMap dataMap) {
        super.saveData(dataMap);

        dataMap.putString(ID, id);
        // Stores the clamped radius, which loadData reads back under the same key.
        dataMap.putFloat(BLUR_RADIUS, blurRadius);
    }

    public static BlurFilterElement loadData(DataMap dataMap) {
        String id = dataMap.getString(ID);
        float radius = dataMap.getFloat(BLUR_RADIUS);

        // The constructor clamps the restored radius too.
        return new BlurFilterElement(id, radius);
    }
}
