/*
 * Turns accelerometer readings into overlay toggles. The magnitude of each reading in g is
 * compared with a threshold, and a time gap on elapsed realtime keeps one shake from toggling the
 * overlay several times.
 */
package com.ixletec.ixletec.player;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer and toggles the overlay when the device is shaken: an acceleration
 * above SHAKE_THRESHOLD_G, at most once in SHAKE_INTERVAL_MS.
 */
public class ShakeDetector implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_G = 2.5f;
    private static final long SHAKE_INTERVAL_MS = 1000L;

    public OverlayToggleListener listener;

    private long lastShake;

    @Override
    public void onSensorChanged(SensorEvent event) {
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // At rest the magnitude is about 1 g from gravity alone; a reading of (24.5, 0, 9.8) m/s²
        // gives about 2.69 g, which counts as a shake.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        long now = SystemClock.elapsedRealtime();
        // A lastShake of 0 means there has been no shake yet; elapsedRealtime is monotonic, so
        // changes to the wall clock cannot shorten or stretch the interval.
        if (gForce > SHAKE_THRESHOLD_G && (this.lastShake == 0 || now - this.lastShake >= SHAKE_INTERVAL_MS)) {
            this.lastShake = now;
            if (this.listener != null) {
                this.listener.toggleOverlay();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
