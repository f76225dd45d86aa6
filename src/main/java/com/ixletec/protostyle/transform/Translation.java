/*
 * Reads and writes a View's position, size and scroll offset under names such as x, cx, right,
 * width and contentX, converting between unit codes with PXUtil. Values read from the view are
 * taken in unit code 0. apply converts whatever it receives into code 0 before writing through
 * ViewPropertyHandler, so from and to can be stored in any unit and converted on demand by getFrom
 * and getTo. Edge and centre names are derived from the view's origin and its current width or
 * height.
 */
package com.ixletec.protostyle.transform;

import android.view.View;

import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.ViewUtil;
import com.ixletec.protostyle.view.PrototypeScrollView;
import com.ixletec.protostyle.view.ViewPropertyHandler;

public class Translation extends NumericTransform<View> {

    private static String VIEW_PROPERTY_X = "x";
    private static String VIEW_PROPERTY_Y = "y";
    private static String VIEW_PROPERTY_CX = "cx";
    private static String VIEW_PROPERTY_CY = "cy";
    private static String VIEW_PROPERTY_WIDTH = "width";
    private static String VIEW_PROPERTY_HEIGHT = "height";
    private static String VIEW_PROPERTY_TOP = "top";
    private static String VIEW_PROPERTY_RIGHT = "right";
    private static String VIEW_PROPERTY_BOTTOM = "bottom";
    private static String VIEW_PROPERTY_LEFT = "left";

    private static String VIEW_PROPERTY_CONTENT_X = "contentX";
    private static String VIEW_PROPERTY_CONTENT_Y = "contentY";
    private static String VIEW_PROPERTY_CONTENT_WIDTH = "contentWidth";
    private static String VIEW_PROPERTY_CONTENT_HEIGHT = "contentHeight";

    private String propertyName;

    /////////////////////////////////////////////////////////////

    public Translation(String propertyName) {
        super();

        this.propertyName = propertyName;

        // From values start in unit code 1, matching getDefaultUnit below, until getCurrentValue
        // switches them to code 0.
        fromUnits = 1;
    }

    ////////////////////////////////////////////////////

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    ////////////////////////////////////////////////////

    @Override
    public Number getTo(int units) {
        // A missing to value stays null, whereas getFrom below falls back to the default value
        // instead.
        return (to != null) ? PXUtil.convertUnits(to.floatValue(), toUnits, units) : null;
    }

    @Override
    public Number getFrom(int units) {
        return (from != null) ? PXUtil.convertUnits(from.floatValue(), fromUnits, units)
                : getDefaultValue();
    }

    @Override
    public Number getCurrentValue(View instance) {
        if (instance != null) {
            float value = 0;

            // This is set before the lookup because every value read below comes from the view in
            // code 0, and getFrom converts from fromUnits. It changes even when the name matches
            // nothing.
            fromUnits = 0;

            if (VIEW_PROPERTY_WIDTH.equals(propertyName)) {
                value = ViewUtil.getWidth(instance);
            } else if (VIEW_PROPERTY_HEIGHT.equals(propertyName)) {
                value = ViewUtil.getHeight(instance);
            } else if (VIEW_PROPERTY_CONTENT_WIDTH.equals(propertyName)) {
                // A PrototypeScrollView reports its scrollable content size, and any other view
                // reports its own size. Both branches return at once.
                if (instance instanceof PrototypeScrollView) {
                    PrototypeScrollView scroll = (PrototypeScrollView) instance;
                    return scroll.getContentWidth();
                }
                return ViewUtil.getWidth(instance);
            } else if (VIEW_PROPERTY_CONTENT_HEIGHT.equals(propertyName)) {
                if (instance instanceof PrototypeScrollView) {
                    PrototypeScrollView scroll = (PrototypeScrollView) instance;
                    return scroll.getContentHeight();
                }
                return ViewUtil.getHeight(instance);
            } else if (VIEW_PROPERTY_CX.equals(propertyName)) {
                // The centre is the origin plus half the size. For example, x 100 and width 50
                // give cx 125.
                value = instance.getX() + ViewUtil.getWidth(instance) / 2f;
            } else if (VIEW_PROPERTY_CY.equals(propertyName)) {
                value = instance.getY() + ViewUtil.getHeight(instance) / 2f;
            } else if (VIEW_PROPERTY_X.equals(propertyName)
                    || VIEW_PROPERTY_LEFT.equals(propertyName)) {
                value = instance.getX();
            } else if (VIEW_PROPERTY_Y.equals(propertyName)
                    || VIEW_PROPERTY_TOP.equals(propertyName)) {
                value = instance.getY();
            } else if (VIEW_PROPERTY_RIGHT.equals(propertyName)) {
                value = instance.getX() + ViewUtil.getWidth(instance);
            } else if (VIEW_PROPERTY_BOTTOM.equals(propertyName)) {
                value = instance.getY() + ViewUtil.getHeight(instance);
            } else if (VIEW_PROPERTY_CONTENT_X.equals(propertyName)) {
                value = instance.getScrollX();
            } else if (VIEW_PROPERTY_CONTENT_Y.equals(propertyName)) {
                value = instance.getScrollY();
            }

            // An unmatched name yields 0.
            return value;
        }

        return getDefaultValue();
    }

