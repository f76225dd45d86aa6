/*
 * Base for filter elements that keep a softly referenced source bitmap for each view and apply the
 * filter to it through the subclass's applyToView. setFilterItem registers views, and apply or
 * applyAll filters them again. A view is dropped when it is detached from the window or when its
 * bitmap has been reclaimed.
 */
package com.ixletec.protostyle.element;

import android.graphics.Bitmap;
import android.view.View;

import com.ixletec.protostyle.expression.machine.value.PXPropertiesHolder;

import java.lang.ref.SoftReference;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class FilterElement extends BaseProtostyleElement implements PXPropertiesHolder
{
	public enum FilterType
    {
		BLUR, CUSTOM;

        private static Map<String, FilterType> nameToType = new HashMap<String, FilterType>();
		
		static
        {
            for (FilterType ft : EnumSet.allOf(FilterType.class))
            {
                nameToType.put(ft.name().toLowerCase(Locale.US), ft);
            }
        }
		
		/**
		 * Lookup ignores case, so "Blur" and "BLUR" both give BLUR; null or unknown names give
		 * null.
		 */
		public static FilterType typeForName(String name)
		{
			return (name == null) ? null : nameToType.get(name.toLowerCase(Locale.US));
		}
	}
	
	public static String ELEMENT_NAME = "filter";

	public static String ID = "id";

	/**
	 * Weak keys let a view be collected without explicit removal; soft values let the source
	 * bitmap be reclaimed under memory pressure, which apply handles.
	 */
	protected Map<View, SoftReference<Bitmap>> filterItems;

	protected String id;
	protected FilterType type;

	public FilterElement(String id, FilterType type)
	{
		super();

		this.id = id;
		this.type = type;
		filterItems = new WeakHashMap<>();
	}

	public abstract float getDefaultValue(String key);

	public abstract void setValue(String key, float value);

	public FilterType getType()
	{
		return type;
	}

	public String getId()
	{
		return id;
	}

	@Override
	public String getElementName()
	{
		return ELEMENT_NAME;
	}

	public void setFilterItem(View view, Bitmap originalBitmap)
	{
		// A null view or bitmap is ignored rather than stored.
		if ((view != null) && (originalBitmap != null))
		{
			view.addOnAttachStateChangeListener(viewDetachedListener);
			filterItems.put(view, new SoftReference<>(originalBitmap));
		}
	}

	public void removeFilterItem(View view)
	{
		filterItems.remove(view);
	}

	public void applyAll()
	{
		// Keys are copied first because apply may remove an entry, which would disturb iteration
		// over the live key set.
		View[] views = filterItems.keySet().toArray(new View[filterItems.size()]);

		for (View v : views)
		{
			apply(v);
		}
	}

	public void apply(View view)
	{
		SoftReference<Bitmap> bitmapRef = filterItems.get(view);

		if (bitmapRef != null)
		{
			Bitmap bitmap = bitmapRef.get();

			// The bitmap was reclaimed, so the entry is dropped and nothing is drawn.
			if (bitmap == null)
			{
				removeFilterItem(view);
			}
			else
			{
				applyToView(view, bitmap);
			}
		}
	}

	public abstract Bitmap applyToBitmap(View view, Bitmap bitmap);

	public abstract void applyToView(View view, Bitmap bitmap);

	private View.OnAttachStateChangeListener viewDetachedListener = new View.OnAttachStateChangeListener()
	{
		public void onViewAttachedToWindow(View v)
		{
		}

		public void onViewDetachedFromWindow(View v)
		{
			filterItems.remove(v);

			// Stop listening for the detached event
			v.removeOnAttachStateChangeListener(this);
		}
	};
}
