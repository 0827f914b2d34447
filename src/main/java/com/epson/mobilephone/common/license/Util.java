/*
 * Static helpers for the licence screens. The two dark-mode methods work as a pair: the screen
 * that launches another one writes its own setting into the Intent, and the started screen reads
 * that extra when it sets itself up. The other helpers stand alone: they check connectivity,
 * encode today as a comparable int, read raw text resources and copy text to the clipboard.
 */
package com.epson.mobilephone.common.license;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Helpers of the licence screens.
 */
public class Util {
    private static final String EXTRA_NO_ENHANCED_DARK_MODE = "no_enhanced_dark_mode";

    /**
     * The licence screens keep their own colours: the system does not darken them, unless the
     * screen that started them allowed it (see checkActivityNoEnhancedDarkModeAndSetIntent).
     */
    public static void setActivityNoEnhancedDarkMode(Activity activity) {
        // The extra defaults to true, so a screen started without it always opts out of forced
        // dark. setForceDarkAllowed exists only from API 29 (Q), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && activity.getIntent().getBooleanExtra(EXTRA_NO_ENHANCED_DARK_MODE, true)) {
            activity.getWindow().getDecorView().setForceDarkAllowed(false);
        }
    }

    /**
     * Hands the starting screen's dark mode choice on to the licence screen the intent starts.
     */
    public static void checkActivityNoEnhancedDarkModeAndSetIntent(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context instanceof Activity) {
            // Stores the inverse of the caller's setting. If the caller allows forced dark, the
            // extra is false and the started screen keeps forced dark allowed. A context that is
            // not an Activity adds no extra, so the default of true applies.
            intent.putExtra(EXTRA_NO_ENHANCED_DARK_MODE,
                    !((Activity) context).getWindow().getDecorView().isForceDarkAllowed());
        }
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing ConnectivityManager and a missing active network both count as offline.
        return info != null && info.isConnected();
    }

    /** @return today as yyyymmdd, e.g. 20240131 */
    public static int getNumericCurrentDate() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. For example, 5 March 2024 gives 2024*10000 +
        // 3*100 + 5 = 20240305, so a later day is always a larger int.
        return now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
    }

    /** @return the raw resource's text (UTF-8), without a trailing line break */
    public static String getStringFromRawResource(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            // trim removes leading whitespace as well as the trailing line break.
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // A read failure returns null instead of throwing, so callers have to handle null.
            return null;
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is also used as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
