package com.dorbefen.locationmanager.service;

import com.google.android.gms.location.DetectedActivity;

/**
 * Keeps the activity last detected by activity recognition.
 */
public class ActivityRecognitionService {
    /**
     * Starts as UNKNOWN with confidence 100, so callers never get null.
     */
    private static DetectedActivity lastActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    /**
     * @return the last detected activity, unknown until activity recognition reports one
     */
    public static DetectedActivity getLastActivity() {
        return lastActivity;
    }
}
