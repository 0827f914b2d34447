/*
 * startScan stores the job settings in the static job array and resets the cancel flag and the
 * per-side page counters. scan reads that array, so it needs a prior startScan and returns -1100
 * once releaseScannerJni has cleared the job. Because this state is static, all library objects
 * share one job. The info and capability objects are filled by reflection on their public fields,
 * and newField first puts a fresh no-argument instance into a field so its members can then be
 * set.
 */
package standin;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Java side of stubs/native/escani2.c, the stand-in of the ESC/I-2 scanner library "escani2" behind
 * com.epson.lib.escani2.EscanI2NativeIf. Each native hands its object and arguments to the method of
 * the same name here; each written page is reported through the object's
 * pageWriteEndCallback(side, page number). The scanner is ScannerStandIn, reachable only when it
 * answers as ESC/I-2. Return codes: 0 OK, 1 cancelled, -1100 communication error, -5003 paper empty.
 */
public final class EscanI2StandIn {
    private static volatile boolean cancel;
    private static int[] job;
    private static final int[] pages = new int[2];

    private EscanI2StandIn() {
    }

    public static int initializeLibraryJni(Object lib) {
        return 0;
    }

    public static int releaseLibraryJni(Object lib) {
        return 0;
    }

    public static int setScannerJni(Object lib, String ip) {
        return ScannerStandIn.answersAt(ip) && ScannerStandIn.escIVersion() == 2 ? 0 : -1100;
    }

    /** Fills the ScannerI2Info: sensor sizes at 100 dpi, ADF centred, flatbed at the left. */
    public static int getScannerInfo(Object lib, Object info) throws Exception {
        set(info, "productName", ScannerStandIn.model());
        set(info, "adfInstalled", true);
        set(info, "flatbedInstalled", true);
        set(info, "adfSensorWidth", ScannerStandIn.ADF_W);
        set(info, "adfSensorHeight", ScannerStandIn.ADF_H);
        set(info, "flatbedSensorWidth", ScannerStandIn.FLATBED_W);
        set(info, "flatbedSensorHeight", ScannerStandIn.FLATBED_H);
        set(info, "imageSensorWidth", ScannerStandIn.FLATBED_W);
        set(info, "imageSensorHeight", ScannerStandIn.FLATBED_H);
        set(info, "adfAlignment", 1);
        set(info, "flatbedAlignment", 0);
        return 0;
    }

    /** Fills the ScannerI2Capability: resolutions, a duplex ADF and a flatbed. */
    public static int getCapability(Object lib, Object cap) throws Exception {
        set(cap, "mainScanResolutions", new int[]{75, 150, 300, 600});
        set(cap, "subScanResolutions", new int[]{75, 150, 300, 600});
        Object adf = newField(cap, "adfCapability");
        set(adf, "duplex", true);
        set(adf, "paperEndDetector", true);
        newField(cap, "flatbedCapability");
        return 0;
    }

    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getField(name);
        f.set(o, value);
    }

    private static Object newField(Object o, String name) throws Exception {
        Field f = o.getClass().getField(name);
        Object value = f.getType().getDeclaredConstructor().newInstance();
        f.set(o, value);
        return value;
    }

    /**
     * The arguments in the order EscanI2Lib passes them: offsetX, offsetY, width, height, autoCrop,
     * autoSkew, resolutionMain, resolutionSub, colorMode (0 mono, 1 grey, 2 colour), gamma, lut,
     * inputUnit (0 flatbed, 1 ADF), maxPages, maxSheets, duplex, overScan, imageFormat, jpegQuality,
     * threshold, doubleFeedLevel, bufferSize.
     */
    public static int startScan(Object lib, int offsetX, int offsetY, int width, int height, int autoCrop,
                                int autoSkew, int resolutionMain, int resolutionSub, int colorMode, int gamma,
                                int lut, int inputUnit, int maxPages, int maxSheets, int duplex, int overScan,
                                int imageFormat, int jpegQuality, int threshold, int doubleFeedLevel, int bufferSize)
            throws Exception {
        if (inputUnit == 1 && ScannerStandIn.pageCount() == 0) return -5003;
        job = new int[]{offsetX, offsetY, width, height, resolutionMain, colorMode, inputUnit, maxPages, duplex,
                jpegQuality, threshold};
        cancel = false;
        pages[0] = pages[1] = 0;
        return 0;
    }

    public static int waitStartRequest(Object lib) {
        return 0;
    }

    public static void cancelWaitingJni(Object lib) {
    }

    public static void cancelScanJni(Object lib) {
        cancel = true;
    }

    /**
     * Writes each scanned page to String.format(side A or B format, page index) as JPEG: the
     * flatbed one page, the ADF every page up to the job's sheet limit, pages taking sides A and B in
     * turn when duplex.
     */
    public static int scan(Object lib, int sheet, String formatA, String formatB) throws Exception {
        int[] j = job;
        if (j == null) return -1100;
        boolean adf = j[6] == 1, duplex = j[8] != 0;
        int count = adf ? Math.min(ScannerStandIn.pageCount(), duplex ? 2 * j[7] : j[7]) : 1;
        int dpi = j[4];
        int bedWidth = (adf ? ScannerStandIn.ADF_W : ScannerStandIn.FLATBED_W) * dpi / ScannerStandIn.BASE_DPI;
        for (int page = 0; page < count; page++) {
            if (cancel) return 1;
            int side = duplex ? page % 2 : 0;
            int index = duplex ? page / 2 : page;
            File out = new File(String.format(Locale.US, side == 0 ? formatA : formatB, index));
            ScannerStandIn.writeJpeg(ScannerStandIn.scan(page, dpi, j[0], j[1], j[2], j[3], adf ? 1 : 0, bedWidth,
                    j[5], j[10]), out, dpi, j[9]);
            pages[side]++;
            Method cb = lib.getClass().getDeclaredMethod("pageWriteEndCallback", int.class, int.class);
            cb.setAccessible(true);
            cb.invoke(lib, side, index + 1);
        }
        return 0;
    }

    public static int getScanPages(Object lib, int side) {
        return side == 0 || side == 1 ? pages[side] : 0;
    }

    public static int releaseScannerJni(Object lib) {
        job = null;
        return 0;
    }
}
