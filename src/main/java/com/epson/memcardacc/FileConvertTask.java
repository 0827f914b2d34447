/*
 * Converts a list of HEIF images to JPEG copies in a temporary cache directory on a background
 * task, then passes the copies and an error type to a ConvertEndListener. doInBackground converts
 * each file in order and stops at the first failure. It then rejects the whole result if the first
 * copy is larger than 10 MiB (10,485,760 bytes). Each error path returns at once, so mErrorType,
 * set in the background and read in onPostExecute, holds at most one error.
 */
package com.epson.memcardacc;

import epson.common.ExternalFileUtils;
import epson.common.ImageUtil;
import epson.common.RxAsynctask;
import epson.print.IprintApplication;

import java.io.File;
import java.util.ArrayList;

class FileConvertTask extends RxAsynctask<Void, Void, ArrayList<String>> {

    /** 変換元ファイルリスト */
    private final ArrayList<String> mOrgFileList;
    /** 変換終了リスナ */
    private final ConvertEndListener mConvertEndListener;
    /** HEIC-->JPG変換/ファイルサイズ制限(10MB) */
    private static final int FILE_SIZE_LIMIT = 10 * 1024 * 1024;

    /** HEIC-->JPG変換エラー情報 */
    enum ErrorType {
        /** エラーなし */
        NO_ERROR,
        /** ファイルサイズエラー */
        FILE_SIZE_ERROR,
        /** HEIC-->JPG変換エラー */
        CONVERT_ERROR
    }
    /** HEIC-->JPG変換エラー情報 */
    private ErrorType mErrorType;

    /**
     * コンストラクタ
     * @param fileList ファイルリスト
     * @param convertEndListener コールバックリスナ
     */
    FileConvertTask(ArrayList<String> fileList, ConvertEndListener convertEndListener){
        mOrgFileList = fileList;
        mConvertEndListener = convertEndListener;
        mErrorType = ErrorType.NO_ERROR;
    }

    @Override
    protected void onPostExecute(ArrayList<String> printFileList) {
        // With no listener the result is dropped.
        if (mConvertEndListener == null) {
            return;
        }
        mConvertEndListener.onConvertEnd(mErrorType, printFileList);
    }

    /**
     * ファイルサイズチェック
     * @param printFileList 印刷ファイルリスト
     * @return true：サイズ内、false：10MB超
     */
    static boolean checkSize(ArrayList<String> printFileList) {
        // Only the first entry is checked; a length lookup that throws is treated as within the
        // limit.
        String file = printFileList.get(0);
        try {
            long fileSize = MemcardUtil.getFileLength(file);
            if (fileSize > FILE_SIZE_LIMIT) {
                return false;
            }
        } catch (Exception e) {
            //処理無し（0と判断して処理を続行する）
        }
        return true;
    }

    /**
     * テンポラリディレクトリの初期化
     * @return ディレクトリパス
     */
    static File initTempDirectory() {
        // All copies from one run go into this MEMORY_CARD_ACCESS cache directory.
        return ExternalFileUtils.getInstance(IprintApplication.getInstance()).initTempCacheDirectory( ExternalFileUtils.TempCacheDirectory.MEMORY_CARD_ACCESS );
    }

    @Override
    protected ArrayList<String> doInBackground(Void... voids) {
        // A null list here means CONVERT_ERROR, and a later null means FILE_SIZE_ERROR. In both
        // cases the listener receives null.
        ArrayList<String> convertFileList = convertImageFile(mOrgFileList);
        if (convertFileList == null) {
            //変換エラー
            return null;
        }

        if (!FileConvertTask.checkSize(convertFileList)) {
            //サイズエラー
            mErrorType = ErrorType.FILE_SIZE_ERROR;
            return null;
        }

        return convertFileList;
    }

    /** HEIC-->JPG変換 */
    private ArrayList<String> convertImageFile(ArrayList<String> orgFileList) {
        ArrayList<String> printFileList = new ArrayList<>();
        File tempDirectory = FileConvertTask.initTempDirectory();
        for (String orgFile: orgFileList) {
            // Each source gets a name not yet used in the temporary directory. A null name or a
            // failed conversion makes the whole run return null.
            String tempFile = ExternalFileUtils.getNotDuplicateFilename(orgFile, tempDirectory.getPath(), 1);
            if (tempFile == null) {
                mErrorType = ErrorType.CONVERT_ERROR;
                return null;
            }
            if (!ImageUtil.convertHEIFtoJPEG(orgFile, tempFile)) {
                //変換失敗
                mErrorType = ErrorType.CONVERT_ERROR;
                return null;
            }
            printFileList.add(tempFile);
        }
        return printFileList;
    }

    interface ConvertEndListener {
        void onConvertEnd(ErrorType errorType, ArrayList<String> convertFileList);
    }

}
