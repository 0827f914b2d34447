/*
 * Each instance runs one search at a time. start ends any earlier search, registers a receiver for
 * scan-result and P2P peer-change broadcasts, reports what the system already knows and then
 * triggers fresh scans. Every broadcast re-reads the full results, and report drops anything
 * already sent. mHandler doubles as the running flag: interrupt nulls it, after which report and
 * the peers callback do nothing. The timeout is posted on the caller's handler, and the P2P
 * channel uses that handler's looper, so both run on its thread.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.epson.mobilephone.common.wifidirect.permission.NearbyPermissionManagerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the printers that offer Wi-Fi Direct: Simple APs ("DIRECT-" SSIDs) in the Wi-Fi scan
 * results and Wi-Fi P2P peers. Each one is reported once to the handler as a message whose data
 * holds "ssid" (with its "#S "/"#P " prefix), "name", "id" (the saved network id, -1 for none),
 * "addr_p2p" and "addr_infra" (the printer's MAC address). An empty message ends the search after
 * the timeout.
 */
public class SearchWiFiDirectPrinterTask {
    private static final String TAG = "SearchWiFiDirectPrinterTask";

    /** Bits of the search type given to start(). */
    static final int TYPE_SIMPLEAP = 0x01;
    static final int TYPE_P2P = 0x02;
    /** P2P scanners as well as printers. */
    static final int TYPE_P2P_SCANNER = 0x20;

