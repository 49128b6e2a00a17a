package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake while background tasks run: each task holds a wake lock until it is
 * stopped by its id, or until the lock times out.
 */
public class BackgroundTaskManager {
    private static final long MAX_TASK_MILLIS = 3 * 60 * 1000L;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        int taskId = ++lastTaskId;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "TSLocationManager:task" + taskId);
        wakeLock.acquire(MAX_TASK_MILLIS);
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
