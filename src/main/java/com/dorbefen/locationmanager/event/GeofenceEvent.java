package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

/**
 * A transition of a known geofence: the geofence, the transition (Geofence.GEOFENCE_TRANSITION_*)
 * and the location where it happened.
 */
public class GeofenceEvent {
    public final TSGeofence geofence;
    public final int transition;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent geofencingEvent, TSGeofence geofence, TSLocation location) {
        this.geofence = geofence;
        this.transition = geofencingEvent.getGeofenceTransition();
        this.location = location;
    }

    public TSLocation getLocation() {
        return location;
    }
}
