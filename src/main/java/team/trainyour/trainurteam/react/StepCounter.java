package team.trainyour.trainurteam.react;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Counts step detector events since start or since the last takeSteps. Sensor events arrive on the main
 * thread and takeSteps runs on the native module thread, so the count is read and changed under the lock.
 */
public class StepCounter implements SensorEventListener {
    private int stepCount = 0;
    private SensorManager sensorManager = null;

    public StepCounter(SensorManager manager) {
        sensorManager = manager;
    }

    public synchronized int takeSteps() {
        // Returns the count and resets it to zero. Example: 12 events, then takeSteps returns 12
        // and the next call returns 0 if no new events arrive.
        final int result = stepCount;

        stepCount = 0;

        return result;
    }

    public void start() {
        if (sensorManager != null) {
            // Fastest delivery so that single step events are not batched or delayed.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public synchronized void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        stepCount = 0;
    }
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Each step detector event stands for one step, so the event values are not read.
        stepCount = stepCount + 1;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
