/*
 * Tests camera copy's print preview under Robolectric, fed one JPEG document that setUp draws.
 * PrinterHost.printInto(pages) makes printed pages land as image files in the pages folder. The
 * first test selects the printer with PrinterHost.choose, switches the paper size to A4 in
 * CameraPrintSettingActivity, prints, and measures the page. The second test selects no printer,
 * so Print must leave the preview on top with nothing printed.
 */
package com.epson.cameracopy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import epson.print.R;
import epson.print.Screens;
import standin.PrinterHost;
import standin.StandInPrinter;

/**
 * Camera copy's print settings: from the print preview of a document picture, the paper size is
 * changed in the print settings, and the page the stand-in printer prints has that size. Without a
 * printer, Print only says so.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPrintSettingsJobTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File pages;
    private Context app;
    /**
     * The same label is clicked in the size list and compared with the preview's paper size text,
     * so it must match exactly.
     */
    private static final String A4 = "A4 (210 x 297 mm)";
    private Intent preview;

    @Before
    public void setUp() throws Exception {
        pages = folder.newFolder("pages");
        PrinterHost.printInto(pages);
        app = RuntimeEnvironment.getApplication();
        // the corrected document: a white sheet with dark text lines
        BufferedImage sheet = new BufferedImage(420, 594, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 420, 594);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < 10; i++) {
            // Ten 12-pixel bars, 45 pixels apart from y = 80; the last spans 485 to 497, inside
            // the 594-pixel height.
            g.fillRect(60, 80 + i * 45, 300, 12);
        }
        g.dispose();
        File document = folder.newFile("document.jpg");
        ImageIO.write(sheet, "jpg", document);
        ArrayList<String> list = new ArrayList<>();
        list.add(document.getPath());
        preview = new Intent(app, PrintPreviewActivity.class).putStringArrayListExtra(PrintPreviewActivity.PARAM_IMAGE_LIST, list);
    }

    @Test
    public void theChosenPaperSizeIsPrinted() throws Exception {
        // The printer is selected before the preview opens.
        PrinterHost.choose(app);
        Screens screens = new Screens(intent -> null);
        PrintPreviewActivity printPreview = (PrintPreviewActivity) screens.start(preview);
        screens.runUntil(500, () -> false);
        printPreview.findViewById(R.id.paper_size_info).performClick();
        assertTrue(screens.runUntil(5000, () -> screens.top() instanceof CameraPrintSettingActivity));
        CameraPrintSettingActivity settings = (CameraPrintSettingActivity) screens.top();
        // the printer's paper sizes come from the printer
        assertTrue(screens.runUntil(30000, () -> settings.findViewById(R.id.progressGetOption).getVisibility() == android.view.View.GONE
                && Screens.shows(settings.getWindow().getDecorView(), StandInPrinter.name())));
        settings.findViewById(R.id.paper_size).performClick();
        // The paper size list opens as another screen; A4 is clicked only once that screen is on
        // top.
        assertTrue(screens.runUntil(5000, () -> screens.top() != settings));
        screens.click(A4);
        assertTrue(screens.runUntil(10000, () -> screens.top() == settings
                && Screens.shows(settings.getWindow().getDecorView(), A4)));
        shadowOf(settings).clickMenuItem(R.id.menuSettingsDone);
        // Done returns to the preview, whose paper size label must then read A4.
        assertTrue(screens.runUntil(10000, () -> screens.top() == printPreview));
        assertEquals(A4, ((TextView) printPreview.findViewById(R.id.paper_size_info)).getText().toString());

        printPreview.findViewById(R.id.print_button).performClick();
        assertTrue(screens.runUntil(10000, () -> screens.top() instanceof CameraPrintProgress));
        // Printing shows the progress screen, and the preview comes back on top once printing is
        // over.
        assertTrue(screens.runUntil(60000, () -> screens.top() == printPreview));
        File[] printed = pages.listFiles();
        assertEquals(1, printed.length);
        BufferedImage page = ImageIO.read(printed[0]);
        // A4 at 360 dpi, less the margins (Letter would be 2976 x 3876)
        assertEquals(2892, page.getWidth());
        assertEquals(4125, page.getHeight());
        CameraCopyJobTest.assertPaper(page);
    }

    @Test
    public void withoutAPrinterPrintSaysSo() throws Exception {
        Screens screens = new Screens(intent -> null);
        PrintPreviewActivity printPreview = (PrintPreviewActivity) screens.start(preview);
        screens.runUntil(500, () -> false);
        printPreview.findViewById(R.id.print_button).performClick();
        // A dialog or the fragment tagged "printer-not-selected" counts as the notice.
        assertTrue(screens.runUntil(2000, () -> CameraCopyJobTest.showing() != null || printPreview.getSupportFragmentManager()
                .findFragmentByTag("printer-not-selected") != null));
        // After a further 500 ms the preview must still be on top and no page may have been
        // printed.
        screens.runUntil(500, () -> false);
        assertTrue(screens.top() == printPreview);
        assertEquals(0, pages.listFiles().length);
    }
}
