/*
 * Creates one shared instance on first use. It holds the driver handle, one printer info object
 * that the status and ink calls pass to the driver, and the selected search index. doSetPrinter
 * uses whatever index setMSearchPos stored last, and 0 if it was never set. The calls that take
 * lockObj exclude one another, while the driver init, search cancel, language, address, id,
 * set-printer and media calls go straight to the driver.
 */
package com.epson.mobilephone.common.maintain2;

import android.content.Context;

import com.epson.mobilephone.common.escpr.EscprLib;

import epson.print.Util.EPLog;

import java.util.EnumMap;

/**
 * Singleton front end to the print driver (EscprLib) for search, probe, status, ink, battery and
 * maintenance, as epson.maintain.MaintainPrinter is for the older maintenance library: the same
 * members, over the driver whose found-printer messages the newer screens read. The lockObj-guarded
 * methods run one at a time.
 */
public class MaintainPrinter2 {

    /**
     * Created on the first getInstance call; the method is static synchronized, so two threads
     * can't each create one.
     */
    private static MaintainPrinter2 maintainPrinter = null;
    /**
     * Static, so the exclusion holds for the whole process.
     */
    private static final Object lockObj = new Object();
    protected EscprLib mEscpLib = null;
    protected MaintainPrinterInfo2 mPrinterInfor = null;
    /**
     * Index into the last search's results, passed to the driver by doSetPrinter; it starts at 0.
     */
    protected int mSearchPos = 0;

    private MaintainPrinter2() {
        mEscpLib = EscprLib.getInstance();
        mPrinterInfor = new MaintainPrinterInfo2();
    }

    public static synchronized MaintainPrinter2 getInstance() {
        if (maintainPrinter == null) {
            maintainPrinter = new MaintainPrinter2();
        }
        return maintainPrinter;
    }

    public void setMSearchPos(int mSearchPos) {
        this.mSearchPos = mSearchPos;
    }

    public EscprLib getMEscpLib() {
        return mEscpLib;
    }

    public MaintainPrinterInfo2 getMPrinterInfor() {
        return mPrinterInfor;
    }

    public int doInitDriver(Context context, int nMsgKind) {
        EPLog.i("MaintainPrinter2", "**********doInitDriver************");
        return mEscpLib.epsWrapperInitDriver(context, nMsgKind);
    }

    public int doFindPrinter(int nInterface, int nTimeout) {
        synchronized (lockObj) {
            // Sets the search-state flag that doCancelFindPrinter clears.
            mEscpLib.setSearchStt(true);
            // The lock is held for the whole driver search, so status, ink and the other locked
            // calls from other threads wait until the search returns.
            return mEscpLib.epsWrapperFindPrinter(nInterface, nTimeout);
        }
    }

    public int doGetLang() {
        return mEscpLib.epsWrapperGetLang();
    }

    public String doGetIp() {
        return mEscpLib.epsWrapperGetIp();
    }

    public String doGetId() {
        return mEscpLib.epsWrapperGetId();
    }

    /**
     * Not synchronized: doFindPrinter holds lockObj for the whole search.
     */
    public int doCancelFindPrinter() {
        // The flag is cleared before the driver is asked to cancel.
        mEscpLib.setSearchStt(false);
        return mEscpLib.epsWrapperCancelFindPrinter();
    }

    /**
     * Selects the printer at the index set by setMSearchPos.
     */
    public int doSetPrinter() {
        return mEscpLib.epsWrapperSetPrinter(mSearchPos);
    }

    public int doGetStatus() {
        synchronized (lockObj) {
            // Passes the status object held in mPrinterInfor, so callers read the status through
            // getMPrinterInfor afterwards; the int returned comes straight from the driver.
            return mEscpLib.epsWrapperGetStatus(mPrinterInfor.getMStatus());
        }
    }

    public int doDoMainteCmd(int cmd) {
        synchronized (lockObj) {
            return mEscpLib.epsWrapperDoMainteCmd(cmd);
        }
    }

    public int doGetInkInfo() {
        synchronized (lockObj) {
            // Hands the whole shared info object to the driver, the same one getMPrinterInfor
            // returns.
            return mEscpLib.epsWrapperGetInkInfo(mPrinterInfor);
        }
    }

    public int doProbePrinter(int nTimeout, String pid, String pip, int inf) {
        synchronized (lockObj) {
            return mEscpLib.epsWrapperProbePrinter(nTimeout, pid, pip, inf);
        }
    }

    public int[] getMediaInfo(int id, int resolution) {
        // Unlike getPaperInfo, this call doesn't take lockObj.
        return mEscpLib.epsWrapperGetMediaInfo(id, resolution);
    }

    public int[] getPaperInfo() {
        synchronized (lockObj) {
            return mEscpLib.epsWrapperGetPaperInfo();
        }
    }

    public int getFirmwareInfoEx(EnumMap<EscprLib.PrinterFirmInfoEx, String> fwInfo) {
        synchronized (lockObj) {
            return mEscpLib.getFirmwareInfoEx(fwInfo);
        }
    }

    /**
     * The caller's BatteryInfoEx goes to the driver, and because it is Parcelable it can then be
     * put into a Bundle.
     */
    public int getBatteryInfo(BatteryInfoEx info) {
        synchronized (lockObj) {
            return mEscpLib.getBatteryInfoEx(info);
        }
    }

    public int[] getMaintenanceBoxInformation() {
        synchronized (lockObj) {
            return mEscpLib.epsWrapperGetMaintenanceBoxInformation();
        }
    }
}
