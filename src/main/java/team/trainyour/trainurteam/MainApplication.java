/*
 * Application entry point that builds the React Native host from the autolinked packages plus the
 * app's own package. It keeps a static reference to itself and creates the shared step counter
 * when a sensor service exists, so native modules can reach the counter through that reference.
 */
package team.trainyour.trainurteam;

import android.content.Context;
import android.hardware.SensorManager;

import androidx.multidex.MultiDexApplication;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.List;

import team.trainyour.trainurteam.react.AppReactPackage;
import team.trainyour.trainurteam.react.StepCounter;

public class MainApplication extends MultiDexApplication implements ReactApplication {
    /**
     * Set in onCreate and null until then, so readers must run after application creation.
     */
    public static MainApplication instance;

    public StepCounter stepCounter;

    private final ReactNativeHost reactNativeHost =
            new ReactNativeHost(this) {
                @Override
                public boolean getUseDeveloperSupport() {
                    // With developer support off, the packaged JS bundle is used rather than a
                    // development server.
                    return false;
                }

                @Override
                protected List<ReactPackage> getPackages() {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    packages.add(new AppReactPackage());
                    return packages;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // When there is no sensor service, stepCounter stays null, and callers must check for
        // that.
        if (sensorManager != null) {
            stepCounter = new StepCounter(sensorManager);
        }

        // Native libraries are loaded before the React instance manager is requested on the next
        // line.
        SoLoader.init(this, /* native exopackage */ false);
        initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
    }

    private static void initializeFlipper(
            Context context, ReactInstanceManager reactInstanceManager) {
        // Nothing is initialized here.
    }
}
