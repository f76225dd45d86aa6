// Stand-in for Google Play services' GoogleAuthUtil (not served as a jar). There is no Google
// sign-in service here: for a Google account on the device ("com.google" in the AccountManager)
// it hands out codes itself and keeps each one until it is invalidated.
// - "oauth2:server:..." scopes give a one-time server auth code: "4/" and 32 random hex digits.
// - "audience:server:client_id:<id>" gives an ID token shaped like an unsigned JWT:
//   base64url({"alg":"none","typ":"JWT"}) "." base64url(payload) "." where the payload holds
//   "aud" (the client id), "email" (the account name), "sub" (getAccountId), "iat" and a random
//   "nonce". A stand-in server reads the account from "email".
// - other scopes give an access token of 32 random hex digits.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

    private static final String ACCOUNT_TYPE = "com.google";
    private static final String SERVER_CODE_SCOPE = "oauth2:server:";
    private static final String ID_TOKEN_SCOPE = "audience:server:client_id:";

    private static final Map<String, String> tokens = new HashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();

    private GoogleAuthUtil() {
    }

    public static String getAccountId(Context context, String accountName)
            throws GoogleAuthException, IOException {
        checkAccount(context, accountName);
        return UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        checkAccount(context, accountName);
        String key = accountName + "\n" + scope;
        synchronized (tokens) {
            String token = tokens.get(key);
            if (token == null) {
                token = newToken(accountName, scope);
                tokens.put(key, token);
            }
            return token;
        }
    }

    public static void invalidateToken(Context context, String token) {
        synchronized (tokens) {
            tokens.values().remove(token);
        }
    }

    private static void checkAccount(Context context, String accountName) throws GoogleAuthException {
        if (accountName != null && context != null) {
            for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
                if (accountName.equals(account.name)) {
                    return;
                }
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    private static String newToken(String accountName, String scope) {
        if (scope.startsWith(SERVER_CODE_SCOPE)) {
            return "4/" + randomHex();
        }
        if (scope.startsWith(ID_TOKEN_SCOPE)) {
            try {
                JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
                JSONObject payload = new JSONObject()
                        .put("aud", scope.substring(ID_TOKEN_SCOPE.length()))
                        .put("email", accountName)
                        .put("sub", UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8)).toString())
                        .put("iat", System.currentTimeMillis() / 1000)
                        .put("nonce", randomHex());
                return base64Url(header) + "." + base64Url(payload) + ".";
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return randomHex();
    }

    private static String base64Url(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
