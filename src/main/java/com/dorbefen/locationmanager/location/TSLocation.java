/*
 * Builds a JSON record once, at construction, from an android Location, the given DetectedActivity
 * and a provider name, and hands that same object out through toJson and toString. Values are
 * copied out of the Location, so later changes to it are not reflected.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location: a new uuid, the time of the fix, its coordinates, the activity detected
 * then, the provider, and the Location's extras. Its JSON is what is stored and synced.
 */
public class TSLocation {
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // Uses the Location's own provider; TSLocationManager passes its current provider through
        // the other constructor instead.
        this(context, location, activity, location.getProvider());
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        // A formatter per call, since SimpleDateFormat is not thread-safe; UTC with a literal Z
        // gives, for time 0, 1970-01-01T00:00:00.000Z.
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONObject extras = new JSONObject();
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // JSONObject.wrap turns Bundle values into JSON-compatible ones, such as
                    // arrays into JSONArray.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            // Puts run in chain order, so if a later put throws, for example on a NaN coordinate,
            // earlier keys such as uuid and timestamp stay in the JSON.
            json.put("uuid", UUID.randomUUID().toString())
                    .put("timestamp", iso8601.format(new Date(location.getTime())))
                    .put("coords", new JSONObject()
                            .put("latitude", location.getLatitude())
                            .put("longitude", location.getLongitude())
                            .put("accuracy", location.getAccuracy())
                            .put("speed", location.getSpeed())
                            .put("heading", location.getBearing())
                            .put("altitude", location.getAltitude()))
                    .put("activity", new JSONObject()
                            .put("type", activity == null ? DetectedActivity.UNKNOWN : activity.getType())
                            .put("confidence", activity == null ? 0 : activity.getConfidence()))
                    .put("provider", provider)
                    .put("extras", extras);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid location: " + e.getMessage()));
        }
    }

    /**
     * Returns the internal object itself; a caller's changes alter what is later persisted or
     * printed.
     */
    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
