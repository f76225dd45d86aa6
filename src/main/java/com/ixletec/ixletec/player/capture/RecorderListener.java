package com.ixletec.ixletec.player.capture;

import java.io.File;

/**
 * Told when a screen recording starts and when its video file is done.
 */
public interface RecorderListener {

    void onRecordingStarted(ScreenRecorder recorder);

    void onRecordingFinished(ScreenRecorder recorder, File file);
}
