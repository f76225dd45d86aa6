// Stand-in for the Wearable data layer's DataMap (not served as a jar): a map of typed values.
// A getter returns 0, false or null when the key is missing or holds another type.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Values sit boxed in one HashMap; typed getters go through get(), which casts only when the
 * stored object is an instance of the asked class; putAll shares the other map's values.
 */
public class DataMap {

    private final Map<String, Object> entries = new HashMap<String, Object>();

    public DataMap() {
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public void putAll(DataMap dataMap) {
        entries.putAll(dataMap.entries);
    }

    public void putString(String key, String value) {
        entries.put(key, value);
    }

    public String getString(String key) {
        return get(key, String.class, null);
    }

    public void putBoolean(String key, boolean value) {
        entries.put(key, value);
    }

    public boolean getBoolean(String key) {
        return get(key, Boolean.class, false);
    }

    public void putFloat(String key, float value) {
        entries.put(key, value);
    }

    public float getFloat(String key) {
        return get(key, Float.class, 0f);
    }

    public void putInt(String key, int value) {
        entries.put(key, value);
    }

    public int getInt(String key) {
        return get(key, Integer.class, 0);
    }

    public void putAsset(String key, Asset value) {
        entries.put(key, value);
    }

    public Asset getAsset(String key) {
        return get(key, Asset.class, null);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        entries.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        return get(key, ArrayList.class, null);
    }

    private <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = entries.get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
