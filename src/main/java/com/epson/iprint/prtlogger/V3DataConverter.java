/*
 * Moves data kept in the older format into the current LoggerCtrl and RecorderManager.
 * convertPreferences copies the answer, agreement, stop flag, model name and last print time.
 * convertCounterData copies the counters from record00.bin, and deleteV3RecordFiles removes the
 * old record files. convertCounterData reads record00.bin, so it has to run before that file is
 * deleted.
 */
package com.epson.iprint.prtlogger;

import android.content.Context;

import com.epson.iprint.prtlogger2.LoggerCtrl;
import com.epson.iprint.prtlogger2.RecorderManager;

import java.io.File;

public class V3DataConverter {

    /**
     * Only the first name is read, by convertCounterData; all four names are deleted.
     */
    static final String[] RECORD_FILE_NAMES = {"record00.bin",
            "logvrec01.bin", "logvrec02.bin", "logvrec03.bin"};

    // {旧カウンタのインデックス, 新カウンタのインデックス}
    private static final int[][] CONVERT_COUNTER_INDEX = {
           {V3SimpleCountRecorder.TYPE_UI_LOCAL_IJ_JOB, 0}
           ,{V3SimpleCountRecorder.TYPE_UI_LOCAL_IJ_SHEET, 1}

           ,{V3SimpleCountRecorder.TYPE_UI_LOCAL_LP_JOB, 2}
           ,{V3SimpleCountRecorder.TYPE_UI_LOCAL_LP_SHEET, 3}

           ,{V3SimpleCountRecorder.TYPE_UI_REMOTE_JOB, 4}
           ,{V3SimpleCountRecorder.TYPE_UI_REMOTE_SHEET, 5}

           ,{V3SimpleCountRecorder.TYPE_UI_WIFIDIRECT_INFRA_JOB, 6}
           ,{V3SimpleCountRecorder.TYPE_UI_WIFIDIRECT_INFRA_SHEET, 7}
            ,{V3SimpleCountRecorder.TYPE_UI_WIFIDIRECT_SIMPLEAP_JOB, 8}
            ,{V3SimpleCountRecorder.TYPE_UI_WIFIDIRECT_SIMPLEAP_SHEET, 9}
    };

    public boolean convertPreferences(LoggerCtrl loggerCtrl, PrefsV3 prefsV3) {
        boolean result = false;

        // Returns true only when a status was stored and its answer bit is set; otherwise nothing
        // is copied.
        if(prefsV3.statusExists()) {
            if(prefsV3.answered()) {
                loggerCtrl.setAnswered();
                loggerCtrl.setPrefsAgreement(prefsV3.getAgreement());

                // The stop status is only set here, never cleared.
                if(prefsV3.isServerStop()) {
                    loggerCtrl.setStopLogStatus();
                }

                String modelName = prefsV3.getModelName();
                loggerCtrl.setModelName(modelName);

                long lastPrintTime = prefsV3.getLastPrintTime();
                loggerCtrl.saveLastPrintTime(lastPrintTime);

                result = true;
            }
        }
        return result;
    }

    /**
     * record00(ですべてのカウンタ値が変わる)レコードが存在する場合データ変換を行う
     */
    public void convertCounterData(Context context, RecorderManager recorderManager) {
        //新方式カウンタの値をゼロクリア
        recorderManager.initCounter();

        // The counters are zeroed even when no old file exists, so a missing record00.bin leaves
        // all new counters at 0.
        File file = V3SimpleCountRecorder.getRecordFile(context);
        if(file.exists()) {
            for (int[] index : CONVERT_COUNTER_INDEX) {
                int count = V3SimpleCountRecorder.getCount(context, index[0]);
                // Each old value is added as read, including -1 when getCount hit an IOException.
                recorderManager.addCount(0, index[1], count);
            }
        }

    }


    public void deleteV3RecordFiles(Context context) {
        File dataDir = context.getFilesDir();
        for (String fileName : RECORD_FILE_NAMES) {
            File file = new File(dataDir, fileName);
            if (file.exists()) {
                // The result of delete is ignored, so a file that cannot be removed stays without
                // notice.
                file.delete();
            }
        }
    }

}
