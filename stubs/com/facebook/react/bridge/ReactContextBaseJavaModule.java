// Stand-in for React Native, which is not served here and whose JavaScript engine cannot run here:
// only what the app calls.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule() {
    }
}
