/*
 * Keeps the license agreement state in the app's default SharedPreferences: whether agreement was
 * given, the version code agreed to, and the time of the last setLicenseAgreement call.
 */
package epson.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class IprintAppRecord {
    private static final String KEY_LICENSE_SCREEN_SHOWN_PREF = "licenseScreenShown";
    private static final String KEY_LICENSE_AGREE_VERSION_CODE = "license_agree_version_code";
    private static final String KEY_LICENSE_AGREE_TIME ="license_agree_time";

    public boolean getLicenseAgreementValue(Context context) {
        SharedPreferences prefs = getLicensePreferences(context);
        // Reads false until setLicenseAgreement has run.
        return prefs.getBoolean(KEY_LICENSE_SCREEN_SHOWN_PREF, false);
    }

    public int getLicenseAgreeVersionCode(Context context) {
        SharedPreferences prefs = getLicensePreferences(context);
        // Reads 0 when nothing is recorded, and IprintLicenseInfo treats 0 as not agreed.
        return prefs.getInt(KEY_LICENSE_AGREE_VERSION_CODE, 0);
    }

    public void setLicenseAgreement(Context context, int versionCode, boolean shown) {
        // All three values go through one editor, so they change together. apply() writes them to
        // disk asynchronously.
        getLicensePreferences(context).edit()
                .putInt(KEY_LICENSE_AGREE_VERSION_CODE, versionCode)
                .putBoolean(KEY_LICENSE_SCREEN_SHOWN_PREF, shown)
                .putLong(KEY_LICENSE_AGREE_TIME, System.currentTimeMillis())
                .apply();
    }

    public long getLicenseAgreeTime(Context context) {
        SharedPreferences prefs = getLicensePreferences(context);
        // Reads -1 when no agreement has ever been recorded.
        return prefs.getLong(KEY_LICENSE_AGREE_TIME, -1L);
    }

    private SharedPreferences getLicensePreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
