/*
 * Gives read access to the old "print_logger" SharedPreferences so their flags, last print time
 * and model name can be carried forward, and deletePreferences clears that file afterwards.
 * V3Status decodes the bit flags stored in one integer, V3OtherData reads the two plain values,
 * and PrefsV3 forwards to both.
 */
package com.epson.iprint.prtlogger2.iprint;

import android.content.Context;
import android.content.SharedPreferences;

// PrintLoggerV5初回起動時にPrefrenceから旧バージョンの情報のみを取得する。
public class PrefsV3 {

    Context mContext;
    V3Status mV3Status;

    public PrefsV3(Context context) {
        mContext = context;
        mV3Status = new V3Status(mContext);
    }

    public boolean statusExists() {
        return mV3Status.statusExists();
    }

    public boolean answered() {
        return mV3Status.answered();
    }

    public boolean getAgreement() {
        return mV3Status.getAgreement();
    }

    public boolean isServerStop() {
        return mV3Status.isServerStop();
    }

    public void deletePreferences() {
        // clear() removes every key in the file, including the status, and commit() writes
        // synchronously.
        mContext.getSharedPreferences("print_logger", 0).edit().clear().commit();
    }

    public long getLastPrintTime() {
        return V3OtherData.getLastPrintTime(mContext);
    }

    public String getModelName() {
        return V3OtherData.getModelName(mContext);
    }



    public static class V3OtherData {

        static final String PREFERENCE_LAST_PRINT_TIME = "last_print_time";
        static final String PREFERENCE_TERMINAL_MODEL_NAME = "terminal_model_name";

        public static long getLastPrintTime(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("print_logger", 0);
            // Returns 0 when no time was stored.
            return prefs.getLong(PREFERENCE_LAST_PRINT_TIME, 0);
        }

        public static String getModelName(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("print_logger", 0);
            // Returns "" when no model name was stored.
            return prefs.getString(PREFERENCE_TERMINAL_MODEL_NAME, "");
        }
    }


    public static class V3Status {

        // 以下フラグを保持
        private static final int LOGGER_STATUS_BIT_ANSWER = 1;
        /**
         * The bit values are 1 for answered, 2 for agreed and 4 for logging stopped. A stored 3
         * means answered and agreed, and 7 adds the stop flag.
         */
        private static final int LOGGER_STATUS_BIT_AGREE = 0x1 << 1;
        private static final int LOGGER_STATUS_BIT_LOG_STOP = 0x1 << 2;

        static final String PREFERENCE_LOGGER_STATUS = "logger_status";

        Context mContext;
        SharedPreferences mPrefs;

        public V3Status(Context context) {
            mContext = context;
            mPrefs = context.getSharedPreferences("print_logger", 0);
        }

        /**
         * Tells "never written" apart from a stored 0, because getStatus returns 0 for a missing
         * key and all three flags would read false either way.
         */
        public boolean statusExists() {
            return mPrefs.contains(PREFERENCE_LOGGER_STATUS);
        }

        public boolean answered() {
            int status = getStatus();
            return (status & LOGGER_STATUS_BIT_ANSWER) != 0;
        }

        public boolean getAgreement() {
            int status = getStatus();
            return (status & LOGGER_STATUS_BIT_AGREE) != 0;
        }

        public boolean isServerStop()  {
            int status = getStatus();
            return (status & LOGGER_STATUS_BIT_LOG_STOP) != 0;
        }

        int getStatus() {
            return mPrefs.getInt(PREFERENCE_LOGGER_STATUS, 0);
        }
    }
}
