/*
 * Gives an application one instance that owns the stored locations' upload. sync reads every row
 * from LocationDAO on a new thread, turns the rows into one JSON array and posts it to the url
 * held by TSConfig. Rows are deleted only after a 2xx answer. Every outcome is logged and then
 * handed to the callback through a handler on the main looper.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;

/**
 * The library's entry point for the stored locations and their sync.
 */
public class BackgroundGeolocation {
    /**
     * Shared by all callers, and replaced when called with another application context.
     */
    private static BackgroundGeolocation instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param context Application context
     * @return the instance of the given application
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        // Comparing application contexts keeps one instance per application, whatever component
        // the caller passes.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new BackgroundGeolocation(appContext);
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * @param context Application context
     * @return the store of persisted locations
     */
    public static LocationDAO getLocationDAO(Context context) {
        return LocationDAO.getInstance(context);
    }

    /**
     * On a background thread, posts all stored locations as a JSON array to the configured url and deletes them
     * when the server answers 2xx. The callback runs on the main looper.
     * @param callback told of the posted locations, or of why the sync failed
     */
    public void sync(final TSSyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationDAO dao = getLocationDAO(context);
                List<LocationModel> locations = dao.all();
                // With nothing stored, success is reported with an empty list and no request is
                // made, even when no url is set.
                if (locations.isEmpty()) {
                    succeed(callback, locations);
                    return;
                }
                String url = TSConfig.getInstance(context).getUrl();
                // "" is the config's default, so sync fails until a url is configured; nothing is
                // deleted.
                if (url.isEmpty()) {
                    fail(callback, "No url to sync to");
                    return;
                }
                // Two stored rows become [{...},{...}] in id order.
                JSONArray body = new JSONArray();
                for (LocationModel location : locations) {
                    body.put(location.getJson());
                }
                try {
                    int status = post(url, body.toString());
                    // Integer division keeps the hundreds: 204 gives 2 and succeeds, 302 gives 3
                    // and fails.
                    if (status / 100 == 2) {
                        // Only the rows read above are deleted, by id, so rows stored while the
                        // post ran stay for the next sync.
                        dao.destroy(locations);
                        succeed(callback, locations);
                    } else {
                        fail(callback, "HTTP status " + status);
                    }
                } catch (IOException e) {
                    // MalformedURLException is an IOException too, so a bad url ends here with
                    // every row kept.
                    fail(callback, e.toString());
                }
            }
        }).start();
    }

    private int post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The stream is closed before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            // Runs on success and on exceptions, so the connection is released either way.
            connection.disconnect();
        }
    }

    private void succeed(final TSSyncCallback callback, final List<LocationModel> locations) {
        TSLog.logger.info("Synced " + locations.size() + " locations");
        // Callbacks run on the main looper, never on the worker thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(locations);
            }
        });
    }

    private void fail(final TSSyncCallback callback, final String error) {
        TSLog.logger.warn(TSLog.warn("Sync failed: " + error));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(error);
            }
        });
    }
}
