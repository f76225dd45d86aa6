package com.ixletec.protostyle.session;

import android.accounts.Account;
import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.ixletec.protostyle.Protostyle;
import com.ixletec.protostyle.R;
import com.ixletec.protostyle.util.CollectionUtil;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.MD5Util;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.ProtostyleServerUtil;
import com.ixletec.protostyle.util.StringUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Session implementation which provides a lightweight ad-hoc session authenticated with an authentication token.
 * <p>
 * This session uses an MD5 hash of the authentication token as the session ID. The token is sent to the server as a
 * basic authentication header.
 */
public class AdHocSession extends AbstractSession {

	private static final String TAG = AdHocSession.class.getSimpleName();

	private static String ACCOUNT_ID = "ixletec@ad-hoc";
	private static String AUTHORIZATION_HEADER_KEY = "Authorization";
	private static String AUTHORIZATION_HEADER_VALUE_PREFIX = "Basic ";
	private static String AUTHORIZATION_TOKEN_USER_NAME = "ixletec:";

	public static String SCHEME = "ixletec";

	public static String HOST = "share";

	/**
	 * Constructs a new account-less session.
	 */
	public AdHocSession() {
		super();

		// Sets a static account ID; the real account ID will be generated from the hash of an auth token
		setId(ACCOUNT_ID);
		// Ad-hoc sessions start with polling off, unlike the base default.
		isPollingEnabled = false;
	}

	@Override
	public void end() {
		// Only the token is cleared. The id keeps the hash of the last non-empty token.
		setAuthToken(null);
		super.end();
	}

	@Override
	public String getURIScheme() {
		return "https";
	}

	@Override
	public void setAuthToken(String token) {
		// A null or empty token is stored unchanged and the id is left as is, so appendAuthHeader
		// then adds no header.
		String encodedPassword = token;
		if (!StringUtil.isEmpty(token)) {
			// Returns an MD5 hash of the auth token as the session id
			setId(MD5Util.md5Hex(token));

			// For example, token "abc" becomes "ixletec:abc" and is stored as "cGl4YXRlOmFiYw==".
			// getAuthToken returns this encoded form, not the raw token. getBytes uses the
			// platform default charset.
			String password = AUTHORIZATION_TOKEN_USER_NAME + token;
			// Encode the user name and token as basic authentication credentials
			byte[] bytes = password.getBytes();
			encodedPassword = Base64.encodeToString(bytes, Base64.NO_WRAP);
		}

		super.setAuthToken(encodedPassword);
	}

	// ------------------------------------------------------------------------
	// Session Implementation
	// ------------------------------------------------------------------------

	@Override
	public Account getAccount() {
		return null;
	}

