package epson.common;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a Bitmap as an uncompressed 24-bit Windows BMP (bottom-up rows in B, G, R order, each
 * row padded to a multiple of 4 bytes).
 */
public class BMPFile {

    private static final int HEADER_SIZE = 14 + 40;

    public void saveBitmap(String fileName, Bitmap bitmap, int width, int height) throws IOException {
        int rowSize = (width * 3 + 3) & ~3;
        int imageSize = rowSize * height;
        OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
        try {
            // BITMAPFILEHEADER
            out.write('B');
            out.write('M');
            writeInt(out, HEADER_SIZE + imageSize);
            writeInt(out, 0);
            writeInt(out, HEADER_SIZE);
            // BITMAPINFOHEADER
            writeInt(out, 40);
            writeInt(out, width);
            writeInt(out, height);
            writeShort(out, 1);
            writeShort(out, 24);
            writeInt(out, 0);
            writeInt(out, imageSize);
            writeInt(out, 2835);
            writeInt(out, 2835);
            writeInt(out, 0);
            writeInt(out, 0);

            int[] pixels = new int[width];
            byte[] row = new byte[rowSize];
            for (int y = height - 1; y >= 0; y--) {
                bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[x];
                    row[x * 3] = (byte) pixel;
                    row[x * 3 + 1] = (byte) (pixel >> 8);
                    row[x * 3 + 2] = (byte) (pixel >> 16);
                }
                out.write(row);
            }
        } finally {
            out.close();
        }
    }

    private static void writeInt(OutputStream out, int value) throws IOException {
        writeShort(out, value);
        writeShort(out, value >> 16);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
