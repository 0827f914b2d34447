/*
 * Tests two things on SupportActivity: each row starts its page, and the usage data switch turns
 * on only after consent and keeps its state. Turning the switch on starts
 * UserSurveyInvitationActivity; agreeing there gives RESULT_OK, which the test hands back to
 * SupportActivity. New SupportActivity instances then show the stored state, on and later off.
 */
package epson.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.epson.mobilephone.common.license.UserSurveyInvitationActivity;

import epson.print.R;

/** Support: its pages open, and the usage data switch asks for consent and keeps the answer. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobTest {

    @Test
    public void pagesOpenFromTheirRows() {
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        support.findViewById(R.id.linearLayoutAbout).performClick();
        // getNextStartedActivity removes the intent it returns, so each assertion reads the
        // activity started by the click just before it.
        assertEquals(SupportAboutActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        support.findViewById(R.id.linearLayoutDeviceInformation).performClick();
        assertEquals(DeviceInformationActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        support.findViewById(R.id.ossLicenseLayout).performClick();
        // The license page is compared by its class name as a string rather than through a class
        // reference.
        assertEquals("com.epson.mobilephone.common.license.InfoDisplayActivity",
                shadowOf(support).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usageDataSwitchAsksForConsentAndIsKept() {
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class).setup();
        SupportActivity support = controller.get();
        Switch usage = support.findViewById(R.id.tb_send_usageinformation);
        // The switch starts off because Robolectric gives each test a fresh application state, so
        // no earlier answer is stored.
        assertFalse(usage.isChecked());

        usage.performClick();
        // A tap on the switch starts the invitation screen; the switch is only asserted on after
        // the result comes back.
        Intent invitation = shadowOf(support).getNextStartedActivity();
        assertEquals(UserSurveyInvitationActivity.class.getName(), invitation.getComponent().getClassName());
        UserSurveyInvitationActivity survey = Robolectric.buildActivity(UserSurveyInvitationActivity.class, invitation).setup().get();
        survey.findViewById(R.id.agreeButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(survey).getResultCode());
        // Only the result code is handed back, with no data intent, so the code alone carries the
        // consent.
        shadowOf(support).receiveResult(invitation, Activity.RESULT_OK, null);
        // Idling the main looper runs what the result posted before the switch is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(usage.isChecked());

        // A new instance reads the stored answer, which shows the consent was kept beyond the
        // first screen.
        SupportActivity again = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.tb_send_usageinformation)).isChecked());

        ((Switch) again.findViewById(R.id.tb_send_usageinformation)).performClick();
        // Turning the switch off takes a single tap with no result handed back, and a third
        // instance shows the off state was stored as well.
        SupportActivity third = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertFalse(((Switch) third.findViewById(R.id.tb_send_usageinformation)).isChecked());
    }
}
