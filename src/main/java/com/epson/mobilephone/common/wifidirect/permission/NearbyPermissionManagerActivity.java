/*
 * Runs a permission request on behalf of another activity and reports back with RESULT_OK or
 * RESULT_CANCELED before finishing. A caller starts it through requestPermission or
 * requestPermissionForce with a PermissionRequest extra. onCreate maps that value to a request
 * code and permission array, then either succeeds at once, shows an in-layout guide, or asks the
 * system directly. Two flags per request are kept in this activity's private preferences. The
 * cancelled flag makes later non-forced requests fail without any UI. The settings flag makes a
 * later denial open the app's settings screen, where the result is decided by checking the
 * permission again.
 */
package com.epson.mobilephone.common.wifidirect.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.epson.mobilephone.common.wifidirect.R;
import com.epson.mobilephone.common.wifidirect.utils.StartActivityForResult;

public class NearbyPermissionManagerActivity extends AppCompatActivity implements StartActivityForResult.ActivityResultCallback<ActivityResult> {

    /**
     * Preference keys get "_" plus the enum name appended, so the cancelled flag for the only
     * value is stored as "requests_cancelled_key_NEARBY_WIFI_DEVICES".
     */
    private static final String REQUEST_PERMISSION_KEY = "request_permission";
    private static final String REQUESTS_CANCELLED_KEY = "requests_cancelled_key";
    private static final String REQUESTS_FORCED_KEY = "requests_forced_key";
    private static final String GO_TO_SETTINGS_KEY = "go_to_settings_key";
    /**
     * onRequestPermissionsResult compares against this code and ignores callbacks carrying any
     * other code.
     */
    private static final int REQUEST_CODE_NEARBY_PERMISSION = 16;

