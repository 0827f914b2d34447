/*
 * Runs LicenseTopActivity against RecordingLicenseInfo, whose overrides record what the screen
 * stores instead of persisting it. start waits for the version fetch, which fails because the
 * server refuses connections, until the agree button exists. The tests then check which versions
 * and how many agreements are stored on first start, on disagreeing, and with no network after an
 * earlier agreement. Each test relies on reset() because the recorded values are static.
 */
package com.epson.mobilephone.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The licence consent screen of the web API path, whose licence server (raw api_legals) can't be
 * reached here: it refuses every connection.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseConsentTest {

    /** Records what the screen stores; a real app keeps it in its preferences. */
    static class RecordingLicenseInfo extends DefaultLicenseInfo {
        /**
         * Static, so the test reads the values whatever RecordingLicenseInfo instance the screen
         * calls. They also outlive a test, hence reset().
         */
        static int agreement;
        static int privacyVersion;
        static int eulaVersion;
        static int agreedCount;

        @Override public String getApplicationName(Context context) { return "Test App"; }
        @Override public int getLicenseAgreement(Context context) { return agreement; }
        @Override public void setLatestLicencesVersion(Context context, int privacy, int eula) {
            privacyVersion = privacy;
            eulaVersion = eula;
        }
        @Override public void setLicenceAgreement(Context context) { agreedCount++; }
    }

    @Before
    public void reset() {
        // -1 is a value the screen never stores in these tests, so an assertion of 0 or 1 proves
        // setLatestLicencesVersion was called.
        RecordingLicenseInfo.agreement = -1;
        RecordingLicenseInfo.privacyVersion = RecordingLicenseInfo.eulaVersion = -1;
        RecordingLicenseInfo.agreedCount = 0;
    }

    private LicenseTopActivity start() throws InterruptedException {
        LicenseTopActivity activity = Robolectric.buildActivity(LicenseTopActivity.class,
                LicenseTopActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                        new RecordingLicenseInfo(), null, "TEST_APP_ID")).setup().get();
        // The version fetch runs on a thread of its own and takes at least 500 ms.
        for (int i = 0; i < 100 && activity.findViewById(R.id.agreeButton) == null; i++) {
            // Up to 100 rounds of 50 ms, about 5 s. Each idle runs whatever the fetch thread has
            // posted to the main looper, which is what builds the licence views.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the loop ran out, this fails with a message instead of a later NullPointerException.
        assertNotNull("licence screen", activity.findViewById(R.id.agreeButton));
        return activity;
    }

    @Test
    public void firstStartWithoutServerShowsTheLicenceAndAgreeingRecordsIt() throws Exception {
        LicenseTopActivity activity = start();
        assertEquals("Test App", ((TextView) activity.findViewById(R.id.appNameText)).getText().toString());
        // Without the server's answer, the first start uses version 1 of both documents.
        assertEquals(1, RecordingLicenseInfo.eulaVersion);
        assertEquals(1, RecordingLicenseInfo.privacyVersion);

        // Agreeing calls setLicenceAgreement exactly once and finishes with RESULT_OK. The
        // versions were already stored when the screen appeared.
        activity.findViewById(R.id.agreeButton).performClick();
        assertEquals(1, RecordingLicenseInfo.agreedCount);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void disagreeingMakesTheAgreementUnusableAndCancels() throws Exception {
        LicenseTopActivity activity = start();
        activity.findViewById(R.id.disagreeButton).performClick();
        // The disagree click shows a confirmation AlertDialog. Its positive button confirms, and
        // the idle after it runs the resulting finish.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming stores 0 for both documents and still calls setLicenceAgreement once, then
        // cancels.
        assertEquals(0, RecordingLicenseInfo.eulaVersion);
        assertEquals(0, RecordingLicenseInfo.privacyVersion);
        assertEquals(1, RecordingLicenseInfo.agreedCount);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void offlineOnANewDayAfterAnAgreementAsksToCheckOnlineAndKeepsTheOldAgreement() throws Exception {
        // Any value other than the -1 from reset; here it stands for an earlier agreement.
        RecordingLicenseInfo.agreement = 3;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen does not wait for the server and shows the
        // unable_get_legal_version dialog instead.
        shadowOf(cm).setActiveNetworkInfo(null);

        LicenseTopActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.unable_get_legal_version),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        activity.findViewById(R.id.agreeButton).performClick();
        // The agree click finishes with RESULT_OK without recording a new agreement, so whatever
        // was stored before stays in force.
        assertEquals("no version was checked, so nothing is stored", 0, RecordingLicenseInfo.agreedCount);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
