/*
 * Lets tests outside this package drive WifiHost. Each static method forwards to the WifiHost
 * method of the same name and passes its result and exceptions through unchanged.
 */
package com.epson.mobilephone.common.wifidirect;

import java.util.function.BooleanSupplier;

/** WifiHost for the tests of other packages. */
public final class WifiHostAccess {
    /**
     * The private constructor leaves the class with only its static forwarders.
     */
    private WifiHostAccess() {
    }

    public static void printerApInRange() throws ReflectiveOperationException {
        WifiHost.printerApInRange();
    }

    public static void noAccessPointInRange() {
        WifiHost.noAccessPointInRange();
    }

    /** The phone on this Wi-Fi network. */
    public static void join(String ssid, String bssid) {
        WifiHost.join(ssid, bssid);
    }

    public static boolean answerNetworkRequests() throws ReflectiveOperationException {
        return WifiHost.answerNetworkRequests();
    }

    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        WifiHost.runUntil(done);
    }
}
