package com.dorbefen.locationmanager.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activities that Play services detects and keeps the most probable of the last one.
 */
public class ActivityRecognitionService extends IntentService {
    private static final long DETECTION_INTERVAL_MILLIS = 10000L;
    private static volatile DetectedActivity lastActivity;

    public ActivityRecognitionService() {
        super("ActivityRecognitionService");
    }

    /** The activity last reported, or null before the first report. */
    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }

    /** Asks Play services to report the detected activities to this service. */
    public static void start(Context context) {
        PendingIntent intent = PendingIntent.getService(context, 0, new Intent(context, ActivityRecognitionService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        ActivityRecognition.getClient(context).requestActivityUpdates(DETECTION_INTERVAL_MILLIS, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            lastActivity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
        }
    }
}
