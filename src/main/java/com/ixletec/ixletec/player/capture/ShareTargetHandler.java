package com.ixletec.ixletec.player.capture;

/**
 * An app that the video may be shared with.
 */
public interface ShareTargetHandler {

    /** Called before the app's activities are matched. */
    void prepare();

    /** The one activity of the app that takes the video, or null for all of them. */
    String getActivityName();
}
