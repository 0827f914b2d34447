/*
 * Implements the generic storage-service contract for Dropbox, always through the shared client
 * obtained from DropboxV2Adapter. Enumeration lists a folder page by page and turns file and
 * folder metadata into sorted StorageItems that keep the metadata in userInfo. Downloading reads
 * that metadata back to fetch the listed revision into a local file. Uploads run on a thread pool
 * and write into one fixed folder with automatic renaming. Each operation reports its outcome
 * through the completion it was given, with ProcessError.ERROR when no client exists.
 */
package com.epson.iprint.storage.dropbox;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageServiceClient;

import epson.common.RxAsynctask;
import epson.print.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DropboxV2Client extends StorageServiceClient {

    @Override
    public Uploader getUploader(Context context,
                                UploadFileType fileType,
                                String orgFilePath, String uploadPath) {
        return new V2Uploader(context, fileType, orgFilePath, uploadPath);
    }

    @Override
    public boolean isSupportedUploadType(UploadFileType fileType) {
        return true;
    }

    @Override
    public Downloader getDownloader(final Context context, final StorageItem item,
                                                final String writeFileName) {
        return new DropboxDownloader(context, item, writeFileName);
    }

    @Override
    public Enumerator getEnumerator(Context context) {
        return new DropboxV2Enumerator();
    }

    @Override
    public String getStorageServiceName(Context context) {
        return context.getString(R.string.drop_box);
    }

    @Override
    public boolean isSignedIn(Context context) {
        // Parses the stored credential and builds the shared client before the check, so a true
        // result leaves a client ready for enumerate, download and upload.
        DropboxV2Adapter.init(context);

        return DropboxV2Adapter.hasCredential(context);
    }

    @Override
    public boolean revokeSignedInData(Activity activity) {
        DropboxV2Adapter.clearToken(activity.getApplicationContext());
        return false;
    }

    @Override
    protected boolean isValidUploadName(String nameWithoutExtension) {
        // Rejects a leading dot, names longer than 256 bytes in UTF-8 and reserved characters
    if (nameWithoutExtension.startsWith(".")) return false;

    // The limit counts bytes, not characters: a 100-character name whose characters each take 3
    // bytes in UTF-8 counts as 300 and is rejected.
    int length = 0;
        try {
            length = nameWithoutExtension.getBytes("UTF-8").length;
        } catch (Exception e) {
            return false;
        }
        if (length > 256) return false;

        // A single occurrence of any of these characters rejects the name; names that pass every
        // local check still go through the base class's rules.
        char[] invalid_chars = new char[]{'\\', '/', ':', ',', ';', '*', '?', '<', '>', '|', '#', '\u3001', '"'};
        for (char c : nameWithoutExtension.toCharArray()) {
            for (char i_ch : invalid_chars) {
                if (i_ch == c) return false;
            }
        }

        return super.isValidUploadName(nameWithoutExtension);
    }

    class DropboxDownloader extends StorageServiceClient.Downloader {
        private StorageItem mStorageItem;
        private String mWriteFilename;

        DropboxDownloader(Context context, final StorageItem item, String writeFileName) {
            this.mStorageItem = item;
            this.mWriteFilename = writeFileName;
        }

        @Override
        public void start(DownloadCompletion completion) {
            DownloadTask task = new DownloadTask(completion);
            // The order matters: doInBackground expects the StorageItem first and the target file
            // path second.
            task.execute(mStorageItem, mWriteFilename);
        }

        @Override
        public boolean isCancelable() {
            return false;
        }
    }

    static class DownloadTask extends RxAsynctask<Object, Void, Void> {
        private DownloadCompletion mDownloadCompletion;

        DownloadTask(DownloadCompletion completion) {
            mDownloadCompletion = completion;
        }

        @Override
        protected Void doInBackground(Object... params) {
            StorageItem item = null;
            FileMetadata metadata = null;
            String writeFileName = null;
            try {
                // The item's userInfo must be Dropbox FileMetadata, which holds for items the
                // enumerator built from file entries; folder items and foreign items end here with
                // ERROR.
                if ((params.length < 2) || !(params[0] instanceof StorageItem) || !(params[1] instanceof String)) {
                    throw new IllegalArgumentException();
                }
                item = (StorageItem) params[0];
                if (!(item.userInfo instanceof FileMetadata)) {
                    throw new IllegalArgumentException();
                }
                metadata = (FileMetadata) item.userInfo;
                DbxClientV2 dbxClient = DropboxV2Adapter.getClient();
                if (dbxClient == null) {
                    throw new IllegalStateException();
                }
                writeFileName = (String) params[1];
                File file = new File(writeFileName);
                // try-with-resources closes the output file on success and on failure; a failed
                // transfer can leave a partial file at writeFileName.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    String path = metadata.getPathLower();
                    String rev = metadata.getRev();

                    // Downloading by lower-case path plus revision fetches the exact version that
                    // was listed, even if the file has changed on the server since.
                    dbxClient.files().download(path, rev).download(fileOutputStream);
                }

            } catch (DbxException | IOException e) {
                // Failures still go through the completion; item or writeFileName stay null when
                // the failure came before they were read.
                mDownloadCompletion.onDownloadComplete(item, writeFileName, ProcessError.ERROR);
                return null;
            } catch (IllegalStateException | IllegalArgumentException e) {
                mDownloadCompletion.onDownloadComplete(item, writeFileName, ProcessError.ERROR);
                return null;
            }
            // The completion is invoked from within doInBackground, not from onPostExecute.
            mDownloadCompletion.onDownloadComplete(item, writeFileName, ProcessError.NONE);
            return null;
        }
    }

    private class DropboxV2Enumerator extends Enumerator {

        private DropboxV2Enumerator() {
        }

        @Override
        public StorageItem getRootItem() {
            // Uses an empty path, which the Dropbox API's listFolder treats as the root folder.
            return new StorageItem("", "", StorageItem.ItemType.DIRECTORY, null);
        }

        @Override
        public void enumerate(StorageItem dir, EnumerateCompletion completion) {
            // Runs on the calling thread: every network call finishes before the completion is
            // invoked.
            DbxClientV2 v2 = DropboxV2Adapter.getClient();
            if (null == v2) {
                completion.onEnumerateComplete(null, ProcessError.ERROR);
                return;
            }
            List<StorageItem> list = new ArrayList<>();
            ListFolderResult result = null;
            String path = dir.path;
            try {
                result = v2.files().listFolder(path);
            } catch (DbxException e) {
                e.printStackTrace();
                completion.onEnumerateComplete(null, ProcessError.ERROR);
                return;
            }
            // Converts the entries of each page, then fetches the next page with
            // listFolderContinue and the cursor while getHasMore is true. A failed continuation
            // stops paging, and the entries gathered so far are still reported with NONE.
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    StorageItem item = convertToStorageItem(metadata);
                    if (item != null) list.add(item);
                }
                if (!result.getHasMore()) {
                    break;
                } else {
                    try {
                        result = v2.files().listFolderContinue(result.getCursor());
                    } catch (DbxException e) {
                        break;
                    }
                }
            }

            // Sorted only after all pages are in, so the order comes from the comparator, not the
            // server.
            Collections.sort(list, new StorageItem.NameComparator());

            completion.onEnumerateComplete(list, ProcessError.NONE);
        }

        private StorageItem convertToStorageItem(final Metadata metadata) {
            StorageItem item = null;
            final StorageItem.ItemType itemType;
            // Files whose names fail isPrintableFilename are skipped, and any metadata that is
            // neither a file nor a folder yields null; the caller drops both.
            if (metadata instanceof FileMetadata) {
                String name = metadata.getName();
                if (!isPrintableFilename(name))
                    return null;
                itemType = StorageItem.ItemType.FILE;
            } else if (metadata instanceof FolderMetadata) {
                itemType = StorageItem.ItemType.DIRECTORY;
            } else {
                return item;
            }
            // The original metadata is kept as userInfo so that DownloadTask can read path and
            // revision from it later.
            item = new StorageItem(metadata.getName(), metadata.getPathLower(), itemType, metadata);
            return item;
        }

        @Override
        public void cleanUpResources() {

        }

        @Override
        public void setThumbnailInBackground(StorageItem item, ImageView imageView) {

        }
    }

    private class V2Uploader extends Uploader {
        private String mOrgFilePath;
        private String mUploadPath;

        V2Uploader(Context c, UploadFileType t, String orgFilePath, String uploadPath) {
            mOrgFilePath = orgFilePath;
            mUploadPath = uploadPath;
        }

        @Override
        public boolean isCancelable() {
            return false;
        }

        @Override
        public void start(UploadCompletion completion) {
            // start returns at once; the result arrives only through the completion, on a thread
            // from AsyncTask's shared pool.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new LocalUploader(mOrgFilePath, mUploadPath, completion));
        }
    }

    private static class LocalUploader implements Runnable {

        private String mOrgFilePath;
        private String mUploadFilename;
        private UploadCompletion mNotifier;

        LocalUploader(String org_file_path, String upload_filename, UploadCompletion notifier) {
            mOrgFilePath = org_file_path;
            mUploadFilename = upload_filename;
            mNotifier = notifier;
        }

        @Override
        public void run() {
            DbxClientV2 client;
            if (null == mOrgFilePath || (null == mUploadFilename)) {
                mNotifier.onUploadComplete(mOrgFilePath, mUploadFilename, ProcessError.ERROR);
                return;
            }

            if (null == (client = DropboxV2Adapter.getClient())) {
                // Without a client, the completion gets null paths instead of the ones given.
                mNotifier.onUploadComplete(null, null, ProcessError.ERROR);
                return;
            }
            // Every upload goes into one fixed top-level folder, with the given name appended as
            // is.
            String path = "/Epson iPrint/" + mUploadFilename;

            InputStream in = null;
            FileMetadata metadata = null;
            try {
                in = new FileInputStream(mOrgFilePath);
                // ADD mode with autorename never overwrites: if the path is taken, Dropbox stores
                // the file under a changed name.
                metadata = client.files().uploadBuilder(path)
                                .withMode(WriteMode.ADD)
                                .withAutorename(true)
                                .uploadAndFinish(in);
            } catch (DbxException | IOException e) {
                mNotifier.onUploadComplete(mOrgFilePath, mUploadFilename, ProcessError.ERROR);
                return;
            } finally {
                // Closing in finally releases the stream on success and on failure; an error while
                // closing is ignored.
                try {
                    if(in != null) in.close();
                } catch (IOException e) {
                    // 無視
                }
            }
            if (null == metadata) {
                mNotifier.onUploadComplete(mOrgFilePath, mUploadFilename, ProcessError.ERROR);
            }

            mNotifier.onUploadComplete(mOrgFilePath, mUploadFilename, ProcessError.NONE);
        }
    }
}
