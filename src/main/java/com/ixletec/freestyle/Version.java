package com.ixletec.freestyle;

/**
 * Version information for the Ixletec Freestyle libraries.
 * 
 */
public interface Version
{
    /**
     * The current API version.
     */
    public final static int IXLETEC_FREESTYLE_API_VERSION = 2;

    /**
     * The current Ixletec Freestyle version.
     */
    public final static String IXLETEC_FREESTYLE_VERSION = "0.3.2";
}
