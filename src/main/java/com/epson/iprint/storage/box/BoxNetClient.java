/*
 * Adapts the Box SDK to the app's StorageServiceClient interface as a lazily created singleton.
 * Construction installs BoxAuthStorage, writes the client credentials into BoxConfig and creates a
 * BoxSession. If a user is already signed in, it also builds the folder and file API objects,
 * which setLoginStatus keeps in step with sign-in. Uploader, Downloader and Enumerator instances
 * each start a worker thread that calls the private synchronous helpers and reports the outcome
 * through the caller's completion listener. Uploads go to a fixed folder under the root, found or
 * created on demand, and retry with a numbered name while the server reports a single conflicting
 * file.
 */
package com.epson.iprint.storage.box;

import android.app.Activity;
import android.content.Context;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxApiSearch;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxEntity;
import com.box.androidsdk.content.models.BoxError;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.epson.iprint.storage.SecureKeyStore;
import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageServiceClient;

import epson.print.IprintApplication;
import epson.print.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Box SDK ラッパー Singleton.
 * ログイン処理は別ActivityなのでActivityに依存しないものとする。
 *
 */
public class BoxNetClient extends StorageServiceClient {
    /**
     * Created once by getInstance, which holds the class lock.
     */
    private static BoxNetClient sBoxClient;

    /**
     * Incremented by uploadOrUpdate on each 409 with one conflicting file, and reset to 0 in
     * UploadThread's finally block after every upload. As an instance field it is shared by all
     * uploads through this client.
     */
    private int mNConflict = 0;  // 衝突ファイル枝番。 同期アップロード用カウンタ。0の場合は重複なので枝番なし。

    /**
     * Runs one upload on its own thread. On success the listener gets the local path and online
     * name; on a BoxException or IOException it gets nulls and ERROR.
     */
    private static class UploadThread extends Thread {
        private final BoxNetClient mBoxClient;
        private final UploadCompletion mUploadEndListener;
        private final String mOrigLocalFilePath;
        private final String mUploadOnlineName;
        private UploadThread(BoxNetClient boxClient, UploadCompletion listener, String path, String name) {
            super("upload-box");
            mBoxClient = boxClient;
            mUploadEndListener = listener;
            mOrigLocalFilePath = path;
            mUploadOnlineName = name;
        }
        @Override
        public void run() {
            File srcFile = new File(mOrigLocalFilePath);
            try {
                // The destination folder name is fixed here, so every upload lands in the same
                // root-level folder.
                mBoxClient.uploadFileToFolder(srcFile, "Epson iPrint", mUploadOnlineName);
                mUploadEndListener.onUploadComplete(mOrigLocalFilePath, mUploadOnlineName, ProcessError.NONE);
            } catch (BoxException | IOException e) {
                mUploadEndListener.onUploadComplete(null, null, ProcessError.ERROR);
            } finally {
                mBoxClient.mNConflict = 0; // ここで初期化
            }
        }
    }

    /**
     * Runs one download. cancel only sets a flag that is checked after the transfer returns or
     * fails, so the transfer itself runs on, but its result is reported as CANCELED.
     */
    private static class DownloadThread extends Thread {
        private final BoxNetClient mBoxClient;
        private final DownloadCompletion mDownloadEndListener;
        private final StorageItem mOnlineStorageItem;
        private final String mLocalPath;
        /**
         * volatile so that the flag set by cancel on the caller's thread is seen by run.
         */
        private volatile boolean mCanceled;
        private DownloadThread(BoxNetClient boxClient, DownloadCompletion listener,
                               StorageItem storageItem, String localPath) {
            super("download-box");
            mBoxClient = boxClient;
            mDownloadEndListener = listener;
            mOnlineStorageItem = storageItem;
            mLocalPath = localPath;
            mCanceled = false;
        }
        @Override
        public void run() {
            try {
                mBoxClient.downloadFile(mOnlineStorageItem.path, mLocalPath);
                if (mCanceled) { // キャンセルされた場合は完了していてもキャンセル扱いとする
                    mDownloadEndListener.onDownloadComplete(null, null, ProcessError.CANCELED);
                } else {
                    mDownloadEndListener.onDownloadComplete(mOnlineStorageItem, mLocalPath, ProcessError.NONE);
                }
            } catch (IOException | BoxException e) {
                if (mCanceled) {
                    mDownloadEndListener.onDownloadComplete(null, null, ProcessError.CANCELED);
                } else {
                    mDownloadEndListener.onDownloadComplete(null, null, ProcessError.ERROR);
                }
            }
        }
        public void cancel() {
            mCanceled = true;
        }
    }

