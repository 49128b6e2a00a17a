/*
 * Keeps the SDK's configuration in public static fields, copies it into SharedPreferences and
 * fills it from a JSON object by walking an ordered list of setting entries. Each entry carries a
 * key, which names both the preference and the static field, plus a type code from 0 to 6 (string,
 * int, float, boolean, long, JSONObject, JSONArray), a default, an optional minimum and an
 * optional setter name. loadFromJson and persistSettings pass each value through parseFromJson or
 * the default, then transformValue and setFieldValue, and collect the writes in one editor. toJson
 * and readValue work the other way, rebuilding values from stored preferences, while
 * verifyAppSignature compares a digest of the package name with manifest meta-data and posts a
 * SettingsFailureEvent when they differ. All state is static and shared process-wide, and prefs
 * and entries must be set before any of these methods run.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SDK settings as static fields, persisted in SharedPreferences and loaded from JSON
 * through a registry of setting entries.
 */
public class SettingsManager {

    public static final long minInterval = 5L;
    public static final float fullPercentage = 100.0F;
    public static final long maxWaitMillis = 10000L;
    public static final int batteryThreshold = 75;
    public static final boolean defaultOff = false;
    public static final int modeDisabled = 0;
    public static final boolean defaultDisabled = false;
    public static final int modeEnabled = 1;
    public static final int invalidValue = -1;
    public static final boolean isDefaultOn = true;
    public static final boolean fallbackFlag = false;
    public static final int noneCode = -1;
    public static final boolean debugBuild = false;
    public static final boolean enabledByDefault = true;
    public static final boolean verboseLogging = false;
    public static final boolean leanMode = false;
    public static final int unsetValue = -1;
    public static final boolean suppressRepeats = false;
    public static final int defaultLogLevel = 5;
    public static final int defaultMaxHistory = 3;
    public static final int zeroDefault = 0;
    public static final long millisPerSecond = 1000L;
    public static final long defaultTimeoutMs = 10000L;
    public static final long oneSecondMillis = 1000L;
    public static final boolean autoEnable = true;
    public static final boolean reportOnMove = false;
    public static final long zeroLong = 0L;
    public static final int smallPercent = 25;

    public static final String encodedKey = Application.HFF("");
    public static final String encodedTag = Application.HFF("");
    public static final String encodedLabel = Application.HFF("");
    public static final String encodedName = Application.HFF("");
    public static final String blankTag = "";
    public static final String blankName = "";
    public static final String encodedText = Application.HFF("");
    public static final String blankValue = "";
    public static final String blankLabel = "";
    public static final String encodedMessage = Application.HFF("");
    private static final String encodedInternal = Application.HFF("");
    public static final String encodedPrefix = Application.HFF("");
    public static final String blankPrefix = "";
    public static final String blankSuffix = "";
    public static final String encodedSuffix = Application.HFF("");

    public static final Float maxPercent = 100.0F;
    public static final Float defaultDistance = 10.0F;
    public static final Integer defaultSeconds = 60;
    public static final Float defaultMultiplier = 1.0F;
    public static final Integer minPercent = 25;
    public static final Boolean falseFlag = Boolean.FALSE;
    public static final Integer zeroCount = 0;
    public static final Integer defaultIntervalMs = 60000;
    /**
     * Refers to the same Integer object as zeroCount, so both constants always hold 0.
     */
    public static final Integer zeroDefaultCount = zeroCount;
    public static final String nullKey = null;

    /**
     * Ordered registry read by loadFromJson, persistSettings and toJson. The order of entries
     * decides the order in which fields are set and setters are invoked.
     */
    public static ArrayList<SettingEntry> entries = new ArrayList<>();
    /**
     * Keys found in the most recent JSON passed to loadFromJson. It is cleared at the start of
     * each load, so it never holds keys from an earlier load.
     */
    public static ArrayList<String> loadedKeys = new ArrayList<>();

    /**
     * Backing store for every read and write in this class. It must be assigned before any getter,
     * setter or load runs, because each one dereferences it.
     */
    private static SharedPreferences prefs;

