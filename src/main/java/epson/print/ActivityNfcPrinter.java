/*
 * Carries out printer and scanner setup from Epson NFC tag data that arrives in the launching
 * intent. onCreate rejects a tag without this app's AAR, and a tag whose interface data shows the
 * printer powered off. It then walks a chain of mHandler messages: check Wi-Fi access, probe the
 * tag's IPv4 address over the current network, fall back to joining the printer's SimpleAP and
 * searching, probe and register the printer, register the scanner, and finish. foundPrinter is the
 * shared state between the search callbacks (FOUND_PRINTER messages) and the steps that follow.
 * Results of the Wi-Fi, permission and SimpleAP activities come back through onActivityResult and
 * re-enter the chain. Every failure goes through showErrorMessage, which finishes with
 * RESULT_CANCELED.
 */
package epson.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.epson.mobilephone.common.maintain2.MaintainPrinter2;
import com.epson.mobilephone.common.wifidirect.ActivityControlWiFi;
import com.epson.mobilephone.common.wifidirect.ActivityRequestLocationPermission;
import com.epson.mobilephone.common.wifidirect.MacAddrUtils;
import com.epson.mobilephone.common.wifidirect.NfcTagUtils;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.ExternalFileUtils;
import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.Util.EPLog;
import epson.print.screen.WorkingDialog;
import epson.scan.lib.EscanLibException;
import epson.scan.lib.ScanSettingHelper;
import epson.scan.lib.ScannerInfo;
import epson.scan.lib.escanLib;

import java.io.File;
import java.io.IOException;

/**
 * Single-use activity: each run follows one tag from onCreate to finish(), and nothing restarts
 * the chain when a newer intent arrives.
 */
public class ActivityNfcPrinter extends Activity {
    /**
     * Extras added to the result intent only in the CHANGE_SCANNER_ONLY branch of FINISH.
     */
    private static final String IS_NEW_SAVE = "IS_NEW_SAVE";
    private static final String NO_CLEAR_RESULT = "NO_CLEAR_RESULT";

    /**
     * Bundle keys read from a FOUND_PRINTER message to build the MyPrinter that the search
     * reported.
     */
    private static final String PRINTER_NAME  = "name";
    private static final String PRINTER_IP    = "ip";
    private static final String PRINTER_ID    = "id";
    private static final String PRINTER_SERIAL_NO    = "serial_no";

    /**
     * Values of Message.what for mHandler. The usual order is CHECK_WIFIACCESSS, then
     * CONNECT_PRINTER_VIA_INFRA or CONNECT_SIMPLEAP_PRINTER, with CONNECT_SIMPLEAP in between on
     * fallback, then PROBE_PRINTER and/or PROBE_SCANNER, and finally FINISH.
     */
    private static final int CHECK_WIFIACCESSS = 8;
    private static final int CONNECT_PRINTER_VIA_INFRA = 9;
    private static final int CONNECT_SIMPLEAP = 10;
    private static final int CONNECT_SIMPLEAP_PRINTER = 11;
    private static final int PROBE_PRINTER = 12;
    private static final int PROBE_SCANNER = 13;
    private static final int FINISH = 20;

    /**
     * Request codes for activities started here or by the WiFiDirectManager and permission
     * helpers; onActivityResult switches on them.
     */
    private static final int ENABLED_WIFI = 1;
    private static final int WIFI_SETTINGS = 4;
    private static final int CONNECTED_SIMPLEAP = 2;
    private static final int REQUEST_LOCATION_PERMISSION = 3;

    /**
     * Intent extra keys. CHANGEMODE chooses which devices get registered: home mode registers the
     * printer then the scanner, and the other two modes register only one.
     */
    public static final String CONNECTINFO = "connectInfo";
    public static final String CHANGEMODE = "changeMode";
    public static final int CHANGE_HOME = 0;
    public static final int CHANGE_PRINTER_ONLY = 1;
    public static final int CHANGE_SCANNER_ONLY = 2;
    /**
     * Passed as the first argument of doProbePrinter on the infrastructure path.
     */
    public static final int SEARCH_TIME_INFRA = 5;

    /**
     * Message.what that the printer library uses to report search results once
     * setHanlder(mHandler) has been called; it is a different number space from the CHANGE_
     * constants. EPS_COMM_BID is the argument to doInitDriver in onCreate.
     */
    private static final int FOUND_PRINTER = 0;
    private static final int EPS_COMM_BID = 2;

    /**
     * Set as each connection phase starts but only logged in onResume; no branch reads it to make
     * a decision.
     */
    NfcStatus status = NfcStatus.INIT;
    /**
     * NFCタグから取り出した接続情報
     */
    private NfcTagUtils.EpsonNfcConnectInfo connectInfo;
    /**
     * Copied from connectInfo in onCreate and never reassigned. printerStatus is a bit set that
     * the later steps test with fixed masks.
     */
    private String strMacAdress;
    private String strSSID;
    private String strPass;
    private String strInitPass;
    private String strIpAddressV4;
    private String strIpAddressV4SimpleAP;
    private int printerStatus;
    private static final String TAG = "ActivityChangeWifiPrinter";

