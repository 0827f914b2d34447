package standin;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the network scanner that the native libraries "escan" (ESC/I) and "escani2" (ESC/I-2)
 * drive. There is one scanner, at the stand-in printer's address, with a flatbed and a duplex ADF.
 * What lies on it is the document that the setting standin.scanner.document names: an image file
 * (each of its frames is a page, e.g. a multi-page TIFF; its own dpi, else 150 dpi) or a PDF.
 * With no document the flatbed scans its white lid and the ADF reports paper out.
 * standin.scanner.escI (1 or 2, default 1) chooses whether it answers as an ESC/I or an ESC/I-2 scanner.
 */
public final class ScannerStandIn {
    /** Sensor sizes in pixels at BASE_DPI: flatbed 8.5 x 11.69 in, ADF 8.5 x 14 in. */
    static final int BASE_DPI = 100;
    static final int FLATBED_W = 850, FLATBED_H = 1169, ADF_W = 850, ADF_H = 1400;

    private ScannerStandIn() {
    }

    /** The scanner part of the stand-in printer (StandInPrinter): its name, address and MAC. */
    static String model() {
        return StandInPrinter.name();
    }

    static String address() {
        return StandInPrinter.address();
    }

    /** The scanner id: a name, then "?" and the network id (the printer's MAC address). */
    static String id() {
        return "ScannerSP?" + StandInPrinter.mac();
    }

    static int escIVersion() {
        return "2".equals(System.getProperty("standin.scanner.escI", "1").trim()) ? 2 : 1;
    }

    /** True when ip (with or without the port) is the scanner's address. */
    static boolean answersAt(String ip) {
        return StandInPrinter.answersAt(ip);
    }

    private static File document() {
        String path = System.getProperty("standin.scanner.document", "");
        return path.isEmpty() ? null : new File(path);
    }

    private static boolean isPdf(File f) {
        return f.getName().toLowerCase().endsWith(".pdf");
    }

    /** Number of pages lying on the scanner (0 when no document is set). */
    static int pageCount() throws IOException {
        File f = document();
        if (f == null) return 0;
        if (isPdf(f)) {
            try (PDDocument doc = Loader.loadPDF(f)) {
                return doc.getNumberOfPages();
            }
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
            ImageReader reader = reader(in, f);
            try {
                return reader.getNumImages(true);
            } finally {
                reader.dispose();
            }
        }
    }

    private static ImageReader reader(ImageInputStream in, File f) throws IOException {
        Iterator<ImageReader> it = ImageIO.getImageReaders(in);
        if (in == null || !it.hasNext()) throw new IOException("not an image: " + f);
        ImageReader reader = it.next();
        reader.setInput(in);
        return reader;
    }

    /** The page as a sheet at dpi; a blank white letter sheet when page is past the document. */
    private static BufferedImage sheet(int page, int dpi) throws IOException {
        File f = document();
        if (f != null && page < pageCount()) {
            if (isPdf(f)) {
                try (PDDocument doc = Loader.loadPDF(f)) {
                    return new PDFRenderer(doc).renderImageWithDPI(page, dpi, ImageType.RGB);
                }
            }
            try (ImageInputStream in = ImageIO.createImageInputStream(f)) {
                ImageReader reader = reader(in, f);
                try {
                    BufferedImage img = reader.read(page);
                    // The page is resampled from the file's own resolution with bilinear scaling,
                    // whereas a real scanner samples the paper optically at the requested dpi.
                    double scale = dpi / imageDpi(reader.getImageMetadata(page));
                    return scaled(img, (int) Math.round(img.getWidth() * scale), (int) Math.round(img.getHeight() * scale));
                } finally {
                    reader.dispose();
                }
            }
        }
        BufferedImage lid = new BufferedImage(FLATBED_W * dpi / BASE_DPI, FLATBED_H * dpi / BASE_DPI, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = lid.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, lid.getWidth(), lid.getHeight());
        g.dispose();
        return lid;
    }

    /** The image's own resolution from its standard metadata, 150 dpi when it has none. */
    private static double imageDpi(IIOMetadata md) {
        if (md != null && md.isStandardMetadataFormatSupported()) {
            NodeList n = ((IIOMetadataNode) md.getAsTree("javax_imageio_1.0")).getElementsByTagName("HorizontalPixelSize");
            if (n.getLength() > 0) {
                double mmPerPixel = Double.parseDouble(((IIOMetadataNode) n.item(0)).getAttribute("value"));
                if (mmPerPixel > 0) return Math.round(25.4 / mmPerPixel);
            }
        }
        return 150;
    }

    private static BufferedImage scaled(BufferedImage img, int w, int h) {
        BufferedImage out = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    /**
     * Reads the area (x, y, w, h: pixels at dpi) of a bed bedWidth pixels wide on which the page
     * lies at the top, aligned left (0), centred (1) or right (2). Outside the sheet is the white lid.
     * colour: 0 black and white (grey above threshold is white), 1 grey, 2 colour.
     */
    static BufferedImage scan(int page, int dpi, int x, int y, int w, int h, int align, int bedWidth,
                              int colour, int threshold) throws IOException {
        // The whole page is reread from the file and rendered on every call, even when only a
        // small area is asked for.
        BufferedImage sheet = sheet(page, dpi);
        int sheetX = align == 1 ? (bedWidth - sheet.getWidth()) / 2 : align == 2 ? bedWidth - sheet.getWidth() : 0;
        BufferedImage out = new BufferedImage(Math.max(w, 1), Math.max(h, 1),
                colour == 2 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, out.getWidth(), out.getHeight());
        g.drawImage(sheet, sheetX - x, -y, null);
        g.dispose();
        if (colour == 0) {
            byte[] px = ((java.awt.image.DataBufferByte) out.getRaster().getDataBuffer()).getData();
            for (int i = 0; i < px.length; i++) px[i] = (px[i] & 0xff) > threshold ? (byte) 0xff : 0;
        }
        return out;
    }

    /** Writes a JPEG whose JFIF header carries the scan resolution, as scanners do. */
    static void writeJpeg(BufferedImage img, File file, int dpi, int quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.min(Math.max(quality, 1), 100) / 100f);
        IIOMetadata md = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), param);
        IIOMetadataNode root = (IIOMetadataNode) md.getAsTree("javax_imageio_jpeg_image_1.0");
        NodeList jfif = root.getElementsByTagName("app0JFIF");
        if (jfif.getLength() > 0) {
            IIOMetadataNode n = (IIOMetadataNode) jfif.item(0);
            n.setAttribute("resUnits", "1");
            n.setAttribute("Xdensity", String.valueOf(dpi));
            n.setAttribute("Ydensity", String.valueOf(dpi));
            md.setFromTree("javax_imageio_jpeg_image_1.0", root);
        }
        file.delete();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, md), param);
        } finally {
            writer.dispose();
        }
    }
}
