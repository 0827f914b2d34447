/*
 * Runs the Evernote OAuth sign-in as its own screen. Creating the screen starts authentication on
 * the shared session, and the returned activity result decides between closing on success and
 * showing a login error. Pressing back logs out any partial session before closing.
 */
package com.epson.iprint.storage.evernote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.epson.iprint.storage.StorageSignInActivity;

import epson.print.Util.EPLog;

public class EvernoteSignInActivity extends StorageSignInActivity {
    private static final String TAG = "EvernoteSignInActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Authentication starts at once, and its result comes back through onActivityResult.
        epson.server.service.EvernoteClient.getEvernoteSession(this).authenticate((Activity) this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Evernote OAuth request
        case 14390:
            // Closing as a success needs both an OK result and a logged-in session; anything else
            // shows the error and finishes.
            if (resultCode == Activity.RESULT_OK &&
                    epson.server.service.EvernoteClient.getEvernoteSession(this).isLoggedIn()) {
                    EPLog.i(TAG, "REQUEST_CODE_OAUTH RESULT_OK");

                // Successfully to log in.
                finish();
            } else {
                showLoginErrorAndFinish();
            }
            break;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Clears any session state left by an abandoned authentication before the screen closes.
        revokeUserData();
        finish();
    }

    @Override
    public BasicSignIn getBasicSignIn() {
        // No basic username and password sign-in form is offered; sign-in here goes through OAuth
        // only.
        return null;
    }

    /* package */ void revokeUserData() {
        epson.server.service.EvernoteClient.logout(this);
    }
}
