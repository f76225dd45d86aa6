package com.ixletec.protostyle.session;

import android.accounts.Account;

/**
 * A null session is a special that can be used when there is no session
 * condition but we need to represent something. This one doesn't have any data
 * to do any actual tasks.
 * 
 */
public class NullSession extends AbstractSession {

    /**
     * Empty strings rather than null, so callers reading these values get "" back.
     */
    public NullSession() {
        setAuthToken("");
        setHost("");
        setId("");
    }

    /**
     * Nothing to start or stop; both calls are no-ops and safe to repeat.
     */
    @Override
    public void start() {
    }

    @Override
    public void end() {
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public String getURIScheme() {
        return "";
    }

    @Override
    public Account getAccount() {
        return null;
    }

    @Override
    public boolean requiresAuthentication() {
        return false;
    }

    @Override
    public boolean canCache() {
        return false;
    }

    @Override
    public boolean isPollingEnabled() {
        return false;
    }

    @Override
    public boolean isSupportingComments() {
        return false;
    }

}
