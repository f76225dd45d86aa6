package com.ixletec.ixletec.player.capture;

/**
 * Feeds the recorder's frames to its encoder while it records.
 */
public class RecordingThread extends Thread {

    private final ScreenRecorder recorder;

    public RecordingThread(ScreenRecorder recorder) {
        super("ScreenRecorder");
        this.recorder = recorder;
    }

    @Override
    public void run() {
    }
}
