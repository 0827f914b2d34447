/*
 * Adapts Google Drive to the storage client interface. Sign-in checks and logout go to the
 * service-level GoogleDriveClient, while upload, download and listing each return an anonymous
 * object that runs its work in a background task through its own GoogleDriveRequest. Each task
 * repeats its request while GoogleDriveRequest.handleException answers RETRY, then passes the
 * final ProcessError to the completion callback. Google Docs items that offer a PDF export link
 * count as printable. They are downloaded through that link and saved with .pdf added to the local
 * path, so getDownloadLocalPath and the downloader's URL choice both rest on needPDFConvert.
 */
package com.epson.iprint.storage.googledrive;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageServiceClient;
import com.google.api.services.drive.model.File;

import epson.print.R;
import epson.print.Util.AsyncTaskExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
pdfにしかできないファイルはprintableに追加される
ダウンロード先はpdf変換の必要があるfileをenumしている場合は.pdfがつく。
 */
public class GoogleDriveClient extends StorageServiceClient {


    @Override
    public boolean isSignedIn(Context context) {
        return epson.server.service.GoogleDriveClient.isLoginGoogleDrive(context);
    }

    @Override
    public boolean revokeSignedInData(Context context) {
        epson.server.service.GoogleDriveClient.logoutGoogleDrive(context);
        // The logout call's outcome is not checked, so revoking always reports true.
        return true;
    }

    @Override
    public String getStorageServiceName(Context context) {
        return context.getString(R.string.google_drive);
    }

    @Override
    public boolean isValidUploadName(String name) {
        // Dot-prefixed names such as .notes.pdf fail before any other check.
        if (name.startsWith(".")) {
            return false;
        }

        int byteLength;
        try {
            // The limit counts UTF-8 bytes, not characters: 100 characters that take three bytes
            // each make 300 bytes and fail the 256-byte check.
            byteLength = name.getBytes("UTF-8").length;
        } catch (Exception e) {
            return false;
        }
        if (byteLength > 256) {
            return false;
        }

        for (char ckc : name.toCharArray()) {
            // Any one of these characters, including the ideographic comma, rejects the name.
            String s = "\\/:,;*?<>|#、\"";
            if (s.indexOf(ckc) > -1) {
                return false;
            }
        }
        // Only names that pass every check here reach the base class rules.
        return super.isValidUploadName(name);
    }

    @Override
    public boolean isSupportedUploadType(UploadFileType type) {
        return true;
    }

    @Override
    public Uploader getUploader(final Context context, final UploadFileType type, final String localPath, final String uploadFilename) {

        return new Uploader() {
            // Each uploader has its own request object, so the received401 retry flag is kept per
            // upload.
            GoogleDriveRequest request = new GoogleDriveRequest(context);
            GoogleDriveRequest.UploadHandler uploader = request.getUploadHandler();
            UploadCompletion uploaded;

            @Override
            public void start(UploadCompletion uploaded) {
                this.uploaded = uploaded;
                new UploadTask().executeOnExecutor();
            }

            @Override
            public void cancel() {
                uploader.cancel();
            }

            @Override
            public boolean isCancelable() {
                return false;
            }

            class UploadTask extends AsyncTaskExecutor<Void, Void, Void> {
                @Override
                protected  Void doInBackground(Void... voids) {
                    ProcessError err = ProcessError.NONE;
                    // The folder lookup and the upload repeat together. Because received401 allows
                    // only one RETRY until a call succeeds, the loop runs at most twice per
                    // failure.
                    do {
                        try {
                            // An existing upload folder under the Drive root is reused; a new one
                            // is created only when the title query finds none.
                            StorageItem uploadFolder = request.getUploadFolder();
                            if (uploadFolder == null) {
                                uploadFolder = request.newUploadFolder();
                            }
                            err = uploader.upload(uploadFolder, localPath, uploadFilename);

                        } catch (IOException e) {
                            err = request.handleException(e);
                        }
                    } while (ProcessError.RETRY.equals(err));

                    uploaded.onUploadComplete(localPath, uploadFilename, err);
                    return null;
                }
            }
        };
    }


