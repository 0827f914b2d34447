package com.epson.iprint.wifidirect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class escprLib {

	/** Error codes */
	public static final int EPS_ERR_NONE = 0;
	public static final int EPS_ERR_PRINTER_NOT_FOUND=-1300;
  	public static final int EPS_ERR_LIB_INTIALIZED=-1050;
	public static final int EPS_ERR_COMM_ERROR=-1100;
	public static final int EPS_FIND_CANCELED = 42;
	
	/** Printer device information */
    public static final String PRINTER_NAME="name";
    public static final String PRINTER_IP="ip";
    public static final String PRINTER_ID="id";
    public static final String PRINTER_SERIAL_NO="serial_no";
	
    /** protocol type */
    public static final int EPS_PROTOCOL_RAW = 0x80;
    public static final int EPS_PROTOCOL_LPR = 0x40;
    public static final int EPS_PROTOCOL_NET = 0xC0;
    
    private String printerList;
	private Handler mHandler;
	int mIdFound;
	private boolean mIsSearch;

	
	/**
	 * The list is split on "||". Fields 1, 2 and 4 are required; field 5 is the serial, used only
	 * when there are exactly six fields and otherwise sent as empty.
	 */
	private void findPrinterCB()
	{
		String [] printInfo;
		if(printerList != null && printerList.length() > 0)
		{
			EPLog.e(getClass().getName(), "EXTRACT Printer information: "+printerList);
			printInfo = printerList.split("\\|\\|");

			// A message is sent only while a search is active and a handler is set. The list is
			// cleared in every case.
			if(mIsSearch && (mHandler != null))
			{
				Message mesg = Message.obtain();
				mesg.what = mIdFound;
				Bundle data = new Bundle();
				String serial = "";
				if (printInfo.length == 6 && printInfo[5] != null) {
					serial = printInfo[5];
				}
				data.putString(PRINTER_NAME, printInfo[1]);
				data.putString(PRINTER_IP, printInfo[2]);
				data.putString(PRINTER_ID, printInfo[4]);
				data.putString(PRINTER_SERIAL_NO, serial);
				mesg.setData(data);
				mHandler.sendMessage(mesg);
			}
		}
		printerList = "";

	}

	
	private String debugString;
	/**
	 * Logs the pending text, then clears it for the next message.
	 */
	private void javaDebugCB()
	{
		EPLog.i(getClass().getName(), debugString);
		debugString="";

	}
	
	/**
	 * Loads the native library when the class is first initialized. If loading fails, the class
	 * and all its native methods are unusable.
	 */
	static
	{
		System.out.println("begin load escpr-wifidirect lib");
		System.loadLibrary("escpr-wifidirect");
		System.out.println("load escpr-wifidirect lib finish");
	}	

	
	public void setHanlder(Handler handler, int plmsgIdPrinterFound)
	{
		mHandler = handler;
		mIdFound = plmsgIdPrinterFound;
	}
	
	public void setSearchStt (boolean stt)
	{
		mIsSearch = stt;
	}
	
	/**
	 * Returns the 16-byte digest. If MD5 is unavailable it returns a one-byte array instead, so
	 * callers can tell the two apart by length.
	 */
	public static byte [] getMd5(byte[] s) {
		byte[] ret = new byte[1];
		try {
			// Create MD5 Hash
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			digest.update(s);
			ret = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/** Wrapper call to find available printers*/
	public native int epsWrapperFindPrinter (int protocol,int timeout);
	
	/** Wrapper call to open connect resources of driver*/
	public native int epsWrapperInitDriver (int protocol);
	
	
	/** Wrapper call to close connect resources of driver*/
	public native int epsWrapperReleaseDriver ();
	
	/** Wrapper call to cancel Search resources of driver*/
	public native int epsWrapperCancelFindPrinter ();
	
	/** Wrapper call to set the AutoGo timeout of the printer */
	public native int epsWrapperSetAutoGoTimeOut (char IP[], int TimeOutValue);
	
	public native int epsWrapperGetConnectStrings (byte[] pincode, ConnectStrings result);
	
	public native int epsWrapperGetSetupConnectStrings (ConnectStrings result);
	
	/** struct constant for Wrapper call */
    public static class ConnectStrings {
        String printerIp;
        String printerId;
        String modelName;
        String serialNo;
        String friendlyName;
        String ssid;
        String password;
    }
    
    /** struct constant for Wrapper call */
    public static class AutoGoTimeoutInfo {
    	int min;
    	int max;
    	int cur;
    }
    
    
    /** Wrapper call to get AutoGo Timeout min.max.current value*/
    public native int  epsWrapperGetAutoGoTimeOutValues(char IP[], AutoGoTimeoutInfo autoGoTinfo);
    
    
    /** Wrapper call to start Wi-Fi Direct on the printer */
    public native int epsWrapperStartWifiDirect(char IP[]);

}
