/*
 * Drives the memory-card screens end to end under Robolectric, with a card folder and a phone
 * folder inside a fresh temporary directory. setUp points two system properties at those folders
 * before PrinterHost.choose and StorageHost.install run, and tearDown clears them again. Each test
 * writes two photos on the phone side and builds a Screens whose answer function replies to every
 * launched request with a picker result naming them. One test follows MemcardTop through
 * ConfirmWriteMemcard and compares the copied files byte for byte. The other repeats photo
 * transfer from MemcardPhotocopyTop once per photo and compares the re-encoded image by size and
 * one pixel.
 */
package com.epson.memcardacc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import epson.print.R;
import epson.print.Screens;
import standin.DocumentTreeProvider;
import standin.PrinterHost;
import standin.StorageHost;

/**
 * Writing phone photos to the printer's memory card, and sending a photo to the printer (photo
 * transfer): the phone's photos are picked in the system's photo picker.
 */
@RunWith(RobolectricTestRunner.class)
public class MemcardWriteJobTest {
    /**
     * JUnit makes a new temporary directory before each test and deletes it afterwards, so card
     * and phone never carry files between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File card;
    File phone;
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        card = tmp.newFolder("card");
        phone = tmp.newFolder("phone");
        // The properties are set before the hosts are chosen and installed.
        System.setProperty("standin.memcard.dir", card.getPath());
        System.setProperty("standin.documents.dir", phone.getPath());
        PrinterHost.choose(context);
        StorageHost.install();
        // The permission is granted through the application's shadow, so a check for it passes
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void tearDown() {
        // Cleared so that no later test sees the folders of a temporary directory that has already
        // been deleted.
        System.clearProperty("standin.memcard.dir");
        System.clearProperty("standin.documents.dir");
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView, and
     * NullPointerException if no view has that id.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The system's photo picker answers with these photos of the phone. */
    static Intent picked(File... photos) {
        // Only the file name goes into the document id, so a picked photo must lie directly in
        // phone/Pictures; picked(one, two) sets data to the URI for one.jpg and gives a clip of
        // two items, one.jpg then two.jpg, and with no photos the clip is null.
        Intent result = new Intent();
        ClipData clip = null;
        for (File photo : photos) {
            Uri uri = DocumentsContract.buildDocumentUri(DocumentTreeProvider.AUTHORITY, "primary:Pictures/" + photo.getName());
            if (clip == null) {
                result.setData(uri);
                clip = ClipData.newRawUri(null, uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        result.setClipData(clip);
        return result;
    }

    @Test
    public void twoPhonePhotosAreWrittenToTheCard() throws Exception {
        // The MEMORYCARD folder is made first; the written folder is later looked for under
        // MEMORYCARD/EPIMG.
        new File(card, "MEMORYCARD").mkdirs();
        File one = new File(phone, "Pictures/one.jpg");
        File two = new File(phone, "Pictures/two.jpg");
        MemcardReadJobTest.photo(one, 0xff8000);
        MemcardReadJobTest.photo(two, 0x0080ff);
        // Every picker the app opens is answered with one and two, in that order.
        Screens screens = new Screens(intent -> picked(one, two));
        screens.start(new Intent(context, MemcardTop.class));
        screens.click(context.getString(R.string.memcard_write_button));
        // The confirm screen counts only once its write-folder text names EPIMG, that is, once the
        // destination is filled in.
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof ConfirmWriteMemcard
                && text(screens.top(), R.id.textWriteFolder).contains("EPIMG")));
        assertEquals(context.getString(R.string.memcard_file_num_format, 2), text(screens.top(), R.id.textFileNumber));
        screens.click(context.getString(R.string.memcard_copy_button));
        assertTrue(screens.runUntil(20000, () -> screens.top() instanceof MemcardTop));
        // Exactly one new folder is expected, with the files numbered from IMG_0000 in the order
        // they were picked.
        File[] folders = new File(card, "MEMORYCARD/EPIMG").listFiles();
        assertEquals(1, folders.length);
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(folders[0], "IMG_0000.JPG").toPath()));
        assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(folders[0], "IMG_0001.JPG").toPath()));
    }

    @Test
    public void photoTransferSendsTwoPhotosToThePrinter() throws Exception {
        // Photo transfer writes FILESTORE/image.jpg, so each round of the loop overwrites the
        // photo the previous round sent.
        new File(card, "FILESTORE").mkdirs();
        File one = new File(phone, "Pictures/one.jpg");
        File two = new File(phone, "Pictures/two.jpg");
        MemcardReadJobTest.photo(one, 0xff8000);
        MemcardReadJobTest.photo(two, 0x0080ff);
        // A one-element array lets the picker lambda see the photo that each round of the loop
        // sets.
        File[] pick = {one};
        Screens screens = new Screens(intent -> picked(pick[0]));
        screens.start(new Intent(context, MemcardPhotocopyTop.class));
        File sent = new File(card, "FILESTORE/image.jpg");
        for (File photo : new File[]{one, two}) {
            pick[0] = photo;
            screens.click(context.getString(R.string.mcphotocopy_select_button));
            // The progress screen must appear and then give way to the top screen again before the
            // sent file is read.
            assertTrue(screens.runUntil(20000, () -> screens.top() instanceof PhotoCopyWriteProgress));
            assertTrue(screens.runUntil(20000, () -> screens.top() instanceof MemcardPhotocopyTop));
            // the app sends the photo as a new JPEG of it: the same picture
            BufferedImage original = ImageIO.read(photo);
            BufferedImage received = ImageIO.read(sent);
            assertEquals(original.getWidth(), received.getWidth());
            assertEquals(original.getHeight(), received.getHeight());
            // getRGB packs ARGB into an int, so shifts of 0, 8 and 16 take blue, green and red,
            // and alpha is not compared; each channel may differ by at most 15 to allow for JPEG
            // loss, so 0xff sent as 0xf2 (a difference of 13) passes.
            int a = original.getRGB(32, 24);
            int b = received.getRGB(32, 24);
            for (int shift = 0; shift <= 16; shift += 8) {
                assertTrue(Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) < 16);
            }
        }
    }
}
