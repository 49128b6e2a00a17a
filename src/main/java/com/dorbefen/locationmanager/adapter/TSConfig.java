/*
 * Reads and writes settings in one private SharedPreferences file: updateWithJSONObject stores
 * each key of a JSON object with a type chosen from its value, and the getters read them back with
 * a default. Numbers go through getNumber so a value stored as int, long or float suits any
 * numeric getter. Each getInstance call makes a new object, but Android returns the same
 * SharedPreferences for the same name, so all instances see one set of values.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, kept in SharedPreferences under the names that updateWithJSONObject
 * takes. Plain defaults: tracking mode 1 (locations), persistence on, no record or age limit,
 * no sync url, debug off.
 */
public class TSConfig {
    private static final String PREFERENCES = "TSLocationManager";
    /**
     * Prefixes event names in the plugin keys, keeping them apart from settings keys.
     */
    private static final String PLUGIN_PREFIX = "plugin:";

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context);
    }

    private Number getNumber(String key, Number defaultValue) {
        // getAll returns the value in its stored type, where getInt on a float entry would throw.
        // Example: maxRecordsToPersist stored as float 100.0 still reads as 100; a missing or
        // non-numeric entry gives the default.
        Object value = prefs.getAll().get(key);
        return value instanceof Number ? (Number) value : defaultValue;
    }

    /**
     * Picks the editor method by runtime type: Integer becomes int, Long long, other numbers such
     * as JSON doubles float, and anything else, nested JSON objects included, its string form,
     * which is how params becomes text for getParams.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Number) {
            editor.putFloat(key, ((Number) value).floatValue());
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        editor.apply();
    }

    public void updateWithJSONObject(JSONObject config) {
        // Each key is written with its own apply; keys absent from the object keep their stored
        // values.
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, config.opt(key));
        }
    }

    public float getOdometer() {
        return getNumber("odometer", 0).floatValue();
    }

    public boolean getIsMoving() {
        return prefs.getBoolean("isMoving", false);
    }

    public void setIsMoving(boolean isMoving) {
        put("isMoving", isMoving);
    }

    public boolean getEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        put("enabled", enabled);
    }

    public int getTrackingMode() {
        return getNumber("trackingMode", 1).intValue();
    }

    public void setTrackingMode(int trackingMode) {
        put("trackingMode", trackingMode);
    }

    public int getMaxRecordsToPersist() {
        return getNumber("maxRecordsToPersist", -1).intValue();
    }

    public int getMaxDaysToPersist() {
        return getNumber("maxDaysToPersist", -1).intValue();
    }

    public boolean getPersist() {
        return prefs.getBoolean("persist", true);
    }

    /**
     * The location is not consulted; the answer is the persist setting alone.
     */
    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }

    public boolean getAutoSync() {
        return prefs.getBoolean("autoSync", false);
    }

    public String getUrl() {
        return prefs.getString("url", "");
    }

    public boolean getDebug() {
        return prefs.getBoolean("debug", false);
    }

    /** The params sent with each sync and handed to a persisting plugin. */
    public JSONObject getParams() {
        try {
            // Parsed anew on each call, so callers may change the returned object freely;
            // unparsable text is logged and gives an empty object.
            return new JSONObject(prefs.getString("params", "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid params: " + e.getMessage()));
            return new JSONObject();
        }
    }

    /** The plugin event id registered for an event name, 0 when none is. */
    public int getPluginForEvent(String eventName) {
        // Example: setPluginForEvent(7, "persist") stores int 7 under "plugin:persist", which this
        // returns as 7.
        return getNumber(PLUGIN_PREFIX + eventName, 0).intValue();
    }

    public void setPluginForEvent(int eventId, String eventName) {
        put(PLUGIN_PREFIX + eventName, eventId);
    }
}
