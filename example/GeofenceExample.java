/*
 * Runs, under Robolectric, an app's part and a host's part of a geofence enter, then prints what
 * ended up stored and the licence check, asserting nothing. The app part saves config, stores the
 * geofence "office" and registers a subscriber. The host part builds a Play Services enter event
 * and hands it, with a background task id, to GeofenceHandler. It then idles the main looper
 * before reading the location store.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceHandler;
import com.dorbefen.locationmanager.license.ServiceHelper;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.time.Duration;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An app's part, run under Robolectric: mvn test -Dtest=GeofenceExample. It prints what happened and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceExample {
    /**
     * Receives EventBus posts once registered below; each method prints what it was given.
     */
    public static class App {
        @Subscribe
        public void onLocation(TSLocation location) {
            System.out.println("Location event: " + location.toJson());
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            System.out.println("Geofence event: " + event.getGeofence().getIdentifier()
                    + ", transition " + event.getTransition());
        }
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output written under Robolectric to standard output.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // Merges these keys into the saved config; persist is already true by default, so only
        // odometer changes.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("persist", true).put("odometer", 1200));
        // Storing replaces any earlier row named "office", so repeated runs keep one geofence.
        GeofenceDAO.getInstance(context).create(new TSGeofence("office", 45.5017, -73.5673, 150));
        EventBus.getDefault().register(new App());

        // The host's part: Play Services delivers an enter (1) of the geofence "office".
        Location location = new Location("gps");
        // The fix is about 11 m north (0.0001° of latitude) and 16 m east (0.0002° × cos 45.5° ×
        // 111 km) of the center, about 19 m in all, well inside the 150 m radius.
        location.setLatitude(45.5018);
        location.setLongitude(-73.5671);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        // Its single abstract method yields "office", the identifier of the stored geofence.
        Geofence office = () -> "office";
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceHandler(context, new GeofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, Collections.singletonList(office), location), taskId);
        // Robolectric's paused main looper runs nothing until idled; this advances its clock one
        // second and runs what is due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Rows come back oldest first, ordered by id.
        for (LocationModel stored : BackgroundGeolocation.getLocationDAO(context).all()) {
            System.out.println("Stored location " + stored.getId() + ": " + stored.getJson());
        }
        System.out.println("Licence check: " + (ServiceHelper.isLicensed(context) ? "licensed" : "refused"));
    }
}
