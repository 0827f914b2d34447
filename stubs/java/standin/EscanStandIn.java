/*
 * Static state ties the calls together: escanWrapperInitDriver must come first, or the other calls
 * give -1051. A find or probe sets found through report, which writes the scanner record into
 * escanLib's scanner field and into the cache file, and only after that do SetScanner and StartJob
 * succeed. StartJob copies the attribute array that doScan reads, together with the name from
 * SetImageName, and EndJob clears it. Callbacks are looked up by name and argument count through
 * reflection, so a callback that isn't there throws NoSuchMethodException.
 */
package standin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

/**
 * Java side of stubs/native/escan.c, the stand-in of the ESC/I scanner library "escan" behind
 * epson.scan.lib.escanLib. Each native of escanLib hands its object and arguments to the method of
 * the same name here. Like the library, it has one driver per process, and it reports to escanLib
 * through its fields and callbacks: scanner + findScannerCB(), updateStatusCB(int[]),
 * newFileNotifyCB(String), recvScanImageBlockCB(), endPageCB().
 * The scanner itself is ScannerStandIn. Return codes: 0 OK, -1050 already initialised, -1051 not
 * initialised, -1100 communication error, -1300 scanner not found, 40 cancelled.
 */
public final class EscanStandIn {
    private static boolean initialized;
    private static boolean found;
    private static volatile boolean cancelFind;
    private static volatile boolean cancelJob;
    private static String imageName;
    private static int[] attrib;
    private static File cache;

    private EscanStandIn() {
    }

    /** Opens the driver's cache of found scanners at escanLib's cachePath (its folder made if needed). */
    public static synchronized int escanWrapperInitDriver(Object lib) throws Exception {
        if (initialized) return -1050;
        Field f = lib.getClass().getDeclaredField("cachePath");
        f.setAccessible(true);
        cache = f.get(lib) == null ? null : new File((String) f.get(lib));
        if (cache != null) cache.getParentFile().mkdirs();
        initialized = true;
        found = false;
        return 0;
    }

    public static synchronized int escanWrapperReleaseDriver(Object lib) {
        initialized = false;
        found = false;
        return 0;
    }

    public static int escanWrapperFindScanner(Object lib, int timeout) throws Exception {
        if (!initialized) return -1051;
        cancelFind = false;
        report(lib);
        return cancelFind ? 40 : 0;
    }

    public static int escanWrapperCancelFindScanner(Object lib) {
        cancelFind = true;
        return 0;
    }

    public static int escanProbeScanner(Object lib, int timeout, int instance, char[] ip, int ipLength) throws Exception {
        if (!initialized) return -1051;
        if (!ScannerStandIn.answersAt(new String(ip, 0, Math.min(ipLength, ip.length)))) return -1300;
        report(lib);
        return 0;
    }

    public static int escanProbeScannerById(Object lib, int timeout, char[] id, char[] name) throws Exception {
        if (!initialized) return -1051;
        if (!ScannerStandIn.id().equals(new String(id))) return -1300;
        report(lib);
        return 0;
    }

    public static int escanWrapperSetScanner(Object lib, int index) {
        if (!initialized) return -1051;
        return found && index == 0 ? 0 : -1300;
    }

    /** [0] options version, [1] basic resolution, [2],[3] flatbed and [4],[5] ADF size at it, [6] ADF duplex. */
    public static int escanWrapperGetSupportedOption(Object lib, int[] options, int[] resolutions) {
        if (!initialized) return -1051;
        int basic = 300;
        int[] o = {1, basic, ScannerStandIn.FLATBED_W * basic / ScannerStandIn.BASE_DPI,
                ScannerStandIn.FLATBED_H * basic / ScannerStandIn.BASE_DPI,
                ScannerStandIn.ADF_W * basic / ScannerStandIn.BASE_DPI, ScannerStandIn.ADF_H * basic / ScannerStandIn.BASE_DPI, 1};
        System.arraycopy(o, 0, options, 0, Math.min(o.length, options.length));
        int[] r = {75, 150, 300, 600};
        System.arraycopy(r, 0, resolutions, 0, Math.min(r.length, resolutions.length));
        return 0;
    }

    public static int escanWrapperSetImageName(Object lib, String name) {
        imageName = name;
        return 0;
    }

    public static int escanWrapperStartJob(Object lib, int[] jobAttrib) {
        if (!initialized) return -1051;
        if (!found || ScannerStandIn.escIVersion() != 1) return -1100;
        attrib = jobAttrib.clone();
        cancelJob = false;
        return 0;
    }

    /**
     * Scans with the job's attributes ([1] dpi, [2..5] x, y, w, h, [7] colour 1/2/3, [8] 0 flatbed,
     * 1 ADF, 2 ADF duplex, [11] density, [12] ADF paper guide 0 right / 1 centre): the flatbed one
     * page, the ADF every page up to maxPages, then paper out. Each page is written as
     * imageName_NNN.bmp (the file notified) and imageName_NNN.jpg.
     */
    public static int doScan(Object lib, int x, int y, int shift, boolean adfRotate, int maxPages) throws Exception {
        int[] a = attrib;
        if (a == null || imageName == null) return -1100;
        boolean adf = a[8] != 0;
        int pages = adf ? Math.min(ScannerStandIn.pageCount(), maxPages) : 1;
        int dpi = a[1];
        int bedWidth = ScannerStandIn.ADF_W * dpi / ScannerStandIn.BASE_DPI;
        int colour = a[7] == 2 ? 1 : a[7] == 3 ? 0 : 2;
        int threshold = a[11] > 0 && a[11] < 255 ? a[11] : 128;
        for (int page = 0; page < pages; page++) {
            if (cancelJob) return 40;
            java.awt.image.BufferedImage img = ScannerStandIn.scan(page, dpi, a[2], a[3], a[4], a[5],
                    adf ? (a[12] == 1 ? 1 : 2) : 0, bedWidth, colour, threshold);
            String base = imageName + String.format(java.util.Locale.US, "_%03d", page + 1);
            File bmp = new File(base + ".bmp");
            if (!ImageIO.write(img, "bmp", bmp)) return -1100;
            call(lib, "newFileNotifyCB", bmp.getPath());
            call(lib, "recvScanImageBlockCB");
            ScannerStandIn.writeJpeg(img, new File(base + ".jpg"), dpi, 90);
            call(lib, "endPageCB");
        }
        call(lib, "updateStatusCB", (Object) new int[]{0, 0, adf ? 4 : 0});
        return 0;
    }

    public static int escanWrapperEndJob(Object lib) {
        attrib = null;
        return 0;
    }

    public static int escanWrapperCancelJob(Object lib) {
        cancelJob = true;
        return 0;
    }

    /** Hands the scanner's record "||model||ip||name||id||version||common name" to findScannerCB. */
    private static void report(Object lib) throws Exception {
        String version = ScannerStandIn.escIVersion() + ".00";
        String record = "0||" + ScannerStandIn.model() + "||" + ScannerStandIn.address() + "||" + ScannerStandIn.model()
                + "||" + ScannerStandIn.id() + "||" + version + "||" + ScannerStandIn.model();
        Field f = lib.getClass().getDeclaredField("scanner");
        f.setAccessible(true);
        f.set(lib, record);
        if (cache != null) java.nio.file.Files.writeString(cache.toPath(), record);
        found = true;
        call(lib, "findScannerCB");
    }

    private static void call(Object lib, String name, Object... args) throws Exception {
        for (Method m : lib.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(lib, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
