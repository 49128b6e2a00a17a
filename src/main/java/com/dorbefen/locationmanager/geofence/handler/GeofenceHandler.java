/*
 * Processes one geofencing event entirely inside its constructor. It logs the triggered geofence
 * ids and adds odometer, battery, charging and moving data to the triggering location. It posts
 * that location as a TSLocation, then builds a GeofenceEvent for each triggered geofence stored in
 * GeofenceDAO. Each of those locations is persisted through a plugin or LocationDAO, and the event
 * is posted. The caller's background task is ended by a stop scheduled on the main looper, one
 * second after the handling path finishes.
 */
package com.dorbefen.locationmanager.geofence.handler;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginLoader;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles a geofencing event: logs it, posts the triggering location, then builds,
 * persists and posts a {@link GeofenceEvent} for each triggered geofence.
 */
public class GeofenceHandler {
    /**
     * Prefix for this handler's debug log lines.
     */
    public static String logTag = Application.decodeString("");

    private Context context;
    /**
     * Id of the background task that is passed to BackgroundTaskManager when handling ends.
     */
    private int taskId;

    /**
     * All the work runs synchronously here on the caller's thread, so a new instance is needed for
     * every event.
     */
    public GeofenceHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofence(geofencingEvent);
    }

    /**
     * Posting to the main looper runs the stop on the main thread after the delay, whichever
     * thread called this; every caller passes 1000 ms.
     */
    private void stopTaskDelayed(long delay) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application.decodeString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }
    /**
     * Adds data to the location's existing extras, or to a new Bundle if it has none, and then
     * writes the bundle back onto the location.
     */
    private void addExtras(Location location) {
        Bundle extras  = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        if (extras == null) { extras = new Bundle(); }

        extras.putString(Application.decodeString(""), Application.decodeString(""));
        float odometer = config.getOdometer();
        extras.putFloat(Application.decodeString(""), odometer);


        // Registering a null receiver only reads the current sticky battery intent; nothing stays
        // registered, and the battery extras are skipped if it is null.
        Intent batteryIntent      = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));
        if (batteryIntent != null) {
            int level               = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            int scale               = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            // The fraction is a float, so level 45 with scale 100 stores 0.45.
            float percentage        = level / (float) scale;

            extras.putFloat(Application.decodeString(""), percentage);

            int status              = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            // Only the CHARGING and FULL statuses count as charging; a missing status (-1) gives
            // false.
            boolean charging        = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                                       status == BatteryManager.BATTERY_STATUS_FULL);

            extras.putBoolean(Application.decodeString(""), charging);
        }

        // Needed because a newly created Bundle is not yet attached to the location.
        location.setExtras(extras);
    }

    private void handleGeofence(GeofencingEvent geofencingEvent) {
        String msg  = "";
        // An unrecognised transition keeps this default label and an empty debug message.
        String event = Application.decodeString("");
        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                msg = Application.decodeString("");
                event = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                msg = Application.decodeString("");
                event = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                msg = Application.decodeString("");
                event = Application.decodeString("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, msg);

        StringBuilder sb = new StringBuilder();
        // One header line names the transition, followed by one boxed row per triggered geofence
        // id.
        sb.append(TSLog.header(Application.decodeString("") + event));

        for (Geofence triggered : geofencingEvent.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(triggered.getRequestId()));
        }
        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());

        Location location = geofencingEvent.getTriggeringLocation();
        addExtras(location);

        TSConfig config             = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO     = GeofenceDAO.getInstance(context);
        TSLocationManager lm        = TSLocationManager.getInstance(context);

        // addExtras has already attached a bundle, so these puts add to it.
        Bundle extras = location.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.decodeString(""), isMoving);

        float odometer = config.getOdometer();
        extras.putFloat(Application.decodeString(""), odometer);

        // Posted once per geofencing event, whatever the number of geofences, and it carries the
        // current location provider, unlike the per-geofence TSLocation below.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), lm.getCurrentLocationProvider()));

        // persistLocation stops the task; with no geofence to persist it is stopped here.
        boolean persisting = false;
        for (Geofence triggered : geofencingEvent.getTriggeringGeofences()) {
            // A record limit of 0 skips every geofence, so no GeofenceEvent is posted and the task
            // is stopped below.
            if (config.getMaxRecordsToPersist() == 0) { continue; }

            // Geofences are matched by request id; an id not stored in the DAO is logged and gets
            // no event.
            TSGeofence tsgeofence = geofenceDAO.find(triggered.getRequestId());
            if (tsgeofence == null) {
                TSLog.logger.error(Application.decodeString("") + triggered.getRequestId());
                continue;
            }
            TSLocation tslocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());

            GeofenceEvent gevent = new GeofenceEvent(geofencingEvent, tsgeofence, tslocation);

            // Set before persisting because persistLocation takes over stopping the task; with
            // several geofences, one stop is scheduled per geofence.
            persisting = true;
            persistLocation(gevent.getLocation());

            // Posted after the persistence attempt, whether or not it stored anything.
            EventBus.getDefault().post(gevent);
        }
        if (!persisting) {
            stopTaskDelayed(1000);
        }
    }

    /**
     * Chooses one store for a geofence location and makes sure a delayed task stop is scheduled on
     * each path, either directly or from the sync callbacks.
     */
    private void persistLocation(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        // The config rejected this location, so handling ends with nothing stored.
        if (!config.shouldPersist(location)) {
            stopTaskDelayed(1000);
            return;
        }
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // An external plugin has registered for our PersistEvent.  This short-circuits all our persistence through LocationDAO.
            // Let the plugin take care of persisting the location.
            PluginLoader pluginLoader = PluginLoader.getInstance();

            // If a PersistEvent subscriber exists but no plugin is available, only a warning is
            // logged and nothing is stored.
            if (pluginLoader.isPluginAvailable(context)) {
                EventBus.getDefault().post(new PersistEvent(context, location, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        } else {
            // No registered PersistEvents.  Short-circuit to LocationDAO instead.
            // Fail early if persistence is disabled by config.
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                stopTaskDelayed(1000);
                return;
            }
            if (LocationDAO.getInstance(context).persist(location)) {
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // A sync follows only a successful local write with auto-sync on; either
                    // callback ends the task, so the final stop below is skipped.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            stopTaskDelayed(1000);
                        }
                        @Override
                        public void onFailure(String error) {
                            stopTaskDelayed(1000);
                        }
                    });
                    // The sync callbacks stop the task.
                    return;
                }

            } else {
                // A failed write is logged, and handling still falls through to the stop below.
                TSLog.logger.error(TSLog.error(Application.decodeString("") + location));
            }
        }
        // Reached after the plugin branch, after a write without auto-sync and after a failed
        // write.
        stopTaskDelayed(1000);
    }
}
