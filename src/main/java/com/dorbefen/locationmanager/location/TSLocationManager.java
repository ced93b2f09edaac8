package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

/**
 * The library's access to Android's LocationManager.
 */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final Context context;

    /**
     * @param context Application context
     * @return the location manager of the given application
     */
    public static synchronized TSLocationManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context builds a new instance bound to it.
        if (instance == null || instance.context != appContext) {
            instance = new TSLocationManager(appContext);
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        this.context = context;
    }

    /**
     * @return the name of the best enabled provider, null when none
     */
    public String getCurrentLocationProvider() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Empty criteria with enabledOnly true: any enabled provider may be chosen, and null comes
        // back when none is enabled.
        return locationManager.getBestProvider(new Criteria(), true);
    }
}
