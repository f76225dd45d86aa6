/*
 * Scrolls its single child on both axes. Touches are watched in onInterceptTouchEvent, so children
 * still receive taps until the finger passes the touch slop. After that, onTouchEvent scrolls by
 * whole-pixel deltas, and endDrag either flings or ends at once. The Scroller subclass starts a
 * per-frame runnable whenever startScroll or fling is called. That runnable applies each position
 * through scrollTo, estimates velocity from successive steps, and calls onScrollEnd once the
 * motion stops. scrollTo clamps every position to the range and onLayout clamps it again, while
 * events go to listeners through listenerService in the order begin, move, release, end.
 */
package com.ixletec.protostyle.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.event.EventListenerService;
import com.ixletec.protostyle.event.EventSource;

/**
 * A view that scrolls its content on both axes: dragged with a finger, flung, or set through
 * scrollTo. The scroll range on each axis is [minScroll, minScroll + content size - viewport
 * size]. It fires "begin" when a drag starts, "move" on each scroll step of a drag or fling,
 * "release" when the finger lifts and "end" (from onScrollEnd) when the motion has stopped.
 */
public class TwoDScrollView extends FrameLayout implements EventSource {

    /**
     * Always the subclass built in initScrollView, so starting it also starts the frame steps that
     * apply its positions.
     */
    protected Scroller mScroller;
    protected int mMinimumVelocity;
    /**
     * Lower bounds of the scroll range, settable by subclasses; each upper bound is derived from
     * this bound plus content size minus viewport.
     */
    protected int minScrollX;
    protected int minScrollY;
    /**
     * Type of the most recently fired event, set before its listeners are called.
     */
    protected String lastEvent;

    private final EventListenerService listenerService = new EventListenerService();
    private int mMaximumVelocity;
    private int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    /**
     * True from startDrag until endDrag; while set, intercept claims every move.
     */
    private boolean mIsBeingDragged;
    /**
     * True from fling until the scroller finishes or a touch catches it; together with the drag
     * flag it decides whether a scroll change fires "move".
     */
    private boolean mFlinging;
    /**
     * Makes the runnable run its end-of-motion branch only once after the scroller finishes.
     */
    private boolean mScrollerRunning;
    /**
     * Pointer whose motion drives the drag; it is switched when that finger lifts and reset at the
     * end of each gesture.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Scroll velocity in px/s, taken from the tracker during a drag and from scroller steps during
     * a fling.
     */
    private float mVelocityX;
    private float mVelocityY;
    private long mLastStepTime;

    /**
     * Advances the scroller once a frame while it runs, and calls onScrollEnd when it stops.
     */
    private final Runnable mScrollerStep = new Runnable() {
        @Override
        public void run() {
            // Returns true while the scroller still has motion, and updates getCurrX/getCurrY to
            // this frame's position.
            if (mScroller.computeScrollOffset()) {
                long now = AnimationUtils.currentAnimationTimeMillis();
                int x = mScroller.getCurrX();
                int y = mScroller.getCurrY();
                // Two steps in the same millisecond would divide by zero, so the previous velocity
                // is kept. Example: 12 px moved in 16 ms gives 750 px/s.
                if (now > mLastStepTime) {
                    // Computed before scrollTo, while getScrollX still holds the previous step's
                    // position.
                    mVelocityX = (x - getScrollX()) * 1000f / (now - mLastStepTime);
                    mVelocityY = (y - getScrollY()) * 1000f / (now - mLastStepTime);
                }
                mLastStepTime = now;
                scrollTo(x, y);
                // Reposts itself every frame until computeScrollOffset reports that the scroller
                // has finished.
                postOnAnimation(this);
            } else if (mScrollerRunning) {
                mScrollerRunning = false;
                mFlinging = false;
                mVelocityX = 0;
                mVelocityY = 0;
                onScrollEnd();
            }
        }
    };

