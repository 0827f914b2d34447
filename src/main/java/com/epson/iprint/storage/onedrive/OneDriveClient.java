/*
 * Connects the app's generic storage browser to a OneDrive account: it signs in through
 * OneDriveAuthenticator, lists folders page by page as StorageItem objects, downloads files
 * (asking the service for a PDF rendering of office documents), and uploads local files into an
 * "Epson iPrint" folder. One IOneDriveClient is obtained on the first root listing and cached in
 * oneDriveClient. Later folder listings, the downloader and the uploader all reuse that client, so
 * a root listing must come first. Listing results build up in the shared mStorageItemList field
 * across paged callbacks, while downloads and uploads run on their own threads and report through
 * completion callbacks.
 */
package com.epson.iprint.storage.onedrive;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageSecureStore;
import com.epson.iprint.storage.StorageServiceClient;
import com.epson.iprint.storage.onedrive.OneDriveAuthenticator.OnOneDriveAuthenticatorListener;
import com.epson.mobilephone.common.EpLog;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.concurrency.ChunkedUploadProvider;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.Shared;
import com.onedrive.sdk.extensions.UploadSession;
import com.onedrive.sdk.options.QueryOption;

import epson.common.Utils;
import epson.print.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OneDriveClient extends StorageServiceClient {

    /**
     * Starts with no recorded upload error, so getUploadProcessError reads NONE until an upload
     * starts.
     */
    public OneDriveClient() {
        super();
        resetUploadProcessError();
    }

    private static final String[] EXTENSIONS_ONEDRIVE_SPEC = new String[]
            {"doc", "docx", "epub", "eml", "htm", "html", "md", "msg", "odp", "ods", "odt", "pps", "ppsx", "ppt", "pptx", "rtf", "tif", "tiff", "xls", "xlsm", "xlsx"};

    /**
     * Extensions of office documents that are fetched as a PDF rendering; isConvertPdfExtension
     * matches them ignoring case.
     */
    private static final String[] EXTENSIONS_IPRINT_SPEC = new String[]
            {"doc", "docx", "rtf", "xls", "xlsm", "xlsx", "ppt", "pptx", "pps", "ppsx"};

    /**
     * MIME types with the same role, checked by isConvertPdfMimeType, so a file whose name lacks a
     * listed extension is still converted.
     */
    private static final String[] MIMETYPE_IPRINT_SPEC = new String[]
            {
// DOC     - application/msword
                    "application/msword",
// DOCX    - application/vnd.openxmlformats-officedocument.wordprocessingml.document
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
// PPT     - application/vnd.ms-powerpoint
                    "application/vnd.ms-powerpoint",
// PPS     - application/vnd.openxmlformats-officedocument.presentationml.slideshow
                    "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
// PPTX    - application/vnd.openxmlformats-officedocument.presentationml.presentation
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
// RTF     - application/rtf
                    "application/rtf",
// XLS     - application/vnd.ms-excel
                    "application/vnd.ms-excel",
// XLSX    - application/vnd.openxmlformats-officedocument.spreadsheetml.sheet
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
// XLSM    - application/vnd.ms-excel.sheet.macroEnabled.12
                    "application/vnd.ms-excel.sheet.macroEnabled.12"};

    protected static final String TAG = "OneDriveClient";

    /**
     * Collects StorageItems across the pages of one listing; getItems resets it before each
     * listing, and every page callback appends to it.
     */
    private List<StorageItem> mStorageItemList;
    /**
     * Cached client shared by listing, download and upload; getOneDriveClient sets it and the
     * logout callbacks clear it.
     */
    private IOneDriveClient oneDriveClient;


    /**
     * Holds the result of the latest upload start, which is NONE or RETRY (expired session); other
     * outcomes reach only the completion callback.
     */
    private ProcessError mUploadProcessError;

    public ProcessError getUploadProcessError() {
        return mUploadProcessError;
    }

    public void resetUploadProcessError() {
        mUploadProcessError = ProcessError.NONE;
    }


    /**
     * The upload type is handed to OneDriveUploader, which does not keep it; context must be an
     * Activity because the uploader casts it.
     */
    @Override
    public Uploader getUploader(Context context, UploadFileType uploadFileType, String orgFilePath, String uploadPath) {
        return new OneDriveUploader(context, uploadFileType, orgFilePath, uploadPath);
    }

    /**
     * Reports no upload type as supported, whatever is passed.
     */
    @Override
    public boolean isSupportedUploadType(UploadFileType uploadFileType) {
        return false;
    }


    /**
     * storageItem must come from this client's listing, since the downloader reads the OneDrive
     * Item kept in its userInfo.
     */
    @Override
    public Downloader getDownloader(Context context, StorageItem storageItem, String writeFilename) {
        return new OneDriveDownloader(context, storageItem, writeFilename);
    }

    @Override
    public Enumerator getEnumerator(final Context context) {
        // The returned enumerator casts context to Activity for sign-in, so it must be created
        // with an Activity.
        return new Enumerator() {
            @Override
            public StorageItem getRootItem() {
                // The empty path marks the root; enumerate uses it to decide whether it must sign
                // in first.
                return new StorageItem("", "", StorageItem.ItemType.DIRECTORY, null);
            }

            @Override
            public void enumerate(StorageItem parent, final EnumerateCompletion notifier, SigninCompletion signin_notifier) {
                // Root: get or create the cached client (which may show sign-in), fire the sign-in
                // callback, then resolve the root item and list its children. Other folders: use
                // the Item id stored by getStorageItem and the client cached by that earlier root
                // listing.
                if (parent.path.isEmpty()) {
                    // root
                    getClient((Activity) context, new OnOneDriveAuthenticatorListener() {
                        @Override
                        public void onNotifyOneDriveClient(IOneDriveClient result) {
                            if (result != null) {
                                if (signin_notifier != null) {
                                    signin_notifier.onSigninCompletion();
                                }
                                getRootFolder(result, notifier);
                            } else {
                                // On failed sign-in, the current contents of mStorageItemList go
                                // out with ERROR; this may be null or an earlier listing.
                                notifier.onEnumerateComplete(mStorageItemList, ProcessError.ERROR);
                            }
                        }
                    });
                } else {
                    String parentId = ((Item) parent.userInfo).id;
                    getItems(oneDriveClient, parentId, notifier);
                }
            }

            @Override
            public void enumerate(StorageItem parent, EnumerateCompletion notifier) {

            }
        };
    }

    @Override
    public boolean isSignedIn(Context context) {
        // Only checks that saveToken stored a token; an expired token still counts as signed in.
        if (StorageSecureStore.getSharedSecureStore().fetch("FolderViewer.ONEDRIVE_V2_TOKEN") != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isNeedSignin() {
        return true;
    }

    @Override
    public boolean revokeSignedInData(Activity activity) {
        // Drops the stored token at once. The logout below completes asynchronously and clears the
        // cached client on success or failure, so the next root listing authenticates again. The
        // method returns false in every case.
        StorageSecureStore.getSharedSecureStore().
                revoke("FolderViewer.ONEDRIVE_V2_TOKEN");
        if (oneDriveClient != null) {
            logOut(oneDriveClient, new ICallback<Void>() {
                @Override
                public void success(Void result) {
                    oneDriveClient = null;
                }

                @Override
                public void failure(ClientException ex) {
                    ex.printStackTrace();
                    oneDriveClient = null;
                }
            });
        }
        return false;
    }

    @Override
    public String getStorageServiceName(Context context) {
        return context.getString(R.string.onedrive);
    }

    /**
     * Resets the shared list before the first page request; the paged callback appends to it until
     * the last page.
     */
    private void getItems(IOneDriveClient oneDriveClient, String itemId, EnumerateCompletion notifier) {
        mStorageItemList = new ArrayList<>();
        getItem(oneDriveClient, itemId, getCallbackItemCollectionPage(notifier));
    }

    /**
     * Wraps the paged callback so the finished list is filtered to printable entries; a null list
     * (from any failed page) is reported as ERROR, otherwise NONE.
     */
    private ICallback<IItemCollectionPage> getCallbackItemCollectionPage(final EnumerateCompletion notifier) {

        return getCallbackCollectionPage(new OnOneDriveClientListener() {
            @Override
            public void onNotifyOneDriveClientCollectionPage(List<StorageItem> result) {
                if (result != null) {
                    result = getPrintableItems(result);
                }
                notifier.onEnumerateComplete(result, result != null ? ProcessError.NONE : ProcessError.ERROR);
            }
        });
    }

    private void debug_list(List<StorageItem> result) {
        for (StorageItem item : result) {
            String downloaheader = getItemPhotos((Item) item.userInfo);
        }

    }

    /**
     * Keeps every folder. Keeps a file if the base class accepts its type, or if its name
     * extension or MIME type is one the service can render as PDF. Example: "Budget.XLSX" is kept
     * through the case-insensitive "xlsx" match even if the base check rejects it.
     */
    private List<StorageItem> getPrintableItems(List<StorageItem> resultList) {
        List<StorageItem> list = new ArrayList<>();

        for (int i = 0; i < resultList.size(); i++) {
            StorageItem storageItem = resultList.get(i);

            if (storageItem.type == StorageItem.ItemType.FILE) {
                boolean extensionResult = isPrintableFileTypes(storageItem);

                if (extensionResult == true) {
                    // add array
                    list.add(storageItem);
                } else if ( isConvertPdfExtension(((Item) storageItem.userInfo)) == true) {
                    list.add(storageItem);
                }
                else if ( isConvertPdfMimeType(((Item) storageItem.userInfo)) == true) {
                    list.add(storageItem);
                }
            }
            else {
                // directories are always listed
                list.add(storageItem);
            }
        }
        return list;
    }


    /**
     * Builds a callback that converts one page of children and appends them to mStorageItemList.
     * If another page exists, it requests it with a fresh callback carrying the same listener, so
     * only the last page fires the listener with the whole list. Items getStorageItem cannot
     * classify are skipped; a null page, a null item list or a request failure reports null.
     */
    private ICallback<IItemCollectionPage> getCallbackCollectionPage(final OnOneDriveClientListener onOneDriveClientColletionPageListert) {

        return new ICallback<IItemCollectionPage>() {
            @Override
            public void success(final IItemCollectionPage collectionPage) {

                if (collectionPage != null) {

                    List<Item> items = collectionPage.getCurrentPage();
                    if (items != null) {

                        // store items
                        for (int i = 0; i < items.size(); i++) {
                            Item item = items.get(i);
                            StorageItem storageItem = getStorageItem(item);
                            if (storageItem != null) {
                                mStorageItemList.add(storageItem);
                            }
                        }

                        // get next page
                        if (collectionPage.getNextPage() != null) {

                            getNextPage(collectionPage, getCallbackCollectionPage(onOneDriveClientColletionPageListert));

                        } else {

                            //notify finish
                            result(mStorageItemList);
                        }
                    } else {
                        //notify error
                        result(null);
                    }
                } else {
                    //notify error
                    result(null);
                }
            }

            @Override
            public void failure(ClientException ex) {
                ex.printStackTrace();
                //notify error
                result(null);
            }

            // Skips notifying when no listener was given.
            private void result(List<StorageItem> storageItems) {
                if (onOneDriveClientColletionPageListert != null) {
                    onOneDriveClientColletionPageListert.onNotifyOneDriveClientCollectionPage(storageItems);
                }
            }
        };
    }

    /**
     * Maps a OneDrive Item to a StorageItem whose path is the separator plus the name, e.g.
     * "/Photos". The Item is kept in userInfo for later id lookups and downloads. Folder is tested
     * before the file facets, and image and photo items count as files even without a file facet.
     * Items with none of these return null and are left out of listings.
     */
    private StorageItem getStorageItem(Item item) {

        StorageItem storageItem = new StorageItem();

        storageItem.name = item.name;
        storageItem.path = File.separator + item.name;
        // for creating downloaded file data.
        storageItem.userInfo = item;

        if (item.folder != null) {

            storageItem.type = StorageItem.ItemType.DIRECTORY;

        } else if (item.file != null) {

            storageItem.type = StorageItem.ItemType.FILE;

        } else if (item.image != null) {

            storageItem.type = StorageItem.ItemType.FILE;

        } else if (item.photo != null) {

            storageItem.type = StorageItem.ItemType.FILE;

        } else {
            return null;
        }

        return storageItem;
    }

    /**
     * Asynchronous: the callback receives the drive's root item, whose id getRootFolder uses to
     * list children.
     */
    private void getRoot(IOneDriveClient oneDriveClient, ICallback<Item> call) {
        oneDriveClient.getDrive().getRoot().buildRequest().get(call);
    }

    /**
     * Requests the first page of children of the given item; later pages come through getNextPage.
     */
    private void getItem(IOneDriveClient oneDriveClient, String itemId, ICallback<IItemCollectionPage> call) {
        oneDriveClient.getDrive().getItems(itemId).getChildren().buildRequest().get(call);
    }

    private void getNextPage(IItemCollectionPage currentCollectionPage, ICallback<IItemCollectionPage> call) {
        currentCollectionPage.getNextPage().buildRequest().get(call);
    }

    //goto LocalUploder
    private UploadSession getUploadSession(IOneDriveClient oneDriveClient, String path) {
        // Blocking call that creates a chunked upload session at a path relative to the drive
        // root, so it runs on the uploader's pool thread.
        UploadSession uploadSession = oneDriveClient.getDrive().getRoot().getItemWithPath(path)
                .getCreateSession(new ChunkedUploadSessionDescriptor()).buildRequest().post();
        return uploadSession;
    }

    //goto LocalUploder
    private Drive getDriveInformation(IOneDriveClient oneDriveClient) {
        // Synchronous drive request; LocalUploader reads the remaining quota from the result.
        Drive drive = oneDriveClient.getDrive()
                .buildRequest()
                .get();
        return drive;
    }

    //goto LocalUploder
    private void uploadLargeFile(UploadSession uploadSession, InputStream inputStream, int file_size, IProgressCallback<Item> l) {

        // Option : set if file name is duplicated rename for Epson

        final QueryOption option = new QueryOption("@name.conflictBehavior", "rename");
        // The query option has the service rename the upload when the name already exists, instead
        // of overwriting. The provider sends the stream in chunks of 327680 * 2 = 655360 bytes
        // (640 KiB), and 5 caps its retries. Nothing is sent without a session or provider. An
        // IOException is only logged, so success never fires and result stays false.
        if (uploadSession != null) {
            ChunkedUploadProvider<Item> provider =
                    uploadSession.createUploadProvider(
                            oneDriveClient, inputStream, file_size, Item.class);
            if (provider != null) {
                try {
                    provider.upload(Collections.singletonList(option), l, 327680 * 2, 5);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //goto Downloader
    private InputStream getDownloadInputStream(IOneDriveClient oneDriveClient, String itemId) {
        // Blocking stream of the item's raw bytes; the caller reads and closes it.
        return oneDriveClient.getDrive()
                .getItems(itemId)
                .getContent()
                .buildRequest()
                .get();
    }

    //goto Downloader
    private InputStream getDownloadInputStreamPdf(IOneDriveClient oneDriveClient, String itemId) {
        // The format=pdf query makes the service return a PDF rendering of the item instead of its
        // raw bytes.
        final QueryOption option = new QueryOption("format", "pdf");
        return oneDriveClient.getDrive()
                .getItems(itemId)
                .getContent()
                .buildRequest(Collections.singletonList(option))
                .get();
    }

    private void logOut(IOneDriveClient oneDriveClient, ICallback<Void> call) {
        oneDriveClient.getAuthenticator().logout(call);
    }

    /**
     * A null account, or a null or empty token, leaves any stored token unchanged; otherwise the
     * new token overwrites the old one.
     */
    public static void saveToken(IAccountInfo accountInfo) {
        if (accountInfo != null) {
            String token = accountInfo.getAccessToken();
            if (token != null && !token.isEmpty()) {
                StorageSecureStore.getSharedSecureStore().
                        put("FolderViewer.ONEDRIVE_V2_TOKEN", token, StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
            }
        }
    }

    /**
     * Without a cached client the session counts as expired.
     */
    public boolean isSessionExpired() {
        if (oneDriveClient != null) {
            return isExpired(oneDriveClient);
        }
        return true;
    }

    /**
     * Needs a non-null client; the expiry comes from its authenticator's account info.
     */
    private boolean isExpired(IOneDriveClient oneDriveClient) {
        return oneDriveClient.getAuthenticator().getAccountInfo().isExpired();
    }

    /**
     * Reuses the cached client when present, so authentication runs only on the first call or
     * after logout cleared the field.
     */
    private void getClient(final Activity activity, final OnOneDriveAuthenticatorListener callback) {
        if (oneDriveClient == null) {
            getOneDriveClient(activity, callback);
        } else {
            if (callback != null) {
                callback.onNotifyOneDriveClient(oneDriveClient);
            }
        }
    }

    /**
     * Stores whatever the authenticator returns before passing it on, including null on failure; a
     * null makes the next getClient call authenticate again.
     */
    void getOneDriveClient(final Activity activity, final OnOneDriveAuthenticatorListener callback) {
        OneDriveAuthenticator.getOneDriveClient(activity, new OnOneDriveAuthenticatorListener() {
            @Override
            public void onNotifyOneDriveClient(IOneDriveClient result) {
                oneDriveClient = result;
                if (callback != null) {
                    callback.onNotifyOneDriveClient(oneDriveClient);
                }
            }
        });
    }

    /**
     * Same as the client-based overload, but first gets or creates the cached client and reports
     * ERROR if none can be had.
     */
    private void getRootFolder(final Activity activity, final EnumerateCompletion notifier) {
        getClient(activity, new OnOneDriveAuthenticatorListener() {
            @Override
            public void onNotifyOneDriveClient(IOneDriveClient result) {
                if (result != null) {
                    getRootFolder(result, notifier);
                } else {
                    notifier.onEnumerateComplete(mStorageItemList, ProcessError.ERROR);
                }
            }
        });
    }

    /**
     * Looks up the root item asynchronously, then lists its children by id. A lookup failure or a
     * null root reports ERROR with the current contents of mStorageItemList.
     */
    private void getRootFolder(IOneDriveClient oneDriveClient, final EnumerateCompletion notifier) {
        getRoot(oneDriveClient, new ICallback<Item>() {
            @Override
            public void success(Item result) {
                if (result != null) {
                    getItems(oneDriveClient, result.id, notifier);
                } else {
                    notifier.onEnumerateComplete(mStorageItemList, ProcessError.ERROR);
                }
            }

            @Override
            public void failure(ClientException ex) {
                ex.printStackTrace();
                notifier.onEnumerateComplete(mStorageItemList, ProcessError.ERROR);
            }
        });
    }

    /**
     * Matches the text after the last dot against EXTENSIONS_IPRINT_SPEC, ignoring case. The dot
     * must not be the first character: "memo.doc" matches, but ".doc" and "doc" do not.
     */
    private boolean isConvertPdfExtension(Item item) {
        // filter word, excel, power point
        boolean extensionResult = false;

        if (item != null) {
            String filename = item.name;
            if (filename != null) {
                if (filename.isEmpty() == false) {
                    int lastCharIndex = filename.lastIndexOf(".");
                    if (lastCharIndex > 0) {
                        String extension = filename.substring(lastCharIndex + 1);

                        for (String type : EXTENSIONS_IPRINT_SPEC) {
                            if (extension.equalsIgnoreCase(type)) {
                                // hit
                                extensionResult = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return (extensionResult);
    }

    /**
     * True only when the item has a file facet whose MIME type equals an entry of
     * MIMETYPE_IPRINT_SPEC, ignoring case; folders and items without a MIME type give false.
     */
    private boolean isConvertPdfMimeType(Item item) {
        // filter word, excel, power point
        boolean mimetypeResult = false;

        if (item != null) {
            if (item.file != null) {
                if (item.file.mimeType != null) {

                    for (String type : MIMETYPE_IPRINT_SPEC) {
                        if (item.file.mimeType.equalsIgnoreCase(type)) {
                            // hit
                            mimetypeResult = true;
                            break;
                        }
                    }
                }
            }
        }
        return (mimetypeResult);
    }

    /**
     * Replaces the last extension with .pdf so a converted download gets a matching name:
     * "/tmp/report.docx" becomes "/tmp/report.pdf", "notes" becomes "notes.pdf", and null or empty
     * gives an empty string.
     */
    private String getConvertPdfName(String filename) {
        String result = "";
        if (filename != null) {
            if (filename.isEmpty() == false) {
                int lastCharIndex = filename.lastIndexOf(".");
                if (lastCharIndex > 0) {
                    result = filename.substring(0, lastCharIndex) + ".pdf";
                } else {
                    result = filename + ".pdf";
                }
            }
        }
        return (result);
    }

    /**
     * Builds a one-line summary of the name, size, MIME type and facets present, e.g. " name:
     * a.jpg size: 10 mimeType: image/jpeg -FILE-  -IMAGE- "; a null item gives an empty string.
     */
    private String getItemPhotos(Item item) {


        if (item != null) {

            String header = "";

            if (item.name != null) {
                header = " name: " + item.name;
            }

            if (item.size != null) {
                header += " size: " + item.size;
            }

            if (item.file != null) {
                if (item.file.mimeType != null) {
                    header += " mimeType: " + item.file.mimeType;
                }
                header += " -FILE- ";
            }

            if (item.folder != null) {
                header += " -FOLDER- ";
            }

            if (item.image != null) {
                header += " -IMAGE- ";
            }

            if (item.photo != null) {
                header += " -PHOTO- ";

            }
            return (header);
        }

        return ("");
    }

    /**
     * Like getItemPhotos, but appends facet details: image and video sizes, audio tags, camera
     * data, app names and the parent path. Each is added only when non-null, so absent fields
     * leave no label.
     */
    private String getItemDetails(Item item) {

        if (item != null) {

            String header = "";

            if (item.name != null) {
                header = " name: " + item.name;
            }

            if (item.size != null) {
                header += " size: " + item.size;
            }

            if (item.file != null) {
                if (item.file.mimeType != null) {
                    header += " mimeType: " + item.file.mimeType;
                }
            }

            if (item.folder != null) {
                if (item.folder.childCount != null) {
                    header += " childCount: " + item.folder.childCount;
                }
            }

            if (item.image != null) {
                if (item.image.width != null) {
                    header += " width: " + item.image.width;
                }
                if (item.image.height != null) {
                    header += " height: " + item.image.height;
                }
            }

            if (item.audio != null) {
                if (item.audio.title != null) {
                    header += " title: " + item.audio.title;
                }
                if (item.audio.artist != null) {
                    header += " artist: " + item.audio.artist;
                }
                if (item.audio.bitrate != null) {
                    header += " bitrate: " + item.audio.bitrate;
                }
            }

            if (item.photo != null) {
                if (item.photo.cameraMake != null) {
                    header += " cameraMake: " + item.photo.cameraMake;
                }
                if (item.photo.cameraModel != null) {
                    header += " cameraModel: " + item.photo.cameraModel;
                }
                if (item.photo.exposureDenominator != null) {
                    header += " exposureDenominator: " + item.photo.exposureDenominator;
                }
                if (item.photo.exposureNumerator != null) {
                    header += " exposureNumerator: " + item.photo.exposureNumerator;
                }
                if (item.photo.fNumber != null) {
                    header += " fNumber: " + item.photo.fNumber;
                }
                if (item.photo.focalLength != null) {
                    header += " focalLength: " + item.photo.focalLength;
                }
                if (item.photo.iso != null) {
                    header += " iso: " + item.photo.iso;
                }
            }

            if (item.video != null) {
                if (item.video.width != null) {
                    header += " width: " + item.video.width;
                }
                if (item.video.height != null) {
                    header += " height: " + item.video.height;
                }
            }

            if (item.createdBy != null) {
                if (item.createdBy.application != null) {
                    if (item.createdBy.application.displayName != null) {
                        header += " createdBy-displayName: " + item.createdBy.application.displayName;
                    }
                }
            }

            if (item.lastModifiedBy != null) {
                if (item.lastModifiedBy.application != null) {
                    if (item.lastModifiedBy.application.displayName != null) {
                        header += " lastModifiedBy-displayName: " + item.lastModifiedBy.application.displayName;
                    }
                }
            }

            if (item.parentReference != null) {
                if (item.parentReference.path != null) {
                    header += " parentReference-path: " + item.parentReference.path;
                }
            }

            Shared shared = item.shared;

            return (header);
        }

        return ("");

    }

    /**
     * Receives the full child list once the last page arrives, or null on any failure.
     */
    public interface OnOneDriveClientListener {
        void onNotifyOneDriveClientCollectionPage(List<StorageItem> result);
    }

    /**
     * Downloads one item on its own thread, using the client cached by the last listing.
     */
    class OneDriveDownloader extends Downloader {

        private String mWriteFilename;
        private StorageItem mStorageItem;
        private String mItemid;

        private DownloadThread mThread;

        /**
         * userInfo must be the Item set by getStorageItem, because its id is read here at
         * construction.
         */
        OneDriveDownloader(Context context, StorageItem storageItem, String writeFilename) {
            super();

            mStorageItem = storageItem;

            mItemid = ((Item) mStorageItem.userInfo).id;
            mWriteFilename = writeFilename;

            mThread = null;
        }

        /**
         * Each call starts a new thread and replaces mThread, so cancel reaches only the latest
         * thread.
         */
        @Override
        public void start(DownloadCompletion downloadCompletion) {
            mThread = new DownloadThread(downloadCompletion);
            mThread.start();
        }

        @Override
        public void cancel() {
            if (mThread != null) {
                mThread.cancel();
            }
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        class DownloadThread extends Thread {

            private DownloadCompletion downloaded;
            private InputStream inputStream;

            /**
             * Written by cancel from another thread and polled by run, hence volatile.
             */
            private volatile boolean bCanceled;
            private boolean bConvertPdf;

            DownloadThread(DownloadCompletion downloaded) {
                this.downloaded = downloaded;
            }

            /**
             * Decides on conversion first, then opens the PDF or raw stream, picks a matching
             * output name, copies the stream, and reports once at the end.
             */
            @Override
            public void run() {
                inputStream = null;

                bCanceled = false;

                boolean isPdfExtension = isConvertPdfExtension(((Item) mStorageItem.userInfo));
                boolean isPdfMimeType = isConvertPdfMimeType(((Item) mStorageItem.userInfo));
                bConvertPdf = false;

                // Either test alone is enough: a file whose name lacks an office extension but
                // whose MIME type is Word is still converted.
                if (isPdfExtension == true || isPdfMimeType == true) {
                    // Convert and Download
                    bConvertPdf = true;
                }

                if (bConvertPdf == true) {
                    if (bCanceled == false) {
                        try {
                            inputStream = getDownloadInputStreamPdf(oneDriveClient, mItemid);
                        } catch (ClientException e) {
                            // inputStream is assigned only when the request returns, so after a
                            // failure it is still null. The flag then drops to false and control
                            // falls through to the raw download below.
                            e.printStackTrace();

                            // conversion failed, fall back to the original file
                            bConvertPdf = inputStream != null;

                        }
                    }
                }

                // Runs for non-office items and after a failed conversion; a failure here leaves
                // inputStream null, which ends as ERROR.
                if ( bConvertPdf == false ) {
                    if (bCanceled == false) {
                        try {
                            inputStream = getDownloadInputStream(oneDriveClient, mItemid);
                        } catch (ClientException e) {
                            e.printStackTrace();
                            inputStream = null;
                        }
                    }
                }

                String result_filename ;

                // The name follows what was actually fetched, so a fallback raw download keeps the
                // caller's filename.
                if ( bConvertPdf == true ) {
                    result_filename = getConvertPdfName(mWriteFilename) ;
                } else {
                    result_filename = mWriteFilename;
                }

                boolean result = false;
                if (inputStream != null && bCanceled == false) {

                    try {

                        File out_file = new File(result_filename);
                        // create the parent folder
                        if (!out_file.exists()) {
                            // Creates missing parent folders only when the file itself is absent;
                            // an existing file is truncated, because the stream opens without
                            // append.
                            out_file.getParentFile().mkdirs();
                        }
                        FileOutputStream out = new FileOutputStream(out_file, false);

                        // Copies in 1 MiB (1024 * 1024 byte) pieces and checks the cancel flag
                        // between them, so a cancel takes effect after at most one more buffer.
                        final int BUFFER_SIZE = 1024 * 1024;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int readSize = 0;

                        try {
                            while ((readSize = inputStream.read(buffer)) != -1 && bCanceled == false) {
                                out.write(buffer, 0, readSize);
                            }

                            // A cancel that arrives mid-copy leaves result false, so the partial
                            // file is reported as CANCELED, not as success.
                            if (bCanceled == false) {
                                result = true;
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {

                        e.printStackTrace();

                    }
                }

                closeStream();

                // Status is NONE when the copy finished, else CANCELED if cancel was called, else
                // ERROR; result_filename is passed even on failure.
                downloaded.onDownloadComplete(mStorageItem, result_filename, result ? ProcessError.NONE : bCanceled ? ProcessError.CANCELED : ProcessError.ERROR);
            }

            /**
             * Closes and clears the stream; if close throws, the reference is kept, but nothing
             * reads from it afterwards.
             */
            private void closeStream() {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            /**
             * Only raises the flag; run notices it at its next check and still sends the
             * completion.
             */
            public void cancel() {
                bCanceled = true;
            }
        }

    }

    /**
     * Uploads a local file on a pool thread; the context must be an Activity, since the
     * constructor casts it.
     */
    class OneDriveUploader extends Uploader {


        private String mOrgFilePath;
        private String mUploadPath;
        private Activity mActivity;

        private LocalUploader mLocalUploader;

        OneDriveUploader(Context context, UploadFileType uploadFileType, String orgFilePath, String uploadPath) {
            super();

            mActivity = (Activity) context;
            mOrgFilePath = orgFilePath;
            mUploadPath = uploadPath;

        }

        @Override
        public void start(UploadCompletion notifier) {

            // isExpired needs oneDriveClient to have been set by an earlier root listing. An
            // expired session is reported as RETRY right away, with empty paths, and no transfer
            // starts.
            mUploadProcessError = ProcessError.NONE;
            if (isExpired(oneDriveClient)) {
                mUploadProcessError = ProcessError.RETRY;
                notifier.onUploadComplete("", "", ProcessError.RETRY);
                return;
            }

            mLocalUploader = new LocalUploader(mActivity, mOrgFilePath, mUploadPath, notifier);
            // Runs on AsyncTask's shared pool because the drive, session and chunk requests below
            // block.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(mLocalUploader);

        }

        class LocalUploader implements Runnable {
            private FileInputStream fileInputStream;
            private String mOrgFilePath;
            private String mUploadFilename;
            private UploadSession uploadSession;
            private UploadCompletion mNotifier;
            /**
             * Set true only by the upload success callback; every other path leaves it false.
             */
            private boolean result = true;
            private volatile boolean bCanceled = false;
            /**
             * Set by the watchdog so that run skips its own completion call once the watchdog has
             * reported.
             */
            boolean isDriveRequestTimeOut = false;

            /**
             * Stays null until the drive request returns; the watchdog and cancel both treat null
             * as a request still pending.
             */
            Drive mDriveInfo = null;
            LocalUploader(Activity activity, String orgFilePath, String uploadFilename, UploadCompletion notifier) {

                // set param
                mOrgFilePath = orgFilePath;
                mUploadFilename = uploadFilename;
                mNotifier = notifier;

            }

            @Override
            public void run() {
                bCanceled = false;
                result = false;
                // Arms a 1 * 60 * 1000 = 60000 ms watchdog on the looper that
                // Utils.getAppropriateLooper returns. If the drive request has not returned by
                // then, or the upload was canceled, the watchdog reports the current status and
                // marks the timeout.
                Handler handler = new Handler(Utils.getAppropriateLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ((mDriveInfo == null) || bCanceled) {
                            EpLog.e("One Drive Client TimeOut");
                            isDriveRequestTimeOut = true;
                            mNotifier.onUploadComplete(mOrgFilePath, mUploadFilename, (result ? ProcessError.NONE : bCanceled ? ProcessError.CANCELED : ProcessError.ERROR));
                        }
                    }
                }, 1 * 60 * 1000);
                try {
                    mDriveInfo = getDriveInformation(oneDriveClient);
                } catch (ClientException e) {
                    e.printStackTrace();
                }
                // Disarms the watchdog once the drive request returns or fails.
                handler.removeCallbacksAndMessages(null);

                // Stops before uploading once the watchdog has fired or cancel was called.
                if (bCanceled || isDriveRequestTimeOut) {
                    return;
                }

                if (mDriveInfo != null) {
                    // quota.remaining is the space left on the drive; runUpload uses it to decide
                    // whether the file fits.
                    Long remain_space = mDriveInfo.quota.remaining;
                    runUpload(remain_space);
                }

                // Reports NONE only if the upload success callback ran. A missing drive result,
                // too little space or a failed transfer gives ERROR, and a cancel gives CANCELED.
                mNotifier.onUploadComplete(mOrgFilePath, mUploadFilename, (result ? ProcessError.NONE : bCanceled ? ProcessError.CANCELED : ProcessError.ERROR));
            }

            /**
             * Does nothing for a null source path or target name. The file must be strictly
             * smaller than the remaining quota: with 1000 bytes free, a 1000-byte file is skipped,
             * as is an empty file, and both end as ERROR. The finally block closes the stream in
             * every case.
             */
            private void runUpload(Long remain_space) {
                if (mOrgFilePath != null) {
                    if (mUploadFilename != null) {
                        if (bCanceled) {
                            return;
                        }
                        fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(mOrgFilePath);
                            int file_size = 0;
                            try {
                                // For a freshly opened local file, available() returns its size,
                                // and this value is given to the provider as the total length.
                                file_size = fileInputStream.available();
                                if (file_size > 0) {
                                    if (bCanceled) {
                                        return;
                                    }
                                    if (remain_space > file_size) {
                                        upload(file_size);
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            closefile();
                        }
                    }
                }
            }

            private void upload(int file_size) {
                uploadSession = null;
                try {
                    // URLEncoder turns spaces into '+', so they are replaced with %20: "my
                    // file.pdf" becomes "my%20file.pdf". A real '+' in the name is already encoded
                    // as %2B and is left alone.
                    String uploadPath = "/Epson iPrint/" + URLEncoder.encode(mUploadFilename, "utf-8").replace("+", "%20");
                    uploadSession = getUploadSession(oneDriveClient, uploadPath);
                } catch ( ClientException | UnsupportedEncodingException e ) {
                    e.printStackTrace();
                }

                // Without a session nothing is sent and result stays false.
                if (uploadSession != null) {

                    IProgressCallback<Item> l = new IProgressCallback<Item>() {
                        @Override
                        public void progress(final long current, final long max) {
                            // Cancel takes effect here by closing the source stream, which makes
                            // the provider's next read fail and ends the transfer.
                            if ( bCanceled ) {
                                uploadcancel();
                            }
                        }

                        @Override
                        public void success(Item response) {

                            result = true;
                        }

                        @Override
                        public void failure(ClientException ex) {
                            ex.printStackTrace();
                        }
                    };
                    uploadLargeFile(uploadSession, fileInputStream, file_size, l);
                }
            }

            /**
             * Uses the same closefile as runUpload's finally block, which closes the same stream
             * again after the transfer.
             */
            private void uploadcancel() {
                // close file
                closefile();
            }


            private void closefile() {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            /**
             * While the drive request is pending, reports CANCELED at once, and run then stops at
             * its flag check; after that, run sends the report itself.
             */
            public void cancel() {
                bCanceled = true;
                if ( mDriveInfo == null ) {
                    mNotifier.onUploadComplete(mOrgFilePath, mUploadFilename, (result ? ProcessError.NONE : bCanceled ? ProcessError.CANCELED : ProcessError.ERROR));
                }
            }
        }

        @Override
        public boolean isCancelable() {
            return true;
        }

        /**
         * Forwards to the LocalUploader that start created.
         */
        @Override
        public void cancel() {
            super.cancel();
            mLocalUploader.cancel();
        }
    }

}