    /**
     * Once true, isRunnable returns false. Only setSetupDone changes it.
     */
    private static boolean setupDone = false;
    /**
     * Set by markInitialized once verifyAppSignature has obtained a digest. It is set even when
     * the digest then fails to match. refreshSettings reads it.
     */
    private static boolean initFlag = false;
    private static boolean configLoaded = false;
    private static boolean forceReload = false;
    /**
     * Becomes true only when readSignatureMeta finds a non-null meta-data value. It stays true
     * after that.
     */
    private static boolean metadataFound = false;
    /**
     * Cached result of isDebuggable, refreshed on each verifyAppSignature call. logSettingsFailure
     * reads it to swap in fixed texts.
     */
    private static boolean debuggableApp = false;
    /**
     * Set by loadFromJson after its batch is applied and reported through hasLoaded.
     */
    private static boolean loaded = false;

    public static Long lastSyncTime;
    public static Integer retryCount;
    public static ArrayList<Integer> activityTypes;
    public static Boolean debugMode;
    public static Integer maxStaleCount;
    public static Long lastHeartbeat;
    public static Boolean accurateMode;
    public static Boolean scheduleEnabled;
    public static Integer priority;
    public static Integer maxSpeed;
    public static String notificationTitle;
    public static String userAgent;
    public static Boolean initialized;
    public static Integer maxAccuracy;
    public static Boolean silentMode;
    public static Integer stopTimeout;
    public static JSONObject configJson;
    public static JSONObject stateJson;
    public static JSONObject extrasJson;
    public static String scope;
    public static String tagName;
    public static String scopeName;
    public static String pluginName;
    public static Integer minDistance;
    public static Long lastUpdateAt;
    public static Boolean wakeLockHeld;
    public static Boolean running;
    public static Boolean connected;
    public static Integer retryLimit;
    public static Boolean foreground;
    public static Boolean idle;
    public static Boolean charging;
    public static Boolean batteryLow;
    public static Boolean secureMode;
    public static Boolean enabled;
    public static Integer maxAge;
    public static Boolean useForegroundService;
    public static Boolean localOnly;
    public static Integer batchSize;
    public static Boolean locationEnabled;
    public static String sessionId;
    public static String serverUrl;
    public static String apiKey;
    public static Boolean autoStart;
    public static String appVersion;
    public static Float distanceFilter;
    public static String providerName;
    public static Float baseRate;
    public static String providerOverride;
    public static Integer minAccuracy;
    public static String resourceName;
    public static Float accuracyFactor;
    public static JSONArray rulesArray;
    public static Long lastSeen;
    public static String subtitle;
    public static Long lastEventTime;
    public static Boolean hasPermission;
    public static Integer maxEvents;
    public static String buildVersion;
    public static Long lastEventAt;
    public static Integer retryInterval;
    public static Boolean stationary;
    public static Float speedFactor;
    public static Boolean background;

    /**
     * These three start from the constants above, so they have values before any load: logLevel 5
     * and maxHistory 3.
     */
    public static Boolean ready = falseFlag;
    public static Integer logLevel = defaultLogLevel;
    public static Integer maxHistory = defaultMaxHistory;

