/*
 * Persists ink replenishment server data and one user setting in Android shared preferences.
 * Server data lives in one of two preference files, a main one and a "tmp_"-prefixed one, and the
 * constructor flag picks which. Every printer-info read, write and clear on an instance therefore
 * goes to the same file. A temporary instance collects fresh data; savePermanently then copies it
 * over the main file and empties the temporary one, or deleteTemporaryData discards it. The
 * invitation-dialog setting sits in a third file that none of the clear methods touch.
 */
package epson.print.inkrpln;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

public class InkRplnRepository {
    private static final String PREFS_NAME_PRINTER_INFO = "inkDs-server";
    /**
     * The name is derived from the main file's name, so renaming the main file also renames the
     * temporary one.
     */
    private static final String PREFS_NAME_TMP_PRINTER_INFO = "tmp_" + PREFS_NAME_PRINTER_INFO;
    private static final String KEY_LANDING_PAGE_URL = "server-landing_page";
    private static final String KEY_SHOW_INVITATION = "invitation";
    private static final String KEY_BUTTON_TYPE = "button_type";
    private static final String KEY_APPEND_SERIAL = "append-serial";
    private static final String KEY_INK_REPLEN_INFO_SERVER_URL = "ink_replen_info_server_url";

    private static final String PREFS_NAME_CONTROL_DATA = "inkDs-control";
    private static final String KEY_SERVER_CHECK_DISABLE = "server_check_disable";

    /**
     * Fixed at construction; true sends all single-argument printer-info access to the temporary
     * file.
     */
    private boolean mTemporallySave;

    public InkRplnRepository(boolean temporallySave) {
        mTemporallySave = temporallySave;
    }

    public void clearServerData(Context context) {
        // Clears only the file selected by this instance's flag; the control file and the other
        // printer-info file keep their contents.
        getPrinterInfoPreferences(context).edit().clear().apply();
    }

    public void saveData(Context context, InkRplnInfoClient.InkRsInfo inkRsData) {
        // Null input is ignored and leaves the stored values unchanged.
        if (inkRsData == null) return;

        SharedPreferences.Editor editor = getPrinterInfoPreferences(context).edit();
        if (inkRsData.landingUrl != null) {
            editor.putString(KEY_LANDING_PAGE_URL, inkRsData.landingUrl);
        } else {
            // A null landing URL removes the key, so getInfo later reads null instead of a stale
            // URL.
            editor.remove(KEY_LANDING_PAGE_URL);
        }
        editor.putBoolean(KEY_SHOW_INVITATION, inkRsData.showInvitation);
        editor.putInt(KEY_BUTTON_TYPE, inkRsData.buttonType);

        editor.putBoolean(KEY_APPEND_SERIAL, inkRsData.appendSerial);

        // The server URL key is not written here, so it keeps any earlier value.
        editor.apply();
    }

    /**
     * Returns null when InkReplenishSystem reports the system disabled. Otherwise it builds an
     * InkRsInfo from the stored keys, reading missing keys as null, false, 0 and false. For
     * example, after saveBuyInkButtonOffReadyInkOff, buttonType reads back as 3.
     */
    @Nullable
    public InkRplnInfoClient.InkRsInfo getInfo(Context context) {
        if (!InkReplenishSystem.isInkReplenishSystemEnabled(context)) return null;

        InkRplnInfoClient.InkRsInfo inkRsData = new InkRplnInfoClient.InkRsInfo();
        SharedPreferences preferences = getPrinterInfoPreferences(context);
        inkRsData.landingUrl = preferences.getString(KEY_LANDING_PAGE_URL, null);
        inkRsData.showInvitation = preferences.getBoolean(KEY_SHOW_INVITATION, false);
        inkRsData.buttonType = preferences.getInt(KEY_BUTTON_TYPE, 0);
        inkRsData.appendSerial = preferences.getBoolean(KEY_APPEND_SERIAL, false);

        return inkRsData;
    }

    /**
     * Uses the instance flag; the two-argument overload lets savePermanently and
     * deleteTemporaryData pick a file explicitly.
     */
    private SharedPreferences getPrinterInfoPreferences(Context context) {
        return getPrinterInfoPreferences(context, mTemporallySave);
    }

