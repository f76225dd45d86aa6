/*
 * Sets a view's background fill mode by name, applying the string whole at every step instead of
 * interpolating it. The current mode is read back as the name of the background image view's
 * ImageFillMode, and views that are not ProtostyleImageView report the name of the FILL mode.
 */
package com.ixletec.protostyle.transform;

import android.view.View;

import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.view.ImageFillMode;
import com.ixletec.protostyle.view.ProtostyleImageView;
import com.ixletec.protostyle.view.ViewPropertyHandler;

public class BackgroundFillTransform extends Transform<String, View> {

    public static final String NAME = "backgroundFill";

    public BackgroundFillTransform() {
        super();
        this.fromUnits = 3;
    }

    @Override
    public String resolveExpression(String data, PXExpressionScope... scopes) {
        return data;
    }

    @Override
    public void applyTransform(View target, float fraction) {
        // The fraction is ignored, so the target mode takes effect from the first frame.
        applyTransform(target);
    }

    @Override
    protected void apply(View view, String value, int valueUnits) {
        ViewPropertyHandler.ofView(view).setBackgroundFill(value);
    }

    /**
     * Empty, so the start value is not taken from the view here, unlike NumericTransform, which
     * reads it through getCurrentValue.
     */
    @Override
    public void resolveFromValue(View view) {

    }

    @Override
    public String getCurrentValue(View view) {
        String backgroundFill = null;
        if(view instanceof ProtostyleImageView) {
            backgroundFill = ((ProtostyleImageView) view).getBackgroundImageView().getFillMode().getName();
        } else {
            backgroundFill = getDefaultValue();
        }
        return backgroundFill;
    }

    @Override
    public String getPropertyName() {
        return NAME;
    }

    @Override
    public String getDefaultValue() {
        return ImageFillMode.FILL.getName();
    }

    @Override
    public int getDefaultUnit() {
        return 3;
    }

}
