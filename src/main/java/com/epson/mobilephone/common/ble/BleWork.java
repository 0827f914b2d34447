/*
 * Configures a printer's Wi-Fi over Bluetooth LE. It scans for printers that advertise one of two
 * service UUIDs and connects to the chosen one through BluetoothCore. It then enables
 * notifications and checks the password and version characteristics. After that it runs a step
 * machine keyed by mSequence: each step runs on a new thread and calls an EscprLib MIB operation,
 * and EscprLib carries every request and response over GATT by calling back into mibIOFunc. The
 * usual order is setSequenceCallback, init(Activity, BluetoothScanDevice), then setSSID with
 * callbacks, which walks through login, SSID, security type, passphrase and network reboot.
 * mStatusCallback decides whether a disconnect ends the work, is ignored, or leads to a delayed
 * reconnect.
 */
package com.epson.mobilephone.common.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.ble.util.BLEUtility;
import com.epson.mobilephone.common.ble.util.BLEUuid;
import com.epson.mobilephone.common.bluetoothcore.BluetoothCore;
import com.epson.mobilephone.common.bluetoothcore.BluetoothCoreDefine;
import com.epson.mobilephone.common.bluetoothcore.BluetoothIOData;
import com.epson.mobilephone.common.bluetoothcore.BluetoothScanDevice;
import com.epson.mobilephone.common.escpr.EPS_MIBIOFunc;
import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.mobilephone.common.escpr.MIBDataBlock;
import com.epson.mobilephone.common.wifidirect.ActivityRequestLocationPermission;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.common.wifidirect.WiFiNetworkManager;

import epson.common.CheckSupportedPrinterHelper;
import epson.common.SecurePassFactory;
import epson.common.printer_login.PrinterLoginManager;
import epson.print.IprintApplication;
import epson.print.MyPrinter;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implements EPS_MIBIOFunc so that, once setMibIOInformation registers this instance, every MIB
 * read and write EscprLib makes goes through mibIOFunc over the Bluetooth link.
 */
public class BleWork implements EPS_MIBIOFunc {
    /**
     * Value of mError while no login has failed; init(Activity, BluetoothScanDevice) resets mError
     * to it.
     */
    public static final int NO_ERROR = 0;
    /**
     * Set in mError only when secLogin fails in the MIB_SEC_LOGIN step.
     */
    public static final int LOGIN_ERROR = 99;
    /**
     * Passed unchanged to both epsWrapperInitDriver and setMibIOInformation.
     */
    private static final int EPS_COMM_BID = 2;
    /**
     * Used in seconds: for GATT writes, for the notify wait in mibIOFunc (the outer wait is twice
     * this), and for the sleep before each reconnect attempt.
     */
    private static final int CORE_DEFAULT_TIMEOUT = 5;// Default timeout of the BluetoothCore
    /**
     * Reconnect attempts allowed after sudden or manual disconnects; setRetryFinish sets mRetry to
     * this value so no further attempt is made.
     */
    private static final int RETRY_NUMS = 3;
    /**
     * Shared by all instances. While it is non-null, blePrinterCheck returns without scanning, and
     * only blePrinterCheckStop sets it back to null.
     */
    private static HandlerThread handlerThread = null;
    private final BluetoothCore setupBluetoothCore;
    /**
     * True while a connect started by init(Activity, BluetoothScanDevice) or connect() is pending.
     * It is cleared on a successful connect, on disconnect(), and after a successful network
     * reboot, so later disconnects are not retried.
     */
    private boolean mReconnect = false;
    private int mError = NO_ERROR;
    /**
     * Either 1 or 2, taken from the service UUID. BLEUuid uses it to pick every characteristic
     * UUID.
     */
    public int mVersion;
    public String mAdminPassword = "";
    private String mDeviceMacAddress;
    private String mDeviceSerialNo = "";
    public int mStatus;
    /**
     * Current step. It is read by the status and notify callbacks and by startSetSSID, and it is
     * passed to every callback; IncrementSequence advances it by enum position.
     */
    public jobSequence mSequence = jobSequence.UNINITIALIZED;
    private BluetoothDevice mDevice;
    /**
     * Weakly held, so init, the driver setup and saved-password lookups fail or are skipped once
     * get() returns null.
     */
    private WeakReference<Activity> mContext;
    /**
     * Receives the whole scanned-device list from scanBleDevice.
     */
    private BLEUtility.BleWorkCallback mSuccessBleScan = null;
    /**
     * mSuccessBle and mFailed are set by setSSID(callbacks) and fired only from setWriteCallback.
     */
    private BLEUtility.BleWorkCallback mSuccessBle = null;
    private BLEUtility.BleWorkCallback mFailed = null;
    /**
     * mSequenceCallbackSuccess and mSequenceCallbackFailed get the current step as progress,
     * prompt or failure notices.
     */
    private BLEUtility.BleWorkCallback mSequenceCallbackSuccess = null;
    private BLEUtility.BleWorkCallback mSequenceCallbackFailed = null;
    private String mSSID;
    private String mSSIDPassword;
    /**
     * Written from the notify callback thread and read by checkSkipWriteSsid, so it is accessed
     * only through the synchronized getter and setter.
     */
    private short mSecurityType;
    /**
     * mibIOFunc hands results between threads through these queues. SynchronousQueue.offer passes
     * an item only when a thread is already waiting in poll; otherwise the item is dropped.
     */
    private SynchronousQueue<BluetoothIOData> mMibWriteQueue = null;
    private SynchronousQueue<BluetoothIOData> mMibWriteNotifyQueue = null;
    /**
     * SSIDs reported by the printer. They are filled in index order by the MIB_GET_SSID_LIST step
     * and cleared before each fetch.
     */
    private final List<String> mSsidLis = new ArrayList<>();
    private final EscprLib mEscprlib = EscprLib.getInstance();
    /**
     * Engine ID bytes in the platform default charset. They are sent with every secLogin call.
     */
    private final byte[] mEngineID = mEscprlib.getEngineId(IprintApplication.getInstance()).getBytes();
    /**
     * Printers found by the current scan, one entry per Bluetooth address; scanBleDevice clears it
     * at the start.
     */
    private final ArrayList<BluetoothScanDevice> mScannedDeviceList = new ArrayList<>();
    private PrinterLoginManager.PrinterLoginStatus printerLoginStatus;
    private BluetoothScanDevice mSelectItem;
    private int mRetry;
    /**
     * Records every status. Only the two disconnect statuses lead to further action.
     */
    private final BluetoothCore.StatusCallback mStatusCallback = status -> {
        mStatus = status;
        EpLog.d("mStatusCallback = " + status);
        if (status == BluetoothCoreDefine.BL_STATUS_DISCONNECT_SUDDEN ||
                status == BluetoothCoreDefine.BL_STATUS_DISCONNECT_MANUAL) {
            EpLog.i("STATE_DISCONNECTED　" + mSequence + " mReconnect = " + mReconnect + " mRetry  " + mRetry);
            // Those that do not require to reconnect and are not running are stopped immediately
            if (!mReconnect && mSequence == jobSequence.UNINITIALIZED) {
                failedProcessing();
                return;
            }
            // Without a pending reconnect, only DISCONNECTED, MIB_SET_SSID, MIB_REBOOT_NW and
            // AFTER_SETTING_PASSWORD survive a disconnect; every other step is failed.
            if (!mReconnect && mSequence != BleWork.jobSequence.MIB_REBOOT_NW && mSequence != jobSequence.DISCONNECTED &&
                    mSequence != jobSequence.MIB_SET_SSID && mSequence != jobSequence.AFTER_SETTING_PASSWORD) {
                // Process was stopped after becoming disconnected
                failedProcessing();
                return;
            }

            EpLog.d("★ stopBleScan");
            stopBleScan();

            // These steps treat a disconnect as the normal end of the work. Only MIB_REBOOT_NW
            // also closes the GATT link here.
            if ((mSequence == jobSequence.AFTER_SETTING_PASSWORD ||
                    mSequence == jobSequence.BEFORE_CHECK_SSID ||
                    mSequence == jobSequence.MIB_SET_SSID ||
                    mSequence == jobSequence.MIB_REBOOT_NW) && !mReconnect) {
                if(mSequence == jobSequence.MIB_REBOOT_NW) {
                    closeGatt();
                }
                // All work is finished, so stop processing
                EpLog.i(" BREAK ★ mSequence " + mSequence);
                return;
            }
            // Reaching this point with mReconnect false means the step is DISCONNECTED, so the
            // link is only closed and nothing is retried.
            closeGatt();

            // Retries block this callback's thread for CORE_DEFAULT_TIMEOUT seconds and then
            // re-run init(). With mRetry at 0, 1 and 2 there are three attempts; the next
            // disconnect after that calls failedProcessing.
            if (mSequence == jobSequence.UNINITIALIZED || mReconnect) {
                if (mRetry < RETRY_NUMS) {
                    try {
                        TimeUnit.SECONDS.sleep(CORE_DEFAULT_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EpLog.w("retry " + mRetry);
                    mRetry++;
                    EpLog.e("init");
                    init();
                } else {
                    failedProcessing();
                }
            }
        }
    };
    /**
     * Both UUID suffixes are matched because the same characteristic has a version-1 and a
     * version-2 UUID.
     */
    private final BluetoothCore.NotifyCallback mNotifyCallback = it -> {
        String uuid = it.getUuid().toString();
        EpLog.d("NotifyCallback() : notify called... uuid = " + uuid);

        switch (uuid) {
            // Status notification for the SNMP request. It wakes the outer thread of mibIOFunc,
            // which then reads the response characteristic.
            case "802a0004-4ef4-4e59-b573-2bed4a4ac158":
            case "802a0004-4ef4-4e59-b573-2bed4a4ac159":
                if (mMibWriteNotifyQueue != null) {
                    mMibWriteNotifyQueue.offer(new BluetoothIOData(it, 0));
                }
                break;
            case "802a0007-4ef4-4e59-b573-2bed4a4ac158":
            case "802a0007-4ef4-4e59-b573-2bed4a4ac159":
                // The first byte is read unsigned, so a value of 0xFF stays 255 here and is
                // positive.
                short type = it.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).shortValue();
                setSecurityType(type);
                EpLog.i("[Notify]Security Type　" + Short.toString(type));

                // A non-zero type is reported to the caller with the current step. Zero starts a
                // fresh SSID list fetch instead.
                if (type > 0) {
                    if (mSequenceCallbackSuccess != null) {
                        mSequenceCallbackSuccess.call(mSequence);
                    }
                } else {
                    // No security type yet, so fetch the SSID list
                    resetSSIDList();
                    getSSIDList();
                }
                break;
            default:
                // Any other UUID is only logged with its first byte.
                EpLog.e("[Notify]unKnown type" + Short.toString(it.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0).shortValue()));
                break;
        }
    };


