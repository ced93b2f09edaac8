/*
 * Handles one geofencing event from Google Play services. The constructor does all the work: it
 * logs the transition, plays its debug sound and adds odometer, battery and charging extras to the
 * triggering location. It then posts that location on the default EventBus as a TSLocation. For
 * each triggering geofence it looks up the stored TSGeofence, persists the location and posts a
 * GeofenceEvent. Handling of each geofence ends by scheduling, on the main looper, the stop of the
 * background task identified by taskId.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginManager;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceHandler {
    public static String logTag = Application.decodeString("");

    /**
     * Used for config, DAO and manager lookups, for reading the battery state, and when stopping
     * the background task.
     */
    private Context context;
    /**
     * Identifies the background task that every scheduled stop ends through BackgroundTaskManager.
     */
    private int taskId;

    /**
     * Creating an instance is the whole call. The fields are assigned before handleGeofenceEvent
     * runs because the delayed stop callbacks it schedules read them.
     */
    public GeofenceHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(event);
    }

    private void scheduleStopTask(long delay) {
        // Posting to the main looper means the stop runs on the main thread after delay
        // milliseconds, whatever thread scheduled it; every caller here passes 1000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application.decodeString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Writes into the Bundle the location already carries, or a new one if it has none, and stores
     * it back with setExtras so later getExtras calls return a non-null Bundle.
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.decodeString(""), Application.decodeString(""));
        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // Obtain battery level.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            int scale = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            // The float cast avoids integer division: level 45 with scale 100 gives 0.45 instead
            // of 0.
            float batteryLevel = (float) level / scale;

            extras.putFloat(Application.decodeString(""), batteryLevel);

            // Determine if charging.
            int batteryStatus = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            // A full battery also counts as charging; any other status, including the -1 default,
            // gives false.
            boolean charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                    batteryStatus == BatteryManager.BATTERY_STATUS_FULL;

            extras.putBoolean(Application.decodeString(""), charging);
        }

        location.setExtras(extras);
    }

    /**
     * An unrecognised transition type leaves flag and actionName at their initial values, and the
     * log box still gets one row per triggering geofence request id.
     */
    private void handleGeofenceEvent(GeofencingEvent event) {
        String actionName = Application.decodeString("");
        int transitionType = event.getGeofenceTransition();
        String flag = "";
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                flag = Application.decodeString("");
                actionName = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                flag = Application.decodeString("");
                actionName = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                flag = Application.decodeString("");
                actionName = Application.decodeString("");
                break;
        }
        TSMediaPlayer.getInstance().debug(context, flag);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decodeString("") + actionName));
        for (Geofence geofence : event.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());

        Location triggeringLocation = event.getTriggeringLocation();
        // Must run before the getExtras call below, because it guarantees the location has a
        // non-null Bundle for those puts.
        addLocationExtras(triggeringLocation);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        TSLocationManager lm = TSLocationManager.getInstance(context);

        Bundle triggeringLocationExtras = triggeringLocation.getExtras();
        triggeringLocationExtras.putBoolean(Application.decodeString(""), config.getIsMoving());
        triggeringLocationExtras.putFloat(Application.decodeString(""), config.getOdometer());

        // Fire Location event.
        EventBus.getDefault().post(new TSLocation(
                context,
                triggeringLocation,
                ActivityRecognitionService.getLastActivity(),
                lm.getCurrentLocationProvider()
        ));

        // Each triggering geofence schedules its own stop, so an event with two geofences
        // schedules two stops for the same taskId. When maxRecordsToPersist is 0, nothing is
        // looked up, persisted or posted for the geofence.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            if (config.getMaxRecordsToPersist() != 0) {
                TSGeofence tsgeofence = geofenceDAO.find(geofence.getRequestId());
                // A request id the DAO does not know is logged as an error, and no GeofenceEvent
                // is posted for it.
                if (tsgeofence == null) {
                    TSLog.logger.error(Application.decodeString("") + geofence.getRequestId());
                    scheduleStopTask(1000L);
                } else {
                    TSLocation tsLocation = new TSLocation(
                            context,
                            triggeringLocation,
                            ActivityRecognitionService.getLastActivity()
                    );
                    GeofenceEvent gevent = new GeofenceEvent(event, tsgeofence, tsLocation);
                    // Persisting runs before posting, so GeofenceEvent subscribers are called only
                    // after persistLocation has returned.
                    persistLocation(gevent.getLocation());

                    EventBus.getDefault().post(gevent);
                }
            } else {
                scheduleStopTask(1000L);
            }
        }
    }

    /**
     * Persists a Geofence Location to database
     */
    private void persistLocation(TSLocation loc) {
        TSConfig config = TSConfig.getInstance(context);
        // shouldPersist decides per location; a rejected location only schedules the stop.
        if (!config.shouldPersist(loc)) {
            scheduleStopTask(1000L);
            return;
        }

        // A registered PersistEvent subscriber takes precedence over the built-in DAO. The
        // location goes only to that subscriber, and only when the plugin is available; otherwise
        // a warning is logged and nothing is stored.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PluginManager.getInstance().isPluginAvailable(context)) {
                EventBus.getDefault().post(new PersistEvent(context, loc, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        } else if ((config.getMaxDaysToPersist() != 0) && config.getPersist()) {
            if (BackgroundGeolocation.getLocationDAO(context).persist(loc)) {
                // With autoSync on, both sync callbacks stop the task after 1000 ms. The early
                // return keeps the final stop from firing before the sync has finished.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            scheduleStopTask(1000L);
                        }

                        @Override
                        public void onFailure(String error) {
                            scheduleStopTask(1000L);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + loc));
            }
        }
        // Reached on every path except autoSync: after the plugin hand-off, when storage is
        // disabled, and after a failed or non-syncing DAO write.
        scheduleStopTask(1000L);
    }
}
