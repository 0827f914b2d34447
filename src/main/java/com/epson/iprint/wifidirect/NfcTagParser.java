/*
 * Reads printer connection data out of a fixed 290-byte NFC tag image. parseTag must succeed
 * before any getter is called, because the getters index tagData directly with no null check. Each
 * getter copies a slice at a fixed offset or tests single status bytes. The slices give the MAC
 * address, SSID, password and two IPv4 addresses, which are turned into strings; the status bytes
 * are combined into a flag set. The MAC bytes are formatted through MacAddrUtils.
 */
package com.epson.iprint.wifidirect;

import org.apache.commons.lang.ArrayUtils;

public class NfcTagParser {
    /** The offset of the Power status. */
    private static final int OFFSET_POWER_STATUS = 114;
    /** The offset of the MAC address. */
    private static final int OFFSET_MACADDRESS = 115;
    /** The offset of the SSID. */
    private static final int OFFSET_SSID = 69;
    /** The offset of the maximum length of SSID. */
    private static final int OFFSET_MAX_CONNECT_SSID_LENGTH = 66;
    /** The offset of the password. */
    private static final int OFFSET_PASSWORD = 2;
    /** The offset of the length of the password. */
    private static final int OFFSET_PASSWORD_LENGTH = 0;
    /** The offset of the Infrastructure mode. */
    private static final int OFFSET_INFRASTRUCTURE = 130;
    /** The offset of the Simple AP mode. */
    private static final int OFFSET_SIMPLEAP_STATUS = 131;
    /** The offset of the maximum number of connected devices. */
    private static final int OFFSET_MAX_CONNECTED = 68;
    /** The offset of the TCP/IPV4 address. */
    private static final int OFFSET_IPADDRESSV4 = 146;
    /** The offset of the TCP/IPV4 address for Simple AP mode. */
    private static final int OFFSET_IPADDRESSV4_SIMPLEAP = 258;
    /** The offset of the restriction. */
    private static final int OFFSET_LOCKED_BY_ADMIN = 132;
    /** The offset of the Wi-Fi restriction.*/
    private static final int OFFSET_DISABLE_WIFI = 133;
    /** The global device flag. */
	public static final int FLAG_POWER_STATUS = 0x00000001;
    /** The global device flag. */
	public static final int FLAG_INFRASTRUCTURE = 0x00000002;
    /** The global device flag. */
	public static final int FLAG_SIMPLEAP_STATUS = 0x00000004;
    /** The global device flag. */
	public static final int FLAG_MAX_CONNECTED = 0x00000100;
    /** The global device flag. */
	public static final int FLAG_LOCKED_BY_ADMIN = 0x00010000;
    /** The global device flag. */
	public static final int FLAG_DISABLE_WIFI = 0x01000000;
    /** The length of the tag data. */
	private static final int LENGTH_TAGDATA = 290;
    /** The IPV4 address length. */
	private static final int LENGTH_IPADDRESSV4 = 4;
    /** The invalid IPV4 address. */
	private static final String INVALID_IPADDRESSV4 = "0.0.0.0";
    /** The MAC address length. */
	private static final int LENGTH_MACADDRESS = 6;

    /** The NFC tag data. */
	protected byte[] tagData = null;

	/**
     * This function set NFC tag data in the specific class.
     */
	public boolean parseTag(byte[] tag) {
		// Only the exact length is checked, not the content. A rejected tag leaves any earlier
		// tagData in place, and a null tag throws NullPointerException.
		if (tag.length != LENGTH_TAGDATA) {
			return false;
		}
		// The caller's array is kept by reference, so later changes to it show through every
		// getter.
		tagData = tag;
		return true;
	}

    /**
     * This function returns MAC address of NFC tag data.
     * @return The printer Mac address
     */
	public String getMacAddress() {
		// Six bytes from offset 115 become a 12-digit uppercase hex string without separators;
		// bytes 00 26 AB 01 02 03 give "0026AB010203".
		byte[] byteMacAddress = ArrayUtils.subarray(tagData, OFFSET_MACADDRESS,
                OFFSET_MACADDRESS + LENGTH_MACADDRESS);
		String macAddress = MacAddrUtils.getMacAdressStr(byteMacAddress);
		return macAddress;
	}

