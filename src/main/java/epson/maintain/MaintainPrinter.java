/*
 * Gives the app one shared handle on the escprLib printer wrapper, holding a single
 * MaintainPrinterInfo and a selected search position. Each do/get method forwards to one escprLib
 * call and returns its result code or data unchanged. Searching, probing, status, ink, paper,
 * firmware, battery, maintenance-box and maintenance-command calls all hold one static lock, so
 * only one of them runs at a time. Driver init/release, language, IP, ID, cancel, set-printer and
 * media-info calls skip the lock. A search with doFindPrinter, then setMSearchPos and
 * doSetPrinter, selects the printer used by later calls.
 */
package epson.maintain;

import android.content.Context;

import epson.print.Util.EPLog;

import java.util.EnumMap;

public class MaintainPrinter {
	
	/**
	 * Created lazily by getInstance and then reused for every later caller.
	 */
	private static MaintainPrinter maintainPrinter = null;
	/**
	 * One static lock shared by every synchronized block below, so a long search or probe blocks
	 * status and ink queries until it returns.
	 */
	private static Object lockObj = new Object();
	protected escprLib mEscpLib = null;
	protected MaintainPrinterInfo mPrinterInfor = null;
	/**
	 * Index handed to epsWrapperSetPrinter by doSetPrinter; stays 0 until setMSearchPos changes
	 * it.
	 */
	protected int mSearchPos = 0;
	public static final int STATUS_IDEL			=	0;
	public static final int STATUS_PRINTING		=	1;
	public static final int STATUS_BUSY		    =	2;
	public static final int STATUS_CANCELLING	=	3;
	public static final int STATUS_ERROR		=	4;
	
	private MaintainPrinter(){
		mEscpLib = escprLib.getInstance();
		mPrinterInfor = new MaintainPrinterInfo();
	}
	
	/**
	 * The null check runs outside lockObj; after the first call every call returns the same
	 * object.
	 */
	public static MaintainPrinter getInstance(){
		if(maintainPrinter == null){
			maintainPrinter =  new MaintainPrinter();
		}
		return maintainPrinter;
		
	}
	
	public void setMSearchPos(int mSearchPos) {
		this.mSearchPos = mSearchPos;
	}

	public escprLib getMEscpLib() {
		return mEscpLib;
	}

	public MaintainPrinterInfo getMPrinterInfor() {
		return mPrinterInfor;
	}

	public int getMSearchPos() {
		return mSearchPos;
	}

	public  int doInitDriver(int nMsgKind) {
		EPLog.i("MaintainPrinter", "**********doInitDriver************");
		return mEscpLib.epsWrapperInitDriver(nMsgKind);
	}
	public  int doReleaseDriver() {
		return mEscpLib.epsWrapperReleaseDriver();
	}
	public  int doFindPrinter(int nInterface, int nTimeout) {
		synchronized(lockObj){
			EPLog.i("MaintainPrinter", "**********Call do find printer************");
			// The search flag is set here and cleared only by doCancelFindPrinter.
			mEscpLib.setSearchStt(true);
			// The address check is reset before each search, as doProbePrinter also does before a
			// probe.
			mEscpLib.resetIPAdressCheck();
			int ret = mEscpLib.epsWrapperFindPrinter(nInterface, nTimeout);
			EPLog.i("MaintainPrinter", "**********Finish do find printer************");
			return ret;
		}
	}
	public  int doGetLang() {
		return mEscpLib.epsWrapperGetLang();
	}
	public  String doGetIp(){
		return mEscpLib.epsWrapperGetIp();
	}
	public  String doGetId(){
		return mEscpLib.epsWrapperGetId();
	}
	/**
	 * This method takes no lock, so it can run while doFindPrinter still holds lockObj and is
	 * waiting in epsWrapperFindPrinter.
	 */
	public  int doCancelFindPrinter() {
		mEscpLib.setSearchStt(false);
		return 	mEscpLib.epsWrapperCancelFindPrinter();
	}
	public  int doSetPrinter() {
		// Uses whatever index setMSearchPos stored last, or 0 if it was never called.
		int ret = mEscpLib.epsWrapperSetPrinter(mSearchPos);
		return ret;
	}
	public  int doGetStatus() {
		synchronized(lockObj){
			// Passes the info object's own status array; getStatus later returns that same array
			// reference.
			return mEscpLib.epsWrapperGetStatus(mPrinterInfor.getMStatus());
		}
	}
	
	public int doDoMainteCmd(int cmd){
		synchronized(lockObj){
			EPLog.i("MaintainPrinter", "**********doDoMainteCmd************");
			return mEscpLib.epsWrapperDoMainteCmd(cmd);
		}
	}
	
	public int doGetInkInfo(){
		synchronized(lockObj){
			// Passes the shared info object, the same one getMPrinterInfor returns to callers who
			// then read the ink getters.
			return mEscpLib.epsWrapperGetInkInfo(mPrinterInfor);
		}
	}

	public int doProbePrinter(int nTimeout, String pid, String pip, int inf){
		synchronized(lockObj){
			EPLog.i("MaintainPrinter", "**********Call doProbePrinter************");
			mEscpLib.resetIPAdressCheck();
			int ret = mEscpLib.epsWrapperProbePrinter(nTimeout, pid, pip, inf);
			EPLog.i("MaintainPrinter", "**********Finish doProbePrinter************");
			return ret;
		}
	}

	int[] getStatus() {
		return getMPrinterInfor().getMStatus();
	}
	
	/**
	 * Unlike getPaperInfo just below, this call runs outside lockObj.
	 */
	public int[] getMediaInfo(int id, int resolution) {
		return getMEscpLib().epsWrapperGetMediaInfo(id, resolution);
	}

	public int[] getPaperInfo  (){
		synchronized(lockObj){
			return getMEscpLib().epsWrapperGetPaperInfo();
		}
	}

	public int getFirmwareInfo(EnumMap<escprLib.PrinterFirmInfo, String> fwInfo) {
		synchronized(lockObj){
			return mEscpLib.getFirmwareInfo(fwInfo);
		}
	}
	public int getBatteryInfo(BatteryInfo info) {
		synchronized(lockObj){
			return mEscpLib.getBatteryInfo(info);
		}
	}
	public int[] getMaintenanceBoxInformation(){
		synchronized(lockObj){
			return mEscpLib.epsWrapperGetMaintenanceBoxInformation();
		}
	}
}
