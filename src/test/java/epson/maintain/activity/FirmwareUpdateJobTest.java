/*
 * Drives the whole firmware update through Screens against StandInPrinter. An older firmware is
 * installed before the printer is chosen. Maintenance is opened and the update is offered once the
 * inks are shown. The offer is accepted, then the EULA. The test ends when the transfer-complete
 * dialog appears, and the printer's version is then compared with FirmwareUpdateServer's.
 */
package epson.maintain.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static epson.maintain.activity.PrinterSelectionJobTest.phone;
import static epson.maintain.activity.PrinterSelectionJobTest.runUntil;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import epson.print.R;
import epson.print.Screens;
import standin.FirmwareUpdateServer;
import standin.PrinterHost;
import standin.StandInPrinter;

/**
 * Firmware update: from maintenance, the printer's older firmware is found, the newer one on the
 * update server is offered, the licence agreement is accepted, and the firmware is downloaded and
 * sent to the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateJobTest {

    /**
     * Waits up to 20 seconds for a showing framework alert whose title matches exactly, then
     * returns it. String.valueOf turns a missing title into "null", so a dialog without a title
     * never matches.
     */
    private static AlertDialog dialogShowing(Screens screens, String title) throws InterruptedException {
        assertTrue(runUntil(screens, 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Screens screens;

    /**
     * Closes every screen the test opened, so work they left running does not reach the next test.
     */
    @After
    public void closeScreens() {
        if (screens != null) {
            screens.closeAll();
        }
    }

    @Test
    public void anOlderFirmwareIsUpdatedToTheServersRelease() throws Exception {
        Application app = phone();
        // Must come before PrinterHost.choose, so the printer reports the older firmware from the
        // start.
        StandInPrinter.installFirmware("ST01A0");
        PrinterHost.choose(app);
        screens = new Screens(intent -> null);
        MaintainActivity maintain = (MaintainActivity) screens.start(new Intent(app, MaintainActivity.class));
        LinearLayout inks = maintain.findViewById(R.id.ink_view_ln);
        // The update option is clicked only after the ink views have been filled and the option
        // has been enabled.
        assertTrue(runUntil(screens, 10000, () -> inks.getChildCount() > 0 && maintain.findViewById(R.id.fwupdate_view).isEnabled()));
        maintain.findViewById(R.id.fwupdate_view).performClick();

        // Accepting the "latest version available" offer should lead to CheckEulaActivity.
        dialogShowing(screens, app.getString(R.string.fw_latest_version_available))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(screens, 5000, () -> screens.top() instanceof CheckEulaActivity));
        screens.top().findViewById(R.id.eulaAgreeButton).performClick();

        // The transfer-complete title marks the end. By then the printer must hold the server's
        // version.
        dialogShowing(screens, app.getString(R.string.fw_transfer_complete));
        assertEquals(FirmwareUpdateServer.version(), StandInPrinter.firmwareVersion());
    }
}
