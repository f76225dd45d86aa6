/*
 * Carries a miscellaneous system error's three string attributes (event name, message, error info)
 * from an attribute map into a JSON object. A caller first puts them into the map with
 * loadIntoAttributes; initWithAttributes reads the same keys back into fields after the superclass
 * has read its own, and serializeJSONObject writes them after whatever the superclass writes.
 */
package com.ixletec.protostyle.logging.system;

import android.util.Log;

import com.ixletec.protostyle.logging.LoggingEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Any other system error.
 * Sent nested in its envelope; its attributes share the envelope's map, under keys of their own.
 * Null values are left out of the JSON.
 */
public class PlayerSystemMiscEvent extends LoggingEvent {

	private static final String KEY_EVENT_NAME = "eventName";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_ERROR_INFO = "errorInfo";

	private String eventName;
	private String message;
	private String errorInfo;

	public static void loadIntoAttributes(Map<String, Object> attributes, String eventName, String message, String errorInfo) {
		attributes.put(KEY_EVENT_NAME, eventName);
		attributes.put(KEY_MESSAGE, message);
		attributes.put(KEY_ERROR_INFO, errorInfo);
	}

	@Override
	protected void initWithAttributes(Map<String, Object> attributes) {
		super.initWithAttributes(attributes);
		// An absent key gives null, but a non-String value stored under the key throws
		// ClassCastException here.
		eventName = (String) attributes.get(KEY_EVENT_NAME);
		message = (String) attributes.get(KEY_MESSAGE);
		errorInfo = (String) attributes.get(KEY_ERROR_INFO);
	}

	@Override
	protected void serializeJSONObject(JSONObject jsonObj) {
		super.serializeJSONObject(jsonObj);
		try {
			jsonObj.putOpt(KEY_EVENT_NAME, eventName);
			jsonObj.putOpt(KEY_MESSAGE, message);
			jsonObj.putOpt(KEY_ERROR_INFO, errorInfo);
		}
		catch (JSONException e) {
			// The exception is logged rather than thrown, so fields before the failing put stay in
			// the JSON and the later ones are missing.
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}
}
