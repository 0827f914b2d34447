package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import epson.print.PhotoLibrary;
import epson.print.Screens;
import standin.PrinterHost;
import standin.StorageHost;

/**
 * Camera copy (home's Camera Copy): the stand-in camera looks at a sheet of paper lying askew on a
 * dark table; the picture is taken and saved to the folder the user picks, its paper edges are found
 * in Retouch, the sheet is cropped and corrected and saved there too, and printed to the stand-in
 * printer, whose page shows the sheet without the table.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCopyJobTest {
    private static final int SHEET_W = 420;
    private static final int SHEET_H = 594;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File pages;
    private File savedFolder;
    private Context app;

    @Before
    public void setUp() throws Exception {
        pages = folder.newFolder("pages");
        PrinterHost.printInto(pages);
        File scene = folder.newFile("desk.png");
        ImageIO.write(paperOnTable(), "png", scene);
        System.setProperty("standin.camera.image", scene.getPath());
        System.setProperty("standin.documents.dir", folder.newFolder("documents").getPath());
        savedFolder = new File(folder.getRoot(), "documents/Pictures");
        StorageHost.install();
        app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PrinterHost.choose(app);
    }

    @Test
    public void documentIsTakenCroppedSavedAndPrinted() throws Exception {
        // the system's folder picker answers with "Pictures"
        Screens screens = new Screens(intent -> StorageHost.pickedFolder());
        screens.start(new Intent(app, CameraPreviewActivity.class));
        screens.runUntil(1000, () -> false);
        screens.click("Take picture");
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof ImagePreviewActivity));

        // the picture is saved to the folder the user picks
        screens.click("Save");
        assertTrue(screens.runUntil(5000, () -> showing() != null));
        showing().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screens.runUntil(5000, () -> savedFiles().length == 1));
        BufferedImage picture = ImageIO.read(savedFiles()[0]);
        assertEquals(1200, picture.getWidth());
        assertEquals(1600, picture.getHeight());

        screens.click("Retouch");
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof CropImageActivity));
        CropImageActivity crop = (CropImageActivity) screens.top();
        assertTrue(screens.runUntil(20000, () -> shown(crop, "Execute") != null && !busy(crop)));
        // the crop frame is placed on the screen when it is drawn
        draw(crop);
        shown(crop, "Execute").performClick();
        assertTrue(screens.runUntil(30000, () -> shown(crop, "Print preview") != null && !busy(crop)));

        // the corrected sheet is saved to the same folder
        shown(crop, "Save").performClick();
        assertTrue(screens.runUntil(20000, () -> savedFiles().length == 2 && showing() != null));
        showing().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File corrected = savedFiles()[1];
        assertSheet(ImageIO.read(corrected));

        shown(crop, "Print preview").performClick();
        assertTrue(screens.runUntil(5000, () -> showing() != null));
        showing().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screens.runUntil(30000, () -> screens.top() instanceof PrintPreviewActivity));

        screens.click("Print");
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof CameraPrintProgress));
        assertTrue(screens.runUntil(60000, () -> screens.top() instanceof PrintPreviewActivity));
        File[] printed = pages.listFiles();
        assertEquals(1, printed.length);
        // the sheet fills the page (Letter at 360 dpi, less the margins)
        BufferedImage page = ImageIO.read(printed[0]);
        assertEquals(2976, page.getWidth());
        assertEquals(3876, page.getHeight());
        assertPaper(page);
    }

    @Test
    public void aPickedPhotoWithNoPaperIsKeptWhole() throws Exception {
        // a photo of a clear sky: no edges, so no paper is found and the frame stays at the photo's corners
        BufferedImage sky = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sky.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, new Color(120, 170, 230), 0, 600, new Color(190, 215, 245)));
        g.fillRect(0, 0, 800, 600);
        g.dispose();
        File photo = folder.newFile("sky.jpg");
        ImageIO.write(sky, "jpg", photo);
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", PhotoLibrary.uri(photo)));
        Screens screens = new Screens(intent -> Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())
                ? StorageHost.pickedFolder() : picked);
        screens.start(new Intent(app, CameraPreviewActivity.class));
        screens.runUntil(1000, () -> false);
        screens.click("Photos");
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof ImagePreviewActivity));

        screens.click("Retouch");
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof CropImageActivity));
        CropImageActivity crop = (CropImageActivity) screens.top();
        assertTrue(screens.runUntil(20000, () -> shown(crop, "Execute") != null && !busy(crop)));
        draw(crop);
        shown(crop, "Execute").performClick();
        assertTrue(screens.runUntil(30000, () -> shown(crop, "Save") != null && !busy(crop)));
        // no folder yet: the user is asked to pick one
        shown(crop, "Save").performClick();
        assertTrue(screens.runUntil(5000, () -> showing() != null));
        showing().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screens.runUntil(20000, () -> savedFiles().length == 1 && showing() != null));
        BufferedImage saved = ImageIO.read(savedFiles()[0]);
        assertEquals(800.0 / 600, (double) saved.getWidth() / saved.getHeight(), 0.05);
    }

    private File[] savedFiles() {
        File[] files = savedFolder.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** The cropped sheet: the sheet's shape, white to its edges, with its text lines level. */
    static void assertSheet(BufferedImage img) {
        double ratio = (double) img.getHeight() / img.getWidth();
        assertEquals((double) SHEET_H / SHEET_W, ratio, 0.1);
        assertPaper(img);
    }

    /** White to its edges (no table), with the dark text lines level across it. */
    static void assertPaper(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        for (int[] p : new int[][]{{w / 20, h / 20}, {w - w / 20, h / 20}, {w / 20, h - h / 20}, {w - w / 20, h - h / 20}}) {
            assertTrue("paper at " + p[0] + "," + p[1], luma(img.getRGB(p[0], p[1])) > 200);
        }
        // each text line is dark from its start to its end on one row
        int dark = 0;
        for (int y = 0; y < h; y++) {
            if (luma(img.getRGB(w * 3 / 10, y)) < 100 && luma(img.getRGB(w * 7 / 10, y)) < 100) {
                dark++;
            }
        }
        assertTrue("text lines: " + dark, dark > h / 40);
    }

    static int luma(int rgb) {
        return ((rgb >> 16 & 0xff) * 3 + (rgb >> 8 & 0xff) * 6 + (rgb & 0xff)) / 10;
    }

    static AlertDialog showing() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Draws the screen, as the display does (Robolectric draws nothing by itself). */
    private static void draw(android.app.Activity a) {
        View root = a.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** A progress dialog is up. */
    private static boolean busy(androidx.fragment.app.FragmentActivity a) {
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment && f.isAdded()) {
                return true;
            }
        }
        return false;
    }

    static View shown(android.app.Activity a, String text) {
        return shown(a.getWindow().getDecorView(), text);
    }

    private static View shown(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = shown(((ViewGroup) v).getChildAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** A sheet of white paper (A-size proportions) with dark text lines, turned askew on a dark table. */
    static BufferedImage paperOnTable() {
        BufferedImage img = new BufferedImage(900, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(70, 50, 35));
        g.fillRect(0, 0, 900, 1200);
        AffineTransform t = new AffineTransform();
        t.translate(450, 600);
        t.rotate(Math.toRadians(7));
        t.scale(1.5, 1.5);
        t.translate(-SHEET_W / 2.0, -SHEET_H / 2.0);
        g.setTransform(t);
        g.setColor(new Color(232, 232, 225));
        g.fillRect(0, 0, SHEET_W, SHEET_H);
        g.setColor(new Color(25, 25, 25));
        for (int i = 0; i < 10; i++) {
            g.fillRect(60, 80 + i * 45, SHEET_W - 120, 12);
        }
        g.dispose();
        return img;
    }
}
