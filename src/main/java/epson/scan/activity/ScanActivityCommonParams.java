/*
 * Carries the settings shared when switching between the two scan activities through Intent
 * extras. A scanner version number picks the target activity, and the extras carry three values:
 * whether to start scanning at once, the external request data and the scan log. Each reader
 * returns false or null for a null Intent.
 */
package epson.scan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.shared.SharedParamScan;

import epson.common.helper.ExtrasCompat;

class ScanActivityCommonParams {
    private static final Class<? extends Activity> ESC_I1_SCAN_ACTIVITY = ScanActivity.class;
    private static final Class<? extends Activity> ESC_I2_SCAN_ACTIVITY = I2ScanActivity.class;

    private static final String PARAM_KEY_START_SCAN_AT_ACTIVITY_CHANGE = "start-scan-at-activity-change";
    private static final String PARAM_KEY_EXTERNAL_INTENT_DATA = "external-intent-data";

    /**
     * Builds the Intent for the scan activity that matches escIVersion. The extras hold the
     * start-scan flag, the external request data and the log, and the readers below decode them.
     */
    static Intent getEscIVersionChangeIntent(Context context, int escIVersion, boolean startScanAtActivityChange, SharedParamScan sharedParamScan, CommonLog commonLog) {
        Intent intent = new Intent(context, getScanActivityClass(escIVersion));
        intent.putExtra(PARAM_KEY_START_SCAN_AT_ACTIVITY_CHANGE, startScanAtActivityChange);
        intent.putExtra(PARAM_KEY_EXTERNAL_INTENT_DATA, sharedParamScan);
        intent.putExtra("scan-log", commonLog);
        return intent;
    }

    private static Class<?> getScanActivityClass(int escIVersion) {
        // Version 2 opens I2ScanActivity. Version 1 and every other value fall back to
        // ScanActivity.
        switch (escIVersion) {
            case 2:
                return ESC_I2_SCAN_ACTIVITY;
            case 1:
            default:
                return ESC_I1_SCAN_ACTIVITY;
        }
    }

    static boolean startScanAtActivityChange(Intent intent) {
        // Without the extra, or with a null Intent, the result is false.
        return intent != null && intent.getBooleanExtra(PARAM_KEY_START_SCAN_AT_ACTIVITY_CHANGE, false);
    }

    static SharedParamScan getExternalIntentData(Intent intent) {
        if (intent == null) {
            return null;
        } else {
            return ExtrasCompat.getSerializableExtraCompat(intent, PARAM_KEY_EXTERNAL_INTENT_DATA, SharedParamScan.class);
        }
    }

    static CommonLog getCommonLog(Intent intent) {
        if (intent == null) {
            return null;
        } else {
            return ExtrasCompat.getSerializableExtraCompat(intent, "scan-log", CommonLog.class);
        }
    }
}
