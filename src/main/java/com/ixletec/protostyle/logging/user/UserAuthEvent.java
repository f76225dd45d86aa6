package com.ixletec.protostyle.logging.user;

import android.util.Log;

import com.ixletec.protostyle.logging.LoggingEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A sign-in or sign-out; the account is given as its MD5 hex.
 * Sent nested in its envelope; its attributes share the envelope's map, under keys of their own.
 * Null values are left out of the JSON.
 */
public class UserAuthEvent extends LoggingEvent {

	private static final String KEY_EVENT_NAME = "eventName";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_DETAILS = "details";

	private UserAuthEventName eventName;
	private String account;
	private String details;

	public static void loadIntoAttributes(Map<String, Object> attributes, UserAuthEventName eventName, String account, String details) {
		attributes.put(KEY_EVENT_NAME, eventName);
		attributes.put(KEY_ACCOUNT, account);
		attributes.put(KEY_DETAILS, details);
	}

	@Override
	protected void initWithAttributes(Map<String, Object> attributes) {
		super.initWithAttributes(attributes);
		eventName = (UserAuthEventName) attributes.get(KEY_EVENT_NAME);
		account = (String) attributes.get(KEY_ACCOUNT);
		details = (String) attributes.get(KEY_DETAILS);
	}

	@Override
	protected void serializeJSONObject(JSONObject jsonObj) {
		super.serializeJSONObject(jsonObj);
		try {
			jsonObj.putOpt(KEY_EVENT_NAME, eventName);
			jsonObj.putOpt(KEY_ACCOUNT, account);
			jsonObj.putOpt(KEY_DETAILS, details);
		}
		catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}
}
