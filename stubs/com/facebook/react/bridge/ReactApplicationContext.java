// Stand-in for React Native, which is not served here and whose JavaScript engine cannot run here:
// holds the current activity and the native modules that JavaScript looks up by name.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public void addNativeModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            nativeModules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
