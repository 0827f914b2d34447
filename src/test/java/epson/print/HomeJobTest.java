/*
 * Starts IprintHome with the main looper idled by hand. The licence AlertDialog comes first:
 * agreeing leaves home with its function menu and printer area, and refusing finishes it. Before
 * each test, onWifi reports a connected Wi-Fi network. startHomeAndAgree checks the dialog's title
 * and presses its positive button, and menu() reads the names of the IconTextArrayItem entries
 * from the menu adapter. The last test makes StandInPrinter current through PrinterHost, polls
 * real time until the status reads ready, then follows Buy Ink to a browser intent.
 */
package epson.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.PrinterHost;
import standin.StandInPrinter;

/** The start: the licence, then home with its function menu and the current printer's status. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

    /** A device on Wi-Fi (the host's default network has no type name). */
    @org.junit.Before
    public void onWifi() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Connected, available TYPE_WIFI with subtype 0, so the network has a type name.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    private static IprintHome startHomeAndAgree() {
        IprintHome home = Robolectric.buildActivity(IprintHome.class).setup().get();
        // Idling runs the work home posted during start-up, including showing the licence dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert dialog is taken to be the licence, and its title confirms it.
        assertEquals(home.getString(R.string.str_license), shadowOf(licence).getTitle().toString());
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click lets the work posted on agreeing run before the test reads home's
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static List<String> menu(IprintHome home) {
        ListAdapter adapter = ((ListView) home.findViewById(R.id.menu_list)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only IconTextArrayItem entries count, named through their menuId string resource;
            // other adapter items are skipped.
            if (item instanceof IconTextArrayItem) names.add(home.getString(((IconTextArrayItem) item).menuId));
        }
        return names;
    }

    @Test
    public void afterTheLicenceHomeOffersTheEightFunctions() {
        IprintHome home = startHomeAndAgree();
        // containsAll lets extra entries or a different order pass.
        assertTrue(menu(home).containsAll(java.util.Arrays.asList("Photo", "Document", "Web", "Scan", "Copy",
                "Camera Copy", "Memory Card", "Photo Transfer")));
        // No printer has been chosen in this test, so the name field shows the not-selected text.
        assertEquals(home.getString(R.string.printer_not_select),
                ((TextView) home.findViewById(R.id.home_printer_name)).getText().toString());
    }

    @Test
    public void refusingTheLicenceClosesHome() {
        IprintHome home = Robolectric.buildActivity(IprintHome.class).setup().get();
        // The dialog is read straight after setup without idling first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void aMenuRowOpensItsScreen() {
        IprintHome home = startHomeAndAgree();
        ListView list = home.findViewById(R.id.menu_list);
        int photo = menu(home).indexOf("Photo");
        // ListView positions include header views, so the adapter index is offset by the header
        // count; the index itself is passed as the id.
        list.performItemClick(null, photo + list.getHeaderViewsCount(), photo);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("epson.print.activity.AFolderPhoto", started.getComponent().getClassName());
    }

    @Test
    public void homeShowsTheStandInPrinterAndItsStatus() throws Exception {
        PrinterHost.choose(RuntimeEnvironment.getApplication());
        IprintHome home = startHomeAndAgree();
        TextView status = home.findViewById(R.id.home_printer_status);
        // Up to 200 rounds of 25 ms, about 5 s: the sleep gives the off-thread status probe real
        // time and the idle runs the UI updates it posts.
        for (int i = 0; i < 200 && !status.getText().toString().equals(home.getString(R.string.printer_ready)); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(StandInPrinter.name(), ((TextView) home.findViewById(R.id.home_printer_name)).getText().toString());
        assertEquals(home.getString(R.string.printer_ready), status.getText().toString());

        // Buy Ink opens the store in the browser while the probe keeps polling the status
        home.findViewById(R.id.buy_ink).performClick();
        Intent browser = null;
        for (int i = 0; i < 200 && browser == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes the intent it returns, so the loop stops at the
            // first one seen.
            browser = shadowOf(home).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The store link is identified by its CTC query parameter.
        assertEquals("buyink", browser.getData().getQueryParameter("CTC"));
    }
}
