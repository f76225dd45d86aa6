/*
 * Base type for loggable events, each of which may wrap one nested event. toString and toJSON both
 * build a fresh JSON object through serializeJSONObject. initWithAttributes passes the same
 * attribute map down to the nested event, so a chain of events is initialized and serialized
 * recursively.
 */
package com.ixletec.protostyle.logging;

import android.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Abstract class for a logging event. <br>
 * Events to be logged should extend this one.
 * 
 * */
public abstract class LoggingEvent {

	public enum EventType {
		USER,
		SYSTEM
	}

	protected LoggingEvent nestedEvent;

	public LoggingEvent getNestedEvent() {
		return nestedEvent;
	}

	public void setNestedEvent(LoggingEvent nestedEvent) {
		this.nestedEvent = nestedEvent;
	}

	public String toJSON() {
		JSONObject jsonObj = new JSONObject();
		serializeJSONObject(jsonObj);
		return jsonObj.toString();
	}

	protected void initWithAttributes(Map<String, Object> attributes) {

		// Init nested event also
		if (nestedEvent != null)
			nestedEvent.initWithAttributes(attributes);
	}

	@Override
	public String toString() {
		return toJSON();
	}

	protected void serializeJSONObject(JSONObject jsonObj) {

		if (nestedEvent != null) {

			JSONObject nested = new JSONObject();
			nestedEvent.serializeJSONObject(nested);
			try {
				// If put fails, the error is logged and the "event" key is left out instead of
				// being thrown.
				jsonObj.put("event", nested);
			}
			catch (JSONException e) {
				Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
			}
		}

	};
}
