/*
 * Wraps a LoggerConfig and hands its settings (logger directory, context, counter tables) to the
 * logger, along with new preference-store and device-info objects and the current time. The nested
 * preferences class keeps values in a private SharedPreferences file named "PREFS_LOGGER". Each of
 * its setters opens a fresh editor, commits at once and returns the same object, so calls can be
 * chained.
 */
package com.epson.iprint.prtlogger2;

import android.content.Context;
import android.content.SharedPreferences;

import com.epson.iprint.prtlogger2.android.DeviceInfoAndroid;

import java.io.File;
import java.util.Calendar;

public class LoggerConfigInternal {

    /**
     * Every accessor delegates to this config, and the constructor does not check it, so it must
     * be non-null before any getter runs.
     */
    LoggerConfig mLoggerConfig;

    public LoggerConfigInternal(LoggerConfig loggerConfig) {
        mLoggerConfig = loggerConfig;
    }

    public File getLoggerDir() {
        return mLoggerConfig.getLoggerDir();
    }

    /**
     * Returns the app's internal files directory from the context, which is separate from the
     * directory given by getLoggerDir.
     */
    public File ver0_0_1_FilesDir() {
        return mLoggerConfig.getContext().getFilesDir();
    }

    public LoggerPreferences getLoggerPreferences() {
        // A new object is made on each call, but all of them use the same preferences file, so a
        // value written through one is seen by the others.
        return new LoggerPreferencesForTest(mLoggerConfig.getContext());
    }


    public interface LoggerPreferences {
        boolean getBoolean(String key, boolean defValue);
        LoggerPreferences setBoolean(String key, boolean newValue);

        int getInt(String key, int defValue);
        LoggerPreferences setInt(String key, int newValue);

        long getLong(String key, long defValue);
        LoggerPreferences setLong(String key, long newValue);

        String getString(String key, String defValue);
        LoggerPreferences setString(String key, String newValue);

        void deleteKey(String key);
        void clearPreference();
    }

    public DeviceInfo getDeviceInfoAndroid() {
        return new DeviceInfoAndroid(mLoggerConfig.getContext());
    }

    public Context getContext() {
        return mLoggerConfig.getContext();
    }

    /**
     * The counter type indexes the outer array directly, so a value outside its range throws
     * ArrayIndexOutOfBoundsException. The row comes back by reference, so a caller's changes show
     * in the config.
     */
    public boolean[] fixedSizeCounterUsage(int counerType) {
        return mLoggerConfig.FIXEDSIZE_COUNTER_USAGE[counerType];
    }

    public VarSizeCounterBase[] varsizeCounter() {
        return mLoggerConfig.VARSIZE_COUNTER;
    }

    /**
     * Gives wall-clock milliseconds since the epoch.
     */
    public long currentTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static class LoggerPreferencesForTest implements LoggerPreferences {

        Context mContext;

        public LoggerPreferencesForTest(Context context) {
            mContext = context;
        }

        public boolean getBoolean(String key, boolean defValue) {
            SharedPreferences pref = getLoggerPrefs();
            return pref.getBoolean(key, defValue);
        }

        public LoggerPreferences setBoolean(String key, boolean newValue) {
            SharedPreferences.Editor editor = getEditor();
            // commit writes before it returns, but its boolean result is dropped, so a failed
            // write goes unreported.
            editor.putBoolean(key, newValue).commit();
            return this;
        }

        public int getInt(String key, int defValue) {
            SharedPreferences pref = getLoggerPrefs();
            return pref.getInt(key, defValue);
        }

        public LoggerPreferences setInt(String key, int newValue) {
            SharedPreferences.Editor editor = getEditor();
            editor.putInt(key, newValue).commit();
            return this;
        }

        public long getLong(String key, long defValue) {
            SharedPreferences pref = getLoggerPrefs();
            return pref.getLong(key, defValue);
        }

        public LoggerPreferences setLong(String key, long newValue) {
            SharedPreferences.Editor editor = getEditor();
            editor.putLong(key, newValue).commit();
            return this;
        }




        public String getString(String key, String defValue) {
            SharedPreferences pref = getLoggerPrefs();
            return pref.getString(key, defValue);
        }

        public LoggerPreferences setString(String key, String newValue) {
            SharedPreferences.Editor editor = getEditor();
            editor.putString(key, newValue).commit();
            return this;
        }


        /**
         * Removing a key that is not stored leaves the file unchanged.
         */
        public void  deleteKey(String key) {
            SharedPreferences.Editor editor = getEditor();
            editor.remove(key).commit();
        }

        public void clearPreference() {
            SharedPreferences.Editor editor = getEditor();
            editor.clear().commit();
        }

        private SharedPreferences getLoggerPrefs() {
            // The name is fixed, so every instance shares one file, and MODE_PRIVATE keeps that
            // file to this app.
            String name = "PREFS_LOGGER";
            int mode = Context.MODE_PRIVATE;
            return mContext.getSharedPreferences(name, mode);
        }

        private SharedPreferences.Editor getEditor() {
            SharedPreferences pref = getLoggerPrefs();
            return pref.edit();
        }
    }
}
