package com.dorbefen.locationmanager.geofence;

/**
 * A geofence: a circle of a radius in meters around a point.
 */
public class TSGeofence {
    /**
     * Fields are final, so a geofence never changes after construction; GeofenceDAO keys it by
     * identifier.
     */
    private final String identifier;
    private final double latitude;
    private final double longitude;
    /**
     * In meters, for example 150.
     */
    private final float radius;

    /**
     * @param identifier the geofence's identifier
     * @param latitude the center's latitude
     * @param longitude the center's longitude
     * @param radius the radius in meters
     */
    public TSGeofence(String identifier, double latitude, double longitude, float radius) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    /** @return the identifier */
    public String getIdentifier() {
        return identifier;
    }

    /** @return the center's latitude */
    public double getLatitude() {
        return latitude;
    }

    /** @return the center's longitude */
    public double getLongitude() {
        return longitude;
    }

    /** @return the radius in meters */
    public float getRadius() {
        return radius;
    }
}
