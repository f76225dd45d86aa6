package com.ixletec.ixletec.player.account;

/**
 * App-wide state of the signed-in account. ACTION_CHANGED is sent locally once sign-in has pushed
 * the account's session.
 */
public class AccountState {

    public static final String ACTION_CHANGED = "com.ixletec.ixletec.player.action.ACCOUNT_CHANGED";

    private static final AccountState instance = new AccountState();

    public final Checklist checklist = new Checklist();

    public static AccountState getInstance() {
        return instance;
    }
}