    /**
     * Lists one folder level on its own thread and hands the filtered items, or null with ERROR,
     * to the listener.
     */
    private static class ListThread extends Thread {
        private final BoxNetClient mBoxClient;
        private final EnumerateCompletion mCompleteListener;
        private final String mBaseFolderId;
        private ListThread(BoxNetClient boxClient, EnumerateCompletion listener, String baseFolderId) {
            super("list-box");
            mBoxClient = boxClient;
            mCompleteListener = listener;
            mBaseFolderId = baseFolderId;
        }
        @Override
        public void run() {
            try {
                ArrayList<StorageItem> firstItemList = mBoxClient.listFolder(mBaseFolderId);
                mCompleteListener.onEnumerateComplete(firstItemList, ProcessError.NONE);
            } catch (BoxException e) {
                mCompleteListener.onEnumerateComplete(null, ProcessError.ERROR);
            }
        }
    }

    /**
     * mBoxApiFolder and mBoxApiFile are built from this session by setLoginStatus(true) and nulled
     * by setLoginStatus(false). listFolder and downloadFile throw IllegalStateException while they
     * are null.
     */
    private BoxSession mBoxSession;
    private BoxApiFolder mBoxApiFolder;
    private BoxApiFile mBoxApiFile;

    public static synchronized BoxNetClient getInstance() {
        if (sBoxClient == null) {
            sBoxClient = new BoxNetClient();
        }

        return sBoxClient;
    }

    /**
     * The auth storage is installed first so that the later isSignedIn check, which asks
     * BoxAuthentication for the last user id, can resolve it from the store. Only after that are
     * the API objects built for an existing sign-in.
     */
    private BoxNetClient() {

        BoxAuthentication.AuthStorage storage = new BoxAuthStorage();
        BoxAuthStorage.deleteOldData(); // for old data
        BoxAuthentication.getInstance().setAuthStorage(storage);

        configureClient();
        initSession();
        if (isSignedIn(IprintApplication.getInstance())) {
            setLoginStatus(true);
        }
    }

    private void configureClient() {
        SecureKeyStore keyStore = new SecureKeyStore();
        Context context = IprintApplication.getInstance();
        // Credentials come from SecureKeyStore and are placed in static BoxConfig fields, so this
        // runs in the constructor before any session can authenticate.
        BoxConfig.CLIENT_ID = keyStore.getApiKeyC(context);
        BoxConfig.CLIENT_SECRET = keyStore.getSecKeyC(context);
        BoxConfig.REDIRECT_URL = "http://127.0.0.1";
    }

    //
    // 各種インスタンス生成
    //
    @Override
    public Uploader getUploader(Context context, final UploadFileType mimeType, final String localPath,
                                final String uploadFilename) {
        // Each start launches a fresh UploadThread, and the uploader reports itself as not
        // cancelable.
        return new Uploader() {
            @Override
            public void start(UploadCompletion uploadCompletion) {
                new UploadThread(BoxNetClient.this, uploadCompletion, localPath, uploadFilename).start();
            }
            @Override
            public boolean isCancelable() {
                return false;
            }
        };
    }

    @Override
    public boolean isSupportedUploadType(UploadFileType uploadFileType) {
        // Reports every upload type as unsupported, whatever the argument.
        return false;
    }

