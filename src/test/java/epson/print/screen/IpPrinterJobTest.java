package epson.print.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import epson.maintain.activity.MaintainActivity;
import epson.maintain.activity.MaintainPrinterSearchActivity;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Screens;
import standin.StandInPrinter;

import static epson.maintain.activity.PrinterSelectionJobTest.phone;
import static epson.maintain.activity.PrinterSelectionJobTest.runUntil;

/** Add a printer by IP address: a malformed address is refused; the stand-in printer's address selects it. */
@RunWith(RobolectricTestRunner.class)
public class IpPrinterJobTest {

    /**
     * Fills the address field, then triggers the done menu item as a tap would.
     */
    private static void enter(Screens screens, String ip) {
        ((TextView) screens.top().findViewById(R.id.printer_ip_address_edit)).setText(ip);
        shadowOf(screens.top()).clickMenuItem(R.id.menuSettingsDone);
    }

    private Screens screens;

    @After
    public void closeScreens() {
        // screens stays null if the test fails before creating it, so closing is guarded.
        if (screens != null) {
            screens.closeAll();
        }
    }

    @Test
    public void aTypedAddressSelectsThePrinterAndAMalformedOneIsRefused() throws Exception {
        Application app = phone();
        // With no current printer, the next wait expects the maintenance screen to move on to
        // printer search.
        MyPrinter.clearCurPrinter(app);
        screens = new Screens(intent -> null);
        screens.start(new Intent(app, MaintainActivity.class));
        assertTrue(runUntil(screens, 10000, () -> screens.top() instanceof MaintainPrinterSearchActivity));
        screens.click(app.getString(R.string.search_tab_ip));
        screens.click(app.getString(R.string.search_add));
        assertTrue(runUntil(screens, 5000, () -> screens.top() instanceof ActivityIpPrinterSetting));

        // Five dot-separated parts make 127.0.0.1.5 malformed, so a format error dialog appears
        // instead of a search.
        enter(screens, "127.0.0.1.5");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_ipprinter_ip_fomaterror), shadowOf(refused).getMessage().toString());
        refused.dismiss();
        assertTrue(screens.top() instanceof ActivityIpPrinterSetting);

        enter(screens, "127.0.0.1");
        assertTrue(runUntil(screens, 20000, () -> screens.top() instanceof MaintainActivity
                && StandInPrinter.name().equals(((TextView) screens.top().findViewById(R.id.printer_name)).getText().toString())));
        MyPrinter current = MyPrinter.getCurPrinter(app);
        assertEquals(3, current.getLocation());
        assertEquals("127.0.0.1", current.getIp());
        assertEquals(StandInPrinter.id(), current.getPrinterId());
    }
}
