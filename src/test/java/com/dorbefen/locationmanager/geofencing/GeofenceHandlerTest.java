/*
 * Drives GeofenceHandler with geofence events built by hand and checks what it does with them.
 * Each test calls enter(), which takes a wake lock through BackgroundTaskManager and passes its
 * task id to the handler, which is expected to release that lock. Events posted on the default
 * EventBus are gathered in the shared events list, and logback output is gathered in a
 * ListAppender. setUp registers the current subscriber and creates the "home" geofence at the same
 * point enter() reports. The tests cover the posted events, the stored locations, the release of
 * the wake lock, auto-sync against a local HttpServer, and the cases where no geofence event is
 * posted.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both subscriber classes append here in delivery order, and the first test relies on that
     * order: the location first, then the geofence event.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Captures logback events from TSLog.logger so the tests can search them by level and text.
     */
    private final ListAppender<ILoggingEvent> log = new ListAppender<>();

    /**
     * Non-static inner class, so its handlers can write to the enclosing test's events list.
     */
    public class Subscriber {
        @Subscribe
        public void onLocation(TSLocation location) {
            events.add(location);
        }

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            events.add(event);
        }
    }

    /**
     * Inherits both handlers from Subscriber, so once registered it records location and geofence
     * events as well as persist events.
     */
    public class PersistSubscriber extends Subscriber {
        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }
    }

    /**
     * Not final because the last test swaps in a PersistSubscriber, and tearDown must unregister
     * whichever instance is registered at that point.
     */
    private Object subscriber = new Subscriber();

    @Before
    public void setUp() {
        // SettingsManagerTest restores this same level in its tearDown.
        TSLog.setLogLevel(5);
        // A logback appender that has not been started discards events, so it has to be started
        // before it is attached.
        log.start();
        ((Logger) TSLog.logger).addAppender(log);
        // Same coordinates as the Location built in enter(), with a radius of 200.
        GeofenceDAO.getInstance(context).create(new TSGeofence("home", 45.5, -73.6, 200));
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is process-wide, so a subscriber left registered would keep
        // receiving later posts, and registering the same object again would throw.
        EventBus.getDefault().unregister(subscriber);
        ((Logger) TSLog.logger).detachAppender(log);
    }

    /**
     * Builds an ENTER transition at the home coordinates for each given identifier and hands it to
     * a new GeofenceHandler. The assertions run right after this returns, so the events are
     * expected to be posted synchronously.
     */
    private void enter(String... identifiers) {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        List<Geofence> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            // Geofence has one abstract method, getRequestId, so this lambda implements it by
            // returning the identifier.
            geofences.add(() -> identifier);
        }
        // Acquires a partial wake lock under a new task id. The handler receives that id so it can
        // release the same lock.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceHandler(context, new GeofencingEvent(Geofence.GEOFENCE_TRANSITION_ENTER, geofences, location), taskId);
    }

    private long count(Class<?> type) {
        return events.stream().filter(type::isInstance).count();
    }

    /**
     * Matching uses contains, so an empty text matches any message at that level.
     */
    private boolean logged(Level level, String text) {
        return log.list.stream().anyMatch(e -> e.getLevel() == level && e.getFormattedMessage().contains(text));
    }

    @Test
    public void enterPostsEventsStoresLocationAndReleasesWakeLock() {
        enter("home");
        // Returns the wake lock most recently created under Robolectric, which is the one enter()
        // just acquired.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The lock is still held after the events are posted, so the handler releases it later on
        // the main looper rather than inline.
        assertTrue(wakeLock.isHeld());

        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof TSLocation);
        GeofenceEvent event = (GeofenceEvent) events.get(1);
        assertEquals("home", event.getGeofence().getIdentifier());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getTransition());
        assertEquals(45.5, event.getLocation().toJson().optJSONObject("coords").optDouble("latitude"), 0);
        assertEquals(1, BackgroundGeolocation.getLocationDAO(context).all().size());

        // Advances the paused main looper by 1000 ms and runs every task that falls due, and the
        // release is expected to be among them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void autoSyncPostsStoredLocationsAndDeletesThemOnlyOn2xx() throws Exception {
        // Held in an array so the server's lambda, which can only capture effectively final
        // variables, sees the status change from 500 to 201.
        int[] status = {500};
        List<String> bodies = new ArrayList<>();
        // Port 0 binds a free port, which is why the URL below reads the port back from
        // server.getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        server.start();
        try {
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject()
                    .put("autoSync", true)
                    .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations"));

            enter("home");
            PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
            awaitRelease(wakeLock);
            assertEquals(1, bodies.size());
            assertEquals(1, BackgroundGeolocation.getLocationDAO(context).all().size());

            status[0] = 201;
            enter("home");
            awaitRelease(ShadowPowerManager.getLatestWakeLock());
            JSONArray posted = new JSONArray(bodies.get(1));
            assertEquals(2, posted.length());
            // The most recent event is still the geofence event for "home".
            assertEquals("home", ((GeofenceEvent) events.get(events.size() - 1)).getGeofence().getIdentifier());
            assertEquals(0, BackgroundGeolocation.getLocationDAO(context).all().size());
        } finally {
            server.stop(0);
        }
    }

    // The sync answers on a background thread: run the main looper until the wake lock is released.
    private void awaitRelease(PowerManager.WakeLock wakeLock) throws InterruptedException {
        // Up to 500 rounds, each sleeping 10 ms so the server thread can answer and then running
        // the main looper so that callbacks posted from the background are delivered.
        for (int i = 0; i < 500 && wakeLock.isHeld(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // Fails the test if the lock is still held after every round has run.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void unknownGeofenceOrPersistingOffStoresAndPostsNoGeofenceEvent() throws Exception {
        // "nowhere" matches no stored geofence, so no geofence event is expected and an ERROR
        // naming that identifier is logged instead.
        enter("nowhere");
        assertEquals(0, count(GeofenceEvent.class));
        assertTrue(logged(Level.ERROR, "nowhere"));

        // With maxRecordsToPersist at 0 the known "home" geofence also yields no geofence event.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        enter("home");
        assertEquals(0, count(GeofenceEvent.class));
        // Two locations, one from each enter() call, so the location is posted even when no
        // geofence event follows.
        assertEquals(2, count(TSLocation.class));
        // No stored rows remain after either call.
        assertEquals(0, BackgroundGeolocation.getLocationDAO(context).all().size());
    }

    @Test
    public void persistSubscriberGetsNothingWhileThePluginIsUnverified() {
        // Unregistered before the field is replaced, so tearDown later unregisters the
        // PersistSubscriber that is actually registered.
        EventBus.getDefault().unregister(subscriber);
        subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        enter("home");
        // No PersistEvent arrives, yet one geofence event is still posted, nothing is stored, and
        // a WARN of any text is logged.
        assertEquals(0, count(PersistEvent.class));
        assertEquals(1, count(GeofenceEvent.class));
        assertEquals(0, BackgroundGeolocation.getLocationDAO(context).all().size());
        assertTrue(logged(Level.WARN, ""));
    }
}
