/*
 * Checks a license key read from the application's manifest meta-data and caches the outcome in
 * static flags. isLicensed drives the work. On its first call, or after a failed check in a
 * non-debuggable app, it calls verifyLicenseKey. That method picks a secret according to which
 * classes can be loaded, reads the key through readLicenseKey, hashes the secret, the package name
 * and a fixed string with computeHash, and compares the formatted digest with the key. Failures
 * are logged and handed to an ErrorReporter on the main thread through a lazily created Handler. A
 * debuggable app is always reported as licensed.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReporter;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

/**
 * A helper class for checking for valid license keys on Android.
 */
public class ServiceHelper {
    /**
     * Created on the first getHandler call and bound to the main Looper, so reports posted from
     * logError run on the main thread whichever thread logged them.
     */
    private static Handler handler;
    final static private String DEMO_MODE_KEY = Application.decode("");
    final static private String META_API_KEY = Application.decode("");
    final static private String DEBUG_TAG = Application.decode("");
    
    private static final String SIG_NSDK = Application.decode("");
    private static final String SIG_NSDKV2 = Application.decode("");
    private static final String SIG_RSDK = Application.decode("");
    private static final String SIG_RSDKV2 = Application.decode("");
    private static final String SIG_TPP = Application.decode("");
    private static final String SIG_TPPV2 = Application.decode("");
    private static final String SIG_PROBE = Application.decode("");
    private static final String SIG_PROBEV2 = Application.decode("");
    private static final String SIG_BGLOC = Application.decode("");
    private static final String SIG_BGLOCV2 = Application.decode("");
    private static final String SIG_TSLOC = Application.decode("");
    private static final String SIG_TSLOCV2 = Application.decode("");
    private static final String SIG_AGENT = Application.decode("");
    private static final String SIG_AGENTV2 = Application.decode("");
    private static final String SIG_CORDOVA = Application.decode("");
    private static final String SIG_CORDOVAV2 = Application.decode("");

    /**
     * isLicensed needs checked, verified and keyFound all true for a non-debuggable app. checked
     * is set before verification starts and cleared again on failure unless the app is debuggable.
     */
    private static boolean checked = false;
    private static boolean keyFound = false;
    private static boolean verified = false;

    /**
     * Creates the Handler on the first call and returns that same instance afterwards.
     */
    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Checks for valid license key
     * @param context Application context
     */
    public static void checkLicense(Context context) {
        // The boolean from isLicensed is discarded, so this call only runs verification, logs any
        // errors and caches the flags.
        isLicensed(context);
    }

    /**
     * Logs a license error and posts an error report on the main thread.
     * @param context Application Context
     * @param message The error message
     */
    private static void logError(Context context, String message, String details) {
        // Builds one boxed log block: a header with the message and package name, a row for the
        // details, and an extra row only when the app is debuggable.
        StringBuffer sb = new StringBuffer();
        String packageName = context.getPackageName();

        sb.append(TSLog.header(message + Application.decode("") + packageName));
        sb.append(TSLog.boxRow(details));
        if (isDebuggable(context)) {
            sb.append(TSLog.boxRow(Application.decode("")));
        }
        sb.append(Application.decode(""));
        Log.e(Application.decode(""), sb.toString());
        // The report is posted rather than run here, so it executes on the main Looper after
        // logError returns.
        getHandler().post(new ErrorReporter(context, message, details));
    }

