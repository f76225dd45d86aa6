/*
 * Maps a scale property name onto an Android View: apply writes a float to the view through its
 * ViewPropertyHandler, and getCurrentValue reads the scale back so it can serve as a starting
 * value. The name is looked up as a LayerElement.LayerProperty on every call rather than once.
 * SCALE and SCALE_Z share one uniform path, while SCALE_X and SCALE_Y each touch a single axis. A
 * name that is not a scale property is logged, and when reading, it is answered with the default
 * of 1.
 */
package com.ixletec.protostyle.transform;

import android.view.View;

import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.view.ViewPropertyHandler;

public class Scale extends NumericTransform<View> {

    private static String TAG = Scale.class.getSimpleName();

    /**
     * The main keyword for defining a scale transform.
     */
    public static String NAME = "scale";

    /////////////////////////////////////////////////////////////

    private String propertyName;

    /////////////////////////////////////////////////////////////

    public Scale(String propertyName) {
        super();

        this.propertyName = propertyName;
    }

    /////////////////////////////////////////////////////////////

    @Override
    protected void apply(View instance, Number value, int units) {
        // The units argument plays no part here, because scale is written as a plain float.
        ViewPropertyHandler handler = ViewPropertyHandler.ofView(instance);
        LayerElement.LayerProperty property = LayerElement.LayerProperty.getProperty(propertyName);

        if (property != null) {
            switch (property) {
                // SCALE_Z falls through to the same uniform setScale call as SCALE, not to a
                // separate axis setter.
                case SCALE:
                case SCALE_Z:
                    handler.setScale(value.floatValue());
                    break;
                case SCALE_X:
                    handler.setScaleX(value.floatValue());
                    break;
                case SCALE_Y:
                    handler.setScaleY(value.floatValue());
                    break;
                default:
                    ProtostyleLog.e(TAG, "'%s' is not a valid scale property name", propertyName);
                    break;
            }
        } else {
            ProtostyleLog.e(TAG, "'%s' is not a valid scale property name", propertyName);
        }
    }

    @Override
    public Number getCurrentValue(View instance) {
        if (instance != null) {
            LayerElement.LayerProperty property = LayerElement.LayerProperty.getProperty(propertyName);

            if (property != null) {
                switch (property) {
                    case SCALE:
                    case SCALE_Z:
                        // Uniform scale is reported as the mean of the two axes. For example,
                        // scaleX 2 and scaleY 1 give 1.5.
                        return (instance.getScaleX() + instance.getScaleY()) / 2f;
                    case SCALE_X:
                        return instance.getScaleX();
                    case SCALE_Y:
                        return instance.getScaleY();
                    default:
                        ProtostyleLog
                                .e(TAG, "'%s' is not a valid scale property name", propertyName);
                        break;
                }
            } else {
                ProtostyleLog.e(TAG, "'%s' is not a valid scale property name", propertyName);
            }

        }

        // A null view reaches this line without logging, and an unknown name reaches it after
        // logging; either way the result is the identity scale 1.
        return getDefaultValue();
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Number getDefaultValue() {
        return 1f;
    }

}
