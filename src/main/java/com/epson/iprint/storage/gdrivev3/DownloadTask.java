/*
 * Downloads one selected OnlineFile in the background into a single temporary file in the app's
 * download directory, clearing that directory first. Google Documents types go through
 * GoogleDownloader.downloadPdf into a .pdf file. Other files go through downloadFile, with an
 * extension taken from their MIME type and this task passed as the Canceller. The outcome goes to
 * a DownloadCompleteListener, and cancelTask, onCancelled and deleteDownloadFile share
 * mDownloadFile to remove the file.
 */
package com.epson.iprint.storage.gdrivev3;

import android.content.Context;

import epson.common.ExternalFileUtils;
import epson.common.RxAsynctask;
import epson.common.Utils;

import java.io.File;
import java.io.IOException;

public class DownloadTask extends RxAsynctask<OnlineFile, Void, OnlineFile> implements Canceller {
    private final Context mApplicationContext;
    private final GoogleDownloader mMyDrive;
    private final DownloadCompleteListener mDownloadCompleteListener;

    /**
     * Set by cancelTask and read through canceled() by the download work, so it is volatile to be
     * seen across threads.
     */
    private volatile boolean mDownloadCancelled = false;
    /**
     * Recorded before the download starts, so a failed or canceled run can still find and delete
     * the partial file.
     */
    private volatile File mDownloadFile;
    private Exception mThreadException;

    /**
     * Every download reuses this name plus an extension, so at most one downloaded file lives in
     * the folder at a time.
     */
    private static final String DOWNLOAD_TMP_FILE_NAME_BODY = "google_v3";

    public interface DownloadCompleteListener {
        void onDownloadComplete(boolean isError, String download_filename);
    }

    DownloadTask(Context applicationContext, GoogleDownloader myDrive,
                 DownloadCompleteListener downloadCompleteListener) {
        mApplicationContext = applicationContext;
        mMyDrive = myDrive;
        mDownloadCompleteListener = downloadCompleteListener;
        mDownloadFile = null;
    }

    @Override
    protected OnlineFile doInBackground(OnlineFile... params) {
        // A null input gives a null result, which onPostExecute reports as an error.
        if (params == null) {
            return null;
        }
        OnlineFile selectedFile = params[0];
        if (selectedFile == null) {
            return null;
        }
        try {
            File downloadFile;
            // Google Documents types (see GoogleDriveFile.isGoogleDocuments) are fetched as PDF,
            // so the temp file always ends in .pdf, e.g. google_v3.pdf.
            if (selectedFile instanceof GoogleDriveFile &&
                    ((GoogleDriveFile) selectedFile).isGoogleDocuments()) {
                // Download to pdf
                downloadFile = getOutFile(mApplicationContext, ".pdf");
                mDownloadFile = downloadFile;
                if (downloadFile == null) {
                    return null;
                }
                return mMyDrive.downloadPdf((GoogleDriveFile) selectedFile, downloadFile);
            } else {
                String ext = getExtensionFromMimeType(selectedFile);
                downloadFile = getOutFile(mApplicationContext, ext);
                mDownloadFile = downloadFile;
                if (downloadFile == null) {
                    return null;
                }
                // Passing this lets the download poll canceled() and see a cancelTask call.
                return mMyDrive.downloadFile(selectedFile, downloadFile, this);
            }
        } catch (Exception e) {
            // Any failure becomes a null result, so onPostExecute deletes the file and reports an
            // error.
            mThreadException = e;
            return null;
        }
    }

    /**
     * Tries the stored MIME type first; if it maps to no extension, a MIME type is guessed from
     * the file name and mapped again. A null file, or both lookups failing, gives "", so the temp
     * file is plain google_v3.
     */
    static String getExtensionFromMimeType(OnlineFile selected_file) {
        if (selected_file == null) {
            return "";
        } else {
            String ext = getExtensionFromMimeType(selected_file.getMimeType());
            if (ext.isEmpty()) {
                return getExtensionFromMimeType(Utils.getMimeType(selected_file.getName()));
            } else {
                return ext;
            }
        }
    }

    private static String getExtensionFromMimeType(String mimeType) {
        // A null from the lookup becomes "" so callers can test isEmpty and append the result
        // directly.
        String ext = Utils.getMimeExt(mimeType);
        if (ext != null) {
            return ext;
        } else {
            return "";
        }
    }

    @Override
    protected void onPostExecute(OnlineFile file) {
        if (mDownloadCancelled) {
            // canceled
            mDownloadCompleteListener.onDownloadComplete(false, null);
        }
        // The returned OnlineFile's name is passed on as the downloaded file name; a null name is
        // reported as an error.
        if (file != null) {
            String file_path = file.getName();
            if (file_path != null) {
                mDownloadCompleteListener.onDownloadComplete(false, file_path);
            } else {
                mDownloadCompleteListener.onDownloadComplete(true, null);
            }
        } else {
            // A null result means the download failed, so the partial file is removed before the
            // error is reported.
            deleteDownloadFile();
            mDownloadCompleteListener.onDownloadComplete(true, null);
        }
    }

    @Override
    protected void onCancelled() {
        // A canceled task removes its file and reports no error and no name, which the presenter
        // treats as a quiet end.
        deleteDownloadFile();
        mDownloadCompleteListener.onDownloadComplete(false, null);
    }

    public void cancelTask() {
        // The flag is set before cancel(true) so canceled() already answers true while the task is
        // being stopped.
        mDownloadCancelled = true;
        cancel(true);
    }

    private File getOutFile(Context context, String ext) {
        File dir;
        try {
            // A directory that cannot be created or read gives null, which doInBackground turns
            // into a null result.
            dir = prepareOutDirectory(context);
        } catch (SecurityException | IOException e) {
            return null;
        }
        return new File(dir, DOWNLOAD_TMP_FILE_NAME_BODY + ext);
    }

    // Creates the download directory if needed and deletes its current contents
    private File prepareOutDirectory(Context context) throws IOException {
        File dir = new File(ExternalFileUtils.getInstance(context).getDownloadDir());
        if (!dir.exists()) {
            if(!dir.mkdirs()) {
                throw new IOException();
            }
        }
        // listFiles returns null when the path cannot be listed, in which case clearing is
        // skipped; failed deletes are ignored.
        File[] child = dir.listFiles();
        if (child != null) {
            for (File aChild : child) {
                aChild.delete();
            }
        }
        return dir;
    }

    public void deleteDownloadFile() {
        // Clearing the field makes a second call do nothing;
        // DownloaderWrapper.onDownloadPreviewEnd calls this once the preview is done.
        if (mDownloadFile != null && mDownloadFile.exists()) {
            // Delete download file
            mDownloadFile.delete();
            mDownloadFile = null;
        }
    }

    @Override
    public boolean canceled() {
        return mDownloadCancelled;
    }
}
