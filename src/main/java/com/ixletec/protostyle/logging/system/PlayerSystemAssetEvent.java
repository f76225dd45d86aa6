package com.ixletec.protostyle.logging.system;

import android.util.Log;

import com.ixletec.protostyle.logging.LoggingEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * An asset (image, media) that failed to load.
 * Sent nested in its envelope; its attributes share the envelope's map, under keys of their own.
 * Null values are left out of the JSON.
 */
public class PlayerSystemAssetEvent extends LoggingEvent {

	private static final String KEY_ASSET_NAME = "assetName";
	private static final String KEY_ASSET_TYPE = "assetType";
	private static final String KEY_MESSAGE = "message";

	private String assetName;
	private String assetType;
	private String message;

	public static void loadIntoAttributes(Map<String, Object> attributes, String assetName, String assetType, String message) {
		attributes.put(KEY_ASSET_NAME, assetName);
		attributes.put(KEY_ASSET_TYPE, assetType);
		attributes.put(KEY_MESSAGE, message);
	}

	@Override
	protected void initWithAttributes(Map<String, Object> attributes) {
		super.initWithAttributes(attributes);
		assetName = (String) attributes.get(KEY_ASSET_NAME);
		assetType = (String) attributes.get(KEY_ASSET_TYPE);
		message = (String) attributes.get(KEY_MESSAGE);
	}

	@Override
	protected void serializeJSONObject(JSONObject jsonObj) {
		super.serializeJSONObject(jsonObj);
		try {
			jsonObj.putOpt(KEY_ASSET_NAME, assetName);
			jsonObj.putOpt(KEY_ASSET_TYPE, assetType);
			jsonObj.putOpt(KEY_MESSAGE, message);
		}
		catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.getMessage(), e);
		}
	}
}
