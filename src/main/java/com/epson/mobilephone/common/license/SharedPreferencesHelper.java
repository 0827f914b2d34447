/*
 * Stores one int under a fixed key in a private preferences file named license_check. apply writes
 * to disk in the background, but the in-memory value changes at once, so a load right after a save
 * already returns the new day.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the day (yyyymmdd) on which the licence versions were last checked.
 */
class SharedPreferencesHelper {
    private static final String PREFS_NAME = "license_check";
    private static final String KEY_NUMERIC_CURRENT_DATE = "numeric_current_date";

    static void saveNumericCurrentDate(Context context, int date) {
        getPreferences(context).edit().putInt(KEY_NUMERIC_CURRENT_DATE, date).apply();
    }

    /** @return the saved day, or 0 when none was saved */
    static int loadNumericCurrentDate(Context context) {
        // A real yyyymmdd value is never 0, so callers can read 0 as "never checked".
        return getPreferences(context).getInt(KEY_NUMERIC_CURRENT_DATE, 0);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
