/*
 * Starts GetPrinterReplyData, the activity another app launches for printer status, and checks the
 * result it finishes with. run() polls until the activity is finishing, sleeping 25 ms of real
 * time between main-looper idles, so that probe work off the main thread can answer. The first
 * test makes StandInPrinter current through PrinterHost and reads the returned SharedParamStatus;
 * the second saves an unreachable printer as current and expects result code 1.
 */
package epson.maintain.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.epson.iprint.shared.SharedParamStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import epson.print.MyPrinter;
import standin.PrinterHost;
import standin.StandInPrinter;

/** Status for another app: GetPrinterReplyData probes the current printer and returns its status and inks. */
@RunWith(RobolectricTestRunner.class)
public class PrinterStatusReplyJobTest {

    private static ShadowActivity run(Activity activity) throws InterruptedException {
        // Capped at 400 rounds of 25 ms, about 10 s; the shadow is returned even when the activity
        // never finished, and the caller's result-code assertion then fails.
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(activity);
    }

    @Test
    public void returnsTheStatusAndInksOfTheCurrentPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrinterHost.choose(app);

        // setup() takes the activity through create, start and resume, so the probe begins right
        // away.
        ShadowActivity result = run(Robolectric.buildActivity(GetPrinterReplyData.class, new Intent()).setup().get());

        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The status comes back as a Serializable extra under the key "extStatus".
        SharedParamStatus status = (SharedParamStatus) result.getResultIntent().getSerializableExtra("extStatus");
        assertEquals(StandInPrinter.name(), status.getPrinter_name());
        assertEquals(0, status.getPrinter_status());
        // Ink names are compared in order, so the list must come back as black, cyan, magenta,
        // yellow.
        assertEquals(Arrays.asList("Black", "Cyan", "Magenta", "Yellow"), status.getArrayOutInkName());
        assertEquals(StandInPrinter.inkRemain(0), (int) status.getArrayOutInkRemain().get(0));
    }

    @Test
    public void aPrinterThatDoesNotAnswerEndsWithOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new MyPrinter("Gone Printer", "127.0.0.2", "GONE#ESCPR#0#LAN?020000000000?0", "0", null, 1).setCurPrinter(app);

        ShadowActivity result = run(Robolectric.buildActivity(GetPrinterReplyData.class, new Intent()).setup().get());

        // 1 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so a failed probe is told apart
        // from both.
        assertEquals(1, result.getResultCode());
    }
}
