/*
 * Started through startActivityForResult, this activity checks the fine location permission and
 * asks for it, unless an earlier refusal is remembered and force is off. It then checks that the
 * location service is on and sends the user to the system location settings if it is not. The
 * refusal is kept in this activity's private preferences and is overwritten after every permission
 * answer. Callers use canAccessWiFiInfo for a quick check and the request methods to run the flow,
 * reading the outcome in their own onActivityResult under their own request code.
 */
package com.epson.mobilephone.common.wifidirect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Asks for the location permission and the location service that reading the SSID and the Wi-Fi
 * scan results need. Finishes with RESULT_OK once both are given, RESULT_CANCELED otherwise.
 */
public class ActivityRequestLocationPermission extends Activity {
    private static final String TAG = "ActivityRequestLocationPermission";
    private static final String KEY_FORCE = "force";
    private static final String KEY_DECLINED = "declined";
    private static final int ID_REQUEST_PERMISSION = 1;
    private static final int ID_LOCATION_SETTINGS = 2;

    /**
     * Can the SSID and the scan results be read now?
     */
    public static boolean canAccessWiFiInfo(Context context, int requestCode) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both conditions must hold: the permission is granted and the location service is on. A
        // missing LocationManager counts as no access.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && lm != null && lm.isLocationEnabled();
    }

    /**
     * Ask unless the user declined before.
     */
    public static void requestLocationPermission(Activity activity, int requestCode) {
        request(activity, requestCode, false);
    }

    /**
     * Ask even if the user declined before.
     */
    public static void requestLocationPermissionForce(Activity activity, int requestCode) {
        request(activity, requestCode, true);
    }

    private static void request(Activity activity, int requestCode, boolean force) {
        Intent intent = new Intent(activity, ActivityRequestLocationPermission.class);
        intent.putExtra(KEY_FORCE, force);
        // The caller's requestCode comes back to its onActivityResult together with RESULT_OK or
        // RESULT_CANCELED.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the request started by the first instance is still
        // pending and its result reaches the callbacks below; starting again here would ask twice.
        if (savedInstanceState != null) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkLocationService();
        } else if (!getIntent().getBooleanExtra(KEY_FORCE, false) && getPreferences(MODE_PRIVATE).getBoolean(KEY_DECLINED, false)) {
            finishWith(RESULT_CANCELED);
        } else {
            // Coarse location is requested along with fine, but only fine is checked afterwards.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, ID_REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != ID_REQUEST_PERMISSION) {
            return;
        }
        // The permission is checked again instead of reading grantResults, which Android leaves
        // empty when the request is interrupted.
        boolean granted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // A grant clears the remembered refusal and a refusal sets it, so the next non-forced
        // request skips the prompt only when the latest answer was no.
        getPreferences(MODE_PRIVATE).edit().putBoolean(KEY_DECLINED, !granted).apply();
        if (granted) {
            checkLocationService();
        } else {
            EPLog.d(TAG, "location permission denied");
            Toast.makeText(this, R.string.location_permission_denied_message, Toast.LENGTH_LONG).show();
            finishWith(RESULT_CANCELED);
        }
    }

    // The location service off: the user turns it on in the system settings.
    private void checkLocationService() {
        if (canAccessWiFiInfo(this, 0)) {
            finishWith(RESULT_OK);
        } else {
            // The outcome is decided in onActivityResult, when the user comes back from the
            // settings screen.
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), ID_LOCATION_SETTINGS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ID_LOCATION_SETTINGS) {
            // The settings screen's resultCode is ignored and the real state is checked again; a
            // service that is still off gives RESULT_CANCELED.
            finishWith(canAccessWiFiInfo(this, 0) ? RESULT_OK : RESULT_CANCELED);
        }
    }

    private void finishWith(int result) {
        // setResult must come before finish for the caller to receive the code.
        setResult(result);
        finish();
    }
}
