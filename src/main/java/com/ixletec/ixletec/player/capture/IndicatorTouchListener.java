/*
 * Moves the recorder's controlView, or the touched view when there is none, by the finger's raw
 * screen offset once the move exceeds the touch slop.
 */
package com.ixletec.ixletec.player.capture;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user drag the recording badge; a plain tap still reaches its click listener.
 */
public class IndicatorTouchListener implements View.OnTouchListener {

    private final ScreenRecorder recorder;
    private float downX, downY, startX, startY;
    private boolean dragging;

    public IndicatorTouchListener(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View control = this.recorder.controlView != null ? this.recorder.controlView : v;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getRawX();
                this.downY = event.getRawY();
                this.startX = control.getX();
                this.startY = control.getY();
                this.dragging = false;
                // Returning false lets the view's own touch handling see the down, so its click
                // still works if no drag follows.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - this.downX;
                float dy = event.getRawY() - this.downY;
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                // Raw coordinates keep the offset steady while the view moves; with a slop of 8
                // px, a move of 5,6 (7.8) stays a tap and 6,6 (8.5) starts a drag.
                if (this.dragging || Math.hypot(dx, dy) > slop) {
                    this.dragging = true;
                    control.setX(this.startX + dx);
                    control.setY(this.startY + dy);
                }
                return this.dragging;
            default:
                return this.dragging;
        }
    }
}