    /**
     * Only the BluetoothCore is created here. The activity, device and version come later from
     * init(Activity, BluetoothScanDevice).
     */
    public BleWork(Context context) {
        setupBluetoothCore = new BluetoothCore(context);
    }

    /**
     * Called by EscprLib on its own thread for each MIB exchange. A worker thread starts a writer,
     * waits up to CORE_DEFAULT_TIMEOUT seconds for the status notification, then reads the
     * response characteristic and hands it to this thread, which waits up to twice that long.
     * Returns 0 with readMIBBlock filled; every other outcome, including a timeout or a null
     * result, returns -1100.
     */
    @Override
    public int mibIOFunc(int actionCode, int writeSize, String inBuffer, MIBDataBlock writeMIBBlock, MIBDataBlock readMIBBlock) {
        // A new queue is made for each call, and the worker thread closes over the field, so each
        // exchange has its own hand-off.
        mMibWriteQueue = new SynchronousQueue<>();
        Thread mibIOThread = new Thread(() -> {
            // Only the first bufSize bytes of the write block are sent.
            byte[] writeBuffer = new byte[writeMIBBlock.bufSize];
            System.arraycopy(writeMIBBlock.buf, 0, writeBuffer, 0, writeMIBBlock.bufSize);
            mMibWriteNotifyQueue = new SynchronousQueue<>();
            Thread mibIONotifyThread = new Thread(() -> {
                try {
                    // The delay gives the outer worker time to reach its poll, because a
                    // notification offered before anyone waits would be dropped.
                    Thread.sleep(100);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // No exception thrown. Both success and failure would be handled.
                BluetoothIOData ioData = setupBluetoothCore.write(BLEUuid.getCharSnmpRequestString(mVersion), writeBuffer, CORE_DEFAULT_TIMEOUT);
                // A failed write is passed to the waiting worker so it stops early instead of
                // waiting out the full notify timeout.
                if (ioData.getErrorCode() != 0) {
                    mMibWriteNotifyQueue.offer(ioData);
                }
                setWriteCallback(ioData);
            });
            mibIONotifyThread.start();
            try {
                BluetoothIOData notifyData = mMibWriteNotifyQueue.poll(CORE_DEFAULT_TIMEOUT, TimeUnit.SECONDS);
                // A null here means no notification arrived in time. The null is passed on, and
                // the caller's getErrorCode call then lands in its catch and returns -1100.
                if(notifyData == null || notifyData.getErrorCode() != 0) {
                    mMibWriteQueue.offer(notifyData);
                    return;
                }
                EpLog.d("writeMib", "notify " + notifyData.getCharacteristic().getUuid().toString());
            } catch (Exception e) {
                // An interrupted or failed wait is reported with error code -100.
                mMibWriteQueue.offer(new BluetoothIOData(null, -100));
                return;
            }
            BluetoothIOData ioData = setupBluetoothCore.read(BLEUuid.getCharSnmpResponseString(mVersion), null, BLECommand.BLE_DEFAULT_TIMEOUT);
            mMibWriteQueue.offer(ioData);
        });
        mibIOThread.start();
        try {
            // Twice the core timeout covers the notify wait plus the response read made by the
            // worker.
            BluetoothIOData resultData = mMibWriteQueue.poll(CORE_DEFAULT_TIMEOUT * 2, TimeUnit.SECONDS);
            if(resultData.getErrorCode() == 0) {
                byte[] readBuffer = resultData.getCharacteristic().getValue();
                readMIBBlock.bufSize = readBuffer.length;
                // readMIBBlock.buf must hold the whole response. If it does not, arraycopy throws,
                // the catch runs and the result is -1100.
                System.arraycopy(readBuffer, 0, readMIBBlock.buf, 0, readMIBBlock.bufSize);
                return 0;
            }
        } catch (Exception e) {
            // Do nothing here
        }
        return -1100;
    }

    /**
     * Starts a new session for the chosen printer: it clears the password, serial number, error
     * and login state, reads the current Wi-Fi SSID and connects. mDevice is kept from an earlier
     * session unless resetSequence cleared it.
     */
    public void init(Activity activity, BluetoothScanDevice data) {
        mAdminPassword = "";
        mDeviceSerialNo = "";
        mError = NO_ERROR;
        printerLoginStatus = null;
        mContext = new WeakReference<>(activity);
        mSelectItem = data;
        mRetry = 0;
        mSequence = jobSequence.UNINITIALIZED;
        setSecurityType((short) 0);
        // Setting this to true means a disconnect during the connect is retried instead of failed.
        mReconnect = true;
        // Empty when the phone's SSID is unknown. In that case the connect thread stops after
        // reading the version and does not start the admin-lock check.
        mSSID = BleWork.getSSID(mContext.get());
        EpLog.i(mSSID);
        // BluetoothCore is going to handle the connection
        EpLog.e("init");
        init();
    }

    /**
     * Reconnects with a fresh retry count and keeps the current step, session data and callbacks.
     */
    public void connect() {
        EpLog.i("再接続");
        mReconnect = true;
        mRetry = 0;
        EpLog.e("init");
        init();
    }

    /**
     * Must run after mSelectItem is set. The GATT work runs on a new thread, and each call here
     * starts one connect attempt.
     */
    private void init() {
        // Initialize EscprLib
        if (mContext != null) {
            int ret = mEscprlib.epsWrapperInitDriver(mContext.get().getApplicationContext(), EPS_COMM_BID);
            EpLog.d(" init() : epsWrapperInitDriver ret= " + ret);
        }

        // Set the device to connect to, the target device is already scanned before this function is called
        if (mDevice == null) {
            mDevice = mSelectItem.getBluetoothDevice();
            if (mDevice == null) {
                EpLog.e("mDevice is null !!!");
                return;
            }
        }

        // BLE UUID version the device is currently running
        if (!setBleUuidVersion(mSelectItem.getServiceUuid())) {
            EpLog.d(" init() : set ble mVersion failed...");
            return;
        }

        Thread initThread = new Thread(() -> {
            // connect
            int result = setupBluetoothCore.connect(mSelectItem, mStatusCallback);
            // A failed connect is reported through failedProcessing, which also sets DISCONNECTED
            // and clears mReconnect.
            if (result != 0) {
                EpLog.d(" initBleDevice() : bluetooth core connect failed..." + result);
                failedProcessing();
                if (!mReconnect) { // 初期化は失敗にする
                    mSequence = jobSequence.DISCONNECTED;
                }
            } else {
                // Clearing the flag makes any later disconnect follow the non-retry rules in
                // mStatusCallback.
                mReconnect = false;
            }

            if (result == 0) {
                // Tells the caller the link is up, passing the step that was current when the
                // connect started.
                if (mSequenceCallbackSuccess != null) {
                    mSequenceCallbackSuccess.call(mSequence);
                }
                // setup notify
                result = setupBluetoothCore.startNotify(BLEUuid.getCharSnmpStatusString(mVersion), mNotifyCallback);
                if (result != 0) {
                    EpLog.d(" initBleDevice() : notify set failed... " + BLEUuid.getCharSnmpStatusString(mVersion));
                    failedProcessing();
                    return;
                }
                // Enables the notification that drives setSecurityType and the SSID list fetch in
                // mNotifyCallback.
                result = setupBluetoothCore.startNotify(BLEUuid.getCharSecurityTypeString(mVersion), mNotifyCallback);
                if (result != 0) {
                    EpLog.d(" initBleDevice() : notify set failed... " + BLEUuid.getCharSecurityTypeString(mVersion));
                    failedProcessing();
                    return;
                }
                // Write check password command
                BluetoothIOData ioData = BLECommand.writeCheckPassword(setupBluetoothCore, mVersion, mSelectItem.getHardwareType());
                if (ioData.getErrorCode() != 0) {
                    EpLog.d(" initBleDevice() : write check password failed...");
                    failedProcessing();
                    return;
                }
                setWriteCallback(ioData);

                // Read check password command
                ioData = BLECommand.readCheckPassword(setupBluetoothCore, mVersion);
                if (ioData.getErrorCode() != 0) {
                    EpLog.d(" initBleDevice() : read check password failed... ");
                    failedProcessing();
                    return;
                }
                // The unsigned 16-bit value is narrowed to a short, so 65535 becomes -1. That
                // value marks the step FAILED, but the steps below still run.
                short password = ioData.getCharacteristic().getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0).shortValue();
                EpLog.i("802a0001-4ef4-4e59-b573-2bed4a4ac158" + "\n[Read]Password " + password);
                if (password == -1) {
                    EpLog.d(" initBleDevice() : read check password failed... " + password);
                    mSequence = jobSequence.FAILED;
                }

                // Read version command
                ioData = BLECommand.readVersion(setupBluetoothCore, mVersion);
                if (ioData.getErrorCode() != 0) {
                    EpLog.d(" initBleDevice() : read check password failed...");
                    failedProcessing();
                    return;
                }
                Integer value = ioData.getCharacteristic().getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                EpLog.d(" initBleDevice() : read version success... " + value);
                EpLog.i("[Read]Version " + value.toString());

                // With a known SSID the step machine starts at the admin-lock query. Otherwise the
                // work continues only from a notification or a later call from the caller.
                if (mSSID != null && !mSSID.isEmpty()) {
                    mSequence = jobSequence.MIB_GET_PASSWORD_LOCK;

                    EpLog.d(" @@  checkSSID  @@ ");
                    // Check the admin lock state before configuring the SSID
                    setSSIDWork();
                }
            }
        });
        initThread.start();
    }

