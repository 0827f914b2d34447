/*
 * Wraps Drive API calls for the storage client: getting the service (with one relogin attempt when
 * none exists), listing a folder's untrashed children, finding or creating the upload folder in
 * the Drive root, uploading a local file, and streaming a download to disk. Each StorageItem built
 * here keeps its Drive File in userInfo, and later calls cast it back to read ids, mime types and
 * links. The received401 flag is shared by all calls on one instance. handleException sets it when
 * a relogin succeeds and returns RETRY, and a successful list, upload or download clears it, so a
 * caller's retry loop gets one relogin before an error.
 */
package com.epson.iprint.storage.googledrive;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageServiceClient.ProcessError;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;

import epson.common.Utils;
import epson.print.Util.EPLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleDriveRequest {

    private static final String TAG = "GoogleDriveRequest";

    public static final String UPLOAD_DESCLIPTION = "Epson iPrint";

    /**
     * The empty path marks the top-level feed item; getItemList compares against it to substitute
     * the Drive root.
     */
    static final String URI_FILE_FEED = "";
    /**
     * Separator placed between a parent's path and a child's title.
     */
    static final String URI_FILE_DEMI = "/";

    /**
     * Message of the IOException thrown when a download is cancelled; handleException matches it
     * to report CANCELED.
     */
    static final String REQUEST_CANCELED = "Request Canceled!";

    static final int BUFSIZE = 4096;

    private Drive driveService = null;
    private Context context = null;

    public GoogleDriveRequest(Context context) {
        this.context = context;
    }

    /**
     * Fetches the shared service on every call and stores it in driveService, which getItemList
     * then uses directly. If there is no service, a relogin is tried, and if that fails a bare
     * IOException is thrown.
     */
    public Drive getDriveService() throws IOException {
        driveService = epson.server.service.GoogleDriveClient.getService();

        if (driveService == null) {
            if (epson.server.service.GoogleDriveClient.reloginGoogleDrive(context)) {
                driveService =  epson.server.service.GoogleDriveClient.getService();
            } else {
                throw new IOException();
            }
        }
        return driveService;
    }

    JsonFactory jsonFactory = new GsonFactory();

    JsonFactory getJsonFactory() {
        return jsonFactory;
    }

    //すべての大元のStorageItem
    StorageItem getFeedItem() {
        StorageItem item = new StorageItem();
        item.path = URI_FILE_FEED;
        item.type = StorageItem.ItemType.DIRECTORY;
        return item;
    }

    public final static String FOLDER_ROOT = "root";
    public final static String MIMETYPE_FOLDER = "application/vnd.google-apps.folder";
    public final static String QUERY_PARENT = " in parents and trashed = false";
    public final static String QUERY_TITLE = " title = ";
    public final static String QUERY_MIMETYPE = " mimeType = ";
    /**
     * Matches untrashed folders whose parent is the Drive root, whose title equals
     * UPLOAD_DESCLIPTION and whose mime type is the folder type.
     */
    public final static String QUERY_IPRINTFOLDER = "'" + FOLDER_ROOT +"'" + QUERY_PARENT + " and " +
            QUERY_TITLE + "'" + UPLOAD_DESCLIPTION + "'" + " and " +
            QUERY_MIMETYPE + "'" + MIMETYPE_FOLDER + "'";

    List<StorageItem> getItemList(StorageItem parentItem) throws IOException {

        if (parentItem.type != StorageItem.ItemType.DIRECTORY) {
            throw new IllegalArgumentException("Invalid ItemType");
        }

        List<File> items = new ArrayList<File>();

        // Fetching root here goes through getDriveService, which sets driveService for the list
        // call below.
        if (URI_FILE_FEED.equals(parentItem.path)) {
            //※このメソッドだけは別。「root」しか使えないから
            parentItem.userInfo = getDriveService().files().get(FOLDER_ROOT).execute();
        }
        // Example: a folder with id abc gives the query 'abc' in parents and trashed = false.
        String query = "'" + ((File)parentItem.userInfo).getId() + "'" + QUERY_PARENT;
        items.addAll(driveService.files().list().setQ(query).execute().getItems());

        List<StorageItem> storageItems = new ArrayList<StorageItem>();
        if (items.size() > 0) {
            for (File file : items) {
                StorageItem.ItemType itemType =
                        MIMETYPE_FOLDER.equals(file.getMimeType()) ?
                                StorageItem.ItemType.DIRECTORY : StorageItem.ItemType.FILE;
                StorageItem storageItem = new StorageItem(file.getTitle(),
                        parentItem.path + URI_FILE_DEMI + file.getTitle(), itemType);
                storageItem.userInfo = file;
                storageItems.add(storageItem);
            }
        }
        // A successful listing clears the 401 flag, so a later 401 may trigger one more relogin.
        received401 = false;
        return storageItems;
    }



    String getDownloadUrl(StorageItem item, boolean pdfConvert) {
        if (item.type != StorageItem.ItemType.FILE) {
            throw new IllegalArgumentException("Invalid ItemType");
        }
        File file = (File)item.userInfo;
        // For pdfConvert the export map must hold application/pdf, which isGoogleDocsFileType has
        // already confirmed for convertible items.
        return pdfConvert ? file.getExportLinks().get("application/pdf") : file.getDownloadUrl();
    }

    StorageItem getUploadFolder() throws IOException {
        List<File> items = new ArrayList<File>();
        items.addAll(getDriveService().files().list().setQ(QUERY_IPRINTFOLDER).execute().getItems());

        // Only the first matching folder is used, even when several share the title.
        if (items.size() > 0) {
            for (File file :items) {
                StorageItem uploadFolder = new StorageItem(file.getTitle(), UPLOAD_DESCLIPTION, StorageItem.ItemType.DIRECTORY);
                uploadFolder.userInfo = file;
                return uploadFolder;
            }
        }
        return null;
    }

    StorageItem newUploadFolder() throws IOException {
        File file = new File();
        file.setTitle(UPLOAD_DESCLIPTION);
        file.setDescription(UPLOAD_DESCLIPTION);
        file.setMimeType(MIMETYPE_FOLDER);
        file.setParents(Arrays.asList(new ParentReference().setId(FOLDER_ROOT)));

        file = getDriveService().files().insert(file).execute();

        StorageItem uploadFolder = new StorageItem(file.getTitle(), UPLOAD_DESCLIPTION, StorageItem.ItemType.DIRECTORY);
        uploadFolder.userInfo = file;
        return uploadFolder;
    }

    public ProcessError handleException(IOException e) {

        String msg = e.getMessage();
        // The cause's message is used only for logging; the cancel check below reads e's own
        // message.
        if (msg == null && e.getCause() != null) {
            msg = e.getCause().getMessage();
        }
        if (msg != null) {
            EPLog.e(TAG, msg);
        }

        if (REQUEST_CANCELED.equals(e.getMessage())) {
            return ProcessError.CANCELED;
        }

        // A relogin-worthy error gets RETRY only once. received401 blocks a second RETRY until a
        // successful call clears it. A failed relogin or a repeated 401 yields ERROR.
        if (epson.server.service.GoogleDriveClient.isNeedRelogin(e)) {
            if (!received401) {
                EPLog.w(TAG, "handleException catch 401");
                if (epson.server.service.GoogleDriveClient.reloginGoogleDrive(context)) {
                    received401 = true;
                    return ProcessError.RETRY;
                }
            }
        }
        return ProcessError.ERROR;
    }

    boolean received401 = false;


    class UploadHandler {
        boolean canceled;

        ProcessError upload(StorageItem uploadTo, String filepath, String filename) throws IOException {


            ProcessError err = ProcessError.NONE;
            File folder = (File)uploadTo.userInfo;

            // The mime type comes from the local path's extension, not from filename. A path with
            // no extension throws, and the upload task hands that to handleException.
            String extention = Utils.getExtention(filepath);
            if (extention == null || extention.length() == 0) {
                throw new IOException("filename is invalid");
            }
            String contentType = Utils.getExtType(extention);

            File file = new File();
            file.setTitle(filename);
            file.setDescription(UPLOAD_DESCLIPTION);
            file.setMimeType(contentType);
            // Without a usable folder id, no parents are set on the new file.
            if (folder != null && folder.getId() != null && folder.getId().length() > 0) {
                file.setParents(Arrays.asList(new ParentReference().setId(folder.getId())));
            }

            java.io.File fileContent = new java.io.File(filepath);
            FileContent mediaContent = new FileContent(contentType, fileContent);

            getDriveService().files().insert(file, mediaContent).execute();
            received401 = false;

            return err;
        }

        void cancel() {
            canceled = true;
        }
    };

    UploadHandler getUploadHandler() {
        return new UploadHandler();
    }

    class DownloadHandler {

        boolean canceled;

        ProcessError download(String uri, String filepath) throws IOException {

            ProcessError err = ProcessError.NONE;

            HttpResponse response = null;
            BufferedInputStream bInp = null;
            BufferedOutputStream bOut = null;
            try {

                java.io.File file = new java.io.File(filepath);

                // Fetches the bytes at uri (an export link or download URL) and overwrites the
                // file at filepath.
                response = getDriveService().getRequestFactory()
                        .buildGetRequest(new GenericUrl(uri))
                        .execute();
                bInp = new BufferedInputStream(response.getContent(), BUFSIZE);

                bOut = new BufferedOutputStream(new FileOutputStream(file, /*append*/false), BUFSIZE);
                byte[] bytes = new byte[BUFSIZE];
                int len;
                while (true) {
                    // read gives -1 at the end of the stream; a result of 0 also ends the loop.
                    if ((len = bInp.read(bytes)) <= 0) {
                        break;
                    }
                    bOut.write(bytes, 0, len);
                    // Cancellation is checked after each write, so at most one more block of
                    // BUFSIZE bytes reaches the file after cancel.
                    if (canceled) {
                        throw new IOException(REQUEST_CANCELED);
                    }
                }
                // On success the streams and response are closed and set to null, so finally skips
                // them. On error, finally closes whatever is still open and ignores any close
                // failures.
                bOut.flush();
                bOut.close();
                bOut = null;
                bInp.close();
                bInp = null;

                response.disconnect();
                response = null;

                // A completed download clears the 401 flag for later calls on this request.
                received401 = false;

            } catch (IOException e) {
                throw e;

            } finally {
                if (bInp != null) {
                    try {
                        bInp.close();
                    } catch (Exception e) {
                    }
                }
                if (bOut != null) {
                    try {
                        bOut.close();
                    } catch (Exception e) {
                    }
                }
                if (response != null) {
                    try {
                        response.disconnect();
                    } catch (Exception e) {
                    }
                }

            }
            return err;
        }

        void cancel() {
            canceled = true;
        }
    }

    DownloadHandler getDownloadHandler() {
        return new DownloadHandler();
    }

    void cleanUpResources() {
    }

    /**
     * Always returns null, so callers never receive a thumbnail from this class.
     */
    Bitmap getThumbnail(StorageItem item) {
        return null;
    }


}
