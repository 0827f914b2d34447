/*
 * Connects the app's storage-service interface to one storage account, picking a photo or file
 * request object from the service id given to the constructor. Sign-in state is the pair of values
 * in the shared secure store under ENCRYPT_USERNAME and ENCRYPT_PASSWORD.
 * MyPocketRequest.setAccessToken reads the same pair to log in again. Upload, download,
 * enumeration and thumbnail work each run on a background task. Each task calls a blocking
 * MyPocketRequest method and then reports through the completion callback passed to start or
 * enumerate. Each Uploader, Downloader or Enumerator holds its own request object, so cancel and
 * cleanUpResources act only on that object's calls.
 */
package com.epson.iprint.storage.mypocket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageSecureStore;
import com.epson.iprint.storage.StorageServiceClient;

import epson.print.R;
import epson.print.Util.AsyncTaskExecutor;
import epson.print.Util.EPLog;

import java.util.ArrayList;
import java.util.List;

public class MyPocketClient extends StorageServiceClient {

    /**
     * Secure-store keys for the saved credentials. They are shared with
     * MyPocketRequest.setAccessToken, and both must be stored for isSignedIn to return true.
     */
    public static final String ENCRYPT_USERNAME = "MyPocketClient.Username";
    public static final String ENCRYPT_PASSWORD = "MyPocketClient.Password";

    /**
     * Builds the request subclass that matches mServiceId: the photo id gives MyPocketRequestPhoto
     * and the file id gives MyPocketRequestFile. Any other id is logged and null is returned.
     * Downloads and enumeration use this method.
     */
    MyPocketRequest getRequest() {
        MyPocketRequest Request = null;

        if (mServiceId.equals(STORAGE_MYPOCKET_PHOTO)) {
            Request = new MyPocketRequestPhoto();

            EPLog.d("", mServiceId);
        } else if (mServiceId.equals(STORAGE_MYPOCKET_FILE)) {
            Request = new MyPocketRequestFile();

            EPLog.d("", mServiceId);
        } else {
            EPLog.d("error", mServiceId);
        }

        return Request;
    }

    /**
     * Uploads choose the request by file type, not by service id. PDF goes to the file request and
     * every other type goes to the photo request.
     */
    MyPocketRequest getRequest(UploadFileType fileType) {
        if (fileType == UploadFileType.PDF) {
            return new MyPocketRequestFile();
        } else {
            return new MyPocketRequestPhoto();
        }
    }

    /**
     * Set once by the constructor. It decides both the request subclass and the title returned by
     * getStorageServiceName.
     */
    String mServiceId;


    public MyPocketClient(String serviceId) {
        mServiceId = serviceId;
    }

    @Override
    public boolean isSignedIn(Context context) {
        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();

        String username = secureStore.fetch(ENCRYPT_USERNAME);
        if (username != null) {
            username = secureStore.fetch(ENCRYPT_PASSWORD);
        }
        return username != null;
    }

    @Override
    public boolean isSupportedUploadType(UploadFileType type) {
        return true;
    }

    @Override
    public boolean revokeSignedInData(Activity context) {
        StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();

        secureStore.revoke(ENCRYPT_USERNAME);
        secureStore.revoke(ENCRYPT_PASSWORD);

        Activity activity = context;
        activity.setTitle(getStorageServiceName(context));
        return true;
    }

    @Override
    public String getStorageServiceName(Context context) {
        String title = context.getString(R.string.mypocket_name);
        if (mServiceId.equals(STORAGE_MYPOCKET_FILE)) {
            title = context.getString(R.string.mypocket_file);
        } else if (mServiceId.equals(STORAGE_MYPOCKET_PHOTO)) {
            title = context.getString(R.string.mypocket_photo);
        }
        return title;
    }

    @Override
    public boolean isValidUploadName(String uploadFileName) {
        boolean ret = false;

        if (uploadFileName.startsWith(".")) {
            return ret;
        }

        try {
            byte[] bytes = uploadFileName.getBytes("UTF-8");
            if (bytes.length > 256) {
                return ret;
            }
        } catch (Exception e) {
            return ret;
        }

        // A name is rejected if any one of its characters appears anywhere in this string.
        String invalidCharList = "\\/:,;*?<>|#、\"";
        for (char invalidChar : uploadFileName.toCharArray()) { // 1文字ずつチェックします。
            if (invalidCharList.indexOf(invalidChar) > -1) { // invalidCharが含まれていればバツ
                return ret;
            }
        }

        return super.isValidUploadName(uploadFileName);
    }

