/*
 * Carries a failed network request's three string attributes (error name, error message, request
 * type) from an attribute map into a JSON object. A caller first puts them into the map with
 * loadIntoAttributes; initWithAttributes reads the same keys back into fields after the superclass
 * has read its own, and serializeJSONObject adds them after the superclass's output.
 */
package com.ixletec.protostyle.logging.system;

import android.util.Log;

import com.ixletec.protostyle.logging.LoggingEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A failed network request.
 * Sent nested in its envelope; its attributes share the envelope's map, under keys of their own.
 * Null values are left out of the JSON.
 */
public class PlayerSystemNetworkEvent extends LoggingEvent {

	private static final String KEY_ERROR_NAME = "errorName";
	private static final String KEY_ERROR_MESSAGE = "errorMessage";
	private static final String KEY_REQUEST_TYPE = "requestType";

	private String errorName;
	private String errorMessage;
	private String requestType;

	public static void loadIntoAttributes(Map<String, Object> attributes, String errorName, String errorMessage, String requestType) {
		// Map.put replaces any earlier value under the same key, so a second call on the same map
		// keeps only the latest values.
		attributes.put(KEY_ERROR_NAME, errorName);
		attributes.put(KEY_ERROR_MESSAGE, errorMessage);
		attributes.put(KEY_REQUEST_TYPE, requestType);
	}

	@Override
	protected void initWithAttributes(Map<String, Object> attributes) {
		super.initWithAttributes(attributes);
		// An absent key gives null, but a non-String value under the key throws
		// ClassCastException.
		errorName = (String) attributes.get(KEY_ERROR_NAME);
		errorMessage = (String) attributes.get(KEY_ERROR_MESSAGE);
		requestType = (String) attributes.get(KEY_REQUEST_TYPE);
	}

	@Override
	protected void serializeJSONObject(JSONObject jsonObj) {
		super.serializeJSONObject(jsonObj);
		try {
			jsonObj.putOpt(KEY_ERROR_NAME, errorName);
			jsonObj.putOpt(KEY_ERROR_MESSAGE, errorMessage);
			jsonObj.putOpt(KEY_REQUEST_TYPE, requestType);
		}
		catch (JSONException e) {
			// Logged, not thrown: a failed put leaves the JSON holding only the fields written
			// before it.
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}
}
