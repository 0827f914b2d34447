package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Stand-in for the network printer itself (a device, not rebuilt here): the one printer on this
 * machine that the stand-in driver (com.epson.mobilephone.common.escpr.EscprLib), the maintenance
 * library stand-in (stubs/native/escpr-maintenance.c through MaintenanceLibStandIn) and the
 * printer's HTTP interfaces (PrinterServer) all answer for. It keeps each page it is sent as a PNG
 * file in the folder standin.printer.pages. Settings (system properties): standin.printer.name,
 * standin.printer.serial, standin.printer.mac, standin.printer.firmware, standin.printer.pages.
 */
public final class StandInPrinter {

    /** Printer states as the drivers report them (status[0]). */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PRINTING = 1;
    public static final int STATE_BUSY = 2;

    /** Maintenance commands (epsWrapperDoMainteCmd). */
    public static final int CMD_NOZZLE_CHECK = 3;
    public static final int CMD_HEAD_CLEANING = 2;

    /** The market the printer is sold for, and its network firmware version. */
    public static final String MARKET_ID = "EU";
    public static final String NET_VERSION = "01.10";

    /** Ink colours: ordinals of epson.common.Constants.ColorName (black, cyan, magenta, yellow). */
    private static final int[] INK_COLORS = {0, 1, 2, 3};
    private static final int[] inkRemain = {80, 65, 50, 35};
    private static final int CLEANING_INK_USE = 2;
    private static int maintenanceBox = 70;

    private static int state = STATE_IDLE;
    private static String firmware;
    private static final List<String> maintenanceLog = new ArrayList<>();
    private static int pageNumber;

    private StandInPrinter() {
    }

    public static String name() {
        return System.getProperty("standin.printer.name", "Stand-in Printer SP-1");
    }

    public static String serial() {
        return System.getProperty("standin.printer.serial", "SPS0000001");
    }

    public static String mac() {
        return System.getProperty("standin.printer.mac", "02005E000001");
    }

    /** "127.0.0.1:PORT", where PrinterServer answers. */
    public static String address() {
        return PrinterServer.address();
    }

    /** The device id the drivers report; MacAddrUtils reads the MAC from its fourth "#" part. */
    public static String id() {
        return name() + "#ESCPR#" + serial() + "#LAN?" + mac() + "?0";
    }

    /**
     * Whether a probe target (an id, an IP or "IP:PORT") is this printer. It answers at its own
     * address and at the bare IP of this machine.
     */
    public static boolean answersAt(String ip) {
        return ip != null && (ip.equals(address()) || ip.equals(address().split(":")[0]));
    }

    public static synchronized String firmwareVersion() {
        if (firmware == null) {
            firmware = System.getProperty("standin.printer.firmware", "ST01A0");
        }
        return firmware;
    }

    /** Installs a firmware image received by the update interface (FirmwareHandler). */
    public static synchronized void installFirmware(String version) {
        firmware = version;
        maintenanceLog.add("firmware " + version);
    }

    public static synchronized int state() {
        return state;
    }

    public static synchronized void setState(int newState) {
        state = newState;
    }

    /** Commands the printer has run, oldest first ("nozzle check", "head cleaning", "firmware V"). */
    public static synchronized List<String> maintenanceLog() {
        return new ArrayList<>(maintenanceLog);
    }

