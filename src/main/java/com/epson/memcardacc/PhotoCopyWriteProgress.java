/*
 * Runs the photo-copy write step on top of MemcardWriteProgress. It builds a CopyTask from the
 * inherited storage types, image list, write list and target folder, plus an analytics record,
 * then starts it. Cancelling is routed to the task's file-size-zero cancel.
 */
package com.epson.memcardacc;

import android.os.Bundle;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.CommonLog;

import epson.print.Util.EPLog;

/**
 * 写真コピーの書き込み進捗画面。
 */
public class PhotoCopyWriteProgress extends MemcardWriteProgress {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void taskCancel() {
        EPLog.i("PhotoCopyWriteProgress", "taskCancel()");
        // Cancels through taskCancelByFileSizeZero on the task that execCopyTask created.
        mCopyTask.taskCancelByFileSizeZero();
    }

    @Override
    protected void execCopyTask() {
        // The task is rebuilt on each call from the fields the base class fills, together with a
        // fresh log record from getLogData.
        mCopyTask = new CopyTask(this, mCifsAccessStorageType, mMemcardStorageType, mImageList, mWriteFileList, mTargetFolderName, getLogData());
        mCopyTask.setCheck(true, false);
        mCopyTask.execute();
    }

    /**
     * @return ログ用DTO
     */
    private CommonLog getLogData() {
        // The log record has zero sheets, a fixed action code and the default printer name taken
        // from AnalyticsUtils.
        final CommonLog logData = new CommonLog();
        logData.numberOfSheet = 0;
        logData.action = 8195;
        logData.printerName = AnalyticsUtils.getDefaultPrinterName();
        return logData;
    }
}
