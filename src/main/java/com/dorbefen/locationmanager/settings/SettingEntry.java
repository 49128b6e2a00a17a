package com.dorbefen.locationmanager.settings;

/**
 * One entry of the SettingsManager registry: the setting's value type (0 String, 1 Integer,
 * 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray), its key, default and minimum, and the
 * setter that transforms a loaded value.
 */
public class SettingEntry {
    public int type;
    public String key;
    public Object defaultValue;
    public String methodName;
    public Object minValue;
    public boolean skipOnLoad;
    public boolean keepExisting;
}
