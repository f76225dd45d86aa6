package com.ixletec.protostyle.session.oauth;

/**
 * The connection callback to receive notifications when the client connects,
 * revokes access, or errors out
 */
public interface OAuthConnectionCallback {

	/**
	 * Called when the client connects after retrieving the token for the
	 * supported account
	 */
	public void onConnected();

	/**
	 * Called when the client is successfully revoked
	 */
	public void onRevoked();

	/**
	 * Called when an error occurs while retrieving the token
	 * 
	 * @param exception The error
	 */
	public void onError(Exception exception);

}
