/*
 * Builds small pictures with known colours and runs them through ImageUtil's two conversions, then
 * reads the results back. The BMP is checked by the print code's BmpFileInfo for its header and by
 * ImageIO for its pixels. The JPEG from png2jpeg is found by the returned name inside the temp
 * view folder. Colours are compared with a tolerance because JPEG is lossy.
 */
package epson.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import epson.print.Util.BmpFileInfo;

/**
 * The conversions of the photo print path (EPImageCreator): a JPEG becomes a 24-bit BMP that the
 * print code's own BMP reader accepts, with the picture's pixels in place; a PNG's transparency
 * becomes white on its way to JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintImageConversionTest {
    /**
     * Gives each test a fresh directory, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jpegIsWrittenAsA24BitBmpAndReadBack() throws Exception {
        // 33 pixels wide: each BMP row (99 bytes) needs padding to 100
        Bitmap picture = Bitmap.createBitmap(33, 20, Bitmap.Config.ARGB_8888);
        // Fills the top ten rows with red; the bottom rows are blue where x < 16 and green
        // elsewhere. The points checked later lie well away from these edges, where JPEG blurs the
        // colours.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 33; x++) {
                picture.setPixel(x, y, y < 10 ? Color.RED : (x < 16 ? Color.BLUE : Color.GREEN));
            }
        }
        File jpeg = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // This path is only named here; convertToSRGB creates the file.
        File bmp = new File(folder.getRoot(), "decode_1.bmp");

        // The last argument is the sampling factor; 1 keeps the full 33 x 20 size.
        assertTrue(ImageUtil.convertToSRGB(jpeg.getPath(), bmp.getPath(), 1));

        BmpFileInfo info = new BmpFileInfo();
        assertTrue(info.readParams(bmp.getPath()));
        assertEquals(33, info.getWidth());
        assertEquals(20, info.getHeight());
        assertEquals(24, info.getBitPerPixel());
        // 54 bytes of BMP headers, then 20 rows. Each row is 33 x 3 = 99 bytes, rounded up to the
        // next multiple of 4, which is 100. That gives 54 + 2000 = 2054.
        assertEquals(54 + 100 * 20, bmp.length());
        // ImageIO reads the BMP on its own, so pixel placement is checked by a decoder other than
        // the print code's.
        BufferedImage image = ImageIO.read(bmp);
        assertClose(Color.RED, image.getRGB(5, 2));
        assertClose(Color.BLUE, image.getRGB(5, 17));
        assertClose(Color.GREEN, image.getRGB(30, 17));

        // sampling halves the picture
        assertTrue(ImageUtil.convertToSRGB(jpeg.getPath(), bmp.getPath(), 2));
        assertTrue(info.readParams(bmp.getPath()));
        assertEquals(10, info.getHeight());
    }

    @Test
    public void transparentPngBecomesWhiteJpegInTheTempViewFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // Leaves the left half (x < 10) transparent and paints the right half black.
        picture.eraseColor(Color.TRANSPARENT);
        for (int x = 10; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                picture.setPixel(x, y, Color.BLACK);
            }
        }
        File png = folder.newFile("drawing.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Returns only a file name, which is resolved below against the temp view directory.
        String name = ImageUtil.png2jpeg(context, png.getPath(), 1);

        assertNotNull(name);
        Bitmap jpeg = BitmapFactory.decodeFile(new File(ExternalFileUtils.getInstance(context).getTempViewDir(), name).getPath());
        // The point (3,10) lies in the transparent half, so it must come out white. The point
        // (16,10) lies in the black half.
        assertClose(Color.WHITE, jpeg.getPixel(3, 10));
        assertClose(Color.BLACK, jpeg.getPixel(16, 10));
    }

    /**
     * Adds up the absolute red, green and blue differences and ignores alpha. For example,
     * (250,4,3) against pure red gives 5 + 4 + 3 = 12, which passes; a total of 60 or more fails.
     */
    private static void assertClose(int expected, int actual) {
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("expected #%06x, was #%06x", expected & 0xffffff, actual & 0xffffff), d < 60);
    }
}
