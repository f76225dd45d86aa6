/*
 * Builds a scrollable layer from a "scroll-layer" markup node, or from attributes restored out of
 * a DataMap, by reading both the common layer attributes and the scroll-specific ones. createView
 * picks a pageable or a plain scroll view by the scrollMode value, with a content size mode that
 * falls back to AUTO. applyLayerAttributes then evaluates the contentWidth and contentHeight
 * expressions and sets the content area, keeping the raw strings for later reads. Reads of
 * scroll-specific properties go to the scroll view, and any other name goes to the layer
 * superclass.
 */
package com.ixletec.protostyle.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.util.ViewUtil;
import com.ixletec.protostyle.view.PageableScrollView;
import com.ixletec.protostyle.view.PrototypeScrollView;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The scroll layer is for displaying scrollable content.
 */
public class ScrollElement extends LayerElement
{
    public static String ELEMENT_NAME = "scroll-layer";
    /**
     * Only a scrollMode value exactly equal to this string selects the pageable view; any other
     * value, or no value, gives the plain scroll view.
     */
    public static String MODE_PAGING = "paging";
    public static String MODE_NONE = "none";

    public static ScrollElement create(Context context, View parent, Node node, ProtostyleElement protostyleParent) {
        // Only an element node that has child nodes counts as having children; any other node type
        // gives false.
        boolean hasChildren = node.hasChildNodes() && node.getNodeType() == Node.ELEMENT_NODE;
        return new ScrollElement(context, parent, hasChildren, collectProperties(node.getAttributes()));
    }

    public ScrollElement(Context context, View parent, boolean hasChildren, Map<String, String> params) {
        super(context, parent, hasChildren, params);
    }

    @Override
    protected View createView(Context context, boolean hasChildren, Map<String, String> params) {
        String sizeModeStr = params.get(ScrollLayerProperty.CONTENT_SIZE_MODE.getPropertyName());
        PrototypeScrollView.ContentSizeMode contentSizeMode = PrototypeScrollView.ContentSizeMode.typeForName(sizeModeStr);
        // typeForName gave no match for the attribute, which may also be absent, so the content
        // size mode defaults to AUTO.
        if (contentSizeMode == null) {
            contentSizeMode = PrototypeScrollView.ContentSizeMode.AUTO;
        }

        PrototypeScrollView view;
        if (MODE_PAGING.equals(params.get(ScrollLayerProperty.MODE.getPropertyName()))) {
            view = new PageableScrollView(context, params.get(LayerProperty.ID.getPropertyName()), contentSizeMode);
        }
        else {
            view = new PrototypeScrollView(context, params.get(LayerProperty.ID.getPropertyName()), contentSizeMode);
        }
        return view;
    }

    /**
     * Raw contentWidth and contentHeight expression strings; both stay null until
     * applyLayerAttributes has run.
     */
    private String contentWidthStr;
    private String contentHeightStr;

    @Override
    protected void applyLayerAttributes(View view, Map<String, String> params) {
        super.applyLayerAttributes(view, params);

        // set scrollview content size
        PrototypeScrollView scrollView = (PrototypeScrollView)view;
        contentWidthStr = params.get(ScrollLayerProperty.CONTENT_WIDTH.getPropertyName());
        contentHeightStr = params.get(ScrollLayerProperty.CONTENT_HEIGHT.getPropertyName());

        // Each content size starts as the view's own size and is replaced only when its expression
        // is non-empty and evaluates to a DOUBLE.
        int width = ViewUtil.getWidth(scrollView);
        int height = ViewUtil.getHeight(scrollView);
        if (!StringUtil.isEmpty(contentWidthStr)) {
            PXExpressionValue val = PXScriptManager.getInstance().evaluate(contentWidthStr);
            if (val != null && val.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
                // The double is truncated to an int before the dp-to-px conversion, so an
                // expression that gives 320.7 is converted as 320 dp.
                width = PXUtil.dpToPx((int)val.getDoubleValue());
            }
        }
        if (!StringUtil.isEmpty(contentHeightStr)) {
            PXExpressionValue val = PXScriptManager.getInstance().evaluate(contentHeightStr);
            if (val != null && val.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
                height = PXUtil.dpToPx((int)val.getDoubleValue());
            }
        }

        // The content area is always placed at 0,0; only its width and height come from the
        // attributes.
        scrollView.setContentLayoutParams(0, 0, width, height);
    }

