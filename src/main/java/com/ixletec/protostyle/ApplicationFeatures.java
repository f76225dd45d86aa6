package com.ixletec.protostyle;

/**
 * This interface defines application-wide features.
 */
public interface ApplicationFeatures {
    /** True if comment support is enabled. */
    boolean COMMENTS_SUPPORTED = false;

    /** True if file saving is supported. */
    boolean SAVING_SUPPORTED = false;

    /** True if USB support is enabled. */
    boolean USB_SUPPORTED = false;
}
