/*
 * Runs ActivityConnectSimpleAP the way WiFiDirectManager starts it for a result from a plain
 * caller activity. With a password, the activity files a Wi-Fi network request that
 * WifiHost.answerNetworkRequests grants or refuses by the password. Without one, the user is sent
 * to the Wi-Fi settings, and WifiHost.join before the settings result stands for joining there. In
 * both paths runUntil pumps the main looper until the activity finishes, then the result code and
 * extras are checked.
 */
package com.epson.mobilephone.common.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInPrinter;
import standin.WiFiDirectLibStandIn;

/** Joining a printer's Simple AP: with its password (NFC touch), or again through the Wi-Fi settings (reconnect). */
@RunWith(RobolectricTestRunner.class)
public class SimpleApConnectTest {

    @Before
    public void setUp() throws Exception {
        // Set before any search starts, for each test.
        System.setProperty("standin.printer.search.ms", "300");
        // Also resets the app's Wi-Fi helpers and puts the printer's access point in the scan
        // results.
        WifiHost.printerApInRange();
    }

    private ActivityConnectSimpleAP start(Activity caller) {
        // WiFiDirectManager only records the start on the caller's shadow, so the activity under
        // test is built here from that intent.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        ActivityConnectSimpleAP activity = Robolectric.buildActivity(ActivityConnectSimpleAP.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private ActivityConnectSimpleAP connectWithPassword(String password) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The trailing 1 is the request code for the caller's result.
        WiFiDirectManager.connectSimpleAP(caller, WiFiDirectLibStandIn.apSsid(), password, 1);
        ActivityConnectSimpleAP activity = start(caller);
        // By now the activity must have filed a Wi-Fi network request; answering it joins the
        // access point only for the matching password.
        assertTrue("a network request", WifiHost.answerNetworkRequests());
        // Finishing happens on the main looper after background work, hence the pumping rather
        // than a single idle.
        WifiHost.runUntil(activity::isFinishing);
        return activity;
    }

    @Test
    public void thePasswordJoinsTheAccessPoint() throws Exception {
        ActivityConnectSimpleAP activity = connectWithPassword(WiFiDirectLibStandIn.apPassword());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(WiFiDirectLibStandIn.apSsid(), WiFiDirectManager.getCurSSID(activity));
        assertTrue(WiFiDirectManager.isSimpleAP(activity));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        ActivityConnectSimpleAP activity = connectWithPassword("wrong-password");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The detail error the manager reports for a refused network request; no join happened in
        // this test, so there is no current SSID.
        assertEquals(2, WiFiDirectManager.getLastDetailError());
        assertNull(WiFiDirectManager.getCurSSID(activity));
    }

    @Test
    public void anAccessPointJoinedInTheSettingsReportsItsPrinter() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WiFiDirectManager.connect(caller, WiFiDirectLibStandIn.apSsid(), 1);
        ActivityConnectSimpleAP activity = start(caller);

        // Without a password the user joins the printer's network in the Wi-Fi settings.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("idd_wifi_simpleap");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's work, which starts the Wi-Fi settings for a result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.WIFI_SETTINGS", settings.intent.getAction());
        // The join has to happen before the settings result is delivered, because the activity
        // checks the current network when it gets the result.
        WifiHost.join(WiFiDirectLibStandIn.apSsid(), WifiHost.printerBssid());
        // The settings screen returns RESULT_CANCELED, so the activity must judge the connection
        // by the network itself, not by this code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        WifiHost.runUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the id and ip of the printer found on the joined access point.
        assertEquals(StandInPrinter.id(), shadowOf(activity).getResultIntent().getStringExtra("id"));
        assertEquals(StandInPrinter.address(), shadowOf(activity).getResultIntent().getStringExtra("ip"));
    }
}
