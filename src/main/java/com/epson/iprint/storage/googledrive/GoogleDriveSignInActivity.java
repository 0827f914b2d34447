/*
 * Sign-in screen for Google Drive that leaves the whole login to GoogleDriveClient and only reacts
 * to how it ends. onCreate starts the login under RESTCODE_GDRIVECLIENT. onActivityResult closes
 * the screen on RESULT_OK and shows the login error otherwise. Back discards any stored
 * credentials through revokeUserData before closing.
 */
package com.epson.iprint.storage.googledrive;

import android.content.Intent;
import android.os.Bundle;

import com.epson.iprint.storage.StorageSignInActivity;

import epson.print.Util.EPLog;

public class GoogleDriveSignInActivity extends StorageSignInActivity {
    private static final String TAG = "GoogleDriveSignInActivity";

    /**
     * Request code that ties onActivityResult to the login started in onCreate; results that
     * arrive with any other code are ignored.
     */
    private static final int RESTCODE_GDRIVECLIENT = 1;

    @Override
    public StorageSignInActivity.BasicSignIn getBasicSignIn() { return null; }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        epson.server.service.GoogleDriveClient.loginGoogleDrive(this, RESTCODE_GDRIVECLIENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESTCODE_GDRIVECLIENT) {
            EPLog.i(TAG, "RESTCODE_GDRIVECLIENT");
            if (resultCode == RESULT_OK) {
                EPLog.i(TAG, "RESTCODE_GDRIVECLIENT RESULT_OK");
                finish();
            } else {
                EPLog.w(TAG, "RESTCODE_GDRIVECLIENT NOT_RESULT_OK");
                showLoginErrorAndFinish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 認証情報を破棄して終了
        revokeUserData();

        finish();
    }

    void revokeUserData() {
        epson.server.service.GoogleDriveClient.logoutGoogleDrive(this);
    }
}
