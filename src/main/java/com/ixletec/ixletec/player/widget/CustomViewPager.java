/*
 * A ViewPager that ignores touch swiping until setPagingEnabled(true) and records up to five pages
 * it has left, so callers can walk back through them. Page changes through the two-argument
 * setCurrentItem, which selectItem and showPage call, push the page being left onto pageHistory.
 * getPreviousItem copies that history once into previousItems and pops from the copy, returning
 * older pages on each call until the next navigation resets the walk.
 */
package com.ixletec.ixletec.player.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.Stack;

import com.ixletec.protostyle.util.ProtostyleLog;

/**
 * A subclass of view pager that allows enabling or disabling swiping
 */
public class CustomViewPager extends ViewPager {

    private static final String TAG = CustomViewPager.class.getSimpleName();

    /**
     * Defaults to false, so a new pager ignores swipes.
     */
    private boolean pagingEnabled = false;
    /**
     * Holds boxed page indexes with the oldest at the bottom.
     */
    private Stack pageHistory;
    private Stack previousItems;

    {
        this.pageHistory = new Stack();
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void setCurrentItem(int item, boolean smoothScroll) {
    	// A new navigation restarts the getPreviousItem walk, and the history is capped at five
    	// entries: the oldest, at the bottom of the stack, makes room.
    	this.previousItems = null;
    	// Example: with history [0,1,2,3,4] and current page 5, index 0 is dropped and the result
    	// is [1,2,3,4,5].
    	if (pageHistory.size()==5)
    		pageHistory.removeElementAt(0);
    	// The page being left is pushed before the change, even if item equals the current page or
    	// the change below throws.
    	pageHistory.push(getCurrentItem());
        try {
            // Exceptions are logged and swallowed, so the caller sees no failure.
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            ProtostyleLog.e(TAG, e, "Error setting the current item of view pager");
        }            
    }

    public void selectItem(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll);
    }

    /**
     * Example: with history [2,5], calls return 5, then 2, then -1 until the next setCurrentItem.
     * pageHistory itself is never popped.
     */
    public int getPreviousItem() {
        int previousItem = -1;
        if (!pageHistory.isEmpty()) {
        	if (this.previousItems==null) {
        		this.previousItems = new Stack();
        		this.previousItems.addAll(pageHistory);
        	}
            if (!previousItems.isEmpty()) {
                previousItem = (Integer) previousItems.pop();
            }
        }
        return previousItem;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when paging is disabled means the pager consumes no touches.
        return pagingEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting lets child views keep receiving touch events.
        return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public void showPage(int page, boolean animate) {
        setCurrentItem(page, animate);
    }

}
