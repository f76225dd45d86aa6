package com.ixletec.ixletec.player;

/**
 * Told when loading the prototype or talking to the studio fails.
 */
public interface LoadErrorListener {

    void onError(Throwable t, String msg);
}