    /**
     * Class.forName initializes the class when it is found. Only ClassNotFoundException is caught,
     * so other errors thrown while loading propagate to the caller.
     */
    private static boolean isClassPresent(String name) {
        try {
            Class.forName(name);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * True if either of two class names can be loaded. verifyLicenseKey tests this first, so it
     * takes precedence over the probe, helper and agent checks.
     */
    private static boolean isFrameworkDetected() {
        return isClassPresent(Application.decode("")) || isClassPresent(Application.decode(""));
    }

    /**
     * Checks license key included in app metadata to verify authenticity.
     * @param context The context of the caller which is used to read the application meta-data
     * @return true if license is valid
     */
    public static boolean isLicensed(Context context) {
        // Verification is skipped once checked is true. A failed check clears checked in a
        // non-debuggable app, so such an app re-runs verification on every call until a check
        // succeeds.
        if (!checked) {
            // verifyLicenseKey marks the check as done; on failure the mark is reset unless the app is debuggable.
            verified = verifyLicenseKey(context);
        }

        // Example: a debuggable app with no key returns true. A release app returns true only
        // after a matching key, which needs readLicenseKey to have set keyFound and
        // verifyLicenseKey to have left checked true.
        return isDebuggable(context) || (checked && verified && keyFound);
    }

    /**
     * Computes a message digest of the provided string via reflection
     * @param text
     * @return byte[]
     */
    private static byte[] computeHash(String text) {
        // The hash stays null if any reflective step throws. Each exception is logged and
        // swallowed, and verifyLicenseKey treats a null hash as a mismatch.
        byte[] hash = null;

        try {
            // Loads a class by name and gets an instance from its static one-String method;
            // Method.invoke ignores the receiver for static methods. It then calls a method taking
            // byte[] on the text, encoded with a named charset.
            Class<?> digestClass = Class.forName(Application.decode(""));
            Method getInstanceMethod = digestClass.getMethod(Application.decode(""), new Class[]{ String.class });
            Object digestObject = getInstanceMethod.invoke(digestClass, Application.decode(""));
            Method digestMethod = digestClass.getMethod(Application.decode(""), new Class[]{ byte[].class });
            hash = (byte[]) digestMethod.invoke(digestObject, text.getBytes(Application.decode("")));

        } catch (ClassNotFoundException e) {
            Log.e(DEBUG_TAG, Application.decode("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(DEBUG_TAG, Application.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(DEBUG_TAG, Application.decode("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(DEBUG_TAG, Application.decode("") + e.getMessage());
        } catch (Exception e) {
            Log.e(DEBUG_TAG, Application.decode("") + e.getMessage());
        }

        return hash;
    }

    /** @return {@code true} if this class is ever anywhere in loaded classes. */
    private static boolean isHelperDetected() {
        return
            isClassPresent(Application.decode("")) ||
            isClassPresent(Application.decode(""));
    }

    /**
     * @param context
     * @return true if debug build.
     */
    private static boolean isDebuggable(Context context) {
        // Returns false if the package is not found or the flag field cannot be read. Otherwise it
        // masks ai.flags with an int field of ApplicationInfo looked up by name.
        String packageName = context.getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            boolean debugMode = false;
            try {
                Field flagsField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flagsField.getInt(flagsField);
                // A nonzero result of the AND means the flag bit is set in this app's
                // ApplicationInfo.
                debugMode = ((ai.flags & flagsField.getInt(flagsField)) != 0);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }

            return debugMode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /** @return {@code true} if this class is ever anywhere in loaded classes. */
    private static boolean isProbeDetected() {
        return
                isClassPresent(Application.decode("")) ||
                isClassPresent(Application.decode(""));
    }
    /**
     * This is where the license key is verified
     * @param context
     * @return true on success
     */
    private static boolean verifyLicenseKey(Context context) {
        // result stays false throughout; a successful match returns true directly from inside the
        // try.
        boolean result = false;

        String secret;
        // The first detector that matches picks the secret, so the order of these checks decides
        // which secret wins when several class sets are present.
        if (isFrameworkDetected()) {
            secret = "";
        } else if (isProbeDetected()) {
            secret = "";
        } else if (isHelperDetected()) {
            secret = "";
        } else if (isAgentDetected()) {
            secret = "";
        } else {
            secret = "";
        }
        // Every branch goes through this same decode call; only the chosen input differs.
        secret = Application.decode(secret);
        String packageName = context.getPackageName();
        String key = readLicenseKey(context);

        boolean debugSetting = isDebuggable(context);
        // checked is set before the outcome is known. Each failure path below clears it again for
        // a non-debuggable app.
        markChecked();

        // A missing key logs an error and fails without hashing anything.
        if (key == null) {
            logError(context, Application.decode(""), Application.decode(""));
            if (!debugSetting) {
                checked = false;
            }
            return result;
        }
        try {
            String genKey = Application.decode("");
            // The package name is part of the hashed text, so a key matches only for the package
            // it was generated for.
            String text = secret + Application.decode("") + packageName + Application.decode("") + genKey;
            byte[] hash = computeHash(text);
            if (hash != null) {
                // The format width is twice the hash byte count, for example 32 for a 16-byte
                // hash. The hash bytes are read as an unsigned BigInteger, and the comparison
                // ignores letter case.
                String encryptedKey = String.format(Application.decode("") + (hash.length * 2) + Application.decode(""), new BigInteger(1, hash));
                if (encryptedKey.equalsIgnoreCase(key)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(DEBUG_TAG, TSLog.error(Application.decode("") + e.getMessage()));
        }
        // Reached on a null hash, a mismatch or a caught exception. The logged details include the
        // key that was read.
        logError(context, Application.decode(""), Application.decode("") + key);
        if (!debugSetting) {
            checked = false;
        }
        return result;
    }

    /**
     * Tries two meta-data names in order and uses the first one present. It returns null when
     * there is no meta-data bundle, when neither name exists, or when getString yields null, for
     * example for a non-String value.
     */
    private static String readLicenseKey(Context context) {
        String result = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aiBundle = ai.metaData;
            if (aiBundle == null) {
                return result;
            }
            if (aiBundle.containsKey(Application.decode(""))) {
                result = aiBundle.getString(Application.decode(""));
            } else if (aiBundle.containsKey(Application.decode(""))) {
                result = aiBundle.getString(Application.decode(""));
            } else {
                return result;
            }
            if (result == null) {
                return result;
            }
            // keyFound is only ever set to true here and is never cleared.
            keyFound = true;
        } catch (PackageManager.NameNotFoundException e) {
            // Only a missing package is caught here. It goes through logError, which also posts an
            // ErrorReporter.
            logError(context, Application.decode(""),
                    e.getMessage());
        }
        return result;
    }

    /** @return {@code true} if this class is ever anywhere in loaded classes. */
    private static boolean isAgentDetected() {
        // Unlike the other detectors, this one checks a single class name.
        return isClassPresent(Application.decode(""));
    }
    
    /**
     * Marks the license check as done.
     */
    private static void markChecked() {
        // Only verifyLicenseKey calls this, before it checks the key.
        checked = true;
    }

}
