/*
 * Keeps one page count in the "PreScanCountNumber" preferences file. countUpScanPage adds that
 * saved count, default 0, to the running total kept by ScanFileNumber.
 */
package epson.scan.activity;

import android.content.Context;
import android.content.SharedPreferences;

import epson.print.ScanFileNumber;

class ScanCount {

    private static SharedPreferences getPreferences(Context context) {
        // Mode 0 opens the file as private to the app.
        return context.getSharedPreferences("PreScanCountNumber", 0);
    }

    private static int getScanCount(Context ctx) {
        SharedPreferences preferences = getPreferences(ctx);
        return preferences.getInt("PreScanCountNumber", 0);
    }

    static void countUpScanPage(Context ctx) {
        int scanCount = getScanCount(ctx);
        ScanFileNumber.addCount(ctx, scanCount);
    }

    static void saveScanCount(Context context, int scanCount) {
        SharedPreferences preferences = getPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("PreScanCountNumber", scanCount);
        // apply queues the write without waiting for it to finish.
        editor.apply();
    }
}