    private SharedPreferences getPrinterInfoPreferences(Context context, boolean isTemp) {
        String name = isTemp ? PREFS_NAME_TMP_PRINTER_INFO : PREFS_NAME_PRINTER_INFO;
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Stored in the control file under the server_check_disable key;
     * getInvitationDialogDisabledValue returns false until this is called.
     */
    public void saveInvitationDialogDisableValue(@NonNull Context context, boolean disable) {
        getControlPreferences(context).edit()
                .putBoolean(KEY_SERVER_CHECK_DISABLE, disable)
                .apply();
    }

    public boolean getInvitationDialogDisabledValue(@NonNull Context context) {
        return getControlPreferences(context)
                .getBoolean(KEY_SERVER_CHECK_DISABLE, false);
    }

    @VisibleForTesting
    public void saveInkReplenishServerUrl(@NonNull Context context, String url) {
        getPrinterInfoPreferences(context).edit()
                .putString(KEY_INK_REPLEN_INFO_SERVER_URL, url)
                .apply();
    }

    @Nullable
    public String getInkReplenishServerUrl(@NonNull Context context) {
        return getPrinterInfoPreferences(context)
                .getString(KEY_INK_REPLEN_INFO_SERVER_URL, null);
    }

    /**
     * Overwrites the stored fields through saveData, with buttonType 3 and whatever the other
     * fields of a fresh InkRsInfo hold.
     */
    public void saveBuyInkButtonOffReadyInkOff(Context context) {
        InkRplnInfoClient.InkRsInfo info = new InkRplnInfoClient.InkRsInfo();
        info.buttonType = 3;
        saveData(context, info);
    }

    private SharedPreferences getControlPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_NAME_CONTROL_DATA, Context.MODE_PRIVATE);
    }

    public void savePermanently(@NonNull Context context) {
        // Opens both files explicitly, so the result is the same whatever flag this instance was
        // built with.
        SharedPreferences temp = getPrinterInfoPreferences(context, true);
        SharedPreferences main = getPrinterInfoPreferences(context, false);
        SharedPreferences.Editor editor = main.edit();

        // Each of the five keys is mirrored: a key present in the temporary file is copied, and a
        // missing one is removed from the main file. For example, if saveData stored a null
        // landing URL temporarily, the landing URL in the main file is deleted.
        if (temp.contains(KEY_LANDING_PAGE_URL)) {
            editor.putString(KEY_LANDING_PAGE_URL, temp.getString(KEY_LANDING_PAGE_URL, null));
        } else {
            editor.remove(KEY_LANDING_PAGE_URL);
        }

        if (temp.contains(KEY_BUTTON_TYPE)) {
            editor.putInt(KEY_BUTTON_TYPE, temp.getInt(KEY_BUTTON_TYPE, 0));
        } else {
            editor.remove(KEY_BUTTON_TYPE);
        }

        if (temp.contains(KEY_SHOW_INVITATION)) {
            editor.putBoolean(KEY_SHOW_INVITATION, temp.getBoolean(KEY_SHOW_INVITATION, false));
        } else {
            editor.remove(KEY_SHOW_INVITATION);
        }

        if (temp.contains(KEY_APPEND_SERIAL)) {
            editor.putBoolean(KEY_APPEND_SERIAL, temp.getBoolean(KEY_APPEND_SERIAL, false));
        } else {
            editor.remove(KEY_APPEND_SERIAL);
        }

        if (temp.contains(KEY_INK_REPLEN_INFO_SERVER_URL)) {
            editor.putString(KEY_INK_REPLEN_INFO_SERVER_URL,
                    temp.getString(KEY_INK_REPLEN_INFO_SERVER_URL, null));
        } else {
            editor.remove(KEY_INK_REPLEN_INFO_SERVER_URL);
        }

        // The main file is updated before the temporary one is cleared; both use apply, which
        // writes to disk asynchronously.
        editor.apply();
        temp.edit().clear().apply();
    }

    /**
     * Clears the temporary file only, whatever the instance flag is.
     */
    public void deleteTemporaryData(@NonNull Context context) {
        getPrinterInfoPreferences(context, true).edit().clear().apply();
    }
}
