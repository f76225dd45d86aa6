package com.ixletec.protostyle;

/**
 * Marker interface with no methods; implementing it only tags a type.
 */
public interface PrototypeActivity
{
    // nothing to implement
}
