/*
 * Covers the Wi-Fi Direct side of the printer search. searchWiFiDirectPrinter reports each Simple
 * AP in range as a Bundle message to a Handler, followed by an empty Bundle that ends the search.
 * WiFiDirectPrinterListUtils merges its rows with printers found on the network by MAC address
 * through a ListController.
 */
package com.epson.mobilephone.common.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import standin.StandInPrinter;
import standin.WiFiDirectLibStandIn;

/** The printer search's Wi-Fi Direct part: printers near by on their Simple AP, one row a printer. */
@RunWith(RobolectricTestRunner.class)
public class WiFiDirectPrinterSearchTest {

    @Test
    public void thePrintersAccessPointIsReportedOnceThenTheSearchEnds() throws Exception {
        WifiHost.printerApInRange();
        List<Bundle> found = new ArrayList<>();
        // Each message's data Bundle is kept in order. Returning true from add marks the message
        // handled.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> found.add(msg.getData()));

        // A non-null return means the search started.
        assertNotNull(WiFiDirectManager.searchWiFiDirectPrinter(WifiHost.context(), handler, 8, 1));
        // Runs until the latest Bundle is empty, the search's end marker.
        WifiHost.runUntil(() -> !found.isEmpty() && found.get(found.size() - 1).isEmpty());

        // Exactly one printer row and then the end marker, so the single access point is not
        // reported twice.
        assertEquals(2, found.size());
        assertEquals("#S " + WiFiDirectLibStandIn.apSsid(), found.get(0).getString("ssid"));
        assertEquals(StandInPrinter.mac(), found.get(0).getString("addr_infra"));
        assertTrue(found.get(1).isEmpty());
    }

    @Test
    public void aPrinterFoundOnTheNetworkTakesTheRowOfItsAccessPoint() {
        Vector<Object> rows = new Vector<>();
        WiFiDirectPrinterListUtils.ListController controller = new WiFiDirectPrinterListUtils.ListController() {
            public void addPrinter(Object printer, int printerId) {
                rows.add(printer);
            }

            public void replacePrinter(int oldPrinterId, Object printer, int newPrinterId) {
                // The old id is used as an index into rows, so ids must match the insertion
                // positions, as addPrinter's appends give.
                rows.set(oldPrinterId, printer);
            }
        };
        WiFiDirectPrinterListUtils list = new WiFiDirectPrinterListUtils(WifiHost.context(), rows, controller, null);

        // Trace: "other" becomes row 0 and the access point entry becomes row 1. The type-1 entry
        // with the same MAC replaces row 1, and the later access point entry with that MAC is
        // dropped, which leaves two rows.
        list.addPrinter("other", 0, "192.0.2.9", "0000AABBCCDD");
        list.addPrinter("its access point", 0, "#S DIRECT-5E000001", StandInPrinter.mac());
        list.addPrinter("on the network", 1, "127.0.0.1", StandInPrinter.mac());
        list.addPrinter("its access point again", 0, "#S DIRECT-5E000001", StandInPrinter.mac());

        assertEquals(List.of("other", "on the network"), rows);
    }
}