    @Override
    public Uploader getUploader(final Context context,
                                UploadFileType fileType, final String srcPath, final String fileName) {

        // The request and its handler are created when the Uploader is created, so cancel can
        // reach a call that is already running. The completion callback is invoked on the worker
        // thread, not the UI thread.
        return new Uploader() {
            MyPocketRequest request = getRequest(fileType);
            final MyPocketRequest.UploadHandler uploader = request.getUploadHandler();
            UploadCompletion uploaded;

            @Override
            public boolean isCancelable() {
                return true;
            }

            @Override
            public void start(UploadCompletion uploaded) {
                this.uploaded = uploaded;
                UploadTask task = new UploadTask();
                task.executeOnExecutor();
            }

            @Override
            public void cancel() {
                uploader.cancel();
            }

            class UploadTask extends AsyncTaskExecutor<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... params) {
                    // Looks for the existing upload folder first and creates it only if it is not
                    // found. If both steps return null, ERROR is reported and no upload is tried.
                    StorageItem item = request.getUploadFolder(context);
                    if (item == null) {
                        item = request.newUploadFolder(context);
                        if (item == null) {
                            uploaded.onUploadComplete(srcPath, fileName,
                                    ProcessError.ERROR);
                            return null;
                        }
                    }

                    ProcessError err = uploader.upload(context, item, srcPath, fileName);
                    uploaded.onUploadComplete(srcPath, fileName, err);
                    return null;
                }
            }

        };
    }

    @Override
    public Downloader getDownloader(final Context context, final StorageItem item, final String destPath) {
        // Always downloads the original data (MODE_ORG) and writes it to destPath. The file id is
        // taken from item.path inside the handler.
        return new Downloader() {
            MyPocketRequest request = getRequest();
            final MyPocketRequest.DownloadHandler downloader = request.getDownloadHandler();
            DownloadCompletion downloaded;

            @Override
            public boolean isCancelable() {
                return true;
            }

            @Override
            public void start(DownloadCompletion downloaded) {
                this.downloaded = downloaded;
                DownloadTask task = new DownloadTask();
                task.executeOnExecutor();
            }

            @Override
            public void cancel() {
                downloader.cancel();
            }

            class DownloadTask extends AsyncTaskExecutor<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... params) {
                    ProcessError err = downloader.download(context, item.path, MyPocketRequest.MODE_ORG, destPath);
                    // Invoked from doInBackground, so the caller receives the result on the
                    // background thread.
                    downloaded.onDownloadComplete(item, destPath, err);
                    return null;
                }
            }

        };
    }

    @Override
    public Enumerator getEnumerator(final Context context) {
        return new Enumerator() {
            MyPocketRequest request = getRequest();
            EnumerateCompletion enumerated;

            public StorageItem getRootItem() {
                // Returns the subclass's root item. Nothing in this method contacts the service.
                return request.getFeedItem();
            }

            @Override
            public void enumerate(StorageItem dir, EnumerateCompletion enumerated) {
                this.enumerated = enumerated;
                new EnumerateTask().executeOnExecutor(dir);
            }

            @Override
            public void setThumbnailInBackground(StorageItem item,
                                                 ImageView imageView) {

                // The ImageView is stored in item.userInfo so that onPostExecute can find it
                // later. The view changes only if a non-null bitmap comes back.
                item.userInfo = imageView;
                // Runs through plain AsyncTask.execute, while the enumerate, upload and download
                // tasks use AsyncTaskExecutor.
                new ThumbnailTask().execute(item);
            }

            @Override
            public void cleanUpResources() {
                request.cleanUpResources();
            }

            class ThumbnailTask extends AsyncTask<StorageItem, Void, Bitmap> {
                StorageItem item;

                @Override
                protected Bitmap doInBackground(StorageItem... params) {
                    item = params[0];
                    return request.getThumbnail(context, item);
                }

                @Override
                protected void onPostExecute(Bitmap thumbnail) {

                    ImageView imageView = (ImageView) item.userInfo;

                    if (thumbnail != null) {
                        imageView.setImageBitmap(thumbnail);
                    }
                }
            }

            class EnumerateTask extends AsyncTaskExecutor<StorageItem, Void, Void> {

                String title = null;

                @Override
                protected Void doInBackground(StorageItem... params) {
                    // A null list from getItemList is reported as ERROR along with the null list.
                    // Otherwise the list is filtered before it is delivered.
                    ProcessError err = ProcessError.NONE;
                    StorageItem dir = params[0];
                    title = null;
                    List<StorageItem> list = null;
                    list = request.getItemList(context, dir);
                    if (list != null) {
                        list = getPrintableItems(list);
                    } else {
                        err = ProcessError.ERROR;
                    }
                    enumerated.onEnumerateComplete(list, err);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (title != null) {
                        Activity activity = (Activity) context;
                        activity.setTitle(title);
                    }
                }
            }

            // Keeps directories, load-more entries and printable files. Only FILE entries that
            // fail isPrintableFileTypes are dropped.
            List<StorageItem> getPrintableItems(List<StorageItem> srcItems) {
                List<StorageItem> dstItems = new ArrayList<StorageItem>();
                for (StorageItem item : srcItems) {
                    if (item.type == StorageItem.ItemType.FILE) {
                        if (!isPrintableFileTypes(item)) {
                            continue;
                        }
                    }
                    dstItems.add(item);
                }
                return dstItems;
            }
        };
    }
}
