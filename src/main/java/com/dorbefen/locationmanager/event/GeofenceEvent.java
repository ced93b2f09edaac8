package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Posted on EventBus when a stored geofence fires.
 */
public class GeofenceEvent {
    /**
     * The Play Services event is kept whole; the transition is read from it on each call.
     */
    private final GeofencingEvent event;
    private final TSGeofence geofence;
    private final TSLocation location;

    /**
     * @param event the transition as Play Services delivered it
     * @param geofence the stored geofence that fired
     * @param location the location of the transition
     */
    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.event = event;
        this.geofence = geofence;
        this.location = location;
    }

    /** @return the location of the transition */
    public TSLocation getLocation() {
        return location;
    }

    /** @return the geofence that fired */
    public TSGeofence getGeofence() {
        return geofence;
    }

    /** @return the transition: 1 enter, 2 exit, 4 dwell */
    public int getTransition() {
        // Values as Play Services delivers them: 1 enter, 2 exit, 4 dwell.
        return event.getGeofenceTransition();
    }
}
