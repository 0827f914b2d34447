/*
 * Supplies the Android-specific parts of the logger configuration. Log files belong in a
 * "prtlogger" directory under the app's internal files directory, and settings use the
 * SharedPreferences file named PREFS_LOGGER.
 */
package com.epson.iprint.prtlogger2.android;

import android.content.Context;

import com.epson.iprint.prtlogger2.LoggerConfig;

import java.io.File;

public abstract class LoggerConfigAndroid extends LoggerConfig {

    public static final String PREFS_LOGGER = "PREFS_LOGGER";

    Context mContext;

    static final String LOGGER_DIR = "prtlogger";

    public LoggerConfigAndroid(Context context) {
        mContext = context;
    }

    @Override
    public File getLoggerDir() {
        // This only builds the path and does not create the directory.
        return new File(mContext.getFilesDir(), LOGGER_DIR);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public String getSharedPreferencesName() {
        return PREFS_LOGGER;
    }
}