    private static boolean getUseForegroundService() {
        // On API 26 and above the field is forced to TRUE before it is returned, so the loaded
        // value only matters on older releases. There, a null field throws when it is unboxed to
        // the primitive return type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            useForegroundService = Boolean.TRUE;
        }
        return useForegroundService;
    }

    private static boolean getWakeLockHeld() {
        // Like the other primitive-returning getters, this unboxes the field, so it needs a load
        // or persistSettings to have set a value first.
        return wakeLockHeld;
    }

    private static long getLastUpdateAt() {
        return lastUpdateAt;
    }

    private static String getScopeName() {
        // An empty string becomes null for callers. A null field throws here, because isEmpty is
        // called on it.
        return !scopeName.isEmpty() ? scopeName : null;
    }

    private static JSONObject getStateJson() {
        return stateJson;
    }

    private static String getSubtitle() {
        return subtitle;
    }

    private static Integer getMaxAge() {
        return maxAge;
    }

    private static String getUserAgent() {
        // A null field is replaced by a fixed fallback string. The field itself is not changed.
        return userAgent != null ? userAgent : Application.HFF("");
    }

    private static String getScope() {
        return scope;
    }

    private static Integer getMinDistance() {
        return minDistance;
    }

    private static boolean getLocationEnabled() {
        return locationEnabled;
    }

    private static String getTagName() {
        return !tagName.isEmpty() ? tagName : null;
    }

    private static Integer getMaxEvents() {
        return maxEvents;
    }

    private static long getLastSeen() {
        return lastSeen;
    }

    private static String getPluginName() {
        // Only two values are accepted, compared without regard to case. Any other value is logged
        // as a warning and overwritten in the field, so later calls return the corrected value
        // without warning again.
        if (!pluginName.equalsIgnoreCase(Application.HFF("")) &&
                !pluginName.equalsIgnoreCase(Application.HFF(""))
        ) {
            String msg = Application.HFF("") + pluginName;
            TSLog.logger.warn(TSLog.warn(msg));
            pluginName = Application.HFF("");
        }
        return pluginName;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getStopTimeout() {
        return stopTimeout;
    }

    private static int getPriority() {
        return priority;
    }

    private static Integer getMaxSpeed() {
        return maxSpeed;
    }

    private static Integer getRetryCount() {
        return retryCount;
    }

    private static String getAppVersion() {
        return appVersion;
    }

    private static String getProviderName() {
        return providerName;
    }

    private static String getResourceName() {
        return resourceName;
    }

    private static Integer getBatchSize() {
        return batchSize;
    }

    private static String getProviderOverride() {
        // An empty override falls back to providerName, which may itself be null.
        return !providerOverride.isEmpty() ? providerOverride : providerName;
    }

    // Scales the base rate by the speed, rounded to steps of 5.
    private static float computeAdjustedRate(float speedMps) {
        // A non-positive speed, or the stationary flag, leaves the base rate unscaled.
        if (speedMps <= 0.0f || getStationary()) {
            return baseRate;
        }
        // Multiplying by 5 and dividing by 5 cancel out, so this is speed/5 rounded half up to a
        // whole number. For example, 12 m/s gives floor(2.4 + 0.5) = 2 steps.
        float rounded = (float) (Math.floor(speedMps / 5.0 + 0.5) * 5.0 / 5.0);
        float steps = rounded < 0.0f ? 0.0f : rounded;
        // For example, baseRate 10, speedFactor 0.5 and 2 steps give 10 + 10 × 0.5 × 2 = 20.
        return baseRate + baseRate * speedFactor * steps;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static Boolean isLoaded(String key) {
        // Is true only for keys present in the last JSON given to loadFromJson, not for keys that
        // came from defaults.
        return loadedKeys.contains(key);
    }

    /**
     * Reads an entry's stored value with the SharedPreferences getter that matches its type code,
     * using the entry default when the key is absent. toJson is the caller.
     */
    private static Object readValue(SettingEntry entry) {
        try {
            switch (entry.type) {
                case 0:
                    // A non-null default of any class is turned into text. A null default makes a
                    // missing key read as null.
                    return prefs.getString(entry.key, entry.defaultValue != null ? entry.defaultValue.toString() : null);
                case 1:
                    return prefs.getInt(entry.key, (Integer) entry.defaultValue);
                case 2:
                    return prefs.getFloat(entry.key, (Float) entry.defaultValue);
                case 3:
                    return prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                case 4:
                    return prefs.getLong(entry.key, (Long) entry.defaultValue);
                case 5:
                    try {
                        // JSON types are stored as text by putPreference and parsed back here. A
                        // stored text that fails to parse gives an empty JSONObject instead of the
                        // default.
                        return new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.HFF("") + entry.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6:
                    try {
                        return new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.HFF("") + entry.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
                default:
                    // An unknown type code yields null.
                    return null;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.HFF("") + entry.key + Application.HFF("")));
            return entry.defaultValue;
        }
    }

    // Passes the value through the entry's named setter method, if it has one.
    private static Object transformValue(Object rawValue, SettingEntry entry) {

        // A missing value is replaced by the default before any setter sees it, so setters never
        // receive null unless the default is null.
        Object value = (rawValue != null) ? rawValue : entry.defaultValue;

        // Entries without a setter name pass through unchanged.
        if (entry.methodName == null) return value;

        try {
            Method method = null;
            // The type code picks the parameter class to look for. Codes outside 0–6 leave method
            // null, so the value is returned unchanged.
            switch (entry.type) {
                case 2:
                    method = findSetter(entry.methodName, Float.class, float.class);
                    break;
                case 1:
                    method = findSetter(entry.methodName, Integer.class, int.class);
                    break;
                case 0:
                    method = findSetter(entry.methodName, String.class, String.class);
                    break;
                case 4:
                    method = findSetter(entry.methodName, Long.class, long.class);
                    break;
                case 3:
                    method = findSetter(entry.methodName, Boolean.class, boolean.class);
                    break;
                case 5:
                    method = findSetter(entry.methodName, JSONObject.class, JSONObject.class);
                    break;
                case 6:
                    method = findSetter(entry.methodName, JSONArray.class, JSONArray.class);
                    break;
            }
            if (method == null) return value;
            // The setters are static, so the receiver argument is ignored.
            Object result = method.invoke(SettingsManager.class, value);
            // A void setter sets the field itself, so the value stays as it was.
            return method.getReturnType() == void.class ? value : result;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }

        // Any reflection failure is logged and null is returned. Both callers then write that null
        // into the field.
        return null;
    }

    // Finds the private setter of that name taking the boxed or the primitive type.
    private static Method findSetter(String name, Class<?> boxed, Class<?> primitive) throws NoSuchMethodException {
        Method method;
        try {
            // The boxed signature is tried first. If it is missing, the primitive one is tried.
            method = SettingsManager.class.getDeclaredMethod(name, boxed);
        } catch (NoSuchMethodException e) {
            // For the JSON types both classes are the same, so this repeats the first lookup. The
            // NoSuchMethodException then reaches transformValue, which logs it.
            method = SettingsManager.class.getDeclaredMethod(name, primitive);
        }
        // Needed because the setters in this class are private.
        method.setAccessible(true);
        return method;
    }

    /**
     * Converts one key of the incoming JSON to the entry's Java type and raises it to the entry's
     * minimum. A JSONException from the conversion goes to loadFromJson, which skips that entry.
     */
    private static Object parseFromJson(JSONObject jsonValue, SettingEntry entry) throws JSONException {
        Object value = jsonValue.get(entry.key);
        // JSONObject.NULL equals null, so an explicit JSON null yields the entry default.
        if (value.equals(null)) return entry.defaultValue;

        try {
            // Types 0, 5 and 6 keep whatever object get returned. Only the numeric and boolean
            // types are converted.
            switch (entry.type) {
                case 2:
                    // The double is narrowed to float to match the Float that putPreference and
                    // the field expect.
                    value = (float) jsonValue.getDouble(entry.key);
                    break;
                case 3:
                    value = jsonValue.getBoolean(entry.key);
                    break;
                case 1:
                    value = jsonValue.getInt(entry.key);
                    break;
                case 4:
                    value = jsonValue.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException e) {
            TSLog.logger.warn(TSLog.warn(Application.HFF("") + entry.key + Application.HFF("") + value + Application.HFF("") + entry.defaultValue + Application.HFF("")));
            // A conversion failure falls back to the default. The default is not checked against
            // the minimum.
            return entry.defaultValue;
        }

        // Without a minimum, the converted value is returned as it is. The minimum's class must
        // match the type code, or the casts below throw.
        if (entry.minValue == null) return value;

        // Values below the entry's minimum are replaced by the minimum.
        Object minLimit = null;
        switch (entry.type) {
            case 2:
                // For example, a float of 5.0 with a minimum of 10.0 is replaced by 10.0. A value
                // equal to the minimum is kept.
                minLimit = ((Float) value < (Float) entry.minValue) ? entry.minValue : null;
                break;
            case 1:
                minLimit = ((Integer) value < (Integer) entry.minValue) ? entry.minValue : null;
                break;
            case 4:
                minLimit = ((Long) value < (Long) entry.minValue) ? entry.minValue : null;
                break;
        }
        // Non-numeric types never set minLimit, so their minimum is ignored.
        if (minLimit != null) {
            TSLog.logger.warn(TSLog.warn(Application.HFF("") + entry.key + Application.HFF("") + value + Application.HFF("") + minLimit));
            return minLimit;
        }

        return value;
    }

    /**
     * Updates the field and writes the same value to preferences. apply() writes asynchronously,
     * so the field is current before the disk copy is.
     */
    private static void setLastUpdateAt(long value) {
        lastUpdateAt = value;

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.HFF(""), lastUpdateAt);
        editor.apply();
    }

    private static void setLocationEnabled(Boolean value) {
        locationEnabled = value;

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.HFF(""), value);
        editor.apply();
    }

    private static void setDistanceFilter(Float value) {
        distanceFilter = value;

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.HFF(""), distanceFilter);
        editor.apply();
    }

    /**
     * Unlike the neighbouring setters, this one only sets the field and writes nothing to
     * preferences.
     */
    private static void setMaxStaleCount(Integer value) {
        maxStaleCount = value;
    }

    /**
     * Stages one value in the caller's editor according to the type code. Nothing is written until
     * the caller applies the editor.
     */
    private static void putPreference(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        switch (entry.type) {
            case 1:
                editor.putInt(entry.key, (Integer) value);
                break;
            case 0:
                editor.putString(entry.key, value != null ? value.toString() : null);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (Long) value);
                break;
            case 5:
            case 6:
                // JSON types are stored as their text form, which readValue parses back. A null
                // value throws here.
                editor.putString(entry.key, value.toString());
                break;
        }
    }

    private static void logSettingsFailure(String tag, String message) {
        // When the app is flagged debuggable, the caller's tag and message are replaced by fixed
        // texts before they are logged and posted.
        if (debuggableApp) {
            tag = Application.HFF("");
            message = Application.HFF("");
        }
        // Builds a boxed log block from the header and a single row.
        String logEntry = new StringBuffer().append(TSLog.header(tag)).append(TSLog.boxRow(message)).toString();
        Log.i(Application.HFF(""), logEntry);
        // Listeners on the default EventBus receive the same tag and message that were logged.
        EventBus.getDefault().post(new SettingsFailureEvent(tag, message));
    }

    /**
     * Applies a JSON configuration: for each entry not marked to skip, whose key appears in the
     * JSON, the value is parsed, passed through its setter, written to the static field and staged
     * for preferences. All writes go out in one apply at the end.
     */
    private static void loadFromJson(JSONObject jsonConfig) {
        // Cleared first, so isLoaded reflects only this call.
        loadedKeys.clear();
        final SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            if (entry.skipOnLoad) continue;
            if (jsonConfig.has(entry.key)) {
                try {
                    // The key is recorded before parsing, so a key whose value throws
                    // JSONException still counts as loaded.
                    loadedKeys.add(entry.key);
                    Object value = parseFromJson(jsonConfig, entry);
                    Object transformed = transformValue(value, entry);
                    setFieldValue(transformed, entry);
                    // The value as parsed, not the setter's result, is what gets stored. A later
                    // toJson therefore shows the input value.
                    putPreference(value, entry, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sync logger config
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());
        editor.apply();
        // Set even if individual entries failed, because JSONException is only printed.
        loaded = true;
    }

    private static void setSetupDone(boolean value) {
        setupDone = value;
    }

    private static boolean checkSignature(Context context) {
        return verifyAppSignature(context);
    }

    private static String getApiKey() {
        return apiKey;
    }

    /**
     * Maps the raw priority codes to LocationRequest priorities. For example, 10 becomes balanced
     * power, 100 low power, and 1000 or 3000 no power. Any unlisted code becomes balanced power,
     * and a null argument throws on unboxing.
     */
    private static Integer toLocationPriority(Integer rawPriority) {
        switch (rawPriority) {
            case -2:
            case -1:
            case 0:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;
            case 10:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            case 100:
                return LocationRequest.PRIORITY_LOW_POWER;
            case 1000:
            case 3000:
                return LocationRequest.PRIORITY_NO_POWER;
            default:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
    }

    private static void setBaseRate(float value) {
        baseRate = value;
    }

    private static void refreshSettings(Context context) {
        // If forceReload is set, the signature check runs. Otherwise, a non-debuggable app that is
        // missing any one of the three flags gets its defaults written by persistSettings.
        if (forceReload) {
            verifyAppSignature(context);
        } else if (!isDebuggable(context) && (!initFlag || !configLoaded || !metadataFound)) {
            persistSettings();
        }
    }

    // Sets the static field named by the entry's key.
    private static void setFieldValue(Object value, SettingEntry entry) {
        try {
            // The entry key must match a static field name in this class exactly. A mismatch is
            // only logged, and the value is dropped.
            Field field = SettingsManager.class.getDeclaredField(entry.key);
            // A null receiver works because the fields are static.
            field.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.HFF("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.HFF("") + entry.key));
            e.printStackTrace();
        }
    }

    private static void setServerUrl(String value) {
        serverUrl = value;
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.HFF(""), serverUrl);
        editor.apply();
    }

    private static void setLocalOnly(boolean value) {
        localOnly = value;
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.HFF(""), value);
        editor.apply();
    }

    private static boolean getBackground() {
        return background;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static Integer normalizeState(Integer value) {
        switch (value) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return value;
        }
    }

    private static String readSignatureMeta(Context context) {
        try {
            // Reads one string from the app's manifest meta-data. NameNotFoundException gives
            // null.
            String apiMeta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getString(Application.HFF(""));
            if (apiMeta == null) return null;
            // Set only on success, so a later miss does not clear it.
            metadataFound = true;
            return apiMeta;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    private static void setNotificationTitle(String notificationTitle) {
        SettingsManager.notificationTitle = notificationTitle;
    }

    private static void setAutoStart(boolean autoStart) {
        SettingsManager.autoStart = autoStart;
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.HFF(""), autoStart);
        editor.apply();
    }

    private static boolean isRunnable() {
        // Needs initialized to be non-null. It is true only before setSetupDone(true) is called.
        return initialized && !setupDone;
    }

    private static Float getDistanceFilter() {
        return distanceFilter;
    }

    private static Integer getMaxAccuracy() {
        return maxAccuracy;
    }

    private static ArrayList<Integer> parseActivityTypes(String types) {
        ArrayList<Integer> activityTypes = new ArrayList<>();
        // The input has a pattern removed and is then split. Each token is matched
        // case-insensitively against five names, each mapped to a DetectedActivity constant, and
        // repeated tokens add repeated entries.
        for (String type : Arrays.asList(types.replaceAll(Application.HFF(""), "").split(Application.HFF("")))) {
            if (type.equalsIgnoreCase(Application.HFF(""))) {
                activityTypes.add(DetectedActivity.IN_VEHICLE);
            } else if (type.equalsIgnoreCase(Application.HFF(""))) {
                activityTypes.add(DetectedActivity.ON_BICYCLE);
            } else if (type.equalsIgnoreCase(Application.HFF(""))) {
                activityTypes.add(DetectedActivity.ON_FOOT);
            } else if (type.equalsIgnoreCase(Application.HFF(""))) {
                activityTypes.add(DetectedActivity.RUNNING);
            } else if (type.equalsIgnoreCase(Application.HFF(""))) {
                activityTypes.add(DetectedActivity.WALKING);
            } else {
                // Unmatched tokens are logged and left out, so an input with no known names gives
                // an empty list.
                TSLog.logger.warn(TSLog.error(Application.HFF("") + type));
            }
        }
        return activityTypes;
    }

    // Tests the application's flags against the ApplicationInfo flag field looked up by name.
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            // The flag constant is read by reflection from a static field of ApplicationInfo named
            // by a string.
            Field per = ApplicationInfo.class.getDeclaredField(Application.HFF(""));
            int flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
            // For a static field, the object argument to getInt is ignored.
            int flag = per.getInt(per);
            return (flags & flag) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (PackageManager.NameNotFoundException e) {}
        // Any lookup failure counts as not flagged.
        return false;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    private static boolean getSilentMode() {
        return silentMode;
    }

    public static boolean hasLocationAccess(Context context) {
        return LicenseManager.hasLocationAccess(context);
    }

    private static boolean isScheduleActive() {
        // Both fields must be non-null. A maxSpeed of 0 makes the result false even when
        // scheduling is enabled.
        return scheduleEnabled && maxSpeed.intValue() != 0;
    }

    private static Integer getRetryInterval() {
        return retryInterval;
    }

    public static void ensureServiceRunning(Context context) {
        LicenseManager.ensureServiceRunning(context);
    }

    private static JSONArray getRulesArray() {
        return rulesArray;
    }

    private static String getBuildVersion() {
        return buildVersion;
    }

    // Compares a hex digest of the package name with the key from the manifest meta-data.
    private static boolean verifyAppSignature(Context context) {
        // Refreshed first, so each logSettingsFailure call below uses this app's current flag.
        debuggableApp = isDebuggable(context);
        String packageName = context.getPackageName();
        String apiKey = readSignatureMeta(context);

        // No meta-data value means failure, with fixed tag and message texts.
        if (apiKey == null) {
            logSettingsFailure(Application.HFF(""), Application.HFF(""));
            return false;
        }

        MessageDigest md;
        try {
            // The digest algorithm is chosen by name. If it is unavailable, failure is reported
            // with the package name.
            md = MessageDigest.getInstance(Application.HFF(""));
        } catch (Exception e) {
            logSettingsFailure(Application.HFF(""), packageName);
            return false;
        }

        // Runs before the comparison, so initFlag becomes true whether or not the digest matches.
        markInitialized();

        try {
            // The digest input is the package name followed by two fixed suffixes.
            String signatureString = packageName + Application.HFF("") + Application.HFF("");
            byte[] hashBytes = md.digest(signatureString.getBytes(Application.HFF("")));
            // BigInteger(1, …) reads the bytes as a positive number. The format width is twice the
            // byte count, one hex digit per nibble, so a 32-byte digest gives a width of 64.
            String digestHex = String.format(Application.HFF("") + hashBytes.length * 2 + Application.HFF(""), new BigInteger(1, hashBytes));
            // The comparison ignores case, so upper- and lower-case hex in the meta-data both
            // match.
            if (digestHex.equalsIgnoreCase(apiKey)) {
                return true;
            }
        } catch (Exception e) {
            // An encoding or formatting exception is logged and then handled as a mismatch.
            TSLog.logger.error(TSLog.error(Application.HFF("")));
        }
        // Reached on mismatch or exception. The package name is sent as the failure message.
        logSettingsFailure(Application.HFF(""), packageName);
        return false;
    }

    private static boolean getAutoStart() {
        return autoStart;
    }

    private static boolean getReady() {
        return ready;
    }

    private static boolean getConnected() {
        return connected;
    }

    private static long getLastEventAt() {
        return lastEventAt;
    }

    private static JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            // Only keys that are actually stored are exported, so entries never written are left
            // out instead of shown with their defaults.
            if (!prefs.contains(entry.key)) continue;
            Object value = readValue(entry);
            if (entry.type == 2) {
                // Going through text keeps the short decimal form. For example, 0.1f becomes 0.1
                // rather than 0.10000000149011612.
                value = Double.valueOf(value.toString());
            }
            try {
                jsonObject.put(entry.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.HFF("") + entry.key + Application.HFF("")), e);
            }
        }
        return jsonObject;
    }

    private static Integer getMinAccuracy() {
        return minAccuracy;
    }

    private static Integer getMaxStaleCount() {
        return maxStaleCount;
    }

    private static float getAccuracyFactor() {
        return accuracyFactor;
    }

    private static Integer getRetryLimit() {
        return retryLimit;
    }

    private static boolean getSetupDone() {
        return setupDone;
    }

    private static boolean getAccurateMode() {
        return accurateMode;
    }

    private static boolean getStationary() {
        return stationary;
    }

    private static boolean getRunning() {
        return running;
    }

    private static boolean getDebugMode() {
        return debugMode;
    }

    private static long getLastHeartbeat() {
        return lastHeartbeat;
    }

    private static float getBaseRate() {
        return baseRate;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static float getSpeedFactor() {
        return speedFactor;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean getHasPermission() {
        return hasPermission;
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static boolean getLocalOnly() {
        return localOnly;
    }

    private static void resetState() {
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    public static boolean hasLoaded() {
        return loaded;
    }

    private static long getLastEventTime() {
        return lastEventTime;
    }

    private static boolean isServerUrlDefault() {
        return serverUrl.equalsIgnoreCase(Application.HFF(""));
    }

    private static boolean getBatteryLow() {
        return batteryLow;
    }

    private static void logSettings() {
        // Starts with a 4096-character capacity. The buffer grows if the JSON is longer.
        final StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.HFF("")));
        try {
            // Indents by 2 spaces. On JSONException the body is left out, and the header and
            // trailer are still logged.
            sb.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.HFF(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean getCharging() {
        return charging;
    }

    // Writes defaults for entries that are not yet stored or not marked to keep their stored value.
    private static void persistSettings() {
        // Resets entries to their defaults through the same setter and field path that
        // loadFromJson uses. All writes are applied together.
        final SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < entries.size(); i++) {
            SettingEntry entry = entries.get(i);
            // An entry is kept only when it is already stored and marked to keep its value.
            // Otherwise its stored value is overwritten with the default.
            if (prefs.contains(entry.key) && entry.keepExisting) continue;
            Object defaultTransformed = transformValue(entry.defaultValue, entry);
            setFieldValue(defaultTransformed, entry);
            // The raw default is stored, not the setter's output. The field may therefore differ
            // from the stored value when a setter returns something else.
            putPreference(entry.defaultValue, entry, editor);
        }
        editor.apply();
    }

    private static boolean getSecureMode() {
        return secureMode;
    }

    private static void markInitialized() {
        initFlag = true;
    }

    private static boolean getForeground() {
        return foreground;
    }

    private static boolean getIdle() {
        return idle;
    }

    private static boolean getEnabled() {
        return enabled;
    }
}