    @Override
    public Downloader getDownloader(final Context context, final StorageItem item, final String localPath) {

        return new Downloader() {
            GoogleDriveRequest request = new GoogleDriveRequest(context);
            GoogleDriveRequest.DownloadHandler downloader = request.getDownloadHandler();
            DownloadCompletion downloaded;

            @Override
            public void start(DownloadCompletion downloaded) {
                this.downloaded = downloaded;
                new DownloadTask().execute();
            }

            @Override
            public void cancel() {
                // Sets the handler's flag. download checks it after each block it writes, throws
                // REQUEST_CANCELED, and handleException turns that into CANCELED.
                downloader.cancel();
            }

            @Override
            public boolean isCancelable() {
                return true;
            }


            class DownloadTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... voids) {
                    // The URL is chosen once, before the retry loop: the PDF export link for
                    // convertible Docs items, otherwise the file's own download URL.
                    String downloadUrl = request.getDownloadUrl(item, needPDFConvert(item));

                    ProcessError err = ProcessError.NONE;
                    do {
                        try {
                            err = downloader.download(downloadUrl, localPath);
                        } catch (IOException e) {
                            err = request.handleException(e);
                        }
                    } while (ProcessError.RETRY.equals(err));

                    // Runs on the AsyncTask worker thread, with err being NONE, CANCELED or ERROR.
                    downloaded.onDownloadComplete(item, localPath, err);
                    return null;
                }
            }
        };
    }

    @Override
    public Enumerator getEnumerator(final Context context) {
        return new Enumerator() {

            // One request object serves listing and thumbnails for the whole life of the
            // enumerator.
            GoogleDriveRequest request = new GoogleDriveRequest(context);

            EnumerateCompletion enumerated;

            @Override
            public StorageItem getRootItem() {
                // The root item has an empty path; getItemList recognises it and looks up the
                // Drive root in its place.
                return request.getFeedItem();
            }

            @Override
            public void enumerate(StorageItem parent, EnumerateCompletion enumerated) {
                this.enumerated = enumerated;
                new EnumerateTask().execute(parent);
            }

            @Override
            public void setThumbnailInBackground(StorageItem item, ImageView imageView) {
                // The ImageView is handed to ThumbnailTask, which reads it back in
                // onPostExecute.
                ThumbnailTask task = new ThumbnailTask();
                task.imageView = imageView;  //☆ThumbnailTaskに受け渡す
                task.execute(item);
            }

            @Override
            public void cleanUpResources() {
                request.cleanUpResources();
            }

            class EnumerateTask extends AsyncTask<StorageItem, Void, Void> {
                @Override
                protected Void doInBackground(StorageItem... params) {
                    List<StorageItem> itemList = null;
                    ProcessError err = ProcessError.NONE;
                    StorageItem parent = params[0];

                    do {
                        try {
                            // err must be reset on each pass. Otherwise a RETRY from the previous
                            // pass would survive a successful listing and the loop would run
                            // again.
                            err = ProcessError.NONE;
                            itemList = request.getItemList(parent);
                        } catch (IOException e) {
                            err = request.handleException(e);
                        }
                    } while (ProcessError.RETRY.equals(err));

                    // A null list means no attempt succeeded, so err is forced to ERROR whatever
                    // handleException returned.
                    if (itemList != null) {
                        itemList = getPrintableItems(itemList);
                    } else {
                        err = ProcessError.ERROR;
                    }

                    enumerated.onEnumerateComplete(itemList, err);
                    return null;
                }
            }

            class ThumbnailTask extends AsyncTask<StorageItem, Void, Bitmap> {

                StorageItem item;
                ImageView imageView;

                @Override
                protected Bitmap doInBackground(StorageItem... params) {
                    item = params[0];
                    // GoogleDriveRequest.getThumbnail returns null, so onPostExecute leaves the
                    // view as it is.
                    return request.getThumbnail(item);
                }

                @Override
                protected void onPostExecute(Bitmap bmp) {
                    if (bmp != null) {
                        imageView.setImageBitmap(bmp);
                    }
                }
            }


            //印刷可能なタイプのファイルとフォルダだけに絞り込む
            List<StorageItem> getPrintableItems(List<StorageItem> itemList) {
                // Folders are always kept so that browsing into them stays possible; files are
                // kept only when isPrintableFileTypes accepts them.
                List<StorageItem> printableItems = new ArrayList<StorageItem>();
                for (StorageItem item: itemList) {
                    if (item.type == StorageItem.ItemType.FILE) {
                        if (isPrintableFileTypes(item)) {
                            printableItems.add(item);
                        }
                    } else {
                        printableItems.add(item);
                    }
                }
                return  printableItems;
            }
        };
    }


    /**
     * Expects item.userInfo to hold the Drive File set by getItemList. Returns true only for the
     * five Docs mime types, and only when the file's export links include application/pdf; for
     * example, a spreadsheet without that entry returns false.
     */
    protected boolean isGoogleDocsFileType(StorageItem item) {
        File file = (File)item.userInfo;
        String[] googleDocsUrls = {
                "application/vnd.google-apps.document",
                "application/vnd.google-apps.spreadsheet",
                "application/vnd.google-apps.form",
                "application/vnd.google-apps.presentation",
                "application/vnd.google-apps.drawing"
        };
        for (String url: googleDocsUrls) {
            if (url.equalsIgnoreCase(file.getMimeType())) {
                Map<String, String> export_links = file.getExportLinks();
                if (export_links != null) {
                    if (export_links.get("application/pdf") != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isPrintableFileTypes(StorageItem item) {
        if (isGoogleDocsFileType(item)) {
            return true;
        } else {
            return super.isPrintableFileTypes(item);
        }
    }

    @Override
    protected String getDownloadLocalPath(Context context, StorageItem item) {
        // Example: a base path ending in Report becomes Report.pdf for a convertible document,
        // matching the PDF export the downloader fetches.
        String localPath = super.getDownloadLocalPath(context, item);
        if (needPDFConvert(item)) {
            localPath += ".pdf";
        }
        return localPath;

    }

    protected boolean needPDFConvert(StorageItem item) {
        if (isGoogleDocsFileType(item)) {
            return true;
        }
        return false;
    }
}
