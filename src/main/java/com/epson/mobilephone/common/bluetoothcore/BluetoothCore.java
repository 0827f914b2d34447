/*
 * Wraps Android's BLE GATT client in blocking calls: scan, connect, switch notifications on or
 * off, and read or write a characteristic, each giving a result code. Each blocking call starts
 * the platform request, for notify, read and write from a short-lived thread that retries up to
 * three times. It then waits on a SynchronousQueue that the GATT callback fills once the platform
 * reports the outcome. A connection counts as made only after both the connected state change and
 * a service discovery that yields at least one characteristic. The characteristics found go into a
 * map keyed by UUID string, which the later calls look up, so connect must come before notify,
 * read or write.
 */
package com.epson.mobilephone.common.bluetoothcore;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * The public entry points except stopDiscovery and disconnect check permissions at run time
 * through BluetoothUtility before calling the platform, so the lint check for missing permissions
 * is silenced for the whole class.
 */
@SuppressLint("MissingPermission")
public class BluetoothCore {
    /**
     * Seconds that connect(), startNotify() and stopNotify() wait for their callback result;
     * read() and write() take their own timeout instead.
     */
    private static final int IO_DEFAULT_TIMEOUT = 10; //秒
    /**
     * Attempts for each platform request made by the notify, read and write threads, and also the
     * number of reconnects retryGattConnection() allows.
     */
    private static final int IO_RETRY_NUM = 3;   // Num
    /**
     * Pause in milliseconds after each failed request attempt and before service discovery once
     * connected; three failed attempts sleep 1500 ms in all.
     */
    private static final int IO_RETRY_DELAY = 500;  // Msec

    private final Context mContext;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGatt mBluetoothGatt = null;
    /**
     * Characteristics from the last successful service discovery, keyed by UUID.toString(), which
     * gives lowercase hex with hyphens, so callers' UUID strings must match that form exactly.
     * Null until discovery succeeds; a UUID found in several services keeps the last
     * characteristic seen.
     */
    private Map<String,BluetoothGattCharacteristic> mGattCharsMap;
    /**
     * Connection state as BluetoothProfile constants; the int default of 0 equals
     * STATE_DISCONNECTED, which connectionCore relies on for the very first connect.
     */
    private int mState;

    /**
     * Receives disconnect statuses from onConnectionStateChange; set by connect().
     */
    private StatusCallback mStatusCallback;
    /**
     * Set by startNotify() even when that call then fails; notifications from every characteristic
     * go to this one callback.
     */
    private NotifyCallback mNotifyCallback;
    /**
     * Last scan started, kept so a second startDiscovery() is refused while it still runs.
     */
    private BluetoothScan mBluetoothScan;
    private BluetoothScanDevice mScannedDevice;

    /**
     * Outcomes handed from the GATT callback to connect(), startNotify() and stopNotify() through
     * mIOQueue.
     */
    private enum IOResult { CONNECT_SUCCESS, CONNECT_FAILURE, NOTIFY_ENABLED, NOTIFY_DISABLED, NOTIFY_FAILURE }
    /**
     * Hand-off with no capacity: offer() succeeds only if a caller is already blocked in poll(),
     * so a result arriving after that wait timed out is dropped rather than kept for the next
     * call.
     */
    private final SynchronousQueue<IOResult> mIOQueue = new SynchronousQueue<>();
    /**
     * Same hand-off for read() and write(): the request thread's failure result or the GATT
     * callback's result reaches whichever caller is polling at that moment.
     */
    private final SynchronousQueue<BluetoothIOData> mReadWriteQueue = new SynchronousQueue<>();
    /**
     * The characteristic the waiting write or read is for. A callback for any other, such as the
     * late answer to an operation that timed out, is not handed to it.
     */
    private volatile BluetoothGattCharacteristic mWritingChara;
    private volatile BluetoothGattCharacteristic mReadingChara;

