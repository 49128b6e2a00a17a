/*
 * Fronts the library for an app. Tracking calls go to TrackingService, TSConfig and
 * TSLocationManager. Geofences are written to GeofenceDAO and registered with Play services'
 * GeofencingClient, whose asynchronous result reaches the caller through complete. sync reads
 * LocationDAO, posts the batch with post on the shared thread pool and deletes what was sent. Each
 * getInstance call builds a new object bound to the application context, so instances hold no
 * state of their own; shared state lives in the preferences, the database and the static pool.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: tracking, geofences, the log and the sync of persisted locations.
 */
public class BackgroundGeolocation {
    /**
     * Shared by every instance and exposed through getThreadPool; a cached pool makes threads as
     * needed and reuses idle ones, so overlapping sync calls run in parallel.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private final Context context;

    /**
     * Reached only through getInstance, which passes the application context; TSLog.init runs
     * again on every getInstance call.
     */
    private BackgroundGeolocation(Context context) {
        this.context = context;
        TSLog.init(context);
    }

    public static BackgroundGeolocation getInstance(Context context) {
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * Hands off to TrackingService with no extra argument; stop does not call TrackingService, it
     * clears the enabled flag and removes location updates.
     */
    public void start() {
        TrackingService.start(context, null);
    }

    /**
     * Runs synchronously and needs a non-null callback, which fires right after the flag is
     * cleared and updates are removed.
     */
    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        TSLocationManager.getInstance(context).removeLocationUpdates();
        callback.onSuccess();
    }

    /**
     * Only records the pace in the config; no updates are started or stopped here.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    /**
     * Passes a null callback, so the outcome shows only in the log that complete writes on
     * failure.
     */
    public void addGeofence(TSGeofence geofence) {
        addGeofences(Collections.singletonList(geofence), null);
    }

    /** Stores the geofences and registers them with Play services, which sends their transitions to the receiver. */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        // INITIAL_TRIGGER_ENTER makes Play services report an enter transition at once for a
        // geofence the device is already inside.
        GeofencingRequest.Builder request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        for (TSGeofence geofence : geofences) {
            // Each geofence is stored before the request is sent, so the rows exist whether or not
            // registration succeeds; a stored geofence with the same identifier is replaced.
            geofenceDAO.create(geofence);
            request.addGeofence(geofence.toGeofence());
        }
        // The whole batch is registered in one request; the callback fires later, from the task's
        // completion listener.
        complete(getGeofencingClient().addGeofences(request.build(), getGeofencePendingIntent()), callback);
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    /** Removes the geofences with the identifiers; an empty list removes all. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        // An empty list clears the table and unregisters every geofence added through the shared
        // PendingIntent.
        if (identifiers.isEmpty()) {
            geofenceDAO.destroyAll();
            complete(getGeofencingClient().removeGeofences(getGeofencePendingIntent()), callback);
            return;
        }
        for (String identifier : identifiers) {
            geofenceDAO.destroy(identifier);
        }
        // Unregisters by request id, which toGeofence sets to the identifier.
        complete(getGeofencingClient().removeGeofences(identifiers), callback);
    }

    private GeofencingClient getGeofencingClient() {
        return LocationServices.getGeofencingClient(context);
    }

    /**
     * The same request code and intent each time yield a matching PendingIntent, which removal by
     * PendingIntent relies on; FLAG_MUTABLE lets Play services fill in the event extras the
     * receiver reads.
     */
    private PendingIntent getGeofencePendingIntent() {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Turns a Play services Task into the callback once it completes; a null callback is allowed,
     * and failures are logged either way.
     */
    private static void complete(Task<Void> task, TSCallback callback) {
        task.addOnCompleteListener(result -> {
            if (result.isSuccessful()) {
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            }
            // String.valueOf keeps a missing exception from throwing; the message then reads
            // "null".
            String error = String.valueOf(result.getException());
            TSLog.logger.error(TSLog.error("Geofencing failed: " + error));
            if (callback != null) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * The callback must not be null; the outcome follows TSLog.destroyLog's boolean.
     */
    public void destroyLog(TSCallback callback) {
        if (TSLog.destroyLog(context)) {
            callback.onSuccess();
        } else {
            callback.onFailure("The log could not be destroyed");
        }
    }

    /**
     * Posts the persisted locations to the config's url, as JSON {"location": [..]} with the
     * config's params, on the thread pool. They are deleted when the server accepts them.
     */
    public void sync(TSSyncCallback callback) {
        // The callback is invoked on a pool thread, not on the caller's thread.
        threadPool.execute(() -> {
            LocationDAO locationDAO = LocationDAO.getInstance(context);
            TSConfig config = TSConfig.getInstance(context);
            List<LocationModel> records = locationDAO.all();
            try {
                // With no records nothing is posted and onSuccess gets the empty list.
                if (!records.isEmpty()) {
                    JSONArray locations = new JSONArray();
                    for (LocationModel record : records) {
                        locations.put(record.json);
                    }
                    // getParams builds a new object each call, so adding the array leaves the
                    // stored params unchanged. Example: params {"a":1} and two records give
                    // {"a":1,"location":[r1,r2]}.
                    post(config.getUrl(), config.getParams().put("location", locations).toString());
                    // Runs only when post returned without throwing; it deletes by the ids read
                    // above, so locations persisted during the upload stay for the next sync.
                    locationDAO.destroy(records);
                }
                callback.onSuccess(records);
            } catch (IOException | JSONException e) {
                TSLog.logger.error(TSLog.error("Sync failed: " + e));
                callback.onFailure(String.valueOf(e.getMessage()));
            }
        });
    }

    /** POSTs the JSON to the url; any answer but 2xx is an IOException. */
    public static void post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The stream is closed before the status is read, which completes the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Example: 200 or 204 returns normally; 404 becomes IOException "HTTP status 404"; a
            // failed connection throws from getOutputStream or getResponseCode instead.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP status " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
