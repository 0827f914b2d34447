package com.epson.iprint.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.TextView;

import com.epson.mobilephone.common.PrintingLib.define.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import epson.print.ActivityViewImageSelect;
import epson.print.PhotoLibrary;
import epson.print.Screens;
import epson.print.screen.PrintProgress;
import standin.PrinterHost;

/**
 * Another app asks for a photo print through the public action "com.epson.iprint.photo": after the
 * licence agreement its photo is previewed on the paper it asked for (L) and printed there.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicPhotoActionJobTest {
    /**
     * The folder is deleted after each test, so the single page counted later can only come from
     * the current test's print.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by send; it stays null if a test fails before that, which closeScreens allows for.
     */
    private Screens screens;

    @After
    public void closeScreens() {
        if (screens != null) {
            screens.closeAll();
        }
    }

    private File pages;
    private Context app;

    @Before
    public void setUp() throws Exception {
        pages = folder.newFolder("pages");
        // The printer host writes each printed page here as an image file, which the first test
        // reads back with ImageIO.
        PrinterHost.printInto(pages);
        app = RuntimeEnvironment.getApplication();
        // the phone's Wi-Fi Direct service answers (the app keeps its channel for the whole process)
        ((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE)).initialize(app, Looper.getMainLooper(), null);
        // the phone has room for the corrected photos
        ShadowStatFs.registerStats(app.getExternalFilesDir(null).getPath().split("/Android/")[0], 100000, 100000, 100000);
        PrinterHost.choose(app);
    }

    /** The calling app's request: print this file (FILE_TYPE 2: JPEG, 4: TIFF) on photo paper of this size. */
    private static Intent request(File file, int fileType, int mediaSize) {
        // The action takes a list of URIs; each request here carries exactly one photo.
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(PhotoLibrary.uri(file));
        // Only the file, its type and the paper size vary between tests; media type, colour mode,
        // layout and package name stay fixed.
        return new Intent(EpsoniPrintSharedActivity.ACTION_PHOTO_PRINT)
                .putExtra("FILE_TYPE", fileType)
                .putParcelableArrayListExtra("FILE_URI", uris)
                .putExtra("MEDIA_TYPE", Constants.MediaName.EPS_MTID_PGPHOTO.getCode())
                .putExtra("MEDIA_SIZE", mediaSize)
                .putExtra("COLOR_MODE", 0)
                .putExtra("LAYOUT_TYPE", 1)
                .putExtra("PACKAGE_NAME", "org.example.caller");
    }

    /** The calling app sends the request; the licence agreement comes first. */
    private Activity send(Intent request) throws Exception {
        screens = new Screens(intent -> null);
        // A bare Activity plays the calling app; the tests later compare screens.top() against
        // this instance to see that control came back.
        Activity caller = screens.start(new Intent(app, Activity.class));
        // The request code is never checked; the tests read only the result code, from the
        // action's shadow.
        caller.startActivityForResult(request, 7);
        assertTrue(screens.runUntil(10000, () -> Screens.find(screens.top().getWindow().getDecorView(), "Agree") != null));
        screens.click("Agree");
        // The usage-data question only appears after Agree, so the two clicks must come in this
        // order; declining lets the flow go on to the preview.
        assertTrue(screens.runUntil(10000, () -> Screens.find(screens.top().getWindow().getDecorView(), "Sending usage data") != null));
        screens.click("Disagree");
        return caller;
    }

    @Test
    public void photoOfAnotherAppIsPrintedOnThePaperItAsks() throws Exception {
        // A 300 by 450 solid cyan photo, stored as a JPEG at quality 95, so that its colour can be
        // checked on the printed page.
        Bitmap bmp = Bitmap.createBitmap(300, 450, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.CYAN);
        File file = new File(app.getCacheDir(), "card.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Activity caller = send(request(file, 2, Constants.PaperName.EPS_MSID_L.getCode()));
        // The print button turning enabled is taken as the sign that the preview has finished
        // loading.
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof ActivityViewImageSelect
                && screens.top().findViewById(epson.print.R.id.btn_print).isEnabled()));
        assertEquals("L (89 x 127 mm)",
                ((TextView) screens.top().findViewById(epson.print.R.id.tv_page_size)).getText().toString());

        screens.top().findViewById(epson.print.R.id.btn_print).performClick();
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof PrintProgress));
        // when the print is over, the screens go back to the calling app
        assertTrue(screens.runUntil(60000, () -> screens.top() == caller));
        File[] printed = pages.listFiles();
        // Exactly one page is expected for one photo.
        assertEquals(1, printed.length);
        BufferedImage page = ImageIO.read(printed[0]);
        // 1261 pixels across the 89 mm width of L paper is about 360 pixels per inch; the
        // tolerance of 13 pixels allows roughly 1 percent either way.
        assertEquals(1261, page.getWidth(), 13);
        int center = page.getRGB(page.getWidth() / 2, page.getHeight() / 2);
        // getRGB packs the colour as ARGB, so the shifts pick out red, green and blue; pure cyan
        // gives 0, 255 and 255, and the bounds leave room for JPEG and print processing.
        assertTrue((center >> 16 & 0xff) < 60 && (center >> 8 & 0xff) > 200 && (center & 0xff) > 200);
    }

    @Test
    public void aPreviewTurnedBeforePrintStillGoesBackToTheCallingApp() throws Exception {
        File file = new File(app.getCacheDir(), "turned.jpg");
        // A new BufferedImage is all black; the content does not matter, only that the photo
        // loads.
        ImageIO.write(new BufferedImage(30, 45, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Activity caller = send(request(file, 2, Constants.PaperName.EPS_MSID_L.getCode()));
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof ActivityViewImageSelect
                && screens.top().findViewById(epson.print.R.id.btn_print).isEnabled()));
        // the phone is turned: the preview is made anew
        screens.top().recreate();
        assertTrue(screens.runUntil(20000, () -> screens.top().findViewById(epson.print.R.id.btn_print).isEnabled()));

        screens.top().findViewById(epson.print.R.id.btn_print).performClick();
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof PrintProgress));
        // The result path back to the caller must survive the recreated preview.
        assertTrue(screens.runUntil(60000, () -> screens.top() == caller));
    }

    @Test
    public void aTiffPhotoIsConvertedForThePreview() throws Exception {
        BufferedImage img = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect(0, 0, 200, 300);
        File tiff = new File(app.getCacheDir(), "fax.tif");
        // ImageIO.write returns false when no writer exists for the format, so this assert also
        // ensures the TIFF file really exists.
        assertTrue(ImageIO.write(img, "tiff", tiff));
        send(request(tiff, 4, Constants.PaperName.EPS_MSID_A4.getCode()));
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof ActivityViewImageSelect
                && screens.top().findViewById(epson.print.R.id.btn_print).isEnabled()));
        // The converted TIFF must show as a single page.
        assertEquals("1/1", ((TextView) screens.top().findViewById(epson.print.R.id.tv_page_num)).getText().toString());
    }

    @Test
    public void aPaperSizeTheActionDoesNotTakeGoesBackAsAParameterError() throws Exception {
        File file = new File(app.getCacheDir(), "letter.jpg");
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Letter size is sent to check that the action refuses a paper size it does not accept.
        Activity caller = send(request(file, 2, Constants.PaperName.EPS_MSID_LETTER.getCode()));
        // A one-element array lets the lambda keep the action activity, which it can only see
        // while it is on top.
        Activity[] action = new Activity[1];
        assertTrue(screens.runUntil(10000, () -> {
            if (screens.top() instanceof EpsoniPrintSharedActivity) {
                action[0] = screens.top();
            }
            // Once the caller is back on top, the action screen is gone, so it has to be caught in
            // an earlier round.
            return screens.top() == caller;
        }));
        // The error code is offset by RESULT_FIRST_USER and read from the action's shadow, since
        // the caller has no way to observe its own result here.
        assertEquals(Activity.RESULT_FIRST_USER + EpsoniPrintSharedActivity.RESULT_PARAM_ERROR,
                shadowOf(action[0]).getResultCode());
    }
}
