/*
 * Keeps one open PDFBox document per caller object in an identity map, so two distinct objects
 * never share a document even if they are equal. initDoc replaces any earlier document and closes
 * it. addPage appends a page sized from the JPEG's density. EndDoc removes the document, saves it
 * and always closes it. All three are synchronized on the class.
 */
package standin;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Java side of stubs/native/haru.c, the stand-in of the PDF writer library "haru" behind
 * epson.scan.lib.libHaru; the work is done by Apache PDFBox. Each libHaru object builds one
 * document: initDoc, addPage(JPEG file) for each page, EndDoc(pdf file). A page takes the JPEG's
 * size at the resolution its JFIF header gives (72 dpi when it gives none). 0 is success, -1 failure.
 */
public final class HaruStandIn {
    private static final Map<Object, PDDocument> docs = new IdentityHashMap<>();

    private HaruStandIn() {
    }

    public static synchronized int initDoc(Object lib) {
        PDDocument old = docs.put(lib, new PDDocument());
        close(old);
        return 0;
    }

    public static synchronized int addPage(Object lib, String jpegPath) {
        PDDocument doc = docs.get(lib);
        if (doc == null || jpegPath == null) return -1;
        try (InputStream in = new FileInputStream(jpegPath)) {
            PDImageXObject img = JPEGFactory.createFromStream(doc, in);
            float scale = 72f / jpegDpi(new File(jpegPath));
            PDPage page = new PDPage(new PDRectangle(img.getWidth() * scale, img.getHeight() * scale));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(img, 0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int EndDoc(Object lib, String pdfPath) {
        PDDocument doc = docs.remove(lib);
        if (doc == null) return -1;
        try {
            doc.save(new File(pdfPath));
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            close(doc);
        }
    }

    private static float jpegDpi(File jpeg) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(jpeg)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
            try {
                reader.setInput(in);
                NodeList n = ((IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_jpeg_image_1.0"))
                        .getElementsByTagName("app0JFIF");
                if (n.getLength() > 0) {
                    IIOMetadataNode jfif = (IIOMetadataNode) n.item(0);
                    int density = Integer.parseInt(jfif.getAttribute("Xdensity"));
                    if ("1".equals(jfif.getAttribute("resUnits")) && density > 0) return density;
                }
            } finally {
                reader.dispose();
            }
        }
        return 72;
    }

    private static void close(PDDocument doc) {
        try {
            if (doc != null) doc.close();
        } catch (Exception ignored) {
        }
    }
}
