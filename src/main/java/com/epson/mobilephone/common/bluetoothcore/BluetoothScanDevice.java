/*
 * Parcelable record of one scan hit: the device, its address, RSSI, display name, manufacturer
 * hardware-type bytes and service UUID. The public constructor takes values read from a scan
 * result and substitutes "Unknown" for a null or empty name. The parcel constructor and
 * writeToParcel must keep the same field order, and the parcel path applies the same name
 * fallback. The signal constants are RSSI thresholds, and BluetoothScan accepts results from
 * LOW_SIGNAL up to, but not including, INVALID_SIGNAL.
 */
package com.epson.mobilephone.common.bluetoothcore;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * BTのスキャン状態を保持するクラス
 */
public class BluetoothScanDevice implements Parcelable {
    /**
     * RSSI thresholds in dBm, strongest first: a less negative value means a stronger signal.
     */
    public final static int HIGH_SIGNAL = -60;
    public final static int MID_SIGNAL = -70;
    public final static int LOW_SIGNAL = -75;
    public final static int INVALID_SIGNAL = 127;

    private BluetoothDevice mBluetoothDevice;
    private String mMacAddress;
    private int mRssi;
    private String mDeviceName;
    private byte[] mHardwareType;
    private String mServiceUuid;

    /**
     * コンストラクタ
     * @param device ScanResult から取得した BluetoothDevice クラス
     * @param rssi ScanResult から取得した RSSI 値
     * @param deviceName ScanResult から取得したデバイス名
     * @param hardwareType スキャンで取得された機器情報からハードウェア種別の取得を行う
     * @param serviceUuid 接続するサービスのUUID
     */
    public BluetoothScanDevice(BluetoothDevice device,
                               int rssi,
                               String deviceName,
                               byte[] hardwareType,
                               String serviceUuid) {
        mBluetoothDevice = device;
        // The device must be non-null; its address is read once here and kept for later use.
        mMacAddress = device.getAddress();
        mRssi = rssi;
        mDeviceName = deviceName;
        // Replaces the value assigned on the line above whenever the given name is null or empty.
        mDeviceName = (deviceName != null && !deviceName.isEmpty()) ? mDeviceName : "Unknown";
        mHardwareType = hardwareType;
        mServiceUuid = serviceUuid;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public int getRssi() {
        return mRssi;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public byte[] getHardwareType() {
        return mHardwareType;
    }

    public String getServiceUuid() { return mServiceUuid; }

    /**
     * The only setter, so a later reading can update the signal strength of an existing entry.
     */
    public void setRssi(int rssi){
        mRssi = rssi;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other corrupts every field after the change.
     */
    protected BluetoothScanDevice(Parcel in) {
        mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        mMacAddress = in.readString();
        mRssi = in.readInt();
        mDeviceName = in.readString();
        mDeviceName = (mDeviceName != null && !mDeviceName.isEmpty()) ? mDeviceName : "Unknown";
        // createByteArray returns null when a null array was written, so a missing hardware type
        // survives the round trip.
        mHardwareType = in.createByteArray();
        mServiceUuid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mBluetoothDevice, flags);
        dest.writeString(mMacAddress);
        dest.writeInt(mRssi);
        dest.writeString(mDeviceName);
        dest.writeByteArray(mHardwareType);
        dest.writeString(mServiceUuid);
    }

    /**
     * Required by Parcelable so the platform can rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BluetoothScanDevice> CREATOR = new Parcelable.Creator<BluetoothScanDevice>() {
        @Override
        public BluetoothScanDevice createFromParcel(Parcel in) {
            return new BluetoothScanDevice(in);
        }

        @Override
        public BluetoothScanDevice[] newArray(int size) {
            return new BluetoothScanDevice[size];
        }
    };
}
