/*
 * Reads and writes printer identity values (firmware version and current and previous product id)
 * in the app-private "PrintSetting" shared preferences. The preferences are fetched once, when the
 * class loads. Each getter returns null for a key that has never been written.
 */
package epson.common;

import android.content.Context;
import android.content.SharedPreferences;

import epson.print.IprintApplication;

public class ProductPreferenceHelper {
    /**
     * Fetched in the static initializer, so the application instance must already exist the first
     * time any method of this class is called.
     */
    private static final SharedPreferences sharedPreferences = IprintApplication.getInstance().getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);

    public static String getFirmwareVersion() {
        return sharedPreferences.getString("PRINTER_FIRMWARE_VERSION", null);
    }

    public static String getPreviousProductId() {
        return sharedPreferences.getString("PRINTER_PREVIOUS_ID", null);
    }

    /**
     * This class only reads PRINTER_ID; it has no setter for it.
     */
    public static String getCurrentProductId() {
        return sharedPreferences.getString("PRINTER_ID", null);
    }

    /**
     * Passing null removes the key, so getFirmwareVersion returns null afterwards. apply() queues
     * the write, and the in-memory value changes at once.
     */
    public static void setFirmwareVersion(String version) {
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        if (version != null) {
            sharedPrefEditor.putString("PRINTER_FIRMWARE_VERSION", version);
        } else {
            sharedPrefEditor.remove("PRINTER_FIRMWARE_VERSION");
        }
        sharedPrefEditor.apply();
    }

    public static void setPreviousProductId(String previousPrinterID) {
        SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
        sharedPrefEditor.putString("PRINTER_PREVIOUS_ID", previousPrinterID);
        sharedPrefEditor.apply();
    }
}
