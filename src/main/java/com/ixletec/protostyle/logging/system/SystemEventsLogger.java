package com.ixletec.protostyle.logging.system;

import com.ixletec.protostyle.logging.BaseEventsLogger;

import java.util.Map;

/**
 * 
 * Event logger for System Events.
 * <p>
 * It logs events to the appropriate server.
 * </p>
 * 
 * @see PlayerSystemLog
 * @see BaseEventsLogger
 * */
public class SystemEventsLogger extends BaseEventsLogger {

	public static String SCHEMA_VERSION = "0.0.1";

	/**
	 * Logs a {@link PlayerSystemNetworkEvent}
	 * 
	 * @param attributes
	 *        Attributes for this event
	 */
	public static void logPlayerSystemNetworkEvent(Map<String, Object> attributes) {

		// Each call builds a fresh event, and PlayerSystemLog.create pairs it with the caller's
		// attributes.
		PlayerSystemNetworkEvent event = new PlayerSystemNetworkEvent();
		PlayerSystemLog logEvent = PlayerSystemLog.create(event, attributes);
		// Inherited log(): queued by default, or sent at once when synchronous logging is on. In
		// that mode a failed send throws LoggingException from here.
		log(logEvent);
	}

	/**
	 * Logs a {@link PlayerSystemAssetEvent}
	 * 
	 * @param attributes
	 *        Attributes for this event
	 */
	public static void logPlayerSystemAssetEvent(Map<String, Object> attributes) {

		// Same flow and error rules as logPlayerSystemNetworkEvent.
		PlayerSystemAssetEvent event = new PlayerSystemAssetEvent();
		PlayerSystemLog logEvent = PlayerSystemLog.create(event, attributes);
		log(logEvent);
	}

	/**
	 * Logs a {@link PlayerSystemDatabaseEvent}
	 * 
	 * @param attributes
	 *        Attributes for this event
	 */
	public static void logPlayerSystemDatabaseEvent(Map<String, Object> attributes) {

		// Same flow and error rules as logPlayerSystemNetworkEvent.
		PlayerSystemDatabaseEvent event = new PlayerSystemDatabaseEvent();
		PlayerSystemLog logEvent = PlayerSystemLog.create(event, attributes);
		log(logEvent);
	}

	/**
	 * Logs a {@link PlayerSystemAuthEvent}
	 * 
	 * @param attributes
	 *        Attributes for this event
	 */
	public static void logPlayerSystemAuthEvent(Map<String, Object> attributes) {

		// Same flow and error rules as logPlayerSystemNetworkEvent.
		PlayerSystemAuthEvent event = new PlayerSystemAuthEvent();
		PlayerSystemLog logEvent = PlayerSystemLog.create(event, attributes);
		log(logEvent);
	}

	/**
	 * Logs a {@link PlayerSystemMiscEvent}
	 * 
	 * @param attributes
	 *        Attributes for this event
	 */
	public static void logPlayerSystemMiscEvent(Map<String, Object> attributes) {

		// Same flow and error rules as logPlayerSystemNetworkEvent.
		PlayerSystemMiscEvent event = new PlayerSystemMiscEvent();
		PlayerSystemLog logEvent = PlayerSystemLog.create(event, attributes);
		log(logEvent);
	}
}