    public TwoDScrollView(Context context) {
        super(context);
        initScrollView();
    }

    protected void initScrollView() {
        // Both scroller starts hook in the frame steps; without them the scroller would compute
        // positions that nothing applies.
        mScroller = new Scroller(getContext()) {
            @Override
            public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                super.startScroll(startX, startY, dx, dy, duration);
                startScrollerSteps();
            }

            @Override
            public void fling(int startX, int startY, int velocityX, int velocityY,
                    int minX, int maxX, int minY, int maxY) {
                super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
                startScrollerSteps();
            }
        };
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // Slop is how far a finger must move before a drag starts; the two velocities bound what
        // counts as a fling and cap the tracker's output.
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    // === Content and range === //

    public int getContentWidth() {
        // Only the first child counts as content; with no child the size is 0, so the range
        // collapses to the minimum.
        return getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
    }

    public int getContentHeight() {
        return getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
    }

    private int getMaxScrollX() {
        // The viewport excludes padding. Example: width 300 with 10 padding on each side gives
        // 280; content 500 with minScrollX 0 gives a max of 220. Content narrower than the
        // viewport gives max equal to min, so nothing scrolls.
        int viewport = getWidth() - getPaddingLeft() - getPaddingRight();
        return Math.max(minScrollX, minScrollX + getContentWidth() - viewport);
    }

    private int getMaxScrollY() {
        int viewport = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(minScrollY, minScrollY + getContentHeight() - viewport);
    }

