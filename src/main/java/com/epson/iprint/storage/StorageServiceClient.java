package com.epson.iprint.storage;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.epson.iprint.storage.box.BoxNetClient;
import com.epson.iprint.storage.dropbox.DropboxV2Client;
import com.epson.iprint.storage.evernote.EvernoteClient;
import com.epson.iprint.storage.gdrivev3.GoogleV3UploadClient;
import com.epson.iprint.storage.mypocket.MyPocketClient;
import com.epson.iprint.storage.onedrive.OneDriveClient;

import epson.common.Utils;

import java.util.List;

/**
 * One online storage service: its sign-in state, and the uploader, downloader and folder
 * enumerator that the storage screens drive. Each service's client is got by its name.
 */
public abstract class StorageServiceClient {
    public static final String STORAGE_GOOGLEDRIVE = "googledrive";
    public static final String STORAGE_DROPBOX = "dropbox";
    public static final String STORAGE_BOX = "box";
    public static final String STORAGE_EVERNOTE = "evernote";
    public static final String STORAGE_ONEDRIVE = "onedrive";
    public static final String STORAGE_MYPOCKET_FILE = "mypocket.file";
    public static final String STORAGE_MYPOCKET_PHOTO = "mypocket.photo";

    /** The folder that uploads go to on every service. */
    public static final String EPSON_IPRINT_FOLDER = "Epson iPrint";

    public enum ProcessError {NONE, ERROR, CANCELED, RETRY}

    public enum UploadFileType {PDF, JPEG}

    public interface UploadCompletion {
        void onUploadComplete(String localPath, String uploadName, ProcessError error);
    }

    public interface DownloadCompletion {
        void onDownloadComplete(StorageItem item, String localPath, ProcessError error);
    }

    public interface EnumerateCompletion {
        void onEnumerateComplete(List<StorageItem> items, ProcessError error);
    }

    public interface SigninCompletion {
        void onSigninCompletion();
    }

    /** Sends one local file; the completion tells the result, on any thread. */
    public static abstract class Uploader {
        public abstract void start(UploadCompletion completion);

        public abstract boolean isCancelable();

        public void cancel() {
        }
    }

    /** Fetches one online file to a local path; the completion tells the result, on any thread. */
    public static abstract class Downloader {
        public abstract void start(DownloadCompletion completion);

        public abstract boolean isCancelable();

        public void cancel() {
        }
    }

    /** Lists the folders and printable files of one folder of the service. */
    public static abstract class Enumerator {
        public abstract StorageItem getRootItem();

        public abstract void enumerate(StorageItem item, EnumerateCompletion completion);

        /** For services that sign in on the way: signinCompletion is told once signed in. */
        public void enumerate(StorageItem item, EnumerateCompletion completion, SigninCompletion signinCompletion) {
            enumerate(item, completion);
        }

        public void setThumbnailInBackground(StorageItem item, ImageView imageView) {
        }

        public void cleanUpResources() {
        }
    }

    /** The client of the service of this name (a STORAGE_* value), or null for an unknown name. */
    public static StorageServiceClient getClient(String storageServiceName) {
        if (STORAGE_GOOGLEDRIVE.equals(storageServiceName)) {
            return new GoogleV3UploadClient();
        }
        if (STORAGE_DROPBOX.equals(storageServiceName)) {
            return new DropboxV2Client();
        }
        if (STORAGE_BOX.equals(storageServiceName)) {
            return BoxNetClient.getInstance();
        }
        if (STORAGE_EVERNOTE.equals(storageServiceName)) {
            return new EvernoteClient();
        }
        if (STORAGE_ONEDRIVE.equals(storageServiceName)) {
            return new OneDriveClient();
        }
        if (STORAGE_MYPOCKET_FILE.equals(storageServiceName) || STORAGE_MYPOCKET_PHOTO.equals(storageServiceName)) {
            return new MyPocketClient(storageServiceName);
        }
        return null;
    }

    public abstract Uploader getUploader(Context context, UploadFileType fileType, String localPath, String uploadName);

    public abstract boolean isSupportedUploadType(UploadFileType fileType);

    public abstract Downloader getDownloader(Context context, StorageItem item, String localPath);

    public abstract Enumerator getEnumerator(Context context);

    public abstract String getStorageServiceName(Context context);

    public abstract boolean isSignedIn(Context context);

    public abstract boolean revokeSignedInData(Activity activity);

    /** Whether listing the root signs in on the way (then the progress shows once signed in). */
    protected boolean isNeedSignin() {
        return false;
    }

    /** An upload name may not be empty or only spaces; services add their own rules. */
    protected boolean isValidUploadName(String name) {
        return name != null && !name.trim().isEmpty();
    }

    protected boolean isPrintableFileTypes(StorageItem item) {
        return isPrintableFilename(item.name);
    }

    /** Where a download of this item is written: the app's download folder, under the item's name. */
    protected String getDownloadLocalPath(Context context, StorageItem item) {
        return item.getDownloadLocalPath();
    }
    /**
     * A name is printable when it is a photo, ends in ".pdf" or is a convertible type; null never
     * is.
     */
    public static boolean isPrintableFilename(String filename) {
        if (filename == null) {
            return false;
        }
        if (Utils.isPhotoFile(filename)) {
            return true;
        }
        if (StorageItem.endsWith(filename, ".pdf")) {
            return true;
        }
        if (Utils.isGConvertFile(filename)) {
            return true;
        }
        return false;
    }
}
