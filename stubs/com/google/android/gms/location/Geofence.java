// Stand-in for Google Play Services location (com.google.android.gms:play-services-location), which no registry
// here serves: only the members this library calls.
package com.google.android.gms.location;

/**
 * A geofence that Play Services reports in a {@link GeofencingEvent}.
 */
public interface Geofence {
    /** Transition type: the device has entered the geofence. */
    int GEOFENCE_TRANSITION_ENTER = 1;

    /** Transition type: the device has left the geofence. */
    int GEOFENCE_TRANSITION_EXIT = 2;

    /** Transition type: the device has stayed inside the geofence for the loitering delay. */
    int GEOFENCE_TRANSITION_DWELL = 4;

    /**
     * @return the identifier the geofence was registered with
     */
    String getRequestId();
}
