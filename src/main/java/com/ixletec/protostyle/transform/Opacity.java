/*
 * Animates a view's opacity, writing each interpolated value through ViewPropertyHandler and
 * reading the view's alpha as the starting value.
 */
package com.ixletec.protostyle.transform;

import android.view.View;

import com.ixletec.protostyle.view.ViewPropertyHandler;

public class Opacity extends NumericTransform<View> {

    public static final String NAME = "opacity";

    @Override
    protected void apply(View view, Number value, int valueUnits) {
        ViewPropertyHandler.ofView(view).setOpacity(value.floatValue());
    }

    @Override
    public Number getCurrentValue(View view) {
        return view != null ? Float.valueOf(view.getAlpha()) : getDefaultValue();
    }

    @Override
    public String getPropertyName() {
        return NAME;
    }

    @Override
    public Number getDefaultValue() {
        // A null view starts as fully opaque.
        return 1;
    }
}
