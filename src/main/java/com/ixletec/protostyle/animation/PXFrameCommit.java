package com.ixletec.protostyle.animation;

/**
 * Interface for frame-by-frame commit of animation loops.
 */
public interface PXFrameCommit {
    /**
     * Commit animation frame, used for a render update.
     * @param timestamp time stamp of invocation
     */
    public void commit(long timestamp);
}
