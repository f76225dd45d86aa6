/*
 * Animates a view's rotation about one axis, chosen by the property name passed to the
 * constructor. apply writes through ViewPropertyHandler, and getCurrentValue reads the matching
 * View rotation in degrees, with ROTATION_Z and plain ROTATION both mapped to the in-plane
 * rotation. Unknown names are logged and leave the view unchanged. A null view or an unknown name
 * starts from the inherited default of 0.
 */
package com.ixletec.protostyle.transform;

import android.view.View;

import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.view.ViewPropertyHandler;

public class Rotation extends NumericTransform<View> {

    public static String NAME = "rotation";
    private static String TAG = Rotation.class.getSimpleName();
    private String propertyName;

    public Rotation(String propertyName) {
        this.propertyName = propertyName;
    }

    protected void apply(View view, Number value, int valueUnits) {
        ViewPropertyHandler vph = ViewPropertyHandler.ofView(view);
        // The property is looked up on every frame, so a name that getProperty cannot map is
        // logged as an error on every frame.
        LayerElement.LayerProperty rotationProperty = LayerElement.LayerProperty.getProperty(propertyName);
        if (rotationProperty != null) {
            switch (rotationProperty) {
                case ROTATION_X:
                    vph.setRotationX(value.floatValue());
                    break;
                case ROTATION_Y:
                    vph.setRotationY(value.floatValue());
                    break;
                case ROTATION_Z:
                // ROTATION falls through to the ROTATION_Z case, because both mean the rotation in
                // the screen plane that setRotation controls.
                case ROTATION:
                    vph.setRotation(value.floatValue());
                    break;
                default:
                    ProtostyleLog.e(TAG, "'%s' is not a valid rotation property", propertyName);
                    break;
            }
        } else {
            ProtostyleLog.e(TAG, "'%s' is not a valid rotation property", propertyName);
        }
    }

    @Override
    public Number getCurrentValue(View view) {
        if (view != null) {
            LayerElement.LayerProperty rotationProperty = LayerElement.LayerProperty.getProperty(propertyName);
            if (rotationProperty != null) {
                switch (rotationProperty) {
                    case ROTATION_X:
                        return view.getRotationX();
                    case ROTATION_Y:
                        return view.getRotationY();
                    case ROTATION_Z:
                    case ROTATION:
                        return view.getRotation();
                    default:
                        ProtostyleLog.e(TAG, "'%s' is not a valid rotation property", propertyName);
                }
            } else {
                ProtostyleLog.e(TAG, "'%s' is not a valid rotation property", propertyName);
            }
        }
        // Reached for a null view or an unknown name; the default of 0 comes from
        // NumericTransform.
        return getDefaultValue();
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

}
