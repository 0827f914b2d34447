package com.adobe.mps;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Adobe PDF library (com.adobe.mps.MPS, not served by any registry), with the members
 * epson.print.pdf.AdobePdfContainer calls. The work is done by Apache PDFBox. Pages are numbered from 1;
 * page sizes are in points (1/72 inch), after the page's own rotation.
 */
public class MPS {
    private PDDocument document;
    private PDFRenderer renderer;

    /** The two names are the library's AES and SHA callback classes; PDFBox brings its own cryptography. */
    public void MPSInit(String aesCryptorClass, String shaDigestClass) {
    }

    /** @return the page count; -2 when the document needs a password, 0 when the file is no PDF */
    public int PDFDocInit(String filename) {
        return open(filename, "", -2);
    }

    /** @return the page count; -1 when the password is wrong, 0 when the file is no PDF */
    public int PDFDocInit(String filename, String password) {
        return open(filename, password, -1);
    }

    private synchronized int open(String filename, String password, int passwordResult) {
        close();
        try {
            document = Loader.loadPDF(new File(filename), password);
        } catch (InvalidPasswordException e) {
            return passwordResult;
        } catch (IOException e) {
            return 0;
        }
        renderer = new PDFRenderer(document);
        return document.getNumberOfPages();
    }

    private void close() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
            }
        }
        document = null;
        renderer = null;
    }

    /** @return 0 when the open document may be printed */
    public synchronized int PDFHasPrintPermission(String ownerPassword) {
        if (document == null) {
            return -1;
        }
        return document.getCurrentAccessPermission().canPrint() ? 0 : 1;
    }

    /** @return [0] width and [1] height of the page in points */
    public synchronized int[] PDFGetPageAttributes(int page) {
        float[] size = pageSize(page);
        return new int[]{Math.round(size[0]), Math.round(size[1])};
    }

    private float[] pageSize(int page) {
        PDPage pdPage = document.getPage(page - 1);
        PDRectangle box = pdPage.getCropBox();
        if (pdPage.getRotation() % 180 != 0) {
            return new float[]{box.getHeight(), box.getWidth()};
        }
        return new float[]{box.getWidth(), box.getHeight()};
    }

    /** Where the red, green, blue and alpha bytes of a pixel lie in the host's ARGB_8888 bitmaps. */
    private static int[] channelOffsets() {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.setPixel(0, 0, 0xFF010203);
        ByteBuffer bytes = ByteBuffer.allocate(4);
        probe.copyPixelsToBuffer(bytes);
        probe.recycle();
        int[] offsets = new int[4];
        for (int i = 0; i < 4; i++) {
            int value = bytes.get(i) & 0xFF;
            offsets[value == 0xFF ? 3 : value - 1] = i;
        }
        return offsets;
    }

    /**
     * Renders the page to width x height pixels into buffer, four bytes a pixel in the byte order of the host's
     * ARGB_8888 bitmaps, so that Bitmap.copyPixelsFromBuffer takes them.
     * @return 0 on success
     */
    public synchronized int PDFPageRender(int page, int width, int height, int colorspace, ByteBuffer buffer,
                                          int unused, int[] pageAttributes) {
        BufferedImage image = render(page, width, height);
        if (image == null || buffer.capacity() < width * height * 4) {
            return -1;
        }
        int[] offsets = channelOffsets();
        int[] row = new int[width];
        byte[] pixel = new byte[4];
        buffer.clear();
        for (int y = 0; y < height; y++) {
            image.getRGB(0, y, width, 1, row, 0, width);
            for (int argb : row) {
                pixel[offsets[0]] = (byte) (argb >> 16);
                pixel[offsets[1]] = (byte) (argb >> 8);
                pixel[offsets[2]] = (byte) argb;
                pixel[offsets[3]] = (byte) (argb >>> 24);
                buffer.put(pixel);
            }
        }
        buffer.rewind();
        return 0;
    }

    /** Renders the page to width x height pixels as a JPEG file. @return 0 on success */
    public synchronized int PDFPagetoImage(int page, String jpegFile, int width, int height, int filterType) {
        BufferedImage image = render(page, width, height);
        try {
            if (image == null || !ImageIO.write(image, "jpg", new File(jpegFile))) {
                return -1;
            }
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    private BufferedImage render(int page, int width, int height) {
        if (document == null || page < 1 || page > document.getNumberOfPages() || width <= 0 || height <= 0) {
            return null;
        }
        float[] size = pageSize(page);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            renderer.renderPageToGraphics(page - 1, graphics, width / size[0], height / size[1]);
        } catch (IOException e) {
            return null;
        } finally {
            graphics.dispose();
        }
        return image;
    }
}
