/*
 * Binds the whole app process to a Wi-Fi network that need not have internet access, so its
 * traffic reaches a printer's own access point instead of the system default network. getInstance
 * hands out one shared instance. setDefaultNetworkSimpleAp files a network request with a single
 * shared callback. The callback's onAvailable binds the process to the network that matches, and
 * its onLost clears the binding and unregisters itself. The same steps run on M and later through
 * the instance bind methods and on Lollipop through the static process-default methods that M
 * replaced.
 */
package com.epson.iprint.wifidirect;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ManageDefaultNetwork {

    private static final String TAG = "ManageDefaultNetwork";

    /**
     * The single shared instance; once it exists, later getInstance calls return it and ignore the
     * Context they pass.
     */
    private static ManageDefaultNetwork manageDefaultNetwork = null;
    /**
     * One callback object serves every request. It unregisters itself in onLost, so a later
     * setDefaultNetworkSimpleAp call can register it again.
     */
    private ManageDefaultNetworkCallback manageDefaultNetworkCallback = null;

    private Context mContext = null;
    private ConnectivityManager connectivityManager = null;

    private ManageDefaultNetwork(Context mContext) {
        this.mContext = mContext;
        this.connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        manageDefaultNetworkCallback = new ManageDefaultNetworkCallback();
    }

    public static ManageDefaultNetwork getInstance(Context mContext) {
        if (manageDefaultNetwork != null) {
            return manageDefaultNetwork;
        }
        manageDefaultNetwork = new ManageDefaultNetwork(mContext);
        return manageDefaultNetwork;
    }

    /**
     *  Request a Wi-Fi network without internet capability and bind the process to it
     */
    void setDefaultNetworkSimpleAp() {

        // Returning early when the process already has a bound network means no second request is
        // filed and the existing binding is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager.getBoundNetworkForProcess() != null) {
                EPLog.d(TAG, "Already bindProcessToNetwork called");
                return;
            }
        } else {
            if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                EPLog.d(TAG, "Already setProcessDefaultNetwork called");
                return;
            }
        }

        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        // NetworkRequest.Builder starts out asking for the internet capability, so removing it
        // lets a Wi-Fi network without internet access match the request.
        requestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        try {
            // This only files the request; the binding happens later in the callback's
            // onAvailable.
            connectivityManager.requestNetwork(requestBuilder.build(), manageDefaultNetworkCallback);
        } catch (SecurityException e) {
            e.printStackTrace();
            // On M and later, if the app may not modify system settings, the write-settings screen
            // for this package is opened so the user can grant it. Any failure there is ignored
            // and the request is not retried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (!Settings.System.canWrite(mContext)) {
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:" + mContext.getPackageName()));
                        mContext.startActivity(i);
                    }
                } catch (Exception excetption) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  Check the connection status of the network
     */
    class ManageDefaultNetworkCallback extends ConnectivityManager.NetworkCallback {

        ManageDefaultNetworkCallback() {
            super();

        }

        @Override
        public void onAvailable(Network network) {
            EPLog.d(TAG, "Call onAvailable");
            super.onAvailable(network);
            // Binds only when nothing is bound yet, so an existing binding is never replaced. Once
            // bound, the process's new connections go over this network rather than the system
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((connectivityManager.getBoundNetworkForProcess() == null) && connectivityManager.bindProcessToNetwork(network)) {
                    EPLog.d(TAG, "bindProcessToNetwork");
                }
            } else {
                if (ConnectivityManager.getProcessDefaultNetwork() == null && ConnectivityManager.setProcessDefaultNetwork(network)) {
                    EPLog.d(TAG, "setProcessDefaultNetwork");
                }
            }
        }

        @Override
        public void onLost(Network network) {
            EPLog.d(TAG, "Call onLost");
            super.onLost(network);
            // Clears whatever binding the process has, not only one made by this callback, so
            // traffic falls back to the system default network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((connectivityManager.getBoundNetworkForProcess() != null)) {
                    EPLog.d(TAG, "resetProcessDefaultNetwork");
                    connectivityManager.bindProcessToNetwork(null);
                }
            } else {
                if (ConnectivityManager.getProcessDefaultNetwork() != null) {
                    EPLog.d(TAG, "resetProcessDefaultNetwork");
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }
            // Unregistering ends the request, so the next setDefaultNetworkSimpleAp call files a
            // fresh one. An IllegalArgumentException, as when the callback is not registered, is
            // only printed.
            try {
                connectivityManager.unregisterNetworkCallback(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
