package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Posted on EventBus for a subscriber that persists locations itself.
 */
public class PersistEvent {
    /**
     * The location and params are held as passed; the context is not kept.
     */
    private final TSLocation location;
    private final JSONObject params;

    /**
     * @param context Application context
     * @param location the location to persist
     * @param params the configured params
     */
    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.location = location;
        this.params = params;
    }

    /** @return the location to persist */
    public TSLocation getLocation() {
        return location;
    }

    /** @return the configured params */
    public JSONObject getParams() {
        return params;
    }
}
