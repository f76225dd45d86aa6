/*
 * Builds an Android view for a "layer" element and keeps it in step with the expression and
 * animation engines. Attributes come either from an XML node (create, collectProperties) or from a
 * Wearable DataMap (loadData, loadAttributes), and both paths end in the same constructor. The
 * constructor creates the view, applies layout, adds the view to its parent and applies
 * attributes, then registers the element and sets scale, pivot, rotation and any back layer, in
 * that order. After that, scripts read live view state through get, setBackLayer pairs a front
 * layer with a hidden back layer, and saveData writes the construction attributes and background
 * bitmap back into a DataMap.
 */
package com.ixletec.protostyle.element;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.ixletec.freestyle.expression.machine.value.PXRGBColorValue;
import com.ixletec.protostyle.LayoutProcessor;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.R;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.builtin.layer.PXBringToFrontMethod;
import com.ixletec.protostyle.expression.machine.builtin.layer.PXSendToBackMethod;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue.PXExpressionValueType;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;
import com.ixletec.protostyle.expression.machine.value.PXObjectValueWrapper;
import com.ixletec.protostyle.expression.machine.value.PXPropertiesHolder;
import com.ixletec.protostyle.expression.machine.value.PXStringValue;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.BitmapUtil;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.util.ViewUtil;
import com.ixletec.protostyle.view.ImageFillMode;
import com.ixletec.protostyle.view.LayerGroup;
import com.ixletec.protostyle.view.PXImageView;
import com.ixletec.protostyle.view.ProtostyleImageView;
import com.ixletec.protostyle.view.ProtostyleViewParent;
import com.ixletec.protostyle.view.ViewPropertyHandler;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Holds a weak reference to its view, so every view access checks for null; the construction
 * attributes are copied into initialAttributes and are what saveData serializes.
 */
