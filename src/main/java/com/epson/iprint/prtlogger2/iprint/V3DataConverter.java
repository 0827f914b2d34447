/*
 * Moves old-format logger data into the current logger. convertPreferences copies the answer,
 * agreement, stop flag, model name and last print time into LoggerCtrl. convertCounterData copies
 * ten counters from the old record file into RecorderManager, and deleteV3RecordFiles removes the
 * old files. Deletion must come after the counter copy, because convertCounterData returns early
 * once the record file is gone.
 */
package com.epson.iprint.prtlogger2.iprint;

import android.content.Context;

import com.epson.iprint.prtlogger2.LoggerCtrl;
import com.epson.iprint.prtlogger2.RecorderManager;

import java.io.File;

// V3のデータをV5に変更するクラス
public class V3DataConverter {

    private static final String RECODE_FILE_NAME = "record00.bin";

    public V3DataConverter() {
    }

    // V3の設定をV5に移行する。
    public boolean convertPreferences(LoggerCtrl loggerCtrl, PrefsV3 prefsV3) {
        // ロガー回答状態・同意状態の設定データがあれば移行
        boolean result = false;
        // Returns true only if a status entry exists with the answered bit set. Otherwise nothing
        // is written and the current settings stay as they were.
        if (prefsV3.statusExists()) {
            if (prefsV3.answered()) {

                loggerCtrl.setAnswered();
                loggerCtrl.setPrefsAgreement(prefsV3.getAgreement());
                // The stop status is only ever set here, never cleared.
                if (prefsV3.isServerStop()) {
                    loggerCtrl.setStopLogStatus();
                }

                // ログサブミットに必要なデータを取得
                String model_name_tmp = prefsV3.getModelName();
                loggerCtrl.setModelName(model_name_tmp);
                long last_print_time = prefsV3.getLastPrintTime();
                loggerCtrl.saveLastPrintTime(last_print_time);
                result = true;
            }
        }
        return result;
    }


    // V3のレコードファイル
    static final String[] RECORD_FILE_NAMES = {
            "record00.bin",
            "logvrec01.bin",
            "logvrec02.bin",
            "logvrec03.bin",
    };

    // 移行するカウンタ情報 {V3のインデックス, V5のインデックス}
    private static final int[][] CONVERT_COUNTER_INDEX = {
            {0, 0},
            {1, 1},
            {2, 2},
            {3, 3},
            {4, 4},
            {5, 5},
            {6, 6},
            {7, 7},
            {8, 8},
            {9, 9}
    };

    // v3のカウンタをv5に移行
    // スレッド化を考慮しない。
    public void convertCounterData(Context context, RecorderManager recorderManager) {
        // 現在のデータを初期化
        recorderManager.initCounter();

        // The counter reset above runs even when no old record file exists.
        File recordFile = V3SimpleCountRecorder.getRecordFile(context);
        if (!recordFile.exists()) return;

        int value;
        int old_index, new_index;
        // Each pair maps an old index to a new one, and every pair here is identical, so old
        // counter 3 lands at new index 3.
        for (int[] convData : CONVERT_COUNTER_INDEX) {
            old_index = convData[0];
            value = V3SimpleCountRecorder.getCount(context, old_index);
            new_index = convData[1];
            recorderManager.addCount(0, new_index, value);
        }
    }

    // V5移行後のV3バイナリデータを削除
    public void deleteV3RecordFiles(Context context) {
        File v5dir = context.getFilesDir();
        // Only the listed names directly in the files directory are removed, and the delete
        // results are ignored.
        for (String file_name : RECORD_FILE_NAMES) {
            File record_file = new File(v5dir, file_name);
            if (record_file.exists()) {
                record_file.delete();
            }
        }
    }


}
