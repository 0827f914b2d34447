package epson.print;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.NonNull;

/**
 * Controller to trigger a news dialog.
 *
 * Simplifies storing and retrieving the last version of the app where a news dialog was displayed and checking whether the current version
 * has a news dialog attached to it.
 */
public class IPrintNews {

    private static final String PREFS_NAME_IPRINT_NEWS = "iprint-news";
    private static final String KEY_LAST_VERSION_CODE = "last-version_code";

    /**
     * Check if the dialog has to be displayed.
     *
     * @param context the caller's context.
     * @return true if the dialog have not been displayed for the current version of the app.
     */
    public boolean needToDisplayDialog(@NonNull Context context) {
        // Defaults to 0 when nothing has been stored yet, so a first run shows the dialog whenever
        // the resource code is above 0.
        final int savedVersionCode = getLastVersionCode(context);
        final int dataVersionCode = getIprintNewsVersionCode(context);

        // For example, saved 3 and resource 4 shows the dialog; equal values do not.
        return savedVersionCode < dataVersionCode;
    }

    /**
     * Store the fact that the dialog is not needed for the current version anymore.
     * @param context the caller's context.
     */
    public void setDoNotDisplayNext(@NonNull Context context) {
        final int dataVersionCode = getIprintNewsVersionCode(context);
        // Stores the resource's announce code, not the app version, so only raising that resource
        // brings the dialog back.
        getPreferences(context).edit().putInt(KEY_LAST_VERSION_CODE, dataVersionCode).apply();
    }

    private int getLastVersionCode(@NonNull Context context) {
        return getPreferences(context).getInt(KEY_LAST_VERSION_CODE, 0);
    }

    private SharedPreferences getPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFS_NAME_IPRINT_NEWS, Context.MODE_PRIVATE);
    }

    int getIprintNewsVersionCode(@NonNull Context context) {
        return context.getResources().getInteger(R.integer.iprint_announce_version_code);
    }
}
