package com.epson.iprint.storage.gdrivev3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class GoogleDownloader {

	/**
	 * Returns the application name reported to the Drive service,
	 * falling back to the package name.
	 */
	public static String getDriveApplicationName(Context context) {
		String name = getAppName(context);
		if( name == null ) {
			return context.getPackageName();
		}
		return name;
	}

	/**
	 * Label and versionName joined by a slash, the label alone when versionName is null, and null
	 * only when the package lookup fails.
	 */
	private static String getAppName(Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String appName = (String) pinfo.applicationInfo.loadLabel(context.getPackageManager());
			if( pinfo.versionName == null ) {
				return appName;
			}
			return appName + "/" + pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
