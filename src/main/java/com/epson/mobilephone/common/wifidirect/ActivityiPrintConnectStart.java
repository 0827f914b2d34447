/*
 * Starts printer setup by waiting for the printer's temporary AP to show up in Wi-Fi scans, then
 * opening ActivityiPrintConnect. onCreate fetches the temporary AP's SSID from the library and,
 * once location access is granted, StartScan checks that no network is joined and begins scanning;
 * an already joined network sends the user to ActivityWiFiDirectError instead. The scan receiver
 * lives from onResume to onPause, and each result batch after the first is searched for the SSID,
 * rescanning until it appears.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import epson.print.R;
import epson.print.Util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityiPrintConnectStart extends ActivityWiFiDirectBase {

    public static final String TAG = "ActivityiPrintConnectStart";

    /**
     * Request code for the location permission flow, answered in onActivityResult.
     */
    private final static int ID_ENABLED_LOCATION_SETTINGS = 1;

    WifiManager mWifiManager = null;

    Button btnNext;
    escprLib mEscprLib = new escprLib();
    escprLib.ConnectStrings settingsTempAp = new escprLib.ConnectStrings();
    NetworkStateChangeReciever networkStateChangeReciever = null;
    /**
     * Makes onScanResultAvailable skip the first batch after each StartScan and match only later
     * ones.
     */
    boolean bFirstScanResultAvailable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        LayoutInflater inflater = getLayoutInflater();
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.iprintconnect_start, null);
        setContentView(layout);

        super.setupCommonHeaderControl(true, true);

        ViewUtils.setWindowInsets(this);

        btnNext = layout.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityiPrintConnectStart.this, ActivityiPrintConnect.class);
                // The result for request code 10 falls to the default case in onActivityResult.
                ActivityiPrintConnectStart.this.startActivityForResult(intent, 10);
            }
        });
        mEscprLib.epsWrapperGetSetupConnectStrings(settingsTempAp);


        // Scanning waits for location access; when it is requested, onActivityResult starts
        // scanning on RESULT_OK.
        if (!ActivityRequestLocationPermission.canAccessWiFiInfo(this, ID_ENABLED_LOCATION_SETTINGS)) {
            ActivityRequestLocationPermission.requestLocationPermissionForce(this, ID_ENABLED_LOCATION_SETTINGS);
        }
        else {
            StartScan();
        }
    }

    void StartScan() {
        WiFiUtils wiFiUtils = WiFiUtils.getInstance(this);

        String strSSID = wiFiUtils.getCurSSID();
        // A non-null current SSID means a network is already joined, so the error screen replaces
        // this one.
        if (strSSID != null) {
            Intent intent = new Intent(ActivityiPrintConnectStart.this, ActivityWiFiDirectError.class);
            ActivityiPrintConnectStart.this.startActivityForResult(intent, 10);
            finish();
            return;
        }
        bFirstScanResultAvailable = true;
        mWifiManager.startScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver on each resume; onPause unregisters it, so scan results are matched
        // only while the screen is visible.
        networkStateChangeReciever = new NetworkStateChangeReciever();
        registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkStateChangeReciever != null) {
            unregisterReceiver(networkStateChangeReciever);
            networkStateChangeReciever = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ID_ENABLED_LOCATION_SETTINGS:
                if (resultCode == RESULT_OK) {
                    StartScan();
                }
                else {
                    // Refused location access backs out of the screen.
                    getOnBackPressedDispatcher().onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    class NetworkStateChangeReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                EPLog.d(TAG,"Scan Results Available");
                onScanResultAvailable();
            }
        }
    }

    void onScanResultAvailable() {

        // The first batch is ignored, but a rescan is still started below.
        if (bFirstScanResultAvailable) {
            EPLog.w(TAG, "First onScanResultAvailable, ignore this");
            bFirstScanResultAvailable = false;
        }
        else {

            //テンポAP検索
            List<ScanResult> scanResultList = new ArrayList<>();

            try {
                scanResultList = mWifiManager.getScanResults();
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            if (scanResultList.size() != 0) {
                for (ScanResult scanResult : scanResultList) {
                    String strSSID = WiFiUtils.removeQuotationsInSSID(scanResult.SSID);
                    // Finding the temporary AP takes the same path as tapping Next and returns
                    // without rescanning.
                    if (settingsTempAp.ssid.equals(strSSID)) {

                        // 見つけた
                        EPLog.d(TAG, "Found TempAP");
                        btnNext.performClick();
                        return;
                    }
                }
            }
        }

        // Reached when the batch was ignored or held no match: scan again, which produces the next
        // batch.
        WiFiScanner wiFiScanner = new WiFiScanner();
        wiFiScanner.startScan(mWifiManager);
    }
}
