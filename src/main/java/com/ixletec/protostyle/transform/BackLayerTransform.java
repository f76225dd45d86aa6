/*
 * Sets which layer acts as a view's back layer, treating the value as a plain string that is
 * applied whole instead of interpolated. The view is linked to its LayerElement through the layer
 * id held in its layer_id_tag tag, which is looked up in the AnimationManager singleton. apply and
 * getCurrentValue both go through that lookup, and they do nothing or fall back to null when it
 * finds no element.
 */
package com.ixletec.protostyle.transform;

import android.view.View;

import com.ixletec.protostyle.R;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;

public class BackLayerTransform extends Transform<String, View> {

    public static final String NAME = "backLayer";

    public BackLayerTransform() {
        super();
        // Uses unit code 3 for this string value, the same code getDefaultUnit returns.
        this.fromUnits = 3;
    }

    @Override
    public String resolveExpression(String data, PXExpressionScope... scopes) {
        return data;
    }

    @Override
    public void applyTransform(View target, float fraction) {
        // The fraction is ignored, so the target layer id is set in full at every step of an
        // animation.
        applyTransform(target);
    }

    @Override
    protected void apply(View view, String value, int valueUnits) {
        // set back layer
        LayerElement layerElement = getLayerElement(view);
        if(layerElement != null) {
            layerElement.setBackLayer(value);
        }
    }

    @Override
    public void resolveFromValue(View view) {
        if (view != null) {
            from = getCurrentValue(view);
        }
    }

    @Override
    public String getCurrentValue(View view) {
        // get back layer id if view is valid and is on front side
        String backLayerId = null;
        LayerElement layerElement = getLayerElement(view);
        // Only a front-side layer reports its opposite layer id; a back-side layer, a missing
        // element or a null view all yield null.
        if(layerElement != null && !layerElement.isBackSide()) {
            backLayerId = layerElement.getOppositeLayerId();
        } else {
            backLayerId = getDefaultValue();
        }
        return backLayerId;
    }

    @Override
    public String getPropertyName() {
        return NAME;
    }

    @Override
    public String getDefaultValue() {
        return null;
    }

    @Override
    public int getDefaultUnit() {
        return 3;
    }

    private LayerElement getLayerElement(View view) {
        LayerElement layerElement = null;
        if(view != null) {
            // The tag must hold a String, because the cast throws ClassCastException for any other
            // type.
            String layerId = (String) view.getTag(R.id.layer_id_tag);
            layerElement = AnimationManager.getInstance().getLayerElement(layerId);
        }
        return layerElement;
    }


}
