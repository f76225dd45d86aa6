/*
 * A timed animation whose progress t runs from 0 to 1. It is advanced by tick from an animator
 * loop and reports begin, tick and end events to its listeners. The first tick fixes the start of
 * any delay, and the first tick past that delay calls begin. Each later tick computes t from the
 * time elapsed since begin and fires a tick event. The animation counts as ended once end is
 * called or t reaches exactly 1 with a non-negative duration.
 */
package com.ixletec.protostyle.animation;

import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.event.EventListenerService;
import com.ixletec.protostyle.event.EventSource;
import com.ixletec.protostyle.util.ProtostyleLog;

public class PXAnimator implements EventSource {

    public static final long DEFAULT_DURATION_MS = 250L;
    public static String EVENT_ANIMATION_BEGIN = "animationBegin";
    public static String EVENT_ANIMATION_END = "animationEnd";
    public static String EVENT_ANIMATION_TICK = "animationTick";
    private static String TAG = PXAnimator.class.getSimpleName();
    /**
     * Set by setAboutToStart before ticking begins and cleared by begin and reset. isActive counts
     * it as active, and canStart counts it as already taken.
     */
    protected boolean aboutToStart = false;
    protected boolean started = false;
    protected boolean ended = false;
    /**
     * Stays 0 when there is no delay, so the first tick with a positive timestamp begins the
     * animation at once.
     */
    protected long delayUntil = 0L;
    protected long startTimestamp;
    /**
     * Delay before the animation starts in milliseconds.
     */
    protected long delayMs;
    /**
     * Duration of the animation in milliseconds.
     */
    protected long durationMs;
    /**
     * Progress clamped to [0, 1]. It is set to 0 by begin and reset, and otherwise written only
     * while started and not ended.
     */
    protected float t;
    protected long lastTimestamp;
    protected long previousTimestamp;
    protected boolean hasFirstTick = false;
    protected EventListenerService listenerService = new EventListenerService();

    protected PXAnimator(long durationMs, long delayMs) {
        this.durationMs = durationMs;
        this.delayMs = delayMs;
    }

    public boolean isAboutToStart() {
        return aboutToStart;
    }

    public void setAboutToStart() {
        aboutToStart = true;
    }

    public boolean canStart() {
        return (!aboutToStart && !started && !isEnded());
    }

    public boolean isActive() {
        return (isAboutToStart() || isStarted()) && !isEnded();
    }

    /**
     * Clearing hasFirstTick makes the next tick restart the delay from that tick's timestamp, so a
     * reset animator can run again from the beginning.
     */
    public void reset() {
        this.t = 0;
        this.started = this.ended = this.aboutToStart = this.hasFirstTick = false;
    }

    /**
     * t is reset even when begin is called a second time, but that call only logs and fires no
     * event.
     */
    public void begin() {
        t = 0;
        if (started == false) {
            this.started = true;
            this.ended = false;
            this.aboutToStart = false;
            this.listenerService.fireEvent(this, EVENT_ANIMATION_BEGIN);
        } else {
            ProtostyleLog.w(TAG, "begin() called when started == true");
        }
    }

    /**
     * started becomes false, so isStarted is false after ending. A repeated end only logs and
     * fires nothing.
     */
    public void end() {
        if (ended == false) {
            this.ended = true;
            this.started = false;
            this.listenerService.fireEvent(this, EVENT_ANIMATION_END);
        } else {
            ProtostyleLog.w(TAG, "end() called when ended == true");
        }
    }

    public boolean isStarted() {
        return this.started;
    }

    public boolean isEnded() {
        // An animator can end without end being called: with a duration of 0, the first tick after
        // begin sets t to 1. A negative duration also sets t to 1, but fails the duration check,
        // so it runs until end is called.
        return this.ended || (durationMs >= 0 && 1.0f == this.t);
    }

    /**
     * Advances the animation to the given timestamp, keeping t within [0, 1].
     *
     * @param timestamp the current frame time in milliseconds
     */
    public void tick(long timestamp) {
        // Example: with a delay of 100, a first tick at 1000 sets delayUntil to 1100. Ticks at
        // 1050 and 1100 keep waiting because the comparison is strict. A tick at 1116 begins the
        // animation with startTimestamp 1116 and fires no tick event. With a duration of 250, a
        // tick at 1241 gives t = 125/250 = 0.5, and any tick at 1366 or later gives t = 1, after
        // which isEnded holds.
        this.previousTimestamp = this.lastTimestamp;
        this.lastTimestamp = timestamp;
        if (!this.hasFirstTick) {
            this.previousTimestamp = this.lastTimestamp;
            this.hasFirstTick = true;

            // The delay counts from the first tick.
            if (delayMs > 0) {
                delayUntil = delayMs + timestamp;
            }
        }
        if (!started) {
            if (timestamp > delayUntil) {
                this.startTimestamp = this.lastTimestamp;
                this.begin();
            }
        } else if (started && !isEnded()) {
            // Started but not ended yet.
            float dif = lastTimestamp - startTimestamp;
            t = (durationMs > 0) ? (dif / durationMs) : 1.0f;
            t = (t > 1) ? 1 : ((t < 0) ? 0 : t);

            this.listenerService.fireEvent(this, EVENT_ANIMATION_TICK);
        }
    }

    /**
     * Uses the last tick's timestamp and is measured from begin. Before begin, startTimestamp is
     * still 0.
     */
    public long getElapsedTime() {
        return this.lastTimestamp - startTimestamp;
    }

    /**
     * The time between the last two ticks. It is 0 on the first tick, because previousTimestamp is
     * set equal to lastTimestamp there.
     */
    public long getElapsedSincePrevious() {
        return this.lastTimestamp - previousTimestamp;
    }

    public long getDelay() {
        return this.delayMs;
    }

    public long getDuration() {
        return this.durationMs;
    }

    public float getT() {
        return this.t;
    }

    public void setDelay(long delay) {
        this.delayMs = delay;
    }

    public void setDuration(long duration) {
        this.durationMs = duration;
    }

    @Override
    public void addEventListener(EventListener eventListener, String eventType) {
        this.listenerService.addEventListener(eventListener, eventType);
    }

    /**
     * Subscribes one listener to all three event types.
     */
    public void addEventListener(EventListener listener) {
        this.addEventListener(listener, EVENT_ANIMATION_BEGIN);
        this.addEventListener(listener, EVENT_ANIMATION_TICK);
        this.addEventListener(listener, EVENT_ANIMATION_END);
    }

    @Override
    public void removeEventListener(EventListener eventListener, String eventType) {
        this.listenerService.removeEventListener(eventListener, eventType);
    }

    @Override
    public void removeEventListener(EventListener eventListener) {
        this.listenerService.removeEventListener(eventListener);
    }

    @Override
    public void removeAllListeners() {
        this.listenerService.removeAllListeners();
    }

    protected void fireEvent(String eventType) {
        this.listenerService.fireEvent(this, eventType);
    }
}
