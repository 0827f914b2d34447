/*
 * Lets the app use a Wi-Fi network that has no internet access, such as a Wi-Fi Direct access
 * point, by binding the whole process to it. A single shared instance is obtained through
 * getInstance. setDefaultNetworkSimpleAp caches the last checked SSID and whether it was judged
 * online, and if it is offline it registers a request for a Wi-Fi network that need not have
 * internet. The callback binds the process when that network becomes available and calls
 * resetDefaultNetwork when it is lost. resetDefaultNetwork clears the binding and unregisters the
 * callback, so the next setup starts from scratch.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class ManageDefaultNetworkIPrint {
    private static final String TAG = "ManageDefaultNetwork";

    private static ManageDefaultNetworkIPrint manageDefaultNetworkIPrint = null;
    private ManageDefaultNetworkCallback manageDefaultNetworkCallback = null;
    /**
     * The application context is stored so that the long-lived singleton does not hold on to an
     * Activity.
     */
    private ManageDefaultNetworkIPrint(Context context) {
        mContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }
    /**
     * Only the first caller's context is used to build the instance; the context passed on later
     * calls is ignored.
     */
    public static ManageDefaultNetworkIPrint getInstance(Context context) {
        if (manageDefaultNetworkIPrint != null) {
            return manageDefaultNetworkIPrint;
        }

        manageDefaultNetworkIPrint = new ManageDefaultNetworkIPrint(context);
        return manageDefaultNetworkIPrint;
    }

    private Context mContext = null;
    private ConnectivityManager connectivityManager   = null;
    private WifiManager wifiManager = null;

    /**
     * checkedSSID and isOnline cache the result of the last check, so a repeated call for the same
     * SSID skips checkCurSSIDisOnline.
     */
    private String  checkedSSID = null;
    private boolean isOnline    = false;

    class ManageDefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            EPLog.d(TAG, "Call onAvailable");
            super.onAvailable(network);

            // On API 23 and later bindProcessToNetwork is used, and below that the older static
            // setProcessDefaultNetwork; in both cases an existing binding is never replaced.
            if (Build.VERSION.SDK_INT >= 23) {
                if (connectivityManager.getBoundNetworkForProcess() == null
                        && connectivityManager.bindProcessToNetwork(network)) {
                    EPLog.d(TAG, "bindProcessToNetwork");
                }
            } else {
                if (ConnectivityManager.getProcessDefaultNetwork() == null
                        && ConnectivityManager.setProcessDefaultNetwork(network)) {
                    EPLog.d(TAG, "setProcessDefaultNetwork");
                }
            }
        }

        @Override
        public void onLost(Network network) {
            EPLog.d(TAG, "Call onLost");
            super.onLost(network);

            // Losing the requested network clears the process binding and also unregisters this
            // callback through resetDefaultNetwork.
            resetDefaultNetwork();
        }
    }

    volatile boolean canConnected = false;
    synchronized boolean checkCurSSIDisOnline(String curSSID) {
        canConnected = false;

        // A simple-AP SSID counts as offline at once, which leads the caller to bind to it.
        if (WiFiControl.isSimpleAP(curSSID)) {
            return false;
        }

        // On API 23 and later, a cellular active network means the Wi-Fi is treated as offline,
        // and a Wi-Fi active network with the INTERNET capability means online. Any other result
        // falls through to canConnected, which was set to false at the start of this method.
        if (Build.VERSION.SDK_INT >= 23) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
                    EPLog.d(TAG,"WiFi connected, But default network is cellular. " + curSSID + "is offline.");
                    return false;
                } else if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            }
        }

        EPLog.d(TAG,"Checking whether isOnline : " + curSSID);

        return canConnected;
    }

    // WiFi Directアクセスポイントへ接続時に接続先として優先する
    public synchronized void setDefaultNetworkSimpleAp() {
        // NetworkRequest and requestNetwork need API 21 (Lollipop), so older devices do nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        String curSSID = WiFiUtils.getInstance(mContext).getCurSSID();
        if (curSSID == null) {
            EPLog.d(TAG,"Not connected");
            return;
        }

        // For example, a first call on SSID "A" runs the check. A second call on "A" reuses the
        // cached isOnline, and switching to "B" checks again.
        if (!curSSID.equals(checkedSSID)) {
            checkedSSID = curSSID;
            isOnline = checkCurSSIDisOnline(curSSID);
            if (isOnline) {
                EPLog.d(TAG, curSSID + "is online.");
                return;
            }
        } else if (isOnline) {
            EPLog.d(TAG, curSSID + "is online.");
            return;
        }

        // If the process is already bound to a network, no new request is made.
        if (Build.VERSION.SDK_INT >= 23) {
            if (connectivityManager.getBoundNetworkForProcess() != null) {
                EPLog.d(TAG, "Already bindProcessToNetwork called");
                return;
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                EPLog.d(TAG, "Already setProcessDefaultNetwork called");
                return;
            }
        }

        // Removing the INTERNET capability lets a Wi-Fi network without internet access satisfy
        // the request. Binding then happens in the callback's onAvailable.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        try {
            if (manageDefaultNetworkCallback == null) {
                manageDefaultNetworkCallback = new ManageDefaultNetworkCallback();
            }
            connectivityManager.requestNetwork(builder.build(), manageDefaultNetworkCallback);
        } catch (SecurityException e) {
            e.printStackTrace();
            // システム設定の変更権限がない場合は許可画面を開く
            if (Build.VERSION.SDK_INT >= 23) {
                try {
                    if (!Settings.System.canWrite(mContext)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                        mContext.startActivity(intent);
                        return;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // プロセスのデフォルトネットワーク設定を解除する
    public synchronized void resetDefaultNetwork() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (connectivityManager.getBoundNetworkForProcess() != null) {
                EPLog.d(TAG, "resetProcessDefaultNetwork");
                connectivityManager.bindProcessToNetwork(null);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }
            if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                EPLog.d(TAG, "resetProcessDefaultNetwork");
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }

        // The callback field is set to null after unregistering, so setDefaultNetworkSimpleAp
        // builds a fresh callback next time. unregisterNetworkCallback throws
        // IllegalArgumentException for a callback that is not registered.
        try {
            if (manageDefaultNetworkCallback != null) {
                connectivityManager.unregisterNetworkCallback(manageDefaultNetworkCallback);
                manageDefaultNetworkCallback = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
