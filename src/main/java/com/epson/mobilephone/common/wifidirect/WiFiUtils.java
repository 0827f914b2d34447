/*
 * Manages the Wi-Fi profiles the app uses to join a printer's own access point, whose SSIDs start
 * with "DIRECT-", through the platform WifiManager. Static helpers look up, create, enable,
 * connect, disable, remove and reconnect saved profiles, and poll ConnectivityManager to wait for
 * a local network to appear or drop. Disabling below API 23 renames a profile to a backup SSID,
 * which getExistSimpleApDisabled looks up and enableSimpleAP later reverts. Reflection methods, a
 * fallback flag and two helper threads are held in static fields shared by every call. Instances
 * bind the same operations to one application context and its WifiManager, and a small SQLite
 * table maps SSIDs to printer names.
 */
package com.epson.mobilephone.common.wifidirect;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class WiFiUtils {
    private static final String TAG = "WiFiUtils";

    /**
     * Profiles whose unquoted SSID starts with this prefix are treated as printer access points;
     * reConnectNetwork disables all of them.
     */
    static final String PREFIX_SIMPLEAP = "DIRECT-";
    /**
     * Backup-name markers added by disableSimpleAP: the prefix form on API 21 and later, the
     * suffix form below it.
     */
    static final String PREFIX_SIMPLEAP_DISALBED = "DISABLED-";
    static final String SUFIX_SIMPLEAP_DISALBED = "-DISABLED";
    static final int INVALID_NETWORKID = -1;

    // Remove SSID's  double quote .
    static String removeQuotationsInSSID(String str) {
        // WifiConfiguration and WifiInfo report SSIDs wrapped in double quotes; only a string
        // quoted at both ends is changed, so null and unquoted input come back unchanged.
        if(str != null && str.startsWith("\"") && str.endsWith("\"")) {
            return str.substring(1, str.length() -1);
        }
        return str;
    }

    static boolean isSimpleAP(String ssid) {
        return ssid != null && removeQuotationsInSSID(ssid).startsWith(PREFIX_SIMPLEAP);
    }

    static boolean isSimpleAPFY13WiFiDirect(String ssid) {
        // Matches exactly 16 characters, e.g. "DIRECT-AbEPSONcd", where each dot stands for any
        // one character.
        String regexFY13WifiDirectMode = "^DIRECT-..EPSON..$";
        return ssid != null && ssid.matches(regexFY13WifiDirectMode);
    }

    /**
     * Tries both backup spellings disableSimpleAP can produce, e.g. for "DIRECT-AB" first
     * "DIRECT-AB-DISABLED", then "DISABLED-DIRECT-AB"; gives -1 when neither is saved.
     */
    static int getExistSimpleApDisabled(WifiManager wm, String ssid) {
        int networkId = getNetworkId(wm, ssid + SUFIX_SIMPLEAP_DISALBED);
        if(networkId == INVALID_NETWORKID) {
            networkId = getNetworkId(wm, PREFIX_SIMPLEAP_DISALBED + ssid);
        }
        return networkId;
    }

    static int getCurNetworkId(WifiManager wm) {
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // An id is only reported once the supplicant has finished association, so a network still
        // authenticating counts as no network.
        if(wifiInfo != null && wifiInfo.getNetworkId() != INVALID_NETWORKID
                && SupplicantState.COMPLETED.equals(wifiInfo.getSupplicantState())) {
            return wifiInfo.getNetworkId();
        }
        return INVALID_NETWORKID;
    }

    static String getCurSSID(WifiManager wm) {
        return getSSID(wm, getCurNetworkId(wm));
    }


    /**
     * Linear search of the saved profiles comparing unquoted SSIDs; the first match wins, and a
     * null SSID or a null profile list gives -1.
     */
    static int getNetworkId(WifiManager wm, String ssid) {
        int networkId = INVALID_NETWORKID;
        if(ssid != null) {
            List<WifiConfiguration> wifiConfigList = wm.getConfiguredNetworks();
            if(wifiConfigList != null) {
                for (WifiConfiguration wifiConfig: wifiConfigList) {
                    if (removeQuotationsInSSID(ssid).equals(removeQuotationsInSSID(wifiConfig.SSID))) {
                        networkId = wifiConfig.networkId;
                        break;
                    }
                }
            }
        }
        return networkId;
    }

    static WifiConfiguration getWifiConfig(WifiManager wm, int networkId) {
        List<WifiConfiguration> wifiConfigList = wm.getConfiguredNetworks();
        if(wifiConfigList != null) {
            for (WifiConfiguration configuration: wifiConfigList) {
                if(configuration.networkId == networkId) {
                    return configuration;
                }
            }
        }
        return null;
    }

    /**
     * Returns the unquoted SSID of the saved profile with this id, or null for -1 or an id that is
     * not saved.
     */
    static String getSSID(WifiManager wm, int networkId) {
        String ssid = null;
        if(networkId != INVALID_NETWORKID) {
            WifiConfiguration wifiConfig = getWifiConfig(wm, networkId);
            if(wifiConfig != null) {
                ssid = removeQuotationsInSSID(wifiConfig.SSID);
            }
        }
        return ssid;
    }

    // Add WifiConfig and enable config for connect.
    static int createSimpleAP(Context context, WifiManager wm, String ssid, String password) {

        WifiConfiguration wc = new WifiConfiguration();
        int networkId = getNetworkId(wm, ssid);

        // The platform expects a plain-text SSID and passphrase inside double quotes.
        wc.SSID = "\"" + ssid + "\"";
        wc.preSharedKey = "\"" + password + "\"";
        wc.status = WifiConfiguration.Status.ENABLED;

        // set security paramater
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        // set WifiConfig
        wc.networkId = networkId;
        if(networkId == INVALID_NETWORKID) {
            EPLog.i(TAG , "call addNetwork!!");
            networkId = wm.addNetwork(wc);
            if(networkId == INVALID_NETWORKID) {
                // Retry with a random SSID, then rename it back.
                EPLog.w(TAG , "Failed addNetwork. Try ramdam ssid!");

                // The random name is a UUID without dashes, 32 hex characters; after it is added,
                // updateNetwork restores the real SSID, and its return value becomes the id used
                // from here on.
                wc.SSID = "\"" + UUID.randomUUID().toString().replace("-", "") + "\"";
                networkId = wm.addNetwork(wc);
                if(networkId != INVALID_NETWORKID) {
                    wc.SSID = "\"" + ssid + "\"";
                    wc.networkId = networkId;
                    networkId = wm.updateNetwork(wc);
                }
            }
        } else {
            EPLog.i(TAG , "call updateNetwork!!");

            wm.updateNetwork(wc);
        }

        if(networkId == INVALID_NETWORKID) {
            EPLog.e(TAG , "Failed addNetwork or updateNetwork");
            networkId = INVALID_NETWORKID;
        }
        else if(!wifiManager_connect(context, wm, networkId)) {
            EPLog.e(TAG , "Failed  wifiManager_connect");
        }

        return  networkId;
    }

    // Enable WifiConfig and connect.
    static boolean enableSimpleAP(Context context, WifiManager wm, int networkid, String ssid) {
        boolean result = false;
        WifiConfiguration wifiConfig = getWifiConfig(wm, networkid);
        if(wifiConfig != null) {
            EPLog.i(TAG, "Enable Wifi Profile: SSID = " + wifiConfig.SSID);

            // Restore the original SSID before API 23.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Undoes the backup renaming that disableSimpleAP applies below API 23, so the
                // profile is saved under its real SSID again before connecting.
                wifiConfig.SSID = "\""+ ssid + "\"";
                if(wm.updateNetwork(wifiConfig) == -1) {
                    EPLog.e(TAG, "Failed  updateNetwork");
                    return result;
                }
            }

            if(!wifiManager_connect(context, wm, networkid)) {
                EPLog.e(TAG , "Failed  wifiManager_connect");
            }

            result = true;
        }

        return result;
    }

    /**
     * Reflected hidden WifiManager methods, looked up once and cached across calls; both
     * wifiManager_connect and removeNetwork fill and reuse them.
     */
    private static Method method_asyncconnect = null;
    private static Method method_connect = null;
    private static Method method_forget = null;
    /**
     * Cleared for the rest of the process after the first exception on the reflection path, so
     * later calls go straight to the public API.
     */
    private static boolean reflection_wifiManager = true;
    /**
     * Started on first use in removeNetwork; its handler is then passed to asyncConnect for
     * forgetNetwork.
     */
    private static HandlerThread htforfogetNetwork = new HandlerThread("Thread for forgetNetwork");
    private static Handler  handlerforfogetNetwork = null;
    /**
     * Started on first use in displayToastThroughHandlerThread and never stopped, so every later
     * toast reuses its looper.
     */
    private static HandlerThread htforToast = new HandlerThread("Thread for Toast");


    // Connect to the given network.
    // On API 12 and 13 the hidden WifiManager methods are tried first through reflection.
    private static boolean wifiManager_connect(Context context, WifiManager wm, int networkid) {
        // Stays true unless the public-API fallback fails; the reflection path returns true as
        // soon as both invokes complete.
        boolean result = true;

        // Range covers API 12 to 13 only; every other level goes straight to enableNetwork.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2
                && reflection_wifiManager){
            //Version 12 and 13 give priority to this method.

          try {
                if(method_asyncconnect == null) {
                    // Picks the declared method by name and exact parameter types,
                    // asyncConnect(Context, Handler), since reflection cannot select an overload
                    // by name alone.
                    Method[] methods = wm.getClass().getDeclaredMethods();
                    for (Method m : methods) {
                        if (!"asyncConnect".equals(m.getName())) continue;

                        Class[] params = m.getParameterTypes();
                        if(params == null || params.length != 2) continue;

                        if(params[0] == Context.class && params[1] == Handler.class) {
                            EPLog.i(TAG, "Found  WiFiManager.asyncConnect()");
                            method_asyncconnect = m;
                            break;
                        }
                    }
                }

                if(method_connect == null) {
                    Method[] methods = wm.getClass().getDeclaredMethods();
                    for (Method m : methods) {
                        if (!"connectNetwork".equals(m.getName())) continue;

                        Class[] params = m.getParameterTypes();
                        if(params == null || params.length != 1) continue;

                        if(params[0] == int.class) {
                            EPLog.i(TAG, "Found  WiFiManager.connectNetwork()");
                            method_connect = m;
                            break;
                        }
                    }
                }

                // Throwing here sends control to the catch block, which turns the reflection path
                // off and falls through to the public API.
                if(method_asyncconnect == null || method_connect == null) {
                    throw new NoSuchMethodException();
                }

                // new Handler() binds to the calling thread's looper; on a thread without one it
                // throws, which is caught below like any other reflection failure.
                method_asyncconnect.invoke(wm, context, new Handler());
                method_connect.invoke(wm, networkid);
                return result;

            } catch (Exception e) {
              e.printStackTrace();
              reflection_wifiManager = false;
            }

        }

        // enableNetwork with true disables the other saved networks so the device attempts this
        // one; saveConfiguration then persists the change.
        if(!wm.enableNetwork(networkid, true)) {
            EPLog.e(TAG, "Failed  enableNetwork");
            result = false;
        } else if(!wm.saveConfiguration()) {
            EPLog.e(TAG, "Failed  saveConfiguration");
            result = false;
        }

        return result;
    }

    // Remove WifiConfig
    // When disconnect and remove network.
    static boolean removeSimpleAP(Context context, WifiManager wm, int networkId) {
        boolean result = false;

        if(networkId != INVALID_NETWORKID) {
            // disconnect network if connected.
            if(networkId == getCurNetworkId(wm) && !wm.disconnect()) {
                EPLog.e(TAG, "Failed  disconnect");
            }
            else if(removeNetwork(context, wm, networkId)){
                reConnectNetwork(context, wm);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns false when no profile has this id. On API 12 to 13 it uses the hidden forgetNetwork
     * through reflection; otherwise, or after any reflection failure, removeNetwork followed by
     * saveConfiguration.
     */
    static boolean removeNetwork(Context context, WifiManager wm, int networkId) {
        WifiConfiguration wifiConfig = getWifiConfig(wm, networkId);
        if(wifiConfig == null) {
            return false;
        }
        EPLog.d(TAG, "Remove Wifi Profile : SSID = " + wifiConfig.SSID
                + " networkid = " + wifiConfig.networkId + " status = " + wifiConfig.status);

        boolean result = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2
                && reflection_wifiManager){
            //Version 12 and 13 give priority to this method.

            try {
                if(method_asyncconnect == null) {
                    Method[] methods = wm.getClass().getDeclaredMethods();
                    for (Method m : methods) {
                        if (!"asyncConnect".equals(m.getName())) continue;

                        Class[] params = m.getParameterTypes();
                        if(params == null || params.length != 2) continue;

                        if(params[0] == Context.class && params[1] == Handler.class) {
                            EPLog.i(TAG, "Found  WiFiManager.asyncConnect()");
                            method_asyncconnect = m;
                            break;
                        }
                    }
                }

                if(method_forget == null) {
                    Method[] methods = wm.getClass().getDeclaredMethods();
                    for (Method m : methods) {
                        if (!"forgetNetwork".equals(m.getName())) continue;

                        Class[] params = m.getParameterTypes();
                        if(params == null || params.length != 1) continue;

                        if(params[0] == int.class) {
                            EPLog.i(TAG, "Found  WiFiManager.forgetNetwork()");
                            method_forget = m;
                            break;
                        }
                    }
                }


                // HandlerThread.getLooper blocks until the new thread's looper is ready, so the
                // handler is valid as soon as start has been called; the NEW check keeps the
                // thread from being started twice.
                if(htforfogetNetwork.getState() == Thread.State.NEW) {
                    htforfogetNetwork.start();
                    handlerforfogetNetwork = new Handler(htforfogetNetwork.getLooper());
                }

                if(method_forget == null) {
                    throw new NoSuchMethodException();
                }

                method_asyncconnect.invoke(wm, context, handlerforfogetNetwork);
                method_forget.invoke(wm, networkId);

                // Wait until the profile has been removed.
                int MAX_RETRY = 5 * 10;
                int retry = 0;
                while(getNetworkId(wm, wifiConfig.SSID) != INVALID_NETWORKID) {
                    if(retry >= MAX_RETRY) break;
                    Thread.sleep(100);
                    retry++;
                }
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                reflection_wifiManager = false;
            }

        }

        if (!wm.removeNetwork(networkId)) {
            EPLog.e(TAG, "Failed  removeNetwork");
            result = false;
        } else if(!wm.saveConfiguration()) {
            EPLog.e(TAG, "Failed  saveConfiguration");
            result = false;
        }

        return result;
    }

    // disable and disconnect network.
    static boolean disableSimpleAP(Context context, WifiManager wm, int networkId) {
        boolean result = false;
        boolean wifiDisconnect = false;

        if(networkId != INVALID_NETWORKID) {
            // disconnect network if connected.
            if(networkId == getCurNetworkId(wm)) {
                if(!wm.disableNetwork(networkId)) {
                    EPLog.e(TAG, "Failed  disableNetwork");
                    return result;
                }
                if(!wm.disconnect()) {
                    EPLog.e(TAG, "Failed  disconnect");
                    return result;
                }

                // Blocks this thread for up to 5 seconds until canConnectLocalPrinter reports no
                // local network.
                waitDisconnect(context);
                wifiDisconnect = true;

                displayToastThroughHandlerThread(context, R.string.str_notice_wifi_disconnected);
            }


            // From API 23 the renaming is skipped, so when the profile is not current nothing is
            // changed yet true is returned.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                WifiConfiguration wifiConfig = getWifiConfig(wm, networkId);
                if(wifiConfig == null) {
                    return result;
                }
                EPLog.d(TAG, "Disable Wifi Profile : SSID = " + wifiConfig.SSID
                        + " networkid = " + wifiConfig.networkId + " status = " + wifiConfig.status);


                // Change SSID for backup.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // E.g. "\"DIRECT-AB\"" becomes "\"DISABLED-DIRECT-AB\"" on API 21 and later,
                    // and "\"DIRECT-AB-DISABLED\"" below it.
                    wifiConfig.SSID = "\""+ PREFIX_SIMPLEAP_DISALBED + removeQuotationsInSSID(wifiConfig.SSID) + "\"";
                } else {
                    wifiConfig.SSID = "\""+ removeQuotationsInSSID(wifiConfig.SSID) + SUFIX_SIMPLEAP_DISALBED + "\"";
                }

                // Remove other profiles that already use the backup SSID.
                List<WifiConfiguration> wifiConfigList = wm.getConfiguredNetworks();
                for(Iterator<WifiConfiguration> it = wifiConfigList.iterator(); it.hasNext(); ) {
                    WifiConfiguration configuration = it.next();
                    // Deleting older profiles that already carry the backup name keeps
                    // getExistSimpleApDisabled, which returns the first SSID match, pointing at
                    // this profile.
                    if(configuration.networkId != networkId && wifiConfig.SSID.equals(configuration.SSID)) {
                        EPLog.i(TAG, "Delete network for Backup : " + configuration.SSID);
                        wm.removeNetwork(configuration.networkId);
                    }
                }

                // Disable profile's Network.
                if(wm.updateNetwork(wifiConfig) == -1) {
                    EPLog.e(TAG, "Failed  updateNetwork");
                    return result;
                }

                if(!wm.saveConfiguration()) {
                    EPLog.e(TAG, "Failed  saveConfiguration");
                    return result;
                }

            }

            if(wifiDisconnect) {
                reConnectNetwork(context, wm);
            }

            result = true;
        }

        return  result;
    }

    /**
     * Stops the device from auto-joining any printer access point and re-enables the other saved
     * profiles without selecting one (enableNetwork with false), then saves and asks the
     * supplicant to reassociate. Failures are logged and not reported.
     */
    static void reConnectNetwork(Context context, WifiManager wm) {
        EPLog.i(TAG, "called reConnectNetwork");

        // Disable direct X (Stop auto connect)
        List<WifiConfiguration> wifiConfigList = wm.getConfiguredNetworks();
        for(Iterator<WifiConfiguration> it = wifiConfigList.iterator(); it.hasNext(); ) {
            WifiConfiguration wc = it.next();
            String ssid = removeQuotationsInSSID(wc.SSID);
            if(ssid != null && ssid.startsWith(PREFIX_SIMPLEAP)) {
                wm.disableNetwork(wc.networkId);
            }
            else if(wc != null && wc.status != WifiConfiguration.Status.ENABLED) {
                wm.enableNetwork(wc.networkId, false);
            }
        }

        if(!wm.saveConfiguration()) {
            EPLog.e(TAG, "Failed  saveConfiguration");
            // can continue..
        }
        if(!wm.reassociate()) {
            EPLog.e(TAG, "Failed  reassociate");
            // can continue..
        }
    }


    /**
     * Polls every 200 ms for at most 5000 ms, i.e. up to 25 checks, while a local network is still
     * up; an interrupt ends the wait early.
     */
    static void waitDisconnect(Context context) {
         try {
            int MAX_TIMEOUT = 5 * 1000;
            int INTERVAL = 200;
            int wait = 0;
            while (wait < MAX_TIMEOUT) {
                if (canConnectLocalPrinter(context)) {
                    EPLog.w(TAG, "Waiting wifi disconnected");
                    Thread.sleep(INTERVAL);
                    wait += INTERVAL;
                } else {
                    break;
                }
            }
            if (wait >= MAX_TIMEOUT) {
                EPLog.e(TAG, "TIMEOUT wifi disconnected");
            }
         } catch (InterruptedException e) {
             e.printStackTrace();
         }
    }

    /**
     * Polls every 500 ms for at most 10000 ms, i.e. up to 20 checks, until a local network is up;
     * returns either way, logging on timeout or interrupt.
     */
    static void waitConnected(Context context) {
         try {
            int MAX_TIMEOUT = 10 * 1000;
            int INTERVAL = 500;
            int wait = 0;
            while (wait < MAX_TIMEOUT) {
                if (!canConnectLocalPrinter(context)) {
                    EPLog.w(TAG, "Waiting wifi connected");
                    Thread.sleep(INTERVAL);
                    wait += INTERVAL;
                } else {
                    break;
                }
            }
            if (wait >= MAX_TIMEOUT) {
                EPLog.e(TAG, "TIMEOUT wifi connected");
            }
         } catch (InterruptedException e) {
             e.printStackTrace();
         }
    }

    /**
     * Posts the toast to the dedicated looper thread so it can be raised from a worker thread that
     * has no looper of its own.
     */
    static void displayToastThroughHandlerThread(final Context context, final int resId) {
        if(htforToast.getState() == Thread.State.NEW) {
            htforToast.start(); // Fails , if already Old..
        }
        Handler h = new Handler(htforToast.getLooper());
        h.post(new Runnable(){
            @Override
            public void run(){
                Toast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Whether a Wi-Fi or Ethernet network, Wi-Fi P2P or Wi-Fi AP is available for local printers.
    static boolean canConnectLocalPrinter(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // ConnectivityManager class of API21 has the getAllNetworks().
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each call first makes the printer's access point the default network when the device
            // is on a Simple AP; waitDisconnect and waitConnected therefore repeat this on every
            // poll.
            setDefaultNetworkSimpleAp(context, (WifiManager) context.getSystemService(Context.WIFI_SERVICE));

            Network networks[] = connectivityManager.getAllNetworks();
            for(int i=0; i < networks.length; i++) {
                Network network = networks[i];

                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

                if(networkInfo == null) {
                    continue;
                }

                int networkType = networkInfo.getType();
                // Cases fall through together so Wi-Fi and Ethernet are handled alike; any other
                // type is skipped.
                switch (networkType) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_ETHERNET:
                        if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                            EPLog.i(TAG, String.format("canConnectLocalPrinter = true : TypeName = %s", networkInfo.getTypeName()));
                            return true;
                        }
                }
            }
        } else {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            for (NetworkInfo networkInfo : info) {
                int networkType = networkInfo.getType();
                switch (networkType) {
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_ETHERNET:
                        if (networkInfo.isConnected()) {
                            EPLog.i(TAG, String.format("canConnectLocalPrinter = true : TypeName = %s", networkInfo.getTypeName()));
                            return true;
                        }
                }
            }
        }

        // Fall back to Wi-Fi P2P and Wi-Fi AP checks.
        return WifiP2pUtils.getInstance(context).isConnectedWiFiP2P()? true : WiFiMgrUtils.isConnectWiFiP2P_GS2(context)? true : WiFiMgrUtils.isEnabledWifiAp(context);

    }

    /**
     * Returns -1 for a null address; otherwise initializes the escprLib driver and, only when init
     * returns 0 or -1050, sets the timeout, releases the driver and returns the set call's code.
     * Any other init code is returned as is without a release.
     */
    static int setAutoGoTimeout(String printerIp, int timeout) {
        int ret;
        if(printerIp == null) {
            ret = -1;
        } else {
            escprLib lib = new escprLib();
            ret = lib.epsWrapperInitDriver(192);
            switch (ret) {
                case 0:
                case -1050:
                    ret = lib.epsWrapperSetAutoGoTimeOut(printerIp.toCharArray(), timeout);
                    EPLog.i(TAG, "epsWrapperSetAutoGoTimeOut ret = " + ret);
                    lib.epsWrapperReleaseDriver();
                    break;
            }
        }

        return ret;
    }

    /**
     * One row of the "simleapinfo" table; printerName is stored in the "deviceid" column.
     */
    static class SimpleAPInfo {
        String ssid;
        String printerName;
    }

    static boolean updateSimpleAPInfoDB(Context context, SimpleAPInfo info) {
        EPLog.i(TAG,"updateSimpleAPInfoDB ssid = " + info.ssid);

        SimpeAPInfoDB simpeAPInfoDB = new SimpeAPInfoDB(context);
        SQLiteDatabase db = simpeAPInfoDB.getWritableDatabase();

        ContentValues values = new ContentValues();
        // SSID could be set with Double Quore..
        values.put("ssid", removeQuotationsInSSID(info.ssid));
        values.put("deviceid", info.printerName);

        // SQLiteDatabase.replace inserts the row, or replaces a row that conflicts on a unique
        // key. Stored SSIDs are unquoted, e.g. "\"DIRECT-AB\"" is saved as "DIRECT-AB". The method
        // always returns true.
        db.replace("simleapinfo", null, values);

        db.close();
        return true;
    }

    /**
     * Looks up the exact SSID given, without stripping quotes, so callers pass the unquoted form
     * saved by updateSimpleAPInfoDB. Returns the first matching row, or null when there is none.
     */
    static SimpleAPInfo getSimpleAPInfoDB(Context context, String ssid) {
        SimpeAPInfoDB simpeAPInfoDB = new SimpeAPInfoDB(context);
        SQLiteDatabase db = simpeAPInfoDB.getReadableDatabase();

        SimpleAPInfo info = null;

        String[] column = {"ssid", "deviceid"};
        String where = "ssid=?";
        String[] selectionArgs = { ssid };

        Cursor cursor = db.query("simleapinfo", column, where, selectionArgs, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            EPLog.i(TAG, "getSimpleAPInfoDB found info.");
            int index_ssid = cursor.getColumnIndex("ssid");
            int index_deviceId = cursor.getColumnIndex("deviceid");
            cursor.moveToFirst();

            info = new SimpleAPInfo();
            info.ssid = cursor.getString(index_ssid);
            info.printerName = cursor.getString(index_deviceId);

            cursor.close();
        }

        db.close();
        return info;
    }

    // Replace the "DIRECT-xx" prefix with "EPSON" unless it is a FY13 WiFi-Direct SSID.
    static String getPrinterNetoworkName(String ssid) {
        // Only below API 23 is the name rewritten, e.g. "DIRECT-12-Printer" becomes
        // "EPSON-Printer"; FY13 pattern names and every name on API 23 or later pass through
        // unchanged.
        if (!isSimpleAPFY13WiFiDirect(ssid)&& Build.VERSION.SDK_INT<Build.VERSION_CODES.M ) {
            String regex = "^" + PREFIX_SIMPLEAP + "..";
            Pattern p = Pattern.compile(regex);
            ssid = p.matcher(ssid).replaceFirst("EPSON");
        }
        return ssid;
    }

    /**
     * The settings screen's result comes back to the activity's onActivityResult under the given
     * request code.
     */
    static void showOsWifiSettings(Activity activity , int requestCodeForWifiSettings) {
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        activity.startActivityForResult(intent, requestCodeForWifiSettings);
    }

    /**
     * Pings the DHCP server address of the current Wi-Fi link with a 1000 ms reachability check
     * and only logs the outcome; it blocks the calling thread for up to that long.
     */
    static void pingWiFiDirectPrinter(WifiManager wm) {
        DhcpInfo info = wm.getDhcpInfo();
        if(info != null) {
            StringBuffer gatewayIpAddress = new StringBuffer();
            putAddress(gatewayIpAddress, info.serverAddress);

            try {
                // A dotted numeric literal is parsed by getByName without a name lookup.
                InetAddress address = InetAddress.getByName(gatewayIpAddress.toString());
                if(address != null) {
                    if(address.isReachable(1000)) {
                        EPLog.d(TAG, "Success ping " + gatewayIpAddress);
                    } else {
                        EPLog.d(TAG, "Failed ping " + gatewayIpAddress);
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void putAddress(StringBuffer buf, int addr) {
        buf.append(addr & 0xff).append('.').append((addr >>>= 8) & 0xff).append('.').append((addr >>>= 8) & 0xff).append('.').append((addr >>> 8) & 0xff);
    }


    /**
     * Applies only on API 21 and later, and only while the current SSID starts with "DIRECT-";
     * otherwise the default network is left as it is.
     */
    static void setDefaultNetworkSimpleAp(Context context, WifiManager wm) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Only when connected to a Simple-AP.
            if(isSimpleAP(WiFiUtils.getCurSSID(wm))) {
                ManageDefaultNetwork manageDefaultNetwork = ManageDefaultNetwork.getInstance(context);
                manageDefaultNetwork.setDefaultNetworkSimpleAp();
            }
        }
    }

    /**
     * True only when both the device runs API 23 or later and the app targets API 23 or later; if
     * the package lookup fails the target stays 0 and the answer is false.
     */
    static boolean isNeedLocationPermission(Context context) {
        boolean result = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PackageManager pm = context.getPackageManager();
            int targetVersion = 0;
            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
                if (applicationInfo != null) {
                    targetVersion = applicationInfo.targetSdkVersion;
                }
            } catch (Exception e) {
            }

            result = (targetVersion >= Build.VERSION_CODES.M) ? true : false;


        }

        return result;
    }


    // The same operations bound to one context, as the connection screens call them.
    private final Context mContext;
    private final WifiManager mWifiManager;

    private WiFiUtils(Context context) {
        mContext = context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns a new instance on each call; instances share only the class's static fields.
     */
    public static WiFiUtils getInstance(Context context) {
        return new WiFiUtils(context);
    }

    // The looper of the calling thread, or the main looper when the thread has none.
    static Looper getAppropriateLooper() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }

    // The SSID of the network the device is on, without quotes; null when it is on none.
    String getCurSSID() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        if (wifiInfo == null || !SupplicantState.COMPLETED.equals(wifiInfo.getSupplicantState())
                || WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID())) {
            return null;
        }
        return removeQuotationsInSSID(wifiInfo.getSSID());
    }

    // The BSSID of the current access point, that of the printer on its Simple AP.
    String getCurP2PMacAdder() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        return (wifiInfo != null) ? wifiInfo.getBSSID() : null;
    }

    int getCurNetworkId() {
        return getCurNetworkId(mWifiManager);
    }

    /**
     * When no saved profile matches but the id is the current connection, the SSID is taken from
     * the live connection instead.
     */
    String getSSID(int networkId) {
        String ssid = getSSID(mWifiManager, networkId);
        return (ssid == null && networkId == getCurNetworkId()) ? getCurSSID() : ssid;
    }

    int getNetworkId(String ssid) {
        return getNetworkId(mWifiManager, ssid);
    }

    int getExistSimpleApDisabled(String ssid) {
        return getExistSimpleApDisabled(mWifiManager, ssid);
    }

    int createSimpleAP(String ssid, String password) {
        return createSimpleAP(mContext, mWifiManager, ssid, password);
    }

    boolean enableSimpleAP(int networkId, String ssid) {
        return enableSimpleAP(mContext, mWifiManager, networkId, ssid);
    }

    /**
     * Uses the caller's context rather than the stored one for the disconnect wait and the toast.
     */
    boolean disableSimpleAP(Context context, int networkId) {
        return disableSimpleAP(context, mWifiManager, networkId);
    }

    // A Simple AP profile that this app created is removed rather than kept disabled.
    boolean invalidateSimpleAP(Context context, int networkId) {
        return removeSimpleAP(context, mWifiManager, networkId);
    }

    boolean removeSimpleAP(int networkId) {
        return removeSimpleAP(mContext, mWifiManager, networkId);
    }

    void removeNetwork(int networkId) {
        removeNetwork(mContext, mWifiManager, networkId);
    }

    void reConnectNetwork() {
        reConnectNetwork(mContext, mWifiManager);
    }

    void waitConnected() {
        waitConnected(mContext);
    }

    void pingWiFiDirectPrinter() {
        pingWiFiDirectPrinter(mWifiManager);
    }
}
