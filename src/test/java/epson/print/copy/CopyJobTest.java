package epson.print.copy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import epson.print.R;
import standin.PrinterHost;
import standin.RemoteOperationHandler;

/**
 * Copy and repeat copy through the printer's remote-operation interface: the copy screens read the
 * stand-in printer's options, and the copy job reaches the printer with the chosen ones.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyJobTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PrinterHost.choose(context);
        // JOBS is static and shared, and finishedJob reads index 0, so it must start empty for
        // each test.
        RemoteOperationHandler.JOBS.clear();
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.printer.error");
    }

    /**
     * Polls the condition and runs the main looper's pending work between checks, so results
     * posted to the UI thread get delivered; fails after 20 seconds.
     */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Robolectric's main looper does not run posted work on its own, so without this idle
            // the labels would never update and the condition would never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the copy screen and waits for the printer's options. */
    static ActivityController<CopyActivity> openCopy() throws InterruptedException {
        // setup() runs create, start and resume, which is when the screen asks the printer for its
        // options.
        ActivityController<CopyActivity> controller = Robolectric.buildActivity(CopyActivity.class).setup();
        CopyActivity copy = controller.get();
        // The screen counts as ready only when all seven labels have text and the copies field
        // shows its default of 1.
        int[] settings = {R.id.copy_color_info, R.id.copy_scale_info, R.id.copy_paper_size_info, R.id.copy_paper_type_info,
                R.id.copy_paper_source_info, R.id.copy_document_type_info, R.id.copy_quality_info};
        until("the printer's options", () -> Arrays.stream(settings).allMatch(id -> text(copy, id).length() > 0)
                && text(copy, R.id.SettingEditCopies).equals("1"));
        return controller;
    }

    /** Opens the setting screen the copy screen started, picks the row with this text and returns. */
    static void pickSetting(ActivityController<? extends Activity> under, Class<? extends Activity> settingClass,
                            String choice) throws InterruptedException {
        // Robolectric records the started intent instead of launching it, so the intent is taken
        // from the shadow and the setting activity is built from it.
        Intent intent = shadowOf(under.get()).getNextStartedActivity();
        // The calling screen is paused and stopped first, as it would be when a real screen opens
        // over it.
        under.pause().stop();
        ActivityController<? extends Activity> setting = Robolectric.buildActivity(settingClass, intent).setup();
        ListView list = setting.get().findViewById(R.id.copy_setting_list);
        ListAdapter rows = list.getAdapter();
        // The loop has no bound, so the choice must be the exact text of one of the rows.
        int row = 0;
        while (!choice.equals(rows.getItem(row))) {
            row++;
        }
        // Simulates a tap on that row, passing the row index as both position and id.
        list.performItemClick(rows.getView(row, null, list), row, row);
        // The setting screen finishes itself once a row is chosen, and waiting for that lets its
        // result be delivered before the caller resumes.
        until("the setting chosen", setting.get()::isFinishing);
        setting.pause().stop().destroy();
        // restart and resume bring the calling screen back so it can show the chosen setting.
        under.restart().resume();
    }

    /**
     * Waits until at least one job exists and the first one is no longer active, then returns it;
     * later jobs are not looked at.
     */
    static RemoteOperationHandler.Job finishedJob() throws InterruptedException {
        until("the copy job", () -> !RemoteOperationHandler.JOBS.isEmpty()
                && !RemoteOperationHandler.JOBS.get(0).active());
        return RemoteOperationHandler.JOBS.get(0);
    }

    @Test
    public void copyOfTwoAt141PercentOnA4ReachesThePrinter() throws Exception {
        ActivityController<CopyActivity> controller = openCopy();
        CopyActivity copy = controller.get();
        assertEquals(context.getString(R.string.EPS_MSID_A4), text(copy, R.id.copy_paper_size_info));
        // The up button raises the default of 1 to 2.
        copy.findViewById(R.id.SettingButonCopiesCountUp).performClick();
        until("two copies", () -> text(copy, R.id.SettingEditCopies).equals("2"));

        // The scale screen is driven by hand as in pickSetting, because a custom scale is entered
        // in a dialog instead of picked from a list row.
        copy.findViewById(R.id.scale).performClick();
        Intent scaleIntent = shadowOf(copy).getNextStartedActivity();
        controller.pause().stop();
        ActivityController<CopyScaleActivity> scaleController = Robolectric.buildActivity(CopyScaleActivity.class, scaleIntent).setup();
        scaleController.get().findViewById(R.id.copy_scale_custom).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.SettingCopyMagnification)).setText("141");
        // Confirms 141 as the custom magnification.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("the scale chosen", scaleController.get()::isFinishing);
        scaleController.pause().stop().destroy();
        controller.restart().resume();
        // The scale label ends with the percentage, so 141 % shows the custom value reached the
        // copy screen.
        until("the scale shown", () -> text(copy, R.id.copy_scale_info).endsWith("141 %"));

        copy.findViewById(R.id.copy_button).performClick();
        RemoteOperationHandler.Job job = finishedJob();
        // The handler records the job's component and the options sent: 2 copies, magnification
        // 141 and the A4 size the screen started with.
        assertEquals("copy", job.component);
        assertEquals("2", job.options.get("copies"));
        assertEquals("141", job.options.get("copy-magnification"));
        assertEquals("iso_a4_210x297mm", job.options.get("print-media-size"));
        assertEquals("success", job.result);
        // after a copy the number of copies goes back to its default
        until("the copy's end", () -> !copy.copyProcess.isProccessing() && text(copy, R.id.SettingEditCopies).equals("1"));
    }

    @Test
    public void changingThePaperSizeRereadsThePrintersOptions() throws Exception {
        ActivityController<CopyActivity> controller = openCopy();
        CopyActivity copy = controller.get();
        assertEquals(context.getString(R.string.EPS_MTID_PLAIN), text(copy, R.id.copy_paper_type_info));

        copy.findViewById(R.id.paper_size).performClick();
        // Picking 4 x 6 in starts a new options request to the printer for that size.
        pickSetting(controller, CopySettingActivity.class, context.getString(R.string.EPS_MSID_TRIM_4X6));
        // the printer offers no plain paper in 4 x 6 in: its options for that size bring photo paper
        until("the new options", () -> text(copy, R.id.copy_paper_size_info).equals(context.getString(R.string.EPS_MSID_TRIM_4X6)));
        assertEquals(context.getString(R.string.EPS_MTID_PGPHOTO), text(copy, R.id.copy_paper_type_info));
        // The paper source also changes, to the one the printer offers with that size.
        assertEquals(context.getString(R.string.CopySourceUp), text(copy, R.id.copy_paper_source_info));

        copy.findViewById(R.id.copy_button).performClick();
        RemoteOperationHandler.Job job = finishedJob();
        // The 4 x 6 in choice is sent as na_index-4x6_4x6in, with photographic as the media type.
        assertEquals("na_index-4x6_4x6in", job.options.get("print-media-size"));
        assertEquals("photographic", job.options.get("print-media-type"));
        assertEquals("success", job.result);
    }

    @Test
    public void copyWhileThePrinterHasAnErrorShowsTheErrorDialog() throws Exception {
        ActivityController<CopyActivity> controller = openCopy();
        CopyActivity copy = controller.get();
        // Set only after the options have loaded, so the error shows up when the copy is started.
        System.setProperty("standin.printer.error", "media-empty-error");

        copy.findViewById(R.id.copy_button).performClick();
        // The wait needs a showing dialog that has a title view, so it does not stop at a dialog
        // without a title.
        until("the error dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()
                && ShadowAlertDialog.getLatestDialog().findViewById(R.id.alertTitle) != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.EPS_PRNERR_PAPEROUT_TITLE),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(context.getString(R.string.EPS_PRNERR_PAPEROUT_MSG), shadowOf(dialog).getMessage().toString());

        // The negative button cancels the job, which the handler then records as canceled.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RemoteOperationHandler.Job job = finishedJob();
        assertEquals("canceled", job.result);
        // Waits for the copy process to end so no work is left running when the test returns.
        until("the copy's end", () -> !copy.copyProcess.isProccessing());
    }

    @Test
    public void repeatCopyWithItsLayoutReachesThePrinter() throws Exception {
        ActivityController<CopyActivity> controller = openCopy();
        CopyActivity copy = controller.get();
        // The copy type tabs must be visible for the repeat copy tab to be pressed.
        assertEquals(View.VISIBLE, copy.findViewById(R.id.copy_type_group).getVisibility());

        copy.findViewById(R.id.repeat_copy_tab).performClick();
        Intent repeatIntent = shadowOf(copy).getNextStartedActivity();
        controller.pause().stop();
        // Repeat copy is a separate activity class in another package, built by hand from the
        // intent the tab started.
        ActivityController<epson.print.rpcopy.CopyActivity> repeatController =
                Robolectric.buildActivity(epson.print.rpcopy.CopyActivity.class, repeatIntent).setup();
        epson.print.rpcopy.CopyActivity repeat = repeatController.get();
        // Ready once the layout label shows a value from the printer.
        until("the printer's repeat copy options", () -> text(repeat, R.id.repeat_copy_layout_value).length() > 0);

        repeat.findViewById(R.id.repeat_copy_layout).performClick();
        pickSetting(repeatController, epson.print.rpcopy.CopySettingActivity.class,
                context.getString(R.string.ECopyOptionItemChoiceLayout_4Repeat));
        until("the layout shown", () -> text(repeat, R.id.repeat_copy_layout_value)
                .equals(context.getString(R.string.ECopyOptionItemChoiceLayout_4Repeat)));

        repeat.findViewById(R.id.copy_button).performClick();
        RemoteOperationHandler.Job job = finishedJob();
        // Repeat copy is sent under its own component name with the layout 4-repeat;
        // x-remove-background is only checked to be present, whatever its value.
        assertEquals("repeat_copy", job.component);
        assertEquals("4-repeat", job.options.get("layout"));
        assertEquals("success", job.result);
        assertTrue(job.options.containsKey("x-remove-background"));
    }
}
