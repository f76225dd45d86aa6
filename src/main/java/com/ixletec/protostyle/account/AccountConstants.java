package com.ixletec.protostyle.account;

/**
 * Interface defining account-related constants.
 * 
 */
public interface AccountConstants {
    /** The user preferences default sign-in status. */
    String NEED_LOGIN_PREF = "need-login";
    /** The account authentication URI. */
    String AUTHORITY = "com.ixletec.provider";
    /** The account type. */
    String ACCOUNT_TYPE = "com.ixletec";
    /** The key used to fetch the type of authentication in the account manager. */
    String AUTH_TYPE = "auth-type";
    /** The authentication type indicating OAuth. */
    String AUTH_TYPE_OAUTH = "oauth";
    /** The authentication type indicating password authentication. */
    String AUTH_TYPE_PASSWORD = "password";
    /** The key used to fetch the domain in the account manager. */
    String DOMAIN_KEY = "host";
    /** The key used to fetch the locally-generated authentication token in the account manager. */
    String KEY_LOCAL_AUTHTOKEN = "local_authtoken";
    /** The key used to fetch the locally-generated account ID in the account manager. */
    String KEY_LOCAL_UUID = "local_uuid";
    /** The key to use to fetch/store the service configuration in/from the account settings. */
    String SERVICE_CONFIGURATION = "service-configuration";
    /** The REQ code used to launch the OAuth sign-in page. */
    int REQ_OAUTH_SIGN_IN = 0;
    /** The REQ code used to launch the sign-up page. */
    int REQ_SIGNUP = 1;
    /** The REQ code used to launch the OAuth sign-in page with additional permissions. */
    int REQ_OAUTH_ADDITIONAL_PERMISSIONS = 2;
    /** The default type of OAuth token. */
    String DEFAULT_TOKEN_TYPE = "access";
    /** The key/password used for encryption of tokens. */
    String AUTH_KEY_SECRET = "AUTH_KEY_SECRET_PLACEHOLDER";
}
