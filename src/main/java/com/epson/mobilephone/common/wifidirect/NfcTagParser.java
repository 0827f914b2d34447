/*
 * Reads printer connection data out of a fixed 290-byte tag payload by byte offset. parseTag must
 * succeed first, since every getter indexes the stored array. The getters then slice out the MAC
 * address, SSID, bit-inverted password and two IPv4 addresses, and fold several status bytes into
 * one int of bit flags.
 */
package com.epson.mobilephone.common.wifidirect;

import org.apache.commons.lang.ArrayUtils;

public class NfcTagParser {
    /**
     * Bits ORed into the result of getPrinterStatus; each is a distinct power of two, so the flags
     * can be tested separately.
     */
    public static final int FLAG_POWER_STATUS           = 1;
    public static final int FLAG_INFRASTRUCTURE         = 2;
    public static final int FLAG_SIMPLEAP_STATUS        = 4;
    public static final int FLAG_SIMPLEAP_STATUS_5G     = 16;
    public static final int FLAG_MAX_CONNECTED          = 256;
    public static final int FLAG_LOCKED_BY_ADMIN        = 65536;
    public static final int FLAG_DISABLE_WIFI           = 16777216;

    private static final int OFFSET_PASSWORD_LENGTH         = 0;  //byte
    private static final int OFFSET_PASSWORD                = 2;  //64byte
    private static final int OFFSET_MAX_CONNECT_SSID_LENGTH = 66; //byte
    private static final int OFFSET_MAX_CONNECTED           = 68; //byte
    private static final int OFFSET_SSID			        = 69;
	private static final int OFFSET_MACADDRESS				= 115;           //6byte
	private static final int OFFSET_POWER_STATUS	        = 114;		     //byte
	private static final int OFFSET_INFRASTRUCTURE	        = 130;		     //byte
	private static final int OFFSET_SIMPLEAP_STATUS         = 131;           //byte
	private static final int OFFSET_LOCKED_BY_ADMIN	        = 132;		     //byte
	private static final int OFFSET_DISABLE_WIFI	        = 133;		     //byte
	private static final int OFFSET_IPADDRESSV4				= 146;		     //4byte IPアドレス(Infrastructure)
    private static final int OFFSET_IPADDRESSV4_SIMPLEAP    = 258;           //4byte IPアドレス(SimpleAPv4)

	private static final int LENGTH_MACADDRESS				= 6;
    private static final int LENGTH_IPADDRESSV4				= 4;
    private static final int LENGTH_TAGDATA                 = 290;         //タグデータ長

    private static final String INVALID_IPADDRESSV4 = "0.0.0.0";

    /**
     * Holds the caller's array itself, not a copy, so changes the caller makes afterwards show
     * through the getters.
     */
    protected byte[] tagData = null;  //SmartDeviceから抽出された生のデータ

    /**
     * タグデータ解析
     * @param inpData タグデータ
     * @return
     */
    public boolean parseTag(byte[] inpData) {
        // A payload that is not exactly 290 bytes is rejected and leaves any earlier data in
        // place.
        if(inpData.length != LENGTH_TAGDATA) { //タグデータ長
            return false;
        } else {
            tagData = inpData;
        }
        return true;
    }

    /**
     * MAC Addressを返す(Infrastructure)
     * @return
     */
    public String getMacAddress() {

        byte[] macAddressByteAry = ArrayUtils.subarray(tagData, OFFSET_MACADDRESS, OFFSET_MACADDRESS+LENGTH_MACADDRESS);
        String rtn = MacAddrUtils.getMacAdressStr(macAddressByteAry);

        return rtn;
    }

    /**
     * SSIDを返す(Infrastructure)
     * @return
     */
    public String getSSID() {
        // The end index is the SSID length minus one, so a length byte of 10 takes bytes 69 to 77.
        // A length byte of 0 or 1, or one read as negative (128 and up), gives an empty SSID.
        byte[] tagSSIDAry = ArrayUtils.subarray(tagData, OFFSET_SSID, OFFSET_SSID + tagData[OFFSET_MAX_CONNECT_SSID_LENGTH] - 1);
        String ssid = new String(tagSSIDAry);
        return ssid;
    }