	@Override
	public InputStream getInputStream(URL url) throws IOException, AuthenticationException, IxletecConnectException {
		InputStream stream = null;

		if (url != null) {
			Response response = null;
			Context context = Protostyle.getAppContext();

			// Load the URL, sending along the basic authentication header, if it exists
			try {
				// No bearer token is passed; only this session's basic header authenticates the
				// request.
				response = ProtostyleServerUtil.getAuthenticatedResponse(null, url.toString(), appendAuthHeader(null));
			}
			catch (UnknownHostException ex) {
				// Every failure surfaces as a ConnectException, an IOException. Only the message
				// is kept and the cause is dropped.
				throw new ConnectException(context != null ? context.getString(R.string.prototype_unavailable)
						: "Prototype unavailable");
			}
			catch (Exception ex) {
				throw new ConnectException(ex.getMessage());
			}

			// -1 stands for no response. It fails the 200 check and ends up as a
			// IxletecConnectException with code -1.
			int statusCode = -1;

			try {
				if (response != null) {
					statusCode = response.code();

					if (statusCode == HttpURLConnection.HTTP_OK) {
						stream = response.body().byteStream();
					}
				}

				// Both 401 and 403 become an AuthenticationException; the finally block closes the
				// body after the reason is read.
				if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
					String errorMessage = (context != null) ?
							context.getString(R.string.authentication_generic_error) : "Authentication Error";

					// Read the reason before the response body is closed
					String reason = ProtostyleServerUtil.get401Reason(response);
					ProtostyleLog.logNetworkEvent("share", "authentication problem", url.toString());
					ProtostyleLog.w(TAG, "%d authentication error for Ad-Hoc URL '%s'", statusCode, url);
					throw new AuthenticationException(errorMessage, statusCode, reason);
				}
			}
			finally {
				// The body stays open only on 200, because the returned stream reads from it and
				// the caller must close it.
				if (statusCode != HttpURLConnection.HTTP_OK && response != null) {
					IOUtil.quietClose(response.body());
				}
			}

			// Any code other than 200 lands here, including other 2xx codes.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				String logMessage = String.format(Locale.US, "Error %d", statusCode);
				ProtostyleLog.logNetworkEvent("share", logMessage, url.toString());
				ProtostyleLog.e(TAG, "Error reading Ad-Hoc URL '%s' with error %d", url, statusCode);

				String errorMessage = (context != null) ?
						context.getString(R.string.prototype_unavailable) : "Prototype unavailable";
				throw new IxletecConnectException(errorMessage, statusCode);
			}
		}

		return stream;
	}

	@Override
	public Response getResponse(URL url, List<Pair<String, String>> headers) throws IOException,
			AuthenticationException, IxletecConnectException {

		Response response = null;

		if (url != null) {
			// If this ad-hoc session is for the same domain as another authenticated session, use the auth token of
			// that session
			Session session = SessionManager.getAuthenticatedSession();
			String token = null;

			// The other session's token is borrowed only when its host equals the URL's host
			// exactly, without the port.
			if ((session != null) && ObjectUtil.areEqual(session.getHost(), url.getHost())) {
				token = session.getAuthToken();
			}

			// If this ad-hoc session has an auth token, add that as a header
			headers = appendAuthHeader(headers);

			// Request the URL with the collected credentials
			response = ProtostyleServerUtil.getAuthenticatedResponse(token, url.toString(), headers);

			if (response != null) {
				int statusCode = -1;
				Context context = Protostyle.getAppContext();

				try {
					statusCode = response.code();

					// Every code below 400 is returned with its body open, and the caller must
					// close it.
					if (statusCode < 400) {
						return response;
					}
					else {
						IOUtil.quietClose(response.body());

						if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.
								HTTP_FORBIDDEN) {
							String errorMessage = (context != null) ?
									context.getString(R.string.authentication_generic_error) : "Authentication Error";
							String reason = ProtostyleServerUtil.get401Reason(response);
							ProtostyleLog.logNetworkEvent("share", "authentication problem", url.toString());
							ProtostyleLog.w(TAG, "%d authentication error for Ad-Hoc URL '%s'", statusCode, url);
							throw new AuthenticationException(errorMessage, statusCode, reason);
						}
					}
				}
				finally {
					if (statusCode >= 400) {
						IOUtil.quietClose(response.body());
					}
				}

				// Reached for codes of 400 or more other than 401 and 403.
				String logMessage = String.format(Locale.US, "Error %d", statusCode);
				ProtostyleLog.logNetworkEvent("share", logMessage, url.toString());
				ProtostyleLog.e(TAG, "Error reading Ad-Hoc URL '%s' with error %d", url, statusCode);
				String errorMessage = (context != null) ?
						context.getString(R.string.prototype_unavailable) : "Prototype unavailable";
				throw new IxletecConnectException(errorMessage, statusCode);
			}
		}

		// Null only when the URL is null or no response came back.
		return response;
	}

	/**
	 * Appends the basic authentication header to the given set of headers.
	 * <p>
	 * If no basic authentication header exist for this ad hoc session, the given set of headers will be returned as is.
	 * 
	 * @param headers
	 *        The list of current headers
	 * 
	 * @return The set of headers with the basic auth header added.
	 */
	private List<Pair<String, String>> appendAuthHeader(List<Pair<String, String>> headers) {
		if (!StringUtil.isEmpty(authToken)) {
			// Add the basic authentication request header
			Pair<String, String> header = new Pair<String, String>(AUTHORIZATION_HEADER_KEY,
					AUTHORIZATION_HEADER_VALUE_PREFIX + authToken);

			// A null or empty list is replaced, so callers must use the returned list, not their
			// argument.
			if (CollectionUtil.isEmpty(headers)) {
				// in the case of empty headers create a new list
				headers = new ArrayList<Pair<String, String>>(1);
			}

			headers.add(header);
		}

		return headers;
	}

	@Override
	public boolean canCache() {
		return false;
	}

	@Override
	public String getAvatarURL() {
		// Ad-hoc sessions do not have avatars
		return null;
	}

	@Override
	public boolean isSupportingComments() {
		// Ad-hoc sessions do not have accounts
		return false;
	}

	@Override
	public boolean isPersistent() {
		// Ad-hoc sessions are never persisted
		return false;
	}
}
