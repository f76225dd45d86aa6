/*
 * Base for touch gesture elements. It binds to a weakly held view, records touch coordinates in dp
 * into one shared expression scope, and hands each MotionEvent to a gestureDetector that
 * subclasses set. Subclasses call fireEvent with an event type, which passes it to the OnElement
 * children and schedules a frame commit for the view. On "end" it also raises the count that
 * get("count") reads and resets descendant choose elements. An optional bounds expression is
 * evaluated once, at construction, into a pixel rectangle.
 */
package com.ixletec.protostyle.element;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.almeros.android.multitouch.gesturedetectors.GestureDetectorEngine;
import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.ScopeContainer;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.expression.machine.scope.PXScope;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;
import com.ixletec.protostyle.expression.machine.value.PXPropertiesHolder;
import com.ixletec.protostyle.util.ElementUtil;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.view.ViewPropertyHandler;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class GestureElement extends BaseProtostyleElement implements View.OnTouchListener, ScopeContainer, PXPropertiesHolder
{
	/**
	 * Expression properties a gesture exposes; get resolves names through propByName.
	 */
	public enum GestureProperty
	{
		COUNT("count");

		private static Map<String, GestureProperty> propByName;

		private String propertyName;

		GestureProperty(String name)
		{
			propertyName = name;
		}

		static
		{
			propByName = new HashMap<>();

			for (GestureProperty property : EnumSet.allOf(GestureProperty.class))
			{
				propByName.put(property.propertyName, property);
			}
		}

		public String getPropertyName()
		{
			return propertyName;
		}

		public static GestureProperty getProperty(String propertyName)
		{
			return propByName.get(propertyName);
		}
	}

	public enum GestureType
	{
		PAN,
		DRAG,
		SCROLL,
		TAP,
		RESIZE,
		TURN,
		/**
		 * Element names are the lowercased constant names, so PAN gives "pan", except LONGPRESS,
		 * which uses "long-press".
		 */
		LONGPRESS("long-press");

		private static Map<String, GestureType> nameToTypeMap;

		private String elementName;

		GestureType()
		{
			elementName = this.name().toLowerCase(Locale.US);
		}

		GestureType(String elementName)
		{
			this.elementName = elementName;
		}

		static
		{
			nameToTypeMap = new HashMap<>();

			for (GestureType type : EnumSet.allOf(GestureType.class))
			{
				nameToTypeMap.put(type.elementName(), type);
			}
		}

		public String elementName()
		{
			return elementName;
		}

		/**
		 * Lookup is case-sensitive and gives null for unknown names.
		 */
		public static GestureType fromElementName(String elementName)
		{
			return nameToTypeMap.get(elementName);
		}
	}

	public static String ID = "id";

	public static String BOUNDS = "bounds";

	protected GestureDetectorEngine gestureDetector;

	protected WeakReference<View> viewRef;

	protected PointF centerCoords;
	protected PointF diff;

	private String id;
	private GestureType gestureType;
	protected String ref;
	private String boundsExpression;
	protected RectF bounds;

	private PXExpressionScope[] scopes;

	private int count;

	public GestureElement(Context context, String id, String ref, String boundsExpression, GestureType gestureType)
	{
		this.id = id;
		this.ref = ref;
		this.boundsExpression = boundsExpression;
		this.gestureType = gestureType;

		centerCoords = new PointF();
		diff = new PointF();

		resolveBoundsExpression();
	}

	@Override
	public String getElementName()
	{
		return gestureType.elementName();
	}

	public String getId()
	{
		return id;
	}

	public GestureType getType()
	{
		return gestureType;
	}

	public String getLayer()
	{
		return ref;
	}

	public void setView(View view, View.OnTouchListener listener)
	{
		// The previous view loses its touch listener before the new one is bound, so only the
		// latest view keeps forwarding touches.
		if ((viewRef != null) && viewRef.isEnqueued() == false)
		{
			View prevView = viewRef.get();

			if (prevView != null)
			{
				prevView.setOnTouchListener(null);
			}

			viewRef = null;
		}

		if (view != null)
		{
			viewRef = new WeakReference<>(view);

			// A view that is fully transparent or scaled to zero on either axis is left
			// unclickable, for example alpha 0 or scaleX 0.
			view.setClickable(view.getAlpha() > 0 && view.getScaleX() > 0 && view.getScaleY() > 0);

			// Callers may pass a different listener; with null, this element handles the touches
			// itself.
			if (listener == null)
			{
				listener = this;
			}

			view.setOnTouchListener(listener);
		}
	}

	public View getView()
	{
		return (viewRef != null) ? viewRef.get() : null;
	}

	public float getCx()
	{
		// Center plus accumulated offset, converted from px to dp.
		return PXUtil.pxToDp(centerCoords.x + diff.x);
	}

	public float getCy()
	{
		return PXUtil.pxToDp(centerCoords.y + diff.y);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Event coordinates are relative to the view, so adding the view's position gives
		// parent-space coordinates before the conversion to dp.
		float x = PXUtil.pxToDp(v.getX() + event.getX());
		float y = PXUtil.pxToDp(v.getY() + event.getY());

		// Only down and move update x and y, so after an up the scope keeps the last position.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		{
			PXExpressionScope scope = getScope();

			scope.setDoubleValue(x, "x");
			scope.setDoubleValue(y, "y");
			break;
		}
		}

		// call to the gesture function
		return (gestureDetector != null) ? gestureDetector.onTouchEvent(event) : false;
	}

	protected void fireEvent(String eventType)
	{
		if ("end".equals(eventType))
		{
			// Count is raised before the children run, so handlers reading count on "end" already
			// include the finished gesture, for example 1 on the first.
			count++;
		}

		onEvent(eventType);

		View view = getView();

		if (view != null)
		{
			AnimationManager.getInstance().registerForFrameCommits(ViewPropertyHandler.ofView(view));
		}

		// After each gesture ends, reset the matching state
		// of all descendant chooses
		if ("end".equals(eventType))
		{
			List<ProtostyleElement> chooseElements = ElementUtil.getDescendantsOfType(this, ChooseElement.class);

			for (ProtostyleElement element : chooseElements)
			{
				((ChooseElement) element).reset();
			}
		}
	}

	protected void onEvent(String eventType)
	{
		List<ProtostyleElement> children = getChildren();

		for (ProtostyleElement child : children)
		{
			if (child instanceof OnElement)
			{
				((OnElement) child).onEvent(eventType, this);
			}
		}
	}

	@Override
	public PXExpressionValue get(String propertyName)
	{
		GestureProperty prop = GestureProperty.getProperty(propertyName);
		PXDoubleValue result = null;

		if (prop != null)
		{
			switch (prop)
			{
			case COUNT:
				result = new PXDoubleValue(getCount());
				break;
			}
		}

		// Unknown property names give null.
		return result;
	}

	@Override
	public PXExpressionScope getScope()
	{
		return getScopes()[0];
	}

	@Override
	public PXExpressionScope[] getScopes()
	{
		// Creation is lazy and synchronized, so concurrent first calls share one scope array.
		synchronized (this)
		{
			if (scopes == null)
			{
				// A single scope is shared by all events
				scopes = new PXExpressionScope[] { new PXScope() };
			}
		}

		return scopes;
	}

	protected int getCount()
	{
		return count;
	}

	public boolean isRunning()
	{
		return false;
	}

	public boolean isPropertyMatching(String propertyName)
	{
		return false;
	}

	@Override
	public void saveData(DataMap dataMap)
	{
		super.saveData(dataMap);

		dataMap.putString(ID, id);
		dataMap.putString(REF, ref);
		dataMap.putString(BOUNDS, boundsExpression);
	}

	/**
	 * Publishes getCx and getCy, in dp, as cx and cy in the shared scope.
	 */
	protected void updateTickedScopeValues()
	{
		PXExpressionScope scope = getScope();

		scope.setDoubleValue(getCx(), "cx");
		scope.setDoubleValue(getCy(), "cy");
	}

	protected void resolveBoundsExpression()
	{
		if (boundsExpression != null)
		{
			PXExpressionValue expressionValue = PXScriptManager.getInstance().evaluate(boundsExpression);

			// Only an object result with numeric x, y, width and height sets bounds; otherwise
			// bounds stays null.
			if (expressionValue instanceof PXObjectValue)
			{
				PXObjectValue object = (PXObjectValue) expressionValue;
				double x = object.getValue("x").getDoubleValue();
				double y = object.getValue("y").getDoubleValue();
				double width = object.getValue("width").getDoubleValue();
				double height = object.getValue("height").getDoubleValue();

				if (!Double.isNaN(x) && !Double.isNaN(y) && !Double.isNaN(width) && !Double.isNaN(height))
				{
					// Values are in dp and are converted to px: x 10 with width 100 gives left
					// dpToPx(10) and right dpToPx(10) plus dpToPx(100).
					float left = PXUtil.dpToPx((float) x);
					float top = PXUtil.dpToPx((float) y);

					bounds = new RectF(left, top, left + PXUtil.dpToPx((float) width), top + PXUtil.dpToPx((float) height));
				}
			}
		}
	}
}
