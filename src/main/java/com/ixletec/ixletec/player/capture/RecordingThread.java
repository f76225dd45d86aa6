package com.ixletec.ixletec.player.capture;

import android.os.Handler;
import android.os.Looper;

import com.ixletec.protostyle.util.ProtostyleLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Feeds the recorder's frames to its encoder while it records: at the frame rate it has the UI
 * thread draw the prototype into a frame and encodes it here, off the UI thread. When the capture
 * stops it ends the video and tells the recorder on the UI thread.
 */
public class RecordingThread extends Thread {

    private final ScreenRecorder recorder;

    public RecordingThread(ScreenRecorder recorder) {
        super("ScreenRecorder");
        this.recorder = recorder;
    }

    @Override
    public void run() {
        final ScreenRecorder recorder = this.recorder;
        Handler ui = new Handler(Looper.getMainLooper());
        long start = System.nanoTime();
        long next = start;
        boolean written = false;
        try {
            while (recorder.capturing.get()) {
                final CountDownLatch drawn = new CountDownLatch(1);
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (recorder.capturing.get()) {
                                recorder.drawFrame();
                            }
                        } finally {
                            drawn.countDown();
                        }
                    }
                });
                if (drawn.await(1, TimeUnit.SECONDS)) {
                    recorder.encodeFrame((System.nanoTime() - start) / 1000L);
                }
                next += 1000000000L / ScreenRecorder.FRAME_RATE;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                }
            }
            recorder.finish(false);
            written = true;
        } catch (Exception e) {
            ProtostyleLog.e(ScreenRecorder.TAG, e, "Error while recording");
        } finally {
            recorder.release();
        }
        final boolean done = written;
        ui.post(new Runnable() {
            @Override
            public void run() {
                recorder.onThreadDone(done);
            }
        });
    }
}
