/*
 * Serves as the entry screen for the setup. When WiFiUtils.getCurNetworkId returns something other
 * than -1, it opens ActivityWiFiDirectError and closes. Otherwise it secures location permission
 * and location settings when WiFiUtils says they are needed, then scans repeatedly until the
 * temporary access point appears. Finding that access point or pressing Next opens
 * ActivityiPrintConnect. The scan receiver exists only between onResume and onPause, so results
 * delivered while paused are dropped.
 */
package com.epson.iprint.wifidirect;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import epson.print.ActivityRequestPermission;
import epson.print.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityiPrintConnectStart extends ActivityWiFiDirectBase implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public static final String TAG = "ActivityiPrintConnectStart";
	WifiManager mWifiManager = null;

    /**
     * Request codes: RESULT_RUNTIMEPERMMISSION goes to
     * ActivityRequestPermission.requestPermission, and RESULT_LOCATIONSETTINGS goes to the Play
     * services resolution dialog; both answers return through onActivityResult.
     */
    private static final int RESULT_RUNTIMEPERMMISSION = 1;
    private static final int RESULT_LOCATIONSETTINGS = 2;

	escprLib mEscprLib = new escprLib();
	escprLib.ConnectStrings settingsTempAp = new escprLib.ConnectStrings();
	
	Button btnNext;
	
	NetworkStateChangeReciever networkStateChangeReciever = null;
	
	/**
	 * After each StartScan, the first batch of results is skipped and a new scan started; only
	 * later batches are searched for the temporary SSID.
	 */
	boolean bFirstScanResultAvailable = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

        if(WiFiUtils.getCurNetworkId(mWifiManager) != -1){
            Intent intent = new Intent(this, ActivityWiFiDirectError.class);
            startActivityForResult(intent, 10);
            finish();
        }else {
            ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.iprintconnect_start, null);
            setContentView(layout);
            setupCommonHeaderControl(true, true);

            btnNext = (Button) layout.findViewById(R.id.btn_next);
            btnNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The automatic path in onScanResultAvailable also lands here through
                    // performClick. Request code 10 has no branch in onActivityResult.
                    Intent intent = new Intent(ActivityiPrintConnectStart.this, ActivityiPrintConnect.class);
                    startActivityForResult(intent, 10);
                }
            });
            // Fills settingsTempAp.ssid, which onScanResultAvailable compares against every scan
            // result.
            mEscprLib.epsWrapperGetSetupConnectStrings(settingsTempAp);

            // Scanning starts only at the end of this chain: permission, then location settings,
            // then StartScan. When location permission is not needed, it starts at once.
            if (WiFiUtils.isNeedLocationPermission(this)) {
                if (!ActivityRequestPermission.checkPermission(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})) {
                    ActivityRequestPermission.requestPermission(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, RESULT_RUNTIMEPERMMISSION);
                }
                else{
                    checkLocationPreference();
                }
            }
            else{
                StartScan();
            }
        }
	}


    /**
     * Asks Play services whether balanced-power location is usable. SUCCESS starts the scan, and
     * RESOLUTION_REQUIRED shows the system dialog whose answer arrives as RESULT_LOCATIONSETTINGS.
     * Any other status code, or a failed dialog launch, leaves the screen without a scan.
     */
    private void checkLocationPreference(){
        GoogleApiClient googleApiClient =
                new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
        try {
            // connect is asynchronous and the connection callbacks are empty, so the settings
            // check is queued right after it without waiting.
            googleApiClient.connect();
            LocationRequest locationRequest = new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .setAlwaysShow(true)
                    .addLocationRequest(locationRequest);
            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(
                    googleApiClient,
                    builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            StartScan();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                status.startResolutionForResult(ActivityiPrintConnectStart.this, RESULT_LOCATIONSETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;
                    }
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resets the skip flag each time, so every call discards its own first batch of results.
     */
    void StartScan() {
        bFirstScanResultAvailable = true;
        mWifiManager.startScan();
    }

        @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is registered on every resume and unregistered in onPause, so the pair
        // never stacks.
        networkStateChangeReciever = new NetworkStateChangeReciever();
		registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


	@Override
	protected void onPause() {
		super.onPause();
		  if(networkStateChangeReciever != null){
		    	unregisterReceiver(networkStateChangeReciever);
		    	networkStateChangeReciever = null;
		    }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case RESULT_RUNTIMEPERMMISSION: {
                // Any answer other than RESULT_OK backs out of the screen instead of scanning.
                switch (resultCode) {
                    case RESULT_OK: {
                        checkLocationPreference();
                    }
                    break;
                    default: {
                        onBackPressed();
                    }
                    break;
                }
            }
            break;
            case RESULT_LOCATIONSETTINGS: {
                switch (resultCode) {
                    case RESULT_OK: {
                        StartScan();
                    }
                    break;
                    default:{
                        onBackPressed();
                    }
                    break;
                }
            }
            break;
        }
    }

    /**
     * These three callbacks do nothing; the settings check reports through its own ResultCallback.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    void onScanResultAvailable(){
        if(bFirstScanResultAvailable){
            EPLog.w(TAG, "First onScanResultAvailable, ignore this");
            bFirstScanResultAvailable = false;
            mWifiManager.startScan();
        }else {
            // A SecurityException from getScanResults leaves this empty list, which only triggers
            // another scan.
            List<ScanResult> result_list = new ArrayList<ScanResult>();
            try {
                result_list = mWifiManager.getScanResults();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if (result_list.size() != 0) {
                for (ScanResult result : result_list) {
                    String ssid = WiFiUtils.removeQuotationsInSSID(result.SSID);
                    if (settingsTempAp.ssid.equals(ssid)) {
                        EPLog.d(TAG, "Found TempAP");
                        // Runs the Next button's listener, so finding the access point opens
                        // ActivityiPrintConnect exactly as a tap would. Returning here stops the
                        // rescan loop.
                        btnNext.performClick();
                        return;
                    }
                }
                // Rescans after every batch without a match, so the search continues as long as
                // the receiver stays registered.
                mWifiManager.startScan();
            } else {
                mWifiManager.startScan();
            }
        }
    }

    class NetworkStateChangeReciever extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
				EPLog.d(TAG,"Scan Results Available");
                onScanResultAvailable();
			}
		}
    }
}
