/*
 * Signs in through an OAuth provider chosen by AuthServiceType, while keeping the account-based
 * behaviour of IxletecSession. Each method looks up the provider service from OAuthFactory by
 * service type and does nothing when none is returned. start() connects the service before the
 * parent start, and end() runs the parent teardown before disconnecting. Suspend, resume, sign-out
 * and revocation are passed on to the service.
 */
package com.ixletec.protostyle.session;

import android.app.Activity;

import com.ixletec.protostyle.IxletecHost;
import com.ixletec.protostyle.session.oauth.OAuthConnectionCallback;
import com.ixletec.protostyle.session.oauth.OAuthFactory;
import com.ixletec.protostyle.session.oauth.OAuthService;
import com.ixletec.protostyle.util.StringUtil;

import java.lang.ref.WeakReference;

public class OAuthSession extends IxletecSession implements Suspendable {

    /**
     * Held weakly so the session does not keep the activity alive. get() returns null once the
     * activity has been collected, and start() then passes that null to connect().
     */
    private WeakReference<Activity> context;

    private AuthServiceType serviceType;

    public OAuthSession(Activity context, AuthServiceType serviceType) {
        this(context, null, serviceType);
    }

    public OAuthSession(Activity context, IxletecHost host, AuthServiceType serviceType) {
        super(host);
        this.context = new WeakReference<Activity>(context);
        this.serviceType = serviceType;
    }

    /**
     * Falls back to the OAuth service's token when the account holds none.
     * 
     * @see com.ixletec.protostyle.session.IxletecSession#getAuthToken()
     */
    @Override
    public String getAuthToken() {
        String authToken = super.getAuthToken();

        if (StringUtil.isEmpty(authToken)) {
            OAuthService service = OAuthFactory.getService(serviceType);
            // The service token is returned but not stored, so each call with an empty account
            // token asks the service again.
            authToken = service != null ? service.getToken() : null;
        }

        return authToken;
    }

    @Override
    public boolean isOAuth() {
        return true;
    }

    /* Overrides */
    @Override
    public void start() {
        OAuthService service = OAuthFactory.getService(serviceType);
        if (service != null) {
            // Marks sign-in as in progress before connecting, and passes the host field directly,
            // so no account lookup through getHost() runs here.
            service.setSignInInProgress(true);
            service.setHost(host);
            service.connect(context.get());
        }
        super.start();
    }

    @Override
    public void end() {
        // The parent end() clears the token, id and host before the service disconnects.
        super.end();
        OAuthService service = OAuthFactory.getService(serviceType);
        if (service != null) {
            service.disconnect();
        }
    }

    @Override
    public String getAvatarURL() {
        OAuthService service = OAuthFactory.getService(serviceType);
        if (service != null) {
            String url = service.getAccountImageURL();
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    @Override
    public void onSuspend() {
        OAuthService service = OAuthFactory.getService(serviceType);
        if (service != null) {
            service.suspend();
        }
    }

    @Override
    public void onResume() {
        OAuthService service = OAuthFactory.getService(serviceType);
        if (service != null) {
            service.resume();
        }
    }

    public void signOut() {
        OAuthService service = OAuthFactory.getService(serviceType);
        if (service != null) {
            service.signOut();
        }
    }

    public void revokeAndDisconnect(OAuthConnectionCallback callback, boolean userFiredSignOut) {
        OAuthService service = OAuthFactory.getService(serviceType);
        if (service != null) {
            service.revokeAndDisconnect(callback, userFiredSignOut);
        }
    }

}