    /**
     * Keeps the position in the scroll range once the view has a size; before that, the position
     * is kept as given and clamped on layout.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Before layout the size is 0, and clamping would force every position to the minimum, so
        // positions set that early are kept and clamped later in onLayout.
        if (getWidth() > 0 && getHeight() > 0) {
            x = Math.max(minScrollX, Math.min(getMaxScrollX(), x));
            y = Math.max(minScrollY, Math.min(getMaxScrollY(), y));
        }
        // Skipping unchanged positions avoids an onScrollChanged call and so avoids an extra
        // "move".
        if (x != getScrollX() || y != getScrollY()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Clamps again after each layout, which covers positions set before the view had a size
        // and content that shrank.
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * Children size themselves: a fixed size is kept, any other is measured unbounded.
     */
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // Ignores the parent specs so the child can be larger than this view on both axes.
        measureUnbounded(child);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        measureUnbounded(child);
    }

    private static void measureUnbounded(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        child.measure(childSpec(lp.width), childSpec(lp.height));
    }

    private static int childSpec(int size) {
        // Example: lp.width 400 gives EXACTLY 400. MATCH_PARENT and WRAP_CONTENT are negative, so
        // both become UNSPECIFIED and the child picks its own size rather than filling this view.
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    // === Motion === //

    public boolean isScrolling() {
        // Also true while a startScroll animation runs, since that uses the same scroller.
        return mIsBeingDragged || !mScroller.isFinished();
    }

    public float getVelocityX() {
        // Reports 0 at rest, because the field can still hold a value from the last drag.
        return isScrolling() ? mVelocityX : 0;
    }

    public float getVelocityY() {
        return isScrolling() ? mVelocityY : 0;
    }

    public void fling(int velocityX, int velocityY) {
        // The fling is bounded by the current range; with no child there is nothing to move, so
        // the motion ends at once.
        if (getChildCount() > 0) {
            mFlinging = true;
            mScroller.fling(getScrollX(), getScrollY(), velocityX, velocityY,
                    minScrollX, getMaxScrollX(), minScrollY, getMaxScrollY());
        } else {
            onScrollEnd();
        }
    }

    /**
     * Called when a drag or fling has come to rest.
     */
    protected void onScrollEnd() {
        // Subclasses that override this must call super, or the "end" event is lost.
        fireEvent("end");
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Positions set directly through scrollTo or startScroll fire no "move", because neither
        // flag is set for them.
        if (mIsBeingDragged || mFlinging) {
            fireEvent("move");
        }
    }

    private void startScrollerSteps() {
        mScrollerRunning = true;
        // The start time makes the first step's velocity cover the time since the start; removing
        // the runnable before posting it keeps a single chain running.
        mLastStepTime = AnimationUtils.currentAnimationTimeMillis();
        removeCallbacks(mScrollerStep);
        postOnAnimation(mScrollerStep);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Once a drag has started, every move is taken from the children, which then receive a
        // cancel.
        if (action == MotionEvent.ACTION_MOVE && mIsBeingDragged) {
            return true;
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            mLastMotionY = ev.getY();
            mActivePointerId = ev.getPointerId(0);
            trackVelocity(ev, true);
            // A touch during a fling catches it and starts a drag at once, so intercept returns
            // true and the child does not get the touch as a tap.
            if (!mScroller.isFinished()) {
                catchScroller();
            }
            break;
        case MotionEvent.ACTION_MOVE:
            trackVelocity(ev, false);
            dragIfPastSlop(ev);
            break;
        case MotionEvent.ACTION_POINTER_UP:
            onSecondaryPointerUp(ev);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // The gesture stayed with a child, so onTouchEvent will not see this up; the tracker
            // is released here instead. During a drag, endDrag releases it.
            if (!mIsBeingDragged) {
                recycleVelocityTracker();
            }
            break;
        default:
            break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            mLastMotionY = ev.getY();
            mActivePointerId = ev.getPointerId(0);
            trackVelocity(ev, true);
            if (!mScroller.isFinished()) {
                catchScroller();
            }
            // Claiming the down makes this view receive the rest of a gesture that no child took.
            return true;
        case MotionEvent.ACTION_MOVE: {
            trackVelocity(ev, false);
            if (!mIsBeingDragged) {
                // When no child took the gesture, the slop check has to happen here, because
                // intercept is not consulted.
                dragIfPastSlop(ev);
            }
            int index = ev.findPointerIndex(mActivePointerId);
            if (mIsBeingDragged && index >= 0) {
                float x = ev.getX(index);
                float y = ev.getY(index);
                // A finger moving left gives a positive dx, so the scroll position grows. The cast
                // truncates: a finger going from 100.0 to 99.3 gives dx 0, and a later move to
                // 98.6 gives dx 1 with the reference becoming 99.0.
                int dx = (int) (mLastMotionX - x);
                int dy = (int) (mLastMotionY - y);
                // Only the whole pixels scrolled are taken off, so slow drags still add up.
                mLastMotionX -= dx;
                mLastMotionY -= dy;
                // Clamped by scrollTo, so dragging past an edge stops at that edge.
                scrollTo(getScrollX() + dx, getScrollY() + dy);
            }
            return true;
        }
        case MotionEvent.ACTION_POINTER_DOWN: {
            int index = ev.getActionIndex();
            // The new finger becomes the reference point, so switching fingers does not make the
            // content jump.
            mLastMotionX = ev.getX(index);
            mLastMotionY = ev.getY(index);
            mActivePointerId = ev.getPointerId(index);
            trackVelocity(ev, false);
            return true;
        }
        case MotionEvent.ACTION_POINTER_UP:
            trackVelocity(ev, false);
            onSecondaryPointerUp(ev);
            return true;
        case MotionEvent.ACTION_UP:
            // The up is added so that the last stretch of motion counts toward the fling velocity.
            trackVelocity(ev, false);
            endDrag(true);
            return true;
        case MotionEvent.ACTION_CANCEL:
            // A cancel never flings; passing false zeroes the velocity.
            endDrag(false);
            return true;
        default:
            return true;
        }
    }

    /**
     * A touch stops the running scroller where it is and takes over as a drag.
     */
    private void catchScroller() {
        // Stops the content where it is; removing the runnable and clearing the flag keeps it from
        // firing "end" for the caught motion, and startDrag then fires "begin".
        mScroller.forceFinished(true);
        removeCallbacks(mScrollerStep);
        mScrollerRunning = false;
        mFlinging = false;
        startDrag();
    }

    private void dragIfPastSlop(MotionEvent ev) {
        int index = ev.findPointerIndex(mActivePointerId);
        if (mIsBeingDragged || index < 0) {
            return;
        }
        float x = ev.getX(index);
        float y = ev.getY(index);
        // An axis counts only if it has room to scroll. Example: with slop 8, a move of 10 px
        // across and 3 px down on content no wider than the viewport starts no drag, leaving the
        // gesture to children and parents.
        boolean pastX = Math.abs(x - mLastMotionX) > mTouchSlop && getMaxScrollX() > minScrollX;
        boolean pastY = Math.abs(y - mLastMotionY) > mTouchSlop && getMaxScrollY() > minScrollY;
        if (pastX || pastY) {
            // Resetting the reference to the current point stops the slop distance from being
            // applied as a sudden jump.
            mLastMotionX = x;
            mLastMotionY = y;
            startDrag();
        }
    }

    private void startDrag() {
        mIsBeingDragged = true;
        ViewParent parent = getParent();
        if (parent != null) {
            // Keeps ancestors from taking the rest of this gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        fireEvent("begin");
    }

    /**
     * Ends a drag: "release", then a fling when the finger left fast enough, else onScrollEnd.
     */
    private void endDrag(boolean mayFling) {
        if (mIsBeingDragged) {
            mIsBeingDragged = false;
            int velocityX = mayFling ? (int) mVelocityX : 0;
            int velocityY = mayFling ? (int) mVelocityY : 0;
            fireEvent("release");
            // Either axis can trigger the fling. Example: with a minimum of 50, velocities of 30
            // and -120 fling; below the minimum the velocities are zeroed and the motion ends at
            // once.
            if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) > mMinimumVelocity) {
                fling(velocityX, velocityY);
            } else {
                mVelocityX = 0;
                mVelocityY = 0;
                onScrollEnd();
            }
        }
        // Runs even when no drag was in progress, so every gesture ends with no active pointer and
        // no tracker.
        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
        recycleVelocityTracker();
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        int index = ev.getActionIndex();
        if (ev.getPointerId(index) == mActivePointerId) {
            // When the active finger lifts, another finger takes over: index 0, or index 1 if the
            // lifted finger was 0. The tracker is cleared so the lifted finger's motion does not
            // feed the fling velocity.
            int newIndex = index == 0 ? 1 : 0;
            mLastMotionX = ev.getX(newIndex);
            mLastMotionY = ev.getY(newIndex);
            mActivePointerId = ev.getPointerId(newIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    /**
     * Adds the event to the velocity tracker and keeps the scroll velocity (the opposite of the
     * finger's) in px/s.
     */
    private void trackVelocity(MotionEvent ev, boolean restart) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else if (restart) {
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
        // A unit of 1000 gives px/s, capped at the maximum fling velocity.
        mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
        if (mActivePointerId != MotionEvent.INVALID_POINTER_ID) {
            // Negated because a finger moving left scrolls toward larger scroll values.
            mVelocityX = -mVelocityTracker.getXVelocity(mActivePointerId);
            mVelocityY = -mVelocityTracker.getYVelocity(mActivePointerId);
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    // === Events === //

    protected void fireEvent(String type) {
        lastEvent = type;
        listenerService.fireEvent(this, type);
    }

    @Override
    public void addEventListener(EventListener eventListener, String eventType) {
        listenerService.addEventListener(eventListener, eventType);
    }

    @Override
    public void removeEventListener(EventListener eventListener, String eventType) {
        listenerService.removeEventListener(eventListener, eventType);
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        listenerService.removeEventListener(eventListener);
    }

    @Override
    public void removeAllListeners() {
        listenerService.removeAllListeners();
    }
}
