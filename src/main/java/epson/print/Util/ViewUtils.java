/*
 * On API 35 and later, adapts an activity to draw edge to edge. It picks the first root view found
 * among four layout ids, pads that view by the system bar, cutout and keyboard insets, switches
 * the status and navigation bar icons to dark, and lays a white strip under the navigation bar. A
 * ViewUtils instance only carries the chosen container and its activity between these steps, and
 * setWindowInsets is the entry point that runs them.
 */
package epson.print.Util;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import epson.print.R;

public class ViewUtils {
    private final View viewContainer;
    private final Activity activity;
    private static final String TAG_SCRIM = "NavBarScrim";

    public ViewUtils(final View viewContainer, final Activity activity) {
        this.viewContainer = viewContainer;
        this.activity = activity;
    }

    public static void setWindowInsets(final Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= 35) {
            // The ids are tried in this order, so a screen holding both linear_layout and
            // frame_layout uses the linear one; if none is found, nothing changes.
            final int[] rootgrouId = {R.id.linear_layout, R.id.relative_layout, R.id.scroll_view, R.id.frame_layout};
            View viewContainer = null;
            for (int i = 0; i < rootgrouId.length; i++) {
                viewContainer = activity.findViewById(rootgrouId[i]);
                if (viewContainer != null) {
                    break;
                }
            }
            if (viewContainer != null) {
                final ViewUtils viewUtils = new ViewUtils(viewContainer, activity);
                viewUtils.applyWindowTopBottomInsets();
                viewUtils.setSystemBarColor();
            }
        }
    }

    private void applyWindowTopBottomInsets() {
        if (viewContainer != null) {
            ViewCompat.setOnApplyWindowInsetsListener(viewContainer, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                    final Insets systemBarInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout());

                    // キーボード開閉
                    final Insets imeInsets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime());

                    // キーボード開いている場合　キーボードの高さ分を下部のpaddingに設定する
                    final int bottomPadding = imeInsets.bottom > 0 ? imeInsets.bottom : systemBarInsets.bottom;

                    // Left, top and right follow the system bars and the cutout. The bottom takes
                    // the keyboard height while the keyboard is open, so a 900 px keyboard over a
                    // 48 px bar pads 900, and otherwise takes the bar inset.
                    view.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, bottomPadding);
                    // Returning the insets unconsumed leaves them for the view's children.
                    return windowInsetsCompat;
                }
            });
        }
    }

    private void drawNavigationBarBackground(final int backgroundColor) {
        if (activity != null) {
            ViewGroup contentView = activity.findViewById(android.R.id.content); // 画面を覆うルートのViewGroup
            // The strip relies on a FrameLayout parent for its bottom gravity. When the content
            // root isn't one, the container is used if it is a ViewGroup, and with neither,
            // nothing is drawn.
            if (!(contentView instanceof FrameLayout)) {
                contentView = viewContainer instanceof ViewGroup ? (ViewGroup) viewContainer : null;
            }
            if (contentView == null)
                return;

            // Finding the strip by its tag reuses one added by an earlier call instead of adding a
            // second.
            View rootView = contentView.findViewWithTag(TAG_SCRIM);
            if (rootView == null) {
                rootView = new View(activity);
                rootView.setTag(TAG_SCRIM);
                contentView.addView(rootView);
            }
            rootView.setBackgroundColor(backgroundColor);

            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            rootView.setLayoutParams(params);

            // Moving the strip to the front draws it over content views added before it.
            rootView.bringToFront();

            rootView.setVisibility(View.GONE); // WindowInsetsが取れるまでは非表示にしておく

            ViewCompat.setOnApplyWindowInsetsListener(rootView, (targetView, insets) -> {
                final Insets bars = insets
                        .getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.tappableElement());
                final ViewGroup.LayoutParams lp = targetView.getLayoutParams();
                // The height follows the bottom navigation inset, and the strip shows only while
                // that inset is above zero, so an inset of 0 keeps it hidden.
                lp.height = bars.bottom;
                targetView.setLayoutParams(lp);
                targetView.setVisibility(bars.bottom > 0 ? View.VISIBLE : View.GONE);

                return insets;
            });
            // Both requests ask for insets to be dispatched now, so the listeners run without
            // waiting for a later layout change.
            ViewCompat.requestApplyInsets(rootView);
            ViewCompat.requestApplyInsets(contentView);
        }
    }

    private void setSystemBarColor() {
        final View decorView = activity.getWindow().getDecorView();
        // ステータスバー・ナビゲーションバーのアイコンを暗色にする
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // This call replaces the flags set by the one before it and leaves both light-bar flags
        // on.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        // ナビゲーションバーのコントラスト強制を無効にする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.getWindow().setNavigationBarContrastEnforced(false);
        }

        // 0xFFFFFFFF is opaque white, which sits behind the dark navigation icons set above.
        drawNavigationBarBackground(0xFFFFFFFF);
    }

}
