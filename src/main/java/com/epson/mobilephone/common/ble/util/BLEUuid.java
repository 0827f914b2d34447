/*
 * Holds the UUID strings for the device's BLE services and characteristics, and maps a protocol
 * version number to the matching characteristic UUID. Each vendor characteristic has a Ver1 and a
 * Ver2 string that differ only in the final hex digit (…158 versus …159). Each getChar…String
 * method picks one of the pair with a switch on VERSION_1 or VERSION_2, and any other number falls
 * back to the Ver2 string. The Device Information and Immediate Alert entries have no version
 * split and are used as they stand.
 */
package com.epson.mobilephone.common.ble.util;

/**
 * BLE UUID Definitions
 */
public class BLEUuid {
    /**
     * Written in uppercase unlike every other entry, so an exact string comparison against
     * lowercase UUID text will not match, while UUID.fromString accepts either case.
     */
    public static final String AD_UUID = "802A0000-4EF4-4E59-B573-2B2A00004EF4"; // 本プリンタのUUID
    /**
     * Uses the Bluetooth base UUID form, as do the other 0000xxxx-0000-1000-8000-00805f9b34fb
     * entries, which is why these carry no Ver1/Ver2 pair.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG =
            "00002902-0000-1000-8000-00805f9b34fb"; // 共通
    public static final String SERVICE_SNMP_V2 =
            "802a0000-4ef4-4e59-b573-2bed4a4ac159"; // Ver2の時のServiceのID
    public static final String SERVICE_SNMP =
            "802a0000-4ef4-4e59-b573-2bed4a4ac158"; // Ver1の時のServiceのID
    public static final String CHAR_VERSION_STRING =
            "802a0002-4ef4-4e59-b573-2bed4a4ac158"; // Ver1
    public static final String CHAR_VERSION_STRING_V2 =
            "802a0002-4ef4-4e59-b573-2bed4a4ac159"; // Ver2の時のCharacteristicのID
    public static final String CHAR_SNMP_REQUEST_STRING =
            "802a0003-4ef4-4e59-b573-2bed4a4ac158"; // Ver1
    public static final String CHAR_SNMP_REQUEST_STRING_V2 =
            "802a0003-4ef4-4e59-b573-2bed4a4ac159"; // Ver2の時のCharacteristicのID
    public static final String CHAR_SNMP_STATUS_STRING =
            "802a0004-4ef4-4e59-b573-2bed4a4ac158"; // Ver1
    public static final String CHAR_SNMP_STATUS_STRING_V2 =
            "802a0004-4ef4-4e59-b573-2bed4a4ac159"; // Ver2の時のCharacteristicのID
    public static final String CHAR_SNMP_RESPONSE_STRING =
            "802a0005-4ef4-4e59-b573-2bed4a4ac158"; // Ver1
    public static final String CHAR_SNMP_RESPONSE_STRING_V2 =
            "802a0005-4ef4-4e59-b573-2bed4a4ac159";//Ver2の時のCharacteristicのID
    public static final String CHAR_SSID_STRING =
            "802a0006-4ef4-4e59-b573-2bed4a4ac158"; // Ver1
    public static final String CHAR_SSID_STRING_V2 =
            "802a0006-4ef4-4e59-b573-2bed4a4ac159"; // Ver2の時のCharacteristicのID
    public static final String CHAR_SECURITY_TYPE_STRING =
            "802a0007-4ef4-4e59-b573-2bed4a4ac158"; // Ver1
    public static final String CHAR_SECURITY_TYPE_STRING_V2 =
            "802a0007-4ef4-4e59-b573-2bed4a4ac159"; //Ver2の時のCharacteristicのID
    public static final String CHAR_PASSWORD_STRING =
            "802a0001-4ef4-4e59-b573-2bed4a4ac158"; // Ver1
    public static final String CHAR_PASSWORD_STRING_V2 =
            "802a0001-4ef4-4e59-b573-2bed4a4ac159";//Ver2の時のCharacteristicのID
    public static final String SERVICE_DEVICE_INFORMATION =
            "0000180a-0000-1000-8000-00805f9b34fb"; // 共通
    public static final String CHAR_MODEL_NUMBER_STRING =
            "00002a24-0000-1000-8000-00805f9b34fb"; // Ver1 & Ver2
    public static final String CHAR_SERIAL_NUMBEAR_STRING =
            "00002a25-0000-1000-8000-00805f9b34fb"; // Ver1 & Ver2
    public static final String CHAR_DEVICE_NAME_STRING =
            "00002a00-0000-1000-8000-00805f9b34fb"; // Ver1 & Ver2
    public static final String CHAR_MANUFACTURER_NAME_STRING =
            "00002a29-0000-1000-8000-00805f9b34fb"; // Ver1 & Ver2
    public static final String SERVICE_IMMEDIATE_ALERT =
            "00001802-0000-1000-8000-00805f9b34fb"; // 共通
    public static final String CHAR_ALERT_LEVEL =
            "00002a06-0000-1000-8000-00805f9b34fb";// 共通
    /**
     * Only these two values are distinguished by the getters below; any other int, such as 0 or 3,
     * selects the Ver2 UUID.
     */
    public static final int VERSION_1 = 1;
    public static final int VERSION_2 = 2;

