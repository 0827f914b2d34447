/*
 * Performs the Dropbox calls behind the storage client: it fetches the API object, lists folder
 * contents, finds or creates the upload folder, streams files up and down, and maps failures to
 * ProcessError values. Every call obtains the API through getDropboxService. That method tries one
 * relogin when no service is available and otherwise throws DropboxUnlinkedException. Dropbox
 * entries are converted to StorageItem objects that keep the original entry in userInfo, and the
 * upload handler later reads that entry back to build the target path. The upload and download
 * handlers each hold a cancel flag that another thread sets through cancel while the transfer
 * runs.
 */
package com.epson.iprint.storage.dropbox;

import android.content.Context;
import android.graphics.Bitmap;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageServiceClient;

import epson.print.Util.EPLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropboxRequest {
    // Log Tag
    private static final String TAG = "DropboxRequest";

    /**
     * Path given to the root item returned by getFeedItem.
     */
    static final String URI_FILE_FEED  = "";
    /**
     * Used as the prefix of the upload folder path and as the separator between a folder path and
     * a file name.
     */
    static final String URI_FILE_DEMI = "/";
    /**
     * Size in bytes of the buffer used for each chunk copied during a download.
     */
    static final int BUFSIZE = 4096;

    private Context  mContext = null;
    private DropboxAPI<?> mApi = null;

    public DropboxRequest(Context context) {
        mContext = context;
    }

    /**
     * The service is re-read on each call and cached in mApi. If it is null, one relogin is
     * attempted and the service is read again. A failed relogin is reported as an unlinked
     * exception, which handleException maps to ERROR.
     */
    public DropboxAPI<?> getDropboxService() throws DropboxException {
        mApi = epson.server.service.DropboxClient.getService();
        if (mApi == null) {
            if (epson.server.service.DropboxClient.reloginDropbox(mContext) == false) {
                throw new DropboxUnlinkedException("reloginDropbox() failure");
            }
            mApi = epson.server.service.DropboxClient.getService();
        }
        return mApi;
    }

    public StorageItem getFeedItem() {
        StorageItem item = new StorageItem();
        item.path = URI_FILE_FEED;
        item.type = StorageItem.ItemType.DIRECTORY;
        return item;
    }
    /**
     * Requests the entry together with its child list. The IOException is raised only when the
     * item is not marked DIRECTORY and the server entry is not a folder either, so a folder
     * reached through any item type is still listed.
     */
    public List<StorageItem> getItemList(StorageItem item) throws Exception {
        DropboxAPI.Entry entry = getDropboxService().metadata(item.path, 0, null, true, null);
        if (item.type != StorageItem.ItemType.DIRECTORY && !entry.isDir) {
            throw new IOException("Invalid ItemType");
        }
        return getStorageItemList(entry); 
    }

    /**
     * Returns null for a null or deleted entry. Otherwise the entry is kept in userInfo so that
     * later calls such as upload can read its path.
     */
    private StorageItem entryToStorageItem(DropboxAPI.Entry entry) {
        StorageItem item = null;
        if (entry != null) {
            if (!entry.isDeleted) {
                StorageItem.ItemType type = entry.isDir ? 
                    StorageItem.ItemType.DIRECTORY : StorageItem.ItemType.FILE;
                item = new StorageItem(entry.fileName(), entry.path, type);
                item.userInfo = entry;
            }
        }
        return item;
    }
    /**
     * Returns an empty list when the entry has no contents, is deleted or is not a folder; deleted
     * children are dropped.
     */
    private List<StorageItem> getStorageItemList(DropboxAPI.Entry entry) {
        List<StorageItem> list = new ArrayList<StorageItem>();
        if (entry.contents != null) {
            if (!entry.isDeleted && entry.isDir) {
                for (DropboxAPI.Entry ent: entry.contents) {
                    StorageItem item = entryToStorageItem(ent);
                    if (item != null) {
                        list.add(entryToStorageItem(ent));
                    }
                }
            }
        }

        return list;
    }
    /**
     * Precondition: the item must have been built by entryToStorageItem, otherwise the cast fails
     * on whatever userInfo holds.
     */
    private DropboxAPI.Entry storageItemToEntry(StorageItem item) {
        return (DropboxAPI.Entry)item.userInfo;
    }

    /**
     * A 404 from the server means the folder is absent and yields null, so the caller creates it.
     * Other server errors and other Dropbox exceptions propagate.
     */
    StorageItem getUploadFolder() throws DropboxException {
        StorageItem item = null;
        try {
            String path = URI_FILE_DEMI + StorageServiceClient.EPSON_IPRINT_FOLDER;
            DropboxAPI.Entry entry = getDropboxService().metadata(path, 0, null, true, null);
            item = entryToStorageItem(entry);
        }
        catch(DropboxServerException  exception) {
            if (exception.error != 404) {
                throw exception;
            }
            // else folder does not exists
        }
        return item;
    }
    /**
     * Creates the same path that getUploadFolder looks up, so later attempts find the folder
     * instead of creating it again.
     */
    StorageItem newUploadFolder() throws DropboxException {
        String uriPath = URI_FILE_DEMI + StorageServiceClient.EPSON_IPRINT_FOLDER;
        DropboxAPI.Entry entry = getDropboxService().createFolder(uriPath);
        StorageItem item = entryToStorageItem(entry);
        return item;
    }

    /**
     * No thumbnail is fetched for Dropbox items; the thumbnail task treats null as no image.
     */
    Bitmap getThumbnail(StorageItem item) {
        return null;
    }

    void cleanUpResources() {
        // nothing to do.
    }

    /**
     * Maps a failure to CANCELED or ERROR; it never returns NONE or RETRY.
     */
    public StorageServiceClient.ProcessError handleException(Exception e)
    {
        EPLog.e(TAG, "handleException");

        // for debug
        String errorStr = e.getMessage();
        // The exception's message, or its cause's message when the exception has none, is only
        // logged and does not affect the result.
        if (errorStr == null  &&  e.getCause() != null) {
            errorStr = e.getCause().getMessage();
        }
        if (errorStr != null) {
            EPLog.e(TAG, errorStr);
        }

        StorageServiceClient.ProcessError processError = StorageServiceClient.ProcessError.ERROR;

        // cancel
        if (e instanceof DropboxPartialFileException) {
            // A partial-file exception is treated as a user cancel and returns at once, skipping
            // the logout below.
            EPLog.e(TAG, "DropboxPartialFileException");
            processError = StorageServiceClient.ProcessError.CANCELED;
            return processError;
        // dropbox error
        } else if (e instanceof DropboxUnlinkedException) {
            EPLog.e(TAG, "DropboxUnlinkedException");
        } else if (e instanceof DropboxServerException) {
            DropboxServerException dbException = ((DropboxServerException) e);
            // The user-facing message is preferred, falling back to the server's error text.
            String errMsg =
                    dbException.body.userError ==
                            null ? dbException.body.error : dbException.body.userError;
            EPLog.e(TAG, errMsg);

            // Each status code is only logged; none of them changes the result, which stays ERROR.
            switch (((DropboxServerException) e).error) {
                case DropboxServerException._304_NOT_MODIFIED:
                    EPLog.e(TAG, "304_NOT_MODIFIED");
                    break;
                case DropboxServerException._401_UNAUTHORIZED:
                    EPLog.e(TAG, "401_UNAUTHORIZED");
                    break;
                case DropboxServerException._403_FORBIDDEN:
                    EPLog.e(TAG, "403_FORBIDDEN");
                    break;
                case DropboxServerException._404_NOT_FOUND:
                    EPLog.e(TAG, "404_NOT_FOUND");
                    break;
                case DropboxServerException._406_NOT_ACCEPTABLE:
                    EPLog.e(TAG, "406_NOT_ACCEPTABLE");
                    break;
                case DropboxServerException._415_UNSUPPORTED_MEDIA:
                    EPLog.e(TAG, "415_UNSUPPORTED_MEDIA");
                    break;
                case DropboxServerException._507_INSUFFICIENT_STORAGE:
                    EPLog.e(TAG, "507_INSUFFICIENT_STORAGE");
                    break;
                default:
                    EPLog.e(TAG, "" + ((DropboxServerException) e).error);
                    break;
            }
        }else if (e instanceof DropboxIOException){
            EPLog.e(TAG, "DropboxIOException");
        } else if (e instanceof DropboxParseException){
            EPLog.e(TAG, "DropboxParseException");
        } else {
            EPLog.e(TAG, "other error");
        }

        // Every failure other than a partial-file exception reaches this logout before ERROR is
        // returned.
        epson.server.service.DropboxClient.logoutDropbox(mContext);
        return processError;
    }

    UploadHandler getUploadHandler() {
        return new UploadHandler();
    }

    DownloadHandler getDownloadHandler() {
        return new DownloadHandler();
    }

    /**
     * Created once per uploader; cancel may be called from another thread while upload runs.
     */
    class UploadHandler {
        private boolean canceled = false;

        private DropboxAPI.UploadRequest mRequest = null;

        /**
         * The target path joins the folder entry's path, a slash and the name: for example, folder
         * /Photos and name a.jpg give /Photos/a.jpg. The folderItem must carry its Dropbox entry
         * in userInfo.
         */
        StorageServiceClient.ProcessError upload(StorageItem folderItem, String localPath, String uploadFilename) throws Exception {
            DropboxAPI.Entry entry = storageItemToEntry(folderItem);
            String uriPath = entry.path + URI_FILE_DEMI + uploadFilename;

            FileInputStream mInput = null;
            try {
                File file = new File(localPath);
                mInput = new FileInputStream(file);
                // The request is kept in mRequest so that cancel, called from another thread, can
                // abort the transfer in progress.
                mRequest = getDropboxService().putFileRequest(uriPath, mInput, file.length(), null, null);
                if(mRequest != null){
                    EPLog.d(TAG, "Upload Start");
                    mRequest.upload();
                    EPLog.d(TAG, "Upload End");
                }
            } catch (Exception e) {
                throw e;
            }
            finally {
                // Errors during cleanup are swallowed, so they cannot replace an exception already
                // being thrown or the result being returned.
                try {
                    if(mInput != null){
                        mInput.close();
                    }
                    if(mRequest != null){
                        mRequest.abort();
                    }
                } catch (Exception e) {
                }
            }
            // CANCELED is reported whenever cancel ran before this point, even if upload() itself
            // completed.
            return canceled ? StorageServiceClient.ProcessError.CANCELED : StorageServiceClient.ProcessError.NONE;
        }
        void cancel() {
            canceled = true;
            EPLog.d(TAG, "Upload Canceled！！"); 
            if(mRequest != null){
                mRequest.abort();
                EPLog.d(TAG, "mRequest abort"); 
            }
        }
    }
    class DownloadHandler {
        private boolean canceled = false;
        /**
         * Copies the remote file into saveFilePath chunk by chunk. Each read returns at most 4096
         * bytes, so a 10000-byte file needs at least three reads.
         */
        StorageServiceClient.ProcessError download(String strPath, String saveFilePath) throws Exception {
            DropboxAPI.DropboxInputStream mInput = null;
            FileOutputStream mOutput = null;
            try {
                mInput = getDropboxService().getFileStream(strPath, null);
                // ファイル保存先をストレージにオープン
                mOutput = new FileOutputStream(saveFilePath);

                int len;
                byte[] buf = new byte[BUFSIZE];
                // The loop ends when read returns -1 at the end of the stream.
                while((len = mInput.read(buf)) > 0) {
                    mOutput.write(buf, 0, len);
                    // キャンセル処理
                    if (canceled) {
                        // Cancel is checked only after a chunk is written, so the local file keeps
                        // the bytes copied so far; the finally block still closes both streams.
                        EPLog.d(TAG, "Download Canceled"); 
                        return StorageServiceClient.ProcessError.CANCELED;
                    }
                }
            } catch (Exception e) {
                throw e;
            }
            finally {
                try {
                    if (mOutput != null) {
                        mOutput.close();
                    }
                    if (mInput != null) {
                        mInput.close();
                    }
                } catch (Exception e) {

                }
            }
            return canceled ? StorageServiceClient.ProcessError.CANCELED : StorageServiceClient.ProcessError.NONE;
        }
        /**
         * Only sets the flag; the download stops after its next write, not during a read that is
         * blocked waiting for data.
         */
        void cancel() {
            canceled = true;
        }
    }
}
