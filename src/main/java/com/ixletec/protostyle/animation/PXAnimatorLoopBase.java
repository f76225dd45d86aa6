/*
 * Shared bookkeeping for animation loops. It holds animators and per-frame commits, and a subclass
 * drives frames by calling doTick with a timestamp. The first successful add of an animator, or
 * any added commit, calls onStart, and the started flag is never cleared here. Each doTick ends
 * and removes the animators found ended on the previous frame, ticks the rest, then runs and drops
 * that frame's commits.
 */
package com.ixletec.protostyle.animation;

import com.ixletec.protostyle.util.ProtostyleLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PXAnimatorLoopBase implements PXAnimatorLoop {

    private static final String TAG = PXAnimatorLoopBase.class.getSimpleName();

    protected List<PXAnimator> animations;
    protected List<PXAnimator> finishedAnimations;
    protected Set<PXFrameCommit> frameCommits;
    /**
     * Set by the first add and never reset in this class, so these methods call onStart at most
     * once per loop.
     */
    protected boolean started = false;

    public PXAnimatorLoopBase() {
        this.animations = Collections.synchronizedList(new ArrayList<PXAnimator>());
        this.finishedAnimations = Collections.synchronizedList(new ArrayList<PXAnimator>());
        this.frameCommits = Collections.synchronizedSet(new HashSet<PXFrameCommit>());
    }

    @Override
    public void addAnimation(PXAnimator anim) {
        if (anim == null) {
            ProtostyleLog.w(TAG, "null animation ignored in addAnimation");
            return;
        }

        boolean added = false;

        synchronized (animations) {
            if (!animations.contains(anim)) {
                animations.add(anim);
                added = true;
            }
        }

        if (added && !started) {
            started = true;
            this.onStart();
        }
    }

    /**
     * The animator is ended before removal, so its end event fires even if it had only reached t
     * of 1.
     */
    private void removeAnimation(PXAnimator anim) {
        if (anim != null) {
            if (!anim.isEnded()) {
                anim.end();
            }

            synchronized (animations) {
                this.animations.remove(anim);
            }
        }
    }

    @Override
    public void addFrameCommit(PXFrameCommit commit) {
        synchronized (frameCommits) {
            this.frameCommits.add(commit);
        }

        if (!started) {
            started = true;
            this.onStart();
        }
    }

    @Override
    public void clearAnimations() {
        synchronized (animations) {
            this.animations.clear();
        }
    }

    protected abstract void onStart();

    /**
     * An animator found ended in one tick is moved to finishedAnimations, and is ended and removed
     * at the start of the next tick, so it stays in the list for one extra frame.
     */
    protected void doTick(long currentTimestamp) {
        synchronized (finishedAnimations) {
            for (PXAnimator anim : finishedAnimations) {
                anim.end();
                this.removeAnimation(anim);
            }
            finishedAnimations.clear();
        }

        synchronized (animations) {
            // Walks a copy: a listener may start an animation during this tick.
            for (PXAnimator anim : new ArrayList<PXAnimator>(animations)) {
                if (anim.isEnded()) {
                    finishedAnimations.add(anim);
                } else {
                    anim.tick(currentTimestamp);
                }
            }
        }

        // Commits run after all animators have ticked, so they see this frame's values. They are
        // dropped before they run and must be registered again for each frame; a commit may do so
        // from its own callback.
        synchronized (frameCommits) {
            List<PXFrameCommit> commits = new ArrayList<PXFrameCommit>(frameCommits);
            frameCommits.clear();
            for (PXFrameCommit frameCommit : commits) {
                frameCommit.commit(currentTimestamp);
            }
        }
    }

}
