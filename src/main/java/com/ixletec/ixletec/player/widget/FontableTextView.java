package com.ixletec.ixletec.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixletec.ixletec.R;

/**
 * A subclass of TextView that will allow specifying the font
 * in the layout.
 */
public class FontableTextView extends TextView {

	/**
	 * Just passes through to the superclass
	 */
    public FontableTextView(Context context) {
        // Views built in code get no typeface from this constructor, so the default font stays.
        super(context);
    }

    /**
     * Sets the text view to the typeface specified in the attrs
     */
    public FontableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the constructors given attrs apply a font, and they share
        // Styleable.FontableTextView with FontableButton.
        FontHelper.applyTypeface(this, context, attrs, R.styleable.FontableTextView);
    }

	/**
	 * Sets the text view to the typeface specified in the attrs
	 */
    public FontableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontHelper.applyTypeface(this, context, attrs, R.styleable.FontableTextView);
    }
}