    /**
     * Shown before each background search or probe. It is dismissed only in onDestroy, so it stays
     * up while later steps and error dialogs run.
     */
    WorkingDialog progress;

    /**
     * Static, so every instance of this activity shares the same printer driver object and scanner
     * library object.
     */
    private static MaintainPrinter2 mPrinter = MaintainPrinter2.getInstance();

    private static escanLib mScanner = new escanLib();

    /**
     * SimpleAP接続をRetryするときのstatus
     */
    NfcSimpleApRetryStatus retrystatus = NfcSimpleApRetryStatus.FIRST_CONNECTION;

    /**
     * Set to RETRY_CONNECTION at most once, in onActivityResult, and never set back. That limits
     * each run to one retry of the SimpleAP join using the initial password.
     */
    enum NfcSimpleApRetryStatus {
        FIRST_CONNECTION,
        RETRY_CONNECTION
    }

    /**
     * NFCのNFC接続するときのステータス
     */
    enum NfcStatus {
        INIT, ENABLING_WIFI, CONNECTING_PRINTER_VIA_INFRA, CONNECTING_SIMPLEAP, CONNECTING_PRINTER_VIA_SIMPLEAP
    }

    /**
     * Read from the intent in onCreate only after the tag checks pass. It defaults to CHANGE_HOME
     * when the extra is missing.
     */
    private int nChangeMode = CHANGE_HOME;

    /**
     * Stays null until a FOUND_PRINTER message with a Bundle arrives. Both search paths decide
     * success by this field in onPostExecute, not by the integer the search returns.
     */
    private MyPrinter foundPrinter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The printer driver is initialised before anything else, because every later step calls
        // into mPrinter.
        mPrinter.doInitDriver(this, EPS_COMM_BID);
        progress = new WorkingDialog(this);

        // The rest of onCreate assumes this extra is present; every connection parameter below is
        // read from it.
        connectInfo = getIntent().getParcelableExtra(CONNECTINFO);
        strMacAdress = connectInfo.macAdress;
        strSSID = connectInfo.ssid;
        strPass = connectInfo.password;
        strInitPass = connectInfo.initialpassword;
        strIpAddressV4 = connectInfo.ipAddressV4;
        strIpAddressV4SimpleAP = connectInfo.ipAddressV4SimpleAP;
        printerStatus = connectInfo.printerStatus;

        // A rejected tag shows a dialog and returns, so no network step starts; the dialog's OK
        // then finishes the activity.
        if (!connectInfo.hasOwnAAR(this)) {
            showErrorMessage(R.string.nfc_connect_error_aar_title,
                    R.string.nfc_connect_error_aar);
            return;
        }

        if (connectInfo.isTagWithInterface() &&
                ((printerStatus & 0x00000001) == 0)) {
            // NFCタグにインターフェース情報付きで、プリンタの電源OFF
            showErrorMessage(R.string.nfc_connect_error_power_off_title,
                    R.string.nfc_connect_error_power_off);
            return;
        }

