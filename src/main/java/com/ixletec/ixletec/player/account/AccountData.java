package com.ixletec.ixletec.player.account;

/**
 * What a desktop pairing hands to the sign-in: the token it received, encrypted with the account
 * secret, the desktop's id and its address.
 */
public class AccountData {

    public String encryptedToken;

    public String uuid;

    public String host;

    public int port;
}
