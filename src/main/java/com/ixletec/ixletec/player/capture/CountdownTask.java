/*
 * A TimerTask that, on each run, works out the time left from the recording settings' duration and
 * the time the task was created. It updates the badge's number and pie on the UI thread and stops
 * the recorder when no time is left.
 */
package com.ixletec.ixletec.player.capture;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.TimerTask;

/**
 * Counts the recording down on its badge and stops it when the time is up.
 */
public class CountdownTask extends TimerTask {

    private final ScreenRecorder recorder;
    private final Activity activity;
    private final TextView view;
    private final CountdownDrawable drawable;
    private final long start = SystemClock.elapsedRealtime();

    public CountdownTask(ScreenRecorder recorder, Activity activity, TextView view, CountdownDrawable drawable) {
        this.recorder = recorder;
        this.activity = activity;
        this.view = view;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        final long durationMs = this.recorder.settings.durationSec * 1000L;
        final long leftMs = Math.max(0L, durationMs - (SystemClock.elapsedRealtime() - this.start));
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rounds up so the last second shows 1 rather than 0: with 30 s and 12.3 s
                // elapsed, 17700 ms left shows 18 and progress 0.59.
                view.setText(String.valueOf((leftMs + 999L) / 1000L));
                drawable.setProgress(durationMs > 0 ? (float) leftMs / durationMs : 0f);
                if (leftMs == 0L) {
                    recorder.stop();
                }
            }
        });
        if (leftMs == 0L) {
            cancel();
        }
    }
}
