/*
 * Process-wide registry that keeps sessions on a stack whose top is the current session, with a
 * sentinel NullSession at the bottom, plus a host-to-session map and one slot for the session that
 * requires authentication. Push, pop and remove change the stack, map and slot under sessionsLock,
 * then outside that lock recompute the global log level, notify listeners and start or end the
 * session. Static methods fetch the singleton and delegate to the private instance methods.
 * Caching follows only the authenticated session, while logging follows the whole stack.
 */
package com.ixletec.protostyle.session;

import android.accounts.Account;

import com.ixletec.protostyle.AuthenticatedInputProvider;
import com.ixletec.protostyle.util.ArrayUtil;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Manage session instances
 * 
 */
public class SessionManager {

	private static SessionManager instance;
	/**
	 * Sentinel pushed in the constructor; push ignores NullSession instances and pop stops when
	 * one entry remains, so peek has a value there.
	 */
	private static final Session NULL_SESSION = new NullSession();

	private Stack<Session> sessionsStack;
	private Set<SessionListener> sessionListeners;
	/**
	 * Holds only sessions whose host was non-empty when pushed; push, pop and remove keep it in
	 * step with the stack.
	 */
	private Map<String, Session> hostToSession;
	/**
	 * At most one: pushing a new session that requires authentication removes the earlier one
	 * first.
	 */
	private Session authenticatedSession;
	/**
	 * Guards sessionsStack, hostToSession and authenticatedSession together.
	 */
	private Object sessionsLock = new Object();

	private SessionManager() {
		this.sessionsStack = new Stack<Session>();
		this.sessionsStack.push(NULL_SESSION);
		this.sessionListeners = new HashSet<SessionListener>(5);
		this.hostToSession = new HashMap<String, Session>();
	}

	public static SessionManager getInstance() {
		synchronized (SessionManager.class) {
			if (instance == null) {
				instance = new SessionManager();
			}
		}
		return instance;
	}

	/**
	 * Returns the NullSession sentinel when no real session has been pushed.
	 */
	public static Session getSession() {
		SessionManager manager = getInstance();
		synchronized (manager.sessionsStack) {
			return manager.sessionsStack.peek();
		}
	}

	public static Session getAuthenticatedSession() {
		return getInstance().authenticatedSession;
	}

	public static Session findSessionForHost(String host) {
		return getInstance().findSession(host);
	}

	/**
	 * Null unless the host's session both requires authentication and is alive.
	 */
	public static AuthenticatedInputProvider getAuthenticatedInputProvider(
			String host) {
		Session session = findSessionForHost(host);
		if (session != null && session.requiresAuthentication()
				&& session.isAlive()) {
			return session;
		}

		return null;
	}

	public static void pushSession(Session session, boolean triggeredByUser) {
		getInstance().push(session, triggeredByUser);
	}

	public static Session popSession(boolean triggeredByUser) {
		return getInstance().pop(triggeredByUser);
	}

	public static boolean containsSession(Session session) {
		return getInstance().contains(session);
	}

	public static Session removeSession(Session session, boolean triggeredByUser) {
		return getInstance().remove(session, triggeredByUser);
	}

	public static Session[] getAllSessions() {
		return getInstance().getSessions();
	}

	public static Account getAuthenticatedSessionAccount() {
		Session session = getAuthenticatedSession();
		return session != null ? session.getAccount() : null;
	}

	/**
	 * False only when the level from getStackLogLevel is NONE.
	 */
	public static boolean canLog() {
		// level 4 disables logging
		return getLogLevel().getLevel() != ProtostyleLog.LogLevel.NONE;
	}

	public static ProtostyleLog.LogLevel getLogLevel() {
		return getInstance().getStackLogLevel();
	}

	public static boolean canCache() {
		return getInstance().isCachingEnabled();
	}

	public static void addSessionsListener(SessionListener listener) {
		Set<SessionListener> sessionListeners = getInstance().sessionListeners;
		synchronized (sessionListeners) {
			sessionListeners.add(listener);
		}
	}

	public static void removeSessionsListener(SessionListener listener) {
		Set<SessionListener> sessionListeners = getInstance().sessionListeners;
		synchronized (sessionListeners) {
			sessionListeners.remove(listener);
		}
	}

	/**
	 * Get the host for the current stack session.
	 * 
	 */
	public static String getSessionHost() {
		return getSession().getHost();
	}