    public static Map<String, String> collectProperties(NamedNodeMap attributes) {
        // Scroll properties are added on top of the layer properties, so a scroll property
        // overwrites an entry of the same name, and an empty or missing attribute adds nothing.
        Map<String, String> properties = LayerElement.collectProperties(attributes);
        for (ScrollLayerProperty p : EnumSet.allOf(ScrollLayerProperty.class)) {
            String value = DOMUtil.getAttributeValue(attributes, p.getPropertyName());
            if (!StringUtil.isEmpty(value)) {
                properties.put(p.getPropertyName(), value);
            }
        }
        return properties;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public PXExpressionValue get(String propertyName) {
        ScrollLayerProperty prop = ScrollLayerProperty.getProperty(propertyName);
        View view = viewRef.get();
        // A name that is not a ScrollLayerProperty, or a view that is gone or is not a scroll
        // view, falls through to the layer superclass.
        if (view instanceof PrototypeScrollView && prop != null) {
            return ((PrototypeScrollView)view).get(propertyName);
        }

        return super.get(propertyName);
    }

    public String getContentWidthStr() {
        return contentWidthStr;
    }

    public String getContentHeightStr() {
        return contentHeightStr;
    }



    /**
     * Attribute names for scroll layers; velocityX and velocityY are also collected from markup by
     * collectProperties and answered by get like the others.
     */
    public enum ScrollLayerProperty {
        // literal layer properties
        CONTENT_WIDTH("contentWidth"),
        CONTENT_HEIGHT("contentHeight"),
        CONTENT_X("contentX"),
        CONTENT_Y("contentY"),
        MODE("scrollMode"),
        CONTENT_SIZE_MODE("contentSizeMode"),

        // generated properties
        VELOCITY_X("velocityX"),
        VELOCITY_Y("velocityY");

        private static Map<String, ScrollLayerProperty> propByName = new HashMap<>();
        static {
            for (ScrollLayerProperty p : EnumSet.allOf(ScrollLayerProperty.class)) {
                propByName.put(p.propertyName, p);
            }
        }

        private String propertyName;

        ScrollLayerProperty(String name) {
            this.propertyName = name;
        }

        public String getPropertyName() {
            return propertyName;
        }

        /**
         * Returns null for any name that is not one of the constants.
         */
        public static ScrollLayerProperty getProperty(String name) {
            return propByName.get(name);
        }
    }


    @Override
    public void saveData(DataMap data) {
        super.saveData(data);

        // Only scrollMode is added to the saved data beyond what the superclass stores, and only
        // when it was among the initial attributes.
        String val = initialAttributes.get(ScrollLayerProperty.MODE.getPropertyName());
        if (val != null) {
            data.putString(ScrollLayerProperty.MODE.getPropertyName(), val);
        }
    }

    public static ScrollElement loadData(Context context, View parentView, DataMap data) {
        Map<String, String> attributes = loadAttributes(data);

        // add the scroller specific properties
        if (data.containsKey(ScrollLayerProperty.MODE.getPropertyName())) {
            attributes.put(ScrollLayerProperty.MODE.getPropertyName(), data.getString(ScrollLayerProperty.MODE.getPropertyName()));
        }

        return new ScrollElement(context, parentView, data.getBoolean(HAS_CHILDREN), attributes);
    }

    @Override
    protected Bitmap getBackgroundImage() {
        View view = this.getView();
        if (view != null) {
            Drawable backgroundDraw = view.getBackground();
            if (backgroundDraw instanceof LayerDrawable) {
                // When the background is a LayerDrawable, its layer with the
                // android.R.id.background id is used; if that is not a BitmapDrawable, the method
                // returns null.
                backgroundDraw = ((LayerDrawable)backgroundDraw).findDrawableByLayerId(android.R.id.background);
            }

            if (backgroundDraw instanceof BitmapDrawable) {
                return ((BitmapDrawable)backgroundDraw).getBitmap();
            }
        }

        return null;
    }

    @Override
    protected boolean shouldDelayLayout(View view) {
        return false;
    }
}
