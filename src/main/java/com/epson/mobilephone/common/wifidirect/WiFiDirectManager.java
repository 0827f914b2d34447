package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;

public class WiFiDirectManager {
    private static final String TAG = "WiFiDirectManager";

    /**
     * Makes EPLog.isDebuggable run once per process, on the first call that passes through
     * checkDebuggable.
     */
    static boolean bCheckDebuggable = false;

    /**
     * Set by setFlagSimpleAPCreated, and read and cleared only by disconnect(); disconnectSimpleAP
     * ignores it.
     */
    static boolean bSimpleAPCreated = false;

    /**
     * timeout seconds for connecting
     */
    public static final int TIMEOUT_CONNECTING = 90;

    /**
     * auto GO timeout seconds set on disconnection
     */
    public static final int TIMEOUT_WIFIDIRECTMODE = 120;

    /**
     * device type : other
     */
    public static final String DEVICE_TYPE_OTHER = "other";

    /**
     * device type : printer
     */
    public static final String DEVICE_TYPE_PRINTER = "printer";

    /**
     * device type : scanner
     */
    public static final String DEVICE_TYPE_SCANNER = "scanner";

    static void checkDebuggable(Context context) {
        if (!bCheckDebuggable) {
            EPLog.isDebuggable(context);
            bCheckDebuggable = true;
        }
    }

    /**
     * Is WiFi Enabled or not?
     *
     * @return true(enabled) / false(disabled)
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return manager.isWifiEnabled();
    }

    /**
     * Is SimpleAP connecting?
     *
     * @return true(SimpleAP) / false(otherwise)
     */
    public static boolean isSimpleAP(Context context) {
        // WiFiControl.isSimpleAP is true for any SSID starting with "DIRECT-", FY18 P2P style
        // names included.
        checkDebuggable(context);

        String ssid = WiFiUtils.getInstance(context).getCurSSID();
        return WiFiControl.isSimpleAP(ssid);
    }

    /**
     * Is WifiDirectMode of FY13 model connecting?
     *
     * @return true(WifiDirect) / false(otherwise)
     */
    public static boolean isWifiDirectFY13(Context context) {
        checkDebuggable(context);

        String ssid = WiFiUtils.getInstance(context).getCurSSID();
        return WiFiControl.isSimpleAPFY13WiFiDirect(ssid);
    }

    /**
     * Is WifiP2P connecting?
     *
     * @return true(connecting to wifi p2p) / false(otherwise)
     */
    public static boolean isWifiDirectP2P(Context context) {
        return WifiP2pUtils.getInstance(context).isConnectedWiFiP2P();
    }

    /**
     * Get current SSID
     *
     * @return SSID
     */
    public static String getCurSSID(Context context) {
        return WiFiUtils.getInstance(context).getCurSSID();
    }

    /**
     * Start the activity that enables WiFi
     *
     */
    public static void enableWiFi(Activity parent, int requestcode) {
        Intent intent = new Intent(parent, ActivityControlWiFi.class);
        intent.putExtra("com.epson.iprint.wifidirect.progress", true);
        intent.putExtra("com.epson.iprint.wifidirect.wifisettings", false);
        parent.startActivityForResult(intent, requestcode);
    }

    /**
     * Can the device reach printers on the local network (Wi-Fi, Ethernet, Wi-Fi P2P or Wi-Fi AP)?
     *
     * @return true(reachable) / false(otherwise)
     */
    public static boolean canConnectLocalPrinter(Context context) {
        checkDebuggable(context);
        return WiFiUtils.canConnectLocalPrinter(context);
    }

    /**
     * Start the activity that shows the OS Wi-Fi settings; no result is returned.
     */
    public static void settingWiFi(Context context) {
        Intent intent = new Intent(context, ActivityControlWiFi.class);
        intent.putExtra("com.epson.iprint.wifidirect.progress", true);
        intent.putExtra("com.epson.iprint.wifidirect.wifisettings", true);
        context.startActivity(intent);
    }

