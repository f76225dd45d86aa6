package com.ixletec.freestyle.cg.paint;

/**
 * A fill parsed from a style value.
 */
public interface PXPaint {

    /** True when the paint must be fetched from the network, off the UI thread. */
    boolean isAsynchronous();

}
