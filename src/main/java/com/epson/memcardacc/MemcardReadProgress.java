/*
 * Copies the images listed in the launching intent from the printer's memory card to a local
 * folder, or to a document tree URI on Android 10 and later, while showing a files-done counter
 * and a cancel button. onCreate reads the intent extras and starts a CopyTask at once. The task
 * sets up and connects a CifsAccess in the background, copies one file at a time while publishing
 * the index, then disconnects and frees it. Both the completion path and the cancel path end in
 * finishWithState, which sets the activity result and finishes. onStop cancels the copy and also
 * flags that the Wi-Fi Direct link should be dropped at that point.
 */
package com.epson.memcardacc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.CommonDefine;
import epson.print.IprintApplication;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * メモリーカードから端末に画像をコピーする
 */
public class MemcardReadProgress extends Activity {
    public static final String LOG_TAG = "MemcardReadProgress";

    // 終了ステータス
    public static final int RESULT_COMPLETE = -2; // 完了.
    /**
     * Both status codes differ from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), which the
     * task reports on a user cancel, so the caller can tell all three outcomes apart.
     */
    public static final int RESULT_ERROR = 3; // エラー中断.

    /**
     * Each entry is a source path handed to readFromPrinterMemcard; list order fixes the output
     * numbering, so the third entry becomes IMG_0002.JPG.
     */
    public static final String KEY_IMAGE_LIST = "imageList";    //読み込むファイルリスト(ArrayList<String>)
    public static final String KEY_WRITE_FOLDER_NAME = "target_folder_name";   //コピー先フォルダ名(String)
    public static final String MEMCARD_STORAGE_TYPE = "memcard_storage_type";

    private ArrayList<String> mImageList;  //読み込むファイルリスト
    private String mTargetFolderName;	//コピー先フォルダ名
    private int mMemcardStorageType;

    private CopyTask mCopyTask;

    /**
     * Set only in onStop and read in finishWithState, so a copy that ends while the screen is
     * still shown leaves the Wi-Fi Direct connection up.
     */
    boolean discconectOnThreadFinish = false;

    ProgressBar mTotalProgress; //枚数のプログレスバー
    ProgressBar mEachProgress; //個別のプログレスバー(非表示)
    TextView mTextView;

    private Button mCancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setFInishOnTOuchOutside(this, false);

        // The write-progress layout is reused, and the heading text is replaced with the reading
        // message a few lines below.
        setContentView(R.layout.memcard_write_progress);

        /*
         *  上下左右にViewが収まるようにWindowInsetsを設定する
         */
        ViewUtils.setWindowInsets(this);

        final Intent intent = getIntent();
        mImageList = intent.getStringArrayListExtra(KEY_IMAGE_LIST);
        mTargetFolderName = intent.getStringExtra(KEY_WRITE_FOLDER_NAME);
        // Falls back to storage type 1 when the extra is missing.
        mMemcardStorageType = intent.getIntExtra(MEMCARD_STORAGE_TYPE, 1);


        mTotalProgress = (ProgressBar)findViewById(R.id.progress_percent);
        mTotalProgress.setVisibility(View.VISIBLE);
        mEachProgress = (ProgressBar)findViewById(R.id.progress_copies);
        // Only the file-count bar is shown; the per-file bar stays hidden for reads.
        mEachProgress.setVisibility(View.GONE);
        mTextView = (TextView) findViewById(R.id.percent);

