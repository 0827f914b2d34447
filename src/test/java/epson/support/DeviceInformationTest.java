/*
 * Checks that DeviceInformationActivity shows the name, ready status and IP address of the printer
 * chosen through PrinterHost. Location and nearby Wi-Fi permissions are granted and the printer is
 * chosen before the activity is built. The status field is then polled while the main looper is
 * idled, since its text fills in after setup.
 */
package epson.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epson.print.R;
import standin.PrinterHost;
import standin.StandInPrinter;

/** Support's device information probes the current printer (the stand-in printer) and shows it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {
    @Test
    public void showsTheCurrentPrinterAndItsStatus() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so a permission check it makes during setup finds
        // them held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        // The printer is made current before the activity is built, because the screen reads the
        // current printer when it starts.
        PrinterHost.choose(app);

        DeviceInformationActivity activity = Robolectric.buildActivity(DeviceInformationActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.tv_devicePrinterStatus);
        // Polls at most 200 times, 25 ms apart, so about 5 seconds, stopping as soon as the status
        // text is non-empty; each pass idles the main looper so work posted to it runs.
        for (int i = 0; i < 200 && status.getText().length() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(StandInPrinter.name(), ((TextView) activity.findViewById(R.id.tv_devicePrinterName)).getText().toString());
        // The status must be exactly the printer_ready string, not just any non-empty text.
        assertEquals(activity.getString(R.string.printer_ready), status.getText().toString());
        assertEquals(StandInPrinter.address(), ((TextView) activity.findViewById(R.id.tv_devicePrinterIPAddress)).getText().toString());
    }
}
