package com.epson.mobilephone.common.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.epson.mobilephone.common.ble.util.BLEUuid;
import com.epson.mobilephone.common.bluetoothcore.BluetoothCore;
import com.epson.mobilephone.common.bluetoothcore.BluetoothCoreDefine;
import com.epson.mobilephone.common.bluetoothcore.BluetoothIOData;
import com.epson.mobilephone.common.bluetoothcore.BluetoothScanDevice;
import com.epson.mobilephone.common.wifidirect.WifiHostAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Collections;

import epson.maintain.activity.MaintainActivity;
import epson.maintain.activity.MaintainPrinterSearchActivity;
import epson.maintain.activity.PrinterSelectionJobTest;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Screens;
import standin.PrinterWlan;
import standin.StandInPrinter;

/**
 * Wi-Fi setup over Bluetooth LE: the printer search shows a new printer waiting nearby; the setup
 * sends the phone's network name and the password typed in to the printer's MIB, and the printer,
 * on that network now, is found and made current.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSetupJobTest {

    private Application app;
    /**
     * Set by start; run uses it, so the screen tests must call start first.
     */
    private Screens screens;

    /** The phone on the Wi-Fi network ssid, with Bluetooth; a new printer beside it that reaches these networks. */
    private void start(String ssid, String printerNetworks) throws Exception {
        app = PrinterSelectionJobTest.phone();
        System.setProperty("robolectric.bindRealServices", "true");
        // The phone's current network name decides the flow: a network the printer reaches goes
        // straight to its password, and any other name leads to a list to choose from.
        WifiHostAccess.join(ssid, "0a:00:00:00:00:01");
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        BleHost.install();
        // An empty network keeps the printer off every network, which is the only state in which
        // BleHost advertises it; the reachable networks are name=passphrase pairs separated by
        // semicolons.
        System.setProperty("standin.printer.wlan", "");
        System.setProperty("standin.printer.wlan.networks", printerNetworks);
        PrinterWlan.reset();
        // With no current printer, the success test's check proves that the setup chose the
        // printer, and the failure test can expect a null id.
        MyPrinter.clearCurPrinter(app);

        screens = new Screens(intent -> null);
        screens.start(new Intent(app, MaintainActivity.class));
        // Waits up to 30 seconds for the search screen to show the Bluetooth setup entry, then
        // taps it by its text.
        assertTrue(run(30000, () -> screens.top() instanceof MaintainPrinterSearchActivity
                && screens.top().findViewById(R.id.ble_wifi_setting).getVisibility() == View.VISIBLE));
        screens.click(app.getString(R.string.search_ble_setup));
    }

    private boolean run(long ms, java.util.function.BooleanSupplier condition) throws InterruptedException {
        // True once the condition holds within ms milliseconds, false if time runs out.
        return PrinterSelectionJobTest.runUntil(screens, ms, condition);
    }

    private static Dialog dialog() {
        // This is the latest dialog created, which can be null or already dismissed; dialogShows
        // checks for both.
        return ShadowDialog.getLatestDialog();
    }

    private static boolean dialogShows(String text) {
        Dialog d = dialog();
        return d != null && d.isShowing() && Screens.shows(d.getWindow().getDecorView(), text);
    }

    /** Types the password into the password dialog and presses OK, which must then be enabled. */
    private void enterPassword(String ssid, String password) throws InterruptedException {
        // The prompt's text is formatted with the network name, so this also checks which network
        // the password is for.
        assertTrue(run(30000, () -> dialogShows(app.getString(R.string.BLE_input_password_of_SSID_dialog_msg, ssid))));
        AlertDialog d = (AlertDialog) dialog();
        ((EditText) d.findViewById(R.id.edit_text_pass_ble)).setText(password);
        // OK must be enabled for the given password; a too-short one leaves it disabled, as the
        // first test shows.
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void setsUpThePrintersWifiAndFindsItThere() throws Exception {
        // The phone is on HomeNet, which the printer reaches, so the password dialog comes without
        // any network list.
        start("HomeNet", "Office=office-passphrase;HomeNet=home-passphrase");

        assertTrue(run(30000, () -> dialogShows(app.getString(R.string.BLE_input_password_of_SSID_dialog_msg, "HomeNet"))));
        AlertDialog d = (AlertDialog) dialog();
        EditText password = d.findViewById(R.id.edit_text_pass_ble);
        password.setText("short");
        // Five characters are not enough to enable OK.
        assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        enterPassword("HomeNet", "home-passphrase");

        assertTrue(run(60000, PrinterWlan::onNetwork));
        // Steps the main looper's clock 10 seconds past the app's wait before it looks for the
        // printer on the network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(run(60000, () -> dialogShows(app.getString(R.string.BLE_success_setup_printer_msg))));

        assertEquals("HomeNet", PrinterWlan.ssid());
        assertEquals("home-passphrase", PrinterWlan.passphrase());
        MyPrinter current = MyPrinter.getCurPrinter(app);
        assertEquals(StandInPrinter.id(), current.getPrinterId());
        assertEquals(StandInPrinter.address(), current.getIp());
    }

    @Test
    public void aWrongPasswordLeavesThePrinterOffTheNetwork() throws Exception {
        start("HomeNet", "HomeNet=home-passphrase");
        enterPassword("HomeNet", "not-the-passphrase");

        // The printer takes the wrong passphrase as given; only afterwards does it fail to join.
        assertTrue(run(60000, () -> "not-the-passphrase".equals(PrinterWlan.passphrase())));
        // the printer restarts its Wi-Fi with it; ten seconds later the app looks for it, and gives up 200 seconds on
        run(2000, () -> false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        run(3000, () -> false);
        // Steps past the 200 seconds after which the app gives up looking for the printer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(200));
        assertTrue(run(20000, () -> dialogShows(app.getString(R.string.BLE_fail_setup_printer_msg))));
        assertFalse(PrinterWlan.onNetwork());
        assertNull(MyPrinter.getCurPrinter(app).getPrinterId());
    }

    @Test
    public void aNetworkOutOfThePrintersReachOffersTheNetworksItSees() throws Exception {
        // Cafe is not among the printer's networks, so the app offers the ones it reaches.
        start("Cafe", "Office=office-passphrase;HomeNet=home-passphrase");

        assertTrue(run(30000, () -> dialogShows(app.getString(R.string.BLE_select_SSID_screen_msg))));
        ListView networks = ((AlertDialog) dialog()).getListView();
        assertEquals(3, networks.getAdapter().getCount());
        assertEquals("HomeNet", networks.getAdapter().getItem(0));
        assertEquals("Office", networks.getAdapter().getItem(1));
        // Two networks plus the manual-entry item last; HomeNet comes first although the printer
        // lists it second.
        assertEquals(app.getString(R.string.BLE_select_SSID_manual_button), networks.getAdapter().getItem(2));
        // Position 1 picks Office, so the password dialog must name Office.
        networks.performItemClick(networks.getAdapter().getView(1, null, networks), 1, 1);
        enterPassword("Office", "office-passphrase");
    }

    @Test
    public void aSecuredNetworkTypedInAsksForItsPassword() throws Exception {
        start("Cafe", "Office=office-passphrase;HomeNet=home-passphrase");
        // the phone sees HomeNet, secured with WPA2
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("HomeNet", "0a:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40, 2437)));

        assertTrue(run(30000, () -> dialogShows(app.getString(R.string.BLE_select_SSID_screen_msg))));
        ListView networks = ((AlertDialog) dialog()).getListView();
        // Position 2 is the manual-entry item.
        networks.performItemClick(networks.getAdapter().getView(2, null, networks), 2, 2);
        assertTrue(run(30000, () -> dialogShows(app.getString(R.string.BLE_input_SSID_by_manual_dialog_msg))));
        AlertDialog d = (AlertDialog) dialog();
        ((EditText) d.findViewById(R.id.edit_text_pass_ble)).setText("HomeNet");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        enterPassword("HomeNet", "home-passphrase");
        assertTrue(run(60000, () -> "home-passphrase".equals(PrinterWlan.passphrase())));
    }

    @Test
    public void aLateAnswerToAWriteThatTimedOutIsNotTakenForTheNextRead() {
        BleHost.install();
        BluetoothCore core = new BluetoothCore(RuntimeEnvironment.getApplication());
        BluetoothDevice printer = BleHost.adapter().getRemoteDevice(BleHost.printerAddress());
        // The connection is made straight on BluetoothCore with a scan device at RSSI -50, with no
        // screens involved.
        assertEquals(BluetoothCoreDefine.BL_SUCCESS,
                core.connect(new BluetoothScanDevice(printer, -50, null, null, BLEUuid.SERVICE_SNMP), state -> { }));

        // the printer answers the write after the phone gave up on it, while the phone reads its version
        BleHost.answerNextLate(2000);
        // answerNextLate makes the write's answer come about 2 seconds late, past this write's
        // timeout, so the write reports BL_ERR_TIMEOUT.
        assertEquals(BluetoothCoreDefine.BL_ERR_TIMEOUT, core.write(BLEUuid.CHAR_PASSWORD_STRING, new byte[]{0, 0x0F}, 1).getErrorCode());
        BluetoothIOData version = core.read(BLEUuid.CHAR_VERSION_STRING, null, 5);
        assertEquals(BluetoothCoreDefine.BL_SUCCESS, version.getErrorCode());
        // The read must return the version characteristic, not the late answer to the timed-out
        // password write.
        assertEquals(BLEUuid.CHAR_VERSION_STRING, version.getCharacteristic().getUuid().toString());
    }
}
