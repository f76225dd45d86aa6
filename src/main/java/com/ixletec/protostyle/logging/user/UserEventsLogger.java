package com.ixletec.protostyle.logging.user;

import com.ixletec.protostyle.logging.BaseEventsLogger;

import java.util.Map;

/**
 * 
 * Event logger for User Events.
 * <p>
 * It logs events to the appropriate server.
 * </p>
 * 
 * @see PlayerUserEvent
 * @see BaseEventsLogger
 * */
public class UserEventsLogger extends BaseEventsLogger {

	public static String SCHEMA_VERSION = "0.0.1";

	/**
	 * Log a {@link ScreenEvent}.
	 * 
	 * @param attributes
	 *        Attributes for this event
	 */
	public static void logScreenEvent(Map<String, Object> attributes) {

		// A fresh event per call, wrapped with the attributes by PlayerUserEvent.create.
		ScreenEvent screenEvent = new ScreenEvent();
		PlayerUserEvent logEvent = PlayerUserEvent.create(screenEvent, attributes);
		// Queued by default. Under synchronous logging a failed send throws LoggingException here.
		log(logEvent);
	}

	/**
	 * Log a {@link ProjectEvent}.
	 * 
	 * @param attributes
	 *        Attributes for this event
	 */
	public static void logProjectEvent(Map<String, Object> attributes) {

		// Same flow and error rules as logScreenEvent.
		ProjectEvent projectEvent = new ProjectEvent();
		PlayerUserEvent logEvent = PlayerUserEvent.create(projectEvent, attributes);
		log(logEvent);
	}

	/**
	 * Log a {@link UserAuthEvent}.
	 * 
	 * @param attributes
	 *        Attributes for this event
	 */
	public static void logUserAuthEvent(Map<String, Object> attributes) {

		// Same flow and error rules as logScreenEvent.
		UserAuthEvent userAuthEvent = new UserAuthEvent();
		PlayerUserEvent logEvent = PlayerUserEvent.create(userAuthEvent, attributes);
		log(logEvent);

	}

}
