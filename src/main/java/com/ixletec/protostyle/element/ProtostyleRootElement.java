/*
 * Builds the root of a prototype tree from the root node's layer properties. The constructor
 * derives the screen size in dips, registers a global "screen" object holding width, height,
 * edges, centre, optional depth and orientation for expressions, and registers the root view as
 * the "screen" animation layer. It then styles the view and evaluates the background colour.
 * Lookups over child layers and size queries in pixels or dips follow from this state. saveData
 * and loadData round-trip the declared values through a DataMap by rebuilding a properties map and
 * calling the same constructor.
 */
package com.ixletec.protostyle.element;

import android.graphics.Color;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.LayerElement.LayerProperty;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.util.ViewUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.w3c.dom.Node;

/**
 * Represents an element prototype root node. This is the main prototype node
 * comprising one "layer" (root view).
 *
 */
public class ProtostyleRootElement extends BaseProtostyleElement {
    private static String TAG = ProtostyleRootElement.class.getSimpleName();
    public static String ELEMENT_NAME = "protostyle";
    public static String SCREEN_ID = "screen";
    /**
     * Default declared size in dips, filled in by create when the node gives no width or height.
     */
    public static int IPHONE_WIDTH_DP = 375;
    public static int IPHONE_HEIGHT_DP = 667;
    public static String ORIENTATION = "orientation";
    private static String DEFAULT_BACKGROUND_COLOR = "white";

    /**
     * Stays 0 unless a positive integer depth was declared; saveData writes that 0 back out.
     */
    private int depth;
    private Float declaredWidthDips;
    private Float declaredHeightDips;
    private String prototypeName;
    /**
     * Packed ARGB int of the background; stays white unless a colour property is present.
     */
    private int color = Color.WHITE;

    /**
     * Create an element prototype root node.
     *
     * @param node
     *            the underlying dom node
     */
    public static ProtostyleRootElement create(Node node, View view) {
        // Missing width, height and colour are filled with defaults, so the constructor always
        // sees these three keys when built through this path.
        Map<String, String> params = LayerElement.collectProperties(node.getAttributes());

        if (!params.containsKey(LayerProperty.WIDTH.getPropertyName())) {
            params.put(LayerProperty.WIDTH.getPropertyName(), String.valueOf(IPHONE_WIDTH_DP));
        }
        if (!params.containsKey(LayerProperty.HEIGHT.getPropertyName())) {
            params.put(LayerProperty.HEIGHT.getPropertyName(), String.valueOf(IPHONE_HEIGHT_DP));
        }
        if (!params.containsKey(LayerProperty.COLOR.getPropertyName())) {
            params.put(LayerProperty.COLOR.getPropertyName(), DEFAULT_BACKGROUND_COLOR);
        }

        return new ProtostyleRootElement(view, params);
    }

    /**
     * A prototype root is implicitly a view, but we are not maintaining a concrete view instance.
     *
     * @param rootView the renderer's root view
     * @param properties the layer properties for the view
     */

