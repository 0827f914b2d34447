/*
 * Drives a Wi-Fi Direct connection to one named printer. After nearby-device or location
 * permission is granted, it makes sure Wi-Fi is on, deals with the current connection, scans for
 * the target SSID and asks WifiP2pManager to connect. If the caller wants device info, it then
 * searches for the printer on the new link before finishing with a result. A single Handler is the
 * hub: scan hits, connect retries, the connection-established signal and printer-search outcomes
 * all arrive as messages, and the shared status field decides which of them are acted on. Dialogs
 * are requested through a DialogProgressViewModel queue observed in onCreate rather than shown
 * directly.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import epson.common.DialogProgressViewModel;

import com.epson.mobilephone.common.wifidirect.permission.NearbyPermissionManagerActivity;

import java.util.Deque;

/**
 * The dialog button callbacks let the waiting dialog's button cancel the flow and let the error
 * dialog's OK finish the activity.
 */
@SuppressWarnings("deprecation")
public class ActivityConnectP2P extends ActivityConnectBase implements DialogProgressWiFiDirect.DialogButtonClick {
    private final static String TAG = "ActivityConnectP2P";

    /**
     * These IDs are both the keys queued in the dialog ViewModel and the fragment tags used to
     * find a shown dialog again for dismissal.
     */
    private final static String IDD_WIFI_ERROR = "idd_wifi_error";
    private final static String IDD_WIFI_WAITING = "idd_wifi_waiting";

    /**
     * Message codes for mHandler: ID_RESULT carries scan hits, and ID_FOUND and ID_NOT_FOUND come
     * from FindPrinterTask.
     */
    private final static int ID_RESULT = 0;
    private final static int ID_FOUND = 1;
    private final static int ID_NOT_FOUND = 2;
    /**
     * Also used as an activity request code, so it must not clash with the codes 1, 2, 3 and 5
     * that onActivityResult distinguishes.
     */
    private final static int ID_LOCATION_PERMISSION_FOR_SSID_CHECK = 4;

    /**
     * Posted to start or retry WifiP2pManager.connect; acted on only while scanning or connecting.
     */
    private final static int ID_CONNECT_P2P = 12;

    /**
     * Sent by the broadcast receiver once the target device is in the P2P group, and by
     * checkCurrentConnection when that link already exists.
     */
    private final static int ID_CONNECTED_WIFI = 10;

    /**
     * Posted after permission is granted; handled only while status is IDLE.
     */
    private final static int ID_CHECK_WIIFISTATE = 11;

    /**
     * BUSY failures retry after this many milliseconds and are not counted; only ERROR failures
     * count against MAX_P2P_CONNECT.
     */
    private final static int DELAY_P2P_CONNECT = 1000;
    private final static int MAX_P2P_CONNECT   = 5;

    //-----------------------------------------------------
    // 共通フィールド・コンストラクタ
    //-----------------------------------------------------
    WifiP2pManager  mWiFiP2PManager = null;
    /**
     * Created in onCreate; if either this or mWiFiP2PManager is null, onCreate ends in onError.
     */
    WifiP2pManager.Channel p2pChannnel = null;

    /**
     * Registered by setupObserver when connecting starts and unregistered in interruptConnecting;
     * null whenever it is not registered.
     */
    WiFiDirectBroadcastReceiver p2pStateChangeReciever = null;
    /**
     * Built from the matching scan hit. The receiver compares group members against its
     * deviceAddress, and onError clears it after cancelConnect.
     */
    private WifiP2pConfig p2pConnectConfig = null;

    /**
     * Only ever incremented in this class, so the limit applies across the whole lifetime of the
     * activity instance.
     */
    private int p2pRetryCount = 0; // WifiP2pManager.ERROR時の再試行回数

