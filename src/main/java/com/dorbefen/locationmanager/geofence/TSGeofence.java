/*
 * Holds an immutable geofence made through the nested Builder, which checks the required values
 * before the private constructor copies them. toGeofence turns the notify flags into Play
 * services' transition bitmask for registration, and GeofenceDAO stores and rebuilds the same
 * fields. The nested Exception signals a builder missing a required value.
 */
package com.dorbefen.locationmanager.geofence;

import com.google.android.gms.location.Geofence;

import org.json.JSONObject;

/**
 * A circular geofence with the transitions to notify on. Entry and exit are notified unless the
 * builder turns them off.
 */
public class TSGeofence {
    public final String identifier;
    public final double latitude;
    public final double longitude;
    public final float radius;
    public final boolean notifyOnEntry;
    public final boolean notifyOnExit;
    public final boolean notifyOnDwell;
    public final int loiteringDelay;
    /**
     * May be null; GeofenceDAO stores it as JSON text.
     */
    public final JSONObject extras;

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    /** The geofence as Play services registers it. */
    public Geofence toGeofence() {
        // Example: entry and exit on, dwell off gives ENTER 1 | EXIT 2 = 3; with dwell on as well
        // it is 7.
        int transitions = (notifyOnEntry ? Geofence.GEOFENCE_TRANSITION_ENTER : 0)
                | (notifyOnExit ? Geofence.GEOFENCE_TRANSITION_EXIT : 0)
                | (notifyOnDwell ? Geofence.GEOFENCE_TRANSITION_DWELL : 0);
        // The loitering delay, in milliseconds, matters to Play services only for dwell
        // transitions; the geofence never expires, so it stays until removed.
        return new Geofence.Builder()
                .setRequestId(identifier)
                .setCircularRegion(latitude, longitude, radius)
                .setTransitionTypes(transitions)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * Inside this file the simple name Exception means this class, hence the fully qualified
     * superclass; the package-private constructor keeps creation within this package.
     */
    public static class Exception extends java.lang.Exception {
        Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so that null means unset, which build checks; primitives would default to 0 and
         * pass.
         */
        private Double latitude;
        private Double longitude;
        private Float radius;
        private boolean notifyOnEntry = true;
        private boolean notifyOnExit = true;
        private boolean notifyOnDwell = false;
        private int loiteringDelay = 0;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        /** Identifier, latitude, longitude and radius are required. */
        public TSGeofence build() throws Exception {
            // Example: a builder given identifier, latitude and longitude but no radius throws;
            // flags, delay and extras are optional.
            if (identifier == null || latitude == null || longitude == null || radius == null) {
                throw new Exception("A geofence needs an identifier, latitude, longitude and radius");
            }
            return new TSGeofence(this);
        }
    }
}
