/*
 * Simulates touching a printer's NFC tag. ActivityNfcPrinter is started from a parsed NDEF intent,
 * and its Simple AP connection request is run by building ActivityConnectSimpleAP by hand and
 * feeding that activity's result back. setUp starts PrinterServer, sets standin.printer.search.ms
 * to 300, grants fine location with location enabled, and puts the printer's access point in range
 * through WifiHostAccess. touchTag builds the three-record tag, and startNfcPrinter parses it with
 * NfcTagUtils.parseNECTag and opens the activity with changeMode 1. The tests cover a successful
 * connection, a missing access point that shows the error and stores nothing, and an EPS_V1 tag
 * that needs two connection rounds.
 */
package epson.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.epson.mobilephone.common.wifidirect.ActivityConnectSimpleAP;
import com.epson.mobilephone.common.wifidirect.NfcTagUtils;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.common.wifidirect.WifiHostAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PrinterServer;
import standin.StandInPrinter;
import standin.WiFiDirectLibStandIn;

/** J16: touching the printer's NFC tag on the print preview makes it the current printer over its Simple AP. */
@RunWith(RobolectricTestRunner.class)
public class NfcTouchJobTest {

    @Before
    public void setUp() throws Exception {
        System.setProperty("standin.printer.search.ms", "300");
        PrinterServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location must also be switched on; the permission alone leaves the location service off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        WifiHostAccess.printerApInRange();
    }

    /** The tag as the printer carries it: its MAC address and this app's record. */
    private static Intent touchTag(String mac) {
        return touchTag(mac, "EPS_V2");
    }

    private static Intent touchTag(String mac, String version) {
        // Each MIME record has type text/plain and is told apart by its id, "EPSON" with the
        // version as payload and "MAC_ADDRESS" with the MAC, followed by an Android application
        // record for epson.print.
        NdefMessage message = new NdefMessage(new NdefRecord[]{
                new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), "EPSON".getBytes(), version.getBytes()),
                new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), "MAC_ADDRESS".getBytes(), mac.getBytes()),
                NdefRecord.createApplicationRecord("epson.print")});
        // Wrapped the way a discovered tag is delivered: ACTION_NDEF_DISCOVERED with an array of
        // messages under EXTRA_NDEF_MESSAGES.
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
    }

    /** ActivityDocsPrintPreview.onNewIntent: the tag's printer, in printer-only mode. */
    private static ActivityNfcPrinter startNfcPrinter(Intent tag) {
        NfcTagUtils.EpsonNfcConnectInfo connectInfo = NfcTagUtils.parseNECTag(RuntimeEnvironment.getApplication(), tag);
        // A null result would mean the tag was not accepted as a printer tag.
        assertNotNull(connectInfo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityNfcPrinter.class)
                .putExtra("connectInfo", connectInfo).putExtra("changeMode", 1);
        return Robolectric.buildActivity(ActivityNfcPrinter.class, intent).setup().get();
    }

    /** Runs the Simple AP connection the NFC screen asked for; the phone's Wi-Fi answers it. */
    private static void connectSimpleAp(ActivityNfcPrinter nfc) throws Exception {
        // peek leaves the request in place, and the get on the next line consumes it.
        WifiHostAccess.runUntil(() -> shadowOf(nfc).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(nfc).getNextStartedActivityForResult();
        // Robolectric does not launch started activities, so the requested screen is built from
        // the request's own intent.
        ActivityConnectSimpleAP connect = Robolectric.buildActivity(ActivityConnectSimpleAP.class, request.intent).setup().get();
        // Idling lets the connection screen's start-up work run before the network requests are
        // answered.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(WifiHostAccess.answerNetworkRequests());
        WifiHostAccess.runUntil(connect::isFinishing);
        // The connection screen's result code and data go back to the NFC screen as the answer to
        // that same request.
        shadowOf(nfc).receiveResult(request.intent, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
    }

    @Test
    public void theTaggedPrinterBecomesCurrentOverItsSimpleAp() throws Exception {
        ActivityNfcPrinter nfc = startNfcPrinter(touchTag(StandInPrinter.mac()));
        connectSimpleAp(nfc);
        WifiHostAccess.runUntil(nfc::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(nfc).getResultCode());
        assertEquals(StandInPrinter.id(), MyPrinter.getCurPrinter(nfc).getPrinterId());
        // The stored printer connect info is "#S " followed by the access point's SSID.
        assertEquals("#S " + WiFiDirectLibStandIn.apSsid(), WiFiDirectManager.getConnectInfo(nfc, "printer"));
    }

    @Test
    public void withoutThePrintersAccessPointInRangeTheConnectionErrorIsShown() throws Exception {
        // Set before the NFC screen starts, so the connection attempt finds no access point.
        WifiHostAccess.noAccessPointInRange();
        ActivityNfcPrinter nfc = startNfcPrinter(touchTag(StandInPrinter.mac()));
        connectSimpleAp(nfc);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(nfc.getString(R.string.nfc_connect_erorr_wifi), shadowOf(dialog).getMessage().toString());
        // After the failure neither the printer's connect info nor a current SSID is saved.
        assertNull(WiFiDirectManager.getConnectInfo(nfc, "printer"));
        assertNull(WiFiDirectManager.getCurSSID(nfc));
    }

    @Test
    public void aFirstGenerationTagRetriesWithThePrintersInitialPassword() throws Exception {
        Intent tag = touchTag(StandInPrinter.mac(), "EPS_V1");
        // The printer's access point still has its initial password.
        System.setProperty("standin.printer.ap.password",
                NfcTagUtils.parseNECTag(RuntimeEnvironment.getApplication(), tag).initialpassword);
        try {
            ActivityNfcPrinter nfc = startNfcPrinter(tag);
            connectSimpleAp(nfc);
            // The first round with the tag's own details fails, leaving no current SSID; the NFC
            // screen then asks again, and the second connectSimpleAp answers that request.
            assertNull(WiFiDirectManager.getCurSSID(nfc));
            connectSimpleAp(nfc);
            WifiHostAccess.runUntil(nfc::isFinishing);

            assertEquals(Activity.RESULT_OK, shadowOf(nfc).getResultCode());
            assertEquals(StandInPrinter.id(), MyPrinter.getCurPrinter(nfc).getPrinterId());
        } finally {
            // Cleared in finally, so a failure here does not leave the password override set for
            // later tests.
            System.clearProperty("standin.printer.ap.password");
        }
    }
}