    /**
     * パスワードを返す(Infrastructure)
     * @return
     */
    public String getPassWord() {
        // Takes as many bytes from offset 2 as the signed length byte at offset 0 gives; subarray
        // clamps the end to the array size.
        byte[] tagPasswordAry = ArrayUtils.subarray(tagData, OFFSET_PASSWORD, OFFSET_PASSWORD + tagData[OFFSET_PASSWORD_LENGTH]);

        // Undoes the inversion in place, e.g. a stored 0x9E becomes 0x61. The String is then built
        // with the platform default charset.
        for (int i = 0; i < tagPasswordAry.length; i++) {
            //パスワードはビット反転して格納されている
            tagPasswordAry[i] = (byte)~tagPasswordAry[i];
            tagPasswordAry[i] = (byte)(0xFF & tagPasswordAry[i]);
        }
        String password = new String(tagPasswordAry);
        return password;
    }
    /**
     * IPアドレスを返す(Infrastructure)
     * @return
     */
	public String getIPAddressV4() {
        byte[] tagIPAddrAry = ArrayUtils.subarray(tagData, OFFSET_IPADDRESSV4, OFFSET_IPADDRESSV4+LENGTH_IPADDRESSV4);

        return formatIPAddressV4(tagIPAddrAry);
    }
	/**
	 * IPアドレスを返す(SimpleAP)
	 * @return
	 */
	public String getIPAddressV4SimpleAP() {
        byte[] tagIPAddrAry = ArrayUtils.subarray(tagData, OFFSET_IPADDRESSV4_SIMPLEAP, OFFSET_IPADDRESSV4_SIMPLEAP + LENGTH_IPADDRESSV4);

        return formatIPAddressV4(tagIPAddrAry);
    }

    /**
     * IPアドレスを整形する
     * @return
     */
    String formatIPAddressV4(byte[] inpIPAddrAry) {
        StringBuffer ipAddress = new StringBuffer();
        for(int i=0; i< inpIPAddrAry.length; i++) {
            int ip = (inpIPAddrAry[i] & 0xFF);
            ipAddress.append(String.valueOf(ip));
            if(i != inpIPAddrAry.length-1) {
                ipAddress.append(".");	    			//最後は"."を結合しない
            }
        }
        // 不正なIPアドレスはnullを返すようにする.
		if (INVALID_IPADDRESSV4.equals(ipAddress.toString())) {
        	// An all-zero address counts as absent, so callers get null instead of 0.0.0.0.
        	return null;
        }

        return ipAddress.toString();
    }

	/**
	 * プリンタ状態を返す
	 * @return
	 */
	int getPrinterStatus() {
		// Worked example: a power byte of 1, an infrastructure byte of 0 and a SimpleAP byte of
		// 0x03 give 1 | 4 | 16 = 21.
		int printerStatus = 0;
		if (tagData[OFFSET_POWER_STATUS] != 0x00) {  //非ゼロがON
			printerStatus = printerStatus | FLAG_POWER_STATUS;
		}
	    if(tagData[OFFSET_INFRASTRUCTURE] != 0x00) {
	    	printerStatus = printerStatus | FLAG_INFRASTRUCTURE;
	    }
        // The SimpleAP byte is a bit field: bit 0 sets the plain flag and bit 1 sets the 5G flag.
        // Every other byte counts as on whenever it is non-zero.
        if (0x00 != (tagData[OFFSET_SIMPLEAP_STATUS] & 0x01) ) {
            printerStatus = printerStatus | FLAG_SIMPLEAP_STATUS;
        }
        if (0x00 != (tagData[OFFSET_SIMPLEAP_STATUS] & 0x02) ) {
            printerStatus = printerStatus | FLAG_SIMPLEAP_STATUS_5G;
        }
		if (0x00 != tagData[OFFSET_MAX_CONNECTED]) {
			printerStatus = printerStatus | FLAG_MAX_CONNECTED;
		}
		if (0x00 != tagData[OFFSET_LOCKED_BY_ADMIN]) {
			printerStatus = printerStatus | FLAG_LOCKED_BY_ADMIN;
		}
		if (0x00 != tagData[OFFSET_DISABLE_WIFI]) {
			printerStatus = printerStatus | FLAG_DISABLE_WIFI;
		}
		return printerStatus;
	}
}
