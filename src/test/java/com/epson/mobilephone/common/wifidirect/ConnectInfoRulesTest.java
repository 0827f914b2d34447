/*
 * Exercises WiFiDirectManager's saved connection info per device type, and the checks built on it
 * against the phone's current Wi-Fi from WifiHost. Saving, reading and resetting show the fallback
 * between the printer and other types. isNeedConnect, isSimpleAP and getCurConnectInfo are checked
 * before and after WifiHost.join puts the phone on the saved access point.
 */
package com.epson.mobilephone.common.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WiFiDirectLibStandIn;

/** The saved Wi-Fi Direct connection of each device type, which the print, scan and copy jobs reconnect to. */
@RunWith(RobolectricTestRunner.class)
public class ConnectInfoRulesTest {
    /**
     * JUnit makes a new instance for each test, so this is the application of the test being run.
     */
    private final Context context = WifiHost.context();

    @org.junit.Before
    public void setUp() throws Exception {
        // Drops the app's cached Wi-Fi helpers so they bind to this test's application.
        WifiHost.reset();
    }

    @Test
    public void printerAndOtherStandInForEachOtherButScannerDoesNot() {
        // A bare SSID saved for the other type comes back with "#S " in front.
        WiFiDirectManager.setConnectInfo(context, "DIRECT-AA", WiFiDirectManager.DEVICE_TYPE_OTHER, "P");

        // A printer lookup with nothing saved for printers returns the other type's entry, while a
        // scanner lookup gets null.
        assertEquals("#S DIRECT-AA", WiFiDirectManager.getConnectInfo(context, WiFiDirectManager.DEVICE_TYPE_OTHER));
        assertEquals("#S DIRECT-AA", WiFiDirectManager.getConnectInfo(context, WiFiDirectManager.DEVICE_TYPE_PRINTER));
        assertNull(WiFiDirectManager.getConnectInfo(context, WiFiDirectManager.DEVICE_TYPE_SCANNER));

        // A value that already starts with "#P " is returned exactly as saved, with no second
        // prefix.
        WiFiDirectManager.setConnectInfo(context, "#P DIRECT-BB", WiFiDirectManager.DEVICE_TYPE_PRINTER, "P");
        assertEquals("#P DIRECT-BB", WiFiDirectManager.getConnectInfo(context, WiFiDirectManager.DEVICE_TYPE_PRINTER));
        // Resetting the printer entry brings back the fallback to the other type's entry rather
        // than null.
        WiFiDirectManager.resetConnectInfo(context, WiFiDirectManager.DEVICE_TYPE_PRINTER);
        assertEquals("#S DIRECT-AA", WiFiDirectManager.getConnectInfo(context, WiFiDirectManager.DEVICE_TYPE_PRINTER));
    }

    @Test
    public void aConnectionIsNeededOnlyAwayFromTheSavedAccessPoint() throws Exception {
        // With nothing saved there is nothing to reconnect to, so the answer is false.
        assertFalse(WiFiDirectManager.isNeedConnect(context, WiFiDirectManager.DEVICE_TYPE_PRINTER));

        WiFiDirectManager.setConnectInfo(context, WiFiDirectLibStandIn.apSsid(), WiFiDirectManager.DEVICE_TYPE_PRINTER, "P");
        // Saved but not joined: a connection is needed, and the current network is not a Simple
        // AP.
        assertTrue(WiFiDirectManager.isNeedConnect(context, WiFiDirectManager.DEVICE_TYPE_PRINTER));
        assertFalse(WiFiDirectManager.isSimpleAP(context));

        WifiHost.join(WiFiDirectLibStandIn.apSsid(), WifiHost.printerBssid());
        assertFalse(WiFiDirectManager.isNeedConnect(context, WiFiDirectManager.DEVICE_TYPE_PRINTER));
        assertTrue(WiFiDirectManager.isSimpleAP(context));
        // The printer's MAC, taken from its printer id, maps to the joined access point; an
        // unknown MAC gets null.
        assertEquals("#S " + WiFiDirectLibStandIn.apSsid(),
                WiFiDirectManager.getCurConnectInfo(context, MacAddrUtils.getMacAddressFromPrinterId(standin.StandInPrinter.id())));
        assertNull(WiFiDirectManager.getCurConnectInfo(context, "0000AABBCCDD"));
    }
}
