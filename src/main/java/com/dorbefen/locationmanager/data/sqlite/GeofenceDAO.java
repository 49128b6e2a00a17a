/*
 * Maps TSGeofence objects to rows of the geofences table and back, through the handle that
 * LocationDAO.getDatabase opens, so both DAOs share one database file. create writes every field
 * with replace-on-conflict, find rebuilds a geofence through TSGeofence.Builder, and the destroy
 * methods delete by identifier or wholesale.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the added geofences in the library's SQLite database, by identifier.
 */
public class GeofenceDAO {
    private static final String TABLE = "geofences";
    /**
     * The order must match the cursor indices read in find: 0 is identifier through 8 for extras.
     */
    private static final String[] COLUMNS = {"identifier", "latitude", "longitude", "radius",
            "notifyOnEntry", "notifyOnExit", "notifyOnDwell", "loiteringDelay", "extras"};

    private final Context context;

    private GeofenceDAO(Context context) {
        this.context = context;
    }

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(context);
    }

    /** Stores the geofence, replacing one with the same identifier. */
    public boolean create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.identifier);
        values.put("latitude", geofence.latitude);
        values.put("longitude", geofence.longitude);
        values.put("radius", geofence.radius);
        // Booleans become SQLite integers 1 or 0, which find turns back with != 0.
        values.put("notifyOnEntry", geofence.notifyOnEntry);
        values.put("notifyOnExit", geofence.notifyOnExit);
        values.put("notifyOnDwell", geofence.notifyOnDwell);
        values.put("loiteringDelay", geofence.loiteringDelay);
        // extras is kept as JSON text, or SQL NULL when absent.
        values.put("extras", geofence.extras == null ? null : geofence.extras.toString());
        // identifier is the primary key, so a second create with the same identifier replaces the
        // row; insertWithOnConflict returns -1 on error, giving false.
        return LocationDAO.getDatabase(context).insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** The geofence with this identifier, or null when none is stored. */
    public TSGeofence find(String identifier) {
        try (Cursor cursor = LocationDAO.getDatabase(context).query(TABLE, COLUMNS, "identifier = ?",
                new String[] {identifier}, null, null, null)) {
            // No row for the identifier gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new TSGeofence.Builder()
                    .setIdentifier(cursor.getString(0))
                    .setLatitude(cursor.getDouble(1))
                    .setLongitude(cursor.getDouble(2))
                    .setRadius(cursor.getFloat(3))
                    .setNotifyOnEntry(cursor.getInt(4) != 0)
                    .setNotifyOnExit(cursor.getInt(5) != 0)
                    .setNotifyOnDwell(cursor.getInt(6) != 0)
                    .setLoiteringDelay(cursor.getInt(7))
                    .setExtras(cursor.isNull(8) ? null : new JSONObject(cursor.getString(8)))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // extras text that is not JSON, or a row the builder rejects, is logged and reported
            // as null, like a missing geofence.
            TSLog.logger.error(TSLog.error("Invalid geofence " + identifier + ": " + e.getMessage()));
            return null;
        }
    }

    public void destroy(String identifier) {
        LocationDAO.getDatabase(context).delete(TABLE, "identifier = ?", new String[] {identifier});
    }

    public void destroyAll() {
        // A null where clause deletes every row.
        LocationDAO.getDatabase(context).delete(TABLE, null, null);
    }
}
