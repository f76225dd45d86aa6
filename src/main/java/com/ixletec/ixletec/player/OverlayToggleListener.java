package com.ixletec.ixletec.player;

/**
 * Shows the player's overlay when it is hidden, and hides it when it is shown.
 */
public interface OverlayToggleListener {

    void toggleOverlay();
}
