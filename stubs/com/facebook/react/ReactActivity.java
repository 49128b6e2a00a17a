// Stand-in for React Native, which is not served here and whose JavaScript engine cannot run here:
// shows a plain view naming the component and the JavaScript module that React would render.
package com.facebook.react;

import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

public abstract class ReactActivity extends ComponentActivity {
    protected abstract String getMainComponentName();

    private ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getMainComponentName() + " (" + getReactNativeHost().getJSMainModuleName() + ")");
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactNativeHost().getReactInstanceManager().onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactNativeHost().getReactInstanceManager().onHostDestroy(this);
    }
}
