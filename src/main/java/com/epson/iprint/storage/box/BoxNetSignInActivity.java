/*
 * Hosts Box sign-in and sign-out for the shared BoxNetClient, choosing the mode from a boolean
 * intent extra that getLogoutIntent sets. In sign-in mode it registers itself as the session's
 * AuthListener and starts authentication. In logout mode it shows a progress layout and runs the
 * blocking logout on a background task. The AuthListener callbacks update the client's API objects
 * through setLoginStatus and then close the activity, so it stays open until one of them fires.
 */
package com.epson.iprint.storage.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.epson.iprint.storage.StorageSignInActivity;

import epson.common.RxAsynctask;
import epson.print.R;

import java.lang.ref.WeakReference;

public class BoxNetSignInActivity extends StorageSignInActivity implements BoxAuthentication.AuthListener {

    private static final String PARAM_KEY_LOGOUT = "logout";

    private BoxNetClient mBoxClient;
    private boolean mModeLogout;

    public static Intent getLogoutIntent(Context c) {
        Intent i = new Intent(c, BoxNetSignInActivity.class);
        i.putExtra(PARAM_KEY_LOGOUT, true);
        return i;
    }


    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing intent or a missing extra means sign-in mode.
        mModeLogout = getMode(intent);
        if(mModeLogout) {
            // Logout mode reuses the progress layout with its message text and cancel button
            // hidden.
            setContentView(R.layout.storage_progress);
            findViewById(R.id.messageText).setVisibility(View.GONE);
            findViewById(R.id.cancelButton).setVisibility(View.GONE);
        }

        mBoxClient = BoxNetClient.getInstance();
        // The listener is registered before authenticate or the logout starts, so that the
        // resulting callbacks reach this activity.
        mBoxClient.setSessionAuthListener(this);

        if(mModeLogout) {
            startLogoutTask();
        } else {
            // 認証を開始する。
            mBoxClient.authenticate();
        }
    }

    private boolean getMode(Intent intent) {
        if (intent == null) {
            return false;
        }

        return intent.getBooleanExtra(PARAM_KEY_LOGOUT, false);
    }

    private void startLogoutTask() {
        if(mBoxClient == null) {
            finish();
        }

        new LogoutTask(this, mBoxClient).execute();
    }

    /**
     * Runs BoxNetClient.boxLogout off the main thread. The task defines no post-execute step, and
     * the activity finishes when onLoggedOut is called.
     */
    private static class LogoutTask extends RxAsynctask<Void, Void, Void> {

        private final WeakReference<Activity> mActivityReference;
        private final BoxNetClient mBoxNetClient;

        LogoutTask(Activity activity, BoxNetClient client) {
            mActivityReference = new WeakReference<>(activity);
            mBoxNetClient = client;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mBoxNetClient.boxLogout();
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // BasicSignIn methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public BasicSignIn getBasicSignIn() {
        // No BasicSignIn is provided, because sign-in goes through the Box SDK's own authenticate
        // flow.
        return null;
    }

///////////////////////////////////////////////////////////////////////////////////////////////
    // AuthListener
///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo info) {
        // A refreshed token is treated as signed in, the same as a newly created one.
        mBoxClient.setLoginStatus(true);
        finish();
    }

    @Override
    public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
        mBoxClient.setLoginStatus(true);
        finish();
    }

    @Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception error) {
        // The API objects are cleared before the error is shown, so the client stays in the
        // signed-out state.
        mBoxClient.setLoginStatus(false);
        showLoginErrorAndFinish();
    }


    @Override
    public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception error) {
        mBoxClient.setLoginStatus(false);
        finish();
    }

    // 戻るキーは無効
    @Override
    public void onBackPressed() {}
}
