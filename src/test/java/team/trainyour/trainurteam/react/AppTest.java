/*
 * Plays the JavaScript side by taking NativeConnection from the React context and calling its
 * methods directly. Results come back through JsPromise, and Robolectric shadows fake permissions,
 * sensors, location and power state. Before each test a freshly set-up MainActivity is made, and
 * its resume hands it to the React context. This covers startup wiring, permission requests and
 * status, the step counter, GPS and battery-optimization settings.
 */
package team.trainyour.trainurteam.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import team.trainyour.trainurteam.AppTestBase;
import team.trainyour.trainurteam.MainActivity;
import team.trainyour.trainurteam.MainApplication;

/** The app as MainApplication joins it; the test plays JavaScript and calls NativeConnection by name. */
public class AppTest extends AppTestBase {
    /**
     * The three permissions that the grant-all tests give at once.
     */
    private static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION};

    private MainApplication app;
    private MainActivity activity;
    private NativeConnection js;

    /** Records what JavaScript would receive: the first settle wins. */
    static class JsPromise implements Promise {
        /**
         * Keeps every value passed to resolve, in call order.
         */
        final List<Object> values = new ArrayList<>();

        @Override
        public void resolve(Object value) {
            values.add(value);
        }

        Object get() {
            // Returns null when nothing was resolved, so an assertion expecting true or false
            // fails on a method that never answered.
            return values.isEmpty() ? null : values.get(0);
        }
    }

    @Before
    public void start() {
        app = MainApplication.instance;
        // setup() runs through resume, and ReactActivity.onResume sets this activity as the React
        // context's current activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Modules are looked up by the name they return from getName(); an unregistered name gives
        // null.
        js = (NativeConnection) reactContext().getNativeModule("NativeConnection");
    }

    private ReactApplicationContext reactContext() {
        // The host makes its instance manager on first call and keeps it, so every call returns
        // the same context.
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /**
     * Only works for methods that resolve before returning; a method that resolved later would
     * show as null.
     */
    private Object call(java.util.function.Consumer<Promise> method) {
        JsPromise promise = new JsPromise();
        method.accept(promise);
        return promise.get();
    }

    private static String contentText(ViewGroup content) {
        // Takes the first child of the content frame, which each screen here fills with one
        // TextView.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void appStartRegistersNativeConnectionAndStepCounter() {
        assertNotNull(app);
        assertNotNull(app.stepCounter);
        assertEquals("NativeConnection", js.getName());
    }

    @Test
    public void mainScreenShowsSplashAndReactComponentAndHandsOnTheActivity() {
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertEquals("Train your team", contentText(splash.findViewById(android.R.id.content)));
        // The text is the component name followed by the JS module name in parentheses, so
        // "TrainYourTeamRN" and module "index" give "TrainYourTeamRN (index)".
        assertEquals("TrainYourTeamRN (index)", contentText(activity.findViewById(android.R.id.content)));
        assertSame(activity, reactContext().getCurrentActivity());
    }

    @Test
    public void deniedPermissionsAreRequestedThroughMainActivity() {
        ShadowActivity shadow = shadowOf(activity);
        js.requestLocationPermissions();
        // Each request is checked by the first permission in the latest recorded request only.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        js.requestBackgroundLocationPermissions();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        js.requestActivityRecognitionPermissions();
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, shadow.getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void grantedPermissionsLaunchNoRequest() {
        shadowOf(app).grantPermissions(ALL);
        activity.requestLocationPermission();
        activity.requestBackgroundLocationPermission();
        activity.requestActivityRecognitionPermission();
        // Null means no request was recorded at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionStatusFollowsTheGrants() {
        // The promise resolves a boxed Boolean, so it is compared with a boxed false rather than
        // checked with assertFalse.
        assertEquals(false, call(js::isLocationPermissionGranted));
        assertEquals(false, call(js::isBackgroundLocationPermissionGranted));
        assertEquals(false, call(js::isActivityRecognitionPermissionsGranted));
        shadowOf(app).grantPermissions(ALL);
        assertEquals(true, call(js::isLocationPermissionGranted));
        assertEquals(true, call(js::isBackgroundLocationPermissionGranted));
        assertEquals(true, call(js::isActivityRecognitionPermissionsGranted));
    }

    @Test
    public void locationPermissionAndGpsAreAnsweredWithNoCurrentActivity() {
        // With no current activity, the answers below can only come from the application context.
        reactContext().setCurrentActivity(null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(true, call(js::isLocationPermissionGranted));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(true, call(js::isGpsEnabled));
    }

    @Test
    public void stepsAreCountedSinceTheLastCallAndClearedOnStop() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf(sensors).addSensor(detector);
        js.startStepCounter();
        // The step counter registers itself with the step-detector sensor.
        assertTrue(shadowOf(sensors).hasListener(app.stepCounter, detector));
        for (int i = 0; i < 2; i++) {
            // Two detector events, each with value 1.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, new float[] {1}).build());
        }
        // Reading returns the steps since the last read and resets the count, so the two events
        // give 2 and a second read gives 0.
        assertEquals(2, call(js::getSteps));
        assertEquals(0, call(js::getSteps));
        // This third event is still unread when stop is called.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, new float[] {1}).build());
        js.stopStepCounter();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // It reads 0, so stopping dropped the pending step as well as the listener.
        assertEquals(0, call(js::getSteps));
    }

    @Test
    public void gpsStateAndSettingsScreen() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(false, call(js::isGpsEnabled));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(true, call(js::isGpsEnabled));
        js.requestEnableGPS();
        // getNextStartedActivity consumes the intent the activity started.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryOptimizationStateAndRequest() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // False with no exemption set for the app's package.
        assertEquals(false, call(js::isBatteryOptimizationDisabled));
        int sdk = Build.VERSION.SDK_INT;
        // Forces the SDK level to P for this check, and finally restores it so that later code
        // sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals(false, call(js::isBatteryOptimizationDisabled));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, call(js::isBatteryOptimizationDisabled));
        js.requestDisableBatteryOptimization();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.getAction());
        // The request names the app through a "package:" data URI.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }
}
