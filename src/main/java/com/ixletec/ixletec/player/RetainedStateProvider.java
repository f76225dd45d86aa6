package com.ixletec.ixletec.player;

/**
 * A screen that hands an object over to its next instance after a configuration change.
 */
public interface RetainedStateProvider {

    Object getRetainedState();
}
