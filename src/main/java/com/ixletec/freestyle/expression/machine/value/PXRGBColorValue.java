package com.ixletec.freestyle.expression.machine.value;

import com.ixletec.protostyle.expression.machine.value.PXObjectValue;

import java.util.Locale;

/**
 * A colour in the expression language: an object with type 'rgba', red, green and blue in 0-255
 * and alpha in 0-1, whose number is the ARGB int.
 */
public class PXRGBColorValue extends PXObjectValue implements PXExpressionColor {

    private final int argb;

    public PXRGBColorValue(int argb) {
        super();
        this.argb = argb;
        setStringValue("rgba", "type");
        setDoubleValue((argb >> 16) & 0xff, "red");
        setDoubleValue((argb >> 8) & 0xff, "green");
        setDoubleValue(argb & 0xff, "blue");
        setDoubleValue(((argb >>> 24) & 0xff) / 255.0, "alpha");
    }

    @Override
    public int getColorValue() {
        return argb;
    }

    @Override
    public double getDoubleValue() {
        return argb;
    }

    @Override
    public String getStringValue() {
        return String.format(Locale.US, "#%08x", argb);
    }

    @Override
    public String toString() {
        return getStringValue();
    }
}
