/*
 * Runs a runtime permission request as its own activity and reports the outcome to the caller
 * through the activity result. requestPermission starts it with a PermissionRequest in the extras.
 * onCreate maps that request to a request code, title, description and permission list, then
 * setRequestPermission either finishes at once or shows an explanation dialog. The dialog's
 * positive button triggers the system prompt, whose answer arrives in onRequestPermissionsResult.
 * Two per-request flags in the activity's private preferences change how later runs behave: one
 * records a user cancel, the other is set when the rationale check fails.
 */
package epson.common.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.print.R;

public class PermissionManagerActivity extends AppCompatActivity implements CustomDialog.DialogCallback, CustomDialog.ClickListener {

    private static final String PERMISSION_DIALOG_TAG = "permission_dialog";
    private static final int BLUETOOTH_PERMISSION_REQUEST = 101;
    private static final String REQUEST_PERMISSION_KEY = "request_permission";
    private static final String CANCELLED_REQUEST_KEY = "cancelled_request_key";
    private static final String GO_TO_SETTING_KEY = "go_to_setting_key";

    private PermissionRequest mPermissionRequest;
    private String mTitle;
    private String mDesc;
    private String[] mPermissions;
    private int mRequestCode;
    /**
     * Set once any grant result in the system answer is granted, so a partial grant still reaches
     * success().
     */
    private boolean isGranted = false;

    private CustomDialogManager mCustomDialogManager;
    private SharedPreferences mPref;

    public enum PermissionRequest {
        BLUETOOTH
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle b = getIntent().getExtras();
        mCustomDialogManager = CustomDialogManager.initDialog(this);
        mPref = getPreferences(Context.MODE_PRIVATE);

        // Without extras nothing is identified, so no dialog is shown and no result is set.
        if (b != null) {
            mPermissionRequest = (PermissionRequest) b.getSerializable(REQUEST_PERMISSION_KEY);
            identifyPermission();
            setRequestPermission();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (mRequestCode == requestCode) {
            for (int grantResult : grantResults) {
                if (PackageManager.PERMISSION_GRANTED != grantResult) {
                    // A denial opens the app's settings page only if an earlier run stored the
                    // go-to-setting flag, then finishes with RESULT_CANCELED; results for other
                    // request codes are ignored.
                    if (mPref.getBoolean(GO_TO_SETTING_KEY + "_" + mPermissionRequest, false)) {
                        goToSettingDevice();
                    }
                    failed();
                } else {
                    isGranted = true;
                }
            }

            for (String permission : permissions) {
                // Any permission whose rationale check returns false after the answer stores true
                // under "go_to_setting_key_BLUETOOTH", so the next denial sends the user to
                // settings.
                if (false == shouldShowRequestPermissionRationale(permission)) {
                    setRejectRequestPermission();
                }
            }

            if (isGranted) {
                success();
            }
        }
    }

    @Override
    public CustomDialog.Builder
    onCreateDialog(String tag) {
        switch (tag) {
        case PERMISSION_DIALOG_TAG:
            // If NEARBY_WIFI_DEVICES is already granted, the description is cleared and the dialog
            // gets a null message under the custom title.
            if (PackageManager.PERMISSION_GRANTED
                    == ActivityCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)) {
                mDesc = null;
            }

            return new CustomDialog.Builder().setCustomTitle(getCustomTitle())
                    .setMessage(mDesc)
                    .setPositiveButton(getString(R.string.ok), this)
                    .setNegativeButton(getString(R.string.cancel_button), this)
                    .setNotDefaultButtonStyle(true);
        default:
        }

        return null;
    }

    @Override
    public void onClickDialog(String tag, int which) {
        switch (tag) {
            case PERMISSION_DIALOG_TAG:
                if (DialogInterface.BUTTON_NEGATIVE == which) {
                    // Cancelling stores true under "cancelled_request_key_BLUETOOTH".
                    // setRequestPermission then fails without showing this dialog again until some
                    // permission is granted.
                    setCancelledRequestPermission(true);
                    failed();
                } else if (DialogInterface.BUTTON_POSITIVE == which) {
                    requestPermissions(mPermissions, mRequestCode);
                }
                break;
        }
    }

    private void identifyPermission() {
        switch (mPermissionRequest) {
            case BLUETOOTH:
                mRequestCode = BLUETOOTH_PERMISSION_REQUEST;
                mTitle = getString(R.string.str_need_bluetooth_permission_title);
                mDesc = getString(R.string.str_need_bluetooth_permission_description);

                // Below Android 12 (API 31) these runtime permissions don't exist, so the request
                // succeeds at once. mPermissions stays null, which makes setRequestPermission
                // return early.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    mPermissions = new String[]{
                            "android.permission.BLUETOOTH_SCAN",
                            "android.permission.BLUETOOTH_CONNECT"};
                } else {
                    success();
                }

                break;
        }
    }

    private void setRequestPermission() {
        if (mPermissions == null) {
            return;
        }

        // Granting any one permission counts: with BLUETOOTH_SCAN granted and BLUETOOTH_CONNECT
        // denied, checkPermissions returns true and the activity succeeds, clearing a stored
        // cancel flag.
        if (checkPermissions()) {
            if (mPref.getBoolean(CANCELLED_REQUEST_KEY + "_" + mPermissionRequest, false)) {
                setCancelledRequestPermission(false);
            }
            success();
        } else {
            if (mPref.getBoolean(CANCELLED_REQUEST_KEY + "_" + mPermissionRequest, false)) {
                failed();
            } else {
                mCustomDialogManager.showDialog(PERMISSION_DIALOG_TAG);
            }
        }
    }

    public static void requestPermission(Activity caller, PermissionRequest permissionRequest, int requestCode) {
        Intent intent = new Intent(caller, PermissionManagerActivity.class);
        // The enum goes in as a Serializable extra, which onCreate reads back under the same key.
        // The caller's requestCode comes back in onActivityResult with RESULT_OK or
        // RESULT_CANCELED.
        intent.putExtra(REQUEST_PERMISSION_KEY, permissionRequest);
        caller.startActivityForResult(intent, requestCode);
    }

    private boolean checkPermissions() {
        for (String permission : mPermissions) {
            if (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this, permission)) {
                return true;
            }
        }

        return false;
    }
    private void success() {
        // success and failed each pair a result code with finish(); the caller gets only this
        // code, with no result data.
        setResult(RESULT_OK);
        finish();
    }

    private void failed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void setRejectRequestPermission() {
        if (mPermissionRequest != null) {
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean(GO_TO_SETTING_KEY + "_" + mPermissionRequest, true);
            editor.apply();
        }
    }

    private void setCancelledRequestPermission(boolean userCancelled) {
        if (mPermissionRequest != null) {
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean(CANCELLED_REQUEST_KEY + "_" + mPermissionRequest, userCancelled);
            editor.apply();
        }
    }

    private void goToSettingDevice() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            // NEW_TASK opens the settings screen in its own task; any exception while starting it
            // falls back to a cancelled result.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            failed();
        }
    }

    private View getCustomTitle() {
        LinearLayout root = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels and text size in scaled pixels; allowing up to ten lines keeps a
        // long title from being cut short.
        layoutParams.setMargins(40, 25, 40, 25);
        TextView title = new TextView(this);
        title.setText(mTitle);
        title.setTextSize(17);
        title.setMaxLines(10);
        title.setLayoutParams(layoutParams);
        root.addView(title);

        return root;
    }
}
