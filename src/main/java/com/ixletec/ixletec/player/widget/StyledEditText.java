/*
 * Each constructor that gets layout attributes reads the font file name through FontHelper, using
 * the FontableTextView styleable. The constructor made from code alone keeps the default font.
 */
package com.ixletec.ixletec.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ixletec.ixletec.R;

/**
 * An EditText that takes its font from the layout, like FontableTextView.
 */
public class StyledEditText extends EditText {

    public StyledEditText(Context context) {
        super(context);
    }

    public StyledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.applyTypeface(this, context, attrs, R.styleable.FontableTextView);
    }

    public StyledEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle goes to the superclass only. The font lookup reads nothing but attrs, so a font
        // set only in a style is not applied.
        FontHelper.applyTypeface(this, context, attrs, R.styleable.FontableTextView);
    }
}