    @Override
    public Downloader getDownloader(Context context, final StorageItem storageItem, final String localPath) {
        // Returns null instead of a Downloader when either argument is missing, so callers must
        // check the result.
        if (storageItem == null || localPath == null) {
            return null;
        }

        return new Downloader() {
            private DownloadThread mDownloadThread;

            @Override
            public void start(DownloadCompletion downloadCompletion) {

                if (downloadCompletion == null) { // リスナーなければ開始しない
                    return;
                }

                // start and cancel synchronize on the anonymous Downloader, so cancel sees the
                // thread from the latest start. A cancel before start does nothing. A second start
                // launches another thread, and only the newer thread can then be cancelled.
                synchronized (this) {
                    mDownloadThread = new DownloadThread(BoxNetClient.this, downloadCompletion, storageItem, localPath);
                    mDownloadThread.start();
                }
            }

            @Override
            public void cancel() {
                synchronized (this) {
                    if (mDownloadThread != null) {
                        mDownloadThread.cancel();
                    }
                }
            }

            @Override
            public boolean isCancelable() {
                return true;
            }
        };
    }

    @Override
    public Enumerator getEnumerator(Context context) {
        return new Enumerator() {
            @Override
            public StorageItem getRootItem() {
                // The name is empty and the path holds a Box folder id, which enumerate passes on
                // as the folder to list.
                return new StorageItem("", "0", StorageItem.ItemType.DIRECTORY);  // Box では 0 が root ID
            }

            @Override
            public void enumerate(StorageItem item, EnumerateCompletion enumerateCompletion) {
                if (item == null || enumerateCompletion == null) {
                    return;
                }

                // A null path falls back to the root id "0"; otherwise the path is used as a Box
                // folder id, as produced by listFolder.
                String baseFolderId = (item.path == null) ?
                        "0" : item.path;

                new ListThread(BoxNetClient.this, enumerateCompletion, baseFolderId).start();
            }
        };
    }

    /**
     * サインイン中か
     *
     * @param context context
     * @return サインイン中であれば <code>true</code>
     */
    @Override
    public boolean isSignedIn(Context context) {
        // A null context counts as signed out. Otherwise, being signed in requires both a session
        // and a last-authenticated user id from BoxAuthentication, which BoxAuthStorage persists.
        // Token validity is not checked here.
        if (context == null) {
            return false;
        }
        //以下を見てログイン状態を判断
        return !(mBoxSession == null ||
                BoxAuthentication.getInstance().getLastAuthenticatedUserId(context) == null);
    }

    /**
     * サインイン情報の削除
     *
     * @param activity activity
     * @return 処理された場合<code>true</code>
     */
    @Override
    public boolean revokeSignedInData(Activity activity) {
        // Sign-out is handed to BoxNetSignInActivity in logout mode. This returns true as soon as
        // the activity is started, before the logout completes.
        activity.startActivity(BoxNetSignInActivity.getLogoutIntent(activity));
        return true;
    }

    /**
     * ストレージサービス名の取得
     *
     * @param context context
     * @return サービス名
     */
    @Override
    public String getStorageServiceName(Context context) {
        return context.getString(R.string.box_net);
    }


    //
    // Box 独自: ログイン・ログアウト処理
    //
    public void boxLogout() {
        // Blocks until the SDK's logout task finishes, which is why it is called from LogoutTask's
        // background work. Interruption and execution failures are swallowed.
        BoxFutureTask<BoxSession> request = mBoxSession.logout();
        try {
            request.get();
        } catch (InterruptedException | ExecutionException e) {
            //ignore
        }
    }

    public void initSession() {
        // A new session replaces the old one, but the API objects keep pointing at the previous
        // session until setLoginStatus runs again.
        mBoxSession = new BoxSession(IprintApplication.getInstance());
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener authListener) {
        mBoxSession.setSessionAuthListener(authListener);
    }

    public void authenticate() {
        // The outcome of authenticate arrives later through the AuthListener registered with
        // setSessionAuthListener.
        if(mBoxSession == null) {
            throw new IllegalStateException();
        }
        mBoxSession.authenticate(IprintApplication.getInstance());
    }

    public void setLoginStatus(boolean isLoggedIn) {
        // Signing in with no session leaves the API objects unchanged. Signing out nulls them, so
        // listing and downloading then fail fast with IllegalStateException.
        if (isLoggedIn) {
            if (mBoxSession == null) {
                return;
            }
            mBoxApiFolder = new BoxApiFolder(mBoxSession);
            mBoxApiFile = new BoxApiFile(mBoxSession);
        } else {
            mBoxApiFolder = null;
            mBoxApiFile = null;
        }
    }

