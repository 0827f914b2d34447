/*
 * Wraps the native escpr-wifidirect library, which the static block loads when the class is first
 * used. Its native methods initialise, search, cancel and release the driver, and they fill
 * ConnectStrings or AutoGoTimeoutInfo objects. findPrinterCB turns a printer record held in
 * printerList into a Handler message, and javaDebugCB logs debugString; each of them empties its
 * field after use.
 */
package com.epson.mobilephone.common.wifidirect;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class escprLib {

    public static final String DEVICE_TYPE         = "type";
    public static final String PRINTER_SERIAL_NO  = "serial_no";
    public static final String PRINTER_MANIFACTURER = "manufacturer";
    public static final String PRINTER_NAME        = "name";
    public static final String PRINTER_ID          = "id";
    public static final String SCANNER_ID          = "scanner_id";

    private String   printerList;
    private boolean  mIsSearch;
    private Handler  mHandler;
    int              mIdFound;
    // result
    public static final int          EPS_ERR_NONE              = 0;
    public static final int          EPS_ERR_LIB_INTIALIZED    = -1050;
    public static final int          EPS_ERR_COMM_ERROR        = -1100;
    public static final int	         EPS_ERR_PRINTER_NOT_FOUND = -1300;
    // Printer type definition
    public static final int          EPS_PROTOCOL_NET		        = 0xc0;
    public static final int          EPS_PROTOCOL_RAW			      = 0x80;
    public static final int          EPS_PROTOCOL_LPR			      = 0x40;
    public static final int          EPS_FIND_CANCELED			      = 0x2A;
    public static final String PRINTER_IP	     	    = "ip";
    public static final String PRINTER_MACADDRESS	  = "mac";
    private String   debugString;

    static{
        System.out.println("begin load escpr-wifidirect lib");
        System.loadLibrary("escpr-wifidirect");
        System.out.println("load escpr-wifidirect lib finish");
    }

    /**
     * Has no Java caller here. It splits printerList on "||" and maps fields 3, 4, 5, 7, 8, 9 and
     * 10 into the bundle. The record needs at least 11 fields, and field 10 must be a decimal
     * integer, or an exception is thrown. A 12-field record supplies its serial from field 11,
     * while an 11-field record gets "".
     */
    private void findPrinterCB(){
        String[]  result;

        if(printerList != null && printerList.length() > 0) {
            EPLog.e(getClass().getName(), "EXTRACT Printer information: " + printerList);
            result = printerList.split("\\|\\|");
            // A message is sent only while searching is on and a handler is set. Otherwise the
            // record is logged and dropped.
            if(mIsSearch == true && mHandler != null) {
                Message miniMessge = Message.obtain();
                miniMessge.what = mIdFound;
                Bundle  tempBundle   = new Bundle();
                String serialNo = (result.length == 12 && result[11] != null) ? result[11] : "";
                tempBundle.putString(PRINTER_MANIFACTURER , result[3]);
                tempBundle.putString(PRINTER_NAME         , result[4]);
                tempBundle.putString(PRINTER_IP           , result[5]);
                tempBundle.putString(PRINTER_MACADDRESS   , result[7]);
                tempBundle.putString(PRINTER_ID           , result[8]);
                tempBundle.putString(SCANNER_ID           , result[9]);
                tempBundle.putInt(DEVICE_TYPE, Integer.parseInt(result[10]));
                tempBundle.putString(PRINTER_SERIAL_NO,serialNo);
                miniMessge.setData(tempBundle);
                mHandler.sendMessage(miniMessge);
            }
        }
        // Reset on every call, so each record is handled only once.
        printerList = "";
    }

    /**
     * Has no Java caller here. It logs debugString and then empties it.
     */
    private void javaDebugCB() {
        EPLog.i(getClass().getName(), debugString);
        debugString = "";
    }

    public native int epsWrapperInitDriver(int searchType);
    public native int epsWrapperFindPrinter(int timeout, int maxNum);
    public native int epsWrapperCancelFindPrinter();
    public native int epsWrapperReleaseDriver();

    /**
     * The handler receives found-printer messages, and mIdFound becomes their what code.
     */
    public void setHanlder(Handler mHandler,int mIdFound){
        this.mHandler    = mHandler;
        this.mIdFound    = mIdFound;
    }

    public void setSearchStt(boolean isSearch){
        this.mIsSearch   = isSearch;
    }

    /**
     * Returns the 16-byte MD5 digest of the input. If MD5 is unavailable, it returns a one-byte
     * array holding 0, which callers can tell apart by its length.
     */
    public static byte[] getMd5(byte[] str) {
        byte[] tmp = new byte[1];
        tmp[0] = 0;

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    public native int epsWrapperStartWifiDirect(char[] printerId);

    public static class ConnectStrings {
        String ssid;
        String password;
        String friendlyName;
        String modelName;
        String  printerIp;
        String  serialNo;
        String  printerId;
    }

    public native int epsWrapperGetConnectStrings(byte[] md5digested, ConnectStrings strings);
    public native int epsWrapperGetSetupConnectStrings(ConnectStrings strings);

    /**
     * AutoGo接続のタイムアウトの値を持つ
     */
    public static class AutoGoTimeoutInfo
    {
        /**
         * 最小限度のタイムアウト値
         */
        int min;
        /**
         * 最大限度のタイムアウト値
         */
        int max;
        /**
         * 現在のタイムアウト値
         */
        int cur;
    }

    /**
     * 指定したSSIDのAutoGo接続時のタイムアウト値を取得する
     * @param ssid SSID文字列
     * @param outTimeout 取得したタイムアウト値の格納先
     */
    public native int epsWrapperGetAutoGoTimeOutValues(char[] ssid, AutoGoTimeoutInfo outTimeout);

    /**
     * 指定したSSIDのAutoGoタイムアウト値を設定する
     * @param ssid SSID文字列
     * @param time タイムアウト値
     */
     public native int epsWrapperSetAutoGoTimeOut(char[] ssid, int time);

}
