/*
 * Detects when the app has left the foreground by arming a daemon timer on each activity pause and
 * disarming it on each resume. If no resume arrives before the timer fires, the timer thread sets
 * the backgrounded flag and calls onSuspend on each Suspendable session. The next resume clears
 * the flag and calls onResume on them. The timer is stored on the IxletecApplication rather than
 * here, so pauses from different activities share one pending countdown, and switching activities
 * within the timeout does not count as going to the background.
 */
package com.ixletec.ixletec.player;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.session.Suspendable;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tells when the app goes to the background: no activity resumed within
 * IxletecApplication.TIMEOUT_MS of a pause. The sessions that hold a connection are then suspended,
 * and resumed when an activity comes back.
 */
public class LifecycleTracker {

    private static final LifecycleTracker instance = new LifecycleTracker();

    /**
     * Written on the timer thread and read on the main thread, hence volatile; it is true only
     * between a fired timer and the next resume.
     */
    private volatile boolean backgrounded;

    public final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityPaused(Activity activity) {
            final IxletecApplication application = (IxletecApplication) activity.getApplication();
            // Any countdown left from an earlier pause is cancelled before the new one is created,
            // so at most one timer is pending; the daemon Timer does not keep the process alive.
            application.cancelTimer();
            application.timer = new Timer(true);
            IxletecApplication.markTimerRunning(application);
            application.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, not the main thread; the running flag is cleared
                    // first, since this countdown has now ended.
                    application.timerRunning = false;
                    backgrounded = true;
                    ProtostyleLog.logMiscEvent("appState", "background", null);
                    for (Session session : SessionManager.getAllSessions()) {
                        if (session instanceof Suspendable) {
                            ((Suspendable) session).onSuspend();
                        }
                    }
                }
            }, IxletecApplication.TIMEOUT_MS);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            ((IxletecApplication) activity.getApplication()).cancelTimer();
            // A resume that arrives within the timeout only cancels the countdown, so sessions get
            // onResume only after an earlier onSuspend.
            if (backgrounded) {
                backgrounded = false;
                ProtostyleLog.logMiscEvent("appState", "foreground", null);
                for (Session session : SessionManager.getAllSessions()) {
                    if (session instanceof Suspendable) {
                        ((Suspendable) session).onResume();
                    }
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static LifecycleTracker getInstance() {
        return instance;
    }
}
