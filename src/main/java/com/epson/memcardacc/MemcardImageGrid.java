/*
 * Lets the user browse folders on a printer's memory card over CIFS, starting at \DCIM, and pick
 * JPEG images to pass on to ConfirmReadMemcard. Each directory change goes through
 * chengeTargetDirectory, which queues the path and posts a handler message. The handler waits for
 * any running CifsFileListLoader to finish, then runs a new loader for the latest queued path. The
 * loader connects, reads and filters the listing, hands it to the adapter on the UI thread and
 * waits for that hand-off before building thumbnails one by one. Dialog requests pass through a
 * DialogProgressViewModel queue that the activity observes, and several flags decide when the
 * Wi-Fi Direct link to the printer is dropped.
 */
package com.epson.memcardacc;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Implements DialogProgress.DialogButtonClick so that the button callbacks at the end of the class
 * receive the tag of the dialog that was answered.
 */
public class MemcardImageGrid extends ActivityIACommon implements DialogProgress.DialogButtonClick {

    /** ロクタグ */
    private static final String LOG_TAG = "MemcardImageGrid";

    /**
     * Interval in milliseconds at which the handler checks again whether a pending or running
     * loader has finished before it starts the next one.
     */
    protected static final long TASK_WAITE_PRIOD = 1000;
    private MemcardBitmapCache mBitmapCache;

    private ImageFileListAdapter mImageFileListAdapter;


    /** ConfirmReadMemcard 起動時のリクエストコード */
    static final int ACTIVITY_TYPE_CONFIRM_COPY = 1;


    /**
     * Returned to the caller when ConfirmReadMemcard reports this same code, so that this screen
     * closes as well.
     */
    public static final int RESULT_BACK_TO_MEMCARD_TOP = RESULT_FIRST_USER;

    private GridView mGridView;

    private TextView mSelectedFileNumText;

    private int mThumbnailWidth;

    private int mThumbnailHeight;

    private ProgressBar mProgressBar;

    /**
     * Holds directory paths waiting to be listed. chengeTargetDirectory clears it before each put
     * and execNextTaskOrIdle drains it, so only the most recent request is ever loaded.
     */
    private LinkedBlockingQueue<String> mTaskQueue;

    /**
     * Stays true until the first listing attempt. While it is true, a directory that cannot be
     * read makes the loader fall back to the card root instead of showing an empty grid.
     */
    public boolean mStartDirectory;

    private CifsFileListLoader mCifsFileListLoader;

    public static final String MEMCARD_STORAGE_TYPE = "memcard_storage_type";
    /**
     * Storage type read from the intent; it is passed to the CIFS connect call and forwarded to
     * ConfirmReadMemcard.
     */
    private int mMemcardStorageType;

    /**
     * Directory that the next onResume loads. onCreate sets it to \DCIM and onRestart sets it to
     * the adapter's current directory.
     */
    private String targetDir = null;

    private CifsAccess mCifsAccess;

    private DirectoryCache mDirectoryCache;
    /**
     * Once this is set, onResume no longer starts a load.
     */
    private boolean isFinishRequested;

    /**
     * Makes onResume try the Wi-Fi Direct reconnect only once, until a connection is no longer
     * needed.
     */
    boolean isTryConnectSimpleAp;

    /**
     * Task実行中はtask実行後に接続をきる
     */
    boolean discconectOnThreadFinish;
    /**
     * goNext sets this so that onStop keeps the printer connection while ConfirmReadMemcard is in
     * front; onResume clears it again.
     */
    boolean isKeepSimleApConnect;

    private static final String DIALOG_PROGRESS = "dialog_progress";
    private static final String DIALOG_OVER_SELECTED_NUMBER =
            "dialog_over_selected_number";
    private static final String DIALOG_NO_IMAGE_SELECTED =
            "dialog_no_image_selected";
    private static final String DIALOG_FILE_READ_ERROR =
            "dialog_file_read_error";
    /**
     * Queue of show and dismiss requests; the observer registered in onCreate applies them to
     * fragment dialogs.
     */
    private DialogProgressViewModel mModelDialog;

