/*
 * Checks PluginManager against the shared TSConfig and the package meta-data. A plugin that has
 * been set up is recorded in the config but is still unavailable without the expected meta-data,
 * and initPlugins logs one error for each entry it cannot load and then goes on to the next.
 */
package com.dorbefen.locationmanager.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setupPluginRecordsItAndRefusesItWithoutChecksum() {
        PluginManager.getInstance().setupPlugin(context, PluginManager.PLUGIN_ID);
        // After setupPlugin the config returns PLUGIN_ID for this event lookup.
        assertEquals(PluginManager.PLUGIN_ID, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(PluginManager.getInstance().isPluginAvailable(context));

        // Meta-data that holds only an unrelated key leaves the plugin just as unavailable as
        // having no meta-data at all.
        Bundle metaData = new Bundle();
        metaData.putString("other", "value");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        assertFalse(PluginManager.getInstance().isPluginAvailable(context));
    }

    @Test
    public void initPluginsLogsEachPluginItCannotLoadAndGoesOn() throws Exception {
        PluginManager.getInstance().initPlugins(context, new JSONObject().put("first", 1).put("second", 2));
        // One ERROR for each of the two entries shows that the first failure does not stop the
        // loop.
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.type == Log.ERROR).count());
    }
}
