/*
 * Copies a list of local image files to a printer's memory card on a background task, reporting
 * progress and an outcome to a MemcardWriteProgress callback. doInBackground waits for Wi-Fi, can
 * check printer status through EscprLibPrinter, initializes and connects the CifsAccess, checks
 * free space and creates the target folder. copyFile then writes each file in list order. Between
 * stages it polls isCancelled, and taskCancel or taskCancelByFileSizeZero cancel both the
 * CifsAccess and the task. The result and mErrorCode reach the callback in onPostExecute, a
 * cancelled run reports 0 and 0 through onCancelled, and the CifsAccess is freed in finally on
 * every exit from the try.
 */
package com.epson.memcardacc;

import android.content.Context;

import com.epson.iprint.prtlogger.model.CommonLog;

import epson.common.RxAsynctask;
import epson.print.Util.EPLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

class CopyTask extends RxAsynctask<Void, Integer, Integer> {
    private static final String LOG_TAG = "CopyTask";
    MemcardWriteProgress mCallback;
    /**
     * Obtained from CifsAccess.getInstance() and freed at the end of doInBackground, so each run
     * initializes it again through initDefault.
     */
    CifsAccess mCifsAccess = CifsAccess.getInstance();
    // Android エラーコード
    private int mErrorCode = 0;
    private int mMemcardStorageType;
    private int mCifsAccessStorageType;
    private ArrayList<String> mImageList;
    /**
     * Remote names matched to mImageList by index; when null, copyFile generates IMG_nnnn.JPG
     * names instead.
     */
    private ArrayList<String> mWriteFileList;
    private String mTargetFolderName;
    /**
     * Reset in onPreExecute and set by the first cancel call, so later cancel calls do nothing.
     */
    private boolean mCanceling;
    private CommonLog mLogData;

    private boolean mEscprCheck = false;

    public CopyTask(MemcardWriteProgress caller,
                    int cifsAccessStorageType, int memcardStorageType,
                    ArrayList<String> imageList, ArrayList<String> writeFileList,
                    String targetFolderName,
                    CommonLog logData) {
        super();
        mCallback = caller;
        mCifsAccessStorageType = cifsAccessStorageType;
        mMemcardStorageType = memcardStorageType;
        mImageList = imageList;
        mWriteFileList = writeFileList;
        mTargetFolderName = targetFolderName;
        mLogData = logData;
    }

    /**
     * Only escprCheck is stored; it decides whether doInBackground queries the printer status
     * before connecting to the card.
     */
    public void setCheck(boolean escprCheck, boolean escprLibPrint) {
        mEscprCheck = escprCheck;
    }

    @Override
    protected void onCancelled() {
        EPLog.i(LOG_TAG, "canceled in AsyncTask");
        // Reports result 0 and detail 0 whatever stage the task reached, so any mErrorCode set
        // before cancelling is not passed on.
        mCallback.finishWithState(0, 0, mLogData);
    }

    @Override
    protected void onPostExecute(Integer result) {
        EPLog.i(LOG_TAG, "onPostExecute in AsyncTask");
        mCallback.finishWithState(result, mErrorCode, mLogData);
    }

    @Override
    protected void onPreExecute() {
        mCanceling = false;
        // The total is mImageList.size(), so the list must be non-null before the task starts.
        mCallback.setProgress(0, mImageList.size());
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // progress[0] is the zero-based index of the file about to be written, so for three files
        // this reports 0, 1 and 2 of 3.
        mCallback.setProgress(progress[0], mImageList.size());
    }

    protected EscprLibPrinter getEscprLibPrinter() {
        return new EscprLibPrinter();
    }

