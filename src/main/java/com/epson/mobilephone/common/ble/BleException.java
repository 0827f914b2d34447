/*
 * Checked exception carrying an integer code, such as GET_CHARACTERISTIC, alongside its message.
 */
package com.epson.mobilephone.common.ble;

public class BleException extends Exception {
    public  static final int GET_CHARACTERISTIC = 1;
    private int code;

    public BleException(int code, String message){
        super(message);
        this.code = code;
    }
}
