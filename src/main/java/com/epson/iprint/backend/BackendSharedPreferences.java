/*
 * Static helpers that store and read backend strings in one private SharedPreferences file
 * obtained from the application instance. Each call looks the file up again, and failures are
 * reported to analytics instead of thrown.
 */
package com.epson.iprint.backend;

import android.content.Context;
import android.content.SharedPreferences;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.SetUpResult;

import epson.print.IprintApplication;
import epson.print.Util.EPLog;

// バックエンド関連の値を保存
public class BackendSharedPreferences {

    private static final String BACKEND_SHARED_PREFERENCE_FILE_NAME = "backend.info.content.id.shared.preferences.file";
    public final static String APP_VERSION_CODE_KEY = "backend.app.version.code.key";
    public final static String NEVER_SHOW = "neverShow";

    public final static String MENU_DATA_PUBLISH_DATE_KEY = "backend.menu.data.publish_date";
    public final static String MENU_DATA_SETTING_FILE_KEY = "backend.menu.data.setting.file";

    private static SharedPreferences getSharedPreference() {
        return IprintApplication.getInstance().getSharedPreferences(BACKEND_SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply writes asynchronously, so a disk write error is not seen here. Only exceptions thrown
     * while editing reach the catch, which logs Error212 with the value being saved.
     */
    public static void save(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        try {
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            // failed saving json
            ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error212, value));
            EPLog.d(e.getMessage());
        }
    }

    /**
     * Returns null when the key was never saved or when reading throws, and the latter is also
     * reported as Error211. BackendMenuDataExecution compares the result with equalsIgnoreCase,
     * which is false for null.
     */
    public static String load(String key) {
        try {
            return getSharedPreference().getString(key, null);
        } catch (Exception e) {
            // failed loading json
            ManualInjector.getAnalyticsInstance().sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error211, ""));
            return null;
        }
    }

}
