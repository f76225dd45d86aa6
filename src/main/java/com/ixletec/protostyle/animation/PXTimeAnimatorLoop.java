package com.ixletec.protostyle.animation;

import android.animation.TimeAnimator;
import android.view.animation.AnimationUtils;

/**
 * Animation loop that's based on a TimeAnimator.
 * Ticks are stamped with AnimationUtils.currentAnimationTimeMillis()
 * rather than with the times reported by the TimeAnimator.
 */
public class PXTimeAnimatorLoop extends PXAnimatorLoopBase implements TimeAnimator.TimeListener {

    private TimeAnimator timeAnimator;

    public PXTimeAnimatorLoop() {
        super();

        // The listener is attached once here. The animator does not tick until onStart runs.
        timeAnimator = new TimeAnimator();
        timeAnimator.setTimeListener(this);
    }

    //-----------------------------------------------------------------------
    // TimeAnimator.TimeListener implementation
    //-----------------------------------------------------------------------
    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        // totalTime and deltaTime are ignored. Only the clock value read here reaches doTick.
        doTick(AnimationUtils.currentAnimationTimeMillis());
    }

    //-----------------------------------------------------------------------
    // PXAnimatorLoopBase overrides
    //-----------------------------------------------------------------------

    @Override
    protected void onStart() {
        // Repeated onStart calls leave a running animator untouched instead of starting it again.
        if (!timeAnimator.isStarted()) {
            timeAnimator.start();
        }
    }
}
