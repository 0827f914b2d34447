/*
 * Converts between printer and scanner IDs, MAC address strings and six-byte arrays. It also
 * derives the Wi-Fi Direct SSID, the password and the P2P device address from a MAC address.
 * Addresses travel as 12-digit uppercase hex strings without separators. getMacAdressBytes and
 * getMacAdressStr translate between that form and bytes, and every derivation builds on those two.
 * All methods are static and share no mutable state.
 */
package com.epson.mobilephone.common.wifidirect;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MacAddrUtils {
    /** MAC adress size. */
    private static final int LENGTH_MAC_ADRESS = 6;
    /** String MAC address size. */
    private static final int LENGTH_STR_MAC_ADRESS = 12;
    /** MAC address postion. */
    private static final int EPS_MACADRESS_POS = 1;

    /** Network ID position in the printer ID. */
    private static final int EPS_NETID_POS = 3;
    /** MAC address separator. */
    private static final String EPS_NETID_SEP = "\\?";

    /** Separator of the printer ID. */
    private static final String EPS_PID_SEP = "#";

    /** Prefix of SSID. */
    private static final String PREFIX_SSID = "DIRECT-";
    /** The SSID index of MAC address. */
    private static final int SUFIX_SSID_INDEX = 4;

    /** Password size. */
    private static final int LENGTH_PASSWORD = 8;
    /** Valid character. */
    static final char[] acCharacterTblPassphrase = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
        'k', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
        'v', 'w', 'x', 'y', 'z',
    };
    /** Valid character. */
    static final char[] acCharacterTblPassphraseCL1 = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
    };

    /** Seed for password. */
    private static final byte[] password_seed_salt = {
        0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00,
    };


    // ***************************************
    //
    // Public functions
    //
    // ***************************************
    /**
     *
     * Get the MAC Address from printerid
     *
     * @param    printerId    String
     * @return    String
     *
     */
    public static String getMacAddressFromPrinterId(String printerId) {
        // The printer ID is split on "#", then the fourth field is split on "?" and its second
        // part is taken. For example, "a#b#c#x?0026ab010203" gives "0026AB010203". A missing part
        // at any step gives null.
        String macAddress = null;
        if (printerId != null) {
            String str[] = printerId.split(EPS_PID_SEP);
            if (str.length > EPS_NETID_POS) {
                str = str[EPS_NETID_POS].split(EPS_NETID_SEP);
                if (str.length > EPS_MACADRESS_POS) {
                    macAddress = str[EPS_MACADRESS_POS].toUpperCase(Locale.US);
                }
            }
        }
        return macAddress;
    }

    /**
     *
     * Get the MAC Address from the scanner ID
     *
     * @param scannerId String
     * @return String
     */
    public static String getMacAddressFromScannerId(String scannerId){
        // The scanner ID is split directly on "?" and its second part is upper-cased, or null if
        // there is none.
        String macAddress = null;
        if (scannerId != null) {
            String str[] = scannerId.split(EPS_NETID_SEP);
            if (str.length > EPS_MACADRESS_POS) {
                macAddress = str[EPS_MACADRESS_POS].toUpperCase(Locale.US);
            }
        }
        return macAddress;
    }

    /**
     *
     * Build the Wi-Fi Direct SSID from a MAC address
     *
     * @param    strMacAddress    String
     * @return    String
     *
     */
    static String getSSIDFromMacAddress(final String strMacAddress) {
        // Drops the first four characters and upper-cases the rest, so "0026AB010203" gives
        // "DIRECT-AB010203". A string shorter than four characters throws
        // StringIndexOutOfBoundsException.
        return PREFIX_SSID + strMacAddress.substring( SUFIX_SSID_INDEX ).toUpperCase(Locale.US);
    }

    /**
     *
     * Build the Wi-Fi Direct password from a MAC address
     *
     * @param    strMacAddress String
     * @param   tblPassphrase char[]
     * @return   String
     *
     */
    static String getPassFormMacAddress(final String strMacAddress, final char[] tblPassphrase) {
        String ret="";
        MessageDigest mgd;
        byte []md5map;
        StringBuffer strbuf = new StringBuffer();

        // The MAC bytes fill the seed in reverse order, the salt bytes follow them, and the whole
        // seed is hashed with MD5.
        final byte [] macAdress = getMacAdressBytes(strMacAddress);

        final byte [] seed = new byte[ macAdress.length + password_seed_salt.length];
        final int index = macAdress.length - 1;

        for (int i = 0; i < macAdress.length; i++) {
            seed[i] = macAdress[ index - i];
        }

        System.arraycopy(password_seed_salt, 0, seed, macAdress.length, password_seed_salt.length);

        try {
            mgd = MessageDigest.getInstance("MD5");
            mgd.update(seed);
            md5map = mgd.digest();

            for( int i=0; i<LENGTH_PASSWORD; i++ ) {
                // Each of the first eight digest bytes, read unsigned, picks a character by
                // remainder. A byte of 0xC8 (200) picks index 25, 'q', from the 35-character
                // table, or index 0, '0', from the 10-digit table.
                strbuf.append( tblPassphrase[ ( ( md5map[i] & 0xFF ) % tblPassphrase.length ) ] );
            }
            ret = strbuf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     *
     * Convert a MAC address to its P2P device address
     *
     * @param    strMacAdress    String
     * @return    String
     *
     */
    static String getMacAddressP2P(final String strMacAdress) {

        // getMacAdressBytes allocates a new array on each call, so changing it in place touches
        // nothing else.
        final byte[] macAdress = getMacAdressBytes(strMacAdress);

        // Sets the locally administered bit of the first byte and flips the top bit of the fifth
        // byte, so "001122334455" gives "02112233C455".
        macAdress[0] = (byte) (macAdress[0] | 0x02);
        macAdress[4] = (byte) (macAdress[4] ^ 0x80);

        return getMacAdressStr(macAdress);
    }

    // ***************************************
    //
    // Inner functions
    //
    // ***************************************

    /**
     *
     * Convert a Mac address from a string to a byte list
     *
     * @param    strMacAdress    String
     * @return    byte[]
     *
     */
    static byte[] getMacAdressBytes(String strMacAdress) {

        final ByteBuffer buffer = ByteBuffer.allocate(LENGTH_MAC_ADRESS);
        int b;
        // P2P addresses come as "aa:bb:cc:dd:ee:ff".
        strMacAdress = strMacAdress.replaceAll("[:-]", "");

        // Any length other than twelve leaves the buffer zero-filled, so the result is six zero
        // bytes rather than an error. Twelve characters that are not all hex make parseInt throw
        // NumberFormatException.
        if (strMacAdress.length() == LENGTH_STR_MAC_ADRESS ) {
            for (int i = 0; i < LENGTH_STR_MAC_ADRESS ; i += 2) {
                b = Integer.parseInt( strMacAdress.substring( i, i + 2 ), 16);
                buffer.put( (byte) b);
            }
        }

        return buffer.array();
    }

    /**
     *
     * Convert a Mac address from a byte list to a string
     *
     * @param    byteMacAdress    byte[]
     * @return    String
     *
     */
    static String getMacAdressStr(final byte[] byteMacAdress) {
        final StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < byteMacAdress.length; i++) {
            // %02x prints a byte as two unsigned hex digits, so (byte)0xAB gives "AB". No
            // separators are added.
            buffer.append(String.format("%02x", byteMacAdress[i]).toUpperCase(Locale.US));
        }

        return buffer.toString();
    }

    /**
     * A P2P or access point address in any of its forms ("aa:bb:cc:dd:ee:ff") as a MAC address
     * string like those in the printer id; null if it is no MAC address.
     */
    public static String p2pAddr2MacAddrStr(String p2pAddr) {
        // Requiring exactly twelve hex digits first keeps getMacAdressBytes from returning zeros
        // or throwing. For example, "aa:bb:cc:dd:ee:ff" gives "AABBCCDDEEFF".
        if (p2pAddr == null || !p2pAddr.replaceAll("[:-]", "").matches("[0-9A-Fa-f]{12}")) {
            return null;
        }
        return getMacAdressStr(getMacAdressBytes(p2pAddr));
    }
}
