package com.ixletec.ixletec.player.model;

/**
 * Where an item came from. PrototypeItem declares a field of this type and nothing reads it yet.
 */
public enum ItemOrigin {
}
