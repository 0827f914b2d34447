/*
 * Runs photo printing through the Screens helper. pick starts AFolderPhoto with an answer function
 * that returns the given photo Uris as ClipData, the preview ActivityViewImageSelect shows the
 * page counter and the print button, choosePaper goes through SettingScr's paper list, and print
 * empties the page folder, prints and returns what arrives in the folder given to
 * PrinterHost.printInto. setUp builds two two-colour JPEGs, one landscape and one portrait, which
 * checkPage and near recognise on printed pages by sampling two points. Other tests cover no
 * chosen printer, a printer that doesn't answer, unsupported GIF and greyscale BMP files, and a
 * cancel seen by LegacyRenderingController through a proxied PrintService.
 */
package epson.print.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.imageio.ImageIO;

import epson.print.ActivityViewImageSelect;
import epson.print.EPImageList;
import epson.print.MyPrinter;
import epson.print.PhotoLibrary;
import epson.print.Screens;
import epson.print.screen.PrintProgress;
import epson.print.screen.PrintSetting;
import epson.print.screen.SettingScr;
import epson.print.service.LegacyRenderingController;
import epson.print.service.LocalInterrupt;
import epson.print.service.PrintService;
import standin.PrinterHost;

/**
 * Photo print (home's Photo): two photos of the test's own are picked, previewed and printed to the
 * stand-in printer on A4 and on L paper, borderless; its pages show each photo filling the sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPrintJobTest {
    /**
     * Holds the page folder and is deleted by JUnit after each test, while the photos themselves
     * go to the app's cache directory.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File pages;
    private Context app;
    /**
     * The two Uris from setUp, beach.jpg (landscape) first and tower.jpg (portrait) second.
     */
    private final Uri[] picked = new Uri[2];
    /**
     * Set by pick, and closeScreens closes it only when a test got that far.
     */
    private Screens screens;

    @Before
    public void setUp() throws Exception {
        pages = folder.newFolder("pages");
        PrinterHost.printInto(pages);
        app = RuntimeEnvironment.getApplication();
        // the phone's Wi-Fi Direct service answers (the app keeps its channel for the whole process)
        ((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE)).initialize(app, Looper.getMainLooper(), null);
        // the phone has room for the corrected photos
        ShadowStatFs.registerStats(app.getExternalFilesDir(null).getPath().split("/Android/")[0], 100000, 100000, 100000);
        PrinterHost.choose(app);
        // a landscape photo, red on the left and blue on the right; a portrait one, green above yellow
        picked[0] = photo("beach.jpg", 600, 400, Color.RED, Color.BLUE, true);
        picked[1] = photo("tower.jpg", 400, 600, Color.GREEN, Color.YELLOW, false);
    }

    @Test
    public void twoPhotosArePrintedOnA4AndOnL() throws Exception {
        // The same preview serves both prints, and each print is preceded by a choosePaper that
        // sets its size.
        pickBothPhotos();

        choosePaper("A4 (210 x 297 mm)");
        File[] a4 = print();
        assertEquals(2, a4.length);
        // A4 at 360 dpi: 2976 x 4209
        checkPage(a4[0], 2976, 4209, Color.RED, Color.BLUE, true);
        checkPage(a4[1], 2976, 4209, Color.GREEN, Color.YELLOW, false);

        choosePaper("L (89 x 127 mm)");
        File[] l = print();
        assertEquals(2, l.length);
        // L at 360 dpi: 89 mm / 25.4 x 360 = 1261.4, and 127 mm gives exactly 1800.
        checkPage(l[0], 1261, 1800, Color.RED, Color.BLUE, true);
        checkPage(l[1], 1261, 1800, Color.GREEN, Color.YELLOW, false);
    }

    @Test
    public void printWithNoPrinterSelectedShowsTheMessage() throws Exception {
        // With no current printer, the print button must only show the message, leave the preview
        // in place and produce no page.
        MyPrinter.clearCurPrinter(app);
        pickBothPhotos();
        screens.top().findViewById(epson.print.R.id.btn_print).performClick();
        assertTrue(screens.runUntil(5000, () -> dialogShows("Select a printer in the print settings before printing.")));
        assertTrue(screens.top() instanceof ActivityViewImageSelect);
        assertEquals(0, pages.list().length);
    }

    @Test
    public void aPrinterThatDoesNotAnswerStopsThePrintWithTheMessage() throws Exception {
        new MyPrinter("Other Printer", "127.0.0.2", "Other Printer#ESCPR#X#LAN?0?0", "X", "", MyPrinter.PRINTER_LOCAL)
                .setCurPrinter(app);
        pickBothPhotos();
        screens.top().findViewById(epson.print.R.id.btn_print).performClick();
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof PrintProgress
                && dialogShows("The printer cannot be found.")));
        // Cancel on the not-found message ends the job and returns to the preview with no page
        // printed.
        screens.clickInDialog("Cancel");
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof ActivityViewImageSelect));
        assertEquals(0, pages.list().length);
    }

    @Test
    public void aCancelDuringTheAutoPhotoFixEndsThePrintAsCancelled() {
        EPImageList photos = new EPImageList();
        // The path is the photo setUp wrote to the cache directory.
        photos.add(new File(app.getCacheDir(), "beach.jpg").getPath());
        photos.apfModeInPrinting = 1;
        // the print service, where the user has cancelled: the photo fix stops at its first step
        PrintService cancelled = (PrintService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PrintService.class}, (proxy, method, args) ->
                        method.getName().equals("getLocalApplicationContext") ? app
                                : method.getName().equals("getCancelPrinting"));
        // drawBeforeStartJob must throw LocalInterrupt instead of finishing the step.
        assertThrows(LocalInterrupt.class,
                new LegacyRenderingController(cancelled, photos, PrintSetting.Kind.photo)::drawBeforeStartJob);
    }

    /** Home's Photo: the picker, where the system photo picker answers with both photos, then the preview. */
    private void pickBothPhotos() throws Exception {
        pick(picked);
        // Waits up to 20 seconds for the preview with its print button enabled, then requires both
        // photos to be counted as "1/2".
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof ActivityViewImageSelect
                && screens.top().findViewById(epson.print.R.id.btn_print).isEnabled()));
        assertEquals("1/2", text(screens, epson.print.R.id.tv_page_num));
    }

    /** Home's Photo: the picker, where the system photo picker answers with these photos. */
    private void pick(Uri... photos) {
        // Every intent sent out gets the same answer, a ClipData holding the photos in order; at
        // least one photo is needed, because the first one creates the clip.
        screens = new Screens(intent -> {
            ClipData clip = ClipData.newRawUri("", photos[0]);
            for (int i = 1; i < photos.length; i++) {
                clip.addItem(new ClipData.Item(photos[i]));
            }
            Intent result = new Intent();
            result.setClipData(clip);
            return result;
        });
        screens.start(new Intent(app, AFolderPhoto.class));
    }

    @Test
    public void aPhotoOfAnotherTypeIsLeftOutWithTheMessage() throws Exception {
        File gif = new File(app.getCacheDir(), "animation.gif");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "gif", gif);
        // Of the GIF and the portrait JPEG only the JPEG may be added, as the "1 photo(s) added."
        // message and the "1/1" counter require.
        pick(PhotoLibrary.uri(gif), picked[1]);
        assertTrue(screens.runUntil(20000, () -> dialogShows("1 photo(s) added.")));
        screens.clickInDialog("OK");
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof ActivityViewImageSelect
                && screens.top().findViewById(epson.print.R.id.btn_print).isEnabled()));
        assertEquals("1/1", text(screens, epson.print.R.id.tv_page_num));
    }

    @Test
    public void aBmpOfOtherThan24BitsClosesThePreviewWithTheMessage() throws Exception {
        File bmp = new File(app.getCacheDir(), "scan.bmp");
        // TYPE_BYTE_GRAY writes an 8-bit greyscale BMP rather than a 24-bit one, so the only photo
        // is refused and the preview closes after OK.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_BYTE_GRAY), "bmp", bmp);
        pick(PhotoLibrary.uri(bmp));
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof ActivityViewImageSelect
                && dialogShows("None of the selected photos can be used: their file type is not supported.")));
        screens.clickInDialog("OK");
        assertTrue(screens.runUntil(5000, () -> !(screens.top() instanceof ActivityViewImageSelect)));
    }

    private static boolean dialogShows(String text) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && Screens.shows(d.getWindow().getDecorView(), text);
    }

    @After
    public void closeScreens() {
        if (screens != null) {
            screens.closeAll();
        }
    }

    /** Print settings from the preview's paper line: the paper size row, the size, Done. */
    private void choosePaper(String size) throws Exception {
        // Opens the print settings from the paper size line of the preview.
        screens.top().findViewById(epson.print.R.id.tv_page_size).performClick();
        // The wait ends only when the option progress bar is gone and the paper size line has
        // text, before the size list is opened.
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof SettingScr
                && screens.top().findViewById(epson.print.R.id.progressGetOption).getVisibility() == View.GONE
                && !text(screens, epson.print.R.id.paper_size_info).isEmpty()));
        screens.top().findViewById(epson.print.R.id.paper_size).performClick();
        // The size is found by the text the list shows, for example "A4 (210 x 297 mm)".
        assertTrue(screens.runUntil(10000, () -> Screens.find(screens.top().getWindow().getDecorView(), size) != null));
        screens.click(size);
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof SettingScr
                && size.equals(text(screens, epson.print.R.id.paper_size_info))));
        // Done returns to the preview, which must show the new size and an enabled print button
        // before the next print.
        screens.top().findViewById(epson.print.R.id.save_button).performClick();
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof ActivityViewImageSelect
                && size.equals(text(screens, epson.print.R.id.tv_page_size))
                && screens.top().findViewById(epson.print.R.id.btn_print).isEnabled()));
    }

    /** Print from the preview; returns the pages the printer received. */
    private File[] print() throws Exception {
        // Pages from an earlier print are deleted first, so the files returned belong to this
        // print only.
        for (File f : pages.listFiles()) {
            f.delete();
        }
        screens.top().findViewById(epson.print.R.id.btn_print).performClick();
        // PrintProgress shows first, and the wait for the return to the preview allows 60 seconds
        // for printing.
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof PrintProgress));
        assertTrue(screens.runUntil(60000, () -> screens.top() instanceof ActivityViewImageSelect));
        File[] files = pages.listFiles();
        // Sorted by name; the asserts expect that order to follow the photo order.
        Arrays.sort(files);
        return files;
    }

    /**
     * The page has the paper's size, and the photo fills it: its two colour halves lie on either
     * side of the page's long middle line.
     */
    private static void checkPage(File page, int width, int height, int first, int second, boolean landscape)
            throws Exception {
        BufferedImage img = ImageIO.read(page);
        // Each side may differ by 1%, for example up to 29 pixels on the A4 width of 2976.
        assertEquals(width, img.getWidth(), width / 100);
        assertEquals(height, img.getHeight(), height / 100);
        // Samples the middle of the expected width at a quarter and three quarters of the height,
        // for example (1488, 1052) and (1488, 3156) on A4.
        int a = img.getRGB(width / 2, height / 4);
        int b = img.getRGB(width / 2, height * 3 / 4);
        if (landscape) {
            // the landscape photo is turned to the portrait sheet: its halves lie above and below
            assertTrue(near(a, first) && near(b, second) || near(a, second) && near(b, first));
        } else {
            // The portrait photo keeps its orientation, so its first colour is above and its
            // second below.
            assertTrue(near(a, first) && near(b, second));
        }
    }

    private static boolean near(int argb, int color) {
        // Each channel must be within 59 of the colour's with alpha ignored, a margin for JPEG's
        // colour shifts; for example (250, 40, 10) counts as near red.
        return Math.abs((argb >> 16 & 0xff) - Color.red(color)) < 60
                && Math.abs((argb >> 8 & 0xff) - Color.green(color)) < 60
                && Math.abs((argb & 0xff) - Color.blue(color)) < 60;
    }

    private static String text(Screens screens, int id) {
        // Reads the text of a TextView on the current top screen.
        return ((android.widget.TextView) screens.top().findViewById(id)).getText().toString();
    }

    /** A JPEG of two colour halves (left/right or top/bottom), offered as the photo library does. */
    private Uri photo(String name, int w, int h, int first, int second, boolean sideBySide) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColor(first);
        // Fills the whole bitmap with the first colour, then paints the second over the right half
        // when sideBySide and over the lower half otherwise; a 600 x 400 photo side by side turns
        // blue from x = 300.
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(second);
        if (sideBySide) {
            canvas.drawRect(w / 2f, 0, w, h, paint);
        } else {
            canvas.drawRect(0, h / 2f, w, h, paint);
        }
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 shifts the colours slightly, which near's margin allows for.
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return PhotoLibrary.uri(file);
    }
}
