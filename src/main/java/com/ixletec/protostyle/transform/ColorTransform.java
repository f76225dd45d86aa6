/*
 * Animates a view's color as a packed ARGB integer, relying on NumericTransform for interpolation
 * and on ViewPropertyHandler to write the color. resolveExpression builds that integer from a
 * color value, from an object with rgba or hsla fields, or from a color string. apply remembers
 * the last value it wrote, so repeated frames with the same color skip the write unless the view's
 * color has changed since.
 */
package com.ixletec.protostyle.transform;

import android.graphics.Color;
import android.view.View;

import com.ixletec.freestyle.expression.machine.value.PXExpressionColor;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;
import com.ixletec.protostyle.util.ArrayUtil;
import com.ixletec.protostyle.util.ColorUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.SVGColors;
import com.ixletec.protostyle.util.ViewUtil;
import com.ixletec.protostyle.view.ViewPropertyHandler;

public class ColorTransform extends NumericTransform<View> {

    public static final String NAME = "color";
    private static final String ALPHA = "alpha";
    private static final String RED = "red";
    private static final String GREEN = "green";
    private static final String BLUE = "blue";
    private static final String TYPE = "type";
    private static final String RGBA = "rgba";
    private static final String HSLA = "hsla";
    private static final String HUE = "hue";
    private static final String SATURATION = "saturation";
    private static final String LIGHTNESS = "lightness";
    private static String TAG = ColorTransform.class.getSimpleName();

    /**
     * The last color written by apply, compared with each new value to skip redundant writes.
     */
    private Number lastValue;

    @Override
    protected void apply(View view, Number value, int valueUnits) {
        ViewPropertyHandler vph = ViewPropertyHandler.ofView(view);
        // Writes when the value differs from the last one written or when the view's current color
        // no longer matches it, so a color changed elsewhere is restored even if the value
        // repeats.
        if (value != null && (!value.equals(lastValue) || value.intValue() != ColorUtil.getColor(view))) {
            // The old color is read only for the log message, so this extra lookup happens only
            // while logging is on.
            if (ProtostyleLog.isLogging()) {
                int currentValue = ColorUtil.getColor(view);
                int newValue = value.intValue();
                ProtostyleLog.i(TAG, "%s - Setting old rgb(%d, %d, %d) with new rgb(%d, %d, %d)",
                        ViewUtil.getStyleId(view), Color.red(currentValue), Color.green(currentValue),
                        Color.blue(currentValue), Color.red(newValue), Color.green(newValue), Color.blue(newValue));
            }
            lastValue = value;
            vph.setColor(value.intValue());
            // Called after every write that follows setColor, so the view recomputes its drawable
            // state with the new color in place.
            view.refreshDrawableState();
        }
    }

    @Override
    public Number getCurrentValue(View view) {
        return view != null ? ColorUtil.getColor(view) : getDefaultValue();
    }

    @Override
    public Number resolveExpression(String data, PXExpressionScope... scopes) {
        PXExpressionValue expValue;
        if (ArrayUtil.isEmpty(scopes)) {
            expValue = PXScriptManager.getInstance().evaluate(data);
        } else {
            expValue = PXScriptManager.getInstance().evaluate(data, scopes);
        }
        if (expValue != null) {
            if (expValue instanceof PXExpressionColor) {
                return ((PXExpressionColor) expValue).getColorValue();
            } else if (expValue.getValueType() == PXExpressionValue.PXExpressionValueType.OBJECT) {
                return getColor((PXObjectValue) expValue);
            } else if (expValue.getValueType() == PXExpressionValue.PXExpressionValueType.STRING) {
                String colorStr = expValue.getStringValue();
                // Named colors known to SVGColors are checked first; any other string goes to
                // Color.parseColor, which throws IllegalArgumentException for a string it cannot
                // parse.
                if (SVGColors.has(colorStr)) {
                    return SVGColors.get(colorStr);
                } else {
                    return Color.parseColor(colorStr);
                }
            }
        }
        // Any other result, null included, is logged and resolves to 0f, which as an ARGB color is
        // fully transparent black.
        ProtostyleLog.e(TAG, "Expression '%s' must resolve to a color value. Actual: %s", data, expValue);
        return 0f;
    }

    /**
     * The object's type field selects the layout. For rgba, alpha is a fraction from 0 to 1 that
     * is scaled by 255 and truncated, while red, green and blue are used as given, so alpha 0.5
     * with 255, 0, 0 gives Color.argb(127, 255, 0, 0). For hsla, the same alpha byte is passed
     * with hue, saturation and lightness to ColorUtil.hslToColor. A missing or unrecognized type
     * returns white.
     */
    private Number getColor(PXObjectValue expValue) {
        int color = Color.WHITE;
        PXExpressionValue colorType = expValue.getValue(TYPE);
        if (colorType != null) {
            if (RGBA.equals(colorType.getStringValue())) {
                color = Color.argb((int) (expValue.getValue(ALPHA).getDoubleValue() * 255),
                        (int) (expValue.getValue(RED).getDoubleValue()),
                        (int) (expValue.getValue(GREEN).getDoubleValue()),
                        (int) (expValue.getValue(BLUE).getDoubleValue()));
            } else if (HSLA.equals(colorType.getStringValue())) {
                color = ColorUtil.hslToColor((int) (expValue.getValue(ALPHA).getDoubleValue() * 255),
                        (float) (expValue.getValue(HUE).getDoubleValue()),
                        (float) (expValue.getValue(SATURATION).getDoubleValue()),
                        (float) (expValue.getValue(LIGHTNESS).getDoubleValue()));
            }
        }
        return color;
    }

    @Override
    public String getPropertyName() {
        return NAME;
    }

    @Override
    public Number getDefaultValue() {
        // Black is the starting color reported for a null view.
        return Color.BLACK;
    }
}
