/*
 * Exercises the remote-printer flows against the CloudService and PrinterHost helpers: adding a
 * printer by mail address and access key, refusals, printing a photo and a two-page PDF, the color
 * and copies settings, and the print history page. setUp points the service's output at a per-test
 * temporary folder, makes Robolectric bind real services, grants location permissions, and clears
 * the cached key store and remote printer list. Helpers walk the shared Screens stack and read
 * dialogs from Robolectric shadows. sheets() lists what the service wrote, so the assertions
 * inspect the pixels of the printed sheets.
 */
package epson.print.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import com.epson.iprint.storage.StorageSecureStore;

import epson.common.ExternalFileUtils;
import epson.maintain.activity.EccPrintLog;
import epson.maintain.activity.MaintainActivity;
import epson.maintain.activity.MaintainPrinterSearchActivity;
import epson.print.ActivityDocsPrintPreview;
import epson.print.ActivityViewImageSelect;
import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Screens;
import standin.CloudService;
import standin.PrinterHost;
import standin.StandInPrinter;

/**
 * Remote printers of the cloud printing service: one is added by its e-mail address and access
 * key (printer search, Remote, Add), a photo printed to it lands in the service's prints folder,
 * and its print history shows the job.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePrintJobTest {

    /**
     * TemporaryFolder gives each test its own directory, deleted afterwards, holding the prints
     * folder, the generated photo and the PDF.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh Screens stack.
     */
    private final Screens screens = new Screens(intent -> null);
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test points this property at its own folder under the TemporaryFolder root, so
        // sheets from one test never count in another.
        System.setProperty("standin.cloud.prints", new File(folder.getRoot(), "prints").getPath());
        // the print service is bound for real, as on a device
        System.setProperty("robolectric.bindRealServices", "true");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        PrinterHost.choose(app);
        // a fresh app process: the remote printer list and the key store are read from this app's files
        StorageSecureStore.invalidateCache();
        new EPPrinterManager(app).rollbackRemotePrinterInfo();
    }

    @After
    public void tearDown() {
        // Both properties are cleared so they do not carry over into other test classes run in the
        // same JVM.
        System.clearProperty("standin.cloud.prints");
        System.clearProperty("robolectric.bindRealServices");
    }

    private static AlertDialog shownAlert() {
        // Only a dialog that is still showing counts: the latest alert stays recorded after it is
        // dismissed, and returning it would let a runUntil wait succeed on an old dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Printer search, Remote, Add, the remote print warning's Yes: the remote printer screen. */
    private ActivityPrinterSetting openAddRemotePrinter() throws Exception {
        screens.start(new Intent(app, MaintainPrinterSearchActivity.class));
        screens.click("Remote");
        screens.click("Add");
        // The Add tap brings up the remote print warning asynchronously, so the test waits for it
        // before pressing Yes.
        assertTrue(screens.runUntil(5000, () -> shownAlert() != null));
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing Yes starts ActivityPrinterSetting; the test waits until it is on top before
        // casting.
        assertTrue(screens.runUntil(5000, () -> screens.top() instanceof ActivityPrinterSetting));
        return (ActivityPrinterSetting) screens.top();
    }

    private void done(ActivityPrinterSetting setting) {
        // clickMenuItem fires the Done item as if it were tapped in the options menu.
        shadowOf(setting).clickMenuItem(R.id.menuSettingsDone);
    }

    /** Adds the stand-in printer by its address and access key; the search screen makes it current. */
    private void addRemotePrinter() throws Exception {
        ActivityPrinterSetting setting = openAddRemotePrinter();
        ((EditText) setting.findViewById(R.id.printer_email_address_edit)).setText(CloudService.printerMail());
        done(setting);
        // the service asks for the printer's access key: its field opens
        assertTrue(screens.runUntil(5000, () -> setting.findViewById(R.id.access_key_edit).isShown()));
        // No alert may appear at this point: the service's request for a key must show as the key
        // field, not as an error.
        assertEquals(null, shownAlert());
        ((EditText) setting.findViewById(R.id.access_key_edit)).setText(CloudService.printerAccessKey());
        done(setting);
        // The setting screen finishing within ten seconds means the key was accepted.
        assertTrue(screens.runUntil(10000, () -> setting.isFinishing()));
        // A condition that never holds makes runUntil simply run the screens for 200 ms, letting
        // the search screen handle the returned result and make the printer current.
        screens.runUntil(200, () -> false);
    }

    @Test
    public void addsARemotePrinterByItsEmailAddressAndAccessKey() throws Exception {
        addRemotePrinter();

        // The current printer is read back through MyPrinter's static lookups, and the access key
        // is fetched with the app context.
        MyPrinter printer = MyPrinter.getCurPrinter(app);
        assertTrue(MyPrinter.isRemotePrinter(app));
        assertEquals(CloudService.printerMail(), printer.getEmailAddress());
        assertEquals(StandInPrinter.name(), printer.getName());
        assertEquals(CloudService.printerAccessKey(), printer.getRemotePrinterAccessKey(app));
    }

    /** A photo, red on the left and blue on the right. */
    private File photo() throws Exception {
        // The image is 600 x 400 and landscape: x 0..299 is red and 300..599 is blue. JPEG
        // compression blurs only the seam, so samples taken away from it stay clear.
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 300, 400);
        g.setColor(Color.BLUE);
        g.fillRect(300, 0, 300, 400);
        g.dispose();
        // The file name holiday.jpg is what the print history check looks for later.
        File file = folder.newFile("holiday.jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Prints the photo as the file browser hands it to the photo preview, and OKs the sent message. */
    private void printPhoto(File photo) throws Exception {
        Intent intent = new Intent(app, ActivityViewImageSelect.class);
        intent.putExtra("from", 3);
        intent.setAction(Intent.ACTION_SEND);
        // The stream URI is the bare file path parsed as a URI, without a file: scheme.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(photo.getAbsolutePath()));
        screens.start(intent);
        // The test waits for the print button to become enabled before clicking it.
        assertTrue(screens.runUntil(10000, () -> screens.top().findViewById(R.id.btn_print).isEnabled()));
        screens.top().findViewById(R.id.btn_print).performClick();
        // Up to 30 s: the upload runs while PrintProgress is on top, and its completion alert
        // marks the job as sent.
        assertTrue(screens.runUntil(30000, () -> screens.top() instanceof PrintProgress && shownAlert() != null));
        // The expected message joins the first two strings with one newline, then a blank line
        // before the third.
        assertEquals(app.getString(R.string.epsonconnect_str_remote_print_complete_file_upload) + "\n"
                        + app.getString(R.string.epsonconnect_str_remote_print_complete_file_upload2) + "\n\n"
                        + app.getString(R.string.epsonconnect_str_remote_print_complete_file_upload3),
                ((TextView) shownAlert().findViewById(android.R.id.message)).getText().toString());
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the alert leaves PrintProgress, and the photo preview is on top again.
        assertTrue(screens.runUntil(5000, () -> screens.top() instanceof ActivityViewImageSelect));
    }

    private File[] sheets() {
        File[] files = CloudService.printsFolder().listFiles();
        // listFiles returns null when the folder does not exist, as before any print; an empty
        // array lets the length checks fail with a count instead of a NullPointerException.
        return files == null ? new File[0] : files;
    }

    @Test
    public void printsAPhotoOnTheRemotePrinterAndItsHistoryShowsTheJob() throws Exception {
        addRemotePrinter();

        printPhoto(photo());

        File[] sheets = sheets();
        assertEquals(1, sheets.length);
        BufferedImage sheet = ImageIO.read(sheets[0]);
        // the landscape photo turned onto the portrait paper: red above, blue below
        int red = sheet.getRGB(sheet.getWidth() / 2, sheet.getHeight() / 4);
        int blue = sheet.getRGB(sheet.getWidth() / 2, sheet.getHeight() * 3 / 4);
        // In 0xAARRGGBB, red is bits 16..23 and blue is bits 0..7. For example, 0xFFF01010 gives
        // red 240 (over 200) and blue 16 (under 60), so it passes as red; the blue check is the
        // reverse.
        assertTrue(Integer.toHexString(red), (red >> 16 & 0xff) > 200 && (red & 0xff) < 60);
        assertTrue(Integer.toHexString(blue), (blue & 0xff) > 200 && (blue >> 16 & 0xff) < 60);

        // The maintenance screen is opened after the print, so its history can include the job
        // just sent.
        screens.start(new Intent(app, MaintainActivity.class));
        assertTrue(screens.runUntil(10000, () -> screens.top().findViewById(R.id.print_history).isShown()
                && screens.top().findViewById(R.id.print_history).isEnabled()));
        screens.click("Print history");
        // The history screen loads a URL into its WebView, and the test then fetches that URL
        // itself over java.net, because Robolectric's WebView renders nothing.
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof EccPrintLog && loadedUrl() != null));
        String history = new String(new URL(loadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The history row must show the file name in one table cell and 1 in the next.
        assertTrue(history, history.contains("<td>holiday.jpg</td><td>1</td>"));
    }

    private String loadedUrl() {
        return shadowOf((WebView) screens.top().findViewById(R.id.prtlog_webview)).getLastLoadedUrl();
    }

    @Test
    public void anUnknownAddressOrAWrongAccessKeyIsRefusedWithTheServicesReason() throws Exception {
        ActivityPrinterSetting setting = openAddRemotePrinter();
        EditText address = setting.findViewById(R.id.printer_email_address_edit);

        // An address the service does not know must bring the not-registered message and keep the
        // key field hidden.
        address.setText("nobody@print.standin.test");
        done(setting);
        assertTrue(screens.runUntil(5000, () -> shownAlert() != null));
        assertEquals(app.getString(R.string.ECC_ERR_SVR_NOT_REGISTERED), messageOf(shownAlert()));
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(setting.findViewById(R.id.access_key_edit).isShown());

        // With a known address the key field appears. A wrong key must then bring the invalid-key
        // message while the screen stays open and no remote printer becomes current.
        address.setText(CloudService.printerMail());
        done(setting);
        assertTrue(screens.runUntil(5000, () -> setting.findViewById(R.id.access_key_edit).isShown()));
        ((EditText) setting.findViewById(R.id.access_key_edit)).setText("wrong-key");
        done(setting);
        assertTrue(screens.runUntil(5000, () -> shownAlert() != null));
        assertEquals(app.getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY), messageOf(shownAlert()));
        assertFalse(setting.isFinishing());
        assertFalse(MyPrinter.isRemotePrinter(app));
    }

    @Test
    public void aMonochromeJobOfTwoCopiesPrintsTwoGreySheets() throws Exception {
        addRemotePrinter();
        PrintSetting setting = new PrintSetting(app, PrintSetting.Kind.photo);
        // The photo settings are loaded, changed and saved before printing, so the photo screen
        // reads the new values. Color setting 1 with two copies must yield two sheets.
        setting.loadSettings();
        setting.colorValue = 1;
        setting.copiesValue = 2;
        setting.saveSettings();

        printPhoto(photo());

        File[] sheets = sheets();
        assertEquals(2, sheets.length);
        for (File file : sheets) {
            BufferedImage sheet = ImageIO.read(file);
            int rgb = sheet.getRGB(sheet.getWidth() / 2, sheet.getHeight() / 4);
            // Grey means equal channels: red (bits 16..23) and green (bits 8..15) both equal blue
            // (bits 0..7). For example, 0xFF7F7F7F passes and 0xFFFF0000 fails.
            assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) == (rgb & 0xff) && (rgb >> 8 & 0xff) == (rgb & 0xff));
        }
    }

    @Test
    public void theHistoryOfAPrinterWhoseAccessKeyNoLongerFitsEndsInTheServicesReason() throws Exception {
        // The remote printer record is written directly with an access key the service refuses,
        // then committed and made current, so EccPrintLog finds it at start without the add flow.
        EPPrinterInfo info = new EPPrinterInfo();
        info.printerName = StandInPrinter.name();
        info.printerID = "";
        info.printerIP = "";
        info.printerSerialNo = StandInPrinter.serial();
        info.printerLocation = 2;
        info.printerEmailAddress = CloudService.printerMail();
        info.printerAccessKey = "changed-key";
        info.userDefName = StandInPrinter.name();
        EPPrinterManager printers = new EPPrinterManager(app);
        printers.saveRemotePrinterInfo(info);
        printers.commitRemotePrinterInfo();
        new MyPrinter(StandInPrinter.name(), "", "", StandInPrinter.serial(), CloudService.printerMail()).setCurPrinter(app);

        screens.start(new Intent(app, EccPrintLog.class));
        // The error comes as a DialogFragment tagged dialog_error, not a plain AlertDialog, so
        // errorDialog() looks it up in the fragment manager.
        assertTrue(screens.runUntil(10000, () -> errorDialog() != null));

        // The service's reason is read from a text view in the dialog's own layout, not from the
        // standard message view.
        assertEquals(app.getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY),
                ((TextView) errorDialog().findViewById(R.id.dialog_progress_text_right)).getText().toString());
        errorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK closes the history screen, and no page was ever loaded into its WebView.
        assertTrue(screens.runUntil(5000, () -> screens.top().isFinishing()));
        assertEquals(null, loadedUrl());
    }

    private androidx.appcompat.app.AlertDialog errorDialog() {
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment)
                ((EccPrintLog) screens.top()).getSupportFragmentManager().findFragmentByTag("dialog_error");
        // Null until the fragment has created its dialog and shown it, so runUntil keeps polling.
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? (androidx.appcompat.app.AlertDialog) f.getDialog() : null;
    }

    private static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Yes on the document screen's remote print warning. */
    private void confirmRemotePrint() throws Exception {
        // The warning is an androidx AlertDialog, which is not an android.app.AlertDialog, so it
        // is found through ShadowDialog rather than shownAlert().
        assertTrue(screens.runUntil(10000, () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        androidx.appcompat.app.AlertDialog warning = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.epsonconnect_str_remote_print_warning) + "\n\n"
                + app.getString(R.string.epsonconnect_str_remote_print_warning2),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void printsADocumentOnTheRemotePrinterFromTheServicesPreview() throws Exception {
        addRemotePrinter();
        File pdf = folder.newFile("report.pdf");
        // Two A4 pages are filled solid red and then green, each rectangle covering the page's
        // media box, so any sampled point shows the page color.
        try (PDDocument doc = new PDDocument()) {
            for (Color color : new Color[]{Color.RED, Color.GREEN}) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(color);
                    content.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
                    content.fill();
                }
            }
            doc.save(pdf);
        }
        Intent intent = new Intent(app, ActivityDocsPrintPreview.class);
        intent.putExtra("send document", pdf.getPath());
        screens.start(intent);
        // The document screen shows the remote print warning on opening, and it is shown again
        // when Print is pressed.
        confirmRemotePrint();

        // the first page's preview, rendered by the service from the uploaded file
        File preview = new File(ExternalFileUtils.getInstance(app).getTempViewDir(), "preview_1.jpg");
        // The first page's preview file must exist, and the label "1/2" shows that both pages were
        // counted.
        assertTrue(screens.runUntil(20000, () -> preview.exists() && "1/2".equals(pageLabel())));
        int rgb = ImageIO.read(preview).getRGB(10, 10);
        // Pixel (10,10) must be red: red channel over 200 and green (bits 8..15) under 60.
        assertTrue(Integer.toHexString(rgb), (rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) < 60);

        screens.top().findViewById(R.id.btn_print).performClick();
        confirmRemotePrint();
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof PrintProgress && shownAlert() != null));
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for PrintProgress to leave the top before listing the sheets.
        assertTrue(screens.runUntil(5000, () -> !(screens.top() instanceof PrintProgress)));
        File[] sheets = sheets();
        assertEquals(2, sheets.length);
        // listFiles gives no fixed order, so the names are sorted; the test relies on the sorted
        // names following page order, red first and green second.
        java.util.Arrays.sort(sheets);
        int first = ImageIO.read(sheets[0]).getRGB(10, 10);
        int second = ImageIO.read(sheets[1]).getRGB(10, 10);
        assertTrue(Integer.toHexString(first), (first >> 16 & 0xff) > 200 && (first >> 8 & 0xff) < 60);
        assertTrue(Integer.toHexString(second), (second >> 8 & 0xff) > 200 && (second >> 16 & 0xff) < 60);
    }

    private String pageLabel() {
        TextView label = screens.top().findViewById(R.id.tv_page_num);
        // Null when the top screen has no page label.
        return label == null ? null : label.getText().toString();
    }
}
