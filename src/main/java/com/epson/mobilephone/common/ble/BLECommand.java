/*
 * Sends reads and writes of BLE characteristics through BluetoothCore, picking each
 * characteristic's UUID by the position argument and giving every call the same timeout.
 * writeCheckPassword turns the given bytes into a number with createDevicePassword and writes it
 * as two little-endian bytes to the password characteristic, which readCheckPassword reads back.
 */
package com.epson.mobilephone.common.ble;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.ble.util.BLEUuid;
import com.epson.mobilephone.common.bluetoothcore.BluetoothCore;
import com.epson.mobilephone.common.bluetoothcore.BluetoothIOData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BLECommand {

    /**
     * Timeout argument shared by every BluetoothCore read and write below.
     */
    static int BLE_DEFAULT_TIMEOUT = 5; //BLEコマンドのタイムアウト

    static BluetoothIOData writeCheckPassword(BluetoothCore bluetoothCore, int cPos, byte[] data) {

        String uuidStr = BLEUuid.getCharPasswordString(cPos);
        String password = createDevicePassword(data);
        EpLog.i("FLOW_CHECK  writeCheckPassword password = " + password);
        if (password.isEmpty()) {
            return new BluetoothIOData(null, -100);
        }
        // Example: a result of 4080 becomes the short 0x0FF0 and is written as the bytes F0 0F.
        short pass = Short.parseShort(password);
        byte[] command = ByteBuffer.allocate(2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort(pass)
                .array();

        return bluetoothCore.write(uuidStr, concatByteArrays(command), BLE_DEFAULT_TIMEOUT);
    }

    static BluetoothIOData readCheckPassword(BluetoothCore bluetoothCore, int cPos) {

        String uuidStr = BLEUuid.getCharPasswordString(cPos);
        return bluetoothCore.read(uuidStr, null, BLE_DEFAULT_TIMEOUT);
    }

    static BluetoothIOData readVersion(BluetoothCore bluetoothCore, int cPos) {

        String uuidStr = BLEUuid.getCharVersionString(cPos);
        return bluetoothCore.read(uuidStr, null, BLE_DEFAULT_TIMEOUT);
    }

    /*
        固定値4096から、読み込んだ値の2、3バイト目（リトルエンディアン）を引いて算出する。
        値が3バイト未満の場合は4095とする。
     */
    private static String createDevicePassword(byte[] value) {
        final int passLimitProbably = 4096;
        int pass = passLimitProbably - 1; // 例外の場合は、一番大きい値

        if (value.length >= 3) {
            // Bytes 1 and 2 are read as an unsigned little-endian 16-bit number by placing them
            // high-to-low after two zero bytes of a big-endian int; for example, value[1]=0x10 and
            // value[2]=0x00 give 16, so the password is 4096-16=4080.
            int readPass = ByteBuffer.wrap(new byte[]{
                    0,
                    0,
                    value[2],
                    value[1]}).getInt();
            pass = passLimitProbably - readPass;
        }
        EpLog.d("createDevicePassword", "password = " + pass);
        return String.valueOf(pass);
    }

    private static byte[] concatByteArrays(byte[]... arrays) {

        // A single array is returned as is, without copying; several arrays are copied in order
        // into one new array of their summed length.
        if (arrays.length <= 1) {
            return arrays[0];
        }

        int size = 0;
        for (byte[] arr : arrays) {
            size += arr.length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(size);
        for (byte[] arr : arrays) {
            buffer.put(arr);
        }
        return buffer.array();
    }
}
