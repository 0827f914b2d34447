package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * The state of the device's Wi-Fi networks as the connectivity service reports it.
 */
public class WiFiNetworkManager {
    private final ConnectivityManager mConnectivityManager;

    private WiFiNetworkManager(Context context) {
        mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static WiFiNetworkManager getInsetance(Context context) {
        return new WiFiNetworkManager(context);
    }

    /**
     * Is the device on a Wi-Fi network whose internet access the system has validated
     * (so not on a printer's own access point)?
     */
    public boolean isWiFiValidated() {
        for (Network network : mConnectivityManager.getAllNetworks()) {
            NetworkCapabilities nc = mConnectivityManager.getNetworkCapabilities(network);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return true;
            }
        }
        return false;
    }
}
