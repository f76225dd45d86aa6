/*
 * Raises an alarm when update() stops being called: a daemon Timer wakes every checkInterval
 * milliseconds and compares the time since the last update with that interval. Listeners hear
 * onProblemDetected once when the gap grows too long and onProblemResolved once updates resume,
 * both on the timer thread. In non-continuous mode the first problem also stops the timer, so no
 * resolve follows.
 */
package com.ixletec.protostyle.util;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TaskWatchdog {

    private Set<TaskWatchdogListener> listeners;
    private Timer timer;

    /**
     * Written by update() on the caller's thread and read on the timer thread, hence volatile.
     */
    private volatile long lastUpdate;
    private long checkInterval;
    private boolean continuous;

    private volatile boolean problemDetected;

    public TaskWatchdog(long checkInterval, boolean continuous) {

        this.checkInterval = checkInterval;
        this.continuous = continuous;

        this.listeners = new HashSet<TaskWatchdogListener>();
    }

    public void start() {

        // Cancelling any earlier timer first keeps a second start() from leaving two tasks
        // running, and calling update() before scheduling makes the first check measure from now.
        stop();

        this.timer = new Timer(true);
        update();
        this.timer.schedule(new WatchdogTask(), this.checkInterval, this.checkInterval);
    }

    public void stop() {

        this.problemDetected = false;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void update() {

        this.lastUpdate = System.currentTimeMillis();
    }

    public void addListener(TaskWatchdogListener listener) {

        synchronized (this.listeners) {
            if (listener != null) {
                this.listeners.add(listener);
            }
        }
    }

    public void removeListener(TaskWatchdogListener listener) {

        synchronized (this.listeners) {
            if (listener != null) {
                this.listeners.remove(listener);
            }
        }
    }

    private void notifyProblem() {

        this.problemDetected = true;
        TaskWatchdogListener[] allListeners = getListeners();

        for (TaskWatchdogListener listener : allListeners) {
            listener.onProblemDetected();
        }
    }

    private void notifyResolved() {

        this.problemDetected = false;
        TaskWatchdogListener[] allListeners = getListeners();

        for (TaskWatchdogListener listener : allListeners) {
            listener.onProblemResolved();
        }
    }

    private TaskWatchdogListener[] getListeners() {

        synchronized (this.listeners) {
            return this.listeners.toArray(new TaskWatchdogListener[this.listeners.size()]);
        }
    }

    private class WatchdogTask extends TimerTask {

        @Override
        public void run() {

            // Example with interval 1000: after an update at 0, the tick at 1000 sees a gap of
            // 1000, which is not over, and the tick at 2000 sees a gap of 2000 and reports a
            // problem.
            if (!problemDetected && (System.currentTimeMillis() - lastUpdate) > checkInterval) {
                notifyProblem();

                // if not monitoring continuously, stop if there was an issue
                if (!continuous) {
                    // stop() also clears problemDetected, so a later start() begins with no
                    // problem flagged.
                    stop();
                }
            }
            else if (problemDetected && (System.currentTimeMillis() - lastUpdate) <= checkInterval) {
                // A tick after a reported problem reports it resolved once update() has been
                // called again within the interval.
                notifyResolved();
            }
        }
    }
}
