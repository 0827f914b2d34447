/*
 * SkyDrive storage client built on the Live SDK that supplies a folder browser, a downloader, an
 * uploader and the sign-in state. All instances share static state. getAuthClient creates the auth
 * client once and blocks until its initialization has had a chance to restore a session from the
 * stored refresh token. setSession installs or clears that session together with the
 * LiveConnectClient used for listing, download and upload. Enumerate and upload rebuild the
 * connect client on demand and clear the sign-in if they cannot, and listings are filtered down to
 * folders and printable files.
 */
package com.epson.iprint.storage.skydrive;

import android.content.Context;

import com.epson.iprint.storage.SecureKeyStore;
import com.epson.iprint.storage.StorageItem;
import com.epson.iprint.storage.StorageSecureStore;
import com.epson.iprint.storage.StorageServiceClient;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveDownloadOperationListener;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;

import epson.print.R;
import epson.print.Util.EPLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveClient extends StorageServiceClient {

    protected static final String TAG="SkyDriveClient";

    /**
     * Root path returned by getRootItem, and the parent to which the upload folder's create
     * request is posted.
     */
    private static final String HOME_FOLDER = "me/skydrive";  // SkyDriveホームフォルダ。
    /**
     * Milliseconds getAuthClient waits for initialize to report back; 15000 is 15 seconds.
     */
    private static final int COMNICATION_TIMEOUT = 15000;

    /**
     * Permission scopes requested both when initializing the auth client here and in the
     * interactive login of SkyDriveSignInActivity.
     */
    public static final String[] SCOPES = new String[] { "wl.offline_access", "wl.skydrive", "wl.skydrive_update" };

    /**
     * Process-wide state shared by every instance: mAuthClient is created once by getAuthClient,
     * while mSession and mConnectClient are set or cleared together only by setSession.
     */
    private static LiveAuthClient mAuthClient;

    private static LiveConnectClient mConnectClient;
    private static LiveConnectSession mSession;
    /**
     * Key whose presence in a response object marks a failed call; every result parser checks it
     * before reading any data.
     */
    private static final String JSON_ERROR = "error";

    /**
     * Values of an entry's type field: enumerate maps folder and album to directories and file and
     * photo to files, and getUploadFolder accepts only folder.
     */
    public static final String TYPE_FOLDER = "folder";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_FILE = "file";

    // initialize()の完了を待ち合わせるためのフラグ
    static volatile boolean bfinishInitialize = false;

    public SkyDriveClient() {
        super();
    }

    /*
     * ==================================================================================
     * ダウンローダ
     * ==================================================================================
     */
    @Override
    public Downloader getDownloader(final Context context, final StorageItem item, final String localPath) {
        // Each downloader keeps its own cancel flags and operation handle; the completion callback
        // is stored only in start, so cancel can notify only after start has run.
        return new Downloader() {

            // Volatile so a cancel() made from any thread is seen by the progress callback;
            // bCanceledNoticed marks that the progress path already reported CANCELED.
            volatile boolean bCanceled = false;
            volatile boolean bCanceledNoticed = false;
            LiveDownloadOperation operation = null;
            DownloadCompletion downloadedCompletion = null;

            @Override
            public boolean isCancelable() {
                return true;
            }

            @Override
            public void start(final DownloadCompletion downloaded) {
                EPLog.v(TAG, "Start download.");
                File file = new File(localPath);

                downloadedCompletion = downloaded;
                bCanceled = false;
                bCanceledNoticed = false;
                // Downloads the item's content endpoint, item.path plus /content, straight into
                // localPath; this path needs mConnectClient already set, because unlike enumerate
                // and upload it does not rebuild it.
                operation = mConnectClient.downloadAsync(item.path + "/content",
                        file, new LiveDownloadOperationListener() {
                            @Override
                            public void onDownloadProgress(int totalBytes,
                                                           int bytesRemaining, LiveDownloadOperation operation) {
                                // The logged figure is the share still remaining, not the share
                                // done: with totalBytes 2000 and bytesRemaining 500 it prints 25%.
                                EPLog.d(TAG, "Downloading ... " + bytesRemaining
                                        + " bytesRemaining (" + (100 * bytesRemaining / totalBytes) + "%)");

                                // In this callback a cancellation takes effect only when a
                                // progress event arrives after cancel() set the flag.
                                if (bCanceled) {
                                    EPLog.w(TAG, "Cancel download.");
                                    operation.cancel();
                                    downloaded.onDownloadComplete(null, null, ProcessError.CANCELED);
                                    bCanceledNoticed = true;  // キャンセルしたことを保持する
                                }

                            }

                            @Override
                            public void onDownloadFailed(LiveOperationException e,
                                                         LiveDownloadOperation operation) {
                                EPLog.d(TAG, "onDownloadFailed()");
                                // Failure is reported with no item and no path.
                                downloaded.onDownloadComplete(null, null, ProcessError.ERROR);
                            }

                            @Override
                            public void onDownloadCompleted(LiveDownloadOperation operation) {
                                EPLog.d(TAG, "onDownloadCompleted()");
                                // cancel()され、すでに通知した場合は、遅れてきたonDownloadCompleted()はいらない
                                if (bCanceledNoticed == false) {
                                    // Success hands the original item and localPath back to the
                                    // caller.
                                    downloaded.onDownloadComplete(item, localPath, ProcessError.NONE);
                                }
                            }
                        });
            }

            // キャンセルされた場合、通常のonComplitは降ってくるか不明なので
            // Downloadが Silent処理な、MainActivityから押された場合はこちらでnotifyしないと
            // ダウンロードマネージャがいつまでたってもcancel状態にならない
            @Override
            public void cancel() {
                super.cancel();

                bCanceled = true;
                // operation stays null until start has called downloadAsync, so a cancel before
                // that only sets the flag and sends no notification.
                if (operation != null) {
                    EPLog.w(TAG, "Force cancel download.");
                    operation.cancel();
                    downloadedCompletion.onDownloadComplete(null, null, ProcessError.CANCELED);
                }
            }
        };
    }

    /*
     * ==================================================================================
     * アップローダ
     * ==================================================================================
     */
    @Override
    public boolean isSupportedUploadType(UploadFileType type) {
        // Returns false for every upload type.
        return false;
    }

    @Override
    public Uploader getUploader(final Context context, UploadFileType type, final String localPath, final String uploadFilename) {
        return new Uploader() {
            // Volatile so a cancel() from any thread is seen between the steps of start and in
            // each progress event.
            volatile boolean bCanceled = false;

            @Override
            public boolean isCancelable() {
                return true;
            }

            @Override
            public void start(final UploadCompletion uploaded) {
                EPLog.v(TAG, "Start upload");

                bCanceled = false;

                // Lazy session setup: getAuthClient tries to restore a session from the stored
                // refresh token. If no connect client results, setSession(null) clears the stored
                // token and the auth client before ERROR is reported.
                if (mConnectClient == null) {
                    // mConnectClient初期化
                    SkyDriveClient.getAuthClient(context);
                    if (mConnectClient == null) {
                        SkyDriveClient.setSession(null);
                        uploaded.onUploadComplete(null, null, ProcessError.ERROR);
                        return;
                    }
                }

                // "Epson iPrint"フォルダがあるかどうかチェック。無かった場合は作成
                if (bCanceled) {
                    EPLog.w(TAG, "cancel before getUploadFolder()");
                    uploaded.onUploadComplete(null, null, StorageServiceClient.ProcessError.CANCELED);
                    return;
                }
                // getUploadFolder makes blocking network requests and has no cancel check of its
                // own, so the flag is tested just before and just after it.
                StorageItem item = getUploadFolder();
                if (bCanceled) {
                    EPLog.w(TAG, "cancel after getUploadFolder()");
                    uploaded.onUploadComplete(null, null, StorageServiceClient.ProcessError.CANCELED);
                    return;
                }
                if (item == null) {
                    uploaded.onUploadComplete(null, null, StorageServiceClient.ProcessError.ERROR);
                    return;
                }

                // upload
                try {
                    File file = new File(localPath);
                    // The stream is closed by the listener's finish() on cancel, failure or
                    // completion; if the file cannot be opened, the catch below reports ERROR and
                    // no upload starts.
                    final FileInputStream is = new FileInputStream(file);

                    // OverwriteOption.Rename asks the service to keep any existing file with the
                    // same name and to store this one under a different name.
                    mConnectClient.uploadAsync(item.path, uploadFilename, is, OverwriteOption.Rename, new LiveUploadOperationListener() {
                        @Override
                        public void onUploadProgress(int totalBytes, int bytesRemaining, LiveOperation operation) {
                            EPLog.d(TAG, "Uploding ... " + bytesRemaining +
                                    " bytesRemaining (" + (100 * bytesRemaining / totalBytes) + "%)");
                            if (bCanceled) {
                                EPLog.w(TAG, "Canceled upload.");
                                operation.cancel();
                                uploaded.onUploadComplete(null, null, StorageServiceClient.ProcessError.CANCELED);
                                finish(); // InputStream is を解放
                            }
                        }

                        @Override
                        public void onUploadFailed(LiveOperationException exception,
                                                   LiveOperation operation) {
                            EPLog.d(TAG, "onUploadFailed()");
                            uploaded.onUploadComplete(null, null, ProcessError.ERROR);
                            finish(); // InputStream is を解放
                        }

                        @Override
                        public void onUploadCompleted(LiveOperation operation) {
                            EPLog.d(TAG, "onUploadCompleted()");

                            // onUploadCompleted()は、アップロード途中のエラーでも呼ばれるので、判定が必要
                            JSONObject result = operation.getResult();
                            // Only the presence of the error key decides the outcome; no item or
                            // path is returned, even on success.
                            boolean bError = result.has(JSON_ERROR);
                            if (bError) {
                                uploaded.onUploadComplete(null, null, ProcessError.ERROR);
                            } else {
                                uploaded.onUploadComplete(null, null, ProcessError.NONE);
                            }
                            finish(); // InputStream is を解放
                        }
                        void finish() {
                            try {
                                is.close();
                            } catch (IOException e) {}
                        }
                    }, null /* state */);
                } catch (Exception e) {
                    e.printStackTrace();
                    uploaded.onUploadComplete(null, null, ProcessError.ERROR);
                }
            }

            @Override
            public void cancel() {
                super.cancel();
                bCanceled = true;
            }

            // Looks for the upload folder among the root's direct children, or creates it under
            // HOME_FOLDER, and returns it as a DIRECTORY item built from the entry's name and id.
            // Any request exception, error response or JSON failure returns null. It makes
            // blocking calls on whichever thread runs start.
            StorageItem getUploadFolder() {
                EPLog.v(TAG, "Called getUploadFolder()");

                StorageItem root = getEnumerator(context).getRootItem();

                LiveOperation operation = null;
                try {
                    // With the root from getRootItem, this requests me/skydrive/files.
                    operation = mConnectClient.get(root.path + "/files");
                } catch (LiveOperationException e) {
                    e.printStackTrace();
                    return null;
                }
                JSONObject result = operation.getResult();

                if (result.has(JSON_ERROR)) {
                    JSONObject error = result.optJSONObject(JSON_ERROR);
                    String message = error.optString("message");
                    String code = error.optString("code");
                    EPLog.e(TAG, code + ": " + message);
                    return null;
                }

                //アイテムを取得してフォルダ内を確認
                JSONArray items = result.optJSONArray("data");
                // A match needs both the exact folder name and type folder, so a file with that
                // name is skipped; the first matching folder is returned.
                for (int i = 0; i < items.length(); i++) {
                    String type = items.optJSONObject(i).optString("type");
                    if ("Epson iPrint".equals(items.optJSONObject(i).optString("name"))
                            && TYPE_FOLDER.equals(type)
                            ) {
                        EPLog.v(TAG, "Found folder.");
                        return new StorageItem(items.optJSONObject(i).optString("name"),
                                items.optJSONObject(i).optString("id"),
                                StorageItem.ItemType.DIRECTORY);
                    }
                }

                //フォルダが無い場合は作成
                JSONObject folder = new JSONObject();
                // Reached only when no folder matched; the request body carries nothing but the
                // name.
                try {
                    folder.put("name", "Epson iPrint");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                LiveOperation createFolderOperation;
                try {
                    createFolderOperation = mConnectClient.post(HOME_FOLDER, folder);
                } catch (LiveOperationException e) {
                    e.printStackTrace();
                    return null;
                }
                JSONObject createResult = createFolderOperation.getResult();

                if (createResult.has(JSON_ERROR)) {
                    JSONObject error = createResult.optJSONObject(JSON_ERROR);
                    String message = error.optString("message");
                    String code = error.optString("code");
                    EPLog.e(TAG, code + ": " + message);
                    return null;
                }
                EPLog.v(TAG, "Created folder.");
                // The new folder's name and id are read from the top level of the create response.
                return new StorageItem(createResult.optString("name"),
                        createResult.optString("id"),
                        StorageItem.ItemType.DIRECTORY);
            }
        };
    }


    /*
     * ==================================================================================
     * ナビゲーション
     * ==================================================================================
     */
    @Override
    public Enumerator getEnumerator(final Context context) {
        // The enumerator holds no state of its own; it reads the shared mConnectClient, so its
        // results depend on the session last set by setSession.
        return new Enumerator() {

            @Override
            public StorageItem getRootItem() {
                // The root is a directory addressed only by HOME_FOLDER; no name is set.
                StorageItem rootItem = new StorageItem();
                rootItem.path = HOME_FOLDER;
                rootItem.type = StorageItem.ItemType.DIRECTORY;
                return rootItem;
            }

            /**
             * 対象アイテムのサブエントリ一覧を取得する
             */
            @Override
            public void enumerate(StorageItem item, final EnumerateCompletion enumeratedCallback) {
                EPLog.v(TAG, "Start enumerate.");

                // Same lazy setup as in the uploader: a missing connect client is rebuilt through
                // getAuthClient, and on failure the stored sign-in is cleared and ERROR reported.
                if (mConnectClient == null) {
                    // mConnectClient初期化
                    SkyDriveClient.getAuthClient(context);
                    if (mConnectClient == null) {
                        SkyDriveClient.setSession(null);
                        enumeratedCallback.onEnumerateComplete(null, ProcessError.ERROR);
                        return;
                    }
                }


                // Asynchronous listing of item.path plus /files; the outcome goes to
                // enumeratedCallback from this listener, never as a return value.
                mConnectClient.getAsync(item.path+"/files", new LiveOperationListener() {
                    @Override
                    public void onComplete(LiveOperation operation) {
                        ArrayList<StorageItem> list = new ArrayList<>();

                        JSONObject result = operation.getResult();
                        if (result.has(JSON_ERROR)) {
                            JSONObject error = result.optJSONObject(JSON_ERROR);
                            String message = error.optString("message");
                            String code = error.optString("code");
                            EPLog.e(TAG, code + ": " + message);
                            enumeratedCallback.onEnumerateComplete(null, ProcessError.ERROR);
                            return;
                        }

                        JSONArray items = result.optJSONArray("data");
                        // Entries are sorted by type and every other type is dropped: a folder, a
                        // photo and an entry of some other type give one DIRECTORY and one FILE.
                        for (int i = 0; i < items.length(); i++) {
                            String type = items.optJSONObject(i).optString("type");

                            if (TYPE_FOLDER.equals(type)
                                    || TYPE_ALBUM.equals(type)) {
                                list.add(new StorageItem(items.optJSONObject(i).optString("name"),
                                        items.optJSONObject(i).optString("id"),
                                        StorageItem.ItemType.DIRECTORY));

                            } else if (TYPE_FILE.equals(type)
                                    || TYPE_PHOTO.equals(type)) {
                                list.add(new StorageItem(items.optJSONObject(i).optString("name"),
                                        items.optJSONObject(i).optString("id"),
                                        StorageItem.ItemType.FILE));

                            }
                        }

                        //印刷できないファイルタイプをフィルター
                        ArrayList<StorageItem> foundItems = (ArrayList)getPrintableItems(list);
                        // The raw ArrayList cast above holds because getPrintableItems always
                        // builds an ArrayList.
                        enumeratedCallback.onEnumerateComplete(foundItems, ProcessError.NONE);
                    }

                    @Override
                    public void onError(LiveOperationException exception, LiveOperation operation) {
                        EPLog.e(TAG, exception.getMessage());
                        // 誘導まではしない
                        // エラーでも通知して、終わるだけ
                        enumeratedCallback.onEnumerateComplete(null, ProcessError.ERROR);
                    }
                });
            }

            // Keeps every directory, plus each file that isPrintableFileTypes accepts, in the
            // original order.
            List<StorageItem> getPrintableItems(List<StorageItem> items) {
                List<StorageItem> foundItems = new ArrayList<>();
                for (StorageItem item : items) {
                    if (item.type == StorageItem.ItemType.FILE) {
                        if (isPrintableFileTypes(item)) {
                            foundItems.add(item);
                        }
                    } else {
                        foundItems.add(item);
                    }
                }
                return foundItems;
            }
        };
    }

    //------------------------------------------------------------------------------------------------
    /**
     * サインインするとtrueに、サインインしていない、あるいは認証失敗するとfalse
     *
     * @param context activity
     * @return trueならサインインしている
     */
    @Override
    public boolean isSignedIn(Context context) {
        // Being signed in means only that a refresh token is stored; the token is not validated
        // against the service here.
        boolean bSignedin = StorageSecureStore.getSharedSecureStore().fetch("LIVE_REFRESHTOKEN") != null;
        return bSignedin;
    }

    /**
     * Clears the shared session, stored token and auth client through setSession(null), then
     * reports true.
     */
    @Override
    public boolean revokeSignedInData(Context context) {

        SkyDriveClient.setSession(null);
        return true;
    }

    //------------------------------------------------------------------------------------------------

    /**
     * libraryのinitializeメソッドは完了を待たずすぐ帰ってくるので自前で待ち合わせを実施する。
     */
    public static LiveAuthClient getAuthClient(final Context context) {
        // 余計な処理を防ぐため、初回取得時のみ初期化する。
        if (mAuthClient != null) {
            return mAuthClient;
        }

        // Created only on the first call, with the key from SecureKeyStore. Later calls return it
        // at once without waiting, even if the first initialization timed out.
        mAuthClient = new LiveAuthClient(context, new SecureKeyStore().getApiKeyD(context));

        String refreshToken = StorageSecureStore.getSharedSecureStore().fetch("LIVE_REFRESHTOKEN");
        // fetch gives null when no token was ever stored, so a first-time user starts without one.
        mAuthClient.setRefreshToken(refreshToken);

        // Handshake with the listener: the flag is cleared and initialize is called while holding
        // lock, and the listener's finish sets the flag and notifies under that same lock. A
        // callback on another thread blocks until wait releases the lock, so the notify is not
        // lost. A callback that ran before initialize returned has already set the flag, so the
        // wait is skipped.
        final Object lock = new Object();
        synchronized (lock) {
            // 前回のInitializeでランタイムエラーしている場合をかんがえて毎回
            // ここで再度初期化
            SkyDriveClient.bfinishInitialize = false;
            mAuthClient.initialize(Arrays.asList(SkyDriveClient.SCOPES), new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session,
                                           Object userState) {
                    // Only a CONNECTED status installs a session; any other status, or an error,
                    // just ends the wait and leaves mConnectClient as it was.
                    if (status == LiveStatus.CONNECTED) {
                        SkyDriveClient.setSession(session);
                    }
                    finish();
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    finish();
                }

                void finish() {
                    synchronized (lock) {
                        SkyDriveClient.bfinishInitialize = true;
                        try {
                            EPLog.v(TAG, "Notify initialize wait");
                            lock.notify();
                        } catch (IllegalMonitorStateException e) {
                            EPLog.v(TAG, "occuer IllegalMonitorStateException");
                        }
                    }
                }
            });

            if (SkyDriveClient.bfinishInitialize == false) {
                try {
                    EPLog.v(TAG, "Enter initialize wait");
                    // Blocks the calling thread for at most COMNICATION_TIMEOUT. On timeout or
                    // interruption the client is still returned, possibly with no session
                    // installed.
                    lock.wait(COMNICATION_TIMEOUT);

                    EPLog.v(TAG, "Exit initialize wait");
                    //処理が完了するか、タイムアウト時間を経過するまで待つ。
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return mAuthClient;
    }

    /**
     * Installs or clears the shared session state. A session saves its refresh token and gets a
     * new connect client for enumerate, upload and download. Null removes the stored token, logs
     * out and drops the auth client, so the next getAuthClient builds a fresh one, and also drops
     * the connect client.
     */
    public static void setSession(LiveConnectSession session) {
        mSession = session;

        if (mSession != null) {
            EPLog.v(TAG, "Session created：" + mSession.toString());
            // OVERWRITE_IF_EXIST replaces any token saved earlier, so later getAuthClient calls
            // restore from the most recent session's refresh token.
            StorageSecureStore.getSharedSecureStore().put("LIVE_REFRESHTOKEN", mSession.getRefreshToken(),
                    StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);

            mConnectClient = new LiveConnectClient(mSession);
        } else {
            EPLog.v(TAG, "Session deleted");

            StorageSecureStore.getSharedSecureStore().revoke("LIVE_REFRESHTOKEN");

            if (mAuthClient != null) {
                mAuthClient.logout(null);
                mAuthClient = null;
            }
            mConnectClient = null;
        }
    }

    @Override
    public String getStorageServiceName(Context context) {
        // The display name comes from the app's string resources, not from the service.
        return context.getString(R.string.skydrive);
    }

}
