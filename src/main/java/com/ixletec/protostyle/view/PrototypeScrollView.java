package com.ixletec.protostyle.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixletec.protostyle.element.ScrollElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXObjectValueWrapper;
import com.ixletec.protostyle.expression.machine.value.PXPropertiesHolder;
import com.ixletec.protostyle.expression.machine.value.PXStringValue;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.util.ViewUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A scroll view whose children are placed in a single scrollable content
 * layout.
 * 
 */
@SuppressLint("ViewConstructor")
public class PrototypeScrollView extends TwoDScrollView implements PXPropertiesHolder, ProtostyleViewParent {

	/**
	 * Names are matched case-insensitively: typeForName("Manual") and typeForName("MANUAL") both
	 * return MANUAL.
	 */
	public enum ContentSizeMode {
		AUTO,

		INITIAL,

		MANUAL;

		/**
		 * Map the name of the enums to their respective values
		 */
		private static Map<String, ContentSizeMode> nameToType = new HashMap<String, ContentSizeMode>();

		static {
			for (ContentSizeMode mode : EnumSet.allOf(ContentSizeMode.class)) {
				// Keys are lower-cased with Locale.US so the lookup does not change with the
				// device locale, for example Turkish casing of "I".
				nameToType.put(mode.name().toLowerCase(Locale.US), mode);
			}
		}

		/**
		 * Gets the ContentSizeMode type for the given name.
		 * 
		 * @param name
		 *            the name to check
		 * @return the ContentSizeMode type for the given name or null if name
		 *         is null, or there is no ContentSizeMode with that name.
		 */
		public static ContentSizeMode typeForName(String name) {
			// Returns null, never throws, for a null or unknown name; callers must handle that.
			return (name == null ? null : nameToType.get(name.toLowerCase(Locale.US)));
		}
	}

	/**
	 * Created lazily by checkContentChild. Methods that do not call it first, such as getChildren
	 * and getContentLayoutParams, expect it to exist already.
	 */
	protected ScrollLayout scrollContent;
	private ContentSizeMode contentSizeMode;
	private boolean isClipChildren;
	/**
	 * Used only below API 18. From API 18 on, the framework keeps the clip bounds.
	 */
	private Rect mClipBounds;

	/**
	 * Instantiates a new Prototype scroll view.
	 * 
	 * @param context
	 *            the context
	 * @param id
	 *            the id
	 */
	public PrototypeScrollView(Context context, String id) {
		this(context, id, ContentSizeMode.AUTO);
	}

	/**
	 * Instantiates a new Prototype scroll view.
	 * 
	 * @param context
	 *            the context
	 * @param id
	 *            the id
	 * @param mode
	 *            the mode
	 */
	public PrototypeScrollView(Context context, String id, ContentSizeMode mode) {
		super(context);

		// A null or empty id registers nothing. Otherwise this view becomes a script global under
		// that id.
		registerGlobal(id);

		contentSizeMode = mode;
	}

	/**
	 * Gets the content layout params.
	 * 
	 * @return the content layout params
	 */
	public ViewGroup.LayoutParams getContentLayoutParams() {
		return scrollContent.getLayoutParams();
	}

