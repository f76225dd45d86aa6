/*
 * Declares a single check for whether a session is currently busy.
 */
package com.ixletec.protostyle.session;

public interface SerialConnectionSession {

    boolean isBusy();

}
