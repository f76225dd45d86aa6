/*
 * Builds an Android view hierarchy from a DOM tree. processNode detaches the parent's current
 * children, then processChildNodes passes each child element to the handler that TypeRegistry
 * registers for its tag and collects the elements the handlers return. The first
 * ProtostyleRootElement among them is returned. If a root was found and old children existed, a
 * background task recycles bitmaps held by old image views whose cache keys the new layers no
 * longer use, then broadcasts those keys locally. applyLayoutParams evaluates size and position
 * expressions through PXScriptManager and applies them to a view after dp-to-pixel conversion.
 */
package com.ixletec.protostyle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.element.LayerElement.LayerProperty;
import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.ProtostyleRootElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue.PXExpressionValueType;
import com.ixletec.protostyle.handler.ProtostyleHandler;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Processes the protostyle DOM and creates a view hierarchy.
 */
public class LayoutProcessor {

    /**
     * Log tag for errors reported through ProtostyleLog.
     */
    private static String TAG = LayoutProcessor.class.getSimpleName();

    /**
     * Bitmap recycler broadcasted action and associated extra value.
     */
    public static String ACTION_RECYCLED_BITMAPS = "com.ixletec.ixletec.action.RECYCLED_BITMAPS";
    /**
     * Extra carried by the ACTION_RECYCLED_BITMAPS broadcast: a String array of the cache keys
     * whose views were found stale, sent even when no bitmap was actually recycled for some of
     * them.
     */
    public static String EXTRA_BITMAP_KEYS = "com.ixletec.ixletec.extra.BITMAPS_CACHE_KEYS";

    /**
     * Traverses the document and processes its elements into the given view
     * group.
     * 
     * @param node
     * @param context
     * @param viewGroupParent
     * @return The root element, or null if any argument is null or no root
     *         element was created.
     */
    public static ProtostyleRootElement processNode(Node node, Context context, ViewGroup viewGroupParent) {
        // Guards the other overload, which would fail on a null node when it calls getChildNodes.
        if ((node == null) || (context == null) || (viewGroupParent == null)) {
            return null;
        }
        return processNode(context, viewGroupParent, node);
    }

