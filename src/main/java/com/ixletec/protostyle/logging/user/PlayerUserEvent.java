/*
 * Builds the envelope of a user event: device, app and account attributes plus a domain and an
 * event type, with the inner event attached through setNestedEvent. A caller fills one attribute
 * map with loadIntoAttributes and hands it to create with the inner event. create attaches that
 * event, then reads the attributes into fields. On serialization the superclass writes first, then
 * these fields, the fixed domain, and an event type chosen by the inner event's class.
 */
package com.ixletec.protostyle.logging.user;

import android.util.Log;

import com.ixletec.protostyle.logging.LoggingEvent;
import com.ixletec.protostyle.logging.UserEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Envelope of a user event: the common attributes (schema, time, app, account, device) with the
 * inner event nested under "event". The domain is always playerUser; the event type follows the
 * inner event.
 */
public class PlayerUserEvent extends LoggingEvent implements UserEvent {

	private static final String KEY_SCHEMA_VERSION = "schemaVersion";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_APP_VERSION = "appVersion";
	private static final String KEY_USER = "user";
	private static final String KEY_USER_AGENT = "userAgent";
	private static final String KEY_DEVICE_ID = "deviceId";
	private static final String KEY_PLATFORM = "platform";
	private static final String KEY_OS_VERSION = "osVersion";
	private static final String KEY_DOMAIN = "domain";
	private static final String KEY_EVENT_TYPE = "eventType";

	private String schemaVersion;
	/**
	 * Boxed so that a missing timestamp stays null and is then left out of the JSON by putOpt.
	 */
	private Integer timestamp;
	private String appVersion;
	private String user;
	private String userAgent;
	private String deviceId;
	private Platform platform;
	private String osVersion;

	/**
	 * The nested event is set first; the event type is not stored but worked out from it each time
	 * the envelope is serialized.
	 */
	public static PlayerUserEvent create(LoggingEvent event, Map<String, Object> attributes) {
		PlayerUserEvent userEvent = new PlayerUserEvent();
		userEvent.setNestedEvent(event);
		userEvent.initWithAttributes(attributes);
		return userEvent;
	}

	/**
	 * @param timestamp seconds since the epoch
	 * @param user      the account's MD5 hex
	 */
	public static void loadIntoAttributes(Map<String, Object> attributes, String schemaVersion, int timestamp,
			String appVersion, String user, String userAgent, String deviceId, Platform platform, String osVersion) {
		attributes.put(KEY_SCHEMA_VERSION, schemaVersion);
		// The int is autoboxed to Integer, which matches the Integer cast in initWithAttributes; a
		// Long stored under this key by other code would throw ClassCastException there.
		attributes.put(KEY_TIMESTAMP, timestamp);
		attributes.put(KEY_APP_VERSION, appVersion);
		attributes.put(KEY_USER, user);
		attributes.put(KEY_USER_AGENT, userAgent);
		attributes.put(KEY_DEVICE_ID, deviceId);
		attributes.put(KEY_PLATFORM, platform);
		attributes.put(KEY_OS_VERSION, osVersion);
	}

	/**
	 * Checks the nested event's runtime class in this order; any other class, or no nested event,
	 * gives null, and putOpt then leaves eventType out of the JSON.
	 */
	private PlayerUserEventType getEventType() {
		if (nestedEvent instanceof ScreenEvent) {
			return PlayerUserEventType.SCREEN;
		} else if (nestedEvent instanceof ProjectEvent) {
			return PlayerUserEventType.PROJECT;
		} else if (nestedEvent instanceof UserAuthEvent) {
			return PlayerUserEventType.USER_AUTH;
		}
		return null;
	}

	@Override
	protected void initWithAttributes(Map<String, Object> attributes) {
		super.initWithAttributes(attributes);
		schemaVersion = (String) attributes.get(KEY_SCHEMA_VERSION);
		timestamp = (Integer) attributes.get(KEY_TIMESTAMP);
		appVersion = (String) attributes.get(KEY_APP_VERSION);
		user = (String) attributes.get(KEY_USER);
		userAgent = (String) attributes.get(KEY_USER_AGENT);
		deviceId = (String) attributes.get(KEY_DEVICE_ID);
		platform = (Platform) attributes.get(KEY_PLATFORM);
		osVersion = (String) attributes.get(KEY_OS_VERSION);
	}

	@Override
	protected void serializeJSONObject(JSONObject jsonObj) {
		super.serializeJSONObject(jsonObj);
		try {
			jsonObj.putOpt(KEY_SCHEMA_VERSION, schemaVersion);
			jsonObj.putOpt(KEY_TIMESTAMP, timestamp);
			jsonObj.putOpt(KEY_APP_VERSION, appVersion);
			jsonObj.putOpt(KEY_USER, user);
			jsonObj.putOpt(KEY_USER_AGENT, userAgent);
			jsonObj.putOpt(KEY_DEVICE_ID, deviceId);
			// The enum object itself is stored; when the JSON is turned into text it is written as
			// a string using its toString form.
			jsonObj.putOpt(KEY_PLATFORM, platform);
			jsonObj.putOpt(KEY_OS_VERSION, osVersion);
			jsonObj.putOpt(KEY_DOMAIN, DomainType.PLAYER_USER);
			jsonObj.putOpt(KEY_EVENT_TYPE, getEventType());
		}
		catch (JSONException e) {
			// A JSONException is only logged, so any keys after the failing put, including domain
			// and eventType, are missing from the output.
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}
}
