/*
 * Checks IprintLicenseManager.startLicenseCheckIfFromIntentFilter against the intent an activity
 * was started with. When the licence check is needed, the callback is held back and
 * LicenseTopActivity is started for a result. Agreeing there returns RESULT_OK and marks the
 * current version as agreed. Other intents run the callback at once.
 */
package epson.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.epson.mobilephone.common.license.LicenseTopActivity;
import com.epson.mobilephone.common.license.R;

/**
 * Content shared from another app waits for the licence screen; the licence server can't be
 * reached, so the user agrees to version 1 of both documents.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedContentLicenceTest {
    /**
     * Set only by the callback passed in, so it shows whether the manager let the content through.
     */
    private boolean checked;

    /**
     * A plain activity started with the given intent; the manager looks only at that intent.
     */
    private Activity receiver(Intent intent) {
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    @Test
    public void sharedContentWaitsForTheLicenceAndAgreeingPassesIt() throws Exception {
        Activity receiver = receiver(new Intent(Intent.ACTION_SEND));
        // An ACTION_SEND intent leads to the licence screen, so the callback must not run yet.
        IprintLicenseManager.startLicenseCheckIfFromIntentFilter(receiver, () -> checked = true);
        assertFalse(checked);
        ShadowActivity.IntentForResult started = shadowOf(receiver).getNextStartedActivityForResult();
        assertEquals(IprintLicenseManager.REQUEST_CODE_LICENSE_CHECK, started.requestCode);
        assertEquals(LicenseTopActivity.class.getName(), started.intent.getComponent().getClassName());

        // Starts the licence screen with the exact intent the manager sent.
        LicenseTopActivity licence = Robolectric.buildActivity(LicenseTopActivity.class, started.intent).setup().get();
        // Polls for up to 100 x 50 ms, about five seconds, until the agree button exists. Each
        // pass idles the main looper so that work posted from other threads can build the screen.
        for (int i = 0; i < 100 && licence.findViewById(R.id.agreeButton) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(licence.findViewById(R.id.agreeButton));
        // No agreement is on record before the click.
        assertFalse(IprintLicenseInfo.isAgreedCurrentVersion(RuntimeEnvironment.getApplication()));

        licence.findViewById(R.id.agreeButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(licence).getResultCode());
        assertTrue(IprintLicenseInfo.isAgreedCurrentVersion(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void contentFromTheAppsOwnFileBrowserAndPlainStartsSkipTheCheck() {
        // An ACTION_VIEW intent with the extra "from" set to 3 must skip the check. The callback
        // runs and no activity is started.
        Activity fromBrowser = receiver(new Intent(Intent.ACTION_VIEW).putExtra("from", 3));
        IprintLicenseManager.startLicenseCheckIfFromIntentFilter(fromBrowser, () -> checked = true);
        assertTrue(checked);
        assertEquals(null, shadowOf(fromBrowser).getNextStartedActivity());

        // Cleared so that the second case proves itself and does not pass on the first case's
        // value.
        checked = false;
        // An intent with no action and no extras is also let through.
        Activity plain = receiver(new Intent());
        IprintLicenseManager.startLicenseCheckIfFromIntentFilter(plain, () -> checked = true);
        assertTrue(checked);
    }
}