    public MemcardImageGrid() {
        super();
        targetDir = null;
        mTaskQueue = new LinkedBlockingQueue<>();
        isTryConnectSimpleAp = false;
        discconectOnThreadFinish = false;
        isKeepSimleApConnect = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mBitmapCache = MemcardBitmapCache.getInstance(this);

        // The cache can be null or report an unusable environment. In both cases an alert is shown
        // whose OK button finishes the activity, but only the null case stops loading in onResume
        // through isFinishRequested.
        if (mBitmapCache == null || !mBitmapCache.checkEnv()) {
            // 外部ストレージが使えない時の処理をここで行う
            isFinishRequested = (mBitmapCache == null);
            MemcardTempAlertDialog alertDialog = new MemcardTempAlertDialog();
            alertDialog.showAlertDialog(
                    this, new MemcardTempAlertDialog.DialogCallback() {
                        @Override
                        public void onPositiveCallback() {
                            // OKが押された場合この画面を終了して、
                            // 前の画面に戻す
                            finish();
                        }
                    });
        }

        mCifsAccess = CifsAccess.getInstance();
        mDirectoryCache = new DirectoryCache();
        mDirectoryCache.setCifsAccess(mCifsAccess);

        super.onCreate(savedInstanceState);

        mImageFileListAdapter = new ImageFileListAdapter();
        mImageFileListAdapter.setLayoutInflater(getLayoutInflater());
        mImageFileListAdapter.setUpFolderString(getResources().
        getString(R.string.memcard_folder_up));

        setContentView(R.layout.activity_memcard_image_grid);
        setActionBar("", true);
        ViewUtils.setWindowInsets(this);

        mGridView = (GridView)findViewById(R.id.gridView1);
        mGridView.setAdapter(mImageFileListAdapter);
        mSelectedFileNumText = (TextView)findViewById(R.id.textSelectedImageNum);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                gridViewItemClicked(parent, view, position, id);
            }
        });

        Resources r = getResources();
        // Thumbnails are square and sized from a dimension resource. MyGridLayoutListener later
        // replaces the adapter's size with the measured column width.
        mThumbnailWidth = r.getDimensionPixelSize(
                R.dimen.image_selector_grid_thumbnail_size);
        mThumbnailHeight = mThumbnailWidth;

        if (mBitmapCache != null) {
            mBitmapCache.setSize(mThumbnailWidth, mThumbnailHeight);
        }
        mImageFileListAdapter.setImageSize(mThumbnailWidth, mThumbnailHeight);

        int spacingPx = r.getDimensionPixelSize(
                R.dimen.image_selector_grid_thumbnail_spacing);
        MyGridLayoutListener l = new MyGridLayoutListener(
                mGridView, mImageFileListAdapter, spacingPx);
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(l);

        updateSelectedNumber();
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
        mProgressBar.setVisibility(View.INVISIBLE);
        // A missing or non-positive storage type falls back to 1; for example, an intent carrying
        // 0 or -3 gives 1.
        mMemcardStorageType = getIntent().getIntExtra(MEMCARD_STORAGE_TYPE,
                1);
        if (mMemcardStorageType <= 0) {
            mMemcardStorageType = 1;
        }

        // No load starts here. onResume begins it, using this first target and the flag that
        // allows falling back to the root.
        mStartDirectory = true;
        targetDir = "\\DCIM";  // DCIM ディレクトリ

        mModelDialog =
                new ViewModelProvider(this).get(DialogProgressViewModel.class);
        // Each change takes one [tag, job] pair from the view-model queue, and checkQueue returns
        // null when nothing is waiting. As a LiveData observer tied to this activity, it runs only
        // while the activity is started.
        mModelDialog.getDialogJob().observe(this, new Observer<Deque<String[]>>() {
            @Override
            public void onChanged(Deque<String[]> strings) {
                String[] data = mModelDialog.checkQueue();
                if (data == null) {
                    return;
                }
                String tag = data[0];
                String job = data[1];
                if (job.equals("do_show")) {
                    showDialog(tag);
                }
                if (job.equals("do_dismiss")) {
                    dismissDialog(tag);
                }
            }
        });
    }

    /**
     * ActionBar にタイトルを設定する。
     *
     */
    void dispTargetDirectory() {
        setTitle(mImageFileListAdapter.getTargetDirectoryName());
    }

    @Override
    protected void onStop() {
        // Pending wait messages are dropped so that no new loader starts while the screen is
        // stopped.
        mHandler.removeMessages(MESSAGE_WAIT_TASK_FINISHED_AND_NEXT_TASK);

        // next_button_clickedから呼ばれた場合は切らない
        if(!isKeepSimleApConnect) {
            // If a loader is still running, doInBackground does the Wi-Fi disconnect after it
            // releases storage, through discconectOnThreadFinish; otherwise the disconnect happens
            // here.
            if (mCifsFileListLoader != null) {
                if ( mCifsFileListLoader.getStatus() == RxAsynctask.Status.RUNNING ) {
                    discconectOnThreadFinish = true;
                }
            }

            if (!discconectOnThreadFinish) {
                EPLog.d(LOG_TAG, "discconect at onStop()");
                WiFiDirectManager.disconnect(this, "printer",
                        MemcardUtil.getPrinterIpAddress(this));
            }
        }
        cancelFileListLoadTask();

        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // 再開時、targetDir に再開時のディレクトリを設定
        targetDir = mImageFileListAdapter.getTargetDirectoryName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the printer connection has to be re-established, a reconnect is tried once. If
        // reconnect returns true, this onResume stops here, without clearing the flags or
        // reloading.
        if ( !WiFiDirectManager.isNeedConnect( this, "printer" ) ) {
            isTryConnectSimpleAp = false;
        } else {
            // 初回のみ接続する
            if (!isTryConnectSimpleAp) {
                isTryConnectSimpleAp = true;

                if (WiFiDirectManager.reconnect(
                        this, "printer", -1)) {
                    return;
                }
            }
        }

        // Sub画面から戻った際に呼ばれる
        //ConfimReadMemcardから戻った際はフラグをfalseにする
        isKeepSimleApConnect = false;
        discconectOnThreadFinish = false;

        // Reloads targetDir on every resume, so returning from another screen lists the current
        // folder again.
        if(!isFinishRequested) {
            chengeTargetDirectory(targetDir);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked; requestCode is not examined.
        switch (resultCode) {
            case RESULT_CANCELED:
                break;
            case RESULT_BACK_TO_MEMCARD_TOP:
                // ConfirmReadMemcardで即時印刷が完了
                // MemcardTopを終了する
                setResult(RESULT_BACK_TO_MEMCARD_TOP);
                finishMemCardImageGridActivity();
                break;
            default:
                break;
        }
    }

    void gridViewItemClicked(AdapterView<?> parent, View view,
            int position, long id) {

        // A non-null name marks a directory entry, which starts a new load. Otherwise the entry is
        // a file and its selection is toggled.
        String dir = mImageFileListAdapter.getDirectoryName(position);

        if (dir != null) {
            EPLog.i(LOG_TAG, "item clicked : dir_name => " + dir);
            chengeTargetDirectory(dir);
        } else {
            // ファイル
            // 選択数に依存してアイテムの選択を変更する。
            if (mImageFileListAdapter.itemSelected(position)) {
                // ここで選択された/なくなった
                updateSelectedNumber();
            } else {
                // 最大数をこえた
                localShowDialog(DIALOG_OVER_SELECTED_NUMBER);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again after every updateSelectedNumber. Preview is enabled only when at least one
        // image is selected, and the title shows either the count or the directory name; for
        // example, three selections give the photo_selected text formatted with 3.
        int selectedNum = mImageFileListAdapter.getSelectedFileNum();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_image_selector, menu);

        MenuItem menuItem = menu.findItem(R.id.action_go_preview);
        menuItem.setEnabled(selectedNum > 0 ? true : false);

        if (selectedNum <= 0) {
            setTitle(mImageFileListAdapter.getTargetDirectoryName());
        } else {
            String str =  String.format(
                    getResources().getString(R.string.photo_selected), selectedNum);
            setTitle(str);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_go_preview:
                goNext();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * この関数が呼ばれたると
     * 選択数が変わったことを意味する。メニューを更新する
     *
     */
    public void updateSelectedNumber() {
        supportInvalidateOptionsMenu();
    }


    public void next_button_clicked(View v) {
        goNext();
    }

    private void goNext() {
        // The progress dialog is requested first and dismissed again on both paths.
        showProgressDialog();
        if (mImageFileListAdapter.getSelectedFileNum() <= 0) {
            dismissProgressDialog();
            // 選択されたものがないことをかくにんする。
            localShowDialog(DIALOG_NO_IMAGE_SELECTED);
        } else {
            // Any running listing is cancelled before the selection is handed over.
            // ConfirmReadMemcard receives the selected paths and the storage type.
            cancelFileListLoadTask();

            // next Activity
            Intent i = new Intent(this, ConfirmReadMemcard.class);
            i.putStringArrayListExtra("imagelist",
                    mImageFileListAdapter.getAllSelectedFile());
            i.putExtra(MEMCARD_STORAGE_TYPE, mMemcardStorageType);

            // Started for a result so that onActivityResult can close this screen when
            // RESULT_BACK_TO_MEMCARD_TOP comes back.
            startActivityForResult(i, ACTIVITY_TYPE_CONFIRM_COPY);
            dismissProgressDialog();

            // 次の画面にいる間は接続を切らない
            isKeepSimleApConnect = true;
        }
    }

    @Override
    public void onBack(final OnBackPressedCallback callback) {
        // Back navigation takes the same shutdown path as the error dialog: stop the polling,
        // cancel the loader, finish.
        finishMemCardImageGridActivity();
    }

    private void finishMemCardImageGridActivity() {
        mHandler.removeMessages(MESSAGE_WAIT_TASK_FINISHED_AND_NEXT_TASK);
        cancelFileListLoadTask();

        finish();
        // Marks the screen as finished so that a later onResume does not start another load.
        isFinishRequested = true;
    }

    private void localShowDialog(final String dialogTag) {
        mModelDialog.doShow(dialogTag);
    }

    /**
     * バックグランドタスク
     */
    class CifsFileListLoader extends
        RxAsynctask<String, Integer, Integer> {

        /**
         * The background listing's results, read by onProgressUpdate when it applies them to the
         * adapter.
         */
        String mBaseDir;
        LinkedList<CifsFileInfo> mFileList;

        private static final int PROGRESS_UPDATE_DIRCTORY = 1;
        private static final int PROGRESS_UPDATE_THUMBNAIL = 2;

        private static final int RESULT_OK = 0;
        private static final int RESULT_FILE_LIST_CANNOT_GET = 1;

        /**
         * Cleared before the directory update is published and set by onProgressUpdate once the
         * adapter holds the new list. The background thread waits on it before building
         * thumbnails.
         */
        boolean mAdapterUpdateWaitDone;
        /**
         * Set by cancelTask. The wait loop and the thumbnail loop both check it so the task can
         * stop early.
         */
        boolean mCanceling;

        @Override
        protected void onPreExecute() {
            EPLog.i(LOG_TAG, "doInBackground() onPreExecute().");
        }

        /**
         * Polls every 200 ms until the adapter has taken the new list. It returns false on cancel
         * or interrupt, which skips thumbnail creation, but storage is still disconnected
         * afterwards.
         */
        boolean waiteAdapterUpdateAndCancelCheck() {
            if(mCanceling)  {
                return false;
            }
            // 画面の更新を待つ
            while (!mAdapterUpdateWaitDone) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return false;
                }
                if(mCanceling)  {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected synchronized Integer doInBackground( String... params) {
            EPLog.i(LOG_TAG, "doInBackground() started");
            // An init or connect failure returns null, which onPostExecute turns into the
            // file-read error dialog. After a failed connect the access object is freed here,
            // because the try/finally has not been entered yet.
            if(mCifsAccess.initDefault(MemcardImageGrid.this, 1) == 0) {
                return null;
            }
            if(mCifsAccess.connectDefaultStorageWidthDefaultAthInfo(mMemcardStorageType) == 0) {
                mCifsAccess.free();
                return null;
            }
            try {
                String target_dir = params[0];
                // Lookup order is the requested directory, then the root "" on first access only,
                // then an empty list. For example, on a first open of a card without \DCIM the
                // root is listed; if the root also fails and getFreeUnit is negative, the task
                // returns RESULT_FILE_LIST_CANNOT_GET, and otherwise it shows an empty grid.
                LinkedList<CifsFileInfo> newFileList = mDirectoryCache
                        .getFileList(target_dir);

                // 取得できなかった。
                if (newFileList == null) {

                    // これがはじめてのディレクトリアクセスの場合のみ
                    // ルートディレクトリを開く。
                    if (mStartDirectory == true) {
                        target_dir = "";
                        newFileList = mDirectoryCache.getFileList(target_dir);
                        if (newFileList == null) {
                            // メモリカードの読み込みに失敗
                            long freeSize = mCifsAccess.getFreeUnit();
                            if ( freeSize < 0 ) {
                                // 準備失敗
                                mCifsAccess.disconnectStorage();
                                return RESULT_FILE_LIST_CANNOT_GET;
                            }
                            newFileList = new LinkedList<CifsFileInfo>();
                        }
                    } else {
                        // ディレクトリの読み込みに失敗
                        newFileList = new LinkedList<CifsFileInfo>();
                    }
                }
                // After the first attempt, an unreadable folder no longer falls back to the root.
                mStartDirectory = false;

                selectFileList(newFileList);

                mBaseDir = target_dir;
                mFileList = newFileList;

                // The flag is reset before publishing so that the wait below cannot see a value
                // left over from an earlier update.
                mAdapterUpdateWaitDone = false;
                publishProgress(PROGRESS_UPDATE_DIRCTORY);

                if(waiteAdapterUpdateAndCancelCheck()) {
                    EPLog.i(LOG_TAG, "doInBackground() next createThumbnail");
                    // Thumbnails are built from the adapter's list, which is why the adapter
                    // update has to be applied first.
                    createThumbnail(mCifsAccess);
                }
                EPLog.i(LOG_TAG, "doInBackground() disconnectStorage()");
                mCifsAccess.disconnectStorage();
                // onStop sets this when it finds this task running; the Wi-Fi link is then dropped
                // here, after storage has been released.
                if (discconectOnThreadFinish) {
                    EPLog.d(LOG_TAG, "disconnectOnThreadFinish");
                    WiFiDirectManager.disconnect(
                            MemcardImageGrid.this,
                            "printer",
                            MemcardUtil.getPrinterIpAddress(
                                    MemcardImageGrid.this));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                EPLog.i(LOG_TAG, "exception in doInBackground()");
                return null;
            } finally {
                // Runs on every exit from the try block, including the RESULT_FILE_LIST_CANNOT_GET
                // return.
                mCifsAccess.free();
            }
            EPLog.i(LOG_TAG, "doInBackground() end");
            return RESULT_OK;
        }

        public void cancelTask() {
            // Calls after the first one do nothing.
            if(mCanceling) {
                return;
            }
            EPLog.i(LOG_TAG, "task canceling...");
            mCanceling = true;
            // 接続してるソケットを強制切断する。通信処理キャンセル
            mCifsAccess.cancel();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // A directory update replaces the adapter's list, releases the waiting background
            // thread, refreshes the menu and closes the progress dialog. A thumbnail update only
            // redraws the grid.
            if ( values[0] == PROGRESS_UPDATE_DIRCTORY ) {
                mImageFileListAdapter.setFileList(mBaseDir, mFileList);
                mImageFileListAdapter.notifyDataSetChanged();
                mAdapterUpdateWaitDone = true;

                // 選択数の表示を更新する
                updateSelectedNumber();
                dismissProgressDialog();
            } else {
                mImageFileListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(final Integer aResult) {
            EPLog.i(LOG_TAG, "doInBackground() done.");
            // Null comes from an init failure, a connect failure or an encoding exception.
            if ( aResult == null ) {
                dismissProgressDialog();
                localShowDialog(DIALOG_FILE_READ_ERROR);
                return;
            }

            switch (aResult) {
                case RESULT_OK:
                    mImageFileListAdapter.notifyDataSetChanged();
                    break;
                case RESULT_FILE_LIST_CANNOT_GET:
                    dismissProgressDialog();
                    localShowDialog(DIALOG_FILE_READ_ERROR);
                    break;
            }
        }

        /**
         * すべての画像ファイルに対してサムネイル bitmap を生成する。
         *
         */
        private int createThumbnail(CifsAccess cifsAccess)
                throws UnsupportedEncodingException {
            // Walks the adapter's entries in order and skips any that already have a thumbnail.
            // Directories get a null thumbnail; files get one from the cache, keyed by full path,
            // or a newly made one. Each processed entry publishes a redraw; the method returns 0
            // when cancelled and 1 otherwise.
            mBitmapCache.setCifsAccess(cifsAccess);

            Iterator<ImageFileListAdapter.FileInfoWithCheck> iterator =
                mImageFileListAdapter.getFileInfoIterator();

            while (iterator.hasNext()) {
                if(mCanceling) {
                    //途中でcanceptionされたらなにもせずにかえる
                    return 0;
                }
                ImageFileListAdapter.FileInfoWithCheck file = iterator.next();
                if (file.needThumbNail() == false) {
                    continue;  // すでに作成済み
                }
                if(file.isDirectory()) {
                    file.setThumbNail(null);
                } else {
                    String fileName = file.getFileName();
                    EPLog.i(LOG_TAG,"name <"+fileName+">");
                    String hashCode = file.getFullPath();
                    Bitmap tmp = mBitmapCache.cacheOrMakeThumbnailBitmap(
                            fileName, hashCode);
                    file.setThumbNail(tmp);
                }
                publishProgress(PROGRESS_UPDATE_THUMBNAIL);
            }
            return 1;
        }
    }

    /**
     * Runs once the grid has measured its columns, then unregisters itself.
     */
    private static class MyGridLayoutListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private int mHorizontalSpacing;
        private GridView mGridView;
        ImageFileListAdapter mAdapter;

        public MyGridLayoutListener(GridView gridView,
                ImageFileListAdapter adapter, int horizontalSpacing) {
            mGridView = gridView;
            mAdapter = adapter;
            mHorizontalSpacing = horizontalSpacing;
        }

        /**
         * レイアウト終了時によばれる
         */
        @Override
        public void onGlobalLayout() {
            // column カウントが ０より大きくなったということは
            // レイアウト終了してるということ
            if (mGridView.getNumColumns() > 0) {
                // Sets the vertical spacing equal to the horizontal spacing and sizes thumbnails
                // to the column width, so cells are square. Removing the listener stops later
                // layouts from repeating this.
                setNewVerticalParams();
                mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }

        /**
         * 垂直のスペーシングと画像サイズを指定する。
         *
         */
        private void setNewVerticalParams() {
            // 幅を取得して、サイズを決定する。
            int horizontalSpacing = mGridView.getHorizontalSpacing();
            mGridView.setVerticalSpacing(horizontalSpacing);
            int columnWidth = mGridView.getColumnWidth();
            mAdapter.setImageSize(columnWidth, columnWidth);
        }
    }

    /**
     * File のリストからコンテント画像の表示に必要なものを抜き出す。
     *
     */
    void selectFileList(LinkedList<CifsFileInfo> newFileList) {
        // Removes entries in place: every unreadable entry, and any file whose name does not end
        // in .jpg in any letter case. For example, IMG_01.JPG and readable folders stay, while
        // clip.mp4 and an unreadable folder are removed.
        Iterator<CifsFileInfo> iterator = newFileList.iterator();
        while(iterator.hasNext()) {
            CifsFileInfo file = iterator.next();
            if( !file.isReadable() ||
                    (!file.isDirectory() && !hasExtensionJpg(file.mFileName))) {
                iterator.remove();
            }
        }
    }

    static final int MESSAGE_WAIT_TASK_FINISHED_AND_NEXT_TASK = 1;
    static final int MESSAGE_EXEC_NEXT_TASK_OR_IDLE = 2;
    static final long NEXT_TASK_WAITE = 300;

    /**
     * メッセージハンドラ
     */
    private Handler mHandler = new Handler(Utils.getAppropriateLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Two-step scheduler. WAIT polls the current loader every TASK_WAITE_PRIOD ms until it
            // is FINISHED or absent, then posts EXEC after NEXT_TASK_WAITE ms, and EXEC starts the
            // next load. Any other status is logged and ends the chain.
            switch (msg.what) {
            case MESSAGE_WAIT_TASK_FINISHED_AND_NEXT_TASK:
                if (mCifsFileListLoader != null) {
                    EPLog.i(LOG_TAG, "status :" + mCifsFileListLoader.getStatus());
                    switch (mCifsFileListLoader.getStatus()) {
                    case PENDING:
                    case RUNNING:
                        mHandler.sendEmptyMessageDelayed(
                                MESSAGE_WAIT_TASK_FINISHED_AND_NEXT_TASK,
                                TASK_WAITE_PRIOD);
                        return;
                    case FINISHED:
                        break;
                    default:
                        EPLog.e(LOG_TAG, "unkown AsyncTask.getStatus() value");
                        return;
                    }
                } else {
                    // mCifsFileListLoader がまだ生成されていない
                    EPLog.i(LOG_TAG, "mCifsFileListLoader == null");
                }
                // When no loader has been created yet, EXEC is scheduled right away after the
                // short delay.
                mHandler.sendEmptyMessageDelayed(MESSAGE_EXEC_NEXT_TASK_OR_IDLE, NEXT_TASK_WAITE);
                break;
            case MESSAGE_EXEC_NEXT_TASK_OR_IDLE:
                execNextTaskOrIdle();
                break;
            default:
            }
        }
    };


    private void chengeTargetDirectory(String target_dir) {
        EPLog.i(LOG_TAG, "chengeTargetDirectory() start");
        showProgressDialog();
        // Clearing first leaves only this path queued. The cancel makes the running loader stop
        // early, so the handler chain can start the new one.
        mTaskQueue.clear();
        cancelFileListLoadTask();

        try {
            mTaskQueue.put(target_dir);
        } catch (InterruptedException e) {
            // interrupt される機会があるのかどうか不明
            e.printStackTrace();
            EPLog.e(LOG_TAG, "queue.put() error in chengeTargetDirectory()");
            dismissProgressDialog();
            return;
        }

        //これからAsyncTaskを開始する時点では、まだmCifsFileListLoaderまだ生成されていない
        //==mCifsFileListLoaderがnullの時もある、したがって
        //chengeTargetDirectoryは必ずメッセージを送る
        mHandler.sendEmptyMessage(MESSAGE_WAIT_TASK_FINISHED_AND_NEXT_TASK);
    }


    /**
     * キューの最後のディレクトリで AsyncTask を実行する。
     * キューが空ならプログレスを閉じる。
     *
     */
    protected void execNextTaskOrIdle() {
        String target_dir;

        // Drains the queue and keeps only the last path. If another EXEC arrives after the queue
        // has been drained, it only dismisses the progress dialog.
        if (!mTaskQueue.isEmpty()) {
            EPLog.i(LOG_TAG, "checkQueue() queue not empty");
            mCifsFileListLoader = new CifsFileListLoader();
            target_dir = "";
            while (!mTaskQueue.isEmpty()) {
                target_dir = mTaskQueue.poll();
            }
            mCifsFileListLoader.execute(target_dir);
        } else {
            dismissProgressDialog();
        }
    }

    void cancelFileListLoadTask() {
        if (mCifsFileListLoader != null) {
            mCifsFileListLoader.cancelTask();
        }
    }

    private void showProgressDialog() {
        localShowDialog(DIALOG_PROGRESS);
    }

    private void dismissProgressDialog() {
        mModelDialog.doDismiss(DIALOG_PROGRESS);
    }

    private void showDialog(final String dialogTag) {
        DialogProgress newDialog = null;
        // Builds the fragment for a tag. The progress dialog cannot be cancelled by the user, and
        // an unknown tag shows nothing.
        switch (dialogTag) {
            case DIALOG_PROGRESS:
                newDialog = DialogProgress.newInstance(dialogTag,
                        0,
                        getResources().getString(R.string.memcard_connecting_printer));
                newDialog.setCancelable(false);
                break;
            case DIALOG_OVER_SELECTED_NUMBER:
                newDialog = DialogProgress.newInstance(dialogTag,
                        2,
                        getString(R.string.max_image),
                        null,
                        null,
                        null,
                        getString(R.string.str_ok));
                break;
            case DIALOG_NO_IMAGE_SELECTED:
                newDialog = DialogProgress.newInstance(dialogTag,
                        2,
                        getString(R.string.memcard_no_image_selected_error_message),
                        getString(R.string.memcard_no_image_selected_error_title),
                        getString(R.string.str_ok),
                        null,
                        null);
                break;
            case DIALOG_FILE_READ_ERROR:
                newDialog = DialogProgress.newInstance(dialogTag,
                        2,
                        getString(R.string.memcard_comm_error_title),
                        null,
                        getString(R.string.str_cancel),
                        null,
                        getString(R.string.str_retry));
                break;
            default:
                newDialog = null;
                break;
        }
        if (newDialog != null) {
            newDialog.show(getSupportFragmentManager(), dialogTag);
        }
    }

    private void dismissDialog(final String dialogTag) {
        // Looks up the dialog by the tag it was shown with; nothing happens if it is not there.
        DialogFragment dialogFragment = (DialogFragment)
                getSupportFragmentManager().findFragmentByTag(dialogTag);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    boolean hasExtensionJpg(String filename) {
        // Lower-casing with Locale.US keeps the check independent of the device language. Only the
        // .jpg suffix matches.
        return filename.toLowerCase(Locale.US).endsWith(".jpg");
    }


    @Override
    public void onPositiveClick(final String dialogTag) {
        // For the file-read error dialog, the positive button leaves the screen.
        switch (dialogTag) {
            case DIALOG_FILE_READ_ERROR:
                finishMemCardImageGridActivity();
                break;
        }
    }

    @Override
    public void onNegativeClick(final String dialogTag) {
        switch (dialogTag) {
            case DIALOG_FILE_READ_ERROR:

                // For the file-read error dialog, the negative button retries from \DCIM with the
                // root fallback turned on again.
                mStartDirectory = true;
                chengeTargetDirectory("\\DCIM");  // DCIM ディレクトリ
                break;
        }
    }

    @Override
    public void onNeutralClick(final String dialogTag) {

    }

    @Override
    public void onCancelDialog(final String dialogTag) {

    }
}