	/**
	 * Sets the content offset and size.
	 * 
	 * @param x
	 *            the minimum horizontal scroll position
	 * @param y
	 *            the minimum vertical scroll position
	 * @param width
	 *            the content width
	 * @param height
	 *            the content height
	 */
	public void setContentLayoutParams(int x, int y, int width, int height) {
		checkContentChild();
		minScrollX = x;
		minScrollY = y;
		// ScrollLayout measures itself exactly to these values, so this sets the content size
		// regardless of the children.
		scrollContent.setLayoutParams(new FrameLayout.LayoutParams(width, height));

		invalidate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#addView(android.view.View)
	 */
	@Override
	public void addView(View child) {
		// Every addView overload sends the child into scrollContent, so the content layout stays
		// the only direct child.
		checkContentChild();
		scrollContent.addView(child);

		invalidate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#addView(android.view.View, int)
	 */
	@Override
	public void addView(View child, int index) {
		checkContentChild();
		scrollContent.addView(child, index);

		invalidate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#addView(android.view.View,
	 * android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		checkContentChild();
		scrollContent.addView(child, params);

		invalidate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.ViewGroup#addView(android.view.View, int,
	 * android.view.ViewGroup.LayoutParams)
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		checkContentChild();
		scrollContent.addView(child, index, params);

		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// The clip bounds are in view coordinates, but the canvas is already shifted by the scroll
		// offset. With bounds (0,0,100,100) and scrollY 40, the clip becomes (0,40,100,140), so it
		// stays fixed on screen.
		if (mClipBounds != null) {
			// Offsets a copy so the stored bounds are not shifted on every draw.
			Rect currRect = new Rect(mClipBounds);
			currRect.offset(getScrollX(), getScrollY());
			canvas.clipRect(currRect);
		}
		super.draw(canvas);
	}

	/**
	 * Gets the content width.
	 * 
	 * @return the content width
	 */
	@Override
	public int getContentWidth() {
		return ViewUtil.getWidth(scrollContent);
	}

	/**
	 * Gets the content height.
	 * 
	 * @return the content height
	 */
	@Override
	public int getContentHeight() {
		return ViewUtil.getHeight(scrollContent);
	}

	/**
	 * Gets the content size mode.
	 * 
	 * @return the content size mode
	 */
	public ContentSizeMode getContentSizeMode() {
		return contentSizeMode;
	}

	@Override
	public PXExpressionValue get(String propertyName) {
		checkContentChild();

		PXExpressionValue result = null;
		ScrollElement.ScrollLayerProperty property = ScrollElement.ScrollLayerProperty.getProperty(propertyName);
		// Sizes, offsets and velocities are reported to scripts in dp, not pixels. An unmatched
		// property gives null.
		switch (property) {
		case CONTENT_WIDTH:
			result = new PXDoubleValue(PXUtil.pxToDp(getContentWidth()));
			break;

		case CONTENT_HEIGHT:
			result = new PXDoubleValue(PXUtil.pxToDp(getContentHeight()));
			break;

		case CONTENT_X:
			result = new PXDoubleValue(PXUtil.pxToDp(getScrollX()));
			break;

		case CONTENT_Y:
			result = new PXDoubleValue(PXUtil.pxToDp(getScrollY()));
			break;

		case MODE:
			// MODE is derived from the runtime type: only PageableScrollView reports paging.
			String mode = this instanceof PageableScrollView ? ScrollElement.MODE_PAGING : ScrollElement.MODE_NONE;
			result = new PXStringValue(mode);
			break;

		case VELOCITY_X:
			result = new PXDoubleValue(PXUtil.pxToDp(getVelocityX()));
			break;

		case VELOCITY_Y:
			result = new PXDoubleValue(PXUtil.pxToDp(getVelocityY()));
			break;

		default:
			// Just return null
			break;
		}

		return result;
	}

	public List<View> getChildren() {
		int length = scrollContent.getChildCount();
		List<View> views = new ArrayList<View>(length);
		for (int i = 0; i < length; ++i) {
			views.add(scrollContent.getChildAt(i));
		}
		return views;
	}

	@Override
	public boolean getClipChildren() {
		// Reports the content layout's setting. This view itself is kept from clipping its
		// children by checkContentChild.
		return isClipChildren;
	}

	@Override
	public Rect getClipBounds() {
		// Below API 18 the value comes from mClipBounds, which draw applies by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return super.getClipBounds();
		} else {
			// Returns a copy so callers cannot change the stored bounds.
			return mClipBounds != null ? new Rect(mClipBounds) : null;
		}
	}

	@Override
	public void setClipChildren(boolean clipChildren) {
		checkContentChild();
		scrollContent.setClipChildren(clipChildren);
		isClipChildren = clipChildren;
		invalidate();
	}

	@Override
	public void setClipBounds(Rect clipBounds) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			super.setClipBounds(clipBounds);
		} else {
			// The same reference, both null, or an equal rect changes nothing and skips the
			// invalidate.
			if ((clipBounds == mClipBounds)
					|| ((clipBounds != null) && clipBounds.equals(mClipBounds))) {
				return;
			}
			if (clipBounds != null) {
				if (mClipBounds == null) {
					// Copied so later changes to the caller's rect do not move the clip.
					mClipBounds = new Rect(clipBounds);
				} else {
					mClipBounds.set(clipBounds);
				}
			} else {
				mClipBounds = null;
			}
			invalidate();
		}
	}

	/**
	 * Creates the content layout and adds it as the only direct child, if
	 * it does not exist yet.
	 */
	private void checkContentChild() {
		// Ensures only one content layout is created even if two threads get here at once.
		synchronized (this) {
			if (scrollContent == null) {
				scrollContent = new ScrollLayout(getContext());
				// Calls super so only this view stops clipping. The override would instead change
				// the content layout and isClipChildren.
				super.setClipChildren(false);
				// Calls super because the overrides would redirect the content into itself. An
				// index of -1 appends.
				super.addView(scrollContent, -1, generateDefaultLayoutParams());
			}
		}
	}

	/**
	 * Register a global with the specified name.
	 * <p>
	 * Only register the element if a name is provided.
	 * 
	 * @param name
	 *            to register. The name of global.
	 */
	private void registerGlobal(String name) {
		if (!StringUtil.isEmpty(name)) {
			PXScriptManager.getInstance().setGlobalValue(new PXObjectValueWrapper(this), name);
		}
	}

	/**
	 * The scroll layout for this scroll view.
	 */
	protected static class ScrollLayout extends FrameLayout {

		/**
		 * Instantiates a new scroll layout.
		 * 
		 * @param context
		 *            the context
		 */
		public ScrollLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			android.widget.FrameLayout.LayoutParams frameLayoutParams = (android.widget.FrameLayout.LayoutParams) getLayoutParams();

			// Measure to the size set in the layout params, ignoring the specs
			// passed in by the parent
			int childHeightMeasureSpec = getChildMeasureSpec(MeasureSpec.EXACTLY, 0, frameLayoutParams.height);
			// With an EXACTLY parent spec of size 0, a fixed size such as 600 yields EXACTLY 600.
			// MATCH_PARENT yields EXACTLY 0 and WRAP_CONTENT yields AT_MOST 0.
			int childWidthMeasureSpec = getChildMeasureSpec(MeasureSpec.EXACTLY, 0, frameLayoutParams.width);

			super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec);
		}
	}
}
