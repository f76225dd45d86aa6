package com.ixletec.ixletec.player.capture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixletec.ixletec.PrototypeRootLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the prototype's view to a video, with its countdown badge on screen.
 * The video encoder is not written yet: prepare() reports that no recording can start.
 */
public class ScreenRecorder {

    public static String TAG = ScreenRecorder.class.getSimpleName();

    public final AtomicBoolean recording = new AtomicBoolean();
    public final List<RecorderListener> listeners = new CopyOnWriteArrayList<RecorderListener>();
    public Paint touchPaint;
    public PrototypeRootLayout targetView;
    public File outputFile;
    public String title;
    public RecordingSettings settings;
    public WeakReference<Context> contextRef;
    public View controlView;
    public Timer timer;

    public ScreenRecorder(Activity context, RelativeLayout targetView) {
        this.contextRef = new WeakReference<Context>(context);
        this.targetView = targetView instanceof PrototypeRootLayout ? (PrototypeRootLayout) targetView : null;
    }

    /**
     * Sets up the output file and the encoder; false when recording cannot start.
     */
    public boolean prepare() {
        return false;
    }

    public void stopCapture() {
        if (this.targetView != null) {
            this.targetView.setRecordTouchPoints(false);
        }
    }

    public void stop() {
        stopCapture();
        this.recording.set(false);
        removeControls();
    }

    public void finish(boolean abort) throws Exception {
    }

    public void release() {
    }

    public void removeControls() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.controlView != null && this.controlView.getParent() instanceof ViewGroup) {
            ((ViewGroup) this.controlView.getParent()).removeView(this.controlView);
        }
        this.controlView = null;
    }
}
