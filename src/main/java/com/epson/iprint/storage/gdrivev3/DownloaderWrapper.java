/*
 * Holds the GoogleDownloader made for a signed-in account, and the latest DownloadTask, for the
 * presenter. createDownloader must succeed before listing or downloading; otherwise those throw
 * IllegalStateException. invalidateDownloader drops the downloader after sign-out.
 */
package com.epson.iprint.storage.gdrivev3;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class DownloaderWrapper {
    private GoogleDownloader mGoogleDownloader;
    private DownloadTask mDownloadTask;

    public boolean createDownloader(ActivityWrapper context, GoogleSignInAccount account) {
        // Returns false when no downloader could be made for this account.
        mGoogleDownloader = GoogleDownloader.createGoogleDownloader(context.getActivity(), account);
        return mGoogleDownloader != null;
    }

    public void startDownload(ActivityWrapper context, OnlineFile selected_file, DownloadTask.DownloadCompleteListener
            downloadCompleteListener) {
        if (mGoogleDownloader == null) {
            throw new IllegalStateException();
        }
        // Only the newest task is kept, so cancelDownload and onDownloadPreviewEnd act on it
        // alone.
        mDownloadTask = mGoogleDownloader.startDownload(context, selected_file, downloadCompleteListener);
    }

    public void startListTask(OnlineFile selectedFile, DriveListTask.ListTaskCompleteListener listener) {
        if (mGoogleDownloader == null) {
            throw new IllegalStateException();
        }
        mGoogleDownloader.startListTask(selectedFile, listener);
    }

    /**
     * Expects createDownloader to have succeeded; the presenter checks isDownloadValid first.
     */
    public boolean isRootFolder() {
        return mGoogleDownloader.isRootFolder();
    }

    public void cancelDownload() {
        // Nothing to cancel before the first download starts.
        if (mDownloadTask == null) {
            return;
        }
        mDownloadTask.cancelTask();
    }

    public void onDownloadPreviewEnd() {
        if (mDownloadTask == null) {
            return;
        }
        mDownloadTask.deleteDownloadFile();
    }

    public void invalidateDownloader() {
        mGoogleDownloader = null;
    }

    public boolean isDownloadValid() {
        return mGoogleDownloader != null;
    }
}
