package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration, persisted in its own SharedPreferences as one JSON object.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PREFS_KEY = "config";
    private static final String PLUGINS = "plugins";

    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final JSONObject config;

    /**
     * @param context Application context
     * @return the configuration of the given application
     */
    public static synchronized TSConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context builds a new instance that rereads the saved config.
        if (instance == null || instance.context != appContext) {
            instance = new TSConfig(appContext);
        }
        return instance;
    }

    private TSConfig(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // With nothing saved this parses "{}"; unreadable JSON is logged and replaced by an
            // empty config, which the next save overwrites.
            stored = new JSONObject(prefs.getString(PREFS_KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Failed to read config: " + e.getMessage()));
            stored = new JSONObject();
        }
        config = stored;
    }

    /**
     * Merges the given keys into the configuration and saves it.
     * @param json the keys to set
     */
    public synchronized void updateWithJSONObject(JSONObject json) {
        try {
            // Given keys replace their values whole and other keys stay: {"odometer":0} after
            // {"persist":true,"odometer":1200} leaves persist true.
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                config.put(key, json.get(key));
            }
        } catch (JSONException e) {
            // Keys merged before a failing one stay and are still saved below.
            TSLog.logger.error(TSLog.error("Failed to update config: " + e.getMessage()));
        }
        save();
    }

    private void save() {
        // apply writes asynchronously; the getters read the in-memory object, so they see the
        // change at once.
        prefs.edit().putString(PREFS_KEY, config.toString()).apply();
    }

    /** @return the odometer, 0 by default */
    public synchronized float getOdometer() {
        return (float) config.optDouble("odometer", 0);
    }

    /** @return whether the device is moving, false by default */
    public synchronized boolean getIsMoving() {
        return config.optBoolean("isMoving", false);
    }

    /** @return whether locations are persisted, true by default */
    public synchronized boolean getPersist() {
        return config.optBoolean("persist", true);
    }

    /** @return the days to keep locations: 0 turns persisting off, -1 (the default) means no limit */
    public synchronized int getMaxDaysToPersist() {
        return config.optInt("maxDaysToPersist", -1);
    }

    /** @return the records to keep: 0 turns persisting off, -1 (the default) means no limit */
    public synchronized int getMaxRecordsToPersist() {
        return config.optInt("maxRecordsToPersist", -1);
    }

    /** @return whether stored locations are synced after each one, false by default */
    public synchronized boolean getAutoSync() {
        return config.optBoolean("autoSync", false);
    }

    /** @return the url that sync posts to, "" by default */
    public synchronized String getUrl() {
        return config.optString("url", "");
    }

    /** @return the params handed to persist subscribers, {} by default */
    public synchronized JSONObject getParams() {
        // A missing key, or one that holds no JSON object, gives a new empty object.
        JSONObject params = config.optJSONObject("params");
        return (params != null) ? params : new JSONObject();
    }

    /**
     * @param location the location to persist
     * @return whether locations are persisted
     */
    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }

    /**
     * Keeps the plugin that handles an event.
     * @param pluginId the plugin's id
     * @param event the event's name
     */
    public synchronized void setPluginForEvent(int pluginId, String event) {
        try {
            // The "plugins" object is created on first use; setting an event again replaces its
            // plugin id.
            JSONObject plugins = config.optJSONObject(PLUGINS);
            if (plugins == null) {
                plugins = new JSONObject();
                config.put(PLUGINS, plugins);
            }
            plugins.put(event, pluginId);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Failed to set plugin: " + e.getMessage()));
        }
        save();
    }

    /**
     * @param event the event's name
     * @return the id of the plugin that handles the event, 0 when none
     */
    public synchronized int getPluginForEvent(String event) {
        JSONObject plugins = config.optJSONObject(PLUGINS);
        // 0 both when no plugin was ever set and when this event has none.
        return (plugins != null) ? plugins.optInt(event, 0) : 0;
    }
}
