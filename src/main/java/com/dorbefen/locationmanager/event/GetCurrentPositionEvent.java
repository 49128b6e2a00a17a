/*
 * Flushes the TSLocationManager singleton for the given context as soon as the event is
 * constructed; the object keeps no state apart from its static ACTION constant.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.tslocationmanager.Application;

/**
 * Event that flushes the {@link TSLocationManager}.
 */
public class GetCurrentPositionEvent {
    public static final String ACTION = Application.decodeString("");
    public GetCurrentPositionEvent(Context context) {
        TSLocationManager lm = TSLocationManager.getInstance(context);
        lm.flush();
    }
}
