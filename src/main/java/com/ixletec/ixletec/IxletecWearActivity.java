/*
 * Shows a prototype received over the Wearable data layer, scaled to fit the watch screen. A data
 * map found under DATA_URL, either the current item on resume or a changed item from the listener,
 * is handled in two phases: loadImages decodes every asset in the tree on a background thread into
 * the images map, then loadPrototype on the UI thread builds elements and views through the
 * recursive load and postCreateElement, which read that map before it is cleared. A triple tap,
 * counted from both the root layout's listener and the activity's own touch path, toggles an
 * overlay with back and restart actions.
 */
package com.ixletec.ixletec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.AccelerationElement;
import com.ixletec.protostyle.element.ActionElement;
import com.ixletec.protostyle.element.BaseProtostyleElement;
import com.ixletec.protostyle.element.ChooseElement;
import com.ixletec.protostyle.element.FilterElement;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.element.OnElement;
import com.ixletec.protostyle.element.OtherwiseElement;
import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.ProtostyleRootElement;
import com.ixletec.protostyle.element.ScrollElement;
import com.ixletec.protostyle.element.SetElement;
import com.ixletec.protostyle.element.SpringElement;
import com.ixletec.protostyle.element.TweenElement;
import com.ixletec.protostyle.element.WhenElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXObjectValueWrapper;
import com.ixletec.protostyle.filter.BlurFilterElement;
import com.ixletec.protostyle.gesture.DragGestureElement;
import com.ixletec.protostyle.gesture.LongPressGestureElement;
import com.ixletec.protostyle.gesture.PanGestureElement;
import com.ixletec.protostyle.gesture.ResizeGestureElement;
import com.ixletec.protostyle.gesture.RotateGestureElement;
import com.ixletec.protostyle.gesture.ScrollGestureElement;
import com.ixletec.protostyle.gesture.TapGestureElement;
import com.ixletec.protostyle.transform.ImageTransform;
import com.ixletec.protostyle.transform.Transform;
import com.ixletec.protostyle.util.ElementUtil;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.view.ProtostyleImageView;
import com.ixletec.protostyle.view.PrototypeScrollView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class IxletecWearActivity extends Activity implements DataApi.DataListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        PrototypeRootLayout.TouchListener {

    /**
     * Upper bound in milliseconds for the blocking connect made before each asset is read.
     */
    private static final long TIMEOUT_MS = 2000;
    /**
     * Length of the window, started by the first tap, in which three downs count as a triple tap.
     */
    private static final long TAP_MAX_DELAY = 500;

    /**
     * Only data items whose URI path equals this are treated as a prototype.
     */
    private static final String DATA_URL = "/playerwear/data";
    /**
     * Key of the list of nested data maps that form the element tree, used by both loadImages and
     * load.
     */
    private static final String DATA_CHILDREN = "children";

    private PrototypeRootLayout rootLayout;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Decoded bitmaps keyed by element id; filled in the background phase, read while elements are
     * created, then cleared after each load.
     */
    private Map<String, Bitmap> images;
    private int tapCount;
    /**
     * One-shot timer: its interval equals its duration, so onTick does no work and only onFinish
     * matters, ending the tap window.
     */
    private CountDownTimer tapCounter =
            new CountDownTimer(TAP_MAX_DELAY, TAP_MAX_DELAY) {
                public void onTick(long millisUntilFinished) {
                    // nothing
                }
                public void onFinish() {
                    tapCount = 0;
                }
            };
    /**
     * Set while the root layout's touch listener is counting taps, so onTouchEvent does not count
     * the same tap again. It is cleared only when that path reports a triple tap.
     */
    private boolean isProcessingTripleTap;
    /**
     * The inflated overlay while it is shown; null otherwise, which is how a triple tap decides
     * between showing and closing it.
     */
    private View overlayView;

    /**
     * Builds the full-screen root layout, hooks this activity into its touch dispatch, and
     * prepares the data layer client; connection itself waits for onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only set when no context is registered yet, so an existing one is kept.
        if (Protostyle.getAppContext() == null) {
            Protostyle.setAppContext(this);
        }

        rootLayout = new PrototypeRootLayout(this);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rlp);
        // Registered on the root layout so taps are seen on their way down, before any prototype
        // view can consume them.
        rootLayout.addTouchListener(this);
        setContentView(rootLayout);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        images = new HashMap<String, Bitmap>();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The data listener is added in onConnected, once this connect succeeds.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the last prototype stored in the data layer each time the activity comes to the
        // front.
        loadCurrentPrototype();
    }

    @Override
    protected void onStop() {
        // Removing the listener needs a connected client, so both steps are skipped when the
        // connection never came up.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back closes a visible overlay first; only a second press leaves the activity.
        if (overlayView != null && overlayView.isShown()) {
            disposeOverlayView();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Wearable.DataApi.addListener(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // no op
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // no op
    }

    /**
     * Only the first changed item at DATA_URL is loaded; the break ignores any later matches in
     * the same buffer.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED
                    && DATA_URL.equals(event.getDataItem().getUri().getPath())) {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

                new AsyncTask<DataMap, Void, DataMap>() {
                    @Override
                    protected DataMap doInBackground(DataMap... params) {
                        // Runs off the UI thread because reading assets blocks on the connection
                        // and on the asset file descriptor.
                        loadImages(params[0]);
                        return params[0];
                    }

                    @Override
                    protected void onPostExecute(DataMap data) {
                        // Runs on the UI thread after all images are decoded, so element creation
                        // can look them up; the map is emptied afterward to drop the bitmaps.
                        loadPrototype(data);
                        images.clear();
                    }
                }.execute(dataMap);
                break;
            }
        }
    }

    /**
     * Called by the root layout for every event on its way down; a true result makes the layout
     * intercept the event, so the third tap is kept from the prototype views.
     */
    @Override
    public boolean onTouchEventReceived(MotionEvent event) {
        // Marks that this tap is already being counted here so onTouchEvent does not count it
        // twice.
        isProcessingTripleTap = true;

        boolean isHandled = processTripleTapEvent(event);
        if (isHandled) {
            isProcessingTripleTap = false;
        }

        return isHandled;
    }

    /**
     * Activity-level fallback for touches that no view consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Counts taps that reach the activity without passing the root layout's touch listener,
        // such as taps on the overlay.
        if (!isProcessingTripleTap && processTripleTapEvent(event)) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Queries every data item but only looks at the first; if its path is not DATA_URL nothing is
     * loaded.
     */
    private void loadCurrentPrototype() {
        PendingResult<DataItemBuffer> results = Wearable.DataApi.getDataItems(mGoogleApiClient);
        results.setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(final DataItemBuffer dataItems) {
                if (dataItems.getCount() > 0
                        && DATA_URL.equals(dataItems.get(0).getUri().getPath())) {

                    DataMap dataMap = DataMapItem.fromDataItem(dataItems.get(0)).getDataMap();

                    new AsyncTask<DataMap, Void, DataMap>() {
                        @Override
                        protected DataMap doInBackground(DataMap... params) {
                            loadImages(params[0]);
                            return params[0];
                        }

                        @Override
                        protected void onPostExecute(DataMap data) {
                            loadPrototype(data);
                            images.clear();

                            // The buffer is released only after the prototype is built, on this
                            // path as on the else path, so it is released in every case.
                            dataItems.release();
                        }
                    }.execute(dataMap);
                }
                else {
                    dataItems.release();
                }
            }
        });
    }

    /**
     * Tears down the previous prototype, builds the new element tree into the root layout, then
     * sizes, scales and centers it for the screen before wiring animations.
     */
    private void loadPrototype(DataMap dataMap) {
        clearAllViews(rootLayout);
        // Clears state left by the previous prototype so its gestures and animations are not
        // reconnected.
        AnimationManager.getInstance().reset();

        // Reset x, y and scale
        rootLayout.setX(0);
        rootLayout.setY(0);
        rootLayout.setScaleX(1);
        rootLayout.setScaleY(1);

        ProtostyleRootElement rootElement =
                (ProtostyleRootElement) load(rootLayout, dataMap);
        // Sizing only happens when loading produced both a root element and a first child view.
        View rootView = rootLayout.getChildAt(0);
        if (rootElement != null && rootView != null) {
            // Get Screen Dimensions
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            // Get prototype dimensions
            int protoWidth = (int) Math.ceil(rootElement.getDeclaredWidth(0).floatValue());
            int protoHeight = (int) Math.ceil(rootElement.getDeclaredHeight(0).floatValue());

            // Get dimensions required to accommodate animations
            List<ProtostyleElement> layerList =
                    ElementUtil.getDescendantsOfType(rootElement, LayerElement.class);

            // Largest layer size, in pixels, that any layer expression evaluates to, capped at
            // LayerElement.MAX_DIMENSION; non-numeric results are skipped.
            int animatedWidth = 0;
            int animatedHeight = 0;

            PXScriptManager scriptManager = PXScriptManager.getInstance();
            PXExpressionValue value;
            for (ProtostyleElement layerElement : layerList) {
                // layer width
                value = scriptManager
                        .evaluate(((LayerElement) layerElement).getWidthExpression());
                if (value != null
                        && value.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
                    int pxValue = (int) PXUtil.dpToPx((float) value.getDoubleValue());
                    animatedWidth = Math.max(animatedWidth, pxValue);
                    // Capping after each max keeps the running value within the limit even when a
                    // single layer exceeds it.
                    animatedWidth = Math.min(animatedWidth, LayerElement.MAX_DIMENSION);
                }

                // layer height
                value = scriptManager.evaluate(((LayerElement) layerElement)
                        .getHeightExpression());
                if (value != null
                        && value.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
                    int pxValue = (int) PXUtil.dpToPx((float) value.getDoubleValue());
                    animatedHeight = Math.max(animatedHeight, pxValue);
                    animatedHeight = Math.min(animatedHeight, LayerElement.MAX_DIMENSION);
                }
            }

            // The layout is made large enough for layers that animate beyond the declared size,
            // while the clip rect keeps drawing to the declared area.
            rootLayout.getLayoutParams().width = Math.max(animatedWidth, protoWidth);
            rootLayout.getLayoutParams().height = Math.max(animatedHeight, protoHeight);
            rootLayout.setClipBounds(new Rect(0, 0, protoWidth, protoHeight));

            // Set parent layout dimensions
            int page_width = rootLayout.getLayoutParams().width;
            int page_height = rootLayout.getLayoutParams().height;

            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
            // When the screen is wider than the prototype, the parent gets the extra screen width
            // on top of the page width; e.g. screen 400, prototype 360, page 500 gives 540.
            // Otherwise it is just the page width.
            if (screenWidth > protoWidth) {
                parentLayoutParams.width = (screenWidth + page_width) - protoWidth;
            }
            else {
                parentLayoutParams.width = page_width;
            }
            if (screenHeight > protoHeight) {
                parentLayoutParams.height = (screenHeight + page_height) - protoHeight;
            }
            else {
                parentLayoutParams.height = page_height;
            }
            // Lets the scaled and translated root draw outside the parent's own bounds.
            parent.setClipChildren(false);

            // Scaling happens when either dimension differs, whether the prototype is larger or
            // smaller than the screen.
            if (screenWidth != protoWidth || screenHeight != protoHeight) {
                // Compute scale
                float scale = Math.min((float) screenWidth / (float) protoWidth,
                        (float) screenHeight / (float) protoHeight);

                // Apply scale
                rootLayout.setPivotX(0f);
                rootLayout.setPivotY(0f);
                rootLayout.setScaleX(scale);
                rootLayout.setScaleY(scale);

                // Apply translation, if necessary
                float scaledWidth = protoWidth * scale;
                float scaledHeight = protoHeight * scale;
                // Centers along any axis left short after scaling; with the example above, width
                // 180 gives x = 70, while height 320 fills the screen and y stays 0.
                if (scaledWidth < screenWidth) {
                    rootLayout.setX((screenWidth - scaledWidth) / 2f);
                }
                if (scaledHeight < screenHeight) {
                    rootLayout.setY((screenHeight - scaledHeight) / 2f);
                }
            }

            parent.invalidate();

            // create the animation
            AnimationManager.getInstance().connectAnimations(rootElement);
        }
    }

    /**
     * Walks the same child tree that load walks, decoding each element's image asset and storing
     * it under that element's id; elements without an asset add nothing.
     */
    private void loadImages(DataMap dataMap) {
        Bitmap bitmap = loadBitmapFromAsset(dataMap.getAsset(LayerElement.LayerProperty.IMAGE
                .getPropertyName()));
        if (bitmap != null) {
            images.put(dataMap.getString(LayerElement.LayerProperty.ID.getPropertyName()), bitmap);
        }

        List<DataMap> children = dataMap.getDataMapArrayList(DATA_CHILDREN);
        if (children != null) {
            for (DataMap childDataMap : children) {
                loadImages(childDataMap);
            }
        }
    }

    /**
     * Creates the element named by the TYPE string, recurses into its children depth-first, then
     * finishes it in postCreateElement; an unknown type returns null and its whole subtree is
     * skipped.
     */
    private ProtostyleElement load(View parentView, DataMap dataMap) {
        ProtostyleElement element = null;

        String elementName = dataMap.getString(BaseProtostyleElement.TYPE);
        if (ProtostyleRootElement.ELEMENT_NAME.equals(elementName)) {
            element = ProtostyleRootElement.loadData(parentView, dataMap);
        }
        else if (ScrollElement.ELEMENT_NAME.equals(elementName)) {
            element = ScrollElement.loadData(this, parentView, dataMap);
            // Scroll and layer elements replace parentView with their own view, so their
            // children's views are attached inside them; other element types pass their parent's
            // view down unchanged.
            parentView = ((ScrollElement) element).getView();
        }
        else if (LayerElement.ELEMENT_NAME.equals(elementName)) {
            element = LayerElement.loadData(this, parentView, dataMap);
            parentView = ((LayerElement) element).getView();
        }
        else if (OnElement.ELEMENT_NAME.equals(elementName)) {
            element = OnElement.loadData(dataMap);
        }
        else if (WhenElement.ELEMENT_NAME.equals(elementName)) {
            element = WhenElement.loadData(dataMap);
        }
        else if (OtherwiseElement.ELEMENT_NAME.equals(elementName)) {
            element = OtherwiseElement.loadData(dataMap);
        }
        else if (ChooseElement.ELEMENT_NAME.equals(elementName)) {
            element = ChooseElement.loadData(dataMap);
        }
        else if (TweenElement.ELEMENT_NAME.equals(elementName)) {
            element = TweenElement.loadData(dataMap);
        }
        else if (SetElement.ELEMENT_NAME.equals(elementName)) {
            element = SetElement.loadData(dataMap);
        }
        else if (AccelerationElement.ELEMENT_NAME.equals(elementName)) {
            element = AccelerationElement.loadData(dataMap);
        }
        else if (SpringElement.ELEMENT_NAME.equals(elementName)) {
            element = SpringElement.loadData(dataMap);
        }
        else if (ActionElement.ELEMENT_NAME.equals(elementName)) {
            element = ActionElement.loadData(dataMap);
        }
        else if (BlurFilterElement.ELEMENT_NAME.equals(elementName)) {
            element = BlurFilterElement.loadData(dataMap);
        }
        else if (PanGestureElement.ELEMENT_NAME.equals(elementName)) {
            element = PanGestureElement.loadData(this, dataMap);
        }
        else if (DragGestureElement.ELEMENT_NAME.equals(elementName)) {
            element = DragGestureElement.loadData(this, dataMap);
        }
        else if (LongPressGestureElement.ELEMENT_NAME.equals(elementName)) {
            element = LongPressGestureElement.loadData(this, dataMap);
        }
        else if (ResizeGestureElement.ELEMENT_NAME.equals(elementName)) {
            element = ResizeGestureElement.loadData(this, dataMap);
        }
        else if (RotateGestureElement.ELEMENT_NAME.equals(elementName)) {
            element = RotateGestureElement.loadData(this, dataMap);
        }
        else if (ScrollGestureElement.ELEMENT_NAME.equals(elementName)) {
            element = ScrollGestureElement.loadData(this, dataMap);
        }
        else if (TapGestureElement.ELEMENT_NAME.equals(elementName)) {
            element = TapGestureElement.loadData(this, dataMap);
        }

        // Children are added before postCreateElement runs, so a scroll element's content bounds
        // can be computed from its child layers.
        if (element != null) {
            // Add children Protostyle Elements
            List<DataMap> children = dataMap.getDataMapArrayList(DATA_CHILDREN);
            if (children != null) {
                ProtostyleElement childElement;
                for (DataMap childDataMap : children) {
                    childElement = load(parentView, childDataMap);
                    if (childElement != null) {
                        element.addChild(childElement);
                    }
                }
            }

            postCreateElement(element);
        }

        return element;
    }

    /**
     * Applies the bitmap stored for this element's id, as a background for scroll elements and as
     * image content for other layers.
     */
    private void loadBackgroundImage(LayerElement layerElement) {
        View layerView = layerElement.getView();

        if (layerElement instanceof ScrollElement) {
            Bitmap image = images.get(layerElement.getId());

            BitmapDrawable newDrawable = new BitmapDrawable(getResources(), image);

            // if img style is applied, it may have been applied with a ColorDrawable
            // Create LayerDrawable with fill color and image set drawable
            Drawable bgDrawable = layerView.getBackground();
            // Keeps an existing fill color underneath by stacking it with the image in a layer
            // drawable.
            if (bgDrawable instanceof ColorDrawable) {
                LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {
                        bgDrawable,
                        newDrawable });
                layerDrawable.setId(1, android.R.id.background);

                layerView.setBackground(layerDrawable);
            }
            else {
                layerView.setBackground(newDrawable);
            }
        }
        else {
            View backgroundImageView;

            // Set image view for ImageView and ImageButton
            if (layerView instanceof ProtostyleImageView) {
                backgroundImageView = ((ProtostyleImageView) layerView).getBackgroundImageView();
            }
            else {
                backgroundImageView = layerView;
            }

            if (backgroundImageView instanceof ImageView) {
                Bitmap image = images.get(layerElement.getId());
                if (image != null) {
                    ((ImageView) backgroundImageView).setImageBitmap(image);
                }
            }
        }
    }

    /**
     * Registers gestures and filters with the animation manager and, when they have an id, as
     * global script values so expressions can reach them by that id; layers get their images and
     * tweens their target bitmaps.
     */
    private void postCreateElement(ProtostyleElement element) {
        if (element instanceof GestureElement) {
            GestureElement gestureElement = (GestureElement) element;
            AnimationManager.getInstance().addGesture(gestureElement);

            String id = gestureElement.getId();
            if (id != null) {
                PXScriptManager.getInstance().setGlobalValue(
                        new PXObjectValueWrapper(gestureElement), id);
            }
        }
        else if (element instanceof FilterElement) {
            FilterElement filterElement = (FilterElement) element;
            AnimationManager.getInstance().addFilter(filterElement);

            String id = filterElement.getId();
            if (id != null) {
                PXScriptManager.getInstance().setGlobalValue(
                        new PXObjectValueWrapper(filterElement), id);
            }
        }
        else if (element instanceof ScrollElement) {
            ScrollElement scrollElement = (ScrollElement) element;
            loadBackgroundImage(scrollElement);

            // Starts from the scroll's own declared width and height at the origin, then grows to
            // include every child layer.
            Rect bounds =
                    new Rect(0, 0, (int) scrollElement.get(LayerElement.LayerProperty.WIDTH.getPropertyName())
                            .getDoubleValue(), (int) scrollElement.get(
                            LayerElement.LayerProperty.HEIGHT.getPropertyName()).getDoubleValue());
            computeContentBounds(scrollElement, bounds);

            PrototypeScrollView scrollView = (PrototypeScrollView) scrollElement.getView();
            // Bounds are kept in dp while unioning and converted to pixels only here.
            scrollView.setContentLayoutParams(PXUtil.dpToPx(bounds.left),
                    PXUtil.dpToPx(bounds.top), PXUtil.dpToPx(bounds.width()),
                    PXUtil.dpToPx(bounds.height()));
        }
        else if (element instanceof LayerElement) {
            loadBackgroundImage((LayerElement) element);
        }
        else if (element instanceof TweenElement) {
            Transform transform = ((TweenElement) element).getTransform();
            if (transform instanceof ImageTransform) {
                // For an image transform the target expression is used as the key into the images
                // map.
                Bitmap image = images.get(transform.getToExpression());
                if (image != null) {
                    ((ImageTransform) transform).setRealToValue(image);
                }
            }
        }
    }

    /**
     * Blocking read of one asset into a bitmap, so it must stay off the UI thread; returns null
     * for a missing asset, a failed connect within TIMEOUT_MS, or a missing stream.
     */
    private Bitmap loadBitmapFromAsset(Asset asset) {
        if (asset == null) {
            return null;
        }
        ConnectionResult result =
                mGoogleApiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        InputStream assetInputStream =
                Wearable.DataApi.getFdForAsset(mGoogleApiClient, asset)
                        .await()
                        .getInputStream();

        if (assetInputStream == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            return BitmapFactory.decodeStream(assetInputStream, null, options);
        } finally {
            // Closing the stream closes the asset's file descriptor too
            IOUtil.quietClose(assetInputStream);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Triple Tap Support
    // /////////////////////////////////////////////////////////////////////////

    private boolean processTripleTapEvent(MotionEvent event) {
        // Only ACTION_DOWN counts; the first down starts the timer, whose finish resets the count,
        // so three downs inside TAP_MAX_DELAY of the first toggle the overlay.
        boolean isHandled = false;

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Start timer on first tap
            if (tapCount == 0) {
                tapCounter.start();
            }

            // Tap detected
            tapCount++;

            // Triple tap detected
            if (tapCount == 3) {
                // Reset at once so a fourth tap starts a new count instead of toggling again.
                tapCount = 0;

                // Show overlay view if it's not already showing.
                // Otherwise, close it.
                if (overlayView == null) {
                    showOverlayView();
                }
                else {
                    disposeOverlayView();
                }

                isHandled = true;
            }
        }

        return isHandled;
    }

    /**
     * Inflates the overlay into the root layout's parent, sized to the full display and placed
     * above the prototype; nothing is shown if the root layout has no parent.
     */
    private void showOverlayView() {
        ViewGroup screenView = getScreenView();
        if (screenView != null) {
            // Inflating against the parent without attaching gives the view layout params of that
            // parent, which are then resized.
            overlayView =
                    LayoutInflater.from(this).inflate(R.layout.overlay_actions, screenView, false);

            // resize view to occupy the full screen space
            ViewGroup.LayoutParams layoutParams = overlayView.getLayoutParams();

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            layoutParams.width = dm.widthPixels;
            layoutParams.height = dm.heightPixels;

            // add click handlers
            View back = overlayView.findViewById(R.id.back_overlay);
            back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The overlay is removed first, so the following back press goes to the
                    // activity rather than closing the overlay again.
                    disposeOverlayView();
                    onBackPressed();
                }
            });
            View restart = overlayView.findViewById(R.id.restart_overlay);
            restart.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Restart rebuilds the prototype from the data item currently stored in the
                    // data layer.
                    disposeOverlayView();
                    loadCurrentPrototype();
                }
            });

            // show
            screenView.addView(overlayView);
            screenView.requestLayout();
        }
    }

    /**
     * Hides and removes the overlay and clears the field, so the next triple tap shows a fresh
     * one.
     */
    private void disposeOverlayView() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);

            ViewGroup screenView = getScreenView();
            if (screenView != null) {
                screenView.removeView(overlayView);
                screenView.requestLayout();
            }

            overlayView = null;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Scroll helpers
    // /////////////////////////////////////////////////////////////////////////

    private static void computeContentBounds(ScrollElement scroll, Rect bounds) {
        // Unions the bounds of every child layer, in dp, into the given rect; e.g. a 100x200
        // scroll with a child at y 150 of height 300 grows to 100x450.
        List<ProtostyleElement> layerList = scroll.getChildren();
        for (ProtostyleElement element : layerList) {
            if (element instanceof LayerElement) {
                LayerElement layer = (LayerElement) element;
                PXExpressionValue boundsValue = layer.get("bounds");

                // rect in dp
                int x = (int) boundsValue.getValue("x").getDoubleValue();
                int y = (int) boundsValue.getValue("y").getDoubleValue();
                int width = (int) boundsValue.getValue("width").getDoubleValue();
                int height = (int) boundsValue.getValue("height").getDoubleValue();

                bounds.union(x,
                             y,
                             x + width,
                             y + height);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Cleanup
    // /////////////////////////////////////////////////////////////////////////

    private ViewGroup getScreenView() {
        // Null when no root layout exists yet; otherwise the view that hosts the root layout and
        // the overlay.
        return (rootLayout != null ? ((ViewGroup) rootLayout.getParent()) : null);
    }

    /**
     * Detaches background drawables and image bitmaps throughout a view tree, then removes child
     * views so the old prototype can be released before a new one is built.
     */
    private static void clearAllViews(View view) {
        if (view.getBackground() != null) {
            // Drops the drawable's callback so it no longer refers back to the view being cleared.
            view.getBackground().setCallback(null);
            view.setBackground(null);
        }

        View backgroundImageView;

        // Set image view for ImageView and ImageButton
        if (view instanceof ProtostyleImageView) {
            backgroundImageView = ((ProtostyleImageView) view).getBackgroundImageView();
        }
        else {
            backgroundImageView = view;
        }

        // Views that hold an image are not recursed into; only other view groups have their
        // children cleared and removed.
        if (backgroundImageView instanceof ImageView) {
            ((ImageView) backgroundImageView).setImageBitmap(null);
        }
        else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                clearAllViews(viewGroup.getChildAt(i));
            }
            viewGroup.removeAllViews();
        }
    }
}
