/*
 * Holds one Bluetooth device found by a scan, with its signal strength, a display name, a service
 * UUID string and a hardware-type byte array, and lets it pass between Android components as a
 * Parcelable. The public constructor rejects a null device and substitutes "Unknown" when no
 * usable name exists. The Parcel constructor and writeToParcel must use the same field order:
 * device, RSSI, name, UUID, bytes.
 */
package com.epson.mobilephone.common.ble.util;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public class ScannedDevice implements Parcelable {

    public static final String TYPE = "ScannedDevice";

    private static final String UNKNOWN = "Unknown";
    /**
     * Thresholds for comparing RSSI readings, which are negative, so nearer zero is stronger; a
     * reading of -65 is above MID_SIGNAL but below HIGH_SIGNAL.
     */
    public static final int LOW_SIGNAL = -75;
    public static final int MID_SIGNAL = -70;
    public static final int HIGH_SIGNAL = -60;
    public static final int INVALID_SIGNAL = 127;

    private BluetoothDevice mDevice;
    private int mRssi;
    private byte[] mHardwareType;
    private String mDisplayName;
    private String mServiceUuid;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    protected ScannedDevice(Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mRssi = in.readInt();
        mDisplayName = in.readString();
        mServiceUuid = in.readString();
        mHardwareType = in.createByteArray();
    }

    public static final Creator<ScannedDevice> CREATOR = new Creator<ScannedDevice>() {
        @Override
        public ScannedDevice createFromParcel(Parcel in) {
            return new ScannedDevice(in);
        }

        @Override
        public ScannedDevice[] newArray(int size) {
            return new ScannedDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
        dest.writeInt(mRssi);
        dest.writeString(mDisplayName);
        dest.writeString(mServiceUuid);
        dest.writeByteArray(mHardwareType);
    }

    public ScannedDevice(BluetoothDevice bluetoothDevice, int rssi, String displayName, byte[] hardwareType, String serviceUuid) {
        if(bluetoothDevice == null) {
            throw new IllegalArgumentException("BluetoothDevice is null");
        }
        mDevice = bluetoothDevice;
        // API 21以上は渡された名前を使い、それより前はBluetoothDeviceの名前を使う
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDisplayName = displayName;
        } else {
            mDisplayName = mDevice.getName();
        }
        // Catches both null and empty names from either API branch, so objects built here never
        // report a null or empty display name.
        if(mDisplayName == null || mDisplayName.length() == 0) {
            mDisplayName = UNKNOWN;
        }
        mRssi = rssi;
        mHardwareType = hardwareType;
        mServiceUuid  = serviceUuid;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

    /**
     * RSSI is the only field that can change after construction.
     */
    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's edits show up in this object.
     */
    public byte[] getHardwareType() {
        return mHardwareType;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getServiceUuid() {
        return mServiceUuid;
    }

}
