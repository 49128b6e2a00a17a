package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A persisted location record: its row id and the location's JSON.
 */
public class LocationModel {
    public final long id;
    public final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