        TextView copyingMessageText = (TextView)findViewById(R.id.copyingMessageText);
        copyingMessageText.setText(getResources().getString(R.string.memcard_file_reading_message));

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionCancel();
            }
        });

        // The task is created before any lifecycle callback can call actionCancel, so mCopyTask is
        // never null there.
        mCopyTask = new CopyTask();
        mCopyTask.execute();
    }

    @Override
    protected void onStop() {
        EPLog.d(LOG_TAG, "onStop()");
        // Leaving the screen stops the copy, and the flag set next makes finishWithState also
        // disconnect Wi-Fi Direct when the task reports back.
        actionCancel();
        discconectOnThreadFinish = true;
        super.onStop();
    }

    /**
     * コピー処理を中断する
     */
    public void actionCancel() {
        // Disabling the button stops repeated taps; taskCancel also ignores calls after the first.
        mCancelButton.setEnabled(false);
        mCopyTask.taskCancel();
    }

    /**
     * 進行状況をテキストで表示する
     * @param value 値
     * @param max 最大値
     */
    public void setProgressText(int value,int max){
        // For example, 3 of 10 files shows as "3/10".
        mTextView.setText(String.format("%d/%d", value, max));
    }

    /**
     * 全体の進行状況を表示する
     * @param value 値
     * @param max 最大値
     */
    public void setProgress(int value, int max) {
        setProgressText(value,max);

        // The max is set before the value because ProgressBar clamps progress to the current max;
        // reversing the order could cut the value against an older, smaller max.
        mTotalProgress.setMax(max);
        mTotalProgress.setProgress(value);
    }

    /**
     * コピー終了時共通処理
     * 切断処理の起動とActivityの終了
     * @param resultCode リザルトステータス
     */
    public void finishWithState(int resultCode,CommonLog commonLog){
        if (discconectOnThreadFinish) {
            // Reached only after onStop has set the flag.
            WiFiDirectManager.disconnect(this, "printer", MemcardUtil.getPrinterIpAddress(this));
        }
        // Analytics are sent only when at least one list position was counted as copied.
        if(commonLog != null && commonLog.numberOfSheet > 0) {
            ManualInjector.getAnalyticsInstance().sendMemoryAccess(ManualInjector.getMemoryCardAccessModel(commonLog));
        }
        setResult(resultCode);
        finish();
    }

    /**
     * メモリーカードから内部ストレージにコピーするタスク。
     * コピー完了後Activityを終了する。
     */
    class CopyTask extends RxAsynctask<Void,Integer,Integer> {
        /**
         * Guards taskCancel so that CifsAccess.cancel and cancel(false) run at most once per task.
         */
        private boolean mCanceling;
        CifsAccess cifsAccess = CifsAccess.getInstance();
        private CommonLog mCommonLog;

        CopyTask(){

            mCommonLog = new CommonLog();
            mCommonLog.numberOfSheet = 0 ;
            mCommonLog.action = 8194 ; // メモリーカード読み込み
            mCommonLog.printerName = AnalyticsUtils.getDefaultPrinterName();
        }

        @Override
        protected void onCancelled() {
            MemcardUtil.clearKeepScreenOn(getWindow());
            EPLog.i(LOG_TAG, "canceld in AsyncTask");

            // ユーザーが中止したので RESULT_CANCELED になる
            finishWithState(RESULT_CANCELED,mCommonLog);
        }

        @Override
        protected void onPostExecute(Integer result) {
            MemcardUtil.clearKeepScreenOn(getWindow());
            // The result is one of RESULT_COMPLETE, RESULT_ERROR or RESULT_CANCELED and goes
            // straight to setResult.
            finishWithState(result,mCommonLog);
        }

        @Override
        protected void onPreExecute() {
            mCanceling = false;
            // Keeps the screen on during the copy; both onPostExecute and onCancelled clear it
            // again.
            MemcardUtil.keepScreenOn(getWindow());
            setProgress(0,mImageList.size());
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the index of the file about to be copied, so the bar shows how many
            // files came before it.
            setProgress(values[0], mImageList.size());
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int copyState = 0;

            // The finally block frees cifsAccess on every path, including the early RESULT_ERROR
            // returns and exceptions.
            try {
                // A return of 0 from either setup call means failure, and the copy is abandoned
                // before any file is touched.
                if (cifsAccess.initDefault(MemcardReadProgress.this, 1) == 0) {
                    return RESULT_ERROR;
                }

                if (cifsAccess.connectDefaultStorageWidthDefaultAthInfo(mMemcardStorageType) == 0) {
                    return RESULT_ERROR;
                }

                // The URI-based copy is used only on Android 10+ when the target is a content URI;
                // every other target is treated as a file path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && mTargetFolderName.contains("content://")) {
                    copyState = copyFileFromUri();
                } else {
                    copyState = copyFile();
                }

                // disconnect
                cifsAccess.disconnectStorage();
                mCommonLog.setConnectionType(getApplicationContext());
            } finally {
                cifsAccess.free();
            }

            return copyState;
        }

        /**
         * Uriを使わない、プレーンなファイルコピー
         * コピー先がUriでないときに使用する
         * @return コピー結果。RESULT_CANCELED、RESULT_ERROR、RESULT_COMPLETEのいずれかを返す。
         */
        private int copyFile(){
            // With folder "/dir" and index 5, the format gives "/dir/IMG_0005.JPG"; Locale.US
            // keeps the digits ASCII.
            String fmt = "%s/IMG_%04d.JPG";
            int copyedCounter = 0;

            for (String src : mImageList) {
                if (isCancelled()) {
                    return RESULT_CANCELED;
                }

                // The index is published before it is incremented, so the first file reports 0.
                publishProgress(copyedCounter);
                // The counter advances even for skipped files, so each name always matches the
                // file's position in the list.
                String dst = String.format(Locale.US, fmt, mTargetFolderName, copyedCounter++);

                // Existing files are kept, not overwritten, and numberOfSheet is not updated for
                // them.
                if (new File(dst).exists()) {
                    EPLog.i(LOG_TAG, "local file exists. skip");
                    continue;
                }
                EPLog.i(LOG_TAG, "copy " + src + " => " + dst);

                // A return of 0 means success; -2 is mapped to a cancel below and any other
                // non-zero value to an error.
                int result = cifsAccess.readFromPrinterMemcard(src, dst);

                if (result != 0) {
                    EPLog.w(LOG_TAG, "cifsAccess.writeFromPrinterMemcard() return <" + result + ">");
                    // Removing the partial file matters: otherwise a later run would find it at
                    // the exists check and skip it.
                    new File(dst).delete(); // Delete incomplete file.
                    switch(result){
                        case -2:
                            return RESULT_CANCELED;
                        default:
                            return RESULT_ERROR;
                    }
                }

                // ギャラリーに登録する
                String dst_emulated = dst.replace(MemcardConfig.BASE_DIRECTORY, CommonDefine.DEFAULT_DIR);
                if (new File(dst_emulated).exists()) {
                    EPLog.i(LOG_TAG, "MediaScannerConnection.scanFile path = " + dst_emulated);
                    MediaScannerConnection.scanFile(MemcardReadProgress.this, new String[]{dst_emulated}, null, null);
                } else {
                    EPLog.e(LOG_TAG, "Failed MediaScannerConnection.scanFile path = " + dst_emulated);
                }
                // This is the position count, so skipped files before a copied one are included:
                // with 3 files where only the first already existed, it ends at 3.
                mCommonLog.numberOfSheet = copyedCounter;
            }

            return RESULT_COMPLETE;
        }

        /**
         * ファイルコピーを行う、Uri版
         * Android10以降でコピー先がUriのときに使用する
         * @return　コピー結果。RESULT_CANCELED、RESULT_ERROR、RESULT_COMPLETEのいずれかを返す。
         */
        private int copyFileFromUri(){

            Context scContext = IprintApplication.getInstance().getApplicationContext();
            Uri destinationTreeURI = Uri.parse(mTargetFolderName);//ディレクトリのUri
            String fmt = "IMG_%04d.JPG";
            Uri newDoc;

            int copyedCounter = 0;
            for (String src : mImageList) {
                if (isCancelled()) {
                    return RESULT_CANCELED;
                }

                publishProgress(copyedCounter);
                // Only a display name is built here; the file itself is created inside the tree by
                // createDocument.
                String filename = String.format(Locale.US, fmt, copyedCounter++);//コピー先ファイル名
                try{
                    newDoc = DocumentsContract.createDocument(scContext.getContentResolver(),
                            destinationTreeURI,
                            "image/jpeg",
                            filename);
                }catch (IOException e){
                    e.printStackTrace();
                    // If the document cannot be created, the whole copy stops with RESULT_ERROR.
                    return RESULT_ERROR;
                }
                EPLog.i(LOG_TAG, "copy " + src + " => " + filename);
                // The destination is passed as the new document's URI string rather than a file
                // path.
                int result = cifsAccess.readFromPrinterMemcard(src, newDoc.toString());

                if (result != 0) {
                    EPLog.w(LOG_TAG, "cifsAccess.writeFromPrinterMemcard() return <" + result + ">");
                    DocumentFile.fromSingleUri(scContext, newDoc).delete();//ファイルを削除
                    // The counter was already incremented, so a value of 1 means the first file
                    // failed, and the target folder URI is deleted as well; from the second file
                    // on it is kept.
                    if(copyedCounter<=1) DocumentFile.fromSingleUri(scContext, destinationTreeURI).delete();//フォルダを削除
                    switch(result){
                        case -2:
                            return RESULT_CANCELED;
                        default:
                            return RESULT_ERROR;
                    }
                }
                // Set after each successful copy, so on a failure it holds the count up to the
                // last good file.
                mCommonLog.numberOfSheet = copyedCounter;
            }
            return RESULT_COMPLETE;
        }

        /**
         * 処理をキャンセルする
         */
        public void taskCancel() {
            if(mCanceling) return;
            mCanceling = true;
            // The CIFS side is cancelled first, then the task is marked cancelled without
            // interruption; the copy loops notice it at the isCancelled check before the next
            // file.
            cifsAccess.cancel();
            cancel(false);
        }
    }
}
