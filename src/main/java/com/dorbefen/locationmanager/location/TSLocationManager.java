/*
 * Keeps one instance per application, which registers itself with LocationManager on the GPS
 * provider when enabled, else the network provider. Callers queue a TSLocationCallback through
 * requestLocationUpdates or getCurrentPosition; the next location, from the system or from flush's
 * last-known lookup, goes through onLocationChanged, which persists it, posts it on EventBus and
 * drains the queue, so each queued callback fires once. Errors drain the queue the same way with
 * an error code.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Records the locations that Android's LocationManager reports: each becomes a TSLocation that is
 * persisted (when the config says so), posted on EventBus and handed to the callbacks waiting for
 * a location.
 */
public class TSLocationManager implements LocationListener {
    /** Error codes handed to a TSLocationCallback. */
    public static final int LOCATION_UNAVAILABLE = 0;
    public static final int PERMISSION_DENIED = 1;

    /**
     * Minimum time between updates; the distance filter passed with it is 0 metres.
     */
    private static final long UPDATE_INTERVAL_MILLIS = 1000L;
    private static TSLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;
    /**
     * Guarded by its own lock; holds callbacks waiting for their one location or error.
     */
    private final List<TSLocationCallback> callbacks = new ArrayList<>();

    private TSLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Replaced only when none exists or the application context differs.
        if (instance == null || instance.context != application) {
            instance = new TSLocationManager(application);
        }
        return instance;
    }

    public String getCurrentLocationProvider() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    private void addCallback(TSLocationCallback callback) {
        if (callback != null) {
            synchronized (callbacks) {
                callbacks.add(callback);
            }
        }
    }

    private List<TSLocationCallback> takeCallbacks() {
        synchronized (callbacks) {
            // Copies and clears under the lock so each callback is handed out once and invoked
            // outside the lock, where it may queue itself again.
            List<TSLocationCallback> waiting = new ArrayList<>(callbacks);
            callbacks.clear();
            return waiting;
        }
    }

    private void failCallbacks(int errorCode) {
        for (TSLocationCallback waiting : takeCallbacks()) {
            waiting.onError(errorCode);
        }
    }

    /** Starts location updates; the callback gets the first location, or an error code. */
    public void requestLocationUpdates(TSLocationCallback callback) {
        addCallback(callback);
        try {
            // The main looper delivers onLocationChanged on the main thread, whatever thread
            // called this.
            locationManager.requestLocationUpdates(getCurrentLocationProvider(), UPDATE_INTERVAL_MILLIS, 0f, this,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("Location permission denied: " + e.getMessage()));
            // Fails every waiting callback, not only the one just added.
            failCallbacks(PERMISSION_DENIED);
        }
    }

    public void removeLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    /** Hands the callback the latest location the system holds, or LOCATION_UNAVAILABLE. */
    public void getCurrentPosition(TSLocationCallback callback) {
        addCallback(callback);
        // flush delivers synchronously on this thread; a SecurityException inside flush is logged
        // and yields LOCATION_UNAVAILABLE here, not PERMISSION_DENIED.
        if (!flush()) {
            failCallbacks(LOCATION_UNAVAILABLE);
        }
    }

    /** Records the latest location the system holds now; false when it holds none. */
    public boolean flush() {
        try {
            Location location = locationManager.getLastKnownLocation(getCurrentLocationProvider());
            if (location != null) {
                // Takes the same path as a system update, so the location is persisted, posted and
                // delivered.
                onLocationChanged(location);
                return true;
            }
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error("Location permission denied: " + e.getMessage()));
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Records the current provider, which may differ from the Location's own.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(),
                getCurrentLocationProvider());
        // Persisting comes before the EventBus post and the callbacks, so a subscriber finds the
        // row already stored.
        if (TSConfig.getInstance(context).shouldPersist(tsLocation)) {
            LocationDAO.getInstance(context).persist(tsLocation);
        }
        EventBus.getDefault().post(tsLocation);
        for (TSLocationCallback callback : takeCallbacks()) {
            callback.onLocation(tsLocation);
        }
    }
}
