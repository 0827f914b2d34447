/*
 * Singleton that runs a filtered BLE scan for printers and keeps a list of found devices,
 * deduplicated by address. init_scan must run first: it holds the activity weakly, obtains the
 * adapter and LE scanner, and stops any earlier scan; without it, startScan and stopScan return
 * early. search stores the callbacks and starts a low-latency scan filtered on two service UUIDs.
 * A result is accepted only if it has manufacturer data under COMPANY_IDENTIFIER_EPSON, a
 * non-empty name and an RSSI from -75 to 126. update then adds new supported devices or refreshes
 * the RSSI of known ones, and each new match passes the live list to the success callback.
 */
package com.epson.mobilephone.common.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.epson.iprint.prtlogger.Analytics;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.ble.util.BLEUtility;
import com.epson.mobilephone.common.ble.util.ScannedDevice;

import epson.common.CheckSupportedPrinterHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleScanWork {
    /**
     * Guards startScan against starting twice; only a completed stopScan clears it.
     */
    private boolean mIsScanning;
    /**
     * Set by startScan; the legacy callback discards every result while it is false.
     */
    private boolean mIsFiltering;
    private BluetoothAdapter mBTAdapter;
    /**
     * Held weakly so the scanner does not keep the activity alive; used for permission checks and
     * support lookups.
     */
    private WeakReference<Activity> mContext;

    /**
     * Both callbacks are stored by search.
     */
    private BLEUtility.BleWorkCallback mSuccess = null;
    private BLEUtility.BleWorkCallback mFailed = null;

    //スキャンで知覚したものをリストで保持する
    private List<ScannedDevice> mScannedDeviceList = new CopyOnWriteArrayList<ScannedDevice>();

    /**
     * Manufacturer-data key a scan result must carry; results without an entry under this key are
     * ignored.
     */
    private static final int COMPANY_IDENTIFIER_EPSON = 0x0040;

    /**
     * Holder idiom: the instance is created on the first getInstace call, and class initialisation
     * makes that thread-safe.
     */
    private static class SingletonHolder {
        private static final BleScanWork INSTANCE = new BleScanWork();
    }

    public static BleScanWork getInstace() {
        return BleScanWork.SingletonHolder.INSTANCE;
    }

    /**
     * Returns a new list, so callers iterate a snapshot, though its elements are the same
     * ScannedDevice objects.
     */
    public ArrayList<ScannedDevice> getScannedDeviceList(){
        return new ArrayList<ScannedDevice>(mScannedDeviceList);
    }

    /**
     * Each call replaces both callbacks, and startScan clears the device list.
     */
    void search(BLEUtility.BleWorkCallback success, BLEUtility.BleWorkCallback failed) {
        mSuccess = success;
        mFailed = failed;
        startScan(true);
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @SuppressLint({"MissingPermission", "LongLogTag"})
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) {
                EpLog.e("scanRecord is NULL !!");
                return;
            }
            SparseArray<byte[]> manudata = scanRecord.getManufacturerSpecificData();

            for (int i = 0; i < manudata.size(); i++)
        	{
        		int valueAt = manudata.keyAt(i);
        		if(valueAt == COMPANY_IDENTIFIER_EPSON){
        			byte[] array = manudata.valueAt(i);
        			StringBuilder str = new StringBuilder();
        			//モデルコード
                    for (byte byte_ : array) {
                        str.append(BLEUtility.IntToHex2(byte_ & 0xFF));
                    }

        			String nativename = getDeviceName(result);
        			String serviceUuid = getServiceUuid(scanRecord);
        			// Without BLUETOOTH_SCAN on Android 12+, getDeviceName returns null, so the
        			// result is dropped here.
        			if(nativename != null && nativename.isEmpty() == false) {

                        // Weak signals are rejected: -80 fails and -75 passes. Values of 127 or
                        // more are rejected too.
                        if (result.getRssi() < -75 || result.getRssi() >= 127) {
                            return;
                        }

                        // update returns true for any new address that matches, even when the
                        // support check keeps it out of the list. The size check stops an empty
                        // list from being reported.
                        if (update(result.getDevice(), result.getRssi(), nativename, array, serviceUuid) && mScannedDeviceList.size() > 0) {
                            if (mSuccess != null) {
                                EpLog.e("mScannedDeviceList --- " + mScannedDeviceList.size());
                                mSuccess.call(mScannedDeviceList);
                            }
                        }
                    }
            		// Leaves after the first matching key, whether or not the device was accepted.
            		return;
        		}
        	}
        }

        @Override
        public void onScanFailed(int errorCode) {
            EpLog.e("onScanFailed " + errorCode);
        }

        @SuppressLint({"MissingPermission", "LongLogTag"})
        private String getDeviceName(ScanResult result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                //Bluetoothのスキャンのパーミッションを持っていなければ抜ける
                if (ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }
            }
            // Prefers the name advertised in the scan record and falls back to the device's own
            // name.
            String name = (result.getScanRecord() != null) ? result.getScanRecord().getDeviceName() : null;
            if (name == null || name.isEmpty()) {
                name = result.getDevice().getName();
            }
            return name;
        }

        @SuppressLint({"MissingPermission", "LongLogTag"})
        private String getServiceUuid(ScanRecord scanRecord) {

            if (scanRecord != null) {
                List<ParcelUuid> uuids = scanRecord.getServiceUuids();

                if (uuids != null && uuids.size() > 0) {
                    for (ParcelUuid uuid : uuids) {

                        // Returns the first advertised UUID equal to either scan-filter UUID, or
                        // null when neither appears.
                        if (uuid.getUuid().toString().equalsIgnoreCase("802a0000-4ef4-4e59-b573-2bed4a4ac158") ||
                                uuid.getUuid().toString().equalsIgnoreCase("802a0000-4ef4-4e59-b573-2bed4a4ac159")) {
                            return uuid.getUuid().toString();
                        }
                    }
                }
            }
            return null;
        }
    };
    /**
     * Legacy scan callback that reads the raw advertisement bytes at fixed offsets.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint({"MissingPermission", "LongLogTag"})
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        	// 広告時の相手機器のインスタンスを取得

        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                //Bluetoothのスキャンのパーミッションを持っていなければ抜ける
                if(ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED)
                {
                    return;
                }
            }

        	StringBuilder updateString = new StringBuilder();
        	StringBuilder companyString = new StringBuilder();
        	StringBuilder manufacturerSpeciString = new StringBuilder();

        	// Records shorter than 43 bytes leave the strings empty, so the UUID comparison below
        	// rejects them.
        	if(scanRecord.length >= 43){

        		// Bytes 27 down to 12 (16 bytes) are read in reverse into hex, then compared with
        		// the first filter UUID with its dashes removed.
        		for(int i = 27; i >= 12  ;i--){
					updateString.append(BLEUtility.IntToHex2(scanRecord[i] & 0xFF));
				}
				for(int i = 6; i >= 5  ;i--){
					companyString.append(BLEUtility.IntToHex2(scanRecord[i] & 0xFF));
				}
				for(int i = 7; i <= 9; i++){
					manufacturerSpeciString.append(BLEUtility.IntToHex2(scanRecord[i] & 0xFF));
				}
        	}

            // Drops the result unless filtering is on and the UUID matched.
            if (!mIsFiltering || (!"802a0000-4ef4-4e59-b573-2bed4a4ac158".replace("-", "").equalsIgnoreCase(updateString.toString()))) {
                return;
            }

            if (rssi < -75 || rssi >= 127) {
                return;
            }

            String nativename = device.getName();

            byte[] manudata = new byte[3];
            // Takes the three bytes starting at offset 7 as the manufacturer info passed to
            // update.
            System.arraycopy(scanRecord, 7, manudata, 0, 3);

            EpLog.d(nativename + " Company information = " + companyString + " getManufacturerSpecificData = " + manufacturerSpeciString);

			// Unlike the newer callback, this one reports only when the device name is non-null.
			if(update(device, rssi, nativename, manudata, updateString.toString())) {
                if (mSuccess != null && nativename != null) {
                    EpLog.e("mScannedDeviceList --- " + mScannedDeviceList.size());
                    mSuccess.call(mScannedDeviceList);
                }
			}
        }
    };

    /**
     * For a known address, update only refreshes the RSSI and returns false. A new address returns
     * true when its display name is in BLE_V2_DEVICE_ID or its service UUID equals the first
     * filter UUID, and it is added only if the level-11 support check passes. A device that also
     * fails the level-10 check is reported to Analytics.
     */
    @SuppressLint({"MissingPermission", "LongLogTag"})
    public boolean update(BluetoothDevice device, int rssi, String nativename, byte[] manufacturerinfo, String serviceUuid){

        if(device == null || device.getAddress() == null){
            return false;
        }

        boolean isSameDevice = false;
        for (ScannedDevice scannedDevice : mScannedDeviceList) {

            // Devices are matched by Bluetooth address, so repeated advertisements update one
            // entry.
            if (device.getAddress().equals(scannedDevice.getDevice().getAddress())) {
                isSameDevice = true;
                scannedDevice.setRssi(rssi);
                break;
            }
        }
        ScannedDevice newDevice;
        if (!isSameDevice) {

            List<String> array = Arrays.asList(BleWorkActivity.BLE_V2_DEVICE_ID);
            newDevice = new ScannedDevice(device, rssi, nativename, manufacturerinfo, serviceUuid);
            if (array.contains(newDevice.getDisplayName()) || newDevice.getServiceUuid().equalsIgnoreCase("802a0000-4ef4-4e59-b573-2bed4a4ac158")) {

                //Epsonプリンタのみすべてリストに入れる
                if (CheckSupportedPrinterHelper.getInstance().isSupported(mContext.get(), nativename, 11)) {
                    mScannedDeviceList.add(newDevice);
                    EpLog.i("☆☆ = " + nativename + ":" + rssi);
                } else {
                    if (!CheckSupportedPrinterHelper.getInstance().isSupported(mContext.get(), nativename, 10)) {
                        Analytics.sendUnsupportedPrinter(mContext.get(), nativename);
                    }
                }
            } else {
                return false;
            }

            return true;
        }
        return false;
    }

    private BleScanWork() {
    }

    private BluetoothLeScanner mBluetoothLeScanner;

    /**
     * Returns false at the first missing piece: BLE support, manager adapter, enabled state or LE
     * scanner.
     */
    public boolean init_scan(Activity context) {
        mContext = new WeakReference<Activity>(context);

        if (!BLEUtility.isBLESupported(context)) {
            return false;
        }

        // Gets reference to Bluetooth adapter through system services
        BluetoothManager btManager = BLEUtility.getManager(context);
        if (btManager != null) {
            mBTAdapter = btManager.getAdapter();
        }

        if (mBTAdapter == null) {
            return false;
        }

        if (!mBTAdapter.isEnabled()) {
            return false;
        }

        mBluetoothLeScanner = mBTAdapter.getBluetoothLeScanner();
        if (mBluetoothLeScanner == null) {
            return false;
        }

        // Stops any scan still running so that mIsScanning does not block the next startScan.
        stopScan();
        EpLog.d("★ stopScan");
        return true;
    }

    @SuppressLint({"MissingPermission", "LongLogTag"})
    void startScan(boolean fiter) {

        EpLog.i("☆startScan☆");
        // The list is cleared and the filter flag set even when the method returns early below.
        mScannedDeviceList.clear();
        mIsFiltering = fiter;

        if (mBTAdapter == null || mIsScanning) return;

        List<ScanFilter> filterlist = new ArrayList<ScanFilter>();
        ScanSettings settings;

        if (mIsFiltering) {
            ScanFilter filter = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString("802a0000-4ef4-4e59-b573-2bed4a4ac158")).build();
            ScanFilter filter2 = new ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid.fromString("802a0000-4ef4-4e59-b573-2bed4a4ac159")).build();

            filterlist.add(filter);
            filterlist.add(filter2);

            // A report delay of 0 delivers each result at once rather than in batches.
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();
        } else {
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
        }

        if (mBluetoothLeScanner != null) {
            //Bluetoothのスキャンのパーミッションを持っていなければ処理を抜ける
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if(ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED) {
                    // Returns without setting mIsScanning, so a later startScan can try again.
                    return;
                }
            }
            mBluetoothLeScanner.startScan(filterlist, settings, mScanCallback);
            mIsScanning = true;
        }
    }

    @SuppressLint({"MissingPermission", "LongLogTag"})
    public void stopScan() {
    	EpLog.i("stopScan");
        // Before a successful init_scan there is no scanner to stop.
        if (mBTAdapter == null || mBluetoothLeScanner == null) {
            return;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if(ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        // The scanner must be given the same callback instance that startScan registered.
        mBluetoothLeScanner.stopScan(mScanCallback);
        EpLog.i("mScanCallback");
        mIsScanning = false;
    }
}
