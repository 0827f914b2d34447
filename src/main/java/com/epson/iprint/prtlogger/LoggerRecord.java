/*
 * Keeps, in the private preferences file "logger6_3", the last invitation version displayed and
 * whether the user agreed to take part. One lazily created instance serves callers, and each
 * accessor opens the file through getPreferences.
 */
package com.epson.iprint.prtlogger;

import android.content.Context;
import android.content.SharedPreferences;

public class LoggerRecord {

    private static final String PREFS_KEY_LOGGER_VERSION = "logger_version";
    private static final String PREFS_KEY_LOGGER_ANSWER = "answer";

    private static final String ANALYTICS_PREFS_NAME = "logger6_3";

    private static LoggerRecord sLoggerRecord = null;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized LoggerRecord getInstance() {

        if (sLoggerRecord == null) {
            sLoggerRecord = new LoggerRecord();
        }
        return sLoggerRecord;
    }

    /**
     * Package-private; swaps the instance that later getInstance calls return.
     */
    static void replaceInstance(LoggerRecord loggerRecord) {
        sLoggerRecord = loggerRecord;
    }

    /**
     * Get the displayed version.
     */
    public int getInvitationVersion(Context context) {
        // Returns 0 when no version has been stored yet.
        return getPreferences(context).getInt(PREFS_KEY_LOGGER_VERSION, 0);

    }

    /**
     * Set the version of the dialogue that was displayed.
     */
    public void setInvitationVersion(Context context, int version) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(PREFS_KEY_LOGGER_VERSION, version).apply();
    }

    /**
     * Answer whether to participate (true => I want to, false => not).
     */
    public void setAnswer(Context context, boolean answer) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(PREFS_KEY_LOGGER_ANSWER, answer).apply();
    }

    /**
     * Get the answer of whether to participate or not
     */
    public boolean getAnswer(Context context) {
        // Returns false until setAnswer stores a value, so no answer counts as declining.
        return getPreferences(context).getBoolean(PREFS_KEY_LOGGER_ANSWER, false);
    }



    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(ANALYTICS_PREFS_NAME, Context.MODE_PRIVATE);
    }


}
