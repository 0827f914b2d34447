/*
 * Runs document printing through the Screens helper. open starts the file browser with an answer
 * function that returns the given document to the open-document picker, previewShows polls
 * ActivityDocsPrintPreview's page counter, and printed pages are read back from the folder given
 * to PrinterHost.printInto. Each test builds its own PDF or file with Documents and serves it as a
 * Uri, except the damaged-PDF test, which drives pdfRender directly and records the messages it
 * posts. dialogShows and typePassword work on the latest dialog, and colourOfLowerHalf reduces a
 * page or a pixel to red, blue or white.
 */
package epson.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import epson.print.pdf.pdfRender;
import epson.print.screen.PrintProgress;
import standin.PlayServices;
import standin.PrinterHost;

/** Document print (home's Document): a PDF picked in the documents picker is previewed and printed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServices.class) // the phone has Google Play services
public class DocumentPrintJobTest {
    /**
     * Holds each test's documents, drive directory and printed pages, and JUnit deletes it after
     * the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File pages;
    private Screens screens;

    @Before
    public void printer() throws Exception {
        // Printed pages arrive in this folder, so the print test lists it afterwards.
        pages = temp.newFolder("pages");
        PrinterHost.printInto(pages);
        PrinterHost.choose(app);
    }

    @After
    public void close() {
        // Only tests that open a screen set screens; the damaged-PDF test leaves it null.
        if (screens != null) {
            screens.closeAll();
        }
    }

    /** Home's Document, where the documents picker answers with this document. */
    void open(Uri document) {
        // Only ACTION_OPEN_DOCUMENT gets an answer, carrying the document as its data, and every
        // other intent gets null.
        screens = new Screens(intent -> Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())
                ? new Intent().setData(document) : null);
        screens.start(new Intent(app, fileBrower.class));
    }

    boolean previewShows(String pageText) throws Exception {
        // Polls for up to 20 seconds; the counter reads page/total, so "1/2" means the first of
        // two pages.
        return screens.runUntil(20000, () -> screens.top() instanceof ActivityDocsPrintPreview
                && pageText.equals(text(R.id.tv_page_num)));
    }

    String text(int id) {
        // The view with this id on the top screen must be a TextView.
        return ((TextView) screens.top().findViewById(id)).getText().toString();
    }

    @Test
    public void twoPagePdfIsPreviewedAndPrinted() throws Exception {
        // Documents.pdf here takes no password (null) and one colour per page, red and then blue.
        open(Documents.serve(Documents.pdf(temp.newFile("two pages.pdf"), null, Color.RED, Color.BLUE)));
        assertTrue(previewShows("1/2"));
        Bitmap preview = ((BitmapDrawable) ((ImageView) screens.top().findViewById(R.id.zoomview)).getDrawable()).getBitmap();
        // a Letter page (612 x 792 points) is previewed 702 pixels high
        assertEquals(Arrays.asList(542, 702), Arrays.asList(preview.getWidth(), preview.getHeight()));
        // The width follows as 702 x 612 / 792 = 542.5, so 542; (271, 526) is the middle of the
        // width and three quarters down (702 x 3 / 4 = 526.5), so the first page's lower half must
        // be red.
        assertEquals(Color.RED, colourOfLowerHalf(preview.getPixel(271, 526)));

        screens.click(app.getString(R.string.str_print));
        // PrintProgress shows while printing, and the preview returns when printing ends; the
        // 60-second wait covers both pages.
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof PrintProgress));
        assertTrue(screens.runUntil(60000, () -> screens.top() instanceof ActivityDocsPrintPreview));
        File[] printed = pages.listFiles();
        // Sorted by name; the asserts expect that order to be page order, red and then blue.
        Arrays.sort(printed);
        assertEquals(2, printed.length);
        assertEquals(Color.RED, colourOfLowerHalf(printed[0]));
        assertEquals(Color.BLUE, colourOfLowerHalf(printed[1]));
    }

    @Test
    public void protectedPdfAsksForItsPasswordAndRefusesAWrongOne() throws Exception {
        // Three pages that open only with the password "secret".
        File pdf = Documents.pdf(temp.newFile("locked.pdf"), "secret", Color.BLUE, Color.RED, Color.BLUE);
        open(Documents.serve(pdf));
        String title = app.getString(R.string.str_enter_pass);
        assertTrue(screens.runUntil(20000, () -> dialogShows(title)));

        typePassword("wrong");
        // After the wrong password the same dialog shows again and the page counter is still
        // empty.
        assertTrue(screens.runUntil(5000, () -> dialogShows(title)));
        assertEquals("", text(R.id.tv_page_num));

        typePassword("secret");
        // The right password opens all three pages and the dialog is gone.
        assertTrue(previewShows("1/3"));
        assertFalse(dialogShows(title));
    }

    @Test
    public void aPdfWhoseFirstPageCannotBeReadPreviewsAsAnError() throws Exception {
        // a damaged PDF: its page list counts one page but holds none
        File pdf = temp.newFile("damaged.pdf");
        try (PDDocument document = new PDDocument()) {
            // Setting Count to 1 on the empty page tree makes the file claim a page it lacks.
            document.getPages().getCOSObject().setInt(COSName.COUNT, 1);
            document.save(pdf);
        }
        // what the preview's renderer tells the preview: 0 page converted (the preview then waits
        // for the first page's orientation), 6 error
        List<Integer> told = new ArrayList<>();
        // The handler on the main looper collects each message's what code in order.
        pdfRender renderer = new pdfRender(app, new Handler(Looper.getMainLooper(), message -> told.add(message.what)));
        assertEquals(13, renderer.openPdfFile(pdf.getPath(), "", app));
        renderer.startConvertPage(1, 1, 0);
        // A new Screens with no answers only runs the main looper until message 0 or 6 arrives,
        // for up to 20 seconds.
        assertTrue(new Screens(intent -> null).runUntil(20000, () -> told.contains(0) || told.contains(6)));
        // The exact list means message 4 came first and 6 ended it with no 0, so the preview is
        // never left waiting for the first page's orientation.
        assertEquals(Arrays.asList(4, 6), told);
    }

    @Test
    public void documentSharedFromAnotherAppIsPreviewedAfterTheLicence() throws Exception {
        Uri pdf = Documents.serve(Documents.pdf(temp.newFile("shared.pdf"), null, Color.RED, Color.BLUE));
        // No intent is answered here, because the document arrives in the share intent's
        // EXTRA_STREAM.
        screens = new Screens(intent -> null);
        // the share sheet's choice: the app's document share entry
        screens.start(new Intent(Intent.ACTION_SEND).setType("application/pdf").setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, pdf));
        // The licence must be agreed before the document opens, and the usage-data question
        // follows it.
        assertTrue(screens.runUntil(10000, () -> Screens.find(screens.top().getWindow().getDecorView(), "Agree") != null));
        screens.click("Agree");
        assertTrue(screens.runUntil(10000, () -> Screens.find(screens.top().getWindow().getDecorView(), "Sending usage data") != null));
        screens.click("Disagree");
        // the preview waits for the print service in steps of the phone's clock
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof ActivityDocsPrintPreview));
        // Moves the main looper's clock ahead 200 ms so the preview's timed waits run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(previewShows("1/2"));
    }

    @Test
    public void officeFileGoesThroughTheGoogleDocsConsentAndConversion() throws Exception {
        // the phone is on Wi-Fi with internet (the conversion's timeout comes from its link speeds)
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).setLinkUpstreamBandwidthKbps(10000);
        shadowOf(wifi).setLinkDownstreamBandwidthKbps(50000);
        // The capabilities are attached to the active network, so the link speeds above are the
        // ones read for it.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // it has no credential provider (Robolectric's never answers), so the sign-in isn't cleared for a retry
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.CREDENTIAL_SERVICE);
        File drive = temp.newFolder("drive");
        // Names the directory the drive uploads go to, which the last assert looks inside.
        System.setProperty("standin.drive.dir", drive.getPath());
        File docx = temp.newFile("letter.docx");
        // Only the .docx name and the leading "PK" suggest a Word file, and the rest is plain
        // text; the test expects the conversion to fail on it.
        Files.write(docx.toPath(), "PK not really a word document".getBytes());
        open(Documents.serve(docx));
        String consent = app.getString(R.string.agreement_google_docs_convert);
        assertTrue(screens.runUntil(20000, () -> dialogShows(consent)));
        // Agreeing to the consent dialog starts the upload and conversion that the following
        // asserts check.
        screens.clickInDialog(app.getString(R.string.str_ok));
        // the Drive service can't convert it: the conversion's error shows
        String failed = app.getString(R.string.err_convert_gdocs);
        assertTrue(screens.runUntil(30000, () -> screens.top() instanceof ActivityDocsPrintPreview && dialogShows(failed)));
        // the upload went to the app's Drive folder, which the conversion made
        assertTrue(new File(drive, "Epson iPrint").isDirectory());
    }

    private void typePassword(String password) {
        // Works on the latest dialog, which must be the password dialog with its etPassword field.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        screens.clickInDialog(app.getString(R.string.str_ok));
    }

    private static boolean dialogShows(String text) {
        // True only while the latest dialog is showing and some view inside it shows the text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && Screens.shows(dialog.getWindow().getDecorView(), text);
    }

    /** The colour in the middle of the page's lower half, red, blue or white. */
    static Color colourOfLowerHalf(File page) throws Exception {
        BufferedImage image = ImageIO.read(page);
        // Samples the middle of the width three quarters of the way down, for example (500, 1050)
        // on a 1000 x 1400 page.
        return colourOfLowerHalf(image.getRGB(image.getWidth() / 2, image.getHeight() * 3 / 4));
    }

    static Color colourOfLowerHalf(int rgb) {
        Color c = new Color(rgb);
        // Alpha is ignored; strong red with little blue counts as red, strong blue with little red
        // as blue, and anything else, black and grey included, as white; for example (230, 20, 30)
        // is red.
        return c.getRed() > 200 && c.getBlue() < 80 ? Color.RED : c.getBlue() > 200 && c.getRed() < 80 ? Color.BLUE : Color.WHITE;
    }
}
