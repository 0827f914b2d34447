/*
 * Static helpers for the backend features. They read and compare the menu data publish date, hold
 * the route the menu data was requested from, and gather device, app and printer details from
 * resources, the platform and shared preferences. The stored publish date is used only when it
 * parses as an ISO-8601 instant; otherwise the built-in default applies. isServerLatest compares a
 * server date against that built-in default, not the stored date, and reports parse failures to
 * analytics.
 */
package com.epson.iprint.backend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.SetUpResult;

import epson.common.ProductPreferenceHelper;
import epson.print.IprintApplication;
import epson.print.R;
import epson.print.Util.EPLog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

public class BackendCommonUtility {

    public enum Route {
        MaintenanceScreen("Maintenance screen"),
        HomeScreen("Home screen"),
        PrintSetting("Print setting"),
        ScanSetting("Scan setting");

        public final String name;

        Route(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Shared across the whole process and unset until setRouteMenuData is called, so
     * getRouteMenuData can return null.
     */
    private static Route mRoute;

    public static final String MENU_DATA_PUBLISH_DATE_DEFAULT = "2026-05-11T01:00:00Z";
    /**
     * The Z in this pattern is a literal and the pattern allows only whole seconds. Instant.parse
     * in isValidIso8601 also accepts fractional seconds.
     */
    public static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static String getPublishDateMenuData() {
        String publishDate = BackendSharedPreferences.load("backend.menu.data.publish_date");
        if (!isValidIso8601(publishDate)) {
            return MENU_DATA_PUBLISH_DATE_DEFAULT;
        }
        return publishDate;
    }

    public static boolean isValidIso8601(String input) {
        if (input == null) return false;
        try {
            Instant.parse(input);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    public static void setRouteMenuData(Route route) {
        mRoute = route;
    }

    public static Route getRouteMenuData() {
        return mRoute;
    }

    public static boolean isServerLatest(String serverPublishDate) {
        if (serverPublishDate == null) return false;

        SimpleDateFormat sdf = new SimpleDateFormat(ISO_8601_DATE_FORMAT, Locale.getDefault());
        try {
            Date newPublishDate = sdf.parse(serverPublishDate);
            // The server date is compared with the built-in default and counts as newer only when
            // strictly later; an equal date gives false.
            Date currentMenuDataPublishDate = sdf.parse(MENU_DATA_PUBLISH_DATE_DEFAULT);
            return currentMenuDataPublishDate != null && newPublishDate != null &&
                    currentMenuDataPublishDate.getTime() < newPublishDate.getTime();

        } catch (Exception e) {
            ManualInjector.getAnalyticsInstance()
                    .sendMenuDataLog(ManualInjector.getMenuDataErrorModel(SetUpResult.Error213,
                            BackendCommonUtility.getPublishDateMenuData()));
            EPLog.d("failed to compare latest publish_date!");
            return false;
        }
    }

    public static String getDeviceDisplayLanguage() {
        String language = IprintApplication.getInstance().getApplicationContext().getString(R.string.backend_language);
        // Keeps only the first two characters when the resource is longer, so "zh-TW" gives "zh".
        // A value of two characters or fewer is returned as is.
        return language.length() > 2 ? language.substring(0, 2) : language;
    }
    
    public static String getDeviceLanguageTag() {
        String language = IprintApplication.getInstance().getApplicationContext().getString(R.string.backend_language);
        // This uses the opposite rule: a value longer than two characters is returned whole, while
        // a shorter one falls back to the default locale's tag, such as "en-US".
        return language.length() > 2 ? language : Locale.getDefault().toLanguageTag();
    }

    public static String getDeviceCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getAppVersion() {
        PackageManager manager = IprintApplication.getInstance().getApplicationContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(IprintApplication.getInstance().getApplicationContext().getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns an empty string, not null, when the package cannot be found.
            return "";
        }
    }

    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {

        // Reads the printer name saved under PRINTER_NAME in the PrintSetting preferences; returns
        // null when none has been saved.
        SharedPreferences prefDevice = IprintApplication.getInstance().getApplicationContext()
                .getSharedPreferences(
                        "PrintSetting",
                        Context.MODE_PRIVATE);

        String deviceName = null;

        if (prefDevice != null) {
            deviceName = prefDevice.getString("PRINTER_NAME", null);
        }

        return deviceName;
    }

    public static String getFirmwareVersion() {
        return ProductPreferenceHelper.getFirmwareVersion();
    }

    public static String getBootType() {
        // Returns "1" when the stored string equals the hard-coded one and "4" otherwise. The
        // first call finds nothing stored, saves that string and returns "4", so later calls
        // return "1".
        String savedVersionCode = BackendSharedPreferences.load("backend.app.version.code.key");
        if (savedVersionCode != null) {
            if(savedVersionCode.equals("7.15.0")) {
                return "1";
            } else {
                return "4";
            }
        } else {
            BackendSharedPreferences.save("backend.app.version.code.key", "7.15.0");
            return "4";
        }
    }

    public static void goToBackendInfoActivity(BackendViewModel backendViewModel, Context context, String viewMode, ActivityResultLauncher<Intent> resultLauncher) {
        // Does nothing when tempInfo is empty. With a launcher the result comes back to the
        // caller; otherwise the activity is started with no result.
        if (!backendViewModel.tempInfo.isEmpty()) {
            Intent intent = new Intent(context, BackendInfoActivity.class);
            intent.putExtra("backend.info.view.mode.bundle.key", viewMode);
            intent.putExtra("backend.info.bundle.key", backendViewModel.tempInfo);
            if (resultLauncher != null) {
                resultLauncher.launch(intent);
            } else {
                context.startActivity(intent);
            }
        }
    }
}
