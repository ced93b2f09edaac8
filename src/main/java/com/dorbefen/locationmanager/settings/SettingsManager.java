/*
 * Keeps a set of typed settings in public static fields, mirrors them in a private
 * SharedPreferences store, and compares a manifest key with a digest built from the package name.
 * The list settingDefinitions drives the settings work: each definition gives a key, a type code,
 * a default and an optional accessor method name. loadFromJson reads each key from a JSON config,
 * coerces and clamps it, passes it through the named accessor by reflection, assigns the static
 * field whose name equals the key, and queues the value into one preferences editor; saveAll seeds
 * defaults the same way and toJson reads stored values back out. initialize must run first,
 * because the preference reads and writes use the store it opens. Type codes 0 to 6 select string,
 * integer, float, boolean, long, JSON object and JSON array handling.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.ServiceHelper;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings persisted in SharedPreferences and loaded from JSON.
 */
public class SettingsManager {
    /**
     * Opened by initialize and null until then, so every method here that calls prefs.edit,
     * prefs.contains or a prefs getter needs initialize to have run first.
     */
    private static SharedPreferences prefs;

    /**
     * Holds the keys found in the config given to the last loadFromJson call; the list is cleared
     * at the start of each load, so wasKeyLoaded reflects only the most recent config.
     */
    public static ArrayList<String> loadedKeys = new ArrayList<String>();
    private static boolean initialized = false;
    /**
     * Set only by markSettingsLoaded, which verifyPackage calls once it has a digest object;
     * reloadSettings tests it together with configLoaded and metaDataFound.
     */
    private static boolean settingsLoaded = false;
    private static boolean configLoaded = false;
    private static boolean reloadRequested = false;
    /**
     * Set by readMetaDataKey when the manifest meta-data holds the key; once true, nothing in this
     * class sets it back to false.
     */
    private static boolean metaDataFound = false;
    /**
     * Recorded by verifyPackage before any failure can be reported; reportSettingsFailure reads it
     * to swap in replacement text.
     */
    private static boolean debuggable = false;
    /**
     * Set at the end of every loadFromJson call, even when the config matched no definition;
     * isLoaded returns it.
     */
    private static boolean loadedFlag = false;

    // Setting values, assigned by field name from the setting definitions.
    public static Integer periodCount;
    public static String currentName;
    public static String label;
    public static Boolean enabled;
    public static Integer stopTimeout;
    public static Boolean autoSync;
    public static Integer distanceFilter;
    public static JSONObject primaryOptions;
    public static JSONObject secondaryOptions;
    public static JSONObject extraOptions;
    public static String configName;
    public static String httpUrl;
    public static String fallbackUrl;
    public static String desiredAccuracy;
    public static Integer timeoutSeconds;
    public static Long lastSyncTime;
    public static Boolean startEnabled;
    public static Boolean persistentNotification;
    public static Boolean stopOnTerminate;
    public static Integer secondaryCount;
    public static Boolean headless;
    public static Boolean foregroundService;
    public static Boolean requiresCharging;
    public static Boolean motionTriggered;
    public static Boolean syncEnabled;
    public static Boolean extendedEnabled;
    public static Boolean keepAlive;
    public static Boolean active;
    public static String licenseStatus;
    public static Boolean authorized;
    public static Float distanceThreshold;
    public static Float baseDistance;
    public static Integer primaryCount;
    public static Float scaleFactor;
    public static Long updateInterval;
    public static Long fastestInterval;
    public static Integer priority;
    public static Long heartbeatInterval;
    public static Boolean motionDetectionEnabled;
    public static Float motionMultiplier;
    public static Boolean optionEnabled;
    public static Long delayMillis;
    public static Integer batchCount;
    public static ArrayList<Integer> typeList;
    public static Boolean batchEnabled;
    public static Integer syncThreshold;
    public static Long lastLocationTime;
    public static Boolean resetEnabled;
    public static Boolean periodEnabled;
    public static Integer geofenceProximity;
    public static Integer maxCount;
    public static Boolean useForegroundService;
    public static Integer levelCount;
    public static String primaryText;
    public static String secondaryText;
    public static String detailText;
    public static String title;
    public static String titleOverride;
    public static String summaryText;
    public static JSONArray itemList;
    public static String customText;
    public static Boolean customEnabled;
    public static String extraText;
    public static Integer extraCount;

