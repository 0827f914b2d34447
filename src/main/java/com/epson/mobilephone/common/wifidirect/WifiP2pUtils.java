/*
 * Checks whether this device is in a Wi-Fi Direct group with a printer or scanner, and can remove
 * that group. One shared instance owns a WifiP2pManager channel whose callbacks run on a private
 * HandlerThread. getP2POwnerInfo turns the asynchronous group-info request into a call that blocks
 * for up to five seconds, and getConnectionInfo, isConnectedWiFiP2P and getP2PInterfaceInfo all
 * build on it. PrimaryDeviceType reads a peer's primary device type string, which
 * getP2PPrinterInfo uses to pick the printer or scanner out of the group.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.HandlerThread;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Locale;

public class WifiP2pUtils {
    final static private String TAG = "WifiP2pUtils";

    public static class PrimaryDeviceType{
        public static final int P2P_CATEGORY_PRINTER = 3;
        public static final int P2P_SUBCATEGORY_PRINTER = 1;
        public static final int P2P_SUBCATEGORY_SCANNER = 2;
        public static final int P2P_SUBCATEGORY_MFP = 5;
        private static final String DEMIRITA_WIFI_OUI = "0050F204";
        private int categoryId = 0;
        private int subCategoryId = 0;

        /**
         * True only for category 3 with subcategory 1 or 5; for example, "3-0050F204-1" parses to
         * 3 and 1, so this returns true, while "3-0050F204-2" returns false here and true from
         * isScanner.
         */
        public static boolean isPrinter(String parseString){
            PrimaryDeviceType pdt = parsePrimaryDeviceType(parseString);
            if(pdt == null){
                return false;
            }
            if(P2P_CATEGORY_PRINTER != pdt.categoryId){
                return false;
            }
            return (P2P_SUBCATEGORY_PRINTER == pdt.subCategoryId)
                    ||(P2P_SUBCATEGORY_MFP == pdt.subCategoryId);
        }

        public static boolean isScanner(String parseString){
            PrimaryDeviceType pdt = parsePrimaryDeviceType(parseString);
            if(pdt == null){
                return false;
            }
            if(P2P_CATEGORY_PRINTER != pdt.categoryId){
                return false;
            }
            return (P2P_SUBCATEGORY_SCANNER == pdt.subCategoryId);
        }

        /**
         * The text before the marker string is read as the hex category and the text after it as
         * the hex subcategory. For example, "3-0050F204-1" loses its dashes to become
         * "30050F2041", the marker is found at index 1, and "3" and "1" parse to 3 and 1. Null,
         * empty or marker-less input, or a part that fails to parse, leaves the ids not yet parsed
         * at 0.
         */
        private static PrimaryDeviceType parsePrimaryDeviceType(String parseString){
            PrimaryDeviceType pdt = new PrimaryDeviceType();
            pdt.categoryId = 0;
            pdt.subCategoryId = 0;

            if(parseString == null){
                return pdt;
            }
            if(parseString.isEmpty()){
                return pdt;
            }
            parseString.toUpperCase(Locale.ENGLISH);
            String checkString = parseString.replaceAll("[^(0-9)^(A-Z)]", "");//Upper case letters and numbers only.
            int idx = checkString.indexOf(DEMIRITA_WIFI_OUI);
            if(idx < 0){
                return pdt;
            } else {
                String strCatagory = checkString.substring(0, idx);
                String strSubCatagory = checkString.substring(idx + DEMIRITA_WIFI_OUI.length());
                try{
                    pdt.categoryId = Integer.parseInt(strCatagory, 16);
                    pdt.subCategoryId = Integer.parseInt(strSubCatagory, 16);
                }catch(NumberFormatException e){
                    e.printStackTrace();
                }
            }
            return pdt;
        }

    }

    /**
     * Inner class, so it can only be created through an instance. The address and name come from
     * the chosen printer or scanner device, and the owner flag comes from the group.
     */
    public class ConnectionInfo{
        boolean isGroupOwnerThisDevice;
        public String p2PMacAdder;
        public String printerName;
    }

    private static WifiP2pUtils instance = null;
      private Context mAppContext = null;
      private WifiP2pManager mWiFiP2PManager = null;
      private WifiP2pManager.Channel p2pChannnel = null;
      private HandlerThread handlerThread = null;
    /**
     * Milliseconds that getP2POwnerInfo waits for the group-info callback before it returns
     * whatever groupInfo holds, which is null if no callback came.
     */
    private static final int TIMEOUT_CONNECTIONINFO = 5000;
    private volatile Object lock = new Object();
    enum STATUS{
        IDLE,
        REQUEST_GROUPINFO
    }
    private volatile STATUS status = STATUS.IDLE;
    private volatile WifiP2pGroup groupInfo = null;

    /**
     * The channel is bound to the looper of its own started HandlerThread, so listener callbacks
     * arrive on that thread and not on the caller's. If the channel cannot be made, the manager is
     * set to null, and every method then treats Wi-Fi Direct as unavailable.
     */
    private WifiP2pUtils(final Context context){
        mAppContext = context.getApplicationContext();
        handlerThread = new HandlerThread("Thread for WiFip2p");
        handlerThread.start();
        mWiFiP2PManager = (WifiP2pManager) mAppContext.getSystemService(Context.WIFI_P2P_SERVICE);
        if(mWiFiP2PManager != null){
            p2pChannnel = mWiFiP2PManager.initialize(mAppContext, handlerThread.getLooper(), null);
            if(p2pChannnel == null){
                mWiFiP2PManager = null;
            }
        }
    }

      /**
       * Once the instance exists, the context given on later calls is ignored; only the
       * application context from the first call is kept.
       */
      public static WifiP2pUtils getInstance(Context context){
        if(instance != null){
            return instance;
        }
        instance= new WifiP2pUtils(context);
        return instance;
      }

    /**
     * Runs a full getConnectionInfo, so it can block for up to five seconds. It is true only when
     * the current group holds a printer or scanner.
     */
    public boolean isConnectedWiFiP2P(){
        ConnectionInfo info = getConnectionInfo();
        if(info == null){
            return false;
        }
        return true;
    }

    public ConnectionInfo getConnectionInfo(){
        WifiP2pGroup p2pOwnerInfo = getP2POwnerInfo();
        if(p2pOwnerInfo == null){
            return null;
        }
        WifiP2pDevice p2pPrinterInfo = getP2PPrinterInfo(p2pOwnerInfo);
        if(p2pPrinterInfo == null){
            return null;
        }

        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.isGroupOwnerThisDevice = p2pOwnerInfo.isGroupOwner();
        connectionInfo.p2PMacAdder = p2pPrinterInfo.deviceAddress;
        connectionInfo.printerName = p2pPrinterInfo.deviceName;
        return connectionInfo;
    }

    /**
     * When this device is not the group owner, the owner is the peer and is checked first. After
     * that, the client list is scanned in order, and the first printer or scanner found wins. If
     * this device owns the group, only the clients are considered.
     */
    public WifiP2pDevice getP2PPrinterInfo(WifiP2pGroup p2pOwnerInfo){
        if(p2pOwnerInfo == null){
            return null;
        }

        if(!p2pOwnerInfo.isGroupOwner()){
            if(p2pOwnerInfo.getOwner() != null){
                if(PrimaryDeviceType.isPrinter(p2pOwnerInfo.getOwner().primaryDeviceType)
                    || PrimaryDeviceType.isScanner((p2pOwnerInfo.getOwner().primaryDeviceType))) {
                    return p2pOwnerInfo.getOwner();
                }
            }
        }
        for(WifiP2pDevice client: p2pOwnerInfo.getClientList()){
            if(PrimaryDeviceType.isPrinter(client.primaryDeviceType)
                || PrimaryDeviceType.isScanner((client.primaryDeviceType))){
                return client;
            }
        }
        return null;
    }

    /**
     * Looks up the group's interface by name. It gives null if there is no group, if the lookup
     * throws SocketException, or if no interface has that name.
     */
    public NetworkInterface getP2PInterfaceInfo(){
        WifiP2pGroup p2pOwnerInfo = getP2POwnerInfo();
        if(p2pOwnerInfo == null){
            return null;
        }
        try {
            return NetworkInterface.getByName(p2pOwnerInfo.getInterface());
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Blocks the caller until the group-info callback fires or the timeout passes. It returns null
     * when the manager is unavailable, when no group exists, or on timeout.
     */
    private WifiP2pGroup getP2POwnerInfo(){
        if(mWiFiP2PManager == null){
            return null;
        }
        // Cleared first, so a timeout yields null instead of the group left by an earlier call.
        groupInfo = null;
        // The request is issued while holding the lock. The callback's resumeThread must take the
        // same lock, so its notify cannot happen before this thread is waiting.
        synchronized (lock){
            status = STATUS.REQUEST_GROUPINFO;
            mWiFiP2PManager.requestGroupInfo(p2pChannnel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    groupInfo = group;
                    if(groupInfo != null){
                        EPLog.d(TAG, "Received EXTRA_WIFI_P2P_GROUP = " + groupInfo.toString());
                    }else{
                        EPLog.d(TAG, "Received EXTRA_WIFI_P2P_GROUP = null");
                    }
                    resumeThread();
                }
            });
            try{
                // Waiting releases the lock, which lets the HandlerThread run the callback. The
                // wait ends on notify, on timeout, or on an interrupt, which is only logged.
                lock.wait(TIMEOUT_CONNECTIONINFO);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
            status = STATUS.IDLE;
        }
        return groupInfo;
    }

    /**
     * Wakes any thread waiting in getP2POwnerInfo. It takes the lock because notifyAll needs the
     * monitor.
     */
    void resumeThread(){
        synchronized (lock){
            try{
                lock.notifyAll();
            }catch(IllegalMonitorStateException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once; the removeGroup result arrives later on the HandlerThread and is only
     * logged.
     */
    public void disconnect(){
        if(mWiFiP2PManager == null){
            return;
        }
        mWiFiP2PManager.removeGroup(p2pChannnel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                EPLog.d(TAG, "Success removeGroup");
            }

            @Override
            public void onFailure(int i) {
                EPLog.d(TAG, "Failed removeGroup");
            }
        });
    }

}
