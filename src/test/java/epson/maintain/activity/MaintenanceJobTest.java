/*
 * Runs MaintainActivity through Screens against StandInPrinter, which PrinterHost.choose selects.
 * Results are read both from the screen's views and from the printer's own state. StandInPrinter's
 * maintenanceLog and ink levels show that head cleaning and nozzle check reached it. The browser
 * intent for the printer's page is caught by the callback given to Screens.
 */
package epson.maintain.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import epson.print.R;
import epson.print.Screens;
import standin.PrinterHost;
import standin.StandInPrinter;

/**
 * Maintenance: the current printer's status and inks are shown, a head cleaning and a nozzle check
 * reach the printer, and its web page opens in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobTest {

    private Screens screens;

    @After
    public void closeScreens() {
        if (screens != null) {
            screens.closeAll();
        }
    }

    @Test
    public void showsStatusAndInksAndRunsAHeadCleaning() throws Exception {
        // phone() from PrinterSelectionJobTest supplies the application, and the printer is chosen
        // for it before the screen starts.
        Application app = PrinterSelectionJobTest.phone();
        PrinterHost.choose(app);
        screens = new Screens(intent -> null);
        MaintainActivity maintain = (MaintainActivity) screens.start(new Intent(app, MaintainActivity.class));
        LinearLayout inks = maintain.findViewById(R.id.ink_view_ln);

        // Waits until there are four ink views, which shows that the status has been read. The
        // screen's fields are checked only after that.
        assertTrue(PrinterSelectionJobTest.runUntil(screens, 10000, () -> inks.getChildCount() == 4));
        assertEquals(StandInPrinter.name(), ((TextView) maintain.findViewById(R.id.printer_name)).getText().toString());
        assertEquals(app.getString(R.string.EPS_PRNST_IDLE), ((TextView) maintain.findViewById(R.id.printer_status)).getText().toString());
        assertEquals(app.getString(R.string.EPS_COLOR_BLACK), ((TextView) inks.getChildAt(0).findViewById(R.id.ink_name)).getText().toString());

        // The black level is saved before cleaning, so the drop below can be compared with it.
        int black = StandInPrinter.inkRemain(0);
        // Cleaning is offered only once the option is enabled. Clicking it opens a confirmation
        // that must be accepted.
        assertTrue(PrinterSelectionJobTest.runUntil(screens, 5000, () -> maintain.findViewById(R.id.head_clean_view).isEnabled()));
        maintain.findViewById(R.id.head_clean_view).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The printer's log shows that the command arrived, and the lower black level shows that
        // it was carried out.
        assertTrue(PrinterSelectionJobTest.runUntil(screens, 10000, () -> StandInPrinter.maintenanceLog().contains("head cleaning")));
        assertTrue(StandInPrinter.inkRemain(0) < black);
    }

    @Test
    public void aNozzleCheckPrintsItsPatternWithGuidanceAndTheWebPageOpens() throws Exception {
        Application app = PrinterSelectionJobTest.phone();
        PrinterHost.choose(app);
        List<Intent> browser = new ArrayList<>();
        // Collects the browser intent instead of opening anything.
        screens = new Screens(intent -> {
            browser.add(intent);
            return null;
        });
        MaintainActivity maintain = (MaintainActivity) screens.start(new Intent(app, MaintainActivity.class));
        assertTrue(PrinterSelectionJobTest.runUntil(screens, 10000, () -> maintain.findViewById(R.id.nozzle_check_view).isEnabled()));

        maintain.findViewById(R.id.nozzle_check_view).performClick();
        // Accepts the confirmation. The guidance dialog under the tag dialog_nozzle_guidance
        // appears once the pattern has been sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(PrinterSelectionJobTest.runUntil(screens, 10000,
                () -> maintain.getSupportFragmentManager().findFragmentByTag("dialog_nozzle_guidance") instanceof NozzleGuidanceDialog));
        assertTrue(StandInPrinter.maintenanceLog().contains("nozzle check"));
        ((NozzleGuidanceDialog) maintain.getSupportFragmentManager().findFragmentByTag("dialog_nozzle_guidance")).dismiss();

        // The guidance dialog is dismissed first, so the click reaches printer_setting. That
        // option should open the printer's root page over HTTP at its address, with a trailing
        // slash.
        maintain.findViewById(R.id.printer_setting).performClick();
        assertTrue(PrinterSelectionJobTest.runUntil(screens, 5000, () -> !browser.isEmpty()));
        assertEquals(Intent.ACTION_VIEW, browser.get(0).getAction());
        assertEquals(Uri.parse("http://" + StandInPrinter.address() + "/"), browser.get(0).getData());
    }
}
