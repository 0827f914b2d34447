/*
 * Decides whether this process must be bound to a Wi-Fi network without internet access, such as a
 * Simple AP, and performs the binding. It caches the last SSID checked and its online state. When
 * offline, it binds to the network stored in SimpleApSessionManager if there is one; otherwise it
 * requests a Wi-Fi network without the internet capability and binds in onAvailable.
 * resetDefaultNetwork removes the binding and the request, and losing the requested network
 * triggers the same reset.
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
import android.provider.Settings;

import com.epson.mobilephone.common.wifidirect.connection.SimpleApConnection;
import com.epson.mobilephone.common.wifidirect.connection.SimpleApSessionManager;

public class ManageDefaultNetwork {

    private static final String TAG = "ManageDefaultNetwork";
    private static ManageDefaultNetwork manageDefaultNetwork;
    private ManageDefaultNetworkCallback manageDefaultNetworkCallback = null;
    private Context mContext = null;
    private ConnectivityManager connectivityManager = null;
    private WifiManager wifiManager = null;

    private String checkedSSID = null;
    private boolean isOnline = false;

    private ManageDefaultNetwork(Context context){
        this.mContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Created once from the application context; contexts passed on later calls are ignored.
     */
    public static ManageDefaultNetwork getInstance(Context appContext) {
        if (manageDefaultNetwork == null) {
            manageDefaultNetwork = new ManageDefaultNetwork(appContext);
        }
        return manageDefaultNetwork;
    }

    volatile boolean canConnected = false;

    /**
     * Simple AP SSIDs always count as offline. Otherwise the active network decides: cellular
     * counts as offline even with Wi-Fi connected, and Wi-Fi with the internet capability counts
     * as online. Any other case returns canConnected, which is cleared to false at entry.
     */
    synchronized boolean checkCurSSIDisOnline(final String curSSID) {
        canConnected = false;

        if (WiFiControl.isSimpleAP(curSSID)) {
            return false;
        }

        Network activeNetwork = connectivityManager.getActiveNetwork();

        if (activeNetwork != null) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                EPLog.d(TAG, "WiFi connected, But default network is cellular. " + curSSID + "is offline.");
                return false;
            }
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true;
            }
        }

        EPLog.d(TAG, "Checking whether isOnline : " + curSSID);

        return canConnected;
    }

    public synchronized void setDefaultNetworkSimpleAp(Network network) {
        EPLog.d(TAG, "ENTER setDefaultNetworkSimpleAp(Network network), requested network: " + network);
        if(network != null) {
            SimpleApSessionManager smgr = SimpleApSessionManager.getInstance();
            SimpleApConnection stored = smgr.getConnection();
            // The stored session is replaced when there is none, it lacks a network, or it holds a
            // different one; an equal network keeps the session.
            if(stored == null || stored.getNetwork() == null || !network.equals(stored.getNetwork())) {
                EPLog.d(TAG, "Update SimpleApConnection. old=" +
                        ((stored != null) ? stored.getNetwork() : null) +
                        ", new=" + network);
                smgr.clear();
                smgr.setConnection(new SimpleApConnection(network, ""));
            }
        }
        // Runs the usual check and binding, then only logs whether the bound network matches. A
        // null argument skips the session update but still binds.
        setDefaultNetworkSimpleAp();
        Network bound = connectivityManager.getBoundNetworkForProcess();
        if(bound == null) {
            EPLog.d(TAG, "failed binding network!!");
        } else if(bound.equals(network)) {
            EPLog.d(TAG, "network successfully bound to: " + network);
        } else {
            EPLog.d(TAG, "bound to network. expected: " + network + ", actual: " + bound);
        }
        EPLog.d(TAG, "FINISH setDefaultNetworkSimpleAp(Network network)");
    }

    /**
     * 現在のSSIDがオンラインでなければ、プロセスのデフォルトネットワークをWiFiに設定する。
     */
    public synchronized void setDefaultNetworkSimpleAp() {
        String curSSID = WiFiUtils.getInstance(mContext).getCurSSID();
        if(curSSID==null){
            EPLog.d(TAG, "Not connected");
            return;
        }
        // The online check runs only when the SSID changes. Example: a first call with offline
        // SSID A stores A and false, then binds. A later call with A skips the check and
        // continues. A call with B checks B afresh.
        if(curSSID.equals(checkedSSID)){
            if(isOnline){
                EPLog.d(TAG, curSSID + "is online.");
                return;
            }
        }else {
            checkedSSID = curSSID;
            isOnline = checkCurSSIDisOnline(curSSID);
            if(isOnline){
                EPLog.d(TAG, curSSID + "is online.");
                return;
            }
        }
        Network bound = connectivityManager.getBoundNetworkForProcess();
        // An existing binding is never replaced here; resetDefaultNetwork must clear it first.
        if(bound != null) {
            EPLog.d(TAG, "Already bound to network: " + bound + ". Skip binding.");
            return;
        }
        SimpleApConnection connection = SimpleApSessionManager.getInstance().getConnection();
        if(connection != null && connection.getNetwork() != null) {
            // Bind directly to the stored network.
            EPLog.d(TAG, "setDefaultNetworkSimpleAp: stored network exist. directly bindProcessToNetwork().");
            connectivityManager.bindProcessToNetwork(connection.getNetwork());
            return;
        }
        EPLog.d(TAG, "setDefaultNetworkSimpleAp: No stored connection found. Fallback to requestNetwork().");
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // Without this, the request's default internet capability would exclude a Wi-Fi network
        // that has no internet.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        try {
            // The callback is reused across calls until resetDefaultNetwork clears it.
            if(manageDefaultNetworkCallback==null){
                manageDefaultNetworkCallback = new ManageDefaultNetworkCallback();
            }
            connectivityManager.requestNetwork(builder.build(), manageDefaultNetworkCallback);
        } catch (SecurityException e) {
            e.printStackTrace();
            try {
                // When the request is refused and the app cannot write system settings, the screen
                // to grant that permission to this package opens. NEW_TASK is needed because
                // mContext is the application context.
                if (!Settings.System.canWrite(mContext)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                    mContext.startActivity(intent);
                }
            } catch (Exception f) {
                f.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void resetDefaultNetwork() {
        if (connectivityManager.getBoundNetworkForProcess() != null) {
            EPLog.d(TAG, "resetProcessDefaultNetwork");
            // Passing null removes the process binding, so traffic follows the system default
            // again.
            connectivityManager.bindProcessToNetwork(null);
        }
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

    class ManageDefaultNetworkCallback extends ConnectivityManager.NetworkCallback{

        @Override
        public void onAvailable(Network network) {
            EPLog.d(TAG, "Call onAvailable");
            super.onAvailable(network);
            // Binds only when nothing is bound yet, so an earlier binding, such as one to the
            // stored network, is kept.
            if (connectivityManager.getBoundNetworkForProcess() == null) {
                if (connectivityManager.bindProcessToNetwork(network)) {
                    EPLog.d(TAG, "bindProcessToNetwork: " + network);
                }
            }
        }

        @Override
        public void onLost(Network network) {
            EPLog.d(TAG, "Call onLost");
            super.onLost(network);
            // Clears the binding and unregisters this callback, so a later
            // setDefaultNetworkSimpleAp call can bind afresh.
            resetDefaultNetwork();
        }
    }
}
