/*
 * Provides static entry points that screens use to inspect and change the device's Wi-Fi state for
 * local printing. Queries read the current network through WifiManager and the WiFiUtils helpers.
 * Connect, enable and setup actions build an Intent with string extras and start
 * ActivityControlWiFi, ActivityConnectSimpleAP or ActivityWiFiDirectStart, so their outcome
 * arrives later or not at all. An auto-connect SSID is stored per device type in the "PREFS_WIFI"
 * shared preferences; getAutoConnectSSID reads it, with printer and other falling back to each
 * other, and the restore, disable and check methods all build on that lookup. Many entry points
 * first call checkDebuggable, which runs the EPLog check once per class load.
 */
package com.epson.iprint.wifidirect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.epson.iprint.usb.UsbPrintDriver;

public class WiFiDirectManager {
    private static final String TAG = "WiFiDirectManager";

    /* start debuggable */
    static boolean bCheckDebuggable = false;

    // start debuggable
    /**
     * デバッグ可能かどうかの確認を一度だけ行う
     * @param context
     */
    static void checkDebuggable(Context context) {
        // Once the flag is set it stays true for the life of the class, so every later call
        // returns without touching EPLog.
        if (bCheckDebuggable != true) {
            EPLog.isDebuggable(context);
            bCheckDebuggable = true;
        }
    }
    // end debuggable

    /**
     * Android端末がAcPを行えるかどうかを返す。
     * @param context
     * @return   RET true: AcP ok  false: AcP ng
     */
    public static boolean canConnectLocalPrinter(Context context) {
        // start debuggable
        checkDebuggable(context);
        // end debuggable
        boolean ret = false;
        // A permitted USB device alone is enough to report local printing as possible; the Wi-Fi
        // check in WiFiUtils is consulted only when no such device exists.
        if (UsbPrintDriver.getInstance(context).isExistPermitedDevice()) {
            ret = true;
        } else {
            ret = WiFiUtils.canConnectLocalPrinter(context);
        }
        return ret;
    }

    /**
     * WiFiが有効化されているかどうかを取得する
     * @param context
     * @return  true:WiFi有効化   false:無効化
     */
    public static boolean isWifiEnabled(Context context) {
        // This reports only whether the radio is switched on, not whether any network is joined.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return  wm.isWifiEnabled();
    }

    /**
     * Androidの端末がSimpleAPとして動作しているかを取得する
     * @param context
     * @return  true: simpleAP. false:simpleAPではない
     */
    public static boolean isSimpleAP(Context context) {
        // start debuggable
        checkDebuggable(context);
        // end debuggable
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The SSID is looked up from the network id currently in use and then classified by name;
        // isWifiDirectFY13 follows the same two steps with a different classifier.
        String curSSID = WiFiUtils.getSSID(wm, WiFiUtils.getCurNetworkId(wm));
        return WiFiUtils.isSimpleAP(curSSID);
    }

    /**
     * WiFiDirect FY1.3相当モードとして動作しているかを取得する
     * @param context
     * @return  true: WiFiDirect. false:WiFiDirectではない
     */
    public static boolean isWifiDirectFY13(Context context) {
        // start debuggable
        checkDebuggable(context);
        // end debuggable
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String curSSID = WiFiUtils.getSSID(wm, WiFiUtils.getCurNetworkId(wm));
        return WiFiUtils.isSimpleAPFY13WiFiDirect(curSSID);
    }

    /**
     * WiFiDirect FY1.5相当モードとして動作しているかを取得する
     * @param context
     * @return  true: WiFiDirect. false:WiFiDirectではない
     */
    public static boolean isWifiDirectP2P(Context context) {
        // Unlike the SSID-based checks, this goes through WiFiP2pUtils, which can block the caller
        // for up to one second while it waits for a connection broadcast.
        return WiFiP2pUtils.isConnectedWiFiP2P(context);
    }

    /**
     * 現在のSSIDを取得する
     * @param context
     * @return  SSID。SSIDが取得できない場合はnull
     */
    public static String getCurSSID(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return WiFiUtils.getSSID(wm, WiFiUtils.getCurNetworkId(wm));
    }

