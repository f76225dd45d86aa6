/*
 * Keeps the state that sessions share, namely host, id, tokens, an alive flag, a log level, an
 * error and a polling switch, and supplies default behaviour that subclasses override. start and
 * end only flip the alive flag. equals and hashCode both use id, host and auth token, so two
 * sessions of the same class with these three values equal compare equal, whatever their other
 * state. clone copies the fields but gives the copy its own alive flag and log level.
 */
package com.ixletec.protostyle.session;

import android.util.Log;
import android.util.Pair;

import com.ixletec.protostyle.IxletecHost;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.MD5Util;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.ProtostyleServerUtil;
import com.ixletec.protostyle.util.StringUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract implementation of a <code>Session</code>, providing default handling of common session attributes.
 * 
 * @see Session
 * 
 */
public abstract class AbstractSession implements Session {

	/**
	 * getAvatarURL fills this format with the MD5 hex of the session id.
	 */
	private static String GRAVATAR_URL_FORMAT = "http://www.gravatar.com/avatar/%s.jpg?s=80&d=mm";

	protected String host;
	/**
	 * False until start is called. It is atomic so that reads on other threads see the latest
	 * start or end.
	 */
	private AtomicBoolean alive;
	protected String authToken;
	protected String csrfToken;
	private ProtostyleLog.LogLevel logLevel;
	/**
	 * Any non-null value, even an empty one, makes hasError return true.
	 */
	private CharSequence error;
	protected String id;
	protected boolean isPollingEnabled;

	/**
	 * Defaults to false, and in this class only setRequireAuthentication changes it.
	 */
	protected boolean requireAuthentication;

	/**
	 * Constructs a new session
	 */
	public AbstractSession() {
		super();
		alive = new AtomicBoolean(false);
		logLevel = new ProtostyleLog.LogLevel(Log.INFO);
		// Sessions start against the production domain until setHost changes it.
		host = IxletecHost.PRODUCTION.getDomain();
		isPollingEnabled = true;
	}

	@Override
	public boolean isAlive() {
		return alive.get();
	}

	@Override
	public void start() {
		alive.set(true);
	}

	@Override
	public void end() {
		alive.set(false);
	}

	@Override
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String mapUrl(String url) {
		// The default implementation does no mapping.
		return url;
	}

	@Override
	public void setAuthToken(String token) {
		this.authToken = token;
	}

	@Override
	public String getAuthToken() {
		return this.authToken;
	}

	@Override
	public void setCSRFToken(String token) {
		this.csrfToken = token;
	}

	@Override
	public String getCSRFToken() {
		return this.csrfToken;
	}

	@Override
	public boolean isOAuth() {
		return false;
	}

	@Override
	public boolean isAutoLogin() {
		// By default sessions log in automatically
		// Session implementations can override this
		return true;
	}

	@Override
	public void setLogLevel(ProtostyleLog.LogLevel level) {
		if (level == null) {
			level = new ProtostyleLog.LogLevel(Log.INFO);
		}

		// An existing LogLevel is updated in place, so any caller holding the object returned by
		// getLogLevel sees the new level.
		if (logLevel == null) {
			logLevel = level;
		}
		else {
			logLevel.setLevel(level.getLevel());
		}
	}

	@Override
	public ProtostyleLog.LogLevel getLogLevel() {
		return logLevel;
	}

	@Override
	public boolean requiresAuthentication() {
		return requireAuthentication;
	}

	public void setRequireAuthentication(boolean value) {
		requireAuthentication = value;
	}

	@Override
	public InputStream getInputStream(URL url) throws IOException, AuthenticationException, IxletecConnectException {
		// A null URL yields null instead of an exception, and a failure to open the stream
		// surfaces as IOException.
		return (url != null) ? url.openStream() : null;
	}

	@Override
	public Response getResponse(URL url, List<Pair<String, String>> headers) throws IOException, AuthenticationException,
			IxletecConnectException {

		Response response = null;

		if (url != null) {
			response = ProtostyleServerUtil.getAuthenticatedResponse(null, url.toString(), headers);

			if (response != null) {
				// A 401 response has its body closed and is reported as null. Every other status,
				// including other errors, is returned for the caller to read and close.
				if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					IOUtil.quietClose(response.body());
					response = null;
				}
			}
		}

		return response;
	}

	@Override
	public Pair<String, String> getAuthenticationPayload() {
		return null;
	}

	@Override
	public int hashCode() {
		// Starts at 1 and folds in each non-null field. For example, with host and token null and
		// id "a" (hash 97), the result is 1*31+97 = 128.
		int hash = 1;

		if (host != null) {
			hash = host.hashCode() + 13;
		}

		if (id != null) {
			hash = hash * 31 + id.hashCode();
		}

		if (authToken != null) {
			hash = hash * 17 + authToken.hashCode();
		}

		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		boolean equal = false;

		if (obj != null) {
			if (obj == this) {
				equal = true;
			}
			else if (obj.getClass() == this.getClass()) {
				AbstractSession other = (AbstractSession) obj;
				equal = true;

				if (!ObjectUtil.areEqual(getId(), other.getId())) {
					equal = false;
				}
				else if (!ObjectUtil.areEqual(getHost(), other.getHost())) {
					equal = false;
				}
				else if (!ObjectUtil.areEqual(getAuthToken(), other.getAuthToken())) {
					equal = false;
				}
			}
		}

		return equal;
	}

	@Override
	public String toString() {
		// Shows only whether an auth token is set, not its value.
		return String.format("[%s, id=%s, host=%s, hasAuthToken=%b]", getClass().getSimpleName(), getId(), getHost(),
				!StringUtil.isEmpty(getAuthToken()));
	}

	@Override
	public Session clone() {
		Session clone = null;

		try {
			// Object.clone is shallow, so the clone gets its own alive flag and LogLevel: end() or
			// setLogLevel on one leaves the other as it was.
			AbstractSession copy = (AbstractSession) super.clone();
			copy.alive = new AtomicBoolean(alive.get());
			copy.logLevel = new ProtostyleLog.LogLevel(logLevel.getLevel());
			clone = copy;
		}
		catch (CloneNotSupportedException ex) {
			// Shouldn't happen so we'll just return null
		}

		return clone;
	}

	@Override
	public boolean hasError() {
		return (error != null);
	}

	@Override
	public CharSequence getError() {
		return error;
	}

	@Override
	public void setError(CharSequence error) {
		this.error = error;
	}

	@Override
	public String getAvatarURL() {
		String id = getId();
		String url = null;

		// The id is hashed to MD5 hex before it goes into the avatar URL, and a null id gives a
		// null URL.
		if (id != null) {
			String encodedAccountId = MD5Util.md5Hex(id);
			url = String.format(GRAVATAR_URL_FORMAT, encodedAccountId);
		}

		return url;
	}

	@Override
	public boolean isSupportingComments() {
		return true;
	}

	@Override
	public boolean isPollingEnabled() {
		return isPollingEnabled;
	}

	@Override
	public void setPollingEnabled(boolean pollingEnabled) {
		this.isPollingEnabled = pollingEnabled;
	}
}
