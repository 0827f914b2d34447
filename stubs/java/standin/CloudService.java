package standin;

import com.epson.mobilephone.common.escpr.EscprLib;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import epson.print.ecclient.EcClientLib;
import epson.print.ecclient.EpsJobAttrib;

/**
 * Stand-in for the maker's cloud printing service (a server that can't be had here): a small
 * working replacement on this machine. The stand-in printer (StandInPrinter) has joined it under
 * the e-mail address standin.cloud.mail (default SERIAL@print.standin.test, in lower case) with
 * the access key standin.cloud.accesskey (default "standin1"; empty: none needed). The service
 * registers clients to its printers, keeps each printer's capability (the media the stand-in
 * printer takes) and default settings, accepts jobs (uploaded files and their settings), renders
 * their pages (images as they are, PDF pages with PDFBox), "prints" them as PNG sheets into the
 * folder standin.cloud.prints (default $TMPDIR/standin-cloud-prints) and keeps a print history.
 * One HttpServer on 127.0.0.1 (port standin.cloud.port, default free) takes the uploads, hands
 * out page previews and serves the printer's registration page and its print history page.
 */
public final class CloudService {

    public static final int ERR_GENERAL = -1200;
    public static final int ERR_NOT_REGISTERED = -1201;
    public static final int ERR_INVALID_ACCESSKEY = -1203;
    public static final int ERR_FILE_NOT_SUPPORT = -1204;
    public static final int ERR_FILE_TOO_LONG = -1205;
    public static final int ERR_PAGE_NOT_PREPARED = -1207;

    /** The largest file a job takes. */
    public static final int MAX_FILE_SIZE = 10 * 1024 * 1024;

    /** A printer that joined the service: its clients and its print history. */
    public static final class Printer {
        final String mail;
        final Set<String> clients = new HashSet<>();
        final List<Job> history = new ArrayList<>();

        Printer(String mail) {
            this.mail = mail;
        }
    }

    /** A print job: its settings, its uploaded files by index and the pages rendered from them. */
    public static final class Job {
        final int id;
        final Printer printer;
        final int type;
        final String name;
        final EpsJobAttrib attrib = new EpsJobAttrib();
        final Map<Integer, File> files = new TreeMap<>();
        final List<BufferedImage> pages = new ArrayList<>();
        final long time = System.currentTimeMillis();
        int sheets;

        Job(int id, Printer printer, int type, String name, EpsJobAttrib settings) {
            this.id = id;
            this.printer = printer;
            this.type = type;
            this.name = name;
            setAttrib(settings);
        }

        void setAttrib(EpsJobAttrib a) {
            attrib.mMediaSizeIdx = a.mMediaSizeIdx;
            attrib.mMediaTypeIdx = a.mMediaTypeIdx;
            attrib.mPrintLayout = a.mPrintLayout;
            attrib.mPrintQuality = a.mPrintQuality;
            attrib.mPaperSource = a.mPaperSource;
            attrib.mColorMode = a.mColorMode;
            attrib.mDuplex = a.mDuplex;
            attrib.mCopies = a.mCopies;
        }

        public int pageCount() {
            synchronized (CloudService.class) {
                return pages.size();
            }
        }
    }

    private static final Map<String, Printer> printers = new LinkedHashMap<>();
    private static final Map<Integer, Job> jobs = new HashMap<>();
    private static final Map<String, Printer> logTokens = new HashMap<>();
    private static int lastJob;
    private static int lastSheet;
    private static HttpServer server;
    private static String base;

    private CloudService() {
    }

    /** The stand-in printer's address on the service. */
    public static String printerMail() {
        return System.getProperty("standin.cloud.mail", StandInPrinter.serial().toLowerCase(Locale.US) + "@print.standin.test");
    }

    public static String printerAccessKey() {
        return System.getProperty("standin.cloud.accesskey", "standin1");
    }

    public static File printsFolder() {
        return new File(System.getProperty("standin.cloud.prints",
                new File(System.getProperty("java.io.tmpdir"), "standin-cloud-prints").getPath()));
    }