    /**
     * Any init failure, including the probe failures init reports as ERROR_PRINTER_CONNECTION, is
     * returned as ERROR_PRINTER_LOCATION. After a successful init only printing, busy or
     * cancelling states fail. A failed status query comes back as STATUS_ERROR and therefore
     * passes.
     */
    private int checkPrinterByEscprLib(Context ctx) {
        EscprLibPrinter printer = getEscprLibPrinter();
        final boolean AUTO_LOC = true;
        if(printer.init(ctx, 60, AUTO_LOC) != EscprLibPrinter.NO_ERROR){
            // Probe Printer Error.
            return EscprLibPrinter.ERROR_PRINTER_LOCATION;
        }
        int status = printer.getStatus();
        printer.release();

        // 印刷可能でなければ、印刷不可エラー
        if(status!=EscprLibPrinter.STATUS_IDEL &&
           status!=EscprLibPrinter.STATUS_ERROR){
           return EscprLibPrinter.ERROR_PRINTER_CONNECTION;
        }
        return  EscprLibPrinter.NO_ERROR;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // 3 is the failure result. It is also what is returned if an exception is thrown before
        // result is reassigned.
        int result = 3;
        try{
            // ネットワークまち
            boolean bNetwork;
            bNetwork = mCallback.waitWifiConnect();
            if (!bNetwork) {
                return 3;
            }

            if (isCancelled()) {
                //無効状態に変更
                return 0;
            }

            if( mEscprCheck ) {
                // EscprLibでのステータスチェック
                {
                    // mCallback serves as the Context here, and any non-zero EscprLibPrinter code
                    // is kept as the detail code.
                    mErrorCode = checkPrinterByEscprLib(mCallback);
                    if(mErrorCode != EscprLibPrinter.NO_ERROR) {
                        return 3;
                    }
                }
            }

            if (isCancelled()) {
                //無効状態に変更
                return 0;
            }
            if (mCifsAccess.initDefault(mCallback, mCifsAccessStorageType) == 0) {
                return 3;
            }

            // storage接続
            if ( mCifsAccess.connectDefaultStorageWidthDefaultAthInfo(mMemcardStorageType) == 0) {
                // -1100 from the connect attempt maps to detail code 1, and any other connect
                // failure maps to 3.
                if ( mCifsAccess.getErrorCode() == -1100 ) {
                    mErrorCode = 1;
                } else {
                    mErrorCode = 3;
                }
                return 3;
            }

            // 空き容量チェック
            long freeSpace = mCifsAccess.getFreeUnit();
            // Only a negative value counts as failure; the free space is not compared with the
            // size of the files.
            if ( freeSpace < 0 ) {
                mErrorCode = 3;
                return 3;
            }

            // フォルダ作成
            if( mTargetFolderName.length() > 0 ) {
                // Runs only for a non-empty folder name; with an empty name copyFile builds paths
                // such as "\IMG_0000.JPG".
                result = mCifsAccess.createDirectory(mTargetFolderName);
                // -1203 is the code copyFile treats as an existing name, so a folder that is
                // already present is accepted.
                if ( result != 0 && result != -1203 ) {
                    if ( result == -1100 ) {
                        mErrorCode = 1;
                    } else {
                        mErrorCode = 4;
                    }

                    mCifsAccess.disconnectStorage();
                    return 3;
                }
            }

            // The task result becomes copyFile's value: -2 after every file is written, 0 when
            // cancelled, and 3 on an error.
            result = copyFile();

            mCifsAccess.disconnectStorage();
            //ログデータ接続方法設定
            mLogData.setConnectionType(mCallback.getApplicationContext());
        }catch (Exception e) {
        }finally {
            mCifsAccess.free();
        }
        return result;
    }


