package com.epson.mobilephone.common.escpr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.epson.mobilephone.common.maintain2.BatteryInfoEx;
import com.epson.mobilephone.common.maintain2.MaintainPrinterInfo2;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;

import epson.common.Constants;
import standin.StandInPrinter;

/**
 * Stand-in for the ESC/P-R print driver (a native library of the printer's maker, absent here): a
 * plain driver for the one stand-in printer on this machine (standin.StandInPrinter, answering at
 * standin.PrinterServer's address "127.0.0.1:PORT"). Search and probe find that printer; status,
 * ink, paper and subscription answers come from it; a print job keeps each page it is sent as an
 * image file in the printer's pages folder (setting standin.printer.pages). Found printers and
 * page progress reach the Handler given to setHanlder as the callers read them: what 0 (obj
 * "name||ip||id||serial||devicename" for search_printer2, null for the epsWrapper* calls; data
 * name, ip, id, serial_no, index, common_devicename; a search ends with obj "FINISH") and what 30
 * (arg1 percent). Settings: standin.printer.search.ms, how long a search listens for answers
 * (default 1500 ms, at most the caller's timeout).
 */
public class EscprLib {

    public static final int EPS_ERR_NONE = 0;
    public static final int EPS_ERR_LIB_INTIALIZED = -1050;
    public static final int EPS_ERR_PRINTER_NOT_FOUND = -1300;
    public static final int EPS_ERR_SEARCH_CANCELED = -1305;
    public static final int EPS_ERR_PRINTER_NOT_SET = -1351;
    public static final int EPS_ERR_INV_ARG = -1400;
    public static final int EPS_ERR_ID_MISMATCH = -500001;

    /** Paper sizes the printer takes: code, width and height in tenths of a millimetre. */
    private static final int[][] PAPER_SIZES = {
            {Constants.PaperName.EPS_MSID_A4.getCode(), 2100, 2970},
            {Constants.PaperName.EPS_MSID_LETTER.getCode(), 2159, 2794},
            {Constants.PaperName.EPS_MSID_4X6.getCode(), 1016, 1524},
            {Constants.PaperName.EPS_MSID_L.getCode(), 890, 1270}};
    /** A size the driver knows though the printer takes no such paper: the print service sizes documents by it. */
    private static final int[] A3 = {Constants.PaperName.EPS_MSID_A3.getCode(), 2970, 4200};
    private static final int EPS_MTID_PLAIN = Constants.MediaName.EPS_MTID_PLAIN.getCode();
    private static final int EPS_MTID_PGPHOTO = Constants.MediaName.EPS_MTID_PGPHOTO.getCode();
    private static final int LAYOUT_BORDERLESS = 1;
    private static final int LAYOUT_BORDERS = 2;
    private static final int QUALITY_STANDARD = 2;
    private static final int SOURCE_REAR = 1;
    private static final int DPI = 360;
    private static final int BORDER = 42;

    public enum nicFlg {EPS_NICPASSWORD_NONE, EPS_NICPASSWORD_ENABLE}

    public enum passwordType {EPS_APT_SERIAL, EPS_APT_RANDOM}

    public enum PrinterFirmInfoEx {MainVer, NetVer, FY, MarketID, NicFlg, UrlVer, updateProtcol}

    private static EscprLib instance;

    private Handler mHandler;
    private boolean mIsSearch;
    private volatile boolean mCancelSearch;
    private boolean mInitialized;
    private String mMediaDir;
    private boolean mSelected;
    private int mJobPaperSize = -1;
    private int mJobLayout = LAYOUT_BORDERS;
    private File mImage;
    private volatile boolean mCancelJob;
    private epsISubsUpdateStatusSyncTask mISubsTask;

    public static synchronized EscprLib getInstance() {
        if (instance == null) {
            instance = new EscprLib();
        }
        return instance;
    }

    public void setHanlder(Handler handler) {
        mHandler = handler;
    }

