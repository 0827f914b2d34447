/*
 * Lets the user confirm copying a list of memory-card images to a local folder before the copy
 * starts. It shows the file count, a total size read from the card by a background task, and a
 * target folder named after the current time. The copy button runs a second background task that
 * checks free space, printer state and card storage, creates the folder, and then launches
 * MemcardReadProgress. Both tasks and the callbacks request dialogs through a view-model queue,
 * and the observer set up in onCreate shows or dismisses them on the main thread. The flags
 * isTryConnectSimpleAp, isKeepSimleApConnect and doTotalFileSizeCalc tie the reconnect in onResume
 * to the disconnect in onStop. On API 29 and later the target is a storage-access tree URI; below
 * that it is a path under MemcardConfig.BASE_DIRECTORY.
 */
package com.epson.memcardacc;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.RxAsynctask;
import epson.common.SAFUtils;
import epson.print.ActivityIACommon;
import epson.print.IprintApplication;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ConfirmReadMemcard extends ActivityIACommon implements DialogProgress.DialogButtonClick {

    /**
     * Each tag is both the fragment-manager tag and the key sent through the dialog queue, so
     * showDialog, dismissDialog and the click callbacks all match on these strings.
     */
    private final static String DIALOG_PROGRESS = "dialog_progress";
    private final static String DIALOG_PRINTER_BUSY = "dialog_printer_busy";
    private final static String DIALOG_COPY_RESULT_COMPLETE = "dialog_copy_result_complete";
    private final static String DIALOG_COPY_RESULT_CANCEL = "dialog_copy_result";
    private final static String DIALOG_COPY_RESULT_ERROR = "dialog_copy_result_error";
    private final static String DIALOG_COMMUNICATION_ERROR = "dialog_communication_error";
    private final static String DIALOG_STORAGE_NOT_FOUND = "dialog_disk_storage_not_found";
    private final static String DIALOG_DISK_SPACE_SHORTAGE = "dialog_disk_space_shortage";
    private final static String DIALOG_WRITE_LOCAL_DIR_CANNOT_GET = "dialog_write_local_dir_cannot_get";
    private final static String DIALOG_SAF_CONFIRMATION = "dialog_saf_confirmation";

    /**
     * Request codes that onActivityResult switches on: one for the copy progress screen, one for
     * folder selection.
     */
    private final static int ACTIVITY_TYPE_PROGRESS = 1;
    private final static int ACTIVITY_DIRECTORY_SELECT = 2;

    public final static String KEY_IMAGE_LIST = "imagelist";
    public final static String MEMCARD_STORAGE_TYPE = "memcard_storage_type";

    private static final String LOG_TAG = "ConfirmReadMemcard";

    /**
     * CheckAndNextActivityTask returns these in the same Integer range as 0 (success), 1 (space
     * shortage), -1 (cancelled) and 100 (no folder), so they must stay distinct from those values.
     */
    static final int ERROR_MEMCARD_BUSY = 10;
    static final int ERROR_COMMUNICATION_ERROR = 11;
    static final int ERROR_STORAGE_NOT_FOUND = 12;

    private DialogProgressViewModel mModelDialog;         // Dialog viewModel

    private ArrayList<String> mImageList;
    /**
     * Byte total from TotalFileSizeCalcTask; it stays 0 until that task succeeds, and
     * checkFileSize reads it.
     */
    private long mTotalFileSize;
    private TextView mFileNumText;
    private TextView mFileSizeText;
    private TextView mCopyTargetPathText;
    /**
     * Below API 29 a full path under BASE_DIRECTORY; from API 29 only the dated folder name. It is
     * null when no name could be chosen.
     */
    private String mCopyTargetFolderName;
    /**
     * Below API 29 a folder name relative to BASE_DIRECTORY; from API 29 getTargetFolderName
     * replaces it with the tree URI string.
     */
    private String mWriteDirectory = "eproll";
    /**
     * URI string of the folder created on API 29 and later; startCopyActivity passes it instead of
     * the bare folder name.
     */
    private String mFolderNameToWrite;
    private int mMemcardStorageType;


    private TotalFileSizeCalcTask mTotalFileSizeCalcTask;
    CheckAndNextActivityTask mCheckAndNextActivityTask;

    public final static int RESULT_BACK_TO_MEMCARD_TOP = 1;

    /**
     * Ensures the reconnect in onResume is tried only once while a connection is needed; it is
     * reset when none is needed.
     */
    boolean isTryConnectSimpleAp = false;
    /**
     * Read by onStop. When true, the connection survives the stop: it is set before back
     * navigation and before the progress screen starts.
     */
    boolean isKeepSimleApConnect = false;
    /**
     * Set in onCreate and after a successful reconnect, so the size calculation runs on a later
     * onResume and only once per request.
     */
    boolean doTotalFileSizeCalc = false;
    /**
     * Stays true until getTargetFolderName finds a usable tree URI. While true on API 29 and
     * later, cancelling the folder picker closes this screen.
     */
    boolean isInitializeState = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // content
        setContentView(R.layout.activity_confirm_read_memcard);

        // ViewModel
        mModelDialog = new ViewModelProvider(this).get(DialogProgressViewModel.class);
        // Queue observe
        mModelDialog.getDialogJob().observe(this, deque -> {
            String[] dialogInfo = mModelDialog.checkQueue();
            if (dialogInfo != null) {
                String tag = dialogInfo[0];
                String operation = dialogInfo[1];
                if (operation.equals("do_show")) {
                    showDialog(tag);
                }
                if (operation.equals("do_dismiss")) {
                    dismissDialog(tag);
                }
            }
        });

        setActionBar(R.string.memcard_title_copy_confirm,true);

        ViewUtils.setWindowInsets(this);

        mFileNumText = findViewById(R.id.textFileNumber);

        mFileSizeText = findViewById(R.id.textFileSize);
        // Shown until TotalFileSizeCalcTask reports a total through updateFileSize.
        mFileSizeText.setText("?");

        mCopyTargetPathText = findViewById(R.id.textWriteFolder);

        // 読み込みファイル設定
        Intent intent = getIntent();
        // A missing extra becomes an empty list, so size() and the loops over it never meet null.
        mImageList = intent.getStringArrayListExtra(KEY_IMAGE_LIST);
        if (mImageList == null) {
            mImageList = new ArrayList<String>();
        }
        // ストレージの種類
        mMemcardStorageType = intent.getIntExtra(MEMCARD_STORAGE_TYPE, 1);

        mFileNumText.setText(String.format(getResources().getString(R.string.memcard_file_num_format), mImageList.size()));

        // On API 29 and later, with no saved tree URI this queues the folder-choice dialog instead
        // of producing a folder name.
        setTargetDirectory(mWriteDirectory);

        // The calculation itself is deferred to onResume so that it can follow a reconnect
        // attempt.
        doTotalFileSizeCalc = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean needTryConnectSimpleAp = false;
        // First resume with a connection needed: the flag is set and reconnect is called. If
        // reconnect returns true, the method returns early and the size calculation waits for a
        // later onResume. That later resume sees the flag already set and does not try again.
        if(WiFiDirectManager.isNeedConnect(this, "printer") == false) {
            // 接続不要ならトライは不要
            isTryConnectSimpleAp = false;
        } else {
            // まだトライしていなければトライする
            if(isTryConnectSimpleAp == false) {
                // トライした感を出しておく
                isTryConnectSimpleAp = true;
                needTryConnectSimpleAp = true;
            }
        }

        //Simpleap接続試行
        if(needTryConnectSimpleAp) {
            if(WiFiDirectManager.reconnect(this, "printer", -1)) {
                doTotalFileSizeCalc = true;     // 成功したらトータルファイルサイズ計算する
                return;
            }
        }
        // Cleared on every resume that gets this far, so onStop disconnects unless a later step
        // sets it again.
        isKeepSimleApConnect = false;       // ここから先はSimpleAP切断してよい
        if(doTotalFileSizeCalc) {
            // トータルファイルサイズ計算が必要な場合に実行する
            mTotalFileSizeCalcTask = new TotalFileSizeCalcTask();
            mTotalFileSizeCalcTask.execute();
            // Cleared so that later resumes, such as returning from the folder picker, do not
            // recount the card.
            doTotalFileSizeCalc = false;      // 次はしない
        }
    }

    @Override
    protected void onPause() {
        EPLog.d(LOG_TAG, "onPause()");

        super.onPause();
    }

    @Override
    protected void onStop() {
        EPLog.d(LOG_TAG, "onStop()");
        super.onStop();

        // The disconnect uses the printer address from MemcardUtil.
        if(isKeepSimleApConnect == false) {
            WiFiDirectManager.disconnect(this, "printer", MemcardUtil.getPrinterIpAddress(this));
        }
    }

    @Override
    protected void onDestroy() {
        if (mTotalFileSizeCalcTask != null) {
            // Cancelling lets the worker leave its loop at the next isCancelled check; its finally
            // block still releases the card connection.
            mTotalFileSizeCalcTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBack(OnBackPressedCallback callback) {
        //SimpleAPをきりたくないので
        //onStop()で切断しないようにフラグ保持してsuperを呼ぶ
        isKeepSimleApConnect = true;
        super.onBack(callback);
    }

    /**
     * Routes dialogs through the view-model queue so the observer in onCreate shows them.
     */
    private void localShowDialog(String tag) {
        mModelDialog.doShow(tag);
    }

    /**
     * 保存先ディレクトリを設定し、表示を更新する
     */
    public void setTargetDirectory(String dir) {
        // Recomputes the dated folder name for the new base and updates the label; the label is
        // empty when no name is available.
        mWriteDirectory = dir;
        mCopyTargetFolderName = getTargetFolderName();
        String displayName = mCopyTargetFolderName;
        // On API 29 and later a null name needs no dialog here, because getTargetFolderName has
        // already queued the folder-choice confirmation when the saved directory is unusable.
        if (mCopyTargetFolderName == null) {
            displayName = "";
            if (Build.VERSION.SDK_INT < 29) {
                localShowDialog(DIALOG_WRITE_LOCAL_DIR_CANNOT_GET);
            }
        } else if (Build.VERSION.SDK_INT >= 29)  {
            DocumentFile saveDirectory = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(mWriteDirectory));
            // The label reads as the tree's display name followed by a slash and the dated folder.
            displayName = String.format("%s/%s",saveDirectory.getName(),mCopyTargetFolderName);
        }
        EPLog.i(LOG_TAG, "outdir: " + mCopyTargetFolderName);
        mCopyTargetPathText.setText(String.format(getResources().getString(R.string.memcard_folder_save_to_format), displayName));
    }

    /**
     * Builds a name from year(4) month(2) day(2) hour(2) minute(2) and a two-digit counter 00 to
     * 99. If the name ending 00 is taken, the one ending 01 is tried, and so on.
     */
    private String getTargetFolderName() {
        /* ディレクトリ名を日付指定で作る 最大100個にする */
        final Calendar c = Calendar.getInstance();
        File file;
        if (Build.VERSION.SDK_INT >= 29) {
            Uri saveDirectory = SAFUtils.getSAFSaveDirectory(getApplicationContext(),null);
            // A missing or unavailable saved tree URI ends the search with null after asking the
            // user to pick a folder.
            if (saveDirectory == null || !SAFUtils.isSAFSaveDirectoryAvailable(getApplicationContext())) {
                mModelDialog.doShow(DIALOG_SAF_CONFIRMATION);
                return null;
            }
            mWriteDirectory = saveDirectory.toString();
            // From here the activity has a usable tree, so cancelling a later picker no longer
            // closes the screen.
            isInitializeState = false;
            for (int i = 0; i < 100; i++) {
                String directoryPath = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH) + 1,
                        c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE),
                        i);

                DocumentFile saveDestination = DocumentFile.fromTreeUri(getApplicationContext(),saveDirectory);
                // The first counter value with no same-named child in the tree wins; nothing is
                // created yet.
                if (saveDestination.findFile(directoryPath) == null) {
                    return directoryPath;
                }
            }
        } else {
            for (int i = 0; i < 100; i++) {
                // The full path joins BASE_DIRECTORY, the chosen folder and the dated name.
                String directoryPath = String.format(Locale.US, "%s/%s/%04d%02d%02d%02d%02d%02d",
                        MemcardConfig.BASE_DIRECTORY,
                        mWriteDirectory,
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH) + 1,
                        c.get(Calendar.DAY_OF_MONTH),
                        c.get(Calendar.HOUR_OF_DAY),
                        c.get(Calendar.MINUTE),
                        i);

                file = new File(directoryPath);
                if (!file.exists()) {
                    // mkdirs probes whether the path can be created. Only the final dated
                    // directory is deleted again, so any parent directories it had to create
                    // remain.
                    boolean ret = file.mkdirs();
                    // 作成できるか確認するために作ったディレクトリは削除する
                    file.delete();
                    if (ret) {
                        return directoryPath;
                    }
                }
            }
        }
        // Reached when all 100 counter values are taken or cannot be created.
        return null;
    }

    private void selectSAFSaveDirectory() {
        Intent intent = SAFUtils.getSAFSaveDirectorySelectionIntent(getApplicationContext(),null);
        // The picker result comes back to onActivityResult under ACTIVITY_DIRECTORY_SELECT.
        startActivityForResult(intent,ACTIVITY_DIRECTORY_SELECT);
    }

    /**
     * ファイルサイズの合算
     *
     * @param imageFiles ファイル名リスト
     * @return ファイルサイズ
     */
     static long getTotalFileSize(ArrayList<String> imageFiles) {
        // Sums local File.length values. A null list gives 0, and a path with no file adds 0
        // because File.length returns 0 for it.
        long totalFileSize = 0;

        if (imageFiles == null) {
            return totalFileSize;
        }

        for (String path : imageFiles) {
            File file = new File(path);
            totalFileSize += file.length();
        }
        return totalFileSize;
    }

    /**
     * コピーボタン処理
     * コピー先の空き容量チェック
     *
     * @return 空き容量が足りていればtrue
     */
    private boolean checkFileSize() {
        // 空き容量チェック
        File saveDestinationDirectory;
        // A content URI is never checked directly: its free space is read from one of the app's
        // own directories, chosen by the URI text. A plain folder name is checked under
        // BASE_DIRECTORY.
        if (mWriteDirectory.contains("content://")) {
            if (!mWriteDirectory.contains("tree/primary")
                    && !mWriteDirectory.contains("tree/downloads")) {
                saveDestinationDirectory = new File(IprintApplication.getInstance().getExternalFilesDir(null).toString());
            } else {
                saveDestinationDirectory = new File(IprintApplication.getInstance().getFilesDir().toString());
            }
        } else {
            saveDestinationDirectory = new File(MemcardConfig.BASE_DIRECTORY, mWriteDirectory);
        }
        StatFs stats = new StatFs(saveDestinationDirectory.toString());
        long blocks_available = stats.getAvailableBlocksLong();
        long block_size = stats.getBlockSizeLong();

        // ブロック数に切り捨てもあるためファイル数をプラス
        if (mTotalFileSize / block_size + mImageList.size() > blocks_available) {
            // コピー先の空き容量を越えてる
            return false;
        }

        return true;
    }

    /* メモリカードからファイルサイズの合計を取得する */
    class TotalFileSizeCalcTask extends RxAsynctask<Void, Void, Long> {
        CifsAccess mCifsAccess;

        TotalFileSizeCalcTask() {
            mCifsAccess = CifsAccess.getInstance();
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog stays up until onPostExecute dismisses it.
            mModelDialog.doShow(DIALOG_PROGRESS);
        }

        @Override
        protected synchronized Long doInBackground(Void... unused) {  // is executed in a worker thread
            // A 0 from initDefault is treated as failure.
            if (mCifsAccess.initDefault(ConfirmReadMemcard.this, 1) == 0) {
                return -1l;
            }
            if (mCifsAccess.connectDefaultStorageWidthDefaultAthInfo(mMemcardStorageType) == 0) {
                // The try-finally has not started yet, so this early exit frees the connection
                // itself.
                mCifsAccess.free();
                return -1l;
            }
            try {
                long totalSize = 0;
                for(String imageName : mImageList) {
                    // Checked before each file, so a cancel from onDestroy stops the reads between
                    // files.
                    if (isCancelled()) {
                        return 0l;
                    }
                    long fileSize = mCifsAccess.getFileSize(imageName);
                    // A size of zero or less for any file discards the whole total as an error.
                    if (fileSize <= 0) {
                        return -1l;
                    }
                    totalSize += fileSize;
                }
                return totalSize;
            } finally {
                // Runs on every return inside the try, including the cancel and error exits.
                mCifsAccess.disconnectStorage();
                mCifsAccess.free();
            }
        }

        /* <p> メインスレッド</p> */
        @Override
        protected void onPostExecute(Long result) {
            // The progress dialog is dismissed whatever the result, including null.
            if(result != null) {
                if (result == 0) {
                    localShowDialog(DIALOG_COPY_RESULT_CANCEL);
                } else if (result < 0) {
                    localShowDialog(DIALOG_COMMUNICATION_ERROR);
                } else {
                    updateFileSize(result);
                }
            }
            mModelDialog.doDismiss(DIALOG_PROGRESS);
        }

    }

    public void updateFileSize(long fileSize) {
        mTotalFileSize = fileSize;
        // The divisor is 1,000,000, so 2,500,000 bytes is shown as 2.5.
        mFileSizeText.setText(String.format(getResources().getString(R.string.memcard_total_file_size_format), mTotalFileSize / 1000000.0));
    }

    /**
     * Runs the pre-copy checks in order: folder name, free space, printer state, card storage,
     * then folder creation. The first failing check decides the result code.
     */
    class CheckAndNextActivityTask extends RxAsynctask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            mModelDialog.doShow(DIALOG_PROGRESS);
            // One retry with the default folder on the main thread, because doInBackground gives
            // up with 100 if the name is still null.
            if(mCopyTargetFolderName == null) {
                setTargetDirectory("eproll");
            }
        }

        @Override
        protected Integer doInBackground(Void... unused) {

            if(mCopyTargetFolderName == null) {
                return 100;
            }
            if(isCancelled()) {
                return -1;
            }

            // コピー先ファイルの空き容量チェック
            if (checkFileSize() == false) {
                // NG
                return 1;
            }

            if(isCancelled()) {
                return -1;
            }

            // プリンタがビジーでないかどうかを判定する(※同期)
            int chkPrnstatusResult = EscprLibPrinter.checkIdleOrError(ConfirmReadMemcard.this, 60);
            if (chkPrnstatusResult == 1) {
                //NG
                return ERROR_COMMUNICATION_ERROR;
            }
            if (chkPrnstatusResult == 2) {
                return ERROR_MEMCARD_BUSY;
            }

            CifsAccess cifsAccess = CifsAccess.getInstance();
            try {
                // A failed init counts as busy rather than as a communication error.
                if (cifsAccess.initDefault(ConfirmReadMemcard.this, 1) == 0) {
                    return ERROR_MEMCARD_BUSY;
                }
                if (cifsAccess.checkStorage() == 0) {
                    // メモリカードビジー(-1205)以外のエラーはストレージ無しとする
                    if (cifsAccess.getErrorCode() != -1205) {
                        // ストレージ有りの信号を見つけられないため失敗
                        return ERROR_STORAGE_NOT_FOUND;
                    }
                }
            } finally {
                // Runs on every exit from the try, so the card connection is released before the
                // folder is created.
                cifsAccess.disconnectStorage();
                cifsAccess.free();
            }
            if (Build.VERSION.SDK_INT >= 29) {
                    // The directory is created inside the saved tree, and its URI is kept for
                    // startCopyActivity.
                    DocumentFile parentDirectory = DocumentFile.fromTreeUri(getApplicationContext(), Uri.parse(mWriteDirectory));
                DocumentFile newDocumentFile = parentDirectory.createDirectory(mCopyTargetFolderName);
                    mFolderNameToWrite = newDocumentFile.getUri().toString();
            } else {
                File targetDirectory = new File(mCopyTargetFolderName);
                // mkdir creates only the last level; the parent directories exist because the
                // mkdirs probe in getTargetFolderName left them in place.
                targetDirectory.mkdir();
            }
            return 0;
        }

        /* <p> メインスレッド</p> */
        @Override
        protected void onPostExecute(Integer result) {
            // Dismissed before any result dialog is queued, so the two never overlap.
            mModelDialog.doDismiss(DIALOG_PROGRESS);
            switch (result) {
                case 0: {   // success
                    startCopyActivity();
                    break;
                }
                case ERROR_MEMCARD_BUSY:
                    localShowDialog(DIALOG_PRINTER_BUSY);
                    break;
                case 1:
                    localShowDialog(DIALOG_DISK_SPACE_SHORTAGE);
                    break;
                case ERROR_COMMUNICATION_ERROR:
                    localShowDialog(DIALOG_COMMUNICATION_ERROR);
                    break;
                case ERROR_STORAGE_NOT_FOUND:
                    localShowDialog(DIALOG_STORAGE_NOT_FOUND);
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Without this the non-cancelable progress dialog would stay up after a cancel.
            mModelDialog.doDismiss(DIALOG_PROGRESS);
        }

    }

    private void startCopyActivity() {
        // Below API 29 the full path is passed; from API 29 the URI of the created folder is
        // passed.
        String folderNameToPass = mCopyTargetFolderName;
        if (Build.VERSION.SDK_INT >= 29) {
            folderNameToPass = mFolderNameToWrite;
        }

        Intent intent = new Intent(this, MemcardReadProgress.class);
        intent.putStringArrayListExtra("imageList", mImageList);
        intent.putExtra("target_folder_name", folderNameToPass);
        // ストレージタイプ
        intent.putExtra(MEMCARD_STORAGE_TYPE, mMemcardStorageType);
        startActivityForResult(intent, ACTIVITY_TYPE_PROGRESS);

        // Set after the launch so that this activity's onStop keeps the connection open;
        // onActivityResult clears the flag when the progress screen returns.
        isKeepSimleApConnect = true;
    }

    public void copy_dest_button_clicked(View v) {
        // On API 29 and later the choice goes through the confirmation dialog, whose positive
        // button opens the system folder picker.
        if (Build.VERSION.SDK_INT >= 29) {
            localShowDialog(DIALOG_SAF_CONFIRMATION);
        } else {
            Intent intent = new Intent(this, DirectorySelecterActivity.class);
            intent.putExtra("baseDirectory", MemcardConfig.BASE_DIRECTORY);//ディレクトリ
            intent.putExtra("default", "eproll");
            startActivityForResult(intent, ACTIVITY_DIRECTORY_SELECT);
        }
    }

    public void copy_button_clicked(View v) {
        // Each click creates a new task, since one task instance is only executed once here.
        mCheckAndNextActivityTask = new CheckAndNextActivityTask();
        mCheckAndNextActivityTask.execute();
    }


    /**
     * Builds the dialog for a tag; unknown tags show nothing. Button labels sit in different
     * argument positions for different tags, and the click callbacks below match on the tag.
     */
    private void showDialog(String tag) {
        DialogFragment dialog = null;
        switch(tag) {
            case DIALOG_COPY_RESULT_COMPLETE:
                dialog = DialogProgress.newInstance(tag,
                        2,
                        getString(R.string.memcard_copy_done_message),
                        null,
                        null,
                        null,
                        getString(R.string.str_ok));
                break;
            case DIALOG_COMMUNICATION_ERROR:
                dialog = DialogProgress.newInstance(tag,
                        2,
                        getString(R.string.memcard_comm_error_message),
                        getString(R.string.memcard_comm_error_title),
                        getString(R.string.str_ok),
                        null,
                        null);
                break;
            case DIALOG_PRINTER_BUSY:
                dialog = DialogProgress.newInstance(tag,
                        2,
                        getString(R.string.EPS_PRNST_BUSY_MSG),
                        getString(R.string.EPS_PRNST_BUSY_TITLE),
                        getString(R.string.str_ok),
                        null,
                        null);
                break;
            case DIALOG_STORAGE_NOT_FOUND:
                dialog = DialogProgress.newInstance(tag,
                        2,
                        getString(R.string.memcard_media_not_found_message),
                        getString(R.string.memcard_media_not_found_title),
                        getString(R.string.str_ok),
                        null,
                        null);
                break;
            case DIALOG_COPY_RESULT_CANCEL:
                dialog = DialogProgress.newInstance(tag,
                        2,
                        getString(R.string.memcard_file_read_error_message),
                        null,
                        null,
                        null,
                        getString(R.string.str_ok));
                break;
            case DIALOG_COPY_RESULT_ERROR:
                dialog = DialogProgress.newInstance(tag,
                        2,
                        getString(R.string.memcard_file_read_error_message),
                        getString(R.string.memcard_file_read_error_title),
                        getString(R.string.str_ok),
                        null,
                        null);
                break;
            case DIALOG_PROGRESS:
                dialog = DialogProgress.newInstance(tag,
                        0,
                        getString(R.string.memcard_check_capacity));
                // Not cancelable, so it stays until a task calls doDismiss.
                dialog.setCancelable(false); //キャンセル不可
                break;
            case DIALOG_DISK_SPACE_SHORTAGE:
            // Both tags show the capacity-shortage text and title.
            case DIALOG_WRITE_LOCAL_DIR_CANNOT_GET:
                dialog = DialogProgress.newInstance(tag,
                        2,
                        getString(R.string.memcard_capacity_shortage_error_message),
                        getString(R.string.memcard_capacity_shortage_error_title),
                        getString(R.string.str_ok),
                        null,
                        null);
                break;
            case DIALOG_SAF_CONFIRMATION:
                dialog = DialogProgress.newInstance(tag,
                        2,
                        getString(R.string.str_SAFsave_confirmation_message),
                        null,
                        getString(R.string.str_ok),
                        null,
                        null);
                // Not cancelable, so the user has to go through its button to the folder picker.
                dialog.setCancelable(false); //キャンセル不可
                break;
            default:
                break;
        }

        if(dialog != null) {
            dialog.show(getSupportFragmentManager(), tag);
        }
    }

    private void dismissDialog(String tag) {
        // Finds the dialog by the same tag used in showDialog; nothing happens if it is not
        // showing.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(String.valueOf(tag));
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case ACTIVITY_TYPE_PROGRESS:
                // The progress screen has returned, so a later onStop may disconnect again.
                isKeepSimleApConnect = false;       // ここから先はSimpleAP切断してよい
                // -2 closes this screen and tells the caller to go back to the memory card top
                // screen. Any code other than -2 and RESULT_CANCELED, RESULT_OK included, shows
                // the read error dialog.
                if(resultCode == -2) {
                    // クローズ処理
                    setResult(RESULT_BACK_TO_MEMCARD_TOP);
                    finish();
                } else if(resultCode != RESULT_CANCELED){
                    //中断
                    localShowDialog(DIALOG_COPY_RESULT_ERROR);
                }
                break;
            case ACTIVITY_DIRECTORY_SELECT:
                if(resultCode == RESULT_OK) {
                    String baseDirectory;
                    if (Build.VERSION.SDK_INT >= 29) {
                        Uri directoryTreeUri = data.getData();
                        baseDirectory= directoryTreeUri.toString();
                        // Saving the URI lets getTargetFolderName find it through
                        // getSAFSaveDirectory when setTargetDirectory runs.
                        SAFUtils.setSAFSaveDirectory(getApplicationContext(),directoryTreeUri);
                    } else {
                        //選んだディレクトリを取得
                        baseDirectory = data.getStringExtra("resultDirectory");
                    }
                    setTargetDirectory(baseDirectory);
                } else {
                    // Cancelling the picker before any tree was ever usable leaves nowhere to copy
                    // to, so the screen closes.
                    if (Build.VERSION.SDK_INT >= 29 && isInitializeState) {
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    public void onPositiveClick(String tag) {
        switch(tag) {
            case DIALOG_SAF_CONFIRMATION: {
                // The picker is opened only through this button, which keeps the confirmation in
                // front of the system picker.
                selectSAFSaveDirectory();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        switch(tag) {
            case DIALOG_COPY_RESULT_CANCEL: {
                // Recomputes the dated folder name for the current base directory after the
                // read-error notice is closed.
                setTargetDirectory(mWriteDirectory);
                break;
            }
            case DIALOG_COPY_RESULT_COMPLETE: {
                // After a completed copy the caller is told to return to the memory card top
                // screen.
                setResult(RESULT_BACK_TO_MEMCARD_TOP);
                finish();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onNeutralClick(String tag) {
    }

    @Override
    public void onCancelDialog(String tag) {
    }

}
