/*
 * Signs the user in with a Google account through Play services and trades the Google credentials
 * for a session token from the app's own server. connect first reads any stored token and, if
 * there is one, confirms it against the server, blocking for up to two seconds; only then is the
 * API client connected. Once the client connects, a background task reads the account name, id and
 * image, and, when no token exists, exchanges a one-time auth code and ID token at the host's auth
 * path. The single pending callback, the token and the suspended flag are shared by every path,
 * and setHost must run before connecting or the exchange yields no token.
 */
package com.ixletec.protostyle.session.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.account.AccountConstants;
import com.ixletec.protostyle.session.AuthenticationException;
import com.ixletec.protostyle.session.Session;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.CryptoUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.ProtostyleServerUtil;
import com.ixletec.protostyle.util.StringUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages everything related to Google OAuth
 */
public class GoogleOAuthService implements OAuthService, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = GoogleOAuthService.class.getSimpleName();

	/**
	 * Seconds the revoke result callback is given to wait for its result.
	 */
	private static final int REVOKE_TIMEOUT_SECONDS = 10;

	/**
	 * Singleton created lazily by getInstance; OAuthFactory hands out this one object.
	 */
	private static GoogleOAuthService instance;
	/**
	 * Puts the https scheme, the host, then the path with no separator added, so each path
	 * constant must begin with a slash.
	 */
	private static String URL_PATTERN = "https://%s%s";
	private static String IXLETEC_MOBILE_AUTH_PATH = "/mobile/auth/google";
	private static String IXLETEC_MOBILE_AUTH_CONFIRM = "/mobile/auth/confirm";
	private static String IXLETEC_WEB_APP_ID = "YOUR_WEB_CLIENT_ID";
			
	private static String EMAIL_SCOPE = "email";

	private static String[] SCOPES = new String[] { EMAIL_SCOPE, "profile" };

	/**
	 * Request string for GoogleAuthUtil.getToken asking for a one-time server authorization code
	 * for the web client id, limited to the email scope.
	 */
	private static String OFFLINE_AUTH_CODE_REQ = String.format(Locale.US,
			"oauth2:server:client_id:%s:api_scope:%s", IXLETEC_WEB_APP_ID,
			EMAIL_SCOPE);
	/**
	 * Request string asking for an ID token whose audience is the web client id.
	 */
	private static String OFFLINE_ID_CODE_REQ = String.format(Locale.US,
			"audience:server:client_id:%s", IXLETEC_WEB_APP_ID);

	/**
	 * Server session token, either decrypted from the account store or obtained from the exchange
	 * in onPostConnection.
	 */
	private String token;
	/**
	 * Last failed connection result, read by resolveSignInError to start its resolution.
	 */
	private ConnectionResult connectionResult;
	/**
	 * Held weakly so the singleton does not keep a finished activity alive.
	 */
	private WeakReference<Activity> activityContext;
	/**
	 * Allows one retry of the token exchange per connect; connect resets it.
	 */
	private AtomicBoolean authorizationFailedBefore = new AtomicBoolean(false);
	/**
	 * While true, cleanUp keeps the token and callback so resume can continue the same session.
	 */
	private AtomicBoolean suspended = new AtomicBoolean(false);

	private String host;

	private GoogleApiClient apiClient;
	private boolean signInInProgress;
	private boolean intentInProgress;
	/**
	 * The one pending listener; it is cleared after it receives onConnected or onError.
	 */
	private OAuthConnectionCallback callback;

	/**
	 * These three are filled by the background task in onPostConnection.
	 */
	private String accountName;
	private String id;
	private String imageUrl;

	private GoogleOAuthService() {
		super();
	}

	public static GoogleOAuthService getInstance() {
		synchronized (GoogleOAuthService.class) {
			if (instance == null) {
				instance = new GoogleOAuthService();
			}
		}
		return instance;
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public String getAccountName() {
		return accountName;
	}

	@Override
	public String getAccountID() {
		return id;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String getAccountImageURL() {
		return imageUrl;
	}

	@Override
	public void setSignInInProgress(boolean inProgress) {
		this.signInInProgress = inProgress;
	}

	@Override
	public boolean isSignInInProgress() {
		return signInInProgress;
	}

	@Override
	public void setIntentInProgress(boolean inProgress) {
		this.intentInProgress = inProgress;
	}

	@Override
	public boolean isIntentInProgress() {
		return intentInProgress;
	}

	@Override
	public void connect(Activity activity) {
		connect(activity, null);
	}

	@Override
	public void connect(Activity activity, OAuthConnectionCallback callback) {
		// The callback is replaced here, so an earlier pending one is never notified.
		this.token = getStoredAuthToken();
		this.callback = callback;
		this.activityContext = new WeakReference<Activity>(activity);

		// With no token this is true and the client connects to fetch one; a stored token that
		// fails validation stops here without connecting.
		if (onPreConnection()) {
			connect();
		}
	}

	/**
	 * Builds the client once, with the application context, the Plus API and both scopes, and
	 * reuses it for every later connect.
	 */
	private void connect() {
		if (apiClient == null) {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(Protostyle.getAppContext())
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(Plus.API);
			for (String scope : SCOPES) {
				builder.addScope(new Scope(scope));
			}
			apiClient = builder.build();
		}
		if ((apiClient != null) && !apiClient.isConnected() && !apiClient.isConnecting()) {
			// A fresh connection attempt gets its own single exchange retry.
			authorizationFailedBefore.set(false);
			apiClient.connect();
		}
	}

	@Override
	public boolean isConnected() {
		return (apiClient != null) && apiClient.isConnected();
	}

	@Override
	public boolean isConnecting() {
		return (apiClient != null) && apiClient.isConnecting();
	}

	@Override
	public void disconnect() {
		cleanUp();
		if (apiClient != null) {
			apiClient.disconnect();
		}
	}

	@Override
	public void suspend() {
		// getAndSet makes repeated suspend calls disconnect only once; the flag is set before
		// disconnect, so its cleanUp keeps the token and callback.
		if (!suspended.getAndSet(true)) {
			disconnect();
		}
	}

	@Override
	public void resume() {
		// Reconnects only if the client was suspended, so resume without a prior suspend does
		// nothing.
		if (suspended.getAndSet(false)) {
			connect();
		}
	}

	@Override
	public void signOut() {
		cleanUp();
		if (isConnected()) {
			try {
				// The client may no longer be usable despite the check above; the
				// IllegalStateException is logged and sign-out still counts as done.
				Plus.AccountApi.clearDefaultAccount(apiClient);
				apiClient.disconnect();
			} catch (IllegalStateException e) {
				ProtostyleLog.w(TAG, e, "Error while clearing default account.");
			}
		}
	}

	@Override
	public void revokeAndDisconnect(final OAuthConnectionCallback connectionCallback, final boolean triggeredByUser) {
		cleanUp();

		// Turns the Play services Status into onRevoked or onError, falling back to the status
		// text when no message is set.
		revokeAndDisconnect(new ResultCallback<Status>() {
			@Override
			public void onResult(Status status) {
				if (status != null) {
					String message = status.getStatusMessage();
					if (message == null) {
						message = status.toString();
					}
					if (status.isSuccess()) {
						ProtostyleLog.i(TAG, "Successfully revoked and disconnected (%s)", message);
						if (connectionCallback != null) {
							connectionCallback.onRevoked();
						}
					} else {
						ProtostyleLog.e(TAG, "Error while revoking and disconnecting the OAuth credentials (%s)", message);
						if (connectionCallback != null) {
							connectionCallback.onError(new RuntimeException(message));
						}
					}
				} else {
					ProtostyleLog.w(TAG, "Revoke and disconnect: Status was null.");
					if (connectionCallback != null) {
						connectionCallback.onError(new RuntimeException(
								"Status was null"));
					}
				}
			}
		}, triggeredByUser);
	}

	/**
	 * When suspended, a stand-by callback is installed that clears the flag and re-enters this
	 * method once the client reconnects. Otherwise access is revoked only if the client is
	 * connected; if it is not, resultCallback is never called.
	 */
	public void revokeAndDisconnect(final ResultCallback<Status> resultCallback, final boolean triggeredByUser) {
		cleanUp();

		if (suspended.get()) {
			callback = new OAuthConnectionCallback() {
				@Override
				public void onRevoked() {

				}

				@Override
				public void onError(Exception exception) {
					ProtostyleLog.e(TAG, exception, "Error reconnecting");
				}

				@Override
				public void onConnected() {
					suspended.set(false);
					revokeAndDisconnect(resultCallback, triggeredByUser);
				}
			};
			connect();
		} else {
			if (isConnected()) {
				Plus.AccountApi.clearDefaultAccount(apiClient);
				PendingResult<Status> result = Plus.AccountApi
						.revokeAccessAndDisconnect(apiClient);
				if (resultCallback != null) {
					result.setResultCallback(resultCallback, REVOKE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
				}
			}
		}
	}

	/**
	 * Skipped while suspended so the saved session survives until resume.
	 */
	private void cleanUp() {
		if (!suspended.get()) {
			callback = null;
			intentInProgress = false;
			token = null;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Failures are ignored while a resolution intent is running. During interactive sign-in
		// the failure is resolved; otherwise the callback gets onError once with no exception.
		if (!intentInProgress) {
			connectionResult = result;
			if (signInInProgress) {
				resolveSignInError(result);
			} else if (callback != null) {
				callback.onError(null);
				callback = null;
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Interactive sign-in ends here because the client is connected.
		signInInProgress = false;
		onPostConnection();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Attempt to reconnect
		connect();
	}

	@Override
	public boolean onPreConnection() {
		if (StringUtil.isEmpty(token)) {
			token = getStoredAuthToken();
		}
		// Example: stored token empty gives true and a connection; a non-empty token gives
		// whatever the server confirmation returns.
		return !StringUtil.isEmpty(token) ? validateToken(token) : true;
	}

	@Override
	public void onPostConnection() {
		// Runs the account and token work off the main thread; the result is delivered by the
		// three-argument onPostExecute below, which the finally block calls directly on the worker
		// thread.
		new AsyncTask<Void, Void, Void>() {
			private boolean hasError;
			private Exception ex;
			// Set when the user must act on a permission intent; the pending callback is then left
			// unnotified.
			private boolean hasNonBlockingError;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Context context = Protostyle.getAppContext();

					accountName = Plus.AccountApi.getAccountName(apiClient);
					id = GoogleAuthUtil.getAccountId(context, accountName);

					// get user's profile image
					try {
						// A missing profile image is not fatal; the URL is just left null.
						Person person = Plus.PeopleApi.getCurrentPerson(apiClient);
						if (person != null) {
							Person.Image image = person.getImage();
							imageUrl = image.getUrl();
						}
					} catch (Exception e) {
						ProtostyleLog.e(TAG, e, "Error getting the current profile image");
						imageUrl = null;
					}

					// exchange authToken for sessionToken
					if (StringUtil.isEmpty(token)) {
						token = getStoredAuthToken();
					}
					// The exchange only runs when neither memory nor the account store holds a
					// token.
					if (StringUtil.isEmpty(token)) {
						String authCode = GoogleAuthUtil.getToken(context, accountName, OFFLINE_AUTH_CODE_REQ);
						String idCode = GoogleAuthUtil.getToken(context, accountName, OFFLINE_ID_CODE_REQ);
						try {
							token = getSessionToken(host, authCode, idCode);
						} catch (AuthenticationException e) {
							// The first rejection invalidates both cached Google tokens and asks
							// once more; a second rejection in this attempt is an error, and one
							// thrown by the retry reaches the outer AuthenticationException catch.
							if (!authorizationFailedBefore.getAndSet(true)) {
								ProtostyleLog.i(TAG, "Retrying to get a session token by invalidating the previous tokens.");
								// Invalidate the previous token and try again
								GoogleAuthUtil.invalidateToken(context, authCode);
								GoogleAuthUtil.invalidateToken(context, idCode);
								authCode = GoogleAuthUtil.getToken(context, accountName, OFFLINE_AUTH_CODE_REQ);
								idCode = GoogleAuthUtil.getToken(context, accountName, OFFLINE_ID_CODE_REQ);
								token = getSessionToken(host, authCode, idCode);
							} else {
								hasError = true;
								ex = e;
							}
						}
						// No session token (the server did not answer): an error, so nothing is
						// stored and the callback shows the server error.
						if (StringUtil.isEmpty(token)) {
							hasError = true;
						}
					}
				} catch (AuthenticationException e) {
					hasError = true;
					ex = e;
				} catch (final GooglePlayServicesAvailabilityException playEx) {
					hasError = true;
					ex = playEx;
					// GooglePlayServices.apk is either old, disabled, or not
					// present
					// so the required dialog box needs to be shown to the user.
					final Activity activity = activityContext.get();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Get the error dialog from Google Play
								// services.
								Dialog errorDialog = GooglePlayServicesUtil
										.getErrorDialog(playEx.getConnectionStatusCode(),
												activity,
												0);
								errorDialog.show();
							}
						});
					}
				} catch (final UserRecoverableAuthException recoverableAuthEx) {
					// The user has to act on the intent carried by the
					// exception; the result is not reported as an error.
					final Activity activity = activityContext.get();
					if ((activity != null)
							&& (recoverableAuthEx.getIntent() != null)
							&& (apiClient != null)) {
						// Set only when the intent can be launched; it keeps the callback waiting
						// for the outcome of that intent.
						hasNonBlockingError = true;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.startActivityForResult(
										recoverableAuthEx.getIntent(),
										AccountConstants.REQ_OAUTH_ADDITIONAL_PERMISSIONS);
							}
						});
					}
					ProtostyleLog.e(TAG,
							"Recovering from a User-Recoverable Auth Exception",
							recoverableAuthEx);
				} catch (GoogleAuthException unrecoverableAuthEx) {
					hasError = true;
					// Unrecoverable Google Auth Exception. Log the error
					ex = unrecoverableAuthEx;
					ProtostyleLog.e(TAG, unrecoverableAuthEx,
							"Unrecoverable Google Auth Exception");
				} catch (Exception e) {
					hasError = true;
					ex = e;
					ProtostyleLog.e(TAG, e, "Error getting info for the account");
				} finally {
					// Runs on every path, so the callback is always settled unless a non-blocking
					// error was recorded.
					onPostExecute(hasNonBlockingError, hasError, ex);
				}
				return null;
			}

			// Notifies and clears the callback, or shows a generic error toast when no callback is
			// waiting. On an error, access is revoked and the client disconnected; a Play services
			// error only clears local state.
			private void onPostExecute(boolean nonBlockingError,
					boolean hasErrors, Exception exception) {
				if (!nonBlockingError) {
					if (callback != null) {
						if (hasErrors) {
							callback.onError(exception);
						} else {
							callback.onConnected();
						}
						callback = null;
					} else {
						if (hasErrors && (activityContext != null)
								&& !activityContext.isEnqueued()) {
							final Activity activity = activityContext.get();
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(
												activity,
												com.ixletec.protostyle.R.string.authentication_generic_error,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					intentInProgress = false;
				}
				if (hasErrors) {
					// Something went wrong, revoke access to our app and
					// logout.
					if (!(exception instanceof GooglePlayServicesAvailabilityException)) {
						// The cast picks the OAuthConnectionCallback overload, since a bare null
						// would be ambiguous between the two revokeAndDisconnect methods.
						revokeAndDisconnect( (OAuthConnectionCallback) null, false);
					} else {
						// Only clear the local state, access is not revoked
						cleanUp();
					}
					apiClient.disconnect();
				}
			}

		}.execute();
	}

	/**
	 * Reads the encrypted "access" token kept for the authenticated session account and decrypts
	 * it; returns null when there is no account, no context or no stored token.
	 */
	private static String getStoredAuthToken() {
		Account account = SessionManager.getAuthenticatedSessionAccount();
		if ((account != null) && (Protostyle.getAppContext() != null)) {
			String token = AccountManager.get(Protostyle.getAppContext())
					.peekAuthToken(account, "access");
			if (!StringUtil.isEmpty(token)) {
				return CryptoUtil
						.decrypt(Protostyle.getAppContext(), token,
								AccountConstants.AUTH_KEY_SECRET.toCharArray());
			}
		}
		return null;
	}

	/**
	 * Returns null when the host is unset or the request fails with IOException, and the caller
	 * treats that as an error; AuthenticationException passes through so the caller can retry.
	 */
	private String getSessionToken(String host, String authCode, String idToken) throws AuthenticationException {
		if (host != null) {
			try {
				String url = String.format(Locale.US, URL_PATTERN, host,
						IXLETEC_MOBILE_AUTH_PATH);
				return ProtostyleServerUtil.getOAuthServerToken(authCode,
						idToken, url);
			} catch (IOException e) {
				ProtostyleLog.e(TAG, e, "Error extracting an OAuth session token");
			}
		}
		return null;
	}

	/**
	 * Uses the field set by onConnectionFailed rather than the parameter. intentInProgress is set
	 * before launching so further failures are ignored until the intent finishes.
	 */
	private void resolveSignInError(ConnectionResult result) {
		final Activity activity = activityContext.get();
		if ((activity != null) && (connectionResult != null) && connectionResult.hasResolution()) {
			try {
				intentInProgress = true;
				activity.startIntentSenderForResult(
						connectionResult.getResolution().getIntentSender(),
						AccountConstants.REQ_OAUTH_SIGN_IN, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Return to the
				// default
				// state and attempt to reconnect to get an
				// updated ConnectionResult.
				intentInProgress = false;
				// A cancelled intent triggers a fresh connect to obtain a new ConnectionResult.
				connect();
			}
		}
	}

	/**
	 * Blocks the caller for up to two seconds; a timeout or any failure counts as invalid. An
	 * invalid token removes the authenticated session.
	 */
	private boolean validateToken(String token) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Boolean> task = executor.submit(
				new TokenValidationCallable(token));
		// The executor's thread ends once the validation has run
		executor.shutdown();

		boolean isValidToken = false;
		try {
			isValidToken = task.get(2, TimeUnit.SECONDS).booleanValue();
		} catch (Exception e) {
			// Intentionally blank
		}

		if (!isValidToken) {
			Session session = SessionManager.getAuthenticatedSession();
			if (session != null) {
				SessionManager.removeSession(session, false);
			}
		}
		return isValidToken;
	}

	/**
	 * Builds the confirm URL from the current host; any failure while confirming gives false.
	 */
	private class TokenValidationCallable implements Callable<Boolean> {

		private String token;

		public TokenValidationCallable(String token) {
			this.token = token;
		}

		@Override
		public Boolean call() throws Exception {
			boolean isValidToken = false;
			try {
				isValidToken = ProtostyleServerUtil.confirmOAuthServerToken(
						String.format(Locale.ENGLISH, URL_PATTERN,
								getHost(), IXLETEC_MOBILE_AUTH_CONFIRM),
						token);
			} catch (Exception e) {
				ProtostyleLog.e(TAG, e, "Error confirming a token");
			}
			return isValidToken;
		}
	}

}
