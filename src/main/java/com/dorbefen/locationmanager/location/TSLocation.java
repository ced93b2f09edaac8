package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location as the library records it: a new uuid, the location and its extras, the activity and the provider.
 */
public class TSLocation {
    /**
     * A new uuid per instance: two TSLocations from one Location differ, while toJson on the same
     * one repeats its uuid.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final Location location;
    private final Bundle extras;
    private final DetectedActivity activity;
    private final String provider;

    /**
     * @param context Application context
     * @param location the location
     * @param activity the activity detected when it was taken
     */
    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    /**
     * @param context Application context
     * @param location the location
     * @param activity the activity detected when it was taken
     * @param provider the name of the location provider, or null when not known
     */
    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        this.location = location;
        // The extras are copied, so later changes to the Location's bundle don't reach the JSON;
        // null extras become an empty bundle.
        this.extras = (location.getExtras() != null) ? new Bundle(location.getExtras()) : new Bundle();
        this.activity = activity;
        this.provider = provider;
    }

    /**
     * @return uuid, timestamp, coords, extras, activity and, when known, provider
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Built per call, as SimpleDateFormat is not thread-safe; UTC with a literal Z, so
            // time 0 gives "1970-01-01T00:00:00.000Z".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("uuid", uuid);
            json.put("timestamp", format.format(new Date(location.getTime())));

            JSONObject coords = new JSONObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            json.put("coords", coords);

            JSONObject extrasJson = new JSONObject();
            for (String key : extras.keySet()) {
                // wrap gives null for a type JSON cannot hold, and put with null drops the key, so
                // such extras are left out.
                extrasJson.put(key, JSONObject.wrap(extras.get(key)));
            }
            json.put("extras", extrasJson);

            JSONObject activityJson = new JSONObject();
            activityJson.put("type", activity.getType());
            activityJson.put("confidence", activity.getConfidence());
            json.put("activity", activityJson);

            // With no provider the key is absent, not null.
            if (provider != null) {
                json.put("provider", provider);
            }
        } catch (JSONException e) {
            // Keys put before the failure stay, so a partial object is returned; a NaN latitude,
            // for one, stops it at coords.
            TSLog.logger.error(TSLog.error("Failed to build location JSON: " + e.getMessage()));
        }
        return json;
    }
}