    /**
     * Search the SimpleAPs that have a saved network profile; each is reported to the handler as msgNum.
     *
     * @return SearchKnownSimpleAP, or null if the search did not start
     */
    public static SearchKnownSimpleAP searchKnownSimpleAP(Context context, Handler handler, int msgNum, int waitSeconds) {
        SearchKnownSimpleAP search = new SearchKnownSimpleAP();
        return search.start(context, handler, msgNum, waitSeconds) ? search : null;
    }

    /**
     * Stop a search started by searchKnownSimpleAP.
     */
    public static void interruputSearch(SearchKnownSimpleAP search) {
        if (search != null) {
            search.interruput();
        }
    }

    /**
     * Set the higher priority to SimpleAP, or reset the default network.
     *
     * @param ope true(on) / false(off)
     */
    public static void setPriorityToSimpleAP(Context context, boolean ope) {
        if (ope) {
            ManageDefaultNetwork.getInstance(context).setDefaultNetworkSimpleAp();
        } else {
            ManageDefaultNetwork.getInstance(context).resetDefaultNetwork();
        }
    }

    /**
     * Is need to connect to the saved SSID of this device type?
     *
     * @param ssid device type
     * @return true(reconnect) / false(otherwise)
     */
    public static boolean isNeedConnect(Context context, String ssid) {
        checkDebuggable(context);

        // The argument is used as a device type key, not as an SSID; printer and other fall back
        // to each other.
        String connectInfo = getConnectInfo(context, ssid);

        //Nothing saved for automatic reconnection
        if (connectInfo == null) {
            // Nothing saved means no connection is needed.
            return false;
        } else {
            //Check if you are already connected
            return WiFiControl.getInstance(context).isNeedConnect(connectInfo);
        }
    }

    /**
     * Get ConnectType of ssid
     *
     * @param ssid ssid
     * @return ConnectType
     */
    public static WiFiControl.ConnectType getConnectType(Context context, String ssid) {
        return WiFiControl.getSSIDType(ssid);
    }

    /**
     * Get current connection information
     *
     * @param mac_addr mac_addr
     * @return current connection information
     */
    public static String getCurConnectInfo(Context context, String mac_addr) {
        return WiFiControl.getInstance(context).getCurConnectInfo(mac_addr);
    }

    /**
     * Get ssid to connect
     *
     * @param ssid ssid
     * @param mac_addr mac_addr
     * @return ssid to connect
     */
    public static String getConnectString(Context context, String ssid, String mac_addr) {
        return WiFiControl.getInstance(context).getEstimateSSID(ssid, mac_addr);
    }

