/*
 * Static helpers for the Bluetooth package: a BLE feature check, runtime-permission checks that
 * choose the permission by API level, and a logger that writes only when the generated ISDEBUG
 * flag is set.
 */
package com.epson.mobilephone.common.bluetoothcore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

class BluetoothUtility {

    static boolean isBLESupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    static boolean isBluetoothScanPermission(Context context) {
        // Example: on API 30 the ACCESS_FINE_LOCATION branch is used, and on API 28 the
        // ACCESS_COARSE_LOCATION branch.
        if (Build.VERSION.SDK_INT >= 31) {
            // Android 12 (API 31)から BLE のスキャン権限のみの付与に変更
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= 29) {
            // Android 10 (API 29)以降は ACCESS_FINE_LOCATION が有効かどうかチェック
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Android 9(API 28)以前はBLEの有無に関わらず、COARSE_LOCATION が有効かどうかチェック
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    static boolean isBluetoothConnectPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 31) {
            // Android 12 (API 31)から BLE の接続権限のみの付与に変更
            return ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Below API 31 there is no runtime connect permission to request, so connecting is
            // treated as allowed.
            return true;
        }
    }

    static void BTLog(String tag, String message) {
        // ISDEBUG is false in this build, so calls emit nothing.
        if (BuildConfig.ISDEBUG) {
            Log.d(tag, message);
        }
    }
}
