/*
 * Stores each TSLocation's JSON as one row of the locations table, reads rows back as
 * LocationModel objects and deletes them by id. All access goes through getDatabase, which keeps
 * one static SQLiteOpenHelper for the application and also serves GeofenceDAO; the helper creates
 * both tables when the file is first made.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists locations, as JSON, in the library's SQLite database, which also holds the geofences.
 */
public class LocationDAO {
    private static final String TABLE = "locations";
    /**
     * Shared by every LocationDAO and by GeofenceDAO; guarded by getDatabase's class lock.
     */
    private static Database database;

    private final Context context;

    private LocationDAO(Context context) {
        this.context = context;
    }

    public static LocationDAO getInstance(Context context) {
        return new LocationDAO(context);
    }

    private static class Database extends SQLiteOpenHelper {
        private final Context context;

        Database(Context context) {
            // Version 1 with an empty onUpgrade: raising the version runs no migration.
            super(context, "tslocationmanager.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT ids only grow, so ordering by id gives insertion order.
            db.execSQL("CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
            db.execSQL("CREATE TABLE geofences (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL,"
                    + " radius REAL, notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER,"
                    + " loiteringDelay INTEGER, extras TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The database of the application that the context belongs to. */
    static synchronized SQLiteDatabase getDatabase(Context context) {
        Context application = context.getApplicationContext();
        // A new helper is built only when none exists or the application context differs.
        if (database == null || database.context != application) {
            database = new Database(application);
        }
        return database.getWritableDatabase();
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("json", location.toJson().toString());
        // insert returns -1 on failure, giving false.
        return getDatabase(context).insert(TABLE, null, values) != -1;
    }

    /** All persisted records, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        try (Cursor cursor = getDatabase(context).query(TABLE, new String[] {"id", "json"}, null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                records.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Invalid location record: " + e.getMessage()));
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        SQLiteDatabase db = getDatabase(context);
        // The deletes commit together; if any throws, endTransaction runs without
        // setTransactionSuccessful and all are rolled back.
        db.beginTransaction();
        try {
            for (LocationModel record : records) {
                db.delete(TABLE, "id = ?", new String[] {String.valueOf(record.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
