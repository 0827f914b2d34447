package com.epson.cameracopy.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import epson.print.ActivityIACommon;
import epson.print.ActivityRequestPermissions;
import epson.print.R;
import epson.print.Util.ViewUtils;

/**
 * Camera copy's first screen (the home menu's Camera Copy): the camera preview of
 * CameraPreviewFragment, shown once the camera may be used. Later screens come back to it with
 * CLEAR_TOP | SINGLE_TOP.
 */
public class CameraPreviewActivity extends ActivityIACommon {

    private static final int REQUEST_CODE_CAMERA_PERMISSION = 1;
    private static final String TAG_FRAGMENT = "camera-preview";

    private CameraPreviewFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        setActionBar(R.string.FunctionName_iPrint_CameraCopy, true);
        ViewUtils.setWindowInsets(this);

        if (savedInstanceState != null) {
            mFragment = (CameraPreviewFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            return;
        }
        String[] permission = {Manifest.permission.CAMERA};
        if (ActivityRequestPermissions.checkPermission(this, permission)) {
            addPreviewFragment();
            return;
        }
        String[] title = {getString(R.string.permission_dialog_title), getString(R.string.permission_dialog_title)};
        String[] message = {ActivityRequestPermissions.DialogParameter.setMessage2(this, getString(R.string.permission_dialog_message_camera)),
                ActivityRequestPermissions.DialogParameter.setMessage3A(this, getString(R.string.permission_dialog_message_camera), getString(R.string.permission_function_camera))};
        ActivityRequestPermissions.requestPermission(this,
                new ActivityRequestPermissions.Permission(permission[0], title, message), REQUEST_CODE_CAMERA_PERMISSION);
    }

    private void addPreviewFragment() {
        mFragment = new CameraPreviewFragment();
        mFragment.setAppInitFlag(true);
        getSupportFragmentManager().beginTransaction().add(R.id.container, mFragment, TAG_FRAGMENT).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // Without the camera there is nothing to show.
            if (resultCode == RESULT_OK) {
                addPreviewFragment();
            } else {
                finish();
            }
        }
    }

    /**
     * Back is ignored while a picture is being taken.
     */
    @Override
    public void onBack(OnBackPressedCallback callback) {
        if (mFragment != null && !mFragment.onBackPressed()) {
            return;
        }
        finish();
    }
}