    /**
     * Accepts any View as parent, but only a ViewGroup has its children snapshotted and removed.
     * The snapshot keeps the old views reachable so their bitmaps can be compared with the new
     * layers after the rebuild.
     */
    public static ProtostyleRootElement processNode(Context context, View viewParent, Node node) {
        // save old layers
        View[] oldLayers = null;
        if (viewParent instanceof ViewGroup) {
            // If the group throws UnsupportedOperationException, the catch below lets processing
            // continue with the children still attached.
            try {
                ViewGroup view = (ViewGroup) viewParent;
                oldLayers = new View[view.getChildCount()];
                for (int i = 0; i < oldLayers.length; i++) {
                    oldLayers[i] = view.getChildAt(i);
                }
                // remove all views
                view.removeAllViews();
            } catch (UnsupportedOperationException e) {
                // the view group does not support access to its children
            }
        }
        // do the processing
        List<ProtostyleElement> elements = processChildNodes(context,
                                                             viewParent,
                                                             null,
                                                             node.getChildNodes(),
                                                             null);

        // return the root element
        ProtostyleRootElement rootElement = null;
        // Only the first root element in document order is used; when none is created the method
        // returns null and no recycling runs.
        for (ProtostyleElement element : elements) {
            if (element instanceof ProtostyleRootElement) {
                rootElement = (ProtostyleRootElement) element;
                break;
            }
        }

        // recycle old bitmaps if possible
        if (rootElement != null && oldLayers != null && oldLayers.length > 0) {
            // Runs on the shared thread pool, so processNode returns before any old bitmap is
            // recycled. The root is needed because its layers decide which cache keys are still in
            // use.
            new BitmapRecyclerTask(rootElement, oldLayers).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return rootElement;
    }

    /**
     * Only Element nodes whose tag has a registered handler produce results; text nodes, unknown
     * tags and null handler results are skipped. The returned list keeps document order.
     * parentElement and unsupportedElementId are handed to each handler unchanged.
     */
    public static List<ProtostyleElement> processChildNodes(Context context,
                                                            View parentView,
                                                            ProtostyleElement parentElement,
                                                            NodeList nodeList,
                                                            String unsupportedElementId) {
        List<ProtostyleElement> children = new ArrayList<ProtostyleElement>();

        // Any exception stops the loop and is logged; elements built before it are still returned,
        // but requestLayout is then skipped.
        try {
            int length = nodeList.getLength();
            for (int i = 0; i < length; i++) {
                Node node = nodeList.item(i);
                if (node instanceof Element) {
                    Element element = (Element) node;
                    String elementName = element.getTagName();
                    ProtostyleHandler handler = TypeRegistry.getHandler(elementName);
                    if (handler != null) {
                        ProtostyleElement layerElement = handler.handleElement(context,
                                                                               parentView,
                                                                               parentElement,
                                                                               node,
                                                                               unsupportedElementId);
                        if (layerElement != null) {
                            children.add(layerElement);
                        }
                    }
                }
            }
            // One layout request after all children are handled, rather than one per child.
            parentView.requestLayout();
        } catch (Exception ex) {
            // this catch is here so that a catastrophic error
            // does not cause the system to crash.
            ProtostyleLog.e(TAG, ex, "Error traversing the protostyle DOM");
        }

        return children;
    }

    /**
     * Each size or position whose key is absent, or whose expression is null or not a DOUBLE,
     * stays 0. Width and height are capped only from above by LayerElement.MAX_DIMENSION. Inputs
     * are in dp and are converted to pixels at the end.
     */
    public static void applyLayoutParams(View view, Map<String, String> properties) {

        if (view == null) {
            ProtostyleLog.e(TAG, "Received null view");
        } else {

            // Width and height are resolved before the position because centre, right and bottom
            // anchoring subtract them.
            int height = 0;
            int width = 0;
            float x = 0;
            float y = 0;

            if (properties.containsKey(LayerProperty.HEIGHT.getPropertyName())) {
                PXExpressionValue heightValue = PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.HEIGHT.getPropertyName()));
                if ((heightValue != null) && (heightValue.getValueType() == PXExpressionValueType.DOUBLE)) {
                    // The cast truncates toward zero, so 99.7 becomes 99.
                    height = (int) heightValue.getDoubleValue();
                }
                height = Math.min(height, LayerElement.MAX_DIMENSION);
            }

            if (properties.containsKey(LayerProperty.WIDTH.getPropertyName())) {
                PXExpressionValue widthValue = PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.WIDTH.getPropertyName()));
                if ((widthValue != null) && (widthValue.getValueType() == PXExpressionValueType.DOUBLE)) {
                    width = (int) widthValue.getDoubleValue();
                }
                width = Math.min(width, LayerElement.MAX_DIMENSION);
            }

            // figure out x
            if (properties.containsKey(LayerProperty.CX.getPropertyName())) {
                PXExpressionValue cxValue = PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.CX.getPropertyName()));
                if ((cxValue != null) && (cxValue.getValueType() == PXExpressionValueType.DOUBLE)) {
                    x = (float) cxValue.getDoubleValue() - (width / 2.0f);
                }
            } else if (properties.containsKey(LayerProperty.LEFT.getPropertyName())) {
                PXExpressionValue leftValue = PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.LEFT.getPropertyName()));
                if ((leftValue != null) && (leftValue.getValueType() == PXExpressionValueType.DOUBLE)) {
                    x = (float) leftValue.getDoubleValue();
                }
            } else if (properties.containsKey(LayerProperty.RIGHT.getPropertyName())) {
                PXExpressionValue rightValue = PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.RIGHT.getPropertyName()));
                if ((rightValue != null) && (rightValue.getValueType() == PXExpressionValueType.DOUBLE)) {
                    // Anchors the right edge: right 300 and width 40 give x = 260.
                    x = (float) rightValue.getDoubleValue() - width;
                }
            } else if (properties.containsKey(LayerProperty.X.getPropertyName())) {
                PXExpressionValue xValue = PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.X.getPropertyName()));
                if ((xValue != null) && (xValue.getValueType() == PXExpressionValueType.DOUBLE)) {
                    x = (float) xValue.getDoubleValue();
                }
            }

            // figure out y
            if (properties.containsKey(LayerProperty.CY.getPropertyName())) {
                // Vertical precedence mirrors the horizontal one: cy, then top, then bottom, then
                // y. Example: cy 100 and height 50 give y = 75.
                PXExpressionValue cyValue = PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.CY.getPropertyName()));
                if ((cyValue != null) && (cyValue.getValueType() == PXExpressionValueType.DOUBLE)) {
                    y = (float) cyValue.getDoubleValue() - (height / 2.0f);
                }
            } else if (properties.containsKey(LayerProperty.TOP.getPropertyName())) {
                PXExpressionValue topValue = PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.TOP.getPropertyName()));
                if ((topValue != null) && (topValue.getValueType() == PXExpressionValueType.DOUBLE)) {
                    y = (float) topValue.getDoubleValue();
                }
            } else if (properties.containsKey(LayerProperty.BOTTOM.getPropertyName())) {
                PXExpressionValue bottomValue = PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.BOTTOM.getPropertyName()));
                if ((bottomValue != null) && (bottomValue.getValueType() == PXExpressionValueType.DOUBLE)) {
                    // Anchors the bottom edge: bottom 200 and height 50 give y = 150.
                    y = (float) bottomValue.getDoubleValue() - height;
                }
            } else if (properties.containsKey(LayerProperty.Y.getPropertyName())) {
                PXExpressionValue yValue = PXScriptManager.getInstance().evaluate(properties.get(LayerProperty.Y.getPropertyName()));
                if ((yValue != null) && (yValue.getValueType() == PXExpressionValueType.DOUBLE)) {
                    y = (float) yValue.getDoubleValue();
                }
            }

            // Existing params are changed in place, which keeps their concrete subclass and any
            // extra fields. Plain ViewGroup.LayoutParams are created only when the view has none.
            ViewGroup.LayoutParams currentParams = view.getLayoutParams();
            if (currentParams == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(PXUtil.dpToPx(width),
                                                                PXUtil.dpToPx(height)));
            } else {
                currentParams.width = PXUtil.dpToPx(width);
                currentParams.height = PXUtil.dpToPx(height);
            }
            // Position is applied through setX and setY in pixels, relative to the parent.
            view.setX(PXUtil.dpToPx(x));
            view.setY(PXUtil.dpToPx(y));
        }
    }

    // This task traverses the layer elements of the passed root element to recycle the
    // unused cached bitmaps of the given old views.
    private static class BitmapRecyclerTask extends AsyncTask<Void, Void, Void> {
        /**
         * The newly built root, whose layers define the cache keys that must survive.
         */
        private ProtostyleRootElement rootElement;
        /**
         * Children detached from the parent before the rebuild; the task reads their subtrees.
         */
        private View[] oldViews;

        private BitmapRecyclerTask(ProtostyleRootElement rootElement, View[] oldViews) {
            super();
            this.rootElement = rootElement;
            this.oldViews = oldViews;
        }

        /**
         * Collects the cache keys of all layers under the new root, gathers cache-key tags from
         * the old view trees, and recycles the bitmaps of old image views whose keys are not among
         * them.
         */
        @Override
        protected Void doInBackground(Void... params) {
            // get the set of drawn keys
            Set<String> keys = new HashSet<String>();
            // traverse drawn cache keys
            for (LayerElement drawnElement : rootElement.getLayers(true)) {
                String cacheKey = drawnElement.getCacheKey();
                if (cacheKey != null) {
                    keys.add(cacheKey);
                }
            }

            // get the map of views with keys
            Map<String, View> viewsWithKeys = new HashMap<String, View>();
            // traverse this hierarchy, get tagged keys
            Queue<View> layerQueue = new LinkedList<View>();
            for (View layer : oldViews) {
                layerQueue.add(layer);
            }
            collectViewsWithCacheKeys(layerQueue, viewsWithKeys);

            // remove the keys used on the refreshed picture from the map
            Set<String> oldKeys = viewsWithKeys.keySet();
            // keySet is a live view, so removeAll also drops those entries from viewsWithKeys;
            // only stale keys and their views remain for the loop below.
            oldKeys.removeAll(keys);

            for (String key : oldKeys) {
                View oldView = viewsWithKeys.get(key);
                // Only an ImageView showing a BitmapDrawable is recycled; other tagged views are
                // skipped, though their keys are still broadcast.
                if (oldView instanceof ImageView) {
                    Drawable oldDrawable = ((ImageView) oldView).getDrawable();
                    if (oldDrawable instanceof BitmapDrawable) {
                        Bitmap oldBitmap = ((BitmapDrawable) oldDrawable).getBitmap();
                        if (oldBitmap != null) {
                            // The isRecycled check prevents recycling the same bitmap twice.
                            if (!oldBitmap.isRecycled()) {
                                oldBitmap.recycle();
                            }
                        }
                    }
                }
            }

            // The broadcast is skipped when Protostyle.setAppContext has not supplied a context.
            Context context = Protostyle.getAppContext();
            if (context != null) {
                // broadcast the list of keys of the recycled bitmaps
                Intent intent = new Intent(ACTION_RECYCLED_BITMAPS);
                intent.putExtra(EXTRA_BITMAP_KEYS, oldKeys.toArray(new String[oldKeys.size()]));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            return null;
        }

        /**
         * Adds views in the input queue with cache keys to views map.
         * 
         * @param queue
         *            hierarchy queue of drawn views
         * @param viewsWithKeys
         *            the map to add views with cache keys (keyed on the cache keys)
         */
        private void collectViewsWithCacheKeys(Queue<View> queue, Map<String, View> viewsWithKeys) {
            // Breadth-first walk: groups are expanded and only non-group views have their tag
            // read, so a tag on a ViewGroup is ignored. If several views share a key, the last one
            // reached replaces earlier ones in the map.
            while (!queue.isEmpty()) {
                View v = queue.poll();
                if (v instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) v;
                    int cc = group.getChildCount();
                    for (int i = 0; i < cc; i++) {
                        queue.offer(group.getChildAt(i));
                    }
                } else {
                    // The tag under R.id.cache_key_tag must be a String, because the cast throws
                    // for any other type.
                    String cacheKey = (String) v.getTag(R.id.cache_key_tag);
                    if (cacheKey != null) {
                        viewsWithKeys.put(cacheKey, v);
                    }
                }
            }
        }
    }
}
