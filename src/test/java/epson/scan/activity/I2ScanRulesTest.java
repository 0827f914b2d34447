/*
 * Runs ESC/I-2 scans through I2ScanTask against the scanner the test host serves, then checks
 * pixels in the saved page files. Before each test, the setup lays the two-page document with the
 * property value 2 and starts the host. It initialises the escanLib driver and records the
 * StandInPrinter as the scanner. Each test loads the saved ScanI2Params, changes the input unit
 * and mode, and saves them back inside scan(). It then runs the task until it ends and reads
 * colours from the files the task lists. rgb and near compare colours with a tolerance, since
 * scanned pixels are not exact.
 */
package epson.scan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.epson.lib.escani2.EscanI2Lib;
import com.epson.lib.escani2.ScanI2Params;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import epson.print.MyPrinter;
import epson.scan.i2lib.I2ScanParamManager;
import epson.scan.i2lib.I2ScanTask;
import epson.scan.lib.ScanSettingHelper;
import epson.scan.lib.escanLib;
import standin.StandInPrinter;

/** What an ESC/I-2 scan does with the pages it gets: sides in order and the back turned (duplex), black and white from grey. */
@RunWith(RobolectricTestRunner.class)
public class I2ScanRulesTest {
    private Context context;

    @Before
    public void selectTheEscI2Scanner() throws Exception {
        // The argument is written to the standin.scanner.escI property; this class passes 2, while
        // ScanJobTest passes 1.
        ScanTestHost.layDocument(2);
        ScanTestHost.host();
        context = RuntimeEnvironment.getApplication();
        escanLib lib = new escanLib();
        lib.escanWrapperInitDriver(context);
        // The scanner must be recorded before any test loads or saves scan parameters.
        ScanSettingHelper.recodeScannerInfo(lib, context, new MyPrinter(StandInPrinter.name(), StandInPrinter.address(),
                StandInPrinter.id(), StandInPrinter.serial()));
    }

    /**
     * Saves the parameters first because the task reads them from storage, not from the object. It
     * then runs the task and waits on the main looper until onScanEnd fires. It fails unless the
     * task ended without an error, and returns the task's file list in page order.
     */
    private ArrayList<String> scan(ScanI2Params params) throws Exception {
        I2ScanParamManager.saveParams(context, params);
        AtomicReference<Object> end = new AtomicReference<>();
        I2ScanTask task = new I2ScanTask(context, new I2ScanTask.ScanResultReceiver() {
            public void onScanEnd(I2ScanTask.TaskError error) {
                // An empty string marks success, so a null in the reference still means the scan
                // has not ended.
                end.set(error == null ? "" : error);
            }

            public void onProgressUpdate(int side, int page) {
            }
        }, null, null);
        task.execute();
        ScanTestHost.waitFor(() -> end.get() != null);
        // On failure, the assertion message shows the TaskError that was received.
        assertEquals("", end.get());
        return task.getScanFileList();
    }

    private static int rgb(String file, int x, int y) throws Exception {
        BufferedImage image = ImageIO.read(new File(file));
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return image.getRGB(x, y) & 0xffffff;
    }

    /**
     * Compares blue, green and red one byte at a time (shifts 0, 8, 16); each may differ by at
     * most 60. Alpha is never compared, so 0xffff0000 and 0xff0000 match alike.
     */
    private static boolean near(int rgb, int expected) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((rgb >> shift) & 0xff) - ((expected >> shift) & 0xff)) > 60) return false;
        }
        return true;
    }

    @Test
    public void duplexGivesFrontThenBackWithTheBackTurned() throws Exception {
        ScanI2Params params = I2ScanParamManager.loadScanI2Params(context);
        params.inputUnit = EscanI2Lib.InputUnit.ADF;
        params.duplex = true;
        params.duplexTurnDirection = 0;
        // With duplex on and the ADF as the source, both sides of the two-page document are
        // expected as two files.
        ArrayList<String> files = scan(params);
        assertEquals(2, files.size());
        assertTrue(near(rgb(files.get(0), 400, 300), 0xff0000));
        // page 2's blue block (upper left on paper) comes out at the lower right
        assertTrue(near(rgb(files.get(1), 1240 - 400, 1754 - 300), 0x0000ff));
        // The block's original corner must now be white, which shows the back was turned rather
        // than copied.
        assertTrue(near(rgb(files.get(1), 400, 300), 0xffffff));
    }

    @Test
    public void blackAndWhiteComesFromTheGreyScanAtTheDensity() throws Exception {
        ScanI2Params params = I2ScanParamManager.loadScanI2Params(context);
        params.inputUnit = EscanI2Lib.InputUnit.FLATBED;
        params.colorMode = EscanI2Lib.ColorMode.MONO_1BIT;
        params.density = 128;
        ArrayList<String> files = scan(params);
        assertEquals(1, files.size());
        // (400, 300) lies inside the red block of page 1, which must come out black at density
        // 128.
        assertTrue(near(rgb(files.get(0), 400, 300), 0x000000));
        // (1000, 1000) lies outside the block, on the white paper.
        assertTrue(near(rgb(files.get(0), 1000, 1000), 0xffffff));
    }
}
