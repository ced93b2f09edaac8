/*
 * Checks how ServiceHelper treats a missing or mismatched license key under Robolectric. Each
 * refusal logs one error and produces a Toast, and the Toast appears only after the main looper
 * runs.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Counts only the entries at ERROR level that Robolectric recorded from android.util.Log.
     */
    private long errorsLogged() {
        return ShadowLog.getLogs().stream().filter(log -> log.type == Log.ERROR).count();
    }

    @Test
    public void checkLicenseWithoutKeyRefusesAndShowsTheError() {
        ServiceHelper.checkLicense(context);
        assertEquals(1, errorsLogged());
        // No Toast exists yet because it is posted to the main looper instead of being shown
        // inline.
        assertNull(ShadowToast.getLatestToast());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(ServiceHelper.isLicensed(context));
    }

    @Test
    public void keyThatDoesNotMatchIsRefusedEachTime() {
        Bundle metaData = new Bundle();
        metaData.putString("", "0123456789abcdef");
        // Replaces the package's meta-data so the app reports this key value.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        assertFalse(ServiceHelper.isLicensed(context));
        assertFalse(ServiceHelper.isLicensed(context));
        // Each of the two refusals posted its own Toast, so running the looper shows two, and the
        // latest one contains the key that was given.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("0123456789abcdef"));
    }
}
