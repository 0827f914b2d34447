/*
 * Base print-system information for Android. The printer methods return fixed values (not remote,
 * an empty name, a count of -1) that subclasses override. The application version and package name
 * are read from the PackageManager for the Context's own package.
 */
package com.epson.iprint.prtlogger2.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.epson.iprint.prtlogger2.PrintSystemInfo;

public class PrintSystemInfoAndroid extends PrintSystemInfo {

    protected Context mContext;

    public PrintSystemInfoAndroid(Context context) {
        mContext = context;
    }

    @Override
    public boolean isDefaultPrinterRemote() {
        return false;
    }

    @Override
    public String getDefaultPrinter() {
        return "";
    }

    @Override
    public int getRemotePrinterNum() {
        return -1;
    }

    /**
     * Returns "" when there is no PackageManager and null when the package lookup throws or yields
     * nothing. Otherwise it returns the versionName declared for this package.
     */
    @Override
    public String getApplicationVersion() {
        String version;
        PackageManager pm = mContext.getPackageManager();
        if (pm == null) {
            version = "";
        }
        else {
            PackageInfo package_info = null;
            try {
                package_info = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_INSTRUMENTATION);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (package_info == null) {
                version = null;
            }
            else {
                version = package_info.versionName;
            }
        }
        return version;
    }

    @Override
    public String getPackageName() {
        return mContext.getPackageName();
    }
}