    //
    // Box 独自: アップロード (同期処理) sync
    //
    private void uploadFileToFolder(File file, String targetFolder,
                                   String uploadFileName) throws IOException, BoxException {
        if (mBoxSession == null) {
            throw new IOException("Box session not initialized");
        }

        // 指定フォルダの ID を取得
        String folderId = findOrCreateFolder(targetFolder);
        // findOrCreateFolder returns null only when creation yields no folder; failures while
        // searching or creating arrive as BoxException instead.
        if (folderId == null) {
            throw new IOException("box folder can not create");
        }

        uploadOrUpdate(file, uploadFileName, folderId);
    }

    private void uploadOrUpdate(File file, String uploadFileName, String folderId)
            throws IOException, BoxException {
        // アップロード実行
        try {
            // mNConflict starts at 0, so the first attempt uses the name as given. Each retry
            // rebuilds the name from the original uploadFileName, never from an already numbered
            // one.
            if (mNConflict == 0) {
                uploadFile(file, uploadFileName, folderId);
            } else {
                String uploadFileName2 = newUploadOnlineName(uploadFileName, mNConflict);
                uploadFile(file, uploadFileName2, folderId);
            }
        } catch (BoxException boxEx) {
            // 例外発生して、原因がファイル名の衝突時の場合は枝番を付けて再アップロードする
            BoxError error = boxEx.getAsBoxError();
            // Status 409 is HTTP Conflict. Any other status, or an exception without a BoxError,
            // is rethrown unchanged.
            if (error != null && error.getStatus().intValue() == 409) {
                // Conflict: ファイル名の衝突。
                ArrayList<BoxEntity> conflicts = error.getContextInfo().getConflicts();
                if (conflicts == null) {
                    throw boxEx;
                }

                // Only a conflict with exactly one existing file triggers a retry, with the
                // counter raised by one: report.pdf, then report (1).pdf, then report (2).pdf. A
                // folder conflict or several conflicts are rethrown. The recursion stops only when
                // an upload succeeds or a different error occurs.
                if (conflicts.size() == 1 && conflicts.get(0) instanceof BoxFile) {
                    mNConflict++;
                    uploadOrUpdate(file, uploadFileName, folderId);
                } else {
                    throw boxEx;
                }
            } else {
                // その他例外の場合はそのまま投げる
                throw boxEx;
            }
        }
    }


    /**
     * Inserts " (n)" before a trailing .jpg or .pdf; for example, photo.jpg with n = 2 gives photo
     * (2).jpg. The extension match is case-sensitive.
     */
    private String newUploadOnlineName(String src, int n) {
        String add = " (" + n + ")";
        int ext = 0;
        if (src.endsWith(".jpg")) {
            ext = src.lastIndexOf(".jpg");
        } else if (src.endsWith(".pdf")) {
            ext = src.lastIndexOf(".pdf");
        }
        return src.substring(0, ext) + add + src.substring(ext, src.length());
    }

    /**
     * ファイルアップロード
     *
     * 同期処理
     * @param file ファイル
     * @param uploadFileName アップロードファイル名
     * @param folderId フォルダID
     */
    private void uploadFile(File file, String uploadFileName, String folderId) throws IOException, BoxException {
        // try-with-resources closes the stream whether send returns or throws. The request goes
        // through mBoxApiFile, so setLoginStatus(true) must have run first.
        try (InputStream inputStream = new FileInputStream(file)){
            mBoxApiFile.getUploadRequest(inputStream, uploadFileName, folderId).send();
        }
    }

    /**
     * ファイルアップロード
     *
     * 既存ファイルの新しいバージョンとしてアップロードを行う。
     *
     * @param file アップロードするファイル
     * @param updateFile 更新するファイル
     */
    @SuppressWarnings("unused")
    private void uploadNewVersion(File file, BoxFile updateFile) throws IOException, BoxException {
        try (InputStream inputStream = new FileInputStream(file)){
            mBoxApiFile.getUploadNewVersionRequest(inputStream, updateFile.getId()).send();
        }
    }


