/*
 * A scroll view that pages by the padded view size: a fling moves one page along its stronger
 * axis, and when scrolling ends the position snaps to the nearest page. pageX and pageY hold the
 * target offsets and serve as the base for the next fling or snap. Each snap fires "move" at once
 * and "end" 250 ms later.
 */
package com.ixletec.protostyle.view;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("ViewConstructor")
public class PageableScrollView extends PrototypeScrollView {

    private int pageX;
    private int pageY;

    public PageableScrollView(Context context, String styleId) {

        super(context, styleId);
    }

    public PageableScrollView(Context context, String styleId, ContentSizeMode contentSizeMode) {

        super(context, styleId, contentSizeMode);
    }

    @Override
    protected void initScrollView() {

        super.initScrollView();

        // Doubles the minimum velocity as left by super.initScrollView().
        mMinimumVelocity *= 2;
    }

    @Override
    public void fling(int velocityX, int velocityY) {

        if (this.scrollContent != null) {

            int height = getHeight() - getPaddingBottom() - getPaddingTop();
            int width = getWidth() - getPaddingRight() - getPaddingLeft();
            int scrollX = getScrollX();
            int scrollY = getScrollY();

            // prioritize swipe direction
            if (Math.abs(velocityX) >= Math.abs(velocityY)) {
                // moving in the x direction
                int directionX = (int) Math.signum(velocityX);

                // if we are trying to scroll backwards, but were already moving
                // forwards then just ignore
                if ((directionX < 0 && scrollX >= this.pageX) || (directionX > 0 && scrollX <= this.pageX)) {
                    return;
                }

                int currentPageNum;
                // Rounds the page index up when pageX sits between pages: with width 300, pageX
                // 600 is page 2 and pageX 650 is page 3. The width must be non-zero, since it
                // divides.
                if (pageX % width == 0) {
                    currentPageNum = pageX / width;
                } else {
                    currentPageNum = (int)Math.floor(pageX / (double)width) + 1;
                }

                // Only reached when the scroll already lies past pageX in the fling's direction.
                int nextPageNum = currentPageNum + directionX;

                this.pageX = nextPageNum * width;
                // Clamps to [minScrollX, content width + minScrollX - width]. With content 1200,
                // width 300 and minScrollX 0 the range is 0 to 900, so page 3 gives 900 and page 4
                // also gives 900.
                int maxPageX = (scrollContent.getWidth() + minScrollX) - width;
                this.pageX = Math.max(minScrollX, Math.min(maxPageX, this.pageX));
            }
            else {
                // moving in the y direction
                int directionY = (int) Math.signum(velocityY);

                // if we are trying to scroll backwards, but were already moving
                // forwards then just ignore
                if ((directionY < 0 && scrollY >= this.pageY) || (directionY > 0 && scrollY <= this.pageY)) {
                    return;
                }

                int currentPageNum;
                if (pageY % height == 0) {
                    currentPageNum = pageY / height;
                } else {
                    currentPageNum = (int)Math.floor(pageY / (double)height) + 1;
                }

                int nextPageNum = currentPageNum + directionY;

                this.pageY = nextPageNum * height;
                int maxPageY = (scrollContent.getHeight() + minScrollY) - height;
                this.pageY = Math.max(minScrollY, Math.min(maxPageY, this.pageY));
            }

            // kick off the scroller
            this.mScroller.startScroll(scrollX, scrollY, this.pageX-scrollX, this.pageY-scrollY);
            // The startScroll call moves both axes to their stored pages, so the axis not flung
            // also returns to its page offset.
            invalidate();
        }
    }

    @Override
    protected void onScrollEnd() {

        if (this.scrollContent != null && !"end".equals(this.lastEvent)) {

            // Only the axis whose stored page is farther from the current scroll is snapped.
            int height = getHeight() - getPaddingBottom() - getPaddingTop();
            int width = getWidth() - getPaddingRight() - getPaddingLeft();
            int scrollX = getScrollX();
            int scrollY = getScrollY();

            // prioritize swipe direction
            if (Math.abs(this.pageX - scrollX) >= Math.abs(this.pageY - scrollY)) {
                // Rounds to the nearest page with integer division: with width 300, scrollX 450
                // gives 600 and 440 gives 300. Negative offsets round away from zero, so -200
                // gives -300. Unlike fling, the result is not clamped.
                int halfWidth = width/2;
                if (scrollX >= 0) {
                    this.pageX = ((scrollX + halfWidth)/width)*width;
                }
                else {
                    this.pageX = ((scrollX - halfWidth)/width)*width;
                }
            }
            else {
                int halfHeight = height/2;
                if (scrollY >= 0) {
                    this.pageY = ((scrollY + halfHeight)/height)*height;
                }
                else {
                    this.pageY = ((scrollY - halfHeight)/height)*height;
                }
            }

            // kick off the scroller
            this.mScroller.startScroll(scrollX, scrollY, this.pageX - scrollX, this.pageY - scrollY);
            invalidate();

            // "end" follows from a Runnable posted to the view's UI thread 250 ms later.
            fireEvent("move");

            // fire the end event after a short delay
            postDelayed(new Runnable() {

                @Override
                public void run() {

                    fireEvent("end");
                }

            }, 250);
        }
    }
}
