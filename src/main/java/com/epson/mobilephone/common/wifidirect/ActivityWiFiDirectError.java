/*
 * Error screen that shows the SSID of the current WiFi network, looked up from the current network
 * id and put into the str_cur_wifi_state text; it has no back arrow, so back acts like the cancel
 * item.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import epson.print.R;

public class ActivityWiFiDirectError extends ActivityWiFiDirectBase {
    private static final String TAG = "ActivityWiFiDirectError";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EPLog.d(TAG, "onCreate");

        ViewGroup parent = (ViewGroup)getLayoutInflater().inflate(R.layout.wifidirect_error, null);
        setContentView(parent);

        setupCommonHeaderControl(false, true);

        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        TextView viewCurWiFiState = (TextView)parent.findViewById(R.id.textView1);
        viewCurWiFiState.setText(getResources().getString(R.string.str_cur_wifi_state, WiFiUtils.getSSID(wifiManager, WiFiUtils.getCurNetworkId(wifiManager))));
    }
}