    /**
     * Registered in onEnabledWifi only when the supplicant state is COMPLETED; it is kept in a
     * field so the same instance can be unregistered.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback(){
        @Override
        public void onAvailable(@NonNull Network network) {
            // Unregistering first means that only one onAvailable call is acted on.
            unregisterNetworkCallback();
            // A validated Wi-Fi network goes straight on. Otherwise location permission is
            // requested, and the check runs once it is granted. The callback comes on a system
            // thread, so the check is handed to the UI thread, where the handler's steps run.
            if(isConnectedToInternetViaWifi(network)){
                mHandler.post(() -> checkCurrentConnection());
                return;
            }
            ActivityRequestLocationPermission.requestLocationPermissionForce(ActivityConnectP2P.this,
                    ID_LOCATION_PERMISSION_FOR_SSID_CHECK);
        }
    };

    /**
     * Dispatch runs in two stages. The first stage handles connect messages common to scanning and
     * connecting. The second switches on status, so a message that arrives in a state not
     * expecting it is dropped.
     */
    Handler mHandler = new Handler(WiFiUtils.getAppropriateLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Wi-Fi検索中・接続中の共通処理
            if (status == Status.WIFI_CONNECTING || status == Status.WIFI_SCANNING) {
                if (msg.what == ID_CONNECTED_WIFI) {
                    // Status changes before onConnectedWiFi, so a connect retry still queued
                    // afterwards falls through and is ignored.
                    status = Status.WIFI_CONNECTED;
                    onConnectedWiFi();
                    return;
                } else if (msg.what == ID_CONNECT_P2P) {
                    EPLog.d(TAG, "connect() " + targetSsid);
                    // Uses the p2pConnectConfig built when the scan hit matched; onSuccess only
                    // means the request was accepted.
                    mWiFiP2PManager.connect(p2pChannnel, p2pConnectConfig, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            // アソシエーションの処理が開始されたという意味で、実際に接続できたわけではない
                            EPLog.d(TAG, "P2PConnect_Operation Success");
                        }
                        @Override
                        public void onFailure(int errorId) {
                            // BUSY keeps retrying on a timer for as long as status stays scanning
                            // or connecting.
                            switch (errorId) {
                                case WifiP2pManager.BUSY:
                                    // DELAY_P2P_CONNECT(ms)後にリトライ
                                    EPLog.w(TAG, "P2PConnect_Operation BUSY");
                                    mHandler.sendEmptyMessageDelayed(ID_CONNECT_P2P, DELAY_P2P_CONNECT);
                                    break;
                                case WifiP2pManager.ERROR:
                                    EPLog.w(TAG, "P2PConnect_Operation Error " + errorId);
                                    // With a search object and MAX_P2P_CONNECT of 5, counts 0
                                    // through 4 each tear down the attempt and restart it, so the
                                    // sixth ERROR ends in onError.
                                    if (searchWiFiDirectPrinter != null) {
                                        if(p2pRetryCount < MAX_P2P_CONNECT) {
                                            searchWiFiDirectPrinter.interrupt();
                                            interruptConnecting();
                                            // Replays a successful result for request code 1, the
                                            // code used to launch ActivityControlWiFi, without
                                            // waiting for a real activity result.
                                            onActivityResult(1, Activity.RESULT_OK, null);
                                            p2pRetryCount++;
                                        } else {
                                            onError();
                                        }
                                        return;
                                    }
                                    // Without a search object, no restart is tried and the failure
                                    // is reported at once.
                                    onError();
                                    break;
                                default:
                                    EPLog.w(TAG, "P2PConnect_Operation Fail " + errorId);
                                    onError();
                                    break;
                            }
                        }
                    });
                    return;
                }
            }

            // Second stage: the remaining messages are meaningful only in the state that expects
            // them.
            switch (status) {
                case IDLE:
                    if (msg.what == ID_CHECK_WIIFISTATE) {
                        // If Wi-Fi is off, ActivityControlWiFi is launched with request code 1;
                        // otherwise the flow goes straight on to onEnabledWifi.
                        if (!mWifiManager.isWifiEnabled()) {
                            Intent confirmIntent = new Intent(ActivityConnectP2P.this, ActivityControlWiFi.class);
                            startActivityForResult(confirmIntent, 1);
                        } else {
                            onEnabledWifi();
                        }
                        return;
                    }
                    break;
                case PRINTER_FINDING:
                    switch (msg.what) {
                        case ID_FOUND:
                            // A missing bundle or incomplete fields are ignored and status is
                            // unchanged, so later ID_FOUND messages are still examined.
                            Bundle b = msg.getData();
                            if (b != null) {
                                String prtName = b.getString("name");
                                String prtAddr = b.getString("ip");
                                String prtId   = b.getString("id");
                                String scanId  = b.getString("scanner_id");
                                // A hit needs a name, an address and at least one of a printer ID
                                // or scanner ID. When both IDs are non-empty, the printer ID is
                                // used.
                                if (prtName != null && prtAddr != null && (prtId != null || scanId != null)) {
                                    EPLog.i(TAG, "epsWrapperFindPrinter Success" + prtName);
                                    String convMacAddr = "";
                                    // For Printer
                                    if (prtId != null && !prtId.isEmpty()) {
                                        convMacAddr = MacAddrUtils.getMacAddressFromPrinterId(prtId);
                                        // For Scanner
                                    } else if (scanId != null && !scanId.isEmpty()) {
                                        convMacAddr = MacAddrUtils.getMacAddressFromScannerId(scanId);
                                    }

                                    // expectedPrtMacAddr was derived in onConnectedWiFi from the
                                    // P2P MAC. A device whose ID maps to another MAC is only
                                    // logged.
                                    if (expectedPrtMacAddr.equals(convMacAddr)) {
                                        // Stops the printer search before the result is passed on.
                                        interruptFindingPrinter();

                                        // Send Device Info
                                        Intent printerInfoIntent = new Intent();
                                        // The whole found bundle, including name, ip, id and
                                        // scanner_id, is handed to onConnectedPrinter as intent
                                        // extras.
                                        printerInfoIntent.putExtras(b);
                                        onConnectedPrinter(printerInfoIntent);
                                    } else {
                                        EPLog.i(TAG, "This Printer is not expected " + prtName);
                                    }
                                }
                            }
                            break;
                        // onError in this state also cancels and clears taskFindPrinter.
                        case ID_NOT_FOUND:
                            onError();
                            break;
                        default:
                            break;
                    }
                    break;
                case WIFI_SCANNING:
                    // A non-empty bundle is one scan hit. Its SSID, with the prefix removed, is
                    // compared with targetSsid, and hits that do not match are ignored. An empty
                    // or absent bundle is logged as the network not being found.
                    if (msg.what == ID_RESULT) {
                        Bundle data = msg.getData();
                        if (data != null && !data.isEmpty()) {
                            String tmpSsid = WiFiControl.removeSSIDPrefix(data.getString("ssid"));
                            if (targetSsid.equals(tmpSsid)) {
                                p2pConnectConfig = new WifiP2pConfig();
                                p2pConnectConfig.deviceAddress = data.getString("addr_p2p");
                                // -1 leaves the choice of group owner to the framework, and PBC
                                // asks for push-button WPS instead of a PIN.
                                p2pConnectConfig.groupOwnerIntent = -1;
                                p2pConnectConfig.wps.setup = WpsInfo.PBC;

                                // Status becomes WIFI_CONNECTING before the receiver is registered
                                // and the connect message is sent, so both are handled in the
                                // connecting branch.
                                status = Status.WIFI_CONNECTING;
                                setupObserver();
                                // Wi-Fi接続
                                mHandler.sendEmptyMessage(ID_CONNECT_P2P);
                            }
                        } else {
                            EPLog.e(TAG, "Not Found Network");
                            // Status goes to IDLE first, so onError only stops the scan and
                            // reports.
                            status = Status.IDLE;
                            onError();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 接続通知変化時のレシーバー
     */
    class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
        /**
         * On each connection-change broadcast, the current group is requested. When the group's
         * printer member has the address being connected to, the scan is stopped and
         * ID_CONNECTED_WIFI is sent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            EPLog.d(TAG, "WiFiDirectBroadcastReceiver:onReceive() action = " + action);
            if (action != null) {
                if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION) && mWiFiP2PManager != null) {
                    mWiFiP2PManager.requestGroupInfo(p2pChannnel, new WifiP2pManager.GroupInfoListener() {
                        @Override
                        public void onGroupInfoAvailable(WifiP2pGroup group) {
                            // getP2PPrinterInfo picks the group member treated as the printer; a
                            // null result means no match, and nothing is sent.
                            WifiP2pDevice wifiP2PPrinterInfo = WifiP2pUtils.getInstance(getBaseContext()).getP2PPrinterInfo(group);

                            EPLog.d(TAG, "EXTRA_WIFI_P2P_GROUP = " + group);

                            if (wifiP2PPrinterInfo != null && p2pConnectConfig.deviceAddress.equals(wifiP2PPrinterInfo.deviceAddress)) {
                                EPLog.d(TAG, "P2P Established " + wifiP2PPrinterInfo.deviceName);
                                // Nulling the field keeps onError from interrupting the same
                                // search again.
                                if (searchWiFiDirectPrinter != null) {
                                    searchWiFiDirectPrinter.interrupt();
                                    searchWiFiDirectPrinter = null;
                                }
                                // The signal goes back through the handler, so its status check
                                // decides whether it is still wanted.
                                mHandler.sendEmptyMessage(ID_CONNECTED_WIFI);
                            }
                        }
                    });
                }
            }
        }
    }

    //-----------------------------------------------------
    // ActivityConnectP2Pライフサイクル
    //-----------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel is obtained before the first doShow, so the observer below is attached
        // before any dialog job is queued.
        mModelDialog = new ViewModelProvider(this).get(DialogProgressViewModel.class);

        // Each change takes one entry from the queue: element 0 is the dialog ID and element 1 is
        // do_show or do_dismiss.
        mModelDialog.getDialogJob().observe(this, new Observer<Deque<String[]>>() {
            @Override
            public void onChanged(Deque<String[]> deque) {
                String[] dialogInfo = mModelDialog.checkQueue();
                if (dialogInfo != null) {
                    String dialogID = dialogInfo[0];
                    String dialogCtrl = dialogInfo[1];
                    if (dialogCtrl.equals("do_show")) {
                        showDialog(dialogID);
                    }
                    if (dialogCtrl.equals("do_dismiss")) {
                        dismissDialog(dialogID);
                    }
                }
            }
        });

        // 待ち時間の表示ダイアログ表示
        mModelDialog.doShow(IDD_WIFI_WAITING);

        // 重要(Step1):P2P Managerの取得
        mWiFiP2PManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);

        // The channel's callbacks are delivered on the main looper.
        if (mWiFiP2PManager != null) {
            // 重要(Step2):Channelの初期化
            p2pChannnel = mWiFiP2PManager.initialize(this, getMainLooper(), null);
        }

        // Without Wi-Fi Direct support the flow ends in onError while status is still IDLE.
        if (mWiFiP2PManager == null || p2pChannnel == null) {
            onError();
            return;
        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras these fields keep their prior values. targetSsid is later compared with
        // equals, so the AP name extra is expected. Supplied defaults: showerror false,
        // showconnecttip true, needinfo false, timeout 30.
        if (bundle != null) {
            targetSsid      = bundle.getString("com.epson.iprint.wifidirect.apname");
            showErrorDlg    = bundle.getBoolean("com.epson.iprint.wifidirect.showerror", false);
            showConnectedTip= bundle.getBoolean("com.epson.iprint.wifidirect.showconnecttip", true);
            needInfo        = bundle.getBoolean("com.epson.iprint.wifidirect.needinfo", false);
            timeout         = bundle.getInt("com.epson.iprint.wifidirect.timeout", 30);
        }
        EPLog.i(TAG, "Starting connect :" + targetSsid + " timeout = " + timeout);

        // Android13以降の場合Wi-Fi接続に必要なパーミッションを確認
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33 and later request NEARBY_WIFI_DEVICES with request code 3, and older versions
            // request location with code 2. On success, onActivityResult posts ID_CHECK_WIIFISTATE
            // for both.
            NearbyPermissionManagerActivity.requestPermissionForce(this,
                    NearbyPermissionManagerActivity.PermissionRequest.NEARBY_WIFI_DEVICES,
                    3);
            return;
        } else {
            // Wi-Fi Direct接続に必要なパーミッション LocationPermission or Location Service
            ActivityRequestLocationPermission.requestLocationPermissionForce(this,
                    2);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 4 comes from the network callback path, 2 and 3 from the permission requests in
        // onCreate, and 5 from the OS Wi-Fi settings opened by the SimpleAP dialog.
        switch (requestCode) {
            case ID_LOCATION_PERMISSION_FOR_SSID_CHECK:
                // A refusal closes the waiting dialog, then finishes as cancelled with detail
                // result 1.
                if (resultCode != RESULT_OK) {
                    closeWaitingDialog();
                    setResult(Activity.RESULT_CANCELED);
                    setLastDetailResult(1);
                    finish();
                    return;
                } else {
                    checkCurrentConnection();
                }
                break;
            case 2:
            case 3: {
                if (resultCode != RESULT_OK) {
                    closeWaitingDialog();
                    setResult(Activity.RESULT_CANCELED);
                    setLastDetailResult(1);
                    finish();
                } else {
                    // Posting instead of calling lets the handler's IDLE branch check whether
                    // Wi-Fi is enabled.
                    mHandler.sendEmptyMessage(ID_CHECK_WIIFISTATE);
                }
                break;
            }
            case 5:
                // The OS settings screen's result code is ignored; the Wi-Fi state is simply
                // examined again.
                onEnabledWifi();
                break;
            default:
                break;
        }
    }

    //-----------------------------------------------------
    // ライフサイクル
    //-----------------------------------------------------
    @Override
    protected void onEnabledWifi() {
        // COMPLETED means the supplicant has finished associating with an access point. In that
        // case the check waits for the network callback; otherwise it runs at once.
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        SupplicantState ss = wifiInfo.getSupplicantState();

        if(SupplicantState.COMPLETED.equals(ss)) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            NetworkRequest request  = builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            // registerNetworkCallback reports onAvailable for a matching network that is already
            // up, which is how the current Wi-Fi link gets examined.
            cm.registerNetworkCallback(request, networkCallback);
        } else {
            checkCurrentConnection();
        }
    }

    private void unregisterNetworkCallback(){
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.unregisterNetworkCallback(networkCallback);
    }

    /**
     * NET_CAPABILITY_VALIDATED means the system confirmed internet access on the network. Null
     * capabilities, as for a network already gone, count as not validated.
     */
    private boolean isConnectedToInternetViaWifi(@NonNull final Network network) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
        return nc !=null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * First handles a SimpleAP connection, then reuses or drops any existing P2P link, and finally
     * starts the scan for targetSsid.
     */
    private void checkCurrentConnection(){
        WiFiUtils instance = WiFiUtils.getInstance(this);
        final String currentSSID = instance.getCurSSID();
        // SimpleAPに接続中で無効化できない場合はダイアログで注意書きをだす
        if(WiFiControl.isSimpleAP(currentSSID) && !instance.invalidateSimpleAP(this,instance.getCurNetworkId())){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.str_error_wifi_connecting_failed)
                    .setPositiveButton(getString(R.string.str_goto_wifi_setting), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EPLog.d(TAG, "finish():GOTO_WIFI_SETTINGS");
                            WiFiUtils.showOsWifiSettings(ActivityConnectP2P.this, 5);
                        }
                    })
                    .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EPLog.d(TAG, "finish():RESULT_CANCELED");
                            onError();
                            setLastDetailResult(1);
                        }
                    })
                    .setMessage(getString(R.string.str_notice_delete_simpleAP) + "\n\n" + "SSID: " +
                            currentSSID)
                    .setCancelable(false)
                    .show();
            return;
        }

        WifiP2pUtils p2pUtil = WifiP2pUtils.getInstance(this);
        WifiP2pUtils.ConnectionInfo p2pInfo = p2pUtil.getConnectionInfo();
        // An existing link to the same printer name skips scanning. Setting WIFI_CONNECTING lets
        // the handler's common branch accept ID_CONNECTED_WIFI. Any other link, or none, is
        // disconnected first.
        if (p2pInfo != null) {
            if (targetSsid.equals(p2pInfo.printerName)) {
                EPLog.d(TAG, "Already Connected!!");
                status = Status.WIFI_CONNECTING;
                mHandler.sendEmptyMessage(ID_CONNECTED_WIFI);
                return;
            } else {
                // 他のP2P接続を切断してから接続
                WifiP2pUtils.getInstance(this).disconnect();
            }
        } else {
            WifiP2pUtils.getInstance(this).disconnect();
        }

        // Scan hits come back as ID_RESULT messages on mHandler; a false return is treated as
        // failure.
        if (!searchWiFiDirectPrinter.start(34, mHandler, ID_RESULT, timeout)) {
            onError();
            return;
        }

        // Status is set only after a successful start, so a failed start reports with status
        // unchanged.
        status = Status.WIFI_SCANNING;
    }

    //-----------------------------------------------------
    // for プログレスダイアログ
    //-----------------------------------------------------
    private DialogProgressViewModel mModelDialog;

    /**
     * Builds the fragment for a queued show request and ignores unknown IDs. Both dialogs are
     * non-cancelable, so leaving them goes through the button callbacks.
     */
    private void showDialog(String dialogID) {
        DialogProgressWiFiDirect dialog = null;
        switch (dialogID) {
            case IDD_WIFI_ERROR:
                dialog = DialogProgressWiFiDirect.newInstance(dialogID, 2, getString(R.string.str_error_connecting_printer_p2p), null, getString(android.R.string.ok),null, null);
                break;
            case IDD_WIFI_WAITING:
                dialog = DialogProgressWiFiDirect.newInstance(dialogID, 3, getString(R.string.str_connecting_device_consent) + "\n\n" + getString(R.string.str_connecting_device_consent2), null, getString(R.string.str_cancel),null, null);
                break;
        }
        if (dialog != null) {
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), dialogID);
        }
    }

    /**
     * Looks the dialog up by the tag it was shown with; does nothing when no such fragment is
     * attached.
     */
    private void dismissDialog(String dialogID) {
        DialogFragment oldDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(dialogID);
        if (oldDialog != null)
            oldDialog.dismiss();
    }

    //-----------------------------------------------------
    // ActivityConnectメソッド
    //-----------------------------------------------------
    @Override
    protected void interruptConnecting() {
        // After the base teardown, unregisters the P2P receiver. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered; that is logged, and the
        // field is cleared anyway.
        super.interruptConnecting();

        // 接続状態変化レシーバーの登録解除
        if (p2pStateChangeReciever != null) {
            try {
                unregisterReceiver(p2pStateChangeReciever);
            } catch(IllegalArgumentException e){
                e.printStackTrace();
            }
            p2pStateChangeReciever  = null;
        }
    }

    // for Common
    void onConnectedWiFi() {
        EPLog.d(TAG, "onConnect()");

        // Removing the receiver first stops further connection broadcasts from sending
        // ID_CONNECTED_WIFI again.
        interruptConnecting();

        ManageDefaultNetwork.getInstance(this).resetDefaultNetwork();

        if (showConnectedTip) {
            Toast.makeText(this, getString(R.string.str_notice_wifi_connected), Toast.LENGTH_SHORT).show();
        }

        // Without needinfo the connection alone is the result, reported as RESULT_OK both as the
        // activity result and as the detail result.
        if (!needInfo) {
            closeWaitingDialog();
            status = Status.IDLE;
            setResult(RESULT_OK);
            setLastDetailResult(RESULT_OK);
            finish();
            return;
        }

        // A repeat call is only logged; the flow carries on.
        if (taskFindPrinter != null) {
            EPLog.w(TAG, "Already called onConnect()");
        }

        WifiP2pUtils.ConnectionInfo p2pInfo = WifiP2pUtils.getInstance(this).getConnectionInfo();
        // The expected printer MAC is derived from the P2P MAC using a conversion that depends on
        // whether this device is group owner; ID_FOUND hits are matched against it.
        if (p2pInfo.isGroupOwnerThisDevice) {
            expectedPrtMacAddr = WiFiControl.p2pAddr2PtrAddr(p2pInfo.p2PMacAdder, targetSsid);
        } else {
            expectedPrtMacAddr = WiFiControl.p2pAddr2PtrAddrP2P(p2pInfo.p2PMacAdder, targetSsid);
        }

        status = Status.PRINTER_FINDING;
        // FindPrinterTask reports through mHandler with ID_FOUND and ID_NOT_FOUND, which the
        // PRINTER_FINDING branch handles.
        taskFindPrinter = new FindPrinterTask(mHandler, timeout, ID_FOUND, ID_NOT_FOUND);
        taskFindPrinter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // for Common
    @Override
    void onError() {
        // Tears down according to status. It then either shows the error dialog, whose OK finishes
        // the activity, or finishes at once as cancelled with detail result 2.
        closeWaitingDialog();
        Toast.makeText(this, getString(R.string.str_error_connecting_printer_short), Toast.LENGTH_LONG).show();

        // The scan is stopped whatever the status.
        if (searchWiFiDirectPrinter != null) {
            searchWiFiDirectPrinter.interrupt();
            searchWiFiDirectPrinter = null;
        }

        switch (status) {
            case IDLE:
                break;
            case WIFI_CONNECTING:
                // A null p2pConnectConfig means connect was never set up, so there is nothing to
                // unregister or cancel.
                if (p2pConnectConfig != null) {
                    interruptConnecting();
                    if (mWiFiP2PManager != null) {
                        EPLog.d(TAG, "cancelConnect() " + targetSsid);
                        mWiFiP2PManager.cancelConnect(p2pChannnel, null);
                        p2pConnectConfig = null;
                    }
                }
                break;
            case PRINTER_FINDING:
                // Cancels the printer search and clears the field.
                if (taskFindPrinter != null) {
                    taskFindPrinter.cancel();
                    taskFindPrinter = null;
                }
                break;
            case WIFI_CONNECTED:
                break;
            case WIFI_SCANNING:
                break;
        }

        if (showErrorDlg) {
            mModelDialog.doShow(IDD_WIFI_ERROR);
        } else {
            EPLog.d(TAG, "finish():RESULT_CANCELED");
            setResult(Activity.RESULT_CANCELED);
            setLastDetailResult(2);
            finish();
        }
    }

    @Override
    void closeWaitingDialog() {
        EPLog.d(TAG, "Called closeWaitingDialog()");
        try {
            // Dismissal goes through the same queue as showing. An IllegalArgumentException is
            // taken to mean the dialog is already gone.
            mModelDialog.doDismiss(IDD_WIFI_WAITING);
        } catch (IllegalArgumentException e) {
            EPLog.d(TAG, "IDD_WIFI_WAITING already closed");
        }
    }

    @Override
    void setupObserver() {
        super.setupObserver();

        // Called right after status becomes WIFI_CONNECTING; paired with the unregister in
        // interruptConnecting.
        p2pStateChangeReciever = new WiFiDirectBroadcastReceiver();
        registerReceiver(p2pStateChangeReciever, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    //-----------------------------------------------------
    // for DialogFragment listener
    //-----------------------------------------------------
    @Override
    public void onPositiveClick(String dialogID) {
        // OK on the error dialog finishes the activity as cancelled. The waiting dialog's button
        // is Cancel: clearing showErrorDlg makes onError finish at once instead of showing the
        // error dialog.
        switch (dialogID) {
            case IDD_WIFI_ERROR:
                EPLog.d(TAG, "finish():RESULT_CANCELED");
                setResult(Activity.RESULT_CANCELED);
                setLastDetailResult(2);
                finish();
                break;
            case IDD_WIFI_WAITING:
                showErrorDlg = false;
                onError();
                break;
        }
    }

    /**
     * Left empty: neither dialog is cancelable, and only the positive button is acted on.
     */
    @Override
    public void onNegativeClick(String dialogID) {
    }

    @Override
    public void onNeutralClick(String dialogID) {
    }

    @Override
    public void onCancelDialog(String dialog) {
    }
}