public class LayerElement extends BaseProtostyleElement implements
		PXPropertiesHolder {

	/**
	 * Element name returned by getElementName.
	 */
	public static String ELEMENT_NAME = "layer";
	/**
	 * Clipping values: isClippingChildren treats only CLIP_BOUNDS as "clip", and get reports one
	 * of these two strings.
	 */
	public static String CLIP_NONE = "none";
	public static String CLIP_BOUNDS = "bounds";
	/**
	 * DataMap key that saveData writes and loadData reads to decide between a LayerGroup and a
	 * PXImageView.
	 */
	public static String HAS_CHILDREN = "hasChildren";
	public static int MAX_DIMENSION = 16384;

	private static String TAG = LayerElement.class.getSimpleName();

	/**
	 * get returns these same two method objects for every layer instead of creating one per call.
	 */
	private static final PXSendToBackMethod sendToBackMethod = new PXSendToBackMethod();
	private static final PXBringToFrontMethod bringToFrontMethod = new PXBringToFrontMethod();

	/**
	 * Factor between the depth (converted to px) and the view's camera
	 * distance.
	 */
	private static final float DEPTH_MULTIPLIER = 4.2f;

	/**
	 * A node counts as having children when it is an element with any child nodes, so whitespace
	 * text inside <layer> is enough to get a LayerGroup instead of an image view.
	 */
	public static LayerElement create(Context context, View parent, Node node,
			ProtostyleElement protostyleParent) {
		// instantiate our layer element object
		boolean hasChildren = node.hasChildNodes() && (node.getNodeType() == Node.ELEMENT_NODE);
		// Only the recognized layer attributes are passed on; see collectProperties.
		return new LayerElement(context, parent, hasChildren,
				collectProperties(node.getAttributes()));
	}

	/**
	 * Keeps only attributes whose names match a LayerProperty name; unknown attributes are ignored
	 * and empty values are dropped, and a null attribute map gives an empty result.
	 */
	public static Map<String, String> collectProperties(NamedNodeMap attributes) {
		Map<String, String> attr = new HashMap<String, String>();

		if (attributes != null) {
			for (LayerProperty prop : EnumSet.allOf(LayerProperty.class)) {
				String attrValue = DOMUtil.getAttributeValue(attributes,
						prop.getPropertyName());
				if (!StringUtil.isEmpty(attrValue)) {
					attr.put(prop.getPropertyName(), attrValue);
				}

			}

		}
		return attr;
	}

	/**
	 * Weak, so this element does not keep its view alive; callers must expect get() on it to
	 * return null once the view is gone.
	 */
	protected WeakReference<View> viewRef;

	/**
	 * Key under which the element is registered with AnimationManager and as a script global; when
	 * null, neither registration happens.
	 */
	private String layerId;
	private String widthExpr;
	private String heightExpr;
	private String filterId;
	/**
	 * Raw clipping attribute; an empty value falls back to getDefaultClipping in
	 * isClippingChildren.
	 */
	private String clipping;

	/**
	 * Partner of a front/back pair. setBackLayer links both sides to each other, and only the back
	 * side has isBackSide set.
	 */
	private LayerElement oppositeLayer;
	private String oppositeLayerId;
	private boolean isBackSide;

	/**
	 * Copy of the construction attributes, read by the delayed layout listener and by saveData, so
	 * later changes to the view are not what gets saved.
	 */
	protected Map<String, String> initialAttributes;

	/**
	 * Construction order matters: the view must exist and be attached before applyLayerAttributes
	 * runs, because that method reads the view's parent, and the back layer is set last so it
	 * copies the final pose.
	 */
	public LayerElement(Context context, final View parent,
			boolean hasChildren, Map<String, String> attributes) {

		// remember incoming attributes
		initialAttributes = new HashMap<String, String>(attributes);

		// save off id
		this.layerId = attributes.get(LayerProperty.ID.getPropertyName());
		this.widthExpr = attributes.get(LayerProperty.WIDTH.getPropertyName());
		this.heightExpr = attributes.get(LayerProperty.HEIGHT.getPropertyName());
		this.filterId = attributes.get(LayerProperty.FILTER.getPropertyName());
		this.clipping = attributes.get(LayerProperty.CLIPPING.getPropertyName());

		// Any exception is logged and swallowed, so the element can end up partly set up, with
		// viewRef still null if createView itself threw.
		try {
			// create view
			final View view = createView(context, hasChildren, attributes);
			this.viewRef = new WeakReference<View>(view);

			// apply layout and other view attributes
			if (parent instanceof ViewGroup) {

				// Delayed path: layout params and attachment wait until the parent LayerGroup
				// reports its first layout.
				if (shouldDelayLayout(view)) {

					// TODO: look into a better way to tie in
					LayerGroup frameLayout = (LayerGroup) parent;
					frameLayout
							.addOnLayoutListener(new LayerGroup.OnLayerFrameLayoutListener() {
								// The listener removes itself first, so this block runs once even
								// if the group is laid out again.
								@Override
								public void onLayerFrameLayout(LayerGroup frame) {
									// remove delayed listener
									frame.removeOnLayoutListener(this);

									// Reads the stored copy of the attributes; the listener fires
									// after the constructor has returned.
									LayoutProcessor.applyLayoutParams(view, initialAttributes);

									// add view
									frame.addViewInLayout(view);
									// Attributes are applied after the view is added, so
									// applyLayerAttributes can see the parent when it turns off
									// the parent's clipping.
									applyLayerAttributes(view, initialAttributes);
								}
							});
				} else {

					// apply attributes
					LayoutProcessor.applyLayoutParams(view, attributes);

					// now add view
					((ViewGroup) parent).addView(view);
					// Same order as the delayed path: layout params, then addView, then
					// attributes.
					applyLayerAttributes(view, attributes);
				}
			} else {
				// No ViewGroup parent: attributes go onto a view with no parent, so the
				// parent-clipping step in applyLayerAttributes does nothing.
				applyLayerAttributes(view, attributes);
			}

			// add animation data
			if (layerId != null) {
				// send both layer and view to smart layer
				AnimationManager.getInstance().addLayer(layerId, this, view);

				// Exposes this element to scripts under its id; script property reads on it end up
				// in get below.
				PXScriptManager.getInstance().setGlobalValue(
						new PXObjectValueWrapper(this), layerId);
			}
			// SCALE sets both axes; SCALE_X and SCALE_Y are applied afterwards and override one
			// axis each, so scale=2 with scaleX=3 gives scaleX 3 and scaleY 2.
			if (attributes.containsKey(LayerProperty.SCALE.getPropertyName())) {
				float scaleVal = Float.parseFloat(attributes.get(LayerProperty.SCALE.getPropertyName()));
				view.setScaleX(scaleVal);
				view.setScaleY(scaleVal);
			}
			if (attributes.containsKey(LayerProperty.SCALE_X.getPropertyName())) {
				float scaleVal = Float.parseFloat(attributes.get(LayerProperty.SCALE_X.getPropertyName()));
				view.setScaleX(scaleVal);
			}
			if (attributes.containsKey(LayerProperty.SCALE_Y.getPropertyName())) {
				float scaleVal = Float.parseFloat(attributes.get(LayerProperty.SCALE_Y.getPropertyName()));
				view.setScaleY(scaleVal);
			}
			if (attributes.containsKey(LayerProperty.ANCHOR_X.getPropertyName())) {
				// The anchor is an expression giving a fraction of the width: 0.25 on a 200 px
				// wide view puts the pivot at 50 px. A non-double result leaves the pivot as it
				// was.
				PXExpressionValue value = PXScriptManager.getInstance().evaluate(attributes.get(LayerProperty.ANCHOR_X.getPropertyName()));
				if (value != null && value.getValueType() == PXExpressionValueType.DOUBLE) {
					view.setPivotX((float)(value.getDoubleValue() * ViewUtil.getWidth(view)));
				}
			} else {
				// With no anchor the pivot is the horizontal centre, e.g. 100 px on a 200 px view.
				view.setPivotX((float)(0.5 * ViewUtil.getWidth(view)));
			}
			if (attributes.containsKey(LayerProperty.ANCHOR_Y.getPropertyName())) {
				PXExpressionValue value = PXScriptManager.getInstance().evaluate(attributes.get(LayerProperty.ANCHOR_Y.getPropertyName()));
				if (value != null && value.getValueType() == PXExpressionValueType.DOUBLE) {
					view.setPivotY((float)(value.getDoubleValue() * ViewUtil.getHeight(view)));
				}
			} else {
				// The default vertical pivot is likewise the centre.
				view.setPivotY((float)(0.5 * ViewUtil.getHeight(view)));
			}
			// Rotation values are plain floats, not expressions; a non-numeric value throws and
			// lands in the catch below.
			if (attributes.containsKey(LayerProperty.ROTATION.getPropertyName())) {
				view.setRotation(Float.parseFloat(attributes.get(LayerProperty.ROTATION.getPropertyName())));
			}
			if (attributes.containsKey(LayerProperty.ROTATION_X.getPropertyName())) {
				view.setRotationX(Float.parseFloat(attributes.get(LayerProperty.ROTATION_X.getPropertyName())));
			}
			if (attributes.containsKey(LayerProperty.ROTATION_Y.getPropertyName())) {
				view.setRotationY(Float.parseFloat(attributes.get(LayerProperty.ROTATION_Y.getPropertyName())));
			}
			// Checked after ROTATION, so when both are present rotationZ is the one that stays on
			// the view.
			if (attributes.containsKey(LayerProperty.ROTATION_Z.getPropertyName())) {
				view.setRotation(Float.parseFloat(attributes.get(LayerProperty.ROTATION_Z.getPropertyName())));
			}

			// Done last, because setBackLayer copies this view's rotation, scale, pivot and
			// position onto the back layer.
			if (attributes.containsKey(LayerProperty.BACK_LAYER.getPropertyName())) {
				setBackLayer(attributes.get(LayerProperty.BACK_LAYER.getPropertyName()));
			}
		} catch (Exception e) {
			// give user some notification?
			ProtostyleLog.e(TAG, e, "Error creating a view");
		}
	}

	/**
	 * Chooses a LayerGroup for layers with children and a PXImageView otherwise; subclasses may
	 * override this to supply another view type.
	 */
	protected View createView(Context context, boolean hasChildren,
			Map<String, String> attributes) {
		View view = null;

		if (hasChildren) {
			view = new LayerGroup(context);
		} else {
			view = new PXImageView(context);
		}
		return view;
	}

	@SuppressLint("NewApi")
	protected void applyLayerAttributes(View view, Map<String, String> params) {

		// Basic attributes (id, color, image, opacity, depth) first, then the clipping that only
		// applies to view groups.
		applyBasicLayerAttributes(view, params);

		if (view instanceof ViewGroup) {
			boolean clip = isClippingChildren();
			if (clip) {
				// Clip bounds are the view's size at this moment, starting at 0,0, and are set
				// only on views implementing ProtostyleViewParent.
				Rect bounds = new Rect(0, 0, ViewUtil.getWidth(view), ViewUtil.getHeight(view));
				if (view instanceof ProtostyleViewParent) {
					((ProtostyleViewParent) view).setClipBounds(bounds);
				}
			}

			// when not clipping, let the parent draw children outside their bounds
			ViewParent parent = view.getParent();

			// A non-clipping group turns off child clipping on its own parent so its content can
			// draw past the group's bounds; nothing here turns it back on.
			if (!clip && (parent instanceof ViewGroup)) {
				((ViewGroup) parent).setClipChildren(false);
			}
		}
	}

	/**
	 * Static so it can be applied to a view without a LayerElement instance; each attribute is
	 * applied only when its key is present.
	 */
	protected static void applyBasicLayerAttributes(View view, Map<String, String> params) {

		// apply id
		if (params.containsKey(LayerProperty.ID.getPropertyName())) {
			ViewUtil.setStyleId(view, params.get(LayerProperty.ID.getPropertyName()));
		}

		// handle color
		if (params.containsKey(LayerProperty.COLOR.getPropertyName())) {
			// Color is an expression whose numeric result is cast to an int color.
			PXExpressionValue value = PXScriptManager.getInstance()
					.evaluate(params.get(LayerProperty.COLOR.getPropertyName()));
			view.setBackgroundColor((int) value.getDoubleValue());
		}

		// setup background image view, if we have a protostyle image view
		View bgView = view;
		// For a ProtostyleImageView, background settings and the image go to its inner background
		// image view, while color, opacity, depth and tags stay on the outer view.
		if (view instanceof ProtostyleImageView) {
			bgView = ((ProtostyleImageView) view).getBackgroundImageView();
		}

		// read extra parameters
		if (bgView instanceof PXImageView) {
			PXImageView imageView = (PXImageView) bgView;

			if (params.containsKey(LayerProperty.FILL_MODE.getPropertyName())) {
				String key = params.get(LayerProperty.FILL_MODE.getPropertyName());
				// Fill mode is looked up by its attribute string.
				ImageFillMode mode = ImageFillMode.getMode(key);
				imageView.setFillMode(mode);
			}
			if (params.containsKey(LayerProperty.BACKGROUND_ALIGN_X.getPropertyName())) {
				PXExpressionValue value = PXScriptManager.getInstance()
						.evaluate(params.get(LayerProperty.BACKGROUND_ALIGN_X.getPropertyName()));
				// Alignment is applied only when the expression yields a double; other results are
				// ignored.
				if (value != null && value.getValueType() == PXExpressionValueType.DOUBLE) {
					imageView.setBackgroundAlignX((float) value.getDoubleValue());
				}
			}
			if (params.containsKey(LayerProperty.BACKGROUND_ALIGN_Y.getPropertyName())) {
				PXExpressionValue value = PXScriptManager.getInstance()
						.evaluate(params.get(LayerProperty.BACKGROUND_ALIGN_Y.getPropertyName()));
				if (value != null && value.getValueType() == PXExpressionValueType.DOUBLE) {
					imageView.setBackgroundAlignY((float) value.getDoubleValue());
				}
			}
		}

		// handle images
		if (params.containsKey(LayerProperty.IMAGE.getPropertyName())) {

			// The image attribute is first evaluated as an expression; a string result is wrapped
			// as url('...') unless it already starts with "url(", so bg.png becomes url('bg.png').
			// Any other result leaves the raw attribute text.
			String imageId = params.get(LayerProperty.IMAGE.getPropertyName());
			PXExpressionValue value = PXScriptManager.getInstance().evaluate(imageId);
			if (value != null && value.getValueType() == PXExpressionValueType.STRING) {
				imageId = value.getStringValue();
				if (!imageId.startsWith("url(")) {
					imageId = String.format("url('%s')", imageId);
				}
			}

			// The resulting id is passed through the current session's URL mapping before it is
			// stored and loaded.
			if (imageId != null) {
				// map the image url through the current session
				imageId = SessionManager.getSession().mapUrl(imageId);
			}

			// save image id
			view.setTag(R.id.image_tag, imageId);

			// calculate the target rectangle
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			// Positive layout sizes are explicit pixel sizes; MATCH_PARENT and WRAP_CONTENT are
			// negative, so they fall back to the view's current size below.
			int targetWidth = layoutParams.width;
			int targetHeight = layoutParams.height;
			// An empty rectangle means no downsampling target; it also makes the cache key use 0
			// by 0.
			Rect targetRect = new Rect(0, 0, 0, 0);

			// limit the "scale to fit" images to the view's bounds
			if (Protostyle.getInstance().isDownsamplingEnabled() &&
					bgView instanceof ImageView &&
					((ImageView) bgView).getScaleType() == ScaleType.FIT_XY) {
				// The target size is filled in only when downsampling is on and the image view
				// stretches with FIT_XY, so the bitmap can be fitted to the view.
				targetRect.right = targetWidth > 0 ? targetWidth : ViewUtil.getWidth(view);
				targetRect.bottom = targetHeight > 0 ? targetHeight : ViewUtil.getHeight(view);
			}

			// set the layer's image cache key
			String cacheKey = BitmapUtil.createCacheKey(imageId,
					targetRect.width(), targetRect.height());
			// Stored on the view for getCacheKey, which saveData compares to decide whether an
			// earlier image asset can be reused.
			view.setTag(R.id.cache_key_tag, cacheKey);

			// set the bitmap
			BitmapUtil.setBackground(imageId, targetRect, bgView,
					params.get(LayerProperty.FILTER.getPropertyName()));
		}

		// opacity?
		if (params.containsKey(LayerProperty.OPACITY.getPropertyName())) {
			// Opacity is a plain float, not an expression.
			float alphaVal = Float.parseFloat(params.get(LayerProperty.OPACITY.getPropertyName()));
			view.setAlpha(alphaVal);
		}

		// 3d depth of view
		if (params.containsKey(LayerProperty.DEPTH.getPropertyName())) {
			// Depth is an expression in dp; the camera distance is the depth in px times
			// DEPTH_MULTIPLIER, so a depth that converts to 200 px gives a camera distance of 840.
			PXExpressionValue value = PXScriptManager.getInstance().evaluate(params.get(LayerProperty.DEPTH.getPropertyName()));
			if (value != null && value.getValueType() == PXExpressionValueType.DOUBLE) {
				view.setCameraDistance(PXUtil.dpToPx(((float) value.getDoubleValue())) * DEPTH_MULTIPLIER);
			}
		} else {
			// check if we have a global depth declared for the screen
			PXObjectValue screenValues = (PXObjectValue) PXScriptManager.getInstance().getGlobalForName(ProtostyleRootElement.SCREEN_ID);
			// Without a depth of its own, the layer uses a depth value from the screen's global
			// object, if one exists and is a double.
			if (screenValues != null) {
				PXExpressionValue depth = screenValues.getValue(LayerProperty.DEPTH.getPropertyName());
				if (depth != null && depth.getValueType() == PXExpressionValueType.DOUBLE) {
					view.setCameraDistance(PXUtil.dpToPx(((float) depth.getDoubleValue())) * DEPTH_MULTIPLIER);
				}
			}
		}
	}

	//
	// ProtostyleElement methods
	//

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getCacheKey() {
		View view = getView();
		// Returns the key stored when the image was set, which is null if the layer has no image;
		// super is used only when the view is gone.
		return view != null ? (String) view.getTag(R.id.cache_key_tag) : super.getCacheKey();
	}

	public String getId() {
		return layerId;
	}

	public String getWidthExpression() {
		// The raw width attribute as written, not evaluated.
		return widthExpr;
	}

	public String getHeightExpression() {
		return heightExpr;
	}

	public String getFilterName() {
		return this.filterId;
	}

	// PXPropertiesHolder

	@Override
	public PXExpressionValue get(String property) {

		// All reads need the live view; once it has been collected, every property reads as null.
		PXExpressionValue result = null;
		View v = viewRef.get();
		if (v == null) {
			return result;
		}

		// check for gestures
		GestureElement.GestureType gestureType = GestureElement.GestureType.fromElementName(property);
		if (gestureType != null) {
			GestureElement gesture = AnimationManager.getInstance().getGesture(gestureType, this.layerId);
			// Gestures are looked up by this layer's id, so a layer without an id passes null as
			// the key.
			return (gesture == null) ? null : new PXObjectValueWrapper(gesture);
		}

		// handle layer properties
		LayerProperty prop = LayerProperty.getProperty(property);
		// Unknown property names fall through and return null.
		if (prop != null) {
			switch (prop) {
			case X:
			case LEFT:
				// Positions come from getX/getY, which include translation, converted to dp.
				result = new PXDoubleValue(PXUtil.pxToDp(v.getX()));
				break;

			case Y:
			case TOP:
				result = new PXDoubleValue(PXUtil.pxToDp(v.getY()));
				break;

			case WIDTH:
				result = new PXDoubleValue(PXUtil.pxToDp(ViewUtil.getWidth(v)));
				break;

			case HEIGHT:
				result = new PXDoubleValue(PXUtil.pxToDp(ViewUtil.getHeight(v)));
				break;

			case CX:
				// The centre is taken from the untransformed box: x plus half the width, in dp.
				result = new PXDoubleValue(getCx(v));
				break;

			case CY:
				result = new PXDoubleValue(getCy(v));
				break;

			// Returns an object with x and y holding the same values as cx and cy.
			case CENTER:
				PXObjectValue centerValue = new PXObjectValue();
				centerValue.setDoubleValue(getCx(v), LayerProperty.X.getPropertyName());
				centerValue.setDoubleValue(getCy(v), LayerProperty.Y.getPropertyName());
				result = centerValue;
				break;

			case RIGHT:
				// Right and bottom are the position plus the size, still ignoring rotation and
				// scale.
				result = new PXDoubleValue(PXUtil.pxToDp(v.getX() + ViewUtil.getWidth(v)));
				break;

			case BOTTOM:
				result = new PXDoubleValue(PXUtil.pxToDp(v.getY() + ViewUtil.getHeight(v)));
				break;

			case BOUNDS:
				// Maps the view's own rectangle through its transform matrix and takes the
				// enclosing box; a 100 by 50 view rotated 90 degrees about its centre reports
				// width 50 and height 100.
				Matrix m = v.getMatrix();
				int width = ViewUtil.getWidth(v);
				int height = ViewUtil.getHeight(v);

				RectF rect = new RectF(0.0f, 0.0f, width, height);
				m.mapRect(rect);

				PXObjectValue boundsValue = new PXObjectValue();
				boundsValue.setDoubleValue(PXUtil.pxToDp(rect.left), LayerProperty.X.getPropertyName());
				boundsValue.setDoubleValue(PXUtil.pxToDp(rect.top), LayerProperty.Y.getPropertyName());
				boundsValue.setDoubleValue(PXUtil.pxToDp(rect.width()), LayerProperty.WIDTH.getPropertyName());
				boundsValue.setDoubleValue(PXUtil.pxToDp(rect.height()), LayerProperty.HEIGHT.getPropertyName());
				boundsValue.setDoubleValue(PXUtil.pxToDp(rect.centerX()), LayerProperty.CX.getPropertyName());
				boundsValue.setDoubleValue(PXUtil.pxToDp(rect.centerY()), LayerProperty.CY.getPropertyName());

				result = boundsValue;
				break;

			case ROTATION:
			case ROTATION_Z:
				result = new PXDoubleValue(v.getRotation());
				break;

			case ROTATION_X:
				result = new PXDoubleValue(v.getRotationX());
				break;

			case ROTATION_Y:
				result = new PXDoubleValue(v.getRotationY());
				break;

			case SCALE:
			case SCALE_Z:
				// The combined scale is the mean of the two axes: scaleX 1 and scaleY 3 read as 2.
				result = new PXDoubleValue((v.getScaleX() + v.getScaleY()) / 2);
				break;

			case SCALE_X:
				result = new PXDoubleValue(v.getScaleX());
				break;

			case SCALE_Y:
				result = new PXDoubleValue(v.getScaleY());
				break;

			case OPACITY:
				result = new PXDoubleValue(v.getAlpha());
				break;

			case COLOR:
				// Color is 0 unless the background, or the first layer of a LayerDrawable
				// background, is a ColorDrawable or PaintDrawable.
				int color = 0;
				Drawable background = v.getBackground();
				if (background instanceof LayerDrawable) {
					background = ((LayerDrawable) background).getDrawable(0);
				}

				if (background instanceof ColorDrawable) {
					color = ((ColorDrawable) background).getColor();
				} else if (background instanceof PaintDrawable) {
					color = ((PaintDrawable) background).getPaint().getColor();
				}

				result = new PXRGBColorValue(color);
				break;

			case ANCHOR_X:
				// Reverses the constructor's anchor: a pivot of 50 px on a 200 px wide view reads
				// as 0.25.
				result = new PXDoubleValue(v.getPivotX() / ViewUtil.getWidth(v));
				break;

			case ANCHOR_Y:
				result = new PXDoubleValue(v.getPivotY() / ViewUtil.getHeight(v));
				break;

			case SPEED:
				// Speed and velocities come from the view's property handler, not from the view
				// itself.
				result = new PXDoubleValue(ViewPropertyHandler.ofView(v).getSpeed());
				break;

			case VELOCITY_X:
				result = new PXDoubleValue(ViewPropertyHandler.ofView(v).getVelocityX());
				break;

			case VELOCITY_Y:
				result = new PXDoubleValue(ViewPropertyHandler.ofView(v).getVelocityY());
				break;

			case IMAGE:
				// Returns the image id stored on the tag, after the url() wrapping and session
				// mapping.
				result = new PXStringValue((String) v.getTag(R.id.image_tag));
				break;

			case FILL_MODE:
			case BACKGROUND_ALIGN_X:
			case BACKGROUND_ALIGN_Y:

				// Get background imageview if needed
				View bgView = v;
				if (v instanceof ProtostyleImageView) {
					bgView = ((ProtostyleImageView) v).getBackgroundImageView();
				}

				// Attempt to read values
				if (bgView instanceof PXImageView) {
					if (prop == LayerProperty.FILL_MODE) {
						result = new PXStringValue(((PXImageView) bgView).getFillMode().getName());
					} else if (prop == LayerProperty.BACKGROUND_ALIGN_X) {
						result = new PXDoubleValue(((PXImageView) bgView).getBackgroundAlignX());
					} else if (prop == LayerProperty.BACKGROUND_ALIGN_Y) {
						result = new PXDoubleValue(((PXImageView) bgView).getBackgroundAlignY());
					}
				}
				break;

			case SEND_TO_BACK:
				// Returns the method object itself, which the script engine can then call.
				result = sendToBackMethod;
				break;

			case BRING_TO_FRONT:
				result = bringToFrontMethod;
				break;

			case CLIPPING:
				// Reports the effective setting, so an empty clipping attribute reads as the
				// default.
				String clipVal = isClippingChildren() ? CLIP_BOUNDS : CLIP_NONE;
				result = new PXStringValue(clipVal);
				break;

			case DEPTH:
				// Reverses the depth mapping: camera distance divided by DEPTH_MULTIPLIER, then
				// converted from px to dp.
				result = new PXDoubleValue(PXUtil.pxToDp(v.getCameraDistance() / DEPTH_MULTIPLIER));
				break;

			default: {
				result = null;
				break;
			}
			}
		}

		return result;
	}

	// Render methods

	public View getView() {
		// Null when the constructor failed before creating the view, or once the view has been
		// collected.
		return viewRef != null ? viewRef.get() : null;
	}

	public String getOppositeLayerId() {
		return this.oppositeLayerId;
	}

	public boolean isBackSide() {
		return this.isBackSide;
	}

	/**
	 * Makes the layer named layerId the hidden back side of this layer. Any previous partner is
	 * unlinked and its pose is reconciled with this view first. A null or unknown id leaves the
	 * layer with no partner.
	 */
	public void setBackLayer(String layerId) {
		View v = getView();
		// Called on the back side, this swaps roles so this layer becomes the front, and the
		// current rotations are saved modulo 360 in view tags. It relies on oppositeLayer being
		// set whenever isBackSide is true.
		if (this.isBackSide) {
			// This is the back side - swap sides
			this.isBackSide = false;
			oppositeLayer.isBackSide = true;
			if (v != null) {
				v.setTag(R.id.rotation_x_tag, v.getRotationX() % 360);
				v.setTag(R.id.rotation_y_tag, v.getRotationY() % 360);
			}
		}

		// Asking again for the current partner stops here, after any side swap above.
		if (layerId != null && layerId.equals(this.oppositeLayerId)) {
			// Its the same value nothing to do
			return;
		}

		View ov;
		// Unlinks the old partner on both sides before a new one is looked up.
		if (this.oppositeLayer != null) {
			// Remove the old back layer reference
			this.oppositeLayer.oppositeLayer = null;
			this.oppositeLayer.oppositeLayerId = null;
			this.oppositeLayer.isBackSide = false;

			ov = this.oppositeLayer.getView();
			if (ov != null) {
				// If this view is missing or fully transparent, the old partner's pose is kept:
				// its rotations are reduced modulo 360 and copied here, and pivots are scaled so
				// both pivot points coincide. For example, ov with x 10, pivotX 50 and width 100
				// and v with width 200 gives v pivotX 100 and x -40, so both pivots sit at 60.
				if (v==null || v.getAlpha()<=0) {
					// New one is not visible so use the old one
					float rotationX = ov.getRotationX() % 360;
					float rotationY = ov.getRotationY() % 360;
					ov.setRotationX(rotationX);
					ov.setRotationY(rotationY);
					ov.setTag(R.id.rotation_x_tag, rotationX);
					ov.setTag(R.id.rotation_y_tag, rotationY);
					// Without a view of this layer, there is nothing to align with the old one.
					if (v != null) {
						v.setRotationX(rotationX);
						v.setRotationY(rotationY);
						v.setTag(R.id.rotation_x_tag, rotationX);
						v.setTag(R.id.rotation_y_tag, rotationY);
						v.setPivotX(ov.getPivotX() * ViewUtil.getWidth(v) / ViewUtil.getWidth(ov));
						v.setPivotY(ov.getPivotY() * ViewUtil.getHeight(v) / ViewUtil.getHeight(ov));
						v.setX(ov.getX() + ov.getPivotX() - v.getPivotX());
						v.setY(ov.getY() + ov.getPivotY() - v.getPivotY());
					}
				} else {
					// New one is visible so make sure the old one looks the same
					ov.setRotationX(v.getRotationX());
					ov.setRotationY(v.getRotationY());
					ov.setPivotX(v.getPivotX() / ViewUtil.getWidth(v) * ViewUtil.getWidth(ov));
					ov.setPivotY(v.getPivotY() * ViewUtil.getHeight(ov) / ViewUtil.getHeight(v));
					ov.setX(v.getX() + v.getPivotX() - ov.getPivotX());
					ov.setY(v.getY() + v.getPivotY() - ov.getPivotY());
				}
			}
		}

		// Partners are found by id through AnimationManager, so the back layer must already be
		// registered there.
		this.oppositeLayer = AnimationManager.getInstance().getLayerElement(layerId);
		if (this.oppositeLayer!=null) {
			this.oppositeLayerId = layerId;
			this.oppositeLayer.oppositeLayer = this;
			this.oppositeLayer.oppositeLayerId = this.layerId;
			this.oppositeLayer.isBackSide = true;

			ov = this.oppositeLayer.getView();
			if (ov != null) {
				// The back side starts fully transparent and is given the front's rotation and
				// scale.
				ov.setAlpha(0);
				View frontView = getView();
				if (frontView != null) {
					ov.setRotationX(frontView.getRotationX());
					ov.setRotationY(frontView.getRotationY());
					ov.setRotation(frontView.getRotation());
					ov.setScaleX(frontView.getScaleX());
					ov.setScaleY(frontView.getScaleY());

					// The pivot is scaled by the size ratio: a front pivot of 50 on width 100
					// becomes 100 on a 200 px back. The x and y are then set so both pivots fall
					// on the same point.
					ov.setPivotX(frontView.getPivotX() * ViewUtil.getWidth(ov) / ViewUtil.getWidth(frontView));
					ov.setPivotY(frontView.getPivotY() * ViewUtil.getHeight(ov) / ViewUtil.getHeight(frontView));
					ov.setX(frontView.getX() + frontView.getPivotX() - ov.getPivotX());
					ov.setY(frontView.getY() + frontView.getPivotY() - ov.getPivotY());
				}
			}
		}
	}

	@Override
	public void saveData(DataMap dataMap) {
		// Without an earlier DataMap there is nothing to reuse, so any background bitmap is
		// encoded afresh.
		saveData(dataMap, null);
	}

	/**
	 * Writes the construction attributes, not live view values, so animated changes are not saved.
	 * Numeric attributes must be plain numbers, because Float.parseFloat throws on expressions.
	 */
	public void saveData(DataMap dataMap, DataMap oldDataMap) {

		super.saveData(dataMap);

		// add layer attributes
		dataMap.putString(LayerProperty.ID.getPropertyName(), layerId);
		// Taken from the current children, not from the hasChildren flag given at construction.
		dataMap.putBoolean(HAS_CHILDREN, getChildren().size() > 0);

		// add the rest of the properties using the initial attributes.
		String value = initialAttributes.get(LayerProperty.X.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.X.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.Y.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.Y.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.WIDTH.getPropertyName());
		if (value != null) {
			// Width, height and depth are truncated to int: 12.7 becomes 12.
			dataMap.putInt(LayerProperty.WIDTH.getPropertyName(), (int) Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.HEIGHT.getPropertyName());
		if (value != null) {
			dataMap.putInt(LayerProperty.HEIGHT.getPropertyName(), (int) Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.COLOR.getPropertyName());
		if (value != null) {
			// Color is evaluated again as an expression and stored as its int value.
			dataMap.putInt(LayerProperty.COLOR.getPropertyName(), (int) PXScriptManager.getInstance().evaluate(value).getDoubleValue());
		}
		value = initialAttributes.get(LayerProperty.DEPTH.getPropertyName());
		if (value != null) {
			dataMap.putInt(LayerProperty.DEPTH.getPropertyName(), (int) Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.ANCHOR_X.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.ANCHOR_X.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.ANCHOR_Y.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.ANCHOR_Y.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.SCALE.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.SCALE.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.SCALE_X.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.SCALE_X.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.SCALE_Y.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.SCALE_Y.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.ROTATION.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.ROTATION.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.ROTATION_X.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.ROTATION_X.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.ROTATION_Y.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.ROTATION_Y.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.OPACITY.getPropertyName());
		if (value != null) {
			dataMap.putFloat(LayerProperty.OPACITY.getPropertyName(), Float.parseFloat(value));
		}
		value = initialAttributes.get(LayerProperty.CLIPPING.getPropertyName());
		if (value != null) {
			dataMap.putString(LayerProperty.CLIPPING.getPropertyName(), value);
		}
		// Only the front side writes the backLayer link, so after a reload the pair is linked
		// once, by the front.
		if (!isBackSide && this.oppositeLayerId != null) {
			// Only write the property if this is the front side has a back side
			dataMap.putString(LayerProperty.BACK_LAYER.getPropertyName(), this.oppositeLayerId);
		}

		Bitmap bitmap = getBackgroundImage();
		// Recycled bitmaps are skipped, since their pixels can no longer be read.
		if (bitmap != null && !bitmap.isRecycled()) {
			// pack bitmap in an Asset
			Asset asset = null;

			// check first if we have data passed in
			if (oldDataMap != null) {
				String currCacheKey = oldDataMap.getString("image_cache_key");
				// Reuses the earlier asset only when the old map's cache key matches this layer's
				// current key, which avoids encoding the same bitmap twice.
				if (currCacheKey != null && currCacheKey.equals(this.getCacheKey())) {
					asset = oldDataMap.getAsset(LayerProperty.IMAGE.getPropertyName());
				}
			}

			// if that doesn't work, create the asset
			if (asset == null) {
				asset = BitmapUtil.createAssetFromBitmap(bitmap);
			}

			// add asset to data item
			if (asset != null) {
				// The image cache key is written together with the asset, so the next saveData
				// call can compare against it.
				dataMap.putAsset(LayerProperty.IMAGE.getPropertyName(), asset);
				dataMap.putString("image_cache_key", getCacheKey());
			}
		}
	}

	/**
	 * Reverse of saveData; it passes the rebuilt attributes to the same constructor, with the same
	 * layout and registration steps.
	 */
	public static LayerElement loadData(Context context, View parent, DataMap dataMap) {

		// get map of attributes
		boolean hasChildren = dataMap.getBoolean(HAS_CHILDREN);
		Map<String, String> attributes = loadAttributes(dataMap);

		// create layer
		return new LayerElement(context, parent, hasChildren, attributes);
	}

	/**
	 * Turns saved values back into attribute strings, so ints come back as "12" and floats as
	 * "12.0". The image asset and HAS_CHILDREN are not turned into attributes here.
	 */
	public static Map<String, String> loadAttributes(DataMap dataMap) {

		Map<String, String> attr = new HashMap<String, String>();

		// The id is always put, and is null when the map has none.
		attr.put(LayerProperty.ID.getPropertyName(), dataMap.getString(LayerProperty.ID.getPropertyName()));

		if (dataMap.containsKey(LayerProperty.X.getPropertyName())) {
			attr.put(LayerProperty.X.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.X.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.Y.getPropertyName())) {
			attr.put(LayerProperty.Y.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.Y.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.WIDTH.getPropertyName())) {
			attr.put(LayerProperty.WIDTH.getPropertyName(), String.valueOf(dataMap.getInt(LayerProperty.WIDTH.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.HEIGHT.getPropertyName())) {
			attr.put(LayerProperty.HEIGHT.getPropertyName(), String.valueOf(dataMap.getInt(LayerProperty.HEIGHT.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.COLOR.getPropertyName())) {
			attr.put(LayerProperty.COLOR.getPropertyName(), String.valueOf(dataMap.getInt(LayerProperty.COLOR.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.DEPTH.getPropertyName())) {
			attr.put(LayerProperty.DEPTH.getPropertyName(), String.valueOf(dataMap.getInt(LayerProperty.DEPTH.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.ANCHOR_X.getPropertyName())) {
			attr.put(LayerProperty.ANCHOR_X.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.ANCHOR_X.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.ANCHOR_Y.getPropertyName())) {
			attr.put(LayerProperty.ANCHOR_Y.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.ANCHOR_Y.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.SCALE.getPropertyName())) {
			attr.put(LayerProperty.SCALE.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.SCALE.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.SCALE_X.getPropertyName())) {
			attr.put(LayerProperty.SCALE_X.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.SCALE_X.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.SCALE_Y.getPropertyName())) {
			attr.put(LayerProperty.SCALE_Y.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.SCALE_Y.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.ROTATION.getPropertyName())) {
			attr.put(LayerProperty.ROTATION.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.ROTATION.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.ROTATION_X.getPropertyName())) {
			attr.put(LayerProperty.ROTATION_X.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.ROTATION_X.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.ROTATION_Y.getPropertyName())) {
			attr.put(LayerProperty.ROTATION_Y.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.ROTATION_Y.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.OPACITY.getPropertyName())) {
			attr.put(LayerProperty.OPACITY.getPropertyName(), String.valueOf(dataMap.getFloat(LayerProperty.OPACITY.getPropertyName())));
		}
		if (dataMap.containsKey(LayerProperty.CLIPPING.getPropertyName())) {
			attr.put(LayerProperty.CLIPPING.getPropertyName(), dataMap.getString(LayerProperty.CLIPPING.getPropertyName()));
		}
		if (dataMap.containsKey(LayerProperty.BACK_LAYER.getPropertyName())) {
			attr.put(LayerProperty.BACK_LAYER.getPropertyName(), dataMap.getString(LayerProperty.BACK_LAYER.getPropertyName()));
		}

		return attr;
	}

	protected boolean isClippingChildren() {
		// An empty value uses the subclass default; otherwise only the exact string "bounds"
		// clips, and "none" or any other value does not.
		return StringUtil.isEmpty(clipping) ? getDefaultClipping() : CLIP_BOUNDS.equals(clipping);
	}

	private static float getCx(View view) {
		// Centre coordinate in dp: x plus half the width, so x 20 and width 100 give 70 px before
		// conversion.
		return PXUtil.pxToDp(view.getX() + (ViewUtil.getWidth(view) / 2f));
	}

	private static float getCy(View view) {
		return PXUtil.pxToDp(view.getY() + (ViewUtil.getHeight(view) / 2f));
	}

	//
	// TO BE OVERRIDDEN
	//

	protected boolean getDefaultClipping() {
		// Layers do not clip their children unless a subclass overrides this.
		return false;
	}

	protected Bitmap getBackgroundImage() {
		// Only a BitmapDrawable on an ImageView (or on a ProtostyleImageView's inner view) yields
		// a bitmap; any other case returns null and saveData writes no image.
		Bitmap bitmap = null;
		View view = getView();
		if (view != null) {

			// fetch internal ImageView on ProtostyleImageView
			if (view instanceof ProtostyleImageView) {
				view = ((ProtostyleImageView) view).getBackgroundImageView();
			}

			// get bitmap from drawable
			if (view instanceof ImageView) {
				Drawable drawable = ((ImageView) view).getDrawable();
				if (drawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) drawable).getBitmap();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Specifies whether layout should be delayed until the parent
	 * layer-group has been laid out.
	 */
	protected boolean shouldDelayLayout(View view) {
		// True only when the view already sits inside a LayerGroup; the constructor then defers
		// layout to that group's layout callback.
		return view.getParent() instanceof LayerGroup;
	}

	//
	// Layer Property
	//

	public static enum LayerProperty {
		/**
		 * Each constant's string is both the XML/DataMap attribute name and the script property
		 * name that get answers.
		 */
		ID("id"),
		CLASS("class"),
		NAME("name"),
		X("x"),
		Y("y"),
		CX("cx"),
		CY("cy"),
		CENTER("center"),
		WIDTH("width"),
		HEIGHT("height"),
		ROTATION("rotation"),
		ROTATION_X("rotationX"),
		ROTATION_Y("rotationY"),
		ROTATION_Z("rotationZ"),
		SCALE("scale"),
		SCALE_X("scaleX"),
		SCALE_Y("scaleY"),
		SCALE_Z("scaleZ"),
		COLOR("color"),
		IMAGE("image"),
		BACK_LAYER("backLayer"),
		FILL_MODE("backgroundFill"),
		BACKGROUND_ALIGN_X("backgroundAlignX"),
		BACKGROUND_ALIGN_Y("backgroundAlignY"),
		OPACITY("opacity"),
		ANCHOR_X("anchorX"),
		ANCHOR_Y("anchorY"),
		BOUNDS("bounds"),
		LEFT("left"),
		RIGHT("right"),
		TOP("top"),
		BOTTOM("bottom"),
		SPEED("speed"),
		FILTER("filter"),
		VELOCITY_X("velocityX"),
		VELOCITY_Y("velocityY"),
		CLIPPING("clipping"),
		DEPTH("depth"),
		BRING_TO_FRONT("bringToFront"),
		SEND_TO_BACK("sendToBack");

		private String propertyName;

		/**
		 * Built once in the static block below; a duplicate property name would replace the
		 * earlier entry.
		 */
		private static Map<String, LayerProperty> propByName = new HashMap<String, LayerElement.LayerProperty>();

		static {
			for (LayerProperty prop : EnumSet
					.allOf(LayerProperty.class)) {
				propByName.put(prop.propertyName, prop);
			}
		}

		// utility methods
		private LayerProperty(String propertyName) {
			this.propertyName = propertyName;
		}

		public String getPropertyName() {
			return this.propertyName;
		}

		public static LayerProperty getProperty(String propName) {
			// Exact, case-sensitive lookup; unknown or null names return null.
			return propByName.get(propName);
		}
	}
}
