package com.ixletec.protostyle.session;

/**
 * Interface for suspending and resuming processing.
 * 
 */
public interface Suspendable {

	/**
	 * Suspend processing.
	 */
	public void onSuspend();

	/**
	 * Resume processing.
	 */
	public void onResume();

}
