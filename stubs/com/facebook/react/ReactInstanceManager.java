// Stand-in for React Native, which is not served here and whose JavaScript engine cannot run here:
// makes the React context with each package's native modules and hands it the current activity.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
    private final ReactApplicationContext reactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
        }
    }

    public ReactApplicationContext getCurrentReactContext() {
        return reactContext;
    }

    public void onHostResume(Activity activity) {
        reactContext.setCurrentActivity(activity);
    }

    public void onHostPause(Activity activity) {
        reactContext.setCurrentActivity(activity);
    }

    public void onHostDestroy(Activity activity) {
        reactContext.setCurrentActivity(null);
    }
}
