/*
 * Keeps three flags. initialized makes a second initDriver fail until releaseDriver, which also
 * clears selection. selected is set only by setPrinter(0), and it gates the status, ink, IP, id
 * and maintenance calls. cancelled is cleared by find and set by cancelFind, which ends listen's
 * 50 ms polling loop early. Language, media and paper queries pass through to the EscprLib
 * instance.
 */
package standin;

import com.epson.mobilephone.common.escpr.EscprLib;

import java.util.EnumMap;

import epson.maintain.BatteryInfo;
import epson.maintain.escprLib;

/**
 * The Java half of stubs/native/escpr-maintenance.c, the stand-in for the printer maintenance
 * library of epson.maintain.escprLib (a native library of the printer's maker, absent here). The C
 * functions hand each call to these methods, which answer for the stand-in printer
 * (StandInPrinter), as the print driver stand-in (EscprLib) does; the C side sets escprLib's
 * printerList and calls its findPrinterCB, as the library does.
 */
public final class MaintenanceLibStandIn {

    private static boolean initialized;
    private static boolean selected;
    private static volatile boolean cancelled;

    private MaintenanceLibStandIn() {
    }

    public static synchronized int initDriver(int protocol) {
        if (initialized) {
            return escprLib.EPS_ERR_LIB_INTIALIZED;
        }
        initialized = true;
        return escprLib.EPS_ERR_NONE;
    }

    public static synchronized int releaseDriver() {
        initialized = false;
        selected = false;
        return escprLib.EPS_ERR_NONE;
    }

    /** The library's line for the printer: "index||name||ip||protocol||id||serial". */
    public static String find(int type, int timeout) {
        cancelled = false;
        return "0||" + StandInPrinter.name() + "||" + StandInPrinter.address() + "||ESCPR||"
                + StandInPrinter.id() + "||" + StandInPrinter.serial();
    }

    /** Listens for more answers after find, as long as standin.printer.search.ms (at most timeout s). */
    public static int listen(int timeout) {
        long end = System.currentTimeMillis()
                + Math.min(timeout * 1000L, Long.getLong("standin.printer.search.ms", 1500L));
        while (!cancelled && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        return cancelled ? escprLib.EPS_FIND_CANCELED : escprLib.EPS_ERR_NONE;
    }

    /** The printer's line if it is the target (location 1: an id, 2: an IP), else null. */
    public static String probe(int timeout, int locationType, String target) {
        boolean found = locationType == 1 ? StandInPrinter.id().equals(target) : StandInPrinter.answersAt(target);
        return found ? find(0, timeout) : null;
    }

    public static int cancelFind() {
        cancelled = true;
        return escprLib.EPS_ERR_NONE;
    }

    public static synchronized int setPrinter(int pos) {
        selected = pos == 0;
        return selected ? escprLib.EPS_ERR_NONE : escprLib.EPS_ERR_PRINTER_NOT_FOUND;
    }

    public static synchronized int getStatus(int[] status) {
        if (!selected) {
            return escprLib.EPS_ERR_COMM_ERROR;
        }
        StandInPrinter.fillStatus(status);
        return escprLib.EPS_ERR_NONE;
    }

    public static synchronized String getIp() {
        return selected ? StandInPrinter.address() : "";
    }

    public static synchronized String getId() {
        return selected ? StandInPrinter.id() : "";
    }

    public static int getLang() {
        return EscprLib.getInstance().get_lang();
    }

    public static synchronized int doMainteCmd(int cmd) {
        return selected ? StandInPrinter.maintenance(cmd) : escprLib.EPS_ERR_COMM_ERROR;
    }

    public static int getSupportedMedia() {
        return escprLib.EPS_ERR_NONE;
    }

    public static synchronized int getInkInfo(Object info) {
        if (!selected) {
            return escprLib.EPS_ERR_COMM_ERROR;
        }
        StandInPrinter.fillInkInfo(info);
        return escprLib.EPS_ERR_NONE;
    }

    public static int[] getMediaInfo(int id, int resolution) {
        return EscprLib.getInstance().epsWrapperGetMediaInfo(id, resolution);
    }

    public static int[] getPaperInfo() {
        return EscprLib.getInstance().get_paper_size();
    }

    public static int getFirmwareInfo(EnumMap<escprLib.PrinterFirmInfo, String> info) {
        info.put(escprLib.PrinterFirmInfo.MainVer, StandInPrinter.firmwareVersion());
        info.put(escprLib.PrinterFirmInfo.NetVer, StandInPrinter.NET_VERSION);
        return escprLib.EPS_ERR_NONE;
    }

    public static int getBatteryInfo(BatteryInfo info) {
        int[] battery = StandInPrinter.battery();
        info.powerSourceType = battery[0];
        info.number = battery[1];
        info.batteryState = new int[]{battery[2]};
        info.batteryRemain = new int[]{battery[3]};
        return escprLib.EPS_ERR_NONE;
    }

    public static int[] getMaintenanceBoxInformation() {
        return StandInPrinter.maintenanceBox();
    }
}
