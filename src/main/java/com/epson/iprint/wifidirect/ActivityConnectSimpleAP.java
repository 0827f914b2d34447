/*
 * Connects the device to a printer's wireless access point and returns the outcome to the caller.
 * It first checks location permission and location settings where WiFiUtils says they are needed,
 * makes sure Wi-Fi is on, then either adds a network from the passed SSID and password or scans
 * for an already-known one. One Handler drives the flow, acting on each message according to the
 * current Status; the scan, a broadcast receiver, a timeout task, a printer search task and the
 * permission and settings callbacks all report back through it. On success it finishes with
 * RESULT_OK, carrying the printer's extras when NEEDINFO was set; failures and refusals finish
 * with RESULT_CANCELED.
 */
package com.epson.iprint.wifidirect;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

/**
 * The three GoogleApiClient callbacks below have empty bodies; the activity is passed as listener
 * when checkLocationPreference builds its client.
 */
public class ActivityConnectSimpleAP extends Activity implements  GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "ActivityConnectSimpleAP";

    // Request ID
    private static final int ID_RESULT = 0;
    /**
     * ID_RESULT, ID_FOUND and ID_NOT_FOUND are Handler message codes. ID_ENABLED_WIFI and
     * ID_ENABLED_LOCATIONSETTINGS reuse the values 1 and 2, but they are request codes for
     * onActivityResult, so the two sets never meet.
     */
    private static final int ID_FOUND = 1;
    private static final int ID_NOT_FOUND = 2;
    private static final int ID_ENABLED_WIFI = 1;
    /**
     * checkLocationPermission passes the literal 3 to requestPermissions, so this constant must
     * stay 3 for onRequestPermissionsResult to match it.
     */
    private static final int ID_ENABLED_LOCATIONPERMISSION = 3;
    private static final int ID_ENABLED_LOCATIONSETTINGS = 2;
    /**
     * These internal Handler codes (10 to 12) are kept apart from the result codes 0 to 2 that the
     * same Handler receives.
     */
    private static final int ID_CONNECTED_WIFI = 10;
    private static final int ID_CHECK_WIIFISTATE = 11;
    private static final int ID_CHECK_LOCATIONSETTINGS = 12;

    // Intent Extra Key
    public static final String APNAME = "com.epson.iprint.wifidirect.apname";
    /**
     * Key for the password used only when CREATE is true and the network is added by
     * WiFiUtils.createSimpleAP.
     */
    public static final String APPASS = "com.epson.iprint.wifidirect.appass";
    public static final String SHOWERROR = "com.epson.iprint.wifidirect.showerror";
    public static final String SHOWTIP = "com.epson.iprint.wifidirect.showconnecttip";
    public static final String CREATE = "com.epson.iprint.wifidirect.create";
    public static final String NEEDINFO = "com.epson.iprint.wifidirect.needinfo";
    /**
     * Value is in seconds; setupObserver turns it into milliseconds, and the same number is passed
     * to the known-network search and to FindPrinterTask.
     */
    public static final String TIMEOUT = "com.epson.iprint.wifidirect.timeout";

    public static final int CONNECTING_TIMEOUT = 30; // 接続確認のタイムアウト時間(sec)
    /**
     * Milliseconds between seeing the target SSID connected and posting ID_CONNECTED_WIFI to the
     * Handler.
     */
    private static final int DELAY_CONNECTED_WIFI = 1000; // wifi接続してからMessageが来るまでのディレイ
    /**
     * Compared with '>' in the receiver, so the sixth ASSOCIATING supplicant state seen while
     * connecting triggers onError.
     */
    private static final int MAX_RETRY_CONNECTING = 5; // 接続処理中ステートの許容回数
    /**
     * onCreateDialog switches on the literals 0 and 1, so these ids must keep those values.
     */
    final int IDD_WIFI_WATING = 0;
    final int IDD_WIFI_ERROR  = 1;

    WifiManager mWifiManager = null;
    ConnectingObserver connectingObserver = new ConnectingObserver();
    SearchKnownSimpleAP findKnownSimpleAP = new SearchKnownSimpleAP();
    /**
     * Non-null only while registered by setupObserver; interruputConnecting unregisters it and
     * sets it back to null.
     */
    NetworkStateChangeReciever networkStateChangeReciever = null;
    /**
     * Set only while a printer search is running; interruptFindingPrinter cancels it and clears
     * the reference.
     */
    FindPrinterTask taskFindPrinter = null;
    
    // 接続対象
    String targetSsid = "";
    /**
     * Both are overwritten from the launching intent's extras in onCreate when any extras are
     * present.
     */
    String targetPass = "";
    
    // 各制御フラグ
    boolean showErrorDlg = false;
    boolean createSimpleAP = false;
    boolean needInfo = false;
    boolean showConnectedTip = true;
    /**
     * Seconds; defaults to CONNECTING_TIMEOUT when the TIMEOUT extra is missing.
     */
    int timeout = CONNECTING_TIMEOUT;
    
    /**
     * WIFI_CONNECTED has no case of its own in the Handler, so any message arriving in that state
     * is dropped by the default branch.
     */
    enum Status {
        IDLE,
        WIFI_SCANNING,
        WIFI_CONNECTING,
        WIFI_CONNECTED,
        PRINTER_FINDING,
    }

    private Status status = Status.IDLE; // このActivityの制御状態
    /**
     * Incremented for each ASSOCIATING state seen while status is WIFI_CONNECTING.
     */
    private int retryConnecting = 0; // 接続処理のリトライ回数

    // 接続処理中(未完)のNetwork ID
    private int connectingNetworkId = -1;

    // ステータスチェックをmHandlerで行う
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // IDLE and PRINTER_FINDING return from their cases; WIFI_SCANNING and WIFI_CONNECTING
            // break instead, falling through to the ID_CONNECTED_WIFI check at the end.
            switch (status) {
            case IDLE: // アイドル状態
                switch (msg.what) {
                // Reached after location permission is granted; checks location settings first
                // when they are needed, otherwise goes straight to the Wi-Fi check.
                case ID_CHECK_LOCATIONSETTINGS:
                    if( WiFiUtils.isNeedLocationPermission(ActivityConnectSimpleAP.this) ){
                        checkLocationPreference();
                    }else{
                        mHandler.sendEmptyMessage(ID_CHECK_WIIFISTATE);
                    }
                    break;

                case ID_CHECK_WIIFISTATE:
                    // With Wi-Fi off, ActivityControlWiFi is started and the flow resumes in
                    // onActivityResult under ID_ENABLED_WIFI.
                    if(!mWifiManager.isWifiEnabled()){
                        // ユーザにWi-Fiを有効にしてもらって、リザルトで接続開始
                        Intent newIntent = new Intent(ActivityConnectSimpleAP.this, ActivityControlWiFi.class);
                        startActivityForResult(newIntent, ID_ENABLED_WIFI);
                        break;
                    }
                    // ここに到達する：Wi-Fi有効

                    onEnabledWifi();
                    break;
                }
                return;

            case WIFI_SCANNING: // Wi-Fi検索中
                switch (msg.what) {
                case ID_RESULT:
                    Bundle bundle = msg.getData();
                    // An empty or missing bundle means the search found nothing; status goes back
                    // to IDLE first so onError skips network removal and just finishes.
                    if ((bundle == null) || bundle.isEmpty()) {
                        EPLog.e(TAG,"Not Found Network");
                        status = Status.IDLE;
                        onError();
                        break;
                    }

                    // Results for any other SSID are ignored and the state stays WIFI_SCANNING,
                    // waiting for a further result.
                    if(targetSsid.equals(bundle.getString("ssid"))) {
                        // 追加して接続
                        findKnownSimpleAP.interruput(); // 接続処理に切り替わるので念のため終わらせておく
                        // Stored before enabling so onError can remove this network if the
                        // connection later fails.
                        connectingNetworkId = bundle.getInt("id");
                        // If enabling fails, status is still WIFI_SCANNING, so onError only closes
                        // the dialog and finishes canceled.
                        if (!WiFiUtils.enableSimpleAP(ActivityConnectSimpleAP.this, mWifiManager, connectingNetworkId, bundle.getString("ssid"))) {
                            onError();
                            break;
                        }
                        // 接続状態監視開始
                        status = Status.WIFI_CONNECTING;
                        setupObserver();
                    }
                    break;
                }
                break;

            case WIFI_CONNECTING: // Wi-Fi接続中
                // While connecting, only ID_CONNECTED_WIFI matters, and it is handled by the
                // switch after this one.
                break;

            case PRINTER_FINDING: // プリンター検索中
                switch (msg.what) {
                    case ID_FOUND:
                        Bundle bundle = msg.getData();
                        // A bundle missing any of name, ip or id is ignored, and the Handler keeps
                        // waiting for a later ID_FOUND or ID_NOT_FOUND.
                        if( bundle != null){
                            String name = bundle.getString("name");
                            String ip = bundle.getString("ip");
                            String id = bundle.getString("id");
                            if( name != null && ip != null && id != null) {
                                EPLog.i(TAG, "epsWrapperFindPrinter Success");
                                interruptFindingPrinter();
                                // 見つかったプリンタの情報を返却する
                                Intent intent = new Intent();
                                // The whole result bundle, including name, ip and id, goes back to
                                // the caller as the result extras.
                                intent.putExtras(bundle);
                                onConnectedPrinter(intent);
                            }
                        }
                        break;
                    case ID_NOT_FOUND:
                        onError();
                        break;
                }
                return;

            // Covers WIFI_CONNECTED, so repeated delayed ID_CONNECTED_WIFI messages posted by the
            // receiver are dropped once the first has been handled.
            default:
                return;
            }

            // Wi-Fi接続完了の通知は検索中・接続中のみ受け付ける
            switch (msg.what) {
            // Status changes before onConnectedWiFi runs so that a second copy of this message
            // cannot start the post-connect work again.
            case ID_CONNECTED_WIFI:
                status = Status.WIFI_CONNECTED;
                onConnectedWiFi();
                break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        // 処理中ダイアログを表示
        showDialog(IDD_WIFI_WATING);

        // intent内のデータを取得
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // Without extras, every field keeps its initial value, including an empty targetSsid.
        if( bundle != null ){
            targetSsid = bundle.getString(APNAME);
            targetPass = bundle.getString(APPASS);
            showErrorDlg = bundle.getBoolean(SHOWERROR, false);
            showConnectedTip = bundle.getBoolean(SHOWTIP, true);
            createSimpleAP = bundle.getBoolean(CREATE, false);
            needInfo = bundle.getBoolean(NEEDINFO, false);
            timeout = bundle.getInt(TIMEOUT, CONNECTING_TIMEOUT);
        }

        // Devices that need location permission go through the permission, then settings, then
        // Wi-Fi checks; others start with the Wi-Fi check.
        if( WiFiUtils.isNeedLocationPermission(ActivityConnectSimpleAP.this) ){
            // パーミッションチェック
            checkLocationPermission();
        }else{
            // Wi-Fi接続状態の監視開始(Wi-Fiが有効になっていない場合は有効になってから)
            mHandler.sendEmptyMessage(ID_CHECK_WIIFISTATE);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case ID_ENABLED_LOCATIONPERMISSION:{
                // Looks for a granted coarse-location entry; empty arrays, as from an interrupted
                // request, fall through to cancelling the activity.
                for(int i=0; i<permissions.length; i++) {
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]) &&
                            grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        EPLog.d(TAG, "PERMISSION_GRANTED ACCESS_COARSE_LOCATION");
                        // Continues to the location-settings check rather than straight to Wi-Fi.
                        mHandler.sendEmptyMessage(ID_CHECK_LOCATIONSETTINGS);
                        return;
                    }
                }
                // ここに来る場合パーミッションを許可していない
                closeWatingDialog();
                // 許可されていないのでActivityを終了させる。
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // Result of ActivityControlWiFi, started from the Handler when Wi-Fi was off.
        case ID_ENABLED_WIFI:
            switch (resultCode) {
            case RESULT_OK:
                onEnabledWifi();
                break;

            default:
                // Cancel時の処理
                closeWatingDialog(); // 処理中のダイアログを落とす
                // ユーザーがWi-Fiを有効にしなかったのでActivityを終了させる。
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
            break;
        // Result of the system location-settings dialog started by startResolutionForResult in
        // checkLocationPreference.
        case ID_ENABLED_LOCATIONSETTINGS:
            switch(resultCode){
            case RESULT_OK:
                mHandler.sendEmptyMessage(ID_CHECK_WIIFISTATE);
                break;
            default:
                // Cancel時の処理
                closeWatingDialog(); // 処理中のダイアログを落とす
                // 許可されていないのでActivityを終了させる。
                setResult(RESULT_CANCELED);
                finish();
                break;
            }
        }
    }

    // Wifiが有効になったら呼ばれるメソッド
    protected void onEnabledWifi() {
        // 有効になったWi-Fiで、SimpleAPへの接続処理を開始する

        if(createSimpleAP){
            // SimpleAP作成処理
            connectingNetworkId = WiFiUtils.createSimpleAP(this, mWifiManager, targetSsid, targetPass);
            // A return of -1 from createSimpleAP means the network was not added; status is still
            // IDLE, so onError removes nothing and finishes canceled.
            if (connectingNetworkId == -1) {
                // 「ネットワーク追加失敗」
                onError();
                return;
            } else {
                // 接続状態監視開始
                status = Status.WIFI_CONNECTING;
                // Status is set before the observer starts so that connection broadcasts and a
                // timeout are handled as connection failures.
                setupObserver();
            }
        } else {
            // 既に登録済みのSimpleAPへ接続する。
        
            // 検索開始
            if (!findKnownSimpleAP.start(this, mHandler, ID_RESULT, timeout)) {
                onError();
                return;
            }

            // Scan results arrive as ID_RESULT messages, which the Handler acts on only in this
            // state.
            status = Status.WIFI_SCANNING;
        }
    }

    @Override
    protected void onResume() {
        EPLog.d(TAG, "onResume()");
        super.onResume();

        // NFC foreground dispatch is enabled only while the activity is in the foreground and is
        // released again in onPause.
        NfcDispatchUtils.enableForegroundDispatch(this, null, null);

        // 画面ロック不許可
        EPLog.d(TAG, "addFlags : FLAG_KEEP_SCREEN_ON ");
        // Keeps the screen on while connecting; onPause clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        EPLog.d(TAG, "onPause()");
        super.onPause();

        NfcDispatchUtils.disableForegroundDispatch(this);

        // 画面のロック不許可を解除
        EPLog.e(TAG, "clearFlags : FLAG_KEEP_SCREEN_ON ");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        EPLog.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EPLog.d(TAG, "onDestroy()");
        super.onDestroy();
        // Stops the scan, the timeout task, the receiver and any printer search, and sets status
        // to IDLE.
        interruput();
    }

    @Override
    public void onBackPressed() {
        EPLog.d(TAG, "onBackPressed()");
        super.onBackPressed();
        // Finishes through the superclass first, then stops all background monitoring as onDestroy
        // does.
        interruput();
    }

    // 位置情報のパーミッション許可確認
    @TargetApi(Build.VERSION_CODES.M)
    private void checkLocationPermission(){
        // Called only when WiFiUtils says location permission is needed; if it is already granted,
        // the flow goes straight to the settings check.
        if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //　パーミッションの許可を求めていない場合
            requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 3);
        }else{
            //　許可してもらっている場合
            mHandler.sendEmptyMessage(ID_CHECK_LOCATIONSETTINGS);
        }
    }

    // LocationSetting有効化の確認
    private void checkLocationPreference() {
        // A new client is built on each call, with this activity registered for the connection
        // callbacks.
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();

        try{
            googleApiClient.connect();

            // Requests balanced-power location so the settings check can report whether location
            // must be switched on.
            LocationRequest locationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .setAlwaysShow(true)
                    .addLocationRequest(locationRequest);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

            // The callback decides the next step: go on to the Wi-Fi check, show the system
            // dialog, or finish canceled.
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final com.google.android.gms.common.api.Status status = result.getStatus();
                    switch ( status.getStatusCode() ) {
                        // LocationSettingsが有効な場合
                        case LocationSettingsStatusCodes.SUCCESS : {
                            mHandler.sendEmptyMessage(ID_CHECK_WIIFISTATE);
                            break;
                        }

                        // LocationSettingsを無効にしている場合
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED : {
                            try {
                                status.startResolutionForResult(ActivityConnectSimpleAP.this, ID_ENABLED_LOCATIONSETTINGS);
                            }catch(IntentSender.SendIntentException e){
                            }
                            break;
                        }

                        // Any other status code ends the activity canceled.
                        default : {
                            closeWatingDialog();
                            setResult(RESULT_CANCELED);
                            finish();
                            break;
                        }
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Connection events are not acted on; only the settings result callback moves the flow
     * forward.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult){

    }

    @Override
    public void onConnected(Bundle bundle){

    }

    @Override
    public void onConnectionSuspended(int cause){

    }

    // 監視処理を止める
    void interruput() {
        // Setting IDLE first means later scan results or connection notices hit the IDLE case,
        // which handles only codes 11 and 12, and are dropped.
        status = Status.IDLE;
        findKnownSimpleAP.interruput();
        interruputConnecting();
        interruptFindingPrinter();
    }

    /**
     * Clearing the reference lets a later onConnectedWiFi start a search without the "already
     * called" warning.
     */
    void interruptFindingPrinter() {
        if (taskFindPrinter != null) {
            taskFindPrinter.cancel();
            taskFindPrinter = null;
        }
    }

    /**
     * The null check lets this run more than once, since unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    void interruputConnecting() {
        // 接続監視停止
        connectingObserver.interrunpt();

        // 接続状態監視の解除
        if (networkStateChangeReciever != null) {
            unregisterReceiver(networkStateChangeReciever);
            networkStateChangeReciever = null;
        }

    }

    /**
     * Monitoring stops first so the timeout task cannot call onError and further broadcasts are no
     * longer received.
     */
    void onConnectedWiFi() {
        EPLog.d(TAG, "onConnect()");

        // 監視処理を停止
        interruputConnecting();


        // Waits off the main thread for WiFiUtils.waitConnected; onPostExecute then continues on
        // the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // IPが割り当たるまでまつ。
                WiFiUtils.waitConnected(ActivityConnectSimpleAP.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (showConnectedTip) {
                    Toast.makeText(ActivityConnectSimpleAP.this, ActivityConnectSimpleAP.this.getString(R.string.str_notice_wifi_connected), Toast.LENGTH_SHORT).show();
                }

                // With needInfo, the search results come back to the Handler as ID_FOUND or
                // ID_NOT_FOUND under PRINTER_FINDING; otherwise the activity finishes with
                // RESULT_OK at once.
                if( needInfo ){
                    // An existing task is only logged, and a new task is still created and
                    // started.
                    if (taskFindPrinter != null) {
                        EPLog.w(TAG, "Already called onConnect()");
                    }
                    // プリンタを検索して情報を補う
                    status = Status.PRINTER_FINDING;
                    taskFindPrinter = new FindPrinterTask(mHandler, timeout, ID_FOUND, ID_NOT_FOUND);
                    taskFindPrinter.execute();
                }else{
                    // 終了
                    closeWatingDialog();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.execute();
    }

    /**
     * The intent carries the found printer's bundle back to the caller.
     */
    void onConnectedPrinter(Intent intent) {
        EPLog.d(TAG, "finish():RESULT_OK");
        // 処理終了
        closeWatingDialog();
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Cleanup runs only when status is WIFI_CONNECTING and a network id is known. For example,
     * after adding network 7: the receiver is unregistered, network 7 is removed, the id is reset
     * to -1, and the earlier network is reconnected.
     */
    void onError() {
        // 処理中のダイアログを落とす
        closeWatingDialog();

        // プリンタへの接続に失敗した旨表示する
        Toast.makeText(ActivityConnectSimpleAP.this,
                getString(R.string.str_error_connecting_printer_short),
                Toast.LENGTH_LONG).show();

        // 接続処理中でなければ以下の処理をスキップ
        if (status == Status.WIFI_CONNECTING) {
            if (connectingNetworkId != -1) {
                interruputConnecting();

                // 追加したネットワークを削除する
                WiFiUtils.removeNetwork(this, mWifiManager, connectingNetworkId);
                connectingNetworkId = -1;

                // 追加する前に有効だったネットワークを再度有効にする
                WiFiUtils.reConnectNetwork(this, mWifiManager);

                // エラー表示を行う
                if (showErrorDlg) {
                    // With showErrorDlg, finishing waits until the error dialog's OK button is
                    // pressed, which then finishes with RESULT_CANCELED.
                    showDialog(IDD_WIFI_ERROR);
                    return;
                }
            }
        }

        EPLog.d(TAG, "finish():RESULT_CANCELED");
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * dismissDialog throws IllegalArgumentException for a dialog that was never shown; catching it
     * lets this be called repeatedly.
     */
    void closeWatingDialog(){
        EPLog.d(TAG, "Called closeWatingDialog()");

        try {
            dismissDialog(IDD_WIFI_WATING);
        } catch (IllegalArgumentException e) {
            EPLog.d(TAG, "IDD_WIFI_WATING already closed");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        // Case 0 is IDD_WIFI_WATING: a progress dialog that the back key cannot dismiss, shown
        // from onCreate until a result is set.
        case 0:
            ProgressDialog pDialog = new ProgressDialog(this);

            pDialog.setMessage(getResources().getString(R.string.str_connecting_printer));
            
            pDialog.setCancelable(false);
            dialog = pDialog;
            break;

        // Case 1 is IDD_WIFI_ERROR, shown from onError.
        case 1:
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            EPLog.d(TAG, "finish():RESULT_CANCELED");
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    })
                    .setMessage(getString(R.string.str_error_connecting_printer))
                    .setCancelable(false);

            dialog = dialogBuilder.create();
            break;
        }
        return dialog;
    }

    /**
     * One receiver instance is registered for three actions, and a single unregisterReceiver
     * removes all three registrations. The timeout is converted to milliseconds, for example 30 s
     * becomes 30000 ms.
     */
    void setupObserver() {
        // 接続状態監視
        networkStateChangeReciever = new NetworkStateChangeReciever();
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(networkStateChangeReciever, filter);

        filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(networkStateChangeReciever, filter);

        filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(networkStateChangeReciever, filter);

        // タイムアウト監視を開始する
        connectingObserver.start(timeout * 1000);
    }

    // 接続処理状態の監視
    class ConnectingObserver {
        /**
         * The running timeout task; interrunpt cancels it.
         */
        AsyncTask<Void, Void, Void> observerTask = null;
    
        void start(final int timeout) {
            // Cancels any previous timeout so that only one countdown can end in onError.
            interrunpt();

            EPLog.d(TAG, "Start ConnectingObserver");
            observerTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Counts milliseconds in 100 ms sleeps, for example 30000 gives 300
                        // sleeps. Cancellation is checked after each sleep, so a stop takes effect
                        // within about 100 ms.
                        for (int i = 0; i < timeout; i = i + 100) {

                            Thread.sleep(100);

                            if (isCancelled()) {
                                break;
                            }

                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                // AsyncTask does not call onPostExecute for a cancelled task, so onError runs only
                // when the full timeout has passed.
                @Override
                protected void onPostExecute(Void result) {
                    // 接続に失敗しているので、接続処理を中止し、Wi-Fi.SimAP再接続
                    EPLog.i(TAG, "Timeout ConnectingObserver");
                    onError();
                }
            }.execute();

        }
        
        void interrunpt() {
            // AsyncTaskを強制終了
            if (observerTask != null) {
                // cancel(false) does not interrupt the sleep; the loop ends at its next
                // isCancelled check.
                if ((observerTask.getStatus() == AsyncTask.Status.RUNNING) && !observerTask.isCancelled()) {
                    EPLog.d(TAG, "Stop ConnectingObserver");
                    observerTask.cancel(false);
                }
            }
        }
    }
    
    class NetworkStateChangeReciever extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Wi-Fi on/off changes are only logged.
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                // Wi-Fiの状態が変更された際に呼び出される
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                EPLog.d(TAG, String.format("WiFi State Change : wifiState = %d", wifiState));
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // ネットワークの状態が変更された際に呼び出される
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                EPLog.d(TAG, "Network State Changed:" + info.toString());

                // A connection counts only if the current SSID equals targetSsid; each such
                // broadcast posts a delayed ID_CONNECTED_WIFI, and the Handler ignores the extra
                // copies.
                if (true == info.isConnected()) {
                    // 指定のSSIDへの接続が完了すれば処理成功
                    if (targetSsid.equals(WiFiUtils.getCurSSID(mWifiManager))) {
                        EPLog.i(TAG, "Wi-Fi connected.");
                        // 接続完了の通知を遅延させる
                        mHandler.sendEmptyMessageDelayed(ID_CONNECTED_WIFI, DELAY_CONNECTED_WIFI);
                    }
                }
            } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                // ステート変更
                SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                EPLog.d(TAG, "Supplicant State Changed: State = " + state.toString());
                
                // エラーの場合
                if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)){
                    Integer nSupplicantError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                    EPLog.d(TAG, "Supplicant State Changed: ErrorCode = " + nSupplicantError.toString());
                    if (status == Status.WIFI_CONNECTING) {
                        EPLog.d(TAG, "EXTRA_SUPPLICANT_ERROR");
                        onError();
                        return;
                    }
                }

                // 接続中
                if (state == SupplicantState.ASSOCIATING) {
                    // 接続処理中ステートが数回続いた場合は、接続失敗と判断する。
                    if (status == Status.WIFI_CONNECTING) {
                        retryConnecting++;
                        if (retryConnecting > MAX_RETRY_CONNECTING) {
                            EPLog.d(TAG, "Connecting Retry timeout");
                            onError();
                        }
                    }
                }
            }
        }
    }

}