    private final Context mContext;
    private final WifiManager mWifiManager;
    private WifiP2pManager mP2pManager;
    private WifiP2pManager.Channel mP2pChannel;
    private Handler mHandler;
    /**
     * The what value of every message sent, including the final empty one.
     */
    private int mId;
    private int mType;
    private BroadcastReceiver mReceiver;
    /**
     * Prefixed SSIDs already reported in this search; the prefix keeps a Simple AP and a P2P
     * device of the same name apart.
     */
    private final List<String> mFound = new ArrayList<>();
    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            EPLog.d(TAG, "timeout");
            // The handler and id are copied first because interrupt nulls mHandler, and the end
            // message still has to be sent.
            Handler handler = mHandler;
            int id = mId;
            interrupt();
            handler.sendEmptyMessage(id);
        }
    };

    private SearchWiFiDirectPrinterTask(Context context) {
        // The application context is kept rather than the caller's context, so the receiver
        // registration holds no activity.
        mContext = context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static SearchWiFiDirectPrinterTask getInstance(Context context) {
        // Every call returns a new object, so callers never share a search.
        return new SearchWiFiDirectPrinterTask(context);
    }

    /**
     * @param type TYPE_SIMPLEAP, TYPE_P2P, TYPE_P2P_SCANNER bits
     * @param id what of the result messages
     * @param timeout seconds
     * @return false if Wi-Fi is off, and nothing is reported
     */
    public boolean start(int type, Handler handler, int id, int timeout) {
        // Ends any earlier search first, so calling start twice never leaves two receivers
        // registered.
        interrupt();
        if (!mWifiManager.isWifiEnabled()) {
            return false;
        }
        mType = type;
        mHandler = handler;
        mId = id;
        // Reset so that a printer found in a previous search is reported again.
        mFound.clear();

        IntentFilter filter = new IntentFilter();
        if ((type & TYPE_SIMPLEAP) != 0) {
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        }
        // Looking for P2P peers needs the nearby Wi-Fi devices permission (Android 13 on).
        if ((type & TYPE_P2P) != 0 && NearbyPermissionManagerActivity.canProcessP2P(mContext)) {
            mP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
            if (mP2pManager != null) {
                // Peer-list callbacks are delivered on the caller's handler looper.
                mP2pChannel = mP2pManager.initialize(mContext, handler.getLooper(), null);
                filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            }
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any other action can only be the peers-changed one, since the filter holds just
                // these two.
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    onScanResults();
                } else {
                    requestPeers();
                }
            }
        };
        mContext.registerReceiver(mReceiver, filter);
        // timeout is in seconds, so 30 becomes 30000 ms. Multiplying by a long keeps very large
        // values from overflowing int.
        mHandler.postDelayed(mTimeout, timeout * 1000L);

        // The last results may already hold the printers.
        if ((type & TYPE_SIMPLEAP) != 0) {
            onScanResults();
            // The fresh scan later raises the broadcast that reads the results again.
            new WiFiScanner().startScan(mWifiManager);
        }
        if (mP2pChannel != null) {
            requestPeers();
            // Peer discovery raises peers-changed broadcasts, and each one is handled by
            // requestPeers.
            mP2pManager.discoverPeers(mP2pChannel, null);
        }
        return true;
    }

    public void interrupt() {
        // Each step checks its own state, so calling this with no search running does nothing.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimeout);
        }
        if (mP2pChannel != null) {
            mP2pManager.stopPeerDiscovery(mP2pChannel, null);
            // Closing the channel ends this connection to the P2P framework; a later start
            // initializes a new one.
            mP2pChannel.close();
            mP2pChannel = null;
        }
        // With mHandler null, late peer callbacks and report calls send nothing.
        mHandler = null;
    }

    private void onScanResults() {
        List<ScanResult> results;
        try {
            results = mWifiManager.getScanResults();
        } catch (SecurityException e) {
            EPLog.w(TAG, "no access to scan results");
            return;
        }
        for (ScanResult result : results) {
            String ssid = WiFiUtils.removeQuotationsInSSID(result.SSID);
            if (!WiFiUtils.isSimpleAP(ssid)) {
                continue;
            }
            WiFiUtils.SimpleAPInfo info = WiFiUtils.getSimpleAPInfoDB(mContext, ssid);
            // A printer name saved in the Simple AP database wins; otherwise WiFiControl derives
            // one from the SSID.
            String name = (info != null) ? info.printerName : WiFiControl.getPrinterNetworkName(ssid);
            // The BSSID is sent as addr_p2p, and its conversion to a MAC address string is sent as
            // addr_infra.
            report(WiFiControl.addSSIDPrefix(ssid, WiFiControl.ConnectType.SimpleAP), name,
                    WiFiUtils.getNetworkId(mWifiManager, ssid), result.BSSID,
                    MacAddrUtils.p2pAddr2MacAddrStr(result.BSSID));
        }
    }

    private void requestPeers() {
        // There is no channel when P2P was not requested, was not permitted, or the manager is
        // missing.
        if (mP2pChannel == null) {
            return;
        }
        mP2pManager.requestPeers(mP2pChannel, peers -> {
            // The callback can arrive after interrupt; a null handler means the search has already
            // ended.
            if (mHandler == null) {
                return;
            }
            for (WifiP2pDevice device : peers.getDeviceList()) {
                // Printers always pass; scanners pass only when TYPE_P2P_SCANNER is set.
                boolean wanted = WifiP2pUtils.PrimaryDeviceType.isPrinter(device.primaryDeviceType)
                        || ((mType & TYPE_P2P_SCANNER) != 0 && WifiP2pUtils.PrimaryDeviceType.isScanner(device.primaryDeviceType));
                if (wanted) {
                    // A P2P device has no saved network, so the id is -1, and deviceName serves as
                    // both the SSID and the name.
                    report(WiFiControl.addSSIDPrefix(device.deviceName, WiFiControl.ConnectType.WiFiP2P), device.deviceName,
                            -1, device.deviceAddress, WiFiControl.p2pAddr2PtrAddrP2P(device.deviceAddress, device.deviceName));
                }
            }
        });
    }

    private void report(String ssid, String name, int networkId, String addrP2p, String addrInfra) {
        // Duplicates are detected by the prefixed SSID, so each device is sent at most once per
        // search, however many broadcasts arrive.
        if (mHandler == null || mFound.contains(ssid)) {
            return;
        }
        mFound.add(ssid);
        EPLog.i(TAG, "found " + ssid);
        Bundle data = new Bundle();
        data.putString("ssid", ssid);
        data.putString("name", name);
        data.putInt("id", networkId);
        data.putString("addr_p2p", addrP2p);
        data.putString("addr_infra", addrInfra);
        // Message.obtain sets mHandler as the target and mId as what.
        Message msg = Message.obtain(mHandler, mId);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }
}