    /**
     * Connect to WiFi
     *
     * @param parent parent
     * @param ssid ssid
     * @return always true
     */
    public static boolean connect(Activity parent, String ssid, int requestcode) {
        checkDebuggable(parent);

        EPLog.d(TAG, "connect()");

        String apName = WiFiControl.removeSSIDPrefix(ssid);

        Intent intent;
        // Only a "#P " prefix selects P2P; "#S " and unprefixed SSIDs open the SimpleAP activity.
        switch(WiFiControl.getSSIDType(ssid)){
            case WiFiP2P:
            {
                intent = new Intent(parent, ActivityConnectP2P.class);
                break;
            }
            default:
            {
                intent = new Intent(parent, ActivityConnectSimpleAP.class);
                break;
            }
        }

        intent.putExtra("com.epson.iprint.wifidirect.apname", apName);
        intent.putExtra("com.epson.iprint.wifidirect.create", false);
        intent.putExtra("com.epson.iprint.wifidirect.showerror", true);
        intent.putExtra("com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING);
        intent.putExtra("com.epson.iprint.wifidirect.needinfo", true);
        parent.startActivityForResult(intent, requestcode);
        // True only means the activity was started; the outcome arrives under requestcode.
        return true;
    }

    /**
     * Reconnect to previous WiFi which specified device type
     *
     * @param parent parent
     * @param device_type [DEVICE_TYPE_OTHER / DEVICE_TYPE_PRINTER / DEVICE_TYPE_SCANNER]
     * @return "false" means no saved connection information
     */
    public static boolean reconnect(Activity parent, String device_type, int requestcode) {
        checkDebuggable(parent);

        EPLog.d(TAG, "reconnect()");

        String connectInfo = getConnectInfo(parent, device_type);

        //Nothing saved for automatic reconnection
        if (connectInfo == null) {
            EPLog.d(TAG, "getConnectInfo == null");
            // This is the only false result; true means the activity was started, not that it
            // connected.
            return false;
        }

        //Remove the prefix before passing the SSID to the activity
        String apName = WiFiControl.removeSSIDPrefix(connectInfo);

        Intent intent;
        switch(WiFiControl.getSSIDType(connectInfo)){
            case WiFiP2P:
            {
                intent = new Intent(parent, ActivityConnectP2P.class);
                break;
            }
            default:
            {
                intent = new Intent(parent, ActivityConnectSimpleAP.class);
                break;
            }
        }

        intent.putExtra("com.epson.iprint.wifidirect.apname", apName);
        intent.putExtra("com.epson.iprint.wifidirect.create", false);
        intent.putExtra("com.epson.iprint.wifidirect.showerror", true);
        // Unlike connect(), no "needinfo" extra is set.
        intent.putExtra("com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING);

        parent.startActivityForResult(intent, requestcode);
        return true;
    }

    /**
     * Disconnect from current WiFi
     *
     * @param context context
     * @param device_type [DEVICE_TYPE_OTHER / DEVICE_TYPE_PRINTER / DEVICE_TYPE_SCANNER]
     * @param ipAddress ipAddress
     * @return true(disconnected) / false(otherwise)
     */
    public static boolean disconnect(Context context, String device_type, String ipAddress) {
        checkDebuggable(context);

        String connectInfo = getConnectInfo(context, device_type);

        //Nothing saved, so there is no target to disconnect
        if (connectInfo == null) {
            return false;
        }

        //Determine SSID Connection type
        switch (WiFiControl.getSSIDType(connectInfo)) {
            case WiFiP2P:
                //P2P is not disconnected here
                break;

            default:  //SimpleAP
                String ssid = WiFiControl.removeSSIDPrefix(connectInfo);

                // Saved SSIDs that do not start with "DIRECT-" are never disconnected.
                if (!WiFiControl.isSimpleAP(ssid)) {
                    return false;
                }

                //Only disconnect when the saved SSID is the current one
                WiFiUtils wifiUtils = WiFiUtils.getInstance(context);
                if (!ssid.equals(wifiUtils.getCurSSID())) {
                    return false;
                }

                //Get NW ID of the SSID
                int netWorkId = wifiUtils.getNetworkId(ssid);
                // -1 is treated as no configured network for the SSID.
                if (netWorkId == -1) {
                    return false;
                }

                //Set the printer's AutoGoTimeout before disconnecting
                EPLog.d(TAG, "disconnect() deviceType = " + device_type + " printerIp = " + ipAddress);
                WiFiUtils.setAutoGoTimeout(ipAddress, WiFiDirectManager.TIMEOUT_WIFIDIRECTMODE);

                //Invalidate the network if it was created by this app, otherwise disable it
                if (bSimpleAPCreated) {
                    // The flag is cleared before invalidating, so even after a failed invalidation
                    // the next disconnect() disables instead.
                    bSimpleAPCreated = false;
                    if (!wifiUtils.invalidateSimpleAP(context, netWorkId)) {
                        return false;
                    }
                } else {
                    if (!wifiUtils.disableSimpleAP(context, netWorkId)) {
                        return false;
                    }
                }
                break;
        }

        // Also reached for P2P, so true does not mean a P2P link was dropped.
        return true;
    }

    /**
     * Search for WiFiDirect printers
     *
     * @param context context
     * @param handler handler
     * @param interval interval timeout
     * @param maxScanTime max scan time timeout
     * @return SearchWiFiDirectPrinterTask
     */
    public static SearchWiFiDirectPrinterTask searchWiFiDirectPrinter(Context context,
                                                                      Handler handler, int interval, int maxScanTime) {

        SearchWiFiDirectPrinterTask tas = SearchWiFiDirectPrinterTask.getInstance(context);
        if (tas.start(3, handler, interval, maxScanTime)) {
            return tas;
        }
        // Null when start() returns false.
        return null;
    }

    /**
     * Get the saved SSID for the next connection of the device type.
     * If nothing is saved for DEVICE_TYPE_PRINTER, the SSID of DEVICE_TYPE_OTHER is returned, and vice versa.
     * @param deviceType : DEVICE_TYPE_OTHER/DEVICE_TYPE_PRINTER/DEVICE_TYPE_SCANNER
     * @return SSID
     */
    public static String getConnectInfo(Context context, String deviceType) {

        // Saved SSIDs live in the "PREFS_WIFI" file under "AUTOCONNECT_SSID." + deviceType.
        SharedPreferences prefs = context.getSharedPreferences("PREFS_WIFI", Context.MODE_PRIVATE);

        if (deviceType == null || deviceType.length() == 0) {
            EPLog.e(TAG, "getConnectInfo Ilegal param");
            return null;
        }

        String ssid = prefs.getString("AUTOCONNECT_SSID." + deviceType, null);

        // Scanner has no fallback, and the fallback reads just one other key without chaining
        // further.
        if (ssid == null) {
            // When there is no connection information, if querying DEVICE_TYPE_PRINTER is DEVICE_TYPE_OTHER, the other will be returned, and if DEVICE_TYPE_OTHER is queried, the DEVICE_TYPE_PRINTER will be returned.
            if (DEVICE_TYPE_PRINTER.equals(deviceType)) {
                ssid = prefs.getString("AUTOCONNECT_SSID." + DEVICE_TYPE_OTHER, null);
            } else if (DEVICE_TYPE_OTHER.equals(deviceType)) {
                ssid = prefs.getString("AUTOCONNECT_SSID." + DEVICE_TYPE_PRINTER, null);
            }
        }

        if (ssid != null) {
            // The result always carries a prefix; a value saved without one is read as SimpleAP.
            return WiFiControl.rebuildSSID(ssid);
        } else {
            return ssid;
        }
    }

    /**
     * Save the SSID for the next connection of the device type.
     * An SSID without prefix is saved as SimpleAP, an SSID with prefix is saved as it is.
     * <br>
     * The SimpleAPInfoDB entry of the SSID is updated with the printer name.
     *
     * @param ssid SSID
     * @param deviceType Device type
     * @param printerName printer name
     */
    public static void setConnectInfo(Context context, String ssid, String deviceType, String printerName) {

        if (ssid == null) {
            EPLog.e(TAG, "SSID Ilegal param");
            return;
        }

        // Normalized before saving so getConnectInfo reads a prefixed value; "x" is stored as "#S
        // x".
        ssid = WiFiControl.rebuildSSID(ssid);

        EPLog.d(TAG, "setConnectInfo :" + ssid );

        // Checked after ssid, so neither the preference nor SimpleAPInfoDB is touched for a bad
        // deviceType.
        if (deviceType == null || deviceType.length() == 0) {
            EPLog.e(TAG, "setConnectInfo Ilegal param");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("PREFS_WIFI", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("AUTOCONNECT_SSID." + deviceType, ssid);
        // commit writes synchronously; its result is not checked.
        editor.commit();

        WiFiUtils.SimpleAPInfo info = new WiFiUtils.SimpleAPInfo();
        info.ssid        = ssid;
        info.printerName = printerName;
        // The DB entry gets the prefixed SSID, the same string as the preference.
        WiFiUtils.updateSimpleAPInfoDB(context, info);
    }

    /**
     *Reset the connection SSID saved with the corresponding deviceType
     *   <br>
     *
     * @param deviceType Device type
     */
    public static void resetConnectInfo(Context context, String deviceType) {

        EPLog.d(TAG, "resetConnectInfo :" + deviceType );

        if (deviceType == null || deviceType.length() == 0) {
            EPLog.e(TAG, "resetConnectInfo Ilegal param");
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("PREFS_WIFI", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only this key is removed; for printer or other, getConnectInfo can still return the
        // other type's saved SSID.
        editor.remove("AUTOCONNECT_SSID." + deviceType);
        editor.commit();
    }

    /**
     * Connect to a SimpleAP with the given password
     *
     * @param parent parent
     * @param ssid ssid
     * @param password password
     * @param requestcode requestcode
     * @return true(OK) / false(NG)
     */
    public static boolean connectSimpleAP(Activity parent, String ssid, String password, int requestcode) {
        checkDebuggable(parent);

        EPLog.d(TAG, "connectSimpleAP()");

        // Any prefix, even "#P ", is stripped, and the SimpleAP activity is used.
        String apName = WiFiControl.removeSSIDPrefix(ssid);

        Intent intent = new Intent(parent, ActivityConnectSimpleAP.class);
        intent.putExtra("com.epson.iprint.wifidirect.apname", apName);
        intent.putExtra("com.epson.iprint.wifidirect.appass", password);
        // Differs from connect(): create is true, showerror and needinfo are false, and the
        // password is added.
        intent.putExtra("com.epson.iprint.wifidirect.create", true);
        intent.putExtra("com.epson.iprint.wifidirect.showerror", false);
        intent.putExtra("com.epson.iprint.wifidirect.timeout", TIMEOUT_CONNECTING);
        intent.putExtra("com.epson.iprint.wifidirect.needinfo", false);
        parent.startActivityForResult(intent, requestcode);
        return true;
    }

    /**
     * Disconnect from sepecified SimpleAP
     *
     * @param context context
     * @param ssid ssid
     * @param ipAddress ipAddress
     * @return true(disconnected) / false(error or not connecting)
     */
    public static boolean disconnectSimpleAP(Context context, String ssid, String ipAddress) {
        checkDebuggable(context);
        if (ssid == null) {
            return false;
        }

        String curSSID = WiFiControl.removeSSIDPrefix(ssid);

        if (!WiFiControl.isSimpleAP(curSSID)) {
            //Not a SimpleAP SSID
            return false;
        }

        //Only disconnect when the SSID is the current one
        WiFiUtils wifiUtils = WiFiUtils.getInstance(context);
        if (!curSSID.equals(wifiUtils.getCurSSID())) {
            return false;
        }

        //Get NW ID of the SSID
        int netWorkId = wifiUtils.getNetworkId(curSSID);
        if (netWorkId == -1) {
            return false;
        }

        EPLog.d(TAG, "disconnectSimpleAP() ssid = " + curSSID + " printerIp = " + ipAddress);

        //Set the printer's AutoGoTimeout before disconnecting
        WiFiUtils.setAutoGoTimeout(ipAddress, WiFiDirectManager.TIMEOUT_WIFIDIRECTMODE);

        // Always disables; unlike disconnect(), bSimpleAPCreated is neither read nor cleared.
        if (!wifiUtils.disableSimpleAP(context, netWorkId)) {
            return false;
        }

        return true;
    }

    /**
     * Mark that the SimpleAP network was created, so that the next disconnect() invalidates it instead of disabling it.
     */
    public static void setFlagSimpleAPCreated() {
        bSimpleAPCreated = true;
    }

    /**
     * get detail error info
     *
     * @return detail error
     */
    public static int getLastDetailError() {
        // Reports the last detail result of ActivityConnectSimpleAP only.
        return ActivityConnectSimpleAP.getLastDetailResult();
    }

}
