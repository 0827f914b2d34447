/*
 * Checks that choosing a scanner in the scan settings still reaches the scanner search when the
 * menu data request fails. It also checks that no menu data is kept afterwards.
 */
package com.epson.iprint.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.epson.iprint.prtlogger.impl.NewLoggerController;

import epson.print.R;
import epson.scan.activity.ScanSearchActivity;
import epson.scan.activity.ScanSettingsActivity;

/**
 * Choosing the scanner in the scan settings first refreshes the menu data from the backend. Its
 * server can't be reached here: the failure is reported to the analytics and the screen goes on to
 * the scanner search without a crash, keeping no menu data.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendMenuDataJobTest {
    @Test
    public void unreachableBackendLeadsOnToTheScannerSearch() throws Exception {
        // usage analytics agreed: the failure is reported through Firebase Analytics too
        new NewLoggerController().setAnswer(true);
        ScanSettingsActivity settings = Robolectric.buildActivity(ScanSettingsActivity.class).setup().get();
        settings.findViewById(R.id.llScannerName).performClick();

        // Polls for up to 200 rounds of 50 ms, about 10 s. Each round idles the main looper so
        // results posted by the background request are delivered. The sleep gives that background
        // work real time to run.
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(settings).getNextStartedActivity();
            Thread.sleep(50);
        }
        // If no screen was started within the time limit, next is still null and this line fails
        // the test with a NullPointerException.
        assertEquals(ScanSearchActivity.class.getName(), next.getComponent().getClassName());
        // After the failed request, nothing is stored under the menu data key.
        assertNull(BackendSharedPreferences.load(BackendSharedPreferences.MENU_DATA_SETTING_FILE_KEY));
    }
}
