package com.dorbefen.locationmanager.event;

/**
 * Posted when the settings' signature check fails.
 */
public class SettingsFailureEvent {
    public final String tag;
    public final String message;

    public SettingsFailureEvent(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }
}
