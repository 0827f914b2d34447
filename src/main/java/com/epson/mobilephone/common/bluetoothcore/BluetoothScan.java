/*
 * Runs one timed BLE scan on a single background thread and reports qualifying advertisements to a
 * discovery callback. execute() marks the scan running, then the worker starts the scanner with
 * optional service-UUID filters and polls every 100 ms until stopThread() is called or the timeout
 * passes, then stops the scanner. Each result with a name, a service UUID and an RSSI in the
 * accepted window becomes a BluetoothScanDevice passed to find(). Completion is posted to the main
 * looper, where the executor is shut down and finish() is called. isRunning and isStop are shared
 * between threads and are only touched under the instance lock.
 */
package com.epson.mobilephone.common.bluetoothcore;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class BluetoothScan {
    /**
     * Key in the manufacturer-specific data whose payload is returned as the hardware type.
     */
    private final static int COMPANY_IDENTIFIER_EPSON = 0x0040;
    private final BluetoothLeScanner mBluetoothLeScanner;
    private final Context mContext;
    /**
     * Held in milliseconds; the constructor converts from seconds.
     */
    private final int mTimeout;
    private final BluetoothCore.DiscoveryCallback mCallback;
    private final String[] mUUIDList;
    /**
     * Both flags are read and written from the caller, the worker and the main thread, so every
     * access goes through a synchronized method or block.
     */
    private boolean isRunning = false;
    private boolean isStop = false;
    private ExecutorService mExecutorService;

    BluetoothScan(Context context,
                  BluetoothLeScanner leScanner,
                  String[] UUIDList,
                  int timeout,
                  BluetoothCore.DiscoveryCallback callback) {
        mContext = context;
        mBluetoothLeScanner = leScanner;
        mUUIDList = UUIDList;
        // Seconds to milliseconds, e.g. a timeout of 10 becomes 10000.
        mTimeout = timeout * 1000; // ms
        mCallback = callback;
    }

    /**
     * The flags are reset on the calling thread before the task is submitted, so isRunning()
     * already returns true when execute() returns.
     */
    void execute() {
        onPreExecute();
        // オリジナルスレッドでの実行
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(new AsyncRunnable());
    }

    /**
     * Only raises a flag; the polling loop sees it within about 100 ms, stops the scanner on the
     * worker, and finish() is still delivered.
     */
    synchronized void stopThread() {
        isStop = true;
    }

    synchronized boolean isRunning() {
        return isRunning;
    }

    private synchronized void onPreExecute() {
        isRunning = true;
        isStop = false;
    }

    /**
     * Returns true once a scan has run and been stopped; returns false without scanning when no
     * scanner was supplied.
     */
    private boolean doInBackground() {
        int elapsedMills = 0;
        boolean retCode = false;

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();

        List<ScanFilter> scanFilters = new ArrayList<>();
        // A null or empty UUID list leaves the filter list empty, so the scan is not narrowed by
        // service.
        if (mUUIDList != null && mUUIDList.length > 0) {
            for (String UUID : mUUIDList) {
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(UUID)).build());
            }
        }

        if (mBluetoothLeScanner != null) {
            // スキャン有効化
            mBluetoothLeScanner.startScan(scanFilters, settings, mScanCallback);
            // Example: with a 5 s timeout (5000 ms), the loop breaks once elapsedMills exceeds
            // 5000, after 51 sleeps, about 5.1 s.
            while (true) {
                int sleepMills = 100;
                try {
                    Thread.sleep(sleepMills);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                elapsedMills += sleepMills;
                // The check is under the lock because stopThread() sets isStop from another
                // thread.
                synchronized (this) {
                    if (isStop || elapsedMills > mTimeout) {
                        break;
                    }
                }
            }

            // スキャン無効化
            mBluetoothLeScanner.stopScan(mScanCallback);
            retCode = true;
        }
        return retCode;
    }

    /**
     * Runs on the main thread. isRunning is cleared before finish() so the callback sees the scan
     * as over; isSuccessful is only logged.
     */
    private synchronized void onPostExecute(boolean isSuccessful) {
        isRunning = false;
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        if (mCallback != null) {
            BluetoothUtility.BTLog("onPostExecute", "scan is " + isSuccessful);
            mCallback.finish();
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) {
                return;
            }

            // Null when no manufacturer entry has the matching key; the device is still reported
            // with a null hardware type.
            byte[] hardwareType = getHardwareType(scanRecord.getManufacturerSpecificData());

            String deviceName = getDeviceName(result);
            String uuid  = getServiceUuid(scanRecord);

            // Results without a usable name or without any service UUID are dropped.
            if (deviceName == null || deviceName.isEmpty()) {
                return;
            }
            if (uuid == null) {
                return;
            }

            // Accepts RSSI from LOW_SIGNAL inclusive up to INVALID_SIGNAL exclusive: -75 is kept,
            // -76 is dropped.
            if( (result.getRssi()>=BluetoothScanDevice.LOW_SIGNAL) && (result.getRssi()<BluetoothScanDevice.INVALID_SIGNAL)) {
                BluetoothScanDevice device = new BluetoothScanDevice(result.getDevice(), result.getRssi(),
                        deviceName, hardwareType, uuid);
                if (mCallback != null) {
                    // A new object is sent for every advertisement received, so the same device
                    // can reach find() many times.
                    mCallback.find(device);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Prefers the name in the advertisement record and falls back to the device's own name;
     * returns null when both are missing.
     */
    private String getDeviceName(ScanResult result) {
        String name = null;
        if (result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        if (name == null || name.isEmpty()) {
            return result.getDevice().getName();
        }
        return name;
    }

    /**
     * Returns only the first listed service UUID, because the loop returns on its first pass; null
     * when the record lists none.
     */
    private String getServiceUuid(ScanRecord scanRecord) {
        if (scanRecord != null) {
            List<ParcelUuid> serviceUuids = scanRecord.getServiceUuids();
            if (serviceUuids != null && serviceUuids.size() > 0) {
                Iterator<ParcelUuid> uuids = serviceUuids.iterator();
                while (uuids.hasNext()) {
                    ParcelUuid uuid = uuids.next();
                    return uuid.getUuid().toString();
                }
            }
        }
        return null;
    }

    /**
     * スキャンで取得された機器情報からハードウェア種別の取得を行う
     *
     * @param manufacturerSpecificData 広告データ中のメーカー固有データ
     * @return ハードウェア種別
     */
    private byte[] getHardwareType(SparseArray<byte[]> manufacturerSpecificData) {
        StringBuilder stringBuilder=new StringBuilder();
        for (int i = 0; i < manufacturerSpecificData.size(); i++) {
            int key = manufacturerSpecificData.keyAt(i);
            // The first entry with the matching key wins, and its byte array is returned as is.
            if (key == COMPANY_IDENTIFIER_EPSON) {
                byte[] hardwareType = manufacturerSpecificData.valueAt(i);
                for(byte hType: hardwareType){
                    stringBuilder.append(IntToHex2(hType&0xFF));
                }
                return hardwareType;
            }
        }
        return null;
    }

    /**
     * Formats the low 8 bits as two uppercase hex digits, e.g. 175 gives "AF" and 5 gives "05".
     */
    private static String IntToHex2(int value) {
        char[] chars = new char[2];
        chars[0] = Character.forDigit((value>>4) & 0xF, 16 );
        chars[1] = Character.forDigit(value & 0xF, 16);
        return new String(chars).toUpperCase();
    }

    private class AsyncRunnable implements Runnable {
        /**
         * Bound to the main looper so onPostExecute and finish() run on the UI thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        @Override
        public void run() {
            boolean result = doInBackground();
            handler.post(() -> onPostExecute(result));
        }
    }

}
