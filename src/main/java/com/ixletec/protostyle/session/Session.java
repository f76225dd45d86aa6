package com.ixletec.protostyle.session;

import android.accounts.Account;

import com.ixletec.protostyle.AuthenticatedInputProvider;
import com.ixletec.protostyle.util.ProtostyleLog;

/**
 * A session is the AuthenticatedInputProvider that SessionManager hands out for its host. clone()
 * is what removal listeners receive.
 */
public interface Session extends AuthenticatedInputProvider, Cloneable {

	// standard methods
	boolean isAlive();

	void start();

	void end();

	// properties
	Account getAccount();

	String getId();

	void setId(String id);

	/**
	 * The manager maps sessions by this host. A null or empty host is never put in that map, so
	 * the session cannot be found by host.
	 */
	String getHost();

	void setHost(String host);

	void setError(CharSequence error);

	CharSequence getError();

	boolean hasError();

	String getCSRFToken();
	
	String getAvatarURL();
	
	void setCSRFToken(String csrfToken);

	boolean isSupportingComments();

	public boolean isAutoLogin();

	public boolean isOAuth();

	public boolean isPersistent();

	public boolean isPollingEnabled();

	/**
	 * Enable/Disable long polling requests.
	 */
	public void setPollingEnabled(boolean enabled);

	/**
	 * Get the URI scheme used by this session.
	 * 
	 * @return URI scheme, i.e. "http" or "https"
	 */
	public String getURIScheme();

	// Maps a url for this session
	public String mapUrl(String url);

	/**
	 * The manager's stack holds at most one session that returns true here. Pushing another one
	 * removes the earlier one first.
	 */
	public boolean requiresAuthentication();

	public void setAuthToken(String token);

	public String getAuthToken();

	/**
	 * sessionRemoved gets the result of this, not the instance that was on the stack.
	 */
	public Session clone();

	/**
	 * Set the log level for this session.
	 */
	public void setLogLevel(ProtostyleLog.LogLevel level);

	/**
	 * Get the log level for this session.
	 */
	public ProtostyleLog.LogLevel getLogLevel();

	/**
	 * Determine whether the results of API executions should be cached
	 * 
	 * @return true if API results should be cached
	 */
	public boolean canCache();

}
