package com.epson.iprint.prtlogger2;

import android.content.Context;
import android.content.SharedPreferences;

import com.epson.iprint.prtlogger2.android.DeviceInfoAndroid;

import java.io.File;
import java.util.Calendar;

/**
 * Logger configure parameter
 *
 */
public class LoggerInternalData {
    /**
     * Logger setting information class reference
     */
    LoggerConfig mLoggerConfig;

    /*
     *   constructor
     *     @param loggerConfig loggerConfig
     */
    public LoggerInternalData(LoggerConfig loggerConfig) {
        mLoggerConfig = loggerConfig;
    }

    //--------------------------------------------------------------------------------------------
    //  define logger erea
    //--------------------------------------------------------------------------------------------
    /**
     * Get logger dir
     *
     */
    public File getLoggerDir() {
        return mLoggerConfig.getLoggerDir();
    }
    /**
     * Application files directory from the context, distinct from getLoggerDir(), which the config
     * supplies.
     */
    public File ver0_0_1_FilesDir(){
        return mLoggerConfig.getContext().getFilesDir();
    }

    //--------------------------------------------------------------------------------------------
    //  preference
    //--------------------------------------------------------------------------------------------
    /**
     * Preference access
     *
     * <p> define with interface,
     *     get recording/store information from whole logger class.
     */
    public interface LoggerPreferences {
        /**
         * Get boolean
         *
         * @param key key name
         * @param defValue default value
         * @return get value
         */
        boolean getBoolean(String key, boolean defValue);

        /**
         * Set boolean
         *
         * @param key key name
         * @param newValue setting value
         * @return self
         */
        LoggerPreferences setBoolean(String key, boolean newValue);

        /**
         * Get int
         *
         * @param key key name
         * @param defValue default value
         * @return get value
         */
        int getInt(String key, int defValue);

        /**
         * Set int
         *
         * @param key key name
         * @param newValue setting value
         * @return self
         */
        LoggerPreferences setInt(String key, int newValue);

        /**
         * Get long
         *
         * @param key key name
         * @param defValue default value
         * @return get value
         */
        long getLong(String key, long defValue);

        /**
         * Set long
         *
         * @param key key name
         * @param newValue setting value
         * @return self
         */
        LoggerPreferences setLong(String key, long newValue);

        /**
         * Get string
         *
         * @param key key name
         * @param defValue default value
         * @return get value
         */
        String getString(String key, String defValue);

        /**
         * Set String
         *
         * @param key key name
         * @param newValue setting value
         * @return self
         */
        LoggerPreferences setString(String key, String newValue);

        /**
         * Delete target key
         *
         * @param key key name
         */
        void deleteKey(String key);

        /**
         * Clear preference
         */
        void clearPreference();
    }
    /**
     * Get preference access
     *
     * @return preferences access class
     */
    public LoggerPreferences getLoggerPreferences() {
        // A new wrapper is created on every call. It holds no state of its own, so all instances
        // read and write the same "PREFS_LOGGER" file.
        return new LoggerPreferencesForTest(mLoggerConfig.getContext());
    }
    /**
     * Implementation class for preferences access
     */
    public static class LoggerPreferencesForTest implements LoggerPreferences {
        Context mContext;
        public LoggerPreferencesForTest(Context context) {
            mContext = context;
        }

        // ---------------------------------------------------------------------------
        @Override
        public boolean getBoolean(String key, boolean defValue) {
            SharedPreferences pref = getLoggerPrefs();
            return pref.getBoolean(key, defValue);
        }
        @Override
        public LoggerPreferences setBoolean(String key, boolean newValue) {
            SharedPreferences.Editor editor = getEditor();
            // commit() writes synchronously, so each setter blocks until the value is stored.
            // Every setter commits on its own, so a sequence of setters is not atomic.
            editor.putBoolean(key, newValue).commit();
            return this;
        }
        // ---------------------------------------------------------------------------
        @Override
        public int getInt(String key, int defValue) {
            SharedPreferences pref = getLoggerPrefs();
            return pref.getInt(key, defValue);
        }
        @Override
        public LoggerPreferences setInt(String key, int newValue) {
            SharedPreferences.Editor editor = getEditor();
            editor.putInt(key, newValue).commit();
            return this;
        }
        // ---------------------------------------------------------------------------
        @Override
        public long getLong(String key, long defValue) {
            SharedPreferences pref = getLoggerPrefs();
            return pref.getLong(key, defValue);
        }
        @Override
        public LoggerPreferences setLong(String key, long newValue) {
            SharedPreferences.Editor editor = getEditor();
            editor.putLong(key, newValue).commit();
            return this;
        }
        // ---------------------------------------------------------------------------
        @Override
        public String getString(String key, String defValue) {
            SharedPreferences pref = getLoggerPrefs();
            return pref.getString(key, defValue);
        }
        @Override
        public LoggerPreferences setString(String key, String newValue) {
            SharedPreferences.Editor editor = getEditor();
            editor.putString(key, newValue).commit();
            return this;
        }
        // ---------------------------------------------------------------------------
        @Override
        public void deleteKey(String key) {
            SharedPreferences.Editor editor = getEditor();
            editor.remove(key).commit();
        }
        // ---------------------------------------------------------------------------
        @Override
        public void clearPreference() {
            SharedPreferences.Editor editor = getEditor();
            // Removes every key in "PREFS_LOGGER", including the status. Callers that need the
            // status must save and restore it around this call.
            editor.clear().commit();
        }
        // private ------------------------------
        private SharedPreferences getLoggerPrefs() {
            // MODE_PRIVATE limits the file to this application.
            return mContext.getSharedPreferences("PREFS_LOGGER", Context.MODE_PRIVATE);
        }
        private SharedPreferences.Editor getEditor() {
            SharedPreferences pref = getLoggerPrefs();
            return pref.edit();
        }
    }

    /**
     * Get device information
     *
     * <p>For Android
     *
     * @return device information
     */
    public DeviceInfo getDeviceInfoAndroid() {
        // A new instance is created on every call.
        return new DeviceInfoAndroid(mLoggerConfig.getContext());
    }

    //--------------------------------------------------------------------------------------------
    //  define log version
    //--------------------------------------------------------------------------------------------
    /**
     * Log format version and application driver dependent (version update)
     *
     * @return format version
     */
    public int getDriverLogFormatVersion() {
        // Same value as getDriverLogConfig().getVersionInt().
        return mLoggerConfig.getDriverLogFormatVersion();
    }

    public DriverLogConfig getDriverLogConfig() {
        return mLoggerConfig.getDriverLogConfig();
    }

    public Context getContext() {
        return mLoggerConfig.getContext();
    }

    public boolean[] fixedSizeCounterUsage(int counerType) {
        // Throws if FIXEDSIZE_COUNTER_USAGE was never assigned (it starts null) or if counerType
        // is outside its first dimension.
        return mLoggerConfig.FIXEDSIZE_COUNTER_USAGE[counerType];
    }
    public VarSizeCounterBase[] varsizeCounter() {
        return mLoggerConfig.VARSIZE_COUNTER;
    }

    public boolean IsUseLastPrintingTime() {
        // Defaults to true unless the config changes it.
        return mLoggerConfig.USE_LAST_PRINTING_TIME;
    }

    public long currentTime() {
        // Epoch milliseconds, the same clock as the System.currentTimeMillis() used for the 3G
        // inquiry time.
        return Calendar.getInstance().getTimeInMillis();
    }
}
