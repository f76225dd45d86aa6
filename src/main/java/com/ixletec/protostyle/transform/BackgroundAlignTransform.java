/*
 * Animates the horizontal or vertical alignment of a view's background image, with the axis chosen
 * by the property name passed to the constructor. apply writes through ViewPropertyHandler for any
 * view. getCurrentValue can read a real alignment only from a ProtostyleImageView's background
 * image view, so every other view starts from the 0.5 default. Names other than BACKGROUND_ALIGN_X
 * and BACKGROUND_ALIGN_Y are logged and ignored.
 */
package com.ixletec.protostyle.transform;

import android.view.View;

import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.view.PXImageView;
import com.ixletec.protostyle.view.ProtostyleImageView;
import com.ixletec.protostyle.view.ViewPropertyHandler;

public class BackgroundAlignTransform extends NumericTransform<View> {
    public static String NAME = "backgroundAlign";
    private static String TAG = BackgroundAlignTransform.class.getSimpleName();

    private String propertyName;

    public BackgroundAlignTransform(String propertyName) {
        this.propertyName = propertyName;
    }

    protected void apply(View view, Number value, int valueUnits) {
        ViewPropertyHandler vph = ViewPropertyHandler.ofView(view);

        // The enum lookup runs on every frame; a null result means LayerElement does not know the
        // name, and nothing is written.
        LayerElement.LayerProperty backgroundProperty = LayerElement.LayerProperty.getProperty(propertyName);
        if (backgroundProperty != null) {
            switch (backgroundProperty) {
                case BACKGROUND_ALIGN_X:
                    vph.setBackgroundAlignX(value.floatValue());
                    break;
                case BACKGROUND_ALIGN_Y:
                    vph.setBackgroundAlignY(value.floatValue());
                    break;
                default:
                    ProtostyleLog.e(TAG, "'%s' is not a valid backgroundAlign property", propertyName);
                    break;
            }
        } else {
            ProtostyleLog.e(TAG, "'%s' is not a valid backgroundAlign property", propertyName);
        }
    }

    @Override
    public Number getCurrentValue(View view) {
        // Views that are not ProtostyleImageView, null included, skip straight to the default, so
        // an animation on them starts from 0.5 rather than from the view's state.
        if(view instanceof ProtostyleImageView) {
            PXImageView backgroundView = ((ProtostyleImageView) view).getBackgroundImageView();

            LayerElement.LayerProperty backgroundProperty = LayerElement.LayerProperty.getProperty(propertyName);
            if (backgroundProperty != null) {
                switch (backgroundProperty) {
                    case BACKGROUND_ALIGN_X:
                        return backgroundView.getBackgroundAlignX();
                    case BACKGROUND_ALIGN_Y:
                        return backgroundView.getBackgroundAlignY();
                    default:
                        ProtostyleLog.e(TAG, "'%s' is not a valid backgroundAlign property", propertyName);
                }
            } else {
                ProtostyleLog.e(TAG, "'%s' is not a valid backgroundAlign property", propertyName);
            }
        }
        return getDefaultValue();
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Number getDefaultValue() {
        // 0.5 is returned whenever no alignment can be read from the view or the name is unknown.
        return 0.5f;
    }
}
