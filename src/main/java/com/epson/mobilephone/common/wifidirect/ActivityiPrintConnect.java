/*
 * Guides the phone onto a printer's Wi-Fi network in two hops, tracked by status. onResume moves
 * IDLE to CONNECTING_TEMPAP and hands the temporary AP's SSID and password, filled by the library
 * in onCreate, to ActivityConnectSimpleAP. When onActivityResult confirms that AP was joined, a
 * background task asks the printer for the real AP's connect strings, starts Wi-Fi Direct and
 * waits until a scan sees that SSID. A second ActivityConnectSimpleAP run joins the real AP, and
 * the status it leaves picks the success, other-network or error screen on the next onResume.
 * onPause drops the temporary AP entry and, unless finishing with a result, the real AP entry.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import epson.common.RxAsynctask;
import epson.print.R;
import epson.print.Util.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActivityiPrintConnect extends ActivityWiFiDirectBase {

    private static final String TAG = "ActivityiPrintConnect";
    /**
     * Count of bytes parsed from the colon-separated MAC address in getEngineId.
     */
    private static final int MACADRESS_SIZE = 6;
    /**
     * Number of random bytes placed before the MAC bytes in the engine id.
     */
    private static final int RUNDOM_SIZE = 4;

    /**
     * Attempts at fetching connect strings; each failure is followed by a WAIT_RETRY-second sleep,
     * so five failures spend 10 s sleeping before giving up.
     */
    private static final int MAX_RETRY = 5;
    private static final int WAIT_RETRY = 2;

    /**
     * Seconds passed to ActivityConnectSimpleAP as its timeout for joining each AP.
     */
    private static final int TIMEOUT_CONNECTING_TESTAP = 60;
    private static final int TIMEOUT_CONNECTING_REALAP = 60;
    /**
     * Seconds the background task waits for a scan to see the real AP; 120 becomes a 120000 ms
     * wait().
     */
    private static final int WAIT_CONNECTREALAP = 120;


    /**
     * Progress of the two-hop connection; onResume reads it to pick what to start or show, and
     * onPause reads it to cancel a running fetch.
     */
    enum Status {
        IDLE,
        CONNECTING_TEMPAP,
        GETTING_GONNECTSTRINGS,
        CONNECTING_REALAP,
        CONNECTED,
        CONNECTED_OTHERAP,
        CONNECT_ERROR,
    }

    public final static String FINISH_EAYSETUP = "easysetup";

    /**
     * Request codes that tell the two ActivityConnectSimpleAP launches apart in onActivityResult.
     */
    private final int CONNECT_TESTAP = 1;
    private final int CONNECT_REALAP = 2;

    /**
     * Static, so built once per process by getEngineId and reused by later instances; sent with
     * each connect-strings request.
     */
    private static byte[] engineId = null;
    private Status status = Status.IDLE;

    WifiManager mWifiManager = null;
    WiFiUtils wiFiUtils = null;
    escprLib mEscprLib = new escprLib();
    /**
     * Temporary AP credentials come from the library in onCreate; the real AP's are filled by
     * epsWrapperGetConnectStrings in the background task.
     */
    escprLib.ConnectStrings settingsTempAp = new escprLib.ConnectStrings();
    escprLib.ConnectStrings settingsRealAp = new escprLib.ConnectStrings();

    /**
     * Non-null only after the real AP was joined; onFinishPressed returns it with RESULT_OK.
     */
    Intent intentResult = null;
    /**
     * Set when finishing with a result so onPause keeps the real AP entry; reset on each onResume.
     */
    boolean isKeepSimpleAPConnection = false;
    String lastErrorStrings = "";
    RxAsynctask<Void, Void, Boolean> taskGetConnectStrings = null;
    /**
     * Monitor the background task waits on until onScanResultAvailable sees the real AP's SSID.
     */
    Object waitRealAp = new Object();

    ViewGroup toolbar;
    Button btnFinish;
    TextView textView1;
    TextView textView2;
    TextView textView3;
    ProgressBar progress;

    NetworkStateChangeReciever networkStateChangeReciever = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wiFiUtils = WiFiUtils.getInstance(this);
        // getEngineId reads mWifiManager, so it must run after the assignment above.
        if (engineId == null) {
            engineId = getEngineId();
        }
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.iprintconnect, null);
        setContentView(layout);

        super.setupCommonHeaderControl(false, false);

        ViewUtils.setWindowInsets(this);

        toolbar = layout.findViewById(R.id.toolbar);
        btnFinish = layout.findViewById(R.id.btn_finish);
        textView1 = layout.findViewById(R.id.textView1);
        textView2 = layout.findViewById(R.id.textView2);
        textView3 = layout.findViewById(R.id.textView3);

        progress = layout.findViewById(R.id.progressBarGetConnectStrings);

        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinishPressed();
            }
        });
        // Fills settingsTempAp before onResume passes its SSID and password to startConnectTempAp.
        mEscprLib.epsWrapperGetSetupConnectStrings(settingsTempAp);

    }

    /**
     * A finish with a stored result hands it back and keeps the real AP connection; otherwise the
     * caller gets RESULT_CANCELED.
     */
    public void onFinishPressed() {
        if (intentResult != null) {
            setResult(RESULT_OK, intentResult);
            isKeepSimpleAPConnection = true;
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onCancelPressed() {
        super.onCancelPressed();
        disconnectRealAp();
    }

    /**
     * Marks the flow as failed and removes the saved real AP entry, looked up by its SSID.
     */
    void disconnectRealAp() {

        status = Status.CONNECT_ERROR;

        // Remove SimpleAP of Real AP from WifiConfiguration
        wiFiUtils.removeSimpleAP(wiFiUtils.getNetworkId(settingsRealAp.ssid));

        return;
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Cleared so a later pause removes the real AP unless onFinishPressed sets it again.
        isKeepSimpleAPConnection = false;

        // onActivityResult runs before onResume, so the status it set chooses the screen here;
        // only IDLE, on the first resume, starts the flow.
        switch (status) {
            case IDLE:
                {
                    setDisplayMenu(false);

                    toolbar.setVisibility(ViewGroup.GONE);

                    status = Status.CONNECTING_TEMPAP;
                    startConnectTempAp();
                }
                break;
            case CONNECTED:
                // Home
                onConnectSimpleAP();
                break;
            case CONNECTED_OTHERAP:
                // Display is iPrintConnect close message
                onConnectOtherAP();
                break;
            case CONNECT_ERROR:
                // Display is iPrintConnect error message
                onConnectError();
                break;
            case CONNECTING_TEMPAP:
            case GETTING_GONNECTSTRINGS:
            case CONNECTING_REALAP:
            // In-flight states leave the screen as it is; the child activity or the task moves the
            // status on.
            default:

                break;
        }

    }

    @Override
    protected void onPause() {
        EPLog.d(TAG, "onPause()");
        super.onPause();

        // Leaving the screen mid-fetch cancels the task and marks an error, so a later resume
        // shows the error screen.
        if (status == Status.GETTING_GONNECTSTRINGS) {

            EPLog.d(TAG, "interruputGetConnectSttings()");
            status = Status.CONNECT_ERROR;
            if (taskGetConnectStrings != null) {
                taskGetConnectStrings.cancel(true);
                taskGetConnectStrings = null;
            }
        }

        // The temporary AP entry is removed on every pause.
        wiFiUtils.removeSimpleAP(wiFiUtils.getNetworkId(settingsTempAp.ssid));

        // When finishing with a result the real AP stays joined; otherwise its entry is removed
        // once its SSID is known.
        if (!isKeepSimpleAPConnection) {

            if (settingsRealAp.ssid != null) {
                disconnectRealAp();
            }
        }
    }

    void registBroadcastReciever()
    {
        // Guarded so repeated calls register one receiver; paired with unRegistBroadcastReciever
        // at the end of the task.
        if (networkStateChangeReciever == null) {
            networkStateChangeReciever = new NetworkStateChangeReciever();
            registerReceiver(networkStateChangeReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    void unRegistBroadcastReciever()
    {
        if (networkStateChangeReciever != null)
        {
            unregisterReceiver(networkStateChangeReciever);
            networkStateChangeReciever = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The SSID actually joined decides the outcome, not just the child's result code.
        int curNetworkId = wiFiUtils.getCurNetworkId ();
        String ssid = wiFiUtils.getSSID(curNetworkId);

        switch (requestCode) {
            case CONNECT_TESTAP:
                if (resultCode == RESULT_OK) {
                    // Joined the temporary AP: move on to fetching the real AP's details; joined
                    // some other network: CONNECTED_OTHERAP; no network: error.
                    if (settingsTempAp.ssid.equals(ssid) ) {
                        startConnectRealAp();
                    } else if (ssid != null) {
                        status = Status.CONNECTED_OTHERAP;
                    } else {
                        status = Status.CONNECT_ERROR;
                    }
                } else {
                    status = Status.CONNECT_ERROR;
                }
                break;
            case CONNECT_REALAP:
                if (resultCode == RESULT_OK) {
                    if (settingsRealAp.ssid.equals(ssid) ) {
                        // Home
                        intentResult = data;
                        // Marks the returned intent so the caller can tell the setup finished
                        // here.
                        intentResult.putExtra(FINISH_EAYSETUP, true);
                        status = Status.CONNECTED;
                    } else if (ssid != null) {
                        status = Status.CONNECTED_OTHERAP;
                    } else {
                        status = Status.CONNECT_ERROR;
                    }
                } else {
                    status = Status.CONNECT_ERROR;
                }
                break;
            default:
                break;
        }
    }

    void onConnectSimpleAP() {
        EPLog.d(TAG, "onConnectSimpleAP()");
        toolbar.setVisibility(ViewGroup.VISIBLE);
        progress.setVisibility(ViewGroup.GONE);
        setDisplayMenu(true);

        textView1.setText(getResources().getString(R.string.str_connected_printer1));
        // Shows the printer name from the connect result and the SSID currently joined.
        textView2.setText(getResources().getString(R.string.str_connected_printer2, intentResult.getStringExtra("name"), wiFiUtils.getSSID(wiFiUtils.getCurNetworkId())));
        textView3.setText(getResources().getString(R.string.str_connected_printer3));
    }

    void onConnectOtherAP() {
        EPLog.d(TAG, "onConnectOtherAP()");
        toolbar.setVisibility(ViewGroup.GONE);
        progress.setVisibility(ViewGroup.GONE);
        setDisplayMenu(true);

        textView1.setText(getResources().getString(R.string.str_connected_otherAP1));
        textView2.setText(getResources().getString(R.string.str_connected_otherAP2));
        textView3.setText(getResources().getString(R.string.str_connected_otherAP3));
    }

    void onConnectError() {
        EPLog.d(TAG, "onConnectError()");
        toolbar.setVisibility(ViewGroup.GONE);
        progress.setVisibility(ViewGroup.GONE);
        setDisplayMenu(true);

        textView1.setText(getResources().getString(R.string.str_connect_error1));
        textView2.setText(getResources().getString(R.string.str_connect_error2));
        textView3.setText(getResources().getString(R.string.str_connect_error3));
    }

    void startConnectTempAp() {
        EPLog.d(TAG, "startConnectTempAp()");

        // Request for the temporary AP: no error or tip screens inside the child, and no AP info
        // needed back.
        Intent intent = new Intent(this, ActivityConnectSimpleAP.class);
        intent.putExtra( "com.epson.iprint.wifidirect.apname", settingsTempAp.ssid);  //テンポAPのssid情報
        intent.putExtra( "com.epson.iprint.wifidirect.appass", settingsTempAp.password);
        intent.putExtra( "com.epson.iprint.wifidirect.create", true); // テンポAPなのでtrue
        intent.putExtra( "com.epson.iprint.wifidirect.showerror", false);
        intent.putExtra( "com.epson.iprint.wifidirect.showconnecttip", false);
        intent.putExtra( "com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING_TESTAP);
        intent.putExtra( "com.epson.iprint.wifidirect.needinfo", false); // APのINFOは不要

        startActivityForResult(intent, CONNECT_TESTAP);
    }

    void startConnectRealAp() {
        EPLog.d(TAG, "startConnectRealAp()");

        taskGetConnectStrings = new RxAsynctask<Void, Void, Boolean>(){

            @Override
            protected void onPreExecute()
            {
                // Screen stays on through the fetch, retries and scan wait, up to about two
                // minutes; cleared in onPostExecute or onCancelled.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                status = ActivityiPrintConnect.Status.GETTING_GONNECTSTRINGS;
            }

            @Override
            protected Boolean doInBackground(Void... voids)
            {
                wiFiUtils.pingWiFiDirectPrinter();

                // ret holds the latest attempt; finalRet stays -1 unless the try block completes,
                // so an interruption yields false.
                int ret = -1;
                int finalRet = -1;
                mEscprLib.epsWrapperInitDriver(192);
                try {
                    // Get printer connect strings
                    for (int i =0; i < MAX_RETRY; i++) {

                        // -- Check task is canceled --
                        if (isCancelled()) {
                            throw new InterruptedException();
                        }

                        ret = mEscprLib.epsWrapperGetConnectStrings(engineId, settingsRealAp);

                        // -- Check task is canceled --
                        if (isCancelled()) {
                            throw new InterruptedException();
                        }

                        if (ret == 0) {
                            break;

                        } else {
                            EPLog.i(TAG, "epsWrapperGetConnectStrings ret = " + ret + " retry = " + (i + 1));
                            Thread.sleep(WAIT_RETRY * 1000);
                        }
                    }

                    if (ret == 0) {
                        EPLog.d(TAG, "epsWrapperGetConnectStrings " +
                                "ssid = " + settingsRealAp.ssid +
                                " printerId = " + settingsRealAp.printerId);

                        // After Wi-Fi Direct starts at the printer's IP, the real AP is looked for
                        // in scans.
                        mEscprLib.epsWrapperStartWifiDirect(settingsRealAp.printerIp.toCharArray());


                        // The receiver is registered and the scan started while holding the
                        // monitor, so a notify from onScanResultAvailable blocks until wait
                        // releases it and cannot be lost.
                        synchronized (waitRealAp) {

                            registBroadcastReciever();

                            //RealApを検索
                            mWifiManager.startScan();

                            long ms1 = System.currentTimeMillis();
                            waitRealAp.wait(WAIT_CONNECTREALAP * 1000);
                            long ms2 = System.currentTimeMillis();

                            // An elapsed time of at least 120000 ms counts as a timeout, turning a
                            // successful fetch into failure; a notify before then leaves ret at 0.
                            if (ms2 - ms1 >= WAIT_CONNECTREALAP * 1000) {
                                EPLog.e(TAG, "Find RealAp Timepout");
                                ret = -1;
                            }

                        }
                    }
                    else {
                        EPLog.e(TAG, "epsWrapperGetConnectStrings ret = " + ret);
                        lastErrorStrings = "epsWrapperGetConnectStrings ret = " + ret;
                    }
                    // The temporary AP entry is dropped whether or not the fetch succeeded.
                    wiFiUtils.removeSimpleAP(wiFiUtils.getNetworkId(settingsTempAp.ssid));
                    finalRet = ret;
                }
                catch ( InterruptedException e ) {

                    e.printStackTrace();
                }
                // This cleanup runs on success, failure and interruption alike.
                unRegistBroadcastReciever();
                mEscprLib.epsWrapperReleaseDriver();
                return (finalRet == 0);
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Success starts the second hop: the same child activity, now joining the real AP
                // and asked for AP info; its result data later supplies the printer name.
                if (result) {
                    status = ActivityiPrintConnect.Status.CONNECTING_REALAP;

                    Intent intent = new Intent(ActivityiPrintConnect.this, ActivityConnectSimpleAP.class);
                    intent.putExtra( "com.epson.iprint.wifidirect.apname", settingsRealAp.ssid);  //リアルAPのssid情報
                    intent.putExtra( "com.epson.iprint.wifidirect.appass", settingsRealAp.password);
                    intent.putExtra( "com.epson.iprint.wifidirect.create", true); // リアルAPなのでtrue
                    intent.putExtra("com.epson.iprint.wifidirect.showerror", false);
                    intent.putExtra("com.epson.iprint.wifidirect.showconnecttip", false);
                    intent.putExtra( "com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING_REALAP);
                    intent.putExtra( "com.epson.iprint.wifidirect.needinfo", true); // APのINFOは必要

                    startActivityForResult(intent, CONNECT_REALAP);
                }
                else {
                    status = ActivityiPrintConnect.Status.CONNECT_ERROR;
                    onConnectError();
                }

            }

            @Override
            protected void onCancelled()
            {
                EPLog.d(TAG, "taskGetConnectStrings Canceled");
                // Cancellation from onPause ends in the error state and drops the temporary AP
                // entry.
                status = ActivityiPrintConnect.Status.CONNECT_ERROR;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                super.onCancelled();
                wiFiUtils.removeSimpleAP(wiFiUtils.getNetworkId(settingsTempAp.ssid));
            }
        };
        taskGetConnectStrings.execute();
    }

    class NetworkStateChangeReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only scan-result broadcasts are registered for; each batch goes to the real AP
            // search.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                EPLog.d(TAG,"Scan Results Available");
                onScanResultAvailable();
            }
        }
    }

    /**
     * Builds RUNDOM_SIZE random bytes followed by one byte per hex part of the MAC, 10 bytes in
     * all. A null MAC adds six zero bytes instead, and a MAC that does not split into six parts
     * adds none, leaving 4 bytes.
     */
    byte[] getEngineId() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(10);
        // Retrieve 4 random bytes
        Random rnd = new Random();

        for(int i = 0; i < RUNDOM_SIZE; i++) {
            stream.write((byte) rnd.nextInt());
        }

        // Retrieve MACADDRESS
        String macAdress = mWifiManager.getConnectionInfo().getMacAddress();
        if (macAdress != null) {
            EPLog.d(TAG,"getEngineId macAdress = " + macAdress);
            String [] macadress_s = macAdress.split(":",MACADRESS_SIZE);
            if(macadress_s.length == MACADRESS_SIZE) {
                for (int i = 0; i < MACADRESS_SIZE; i++) {
                    stream.write((byte) Integer.parseInt(macadress_s[i],16));
                }
            }
        } else {
            byte [] macdress = {0,0,0,0,0,0};
            stream.write(macdress,0,MACADRESS_SIZE);
        }

        return stream.toByteArray();
    }
    /**
     * Looks for the real AP's SSID in the latest scan; a match wakes the waiting task, otherwise
     * another scan starts, so scanning repeats until found or until the task stops waiting and
     * unregisters the receiver.
     */
    void onScanResultAvailable() {

        //RealAp検索
        List<ScanResult> scanResultList = new ArrayList<>();

        try {
            scanResultList = mWifiManager.getScanResults();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        if (scanResultList.size() != 0) {
            for (ScanResult scanResult : scanResultList) {
                // SSIDs are normalized with removeQuotationsInSSID before comparing with the
                // library's SSID.
                String strSSID = WiFiUtils.removeQuotationsInSSID(scanResult.SSID);
                if (settingsRealAp.ssid.equals(strSSID)) {
                    EPLog.d(TAG,"Found AP");
                    synchronized (waitRealAp) {
                        waitRealAp.notify();
                    }
                    return;
                }
            }
        }

        WiFiScanner wiFiScanner = new WiFiScanner();
        wiFiScanner.startScan(mWifiManager);

    }

}
