package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;

/**
 * Stores geofences in the library's database.
 */
public class GeofenceDAO {
    private static final String TABLE = "geofences";

    private static GeofenceDAO instance;

    private final Context context;
    private final SQLiteDatabase db;

    /**
     * @param context Application context
     * @return the geofence store of the given application
     */
    public static synchronized GeofenceDAO getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new GeofenceDAO(appContext);
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        this.context = context;
        // Shares the database file with LocationDAO; each creates its own table if missing, so
        // either may open first.
        db = context.openOrCreateDatabase(LocationDAO.DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL)");
    }

    /**
     * @param identifier the geofence's identifier
     * @return the stored geofence, or null when none has that identifier
     */
    public TSGeofence find(String identifier) {
        // The identifier is the primary key, so at most one row matches.
        try (Cursor cursor = db.query(TABLE, new String[]{"identifier", "latitude", "longitude", "radius"},
                "identifier = ?", new String[]{identifier}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The radius is read back as a float to match TSGeofence.
            return new TSGeofence(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getFloat(3));
        }
    }

    /**
     * Stores a geofence, replacing one of the same identifier.
     * @param geofence the geofence to store
     */
    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // A second "office" replaces the first row, so an identifier never has two geofences.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
