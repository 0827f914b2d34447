/*
 * Drives Dropbox sign-in across two calls to onResume. The first starts the OAuth flow, which
 * takes the user away from this activity. The next, on return, saves the resulting credential,
 * builds the shared client and checks it with an account request in the background. The activity
 * then finishes on success, or shows a login error and finishes.
 */
package com.epson.iprint.storage.dropbox;

import android.os.Bundle;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.epson.iprint.storage.StorageSignInActivity;

import epson.common.RxAsynctask;

public class DropboxV2SignInActivity extends StorageSignInActivity {
    private static final String  LOG_TAG = "DropboxV2SignInActivity";
    /**
     * False until the first resume; it separates the resume that starts the auth flow from the one
     * after the user comes back.
     */
    private boolean mAuthActivityStarted;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public BasicSignIn getBasicSignIn() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mAuthActivityStarted) {
            startAuthActivity();
            mAuthActivityStarted = true;
        } else {
            new Task().execute();
        }
    }

    class Task extends RxAsynctask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... param) {

            DropboxV2Adapter.getCredentialAndInitClient(getApplicationContext());

            DbxClientV2 client = DropboxV2Adapter.getClient();
            if (null == client) {
                return false;
            }

            try {
                // A successful account request shows the client's credential works; any
                // DbxException counts as sign-in failure.
                client.users().getCurrentAccount();
            } catch (DbxException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A null result is treated like false, so only an explicit success closes the activity
            // without an error.
            if (null == success || !success) {
                showLoginErrorAndFinish();
            } else {
                finish();
            }
        }
    }

    private void startAuthActivity() {
        // init runs first so a credential already stored builds the client; then the PKCE flow
        // starts with the app key and shared request config.
        DropboxV2Adapter.init(this);
        DropboxV2Adapter.startAuthentication(this);
    }
}
