// Stand-in for Google Play Services location (com.google.android.gms:play-services-location), which no registry
// here serves: only the members this library calls.
package com.google.android.gms.location;

/**
 * An activity detected by activity recognition, with the confidence of the detection.
 */
public class DetectedActivity {
    /** The activity could not be detected. */
    public static final int UNKNOWN = 4;

    private final int type;
    private final int confidence;

    /**
     * @param type the activity type
     * @param confidence 0 to 100
     */
    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    /** @return the activity type */
    public int getType() {
        return type;
    }

    /** @return the confidence, 0 to 100 */
    public int getConfidence() {
        return confidence;
    }
}
