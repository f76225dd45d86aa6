/*
 * Animates one axis of a view's anchor, the axis being chosen by the property name passed to the
 * constructor. apply pushes each interpolated number to the view through ViewPropertyHandler,
 * while getCurrentValue derives the starting value from the view's pivot divided by its width or
 * height. Any name that does not map to ANCHOR_X or ANCHOR_Y is logged as an error and leaves the
 * view unchanged.
 */
package com.ixletec.protostyle.transform;

import android.view.View;

import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.ViewUtil;
import com.ixletec.protostyle.view.ViewPropertyHandler;

public class AnchorTransform extends NumericTransform<View> {

    public static String NAME = "anchor";
    private static String TAG = AnchorTransform.class.getSimpleName();
    private String propertyName;

    public AnchorTransform(String propertyName) {
        this.propertyName = propertyName;
    }

    protected void apply(View view, Number value, int valueUnits) {
        ViewPropertyHandler vph = ViewPropertyHandler.ofView(view);
        // The name is looked up again on every frame, so a name that getProperty cannot map yields
        // null and takes the error branch below each time.
        LayerElement.LayerProperty layerProperty = LayerElement.LayerProperty.getProperty(propertyName);
        if(layerProperty != null) {
            switch (layerProperty) {
                case ANCHOR_X:
                    vph.setAnchorX(value.floatValue());
                    break;
                case ANCHOR_Y:
                    vph.setAnchorY(value.floatValue());
                    break;
                default:
                    ProtostyleLog.e(TAG, "'%s' is not a valid anchor property", propertyName);
            }
        } else {
            ProtostyleLog.e(TAG, "'%s' is not a valid anchor property", propertyName);
        }
    }

    @Override
    public Number getCurrentValue(View view) {
        if (view != null) {
            LayerElement.LayerProperty layerProperty = LayerElement.LayerProperty.getProperty(propertyName);
            if(layerProperty != null) {
                switch (layerProperty) {
                    case ANCHOR_X:
                        // Dividing the pivot in pixels by the width gives a fraction: a pivot of
                        // 50 on a view 200 wide returns 0.25.
                        return view.getPivotX() / ViewUtil.getWidth(view);
                    case ANCHOR_Y:
                        return view.getPivotY() / ViewUtil.getHeight(view);
                    default:
                        ProtostyleLog.e(TAG, "'%s' is not a valid anchor property", propertyName);
                }
            } else {
                ProtostyleLog.e(TAG, "'%s' is not a valid anchor property", propertyName);
            }
        }
        // Reached for a null view or an unmapped name, so the animation starts from 0.5.
        return getDefaultValue();
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Number getDefaultValue() {
        return 0.5f;
    }
}
