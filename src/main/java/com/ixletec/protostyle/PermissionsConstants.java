/*
 * Request codes for runtime permission requests, letting callers distinguish each response.
 */
package com.ixletec.protostyle;

/**
 * Various permission-related constants.
 */
public interface PermissionsConstants {
    public final static int PERMISSION_REQUEST_EXTERNAL_STORAGE = 10;
    public final static int PERMISSION_REQUEST_CONTACTS = 11;
}
