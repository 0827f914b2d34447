/*
 * Every operation reads its input through read, which draws any ImageIO-readable image onto an
 * opaque RGB canvas over white, so transparency turns white and all pixel work sees plain 0xRRGGBB
 * values. Results go out through write, which deletes the target first, then sends formats
 * starting with "jp" to the JPEG writer with quality clamped to 1..100, and any other format to
 * ImageIO under its own name. rotate, gray and composite keep the input's format, found by
 * formatOf, at quality 95, while resize and autoCorrect always write BMP. Any exception gives -1,
 * and autoCorrect gives -2 when interrupted is set during sharpening or before writing.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * The image work behind the JNI stand-ins stubs/native/epsimage.c (epson.image.epsonImage,
 * epson.print.EPImageUtil) and stubs/native/apflib.c (com.epson.sd.common.apf.apflib), done with
 * javax.imageio. Each method returns 0 on success and a negative code on failure, as the natives do.
 */
public final class EpsImage {
    /** Set by apflib.setInterruptionFlg(); a running correction stops at its next row. */
    public static volatile boolean interrupted;

    private EpsImage() {
    }

    static BufferedImage read(String path) throws IOException {
        BufferedImage src = ImageIO.read(new File(path));
        if (src == null) throw new IOException("not an image: " + path);
        BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(src, 0, 0, java.awt.Color.WHITE, null);
        g.dispose();
        return rgb;
    }

