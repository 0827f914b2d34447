/*
 * Reports device facts to the logger through the DeviceInfo interface. Each value is read when its
 * method is called, from the Android Context given at construction, system services, Build
 * constants or the default Locale, so nothing is cached and every call reflects the current
 * display, network and locale. Integer results use 1 for yes and 0 for no.
 */
package com.epson.iprint.prtlogger2.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.epson.iprint.prtlogger2.DeviceInfo;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceInfoAndroid implements DeviceInfo {

    protected Context mContext;

    public DeviceInfoAndroid(Context context) {
        mContext = context;
    }

    /**
     * The diagonal in inches comes from dividing the width and height pixels by their own axis DPI
     * and combining them with Math.hypot. For example, 1080x1920 at 400 dpi gives 2.7 and 4.8
     * inches, a diagonal of about 5.51. It returns 0.0 when there is no default display.
     */
    @Override
    public double getScreenSize() {
        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display == null) return 0.0;
        DisplayMetrics disp_metrics = new DisplayMetrics();
        display.getMetrics(disp_metrics);
        double x_inch = disp_metrics.widthPixels / disp_metrics.xdpi;
        double y_inch = disp_metrics.heightPixels / disp_metrics.ydpi;
        return Math.hypot(x_inch, y_inch);
    }

    /**
     * Mobile data counts as enabled only if a mobile network is reported available and, when the
     * reflective check succeeds, that check also returns true.
     */
    @Override
    public int isEnableMobileData() {
        boolean bEnableMobileNetwork = false;

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ni != null) {
            bEnableMobileNetwork = ni.isAvailable();
        }
        // より詳細な情報を取得する場合はこちら
        if (bEnableMobileNetwork) {
            try {
                // getMobileDataEnabled is looked up by reflection. Any exception is ignored and
                // leaves the availability result as it was, and Boolean.TRUE.equals turns a null
                // or non-Boolean result into false.
                Method getMobileDataEnabledMethod = cm.getClass().getMethod("getMobileDataEnabled");
                Object result = getMobileDataEnabledMethod.invoke(cm);
                bEnableMobileNetwork = Boolean.TRUE.equals(result);
            } catch (Exception ignored) {
            }
        }

        return bEnableMobileNetwork ? 1 : 0;
    }

    @Override
    public int hasWifiHardware() {
        return mContext.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_WIFI) ? 1 : 0;
    }

    @Override
    public String getModelName() {
        return android.os.Build.MODEL;
    }

    @Override
    public String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * True only when Wi-Fi network info exists and reports connected. When the device gives no
     * Wi-Fi info, the result is false.
     */
    @Override
    public boolean isConnectedWifi() {

        //ネットワークの接続、未接続の状態を取得
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        //ネットワークの接続時の処理
        if (ni != null) {
            if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }
}
