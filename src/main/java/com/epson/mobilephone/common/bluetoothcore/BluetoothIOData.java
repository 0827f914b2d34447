/*
 * Mutable holder that pairs a Bluetooth GATT characteristic with an integer error code; the
 * constructor sets both, and setters can replace either one later.
 */
package com.epson.mobilephone.common.bluetoothcore;

import android.bluetooth.BluetoothGattCharacteristic;

public class BluetoothIOData {
    private BluetoothGattCharacteristic characteristic;
    private int errorCode;

    public BluetoothIOData(BluetoothGattCharacteristic characteristic, int errorCode) {
        this.characteristic = characteristic;
        this.errorCode = errorCode;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
