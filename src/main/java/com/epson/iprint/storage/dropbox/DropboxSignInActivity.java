/*
 * Starts the Dropbox login as soon as the activity is created and waits for its result under
 * request code 2. If the login succeeds, the activity simply closes. If it fails or is cancelled,
 * the code logs out of Dropbox and shows the inherited login error before closing. Pressing back
 * also logs out before finishing.
 */
package com.epson.iprint.storage.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.epson.iprint.storage.StorageSignInActivity;

import epson.print.Util.EPLog;

public class DropboxSignInActivity extends StorageSignInActivity {
    private static final String TAG = "DropboxSignInActivity";
    /**
     * Request code given to loginDropbox and matched again in onActivityResult; results with any
     * other code are ignored.
     */
    private static final int RESTCODE_DROPBOXCLIENT = 2;

    // ###################################################
    // Dropbox用のメッソドをオーバーライド
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        epson.server.service.DropboxClient.loginDropbox(this, RESTCODE_DROPBOXCLIENT);
    }

    @Override
    public BasicSignIn getBasicSignIn() {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case RESTCODE_DROPBOXCLIENT:
                EPLog.i(TAG, "RESTCODE_DROPBOXCLIENT");
                // Both checks must pass: the result code alone is not enough, since authSuccessful
                // must also report success before the activity closes as signed in.
                if (resultCode == Activity.RESULT_OK
                        && epson.server.service.DropboxClient.authSuccessful()) {
                    EPLog.i(TAG, "RESTCODE_DROPBOXCLIENT RESULT_OK");
                    finish();
                } else {
                    epson.server.service.DropboxClient.logoutDropbox(this);
                    showLoginErrorAndFinish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected  void onDestroy() {
		super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancelling, so the Dropbox login is undone before the activity closes.
        revokeUserData();
        finish();
    }

    void revokeUserData() {
        epson.server.service.DropboxClient.logoutDropbox(this);
    }
}
