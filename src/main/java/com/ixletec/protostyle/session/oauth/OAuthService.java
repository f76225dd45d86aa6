package com.ixletec.protostyle.session.oauth;

import android.app.Activity;

/**
 * Manages everything related to OAuth services
 *
 */
public interface OAuthService {
	/**
	 * Returns the token after connecting
	 */
	public String getToken();

	/**
	 * Returns true if a previous sign in interaction is in progress
	 * 
	 * @return True if a previous sign in interaction is in progress
	 */
	public boolean isSignInInProgress();

	/**
	 * Sets whether a previous sign in interaction is in progress
	 * 
	 * @param inProgress Whether a previous sign in interaction is in progress
	 */
	public void setSignInInProgress(boolean inProgress);

	/**
	 * Returns true if a resolution intent is in progress
	 * 
	 * @return True if a resolution intent is in progress
	 */
	public boolean isIntentInProgress();

	/**
	 * Sets whether an intent is in progress
	 * 
	 * @param inProgress Whether an intent is in progress
	 */
	public void setIntentInProgress(boolean inProgress);

	/**
	 * Connects to the client asynchronously
	 * 
	 * @param activity The activity initiating the call
	 */
	public void connect(Activity activity);

	/**
	 * Connects to the client asynchronously and receives a callback when the
	 * client connects
	 * 
	 * @param activity The activity initiating the call
	 * @param callback The callback to receive notifications when the client
	 *            connects
	 */
	public void connect(Activity activity, OAuthConnectionCallback callback);

	/**
	 * Returns true if connected
	 * 
	 * @return True if connected
	 */
	public boolean isConnected();

	/**
	 * Returns true if connecting
	 * 
	 * @return True if connecting
	 */
	public boolean isConnecting();

	/**
	 * Disconnects the client
	 */
	public void disconnect();

	/**
	 * Disconnects but preserves the user to be reconnected later
	 */
	public void suspend();

	/**
	 * Reconnects the client with the currently active account
	 */
	public void resume();

	/**
	 * disconnect the client and clear the default account
	 */
	public void signOut();

	/**
	 * Revokes the access to the client and disconnects
	 *
	 * @param connectionCallback Connection callback to receive notifications
	 *            when the client gets revoked
	 * @param triggeredByUser True if called by the user, false otherwise
	 */
	public void revokeAndDisconnect(OAuthConnectionCallback connectionCallback, boolean triggeredByUser);

	/**
	 * Returns the client's account display name
	 * 
	 * @return The client's account display name
	 */
	public String getAccountName();

	/**
	 * Returns the client's account icon image URL
	 * 
	 * @return The client's account icon image URL
	 */
	public String getAccountImageURL();

	/**
	 * Returns the client's account ID
	 * 
	 * @return The client's account ID
	 */
	public String getAccountID();

	/**
	 * Performs the post connection tasks
	 */
	public void onPostConnection();

	/**
	 * Performs the pre-connection tasks
	 */
	public boolean onPreConnection();

	/**
	 * Gets the current host for the mobile auth/confirm endpoint
	 *
	 */
	public String getHost();
	/**
	 * Sets the host for the mobile auth/confirm endpoint
	 */
	public void setHost(String host);

}