    public void setSearchStt(boolean isSearch) {
        mIsSearch = isSearch;
    }

    // ---- driver ----

    public synchronized int init_driver(Context context, String supportedMediaDir) {
        mMediaDir = supportedMediaDir;
        return initDriver();
    }

    public synchronized int epsWrapperInitDriver(Context context, int commMode) {
        return initDriver();
    }

    private int initDriver() {
        if (mInitialized) {
            return EPS_ERR_LIB_INTIALIZED;
        }
        mInitialized = true;
        return EPS_ERR_NONE;
    }

    public synchronized int release_driver() {
        mInitialized = false;
        mSelected = false;
        return EPS_ERR_NONE;
    }

    // ---- search and selection ----

    /** A search (no id and no ip) or a probe of one printer by id or ip. */
    public int search_printer2(String id, String ip, int probeMethod, int timeoutSec) {
        if ((id == null || id.isEmpty()) && (ip == null || ip.isEmpty())) {
            return search(timeoutSec, true, true);
        }
        // a probe of one printer selects it and asks the app to go on (message 1, arg1 the result)
        int result = probe(id, ip, true, true);
        mSelected = result == EPS_ERR_NONE;
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(1, result, 0));
        }
        return result;
    }

    public int cancel_search_printer() {
        mCancelSearch = true;
        return EPS_ERR_SEARCH_CANCELED;
    }

    public int epsWrapperFindPrinter(int protocol, int timeoutSec) {
        return search(timeoutSec, mIsSearch, false);
    }

    public int epsWrapperCancelFindPrinter() {
        mCancelSearch = true;
        return EPS_ERR_NONE;
    }

    /**
     * Location 1 probes by printer id, 3 by IP; the printer answering at the IP with another id
     * gives EPS_ERR_ID_MISMATCH.
     */
    public int epsWrapperProbePrinter(int timeoutSec, String printerId, String printerIp, int location) {
        if (location == 1) {
            return probe(printerId, null, mIsSearch, false);
        }
        if (location == 3) {
            if (StandInPrinter.answersAt(printerIp) && printerId != null && !printerId.equals(StandInPrinter.id())) {
                return EPS_ERR_ID_MISMATCH;
            }
            return probe(null, printerIp, mIsSearch, false);
        }
        return EPS_ERR_PRINTER_NOT_FOUND;
    }

    private int search(int timeoutSec, boolean notify, boolean text) {
        mCancelSearch = false;
        if (notify && standin.PrinterWlan.onNetwork()) {
            notifyFound(text);
        }
        long listen = Math.min(timeoutSec * 1000L, Long.getLong("standin.printer.search.ms", 1500L));
        long end = System.currentTimeMillis() + listen;
        while (!mCancelSearch && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // the end of the search: obj "FINISH"
        Handler handler = mHandler;
        if (notify && handler != null) {
            handler.sendMessage(handler.obtainMessage(0, "FINISH"));
        }
        return EPS_ERR_NONE;
    }

    private int probe(String id, String ip, boolean notify, boolean text) {
        boolean found = (id != null && id.equals(StandInPrinter.id())) || StandInPrinter.answersAt(ip);
        if (!found || !standin.PrinterWlan.onNetwork()) {
            return EPS_ERR_PRINTER_NOT_FOUND;
        }
        if (notify) {
            notifyFound(text);
        }
        return EPS_ERR_NONE;
    }

    /**
     * search_printer2 (EpsonService) reads the printer's line from obj; the epsWrapper* search and
     * probe callers read the data, and take a String obj for the end of a search.
     */
    private void notifyFound(boolean text) {
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        String name = StandInPrinter.name();
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = text ? name + "||" + StandInPrinter.address() + "||" + StandInPrinter.id() + "||"
                + StandInPrinter.serial() + "||" + name : null;
        Bundle data = new Bundle();
        data.putString("name", name);
        data.putString("ip", StandInPrinter.address());
        data.putString("id", StandInPrinter.id());
        data.putString("serial_no", StandInPrinter.serial());
        data.putString("index", "0");
        data.putString("common_devicename", name);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /** Selects the n-th printer of the last search or probe; there is one, at index 0. */
    public synchronized int set_printer(int index) {
        mSelected = index == 0;
        return mSelected ? EPS_ERR_NONE : EPS_ERR_INV_ARG;
    }

    public int epsWrapperSetPrinter(int index) {
        return set_printer(index);
    }

    public String epsWrapperGetIp() {
        return mSelected ? StandInPrinter.address() : null;
    }

    public String epsWrapperGetId() {
        return mSelected ? StandInPrinter.id() : null;
    }

    /** The printer's language, 1 (ESC/P-R): its pages are made at 360 dpi. */
    public int get_lang() {
        return 1;
    }

    public int epsWrapperGetLang() {
        return get_lang();
    }

    // ---- status, ink, maintenance ----

    public int epsWrapperGetStatus(int[] status) {
        if (!mSelected) {
            return EPS_ERR_PRINTER_NOT_SET;
        }
        StandInPrinter.fillStatus(status);
        return EPS_ERR_NONE;
    }

    public int[] get_printer_status() {
        int[] status = new int[3];
        StandInPrinter.fillStatus(status);
        return status;
    }

    public int epsWrapperGetInkInfo(MaintainPrinterInfo2 info) {
        if (!mSelected) {
            return EPS_ERR_PRINTER_NOT_SET;
        }
        StandInPrinter.fillInkInfo(info);
        return EPS_ERR_NONE;
    }

    public int epsWrapperDoMainteCmd(int cmd) {
        return mSelected ? StandInPrinter.maintenance(cmd) : EPS_ERR_PRINTER_NOT_SET;
    }

    public int[] epsWrapperGetMaintenanceBoxInformation() {
        return mSelected ? StandInPrinter.maintenanceBox() : null;
    }

    public int getBatteryInfoEx(BatteryInfoEx info) {
        if (!mSelected) {
            return EPS_ERR_PRINTER_NOT_SET;
        }
        int[] battery = StandInPrinter.battery();
        info.powerSourceType = battery[0];
        info.number = battery[1];
        info.batteryState = new int[]{battery[2]};
        info.batteryRemain = new int[]{battery[3]};
        return EPS_ERR_NONE;
    }

    public int getFirmwareInfoEx(EnumMap<PrinterFirmInfoEx, String> info) {
        if (!mSelected) {
            return EPS_ERR_PRINTER_NOT_SET;
        }
        info.put(PrinterFirmInfoEx.MainVer, StandInPrinter.firmwareVersion());
        info.put(PrinterFirmInfoEx.NetVer, StandInPrinter.NET_VERSION);
        info.put(PrinterFirmInfoEx.MarketID, StandInPrinter.MARKET_ID);
        info.put(PrinterFirmInfoEx.NicFlg, nicFlg.EPS_NICPASSWORD_NONE.name());
        info.put(PrinterFirmInfoEx.UrlVer, "00");
        info.put(PrinterFirmInfoEx.updateProtcol, "EPS_FIRMUPDATE_HTTP");
        return EPS_ERR_NONE;
    }

    // ---- paper and media ----

    private static int[] paper(int size) {
        for (int[] p : PAPER_SIZES) {
            if (p[0] == size) {
                return p;
            }
        }
        return null;
    }

    private static int px(int tenthMm) {
        return (int) Math.round(tenthMm / 254.0 * DPI);
    }

    /**
     * {width, height, bordered width, bordered height, borderless left, borderless top, borderless
     * width, borderless height} in pixels, or null for a size the printer does not take.
     */
    public int[] epsWrapperGetMediaInfo(int size, int resolution) {
        int[] p = paper(size);
        if (p == null && size == A3[0]) {
            p = A3;
        }
        if (p == null) {
            return null;
        }
        int w = px(p[1]);
        int h = px(p[2]);
        return new int[]{w, h, w - 2 * BORDER, h - 2 * BORDER, 0, 0, w, h};
    }

    /** The paper loaded: status, number of sources, then source, size and type of each (A4 plain paper in the rear tray). */
    public int[] epsWrapperGetPaperInfo() {
        return new int[]{0, 1, epson.common.Constants.EPS_MPID_REAR, PAPER_SIZES[0][0], EPS_MTID_PLAIN};
    }

    public int[] get_paper_size() {
        int[] sizes = new int[PAPER_SIZES.length];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = PAPER_SIZES[i][0];
        }
        return sizes;
    }

    /** The types of the size at this position of get_paper_size(), as the print service asks. */
    public int[] get_paper_type(int sizeIndex) {
        return sizeIndex < 0 || sizeIndex >= PAPER_SIZES.length ? new int[0] : types(PAPER_SIZES[sizeIndex]);
    }

    /** Plain paper in the two large sizes, photo paper in all. */
    private static int[] types(int[] p) {
        return p[1] >= 2000 ? new int[]{EPS_MTID_PLAIN, EPS_MTID_PGPHOTO} : new int[]{EPS_MTID_PGPHOTO};
    }

    public int[] get_layout(int size, int type) {
        return new int[]{LAYOUT_BORDERLESS, LAYOUT_BORDERS};
    }

    public int[] get_quality(int size, int type) {
        return new int[]{QUALITY_STANDARD};
    }

    public int[] get_paper_source(int size, int type) {
        return new int[]{SOURCE_REAR};
    }

    public int[] get_color(int size, int type) {
        return new int[]{0, 1};
    }

    /** No duplex unit. */
    public int get_duplex(int size, int type) {
        return 0;
    }

    public boolean pageS_needRotate2(int size) {
        return false;
    }

    /** 1: 360 dpi. */
    public int get_start_job_resolution2() {
        return 1;
    }

    public int get_supported_media2() {
        return mMediaDir == null ? EPS_ERR_INV_ARG : epsWrapperGetSupportedMedia(mMediaDir);
    }

    /**
     * Writes the printer's media into dir: supported_media.dat (per size: its code, the number
     * of its paper types and two type slots) and
     * area_info.dat (sizes and margins, read by Info_paper), both little-endian int32.
     */
    public int epsWrapperGetSupportedMedia(String dir) {
        if (!mSelected) {
            return EPS_ERR_PRINTER_NOT_SET;
        }
        try {
            new File(dir).mkdirs();
            ByteBuffer media = ByteBuffer.allocate(4 + 16 * PAPER_SIZES.length).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer area = ByteBuffer.allocate(4 + 56 * PAPER_SIZES.length).order(ByteOrder.LITTLE_ENDIAN);
            media.putInt(PAPER_SIZES.length);
            area.putInt(PAPER_SIZES.length);
            for (int[] p : PAPER_SIZES) {
                int[] types = types(p);
                media.putInt(p[0]).putInt(types.length).putInt(types[0]).putInt(types.length > 1 ? types[1] : 0);
                int[] info = epsWrapperGetMediaInfo(p[0], 1);
                area.putInt(p[0]).putInt(info[0]).putInt(info[1]).putInt(2);
                area.putInt(LAYOUT_BORDERLESS).putInt(0).putInt(0).putInt(0).putInt(0);
                area.putInt(LAYOUT_BORDERS).putInt(BORDER).putInt(BORDER).putInt(BORDER).putInt(BORDER);
            }
            write(new File(dir, "supported_media.dat"), media.array());
            write(new File(dir, "area_info.dat"), area.array());
            return EPS_ERR_NONE;
        } catch (IOException e) {
            return EPS_ERR_INV_ARG;
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write(bytes);
        }
    }

    /** {width, height} in pixels that a page of the current job fills. */
    public int[] get_printable_area() {
        int[] info = epsWrapperGetMediaInfo(mJobPaperSize, 1);
        if (info == null) {
            return new int[]{0, 0};
        }
        return mJobLayout == LAYOUT_BORDERLESS ? new int[]{info[6], info[7]} : new int[]{info[2], info[3]};
    }

    // ---- printing ----

    public void epsWrapperSetFlagProcessingAPF(boolean processing) {
    }

    public synchronized int start_job2(int size, int type, int layout, int quality, int source, int color,
                                       int duplex, int copies, int brightness, int contrast, int saturation,
                                       boolean runThread) {
        if (!mSelected) {
            return EPS_ERR_PRINTER_NOT_SET;
        }
        if (paper(size) == null) {
            return EPS_ERR_INV_ARG;
        }
        mJobPaperSize = size;
        mJobLayout = layout;
        mCancelJob = false;
        StandInPrinter.setState(StandInPrinter.STATE_PRINTING);
        return EPS_ERR_NONE;
    }

    public int start_page() {
        return mJobPaperSize < 0 ? EPS_ERR_INV_ARG : EPS_ERR_NONE;
    }

    /** Takes the page image file (BMP, JPEG or PNG) that print_page sends. */
    public int init_image(String fileName) {
        File file = fileName == null ? null : new File(fileName);
        if (file == null || !file.isFile()) {
            return EPS_ERR_INV_ARG;
        }
        mImage = file;
        return EPS_ERR_NONE;
    }

    public int print_page() {
        if (mImage == null || mCancelJob) {
            return EPS_ERR_INV_ARG;
        }
        try {
            StandInPrinter.printFile(mImage);
        } catch (IOException e) {
            return EPS_ERR_INV_ARG;
        }
        Handler handler = mHandler;
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(30, 100, 0));
        }
        return EPS_ERR_NONE;
    }

    public int release_image() {
        mImage = null;
        return EPS_ERR_NONE;
    }

    public int end_page(boolean nextPage) {
        return EPS_ERR_NONE;
    }

    public synchronized int end_job() {
        mJobPaperSize = -1;
        mImage = null;
        StandInPrinter.setState(StandInPrinter.STATE_IDLE);
        return EPS_ERR_NONE;
    }

    public int cancel_print() {
        mCancelJob = true;
        return EPS_ERR_NONE;
    }

    public void confirm_cancel(boolean cancel) {
        if (cancel) {
            mCancelJob = true;
        }
    }

    public int confirm_continue(boolean isContinue) {
        return EPS_ERR_NONE;
    }

    // ---- ink subscription (the printer has none) ----

    public int epsGetReadyPrintStatus(EPS_READYPRINTINFO info) {
        info.subscriptionStatus = 0;
        info.subscriptionError = 0;
        info.subscriptionErrorCode = 0;
        return EPS_ERR_NONE;
    }

    public int epsISubsGetStatus(int[] status) {
        status[0] = 0;
        return EPS_ERR_NONE;
    }

    public int epsISubsUpdateStatus() {
        return EPS_ERR_NONE;
    }

    public int epsISubsGetUpdateResult(int[] result) {
        result[0] = 0;
        return EPS_ERR_NONE;
    }

    public void get_epsISubsUpdateStatus(epsISubsUpdateStatusCallback callback) {
        mISubsTask = new epsISubsUpdateStatusSyncTask(callback);
        mISubsTask.execute();
    }

    public void cancel_epsISubsUpdateStatus() {
        if (mISubsTask != null) {
            mISubsTask.setCancel();
        }
    }

    // ---- MIB, administrator and setup calls ----

    public int setMibIOInformation(int type, int commMode, String ip, EPS_MIBIOFunc mibIO) {
        mMibIO = mibIO;
        return EPS_ERR_NONE;
    }

    /** Where MIB requests go: through this (for example over Bluetooth), or with none over the network. */
    private volatile EPS_MIBIOFunc mMibIO;

    /** A MIB request that went unanswered. */
    private static final int EPS_ERR_MIB_UNANSWERED = -1100;

    /**
     * Sends one request to the printer's MIB agent (standin.PrinterMib) and returns its answer:
     * the result code, then the value asked for, if any.
     */
    private String[] mib(String request) {
        byte[] out = request.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        EPS_MIBIOFunc mibIO = mMibIO;
        if (mibIO == null) {
            return new String(standin.PrinterMib.answer(out), java.nio.charset.StandardCharsets.UTF_8).split("\n", 2);
        }
        MIBDataBlock write = new MIBDataBlock();
        write.buf = out;
        write.bufSize = out.length;
        MIBDataBlock read = new MIBDataBlock();
        read.buf = new byte[1024];
        if (mibIO.mibIOFunc(0, out.length, "", write, read) != 0) {
            return new String[]{String.valueOf(EPS_ERR_MIB_UNANSWERED)};
        }
        return new String(read.buf, 0, read.bufSize, java.nio.charset.StandardCharsets.UTF_8).split("\n", 2);
    }

    /** The answer's code; its value, if any, appended to the buffer. */
    private int mib(String request, StringBuffer value) {
        String[] answer = mib(request);
        if (answer.length > 1 && value != null) {
            value.append(answer[1]);
        }
        return Integer.parseInt(answer[0]);
    }

    /** Whether the printer's file sharing (its memory card) speaks SMB1: standin.printer.smb1, default true. */
    public int getSMB1VersionSupport(boolean[] smb1) {
        smb1[0] = Boolean.parseBoolean(System.getProperty("standin.printer.smb1", "true"));
        return EPS_ERR_NONE;
    }

    /** The printer's SNMP engine id, made from its MAC address. */
    public String getEngineId(Context context) {
        return "800000" + StandInPrinter.mac();
    }

    /** The printer's administrator password is its serial number, and it is not locked. */
    public int epwWrapperIsAdminLocked(nicFlg[] flg) {
        flg[0] = nicFlg.EPS_NICPASSWORD_NONE;
        return EPS_ERR_NONE;
    }

    public int epwWrapperGetDefaultAdminPasswordType(passwordType[] type) {
        type[0] = passwordType.EPS_APT_SERIAL;
        return EPS_ERR_NONE;
    }

    public int epwWrapperTryAdminLogin(String ip, String engineId) {
        return StandInPrinter.answersAt(ip) ? EPS_ERR_NONE : EPS_ERR_PRINTER_NOT_FOUND;
    }

    public int epwWrapperTryAdminLoginEx(String ip, String password) {
        if (!StandInPrinter.answersAt(ip)) {
            return EPS_ERR_PRINTER_NOT_FOUND;
        }
        return StandInPrinter.serial().equals(password) ? EPS_ERR_NONE : EPS_ERR_INV_ARG;
    }

    public int secLogin(byte[] engineId, String password) {
        return password.isEmpty() || StandInPrinter.serial().equals(password) ? EPS_ERR_NONE : EPS_ERR_INV_ARG;
    }

    public int SecLogout() {
        return EPS_ERR_NONE;
    }

    public int getSerial(StringBuffer serial) {
        serial.append(StandInPrinter.serial());
        return EPS_ERR_NONE;
    }

    public int getMacAddress(StringBuffer mac) {
        mac.append(StandInPrinter.mac());
        return EPS_ERR_NONE;
    }

    /** The index-th wireless network the printer sees (from 1); none past the last. */
    public int getESSIDList(byte index, StringBuffer ssid) {
        return mib("GET essid " + index, ssid);
    }

    public int secSetSSID(String ssid) {
        return mib("SET ssid " + ssid, null);
    }

    public int secSetSecurityType(int type) {
        return mib("SET securityType " + type, null);
    }

    public int secSetPassword(String password) {
        return mib("SET passphrase " + password, null);
    }

    public int secRebootNWwithBLE() {
        return mib("RESTART wlan", null);
    }
}
