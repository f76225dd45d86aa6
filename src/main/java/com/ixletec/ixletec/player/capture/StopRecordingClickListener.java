package com.ixletec.ixletec.player.capture;

import android.view.View;

/**
 * A tap on the recording badge ends the recording.
 */
public class StopRecordingClickListener implements View.OnClickListener {

    private final ScreenRecorder recorder;

    public StopRecordingClickListener(ScreenRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onClick(View v) {
        this.recorder.stop();
    }
}