    @Override
    protected void apply(View instance, Number value, int units) {
        ViewPropertyHandler handler = ViewPropertyHandler.ofView(instance);
        // Normalises to code 0, the same code getCurrentValue reads in.
        value = PXUtil.convertUnits(value.floatValue(), units, 0);

        if (VIEW_PROPERTY_WIDTH.equals(propertyName)) {
            // intValue truncates toward zero, so 12.7 becomes 12 for width, height and the content
            // properties.
            handler.setWidth(value.intValue());
        } else if (VIEW_PROPERTY_HEIGHT.equals(propertyName)) {
            handler.setHeight(value.intValue());
        } else if (VIEW_PROPERTY_CX.equals(propertyName)) {
            // This inverts the cx reading using the width at apply time, so cx 125 with width 50
            // sets x to 100. If width is animated too, the result depends on which transform is
            // applied first; cy, right and bottom behave the same way.
            handler.setX(value.floatValue() - ViewUtil.getWidth(instance) / 2f);
        } else if (VIEW_PROPERTY_X.equals(propertyName)
                || VIEW_PROPERTY_LEFT.equals(propertyName)) {
            handler.setX(value.floatValue());
        } else if (VIEW_PROPERTY_CY.equals(propertyName)) {
            handler.setY(value.floatValue() - ViewUtil.getHeight(instance) / 2f);
        } else if (VIEW_PROPERTY_Y.equals(propertyName)
                || VIEW_PROPERTY_TOP.equals(propertyName)) {
            handler.setY(value.floatValue());
        } else if (VIEW_PROPERTY_RIGHT.equals(propertyName)) {
            // The origin is the right edge minus the width. For example, right 150 with width 50
            // puts x at 100.
            handler.setX(value.floatValue() - ViewUtil.getWidth(instance));
        } else if (VIEW_PROPERTY_BOTTOM.equals(propertyName)) {
            handler.setY(value.floatValue() - ViewUtil.getHeight(instance));
        } else if (VIEW_PROPERTY_CONTENT_X.equals(propertyName)) {
            handler.setContentX(value.intValue());
        } else if (VIEW_PROPERTY_CONTENT_Y.equals(propertyName)) {
            handler.setContentY(value.intValue());
        } else if (VIEW_PROPERTY_CONTENT_WIDTH.equals(propertyName)) {
            handler.setContentWidth(value.intValue());
        } else if (VIEW_PROPERTY_CONTENT_HEIGHT.equals(propertyName)) {
            handler.setContentHeight(value.intValue());
        }
    }

    @Override
    public int getDefaultUnit() {
        return 1;
    }

}
