package com.ixletec.ixletec.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixletec.ixletec.R;

/**
 * A subclass of Button that allows specifying fonts in the layout
 */
public class FontableButton extends Button {

    /**
     * Just passes through to the superclass
     */
    public FontableButton(Context context) {
        // No attrs are given here, so no typeface is applied and the default font stays.
        super(context);
    }

    /**
     * Sets the typeface based on what the attrs specify
     */
    public FontableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This reads the same styleable as FontableTextView, so both widgets take the same
        // attributes.
        FontHelper.applyTypeface(this, context, attrs, R.styleable.FontableTextView);
    }

    /**
     * Sets the typeface based on what the attrs specify
     */
    public FontableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontHelper.applyTypeface(this, context, attrs, R.styleable.FontableTextView);
    }

}
