package com.epson.mobilephone.common.wifidirect;

import android.net.wifi.WifiManager;

/**
 * Asks for a Wi-Fi scan; the results arrive with WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.
 */
public class WiFiScanner {
    private static final String TAG = "WiFiScanner";

    public void startScan(WifiManager wifiManager) {
        // A refused request (the system throttles scans) leaves the last results in place.
        if (!wifiManager.startScan()) {
            EPLog.w(TAG, "startScan() refused");
        }
    }
}
