/*
 * Exposes native features to JavaScript as a React Native module. It starts, reads and stops the
 * shared step counter; checks and requests location, background location and activity recognition
 * permissions; checks GPS; and checks or opens battery optimization settings. Requests go through
 * the current activity and silently do nothing when none is in the foreground. Checks resolve a
 * promise, falling back to the application context, or to true, when there is no activity.
 */
package team.trainyour.trainurteam.react;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import team.trainyour.trainurteam.MainActivity;
import team.trainyour.trainurteam.MainApplication;

class NativeConnection extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactApplicationContext;

    @Override
    @ReactMethod
    public String getName() {
        // JavaScript looks the module up under this name.
        return "NativeConnection";
    }

    public NativeConnection(ReactApplicationContext reactContext) {
        super();
        // Kept so each call can look up the current activity, which changes over the app's life.
        reactApplicationContext = reactContext;
    }

    @ReactMethod
    public void startStepCounter() {
        // Reads the step counter created in MainApplication.onCreate; it is null when the device
        // had no sensor service.
        StepCounter stepCounter = MainApplication.instance.stepCounter;

        if (stepCounter != null) {
            stepCounter.start();
        }
    }

    @ReactMethod
    public void getSteps(Promise promise) {
        StepCounter stepCounter = MainApplication.instance.stepCounter;

        if (stepCounter != null) {
            // takeSteps returns the count and resets it to zero, so each call yields the steps
            // since the previous call or since start; for example, 5 detector events followed by
            // two calls resolve 5, then 0.
            promise.resolve(stepCounter.takeSteps());
        } else {
            // No sensor service, so no steps were counted.
            promise.resolve(0);
        }

    }

    @ReactMethod
    public void requestLocationPermissions() {
        // getCurrentActivity is null when no activity is shown, and the request is then dropped.
        MainActivity mainActivity = (MainActivity) reactApplicationContext.getCurrentActivity();

        if (mainActivity != null) {
            mainActivity.requestLocationPermission();
        }
    }

    @ReactMethod
    public void isLocationPermissionGranted(Promise promise) {
        MainActivity mainActivity = (MainActivity) reactApplicationContext.getCurrentActivity();

        if (mainActivity != null) {
            promise.resolve((ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED));
        } else {
            // With no current activity, such as in the background, the application context answers.
            promise.resolve(ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    @ReactMethod
    public void isGpsEnabled(Promise promise) {
        MainActivity mainActivity = (MainActivity) reactApplicationContext.getCurrentActivity();

        if (mainActivity != null) {
            LocationManager lm = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);

            // Resolves whether the GPS provider is on, asking the current activity's location
            // service or, without an activity, the application's.
            promise.resolve(lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        } else {
            LocationManager lm = (LocationManager) reactApplicationContext.getSystemService(Context.LOCATION_SERVICE);

            promise.resolve(lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
        }
    }

    @ReactMethod
    public void requestBackgroundLocationPermissions() {
        MainActivity mainActivity = (MainActivity) reactApplicationContext.getCurrentActivity();

        if (mainActivity != null) {
            mainActivity.requestBackgroundLocationPermission();
        }
    }

    @ReactMethod
    public void isBackgroundLocationPermissionGranted(Promise promise) {
        MainActivity mainActivity = (MainActivity) reactApplicationContext.getCurrentActivity();

        // True without an activity or below Android Q, where background location is not a separate
        // runtime permission; otherwise the real grant state.
        promise.resolve(mainActivity == null || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @ReactMethod
    public void requestActivityRecognitionPermissions() {
        MainActivity mainActivity = (MainActivity) reactApplicationContext.getCurrentActivity();

        if (mainActivity != null) {
            mainActivity.requestActivityRecognitionPermission();
        }
    }

    @ReactMethod
    public void isActivityRecognitionPermissionsGranted(Promise promise) {
        MainActivity mainActivity = (MainActivity) reactApplicationContext.getCurrentActivity();

        // Same rule as the background check: without an activity or below Q it reports the
        // permission as granted.
        promise.resolve(mainActivity == null || android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED);
    }

    @ReactMethod
    public void requestEnableGPS() {
        MainActivity mainActivity = (MainActivity) reactApplicationContext.getCurrentActivity();

        if (mainActivity != null) {
            // Opens the system location settings screen; the user must enable GPS there, and no
            // result is reported back.
            mainActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @ReactMethod
    public void isBatteryOptimizationDisabled(Promise promise) {
        MainActivity mainActivity = (MainActivity) reactApplicationContext.getCurrentActivity();

        // isIgnoringBatteryOptimizations exists from API 23 (M); below it there is no optimization to disable.
        if (mainActivity != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);

            promise.resolve(pm.isIgnoringBatteryOptimizations(mainActivity.getPackageName()));
            return;
        }

        // Reached with no activity or below API 23, and reports the optimization as disabled.
        promise.resolve(true);
    }

    @SuppressLint("BatteryLife")
    @ReactMethod
    public void requestDisableBatteryOptimization() {
        // Below API 23 there is no such request, so nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MainActivity mainActivity = (MainActivity) reactApplicationContext.getCurrentActivity();

            if (mainActivity != null) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The dialog targets this app through a package: URI built from its package name.
                intent.setData(Uri.parse("package:" + mainActivity.getPackageName()));

                mainActivity.startActivity(intent);
            }
        }
    }

    @ReactMethod
    public void stopStepCounter() {
        StepCounter stepCounter = MainApplication.instance.stepCounter;

        if (stepCounter != null) {
            // stop unregisters the listener and clears the count, so steps not yet taken are lost.
            stepCounter.stop();
        }
    }
}
