/*
 * Wraps Android logging so that messages are written only after isDebuggable(Context) has found
 * the app's package marked debuggable.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class EPLog {

	/**
	 * Shared gate for every log method; it starts false, so nothing is logged before
	 * isDebuggable(Context) sets it.
	 */
	private static boolean isDebuggable =  false;

    public static boolean isDebuggable(Context context){
    	PackageManager pm = context.getPackageManager();
    	ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo( context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			isDebuggable = false;
		}
    	// The mask keeps only the debuggable bit of the package flags; when that bit is clear, the
    	// field keeps whatever value it already had.
    	if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE){
	        isDebuggable = true;
	    }
    	return isDebuggable;
    }

	public final static void d(String tag, String msg){
		if(isDebuggable){
			Log.d(tag, msg);
		}
	} 

	public final static void e(String tag, String msg){
		if(isDebuggable){
			Log.e(tag, msg);
		}
	} 

	public final static void i(String tag, String msg){
		if(isDebuggable){
			Log.i(tag, msg);
		}
	} 

	public final static void v(String tag, String msg){
		if(isDebuggable){
			Log.v(tag, msg);
		}
	} 
	
	public final static void w(String tag, String msg){
		if(isDebuggable){
			Log.w(tag, msg);
		}
	} 
}
