/*
 * Callback for sessions the manager adds or removes, with user-trigger flag.
 */
package com.ixletec.protostyle.session;

public interface SessionListener {

	public void sessionAdded(Session session, boolean triggeredByUser);

	public void sessionRemoved(Session session, boolean triggeredByUser);

}
