package com.ixletec.ixletec.player;

/**
 * What BaseActivity retains across a configuration change: the object of a RetainedStateProvider.
 */
public class NonConfigState {

    public final Object custom;

    public NonConfigState(Object custom) {
        this.custom = custom;
    }
}
