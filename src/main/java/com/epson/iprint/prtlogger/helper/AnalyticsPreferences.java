/*
 * Keeps the connection path and print count of the last print in a named preference store reached
 * through SharedPreferencesProvider, so later analytics code can read them back.
 * AnalyticsUtils.savePrintInfo writes both values, cleanPrintNumber resets the count, and
 * getConnectionType reads the path back.
 */
package com.epson.iprint.prtlogger.helper;

import epson.provider.SharedPreferencesProvider;

public class AnalyticsPreferences {

    /**
     * Public so other code can open the same store; the two keys below are private, so only this
     * class reads or writes them.
     */
    public static final String PREFS_NAME  = "analytics_prefs";
    private static final String PREFS_KEY_CONNECTION_PATH = "connection_path";
    private static final String PREFS_KEY_PRINT_NUMBER    = "print_num";

    public static void saveConnectionPath(int connectionPath) {
        SharedPreferencesProvider.getInstance(PREFS_NAME).edit().putInt(PREFS_KEY_CONNECTION_PATH, connectionPath).apply(PREFS_NAME);
    }

    public static int getConnectionPath() {
        // Returns -1 when no path has been saved yet.
        return SharedPreferencesProvider.getInstance(PREFS_NAME).getInt(PREFS_KEY_CONNECTION_PATH, -1);
    }

    public static void savePrintNumber(int printNumber) {
        SharedPreferencesProvider.getInstance(PREFS_NAME).edit().putInt(PREFS_KEY_PRINT_NUMBER, printNumber).apply(PREFS_NAME);
    }

    public static int getPrintNumber() {
        // Returns 0 when nothing has been saved, which is also the value cleanPrintNumber stores.
        return SharedPreferencesProvider.getInstance(PREFS_NAME).getInt(PREFS_KEY_PRINT_NUMBER, 0);
    }

}
