package com.dorbefen.locationmanager.service;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocationManager;

/**
 * Starts tracking in the config's tracking mode: mode 1 records locations, mode 0 turns location
 * updates off and leaves tracking to the geofences.
 */
public class TrackingService {
    private static final int MODE_LOCATION = 1;

    public static void start(Context context, TSLocationCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        config.setEnabled(true);
        ActivityRecognitionService.start(context);
        changeTrackingMode(context, config.getTrackingMode(), callback);
    }

    /** The callback gets the first location (in mode 0 the current one), or an error code. */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        if (trackingMode == MODE_LOCATION) {
            locationManager.requestLocationUpdates(callback);
        } else {
            locationManager.removeLocationUpdates();
            locationManager.getCurrentPosition(callback);
        }
    }
}
