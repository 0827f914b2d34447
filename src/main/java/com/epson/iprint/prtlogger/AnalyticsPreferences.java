package com.epson.iprint.prtlogger;

import android.content.Context;

import com.epson.mobilephone.common.EpLog;

import epson.provider.SharedPreferencesProvider;

/**
 * Preference class for preserving information for logs.<br>
 */
public class AnalyticsPreferences {

    /**
     * Keys within the "analytics_prefs" file; renaming one loses values already stored under it.
     */
    private static final String PREFS_KEY_PRINT_NUMBER = "print_num";
    private static final String PREFS_KEY_CONNECTION_PATH = "connection_path";
    private static final String PREFS_KEY_ONLINE_STORAGE_TYPE = "online_storage_type";

    public static final String PREFS_NAME = "analytics_prefs";

    /**
     * Save the information of the print source connection path.<br>
     * @param context       Context<br>
     * @param connectType   Printer connection method<br>
     */
    public static void saveConnectionPath(Context context, int connectType) {

        SharedPreferencesProvider.getInstace(context, PREFS_NAME).edit()
                .putInt(PREFS_KEY_CONNECTION_PATH, connectType).apply(PREFS_NAME);

    }

    /**
     * get the print source connection path callback.<br>
     * @param context Context<br>
     * @return Source of the connection type<br>
     */
    public static int getConnectionPath(Context context) {

        // Gives -1 when nothing is saved, which getConnectionTypeString turns into an empty
        // dimension.
        int type = SharedPreferencesProvider.getInstace(context, PREFS_NAME)
                .getInt(PREFS_KEY_CONNECTION_PATH, Analytics.CONNECTION_TYPE_NO_CONNECTION_TYPE);

        return type;
    }


    /**
     * save the number of printed sheets.<br>
     * @param context Context<br>
     * @param printNumber Print sheet number<br>
     */
    public static void savePrintNumber(Context context, int printNumber) {

        EpLog.i("    printNumber = " + printNumber);

        // Storing 0 here is how cleanPrintNumber suppresses the next sendPrintLog.
        SharedPreferencesProvider.getInstace(context, PREFS_NAME).edit()
                .putInt(PREFS_KEY_PRINT_NUMBER, printNumber).apply(PREFS_NAME);
    }

    /**
     * get a print number callback.<br>
     * @param context Context<br>
     * @return Number of printed sheets<br>
     */
    public static int getPrintNumber(Context context) {

        // Gives 0 when nothing is saved, which sendPrintLog treats as nothing to report.
        int num = SharedPreferencesProvider.getInstace(context, PREFS_NAME)
                .getInt(PREFS_KEY_PRINT_NUMBER, 0);

        return num;
    }

    /**
     * Save the online storage type. <br>
     * @param context        Context <br>
     * @param storageType    online storage type. <br>
     */
    public static void saveOnlineStorageType(Context context, int storageType) {

        SharedPreferencesProvider.getInstace(context, PREFS_NAME).edit()
                .putInt(PREFS_KEY_ONLINE_STORAGE_TYPE, storageType).apply(PREFS_NAME);
    }

    /**
     * Gets the online storage type. <br>
     * @param context        Context <br>
     * @return Returns the online storage type, or -1 if none is saved. <br>
     */
    private static int getOnlineStorageType(Context context) {

        // -1 means no type has been saved.
        int type = SharedPreferencesProvider.getInstace(context, PREFS_NAME)
                .getInt(PREFS_KEY_ONLINE_STORAGE_TYPE, -1);
        return type;
    }


}
