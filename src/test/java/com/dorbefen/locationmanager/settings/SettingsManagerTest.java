/*
 * Exercises SettingsManager against a definition table set up fresh before each test. Each
 * definition gives a name, a type code, a default value, an optional minimum, an optional method
 * name and an exclusion flag. loadFromJson fills the matching static fields and writes them to the
 * "SettingsManager" SharedPreferences. It also coerces text to numbers, raises values that fall
 * below a minimum, and swaps JSON null for the default value. Because the definitions and fields
 * are static, setUp and tearDown clear them around every test.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        SettingsManager.settingDefinitions.clear();
        // Going by the fields the tests read back, the second argument sets the value's type: 1
        // gives Integer, 2 Float, 4 Long, 3 Boolean, 0 String and 5 JSONObject.
        SettingsManager.settingDefinitions.addAll(Arrays.asList(
                new SettingDefinition("distanceFilter", 1, 10, 0, null, false, false),
                new SettingDefinition("distanceThreshold", 2, 10f, 1f, null, false, false),
                new SettingDefinition("updateInterval", 4, 60000L, 1000L, null, false, false),
                new SettingDefinition("enabled", 3, false, null, null, false, false),
                new SettingDefinition("label", 0, "none", null, null, false, false),
                new SettingDefinition("priority", 1, 0, null, "mapLocationError", false, false),
                new SettingDefinition("primaryOptions", 5, new JSONObject(), null, null, false, false),
                new SettingDefinition("customText", 0, "", null, null, true, false),
                new SettingDefinition("logLevel", 1, 5, 0, null, false, false),
                new SettingDefinition("active", 3, false, null, "setActive", false, false),
                new SettingDefinition("keepAlive", 3, false, null, "setKeepAlive", false, false),
                new SettingDefinition("syncThreshold", 1, 0, null, "setSyncThreshold", false, false)));
        // Called after the table is filled so that initialize sees these definitions.
        SettingsManager.initialize(context);
        // Opens the same preferences file the manager writes to, so the tests can check the values
        // it saved.
        prefs = context.getSharedPreferences("SettingsManager", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Clears the static table so other test classes start without these definitions.
        SettingsManager.settingDefinitions.clear();
        // Restores the log level because the first test sets logLevel to 1.
        TSLog.setLogLevel(5);
    }

    @Test
    public void loadFromJsonFillsFieldsAndPreferences() throws Exception {
        SettingsManager.loadFromJson(new JSONObject().put("distanceFilter", 25).put("enabled", true).put("logLevel", 1));

        assertTrue(SettingsManager.isLoaded());
        assertEquals(Integer.valueOf(25), SettingsManager.distanceFilter);
        assertEquals(Boolean.TRUE, SettingsManager.enabled);
        assertEquals(25, prefs.getInt("distanceFilter", 0));
        // Only the keys that were given are recorded, in the order shown.
        assertEquals(Arrays.asList("distanceFilter", "enabled", "logLevel"), SettingsManager.loadedKeys);
        // A logLevel of 1 sets the logback logger to ERROR.
        assertEquals(Level.ERROR, ((Logger) TSLog.logger).getLevel());
        // No permission is granted under the default Robolectric setup.
        assertFalse(SettingsManager.hasPermission(context));
    }

    @Test
    public void textNumbersAreCoercedAndValuesBelowTheMinimumRaised() throws Exception {
        SettingsManager.loadFromJson(new JSONObject()
                .put("distanceFilter", "-5").put("distanceThreshold", "2.5").put("updateInterval", 500));

        // The text "-5" becomes the int -5 and is then raised to the minimum of 0.
        assertEquals(Integer.valueOf(0), SettingsManager.distanceFilter);
        // The text "2.5" is parsed as a float and kept, since it is above the minimum of 1.
        assertEquals(Float.valueOf(2.5f), SettingsManager.distanceThreshold);
        assertEquals(Long.valueOf(1000L), SettingsManager.updateInterval);
        // 500 is raised to the minimum of 1000, and that raised value is what gets written to the
        // preferences.
        assertEquals(1000L, prefs.getLong("updateInterval", 0));
    }

    @Test
    public void nullGivesDefaultMethodNameMapsAndExcludedKeysAreSkipped() throws Exception {
        // Set beforehand so the test can show that an excluded key leaves the field unchanged.
        SettingsManager.customText = "kept";
        SettingsManager.loadFromJson(new JSONObject()
                .put("label", JSONObject.NULL).put("priority", 100).put("customText", "ignored")
                .put("primaryOptions", new JSONObject().put("a", 1)));

        // JSON null gives the default "none" instead of a null field.
        assertEquals("none", SettingsManager.label);
        // A value of 100 passed through the mapLocationError mapping comes back as 104.
        assertEquals(Integer.valueOf(104), SettingsManager.priority);
        assertEquals(1, SettingsManager.primaryOptions.getInt("a"));
        // A JSONObject setting is stored as its JSON text.
        assertEquals("{\"a\":1}", prefs.getString("primaryOptions", null));
        assertEquals("kept", SettingsManager.customText);
        assertFalse(SettingsManager.loadedKeys.contains("customText"));
    }

    @Test
    public void settersNamedByTheDefinitionKeepTheLoadedValue() throws Exception {
        // Each of these definitions names a setter method, and the loaded values must still reach
        // the fields and the preferences.
        SettingsManager.loadFromJson(new JSONObject().put("active", true).put("keepAlive", true).put("syncThreshold", 7));

        assertEquals(Boolean.TRUE, SettingsManager.active);
        assertEquals(Boolean.TRUE, SettingsManager.keepAlive);
        assertEquals(Integer.valueOf(7), SettingsManager.syncThreshold);
        assertTrue(prefs.getBoolean("active", false));
    }
}
