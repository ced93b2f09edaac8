package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * A persisted location: its row id and its JSON.
 */
public class LocationModel {
    /**
     * The row id in the locations table; destroy deletes by it.
     */
    private final long id;
    private final JSONObject json;

    /**
     * @param id the row id
     * @param json the location's JSON
     */
    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    /** @return the row id */
    public long getId() {
        return id;
    }

    /** @return the location's JSON */
    public JSONObject getJson() {
        return json;
    }
}