    public ProtostyleRootElement(View rootView, Map<String, String> properties) {
        // Reset the animation manager cache.
        AnimationManager.getInstance().reset();

        // Initialize the declared screen size.
        PXObjectValue screenvalues = new PXObjectValue();

        // Get the default values.
        float width = PXUtil.pxToDp(ViewUtil.getWidth(rootView));
        // A declared width overrides the view's own width only if it parses and is positive; "0",
        // "-5" or "abc" leave the view-derived value in place, and a parse failure is only logged.
        if (properties.containsKey(LayerProperty.WIDTH.getPropertyName())) {
            try {
                float w = Float.parseFloat(properties.get(LayerProperty.WIDTH.getPropertyName()));
                if (w > 0f) {
                    width = w;
                }
            } catch (NumberFormatException e) {
                ProtostyleLog.w(TAG, e, "The value for 'width' attribute is not a number: %s", properties.get(LayerProperty.WIDTH.getPropertyName()));
            }
        }
        declaredWidthDips = width;

        float height = PXUtil.pxToDp(ViewUtil.getHeight(rootView));
        if (properties.containsKey(LayerProperty.HEIGHT.getPropertyName())) {
            try {
                float h = Float.parseFloat(properties.get(LayerProperty.HEIGHT.getPropertyName()));
                if (h > 0) {
                    height = h;
                }
            } catch (NumberFormatException e) {
                ProtostyleLog.w(TAG, e, "The value for 'height' attribute is not a number: %s", properties.get(LayerProperty.HEIGHT.getPropertyName()));
            }
        }
        declaredHeightDips = height;

        // Depth is added to the screen object only when positive, so a depth of 0 or a bad value
        // leaves the screen object without a depth entry.
        if (properties.containsKey(LayerProperty.DEPTH.getPropertyName())) {
            try {
                int d = Integer.parseInt(properties.get(LayerProperty.DEPTH.getPropertyName()));
                if (d > 0) {
                    depth = d;
                    screenvalues.setDoubleValue(depth, LayerProperty.DEPTH.getPropertyName());
                }
            } catch (NumberFormatException e) {
                ProtostyleLog.w(TAG, e, "The value for 'depth' attribute is not an integer: %s", properties.get(LayerProperty.DEPTH.getPropertyName()));
            }
        }

        // The key may be present with a null value when rebuilt by loadData, which leaves the name
        // null.
        if (properties.containsKey(LayerProperty.NAME.getPropertyName())) {
            prototypeName = properties.get(LayerProperty.NAME.getPropertyName());
        }

        // Set up values.
        screenvalues.setDoubleValue(width, LayerProperty.WIDTH.getPropertyName());
        screenvalues.setDoubleValue(height, LayerProperty.HEIGHT.getPropertyName());
        // Left, x, top and y are always 0; for a 375 by 667 screen, cx is 187.5, right 375, cy
        // 333.5 and bottom 667.
        screenvalues.setDoubleValue(0f, LayerProperty.LEFT.getPropertyName());
        screenvalues.setDoubleValue(0f, LayerProperty.X.getPropertyName());
        screenvalues.setDoubleValue(width / 2f, LayerProperty.CX.getPropertyName());
        screenvalues.setDoubleValue(width, LayerProperty.RIGHT.getPropertyName());
        screenvalues.setDoubleValue(0f, LayerProperty.TOP.getPropertyName());
        screenvalues.setDoubleValue(0f, LayerProperty.Y.getPropertyName());
        screenvalues.setDoubleValue(height / 2f, LayerProperty.CY.getPropertyName());
        screenvalues.setDoubleValue(height, LayerProperty.BOTTOM.getPropertyName());

        // Orientation.
        String orientation;
        // Compares the final dip sizes: 375 by 667 gives portrait, 667 by 375 landscape, and equal
        // sides neutral.
        if (width > height) {
            orientation = Orientation.LANDSCAPE.getOrientation();
        } else if (width == height) {
            orientation = Orientation.NEUTRAL.getOrientation();
        } else {
            orientation = Orientation.PORTRAIT.getOrientation();
        }
        screenvalues.setStringValue(orientation, ORIENTATION);

        // Set global screen values as a well-known named object.
        PXScriptManager.getInstance().setGlobalValue(screenvalues, SCREEN_ID);

        // Set the screen layer and apply basic style attributes to the root node view.
        AnimationManager.getInstance().addLayer(SCREEN_ID, null, rootView);

        // Create the properties and apply general style.
        LayerElement.applyBasicLayerAttributes(rootView, properties);
        // The colour string goes through the expression engine, and its double result is cast to
        // an int colour; this runs after the basic layer attributes have been applied to the view.
        if (properties.containsKey(LayerProperty.COLOR.getPropertyName())) {
            color = (int) PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.COLOR.getPropertyName())).getDoubleValue();
        }
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    /**
     * Searches only direct children and returns the first layer whose id matches; a null or empty
     * id, or no match, gives null.
     */
    public LayerElement getLayer(String layerId) {
        LayerElement element = null;
        if (!StringUtil.isEmpty(layerId)) {
            for (ProtostyleElement child : getChildren()) {
                if (child instanceof LayerElement) {
                    if (layerId.equals(((LayerElement) child).getId())) {
                        element = (LayerElement) child;
                        break;
                    }
                }
            }
        }
        return element;
    }

    /**
     * Without recursion only direct layer children are returned; with recursion the direct layers
     * seed a queue and the result is breadth-first, e.g. children A and B, with C inside A, give
     * A, B, C.
     */
    public List<LayerElement> getLayers(boolean recursive) {
        List<LayerElement> layers = new ArrayList<>();

        List<ProtostyleElement> children = getChildren();
        Queue<LayerElement> queue = null;
        if (recursive) {
            queue = new LinkedList<>();
        }

        for (ProtostyleElement pe : children) {
            if (pe instanceof LayerElement) {
                if (recursive) {
                    queue.offer((LayerElement) pe);
                } else {
                    layers.add((LayerElement) pe);
                }
            }
        }

        if (queue != null && !queue.isEmpty()) {
            collectChildLayers(queue, layers);
        }

        return layers;
    }

    /**
     * Drains the queue, appending each layer and then enqueuing its layer children, so a level is
     * finished before the next starts. It descends only through layer elements, so layers nested
     * under a non-layer child are not reached.
     */
    private void collectChildLayers(Queue<LayerElement> queue, List<LayerElement> list) {
        while (!queue.isEmpty()) {
            LayerElement layer = queue.poll();
            list.add(layer);
            List<ProtostyleElement> pels = layer.getChildren();
            for (ProtostyleElement pe : pels) {
                if (pe instanceof LayerElement) {
                    queue.offer((LayerElement)pe);
                }
            }
        }
    }

    /**
     * The units code is 0 for pixels (converted from the stored dips) or 1 for dips; any other
     * value throws.
     */
    public Float getDeclaredWidth(int units) {
        Float width;
        if (declaredWidthDips == null) {
            width = null;
        } else {
            switch(units) {
                case 0: // pixels
                    width = PXUtil.dpToPx(declaredWidthDips);
                    break;

                case 1: // dips
                    width = declaredWidthDips;
                    break;

                default:
                    throw new RuntimeException("Only pixels and dips are supported.");
            }
        }

        return width;
    }

    /**
     * Same unit rule as the width: 0 converts dips to pixels, 1 returns dips, anything else
     * throws.
     */
    public Float getDeclaredHeight(int units) {
        Float height;
        if (declaredHeightDips == null) {
            height = null;
        } else {
            switch(units) {
                case 0: // pixels
                    height = PXUtil.dpToPx(declaredHeightDips);
                    break;

                case 1: // dips
                    height = declaredHeightDips;
                    break;

                default:
                    throw new RuntimeException("Only pixels and dips are supported.");
            }
        }

        return height;
    }

    public String getPrototypeName() {
        return prototypeName;
    }

    @Override
    public void saveData(DataMap dataMap) {
        super.saveData(dataMap);
        // The stored Float values are unboxed here.
        dataMap.putFloat(LayerProperty.WIDTH.getPropertyName(), declaredWidthDips);
        dataMap.putFloat(LayerProperty.HEIGHT.getPropertyName(), declaredHeightDips);
        dataMap.putInt(LayerProperty.DEPTH.getPropertyName(), depth);
        // The declared color, evaluated to its packed ARGB int; white when none was declared.
        dataMap.putInt(LayerProperty.COLOR.getPropertyName(), color);
        dataMap.putString(LayerProperty.NAME.getPropertyName(), prototypeName);
    }

    /**
     * Every saved value becomes a string again, so the constructor parses it as if it came from
     * markup. A saved depth of 0 becomes "0" and is ignored, and the colour int becomes its
     * decimal string, which is evaluated like a declared colour.
     */
    public static ProtostyleRootElement loadData(View parent, DataMap dataMap) {
        Map<String, String> attr = new HashMap<String, String>();
        attr.put(LayerProperty.WIDTH.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.WIDTH.getPropertyName())));
        attr.put(LayerProperty.HEIGHT.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.HEIGHT.getPropertyName())));
        attr.put(LayerProperty.DEPTH.getPropertyName(), String.valueOf(dataMap.getInt(LayerProperty.DEPTH.getPropertyName())));
        attr.put(LayerProperty.COLOR.getPropertyName(), String.valueOf(dataMap.getInt(LayerProperty.COLOR.getPropertyName())));
        attr.put(LayerProperty.NAME.getPropertyName(), dataMap.getString(LayerProperty.NAME.getPropertyName()));

        return new ProtostyleRootElement(parent, attr);
    }

    /**
     * Values are the syntax defined for prototype orientation property.
     *
     */
    public enum Orientation {
        /**
         * Each constant holds the lowercase word stored under the screen object's orientation key.
         */
        LANDSCAPE("landscape"),
        NEUTRAL("neutral"),
        PORTRAIT("portrait");

        private String orientation;

        Orientation(String orientation) {
            this.orientation = orientation;
        }

        public String getOrientation() {
            return orientation;
        }

        /**
         * Filled once when the enum loads, mapping each lowercase word to its constant for
         * getOrientation.
         */
        private static Map<String, Orientation> orientations = new HashMap<String, Orientation>();
        static {
            for (Orientation o : EnumSet.allOf(Orientation.class)) {
                orientations.put(o.getOrientation(), o);
            }
        }

        /**
         * @return System-defined orientation or null if not found.
         */
        public static Orientation getOrientation(String value) {
            // The lookup ignores case by lowercasing with Locale.US, so "Landscape" finds
            // LANDSCAPE; null, empty or unknown words give null.
            Orientation o = null;
            if (!StringUtil.isEmpty(value)) {
                o = orientations.get(value.toLowerCase(Locale.US));
            }
            return o;
        }
    }
}
