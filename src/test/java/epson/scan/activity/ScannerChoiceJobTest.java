/*
 * Drives the scanner choice from the scan settings screen through the search screen and back, then
 * checks what gets saved. pickScanner opens ScanSettingsActivity, clicks the scanner name row,
 * builds the ScanSearchActivity it started, clicks the first listed scanner and hands the search's
 * result back to the settings screen by hand. Each test calls ScanTestHost.layDocument, then
 * pickScanner, finishes with Done and reads the saved choice through ScannerPropertyWrapper.load.
 * For an EscI version 2 scanner the settings screen starts I2ScanSettingActivity instead, and that
 * screen's result is handed back too before settings finishes.
 */
package epson.scan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import epson.print.R;
import standin.StandInPrinter;

/** Scan settings, scanner name: the search lists the stand-in scanner; picking it and Done select it, of either kind. */
@RunWith(RobolectricTestRunner.class)
public class ScannerChoiceJobTest {

    /** Picks the scanner on the search screen opened from the settings screen; returns the settings screen. */
    static ScanSettingsActivity pickScanner(Intent settingsIntent) throws Exception {
        // ScanTestHost.host() runs before any activity is built, so the settings screen starts
        // with the host already in place.
        ScanTestHost.host();
        ScanSettingsActivity settings = Robolectric.buildActivity(ScanSettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.llScannerName).performClick();
        // The start of the search screen is waited for rather than assumed;
        // peekNextStartedActivity only looks and leaves the intent queued for ScanTestHost.started
        // to read.
        ScanTestHost.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent searchIntent = ScanTestHost.started(ScanSearchActivity.class.getName());
        // The search screen is built from the very intent settings started, so receiveResult below
        // can match it to the request settings made.
        ScanSearchActivity search = Robolectric.buildActivity(ScanSearchActivity.class, searchIntent).setup().get();
        ListView list = search.findViewById(android.R.id.list);
        // The list fills in after setup, so the test waits until it has at least one entry before
        // clicking entry 0.
        ScanTestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Entry 0 is the scanner the later asserts expect to be StandInPrinter.
        shadowOf(list).performItemClick(0);
        ScanTestHost.waitFor(search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // Robolectric passes no result from one activity to another by itself, so the search's
        // result code and intent are delivered to settings as the answer to searchIntent.
        shadowOf(settings).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The condition holds from the start, so this call only gives waitFor one pass after the
        // result is delivered.
        ScanTestHost.waitFor(() -> true);
        return settings;
    }

    @Test
    public void choosesTheEscIScanner() throws Exception {
        // The argument matches the EscI version the saved selection is later expected to have: 1
        // here, 2 in the next test.
        ScanTestHost.layDocument(1);
        ScanSettingsActivity settings = pickScanner(new Intent(Intent.ACTION_VIEW));
        assertEquals(StandInPrinter.name(), ((TextView) settings.findViewById(R.id.tvScannerName)).getText().toString());
        shadowOf(settings).clickMenuItem(R.id.menuSettingsDone);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The selection is read back from storage through the settings context, which shows Done
        // saved it rather than only showing it on screen.
        ScannerPropertyWrapper selected = ScannerPropertyWrapper.load(settings);
        assertEquals(1, selected.getEscIVersion());
        assertEquals(StandInPrinter.name(), selected.getModelName());
        assertEquals(StandInPrinter.address(), selected.getIp());
    }

    @Test
    public void anEscI2ScannerIsSetUpOnItsOwnScreen() throws Exception {
        ScanTestHost.layDocument(2);
        ScanSettingsActivity settings = pickScanner(new Intent(Intent.ACTION_VIEW));
        // Picking a version 2 scanner makes the settings screen start I2ScanSettingActivity, whose
        // intent is fetched here by class name.
        Intent i2Intent = ScanTestHost.started(I2ScanSettingActivity.class.getName());
        assertEquals(I2ScanSettingActivity.class.getName(), i2Intent.getComponent().getClassName());
        I2ScanSettingActivity i2 = Robolectric.buildActivity(I2ScanSettingActivity.class, i2Intent).setup().get();
        assertEquals(StandInPrinter.name(), ((TextView) i2.findViewById(R.id.tvScannerName)).getText().toString());
        shadowOf(i2).clickMenuItem(R.id.menuSettingsDone);
        assertTrue(i2.isFinishing());
        // The I2 screen's own result code and intent are forwarded unchanged; the settings screen
        // then finishes with RESULT_OK, as asserted next.
        shadowOf(settings).receiveResult(i2Intent, shadowOf(i2).getResultCode(), shadowOf(i2).getResultIntent());
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        ScannerPropertyWrapper selected = ScannerPropertyWrapper.load(settings);
        assertEquals(2, selected.getEscIVersion());
        assertEquals(StandInPrinter.name(), selected.getI2ScannerAllInfo().scannerI2Info.productName);
    }
}
