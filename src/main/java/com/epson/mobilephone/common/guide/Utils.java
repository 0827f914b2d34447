/*
 * Computes a WebView size in dp as 70% of the screen's shorter side, truncated to an int. When
 * that value reaches 532dp the result is 500dp, and when either side reads as 0 the result is
 * 300dp. Small helpers convert between px and dp using the display density.
 */
package com.epson.mobilephone.common.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;

/**
 * 画面の短辺に合わせてwebviewの表示サイズを切り替えるUtil
 */

public class Utils {

    public static int WEBVIEW_300DP_SIZE = 300;
    public static int WEBVIEW_500DP_SIZE = 500;


    /** レイアウトのマージンサイズ(dp) */
    public static int LAYOUT_MEARGIN = 32;

    /**
     * webviewの表示サイズをdpで取得する
     *
     * @param activity 画面サイズの取得に使うActivity
     * @param context  density取得用のContext
     * @return 短辺 * 0.7 が 500dp + マージン未満ならその値、それ以外は500dp
     */

    public static int getWebViewDP(Activity activity, Context context) {

        /** 画面サイズ(dp) */
        float width_dp;
        float height_dp;

        // Both sides are converted from px to dp with the Context's density.
        width_dp = pxtodp(getDisplaySize(activity).x, context);
        height_dp = pxtodp(getDisplaySize(activity).y, context);

        // 画面サイズが0の場合は300dpに設定する
        if (height_dp == (0f) || width_dp == 0f) {
            return WEBVIEW_300DP_SIZE;
        }

        // 縦、横の小さい方の7割の値を取得、500dp + マージン以上のときは500dpに設定
        if (height_dp < width_dp) {
            // height_dp < width_dp
            if ((int) (height_dp * 0.7) < WEBVIEW_500DP_SIZE + LAYOUT_MEARGIN) {
                // Example: a shorter side of 400dp gives 280dp, and 700dp gives 490dp because 490
                // is below 532. A shorter side of 800dp gives 560, so the 500dp branch applies.
                return (int) (height_dp * 0.7);
            } else {
                return WEBVIEW_500DP_SIZE;
            }
        } else {
            // height_dp >= width_dp
            if ((int) (width_dp * 0.7) < WEBVIEW_500DP_SIZE + LAYOUT_MEARGIN) {
                return (int) (width_dp * 0.7);
            } else {
                return WEBVIEW_500DP_SIZE;
            }
        }
    }

    // 画面サイズ(px)を取得する
    public static Point getDisplaySize(Activity activity) {
        // Reads the default display's size in pixels into a new Point.
        Display disp = activity.getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        disp.getSize(displaySize);

        return displaySize;
    }

    public static float pxtodp(int px, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // There is no rounding, so fractional dp values are kept.
        float dp = px / density;
        return dp;
    }

    public static float dptopx(int dp, Context context) {
        // TypedValue.applyDimension multiplies dp by the display density, which is the inverse of
        // pxtodp.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());
        return px;
    }
}
