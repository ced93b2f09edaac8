/*
 * Decides whether a plugin may run, and starts plugin classes by reflection. isPluginAvailable
 * reads the plugin id registered in TSConfig for an event and, for a known id, checks a manifest
 * meta-data checksum against a digest computed from the identifier, the app's package name and
 * fixed strings. If that check fails, a debuggable app is still treated as having the plugin.
 * setupPlugin registers the id in TSConfig before running that check. The singleton holds the
 * cached loaded and debuggable results, so every caller sees the same outcome.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager {
    private static PluginManager instance;
    @SuppressWarnings("FieldCanBeLocal")
    private final static String tagPrefix = Application.tdyHqIpain("");
    @SuppressWarnings("FieldCanBeLocal")
    private final static String tagSuffix = Application.tdyHqIpain("");
    private final static String errorTag = Application.tdyHqIpain("");

    public final static int PLUGIN_ID = 1;

    /**
     * Null until isDebuggable first runs, then holds that result, including false, for the life of
     * the singleton.
     */
    private Boolean debuggable;
    /**
     * Once true it never returns to false, so later availability checks skip verification
     * entirely.
     */
    private Boolean loaded = false;

    /**
     * Maps a plugin id to the class name that initPlugins loads; ids without an entry give null.
     */
    private final static Map<Integer, String> pluginClassNames = new HashMap<>();
    static {
        pluginClassNames.put(PLUGIN_ID, Application.tdyHqIpain(""));
    }

    public static PluginManager getInstance()
    {
        // Unlocked fast path; createInstance repeats the null check under the class lock, so a
        // thread that raced past this check gets the instance already created.
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private void logError(String identifier, String packageName) {
        String msg = identifier + Application.tdyHqIpain("") + packageName;
        TSLog.logger.error(TSLog.error(msg));
    }

    private boolean verifyPlugin(Context context, String identifier) {
        String packageName = context.getPackageName();

        // A missing meta-data key fails verification at once, before any digest work.
        String checksum = readMetaData(context, identifier);
        if (checksum == null) {
            logError(Application.tdyHqIpain("") + identifier, Application.tdyHqIpain("") + identifier + Application.tdyHqIpain(""));
            return false;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.tdyHqIpain(""));
        } catch (Exception e) {
            logError(Application.tdyHqIpain("") + identifier, packageName);
            return false;
        }

        try {
            byte[] digest = md.digest((identifier + Application.tdyHqIpain("") + packageName + Application.tdyHqIpain("") + Application.tdyHqIpain("")).getBytes(Application.tdyHqIpain("")));
            // digest.length * 2 (64 for a 32-byte digest) is spliced into the format string, and
            // signum 1 makes BigInteger read the digest as a non-negative number even when its
            // first byte has the high bit set.
            String encoded = String.format(Application.tdyHqIpain("") + digest.length * 2 + Application.tdyHqIpain(""), new BigInteger(1, digest));
            // The comparison ignores case, so the manifest value may be upper or lower case.
            if (encoded.equalsIgnoreCase(checksum)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.tdyHqIpain("")));
        }
        logError(Application.tdyHqIpain("") + identifier, packageName);
        return false;
    }
    // Synchronized method to ensure singleton compliance via multiple-threads.
    private static synchronized PluginManager createInstance()
    {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    private String readMetaData(Context context, String key) {
        String value;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none, and getString gives null for an
            // absent key; both cases return null.
            value = (appInfo.metaData != null) ? appInfo.metaData.getString(key) : null;
            if (value == null) {
                return null;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            return null;
        }
        return value;
    }

    private boolean isDebuggable(Context context) {
        if (debuggable != null) {
            return debuggable;
        }
        boolean result;
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            Field appFlagsField = ApplicationInfo.class.getDeclaredField(Application.tdyHqIpain(""));
            // The value read from the named ApplicationInfo field is used as a bit mask on the
            // app's flags, and any shared set bit counts as debuggable.
            result = (pm.getApplicationInfo(packageName, 0).flags & appFlagsField.getInt(appFlagsField)) != 0;
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            result = false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            result = false;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        debuggable = result;
        return result;
    }

    private void invokePluginInit(Context context, String pluginClassName) {
        try {
            Class<?> pluginClass = Class.forName(pluginClassName);
            Class<?>[] getInstanceParamTypes = new Class<?>[] {Context.class};
            Method getInstance = pluginClass.getMethod(Application.tdyHqIpain(""), getInstanceParamTypes);
            Method init = pluginClass.getMethod(Application.tdyHqIpain(""));
            // The object returned by the Context-taking method is the receiver for the no-argument
            // method. Every failure is only logged, so one bad plugin does not stop initPlugins.
            init.invoke(getInstance.invoke(pluginClass, context));
        } catch (ClassNotFoundException e) {
            Log.e(Application.tdyHqIpain(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.tdyHqIpain(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.tdyHqIpain(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.tdyHqIpain(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.tdyHqIpain(""), e.toString());
        }
    }

    public void setupPlugin(Context context, int pluginId) {
        if (pluginId == PLUGIN_ID) {
            TSConfig
                .getInstance(context)
                    .setPluginForEvent(PLUGIN_ID, Application.tdyHqIpain(""));

            // Called for its side effect of caching the loaded state; the returned value is
            // ignored.
            isPluginAvailable(context);
        }
    }
    public void initPlugins(Context context, JSONObject plugins) {
        Iterator<String> it = plugins.keys();
        while(it.hasNext()) {
            String pluginName = it.next();
            try {
                // An id with no entry in pluginClassNames passes null, which makes Class.forName
                // throw; invokePluginInit catches that. A value that is not a number throws
                // JSONException, which is logged, and the loop moves on to the next key.
                Integer pluginId = plugins.getInt(pluginName);
                invokePluginInit(context, pluginClassNames.get(pluginId));
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    public boolean isPluginAvailable(Context context) {
        if (!loaded) {
            TSConfig config = TSConfig.getInstance(context);
            int pluginId = config.getPluginForEvent(Application.tdyHqIpain(""));
            // Ids of zero or below mean no plugin is registered, so only the debuggable fallback
            // can make the plugin available.
            if (pluginId > 0) {
                String pluginName = null;
                if (pluginId == PLUGIN_ID) {
                    pluginName = Application.tdyHqIpain("");
                }
                if (pluginName != null) {
                    loaded = this.verifyPlugin(context, pluginName);
                }
            }
            // A debuggable build counts as available even when verification failed. A release
            // build that fails stays false and is verified again on each call.
            if (!loaded && isDebuggable(context)) {
                loaded = true;
            }
        }

        return loaded;
    }
}