	/**
	 * Re-pushing a session already on the stack only moves it to the top: no listener event and no
	 * start call.
	 */
	private void push(Session session, boolean triggerredByUser) {
		if (session == null || session instanceof NullSession) {
			return;
		}

		boolean added = false;
		synchronized (this.sessionsLock) {
			// Membership and indexOf use equals, so an equal but distinct instance counts as
			// already present.
			if (this.sessionsStack.contains(session)) {
				if (!this.sessionsStack.peek().equals(session)) {
					// Bring the existing instance of this session to the top of
					// the stack.
					int sessionIndex = this.sessionsStack.indexOf(session);
					Session toMove = this.sessionsStack.get(sessionIndex);
					this.sessionsStack.remove(sessionIndex);
					this.sessionsStack.push(toMove);
					// The new top decides the log level
					updateLogLevel();
				}
			} else {
				// Example: stack [Null, A(auth), B] plus new C(auth) gives [Null, B, C] and
				// authenticatedSession C.
				if (session.requiresAuthentication()) {
					// remove existing authenticated session
					Session toRemove = null;
					for (Session s : this.sessionsStack) {
						if (s.requiresAuthentication()) {
							toRemove = s;
							break;
						}
					}
					if (toRemove != null) {
						// The intrinsic lock is reentrant, so remove re-enters sessionsLock here;
						// its listener event and end() for the old session run while the lock is
						// still held.
						remove(toRemove, triggerredByUser);
					}

					// push new authenticated session
					this.authenticatedSession = session;
				}

				this.sessionsStack.push(session);
				// The host map changes under the lock that findSession reads it with
				if (!StringUtil.isEmpty(session.getHost()))
					hostToSession.put(session.getHost(), session);
				// Set only for a new session, so only that case fires an event and may start it.
				added = true;
			}
		}

		// Log level, listener events and start all run after the new top is visible on the stack.
		if (added) {
			updateLogLevel();

			fireSessionEvent(session, true, triggerredByUser);
			// A session that is already alive is not started again.
			if (!session.isAlive()) {
				session.start();
			}
		}
	}

	/**
	 * With only the sentinel left, nothing is popped and the sentinel is returned with no event.
	 */
	private Session pop(boolean triggerredByUser) {
		Session session = null;

		synchronized (this.sessionsLock) {
			if (this.sessionsStack.size() > 1) {
				session = this.sessionsStack.pop();
				hostToSession.remove(session.getHost());
			}

			// Clears the authentication slot when the popped session held it.
			if (ObjectUtil.areEqual(session, authenticatedSession)) {
				authenticatedSession = null;
			}
		}

		if (session != null) {
			updateLogLevel();
			fireSessionEvent(session, false, triggerredByUser);
			if (session.isAlive()) {
				session.end();
			}
		} else {
			// Nothing was popped, so the current top, the sentinel, is returned.
			session = this.sessionsStack.peek();
		}

		return session;
	}

	/**
	 * Removes a session from any stack position; returns it if it was present, otherwise null
	 * without firing events.
	 */
	private Session remove(Session session, boolean triggerredByUser) {
		boolean removed = false;
		synchronized (sessionsLock) {
			removed = this.sessionsStack.remove(session);
			if (removed) {
				hostToSession.remove(session.getHost());
			}
			if (ObjectUtil.areEqual(session, authenticatedSession)) {
				authenticatedSession = null;
			}
		}

		if (removed) {
			updateLogLevel();
			fireSessionEvent(session, false, triggerredByUser);

			if (session.isAlive()) {
				session.end();
			}
		} else {
			session = null;
		}

		return session;
	}

	/**
	 * Apply the log level determined from the session stack to the global
	 * logger.
	 */
	private void updateLogLevel() {
		// Resolves through the static getLogLevel to getStackLogLevel.
		ProtostyleLog.setLogLevel(getLogLevel().getLevel());
	}

	private boolean contains(Session session) {
		synchronized (sessionsLock) {
			return this.sessionsStack.contains(session);
		}
	}

	/**
	 * Copies under the lock so callers get a snapshot that excludes the sentinel.
	 */
	private Session[] getSessions() {
		List<Session> sessions = null;
		synchronized (sessionsLock) {
			sessions = new ArrayList<Session>(this.sessionsStack.size());
			for (Session s : this.sessionsStack) {
				if (!(s instanceof NullSession))
					sessions.add(s);
			}
		}
		return sessions.toArray(new Session[sessions.size()]);
	}

	private Session findSession(String host) {
		synchronized (sessionsLock) {
			return this.hostToSession.get(host);
		}
	}

	/**
	 * The listener set is copied under its own lock, so callbacks run unlocked and may add or
	 * remove listeners. Removal events pass a clone of the session.
	 */
	private void fireSessionEvent(Session session, boolean added,
			boolean triggeredByUser) {
		SessionListener[] listeners;

		synchronized (this.sessionListeners) {
			listeners = this.sessionListeners
					.toArray(new SessionListener[this.sessionListeners.size()]);
		}
		if (!ArrayUtil.isEmpty(listeners)) {
			for (SessionListener listener : listeners) {
				if (added) {
					listener.sessionAdded(session, triggeredByUser);
				} else {
					listener.sessionRemoved(session.clone(), triggeredByUser);
				}
			}
		}
	}

	/**
	 * Determine the log level based on the whole stack.
	 */
	private ProtostyleLog.LogLevel getStackLogLevel() {
		// Stack iteration runs bottom to top. Example: [Null, A(NONE), B(DEBUG)] yields NONE.
		// [Null, B(DEBUG)] yields DEBUG from the top, and a lone sentinel yields its own level.
		synchronized (this.sessionsLock) {
			for (Session s : this.sessionsStack) {
				// any real session that disables logging wins; otherwise the
				// top of the stack decides.
				if (!(s instanceof NullSession)) {
					if (s.getLogLevel().getLevel() == ProtostyleLog.LogLevel.NONE) {
						return s.getLogLevel();
					}
				}
			}

			return this.sessionsStack.peek().getLogLevel();
		}
	}

	/**
	 * Determine the cache status. Return true if and only if the
	 * authenticated session allows caching.
	 */
	private boolean isCachingEnabled() {
		// False when no authenticated session is set.
		Session authsession = getAuthenticatedSession();
		return (authsession != null && authsession.canCache());
	}

}
