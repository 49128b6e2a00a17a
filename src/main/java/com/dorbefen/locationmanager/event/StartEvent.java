/*
 * Starts the BackgroundGeolocation singleton for the given context as soon as the event is
 * constructed; the object keeps no state apart from its static ACTION constant.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.tslocationmanager.Application;

/**
 * Event to turn on {@link BackgroundGeolocation}
 */
public class StartEvent {
    public static final String ACTION = Application.decodeString("");
    public StartEvent(Context context) {
        BackgroundGeolocation plugin = BackgroundGeolocation.getInstance(context);
        plugin.start();
    }
}
