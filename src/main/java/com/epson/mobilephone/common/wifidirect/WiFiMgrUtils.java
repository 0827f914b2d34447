/*
 * Queries hidden WifiManager methods through reflection: whether a Samsung device reports a direct
 * connection, and whether Wi-Fi tethering is on. Each Method lookup runs once and is cached in
 * static fields; if a lookup fails, its use flag turns false and later calls return false right
 * away. Any exception during invocation, including a return value of an unexpected type, is
 * swallowed and yields false.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

public class WiFiMgrUtils {

    private static final String TAG = "WiFiMgrUtils";
    
	private static String MANUFACTOR_SAMSONG = "samsung";
	private static Boolean isSamsung = MANUFACTOR_SAMSONG.equals(Build.MANUFACTURER);
	// samsungのdirectModeの判定
	private static boolean useGS2method = true;
	private static boolean initGS2method = false;
	private static Method methodIsDirectConnected = null;


	private static boolean useGetWiFiApStateMethod = true;
	private static boolean initGetWiFiApStateMethod = false;
	private static Method methodGetWiFiApState = null;
	
	public static final int WIFI_AP_STATE_ENABLED = 3;
	public static final int WIFI_AP_STATE_ENABLED_HONYCOMBO = 13;
	
	/**
	 * Returns false for a null manager or when the class has no public no-argument method of that
	 * name, leaving the cached Method unset.
	 */
	public static boolean initGS2Method( WifiManager wifiMgr ){
	    boolean result = false;
	    
	    if (wifiMgr != null){
		try {
        		Class wifiMgrClass = wifiMgr.getClass();
        		methodIsDirectConnected = wifiMgrClass.getMethod("isDirectConnected");
        		result = true;
		}catch(Exception e){
		}
	    }
	    return result;
	}

	/**
	 * @param context アプリケーションコンテキスト
	 * @return     true: WiFi Direct接続中、 false: その他・非接続
	 */
	public static boolean isConnectWiFiP2P_GS2(Context context){
		boolean result = false;
		
		// The check runs only when the build manufacturer is exactly "samsung"; other devices
		// always get false.
		if(isSamsung && useGS2method) {

            WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (initGS2method == false) {
			    initGS2method = initGS2Method(wifiMgr);
			    if (initGS2method == false) {
				useGS2method = false;
				return result;
			    }
			}
			            
			try {
				Boolean status = (Boolean)methodIsDirectConnected.invoke(wifiMgr);
				if(status != null && status){
					EPLog.i(TAG, "WifiP2P Enabled (Gallaxy S2)");
					result = true;
				}
			}catch(Exception e){
			}
		}
		return result;
	}
	
	public static boolean initGetWiFiApStateMethod( WifiManager wifiMgr ){
	    boolean result = false;
	    
	    if (wifiMgr != null){
		try {
        		Class wifiMgrClass = wifiMgr.getClass();
        		methodGetWiFiApState = wifiMgrClass.getMethod("getWifiApState");
			result = true;
		}catch(Exception e){
		}
	    }
	    return result;
	}

    public static boolean isEnabledWifiAp(Context context) {
	boolean result = false;
	
	if(useGetWiFiApStateMethod) {

            WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    if (initGetWiFiApStateMethod == false) {
		initGetWiFiApStateMethod = initGetWiFiApStateMethod(wifiMgr);
		if (initGetWiFiApStateMethod == false) {
		    useGetWiFiApStateMethod = false;
		    return result;
		}
	    }

	    try {
		Integer status = (Integer)methodGetWiFiApState.invoke(wifiMgr);
		// Either of the two enabled state codes counts as tethering on; null or any other value
		// gives false.
		if (status != null && (status == WIFI_AP_STATE_ENABLED || status == WIFI_AP_STATE_ENABLED_HONYCOMBO)) {
		    EPLog.i(TAG, "WiFi Thethering Enabled");
		    result = true;
		}
	    }catch(Exception e){
	    }
	}	    
        return result;
    }
}
