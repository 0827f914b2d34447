/*
 * Base for storage sign-in screens. getStartIntent picks the subclass for a storage type, and
 * subclasses that return a BasicSignIn get a username and password form. Choosing the sign-in menu
 * item reads both fields and runs BasicSignInTask, which calls signInBackground off the UI thread.
 * The activity finishes on success; on failure it shows an error and stays open.
 */
package com.epson.iprint.storage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.epson.iprint.storage.box.BoxNetSignInActivity;
import com.epson.iprint.storage.dropbox.DropboxV2SignInActivity;
import com.epson.iprint.storage.evernote.EvernoteSignInActivity;
import com.epson.iprint.storage.gdrivev3.GoogleV3UploadSignInActivity;
import com.epson.iprint.storage.onedrive.OneDriveSignInActivity;

import epson.common.RxAsynctask;
import epson.print.R;

public abstract class StorageSignInActivity extends StorageActivity {
    /**
     * Input limit used for both fields. Subclasses can override only the password limit, because
     * the username getter is private.
     */
    private final int DEFAULT_INPUT_MAX_LENGTH = 256;

    private static final String EXTRA_SERVER_NAME = "StorageSignInActivity.ServerName";

    private BasicSignIn mBasicSignIn;
    private OverlayProgress mProgressUntilOnDestroy;

    /**
     * The display name is passed as an extra and becomes the action bar title of the basic sign-in
     * form.
     */
    public static Intent getStartIntent(Context context, String type, String displayName) {
        Class<?> cls = getActivityClass(type);
        Intent intent = new Intent(context, cls);
        intent.putExtra(EXTRA_SERVER_NAME, displayName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Basic sign-in, only when the subclass provides one
        BasicSignIn basicSignIn = getBasicSignIn();
        // A subclass that returns null gets neither the form nor mBasicSignIn.
        if(basicSignIn != null) {
            onInitBasicSignIn(basicSignIn);
        }
    }

    @Override
    protected void onDestroy() {
        if(mProgressUntilOnDestroy != null) {
            mProgressUntilOnDestroy.dismiss();
            mProgressUntilOnDestroy = null;
        }
        super.onDestroy();
    }

    //---------------------------------------------------------- Basic sign-in
    protected void onInitBasicSignIn(BasicSignIn basicSignIn) {
        // This must be set before the sign-in menu item is used, because BasicSignInTask calls it.
        mBasicSignIn = basicSignIn;

        setContentView(R.layout.login_screen_layout);
        setActionBar(getIntent().getStringExtra(EXTRA_SERVER_NAME), true);

        setInputMaxLength((EditText) findViewById(R.id.login_username_content),getMaxLengthUsername());
        setInputMaxLength((EditText) findViewById(R.id.login_password_content),getMaxLengthPassword());

        // Each field gets its own clear button.
        bindClearButton(R.id.login_username_content, R.id.clear_id_btn);
        bindClearButton(R.id.login_password_content, R.id.clear_password_btn);
    }

    //--------------------------------
    // Dialog
    //--------------------------------

    protected void showLoginError() {
        showErrorDialog(R.string.authenticate_error_mes);
    }

    protected void showLoginErrorAndFinish() {
        showErrorDialogAndFinish(getString(R.string.authenticate_error_mes));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item other than sign-in goes to the superclass.
        if(id != R.id.menu_signin) {
            return super.onOptionsItemSelected(item);
        }

        //id == R.id.menu_signin
        new BasicSignInTask().execute();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sign_inout, menu);
        // Of the shared sign-in/sign-out menu, only the sign-in action is kept.
        menu.removeItem(R.id.menu_signout);
        return super.onCreateOptionsMenu(menu);
    }

    //-------------------------------------------------------------------------------------------
    public abstract BasicSignIn getBasicSignIn();

    /**
     * Only these five type strings map to a class; any other string returns null.
     */
    private static Class<?> getActivityClass(String type) {
        if (type.equals(StorageServiceClient.STORAGE_GOOGLEDRIVE)) { return GoogleV3UploadSignInActivity.class; }
        if (type.equals("dropbox")) { return DropboxV2SignInActivity.class; }
        if (type.equals(StorageServiceClient.STORAGE_BOX)) { return BoxNetSignInActivity.class; }
        if (type.equals(StorageServiceClient.STORAGE_EVERNOTE)) { return EvernoteSignInActivity.class; }
        if (type.equals(StorageServiceClient.STORAGE_ONEDRIVE)) { return OneDriveSignInActivity.class; }
        return null;
    }

    private int getMaxLengthUsername() {
        return DEFAULT_INPUT_MAX_LENGTH;
    }

    protected int getMaxLengthPassword() {
        return DEFAULT_INPUT_MAX_LENGTH;
    }

    public interface BasicSignIn {
        boolean signInBackground(String username, String password);
    }

    /**
     * Captures the entered credentials when it is constructed on the UI thread, so the background
     * step reads no views.
     */
    class BasicSignInTask extends RxAsynctask<Void, Void, Boolean> {
        private String mUserName;
        private String mPassword;
        OverlayProgress progress;

    public BasicSignInTask() {
        mUserName = ((EditText) findViewById(R.id.login_username_content)).getText().toString();
        mPassword = ((EditText) findViewById(R.id.login_password_content)).getText().toString();
    }

    @Override
    protected Boolean doInBackground(Void... v) {
        progress = new OverlayProgress();
        progress.show();

        // Sign-in to storage service
        return mBasicSignIn.signInBackground(mUserName, mPassword);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On false, the form stays open with an error so the user can retry; on true, the activity
        // closes.
        if (!result) {
            showLoginError();
            progress.dismiss();
        } else {
            progress.dismiss();
            finish();
        }
    }
}}
