/*
 * Gives React one native module, a NativeConnection built on the supplied React context, each time
 * createNativeModules is called.
 */
package team.trainyour.trainurteam.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Registers the app's own native module, NativeConnection, with React.
 */
public class AppReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // singletonList yields an immutable one-element list.
        return Collections.singletonList(new NativeConnection(reactContext));
    }
}
