/*
 * Static helpers for image selection: file-extension parsing, mapping an extension to a MIME type,
 * photo and MIME checks built on that mapping, an external-storage mounted check, and an
 * edge-to-edge insets handler. getSuffix feeds getExtention, which feeds getExtType. isPhotoFile
 * and checkMimeType chain all three, returning null or false as soon as a step yields nothing.
 * edgeToEdge installs a listener that turns system-bar insets into view margins and, on API 35 and
 * above, colours the bars.
 */
package com.epson.mobilephone.util.imageselect.common;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.epson.mobilephone.util.imageselect.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Utils {
    private static String TAG = "Utils";
    /**
     * Only static members, so no instances are made.
     */
    private Utils() {
    }

    //拡張子だけを取り出す
    public static String getSuffix(String file) {
        String strSuffix = null;

        if (file == null) {
            return null;
        }

        // Takes the text after the last dot. For example, "a.b.JPG" gives "JPG". A name with no
        // dot, or whose only dot is at index 0 such as ".jpg", gives null. A trailing dot gives an
        // empty string.
        int pointIndex = file.lastIndexOf(".");
        if ((pointIndex != -1) && (pointIndex != 0)) {
            strSuffix = file.substring(pointIndex + 1);
        }
        return strSuffix;
    }

    /**
     * Puts the dot back on the suffix, so "photo.png" becomes ".png". A name with no suffix gives
     * null.
     */
    public static String getExtention(String strFileName) {
        String strSuffix;
        String strExt = null;

        strSuffix = getSuffix(strFileName);
        if (strSuffix == null) {
            return strExt;
        }
        strExt = "." + strSuffix;

        return strExt;
    }

    /**
     * Expects the dotted form produced by getExtention.
     */
    public static String getExtType(String strExt) {
        String strExtType = null;

        if (strExt == null) {
            return null;
        }

        // Lowercasing with a fixed English locale makes ".JPG" and ".jpg" map the same on every
        // device, whatever the default locale's case rules are.
        strExt = strExt.toLowerCase(Locale.ENGLISH);
        // A value with no case below leaves the result null.
        switch (ExtType.toExtType(strExt)) {
            case FileType_PDF:
                strExtType = "application/pdf";
                break;
            case FileType_WORD_1:
                strExtType = "application/msword";
                break;
            case FileType_WORD_2:
                strExtType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                break;
            case FileType_EXCEL_1:
                strExtType = "application/vnd.ms-excel";
                break;
            case FileType_EXCEL_2:
                strExtType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            case FileType_POWERPOINT_1:
                strExtType = "application/vnd.ms-powerpoint";
                break;
            case FileType_POWERPOINT_2:
                strExtType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                break;
            case FileType_TXT:
                strExtType = "text/plain";
                break;
            case FileType_RTF:
                strExtType = "application/rtf";
                break;
            case FileType_CSV:
                strExtType = "text/csv";
                break;
            case FileType_HTML_1:
            case FileType_HTML_2:
                strExtType = "text/html";
                break;
            case FileType_JPG:
            case FileType_JPEG:
                strExtType = "image/jpeg";
                break;
            case FileType_PNG:
                strExtType = "image/png";
                break;
            case FileType_BMP:
                strExtType = "image/bmp";
                break;
            case FileType_HEIF:
                strExtType = "image/heif";
                break;
        }

        return strExtType;

    }

    /**
     * Runs name, then extension, then MIME string, then MimeType constant. The result is true only
     * when that constant is one of the four image cases listed. A name with no extension or an
     * unmapped extension returns false early.
     */
    public static boolean isPhotoFile(String strFileName) {
        boolean isPhoto = false;

        if (strFileName == null) {
            return false;
        }

        String strExt = getExtention(strFileName);
        if (strExt == null) {
            return false;
        }

        String strExtType = getExtType(strExt);
        if (strExtType == null) {
            return false;
        }

        switch (MimeType.toMimeType(strExtType)) {
            case IMAGE_TYPE:
            case IMAGE_TYPE_HEIF:
            case IMAGE_TYPE_PNG:
            case IMAGE_TYPE_BMP:
                isPhoto = true;
                break;
        }

        return isPhoto;
    }


    /**
     * Compares the MIME type derived from the name with sMime, ignoring case, so ("a.JPG",
     * "IMAGE/JPEG") is true. A null or extension-less name derives null, and
     * equalsIgnoreCase(null) is false.
     */
    public static boolean checkMimeType(String sName, String sMime) {
        boolean isType = false;
        if (null == sMime) {
            return false;
        }
        String sExt = getExtention(sName);

        String sExtType = getExtType(sExt);

        if (sMime.equalsIgnoreCase(sExtType)) {
            isType = true;
        }

        return isType;
    }

    /**
     * Is the SDcard usable
     */
    public static boolean isMediaMounted() {
        // Only the read-write MEDIA_MOUNTED state counts. A read-only mount returns false.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            return true;
        }
        return false;
    }

    /**
     * The listener runs on each insets dispatch and sets the view's margins to the system-bar
     * insets, so content sits inside the bars. The view's layout params must be MarginLayoutParams
     * or the cast throws. The insets are returned unconsumed so children still receive them.
     */
    public static void edgeToEdge(Activity activity, View view, int statusBarColor, int navigationBarColor) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.topMargin = insets.top;
            mlp.rightMargin = insets.right;
            mlp.bottomMargin = insets.bottom;
            v.setLayoutParams(mlp);

            Window window = activity.getWindow();
            if (window != null) {
                // On API 35 and above, the decor view is painted with the navigation bar colour
                // and the contrast scrim is turned off, so the colour behind the navigation bar
                // shows unaltered.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    window.setNavigationBarContrastEnforced(false);
                    window.getDecorView().setBackgroundColor(navigationBarColor);

                    ViewGroup content = window.findViewById(android.R.id.content);
                    // The strip is added to content itself, which raises its child count. For
                    // example, one layout child plus the strip makes 2, so later dispatches still
                    // match and replace the strip. Two layout children plus a strip make 3, so
                    // later dispatches skip this block.
                    List<Integer> listTakeFullScreenContainers = Arrays.asList(1, 2);
                    if (content != null && listTakeFullScreenContainers.contains(content.getChildCount())) {
                        if (insets.top > 0) {
                            // An earlier strip is removed first so repeated dispatches do not
                            // stack strips.
                            if (activity.findViewById(R.id.system_bar_view) != null) {
                                ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.system_bar_view).getParent();
                                viewGroup.removeView(activity.findViewById(R.id.system_bar_view));
                            }
                            View statusBarBg = new View(activity);
                            statusBarBg.setId(R.id.system_bar_view);
                            // Full width, and exactly as tall as the top inset, so it covers only
                            // the status bar area.
                            statusBarBg.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, insets.top));
                            statusBarBg.setBackgroundColor(statusBarColor);
                            content.addView(statusBarBg);
                        }
                    }
                }
            }
            return windowInsets;
        });
    }
}