    /**
     * True once disconnect() runs, so the next disconnect event is reported as manual rather than
     * sudden; connect() resets it.
     */
    private boolean mIsManualDisconnected = false;
    /**
     * Reconnects made during the current connect(); retryGattConnection gives up once this passes
     * IO_RETRY_NUM.
     */
    private int mConnectionRetryNum = 0;

    public BluetoothCore(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Starts a BLE scan on a BluetoothScan and returns at once; results come through callback. The
     * adapter is fetched first because the checks need it, and the checks run in order, so a null
     * callback is reported before a missing permission or a switched-off adapter.
     */
    public int startDiscovery(@NonNull String[] uuids, int scanTimeoutSec, @NonNull DiscoveryCallback callback) {
        setBluetoothAdapter();

        if (callback == null) {
            return BluetoothCoreDefine.BL_ERR_INVALID_PARAM;
        }

        if (! BluetoothUtility.isBluetoothScanPermission(mContext)) {
            return BluetoothCoreDefine.BL_ERR_PERMISSION;
        }

        if (! BluetoothUtility.isBLESupported(mContext) || mBluetoothAdapter == null) {
            return BluetoothCoreDefine.BL_ERR_UNSUPPORTED;
        }

        if (! mBluetoothAdapter.isEnabled()) {
            return BluetoothCoreDefine.BL_ERR_DISABLE;
        }

        if (mBluetoothScan != null && mBluetoothScan.isRunning()) {
            // 他でStartDisccoveryしている場合は再実行出来ないようにする
            return BluetoothCoreDefine.BL_ERR_OTHER;
        }

        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        mBluetoothScan = new BluetoothScan(mContext, scanner, uuids, scanTimeoutSec, callback);
        mBluetoothScan.execute();

        return BluetoothCoreDefine.BL_SUCCESS;
    }

    public void stopDiscovery() {
        if (mBluetoothScan != null) {
            mBluetoothScan.stopThread();
        }
    }

    /**
     * Opens a GATT connection and blocks up to IO_DEFAULT_TIMEOUT seconds until
     * onServicesDiscovered offers CONNECT_SUCCESS. Failed attempts are retried from the callbacks,
     * all inside that same wait. Returns BL_SUCCESS or BL_ERR_OTHER once connecting starts; the
     * other codes come from the checks before it.
     */
    public int connect(@NonNull BluetoothScanDevice device, @NonNull StatusCallback statusCallback) {
        setBluetoothAdapter();

        if (device == null || statusCallback == null) {
            return BluetoothCoreDefine.BL_ERR_INVALID_PARAM;
        }

        if (! BluetoothUtility.isBluetoothConnectPermission(mContext)) {
            return BluetoothCoreDefine.BL_ERR_PERMISSION;
        }

        if (! BluetoothUtility.isBLESupported(mContext) || mBluetoothAdapter == null) {
            return BluetoothCoreDefine.BL_ERR_UNSUPPORTED;
        }

        if (! mBluetoothAdapter.isEnabled()) {
            return BluetoothCoreDefine.BL_ERR_DISABLE;
        }

        // Stored so retryGattConnection can reconnect to the same device, with the retry count
        // starting from zero for this call.
        mScannedDevice = device;
        mStatusCallback = statusCallback;
        mIsManualDisconnected = false;
        mConnectionRetryNum = 0;

        connectionCore(mScannedDevice);
        try {
            // Null on timeout, CONNECT_FAILURE once retries run out, and an interrupt lands in the
            // catch; all three fall through to the cleanup below.
            IOResult result = mIOQueue.poll(IO_DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            if (result == IOResult.CONNECT_SUCCESS) {
                BluetoothUtility.BTLog("connect()", "connect success...");
                return BluetoothCoreDefine.BL_SUCCESS;
            } else {
                BluetoothUtility.BTLog("connect()", "connect failed...");
            }
        } catch (Exception e) {
            // Nothing to do...
        }

        // With the count at its limit, a retry triggered by a late callback raises it to 4, above
        // the limit of 3, and offers CONNECT_FAILURE instead of reconnecting.
        mConnectionRetryNum = IO_RETRY_NUM;
        // Marks the disconnect as manual and closes the GATT handle, so the next connect starts
        // from a fresh one.
        disconnect(true);
        return BluetoothCoreDefine.BL_ERR_OTHER;
    }

    /**
     * Starts an asynchronous connect whose results arrive in mGattCallback; autoConnect is false,
     * so the platform makes a direct attempt. Every branch sets CONNECTING, which
     * onConnectionStateChange uses to tell a failed attempt, which it retries, from the drop of an
     * established link, which it reports.
     */
    private void connectionCore(@NonNull BluetoothScanDevice device) {
        if (mBluetoothGatt == null && mState == BluetoothProfile.STATE_DISCONNECTED) {
            mBluetoothGatt = device.getBluetoothDevice().connectGatt(mContext, false, mGattCallback);
            mState = BluetoothProfile.STATE_CONNECTING;
        } else if (mBluetoothGatt != null) {
            // 以前の接続に問題があるので閉じて、再接続する.
            mBluetoothGatt.close();
            mBluetoothGatt = device.getBluetoothDevice().connectGatt(mContext, false, mGattCallback);
            mBluetoothGatt.connect();
            mState = BluetoothProfile.STATE_CONNECTING;
        } else {
            // No handle, but the state is not DISCONNECTED, for example after onServicesDiscovered
            // closed the handle while the state was still CONNECTED; connects the same way as the
            // first branch.
            mBluetoothGatt = device.getBluetoothDevice().connectGatt(mContext, false, mGattCallback);
            mState = BluetoothProfile.STATE_CONNECTING;
        }
    }

    /**
     * Synchronized on this, the same lock onConnectionStateChange takes, so a state change is
     * never handled halfway through. Does nothing without a handle. It asks the platform to
     * disconnect only when the link is not already disconnected or disconnecting. With isClose the
     * handle is also closed and dropped, after which notify, read and write return
     * BL_ERR_NOT_CONNECTED.
     */
    public synchronized void disconnect(boolean isClose) {
        if (mBluetoothGatt == null) {
            return;
        }
        mIsManualDisconnected = true;
        if (mState != BluetoothProfile.STATE_DISCONNECTED
                && mState != BluetoothProfile.STATE_DISCONNECTING) {
            BluetoothUtility.BTLog("disconnect", "mBluetoothGatt disconnect...");
            mBluetoothGatt.disconnect();
        }

        if (isClose) {
            BluetoothUtility.BTLog("disconnect", "mBluetoothGatt close...");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Enables notifications for one characteristic and blocks up to IO_DEFAULT_TIMEOUT seconds for
     * onDescriptorWrite to confirm; needs a prior successful connect(), since the characteristic
     * must be in mGattCharsMap.
     */
    public int startNotify(@NonNull String notifyUuid, @NonNull NotifyCallback notifyCallback) {
        setBluetoothAdapter();

        if (notifyUuid == null || notifyUuid.isEmpty() || notifyCallback == null) {
            return BluetoothCoreDefine.BL_ERR_INVALID_PARAM;
        }

        if (! BluetoothUtility.isBluetoothConnectPermission(mContext)) {
            return BluetoothCoreDefine.BL_ERR_PERMISSION;
        }

        if (! BluetoothUtility.isBLESupported(mContext) || mBluetoothAdapter == null) {
            return BluetoothCoreDefine.BL_ERR_UNSUPPORTED;
        }

        if (! mBluetoothAdapter.isEnabled()) {
            return BluetoothCoreDefine.BL_ERR_DISABLE;
        }

        if (mBluetoothGatt == null || mState == BluetoothProfile.STATE_DISCONNECTED) {
            return BluetoothCoreDefine.BL_ERR_NOT_CONNECTED;
        }

        // Stored before the UUID is checked, so a call that fails on the UUID still replaces the
        // callback used for notifications.
        mNotifyCallback = notifyCallback;

        if (mGattCharsMap == null || ! mGattCharsMap.containsKey(notifyUuid)) {
            // Characteristicが取得出来ていない
            return BluetoothCoreDefine.BL_ERR_INVALID_UUID;
        }

        BluetoothGattCharacteristic chara = mGattCharsMap.get(notifyUuid);
        if (chara == null) {
            return BluetoothCoreDefine.BL_ERR_OTHER;
        }

        // The request runs on its own thread so the calling thread can already be waiting in
        // poll() when the result is offered; an offer with no waiting poller would be lost. Each
        // attempt first enables notification locally, then writes the configuration descriptor; a
        // true return only means the write was queued.
        new Thread(() -> {
            boolean isOK = false;
            // Up to three attempts; each failed one sleeps 500 ms, so three failures take about
            // 1.5 s before NOTIFY_FAILURE is offered.
            for (int loop = 0; loop < IO_RETRY_NUM; loop++) {
                BluetoothUtility.BTLog("startNotify()", "try notify set... num = " + (loop + 1));
                if (mBluetoothGatt.setCharacteristicNotification(chara, true)) {
                    BluetoothGattDescriptor descri = chara.getDescriptor(UUID.fromString(BluetoothCoreDefine.CLIENT_CHARACTERISTIC_CONFIG));
                    if (descri != null) {
                        descri.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    }

                    // A characteristic without the configuration descriptor cannot succeed here
                    // and uses up all attempts.
                    if (descri != null && mBluetoothGatt.writeDescriptor(descri)) {
                        // CallBackにて結果を確認
                        BluetoothUtility.BTLog("startNotify()", "writeDescriptor success...");
                        isOK = true;
                        break;
                    }
                }

                try {
                    Thread.sleep(IO_RETRY_DELAY);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            if (! isOK) {
                BluetoothUtility.BTLog("startNotify()", "writeDescriptor failed...");
                mIOQueue.offer(IOResult.NOTIFY_FAILURE);
            }
        }).start();

        try {
            // A timeout, an interrupt or any result other than NOTIFY_ENABLED gives BL_ERR_OTHER.
            IOResult result = mIOQueue.poll(IO_DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            if (result == IOResult.NOTIFY_ENABLED) {
                BluetoothUtility.BTLog("startNotify()", "notify enabled...");
                return BluetoothCoreDefine.BL_SUCCESS;
            } else {
                BluetoothUtility.BTLog("startNotify()", "notify failed...");
            }
        } catch (Exception e) {
            // Nothing to do...
        }

        return BluetoothCoreDefine.BL_ERR_OTHER;
    }

    /**
     * Mirror of startNotify: turns local notification off, writes the disable value to the
     * configuration descriptor and waits for NOTIFY_DISABLED. The notify callback stays in place.
     */
    public int stopNotify(@NonNull String notifyUuid) {
        setBluetoothAdapter();

        if (notifyUuid == null || notifyUuid.isEmpty()) {
            return BluetoothCoreDefine.BL_ERR_INVALID_PARAM;
        }

        if (! BluetoothUtility.isBluetoothConnectPermission(mContext)) {
            return BluetoothCoreDefine.BL_ERR_PERMISSION;
        }

        if (! BluetoothUtility.isBLESupported(mContext) || mBluetoothAdapter == null) {
            return BluetoothCoreDefine.BL_ERR_UNSUPPORTED;
        }

        if (! mBluetoothAdapter.isEnabled()) {
            return BluetoothCoreDefine.BL_ERR_DISABLE;
        }

        if (mBluetoothGatt == null || mState == BluetoothProfile.STATE_DISCONNECTED) {
            return BluetoothCoreDefine.BL_ERR_NOT_CONNECTED;
        }

        if (mGattCharsMap == null || ! mGattCharsMap.containsKey(notifyUuid)) {
            // Characteristicが取得出来ていない
            return BluetoothCoreDefine.BL_ERR_INVALID_UUID;
        }

        BluetoothGattCharacteristic chara = mGattCharsMap.get(notifyUuid);
        if (chara == null) {
            return BluetoothCoreDefine.BL_ERR_OTHER;
        }

        new Thread(() -> {
            boolean isOK = false;
            for (int loop = 0; loop < IO_RETRY_NUM; loop++) {
                BluetoothUtility.BTLog("startNotify()", "try notify set... num = " + (loop + 1));
                if (mBluetoothGatt.setCharacteristicNotification(chara, false)) {
                    BluetoothGattDescriptor descri = chara.getDescriptor(UUID.fromString(BluetoothCoreDefine.CLIENT_CHARACTERISTIC_CONFIG));
                    if (descri != null) {
                        descri.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }

                    if (descri != null && mBluetoothGatt.writeDescriptor(descri)) {
                        // CallBackにて結果を確認
                        BluetoothUtility.BTLog("startNotify()", "writeDescriptor success...");
                        isOK = true;
                        break;
                    }
                }

                try {
                    Thread.sleep(IO_RETRY_DELAY);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            if (! isOK) {
                BluetoothUtility.BTLog("startNotify()", "writeDescriptor failed...");
                mIOQueue.offer(IOResult.NOTIFY_FAILURE);
            }
        }).start();

        try {
            IOResult result = mIOQueue.poll(IO_DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            if (result == IOResult.NOTIFY_DISABLED) {
                BluetoothUtility.BTLog("stopNotify()", "notify disabled...");
                return BluetoothCoreDefine.BL_SUCCESS;
            } else {
                BluetoothUtility.BTLog("stopNotify()", "notify failed...");
            }
        } catch (Exception e) {
            // Nothing to do...
        }

        return BluetoothCoreDefine.BL_ERR_OTHER;
    }

    /**
     * Writes one characteristic and blocks up to timeoutSec seconds for onCharacteristicWrite. It
     * is synchronized on mReadWriteQueue, which read() also locks, so only one read or write is
     * outstanding at a time. On success the result holds the characteristic and code 0;
     * BL_ERR_TIMEOUT means no result arrived in time.
     */
    public BluetoothIOData write(@NonNull String readUuid, byte[] data, int timeoutSec) {
        synchronized (mReadWriteQueue) {
            setBluetoothAdapter();
            mReadWriteQueue.clear();

            if (readUuid == null || readUuid.isEmpty()) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_INVALID_PARAM);
            }

            if (!BluetoothUtility.isBluetoothConnectPermission(mContext)) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_PERMISSION);
            }

            if (!BluetoothUtility.isBLESupported(mContext) || mBluetoothAdapter == null) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_UNSUPPORTED);
            }

            if (!mBluetoothAdapter.isEnabled()) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_DISABLE);
            }

            if (mBluetoothGatt == null || mState == BluetoothProfile.STATE_DISCONNECTED) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_NOT_CONNECTED);
            }

            if (mGattCharsMap == null || !mGattCharsMap.containsKey(readUuid)) {
                // Characteristicが取得出来ていない
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_INVALID_UUID);
            }

            BluetoothGattCharacteristic chara = mGattCharsMap.get(readUuid);
            if (chara == null) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_OTHER);
            }

            // Null or empty data leaves the characteristic's current value, so the last value set
            // on it is written again.
            if (data != null && data.length > 0) {
                chara.setValue(data);
            }
            // Both fields are set before the request goes out so a fast callback already matches;
            // clearing mReadingChara makes onCharacteristicRead ignore a late answer to an earlier
            // read.
            mReadingChara = null;
            mWritingChara = chara;

            // Same pattern as startNotify: up to three queue attempts 500 ms apart; only a failure
            // to queue is reported from here, success comes from the callback.
            new Thread(() -> {
                boolean isOK = false;
                for (int loop = 0; loop < IO_RETRY_NUM; loop++) {
                    BluetoothUtility.BTLog("write()", "try write characteristic... num = " + (loop + 1));
                    if (mBluetoothGatt.writeCharacteristic(chara)) {
                        // CallBackにて結果を確認
                        BluetoothUtility.BTLog("write()", "write characteristic success...");
                        isOK = true;
                        break;
                    }

                    try {
                        Thread.sleep(IO_RETRY_DELAY);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                if (!isOK) {
                    BluetoothUtility.BTLog("write()", "write characteristic failed...");
                    mReadWriteQueue.offer(new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_OTHER));
                }
            }).start();

            try {
                // With a timeoutSec of 0 or less, poll() does not wait.
                BluetoothIOData result = mReadWriteQueue.poll(timeoutSec, TimeUnit.SECONDS);
                if (result != null) {
                    return result;
                } else {
                    return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_TIMEOUT);
                }
            } catch (Exception e) {
                // Nothing to do...
            }

            return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_OTHER);
        }
    }

    /**
     * Reads one characteristic the same way write() writes one, waiting up to timeoutSec seconds
     * for onCharacteristicRead; the returned data carries the characteristic.
     */
    public BluetoothIOData read(@NonNull String uuid, byte[] data, int timeoutSec) {
        synchronized (mReadWriteQueue) {
            setBluetoothAdapter();
            mReadWriteQueue.clear();

            if (uuid == null || uuid.isEmpty()) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_INVALID_PARAM);
            }

            if (!BluetoothUtility.isBluetoothConnectPermission(mContext)) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_PERMISSION);
            }

            if (!BluetoothUtility.isBLESupported(mContext) || mBluetoothAdapter == null) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_UNSUPPORTED);
            }

            if (!mBluetoothAdapter.isEnabled()) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_DISABLE);
            }

            if (mBluetoothGatt == null || mState == BluetoothProfile.STATE_DISCONNECTED) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_NOT_CONNECTED);
            }

            if (mGattCharsMap == null || !mGattCharsMap.containsKey(uuid)) {
                // Characteristicが取得出来ていない
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_INVALID_UUID);
            }

            BluetoothGattCharacteristic chara = mGattCharsMap.get(uuid);
            if (chara == null) {
                return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_OTHER);
            }

            // Non-empty data is stored on the characteristic before the read request is sent.
            if (data != null && data.length > 0) {
                chara.setValue(data);
            }
            // Mirror of write(): only callbacks for this characteristic reach the waiting read.
            mWritingChara = null;
            mReadingChara = chara;

            new Thread(() -> {
                boolean isOK = false;
                for (int loop = 0; loop < IO_RETRY_NUM; loop++) {
                    BluetoothUtility.BTLog("read()", "try read characteristic... num = " + (loop + 1));
                    if (mBluetoothGatt.readCharacteristic(chara)) {
                        // CallBackにて結果を確認
                        BluetoothUtility.BTLog("read()", "read characteristic success...");
                        isOK = true;
                        break;
                    }

                    try {
                        Thread.sleep(IO_RETRY_DELAY);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                if (!isOK) {
                    BluetoothUtility.BTLog("read()", "read characteristic failed...");
                    mReadWriteQueue.offer(new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_OTHER));
                }
            }).start();

            try {
                BluetoothIOData result = mReadWriteQueue.poll(timeoutSec, TimeUnit.SECONDS);
                if (result != null) {
                    return result;
                } else {
                    return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_TIMEOUT);
                }
            } catch (Exception e) {
                // Nothing to do...
            }

            return new BluetoothIOData(null, BluetoothCoreDefine.BL_ERR_OTHER);
        }
    }

    /**
     * Passes priority straight to the platform; does nothing without a handle or permission, and
     * the platform's return value is not checked.
     */
    public void setGattConnectionPriority(int priority) {
        if (mBluetoothGatt != null
                && BluetoothUtility.isBluetoothConnectPermission(mContext)) {
            mBluetoothGatt.requestConnectionPriority(priority);
        }
    }

    /**
     * Fetches the adapter once and keeps it; each public call that checks the adapter runs this
     * first.
     */
    private void setBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            final BluetoothManager bleMng = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bleMng.getAdapter();
        }
    }

    /**
     * Called from GATT callbacks after a failed attempt. Waits 100 ms, then counts the attempt:
     * counts 1 to 3 reconnect through connectionCore, and the fourth offers CONNECT_FAILURE, which
     * ends connect()'s wait only if it is still polling.
     */
    private void retryGattConnection() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        mConnectionRetryNum++;

        BluetoothUtility.BTLog("retryGattConnection", "retry connect... num = " + mConnectionRetryNum);
        if (mConnectionRetryNum <= IO_RETRY_NUM) {
            connectionCore(mScannedDevice);
        } else {
            mIOQueue.offer(IOResult.CONNECT_FAILURE);
        }
    }

    public interface DiscoveryCallback {
        void find(@NonNull BluetoothScanDevice foundDevice);
        void finish();
    }

    /**
     * Called from onCharacteristicChanged while it holds this object's lock, the one disconnect()
     * and onConnectionStateChange also take, so a slow handler holds them up.
     */
    public interface NotifyCallback {
        void notify(@NonNull BluetoothGattCharacteristic characteristic);
    }

    /**
     * Receives BL_STATUS_DISCONNECT_MANUAL or BL_STATUS_DISCONNECT_SUDDEN when a link that was not
     * still connecting goes down.
     */
    public interface StatusCallback {
        void status(int state);
    }

    /**
     * Platform callbacks that turn asynchronous GATT results into items on mIOQueue or
     * mReadWriteQueue for the blocked calls.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            BluetoothUtility.BTLog("onMtuChanged", "MTU = " + mtu + " , Status = " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            BluetoothUtility.BTLog("onDescriptorWrite", "Status = " + status);

            // Tells enable from disable by whether the descriptor's value is the enable constant,
            // so any other successful write reports NOTIFY_DISABLED; the descriptor UUID is not
            // checked.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                    // BLE ENABLE設定成功
                    BluetoothUtility.BTLog("onDescriptorWrite", descriptor.getUuid().toString() + " notify is enabled...");
                    mIOQueue.offer(IOResult.NOTIFY_ENABLED);
                } else {
                    // BLE DISABLE設定成功
                    BluetoothUtility.BTLog("onDescriptorWrite", descriptor.getUuid().toString() + " notify is disabled...");
                    mIOQueue.offer(IOResult.NOTIFY_DISABLED);
                }
            } else {
                // BLE Notification要求失敗
                BluetoothUtility.BTLog("onDescriptorWrite", descriptor.getUuid().toString() + " notify is failed...");
                mIOQueue.offer(IOResult.NOTIFY_FAILURE);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothUtility.BTLog("onConnectionStateChange", "Status = " + status + ", curState = " + mState + ", newState = " + newState);

            synchronized (BluetoothCore.this) {
                if ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothProfile.STATE_CONNECTED)) {
                    /*
                     * Connected to gatt server.
                     */
                    mState = newState;
                    mBluetoothGatt = gatt;

                    try {
                        // サービス探索を呼び出すので少し待つ.
                        Thread.sleep(IO_RETRY_DELAY);
                        // A false return here, or an exception, counts as a failed attempt and
                        // reconnects.
                        if (! Objects.requireNonNull(mBluetoothGatt).discoverServices()) {
                            // ★サービスの取得に失敗
                            BluetoothUtility.BTLog("onConnectionStateChange", "discoverServices is failed...");
                            retryGattConnection();
                        }
                    } catch (Exception e) {
                        BluetoothUtility.BTLog("onConnectionStateChange", "discoverServices is exception...");
                        retryGattConnection();
                    }
                } else if ((status == BluetoothGatt.GATT_SUCCESS) && (newState != BluetoothProfile.STATE_DISCONNECTED)) {
                    /*
                     * Waiting for connected to gatt server .
                     */
                    if (newState == BluetoothProfile.STATE_CONNECTING) {
                        mState = newState;
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                        mState = newState;
                    }
                } else {
                    /*
                     * Disconnected from gatt server or some errors are occurred.
                     */
                    if (mState == BluetoothProfile.STATE_CONNECTING) {
                        // BluetoothCore.connect()中は自動再接続する.
                        mState = newState;
                        // The new state is stored first; connectionCore then sees the still-open
                        // handle, closes it and opens a new one.
                        retryGattConnection();
                    } else {
                        // 切断された
                        mState = newState;
                        // connect()'s own cleanup sets the manual flag, so a link it closes is
                        // reported as manual, as is any drop after disconnect() until the next
                        // connect().
                        if (mIsManualDisconnected) {
                            mStatusCallback.status(BluetoothCoreDefine.BL_STATUS_DISCONNECT_MANUAL);
                        } else {
                            // 突然切断された
                            mStatusCallback.status(BluetoothCoreDefine.BL_STATUS_DISCONNECT_SUDDEN);
                        }
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Builds mGattCharsMap from every service and only then lets connect() succeed. A
            // status other than success or GATT_FAILURE neither retries nor fails, leaving
            // connect() to time out.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mGattCharsMap = new HashMap<>();

                for (BluetoothGattService service : gatt.getServices()) {
                    if (service != null) {
                        List<BluetoothGattCharacteristic> charaList = service.getCharacteristics();
                        for (BluetoothGattCharacteristic chara : charaList) {
                            if (chara != null) {
                                mGattCharsMap.put(chara.getUuid().toString(), chara);
                            }
                        }
                    }
                }

                if (! mGattCharsMap.isEmpty()) {
                    // ★GATT Connectionは、下記の両方が終わったらが正常終了
                    // １．onConnectionStateChange() ← BT接続完了
                    // ２．onServicesDiscovered()    ← Characteristic取得完了
                    mIOQueue.offer(IOResult.CONNECT_SUCCESS);
                } else {
                    // No characteristics counts as a failed attempt: the handle is closed and a
                    // reconnect is counted.
                    disconnect(true);
                    retryGattConnection();
                }
            } else if (status == BluetoothGatt.GATT_FAILURE) {
                disconnect(true);
                retryGattConnection();
            }
        }

        // Characteristic notification
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicChanged(gatt, characteristic);
            synchronized (BluetoothCore.this) {
                mNotifyCallback.notify(characteristic);
                BluetoothUtility.BTLog("onCharacteristicChanged (notify)", "characteristic uuid = " + characteristic.getUuid().toString());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothUtility.BTLog("onCharacteristicWrite()", "status = " + status + ", characteristic = " + characteristic.getUuid().toString());
            if (characteristic != mWritingChara) {
                return;
            }
            // Code 0 equals BL_SUCCESS; either offer is dropped if no write() is polling.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // write success
                mReadWriteQueue.offer(new BluetoothIOData(characteristic, 0));
                BluetoothUtility.BTLog("onCharacteristicWrite()", "write gatt_success...");
            } else {
                // write failed
                mReadWriteQueue.offer(new BluetoothIOData(characteristic, BluetoothCoreDefine.BL_ERR_OTHER));
                BluetoothUtility.BTLog("onCharacteristicWrite()", "write gatt_failed...");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothUtility.BTLog("onCharacteristicRead()", "status = " + status + ", characteristic = " + characteristic.getUuid().toString());
            if (characteristic != mReadingChara) {
                return;
            }
            // Same as for writes: code 0 is BL_SUCCESS, and the offer is lost if no read() waits.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // read success
                mReadWriteQueue.offer(new BluetoothIOData(characteristic, 0));
                BluetoothUtility.BTLog("onCharacteristicRead()", "read gatt_success...");
            } else {
                // read failed
                mReadWriteQueue.offer(new BluetoothIOData(characteristic, BluetoothCoreDefine.BL_ERR_OTHER));
                BluetoothUtility.BTLog("onCharacteristicRead()", "read gatt_failed...");
            }
        }
    };
}
