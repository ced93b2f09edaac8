package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores locations as JSON in the library's database.
 */
public class LocationDAO {
    /** The database file that the library's tables share. */
    static final String DATABASE_NAME = "locationmanager.db";
    private static final String TABLE = "locations";

    private static LocationDAO instance;

    private final Context context;
    private final SQLiteDatabase db;

    /**
     * @param context Application context
     * @return the location store of the given application
     */
    public static synchronized LocationDAO getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new LocationDAO(appContext);
        }
        return instance;
    }

    private LocationDAO(Context context) {
        this.context = context;
        db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        // AUTOINCREMENT never reuses ids of deleted rows, so an id held by a running sync cannot
        // name a newer location.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
    }

    /**
     * @param location the location to store
     * @return true when a row was written
     */
    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put("data", location.toJson().toString());
        // insert gives -1 when the row could not be written.
        return db.insert(TABLE, null, values) != -1;
    }

    /**
     * @return the stored locations, oldest first
     */
    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        // Ids only grow, so ascending id order is oldest first.
        try (Cursor cursor = db.query(TABLE, new String[]{"id", "data"}, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                try {
                    // A row whose JSON does not parse is logged and skipped; it stays in the table
                    // but is never returned.
                    locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("Failed to read location " + cursor.getLong(0) + ": " + e.getMessage()));
                }
            }
        }
        return locations;
    }

    /**
     * Deletes the given locations.
     * @param locations the locations to delete
     */
    public void destroy(List<LocationModel> locations) {
        // The deletes commit together; if one throws, endTransaction without success rolls all of
        // them back.
        db.beginTransaction();
        try {
            for (LocationModel location : locations) {
                db.delete(TABLE, "id = ?", new String[]{String.valueOf(location.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
