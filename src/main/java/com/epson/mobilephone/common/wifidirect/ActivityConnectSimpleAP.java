/*
 * Connects the phone to a printer's SimpleAP Wi-Fi network and, if asked, finds the printer on it,
 * then returns the outcome to the caller through setResult and setLastDetailResult. onCreate reads
 * the target SSID, passphrase and flags from the intent extras and posts ID_CHECK_WIIFISTATE to
 * mHandler. mHandler runs a state machine on the inherited status field: IDLE, then WIFI_SCANNING
 * or WIFI_CONNECTING, then WIFI_CONNECTED, then PRINTER_FINDING. Network callbacks, the scan and
 * the printer search feed that state machine with messages. Dialogs are queued through
 * DialogProgressViewModel and shown by its observer, and button clicks come back through the
 * DialogButtonClick methods.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import epson.common.DialogProgressViewModel;

import com.epson.mobilephone.common.wifidirect.connection.SimpleApConnection;
import com.epson.mobilephone.common.wifidirect.connection.SimpleApSessionManager;

import java.util.Deque;

public class ActivityConnectSimpleAP extends ActivityConnectBase implements DialogProgressWiFiDirect.DialogButtonClick {

    private static final String TAG = "ActivityConnectSimpleAP";

    /**
     * Handler message codes. ID_RESULT comes from searchWiFiDirectPrinter, ID_FOUND and
     * ID_NOT_FOUND come from FindPrinterTask, and ID_CONNECTED_WIFI and ID_CHECK_WIIFISTATE are
     * posted from this class.
     */
    private static final int ID_RESULT = 0;
    private static final int ID_FOUND = 1;
    private static final int ID_NOT_FOUND = 2;

    private static final int ID_CONNECTED_WIFI = 10;
    private static final int ID_CHECK_WIIFISTATE = 11;

    /**
     * Delay in milliseconds before networkCallback reports a Wi-Fi connection to the target SSID
     * as ID_CONNECTED_WIFI.
     */
    private static final int DELAY_CONNECTED_WIFI = 1000;

    /**
     * onSupplicantState calls onError once retryConnecting goes above this, so on the sixth
     * ASSOCIATING state seen while connecting.
     */
    private static final int MAX_RETRY_CONNECTING = 5;

    /**
     * These tags are both the dialog keys in the view-model queue and the fragment tags that
     * dismissDialog looks them up by.
     */
    private static final String IDD_WIFI_WAITING = "idd_wifi_waiting";
    private static final String IDD_WIFI_SIMPLEAP = "idd_wifi_simpleap";
    private static final String IDD_WIFI_PROFILE_FAILED = "idd_wifi_profile_failed";
    private static final String IDD_WIFI_ERROR = "idd_wifi_error";

    private DialogProgressViewModel mModelDialog;

    /**
     * Used as the WPA2 passphrase when createSimpleAP is true. Bundle.getString returns null if
     * the extra is absent, so this can become null.
     */
    String targetPass = "";
    boolean createSimpleAP = false;
    private int retryConnecting = 0;
    /**
     * Id of the network that WiFiUtils created or enabled for the target, or -1 if none. onError
     * only removes and reconnects networks when it is not -1, which never happens on the Android Q
     * request path.
     */
    private int connectingNetworkId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mModelDialog = new ViewModelProvider(this).get(DialogProgressViewModel.class);
        // Each change takes one job from the queue. job[0] is the dialog tag and job[1] is
        // "do_show" or "do_dismiss", so dialog work requested from callbacks is carried out here
        // on the observer.
        mModelDialog.getDialogJob().observe(this, new Observer<Deque<String[]>>() {
            @Override
            public void onChanged(Deque<String[]> dialogJob) {
                String[] job = mModelDialog.checkQueue();
                if (job != null) {
                    String dialog = job[0];
                    String action = job[1];

                    if (action.equals("do_show"))
                        showDialog(dialog);
                    if (action.equals("do_dismiss"))
                        dismissDialog(dialog);
                }
            }
        });
        mModelDialog.doShow(IDD_WIFI_WAITING);

        // Each extra keeps its field's inherited value when the bundle is null. timeout defaults
        // to 30 and is passed to both the scan and FindPrinterTask.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            targetSsid = bundle.getString("com.epson.iprint.wifidirect.apname");
            targetPass = bundle.getString("com.epson.iprint.wifidirect.appass");
            showErrorDlg = bundle.getBoolean("com.epson.iprint.wifidirect.showerror", false);
            showConnectedTip = bundle.getBoolean("com.epson.iprint.wifidirect.showconnecttip", true);
            createSimpleAP = bundle.getBoolean("com.epson.iprint.wifidirect.create", false);
            needInfo = bundle.getBoolean("com.epson.iprint.wifidirect.needinfo", false);
            timeout = bundle.getInt("com.epson.iprint.wifidirect.timeout", 30);
        }
        EPLog.i(TAG, "Starting connect :" + targetSsid + " timeout = " + timeout);
        // Starts the state machine. It is only acted on when status is IDLE.
        mHandler.sendEmptyMessage(ID_CHECK_WIIFISTATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // connectivityManager is only set by setupObserver, so the callback is unregistered only
        // if it was registered.
        if (connectivityManager != null)
            connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Result of the location-permission request made in onEnabledWifi. On success the scan
            // starts and reports each hit to mHandler as ID_RESULT.
            case 2:
                if (resultCode != Activity.RESULT_OK) {
                    closeWaitingDialog();
                    setResult(Activity.RESULT_CANCELED);
                    setLastDetailResult(1);
                    finish();
                    break;
                }
                if (!searchWiFiDirectPrinter.start(1, mHandler, ID_RESULT,
                        timeout)) {
                    onError();
                    break;
                }
                status = Status.WIFI_SCANNING;
                break;
            // Returning from the OS Wi-Fi settings opened by the IDD_WIFI_SIMPLEAP dialog. It
            // succeeds only if the user joined the target SSID there.
            case 4:
                if (targetSsid.equals(WiFiUtils.getInstance(ActivityConnectSimpleAP.this).getCurSSID())) {
                    onConnectedWiFi();
                    break;
                }
                setResult(Activity.RESULT_CANCELED);
                setLastDetailResult(2);
                finish();
                break;
            // Returning from the settings opened after a profile failure, so the whole connect
            // attempt runs again.
            case 5:
                onEnabledWifi();
                break;
        }
    }

    /**
     * Joins the target network. If it is already the current SSID, it goes straight to
     * ID_CONNECTED_WIFI. Otherwise it drops any Wi-Fi P2P link and either creates the network from
     * SSID and passphrase or, without createSimpleAP, asks for location permission and scans for
     * the AP.
     */
    @Override
    protected void onEnabledWifi() {

        if (targetSsid.equals(WiFiUtils.getInstance(ActivityConnectSimpleAP.this).getCurSSID())) {
            EPLog.d(TAG, "Already Connected!!");
            status = Status.WIFI_CONNECTING;
            mHandler.sendEmptyMessage(ID_CONNECTED_WIFI);
        } else {
            if (WifiP2pUtils.getInstance(this).isConnectedWiFiP2P()) {
                WifiP2pUtils.getInstance(this).disconnect();
            }

            if (createSimpleAP) {
                // On Android Q and later, the app requests a specifier network rather than adding
                // a saved profile. Success arrives asynchronously in onAvailable, and
                // connectingNetworkId stays -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //AndroidQ
                    WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
                    builder.setSsid(targetSsid);
                    builder.setWpa2Passphrase(targetPass);
                    WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

                    NetworkRequest.Builder networkRequestbuilder = new NetworkRequest.Builder();
                    networkRequestbuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                    // The printer's AP does not give internet access, so the INTERNET capability
                    // is removed; otherwise the request would not match it.
                    networkRequestbuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    //networkRequestbuilderにnetworkSpecifierをセット
                    networkRequestbuilder.setNetworkSpecifier(wifiNetworkSpecifier);

                    //NetworkRequestをビルドして取得
                    NetworkRequest request = networkRequestbuilder.build();

                    //connectivityManagerを取得して、NetworkRequestを投げる
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(@NonNull Network network) {
                            super.onAvailable(network);
                            EPLog.d(TAG, "onAvailable(), network: "+network);
                            // Stores the granted Network in the session so that onConnectedWiFi
                            // can make it the default network.
                            SimpleApConnection connection = new SimpleApConnection(network, targetSsid);
                            SimpleApSessionManager.getInstance().setConnection(connection);
                            mHandler.sendEmptyMessage(ID_CONNECTED_WIFI);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            EPLog.d(TAG, "onUnavailable()");
                            onError();
                        }

                        @Override
                        public void onLost(@NonNull Network network) {
                            super.onLost(network);
                            EPLog.d(TAG, "onLost(), network: "+network);
                            // Only the loss of the network held in the session clears it. A loss
                            // of any other network is ignored.
                            SimpleApSessionManager ssm = SimpleApSessionManager.getInstance();
                            SimpleApConnection connection = ssm.getConnection();
                            if(connection == null) {
                                // no action necessary
                                return;
                            }
                            if(!network.equals(connection.getNetwork())) {
                                // no action necessary
                                return;
                            }
                            // Lost the network, close and clear the session
                            ssm.clear();

                            // Unbind process from any network, if existent
                            if(cm.getBoundNetworkForProcess() != null) {
                                // Unbinds the process so that traffic no longer goes to the lost
                                // network.
                                cm.bindProcessToNetwork(null);
                            }
                        }

                        @Override
                        public  void onBlockedStatusChanged (@NonNull Network network, boolean blocked){
                            super.onBlockedStatusChanged(network, blocked);
                            EPLog.d(TAG, "onBlockedStatusChanged()");
                        }
                    });
                } else {
                    // Before Android Q, a network profile is added through WiFiUtils, and
                    // networkCallback watches for the connection.
                    connectingNetworkId = WiFiUtils.getInstance(ActivityConnectSimpleAP.this).createSimpleAP(targetSsid, targetPass);
                    if (connectingNetworkId == -1) {
                        // Status is left unchanged. The dialog offers the Wi-Fi settings (request
                        // code 5, which reruns this method) or cancel.
                        mModelDialog.doShow(IDD_WIFI_PROFILE_FAILED);
                        return;
                    }
                    setupObserver();
                }

                // Set for both branches, so onError and onSupplicantState treat the attempt as in
                // progress.
                status = Status.WIFI_CONNECTING;
            } else {
                // パスフレーズがないので、位置情報の許可を得てから AP を検索する
                ActivityRequestLocationPermission.requestLocationPermissionForce(this, 2);
            }
        }
    }

    /**
     * Builds the dialog for a tag and shows it as a non-cancelable fragment under that same tag.
     * An unknown tag shows nothing.
     */
    private void showDialog(String tag) {
        DialogFragment progressDialog = null;
        switch (tag) {
            case IDD_WIFI_WAITING:
                progressDialog = DialogProgressWiFiDirect.newInstance(tag, 0,
                        getString(R.string.str_connecting_printer));
                break;
            case IDD_WIFI_SIMPLEAP:
                progressDialog = DialogProgressWiFiDirect.newInstance(tag, 2,
                        getString(R.string.str_notice_connecting_simpleAP) + "\n\n" + "SSID: " + targetSsid,
                        getString(R.string.str_error_wifi_connecting_simpleAP), getString(R.string.str_goto_wifi_setting),
                        null, getString(R.string.str_cancel));
                break;
            case IDD_WIFI_PROFILE_FAILED:
                progressDialog = DialogProgressWiFiDirect.newInstance(tag, 2,
                        getString(R.string.str_notice_duplicated_simpleAP) + "\n\n" + "SSID: " + targetSsid,
                        getString(R.string.str_error_wifi_connecting_failed), getString(R.string.str_goto_wifi_setting),
                        null, getString(R.string.str_cancel));
                break;
            case IDD_WIFI_ERROR:
                progressDialog = DialogProgressWiFiDirect.newInstance(tag, 2,
                        getString(R.string.str_error_connecting_printer), null, getString(android.R.string.ok),
                        null, null);
                break;
        }

        if (progressDialog != null) {
            progressDialog.setCancelable(false);
            progressDialog.show(this.getSupportFragmentManager(), tag);
        }
    }

    /**
     * Does nothing if no fragment with this tag is currently attached.
     */
    private void dismissDialog(String tag) {
        FragmentManager mgr = this.getSupportFragmentManager();
        DialogFragment dialog = (DialogFragment) mgr.findFragmentByTag(tag);

        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * SimpleAP に接続できた時の処理
     */
    void onConnectedWiFi() {
        EPLog.d(TAG, "onConnect()");

        // 再接続待ちを止める
        interruptConnecting();

        // waitConnected runs off the main thread. The follow-up work in onPostExecute runs after
        // it returns.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // 接続完了を待つ
                WiFiUtils.getInstance(ActivityConnectSimpleAP.this).waitConnected();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The session holds a connection only if one was stored, as by the Android Q
                // request callback. On the profile path the network may be null, and null is then
                // passed on.
                SimpleApSessionManager ssm = SimpleApSessionManager.getInstance();
                SimpleApConnection connection = ssm.getConnection();
                Network network;
                if(connection != null) {
                    network = connection.getNetwork();
                } else {
                    network = null;
                }
                ManageDefaultNetwork
                        .getInstance(ActivityConnectSimpleAP.this)
                        .setDefaultNetworkSimpleAp(network);

                if (showConnectedTip) {
                    Toast.makeText(ActivityConnectSimpleAP.this, getString(R.string.str_notice_wifi_connected),
                            Toast.LENGTH_SHORT).show();
                }

                // Without needInfo, joining the network is the whole job: the activity finishes
                // with RESULT_OK and detail -1.
                if (!needInfo) {
                    closeWaitingDialog();
                    status = ActivityConnectBase.Status.IDLE;
                    setResult(Activity.RESULT_OK);
                    setLastDetailResult(-1);
                    finish();
                    return;
                }

                if (taskFindPrinter != null) {
                    EPLog.w(TAG, "Already called onConnect()");
                }

                // The expected printer MAC is derived from the current P2P MAC. ID_FOUND results
                // whose printer id gives a different MAC are ignored.
                String curEthAddr = WiFiUtils.getInstance(ActivityConnectSimpleAP.this).getCurP2PMacAdder();
                expectedPrtMacAddr = WiFiControl.p2pAddr2PtrAddrP2P(curEthAddr, null);

                status = ActivityConnectBase.Status.PRINTER_FINDING;
                // Search results come back as ID_FOUND or ID_NOT_FOUND while status is
                // PRINTER_FINDING.
                taskFindPrinter = new FindPrinterTask(mHandler, timeout, ID_FOUND, ID_NOT_FOUND);
                taskFindPrinter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    void onError() {
        closeWaitingDialog();
        Toast.makeText(this, getString(R.string.str_error_connecting_printer_short), Toast.LENGTH_LONG).show();
        if (searchWiFiDirectPrinter != null) {
            searchWiFiDirectPrinter.interrupt();
            searchWiFiDirectPrinter = null;
        }
        // Callers that reset status to IDLE first, as the empty-scan case does, skip the network
        // cleanup.
        if (status == Status.WIFI_CONNECTING) {
            if (connectingNetworkId != -1) {
                interruptConnecting();

                // 標的の APが存在しない場合があるので、Networkを除去する
                WiFiUtils.getInstance(ActivityConnectSimpleAP.this).removeNetwork(connectingNetworkId);
                connectingNetworkId = -1;

                // The profile is removed first, then the earlier network is rejoined.
                WiFiUtils.getInstance(ActivityConnectSimpleAP.this).reConnectNetwork();

                if (showErrorDlg) {
                    mModelDialog.doShow(IDD_WIFI_ERROR);
                    return;
                }
            }
        }
        EPLog.d(TAG, "finish():RESULT_CANCELED");
        setResult(Activity.RESULT_CANCELED);
        setLastDetailResult(2);
        finish();
    }

    @Override
    void closeWaitingDialog() {
        EPLog.d(TAG, "Called closeWaitingDialog()");
        // Dismissing a dialog that is already gone may throw, so closing twice is harmless here.
        try {
            mModelDialog.doDismiss(IDD_WIFI_WAITING);
        } catch (IllegalArgumentException e) {
            EPLog.d(TAG, "IDD_WIFI_WATING already closed");
        }
    }

    private ConnectivityManager connectivityManager;
    /**
     * Watches every Wi-Fi network once setupObserver has run. The connection counts only when the
     * current SSID matches the target, and supplicant states are counted for the retry limit.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            EPLog.d(TAG, "Supplicant State Changed: State = " + "AVAILABLE" );
            // Reported after DELAY_CONNECTED_WIFI, so the handler sees ID_CONNECTED_WIFI about one
            // second later.
            if (targetSsid.equals(WiFiUtils.getInstance(ActivityConnectSimpleAP.this).getCurSSID())) {
                EPLog.i(TAG, "Wi-Fi connected.");
                mHandler.sendEmptyMessageDelayed(ID_CONNECTED_WIFI, DELAY_CONNECTED_WIFI);
            }
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            if (status == Status.WIFI_CONNECTING) {
                EPLog.d(TAG, "Connection lost!");
            }
        }

        @Override
        public void onCapabilitiesChanged(
                Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

            // getTransportInfo is read only on Android Q and later. It may be null, and then the
            // state is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //AndroidQ
                WifiInfo wi = (WifiInfo) networkCapabilities.getTransportInfo();
                if (wi != null) {
                    SupplicantState state = wi.getSupplicantState();
                    onSupplicantState(state);
                }
            }

        }
    };

    /**
     * Messages are handled according to the current status, so a message that arrives in a status
     * without a matching case is dropped.
     */
    Handler mHandler = new Handler(WiFiUtils.getAppropriateLooper()) {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (status) {
                case IDLE:
                    switch (msg.what) {
                        case ID_CHECK_WIIFISTATE:
                            // Without a passphrase the user is asked to join the SSID by hand. The
                            // IDD_WIFI_SIMPLEAP dialog opens the Wi-Fi settings with request code
                            // 4, or cancels.
                            if (!createSimpleAP) {
                                mModelDialog.doShow(IDD_WIFI_SIMPLEAP);
                                return;
                            }
                            // If Wi-Fi is off, ActivityControlWiFi is started with request code 1
                            // before anything else is tried.
                            if (!mWifiManager.isWifiEnabled()) {
                                //Wi-Fiが無効の場合は有効にする
                                Intent i = new Intent(ActivityConnectSimpleAP.this, ActivityControlWiFi.class);
                                startActivityForResult(i, 1);
                            } else {
                                //Wi-Fi有効
                                onEnabledWifi();
                            }
                            break;
                    }
                    break;
                case WIFI_SCANNING:
                    // 対象となる WiFi アクセスポイントを検出した
                    switch (msg.what) {
                        case ID_RESULT:
                            Bundle data = msg.getData();
                            // An empty result means the scan ended without finding a network.
                            // Status goes to IDLE so that onError finishes directly.
                            if (data == null || data.isEmpty()) {
                                EPLog.e(TAG, "Not Found Network");
                                status = Status.IDLE;
                                onError();
                                break;
                            }
                            String ssid = data.getString("ssid");
                            // The scanned SSID has its prefix stripped before it is compared with
                            // targetSsid. Results for other SSIDs are ignored, and the scan keeps
                            // running.
                            ssid = WiFiControl.removeSSIDPrefix(ssid);

                            if (targetSsid.equals(ssid)) {
                                // 標的の APが見つかったので接続する
                                if (searchWiFiDirectPrinter != null) {
                                    searchWiFiDirectPrinter.interrupt();
                                    searchWiFiDirectPrinter = null;
                                }

                                // The scan result carries the network id, which is enabled here
                                // and kept for cleanup in onError.
                                connectingNetworkId = data.getInt("id");
                                if (!WiFiUtils.getInstance(ActivityConnectSimpleAP.this).enableSimpleAP(connectingNetworkId, ssid)) {
                                    onError();
                                    break;
                                }

                                status = Status.WIFI_CONNECTING;
                                setupObserver();
                            }
                            break;
                    }
                    // falls through: a connected notice is also handled while scanning
                case WIFI_CONNECTING:
                    // Reached both in WIFI_CONNECTING and by fall-through from WIFI_SCANNING. An
                    // ID_RESULT that falls through matches no case here, while an
                    // ID_CONNECTED_WIFI posted during a scan is still handled.
                    switch (msg.what) {
                        case ID_CONNECTED_WIFI:
                            status = Status.WIFI_CONNECTED;
                            onConnectedWiFi();
                            break;
                    }
                    break;
                case PRINTER_FINDING:
                    switch (msg.what) {
                        case ID_FOUND:
                            Bundle bundle = msg.getData();
                            // A result missing the bundle, name, ip or id is ignored, and the
                            // search continues.
                            if (bundle == null)
                                break;
                            String name = bundle.getString("name");
                            String ip = bundle.getString("ip");
                            String pid = bundle.getString("id");
                            if (name == null || ip == null || pid == null)
                                break;

                            EPLog.i(TAG, "epsWrapperFindPrinter Success");
                            // mac の文字列を取得する
                            String targetMacAddr = MacAddrUtils.getMacAddressFromPrinterId(pid);
                            if (!expectedPrtMacAddr.equals(targetMacAddr)) {
                                // 目的のプリンタでなければ無視する
                                EPLog.i(TAG, "This Printer is not expected " + name);
                                break;
                            }
                            // The search is stopped before the result is returned. The printer's
                            // bundle is copied into the result intent.
                            interruptFindingPrinter();
                            Intent rIntent = new Intent();
                            rIntent.putExtras(bundle);

                            onConnectedPrinter(rIntent);
                            break;
                        case ID_NOT_FOUND:
                            onError();
                            break;
                    }
                    break;
            }
        }
    };

    @Override
    public void onNeutralClick(String tag) {

    }

    /**
     * Buttons of the dialogs shown from showDialog. Request codes 4 and 5 come back through
     * onActivityResult.
     */
    @Override
    public void onPositiveClick(String tag) {
        switch (tag) {
            case IDD_WIFI_ERROR:
                EPLog.d(TAG, "finish():RESULT_CANCELED");
                setResult(Activity.RESULT_CANCELED);
                setLastDetailResult(2);
                finish();
                break;
            case IDD_WIFI_SIMPLEAP:
                EPLog.d(TAG, "finish():GOTO_WIFI_SETTINGS");
                WiFiUtils.showOsWifiSettings(this, 4);
                break;
            case IDD_WIFI_PROFILE_FAILED:
                EPLog.d(TAG, "finish():GOTO_WIFI_SETTINGS");
                WiFiUtils.showOsWifiSettings(ActivityConnectSimpleAP.this, 5);
                break;
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        switch (tag) {
            case IDD_WIFI_SIMPLEAP:
                EPLog.d(TAG, "finish():RESULT_CANCELED");
                setResult(Activity.RESULT_CANCELED);
                setLastDetailResult(1);
                finish();
                break;
            case IDD_WIFI_PROFILE_FAILED:
                EPLog.d(TAG, "finish():RESULT_CANCELED");
                // onError finishes with detail 2 here. setLastDetailResult is called after it, so
                // detail 1 is the value set last.
                onError();
                setLastDetailResult(1);
                break;
        }
    }

    @Override
    public void onCancelDialog(String tag) {

    }

    @Override
    void setupObserver() {
        super.setupObserver();

        // Listens on every Wi-Fi network, not only the target. The SSID check in onAvailable
        // filters the events.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        connectivityManager = getSystemService(ConnectivityManager.class);
        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    /**
     * The counter goes up on each ASSOCIATING state seen while WIFI_CONNECTING and is never reset
     * here. With MAX_RETRY_CONNECTING at 5, the sixth such state calls onError.
     */
    private void onSupplicantState(SupplicantState state) {
        EPLog.d(TAG, "Supplicant State Changed: State = " + state.toString());
        if (state == SupplicantState.ASSOCIATING && status == Status.WIFI_CONNECTING) {
            if (++retryConnecting > MAX_RETRY_CONNECTING) {
                EPLog.d(TAG, "Connecting Retry timeout");
                onError();
            }
        }
    }
}
