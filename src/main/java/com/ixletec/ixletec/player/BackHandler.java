package com.ixletec.ixletec.player;

/**
 * A page that handles the Back key before its activity does.
 */
public interface BackHandler {

    /** Returns true when the back press was consumed. */
    boolean handleBack();
}