    private int mRequestCode;
    private String[] mPermissions;
    private boolean isGranted = false;
    private boolean isPermissionForced = false;
    private PermissionRequest mPermissionRequest;
    private SharedPreferences mPref;
    /**
     * Passed to the launcher when opening app settings and matched again in
     * onActivityResultLauncher.
     */
    private static final int ID_RESULT_APPSETTINGS = 3;
    /**
     * Built as a field initializer, so the registration happens while the activity is constructed,
     * before onCreate runs.
     */
    private final StartActivityForResult<Intent, ActivityResult> activityLauncher =
            StartActivityForResult.registerActivityForResult(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so these two calls cannot swap
        // places.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.request_permission_activity);

        Bundle bundle = this.getIntent().getExtras();
        // getPreferences gives a file private to this activity class, so the stored flags persist
        // across every launch of it.
        mPref = getPreferences(MODE_PRIVATE);

        // Without extras nothing is requested and no result is set.
        if (bundle != null) {
            mPermissionRequest = (PermissionRequest) bundle.getSerializable(REQUEST_PERMISSION_KEY);
            isPermissionForced = bundle.getBoolean(REQUESTS_FORCED_KEY, false);
            // identifyPermission must run first because setRequestPermission depends on
            // mPermissions and mRequestCode.
            identifyPermission();
            setRequestPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mRequestCode != requestCode) return; // this is not the callback this Activity expected.

        // The guide is hidden first so it is not left showing if settings are opened next.
        setGuideVisibility(false);
        // A denied result either opens app settings, when an earlier response stored the settings
        // flag, or calls failed(). A granted result sets isGranted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED){
                if (mPref.getBoolean(GO_TO_SETTINGS_KEY + "_" + mPermissionRequest, false)){
                    goToSettingDevice();
                    return;
                }
                failed();
            }else
                isGranted = true;
        }

        // When the system says no rationale should be shown for a permission, the settings flag is
        // stored, so the next denial goes to app settings instead of failing.
        for (String permission : permissions){
            if (!shouldShowRequestPermissionRationale(permission))
                setRejectRequestPermission();
        }

        if (isGranted) {
            success();
        }
    }

    private void identifyPermission() {
        switch (mPermissionRequest) {
            case NEARBY_WIFI_DEVICES:
                mRequestCode = REQUEST_CODE_NEARBY_PERMISSION;
                // Below API 33 success() finishes right away and mPermissions stays null, so
                // setRequestPermission then returns at its null check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mPermissions = new String[]{Manifest.permission.NEARBY_WIFI_DEVICES};
                } else {
                    // Return success as this permission is not defined below API 33
                    success();
                    return;
                }
                break;
            default:
        }
    }

    //   ------------------------ Related to set permission  ------------------------  //
    private void setRequestPermission() {
        // Make sure an identified permission has been selected
        if (mPermissions == null) return;
        // Any earlier cancel is cleared once the permission is held, so a later refusal goes
        // through the guide again.
        if (checkPermissions()) { // is granted
            if (mPref.getBoolean(REQUESTS_CANCELLED_KEY + "_" + mPermissionRequest, false)) { // user selected to not ask for permission in further attempts
                setCancelledRequestPermission(false);
            }
            // permission granted
            success();
        } else {
            // Only forced requests skip the stored cancelled flag; ordinary ones fail without
            // showing anything.
            if (!isPermissionForced) {
                if (mPref.getBoolean(REQUESTS_CANCELLED_KEY + "_" + mPermissionRequest, false)) {
                    // user has selected to not ask for permission in further attempts, and we don't have a forced option to change this.
                    failed();
                    return;
                }
            }
            if (mPermissionRequest == PermissionRequest.NEARBY_WIFI_DEVICES) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // Neither Bluetooth permission is granted: show the guide first.
                    showPermissionDialog();
                } else {
                    // If at least one Bluetooth permission is already held, the system prompt
                    // appears straight away without the guide.
                    requestPermissions(mPermissions, mRequestCode);
                }
            } else {
                showPermissionDialog();
            }
        }
    }

    private void showPermissionDialog() {
        setGuideContent();
        setGuideVisibility(true);
    }

    /**
     * Next repeats the same request code, so its callback passes the check in
     * onRequestPermissionsResult.
     */
    private void setGuideContent() {
        ((TextView) findViewById(R.id.permission_guide_message)).setText(R.string.str_need_nearby_wifi_devices_permission);
        ((Button) findViewById(R.id.permission_guide_next)).setOnClickListener(v -> onNextClicked());
        ((Button) findViewById(R.id.permission_guide_cancel)).setOnClickListener(v -> onCancelClicked());
    }

    private void onNextClicked(){
        requestPermissions(mPermissions, mRequestCode);
    }

    /**
     * Storing the cancelled flag makes later requests through requestPermission fail silently
     * until the permission is granted or a forced request is made.
     */
    private void onCancelClicked(){
        setGuideVisibility(false);
        setCancelledRequestPermission(true);
        failed();
    }

    private void setGuideVisibility(boolean mode) {
        int visibility = (mode ? View.VISIBLE : View.GONE);
        findViewById(R.id.permission_guide_view).setVisibility(visibility);
    }

    //   ------------------------ Related to request permission interaction  ------------------------  //

    public static void requestPermission(Activity activity, PermissionRequest requestPermission, int requestCodePermissionAccess) {
        // The caller's onActivityResult receives RESULT_OK or RESULT_CANCELED under
        // requestCodePermissionAccess. overridePendingTransition(0, 0) removes the opening
        // animation.
        Intent requestPermissionActivity = new Intent(activity, NearbyPermissionManagerActivity.class);
        requestPermissionActivity.putExtra(REQUEST_PERMISSION_KEY, requestPermission);
        activity.startActivityForResult(requestPermissionActivity, requestCodePermissionAccess);
        activity.overridePendingTransition(0, 0);
    }

    public static void requestPermissionForce(Activity activity, PermissionRequest requestPermission, int requestCodePermissionAccess) {
        Intent requestPermissionActivity = new Intent(activity, NearbyPermissionManagerActivity.class);
        requestPermissionActivity.putExtra(REQUEST_PERMISSION_KEY, requestPermission);
        // This extra is the only difference from requestPermission; it makes setRequestPermission
        // ignore the stored cancelled flag.
        requestPermissionActivity.putExtra(REQUESTS_FORCED_KEY, true);
        activity.startActivityForResult(requestPermissionActivity, requestCodePermissionAccess);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Returns true as soon as any listed permission is granted. With the one-element array built
     * in identifyPermission, this is simply that permission's state.
     */
    private boolean checkPermissions() {
        for (String permission : mPermissions) {
            if (ActivityCompat.checkSelfPermission(NearbyPermissionManagerActivity.this, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }


    private void success() {
        // The result is set before finish() so that the caller receives it.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void failed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public enum PermissionRequest {
        NEARBY_WIFI_DEVICES
    }

    private void setRejectRequestPermission() {
        if (mPermissionRequest != null) {
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean(GO_TO_SETTINGS_KEY + "_" + mPermissionRequest, true);
            editor.apply();

        }
    }

    private void setCancelledRequestPermission(boolean isCancelled) {
        if (mPermissionRequest != null) {
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean(REQUESTS_CANCELLED_KEY + "_" + mPermissionRequest, isCancelled);
            editor.apply();
        }
    }

    private void goToSettingDevice(){
        try {
            // The URI "package:" plus this app's package name opens this app's details page. Any
            // exception while launching ends with failed().
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            activityLauncher.startActivityForResultLauncher(intent, ID_RESULT_APPSETTINGS);
        } catch (Exception e) {
            failed();
        }
    }

    @Override
    public void onActivityResultLauncher(ActivityResult result, int requestCode) {
        switch (requestCode) {
            case ID_RESULT_APPSETTINGS:
                // The settings screen's result is not used. The permission is checked again, which
                // requires mPermissions to have been set earlier.
                if (checkPermissions()){
                    success();
                }else {
                    failed();
                }
                break;
        }
    }

    // Whether P2P operations may proceed: the nearby Wi-Fi permission is granted or not needed.
    public static boolean canProcessP2P(Context context) {
        boolean result = true;
        // Below API 33, result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result = (context.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                    == PackageManager.PERMISSION_GRANTED);
        }
        return result;
    }
}
