package com.ixletec.protostyle;

/**
 * Build configuration flags.
 * 
 */
public interface ProtostyleConfig
{
    /**
     * Compile-time constant, so callers inline it and need rebuilding when it changes.
     */
    boolean IS_PLAY_STORE = false;
}