    /**
     * Writes the images in list order and stops at the first failure. Before each file it
     * publishes the index, then builds the remote path inside mTargetFolderName with a backslash
     * separator.
     */
    protected int copyFile() {
        int i = 0;
        for (String fullpath : mImageList) {
            if (isCancelled()) {
                //無効状態に変更
                return 0;
            }
            localPublishProgress(i);
            String remoteFileName = null;
            if ( mWriteFileList != null ) {
                remoteFileName = String.format(Locale.US, "%s\\%s", mTargetFolderName, mWriteFileList.get(i));
            } else {
                // Index 7 with folder "DCIM" gives "DCIM\IMG_0007.JPG"; Locale.US keeps the digits
                // ASCII.
                remoteFileName = String.format(Locale.US,"%s\\IMG_%04d.JPG",mTargetFolderName,i);
            }

            // Incremented before the write, so after a successful write i equals the number of
            // files done, which is stored as numberOfSheet.
            i ++;

            EPLog.i("MemcardWriteProgress","copy " + fullpath + " => " + remoteFileName);

            // ローカルファイルの長さを取得する
            long fileSize = MemcardUtil.getFileLength( fullpath );
            // 2GB以上はNG
            if(fileSize > Integer.MAX_VALUE) {
                // The length is cast to int for writeToPrinterMemcard, so a file above 2147483647
                // bytes is rejected before any write.
                mErrorCode = 5;
                return 3;
            }

            int result = 0;
            try {
                result = mCifsAccess.writeToPrinterMemcard(fullpath,remoteFileName, (int)fileSize);
                // If a write fails for a reason other than cancellation and the card reports
                // -1203, the existing remote file is deleted and the write is tried once more.
                if (result != 0 && result != -2 && mCifsAccess.getErrorCode() == -1203) {
                    // Same file name exists
                    mCifsAccess.deleteFile(remoteFileName);
                    // Try twice
                    result = mCifsAccess.writeToPrinterMemcard(fullpath, remoteFileName, (int)fileSize);
                }
            } catch (UnsupportedEncodingException e) {
                // 不正なパス文字列
                e.printStackTrace();
            }
            if (result != 0) {
                EPLog.w("MemcardWriteProgress","writeFromPrinterMemcard() returns <" + result + ">");
                // A cancelled write deletes the partial remote file and ends the copy with result
                // 0.
                if (result == -2) {
                    // cancelled
                    mCifsAccess.deleteFile(remoteFileName);
                    return 0;
                }

                // If -1203 persists, only generated IMG names get a size check. When the card
                // already holds a file of the same positive size, that file is skipped and
                // numberOfSheet is not updated. Named files fail with code 4.
                int errorcode = mCifsAccess.getErrorCode();
                // check returned value & error code
                if ( errorcode == -1203 ) {
                    //  同じファイルがプリンタ内に存在＝＞サイズチェック
                    if (mWriteFileList == null && checkFileSize(fullpath, remoteFileName)) {
                        continue;
                    }
                    mErrorCode = 4;
                    return 3;
                }
                // For any other error the remote file is deleted before returning 3.
                mCifsAccess.deleteFile(remoteFileName);
                if (errorcode == -1100) {
                    mErrorCode = 1;
                } else {
                    mErrorCode = 4;
                }
                return 3;
            }

            // 成功したのでログ記録
            mLogData.numberOfSheet = i;
        }

        return -2;
    }

    protected void localPublishProgress(final int i) {
        publishProgress(i);
    }

    /**
     * True only when the remote size is positive and equal to the local length; a zero or negative
     * remote size counts as a mismatch.
     */
    protected boolean checkFileSize(String localPath, String remotePath) {
        long localFileLength = MemcardUtil.getFileLength( localPath );
        long remoteFileLength = mCifsAccess.getFileSize( remotePath );

        if ( remoteFileLength <= 0 ) {
            return false;
        }
        if ( localFileLength != remoteFileLength ) {
            return false;
        }
        return true;
    }

    public void taskCancel() {
        // 処理をキャンセル
        if ( mCanceling ) return;
        mCanceling = true;
        EPLog.i(LOG_TAG, "taskCancel()");
        mCifsAccess.cancel();
        cancel(false);
    }
    public void taskCancelByFileSizeZero() {
        // 処理をキャンセル
        if ( mCanceling ) return;
        mCanceling = true;
        EPLog.i(LOG_TAG, "taskCancel()");
        // Same as taskCancel but calls cancelByFileSizeZero. Both methods share mCanceling, so
        // only the first call of either one has any effect.
        mCifsAccess.cancelByFileSizeZero();
        cancel(false);
    }
}
