/*
 * Adapts Dropbox to the app's StorageServiceClient interface. Sign-in checks and logout are
 * delegated to epson.server.service.DropboxClient. Upload, download and folder listing each get an
 * object that owns its own DropboxRequest and runs the network work on a background task. Each
 * object must be given its completion callback through start or enumerate before the task runs,
 * and that callback is called from the task's background thread when the work ends. Exceptions
 * thrown by the request are turned into a ProcessError by DropboxRequest.handleException, and an
 * attempt is repeated only while the resulting error is RETRY.
 */
package com.epson.iprint.storage.dropbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageServiceClient;

import epson.print.R;
import epson.print.Util.AsyncTaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class DropboxClient extends StorageServiceClient {

    public DropboxClient() {
    }
    public boolean isSignedIn(Context context) {
        return epson.server.service.DropboxClient.isLoginDropbox(context);
    }
    /**
     * Every upload type is accepted, so callers need no type-specific branch for this service.
     */
    public boolean isSupportedUploadType(UploadFileType type) {
        return true;
    }
    /**
     * Logout is delegated and always reported as successful, because the delegated call gives back
     * no result to check.
     */
    public boolean revokeSignedInData(Context context) {
        epson.server.service.DropboxClient.logoutDropbox(context);
        return true;
    }
    public String getStorageServiceName(Context context) {
        return context.getString(R.string.drop_box);
    }
    /**
     * Rules are applied in order: a leading dot, then more than 256 UTF-8 bytes, then any
     * prohibited character, then the base class check. For example, a name of 90 three-byte
     * characters is 270 bytes and fails even though it has only 90 characters.
     */
    public boolean isValidUploadName(String name) {
        if (name.startsWith(".")) {
            return false;
        }
        // getBytes can throw for an unsupported charset name; that case is treated as an invalid
        // name rather than propagated to the caller.
        try {
            if (name.getBytes("UTF-8").length > 256) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        // Besides the ASCII punctuation, the ideographic comma U+3001 is also rejected.
        String prohibited = "\\/:,;*?<>|#\u3001\"";
        for(char ch: name.toCharArray()) {
            if (prohibited.indexOf(ch) > -1) {
                return false;
            }
        }
        return super.isValidUploadName(name);
    }
    /**
     * The returned uploader reports itself as not cancelable, although its cancel still forwards
     * to the upload handler.
     */
    public Uploader getUploader(Context context, UploadFileType fileType,
                                final String localPath, final String uploadFilename) {
        return new Uploader() {
            // Each uploader builds its own request and handler, so state such as the cancel flag
            // is never shared between two uploads.
            DropboxRequest request = new DropboxRequest(context);
            DropboxRequest.UploadHandler uploader = request.getUploadHandler();
            UploadCompletion uploaded;
            public boolean isCancelable() {
                return false;
            }
            // The callback must be stored before the task starts, because the background task
            // reads it when the upload finishes.
            public void start(UploadCompletion uploaded) {
                this.uploaded = uploaded;
                UploadTask task = new UploadTask();
                task.executeOnExecutor();
            }
            public void cancel() {
                uploader.cancel();
            }
            class UploadTask extends AsyncTaskExecutor<Void, Void, Void> {
                protected Void doInBackground(Void... args) {
                    ProcessError error = ProcessError.NONE;
                    // The upload folder is looked up on every attempt. It is created when
                    // getUploadFolder returns null, which happens for a 404 or a deleted entry,
                    // and the file is then sent into it.
                    do {
                        try {
                            StorageItem folderItem = request.getUploadFolder();
                            if (folderItem == null) {
                                folderItem = request.newUploadFolder();
                            }
                            error = uploader.upload(folderItem, localPath, uploadFilename);
                        } catch (Exception exception) {
                            error = request.handleException(exception);
                        }
                    } while(ProcessError.RETRY.equals(error));
                    // Runs on the background thread with the final error: NONE on success,
                    // CANCELED if cancel ran, otherwise the value from handleException.
                    uploaded.onUploadComplete(localPath, uploadFilename, error);
                    return null;
                }
            }
        };
    }
    /**
     * Unlike the uploader, this one is cancelable: cancel sets the handler's flag, which the copy
     * loop checks after each chunk it writes.
     */
    public Downloader getDownloader(Context context, final StorageItem item, final String localPath) {
        return new Downloader() {
            DropboxRequest request = new DropboxRequest(context);
            DropboxRequest.DownloadHandler downloader = request.getDownloadHandler();
            DownloadCompletion downloaded;
            public boolean isCancelable() {
                return true;
            }
            public void start(DownloadCompletion downloaded) {
                this.downloaded = downloaded;
                DownloadTask task = new DownloadTask();
                task.execute();
            }
            public void cancel() {
                downloader.cancel();
            }
            class DownloadTask extends AsyncTask<Void, Void, Void> {
                protected Void doInBackground(Void... args) {
                    ProcessError error = ProcessError.NONE;
                    do {
                        try {
                            // Only item.path is used, so the item need not carry a Dropbox entry
                            // in userInfo.
                            error = downloader.download(item.path, localPath);
                        } catch (Exception exception) {
                            error = request.handleException(exception);
                        }
                    } while(ProcessError.RETRY.equals(error));
                    downloaded.onDownloadComplete(item, localPath, error);
                    return null;
                }
            }
        }; 
    }
    public Enumerator getEnumerator(Context context) {
        return new Enumerator() {
            DropboxRequest request = new DropboxRequest(context);
            EnumerateCompletion enumerated;
            // Directories are always kept so the user can browse into them; files are kept only
            // when isPrintableFileTypes accepts them.
            List<StorageItem> getPrintableItems(List<StorageItem> items) {
                List<StorageItem> printableItems = new ArrayList<StorageItem>();
                for (StorageItem item: items) {
                    if (item.type != StorageItem.ItemType.FILE
                            || isPrintableFileTypes(item)) {
                        printableItems.add(item);
                    }
                }
                return printableItems;
            }
            public StorageItem getRootItem() {
                return request.getFeedItem();
            }
            public void enumerate(StorageItem folder, EnumerateCompletion enumerated) {
                this.enumerated = enumerated;
                EnumerateTask task = new EnumerateTask();
                task.execute(folder);
            }
            // The ImageView is stored in item.userInfo, replacing any Dropbox entry held there, so
            // that onPostExecute can find the view on the UI thread.
            public void setThumbnailInBackground(StorageItem item, android.widget.ImageView imageView) {
                item.userInfo = imageView;
                ThumbnailTask task = new ThumbnailTask();
                task.execute(item);
            }
            public void cleanUpResources() {
                request.cleanUpResources();
            }
            class ThumbnailTask extends AsyncTask<StorageItem, Void, Bitmap> {
                StorageItem item;
                protected Bitmap doInBackground(StorageItem... args) {
                    item = args[0];
                    return request.getThumbnail(item);
                }

                /**
                 * Runs on the UI thread. A null bitmap, which DropboxRequest.getThumbnail always
                 * returns, leaves the view's current image unchanged.
                 */
                @Override
                protected void onPostExecute(Bitmap thumbnail) {
                    ImageView imageView = (ImageView)item.userInfo;
                    if(thumbnail != null) {
                        imageView.setImageBitmap(thumbnail);
                    }
                }
            }
            class EnumerateTask extends AsyncTask<StorageItem, Void, Void> {
                protected Void doInBackground(StorageItem... args) {
                    List<StorageItem> items = null;
                    ProcessError error = ProcessError.NONE;
                    StorageItem folder = args[0];
                    do {
                        try {
                            // Reset on each attempt, so a retry that succeeds is not reported with
                            // the previous attempt's error.
                            error = ProcessError.NONE;
                            items = request.getItemList(folder);
                        } catch (Exception exception) {
                            error = request.handleException(exception);
                        }
                    } while(ProcessError.RETRY.equals(error));
                    // A null list means no attempt succeeded, so the error is forced to ERROR even
                    // if the handler reported CANCELED. A successful list is filtered before being
                    // handed to the callback.
                    if (items != null) {
                        items = getPrintableItems(items);
                    } else {
                        error = ProcessError.ERROR;
                    }
                    enumerated.onEnumerateComplete(items, error);
                    return null;
                }
            }
        };
    }
}
