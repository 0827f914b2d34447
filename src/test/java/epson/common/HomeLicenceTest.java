/*
 * Checks that LicenseDialog.check asks once and remembers an OK. A cancel is reported as a
 * refusal, and the next check asks again. Each test checks twice on one activity and reads the
 * callbacks recorded in answers.
 */
package epson.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The local licence the home screen asks for: OK records the agreement, any other close refuses. */
@RunWith(RobolectricTestRunner.class)
public class HomeLicenceTest {
    /**
     * Holds every callback in the order it arrived, so one string comparison checks both how many
     * answers were given and which ones.
     */
    private final StringBuilder answers = new StringBuilder();
    private final LicenseAction action = new LicenseAction() {
        @Override public void agreeAction() { answers.append("agree;"); }
        @Override public void disagreeAction() { answers.append("disagree;"); }
    };

    /**
     * Presses a button on the newest dialog, then idles the main looper so that the click's posted
     * work and the LicenseAction callback finish before the caller asserts.
     */
    private static void click(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okIsRememberedSoTheLicenceIsAskedOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseDialog.check(activity, action);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("agree;", answers.toString());

        // Clearing the latest dialog lets the assertNull below prove that the second check showed
        // no dialog at all, rather than finding the first one again.
        ShadowAlertDialog.reset();
        LicenseDialog.check(activity, action);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The earlier agreement makes check call agreeAction straight away, with no dialog.
        assertEquals("agree;agree;", answers.toString());
    }

    @Test
    public void cancelRefusesAndTheLicenceIsAskedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LicenseDialog.check(activity, action);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("disagree;", answers.toString());

        // After a refusal, the second check has to show the dialog again, so there is a button to
        // click below.
        ShadowAlertDialog.reset();
        LicenseDialog.check(activity, action);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("disagree;agree;", answers.toString());
    }
}