    /**
     * The ...159 service maps to version 2 and ...158 to version 1, compared without case. Any
     * other UUID returns false and leaves mVersion unchanged.
     */
    private boolean setBleUuidVersion(String serviceUuid) {
        boolean bRet = true;

        if (serviceUuid.equalsIgnoreCase("802a0000-4ef4-4e59-b573-2bed4a4ac159")) {
            mVersion = 2;

        } else if (serviceUuid.equalsIgnoreCase("802a0000-4ef4-4e59-b573-2bed4a4ac158")) {
            mVersion = 1;
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Sets the step before starting the worker thread, so startSetSSID takes the list branch.
     */
    private void getSSIDList() {
        mSequence = jobSequence.MIB_GET_SSID_LIST;
        setSSIDWork();
    }

    /**
     * Entry point for the caller to go on to the SSID check after a prompt. The SSID is written
     * unless the notified security type is 0xFF.
     */
    public void setSSIDType() {
        checkSkipWriteSsid();
    }

    /**
     * Each step runs on a new thread because EscprLib calls block inside mibIOFunc. A step that
     * succeeds calls this again, so a sequence becomes a chain of short-lived threads.
     */
    private void setSSIDWork() {
        Thread thread = new Thread(this::startSetSSID);
        thread.start();
    }

    // This function is called in another thread
    private void startSetSSID() {
        String mibName = "";
        EpLog.i("mSequence = " + mSequence + " mSSID =  " + mSSID);
        // ret starts as the registration result. Branches that do not overwrite it, such as
        // MIB_SEC_SKIP, test that value.
        int ret = mEscprlib.setMibIOInformation(1, EPS_COMM_BID, "", BleWork.this);
        StringBuffer buffer;

        switch (mSequence) {
            // Reads SSIDs by index starting at 1 until the printer returns an empty string. For
            // example, with two networks, indexes 1 and 2 add them and index 3 ends the loop with
            // one progress callback. A non-empty buffer with a non-zero ret also fires the
            // callback, and the loop goes on.
            case MIB_GET_SSID_LIST:
                resetSSIDList();
                int cnt = 0;
                do {
                    buffer = new StringBuffer();
                    cnt = (byte) (cnt + 1);
                    ret = mEscprlib.getESSIDList((byte) cnt, buffer);
                    if(ret == 0 && !buffer.toString().isEmpty()) {
                        EpLog.d(" getSSIDList() : success... ssid = " + buffer);
                        addSSIDList(buffer.toString());
                    }
                    else {
                        if (mSequenceCallbackSuccess != null) {
                            mSequenceCallbackSuccess.call(mSequence);
                        }
                    }
                    if(ret != 0) {
                        EpLog.e(" ret = " + ret);
                    }
                }while(! buffer.toString().isEmpty());

                EpLog.e("mibGetESSIDList mSsidLis = " + mSsidLis.size());
                break;

            // A failed query calls sequenceError, but the flag test below still runs with whatever
            // flg[0] holds.
            case MIB_GET_PASSWORD_LOCK:
                EscprLib.nicFlg[] flg = new EscprLib.nicFlg[1];
                ret = mEscprlib.epwWrapperIsAdminLocked(flg);
                EpLog.d("epwWrapperIsAdminLocked : " + ret);
                if(ret != 0) {
                    EpLog.d(" startSetSSID() : isAdminLocked failed...");
                    EpLog.e(" ret = " + ret);
                    sequenceError();
                }

                // No admin password means no login is needed, so the flow jumps to the SSID check.
                // Otherwise it reads the serial number next.
                if (flg[0] == EscprLib.nicFlg.EPS_NICPASSWORD_NONE) {
                    EpLog.d("[Read]SNMP Response : no password lock value : " + flg[0]);
                    checkSkipWriteSsid();
                } else {
                    EpLog.d("[Read]SNMP Response : yes password lock value : " + flg[0]);
                    IncrementSequence();
                    setSSIDWork();
                }
                mibName = "epsIsAdminLocked mibIsAdminLocked";
                break;

            // The serial number is stored for the saved-password lookup and, for the serial admin
            // type, as the default password.
            case MIB_GET_PASSWORD_LOCK_SERIAL_NO:
                buffer = new StringBuffer();
                mEscprlib.getSerial(buffer);
                mibName = "epsGetSerial mibGetSerial";
                mDeviceSerialNo = buffer.toString();
                EpLog.d("[Read]SNMP Response : success: SerialNo " + buffer);
                IncrementSequence();
                setSSIDWork();
                break;

            // The password type picks the login step. The password is then taken from, in order:
            // one already set; one saved for this serial number; the serial number itself for the
            // serial type; or, for the random type or with no serial number, a prompt sent through
            // the success callback with LOGIN_STEP_INPUT.
            case MIB_GET_PASSWORD_LOCK_ADMIN_TYPE:
                boolean isRandomPass = false;
                EscprLib.passwordType[] type = new EscprLib.passwordType[1];
                ret = mEscprlib.epwWrapperGetDefaultAdminPasswordType(type);
                if(ret != 0) {
                    EpLog.d(" mibCheckAdminLocked() : getDefaultAdminPasswordType command failed...");
                    EpLog.e(" ret = " + ret);
                }

                if (type[0] == EscprLib.passwordType.EPS_APT_RANDOM) {
                    isRandomPass = true;
                    EpLog.d("[Read]SNMP Response : " + ret + " sec admin type random...");
                    mSequence = jobSequence.MIB_GET_PASSWORD_LOCK_SEC_RANDOM_LOGIN;
                }else {
                    isRandomPass = false;
                    EpLog.d("[Read]SNMP Response : " + ret + " sec admin type maybe serial...");
                    mSequence = jobSequence.MIB_GET_PASSWORD_LOCK_SEC_SERIAL_LOGIN;
                }

                if (mAdminPassword.isEmpty()) {
                    if (mDeviceSerialNo == null || mDeviceSerialNo.isEmpty()) {
                        if(mSequenceCallbackSuccess != null) {
                            mSequenceCallbackSuccess.call(mSequence);
                        }
                        printerLoginStatus = PrinterLoginManager.PrinterLoginStatus.LOGIN_STEP_INPUT;
                    } else {
                        String printerPass = mContext != null ? SecurePassFactory.getSavedPass(mContext.get(), mDeviceSerialNo) : null;
                        if (printerPass != null) {
                            mAdminPassword = printerPass;
                            setSSIDWork();
                        } else {
                            if (isRandomPass) {
                                if (mSequenceCallbackSuccess != null) {
                                    mSequence = jobSequence.MIB_GET_PASSWORD_LOCK_SEC_RANDOM_LOGIN;
                                    mSequenceCallbackSuccess.call(mSequence);
                                }
                                printerLoginStatus = PrinterLoginManager.PrinterLoginStatus.LOGIN_STEP_INPUT;
                            } else {
                                mAdminPassword = mDeviceSerialNo;
                                setSSIDWork();
                            }
                        }
                    }
                } else {
                    setSSIDWork();
                }
                mibName = "epwWrapperGetDefaultAdminPasswordType mibGetDefaultAdminPasswordType";
                break;

            // All three login steps share this code. A failure asks the caller for a password
            // through LOGIN_STEP_INPUT. A success saves the password under the serial number only
            // when it came from that input, then moves on to the SSID check.
            case MIB_GET_PASSWORD_LOCK_SEC_RANDOM_LOGIN:
            case MIB_GET_PASSWORD_LOCK_SEC_SERIAL_LOGIN:
            case MIB_SEC_LOGIN_RANDOM_CHECK:
                if (mEngineID == null) {
                    EpLog.e("mEngineID");
                    failedProcessing();
                } else {
                    ret = mEscprlib.secLogin(mEngineID, mAdminPassword);
                    mibName = "epsAdminMibAccessLoginOperation";
                    if (ret != 0) {
                        EpLog.d(" startSetSSID() : secLogin failed...");
                        // There is no password or wrong password. Show the password login dialog
                        if(mSequenceCallbackSuccess != null) {
                            mSequenceCallbackSuccess.call(mSequence);
                        }
                        printerLoginStatus = PrinterLoginManager.PrinterLoginStatus.LOGIN_STEP_INPUT;
                        EpLog.e("mibSecLogin  ret = " + ret);
                    } else {
                        if (printerLoginStatus == PrinterLoginManager.PrinterLoginStatus.LOGIN_STEP_INPUT) {
                            if (mDeviceSerialNo != null && !mDeviceSerialNo.isEmpty()) {
                                if (mContext != null)
                                    SecurePassFactory.savePrinterLoginPass(mContext.get(), mDeviceSerialNo, mAdminPassword);
                            }
                        }
                        printerLoginStatus = PrinterLoginManager.PrinterLoginStatus.LOGIN_STEP_AUTO;
                        checkSkipWriteSsid();
                    }
                }
                break;

            // After the MAC address is read, the chain logs in first when no admin password is
            // known and otherwise goes straight to setting the SSID; a failed read ends the work.
            case MIB_GET_MACADDRESS:
                buffer = new StringBuffer();
                ret = mEscprlib.getMacAddress(buffer);
                if (ret == 0 && !buffer.toString().isEmpty()) {
                    EpLog.d(" startSetSSID() : mib get mac address success... success... " + buffer);
                    mDeviceMacAddress = buffer.toString();
                    if (mAdminPassword.isEmpty()) {
                        mSequence = jobSequence.MIB_SEC_LOGIN;
                    } else {
                        mSequence = jobSequence.MIB_SET_SSID;
                    }
                    EpLog.i("[Read]SNMP Response:success: MacAddress ★ " + mDeviceMacAddress + "★ mSequence " + mSequence);
                    setSSIDWork();
                } else {
                    EpLog.d(" startSetSSID() : mib get mac address failed...");
                    EpLog.e("[Read]SNMP Response:failed");
                    EpLog.e("mibGetMacadress ret = " + ret);
                    failedProcessing();
                }
                mibName = "epsGetMacAddress";
                break;

            // A failed login sets LOGIN_ERROR and ends the chain with no callback, so the caller
            // has to check getError.
            case MIB_SEC_LOGIN:
                if (mEngineID == null) {
                    EpLog.e("mEngineID");
                    failedProcessing();
                } else {
                    ret = mEscprlib.secLogin(mEngineID, mAdminPassword);
                    mibName = "epsAdminMibAccessLoginOperation";
                    EpLog.i("mSequence   " + mSequence + " ret = " + ret);
                    if (ret != 0) {
                        EpLog.i("[Read]SNMP Response :end!");
                        mError = LOGIN_ERROR;
                        EpLog.e("mibSecLogin  ret = " + ret);
                    } else {
                        mSequence = jobSequence.MIB_SET_SSID;
                        EpLog.i("[Read]SNMP Response :" + ret + " mSequence   " + mSequence);
                        setSSIDWork();
                    }
                }
                break;

            // -------------------------------------------------------------------------------------
            // SSID
            // -------------------------------------------------------------------------------------

            case MIB_SET_SSID:
                EpLog.i("mSSID  " + mSSID);
                // An empty SSID ends the chain here, before the closing log line.
                if (mSSID.isEmpty()) {
                    EpLog.w("set SSID :  empty");
                    return;
                } else {
                    ret = mEscprlib.secSetSSID(mSSID);
                    mibName = "epsWlanConfSSID";
                    if (ret == 0) {
                        // IncrementSequence moves from MIB_SET_SSID to MIB_SET_SECURITY_TYPE.
                        IncrementSequence();
                        EpLog.d("[Read]SNMP Response : success set ssid... mSequence   " + mSequence);
                        setSSIDWork();
                    } else {
                        EpLog.e("mibSetSSID ret = " + ret);
                        EpLog.i("[Read]SNMP Response :end!");
                    }
                }
                break;

            // -------------------------------------------------------------------------------------
            // Security Type
            // -------------------------------------------------------------------------------------

            case MIB_SET_SECURITY_TYPE:
                if (mSSIDPassword == null) {
                    mSSIDPassword = "";
                }
                // Security type 0 is sent for an open network (empty password) and 255 otherwise.
                // A null password is first turned into an empty one.
                int type1 = (mSSIDPassword.isEmpty() ? 0 : 255);
                EpLog.i("MIB_SET_SECURITY_TYPE SecurityType = " + type1);
                ret = mEscprlib.secSetSecurityType(type1);
                // For an open network the result of the write is not checked, and the flow goes to
                // MIB_SEC_SKIP and then the reboot.
                if (type1 == 0) {
                    mSequence = jobSequence.MIB_SEC_SKIP;
                    setSSIDWork();
                    return;
                } else {
                    mibName = "epsWlanSecurityType";
                    if (ret == 0) {
                        EpLog.d("[Read]SNMP Response : success set security type...");
                        // Moves on to MIB_SEC_SET_PASS, which sends the Wi-Fi passphrase.
                        IncrementSequence();
                        EpLog.i("mSequence   " + mSequence);
                        setSSIDWork();
                    } else {
                        EpLog.d("[Read]SNMP Response : failed set security type...");
                        EpLog.e("mibSetSecurityType  ret = " + ret);
                    }
                }
                break;

            case MIB_SEC_SET_PASS:
                // mSSIDPassword is not null here, because the security-type step replaced a null
                // with an empty string.
                String ssidPass = mSSIDPassword;
                mibName = "epsWlanCommonPassPhrase";
                EpLog.i("mSSIDPassword  " + mSSIDPassword);
                if (ssidPass.isEmpty()) EpLog.w("SSIDPassword is empty");

                if (mEngineID == null) {
                    EpLog.e("mEngineID");
                    failedProcessing();
                } else {
                    ret = mEscprlib.secSetPassword(ssidPass);
                    if (ret == 0) {
                        EpLog.d("[Read]SNMP Response : success sec set password... " + ret);
                        // Moves on to MIB_REBOOT_NW.
                        IncrementSequence();
                        EpLog.i("mSequence   " + mSequence);
                        setSSIDWork();
                    } else {
                        EpLog.e("mibSecSetPass  ret = " + ret);
                        EpLog.d("[Read]SNMP Response : failed sec set password... " + ret);
                    }
                }
                break;

            // -------------------------------------------------------------------------------------
            // Reboot
            // -------------------------------------------------------------------------------------

            case MIB_REBOOT_NW:
                // The last step of the chain; no further setSSIDWork is started from here.
                ret = mEscprlib.secRebootNWwithBLE();
                mibName = "epsBluetoothOperationSetupEnd";
                if (ret == 0) {
                    EpLog.d(" startSetSSID() : nw reboot success...");
                    // Clearing mReconnect makes the disconnect that follows the reboot close GATT
                    // and end quietly in mStatusCallback.
                    mReconnect = false;
                    EpLog.d("[Read]SNMP Response : success reboot network...");
                } else {
                    EpLog.e("mibRebootNW   ret = " + ret);
                    EpLog.d(" startSetSSID() : nw reboot failed...");
                    EpLog.d("[Read]SNMP Response : failed reboot network...");
                }
                break;

            case MIB_SEC_LOGOUT:
                if (mEngineID == null) {
                    EpLog.e("mEngineID");
                    failedProcessing();
                } else {
                    // A failed logout forgets the admin password, so the next session has to
                    // resolve it again.
                    ret = mEscprlib.SecLogout();
                    mibName = "epsAdminMibAccessLogOutOperation";
                    if (ret != 0) {
                        mAdminPassword = "";
                        EpLog.e("mibSecLogout  ret = " + ret);
                    } else {
                        EpLog.d(" startSetSSID() : secLogout success...");
                    }
                }
                break;
            case MIB_SEC_SKIP:
                // ret here is still the setMibIOInformation result, because this branch sets it to
                // nothing else.
                if (ret == 0) {
                    EpLog.d("[Read]SNMP Response : success set security type... " + mSequence);
                    mSequence = jobSequence.MIB_REBOOT_NW;
                    EpLog.i("mSequence   " + mSequence);
                    setSSIDWork();
                } else {
                    EpLog.e("[Read]SNMP Response :error ");
                    EpLog.e(" ret = " + ret);
                    sequenceError();
                }
                break;
            default:
                break;
        }
        EpLog.i("SNMP Request write :" + mibName + " mSequence   " + mSequence);
    }

    private void addSSIDList(String ssid) {
        mSsidLis.add(ssid);
    }

    /**
     * Synchronized, because the notify callback thread writes this value while step threads read
     * it.
     */
    public synchronized short getSecurityType() {
        return mSecurityType;
    }

    public synchronized void setSecurityType(short type) {
        mSecurityType = type;
    }

    /**
     * Clears the device, Wi-Fi password, SSID list and step so the next init starts from a new
     * scan result. Admin password and serial number are reset by init instead.
     */
    public void resetSequence() {
        mSequence = jobSequence.UNINITIALIZED;
        mDevice = null;
        mSSIDPassword = null;
        resetSSIDList();
        mReconnect = false;
    }

    private void resetSSIDList() {
        mSsidLis.clear();
    }

    /**
     * Advances by declaration order, so the enum order below is part of the flow. For example,
     * MIB_GET_PASSWORD_LOCK becomes MIB_GET_PASSWORD_LOCK_SERIAL_NO, and MIB_SET_SSID becomes
     * MIB_SET_SECURITY_TYPE.
     */
    private void IncrementSequence() {
        int index = mSequence.ordinal();
        mSequence = jobSequence.values()[index + 1];
        EpLog.i("ΔΔ　mSequence = " + mSequence);
    }

    // Write SSID on a different thread.
    private void writeSsid() {
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Thread ssidThread = new Thread(() -> {
            String uuid = BLEUuid.getCharSsidString(mVersion);
            BluetoothIOData ioData = setupBluetoothCore.write(uuid, mSSID.getBytes(StandardCharsets.UTF_8), BLECommand.BLE_DEFAULT_TIMEOUT);
            setWriteCallback(ioData);
        });
        ssidThread.start();
        EpLog.i("SSID write :" + mSSID);
    }

    /**
     * The step becomes CHECK_SSID in both cases. When the last notified security type is 0xFF, the
     * caller is notified instead of the SSID being written.
     */
    private void checkSkipWriteSsid() {
        mSequence = jobSequence.CHECK_SSID;
        if (getSecurityType() == 0xFF) {
            EpLog.d(" skip  ");
            if (mSequenceCallbackSuccess != null) {
                mSequenceCallbackSuccess.call(mSequence);
            }
        } else {
            writeSsid();
        }
    }

    /**
     * At the reboot step, both failure and success count as success. At any other step only
     * failures are reported, through mFailed, and successes produce no callback.
     */
    private void setWriteCallback(BluetoothIOData ioDataResult) {
        EpLog.i("setWriteCallback ioDataResult.getErrorCode()= " + ioDataResult.getErrorCode());
        if (ioDataResult.getErrorCode() != 0) {
            if (mSequence == BleWork.jobSequence.MIB_REBOOT_NW) {
                if (mSuccessBle != null) mSuccessBle.call(mSequence);
            } else {
                if (mFailed != null) mFailed.call(mSequence);
            }
        } else if (mSequence == BleWork.jobSequence.MIB_REBOOT_NW) {
            if (mSuccessBle != null) mSuccessBle.call(mSequence);
        }
    }

    private void sequenceError() {
        failedProcessing();
    }

    /**
     * disconnect(true) runs first, so the failure callback always receives DISCONNECTED, not the
     * step that failed.
     */
    void failedProcessing() {
        disconnect(true);
        if (mSequenceCallbackFailed != null) {
            EpLog.e(" " + mSequence);
            mSequenceCallbackFailed.call(mSequence);
        }
    }

    /**
     * Expects an Activity. Discovery starts 500 ms later on the bleCheck thread; a call returns
     * early while that thread is alive or while handlerThread is still set.
     */
    public void blePrinterCheck(Context context, BLEUtility.BleWorkCallback callback) {
        EpLog.i();
        Activity activity = (Activity) context;
        boolean isAlive = BLEUtility.isThreadAlive("bleCheck");

        if (isAlive) {
            EpLog.d("　　　‼　isAlive bleCheck");
            return;
        }
        initScan(activity);
        // Discovery has already been stopped by initScan, so a repeated call before
        // blePrinterCheckStop leaves no scan running.
        if (handlerThread != null) {
            EpLog.e("handlerThread != null   ");
            return;
        }
        EpLog.i("★　　　　　handlerThread　start   ");
        handlerThread = new HandlerThread("bleCheck");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(() -> {
            EpLog.i(" handlerThread run !!!!");
            // quitSafely lets this task finish, so search runs on the bleCheck thread. The field
            // stays non-null until blePrinterCheckStop.
            handlerThread.quitSafely();
            search(callback);
        }, 500);
    }

    private void initScan(Activity activity) {
        mContext = new WeakReference<>(activity);
        stopBleScan();
        EpLog.d("★ stopScan");
    }

    private void search(BLEUtility.BleWorkCallback callback) {
        mSuccessBleScan = callback;
        scanBleDevice();
    }

    /**
     * Drops any GATT link, clears the list and restarts discovery for both service versions,
     * passing a duration of 10 to startDiscovery.
     */
    private void scanBleDevice() {
        String[] SERVICE_UUIDS = new String[]{"802a0000-4ef4-4e59-b573-2bed4a4ac158", "802a0000-4ef4-4e59-b573-2bed4a4ac159"};
        disconnect(true);
        mScannedDeviceList.clear();
        setupBluetoothCore.stopDiscovery();
        BluetoothCore.DiscoveryCallback findDiscoveryCallback = new BluetoothCore.DiscoveryCallback() {
            @Override
            public void find(BluetoothScanDevice scannedDeviceList) {
                EpLog.i("☆findDiscoveryCallback");
                byte[] hardwareType = scannedDeviceList.getHardwareType();
                String deviceName = scannedDeviceList.getDeviceName();
                String serviceUuid = scannedDeviceList.getServiceUuid();
                EpLog.i("☆ = " + deviceName + ":" + scannedDeviceList.getRssi());
                // Keeps only named devices with RSSI from -75 up to 126. For example, -80 is
                // dropped and -60 is kept.
                if (deviceName != null && !deviceName.isEmpty() && scannedDeviceList.getRssi() >= -75 && scannedDeviceList.getRssi() < 127) {
                    // The callback gets the whole list each time a new address passes the
                    // name/UUID check, even if isSupported then rejects it, provided the list
                    // already has entries.
                    if (isDeviceAddedOrUpdated(scannedDeviceList.getBluetoothDevice(), scannedDeviceList.getRssi(), deviceName, hardwareType, serviceUuid) && mScannedDeviceList.size() > 0 && mSuccessBleScan != null) {
                        EpLog.e("mScannedDeviceList --- " + mScannedDeviceList.size());
                        mSuccessBleScan.call(mScannedDeviceList);
                    }
                }
            }

            @Override
            public void finish() {
                EpLog.e("stopDiscovery");
                EpLog.i("☆finishDiscoveryCallback");
                setupBluetoothCore.stopDiscovery();
            }
        };
        // A non-zero result means discovery did not start, so finish() is called to stop it.
        if (setupBluetoothCore.startDiscovery(SERVICE_UUIDS, 10, findDiscoveryCallback) != 0) {
            findDiscoveryCallback.finish(); // discovery could not be started
        }
    }

    /**
     * Returns false for a missing address or an address already listed; for a known address it
     * only refreshes the RSSI. Version-1 devices are accepted by UUID, and other devices must have
     * their name in BLE_V2_DEVICE_ID. They are listed only if isSupported also accepts them.
     */
    private boolean isDeviceAddedOrUpdated(BluetoothDevice device, int rssi, String deviceName, byte[] hardwareType, String serviceUuid) {
        if (device == null || device.getAddress() == null) {
            return false;
        }
        for (BluetoothScanDevice scannedDevice : mScannedDeviceList) {
            if (device.getAddress().equals(scannedDevice.getBluetoothDevice().getAddress())) {
                scannedDevice.setRssi(rssi);
                return false;
            }
        }
        List<String> supportedList = Arrays.asList(BleWorkActivity.BLE_V2_DEVICE_ID);
        BluetoothScanDevice scannedDevice = new BluetoothScanDevice(device, rssi, deviceName, hardwareType, serviceUuid);
        if (supportedList.contains(scannedDevice.getDeviceName()) ||
                scannedDevice.getServiceUuid().equalsIgnoreCase("802a0000-4ef4-4e59-b573-2bed4a4ac158")) {
            if (mContext != null && CheckSupportedPrinterHelper.getInstance().isSupported(mContext.get(), deviceName, 11)) {
                mScannedDeviceList.add(scannedDevice);
                EpLog.i("☆☆ = " + deviceName + ":" + rssi);
            }
            return true;
        }
        return false;
    }

    public void stopBleScan() {
        EpLog.i("☆stopBleScan");
        setupBluetoothCore.stopDiscovery();
    }

    /**
     * Ends the scan thread, interrupts it and waits at most 50 ms for it. Clearing handlerThread
     * lets the next blePrinterCheck start again.
     */
    public static void blePrinterCheckStop() {
        EpLog.i();
        if (handlerThread != null) {
            handlerThread.quitSafely();
            handlerThread = null;
            Thread thread = BLEUtility.getThread("bleCheck");
            if (thread != null && thread.isAlive()) {
                EpLog.i("interrupt");
                thread.interrupt();
                try {
                    EpLog.i("join");
                    // Wait at most 50ms
                    thread.join(50);
                } catch (InterruptedException e) {
                    EpLog.e(e.getMessage());
                }
            }
        } else {
            EpLog.i("handlerThread NULL return !!");
        }
    }

    /**
     * Returns false when the adapter is missing or off, when BLE is unsupported, or, for photo
     * printing, when a current printer is set. Otherwise it returns the Wi-Fi check; a null
     * BluetoothManager skips the adapter check.
     */
    public static boolean isStartBleProcess(Context context, Boolean printPhoto) {
        // Return false to cancel if the Bluetooth setting is Off or if it is a smartphone that does not support BLE
        BluetoothManager bleManager = BLEUtility.getManager(context);
        if (bleManager != null) {
            BluetoothAdapter bleAdapter = bleManager.getAdapter();
            if (bleAdapter == null) {
                return false;
            } else {
                if (!bleAdapter.isEnabled()) return false;
            }
        }

        if (!BLEUtility.isBLESupported(context)) {
            return false;
        }

        if (printPhoto) {
            MyPrinter curPrinter = MyPrinter.getCurPrinter(context);
            if (curPrinter.getName() != null) return false;
        }
        return chechSSIDforBle(context);
    }

    /**
     * Above API 28, without Wi-Fi info access, it checks only whether Wi-Fi is validated.
     * Otherwise it needs a known SSID and a network that is not a simple AP.
     */
    private static boolean chechSSIDforBle(Context context) {
        if (Build.VERSION.SDK_INT > 28 &&
                !ActivityRequestLocationPermission.canAccessWiFiInfo(context, 4)) {
            return WiFiNetworkManager.getInsetance(context).isWiFiValidated();
        }
        return !getSSID(context).isEmpty() && !WiFiDirectManager.isSimpleAP(context);
    }

    /**
     * true marks the step DISCONNECTED, while false keeps it. Either way mReconnect is cleared, so
     * the disconnect this causes is not retried.
     */
    public void disconnect(boolean isDisconnected) {
        EpLog.i("mSequence == " + mSequence);
        mSequence = isDisconnected ? jobSequence.DISCONNECTED : mSequence;
        setupBluetoothCore.disconnect(isDisconnected);
        mReconnect = false;
    }

    /**
     * Closes the link without changing mSequence or mReconnect, so the status-callback logic that
     * calls it keeps its state.
     */
    private void closeGatt() {
        setupBluetoothCore.disconnect(true);
    }

    // Set the callbacks and start the SSID setting sequence
    public void setSSID(BLEUtility.BleWorkCallback successCallback, BLEUtility.BleWorkCallback failedCallback) {
        mSuccessBle = successCallback;
        mFailed = failedCallback;
        mSequence = jobSequence.MIB_GET_MACADDRESS;
        setSSIDWork();
    }

    public String getSSID() {
        return mSSID;
    }

    /**
     * Returns an empty string when the SSID is null or reported as "<unknown ssid>".
     */
    public static String getSSID(Context context) {
        String curSSID = WiFiDirectManager.getCurSSID(context);
        EpLog.i("" + curSSID);
        if (curSSID == null || curSSID.equals("<unknown ssid>")) {
            curSSID = "";
        }
        return curSSID;
    }

    /**
     * Returns the live list. A later fetch clears and refills it.
     */
    public List<String> getSsidLis() {
        return mSsidLis;
    }

    public void setSSID(String ssid) {
        mSSID = ssid;
    }

    /**
     * Makes the next qualifying disconnect fail instead of reconnecting.
     */
    public void setRetryFinish() {
        mRetry = RETRY_NUMS;
    }

    public String getDeviceSerialNo() {
        return mDeviceSerialNo;
    }

    public String getSSIDPassword() {
        return mSSIDPassword != null ? mSSIDPassword : "";
    }

    public void setSSIDPassword(String ssidPassword) {
        mSSIDPassword = ssidPassword;
    }

    /**
     * Removes double quotes from the stored MAC address; returns an empty string before any
     * address has been read.
     */
    public String getDeviceMacAddress() {
        if (mDeviceMacAddress == null) return "";
        return mDeviceMacAddress.replace("\"", "");
    }

    /**
     * Needs init(Activity, BluetoothScanDevice) to have set mSelectItem first.
     */
    public String getDeviceName() {
        return mSelectItem.getDeviceName();
    }

    public void setSequenceCallback(BLEUtility.BleWorkCallback callbackSuccess, BLEUtility.BleWorkCallback callbackFailed) {
        mSequenceCallbackSuccess = callbackSuccess;
        mSequenceCallbackFailed = callbackFailed;
    }

    public int getError() {
        return mError;
    }

    /**
     * IncrementSequence depends on this declaration order, so inserting or moving constants
     * changes which step follows which.
     */
    public enum jobSequence {
        UNINITIALIZED,
        DISCONNECTED,
        FAILED,
        // -------------------------------------------------------------------------------------
        // Poll printer sequence
        // -------------------------------------------------------------------------------------
        MIB_GET_PASSWORD_LOCK,
        MIB_GET_PASSWORD_LOCK_SERIAL_NO,
        MIB_GET_PASSWORD_LOCK_ADMIN_TYPE,
        MIB_GET_PASSWORD_LOCK_SEC_RANDOM_LOGIN,
        MIB_GET_PASSWORD_LOCK_SEC_SERIAL_LOGIN,
        MIB_SEC_LOGIN_RANDOM_CHECK,
        // -------------------------------------------------------------------------------------
        // Password Sequence
        // -------------------------------------------------------------------------------------
        CHECK_SSID,
        SET_PASSWORD,
        // -------------------------------------------------------------------------------------
        // Set SSID Work sequence
        // -------------------------------------------------------------------------------------
        MIB_GET_MACADDRESS,
        MIB_GET_SSID_LIST,
        MIB_SEC_LOGIN,
        MIB_SET_SSID,
        // -------------------------------------------------------------------------------------
        // Set Security Type Work sequence
        // -------------------------------------------------------------------------------------
        MIB_SET_SECURITY_TYPE,
        MIB_SEC_SET_PASS,
        MIB_REBOOT_NW,
        MIB_SEC_LOGOUT,
        COMPLETION,
        MIB_SEC_SKIP,
        AFTER_SETTING_PASSWORD,
        BEFORE_CHECK_SSID,
    }
}