    /**
     * This function returns SSID of NFC tag data.
     * @return The printer SSID
     */
	public String getSSID() {
		// The byte at offset 66 is read as a signed value and one is subtracted, so a stored 10
		// takes 9 bytes starting at offset 69. A stored 0 or 1 yields an empty SSID, since
		// subarray returns an empty array when the end is not past the start.
		int lenSSID = tagData[OFFSET_MAX_CONNECT_SSID_LENGTH] -1;
		byte[] byteSsid = ArrayUtils.subarray(tagData, OFFSET_SSID,
                    OFFSET_SSID + lenSSID);
		// The bytes are decoded with the platform default charset.
		String strSSID = new String(byteSsid);
		return strSSID;
	}

    /**
     * This function returns Password of NFC tag data.
     * @return The printer password
     */
	public String getPassWord() {
        // Password length.
        int lenPassword = tagData[OFFSET_PASSWORD_LENGTH];
		// The length byte at offset 0 is read signed, and the bytes start at offset 2, right after
		// it.
		byte[] bytePassword = ArrayUtils.subarray(tagData, OFFSET_PASSWORD,
                                                  OFFSET_PASSWORD + lenPassword);
		for( int i = 0; i < bytePassword.length; i++ ) {
			// Each byte is stored bit-inverted and is complemented back here; a stored 0x9E
			// becomes 0x61.
			bytePassword[ i ] = (byte) ( ( ~ bytePassword[ i ] ) & 0xFF );
		}
		String strPassword = new String( bytePassword );
		return strPassword;
	}

    /**
     * This function returns IPV4 address of NFC tag data.
     * @return The printer IPV4 address
     */
	public String getIPAddressV4() {
		// Four bytes at offset 146. getIPAddressV4SimpleAP reads offset 258 in the same format.
		byte[] byteIpAddressV4 = ArrayUtils.subarray(tagData, OFFSET_IPADDRESSV4,
                OFFSET_IPADDRESSV4 + LENGTH_IPADDRESSV4);
		return formatIPAddressV4(byteIpAddressV4);
	}

    /**
     * This function returns IPV4 address of NFC tag data for Simple AP mode.
     * @return The printer IPV4 address (Simple AP mode)
     */
    public String getIPAddressV4SimpleAP() {
        byte[] byteIpAddressV4 = ArrayUtils.subarray(tagData, OFFSET_IPADDRESSV4_SIMPLEAP,
                OFFSET_IPADDRESSV4_SIMPLEAP + LENGTH_IPADDRESSV4);
        return formatIPAddressV4(byteIpAddressV4);
    }

	/**
	 * This funcion formats the IPV4 address.
	 * @param data The IPV4 address
	 * @return The formatted address, or null for 0.0.0.0
	 */
	String formatIPAddressV4(byte[] data) {
		StringBuffer ipAddress = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            ipAddress.append(String.valueOf(data[i] & 0xFF));
            if (i == data.length - 1) {
                break;
            }
            ipAddress.append(".");
        }
        // An all-zero address comes back as null, so callers of both IPv4 getters must handle
        // null.
        if (INVALID_IPADDRESSV4.equals(ipAddress.toString())) {
            return null;
        }
        return ipAddress.toString();
	}

    /**
     * This function returns the device flags set in the NFC tag data.
     * @return The combination of FLAG_* values
     */
	int getPrinterStatus() {
        // Each nonzero status byte sets its own bit. If only the power byte and the Simple AP byte
        // are nonzero, the result is 0x00000005. The flags use distinct bits, so callers test them
        // with &.
        int rc = 0;
        if( tagData[OFFSET_POWER_STATUS] != 0 ) {
            rc |= FLAG_POWER_STATUS;
        }
        if( tagData[OFFSET_INFRASTRUCTURE] != 0 ) {
            rc |= FLAG_INFRASTRUCTURE;
        }
        if( tagData[OFFSET_SIMPLEAP_STATUS] != 0 ) {
            rc |= FLAG_SIMPLEAP_STATUS;
        }
        if( tagData[OFFSET_MAX_CONNECTED] != 0 ) {
            rc |= FLAG_MAX_CONNECTED;
        }
        if( tagData[OFFSET_LOCKED_BY_ADMIN] != 0 ) {
            rc |= FLAG_LOCKED_BY_ADMIN;
		}
        if( tagData[OFFSET_DISABLE_WIFI] != 0 ) {
			rc |= FLAG_DISABLE_WIFI;
        }
		return rc;
	}

}