    /**
     * Runs a maintenance command: a head cleaning uses some of every ink and fills the maintenance
     * box; a nozzle check prints its pattern page. Returns 0, or -1 for an unknown command.
     */
    public static synchronized int maintenance(int cmd) {
        switch (cmd) {
            // A cleaning here ends at once and never changes state, whereas a real printer stays
            // busy for the length of the cleaning.
            case CMD_HEAD_CLEANING:
                for (int i = 0; i < inkRemain.length; i++) {
                    inkRemain[i] = Math.max(0, inkRemain[i] - CLEANING_INK_USE);
                }
                maintenanceBox = Math.max(0, maintenanceBox - 1);
                maintenanceLog.add("head cleaning");
                return 0;
            case CMD_NOZZLE_CHECK:
                BufferedImage pattern = new BufferedImage(400, 120, BufferedImage.TYPE_INT_RGB);
                int[] rgb = {0x000000, 0x00FFFF, 0xFF00FF, 0xFFFF00};
                for (int y = 0; y < 120; y++) {
                    for (int x = 0; x < 400; x++) {
                        boolean line = (x / 4) % 2 == 0 && inkRemain[y / 30] > 0;
                        pattern.setRGB(x, y, line ? rgb[y / 30] : 0xFFFFFF);
                    }
                }
                maintenanceLog.add("nozzle check");
                try {
                    savePage(pattern);
                } catch (IOException e) {
                    return -1;
                }
                return 0;
            default:
                return -1;
        }
    }

    /** The ink level of the n-th cartridge in percent. */
    public static synchronized int inkRemain(int n) {
        return inkRemain[n];
    }

    /**
     * Fills the private ink fields of an epson.maintain.MaintainPrinterInfo (or a subclass), as
     * the maintenance library's native code does.
     */
    public static synchronized void fillInkInfo(Object printerInfo) {
        try {
            Class<?> c = printerInfo.getClass();
            while (!c.getName().equals("epson.maintain.MaintainPrinterInfo")) {
                c = c.getSuperclass();
            }
            set(c, printerInfo, "mInkNum", INK_COLORS.length);
            for (int i = 0; i < INK_COLORS.length; i++) {
                ((int[]) get(c, printerInfo, "mInkColorCode"))[i] = INK_COLORS[i];
                ((int[]) get(c, printerInfo, "mInkColorName"))[i] = INK_COLORS[i];
                ((int[]) get(c, printerInfo, "mInkRemeiningAmount"))[i] = inkRemain[i];
                ((int[]) get(c, printerInfo, "mInkStatus"))[i] = inkRemain[i] == 0 ? 2 : inkRemain[i] < 20 ? 1 : 0;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> c, Object o, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class<?> c, Object o, String name, int value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }

    /** Fills status[0] state, status[1] error (none), status[2] job continue (none). */
    public static synchronized void fillStatus(int[] status) {
        status[0] = state;
        status[1] = 0;
        status[2] = 0;
    }

    /** {status, remaining percent} for the printer's one maintenance box. */
    public static synchronized int[] maintenanceBox() {
        return new int[]{0, maintenanceBox};
    }

    /** {power source (1: AC adapter), number of batteries, charging (1), remaining percent}. */
    public static int[] battery() {
        // These are fixed values that no call changes, unlike a real device, whose battery report
        // follows its actual power source and charge.
        return new int[]{1, 1, 1, 100};
    }

    public static File pagesFolder() {
        return new File(System.getProperty("standin.printer.pages",
                new File(System.getProperty("java.io.tmpdir"), "standin-printer-pages").getPath()));
    }

    /** Keeps a printed page as page-NNN.png in the pages folder and returns the file. */
    public static synchronized File savePage(BufferedImage page) throws IOException {
        // Saving a page here uses no ink, unlike real printing, so only head cleanings ever lower
        // inkRemain.
        File dir = pagesFolder();
        dir.mkdirs();
        File file;
        do {
            file = new File(dir, String.format(Locale.US, "page-%03d.png", ++pageNumber));
        } while (file.exists());
        ImageIO.write(page, "png", file);
        return file;
    }

    /** Prints an image file the driver was given: as a PNG page, or as it came if no reader knows it. */
    public static synchronized File printFile(File image) throws IOException {
        BufferedImage page = ImageIO.read(image);
        if (page != null) {
            return savePage(page);
        }
        File dir = pagesFolder();
        dir.mkdirs();
        File file = new File(dir, String.format(Locale.US, "page-%03d-%s", ++pageNumber, image.getName()));
        Files.copy(image.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }
}
