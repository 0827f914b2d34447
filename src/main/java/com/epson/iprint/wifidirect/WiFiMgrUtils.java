/*
 * Detects, through reflection on the system WifiManager, whether a Samsung device reports a direct
 * connection and whether the device is acting as a WiFi access point. Each check looks up a hidden
 * WifiManager method by name on first use and caches the Method in a static field. If the lookup
 * fails, a static flag switches that check off, so later calls return false without trying again.
 * Any error while invoking the method is swallowed and reported as false.
 */
package com.epson.iprint.wifidirect;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.Method;

public class WiFiMgrUtils {

	private static final String TAG = "WiFiMgrUtils";

	/**
	 * Signals that WiFi Tethering is enabled.
	 *
	 * @see android.net.wifi.WifiManager#getWifiApState()
	 */
	public static final int WIFI_AP_STATE_ENABLED  = 3;

	/**
	 * Second state value that isEnabledWifiAp accepts as enabled, alongside 3.
	 */
	public static final int WIFI_AP_STATE_ENABLED_HONYCOMBO  = 13;

	
	/** ****************************************************************************
	 *  Samsung端末か判定する (Build.MANUFACTURER)
	 ******************************************************************************/
    private static String MANUFACTOR_SAMSONG = "samsung";
	
	/**
	 * Evaluated once at class load with an exact, case-sensitive comparison against
	 * Build.MANUFACTURER.
	 */
	private static Boolean isSamsung = MANUFACTOR_SAMSONG.equals(Build.MANUFACTURER);


	/** ****************************************************************************
	 *  GS2 WiFi Directモード判定のためのリフレクション
	 ******************************************************************************/
	private static boolean useGS2method = true;		// isDirectConnected() を利用して、WiFi Directをチェックする
	/**
	 * Set to true once the lookup succeeds; a failed lookup clears useGS2method instead, so the
	 * lookup is attempted at most once.
	 */
	private static boolean initGS2method = false;	// API上にない機能を利用するためRefrectionで使う。空回しは１回だけ。
													// チェック済みか？

	private static Method	methodIsDirectConnected = null;	// メソッドのインスタンス
	/**
	 * Looks up a public no-argument isDirectConnected on the manager's runtime class; returns
	 * false for a null manager or when the lookup throws, leaving the cached Method unchanged.
	 */
	public static boolean initGS2Method(WifiManager wifiMgr) {
		boolean bRet = false;
		
		if( wifiMgr != null ) {
			try {
				methodIsDirectConnected = wifiMgr.getClass().getMethod("isDirectConnected");
				bRet = true;
			} catch (Exception e) {
				// なにもしない
			}
		}
		
		return bRet;
	}
	
	/** ****************************************************************************
	 *   GS2 isDirectConnected()からWiFiP2P状態かチェックする。
	 * ****************************************************************************
	 */
	public static boolean isConnectWiFiP2P_GS2(Context context) {
		
		boolean	bDirect = false;
		// Non-Samsung devices, and devices whose lookup already failed, return false without
		// fetching the system service.
		if (isSamsung && useGS2method)
		{
			WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

	    	if(!initGS2method) {
	    		initGS2method = initGS2Method(wifiMgr);
	    		if(!initGS2method) {
	    			useGS2method = false;
	    			return bDirect;
	    		}
	    	}
		    try {
		    	// A null result counts as not connected; a non-Boolean result throws
		    	// ClassCastException, which is caught below and also yields false.
		    	Boolean ret= (Boolean)methodIsDirectConnected.invoke(wifiMgr);

		    	if( (ret != null) && (ret) ) {
					EPLog.i(TAG, "WifiP2P Enabled (Gallaxy S2)");
		    		bDirect = true;
		    	}
		    } catch (Exception e) {
		    	// なにもしない
		    }			

		}
		return bDirect;
	}

	
	/** ****************************************************************************
	 *  WiFi Thetheringモードか  getWiFiApState()が使用可能か判定のために、Reflectionにメソッドをロードする。
	 ******************************************************************************/	
	private static boolean useGetWiFiApStateMethod = true;	// getWiFiApState() 使用可能か？
	private static boolean initGetWiFiApStateMethod = false;// チェック済みか？
	private static Method	methodGetWiFiApState = null;	// メソッドのインスタンス
	/**
	 * Same lookup pattern as initGS2Method, for getWifiApState.
	 */
	public static boolean initGetWiFiApStateMethod(WifiManager wifiMgr) {
		boolean bRet = false;
		
		if( wifiMgr != null ) {
			try {
				methodGetWiFiApState = wifiMgr.getClass().getMethod("getWifiApState");
				bRet = true;
			} catch (Exception e) {
				// なにもしない
			}
		}
		
		return bRet;	
	} 

	//--------------------------------------------------------------------------

	/** ****************************************************************************
	 * WiFiが thethering中かチェックする。ただし、getWiFiApState()が利用可能なときのみ有効。
	 * ****************************************************************************
	 */
	public static boolean isEnabledWifiAp(Context context) {
		boolean	bEnable = false;

		// Unlike the direct-connection check, this runs on every manufacturer.
		if(useGetWiFiApStateMethod) {
		    WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    	if(!initGetWiFiApStateMethod) {
	    		initGetWiFiApStateMethod = initGetWiFiApStateMethod(wifiMgr);
	    		if(!initGetWiFiApStateMethod) {
	    			useGetWiFiApStateMethod = false;
	    			return bEnable;
	    		}
	    	}
		    try {
		    	Integer state = (Integer)methodGetWiFiApState.invoke(wifiMgr);
		    	// For example, state 3 or 13 gives true; any other value, such as 1, gives false.
		    	if( (state != null) && ((state.intValue() == WIFI_AP_STATE_ENABLED) || (state.intValue() == WIFI_AP_STATE_ENABLED_HONYCOMBO)) ) {
					EPLog.i(TAG, "WiFi Thethering Enabled");
		    		bEnable = true;
		    	}
		    } catch (Exception e) {
		    	// なにもしない
		    }

		}
    	// False when the check is disabled, the lookup failed, or the invocation threw.
    	return bEnable;
	}

}