    /**
     * WiFiを有効化する
     * @param context
     */
    public static void enableWiFi(Context context) {
        // The caller gets no result back; use enableWiFiForResult when completion must be known.
        Intent i = new Intent(context, ActivityControlWiFi.class);
        i.putExtra("com.epson.iprint.wifidirect.progress", true);
        i.putExtra("com.epson.iprint.wifidirect.wifisettings", false); // WifiをONに設定するだけなのでfalseを設定する
        context.startActivity(i);
    }

    /**
     * WiFiを有効にする
     * @param activity
     * @param requestCode    Intentで使用するrequestCode.
     */
    public static void enableWiFiForResult(Activity activity, int requestCode) {
        Intent i = new Intent(activity, ActivityControlWiFi.class);
        i.putExtra("com.epson.iprint.wifidirect.progress", true);
        i.putExtra("com.epson.iprint.wifidirect.wifisettings", false); // WifiをONに設定するだけなのでfalseを設定する
        // The outcome arrives in the calling activity's onActivityResult under requestCode.
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Wi-Fi設定の画面を表示させる<br>
     * 本メソッドでは接続に成功したかどうかを取得できない。
     * @param context
     */
    public static void settingWiFi(Context context) {
        Intent i = new Intent(context, ActivityControlWiFi.class);
        i.putExtra("com.epson.iprint.wifidirect.progress", true);
        // Setting wifisettings to true is the only difference from enableWiFi and asks the
        // activity to show the Wi-Fi settings screen.
        i.putExtra("com.epson.iprint.wifidirect.wifisettings", true);
        context.startActivity(i);
    }

    /**
     * 既存のAndroid SimpleAPに接続する
     * @param activity
     * @param apName    接続するAndroid SimpleAPのSSID
     * @param requestCode    Intentで使用するrequestCode.
     * @return  true:接続処理を開始する。
     */
    public static boolean connectKnownSimpleAP(Activity activity, String apName,  int requestCode) {
         // start debuggable
        checkDebuggable(activity);
        // end debuggable
        EPLog.d(TAG, "connectKnownSimpleAP()");

        // Joining an existing AP: create is false, errors are shown, connection info is requested,
        // and the connection may take up to TIMEOUT_CONNECTING (90) seconds.
        Intent i = new Intent(activity, ActivityConnectSimpleAP.class);
        i.putExtra("com.epson.iprint.wifidirect.apname", apName);
        i.putExtra("com.epson.iprint.wifidirect.create", false);
        i.putExtra("com.epson.iprint.wifidirect.showerror", true);
        i.putExtra("com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING);
        i.putExtra("com.epson.iprint.wifidirect.needinfo", true);

        activity.startActivityForResult(i, requestCode);
        // Always true, because only the launch happens here; success or failure is reported later
        // through the activity result.
        return true;
    }

    /**
     * 新しいAndroid SimpleAPを作成して接続する
     * @param activity
     * @param apName    作成するSSID名
     * @param appass    作成するSimpleAPパスワード
     * @param requestCode    Intentで使用するrequestCode.
     * @return true:接続処理を開始する。
     */
    public static boolean connectNewSimpleAP(Activity activity, String apName, String appass, int requestCode) {
         // start debuggable
        checkDebuggable(activity);
        // end debuggable
        EPLog.d(TAG, "connectNewSimpleAP()");

        // create set to true together with appass tells the activity to set up the AP rather than
        // join it. Errors and info are switched off here, the opposite of connectKnownSimpleAP.
        Intent i = new Intent(activity, ActivityConnectSimpleAP.class);
        i.putExtra("com.epson.iprint.wifidirect.apname", apName);
        i.putExtra("com.epson.iprint.wifidirect.appass", appass);
        i.putExtra("com.epson.iprint.wifidirect.create", true);
        i.putExtra("com.epson.iprint.wifidirect.showerror", false);
        i.putExtra("com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING);
        i.putExtra("com.epson.iprint.wifidirect.needinfo", false);

        activity.startActivityForResult(i, requestCode);
        return true;
    }

 
    /**
     * 自動接続設定を行っているAndroid SimpleAPに接続する<br>
     * 自動接続設定がされていない場合は、接続処理を行わない。
     * @param context
     * @param deviceTypeforAutoConnect    まず接続対象とするAndroid SimpleAPデバイスタイプを指定する
     * @return true:接続を試みる。 false:設定されたSSIDがないため接続処理を行わない。
     */
    public static boolean restoreKnownSimpleAP(Context context, String deviceTypeforAutoConnect) {
         // start debuggable
        checkDebuggable(context);
        // end debuggable
        EPLog.d(TAG, "restoreKnownSimpleAP()");
        boolean ret = false;
        // A null SSID means nothing is stored for this type or its fallback type, so no activity
        // is started and false is returned.
        String apName = getAutoConnectSSID(context, deviceTypeforAutoConnect);
        if (apName != null) {
            // The extras match connectKnownSimpleAP except that needinfo is left unset. The
            // activity is started without a result, so the caller learns only that an attempt
            // began.
            Intent i = new Intent(context, ActivityConnectSimpleAP.class);
            i.putExtra("com.epson.iprint.wifidirect.apname", apName);
            i.putExtra("com.epson.iprint.wifidirect.create", false);
            i.putExtra("com.epson.iprint.wifidirect.showerror", true);
            i.putExtra("com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING);
            context.startActivity(i);
            ret = true;
        } else {
            EPLog.d(TAG, "getAutoConnectSSID == null");
        }
        return ret;
    }


    /**
     * 自動接続設定を行っているAndroid SimpleAPに接続する<br>
     * 自動接続設定がされていない場合は、接続処理を行わない。
     * @param activity
     * @param deviceTypeforAutoConnect    まず接続対象とするAndroid SimpleAPデバイスタイプを指定する
     * @param requestCode    Intentで使用するrequestCode.
     * @return true:接続を試みる。 false:設定されたSSIDがないため接続処理を行わない。
     */
    public static boolean restoreKnownSimpleApForResult(Activity activity, String deviceTypeforAutoConnect, int requestCode) {
         // start debuggable
        checkDebuggable(activity);
        // end debuggable
        EPLog.d(TAG, "restoreKnownSimpleAP()");
        boolean ret = false;
        String apName = getAutoConnectSSID(activity, deviceTypeforAutoConnect);
        if (apName != null) {
            // This is identical to restoreKnownSimpleAP except that the outcome returns under
            // requestCode.
            Intent i = new Intent(activity, ActivityConnectSimpleAP.class);
            i.putExtra("com.epson.iprint.wifidirect.apname", apName);
            i.putExtra("com.epson.iprint.wifidirect.create", false);
            i.putExtra("com.epson.iprint.wifidirect.showerror", true);
            i.putExtra("com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING);
            activity.startActivityForResult(i, requestCode);
            ret = true;
        } else {
            EPLog.d(TAG, "getAutoConnectSSID == null");
        }

        return ret;
    }

    
    /**
     * プリンタと同じAndroid SimpleAPの場合は、タイマーを設定してから閉じる。<br>
     * 設定されたSSIDがない場合は失敗を返します。
     * @param context
     * @param deviceTypeforAutoConnect    対象とするAndroid SimpleAPデバイスタイプを指定する
     * @param printerIP    印刷を行っているプリンタのIPアドレス
     * @return true:切断に成功       flase:切断に失敗　<br>
     */
    public static boolean disableSimpleAP(Context context, String deviceTypeforAutoConnect, String printerIP) {
         // start debuggable
        checkDebuggable(context);
        // end debuggable
        boolean ret = false;
        WifiManager wm;
        int netID;

        // The loop runs at most once. Each early break leaves ret false, and the final break ends
        // it after the single disable attempt.
        while(true) {
            String lastApName = getAutoConnectSSID(context, deviceTypeforAutoConnect);
            // Nothing happens unless a stored SSID exists and its name is recognised as a
            // SimpleAP.
            if (lastApName == null || !WiFiUtils.isSimpleAP(lastApName)) {
                break;
            }

            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The device must currently be on that same SSID; otherwise Wi-Fi is left untouched.
            if (!lastApName.equals(WiFiUtils.getCurSSID(wm))) {
                break;
            }
            
            // lastApNameに接続されているnetIDを取得する
            netID = WiFiUtils.getNetworkId(wm, lastApName);
            // A value of -1 means no configured network matches the SSID.
            if (netID == -1) {
                break;
            }

            EPLog.d(TAG, "disableSimpleAP() deviceType = " + deviceTypeforAutoConnect + " printerIp = " + printerIP);

            // The printer at printerIP is given TIMEOUT_WIFIDIRECTMODE (120) seconds while the
            // device is still on the shared network, before that network is disabled. This happens
            // only when local printing is possible.
            if (canConnectLocalPrinter(context)) {
                WiFiUtils.setAutoGoTimeout(printerIP, TIMEOUT_WIFIDIRECTMODE);
            }

            // ret becomes true only if WiFiUtils reports the network as disabled.
            if (WiFiUtils.disableSimpleAP(context, wm, netID)) {
                ret = true;
            }
            break;
        }
        return ret;
    }


    /**
     * プリンタと同じAndroid SimpleAPの場合は、タイマーを設定してから閉じる。<br>
     * 設定されたSSIDがない場合は失敗を返します。
     * @param context
     * @param apName    対象とするAndroid SimpleAPのSSID
     * @param printerIP    印刷を行っているプリンタのIPアドレス
     * @return true:切断に成功       flase:切断に失敗　<br>
     */
    public static boolean disableSimpleAPTemp(Context context, String apName, String printerIP) {
        /// start debuggable
        checkDebuggable(context);
        // end debuggable
        boolean ret = false;
        WifiManager wm;
        int netID;

        while(true) {
            // The flow is the same as in disableSimpleAP, but the SSID comes from the caller
            // instead of preferences, so the stored auto-connect setting plays no part.
            if (apName == null || !WiFiUtils.isSimpleAP(apName)) {
                break;
            }

            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (!apName.equals(WiFiUtils.getCurSSID(wm))) {
                break;
            }
            
            // apNameに接続されているnetIDを取得する
            netID = WiFiUtils.getNetworkId(wm, apName);
            if (netID == -1) {
                break;
            }

            EPLog.d(TAG, "disableSimpleAPTemp() ssid = " + apName + " printerIp = " + printerIP);

            if (canConnectLocalPrinter(context)) {
                WiFiUtils.setAutoGoTimeout(printerIP, TIMEOUT_WIFIDIRECTMODE);
            }

            if (WiFiUtils.disableSimpleAP(context, wm, netID)) {
                ret = true;
            }
            break;
        }
        return ret;
    }


   /**
     * 事前に設定された自動接続のAndroid SimpleAPの検索を開始する
     * @param context
     * @param mainThreadHandler    結果を通知するハンドラ
     * @param msgNum               ハンドラに指定されたメッセージID
     * @param waitSeconds          待ち時間(秒)
     * @return SearchKnownSimpleAPのインスタンスを返す　失敗した場合はnull
     * @see SearchKnownSimpleAP
     */
    public static SearchKnownSimpleAP searchKnownSimpleAP(Context context, Handler mainThreadHandler, int msgNum, int waitSeconds) {
        SearchKnownSimpleAP ret = new SearchKnownSimpleAP();
        // When start fails, null is returned. Callers must check for null, and interruputSearch
        // accepts null.
        if (!ret.start(context, mainThreadHandler, msgNum, waitSeconds)) {
            ret = null;
        }
        return ret;
    }


    /**
     * searchKnownSimpleApの中断を行う
     * @param ret searchKnownSimpleApで取得したインスタンス
     */
    public static void interruputSearch(SearchKnownSimpleAP ret) {
        // Null is tolerated so the result of searchKnownSimpleAP can be passed straight in.
        if (ret != null) {
            ret.interruput();
        }
    }


    /**
     * 自動接続に設定されているAndroid SimpleAPの情報を取得する
     * @param context
     * @param deviceTypeforAutoConnect デバイスの種類
     * @return SSID。接続先が設定されていない場合はnull
     */
    public static String getAutoConnectSSID(Context context, String deviceTypeforAutoConnect) {
        String apName = null;
        // Mode 0 is Context.MODE_PRIVATE; the same file and key prefix are used by
        // setAutoConnectSSID and clearAutoConnectSSID.
        SharedPreferences settings = context.getSharedPreferences("PREFS_WIFI", 0);
        // A null or empty type is logged as an error and yields null.
        if (deviceTypeforAutoConnect != null && deviceTypeforAutoConnect.length() != 0) {
            // The key is "AUTOCONNECT_SSID." plus the type. For example, type "printer" reads
            // "AUTOCONNECT_SSID.printer".
            apName = settings.getString("AUTOCONNECT_SSID"+"."+deviceTypeforAutoConnect, null);
            if (apName == null) {
                // When a type has no entry of its own, printer falls back to the other entry and
                // other falls back to the printer entry. A scanner has no fallback, so a missing
                // scanner entry returns null.
                if (DEVICE_TYPE_PRINTER.equals(deviceTypeforAutoConnect)) {
                    apName = settings.getString("AUTOCONNECT_SSID"+"."+DEVICE_TYPE_OTHER, null);
                }
                else if (DEVICE_TYPE_OTHER.equals(deviceTypeforAutoConnect)) {
                    apName = settings.getString("AUTOCONNECT_SSID"+"."+DEVICE_TYPE_PRINTER, null);
                }
            }
        } else {
            EPLog.e(TAG, "getAutoConnectSSID Ilegal param");
        }
        return apName;
    }


    /**
     * 自動接続時に使用するSSIDを登録する
     * @param context
     * @param apName    SSID。
     * @param deviceTypeforAutoConnect    デバイスの種類
     * @param printerName このSSIDに対応するプリンタ名
     */
    public static void setAutoConnectSSID(Context context, String apName, String deviceTypeforAutoConnect, String printerName) {
        // A null SSID is rejected before anything is written.
        if (apName == null)  {
            EPLog.e(TAG, "SSID Ilegal param");
            return;
        }

        // remove DoubleQuotations
        String fixedApName = WiFiUtils.removeQuotationsInSSID(apName);

        EPLog.d(TAG, "setAutoConnectSSID :" + fixedApName);
        if (deviceTypeforAutoConnect != null && deviceTypeforAutoConnect.length() != 0) {
            SharedPreferences settings = context.getSharedPreferences("PREFS_WIFI", 0);
            SharedPreferences.Editor editor = settings.edit();
            // The key format matches getAutoConnectSSID, and commit writes synchronously before
            // the method continues.
            editor.putString("AUTOCONNECT_SSID"+"."+deviceTypeforAutoConnect, fixedApName);
            editor.commit();

            // The SSID-to-printer-name pairing is also recorded in the WiFiUtils database, but
            // only when the type is valid.
            WiFiUtils.SimpleAPInfo info = new WiFiUtils.SimpleAPInfo();
            info.ssid = fixedApName;
            info.printerName = printerName;
            WiFiUtils.updateSimpleAPInfoDB(context, info);

        } else {
            EPLog.e(TAG, "setAutoConnectSSID Ilegal param");
        }

    }

    /**
     * 自動接続設定をクリアする
     * @param context
     */
    public static void clearAutoConnectSSID(Context context, String deviceTypeforAutoConnect) {

        EPLog.d(TAG, "clearAutoConnectSSID :" + deviceTypeforAutoConnect);
        if (deviceTypeforAutoConnect != null && deviceTypeforAutoConnect.length() != 0) {
            SharedPreferences settings = context.getSharedPreferences("PREFS_WIFI", 0);
            SharedPreferences.Editor editor = settings.edit();
            // Only this type's entry is removed. Because of the fallback in getAutoConnectSSID,
            // clearing "printer" while an "other" entry exists still makes a printer lookup return
            // the other SSID.
            editor.remove("AUTOCONNECT_SSID"+"."+deviceTypeforAutoConnect);
            editor.commit();
        } else {
            EPLog.e(TAG, "clearAutoConnectSSID Ilegal param");
        }

    }

    /**
     * 指定したデバイスが自動接続設定のAndroidSimpleApに接続しているかどうかをチェックする
     * @param context
     * @param deviceTypeforAutoConnect デバイスの種類
     * @return true: 自動接続設定と異なるAndroid SimpleApに接続している場合、またはAcPを行えない場合
     */
    public static boolean isNeedConnectSimpleAp(Context context, String deviceTypeforAutoConnect) {
        boolean ret = false;

        String apName = getAutoConnectSSID(context, deviceTypeforAutoConnect);
        // Without a stored SSID the answer is false, so nothing is requested.
        if (apName != null) {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // The result is true when the current network differs from the stored SSID. When they
            // match, it is true only if local printing is still impossible.
            if (!apName.equals(WiFiUtils.getSSID(wm, WiFiUtils.getCurNetworkId(wm)))) {
                ret = true;
            } else if (!canConnectLocalPrinter(context)) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * These strings are appended to the preference keys; printer and other act as each other's
     * fallback in getAutoConnectSSID.
     */
    public  static final String DEVICE_TYPE_PRINTER= "printer";
    public  static final String DEVICE_TYPE_SCANNER= "scanner";
    public  static final String DEVICE_TYPE_OTHER  = "other";


    /**
     * Wi-Fi Direct設定用のアクティビティを起動する
     * @param activity
     * @param requestCode Activity起動時のリクエストID
     */
    public static void startWiFiDirctSetup(Activity activity, int requestCode) {

         // start debuggable
        checkDebuggable(activity);
        // end debuggable
        EPLog.d(TAG, "startWiFiDirctSetup()");

        // The setup activity is started for a result and receives no extras.
        Intent i = new Intent(activity, ActivityWiFiDirectStart.class);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * WiFiの接続待ち時間(秒) (WiFi接続要求から接続完了までの時間)
     */
    public  static final int TIMEOUT_CONNECTING    =  90;
    /**
     * paramで既存または生成したAPと同じ場合は以下のタイマーを設定する(秒)
     */
    public  static final int TIMEOUT_WIFIDIRECTMODE = 120;


    /**
     * 無効化されたSimpleAPのネットワーク設定が存在するかどうかをチェックする
     * @param context
     * @param curSSID チェックするSSID
     * @return false: 設定無し。もしくは該当SSIDが存在しない   true: 該当SSIDのネットワークが存在する
     */
    public static boolean isExistSimpleApDisabled(Context context, String curSSID) {
        /// start debuggable
        checkDebuggable(context);
        // end debuggable
        EPLog.d(TAG, "isExistSimpleApDisabled()");

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A value of -1 means no disabled network exists for this SSID; any other value is treated
        // as found.
        int ret = WiFiUtils.getExistSimpleApDisabled(wm, curSSID);

        return (ret != -1);
    }


    /**
     * SimpleAPのネットワーク設定が存在するかどうかをチェックする
     * @param context
     * @param curSSID チェックするSSID
     * @return false: 設定無し。もしくは該当SSIDが存在しない   true: 該当SSIDのネットワークが存在する
     */
    public static boolean isExistSimpleApNormal(Context context, String curSSID) {
        /// start debuggable
        checkDebuggable(context);
        // end debuggable
        EPLog.d(TAG, "isExistSimpleApNormal()");

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // This uses the same -1 convention as getNetworkId, the lookup the disable methods rely
        // on.
        int ret = WiFiUtils.getNetworkId(wm, curSSID);

        return (ret != -1);
    }


}
