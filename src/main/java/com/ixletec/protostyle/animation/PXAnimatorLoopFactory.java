/*
 * Supplies the time-based loop that AnimationManager drives.
 */
package com.ixletec.protostyle.animation;

public class PXAnimatorLoopFactory {

    private PXAnimatorLoopFactory() {
    }

    public static PXAnimatorLoop create() {
        return new PXTimeAnimatorLoop();
    }

}
