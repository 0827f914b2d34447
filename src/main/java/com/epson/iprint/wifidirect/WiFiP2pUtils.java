/*
 * Checks whether a Wi-Fi P2P connection is active by reaching WifiP2pManager through reflection.
 * The first call finds initialize and requestConnectionInfo, starts a shared HandlerThread and
 * opens a channel on its looper; failure at any step turns the check off for the rest of the
 * process. Each later check creates a new receiver instance and requests connection info. It then
 * registers the receiver for the P2P connection-change broadcast on the handler thread and waits
 * on that instance's lock for up to one second. onReceive stores the connected flag and wakes the
 * waiting thread.
 */
package com.epson.iprint.wifidirect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.Method;

public class WiFiP2pUtils extends BroadcastReceiver {
    private static final String TAG = "WiFiP2pUtils";
    private static final String WIFI_P2P_CONNECTION_CHANGED_ACTION = "android.net.wifi.p2p.CONNECTION_STATE_CHANGE";
    private static final String EXTRA_NETWORK_INFO = "networkInfo";

    /**
     * This is set to false after a failed initialization or any exception during a check. From
     * then on isConnectedWiFiP2P returns false without retrying.
     */
    private static boolean useWiFiP2pManager = true;

    private static boolean initWiFiP2pManager = false;
    private static Object wifiP2pManager = null;
    private static Method methodInitilize = null;
    private static Method methodRequestConnectionInfo = null;
    private static Object channel = null; 
    /**
     * A single thread is shared by all checks, and it is started only while still in the NEW state
     * because a Thread can be started only once.
     */
    private static HandlerThread handlerThread = new HandlerThread("Thread for WiFip2p"); 
    private static IntentFilter intentfilter = null;

    private static boolean initWiFiP2pUtils(Context context) {
        // The Wi-Fi P2P APIs exist only from API level 14.
        if (Build.VERSION.SDK_INT < 14) {
            return false;
        }

        // WiFiP2PManagerの取得
        try {
            wifiP2pManager = (Object)context.getSystemService(Context.WIFI_P2P_SERVICE);
            if (wifiP2pManager == null) {
                return false;
            }
            
            // 利用するメソッドの取得
            // 周辺端末の検索は行わない
            methodInitilize = null;
            methodRequestConnectionInfo = null;
            Method[] methods = wifiP2pManager.getClass().getDeclaredMethods();
            for (Method method : methods) {
                if ("initialize".equals(method.getName())) {
                    Class<?>[] params = method.getParameterTypes();
                    // initialize is matched by three parameters beginning with Context and Looper,
                    // and requestConnectionInfo by two parameters. If several methods match, the
                    // last one found wins.
                    if (params.length == 3 && params[0] == Context.class && params[1] == Looper.class) {
                        EPLog.i(TAG, "Found  WiFiP2PManager.initialize()");
                        methodInitilize = method;
                    }
                }
                if ("requestConnectionInfo".equals(method.getName())) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params.length == 2) {
                        EPLog.i(TAG, "Found  WiFiP2PManager.requestConnectionInfo()");
                        methodRequestConnectionInfo = method;
                    }
                }
            }
            if (methodInitilize == null || methodRequestConnectionInfo == null) {
                return false;
            }

            if (handlerThread.getState() == Thread.State.NEW) {
                handlerThread.start();
            }
            // Passing null as the third argument opens the channel with no channel listener.
            channel = methodInitilize.invoke(wifiP2pManager, context, handlerThread.getLooper(), null);
            if (channel == null) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        // Connect時のイベントを待機する
        intentfilter = new IntentFilter();
        intentfilter.addAction(WIFI_P2P_CONNECTION_CHANGED_ACTION);

        return true;
    }


    public static boolean isConnectedWiFiP2P(Context context) {
               
        boolean bRet = false; 
        if (useWiFiP2pManager) {
            if (!initWiFiP2pManager) {
                initWiFiP2pManager = initWiFiP2pUtils(context);
                if (!initWiFiP2pManager) {
                    useWiFiP2pManager = false;  // 異常終了
                    return bRet;
                }
            }

            WiFiP2pUtils receiver = new WiFiP2pUtils();
            // The lock is held across the request and the registration. As a result, a broadcast
            // handled on the handler thread blocks in resumeThread until wait releases the
            // monitor, so an early broadcast still wakes the waiter.
            synchronized(receiver.lock) {
                try {
                    Object param = null;
                    // With a null listener no callback result is read; the connected state comes
                    // only from the broadcast.
                    methodRequestConnectionInfo.invoke(wifiP2pManager, channel, param);
                    Handler scheduleHandler = new Handler(handlerThread.getLooper());
                    context.registerReceiver(receiver, intentfilter, null, scheduleHandler);

                    long startTime = System.currentTimeMillis();
                    EPLog.d(TAG, "OnRecive wait enter");
                    try {
                        // wait returns on notify or after WAIT_RECIEVE (1000) ms; if no broadcast
                        // arrives in time, bConnected stays false.
                        receiver.lock.wait(WAIT_RECIEVE);    // 1秒待って自分から抜ける
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    long endTime = System.currentTimeMillis();
                    long tm = endTime - startTime;
                    // An elapsed time under the limit means a broadcast woke the wait; reaching
                    // the limit means a timeout, which is logged as an error.
                    if (tm < WAIT_RECIEVE) {
                        EPLog.d(TAG, "OnRecive erapsedTime = " + tm);
                    }
                    else {
                        EPLog.e(TAG, "OnRecive erapsedTime = " + tm);
                    }

                        
                    // Any exception before this line skips unregistering and switches P2P checks
                    // off through the catch below.
                    context.unregisterReceiver(receiver);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    useWiFiP2pManager = false;
                }
            }
            bRet = receiver.bConnected;
        }
        return bRet;
    }


    private static final int WAIT_RECIEVE = 1000;
    /**
     * This flag is written on the handler thread in onReceive and read by the caller after the
     * wait.
     */
    private volatile boolean bConnected = false;
    private volatile Object lock = new Object();


    void resumeThread() {
        synchronized (lock) {
            try {
                lock.notifyAll();
            }
            catch (IllegalMonitorStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if (WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo =  (NetworkInfo) intent.getParcelableExtra(EXTRA_NETWORK_INFO);
            EPLog.d(TAG, "OnRecive WIFI_P2P_CONNECTION_CHANGED_ACTION = " + networkInfo);
            // The connected state is taken straight from the NetworkInfo extra carried by the
            // broadcast.
            bConnected = networkInfo.isConnected();
            resumeThread();
        }
    }
}
