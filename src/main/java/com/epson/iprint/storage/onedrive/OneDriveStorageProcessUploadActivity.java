/*
 * OneDrive upload screen that logs in again when the stored session has expired. checkSession runs
 * on every start, and on resume only when the last upload ended with ProcessError.RETRY. In that
 * case mExpired is set, and a successful re-login resets the error and clicks the save button to
 * retry the upload. The folder layout is hidden while login runs on a background thread and shown
 * again when the listener fires. A failed login revokes the stored sign-in data and refreshes the
 * sign-in status.
 */
package com.epson.iprint.storage.onedrive;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.epson.iprint.storage.StorageProcessActivity;
import com.epson.iprint.storage.StorageProcessUploadActivity;
import com.epson.iprint.storage.StorageServiceClient;
import com.onedrive.sdk.extensions.IOneDriveClient;

import epson.print.R;

public class OneDriveStorageProcessUploadActivity extends StorageProcessUploadActivity {
    protected final static String TAG = "OneDriveStorageProcessUploadActivity";

    /**
     * True only between a RETRY seen in onResume and the re-login result. onStart and onResume
     * clear it first, so a normal start never saves on its own.
     */
    boolean mExpired;
    private OneDriveClient mStorageServiceClient;

    @Override
    protected void onStart() {
        super.onStart();
        mExpired = false;
        checkSession();
    }
    @Override
    protected void onResume() {
        super.onResume();
        mExpired = false;
        // mStorageServiceClient stays null until checkSession has run while connected, so the
        // RETRY check is skipped before then.
        if(mStorageServiceClient!=null && mStorageServiceClient.getUploadProcessError().equals(StorageServiceClient.ProcessError.RETRY)){
            mExpired = true;
            checkSession();
        }
    }
    private void checkSession() {
        // Nothing happens when offline, when not signed in, or when the session has not expired.
        if(isConnected()) {
            mStorageServiceClient = (OneDriveClient) getStorageClient();
            if (mStorageServiceClient.isSignedIn(this)) {
                if(mStorageServiceClient.isSessionExpired()){
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            mStorageServiceClient.getOneDriveClient(OneDriveStorageProcessUploadActivity.this, new OneDriveAuthenticator.OnOneDriveAuthenticatorListener() {
                                @Override
                                public void onNotifyOneDriveClient(IOneDriveClient onedriveClient) {
                                    findViewById(R.id.folder_content_layout_for_upload).setVisibility(View.VISIBLE);
                                    if(onedriveClient == null){
                                        mStorageServiceClient.revokeSignedInData(OneDriveStorageProcessUploadActivity.this);
                                        updateSignInStatus();
                                    }else if(mExpired){
                                        mExpired = false;
                                        mStorageServiceClient.resetUploadProcessError();
                                        Button btn = (Button)findViewById(R.id.save_button);
                                        btn.performClick();
                                    }
                                }
                            });
                        }
                    }.start();
                    // Runs on the calling thread right after start(), so the folder list stays
                    // hidden while login is in progress.
                    findViewById(R.id.folder_content_layout_for_upload).setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    public static Intent getProcessIntent(final Context context, final String filePath, final StorageProcessActivity.ProcessType processType) {
        Intent processIntent = new Intent(context, OneDriveStorageProcessUploadActivity.class);
        // processType is not written to the intent; only the common extras with the file path are
        // set.
        setCommonExtra(processIntent, filePath);
        return processIntent;
    }
}
