/*
 * Keeps a persistent integer counter in its own preferences file, starting from 1 when nothing is
 * stored.
 */
package epson.print;

import android.content.Context;
import android.content.SharedPreferences;

@Deprecated
public class ScanFileNumber {
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("CountNumber", Context.MODE_PRIVATE);
    }

    /**
     * Adds increment to the stored value or to 1 if none exists; a first call of addCount(context,
     * 3) stores 4.
     */
    public static void addCount(Context context, int increment) {
        SharedPreferences prefs = getPreferences(context);
        int count = prefs.getInt("CountNumber", 1);
        count += increment;
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("CountNumber", count);
        edit.apply();
    }

    public static int getCount(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getInt("CountNumber", 1);
    }
}
