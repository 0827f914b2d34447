/*
 * Drives the scan screen from start to finish under Robolectric and checks what comes out. setUp
 * lays the document and brings up the host before each test, then stores the application for later
 * use. Each test opens ScanActivity, chooses the scanner through the settings screen and scans. It
 * then follows Save, Mail or Print through the screens those buttons start, building each one by
 * hand from the intent it was sent. The pages are read back as JPEG files, a PDF or printed images
 * and checked for each page's colour. The last tests time how long each idle of the main looper
 * takes, to show the screen keeps answering.
 */
package epson.scan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import epson.common.Utils;
import epson.print.ActivityPrintWeb;
import epson.print.R;
import epson.print.Screens;
import epson.print.screen.PrintProgress;
import epson.server.screens.StorageServer;
import epson.server.screens.UploadScreen;
import standin.DocumentTreeProvider;
import standin.PrinterHost;
import standin.StorageHost;

/**
 * Home, Scan (ESC/I): the scanner is chosen in the settings, the two-page document is scanned from
 * the ADF, then saved to a folder, mailed as a PDF or printed; with no scanner chosen Scan says so.
 * Legal on a table narrower than A3 is set back; on the scanner's access point, and while a cancel waits for
 * the scanner, the screen keeps answering.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
    private Application app;

    /**
     * Runs before every test, so each one starts with a freshly laid document and host. The
     * application is fetched afterwards, so it is the one Robolectric made for this test.
     */
    @Before
    public void setUp() throws Exception {
        ScanTestHost.layDocument(1);
        ScanTestHost.host();
        app = RuntimeEnvironment.getApplication();
    }

    private static Intent homeScan() {
        return new Intent().setClassName("epson.print", ScanActivity.class.getName());
    }

    /** Opens Scan and chooses the scanner in its settings; returns the scan screen. */
    static ScanActivity chooseScanner() throws Exception {
        // setup() takes the activity through create, start and resume. visible() attaches its
        // window so that clicks and dialogs behave as on a device.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, homeScan()).setup().visible().get();
        scan.findViewById(R.id.setting_button).performClick();
        // started returns the intent the click sent. Passing that same intent back to
        // receiveResult lets the scan screen take the settings result as the answer to its own
        // request.
        Intent settingsIntent = ScanTestHost.started(ScanSettingsActivity.class.getName());
        ScanSettingsActivity settings = ScannerChoiceJobTest.pickScanner(settingsIntent);
        shadowOf(settings).clickMenuItem(R.id.menuSettingsDone);
        shadowOf(scan).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ScanTestHost.waitFor(() -> true);
        return scan;
    }

    /** Opens Scan, chooses the scanner in its settings and scans; returns the screen with the pages. */
    static ScanActivity scanWithChosenScanner() throws Exception {
        ScanActivity scan = chooseScanner();
        scan.findViewById(R.id.btnScan).performClick();
        // Save becoming enabled is the sign that the scan has finished and the pages are ready.
        ScanTestHost.waitFor(() -> scan.findViewById(R.id.btnSave).isEnabled());
        return scan;
    }

    /**
     * Compares the blue, green and red channels (shifts 0, 8 and 16) and ignores alpha. Each
     * channel must be within 60. For example, 0xff3366cc against 0xff3c60d0 differs by 4, 6 and 9,
     * so it passes.
     */
    private static boolean near(int rgb, int expected) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((rgb >> shift) & 0xff) - ((expected >> shift) & 0xff)) > 60) return false;
        }
        return true;
    }

    /** The page shows the document's page: its coloured block, on white. */
    private static void assertPage(BufferedImage page, int index) {
        // Positions are scaled from a 1275 by 1650 grid, so the probes land in the same place at
        // any resolution. For a 425 by 550 image the block is probed at (133, 100) and white at
        // (333, 333). Multiplying before dividing keeps the integer result exact enough.
        int x = page.getWidth() * 400 / 1275, y = page.getHeight() * 300 / 1650;
        assertTrue(near(page.getRGB(x, y), ScanTestHost.PAGE_COLOURS[index]));
        assertTrue(near(page.getRGB(page.getWidth() * 1000 / 1275, page.getHeight() * 1000 / 1650), 0xffffffff));
    }

    @Test
    public void scansBothPagesOfTheDocument() throws Exception {
        ScanActivity scan = scanWithChosenScanner();
        // Paths are in page order, so entry i is checked against PAGE_COLOURS[i].
        ArrayList<String> pages = scan.getListSavedJPGFilePath();
        assertEquals(2, pages.size());
        for (int i = 0; i < 2; i++) {
            BufferedImage page = ImageIO.read(new File(pages.get(i)));
            assertPage(page, i);
        }
    }

    /** Scans, taps Save and picks this phone's storage: the save screen that asks for a folder. */
    private UploadScreen saveToThisPhone() throws Exception {
        ScanActivity scan = scanWithChosenScanner();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        scan.findViewById(R.id.btnSave).performClick();
        // Robolectric does not launch started activities itself, so each screen is built here from
        // the intent the previous screen sent.
        StorageServer server = Robolectric.buildActivity(StorageServer.class, ScanTestHost.started(StorageServer.class.getName())).setup().get();
        server.findViewById(R.id.local_memory).performClick();
        UploadScreen upload = Robolectric.buildActivity(UploadScreen.class, ScanTestHost.started(UploadScreen.class.getName())).setup().get();
        return upload;
    }

    @Test
    public void saveWritesAPdfOfThePagesToTheChosenFolder() throws Exception {
        UploadScreen upload = saveToThisPhone();
        // The folder prompt arrives as a dialog fragment after setup, so the test waits until the
        // fragment exists before using it.
        ScanTestHost.waitFor(() -> upload.getSupportFragmentManager().findFragmentByTag("dialog_confirm") != null);
        DialogFragment confirm = (DialogFragment) upload.getSupportFragmentManager().findFragmentByTag("dialog_confirm");
        ((androidx.appcompat.app.AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanTestHost.waitFor(() -> true);
        // Confirming the prompt requests a document tree. The result returns the picked folder,
        // and Save then writes into it.
        Intent picker = ScanTestHost.started(Intent.ACTION_OPEN_DOCUMENT_TREE);
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, StorageHost.pickedFolder());
        upload.findViewById(R.id.save_button).performClick();
        ScanTestHost.waitFor(upload::isFinishing);
        // The PDF lands in a Pictures folder under the picked tree. Expecting exactly one .pdf
        // shows that one save writes one file.
        File[] saved = new File(DocumentTreeProvider.folder(), "Pictures").listFiles((d, n) -> n.endsWith(".pdf"));
        assertEquals(1, saved.length);
        try (PDDocument pdf = Loader.loadPDF(saved[0])) {
            assertEquals(2, pdf.getNumberOfPages());
            // A 50 dpi render is enough, because assertPage scales its probes to the image size.
            for (int i = 0; i < 2; i++) assertPage(new PDFRenderer(pdf).renderImageWithDPI(i, 50), i);
        }
    }

    @Test
    public void saveAfterCancelledFolderPickersWritesEachPageOnce() throws Exception {
        UploadScreen upload = saveToThisPhone();
        // the folder prompt comes at once and again on each Save; the picker is cancelled twice, then a folder is picked
        DialogFragment[] shown = new DialogFragment[1];
        for (int i = 0; i < 3; i++) {
            // The dialog clicked in the previous round is remembered, so each wait insists on a
            // newly shown prompt rather than the old one.
            DialogFragment previous = shown[0];
            ScanTestHost.waitFor(() -> {
                shown[0] = (DialogFragment) upload.getSupportFragmentManager().findFragmentByTag("dialog_confirm");
                // The fragment can be found before its dialog has been made or shown, so both are
                // checked before the button is clicked.
                return shown[0] != null && shown[0] != previous && shown[0].getDialog() != null && shown[0].getDialog().isShowing();
            });
            ((androidx.appcompat.app.AlertDialog) shown[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ScanTestHost.waitFor(() -> true);
            Intent picker = ScanTestHost.started(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Rounds 0 and 1 cancel the picker and tap Save again, which brings the prompt back.
            // Round 2 picks the folder.
            if (i < 2) {
                shadowOf(upload).receiveResult(picker, Activity.RESULT_CANCELED, null);
                upload.findViewById(R.id.save_button).performClick();
            } else {
                shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, StorageHost.pickedFolder());
            }
        }
        ScanTestHost.waitFor(upload::isFinishing);
        File[] saved = new File(DocumentTreeProvider.folder(), "Pictures").listFiles((d, n) -> n.endsWith(".pdf"));
        // A single PDF holding two pages shows the cancelled rounds left no extra file and no
        // repeated pages.
        assertEquals(1, saved.length);
        try (PDDocument pdf = Loader.loadPDF(saved[0])) {
            assertEquals(2, pdf.getNumberOfPages());
        }
    }

    @Test
    public void mailSendsAPdfOfThePages() throws Exception {
        ScanActivity scan = scanWithChosenScanner();
        scan.findViewById(R.id.btnMail).performClick();
        MailActivity mail = Robolectric.buildActivity(MailActivity.class, ScanTestHost.started(MailActivity.class.getName())).setup().get();
        mail.findViewById(R.id.save_button).performClick();
        // The mail screen sends through a chooser. The ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = ScanTestHost.started(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri pdfUri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The PDF is reached only through its content URI, opened with the application's resolver.
        // Its bytes are read whole for Loader.
        try (InputStream in = app.getContentResolver().openInputStream(pdfUri);
             PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
            assertEquals(2, pdf.getNumberOfPages());
            for (int i = 0; i < 2; i++) assertPage(new PDFRenderer(pdf).renderImageWithDPI(i, 50), i);
        }
    }

    @Test
    public void printSendsThePagesToThePrinter() throws Exception {
        // PrinterHost writes each printed page into this temporary folder. The printer is chosen
        // before scanning so that Print has a target.
        File printed = Files.createTempDirectory("pages").toFile();
        PrinterHost.printInto(printed);
        PrinterHost.choose(app);
        ScanActivity scan = scanWithChosenScanner();
        scan.findViewById(R.id.btnPrint).performClick();
        Screens screens = new Screens(intent -> null);
        try {
            // the preview lays out the page when its window gets the focus, as on a device
            screens.start(ScanTestHost.started(ActivityPrintWeb.class.getName())).onWindowFocusChanged(true);
            // The three limits grow in turn: the preview getting ready, printing starting, and the
            // print finishing.
            assertTrue(screens.runUntil(20000, () -> screens.top().findViewById(R.id.btn_web_print).isEnabled()));
            screens.top().findViewById(R.id.btn_web_print).performClick();
            assertTrue(screens.runUntil(10000, () -> screens.top() instanceof PrintProgress));
            // Coming back to ActivityPrintWeb from PrintProgress marks the print job as over.
            assertTrue(screens.runUntil(60000, () -> screens.top() instanceof ActivityPrintWeb));
        } finally {
            // The screens are closed in finally, so they are torn down even when an assertion
            // fails.
            screens.closeAll();
        }
        File[] pages = printed.listFiles();
        // The files are sorted by name so that file i is compared with page colour i.
        Arrays.sort(pages);
        assertEquals(2, pages.length);
        for (int i = 0; i < 2; i++) assertTrue(shows(ImageIO.read(pages[i]), ScanTestHost.PAGE_COLOURS[i]));
    }

    /** Some part of the printed page has the colour. */
    private static boolean shows(BufferedImage page, int colour) {
        // Samples every 8th pixel in both directions, because the printed page may be scaled or
        // placed anywhere. A block narrower than 8 pixels could be missed.
        for (int y = 0; y < page.getHeight(); y += 8) {
            for (int x = 0; x < page.getWidth(); x += 8) {
                if (near(page.getRGB(x, y), colour)) return true;
            }
        }
        return false;
    }

    /** Opens the settings from the scan screen and taps Done. */
    private static void settingsDone(ScanActivity scan) throws Exception {
        scan.findViewById(R.id.setting_button).performClick();
        Intent intent = ScanTestHost.started(ScanSettingsActivity.class.getName());
        // The settings screen is built with no choice made, so Done hands back whatever
        // preferences were just written.
        ScanSettingsActivity settings = Robolectric.buildActivity(ScanSettingsActivity.class, intent).setup().get();
        shadowOf(settings).clickMenuItem(R.id.menuSettingsDone);
        shadowOf(scan).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        ScanTestHost.waitFor(() -> true);
    }

    @Test
    public void legalOnTheTableIsResetWhenTheScannerLacksA3Width() throws Exception {
        ScanActivity scan = chooseScanner();
        // the document table, then Legal on it; the stand-in's table is narrower than A3, so the menu hides Legal
        Utils.savePref(scan, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_SOURCE", 0);
        settingsDone(scan);
        Utils.savePref(scan, "epson.scanner.SelectedScanner", "SCAN_REFS_SCANNER_CHOSEN_SIZE_DOC", R.string.EPS_MSID_LEGAL);
        settingsDone(scan);
        // The test checks only that Legal was replaced, not which size replaced it.
        assertNotEquals(R.string.EPS_MSID_LEGAL, Utils.getPrefInt(scan, "epson.scanner.SelectedScanner", "SCAN_REFS_SCANNER_CHOSEN_SIZE_DOC"));
    }

    /**
     * Idles the main looper as ScanTestHost.waitFor does until done; returns the longest time, in ns, that one
     * idle held the main thread.
     */
    private static long longestHoldUntil(BooleanSupplier done) throws InterruptedException {
        long longest = 0;
        // At most 600 rounds of 100 ms looper time each, which is about a minute of simulated
        // time. The loop stops as soon as done holds.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            long start = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each idle is measured in wall time, so a blocking call on the main thread shows up
            // as a long hold.
            longest = Math.max(longest, System.nanoTime() - start);
            // The short sleep gives background threads real time to move on between idles.
            Thread.sleep(20);
        }
        return longest;
    }

    @Test
    public void scanOnTheScannersAccessPointKeepsTheScreenAnswering() throws Exception {
        ScanActivity scan = chooseScanner();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("DIRECT-AB-Scanner");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The Wi-Fi connection is set after the scanner is chosen and before Scan, so the scan
        // starts on that network. A COMPLETED supplicant state makes the connection look
        // established.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        scan.findViewById(R.id.btnScan).performClick();
        long longest = longestHoldUntil(() -> scan.findViewById(R.id.btnSave).isEnabled());
        assertTrue(scan.findViewById(R.id.btnSave).isEnabled());
        // No single idle may hold the main thread for 2.5 s or more.
        assertTrue("the main thread was held " + longest / 1000000 + " ms", longest < 2500_000_000L);
    }

    @Test
    public void cancelBeforeTheFirstPageKeepsTheScreenAnswering() throws Exception {
        ScanActivity scan = chooseScanner();
        scan.findViewById(R.id.btnScan).performClick();
        // cancelled before the first page, when the scanner does not yet take a cancel
        ScanTestHost.waitFor(() -> scan.getEscan().isScanning());
        scan.findViewById(R.id.btnCancelScan).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The loop ends once the job reports done, or after its round limit.
        long longest = longestHoldUntil(() -> scan.getEscan().isJobDone());
        assertTrue(scan.getEscan().isJobDone());
        // No pages were taken, so Save stays disabled.
        assertFalse(scan.findViewById(R.id.btnSave).isEnabled());
        // This limit, 0.5 s per idle, is tighter than the one for the access-point scan.
        assertTrue("the main thread was held " + longest / 1000000 + " ms", longest < 500_000_000L);
    }

    @Test
    public void scanWithNoScannerChosenSaysSo() throws Exception {
        // The settings are never opened here, so no scanner is chosen when Scan is tapped.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, homeScan()).setup().visible().get();
        scan.findViewById(R.id.btnScan).performClick();
        ScanTestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.scanner_not_select), shadowOf(dialog).getTitle().toString());
    }
}
