/*
 * Base type for the logger server client. Its hooks all do nothing, returning false or 0, and
 * getInstance always builds a LoggerServer from the internal data's context, an application name
 * and the application type.
 */
package com.epson.iprint.prtlogger2;

public class LoggerServerSuper {
	public static final int RETURN_VALUE_DO_NOTHING = 2;
	public static final int RETURN_VALUE_LOG_DISCARD_REQUEST = 1;
	public static final int RETURN_VALUE_NORMAL = 0;
	public static final int RETURN_VALUE_NO_COLLECTIOIN = 3;
	public static final int RETURN_VALUE_INVALUD_COUTRYCODE = 99;
	public static final int RETURN_VALUE_SERVERERROR = 100;
	
	public interface DriverLogDataMaker{
		public int  getDataSize();
		public void getBinData(byte[] bin,int size);
	}
	
	/**
	 * Uses AltAppModelName when it is non-empty; otherwise it indexes APP_MODEL_NAME by
	 * ApplicationType. A type outside 0–4 therefore throws ArrayIndexOutOfBoundsException.
	 */
	public static LoggerServerSuper getInstance(LoggerInternalData data,PrintSystemInfo presetSys){
		String AppName = presetSys.AltAppModelName;
		if(null==AppName || AppName.length()<=0){
			AppName= PrintSystemInfo.APP_MODEL_NAME[presetSys.ApplicationType];
		}
		return new LoggerServer(data.getContext(),AppName,presetSys.ApplicationType);
	}
	
	public boolean chekServerAscessTime(long currentTime) {
		return false;
	}

	public int checkServer(DriverLogDataMaker ld) {
		return 0;
	}
	
	public int startCollection() {return 0;}
	
	public int invokeUserRregistration(){return 0;}
	
}