    /** The format name of the file's reader ("bmp", "jpeg", "png", "tif"), or "bmp". */
    static String formatOf(String path) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
            java.util.Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (it.hasNext()) return it.next().getFormatName().toLowerCase();
        } catch (IOException e) {
            // falls back to BMP
        }
        return "bmp";
    }

    static void write(BufferedImage img, String format, int quality, String path) throws IOException {
        File out = new File(path);
        out.delete();
        if (format.startsWith("jp")) {
            ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam p = w.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            try (ImageOutputStream o = ImageIO.createImageOutputStream(out)) {
                w.setOutput(o);
                w.write(null, new IIOImage(img, null, null), p);
            } finally {
                w.dispose();
            }
        } else if (!ImageIO.write(img, format.startsWith("bmp") ? "bmp" : format, out)) {
            throw new IOException("no writer for " + format);
        }
    }

    /** Any readable image to "bmp" (24 bit) or "jpeg" (of that quality). */
    public static int convert(String in, String out, String format, int quality) {
        try {
            write(read(in), format, quality, out);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Turns the image clockwise by quarterTurns quarter turns, keeping its file format. */
    public static int rotate(String in, String out, int quarterTurns) {
        try {
            BufferedImage src = read(in);
            int w = src.getWidth(), h = src.getHeight();
            int q = ((quarterTurns % 4) + 4) % 4;
            BufferedImage dst = q % 2 == 0 ? new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                    : new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int p = src.getRGB(x, y);
                    if (q == 0) dst.setRGB(x, y, p);
                    else if (q == 1) dst.setRGB(h - 1 - y, x, p);
                    else if (q == 2) dst.setRGB(w - 1 - x, h - 1 - y, p);
                    else dst.setRGB(y, w - 1 - x, p);
                }
            }
            write(dst, formatOf(in), 95, out);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Puts the width and height into size[0], size[1]. */
    public static int size(String in, int[] size) {
        try (ImageInputStream s = ImageIO.createImageInputStream(new File(in))) {
            ImageReader r = ImageIO.getImageReaders(s).next();
            r.setInput(s);
            size[0] = r.getWidth(0);
            size[1] = r.getHeight(0);
            r.dispose();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A white outW x outH BMP holding the source rectangle (inclusive corners) scaled into the
     * destination rectangle (inclusive corners).
     */
    public static int resize(String in, String out, int outW, int outH, int sl, int st, int sr, int sb,
            int dl, int dt, int dr, int db) {
        try {
            BufferedImage src = read(in);
            BufferedImage dst = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, outW, outH);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, dl, dt, dr + 1, db + 1, sl, st, sr + 1, sb + 1, null);
            g.dispose();
            write(dst, "bmp", 0, out);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Greyscale copy (luma), keeping the file format. */
    public static int gray(String in, String out) {
        try {
            BufferedImage img = read(in);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int p = img.getRGB(x, y);
                    int l = (299 * (p >> 16 & 0xff) + 587 * (p >> 8 & 0xff) + 114 * (p & 0xff)) / 1000;
                    img.setRGB(x, y, l << 16 | l << 8 | l);
                }
            }
            write(img, formatOf(in), 95, out);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Draws the overlay's non-white pixels onto base at (left, top), in place. */
    public static int composite(String base, String overlay, int left, int top) {
        try {
            BufferedImage img = read(base);
            BufferedImage label = read(overlay);
            for (int y = 0; y < label.getHeight(); y++) {
                for (int x = 0; x < label.getWidth(); x++) {
                    int p = label.getRGB(x, y) & 0xffffff;
                    int bx = left + x, by = top + y;
                    if (p != 0xffffff && bx >= 0 && by >= 0 && bx < img.getWidth() && by < img.getHeight()) {
                        img.setRGB(bx, by, p);
                    }
                }
            }
            write(img, formatOf(base), 95, base);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Auto photo fix into a BMP: levels stretched per channel between the 0.5% and 99.5% points
     * (automatic), a 3x3 unsharp mask (sharpness), and more saturation (vivid).
     */
    public static int autoCorrect(String in, String out, boolean automatic, boolean sharpness, boolean vivid) {
        interrupted = false;
        try {
            BufferedImage img = read(in);
            int w = img.getWidth(), h = img.getHeight();
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            if (automatic) {
                int[][] hist = new int[3][256];
                for (int p : px) {
                    hist[0][p >> 16 & 0xff]++;
                    hist[1][p >> 8 & 0xff]++;
                    hist[2][p & 0xff]++;
                }
                int[] lo = new int[3], hi = new int[3];
                for (int c = 0; c < 3; c++) {
                    int n = 0;
                    while (lo[c] < 255 && (n += hist[c][lo[c]]) < px.length / 200) lo[c]++;
                    hi[c] = 255;
                    n = 0;
                    while (hi[c] > lo[c] + 1 && (n += hist[c][hi[c]]) < px.length / 200) hi[c]--;
                }
                for (int i = 0; i < px.length; i++) {
                    int v = 0;
                    for (int c = 0; c < 3; c++) {
                        int s = px[i] >> (16 - 8 * c) & 0xff;
                        int d = hi[c] > lo[c] ? (s - lo[c]) * 255 / (hi[c] - lo[c]) : s;
                        v |= Math.max(0, Math.min(255, d)) << (16 - 8 * c);
                    }
                    px[i] = v;
                }
            }
            if (sharpness) {
                int[] src = px.clone();
                for (int y = 1; y < h - 1; y++) {
                    if (interrupted) return -2;
                    for (int x = 1; x < w - 1; x++) {
                        int v = 0;
                        for (int c = 0; c < 3; c++) {
                            int sh = 16 - 8 * c, sum = 0;
                            for (int dy = -1; dy <= 1; dy++) {
                                for (int dx = -1; dx <= 1; dx++) sum += src[(y + dy) * w + x + dx] >> sh & 0xff;
                            }
                            int s = src[y * w + x] >> sh & 0xff;
                            int d = s + (s - sum / 9) / 2;
                            v |= Math.max(0, Math.min(255, d)) << sh;
                        }
                        px[y * w + x] = v;
                    }
                }
            }
            if (vivid) {
                for (int i = 0; i < px.length; i++) {
                    int r = px[i] >> 16 & 0xff, g = px[i] >> 8 & 0xff, b = px[i] & 0xff;
                    int l = (299 * r + 587 * g + 114 * b) / 1000;
                    r = Math.max(0, Math.min(255, l + (r - l) * 5 / 4));
                    g = Math.max(0, Math.min(255, l + (g - l) * 5 / 4));
                    b = Math.max(0, Math.min(255, l + (b - l) * 5 / 4));
                    px[i] = r << 16 | g << 8 | b;
                }
            }
            if (interrupted) return -2;
            img.setRGB(0, 0, w, h, px, 0, w);
            write(img, "bmp", 0, out);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }
}
