package com.ixletec.protostyle.animation;

/**
 * Drives registered animators and one-shot frame commits once per frame.
 */
public interface PXAnimatorLoop {

    /**
     * Adds a new animation to the looper
     */
    void addAnimation(PXAnimator anim);

    void addFrameCommit(PXFrameCommit commit);

    void clearAnimations();
}
