// Stand-in for Google Play Services location (com.google.android.gms:play-services-location), which no registry
// here serves: only the members this library calls.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/**
 * A geofence transition as Play Services delivers it. Its public constructor lets the caller play the host's part.
 */
public class GeofencingEvent {
    private final int transition;
    private final List<Geofence> geofences;
    private final Location location;

    /**
     * @param transition {@link Geofence#GEOFENCE_TRANSITION_ENTER}, {@link Geofence#GEOFENCE_TRANSITION_EXIT}
     *                   or {@link Geofence#GEOFENCE_TRANSITION_DWELL}
     * @param geofences the geofences that triggered
     * @param location the location that triggered them
     */
    public GeofencingEvent(int transition, List<Geofence> geofences, Location location) {
        // This public constructor exists only in the stub. In Play Services the event is obtained
        // with GeofencingEvent.fromIntent.
        this.transition = transition;
        this.geofences = geofences;
        this.location = location;
    }

    /** @return the transition type */
    public int getGeofenceTransition() {
        return transition;
    }

    /** @return the geofences that triggered */
    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    /** @return the location that triggered the transition */
    public Location getTriggeringLocation() {
        return location;
    }
}
