/*
 * Singleton bridge to the native escpr-maintenance library for finding, probing and maintaining
 * printers. Java methods forward to native calls, and callback methods turn results into logs, a
 * Handler message or a choice value. Probing by IP shares printerIp, printerId and bInvalidId with
 * findPrinterCB, which flags a reply whose id differs from the expected one.
 */
package epson.maintain;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import epson.print.Util.EPLog;

import java.util.EnumMap;

public class escprLib {
	public static final int EPS_ERR_NONE = 0;
	public static final int EPS_ERR_LIB_INTIALIZED = -1050;
	public static final int EPS_ERR_COMM_ERROR = -1100;
	public static final int EPS_ERR_PRINTER_NOT_FOUND = -1300;
	public static final int EPS_FIND_CANCELED = 42;
	public static final int EPS_PROTOCOL_RAW = 0x0080;
	public static final int EPS_PROTOCOL_LPR = 0x0040;
	public static final int EPS_PROTOCOL_NET = 0x00C0;
	
	public final int EPS_CANCEL 		= 1;
	public final int EPS_OK     		= 2;
	public final int EPS_CONTINUE		= 4;
	/**
	 * These combine bit flags: 3 is CANCEL (1) plus OK (2), and 5 is CANCEL (1) plus CONTINUE (4).
	 */
	public final int EPS_OK_CANCEL      = 3;
	public final int EPS_CANCEL_CONTINUE     = 5;
	
	static{
		System.out.println("begin load escpr-maintenance lib");
		// Runs once at class initialization, so the library is loaded before any native method of
		// this class can run.
		System.loadLibrary("escpr-maintenance");
		System.out.println("load escpr-maintenance lib finish");
	}
	
	private static escprLib instance;

	public static synchronized escprLib getInstance() {
		if (instance == null) {
			instance = new escprLib();
		}
		return instance;
	}

	public enum PrinterFirmInfo { MainVer, NetVer }

	private String printerList;
	volatile String printerIp;
	volatile String printerId;
	volatile boolean bInvalidId = false;
	
	private Handler mHandler;
	private boolean mIsSearch;


	/**
	 * Location 1 probes by id (native type 1) and location 3 probes by IP (native type 2); any
	 * other location, or an empty target, returns EPS_ERR_PRINTER_NOT_FOUND without probing.
	 */
	public int epsWrapperProbePrinter(int nTimeout, String printerId, String printerIp, int location) {
		int nRet = EPS_ERR_PRINTER_NOT_FOUND;		
		        
        switch (location) {
        case 1:
        	if (printerId != null && printerId.length()>0) {
        		nRet = epsWrapperProbePrinter(nTimeout, 1, printerId.toCharArray());	
        	}
        	break;
        case 3:
        	if (printerIp != null && printerIp.length() > 0) {
        		// Stored before the native call so findPrinterCB can compare the reply against
        		// them; bInvalidId is not cleared here, so resetIPAdressCheck must run before a
        		// new probe or an old mismatch still yields the error code.
        		this.printerIp = printerIp;
        		this.printerId = printerId;
        		nRet = epsWrapperProbePrinter(nTimeout, 2, printerIp.toCharArray());
        		// The IP answered, but with a different printer id
        		if (nRet == EPS_ERR_NONE && bInvalidId) {
            		nRet = -500001;
            	}
        	}
            break;        	
        }

		return nRet;
	}

	private native int epsWrapperProbePrinter(int nTimeout, int locationType, char[] target);

	public void resetIPAdressCheck(){
		this.printerId = null;
		this.printerIp = null;
		bInvalidId = false;
	}
   
    public native int epsWrapperInitDriver(int protocol);
    public native int epsWrapperReleaseDriver();
    public native int epsWrapperFindPrinter(int type ,int timeout);
    public native int epsWrapperSetPrinter(int pos);
    public native int epsWrapperGetStatus(int[] status);
    public native String epsWrapperGetIp();
    public native String epsWrapperGetId();
    public native int epsWrapperGetLang();
    public native int epsWrapperCancelFindPrinter();
    public native int epsWrapperDoMainteCmd(int cmd);
    public native int epsWrapperGetSupportedMedia();
    