    /** Starts the server once and returns its address "http://127.0.0.1:PORT". */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                        Integer.getInteger("standin.cloud.port", 0)), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", CloudService::handle);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return base;
    }

    /**
     * The printer under this address whose access key is the one given: 0 with the printer in
     * found[0], or the service's error.
     */
    public static synchronized int find(String mail, String accessKey, Printer[] found) {
        start();
        String joined = printerMail().toLowerCase(Locale.US);
        if (mail == null || !mail.trim().toLowerCase(Locale.US).equals(joined)) {
            return ERR_NOT_REGISTERED;
        }
        if (!printerAccessKey().isEmpty() && !printerAccessKey().equals(accessKey)) {
            return ERR_INVALID_ACCESSKEY;
        }
        found[0] = printers.computeIfAbsent(joined, Printer::new);
        return 0;
    }

    /** Registers a client (a new one when clientId is empty) to the printer; returns its id. */
    public static synchronized String register(Printer p, String clientId) {
        String id = clientId == null || clientId.isEmpty() ? UUID.randomUUID().toString() : clientId;
        p.clients.add(id);
        return id;
    }

    /** Fills the printer's capability: its media for documents, web pages and photos, and its colours. */
    public static void fillCapability(EcClientLib lib) {
        EscprLib driver = EscprLib.getInstance();
        int[] sizes = driver.get_paper_size();
        epson.print.ecclient.EpsSupportedMedia media = new epson.print.ecclient.EpsSupportedMedia();
        media.mJpegSizeLimit = MAX_FILE_SIZE;
        media.mResolution = driver.get_start_job_resolution2();
        media.mSizeList = new epson.print.ecclient.EpsMediaSize[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            epson.print.ecclient.EpsMediaSize size = new epson.print.ecclient.EpsMediaSize();
            size.mMediaSizeID = sizes[i];
            int[] types = driver.get_paper_type(sizes[i]);
            size.mTypeList = new epson.print.ecclient.EpsMediaType[types.length];
            for (int j = 0; j < types.length; j++) {
                epson.print.ecclient.EpsMediaType type = new epson.print.ecclient.EpsMediaType();
                type.mMediaTypeId = types[j];
                type.mLayout = mask(driver.get_layout(sizes[i], types[j]));
                type.mQuality = mask(driver.get_quality(sizes[i], types[j]));
                type.mPaperSource = mask(driver.get_paper_source(sizes[i], types[j]));
                type.mDuplex = driver.get_duplex(sizes[i], types[j]);
                size.mTypeList[j] = type;
            }
            media.mSizeList[i] = size;
        }
        lib.mMediaAtLocal = media;
        lib.mMediaAtRemote = media;
        lib.mMediaAtPhoto = media;
        // bit 1 colour, bit 2 monochrome
        lib.mColorModeAtLocal = 3;
        lib.mColorModeAtRemote = 3;
        lib.mColorModeAtPhoto = 3;
        lib.mPrinterName = StandInPrinter.name();
    }

    private static int mask(int[] values) {
        int m = 0;
        for (int v : values) {
            m |= v;
        }
        return m;
    }

    /** The printer's default settings: its first paper size and type, colour, one copy. */
    public static EpsJobAttrib defaults() {
        EscprLib driver = EscprLib.getInstance();
        EpsJobAttrib attrib = new EpsJobAttrib();
        attrib.mMediaSizeIdx = driver.get_paper_size()[0];
        attrib.mMediaTypeIdx = driver.get_paper_type(attrib.mMediaSizeIdx)[0];
        return attrib;
    }

    public static synchronized Job createJob(Printer p, int type, String name, EpsJobAttrib attrib) {
        Job job = new Job(++lastJob, p, type, name, attrib);
        jobs.put(job.id, job);
        return job;
    }

    public static synchronized void endJob(Job job) {
        jobs.remove(job.id);
    }

    /** Where a file of the job is uploaded to (HTTP POST of its bytes). */
    public static String uploadUrl(Job job, int index) {
        return start() + "/upload/" + job.id + "/" + index;
    }

    /** Where page n (from 1) of the job's rendered pages is downloaded from (a JPEG). */
    public static String previewUrl(Job job, int page) {
        return start() + "/preview/" + job.id + "/" + page;
    }

    /**
     * Renders an uploaded file into the job's pages: an image is one page, a PDF gives one page a
     * PDF page. Returns 0 or ERR_FILE_NOT_SUPPORT.
     */
    private static int render(Job job, File file) throws IOException {
        List<BufferedImage> rendered = new ArrayList<>();
        BufferedImage image = ImageIO.read(file);
        if (image != null) {
            rendered.add(image);
        } else {
            try (PDDocument doc = Loader.loadPDF(file)) {
                PDFRenderer renderer = new PDFRenderer(doc);
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    rendered.add(renderer.renderImageWithDPI(i, 72));
                }
            } catch (IOException e) {
                return ERR_FILE_NOT_SUPPORT;
            }
        }
        synchronized (CloudService.class) {
            job.pages.addAll(rendered);
        }
        return 0;
    }

    /**
     * Prints pages from..to (from 1; 0 and 0: all) of the job, each copy of each page one PNG
     * sheet in the prints folder, in grey when the job asks for monochrome, and enters the job in
     * its printer's history. Returns 0 or ERR_PAGE_NOT_PREPARED when the job has no such page.
     */
    public static int print(Job job, int from, int to) throws IOException {
        List<BufferedImage> pages;
        synchronized (CloudService.class) {
            pages = new ArrayList<>(job.pages);
        }
        int first = from <= 0 ? 1 : from;
        int last = to <= 0 ? pages.size() : Math.min(to, pages.size());
        if (pages.isEmpty() || first > last) {
            return ERR_PAGE_NOT_PREPARED;
        }
        File dir = printsFolder();
        dir.mkdirs();
        int copies = Math.max(1, job.attrib.mCopies);
        for (int c = 0; c < copies; c++) {
            for (int i = first; i <= last; i++) {
                BufferedImage page = pages.get(i - 1);
                if (job.attrib.mColorMode == EcClientLib.ECC_CM_MONOCHROME) {
                    BufferedImage grey = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
                    grey.getGraphics().drawImage(page, 0, 0, null);
                    page = grey;
                }
                File sheet;
                synchronized (CloudService.class) {
                    do {
                        sheet = new File(dir, String.format(Locale.US, "sheet-%03d.png", ++lastSheet));
                    } while (sheet.exists());
                }
                ImageIO.write(page, "png", sheet);
                job.sheets++;
            }
        }
        synchronized (CloudService.class) {
            job.printer.history.add(job);
        }
        return 0;
    }

    /** The address of the printer's print history page. */
    public static synchronized String logUri(Printer p) {
        String token = UUID.randomUUID().toString();
        logTokens.put(token, p);
        return start() + "/log/" + token;
    }

    /** The registration page of the printer with this serial number, in the language given. */
    public static String registrationUri(String serial, String lang) {
        return start() + "/setup/?printer=" + encode(serial) + "&lang=" + encode(lang);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code = 404;
        byte[] answer = "not found".getBytes(StandardCharsets.UTF_8);
        String type = "text/plain; charset=utf-8";
        Job job = null;
        synchronized (CloudService.class) {
            if (path.length == 4 && (path[1].equals("upload") || path[1].equals("preview"))) {
                job = jobs.get(Integer.parseInt(path[2]));
            }
        }
        if (job != null && path[1].equals("upload") && exchange.getRequestMethod().equals("POST")) {
            File file = Files.createTempFile("standin-cloud-", ".upload").toFile();
            file.deleteOnExit();
            Files.write(file.toPath(), body);
            synchronized (CloudService.class) {
                job.files.put(Integer.parseInt(path[3]), file);
            }
            int rendered = render(job, file);
            code = rendered == 0 ? 200 : 415;
            answer = ("{\"result\":" + rendered + ",\"pages\":" + job.pageCount() + "}").getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        } else if (job != null && path[1].equals("preview")) {
            int page = Integer.parseInt(path[3]);
            BufferedImage image = null;
            synchronized (CloudService.class) {
                if (page >= 1 && page <= job.pages.size()) {
                    image = job.pages.get(page - 1);
                }
            }
            if (image != null) {
                BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                rgb.getGraphics().drawImage(image, 0, 0, null);
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                ImageIO.write(rgb, "jpg", out);
                code = 200;
                answer = out.toByteArray();
                type = "image/jpeg";
            }
        } else if (path.length >= 2 && (path[1].equals("setup") || path[1].equals("nsetup"))) {
            code = 200;
            answer = registrationPage(query(exchange).get("printer")).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else if (path.length == 3 && path[1].equals("log")) {
            Printer p;
            synchronized (CloudService.class) {
                p = logTokens.get(path[2]);
            }
            if (p != null) {
                code = 200;
                answer = historyPage(p).getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    /** The page a user opens after turning the service on: the printer's address and access key. */
    private static String registrationPage(String serial) {
        if (!StandInPrinter.serial().equals(serial)) {
            return "<html><body><h1>Printer registration</h1><p>No printer with the serial number "
                    + html(serial) + " has joined the service.</p></body></html>";
        }
        return "<html><body><h1>Printer registration</h1><p>" + html(StandInPrinter.name())
                + " is registered.</p><p>E-mail address: " + html(printerMail()) + "</p><p>Access key: "
                + html(printerAccessKey()) + "</p></body></html>";
    }

    private static synchronized String historyPage(Printer p) {
        StringBuilder sb = new StringBuilder("<html><body><h1>Print history of ").append(html(p.mail))
                .append("</h1><table><tr><th>Date</th><th>Job</th><th>Sheets</th><th>Paper</th><th>Colour</th></tr>");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (int i = p.history.size() - 1; i >= 0; i--) {
            Job job = p.history.get(i);
            sb.append("<tr><td>").append(format.format(new Date(job.time))).append("</td><td>").append(html(job.name))
                    .append("</td><td>").append(job.sheets).append("</td><td>").append(paperName(job.attrib.mMediaSizeIdx))
                    .append("</td><td>").append(job.attrib.mColorMode == EcClientLib.ECC_CM_MONOCHROME ? "monochrome" : "colour")
                    .append("</td></tr>");
        }
        return sb.append("</table></body></html>").toString();
    }

    private static String paperName(int code) {
        for (epson.common.Constants.PaperName paper : epson.common.Constants.PaperName.values()) {
            if (paper.getCode() == code) {
                return paper.name().replace("EPS_MSID_", "");
            }
        }
        return String.valueOf(code);
    }

    private static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
