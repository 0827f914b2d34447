/*
 * Makes sure WiFi is on and settled before returning a result to the activity that started this
 * one; it sets a layout only when the progress extra is true. onCreate either opens the OS WiFi
 * settings (settings extra true) or asks the user to turn WiFi on. Then onActivityResult or the
 * dialog's OK button registers NetworkStateChangeReciever and starts a scan or turns WiFi on. The
 * receiver finishes with RESULT_OK on a connection, an idle supplicant, too many scans or the
 * timeout kept by ScanningObserver. The receiver and the observer share mWifiManager and scancount
 * with the activity, and onDestroy tears both down.
 */
package com.epson.iprint.wifidirect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;

public class ActivityControlWiFi extends Activity {
    public static final String TAG = "ActivityControlWiFi";
    public static final String SHOWPROGRESS = "com.epson.iprint.wifidirect.progress";
    public static final String SHOWWIFISETTINGS = "com.epson.iprint.wifidirect.wifisettings";

    final int IDD_NO_WIFI = 0;
    /**
     * Limit on scan attempts: scancount counts SCANNING supplicant states, so the sixth one (6 >
     * 5) finishes with RESULT_OK instead of restarting the timer.
     */
    final int MAX_RETRY_SCANNING = 5;
    final int ID_SHOWWIFISETTINGS = 0;

    /**
     * Length of ScanningObserver's wait; its loop sleeps in 100 ms steps, so this is 100 steps
     * before onPostExecute finishes the activity.
     */
    public static final int SCANNING_TIMEOUT = 10000; // [ms]

    WifiManager mWifiManager = null;
    ScanningObserver scannigObserver = new ScanningObserver();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EPLog.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        
        mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null) {
            showProgress = extras.getBoolean(SHOWPROGRESS, false);
            showWifiSettings = extras.getBoolean(SHOWWIFISETTINGS, false);
        }

        if(showProgress) {
            setContentView(R.layout.progress);
        }

        // With the settings flag the OS screen is shown whatever the current WiFi state, and the
        // outcome is decided in onActivityResult.
        if(showWifiSettings) {
            WiFiUtils.showOsWifiSettings(this, ID_SHOWWIFISETTINGS);
        }
        else {
            if(! mWifiManager.isWifiEnabled()) {
                // WiFi is disabled.  Ask user to enable
                showDialog(IDD_NO_WIFI);
            }
            else {
                // already WiFi Enabled
                EPLog.d(TAG, "Already WiFi Enabled");
                // There is nothing to wait for, so the activity returns RESULT_OK at once without
                // registering the receiver.
                onOK();
            }
        }

    }

    @Override
    protected void onResume() {
        EPLog.d(TAG, "onResume()");
        super.onResume();

        NfcDispatchUtils.enableForegroundDispatch(this, null, null);

    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcDispatchUtils.disableForegroundDispatch(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        EPLog.d(TAG, "onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored and the current WiFi state decides instead; ENABLING also counts,
        // since the receiver registered here will see the later changes, and any other state
        // cancels.
        switch(requestCode) {
        case ID_SHOWWIFISETTINGS:
            switch(mWifiManager.getWifiState()) {
            case WifiManager.WIFI_STATE_ENABLING:
            case WifiManager.WIFI_STATE_ENABLED:
                registerReciever();
                mWifiManager.startScan();
                break;
            default:
                onCancel();
                break;
            }
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        EPLog.d(TAG, "onDestroy()");
        super.onDestroy();
        // The receiver exists only if one of the two enabling paths ran; a single
        // unregisterReceiver call drops all three filters registered for it.
        if(networkStateChangeReciever != null) {
            unregisterReceiver(networkStateChangeReciever);
            networkStateChangeReciever = null;
        }
        // Cancelling the timer keeps its onPostExecute from calling onOK on a destroyed activity,
        // because AsyncTask does not run onPostExecute for a cancelled task.
        scannigObserver.interrunpt();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        switch(id) {
        case IDD_NO_WIFI:
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                        int whichButton) {
                    // Registered before enabling, so the WiFi state and supplicant broadcasts that
                    // follow setWifiEnabled are received.
                    registerReciever();
                    mWifiManager.setWifiEnabled(true);
                }
            })
            .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                        int whichButton) {
                    onCancel();
                }
            })
            .setMessage(getString(R.string.str_no_wifi))
            .setCancelable(false);
            dialog = dialogBuilder.create();
            break;
        }
        return dialog;
    }

    boolean showWifiSettings = false;
    boolean showProgress = false;

    int scancount = 0;

    void onOK() {
        EPLog.d(TAG, "finish():RESULT_OK");
        setResult(RESULT_OK);
        finish();
    }

    void onCancel() {
        EPLog.d(TAG, "finish():RESULT_CANCELED");
        setResult(RESULT_CANCELED);
        finish();
    }

    void registerReciever() {
        EPLog.d(TAG, "registerReciever()");
        networkStateChangeReciever = new NetworkStateChangeReciever();
        registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
    }

    NetworkStateChangeReciever networkStateChangeReciever = null;
    class NetworkStateChangeReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN);
                EPLog.d(TAG, String.format("WiFi State Change : wifiState = %d", wifiState));
            }
            else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                EPLog.d(TAG,  "Network State Changed:" + networkInfo.toString());

                // Network broadcasts that arrive while WiFi is off cannot finish the activity.
                if(mWifiManager.isWifiEnabled()) { 
                    switch(networkInfo.getState()) {
                    case CONNECTED:
                        scannigObserver.interrunpt();
                        onOK();
                        break;

                    case CONNECTING:
                        scannigObserver.interrunpt();
                        break;

                    default:
                        break;
                    }
                }
            }
            else if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                EPLog.d(TAG,  "Supplicant State Changed: State = " + state.toString());
                switch(state) {
                case ASSOCIATING:
                    scannigObserver.interrunpt();
                    break;
                case SCANNING:
                    // Example: the first five SCANNING states give scancount 1 to 5 and each
                    // restarts the 10-second timer; the sixth gives 6 > 5 and finishes with
                    // RESULT_OK.
                    scancount++;
                    if(scancount > MAX_RETRY_SCANNING) {
                        onOK();
                    }
                    else {
                        scannigObserver.start();
                    }
                    break;
                case INACTIVE:
                case DORMANT:
                    onOK();
                    break;
                default:
                    break;
                }
            }
        }
    };

    class ScanningObserver {
        AsyncTask<Void, Void, Void> observerTask = null;
        
        void start() {
            interrunpt();
            EPLog.d(TAG, "Start ScanningObserver");
            observerTask = new AsyncTask<Void, Void, Void> () {
                @Override
                protected Void doInBackground(Void... params) {
                    // count holds elapsed milliseconds; cancel(false) does not interrupt the
                    // thread, so isCancelled is polled after each sleep, giving up to 100 ms lag
                    // before the loop stops.
                    int count=0;
                    while(count < SCANNING_TIMEOUT) {
                        try {
                            Thread.sleep(100);

                            count+=100;
                            if(isCancelled()) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    EPLog.i(TAG, "Timeout ScanningObserver");
                    onOK();
                }
            };
            observerTask.execute();
        }
        
        /**
         * Only a RUNNING, not yet cancelled task is cancelled; a null, finished or already
         * cancelled task is left alone, so repeated calls do nothing further.
         */
        void interrunpt() {
            if(observerTask != null  && observerTask.getStatus() == AsyncTask.Status.RUNNING) {
                if(!observerTask.isCancelled()) {
                    EPLog.d(TAG, "Stop ScanningObserver");
                    observerTask.cancel(false);
                }
            }

        }
    }

}
