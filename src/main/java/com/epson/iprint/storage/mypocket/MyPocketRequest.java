/*
 * Turns the asynchronous storage SDK into blocking calls meant for background threads. Each
 * operation creates a Storage object and attaches a CommonRequestCallback. It then makes sure an
 * authorization is cached, logging in with the stored credentials if needed. Finally it starts the
 * request and waits until a success, failure or cancel handler releases the callback. Item paths
 * encode a folder or file id and a page number, and getIds splits them back apart. Subclasses
 * supply the page size, the root items and thumbnails. Upload and download handlers record their
 * live request in one shared field so that cancel can reach it.
 */
package com.epson.iprint.storage.mypocket;

import android.content.Context;
import android.graphics.Bitmap;

import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageSecureStore;
import com.epson.iprint.storage.StorageServiceClient;
import com.garrebex.mypocketsdk.ApiClientException;
import com.garrebex.mypocketsdk.Authorization;
import com.garrebex.mypocketsdk.FileAttribute;
import com.garrebex.mypocketsdk.SearchOption;
import com.garrebex.mypocketsdk.SearchQuery;
import com.garrebex.mypocketsdk.Storage;
import com.garrebex.mypocketsdk.common.Request;
import com.garrebex.mypocketsdk.common.RequestCallback;
import com.garrebex.mypocketsdk.common.Response;

