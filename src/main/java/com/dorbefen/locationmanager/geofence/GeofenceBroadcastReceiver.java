/*
 * Turns each broadcast from Play services into a GeofencingEvent, logs and drops it when it
 * carries an error, and otherwise opens a background task through BackgroundTaskManager and passes
 * its id to a new GeofenceHandler.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.geofence.handler.GeofenceHandler;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives the geofence transitions that Play services sends and has GeofenceHandler handle each
 * in a background task.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // The error path returns before any background task is started.
        if (geofencingEvent.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing error " + geofencingEvent.getErrorCode()));
            return;
        }
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceHandler(context, geofencingEvent, taskId);
    }
}
