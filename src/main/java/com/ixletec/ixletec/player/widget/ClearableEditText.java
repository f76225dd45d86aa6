package com.ixletec.ixletec.player.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * This EditText subclass will display a clear icon on the right
 * side while the field has focus and some text in it.
 * Pressing the clear icon will empty the text field.
 */
public class ClearableEditText extends StyledEditText implements
        View.OnFocusChangeListener, View.OnTouchListener {

    /**
     * The clear icon on the right side
     */
    private Drawable clearIcon;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Initializes the clear icon
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("ClickableViewAccessibility")
	protected void init() {
        // Runs from every constructor, before any subclass field initializers.
        this.clearIcon = getResources().getDrawable(
                android.R.drawable.presence_offline);
        // setCompoundDrawables uses the drawable's own bounds, and without them the icon has zero
        // size.
        this.clearIcon.setBounds(0, 0, this.clearIcon.getIntrinsicWidth(),
                this.clearIcon.getIntrinsicHeight());
        setOnTouchListener(this);
        setOnFocusChangeListener(this);
        addTextChangedListener(new ClearIconTextWatcher(this));
    }

    /**
     * Sets the clear icon visible or invisible
     * @param visible true to show the clear icon, false to hide.
     */
    public void setClearIconVisible(boolean visible) {
        Drawable right = (visible ? this.clearIcon : null);
        Drawable[] compoundDrawables = getCompoundDrawables();
        // Only the right slot changes, and the other drawables are kept.
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], right,
                compoundDrawables[3]);
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        Drawable rightDrawable = getCompoundDrawables()[2];
        float gestureX = motionEvent.getX();

        // The hit area is an icon-wide strip inside the right padding: width 300, padding 10 and
        // icon 24 give x > 266.
        if ((rightDrawable != null)
                && (gestureX > (getWidth() - getPaddingRight() - this.clearIcon
                        .getIntrinsicWidth()))) {
           
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                setText("");
            }

            // Events in that strip are consumed so the field never sees them, and the text clears
            // only on ACTION_UP.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // The icon shows only while the field is focused and non-empty.
            setClearIconVisible((getText().length() > 0));
        } else {
            setClearIconVisible(false);
        }
    }
}
