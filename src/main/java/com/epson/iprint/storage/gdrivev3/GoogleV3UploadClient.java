package com.epson.iprint.storage.gdrivev3;

import android.app.Activity;
import android.content.Context;

import com.epson.iprint.storage.Network;
import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageServiceClient;

import epson.common.Utils;
import epson.print.R;

import java.io.IOException;

/**
 * Google Drive (v3) as an upload target: files go into the folder UPLOAD_FOLDER_NAME of the signed-in
 * account's Drive. Drive files are listed and downloaded by the gdrivev3 download screens, not by this client.
 */
public class GoogleV3UploadClient extends StorageServiceClient {
    public static final String UPLOAD_FOLDER_NAME = "Epson iPrint";

    private static boolean sCheckSignIn = false;

    /**
     * Set up the SignIn or SingOut value.
     *
     * @param signIn SignIn or SingOut.
     */
    public static void setSingInValue(boolean signIn) {
        // Stores the flag in a static field shared by the whole process.
        sCheckSignIn = signIn;
    }

    @Override
    public Uploader getUploader(final Context context, UploadFileType fileType, final String localPath, final String uploadName) {
        return new Uploader() {
            @Override
            public void start(final UploadCompletion completion) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ProcessError error = ProcessError.NONE;
                        try {
                            int timeout = (int) Math.round(new Network().calculateTimeoutMillis(localPath));
                            DriveWriter writer = DriveWriter.createDriveWriter(context, timeout);
                            String folderId = writer.findOrCreateFolder(UPLOAD_FOLDER_NAME);
                            writer.uploadFile(localPath, Utils.getMimeType(localPath), folderId, uploadName);
                        } catch (IOException | RuntimeException e) {
                            error = ProcessError.ERROR;
                        }
                        completion.onUploadComplete(localPath, uploadName, error);
                    }
                }, "upload-google-drive").start();
            }

            @Override
            public boolean isCancelable() {
                return false;
            }
        };
    }

    @Override
    public boolean isSupportedUploadType(UploadFileType fileType) {
        return true;
    }

    /** Drive files are downloaded by the gdrivev3 download screens. */
    @Override
    public Downloader getDownloader(Context context, StorageItem item, String localPath) {
        return null;
    }

    /** Drive folders are listed by the gdrivev3 download screens. */
    @Override
    public Enumerator getEnumerator(Context context) {
        return null;
    }

    @Override
    public String getStorageServiceName(Context context) {
        return context.getString(R.string.google_drive);
    }

    /** Signed in once the account has given Drive access (GoogleV3UploadSignInActivity). */
    @Override
    public boolean isSignedIn(Context context) {
        return GoogleDriveAccess.isAuthorized();
    }

    @Override
    public boolean revokeSignedInData(Activity activity) {
        GoogleSignIn.clearCredentialPrefs(activity);
        return true;
    }
}
