/*
 * Callbacks a TaskWatchdog makes on its timer thread.
 */
package com.ixletec.protostyle.util;

public interface TaskWatchdogListener {

    public void onProblemDetected();

    public void onProblemResolved();
}
