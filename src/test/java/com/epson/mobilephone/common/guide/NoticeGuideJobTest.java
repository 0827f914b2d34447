/*
 * Drives NoticeGuideActivity through Robolectric with two HTML pages from the test resources.
 * start builds the launch intent and runs the looper, and the tests then read the screen through
 * two helpers: shownPage finds the pager child in view, and dot reads a page indicator's drawable.
 * The manual test pages through the guide and presses OK. The auto test shows that a second start
 * with the same guide version finishes at once, so the first showing is remembered between the two
 * activity instances.
 */
package com.epson.mobilephone.common.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.epson.guidelib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The guide: its caller's pages with page dots, OK closes it; in auto mode a version is shown once. */
@RunWith(RobolectricTestRunner.class)
public class NoticeGuideJobTest {

    /**
     * The URLs are handed to the guide in this order, so pager item 0 is guide1.html and item 1 is
     * guide2.html.
     */
    private final String page1 = getClass().getResource("guide1.html").toString();
    private final String page2 = getClass().getResource("guide2.html").toString();

    /**
     * The dialog extras switch on the guide_dialog_layout that the manual test expects to be
     * visible; version is the value that auto mode remembers.
     */
    private NoticeGuideActivity start(int bootMode, int version) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeGuideActivity.class)
                .putStringArrayListExtra(NoticeGuideActivity.KEY_HTML_PATH, new ArrayList<>(Arrays.asList(page1, page2)))
                .putExtra(NoticeGuideActivity.KEY_BOOT_MODE, bootMode)
                .putExtra(NoticeGuideActivity.KEY_DIALOG_MODE, NoticeGuideActivity.DIALOG_MODE_ON)
                .putExtra(NoticeGuideActivity.KEY_DIALOG_TITLE, "Show this again?")
                .putExtra(NoticeGuideActivity.KEY_GUIDE_VER, version);
        NoticeGuideActivity guide = Robolectric.buildActivity(NoticeGuideActivity.class, intent).setup().get();
        // setup() only runs the lifecycle up to resume, and idling the main looper runs the work
        // posted during it before any view is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return guide;
    }

    /** The url of the page the pager shows. */
    private static String shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Once laid out, the pager scrolls horizontally, so the child in view is the one whose
            // left edge equals the pager's scrollX; with the first page in view both are 0.
            if (page.getLeft() == pager.getScrollX()) {
                return shadowOf((WebView) page.findViewById(R.id.guide_webview)).getLastLoadedUrl();
            }
        }
        // Null when no child is aligned, which makes the following assertEquals fail rather than
        // throw.
        return null;
    }

    /**
     * The indicator group has three children for two pages, and page n's dot is child n+1, so
     * child 0 is never read. The drawable's source resource id is compared against cycle02 and
     * cycle03.
     */
    private static int dot(ViewGroup dots, int page) {
        return shadowOf(((ImageView) dots.getChildAt(page + 1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void manualGuideShowsThePagesAndOkClosesIt() {
        NoticeGuideActivity guide = start(NoticeGuideActivity.MODE_MANUAL, 0);
        ViewPager pager = guide.findViewById(R.id.guideViewPager);
        ViewGroup dots = guide.findViewById(R.id.pageDisplayViewGroup);
        assertEquals(page1, shownPage(pager));
        assertEquals(3, dots.getChildCount());
        // On page 0, dot 0 holds cycle03 and dot 1 holds cycle02; after the switch below they
        // swap, so cycle03 follows the current page.
        assertEquals(R.drawable.cycle03, dot(dots, 0));
        assertEquals(R.drawable.cycle02, dot(dots, 1));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_dialog_layout).getVisibility());

        // Passing false jumps without animation, so after one idle the second page already sits at
        // scrollX and the dots are updated.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page2, shownPage(pager));
        assertEquals(R.drawable.cycle02, dot(dots, 0));
        assertEquals(R.drawable.cycle03, dot(dots, 1));

        // OK finishes the guide with RESULT_OK.
        guide.findViewById(R.id.ok_button).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
    }

    @Test
    public void autoGuideIsShownOncePerVersion() {
        NoticeGuideActivity first = start(NoticeGuideActivity.MODE_AUTO, 1);
        assertFalse(first.isFinishing());
        first.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(first.isFinishing());

        // Same mode and version as the first start, so this instance is finishing straight after
        // setup, without any user action.
        assertTrue(start(NoticeGuideActivity.MODE_AUTO, 1).isFinishing());
    }
}
