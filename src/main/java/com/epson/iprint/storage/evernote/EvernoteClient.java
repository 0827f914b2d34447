/*
 * Adapts an Evernote account to the app's generic storage-client interface. It reports the service
 * name and sign-in state, checks proposed upload titles, and hands out uploader, downloader and
 * enumerator objects. Each of those objects owns its own EvernoteRequest. Its start or enumerate
 * call stores the completion callback in a field, then launches an RxAsynctask whose background
 * method does the network work. Each background method loops while the result is RETRY, turns any
 * exception into a ProcessError through the request's handleException, and ends by passing the
 * result to the stored callback. Browsing yields notebooks as directories and note attachments as
 * files.
 */
package com.epson.iprint.storage.evernote;

import android.app.Activity;
import android.content.Context;

import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageServiceClient;

import epson.common.RxAsynctask;

import java.util.ArrayList;
import java.util.List;

public class EvernoteClient extends StorageServiceClient {

    @Override
    public String getStorageServiceName(Context context) {
        return "Evernote";
    }

    @Override
    public boolean isSignedIn(Context context) {
        // Sign-in state comes from the shared session held by the other EvernoteClient class, not
        // from any field of this class.
        return epson.server.service.EvernoteClient.getEvernoteSession(context).isLoggedIn();
    }

    @Override
    public boolean revokeSignedInData(Activity activity) {
        // Logs the session out and reports true whatever the outcome.
        epson.server.service.EvernoteClient.logout(activity);
        return true;
    }

    @Override
    public boolean isSupportedUploadType(UploadFileType fileType) {
        // Evernote supports all upload types.
        return true;
    }

    @Override
    public boolean isValidUploadName(String name) {

        // String name start '.' is not allowed.
        if (name.startsWith(".")) {
            return false;
        }

        // Title string bytes is limited to between 0 to 256 bytes.
        // The bytes are calculated in the UTF-8 format.
        try {
            // Length is counted in UTF-8 bytes, not characters. For example, a 100-character name
            // made of 3-byte CJK characters is 300 bytes and is rejected, while 256 ASCII
            // characters are exactly 256 bytes and pass.
            int length = name.getBytes("UTF-8").length;
            if (length > 256) {
                return false;
            }
        } catch (Exception e) {
            // An encoding failure is treated as an invalid name rather than thrown to the caller.
            return false;
        }

        // Within title string, the following characters are not allowed.
        // \  /  :  ,  ;  *  ?  <  >  |  #  、     "
        for (char ch : name.toCharArray()) {
            if ("\\/:,;*?<>|#\u3001\"".indexOf(ch) > -1) {
                return false;
            }
        }
        // The base class rules apply only after all the Evernote-specific checks have passed.
        return super.isValidUploadName(name);
    }

    @Override
    public Uploader getUploader(final Context context, UploadFileType fileType, final String localPath,
            final String uploadFilename) {
        return new Uploader() {
            // The request and handler are created once per Uploader, so cancel() and the
            // background task share the same handler and its cancel flag.
            EvernoteRequest request = new EvernoteRequest(context);
            EvernoteRequest.UploadHandler uploader = request.getUploadHandler();
            UploadCompletion uploaded;

            @Override
            public void start(UploadCompletion uploaded) {
                // The callback is stored before the task starts because the background method
                // reads it when it finishes.
                this.uploaded = uploaded;
                new UploadTask().execute();
            }

            @Override
            public void cancel() {
                uploader.cancel();
            }

            @Override
            public boolean isCancelable() {
                return false;
            }

            class UploadTask extends RxAsynctask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... params) {
                    ProcessError result = ProcessError.NONE;
                    do {
                        try {
                            // The destination is looked up on every pass. When no notebook with
                            // the upload name exists, one is created and used.
                            StorageItem destination = request.getUploadFolder();
                            if (destination == null) {
                                destination = request.newUploadFolder();
                            }

                            result = uploader.upload(destination, localPath, uploadFilename);
                        } catch (Exception e) {
                            // Any failure, including one from looking up or creating the folder,
                            // becomes the pass result instead of escaping the task.
                            result = request.handleException(e);
                        }
                    } while (ProcessError.RETRY.equals(result));

                    // The callback is called once from doInBackground after the loop ends,
                    // whatever the result.
                    uploaded.onUploadComplete(localPath, uploadFilename, result);
                    return null;
                }
            }
        };
    }

    @Override
    public Downloader getDownloader(final Context context, final StorageItem item, final String localPath) {
        return new Downloader() {
            EvernoteRequest request = new EvernoteRequest(context);
            EvernoteRequest.DownloadHandler downloader = request.getDownloadHandler();
            DownloadCompletion downloaded;

            @Override
            public void start(DownloadCompletion downloaded) {
                this.downloaded = downloaded;
                new DownloadTask().execute();
            }

            @Override
            public void cancel() {
                downloader.cancel();
            }

            @Override
            public boolean isCancelable() {
                return true;
            }

            class DownloadTask extends RxAsynctask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... params) {
                    ProcessError result = ProcessError.NONE;
                    do {
                        try {
                            // item.path holds the resource GUID that the enumerator assigned to
                            // file items, and it is passed on as the resource to fetch.
                            result = downloader.download(item.path, localPath);
                        } catch (Exception e) {
                            result = request.handleException(e);
                        }
                    } while (ProcessError.RETRY.equals(result));

                    downloaded.onDownloadComplete(item, localPath, result);
                    return null;
                }
            }
        };
    }
    @Override
    public Enumerator getEnumerator(final Context context) {
        return new Enumerator() {

            EvernoteRequest request = new EvernoteRequest(context);
            EnumerateCompletion enumerated;

            // Keeps every directory and drops files that the base class's isPrintableFileTypes
            // rejects, preserving order. Empty input gives an empty list.
            List<StorageItem> getPrintableItems(List<StorageItem> items) {

                List<StorageItem> printableItems = new ArrayList<StorageItem>();
                for (StorageItem item: items) {
                    if (item.type == StorageItem.ItemType.FILE && !isPrintableFileTypes(item)) {
                        continue;
                    }
                    printableItems.add(item);
                }
                return printableItems;
            }

            @Override
            public StorageItem getRootItem() {
                // The root is a synthetic directory whose path is the marker that getItemList
                // treats as a request for the notebook list.
                return request.getFeedItem();
            }

            @Override
            public void enumerate(StorageItem parent, EnumerateCompletion enumerated) {
                this.enumerated = enumerated;
                new EnumerateTask().execute(parent);
            }

            class EnumerateTask extends RxAsynctask<StorageItem, Void, Void> {
                @Override
                protected Void doInBackground(StorageItem... items) {
                    ProcessError result = ProcessError.NONE;
                    List<StorageItem> printableItems = null;
                    do {
                        // The result is reset on each pass so that an error from an earlier pass
                        // is not reported after a later success.
                        result = ProcessError.NONE;
                        try {
                            // Only the first argument is used; enumerate passes exactly one parent
                            // to execute.
                            StorageItem parent = items[0];
                            List<StorageItem> new_items =  request.getItemList(parent);
                            printableItems = getPrintableItems(new_items);
                        } catch (Exception e) {
                            result = request.handleException(e);
                        }
                    } while (ProcessError.RETRY.equals(result));

                    // printableItems stays null only when every pass ended in an exception, so in
                    // that case the callback gets null together with ERROR.
                    if (printableItems == null) {
                        result = ProcessError.ERROR;
                    }

                    enumerated.onEnumerateComplete(printableItems, result);

                    return null;
                }
            }
        };
    }
}
