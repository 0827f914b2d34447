/*
 * Reads the logger settings kept in the private "print_logger" shared preferences: a bit-packed
 * status int, a last print time and a model name. PrefsV3 sends the status queries to a V3Status
 * built once in its constructor, and the other reads to static V3OtherData helpers. Each of them
 * opens the same preference file by name. deletePreferences clears that whole file, so every
 * getter afterwards returns its default of false, 0 or an empty string.
 */
package com.epson.iprint.prtlogger;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsV3 {

    Context mContext;
    V3Status mV3Status;

    public PrefsV3(Context context) {
        mContext = context;
        mV3Status = new V3Status(context);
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
        SharedPreferences.Editor editor = mContext.getSharedPreferences("print_logger", Context.MODE_PRIVATE).edit();

        editor.clear();                             //clearだけでよい

        // commit writes synchronously before returning; its boolean result is ignored, so a failed
        // write goes unnoticed here.
        editor.commit();
    }

    public long getLastPrintTime() {
        return V3OtherData.getLastPrintTime(mContext);
    }

    public String getModelName() {
        return V3OtherData.getModelName(mContext);
    }

    public static class V3Status {
        static final String PREFERENCE_LOGGER_STATUS = "logger_status";
        private final static int LOGGER_STATUS_BIT_ANSWER = 1;
        private final static int LOGGER_STATUS_BIT_AGREE = 1 << 1;
        private final static int LOGGER_STATUS_BIT_LOG_STOP = 1 << 2;

        Context mContext;
        SharedPreferences mPrefs;

        public V3Status(Context context) {
            mContext = context;
            mPrefs = mContext.getSharedPreferences("print_logger", Context.MODE_PRIVATE);
        }

        /**
         * Tells an absent status key apart from a stored 0, which getStatus cannot do, since both
         * read as 0.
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

        public boolean isServerStop() {
            int status = getStatus();
            return (status & LOGGER_STATUS_BIT_LOG_STOP) != 0;
        }

        /* package */
        int getStatus() {
            // A missing key yields 0, so all three flags read false. For example, a stored 3 sets
            // the answer and agree bits but not the log stop bit, whose value is 4.
            return mPrefs.getInt(PREFERENCE_LOGGER_STATUS, 0);
        }
    }

    public static class V3OtherData {
        static final String PREFERENCE_TERMINAL_MODEL_NAME = "terminal_model_name";
        static final String PREFERENCE_LAST_PRINT_TIME = "last_print_time";

        public static long getLastPrintTime(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("print_logger", Context.MODE_PRIVATE);
            // Returns 0 when no last print time has been stored, just as getModelName returns an
            // empty string when no model name is stored.
            return prefs.getLong(PREFERENCE_LAST_PRINT_TIME, 0);
        }

        public static String getModelName(Context context) {
            SharedPreferences prefs = context.getSharedPreferences("print_logger", Context.MODE_PRIVATE);
            return prefs.getString(PREFERENCE_TERMINAL_MODEL_NAME, "");
        }
    }


}