    public static String getCharPasswordString(int version) {
        // Preset to the Ver2 UUID so that both the VERSION_2 case and the default branch return
        // it, and only VERSION_1 changes the result; for example, getCharPasswordString(1) gives
        // the …158 string and getCharPasswordString(5) gives …159.
        String ret = CHAR_PASSWORD_STRING_V2;
        switch (version) {
            case VERSION_1:
                ret = CHAR_PASSWORD_STRING;
                break;
            case VERSION_2:
                ret = CHAR_PASSWORD_STRING_V2;
                break;
            default:
                break;
        }
        return ret;
    }

    public static String getCharVersionString(int version) {
        // Same fallback as the password getter: version 1 yields the Ver1 version characteristic,
        // and every other value yields Ver2.
        String ret = CHAR_VERSION_STRING_V2;
        switch (version) {
            case VERSION_1:
                ret = CHAR_VERSION_STRING;
                break;
            case VERSION_2:
                ret = CHAR_VERSION_STRING_V2;
                break;
            default:
                break;
        }
        return ret;
    }

    public static String getCharSnmpRequestString(int version) {
        // Version 1 maps to the …158 request UUID; 2 and any unknown value map to …159.
        String ret = CHAR_SNMP_REQUEST_STRING_V2;
        switch (version) {
            case VERSION_1:
                ret = CHAR_SNMP_REQUEST_STRING;
                break;
            case VERSION_2:
                ret = CHAR_SNMP_REQUEST_STRING_V2;
                break;
            default:
                break;
        }
        return ret;
    }

    public static String getCharSnmpStatusString(int version) {
        // Version 1 maps to the Ver1 status UUID; any other value keeps the preset Ver2 one.
        String ret = CHAR_SNMP_STATUS_STRING_V2;
        switch (version) {
            case VERSION_1:
                ret = CHAR_SNMP_STATUS_STRING;
                break;
            case VERSION_2:
                ret = CHAR_SNMP_STATUS_STRING_V2;
                break;
            default:
                break;
        }
        return ret;
    }

    public static String getCharSnmpResponseString(int version) {
        // Version 1 maps to the Ver1 response UUID; any other value keeps the preset Ver2 one, so
        // a version read from a newer device still resolves to a UUID rather than null.
        String ret = CHAR_SNMP_RESPONSE_STRING_V2;
        switch (version) {
            case VERSION_1:
                ret = CHAR_SNMP_RESPONSE_STRING;
                break;
            case VERSION_2:
                ret = CHAR_SNMP_RESPONSE_STRING_V2;
                break;
            default:
                break;
        }
        return ret;
    }

    public static String getCharSsidString(int version) {
        // Version 1 maps to the Ver1 SSID UUID; any other value keeps Ver2.
        String ret = CHAR_SSID_STRING_V2;
        switch (version) {
            case VERSION_1:
                ret = CHAR_SSID_STRING;
                break;
            case VERSION_2:
                ret = CHAR_SSID_STRING_V2;
                break;
            default:
                break;
        }
        return ret;
    }

    public static String getCharSecurityTypeString(int version) {
        // Version 1 maps to the Ver1 security-type UUID; any other value, including 2, returns the
        // Ver2 UUID preset here.
        String ret = CHAR_SECURITY_TYPE_STRING_V2;
        switch (version) {
            case VERSION_1:
                ret = CHAR_SECURITY_TYPE_STRING;
                break;
            case VERSION_2:
                ret = CHAR_SECURITY_TYPE_STRING_V2;
                break;
            default:
                break;
        }
        return ret;
    }
}