import epson.print.Util.EPLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class MyPocketRequest {
    private static final String TAG = "MyPocketRequest";
    /**
     * Set by upload and download right after their request starts, and shared by every handler of
     * this instance. It stays null until the first request, so a cancel before that does nothing.
     */
    private Request requestToBeCancelled = null;

    protected static final String FOLDERNAME_PHOTO = "フォト";
    protected static final String FOLDERNAME_FILE = "ファイル";
    /**
     * Failure code that onFailure compares against. A match clears the cached authorization and
     * turns the result into RETRY.
     */
    protected static final String ERROR_AUTH = "MPRS1274E";

    protected static final String FOLDER_PHOTO = "photo";
    protected static final String FOLDER_FILE = "file";
    protected static final String FOLDER_ROOT = "root";

    /**
     * Directory paths carry a page number that starts at 1, for example "fileId=abc/page=2". File
     * paths carry only the id, for example "fileId=xyz".
     */
    protected static final String PATH_FOLDER = "fileId=%s/page=%d";
    protected static final String PATH_FILE = "fileId=%s";
    protected static final String PATH_FILEID = "fileId";
    protected static final String PATH_PAGE = "page";

    /**
     * Passed as the mode argument of Storage.getFile. Downloads always use MODE_ORG.
     */
    protected static final int MODE_ATTR = 0; // 属性のみ取得
    protected static final int MODE_THUM_S150 = 1; // サムネイル取得
    protected static final int MODE_THUM_L800 = 2; // サムネイル取得
    protected static final int MODE_ORG = 3; // オリジナルデータ
    protected static final int MODE_THUM_L250 = 4; // サムネイル取得
    protected static final int MODE_THUM_L2048 = 5; // サムネイル取得

    private static final String RESPONSE_TITLE = "title";
    private static final String RESPONSE_FOLDERKIND = "folderKind";
    private static final String RESPONSE_FOLDERID = "folderId";
    private static final String RESPONSE_FILECOUNT = "fileCount";
    private static final String RESPONSE_FILES = "files";
    private static final String RESPONSE_FILENAME = "fileName";
    private static final String RESPONSE_FILEID = "fileId";
    private static final String REQUEST_FILENAME = "Slug";
    private static final String REQUEST_SEARCH_FOLDERID = "searchFolderId";

    //Common class of callback
    class CommonRequestCallback extends RequestCallback {
        /**
         * Written on the SDK callback thread and read by the waiting thread after waitResponse
         * returns. error starts as ERROR, so it stays ERROR unless a success handler sets NONE.
         */
        public volatile Response response = null;
        public volatile StorageServiceClient.ProcessError error = StorageServiceClient.ProcessError.ERROR;
        /**
         * Set on the first authentication failure. A second one on the same callback then stays
         * ERROR, which limits the retry loop in getItemList to one extra attempt.
         */
        public boolean retry = false;
        private Object lockObj = new Object();

        /**
         * Lets waitResponse return even when the release happened before waiting began. It is
         * cleared after waking so that the same callback can be waited on again on the next retry
         * pass.
         */
        volatile boolean released = false;

        /**
         * Subclasses override this method to parse the response and then call super. The waiting
         * thread is therefore released only after parsing is done.
         */
        public void onSuccess(Response response) {
            EPLog.i(TAG, "onSuccess " + response.getResponseCode());
            super.onSuccess(response);
            this.error = StorageServiceClient.ProcessError.NONE;
            this.response = response;
            releaseLock();
        }

        public void onFailure(Response response) {
            EPLog.e(TAG, "onFailure " + response.getResponseCode() + response.getBody());
            super.onFailure(response);
            this.error = StorageServiceClient.ProcessError.ERROR;
            this.response = response;
            // Only the first failure can become RETRY, and only when errors.code in the JSON body
            // equals ERROR_AUTH. Any other code, a missing field or an unparsable body leaves the
            // result as ERROR.
            if (response != null && retry == false) {
                try {
                    String errcode = response.getJsonBody().getJSONObject("errors").getString("code");
                    if (ERROR_AUTH.equals(errcode)) {
                        Authorization.clearCache();
                        this.error = StorageServiceClient.ProcessError.RETRY;
                        this.retry = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            releaseLock();
        }

        public void onCancelled() {
            EPLog.i(TAG, "onCancelled");
            super.onCancelled();
            this.error = StorageServiceClient.ProcessError.CANCELED;
            releaseLock();
        }

        public void onProgress(long transferred, long total) {
            super.onProgress(transferred, total);
            EPLog.i(TAG, "onProgress " + transferred + "/" + total);
        }

        public void onUploadProgress(long transferred, long total) {
            super.onUploadProgress(transferred, total);
            EPLog.i(TAG, "onUploadProgress " + transferred + "/" + total);
        }

        /**
         * The loop covers spurious wakeups. The flag is reset while the lock is still held, ready
         * for the next release.
         */
        public void waitResponse() throws InterruptedException {
            EPLog.d(TAG, "Enter waitResponse()");
            synchronized (lockObj) {
                while (!released) {
                    lockObj.wait();
                }
                released = false;
            }
            EPLog.d(TAG, "Leave waitResponse()");
        }

        void releaseLock() {
            synchronized (lockObj) {
                released = true;
                lockObj.notifyAll();
            }
        }
    }

    //logIn common
    Response logIn(Context context, String username, String password) {
        EPLog.v(TAG, "Enter logIn ");
        // Blocks until the authorization callback fires. The returned response is null if
        // authorize throws or the wait is interrupted.
        Authorization auth = new Authorization();
        auth.setup(context);

        CommonRequestCallback requestCallback = new CommonRequestCallback();

        auth.setCallback(requestCallback);
        try {
            auth.authorize(username, password);
            requestCallback.waitResponse();
        } catch (ApiClientException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return requestCallback.response;
    }

    //Upload class
    class UploadHandler {
        /**
         * Makes cancel take effect at most once per handler.
         */
        boolean canceled = false;

        /**
         * The target folder id comes from item.path and the upload name is sent as the Slug
         * attribute. The callback's result is returned as it stands, including RETRY, which is not
         * repeated here. An SDK exception or an interrupt gives ERROR.
         */
        StorageServiceClient.ProcessError upload(final Context context, StorageItem item, final String srcPath, final String fileName) {
            EPLog.v(TAG, "Enter upload " + item.path);
            StorageServiceClient.ProcessError error = StorageServiceClient.ProcessError.NONE;

            File file = new File(srcPath);
            Storage storage = new Storage();
            final CommonRequestCallback requestCallback = new CommonRequestCallback();

            storage.setCallback(requestCallback);
            FileAttribute attr = new FileAttribute();
            attr.put(REQUEST_FILENAME, fileName);

            try {
                setAccessToken(context);
                // The request is stored before the wait so that cancel, called from another
                // thread, can reach it while this thread blocks.
                requestToBeCancelled = storage.uploadFile(getIds(item.path).get(PATH_FILEID), attr, srcPath);
                requestCallback.waitResponse();
                error = requestCallback.error;
            } catch (ApiClientException e) {
                e.printStackTrace();
                error = StorageServiceClient.ProcessError.ERROR;
            } catch (InterruptedException e) {
                e.printStackTrace();
                error = StorageServiceClient.ProcessError.ERROR;
            }

            EPLog.v(TAG, "Leave upload " + item.path);
            return error;
        }

        /**
         * Does nothing until a request has been stored. In that case canceled stays false, so a
         * later cancel can still act.
         */
        void cancel() {
            if (!canceled) {
                if (requestToBeCancelled != null) {
                    requestToBeCancelled.cancel();
                    canceled = true;
                }
            }
        }
    }

    //Download class
    class DownloadHandler {
        boolean canceled;

        StorageServiceClient.ProcessError download(final Context context, String path, int mode, final String destPath) {
            EPLog.v(TAG, "Enter download " + path + " mode " + mode);
            StorageServiceClient.ProcessError error = StorageServiceClient.ProcessError.NONE;

            final File file = new File(destPath);

            Storage storage = new Storage();
            // On success this callback writes the binary body to destPath, overwriting any
            // existing file.
            final CommonRequestCallback requestCallback = new CommonRequestCallback() {
                public void onSuccess(Response response) {
                    byte[] data = response.getBinarydata();
                    // Overwrites destPath with the payload. The waiting thread is released last,
                    // only after the file is closed.
                    try (FileOutputStream bos = new FileOutputStream(file, false)) {
                        bos.write(data, 0, data.length);
                        this.error = StorageServiceClient.ProcessError.NONE;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        this.error = StorageServiceClient.ProcessError.ERROR;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.error = StorageServiceClient.ProcessError.ERROR;
                    }
                    // On a write failure this branch cannot call super.onSuccess, because that
                    // would reset error to NONE. It stores the response and releases the waiting
                    // thread directly, keeping ERROR.
                    if (this.error == StorageServiceClient.ProcessError.NONE) {
                        super.onSuccess(response);
                    } else {
                        this.response = response;
                        releaseLock();
                    }
                }
            };

            storage.setCallback(requestCallback);

            try {
                setAccessToken(context);
                requestToBeCancelled = storage.getFile(getIds(path).get(PATH_FILEID), mode, true, false);
                requestCallback.waitResponse();
                error = requestCallback.error;
            } catch (ApiClientException e) {
                e.printStackTrace();
                error = StorageServiceClient.ProcessError.ERROR;
            } catch (InterruptedException e) {
                e.printStackTrace();
                error = StorageServiceClient.ProcessError.ERROR;
            }


            EPLog.v(TAG, "Leave download " + path);
            return error;
        }

        void cancel() {
            if (!canceled) {
                if (requestToBeCancelled != null) {
                    requestToBeCancelled.cancel();
                    canceled = true;
                }
            }
        }
    }

    UploadHandler getUploadHandler() {
        return new UploadHandler();
    }

    DownloadHandler getDownloadHandler() {
        return new DownloadHandler();
    }

    /**
     * Used both as the page size sent to the search and as the multiplier for the load-more check.
     */
    abstract int getItemNumPerPage();

    abstract StorageItem getFeedItem();

    /**
     * Callers treat a null result as failure. Its path supplies the real folder id used for
     * searches and folder creation.
     */
    abstract StorageItem getFeedItemReal(Context context);

    abstract Bitmap getThumbnail(Context context, StorageItem item);

    abstract void cleanUpResources();

    //Enumerate (file,folder search)
    List<StorageItem> getItemList(final Context context, final StorageItem item) {
        EPLog.v(TAG, "Enter getItemList " + item.name);
        // Filled by the callback on the SDK thread and returned after the wait. On error,
        // exception or interrupt the method returns null instead.
        ArrayList<StorageItem> ret = new ArrayList<StorageItem>();

        Storage storage = new Storage();
        final List<StorageItem> list = ret;
        final CommonRequestCallback requestCallback = new CommonRequestCallback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    JSONArray array = null;
                    // fileCount decides the shape of the response: 1 means files is a single
                    // object, more than 1 means it is an array, and 0 adds no entries.
                    int resultType = response.getJsonBody().getInt(RESPONSE_FILECOUNT);
                    if (resultType == 1) {
                        array = new JSONArray();
                        JSONObject file = response.getJsonBody().getJSONObject(RESPONSE_FILES);
                        array.put(file);
                    } else if (resultType > 1) {
                        array = response.getJsonBody().getJSONArray(RESPONSE_FILES);
                    }
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject file = array.getJSONObject(i);
                            StorageItem subitem = new StorageItem();
                            subitem.name = file.getString(RESPONSE_FILENAME);
                            // Entries default to DIRECTORY and become FILE only when folderKind is
                            // "0". If the field is missing, the entry stays a directory.
                            subitem.type = StorageItem.ItemType.DIRECTORY;
                            try {
                                String folderKind = file.getString(RESPONSE_FOLDERKIND);
                                if ("0".equals(folderKind)) {
                                    subitem.type = StorageItem.ItemType.FILE;
                                }
                            } catch (JSONException e) {
                            }

                            if (StorageItem.ItemType.DIRECTORY.equals(subitem.type)) {
                                // A new directory path points at page 1, so opening the directory
                                // starts at its first page.
                                subitem.path = String.format(PATH_FOLDER, file.getString(PATH_FILEID), 1);
                            } else {
                                subitem.path = String.format(PATH_FILE, file.getString(PATH_FILEID));
                            }
                            list.add(subitem);
                        }
                    }

                    {
                        // Add next page entry
                        String fileId = getIds(item.path).get(PATH_FILEID);
                        // Example: page 2 with 30 items per page gives 60 loaded. If fileCount is
                        // 75, 60 < 75, so a LOADMORE entry for page 3 is appended.
                        int page = Integer.parseInt(getIds(item.path).get(PATH_PAGE), 10);
                        int filecount = Integer.parseInt(response.getJsonBody().getString(RESPONSE_FILECOUNT), 10);
                        int loadedPhotos = page * getItemNumPerPage();
                        if (loadedPhotos < filecount) {
                            String path = String.format(PATH_FOLDER, fileId, page + 1);
                            list.add(new StorageItem(null, path, StorageItem.ItemType.LOADMORE));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Called even after a JSON error, so the waiting thread receives whatever entries
                // were parsed before the error, with error set to NONE.
                super.onSuccess(response);
            }
        };

        storage.setCallback(requestCallback);
        SearchQuery searchQuery = new SearchQuery();
        // The root id searches with an empty folder id. The photo and file ids are replaced by the
        // real folder id from getFeedItemReal, and a null result there returns null. Any other id
        // is searched as given.
        if (FOLDER_ROOT.equals(getIds(item.path).get(PATH_FILEID))) {
            searchQuery.put(REQUEST_SEARCH_FOLDERID, "");
        } else if (FOLDER_FILE.equals(getIds(item.path).get(PATH_FILEID))
                || FOLDER_PHOTO.equals(getIds(item.path).get(PATH_FILEID))) {
            StorageItem realItem = getFeedItemReal(context);
            if (realItem == null) {
                return null;
            }
            searchQuery.put(REQUEST_SEARCH_FOLDERID, getIds(realItem.path).get(PATH_FILEID));

        } else {
            searchQuery.put(REQUEST_SEARCH_FOLDERID, getIds(item.path).get(PATH_FILEID));
        }
        SearchOption searchOption = new SearchOption();
        try {
            // Repeats only on RETRY, which the retry flag allows once, so there are at most two
            // searches. CANCELED ends the loop and returns the list as it stands.
            do {
                setAccessToken(context);
                storage.searchFileFeed(searchQuery,
                        Integer.parseInt(getIds(item.path).get(PATH_PAGE), 10), getItemNumPerPage(),
                        searchOption, null,
                        true);
                requestCallback.waitResponse();
                if (requestCallback.error == StorageServiceClient.ProcessError.ERROR) {
                    ret = null;
                    break; //do {
                }
            } while (requestCallback.error == StorageServiceClient.ProcessError.RETRY);
        } catch (ApiClientException e) {
            e.printStackTrace();
            ret = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    //Upload folder(iPrint folder)
    StorageItem getUploadFolder(final Context context) {
        // Searches only the page named in the real root item's path for the fixed upload-folder
        // name. Returns null if the root cannot be resolved.
        StorageItem feedItem = getFeedItemReal(context);
        if (feedItem == null) {
            return null;
        }
        return getUploadFolder(context, feedItem);
    }

    //Create upload folder
    StorageItem newUploadFolder(final Context context) {
        StorageItem ret = new StorageItem();

        Storage storage = new Storage();
        final StorageItem item = ret;

        // The new folder is created under the real root, using the same fixed name that
        // getUploadFolder searches for.
        StorageItem subItem = getFeedItemReal(context);
        if (subItem == null) {
            return null;
        }
        CommonRequestCallback requestCallback = new CommonRequestCallback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    item.name = response.getJsonBody().getString(RESPONSE_TITLE);
                    item.type = StorageItem.ItemType.DIRECTORY;
                    // The folder path uses the returned folder id and page 1, the same form that
                    // getItemList builds for directories.
                    item.path = String.format(PATH_FOLDER, response.getJsonBody().getString(RESPONSE_FOLDERID), 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                super.onSuccess(response);
            }

        };
        storage.setCallback(requestCallback);

        try {
            setAccessToken(context);
            storage.createFolder(getIds(subItem.path).get(PATH_FILEID), "Epson iPrint", "");
            requestCallback.waitResponse();
            if (requestCallback.error == StorageServiceClient.ProcessError.ERROR) {
                ret = null;
            }
        } catch (ApiClientException e) {
            e.printStackTrace();
            ret = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * Returns the first entry whose name equals the fixed folder name. It returns null when there
     * is no match or when getItemList fails.
     */
    StorageItem getUploadFolder(final Context context, StorageItem item) {
        StorageItem ret = null;

        List<StorageItem> list = getItemList(context, item);
        if (list != null) {
            for (StorageItem subItem : list) {
                if ("Epson iPrint".equals(subItem.name)) {
                    ret = subItem;
                    break;
                }
            }
        }
        return ret;
    }

    //Division of parameter
    HashMap<String, String> getIds(String path) {
        // Example: "fileId=abc/page=2" gives {fileId=abc, page=2}. Segments that do not have
        // exactly one "=" are skipped, and a null path gives an empty map.
        HashMap<String, String> params = new HashMap<String, String>();

        if (path != null) {
            for (String param : path.split("/")) {
                String[] entry = param.split("=");
                if (entry != null && entry.length == 2) {
                    params.put(entry[0], entry[1]);
                }
            }
        }
        return params;
    }

    //Access token setting
    synchronized void setAccessToken(final Context context) {
        //After log out ,you need to re-log in : get to configuration
        if (Authorization.getCache() == null) {
            // Logs in only when the SDK holds no cached authorization, for example after an
            // ERROR_AUTH failure has cleared it. The method is synchronized on this request
            // object, so its tasks do not log in at the same time.
            StorageSecureStore secureStore = StorageSecureStore.getSharedSecureStore();
            String username = secureStore.fetch(MyPocketClient.ENCRYPT_USERNAME);
            String password = secureStore.fetch(MyPocketClient.ENCRYPT_PASSWORD);
            this.logIn(context, username, password);
        }
    }
}