    /**
     * Seeds each definition's default into both its static field and preferences, all through one
     * editor applied at the end, so the writes land together.
     */
    private static void saveAll() {
        SharedPreferences.Editor editor = prefs.edit();
        // DEFAULT_INDEX is 0, so the loop visits every definition in list order.
        for (int p = DEFAULT_INDEX; p < settingDefinitions.size(); p++) {
            SettingDefinition def = settingDefinitions.get(p);
            // Keys flagged to keep an existing value are only seeded when missing from prefs.
            if (prefs.contains(def.key) && def.preserveOnDeploy) continue;
            // applyGetter runs first so a definition with an accessor can transform or record the
            // default; the preference still receives the raw default, not the accessor's result.
            setField(applyGetter(def.defaultValue, def), def);
            writePreference(def.defaultValue, def, editor);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Builds one info-level log entry from a header, the stored settings rendered by toJson with a
     * two-space indent, and a closing string; a JSONException while rendering drops only the body.
     */
    private static void logSettings() {
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decodeString("")));
        try {
            sb.append(toJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());
    }

    /**
     * With reloadRequested set, runs verifyPackage and discards its result. Otherwise, on a
     * non-debuggable app, any one of the three flags still false makes saveAll overwrite stored
     * values with defaults, except keys marked preserveOnDeploy that already exist. Example: a
     * release build whose manifest lacks the key leaves metaDataFound false, so saveAll runs.
     */
    private static void reloadSettings(Context context) {
        if (reloadRequested) {
            verifyPackage(context);
        } else if (!isDebuggableApp(context) && (!settingsLoaded || !configLoaded || !metaDataFound)) {
            saveAll();
        }
    }

    /**
     * Exports only keys present in preferences; a definition with no stored value is left out
     * rather than filled with its default.
     */
    private static JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (int p = DEFAULT_INDEX; p < settingDefinitions.size(); p++) {
            SettingDefinition def = settingDefinitions.get(p);
            if (!prefs.contains(def.key)) continue;

            Object prefValue = readPreference(def);
            // Going through the string keeps the short decimal form: a stored 0.1f becomes "0.1"
            // and then 0.1, while a direct float-to-double widening would give
            // 0.10000000149011612.
            if (def.type == 2) {
                // Floats are written to JSON as doubles.
                prefValue = Double.valueOf(prefValue.toString());
            }
            try {
                // A failed put is logged with its key and the loop carries on with the remaining
                // settings.
                json.put(def.key, prefValue);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.decodeString("") + def.key + Application.decodeString("")), e);
            }
        }
        return json;
    }

    // Compares the authorization key from the manifest with a hex digest derived from the package name.
    private static boolean verifyPackage(Context context) {
        // Captured before anything can fail, so every report below sees the current build's
        // debuggable state.
        debuggable = isDebuggableApp(context);
        String packageName = context.getPackageName();
        String metaDataKey = readMetaDataKey(context);

        // With no key in the manifest the check fails before any hashing, and settingsLoaded stays
        // false.
        if (metaDataKey == null) {
            reportSettingsFailure(Application.decodeString(""), Application.decodeString(""));
            return false;
        }

        MessageDigest digest;
        try {
            // If the named digest algorithm is unavailable, the failure is reported with the
            // package name and false is returned.
            digest = MessageDigest.getInstance(Application.decodeString(""));
        } catch (Exception ignore) {
            reportSettingsFailure(Application.decodeString(""), packageName);
            return false;
        }

        // Reached as soon as a digest object exists, before the comparison, so settingsLoaded
        // becomes true even when the key then fails to match.
        markSettingsLoaded();

        try {
            // The digest input is the package name followed by two fixed strings, encoded with a
            // named charset; an unsupported charset lands in the catch below.
            byte[] hashedBytes = digest.digest((packageName + Application.decodeString("") + Application.decodeString("")).getBytes(Application.decodeString("")));
            // The width placed in the format is twice the byte count, for example 40 for a 20-byte
            // digest, matching the two characters a byte takes in hex; signum 1 makes BigInteger
            // read the bytes as an unsigned number whatever the first byte is.
            String hashKey = String.format(
                    Application.decodeString("") + (hashedBytes.length * 2) + Application.decodeString(""),
                    new BigInteger(1, hashedBytes)
            );

            // The match ignores case, so a manifest key written in upper or lower case both pass.
            if (hashKey.equalsIgnoreCase(metaDataKey)) {
                return true;
            }
        } catch (Exception e) {
            // An exception while hashing or formatting is logged and then handled like a mismatch,
            // with the same failure report and a false result.
            TSLog.logger.error(TSLog.error(Application.decodeString("")));
        }
        reportSettingsFailure(Application.decodeString(""), packageName);
        return false;
    }

    /**
     * Same result and same side effects as verifyPackage, since it only delegates.
     */
    private static boolean checkPackage(Context context) {
        return verifyPackage(context);
    }

    /**
     * Returns null when the app info cannot be found, when there is no meta-data bundle, or when
     * the key is absent; only a non-null value sets metaDataFound.
     */
    private static String readMetaDataKey(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Bundle metaData = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                return null;
            }
            String value = metaData.getString(Application.decodeString(""));
            if (value == null) {
                return null;
            }
            metaDataFound = true;
            return value;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Reads a flag constant from ApplicationInfo through a field looked up by name and tests that
     * bit in the app's flags; any reflection or lookup failure yields false, so the app is then
     * treated as not debuggable.
     */
    private static boolean isDebuggableApp(Context context) {
        String packageName = context.getPackageName();

        try {
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
                // DEFAULT_INDEX (0) is passed as the PackageManager flags, so no extra package
                // information is requested.
                int flags = context.getPackageManager().getApplicationInfo(packageName, DEFAULT_INDEX).flags;
                int debuggableFlag = field.getInt(field);
                // Any non-zero result of the AND means the bit is set in the app's flags.
                return (flags & debuggableFlag) != DEFAULT_INDEX;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Writes a boxed message to the Android log and posts a SettingsFailureEvent on the default
     * EventBus, both carrying the same two strings.
     */
    private static void reportSettingsFailure(String code, String appPackage) {
        if (debuggable) {
            // In a debuggable app both values are replaced before logging and posting, so the log
            // line and the event carry the replacement text, not the caller's.
            code = Application.decodeString("");
            appPackage = Application.decodeString("");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(code));
        sb.append(TSLog.boxRow(appPackage));

        Log.i(Application.decodeString(""), sb.toString());
        EventBus.getDefault().post(new SettingsFailureEvent(code, appPackage));
    }

    /**
     * Definitions marked excludedFromJson are skipped even when the config has their key, and keys
     * absent from the config leave both the field and the stored value untouched. All writes share
     * one editor that is applied after the log settings are updated.
     */
    public static void loadFromJson(JSONObject config) {
        loadedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();
        for (int p = 0; p < settingDefinitions.size(); p++) {
            SettingDefinition def = settingDefinitions.get(p);
            if (def.excludedFromJson) continue;
            if (config.has(def.key)) {
                try {
                    // The key is recorded before reading, so a key whose read throws JSONException
                    // still counts as loaded for wasKeyLoaded.
                    loadedKeys.add(def.key);
                    Object value = readFromJson(config, def);

                    // The field receives the accessor's result, while the preference below
                    // receives the coerced value from before the accessor ran.
                    setField(applyGetter(value, def), def);

                    writePreference(value, def, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // These read the logLevel and maxHistory fields, which a load changes only when a
        // definition's key names one of them.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        editor.apply();
        loadedFlag = true;
    }

    public static boolean isLoaded() {
        return loadedFlag;
    }

    /**
     * A null value becomes the default. Without a method name the value is returned as is;
     * otherwise a declared static method of this class taking the boxed type that matches def.type
     * is called with it. Types 5 and 6 find no method and return the default, and reflection
     * failures are logged and give null, which setField then assigns.
     */
    private static Object applyGetter(Object value, SettingDefinition def) {
        if (value == null) value = def.defaultValue;
        if (def.methodName == null) return value;

        try {
            Method method = null;
            switch (def.type) {
                case 0: // string
                    method = SettingsManager.class.getDeclaredMethod(def.methodName, String.class);
                    break;
                case 1: // integer
                    method = SettingsManager.class.getDeclaredMethod(def.methodName, Integer.class);
                    break;
                case 2: // float
                    method = SettingsManager.class.getDeclaredMethod(def.methodName, Float.class);
                    break;
                case 3: // boolean
                    method = SettingsManager.class.getDeclaredMethod(def.methodName, Boolean.class);
                    break;
                case 4: // long
                    method = SettingsManager.class.getDeclaredMethod(def.methodName, Long.class);
                    break;
            }
            if (method == null) return def.defaultValue;
            Object result = method.invoke(null, value);
            // A setter returns nothing: keep the value it was given.
            return (method.getReturnType() == void.class) ? value : result;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Reached only after a logged reflection failure.
        return null;
    }

    // Coerce value to the setting's type after reading from JSON.
    private static Object readFromJson(JSONObject json, SettingDefinition def) throws JSONException {
        // org.json's JSONObject.NULL equals null, so an explicit JSON null gives the default.
        Object value = json.get(def.key);
        if (value.equals(null)) {
            return def.defaultValue;
        }

        try {
            // Types 0, 5 and 6 keep the raw object from json.get; numbers and booleans are re-read
            // through typed getters, which in org.json also accept text such as "30" for an
            // integer. A value that cannot convert is logged with the key, the bad value and the
            // default, and the default is returned.
            switch (def.type) {
                case 1: // integer
                    value = json.getInt(def.key);
                    break;
                case 4: // long
                    value = json.getLong(def.key);
                    break;
                case 2: // float
                    // The double is narrowed to float, so 0.1 becomes the nearest float value.
                    value = (float) json.getDouble(def.key);
                    break;
                case 3: // boolean
                    value = json.getBoolean(def.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + def.key + Application.decodeString("") + value + Application.decodeString("") + def.defaultValue + Application.decodeString("")));
            return def.defaultValue;
        }

        // Only types 2, 1 and 4 are clamped below; strings, booleans and JSON values keep whatever
        // was read.
        if (def.minimum == null) return value;

        // Clamp values below the setting's minimum.
        Object minValue = null;
        switch (def.type) {
            case 2:
                // The test is strict less-than: with a minimum of 1000, a value of 500 is raised
                // to 1000 and logged, while exactly 1000 stays unchanged.
                if ((float) value < (Float) def.minimum) {
                    minValue = def.minimum;
                }
                break;
            case 1:
                if ((int) value < (Integer) def.minimum) {
                    minValue = def.minimum;
                }

                break;
            case 4:
                if ((long) value < (Long) def.minimum) {
                    minValue = def.minimum;
                }
                break;
        }

        if (minValue != null) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + def.key + Application.decodeString("") + value + Application.decodeString("") + minValue));
            value = minValue;
        }

        return value;
    }

    /**
     * Reads the stored value, falling back to the definition's default when the key is missing. If
     * the key was stored under another type, SharedPreferences throws ClassCastException and the
     * default is returned. Types 5 and 6 parse the stored text, an unparseable text gives an empty
     * object or array, and an unknown type gives null.
     */
    private static Object readPreference(SettingDefinition def) {
        Object value = null;
        try {
            switch (def.type) {
                case 0: { // string
                    // A string setting may have a null default, which is passed through to
                    // getString.
                    String defaultString = (def.defaultValue != null) ? def.defaultValue.toString() : null;
                    value = prefs.getString(def.key, defaultString);
                    break;
                }
                case 1:
                    value = prefs.getInt(def.key, (Integer) def.defaultValue);
                    break;
                case 4:
                    value = prefs.getLong(def.key, (Long) def.defaultValue);
                    break;
                case 2:
                    value = prefs.getFloat(def.key, (Float) def.defaultValue);
                    break;
                case 3:
                    value = prefs.getBoolean(def.key, (Boolean) def.defaultValue);
                    break;
                case 5: { // json object
                    String defaultString = def.defaultValue.toString();
                    String jsonString = prefs.getString(def.key, defaultString);
                    try {
                        value = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decodeString("") + def.key));
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                }
                case 6: { // json array
                    String defaultString = def.defaultValue.toString();
                    String jsonString = prefs.getString(def.key, defaultString);
                    try {
                        value = new JSONArray(jsonString);
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decodeString("") + def.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + def.key + Application.decodeString("")));
            value = def.defaultValue;
        }

        return value;
    }

    // Populate a #SharedPreferences.Editor with key/value
    private static void writePreference(Object value, SettingDefinition def, SharedPreferences.Editor editor) {
        switch (def.type) {
            case 0:
                // Android treats a null string passed to putString like a remove of the key.
                editor.putString(def.key, (value != null) ? value.toString() : null);
                break;
            case 3:
                editor.putBoolean(def.key, (Boolean) value);
                break;
            case 1:
                editor.putInt(def.key, (Integer) value);
                break;
            case 4:
                editor.putLong(def.key, (Long) value);
                break;
            case 2:
                editor.putFloat(def.key, (Float) value);
                break;
            case 5:
            case 6:
                editor.putString(def.key, value.toString());
                break;
        }
    }

    // Assigns the static field named by the setting's key.
    private static void setField(Object value, SettingDefinition def) {
        // The field name must equal the key exactly; a missing field or refused access is logged
        // and the field keeps its old value. Passing null as the target is how a static field is
        // set.
        try {
            Field f = SettingsManager.class.getDeclaredField(def.key);
            f.set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("") + def.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decodeString("") + def.key));
            e.printStackTrace();
        }
    }

    ////
    // Settings setters which perform special handling.
    //
    private static void setInitialized(Boolean value) {
        // Reached through applyGetter when a definition names it; it only stores the flag, which
        // isEnabled and isInitialized read.
        initialized = value;
    }
    private static void setLastSyncTime(Long millis) {
        // Also writes its own preference key with a separate editor applied at once; because the
        // method returns void, applyGetter hands the original value back to its caller.
        lastSyncTime = millis;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decodeString(""), lastSyncTime);
        editor.apply();
    }

    private static void setDistanceThreshold(Float value) {
        distanceThreshold = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decodeString(""), distanceThreshold);
        editor.apply();
    }

    private static void setSyncThreshold(Integer value) {
        // Don't persist syncThreshold.
        syncThreshold = value;
    }

    /**
     * The field is assigned after the editor is opened; the order is harmless because the write
     * happens only at apply.
     */
    private static void setActive(Boolean _active) {
        SharedPreferences.Editor editor = prefs.edit();
        active = _active;
        editor.putBoolean(Application.decodeString(""), _active);
        editor.apply();
    }

    private static void setBaseDistance(Float _distance) {
        // Don't persist baseDistance.
        baseDistance = _distance;
    }

    private static void setLicenseStatus(String status) {
        licenseStatus = status;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decodeString(""), licenseStatus);
        editor.apply();
    }

    private static void setAuthorized(boolean value) {
        // Stores the field and persists the same value under its own key right away.
        authorized = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decodeString(""), value);
        editor.apply();
    }

    private static void setKeepAlive(Boolean _keepAlive) {
        keepAlive = _keepAlive;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decodeString(""), _keepAlive);
        editor.apply();
    }

    private static void setCurrentName(String name) {
        currentName = name;
    }

    /**
     * Every input comes back unchanged: codes -2 to 2 return through the switch and other values
     * fall through to the final return. A null argument throws NullPointerException when the
     * switch unboxes it.
     */
    private static Integer normalizeStatus(Integer code) {
        switch (code) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
        }
        return code;
    }


    public static void initialize(Context context) {
        // The private store is named after the simple class name, so all settings live in one
        // file; the license check runs only after the store is open.
        prefs = context.getSharedPreferences(SettingsManager.class.getSimpleName(), Context.MODE_PRIVATE);
        ServiceHelper.checkLicense(context);
    }

    // Maps the given code onto one of 100, 102, 104 or 105.
    private static Integer mapLocationError(Integer errorCode) {
        // Worked cases: -1 gives 100, 100 gives 104, 3000 gives 105, and any other value such as 5
        // gives 102.
        switch (errorCode) {
            case -2:
            case -1:
            case 0:
                return 100;
            case 100:
                return 104;
            case 1000:
            case 3000:
                return 105;
        }
        return 102;
    }

    private static void markSettingsLoaded() {
        // The only place settingsLoaded is set, called from verifyPackage once a digest object is
        // available.
        settingsLoaded = true;
    }

    // Does nothing.
    private static void noOp() {}

    public static boolean hasPermission(Context context) {
        // Delegates entirely to ServiceHelper; no state held in this class is consulted.
        return ServiceHelper.isLicensed(context);
    }

    /**
     * Empty when the class loads; every settings loop here walks this list in order, so with no
     * definitions loading, seeding and export do nothing.
     */
    public static ArrayList<SettingDefinition> settingDefinitions = new ArrayList<>();

    /**
     * Used as the loop start, the zero in the flag test and the PackageManager flags value.
     */
    public static final int DEFAULT_INDEX = 0;

    public static final long MIN_INTERVAL_MS = 1000L;
    public static final long DEFAULT_INTERVAL_MS = 1000L;
    public static final long DEFAULT_TIMEOUT_MS = 10000L;
    public static final int DEFAULT_RETRY_COUNT = 5;
    public static final int DEFAULT_QUALITY = 25;

    public static final long DEFAULT_SECONDS = 5L;
    public static final int MIN_RETRY_DELAY = 3;
    public static final int NO_VALUE_C = -1;

    public static final String DEFAULT_EMPTY_D = "";
    public static final boolean DEFAULT_ENABLED_F = true;
    public static final boolean DEFAULT_FLAG_H = false;
    public static final String DEFAULT_EMPTY_K = "";
    public static final int NO_VALUE_I = -1;
    public static final boolean DEFAULT_FLAG_A = false;
    public static final boolean DEFAULT_FLAG_O = false;
    public static final boolean DEFAULT_ENABLED_P = true;
    public static final boolean DEFAULT_FLAG_Q = false;
    public static final int DEFAULT_LEVEL_B = 1;
    public static final int NO_VALUE_S = -1;
    public static final boolean DEFAULT_FLAG_R = false;
    public static final String DEFAULT_EMPTY_L = "";
    public static final int DEFAULT_PERCENT = 75;
    public static final float FULL_PERCENT = 100F;
    public static final String DEFAULT_EMPTY_V = "";
    public static final boolean DEFAULT_FALSE_Y = false;
    public static final String DEFAULT_EMPTY_X = "";
    public static final String DEFAULT_EMPTY_Y = "";
    public static final int DEFAULT_ZERO_Z = 0;
    public static final boolean DEFAULT_FLAG_T = false;
    public static final long DEFAULT_TIMEOUT_LONG = 10000L;
    public static final long DEFAULT_ZERO_MILLIS = 0L;
    public static final boolean DEFAULT_TRUE = true;
    public static final boolean DEFAULT_FALSE = false;

    // Key constants
    public static final String KEY_PREFIX_A = Application.decodeString("");
    public static final String KEY_PREFIX_C = Application.decodeString("");
    public static final String KEY_PREFIX_D = Application.decodeString("");
    public static final String KEY_NAME_E = Application.decodeString("");
    public static final String KEY_NAME_J = Application.decodeString("");
    public static final String KEY_NAME_M = Application.decodeString("");
    public static final String KEY_NAME_W = Application.decodeString("");
    private static final String INTERNAL_KEY_NAME = Application.decodeString("");
    public static final String KEY_NAME_X = Application.decodeString("");

    public static final Float HUNDRED_PERCENT = 100.0F;


    private static String getConfigName() {
        return configName;
    }

    private static String getHttpUrl() {
        // An empty URL is reported as null so callers can treat a blank setting as unset.
        return (!httpUrl.isEmpty()) ? httpUrl : null;
    }

    private static String getFallbackUrl() {
        return (!fallbackUrl.isEmpty()) ? fallbackUrl : null;
    }

    private static boolean isInitialized() {
        return initialized;
    }

    private static boolean isEnabled() {
        // True only when enabled is true and initialized is false; for example enabled true with
        // initialized true gives false.
        return (enabled && !initialized);
    }

    private static Integer getStopTimeout() {
        return stopTimeout;
    }

    private static boolean isAutoSync() {
        return autoSync;
    }

    private static int getDistanceFilter() {
        return distanceFilter;
    }

    private static String getDesiredAccuracy() {
        // A value matching neither accepted string, compared without regard to case, is logged and
        // replaced in the field itself, so later calls return the replacement without another
        // warning.
        if (!desiredAccuracy.equalsIgnoreCase(Application.decodeString("")) && !desiredAccuracy.equalsIgnoreCase(Application.decodeString(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decodeString("") + desiredAccuracy));
            desiredAccuracy = Application.decodeString("");
        }
        return desiredAccuracy;
    }

    private static Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    private static int getGeofenceProximity() {
        return geofenceProximity;
    }

    private static boolean isActive() {
        return active;
    }

    private static boolean useForegroundServiceOnOreo() {
        // O = 8.0 = API 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            useForegroundService = true;
        }
        return useForegroundService;
    }

    private static boolean isPersistentNotification() {
        return persistentNotification;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static long getUpdateInterval() {
        return updateInterval;
    }

    private static long getFastestInterval() {
        return fastestInterval;
    }

    private static Integer getPriority() {
        return priority;
    }

    private static Integer getSyncThreshold() {
        return syncThreshold;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean isHeadless() {
        return headless;
    }

    private static boolean isForegroundService() {
        return foregroundService;
    }

    private static boolean isRequiresCharging() {
        return requiresCharging;
    }

    private static boolean isMotionTriggered() {
        return motionTriggered;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static float getScaledDistance(float distance) {
        // A non-positive distance, or motion detection switched on, returns baseDistance
        // unchanged.
        if (distance <= 0 || isMotionDetectionEnabled()) {
            return baseDistance;
        }

        // This rounds distance/5 to the nearest whole number. Example: baseDistance 10,
        // motionMultiplier 1, distance 12: 12/5 is 2.4, plus 0.5 floors to 2, times 5 over 5 stays
        // 2, and the return gives 10 + 10*1*2 = 30; a distance of 13 rounds to 3 and gives 40.
        float relativeDistance = (float) (Math.floor(distance / 5.0 + 0.5) * 5.0 / 5.0);

        if (relativeDistance < 0) {
            relativeDistance = 0.0f;
        }

        return baseDistance + baseDistance * motionMultiplier * relativeDistance;
    }

    private static Boolean wasKeyLoaded(String key) {
        // Answers only for the config given to the most recent loadFromJson, since that call
        // clears the list first.
        return loadedKeys.contains(key);
    }

    private static boolean isExtendedEnabled() {
        return extendedEnabled;
    }

    private static Integer getMaxCount() {
        return maxCount;
    }

    private static Integer getBatchCount() {
        return batchCount;
    }

    private static ArrayList<Integer> getTypeList() {
        return typeList;
    }

    private static JSONArray getItemList() {
        return itemList;
    }

    private static long getDelayMillis() {
        return delayMillis;
    }

    private static boolean isBatchEnabled() {
        return batchEnabled;
    }

    private static Integer getLevelCount() {
        return levelCount;
    }

    private static String getPrimaryText() {
        return primaryText;
    }

    private static String getSecondaryText() {
        return secondaryText;
    }

    private static String getDetailText() {
        return detailText;
    }

    private static String getTitle() {
        return title;
    }

    private static String getEffectiveTitle() {
        // A non-empty titleOverride wins; an empty one falls back to title.
        return (!titleOverride.isEmpty()) ? titleOverride : title;
    }

    private static String getSummaryText() {
        return summaryText;
    }

    private static boolean isConfiguredFlag() {
        return configuredFlag;
    }

    private static Integer getPeriodCount() {
        return periodCount;
    }

    private static boolean isPeriodActive() {
        // Needs both the flag and a non-zero count; a periodCount of 0 gives false even when
        // periodEnabled is true.
        return periodEnabled && periodCount != 0;
    }

    private static Integer getSecondaryCount() {
        return secondaryCount;
    }

    private static boolean isCustomEnabled() {
        return customEnabled;
    }

    private static String getCustomText() {
        return customText;
    }

    private static String getExtraText() {
        return extraText;
    }

    private static Integer getExtraCount() {
        return extraCount;
    }

    // Splits the text into items and maps each recognised item to its type code; others are logged and skipped.
    private static ArrayList<Integer> parseTypeList(String value) {
        ArrayList<Integer> list = new ArrayList<>();
        // Text matching the first decoded pattern is stripped before splitting, and items are
        // compared without regard to case; order is kept and repeated items give repeated codes,
        // so the result can be shorter but never longer than the item count.
        for (String item : Arrays.asList(value.replaceAll(Application.decodeString(""), "")
                .split(Application.decodeString("")))) {
            int type;
            if (item.equalsIgnoreCase(Application.decodeString(""))) {
                type = 0;
            } else if (item.equalsIgnoreCase(Application.decodeString(""))) {
                type = 1;
            } else if (item.equalsIgnoreCase(Application.decodeString(""))) {
                type = 2;
            } else if (item.equalsIgnoreCase(Application.decodeString(""))) {
                type = 8;
            } else {
                if (!item.equalsIgnoreCase(Application.decodeString(""))) {
                    TSLog.logger.warn(TSLog.error(Application.decodeString("") + item));
                    continue;
                }
                type = 7;
            }
            list.add(type);
        }
        return list;
    }

    private static Float getDistanceThreshold() {
        return distanceThreshold;
    }

    private static Integer getPrimaryCount() {
        return primaryCount;
    }

    private static float getScaleFactor() {
        return scaleFactor;
    }

    private static int getLogLevel() {
        // Starts at 5 from the field below; loadFromJson hands this value to TSLog after each
        // load.
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static boolean isStartEnabled() {
        return startEnabled;
    }

    private static boolean isResetEnabled() {
        return resetEnabled;
    }

    private static boolean isKeepAlive() {
        return keepAlive;
    }

    private static boolean isAuthorized() {
        return authorized;
    }

    private static String getLicenseStatus() {
        return licenseStatus;
    }

    private static boolean isLicenseStatusMatch() {
        // Compares the status with one fixed string, ignoring case.
        return licenseStatus.equalsIgnoreCase(Application.decodeString(""));
    }

    private static boolean isMotionDetectionEnabled() {
        return motionDetectionEnabled;
    }

    private static float getBaseDistance() {
        return baseDistance;
    }

    private static float getMotionMultiplier() {
        return motionMultiplier;
    }

    private static boolean isOptionEnabled() {
        return optionEnabled;
    }

    private static String getCurrentName() {
        return currentName;
    }

    private static JSONObject getPrimaryOptions() {
        return primaryOptions;
    }

    private static JSONObject getSecondaryOptions() {
        return secondaryOptions;
    }

    private static JSONObject getExtraOptions() {
        return extraOptions;
    }

    private static String getLabel() {
        // A null label is reported as a fixed string; the field itself stays null.
        String current = label;
        return current == null ? Application.decodeString("") : current;
    }

    public static final Float DEFAULT_DISTANCE = 10.0f;
    public static final Integer DEFAULT_INTERVAL_SECONDS = 60;
    public static final Float DEFAULT_MULTIPLIER = 1.0f;

    public static final Integer DEFAULT_QUALITY_R = 25;
    public static final Boolean DEFAULT_BOOL_U = false;
    public static final Integer DEFAULT_ZERO_G = 0;
    public static final Integer DEFAULT_TIMEOUT_MS_N = 60000;
    public static final Integer DEFAULT_ZERO_U = 0;

    public static final String DEFAULT_NULL_Z = null;

    /**
     * Read by isConfiguredFlag; its initial value is false.
     */
    public static Boolean configuredFlag = false;

    /**
     * logLevel 5 and maxHistory 3 are what TSLog receives at the end of loadFromJson unless a
     * loaded definition assigns these fields.
     */
    public static Integer logLevel = 5;
    public static Integer maxHistory = 3;
}
