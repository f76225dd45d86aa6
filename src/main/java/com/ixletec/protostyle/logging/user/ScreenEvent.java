package com.ixletec.protostyle.logging.user;

import android.util.Log;

import com.ixletec.protostyle.logging.LoggingEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A screen shown to the user.
 * Sent nested in its envelope; its attributes share the envelope's map, under keys of their own.
 * Null values are left out of the JSON.
 */
public class ScreenEvent extends LoggingEvent {

	private static final String KEY_EVENT_NAME = "eventName";
	private static final String KEY_SCREEN_ID = "screenId";
	private static final String KEY_RESOLUTION = "resolution";

	private ScreenEventName eventName;
	private String screenId;
	private String resolution;

	public static void loadIntoAttributes(Map<String, Object> attributes, ScreenEventName eventName, String screenId, String resolution) {
		attributes.put(KEY_EVENT_NAME, eventName);
		attributes.put(KEY_SCREEN_ID, screenId);
		attributes.put(KEY_RESOLUTION, resolution);
	}

	@Override
	protected void initWithAttributes(Map<String, Object> attributes) {
		super.initWithAttributes(attributes);
		eventName = (ScreenEventName) attributes.get(KEY_EVENT_NAME);
		screenId = (String) attributes.get(KEY_SCREEN_ID);
		resolution = (String) attributes.get(KEY_RESOLUTION);
	}

	@Override
	protected void serializeJSONObject(JSONObject jsonObj) {
		super.serializeJSONObject(jsonObj);
		try {
			jsonObj.putOpt(KEY_EVENT_NAME, eventName);
			jsonObj.putOpt(KEY_SCREEN_ID, screenId);
			jsonObj.putOpt(KEY_RESOLUTION, resolution);
		}
		catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}
}