    public native int epsWrapperGetInkInfo(MaintainPrinterInfo inkInfo);
    public native int[] epsWrapperGetMediaInfo(int id, int resolution);
    public native int[] epsWrapperGetPaperInfo();
    public native int getFirmwareInfo(EnumMap<PrinterFirmInfo, String> fwInfo);
    public native int getBatteryInfo(BatteryInfo info);
    public native int[] epsWrapperGetMaintenanceBoxInformation();
    
    /**
     * Logs status, error code and job-continue flag from the first three entries, so status needs
     * at least three elements.
     */
    public void	updateStatusCB(int[] status){
        EPLog.i(this.getClass().getName(), "updateStatusCB() call\n");
        EPLog.i(this.getClass().getName(), "printer status: " + status[0]);
        EPLog.i(this.getClass().getName(), "error code:     " + status[1]);
        EPLog.i(this.getClass().getName(), "job continue:   " + status[2]);
    }
    
    /**
     * Splits printerList on "||" into name at index 1, IP at 2 and id at 4, plus a serial at 5
     * only when exactly six fields arrive, so "A||B||C||D||E||F" gives serial F while five fields
     * give an empty serial. The list is emptied afterwards so the next record starts fresh.
     */
    private void findPrinterCB(){
    	int nPrnInfoItems = 6;
    	
        if ((null != printerList) && (printerList.length() > 0)) {
        	EPLog.i(this.getClass().getName(), "EXTRACT Printer information: " + printerList);
        	
        	String[] printInfo = printerList.split("\\|\\|");
        	
        	if (this.printerIp != null && this.printerId != null 
        			&& this.printerIp.equals(printInfo[2]) && !this.printerId.equals(printInfo[4])) {
        		bInvalidId = true;
        		EPLog.e(this.getClass().getName(), "Invalid IP Printer: Expected = " + printerId);
        	}
        	else if (mIsSearch && mHandler != null) {
        		
        		// Sent only while searching with a Handler set (see setSearchStt and setHanlder),
        		// as message what 3 with Bundle keys name, ip, id and serial_no.
        		Message mesg = Message.obtain();
        		mesg.what = 3;
        		
        		Bundle data = new Bundle();
        		
        		String sSerialNum = "";
        		if (printInfo.length == nPrnInfoItems && printInfo[5] != null) {
        			sSerialNum = printInfo[5];
        		}
        		data.putString("name", printInfo[1]);
        		data.putString("ip", printInfo[2]);
        		data.putString("id", printInfo[4]);
        		data.putString("serial_no", sSerialNum);
        		mesg.setData(data);
        		mHandler.sendMessage(mesg);  
        	}
         };
         printerList = "";   
    }

	/**
	 * Reads the error type from buf[0] and the choice type from buf[1], but the switch has only a
	 * default branch, so every call returns EPS_CANCEL (1).
	 */
	public int epsWrapperPrintErrorNotifyCB(int[] buf) {
		System.out.println("epsWrapperPrintErrorNotifyCB() call");
		int nType = buf[0];
		int nChoiceType = buf[1];
		System.out.println("printer error" + nType + ";;;choice type: " + nChoiceType);
		int nRet;
		
		switch (nChoiceType) {
			default:
				nRet = EPS_CANCEL;
		}		
		return nRet;
		
	}
    
    
    private String debugString;
    
    /**
     * Logs debugString, then clears it so the same text is not logged twice.
     */
    private void javaDebugCB(){
        EPLog.i(this.getClass().getName(), debugString);
        debugString = "";
    }
    
    
    public void setHanlder(Handler mainUIHandler){
    	mHandler = mainUIHandler;
    } 
    public void setSearchStt(boolean isSearched){
    	mIsSearch = isSearched;
    }
}
