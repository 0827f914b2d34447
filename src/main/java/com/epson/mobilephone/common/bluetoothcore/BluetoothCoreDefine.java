/*
 * Result codes of the bluetooth core calls, zero for success and negative per failure kind, plus
 * disconnect statuses and the notification descriptor UUID.
 */
package com.epson.mobilephone.common.bluetoothcore;

public class BluetoothCoreDefine {

    public final static int BL_SUCCESS = 0;    // Result Success

    // ERROR
    public final static int BL_ERR_INVALID_PARAM = -1;    // ERROR：引数から必要な情報が受け取れなかった
    public final static int BL_ERR_INVALID_UUID = -2;    // ERROR：詳細を無視（どうすることも出来ないので）
    public final static int BL_ERR_TIMEOUT = -3;    // ERROR：詳細を無視（どうすることも出来ないので）
    public final static int BL_ERR_PERMISSION = -4;    // ERROR：Bluetooth系の権限が足りない.
    public final static int BL_ERR_UNSUPPORTED = -5;    // ERROR: Peripheralアクセスは未サポート(CBCentralManagerStateUnsupported)
    public final static int BL_ERR_DISABLE = -6;    // ERROR: Peripheralアクセスの為のBLE機能がOFF
    public final static int BL_ERR_NOT_CONNECTED = -7;    // ERROR: connect()されていない

    /**
     * Used for failures with no specific code, including interrupted waits and lost callback
     * results.
     */
    public final static int BL_ERR_OTHER = -100;  // ERROR：詳細を無視（どうすることも出来ないので）

    /**
     * UUID of the descriptor that startNotify() and stopNotify() write.
     */
    static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /* BluetoothCore Status コード */
    public static int BL_STATUS_DISCONNECT_SUDDEN = 1;
    /**
     * Passed to StatusCallback.status(); positive and not final, unlike the result codes.
     */
    public static int BL_STATUS_DISCONNECT_MANUAL = 2;
}
