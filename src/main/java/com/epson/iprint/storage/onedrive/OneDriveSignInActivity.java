/*
 * Sign-in screen that starts the OneDrive login once, on its first resume. It closes when login
 * reports back, first showing a login error if no client came back.
 */
package com.epson.iprint.storage.onedrive;

import com.epson.iprint.storage.StorageSignInActivity;
import com.onedrive.sdk.extensions.IOneDriveClient;

public class OneDriveSignInActivity extends StorageSignInActivity {
    protected final static String TAG = "OneDriveSignInActivity";

    private boolean mAuthActivityStarted;

    @Override
    protected void onResume() {
        super.onResume();
        // mAuthActivityStarted makes sure login is started only once. Any later resume, such as
        // returning from the login UI, just finishes the screen.
        if (!mAuthActivityStarted) {
            OneDriveAuthenticator.getOneDriveClient(this, new OneDriveAuthenticator.OnOneDriveAuthenticatorListener() {
                @Override
                public void onNotifyOneDriveClient(IOneDriveClient onedriveClient) {
                    if (onedriveClient != null) {
                        finish();
                    } else {
                        showLoginErrorAndFinish();
                    }
                }
            });
            mAuthActivityStarted = true;
        } else {
            finish();
        }
    }
    @Override
    public BasicSignIn getBasicSignIn(){
        return null;
    }

}
