/*
 * Drives the scan settings detail screen for the document source and checks its paper guide list.
 * The test starts the screen with an intent carrying the last chosen value, the ADF size and the
 * guide index 0. It then checks which row shows its mark, taps the other row and presses back. The
 * guide index must come back in the result intent. markedRow reads the mark by building each row
 * through the adapter.
 */
package epson.scan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epson.print.R;

/** The source setting's paper guide rows (CustomListRowAdapter): the mark follows the tapped row. */
@RunWith(RobolectricTestRunner.class)
public class AdfPaperGuideTest {

    /**
     * Returns the index of the last row whose suffix_image is visible, or -1 when no row shows it.
     */
    private static int markedRow(ListView list) {
        int marked = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter build each row fresh, so the row
            // reflects the adapter's current state.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.suffix_image).getVisibility() == View.VISIBLE) {
                marked = i;
            }
        }
        return marked;
    }

    @Test
    public void tappedGuideRowIsMarkedAndReturned() {
        // The guide extra of 0 makes row 0 the one marked at the start.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanSettingsDetailActivity.class)
                .putExtra("SCAN_SETTINGS_DETAIL_TITLE", R.string.str_settings_source_title)
                .putExtra("SCAN_SETTINGS_LAST_VALUE", 1)
                .putExtra("SCAN_REFS_OPTIONS_ADF_WIDTH", 2160)
                .putExtra("SCAN_REFS_OPTIONS_ADF_HEIGHT", 3508)
                .putExtra("SCAN_REFS_SETTINGS_ADF_PAPER_GUIDE", 0);
        ScanSettingsDetailActivity activity = Robolectric.buildActivity(ScanSettingsDetailActivity.class, intent).setup().get();
        ListView guides = activity.findViewById(R.id.lvScannerSettingOptions2);
        // With these extras the guide list must hold exactly two rows.
        assertEquals(2, guides.getAdapter().getCount());
        assertEquals(0, markedRow(guides));

        // The position and id are both 1; no view is passed.
        guides.performItemClick(null, 1, 1);
        assertEquals(1, markedRow(guides));

        activity.getOnBackPressedDispatcher().onBackPressed();
        // Runs whatever the back press posted on the main looper before the result code and intent
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default of -1 makes a missing extra fail rather than pass as 0.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("SCAN_REFS_SETTINGS_ADF_PAPER_GUIDE", -1));
    }
}