    /**
     * フォルダのID取得
     *
     * @param targetFolder フォルダ名
     * @return フォルダのID。作成失敗の場合null。
     */
    private String findOrCreateFolder(String targetFolder) throws BoxException {
        // Looks the name up among the root's direct children first and creates the folder in the
        // root only when no folder of that name exists, so repeated uploads reuse one folder.
        String folderId = searchRootFolder(targetFolder);
        if (folderId != null) { return folderId; } // 検索成功

        // フォルダがない場合新規作成
        BoxFolder folder = createFolder(targetFolder);
        return folder == null ? null : folder.getId();
    }

    @SuppressWarnings("unused") // 未使用メソッド
    private String searchFolderInRoot(String targetFolder) throws BoxException {
        String query = "^" + targetFolder.replaceFirst(" .$", ""); // 末尾の " X" を除いた名前で検索してから絞込。
        BoxApiSearch apiSearch = new BoxApiSearch(mBoxSession);
        for (int offset = 0, limit = 3; ; offset += limit) {
            BoxIteratorItems items = apiSearch.getSearchRequest(query)
                    .setOffset(offset).setLimit(limit)
                    .limitType("folder")
                    .limitAncestorFolderIds(new String[]{"0"}).send(); // 検索スコープをルート以下に限定
            if (!items.iterator().hasNext()) {
                break;
            }
            for (BoxItem item : items) {
                if (targetFolder.equals(item.getName())) {
                    return item.getId();
                }
            }
        }
        return null;
    }

    private String searchRootFolder(String targetFolder) throws BoxException {
        // Only the items returned by this single request are scanned. A match needs both the exact
        // name and the type "folder", so a file with the same name is ignored.
        for (BoxItem item : mBoxApiFolder.getItemsRequest("0").send()) {
            if (targetFolder.equals(item.getName()) && "folder".equals(item.getType())) {
                return item.getId();
            }
        }
        return null;
    }

    private BoxFolder createFolder(String targetFolder) throws BoxException {
        // The parent is the root id "0", so the folder is always created at top level.
        return mBoxApiFolder.getCreateRequest("0", targetFolder).send();
    }

    /**
     * フォルダ内容リスト
     * @param baseFolderId ベースフォルダID
     * @return 内容
     * @throws BoxException 例外
     */
    private ArrayList<StorageItem> listFolder(String baseFolderId) throws BoxException {

        // Requires setLoginStatus(true) to have built the API object; otherwise this fails before
        // any network call.
        if (mBoxApiFolder == null) {
            throw new IllegalStateException();
        }

        ArrayList<StorageItem> allItems = new ArrayList<>();
        BoxIteratorItems items;
        items = mBoxApiFolder.getItemsRequest(baseFolderId).send();
        for (BoxItem item : items) {
            String filename = item.getName();
            String path = item.getId();
            // Folders are always kept, and files only when isPrintableFilename accepts their name.
            // The item id, not a path, becomes StorageItem.path so it can be passed back to
            // enumerate or downloadFile.
            if (filterBoxItem(item)) {
                StorageItem storageItem = new StorageItem(filename, path, item instanceof BoxFolder ? StorageItem.ItemType.DIRECTORY : StorageItem.ItemType.FILE);
                allItems.add(storageItem);
            }
        }
        return allItems;
    }


    private boolean filterBoxItem(BoxItem item) {
        return item instanceof BoxFolder || isPrintableFilename(item.getName());
    }

    //
    // Box 独自: ファイルのダウンロード (同期処理) sync
    //

    /**
     * ファイルダウンロード
     *
     * @param fileId      ファイルID
     * @param localOutputPath 出力先
     * @throws IOException 入出力エラー
     */
    private void downloadFile(String fileId, String localOutputPath) throws IOException, BoxException {
        // Fails before touching the local file if the file API object has not been built by
        // setLoginStatus(true).
        if (mBoxApiFile == null) {
            throw new IllegalStateException();
        }
        File localOutputFile = new File(localOutputPath);
        // The local file is created up front. The result of createNewFile is ignored, so an
        // existing file at that path is reused as the download target.
        localOutputFile.createNewFile();
        mBoxApiFile.getDownloadRequest(localOutputFile, fileId).send();
    }

}