        // The mode is read only after both tag checks pass, because an error return never uses it.
        nChangeMode = getIntent().getIntExtra(CHANGEMODE, CHANGE_HOME);
        // Entry point of the connection chain; everything after this is driven by dialogs,
        // activity results and handler messages.
        checkConnectionOrConnectToWifi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog window from outliving the activity, whichever path
        // ended it.
        if (progress.isShowing())
            progress.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For each request code, only RESULT_OK and RESULT_CANCELED are acted on; any other result
        // code leaves the activity waiting.
        switch (requestCode) {
            case ENABLED_WIFI:
                if (resultCode == RESULT_OK) {
                    // Enabling Wi-Fi and granting location permission both go back to
                    // CHECK_WIFIACCESSS, so the permission and SSID checks run again with the new
                    // state.
                    mHandler.sendEmptyMessage(CHECK_WIFIACCESSS);
                } else if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case REQUEST_LOCATION_PERMISSION:
                if (resultCode == RESULT_OK) {
                    mHandler.sendEmptyMessage(CHECK_WIFIACCESSS);
                } else if (resultCode == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case CONNECTED_SIMPLEAP:
                //SimpleAP接続完了
                if (resultCode == RESULT_OK) {
                    // The flag is set before the search starts, once the SimpleAP join has
                    // succeeded.
                    WiFiDirectManager.setFlagSimpleAPCreated();

                    //SimpleAP経由でprinterを探す
                    mHandler.sendEmptyMessage(CONNECT_SIMPLEAP_PRINTER);
                } else if (resultCode == RESULT_CANCELED) {
                    // A last detail error of 1 ends the run silently with RESULT_CANCELED, with no
                    // dialog and no retry.
                    if(WiFiDirectManager.getLastDetailError() == 1) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }else if(retrystatus == NfcSimpleApRetryStatus.FIRST_CONNECTION &&
                            strInitPass != null) {
                        //1回目のSimpleAPの接続か失敗したので、初期パスワードでSimpleAPに接続する。
                        retrystatus = NfcSimpleApRetryStatus.RETRY_CONNECTION;
                        mHandler.sendEmptyMessage(CONNECT_SIMPLEAP);
                    } else {
                        //エラー処理
                        if (connectInfo.isTagWithInterface() &&
                                ((printerStatus & 0x00000100) != 0)) {
                            // プリンタの接続台数が上限に達している
                            showErrorMessage(R.string.nfc_connect_error_max_connected_title,
                                    R.string.nfc_connect_error_max_connected);
                        } else {
                            // Generic Wi-Fi failure message. It is shown after a retry has failed,
                            // when there was no initial password to retry with, and when the tag
                            // has no interface data.
                            showErrorMessage(R.string.nfc_connect_error_title,
                                    R.string.nfc_connect_erorr_wifi);
                        }
                    }
                }
                break;
            case WIFI_SETTINGS:
                // Whatever the result code, returning from the Wi-Fi settings screen repeats the
                // network check, so the disconnect dialog can appear again.
                checkConnectionOrConnectToWifi();
                break;
        }
    }

    /**
     * All steps post to this one handler. Background tasks also post their next step here from
     * onPostExecute, and the printer library posts FOUND_PRINTER here during a search.
     */
    final Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // A String "FINISH" only marks the end of a search. A Bundle carries a discovered
                // printer: the search is cancelled and that printer replaces foundPrinter.
                case FOUND_PRINTER:
                    if (msg.obj instanceof String) {
                        if ("FINISH".equals((String) msg.obj)) {
                            EPLog.d(TAG, "Find printer process finish");
                        } else {
                            EPLog.d(TAG, "Undefined find printer callback result");
                        }
                    } else {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {

                            MyPrinter findPrinter = new MyPrinter(bundle.getString(PRINTER_NAME), bundle.getString(PRINTER_IP), bundle.getString(PRINTER_ID), bundle.getString(PRINTER_SERIAL_NO));
                            mPrinter.doCancelFindPrinter();
                            foundPrinter = findPrinter;

                        }
                    }

                    break;

                case CHECK_WIFIACCESSS:
                    // On API levels above 28, reading the current SSID needs location access.
                    // Without it, permission is requested and the break waits for onActivityResult
                    // to resend this message.
                    if (Build.VERSION.SDK_INT > 28) {
                        if (!ActivityRequestLocationPermission.canAccessWiFiInfo(ActivityNfcPrinter.this, 1)) {
                            ActivityRequestLocationPermission.requestLocationPermissionForce(ActivityNfcPrinter.this, REQUEST_LOCATION_PERMISSION);
                            break;
                        }
                    }

                    String currentSSID = WiFiDirectManager.getCurSSID(ActivityNfcPrinter.this);
                    // If the phone is already on the tag's SSID, both the infrastructure probe and
                    // the SimpleAP join are skipped and the search starts right away.
                    if (strSSID.equals(currentSSID)) {
                        // すでにプリンタと同じSSIDに接続しているので、Wi-Fi Directの接続をせず、プリンタに接続する
                        mHandler.sendEmptyMessage(CONNECT_SIMPLEAP_PRINTER);
                    } else {
                        mHandler.sendEmptyMessage(CONNECT_PRINTER_VIA_INFRA);
                    }
                    break;

                case CONNECT_PRINTER_VIA_INFRA:
                    status = NfcStatus.CONNECTING_PRINTER_VIA_INFRA;

                    // The direct probe runs only when all of these hold: the tag has interface
                    // data, the phone is on some Wi-Fi that is not a SimpleAP, bit 0x2 of
                    // printerStatus is set, and the tag carries an IPv4 address. Otherwise it
                    // falls straight back to SimpleAP.
                    if (connectInfo.isTagWithInterface() &&
                            (WiFiDirectManager.getCurSSID(ActivityNfcPrinter.this) != null) &&
                            (!WiFiDirectManager.isSimpleAP(ActivityNfcPrinter.this)) &&
                            ((printerStatus & 0x00000002) != 0) &&
                            (strIpAddressV4 != null)) {
                        // インフラ側で接続しているので、そのままプリンタを捜索
                        if (!progress.isShowing()) {
                            progress.show();
                        }

                        new RxAsynctask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {
                                // Setting the handler first makes the probe's FOUND_PRINTER
                                // callbacks reach mHandler. The search flag is set only for the
                                // length of the probe call.
                                mPrinter.getMEscpLib().setHanlder(mHandler);
                                mPrinter.getMEscpLib().setSearchStt(true);
                                // The return value goes to onPostExecute but is not examined
                                // there; success is judged by foundPrinter alone.
                                int ret = mPrinter.doProbePrinter(SEARCH_TIME_INFRA, null, strIpAddressV4, 3);

                                mPrinter.getMEscpLib().setSearchStt(false);
                                return ret;
                            }
                            @Override
                            protected void onPostExecute(Integer result) {
                                // The printer that answered must carry the same MAC address as the
                                // tag. For example, a different printer now sitting at that IP
                                // address gives a mismatch, and the flow falls back to SimpleAP.
                                if ((foundPrinter != null) && (strMacAdress.equals(MacAddrUtils.getMacAddressFromPrinterId(foundPrinter.getPrinterId())))) {
                                    // Location 3 is what makes PROBE_PRINTER and PROBE_SCANNER
                                    // save IP printer records. Only this infrastructure path sets
                                    // it.
                                    foundPrinter.setLocation(3);
                                    Message msg = mHandler.obtainMessage();
                                    msg.obj = foundPrinter;
                                    // Home and printer-only modes probe the printer first;
                                    // scanner-only mode goes straight to the scanner step with the
                                    // same MyPrinter.
                                    switch (nChangeMode) {
                                        case CHANGE_HOME:
                                        case CHANGE_PRINTER_ONLY:
                                            msg.what = PROBE_PRINTER;
                                            break;
                                        case CHANGE_SCANNER_ONLY:
                                            msg.what = PROBE_SCANNER;
                                            break;
                                    }
                                    mHandler.sendMessage(msg);
                                } else {
                                    // 接続に失敗したらSimpleAPでの接続処理へ飛ばす
                                    mHandler.sendEmptyMessage(CONNECT_SIMPLEAP);
                                }
                            }
                        }.execute();
                    } else {
                        // 接続に失敗したらSimpleAPでの接続処理へ飛ばす
                        mHandler.sendEmptyMessage(CONNECT_SIMPLEAP);
                    }
                    break;

                case CONNECT_SIMPLEAP:
                    // Worked example for tags with interface data: printerStatus 0x01000000 (bits
                    // 0x10 and 0x04 clear) gives the contact-admin error. 0x00010010 passes the
                    // first test because bit 0x10 is set, but with bit 0x04 clear it reaches the 5
                    // GHz check, and on a phone without 5 GHz it gives the admin variant.
                    // 0x00000014 skips both checks.
                    status = NfcStatus.CONNECTING_SIMPLEAP;
                    if (connectInfo.isTagWithInterface()) {
                        // 追加情報有りのisNfcSimpleApConnectable()チェック
                        if ((printerStatus & 0x00000014) == 0) {
                            //(printername.status.power=0) or (printername.status.simpleap=0)
                            if ((printerStatus & 0x01000000) != 0) {
                                // プリンタ自身のエラー
                                showErrorMessage(R.string.nfc_connect_error_title,
                                        R.string.nfc_connect_error_contact_admin);
                                break;
                            } else if ((printerStatus & 0x00010000) != 0) {
                                // 管理者設定
                                showErrorMessage(R.string.nfc_connect_error_simpleap_stopped_title,
                                        R.string.nfc_connect_error_contact_admin);
                                break;
                            } else {
                                // ユーザによるSimple AP OFF操作
                                showErrorMessage(R.string.nfc_connect_error_simpleap_stopped_title,
                                        R.string.nfc_connect_error_turnon_simpleap);
                                break;
                            }
                        } else if ((printerStatus & 0x00000004) == 0) {
                            // （printername.status.simpleap=0）
                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            // When no WifiManager is available, 5 GHz support is assumed, so the
                            // join is still attempted.
                            boolean notSupport5GHz = wifiManager != null && !wifiManager.is5GHzBandSupported();
                            if (notSupport5GHz) {
                                // （list.android_device.support5ghz=false）
                                if ((printerStatus & 0x00010000) != 0) {
                                    // 管理者設定
                                    showErrorMessage(R.string.nfc_connect_error_failed_connect,
                                            R.string.nfc_connect_error_not_support5GHz_admin);
                                    break;
                                } else {
                                    showErrorMessage(R.string.nfc_connect_error_failed_connect,
                                            R.string.nfc_connect_error_not_support5GHz);
                                    break;
                                }
                            }
                        }
                        // Even after the status checks pass, a tag with interface data but no
                        // SimpleAP IPv4 address stops here with the changing-network error.
                        if (strIpAddressV4SimpleAP == null) {
                            //(printername.status.changingmode)
                            showErrorMessage(R.string.nfc_connect_error_changing_network_title,
                                    R.string.nfc_connect_error_changing_network);
                            break;
                        }

                    }
                    // The join runs in another activity and reports back under CONNECTED_SIMPLEAP.
                    // That handler either starts the search or switches retrystatus and comes back
                    // here to use strInitPass.
                    switch (retrystatus) {
                        case FIRST_CONNECTION:
                            // 1回目の接続試行。通常はこちら
                            WiFiDirectManager.connectSimpleAP(ActivityNfcPrinter.this, strSSID, strPass, CONNECTED_SIMPLEAP);
                            break;
                        case RETRY_CONNECTION:
                            // SimpleAPに繋がらなかったときの初期パスワードでのリトライ
                            WiFiDirectManager.connectSimpleAP(ActivityNfcPrinter.this, strSSID, strInitPass, CONNECTED_SIMPLEAP);
                            break;
                    }
                    break;

                case CONNECT_SIMPLEAP_PRINTER:
                    // Reached after a SimpleAP join, or when the phone was already on the tag's
                    // SSID. Unlike the infrastructure path, this one checks no MAC address and
                    // sets no location.
                    status = NfcStatus.CONNECTING_PRINTER_VIA_SIMPLEAP;
                    if(!progress.isShowing()) {
                        progress.show();
                    }

                    new RxAsynctask<Void, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(Void... voids) {
                            // AndroidのSimpleAPの接続優先順位設定、接続はUI側で行っている
                            WiFiDirectManager.setPriorityToSimpleAP(ActivityNfcPrinter.this, true);

                            mPrinter.getMEscpLib().setHanlder(mHandler);
                            // Like the infrastructure path, the returned code is ignored;
                            // onPostExecute relies only on foundPrinter having been filled by
                            // FOUND_PRINTER messages.
                            return mPrinter.doFindPrinter(192, 60);
                        }
                        @Override
                        protected void onPostExecute(Integer result) {
                            if (foundPrinter != null) {
                                Message msg = mHandler.obtainMessage();
                                msg.obj = foundPrinter;
                                switch (nChangeMode) {
                                    case CHANGE_HOME:
                                    case CHANGE_PRINTER_ONLY:
                                        msg.what = PROBE_PRINTER;
                                        break;
                                    case CHANGE_SCANNER_ONLY:
                                        msg.what = PROBE_SCANNER;
                                        break;
                                }
                                mHandler.sendMessage(msg);
                            } else {
                                // No printer reported during the search leads to a communication
                                // error, which also disconnects any SimpleAP.
                                showErrorMessage(R.string.EPS_PRNERR_COMM_TITLE1, R.string.EPS_PRNERR_COMM);
                            }
                        }
                    }.execute();
                    break;

                case PROBE_PRINTER:
                    final MyPrinter printer = (MyPrinter) msg.obj;

                    // The currently selected printer and the target are compared by MAC address
                    // taken from their printer IDs. A match skips the full probe and only
                    // refreshes stored data.
                    String curPrinterCastId = MacAddrUtils.getMacAddressFromPrinterId(MyPrinter.getCurPrinter(ActivityNfcPrinter.this).getPrinterId());
                    String targetPrinterCastId = MacAddrUtils.getMacAddressFromPrinterId(printer.getPrinterId());

                    // 現在のプリンタとMACアドレスを比較
                    if ((curPrinterCastId != null) && (curPrinterCastId.equals(targetPrinterCastId))) {
                        EPLog.w(TAG, "Needless changing Printer Info");

                        // For a location-3 printer that is already saved, only the stored IP is
                        // refreshed; no new record is created on this path.
                        if (printer.getLocation() == 3) {
                            EPPrinterManager mgr = new EPPrinterManager(ActivityNfcPrinter.this);
                            EPPrinterInfo printerInfo = mgr.loadIpPrinterInfo(printer.getPrinterId());
                            if (printerInfo != null) {
                                printerInfo.printerIP = printer.getIp();
                                mgr.saveIPPrinterInfo(printer.getPrinterId(), printerInfo);
                                mgr.commitIPPrinterInfo();
                            }
                        }

                        // Printer-only mode ends here. Home mode continues to the scanner step,
                        // which finishes the run.
                        if (nChangeMode == CHANGE_PRINTER_ONLY) {
                            // プリンタしかないのでここで終了
                            Message msgFinish = mHandler.obtainMessage();
                            msgFinish.what = FINISH;
                            msgFinish.obj = printer;
                            mHandler.sendMessage(msgFinish);
                        } else {
                            // プリンタが同じなのでスキャナーのProbeへ飛ばす
                            Message msgScanner = mHandler.obtainMessage();
                            msgScanner.what = PROBE_SCANNER;
                            msgScanner.obj = printer;
                            mHandler.sendMessage(msgScanner);
                        }
                    } else {
                        // Full probe in the background: doProbePrinter, then doSetPrinter, then
                        // doGetLang. Any non-zero code is returned at once and becomes the
                        // communication error in onPostExecute.
                        new RxAsynctask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {

                                int ret = mPrinter.doProbePrinter(60, printer.getPrinterId(), printer.getIp(), 3);
                                if (ret != 0) {
                                    return ret;
                                }

                                ret = mPrinter.doSetPrinter();
                                if (ret != 0) {
                                    return ret;
                                }

                                int lang = mPrinter.doGetLang();

                                printer.setLang(lang);

                                // SupportedMedia と AreaInfo を取得して保存
                                ExternalFileUtils externalFileUtils = ExternalFileUtils.getInstance(ActivityNfcPrinter.this);
                                // Supported-media data is fetched into a temp folder and copied to
                                // its saved location. If the fetch fails, the step returns that
                                // code before AreaInfo is touched; a failed copy is only logged.
                                externalFileUtils.createTempFolder(externalFileUtils.getSupportedMediaDir());
                                int supportedMediaResult = mPrinter.getMEscpLib().epsWrapperGetSupportedMedia(externalFileUtils.getSupportedMediaDir());
                                if (supportedMediaResult == 0) {
                                    File localVersionFile = externalFileUtils.getSupportedMedia();
                                    File newVersionFile = externalFileUtils.getSavedSupportedMedia();
                                    try {
                                        Utils.copyFile(localVersionFile, newVersionFile);
                                        EPLog.i(TAG, "Success epsWrapperGetSupportedMedia");
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    return supportedMediaResult;
                                }

                                // AreaInfo is copied only after the media fetch succeeds. A copy
                                // failure is logged, and supportedMediaResult, already 0 here, is
                                // returned, so it does not fail the step.
                                File localVersionFile = externalFileUtils.getAreaInfo();
                                File newVersionFile = externalFileUtils.getSavedAreaInfo();
                                try {
                                    Utils.copyFile(localVersionFile, newVersionFile);
                                    EPLog.i(TAG, "Success copy AreaInfo");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                return supportedMediaResult;
                            }

                            @Override
                            protected void onPostExecute(Integer result) {
                                // Saving runs on the main thread after the probe: a location-3
                                // printer has its IP updated, or a new record is built from the
                                // MyPrinter fields. Only then does it become the current printer.
                                if (result == 0) {
                                    // IPプリンタとして登録されている場合は登録情報を保存する
                                    if (printer.getLocation() == 3) {
                                        EPPrinterManager mgr = new EPPrinterManager(ActivityNfcPrinter.this);
                                        EPPrinterInfo printerInfo;

                                        printerInfo = mgr.loadIpPrinterInfo(printer.getPrinterId());
                                        if (printerInfo != null) {
                                            // 既に存在するのでIPを更新
                                            printerInfo.printerIP = printer.getIp();
                                        } else {
                                            // 新規
                                            printerInfo = new EPPrinterInfo();

                                            // プリンタ情報をセット
                                            printerInfo.printerName = printer.getName();
                                            printerInfo.printerID = printer.getPrinterId();
                                            printerInfo.printerIP = printer.getIp();
                                            printerInfo.userDefName = printer.getName();
                                            printerInfo.printerLocation = printer.getLocation();
                                            printerInfo.printerSerialNo = printer.getSerialNo();
                                        }

                                        mgr.saveIPPrinterInfo(printer.getPrinterId(), printerInfo);
                                        mgr.commitIPPrinterInfo();
                                    }

                                    printer.setCurPrinter(ActivityNfcPrinter.this);

                                    // Connection info for the "printer" entry is recorded when the
                                    // phone holds one for this printer's MAC address, and cleared
                                    // otherwise, so a stale entry does not remain.
                                    String curConnectInfo = WiFiDirectManager.getCurConnectInfo(ActivityNfcPrinter.this, MacAddrUtils.getMacAddressFromPrinterId(printer.getPrinterId()));
                                    if(curConnectInfo != null) {
                                        WiFiDirectManager.setConnectInfo(ActivityNfcPrinter.this, curConnectInfo, "printer", printer.getName());
                                    } else {
                                        WiFiDirectManager.resetConnectInfo(ActivityNfcPrinter.this, "printer");
                                    }

                                    if (nChangeMode == CHANGE_PRINTER_ONLY) {
                                        // プリンタしかないのでここで終了
                                        Message msgFinish = mHandler.obtainMessage();
                                        msgFinish.what = FINISH;
                                        msgFinish.obj = printer;
                                        mHandler.sendMessage(msgFinish);
                                    } else {
                                        // スキャナーのProbeへ飛ばす
                                        Message msgScanner = mHandler.obtainMessage();
                                        msgScanner.what = PROBE_SCANNER;
                                        msgScanner.obj = printer;
                                        mHandler.sendMessage(msgScanner);
                                    }
                                } else {
                                    showErrorMessage(R.string.nfc_connect_error_title, R.string.nfc_connect_error_comm);
                                }
                            }
                        }.execute();
                    }

                    break;

                case PROBE_SCANNER:
                    final MyPrinter scanner = (MyPrinter) msg.obj;

                    // The stored scanner ID comes from preferences. Its MAC address is compared
                    // with the one in the target's printer ID, as in the printer step.
                    String mac_scanner = Utils.getPrefString(ActivityNfcPrinter.this, "epson.scanner.SelectedScanner", "SCAN_REFS_SCANNER_ID");

                    String curScannerCastId = MacAddrUtils.getMacAddressFromScannerId(mac_scanner);
                    String targetScannerCastId = MacAddrUtils.getMacAddressFromPrinterId(scanner.getPrinterId());

                    if ((curScannerCastId != null) && (curScannerCastId.equals(targetScannerCastId))) {
                        EPLog.w(TAG, "Needless changing Scanner Info");

                        // An already-selected scanner only has its IP refreshed for location 3,
                        // then the run finishes.
                        if (scanner.getLocation() == 3) {
                            EPPrinterManager mgr = new EPPrinterManager(ActivityNfcPrinter.this);
                            EPPrinterInfo printerInfo = mgr.loadIpPrinterInfo(scanner.getPrinterId());
                            if (printerInfo != null) {
                                printerInfo.printerIP = scanner.getIp();
                                mgr.saveIPPrinterInfo(scanner.getPrinterId(), printerInfo);
                                mgr.commitIPPrinterInfo();
                            }
                        }

                        Message msgFinish = mHandler.obtainMessage();
                        msgFinish.what = FINISH;
                        msgFinish.obj = scanner;
                        mHandler.sendMessage(msgFinish);
                    } else {
                        new RxAsynctask<Void, Void, ScannerInfo>() {
                            @Override
                            protected ScannerInfo doInBackground(Void... voids) {
                                ScannerInfo i1ScannerInfo = null;
                                boolean isInDriver = true;
                                // isInDriver records whether the driver was already initialised
                                // (-1050); only a driver initialised here (return 0) is released
                                // afterwards. Any other code returns null.
                                int ret = mScanner.escanWrapperInitDriver(ActivityNfcPrinter.this);
                                // -1050: ドライバ初期化済み
                                if (ret == -1050) {
                                    isInDriver = true;
                                } else if (ret == 0) {
                                    isInDriver = false;
                                } else {
                                    return null;
                                }

                                try {
                                    // The scanner info is read through the helper using the same
                                    // MyPrinter. A library or I/O exception returns null, which
                                    // onPostExecute treats as not a scanner.
                                    i1ScannerInfo = ScanSettingHelper.recodeScannerInfo(mScanner, ActivityNfcPrinter.this.getApplicationContext(), scanner).getI1ScannerInfo();
                                } catch (EscanLibException | IOException e) {
                                    return null;
                                }

                                if (!isInDriver) {
                                    mScanner.escanWrapperReleaseDriver();
                                }

                                // IPプリンタとして登録されている場合は登録情報を保存する
                                if (scanner.getLocation() == 3) {
                                    EPPrinterManager mgr = new EPPrinterManager(ActivityNfcPrinter.this);
                                    EPPrinterInfo printerInfo;

                                    printerInfo = mgr.loadIpPrinterInfo(scanner.getPrinterId());
                                    if (printerInfo != null) {
                                        // 既に存在するのでIPを更新
                                        printerInfo.scannerID = i1ScannerInfo.getScannerId();
                                        printerInfo.printerIP = scanner.getIp();
                                    } else {
                                        // 新規
                                        printerInfo = new EPPrinterInfo();

                                        // プリンタ情報をセット
                                        printerInfo.printerName = scanner.getName();
                                        printerInfo.printerID = scanner.getPrinterId();
                                        printerInfo.scannerID = i1ScannerInfo.getScannerId();
                                        printerInfo.printerIP = scanner.getIp();
                                        printerInfo.userDefName = scanner.getName();
                                        printerInfo.printerLocation = scanner.getLocation();
                                        printerInfo.printerSerialNo = scanner.getSerialNo();
                                    }

                                    mgr.saveIPPrinterInfo(scanner.getPrinterId(), printerInfo);
                                    mgr.commitIPPrinterInfo();
                                }

                                return i1ScannerInfo;
                            }

                            @Override
                            protected void onPostExecute(ScannerInfo i1ScannerInfo) {
                                // A null result fails the run only in scanner-only mode. In home
                                // mode the printer is already registered, so the run still
                                // finishes successfully.
                                if (i1ScannerInfo == null) {
                                    EPLog.w(TAG, scanner.getName() + "is not scanner");
                                    if (nChangeMode == CHANGE_SCANNER_ONLY) {
                                        // スキャナーのみで失敗は完了が出来なかったのでエラーを出す
                                        showErrorMessage(R.string.nfc_connect_error_title,
                                                R.string.nfc_connect_error_comm);
                                        return;
                                    }
                                }

                                Message msgFinish = mHandler.obtainMessage();
                                msgFinish.what = FINISH;
                                msgFinish.obj = scanner;
                                mHandler.sendMessage(msgFinish);
                            }
                        }.execute();
                    }
                    break;

                // Every mode ends with finish(). Home mode shows a toast and drops the "printer"
                // connection at the printer's IP. The other modes return RESULT_OK with the
                // launching intent, and scanner-only mode adds the save extras.
                case FINISH:
                    MyPrinter finishPrinter = (MyPrinter) msg.obj;
                    switch (nChangeMode) {
                        case CHANGE_HOME:
                            Toast.makeText(ActivityNfcPrinter.this, R.string.nfc_connect_home, Toast.LENGTH_LONG).show();
                            WiFiDirectManager.disconnect(ActivityNfcPrinter.this, "printer", finishPrinter.getIp());
                            break;
                        case CHANGE_PRINTER_ONLY:
                            Intent intent = getIntent();
                            setResult(RESULT_OK, intent);
                            break;
                        case CHANGE_SCANNER_ONLY:
                            Intent intent2 = getIntent();
                            intent2.putExtra("ACT_RESULT", "ACT_RESULT_SAVE");
                            intent2.putExtra(IS_NEW_SAVE, true);
                            intent2.putExtra(NO_CLEAR_RESULT, false);

                            setResult(RESULT_OK, intent2);
                            break;
                    }
                    finish();
                    break;

            }
            // Returning false also lets the Handler's own handleMessage run after the callback.
            return false;
        }
    });

    @Override
    protected void onResume() {
        EPLog.v(TAG, "onResume status=" + status.toString());
        super.onResume();
        // NFC foreground dispatch is on only between onResume and onPause. onNewIntent below only
        // calls super, so a newer intent starts no new connection while this activity is in front.
        NfcTagUtils.enableForegroundDispatch(this, 0, null, null);
    }

    @Override
    protected void onPause() {
        EPLog.v(TAG, "onPause");
        super.onPause();
        NfcTagUtils.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Worked example: on Wi-Fi "A" while the tag names "B", or with more than one network up, a
     * device that supports STA concurrency gets the disconnect dialog and stops. Otherwise, for
     * example below Android 12, the flow goes on to connectWiFi.
     */
    void checkConnectionOrConnectToWifi() {
        String connectedSSID = WiFiDirectManager.getCurSSID(this);
        ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connectivityManager.getAllNetworks();

        EPLog.d("NFC","connectedSSID: "+connectedSSID);
        EPLog.d("NFC","strSSID: "+strSSID);

        if(((connectedSSID != null) && !strSSID.equals(connectedSSID)) || networks.length > 1) {
            //接続しているネットワークが複数の場合
            if(isStaConcurrencySupported()) {
                // STA同時接続対応端末では切断を促す
                showDisconnectWifiRequiredDialog(R.string.nfc_connect_error_title, R.string.nfc_connect_error_max_connected);
                return;
            }
        }

        connectWiFi();
    }

    private boolean isStaConcurrencySupported() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The concurrency query exists only from Android 12 (S), so older versions report no
        // support without calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            EPLog.d(TAG, "STA concurrency API is not available below Android 12");
            return false;
        }

        boolean isSupported = wifiManager.isStaConcurrencyForLocalOnlyConnectionsSupported();
        EPLog.d("NFC", "support STA: "+isSupported);
        return isSupported;
    }

    /**
     * When Wi-Fi is off, the enable request returns through ENABLED_WIFI in onActivityResult; when
     * it is on, the permission and SSID check starts directly.
     */
    void connectWiFi(){
        if (!WiFiDirectManager.isWifiEnabled(this)) {
            //WiFi有効化を要求
            status = NfcStatus.ENABLING_WIFI;
            WiFiDirectManager.enableWiFi(this, ENABLED_WIFI);
        } else {
            //Wifi有効
            mHandler.sendEmptyMessage(CHECK_WIFIACCESSS);
        }
    }

    /**
     * OK ends the run with RESULT_CANCELED. The other button opens the Wi-Fi control screen, and
     * its result under WIFI_SETTINGS repeats checkConnectionOrConnectToWifi.
     */
    void showDisconnectWifiRequiredDialog(int title, int comment) {
        final AlertDialog alertDialog;

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(title));
        alertDialog.setMessage(getString(comment));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.str_goto_wifi_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        Intent intent = new Intent(ActivityNfcPrinter.this, ActivityControlWiFi.class);
                        intent.putExtra("com.epson.iprint.wifidirect.progress", true);
                        intent.putExtra("com.epson.iprint.wifidirect.wifisettings", true);

                        startActivityForResult(intent, WIFI_SETTINGS);
                    }
                });
        alertDialog.show();
    }

    /**
     * Each error path ends here. Any SimpleAP connection is dropped first, then a non-cancelable
     * dialog finishes the activity with RESULT_CANCELED when OK is pressed.
     */
    void showErrorMessage(int title, int comment) {
        if(WiFiDirectManager.isSimpleAP(this)) {
            // 現在SimpleAP接続中だったら切る
            WiFiDirectManager.disconnectSimpleAP(this, WiFiDirectManager.getCurSSID(this), null);
        }

        final AlertDialog alertDialog;

        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(title));
        alertDialog.setMessage(getString(comment));
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(R.string.str_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        alertDialog.show();
    }
}
