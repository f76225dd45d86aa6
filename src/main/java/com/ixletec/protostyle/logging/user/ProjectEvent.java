package com.ixletec.protostyle.logging.user;

import android.util.Log;

import com.ixletec.protostyle.logging.LoggingEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A project (prototype) opened by the user.
 * Sent nested in its envelope; its attributes share the envelope's map, under keys of their own.
 * Null values are left out of the JSON.
 */
public class ProjectEvent extends LoggingEvent {

	private static final String KEY_EVENT_NAME = "eventName";
	private static final String KEY_PROJECT_NAME = "projectName";
	private static final String KEY_PROJECT_ID = "projectId";

	private ProjectEventName eventName;
	private String projectName;
	private String projectId;

	public static void loadIntoAttributes(Map<String, Object> attributes, ProjectEventName eventName, String projectName, String projectId) {
		attributes.put(KEY_EVENT_NAME, eventName);
		attributes.put(KEY_PROJECT_NAME, projectName);
		attributes.put(KEY_PROJECT_ID, projectId);
	}

	@Override
	protected void initWithAttributes(Map<String, Object> attributes) {
		super.initWithAttributes(attributes);
		eventName = (ProjectEventName) attributes.get(KEY_EVENT_NAME);
		projectName = (String) attributes.get(KEY_PROJECT_NAME);
		projectId = (String) attributes.get(KEY_PROJECT_ID);
	}

	@Override
	protected void serializeJSONObject(JSONObject jsonObj) {
		super.serializeJSONObject(jsonObj);
		try {
			jsonObj.putOpt(KEY_EVENT_NAME, eventName);
			jsonObj.putOpt(KEY_PROJECT_NAME, projectName);
			jsonObj.putOpt(KEY_PROJECT_ID, projectId);
		}
		catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}
}
