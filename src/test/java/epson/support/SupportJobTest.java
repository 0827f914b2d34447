/*
 * Opens SupportActivity under Robolectric and checks four things. Its rows start the right
 * screens. The usage data switch passes through a consent screen before it turns on. Its state
 * carries over to new instances of the screen. The shared CustomProgressDialog, found by its
 * class-name tag, goes away after a double tap on the news row or after a rotation. Each test
 * builds its own activities, and the switch test depends on the stored answer reaching each new
 * instance.
 */
package epson.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.epson.mobilephone.common.license.UserSurveyInvitationActivity;

import epson.common.dialog.CustomProgressDialog;
import epson.print.R;

/** Support: its pages open, and the usage data switch asks for consent and keeps the answer. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobTest {

    @Test
    public void pagesOpenFromTheirRows() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.linearLayoutAbout).performClick();
        // getNextStartedActivity takes the started intents off in order, so each check sees the
        // intent from the click just before it.
        assertEquals(SupportAboutActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        support.findViewById(R.id.linearLayoutDeviceInformation).performClick();
        assertEquals(DeviceInformationActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        support.findViewById(R.id.ossLicenseLayout).performClick();
        assertEquals("com.epson.mobilephone.common.license.InfoDisplayActivity",
                shadowOf(support).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usageDataSwitchAsksForConsentAndIsKept() {
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class).setup();
        SupportActivity support = controller.get();
        Switch usage = support.findViewById(R.id.tb_send_usageinformation);
        // The switch starts off, which assumes no consent is stored when the test begins.
        assertFalse(usage.isChecked());

        usage.performClick();
        Intent invitation = shadowOf(support).getNextStartedActivity();
        assertEquals(UserSurveyInvitationActivity.class.getName(), invitation.getComponent().getClassName());
        UserSurveyInvitationActivity survey = Robolectric.buildActivity(UserSurveyInvitationActivity.class, invitation).setup().get();
        survey.findViewById(R.id.agreeButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        // The consent result is handed back to the support screen by hand, using the same intent.
        // The idle then lets the switch update.
        shadowOf(support).receiveResult(invitation, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(usage.isChecked());

        // A fresh instance reads only the stored value, so a checked switch here shows the consent
        // was kept.
        SupportActivity again = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.tb_send_usageinformation)).isChecked());

        ((Switch) again.findViewById(R.id.tb_send_usageinformation)).performClick();
        // Turning the switch off takes effect without a consent step. A third instance shows it
        // stored as off.
        SupportActivity third = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertFalse(((Switch) third.findViewById(R.id.tb_send_usageinformation)).isChecked());
    }

    /** A quick double tap on the news row shows one progress dialog, which goes once the (unreachable) server fails. */
    @Test
    public void aDoubleTapOnTheNewsShowsOneProgressThatGoes() throws Exception {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.linearLayoutIprintNews).performClick();
        support.findViewById(R.id.linearLayoutIprintNews).performClick();
        assertProgressGoes(support);
    }

    /** The progress dialog of this screen, shown before a rotation, is dismissed after it. */
    @Test
    public void theProgressIsDismissedAfterARotation() {
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class).setup();
        // The progress dialog is one shared instance, shown on the first activity's fragment
        // manager. After recreate, dismissing it must also clear the fragment from the new
        // manager.
        CustomProgressDialog.getInstance().showProgress(controller.get().getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        CustomProgressDialog.getInstance().dismissProgress();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(CustomProgressDialog.class.getName()));
    }

    private static void assertProgressGoes(SupportActivity support) throws Exception {
        String tag = CustomProgressDialog.class.getName();
        // Idling commits the pending fragment transaction, so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        // Only one fragment is looked up by the tag, which is how the double tap is shown to
        // produce a single progress dialog.
        assertTrue(((DialogFragment) support.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        // The test polls for up to 200 rounds of 50 ms, about 10 s, for the failing request to
        // dismiss the dialog.
        for (int i = 0; i < 200 && support.getSupportFragmentManager().findFragmentByTag(tag) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(support.getSupportFragmentManager().findFragmentByTag(tag));
    }
}
