/*
 * Keeps the user's logging consent answer and the version of the invitation it answered in a
 * private SharedPreferences file. Each call opens that file through the IprintApplication
 * instance, so that instance must exist before any method here runs.
 */
package com.epson.iprint.prtlogger.helper;

import android.content.Context;
import android.content.SharedPreferences;

import epson.print.IprintApplication;

public class LoggerRecord {
    /**
     * The file name keys all stored answers; data written under a different name would not be
     * found.
     */
    private static final String ANALYTICS_PREFS_NAME = "logger6_3";
    private static final String PREFS_KEY_LOGGER_VERSION = "logger_version";
    private static final String PREFS_KEY_LOGGER_ANSWER = "answer";

    public static int getInvitationVersion() {
        // Returns 0 when no version has been stored yet.
        return getPreferences().getInt(PREFS_KEY_LOGGER_VERSION, 0);
    }

    public static void setInvitationVersion(int version) {
        getPreferences().edit().putInt(PREFS_KEY_LOGGER_VERSION, version).apply();
    }

    public static boolean getAnswer() {
        // Defaults to false, so no consent is assumed until setAnswer(true) has been called.
        return getPreferences().getBoolean(PREFS_KEY_LOGGER_ANSWER, false);
    }

    public static void setAnswer(boolean isAgree) {
        // apply() stores the answer asynchronously, and a read right after it in the same process
        // already sees the new value.
        getPreferences().edit().putBoolean(PREFS_KEY_LOGGER_ANSWER, isAgree).apply();
    }

    private static SharedPreferences getPreferences(){
        return IprintApplication.getInstance().getSharedPreferences(ANALYTICS_PREFS_NAME, Context.MODE_PRIVATE);
    }
}
