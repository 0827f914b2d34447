/*
 * Builds and reads the Intents that pass a ScannerPropertyWrapper to and from the scan settings
 * screens. The start Intent's target activity is picked by the wrapper's ESC/I version, and the
 * Intent carries display options and external scan parameters. Settings screens read the wrapper
 * back with getScannerPropertyWrapper, and reply with a result Intent that uses the same extra
 * key.
 */
package epson.scan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.epson.iprint.shared.SharedParamScan;

import epson.common.helper.ExtrasCompat;

class SettingActivityParams {

    // 起動時に設定値を項目別に絞って表示させるためのパラメータ
    public static final String PARAM_KEY_SCAN_PAGES = "scan-pages";
    static final String PARAM_KEY_HIDE_COLOR_MODE = "hide-color-mode";
    static final String PARAM_KEY_HIDE_RESOLUTION = "hide-resolution";
    static final String PARAM_KEY_EXTERNAL_SCAN_PARAMS = "external-scan-params";

    /**
     * The values of these keys only need to match between the put and get calls in this class.
     */
    private static final String PARAM_RETURN_IF_ESC_I_VERSION_CHANGED = "return-if-esc-i-version-changed"; // Intent用
    private static final String PARAM_SCANNER_PROPERTY_WRAPPER = "scanner-property-wrapper"; // Intent用

    /**
     * A result code, separate from the Intent extras, for the settings screen to return when the
     * caller asked for a return on a version change.
     */
    static final int RESULT_ESC_I_VERSION_CHANGED = 1;

    private static final Class<? extends Activity> ESC_I1_SETTING_ACTIVITY = ScanSettingsActivity.class;
    private static final Class<? extends Activity> ESC_I2_SETTING_ACTIVITY = I2ScanSettingActivity.class;

    /**
     * Returns false when the extra is absent, so an Intent not built by
     * getChangeSettingActivityStartIntent never requests the return.
     */
    static boolean returnIfEscIVersionChanged(Intent intent) {
        return intent.getBooleanExtra(PARAM_RETURN_IF_ESC_I_VERSION_CHANGED, false);
    }

    static Intent getChangeSettingActivityStartIntent(Context c, // contextを渡す
                                                      ScannerPropertyWrapper wrapper, // ScannerPropertyWrapperを渡す
                                                      boolean resultSet, // resultSetにtrueを渡すと戻ってくる。(変更確認が行われる)、普段は falseで良い
                                                      boolean notUseColorMode, // notUseColorModeにtrue渡すとtrueのとき表示しない設定値を削ることができる。
                                                      // 上記と同様。
                                                      boolean notUseResolution,
                                                      SharedParamScan params, // 前画面でのparametersを渡す
                                                      Intent i) {
        // The scan page count is copied from the caller's Intent i, not taken as a parameter. It
        // is 0 when i has no extras or no such key.
        Bundle bundle = i.getExtras();
        int scanPages = 0;
        if (bundle != null) {
            scanPages = bundle.getInt(PARAM_KEY_SCAN_PAGES, 0);
        }
        // Example: a wrapper with version 2 opens I2ScanSettingActivity, while version 1 or an
        // unset wrapper (-1) opens ScanSettingsActivity.
        Intent startSettingActivityIntent = new Intent(c, getSettingActivityClass(wrapper.getEscIVersion())); // Activity起動Intent
        startSettingActivityIntent.putExtra(PARAM_RETURN_IF_ESC_I_VERSION_CHANGED, resultSet); // オプション設定画面から戻ってくるか否か。普段はfalseで良い。
        startSettingActivityIntent.putExtra(PARAM_SCANNER_PROPERTY_WRAPPER, wrapper); // プリンタ関連の設定値。
        startSettingActivityIntent.putExtra(PARAM_KEY_HIDE_COLOR_MODE, notUseColorMode);
        startSettingActivityIntent.putExtra(PARAM_KEY_HIDE_RESOLUTION, notUseResolution);
        // オプションパラメータ。普段通りの設定の場合は入っても入らなくても良い。
        // Intentなので、Serializable型で持っていく必要がある。
        startSettingActivityIntent.putExtra(PARAM_KEY_EXTERNAL_SCAN_PARAMS, params);
        startSettingActivityIntent.putExtra(PARAM_KEY_SCAN_PAGES, scanPages);
        return startSettingActivityIntent;
    }

    /**
     * Any value other than 2 falls to the ESC/I screen.
     */
    private static Class<?> getSettingActivityClass(int version) {
        switch (version) {
        case 2: return ESC_I2_SETTING_ACTIVITY;
        case 1:
        default: return ESC_I1_SETTING_ACTIVITY;
        }
    }

    /**
     * A null Intent gives null. The wrapper was stored as a Serializable, so it is read back
     * through the compatibility helper with its expected class.
     */
    static ScannerPropertyWrapper getScannerPropertyWrapper(Intent i) {
        if (i == null) {
            return null;
        }
        return ExtrasCompat.getSerializableExtraCompat(i,
                PARAM_SCANNER_PROPERTY_WRAPPER, ScannerPropertyWrapper.class);
    }

    /**
     * Both return Intents put the wrapper under the same key as the start Intent, so the receiver
     * reads either one with getScannerPropertyWrapper.
     */
    static Intent getSettingReturnIntent(ScannerPropertyWrapper spw) {
        Intent i = new Intent();
        i.putExtra(PARAM_SCANNER_PROPERTY_WRAPPER, spw);
        return i;
    }

    static Intent getScanSearchReturnIntent(ScannerPropertyWrapper spw) {
        Intent i = new Intent();
        i.putExtra(PARAM_SCANNER_PROPERTY_WRAPPER, spw);
        return i;
    }

}
