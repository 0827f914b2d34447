/*
 * Scans BLE advertisements for unconfigured printers, then either passes what it found to a
 * caller's callback or shows a dialog offering to open the setup screen. Each blePrinterCheck
 * variant starts a short-lived "bleCheck" HandlerThread. After a delay, that thread creates and
 * executes a task. doInBackground initialises the shared BleScanWork singleton and starts a
 * search. It then polls every two seconds until the static stop flag is set or the task is
 * cancelled. A separate watchdog thread waits on the task's result with a timeout; when the
 * timeout expires, it stops the scan and cancels the task. The stop flag, current task, watchdog,
 * dialog and handler thread are static, so setStop and blePrinterCheckStop act on whichever task
 * ran last.
 */
package com.epson.mobilephone.common.ble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.ble.util.BLEUtility;
import com.epson.mobilephone.common.ble.util.ScannedDevice;

import epson.print.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * BLEアドバタイジングパケットのスキャンするタスク
 */

@SuppressWarnings("RedundantSuppression")
public class BleAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Set when a check is scheduled. The posted runnable quits the thread but does not clear this
     * field, so it stays non-null until blePrinterCheckStop. Until then the no-callback
     * blePrinterCheck refuses to start again.
     */
    private static HandlerThread handlerThread;
    /**
     * Last setup dialog created; blePrinterCheck skips when it is still showing and
     * blePrinterCheckStop dismisses it.
     */
    private static AlertDialog dialog;

    /**
     * Assigned at the start of doInBackground so the watchdog and setStop can cancel the running
     * task.
     */
    private static BleAsyncTask mTask;
    /**
     * Polled by the background loop; reset to false by each blePrinterCheck call and set to true
     * by setStop.
     */
    private static boolean mStop;
    /**
     * Each constructor replaces this watchdog. setStop(true) nulls it and cancels mTask only when
     * a watchdog was registered.
     */
    private static Runnable mTimeOutTask;
    private Activity m_Activity;
    /**
     * Total watchdog wait in milliseconds. doInBackground starts the watchdog only when this value
     * is positive.
     */
    private long mTimeOut = -1L;
    private long mTimeOutScan = -1L;
    /**
     * Result of the task. It becomes true only in dialog mode, after the first non-empty result;
     * with a caller callback it stays false.
     */
    private Boolean mFind = false;
    private BleScanWork mBleWork = null;
    private List<ScannedDevice> mDevicelist = null;

    private BLEUtility.BleWorkCallback mCallBack = null;

    /**
     * The watchdog allows the scan time plus 2000 ms. For example, a timeOut of 10000 makes get()
     * give up after 12000 ms.
     */
    public BleAsyncTask(Activity activity, BLEUtility.BleWorkCallback callback, int timeOut) {
        super();
        mTimeOutTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the watchdog thread until the task finishes or mTimeOut elapses. Only
                    // the TimeoutException branch stops the scan and cancels the task.
                    BleAsyncTask.this.get(mTimeOut, TimeUnit.MILLISECONDS);
                } catch (java.lang.InterruptedException e) {
                    EpLog.e("InterruptedException");
                } catch (java.util.concurrent.ExecutionException e) {
                    EpLog.e("ExecutionException");
                } catch (java.util.concurrent.TimeoutException e) {
                    EpLog.i("Running task has timed out!!");
                    if (mBleWork != null) {
                        mBleWork.stopScan();
                    }
                    // cancel(true) interrupts the worker's Thread.sleep, so the polling loop sees
                    // isCancelled() and exits almost at once.
                    mTask.cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    EpLog.e("CancellationException");
                }
            }
        };

        m_Activity = activity;
        mTimeOut = timeOut + 2000;
        mTimeOutScan = timeOut;
        mCallBack = callback;
    }

    /**
     * Dialog-mode constructor: no callback, and the watchdog wait comes from the BleWork scan
     * timeout plus 2000 ms.
     */
    public BleAsyncTask(Activity activity) {
        super();
        mTimeOutTask = new Runnable() {
            @Override
            public void run() {
                try {
                    BleAsyncTask.this.get(mTimeOut, TimeUnit.MILLISECONDS);
                } catch (java.lang.InterruptedException e) {
                    EpLog.e("InterruptedException");
                } catch (java.util.concurrent.ExecutionException e) {
                    EpLog.e("ExecutionException");
                } catch (java.util.concurrent.TimeoutException e) {
                    EpLog.i("Running task has timed out!!");
                    if (mBleWork != null) {
                        mBleWork.stopScan();
                    }
                    mTask.cancel(true);
                } catch (java.util.concurrent.CancellationException e) {
                    EpLog.e("CancellationException");
                }
            }
        };

        m_Activity = activity;
        mTimeOut = BleWork.getScanAdvertisingPacketTimeout() + 2000;
        mTimeOutScan = -1;
    }

    /**
     * Passing false only resets the flag. Passing true stops the singleton scan and, if a watchdog
     * is still registered, drops it and cancels the current task.
     */
    public static void setStop(boolean mStop) {
        EpLog.d("mStop   " + mStop);
        BleAsyncTask.mStop = mStop;
        if (mStop) {
            EpLog.d("★ stopScan");
            BleScanWork.getInstace().stopScan();

            if (mTimeOutTask != null) {
                mTimeOutTask = null;
                if (mTask != null) {
                    mTask.cancel(true);
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mBleWork = BleScanWork.getInstace();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        EpLog.i("mStop  " + mStop);
        // Returns false without scanning if a stop was requested between scheduling and running.
        if (mStop) {
            return mFind;
        }

        Thread.currentThread().setName("BleAsyncTask");
        EpLog.d();
        EpLog.i(Thread.currentThread().getName());

        mTask = this;

        // The watchdog starts before init_scan, so time spent initialising also counts against the
        // timeout.
        if (mTimeOut > 0) {
            new Thread(mTimeOutTask).start();
        }

        // init_scan fails when BLE is unsupported, the adapter is missing or disabled, or no LE
        // scanner exists.
        boolean isBLESupported = mBleWork.init_scan(m_Activity);
        if (!isBLESupported) {
            EpLog.w("BLE is not available !!");
            return mFind;
        } else {
            EpLog.i("BLE is available!!");
        }
        // The first callback receives the scanner's shared device list each time update reports a
        // new device. The second callback cancels this task.
        mBleWork.search(new BLEUtility.BleWorkCallback() {
            @Override
            public void call(Object devices) {
                mDevicelist = (List<ScannedDevice>) devices;
                EpLog.i("発見  " + mDevicelist.size());
                if (mDevicelist.size() == 0) {
                    return;
                }
                // With a caller callback, mFind stays false, so every new device triggers another
                // hand-off. In dialog mode, mFind becomes true after the first result, so the
                // dialog is posted only once.
                if (!mFind) {
                    m_Activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAdvanceToSettingDialog();
                        }
                    });
                }
                if (mCallBack == null) {
                    mFind = true;
                }
            }
        }, new BLEUtility.BleWorkCallback() {
            @Override
            public void call(Object devices) {
                BleAsyncTask.this.cancel(true);
            }
        });

        // The background thread stays alive while the scan runs asynchronously, checking every 2 s
        // for a stop or cancel.
        while (!mStop) {
            EpLog.d("生きてるんです. mStop = " + mStop);
            try {
                Thread.sleep(2000);
            } catch (java.lang.InterruptedException e) {
                EpLog.e("InterruptedException");
            }

            // Stops the singleton's scanner before leaving so it is not left scanning after the
            // task ends.
            if (isCancelled() || mStop) {
                EpLog.d("死にます");
                EpLog.d("★ stopScan");
                mBleWork.stopScan();
                break;
            }
        }

        EpLog.d("見つかった？ " + mFind);
        return mFind;

    }

    @Override
    protected void onPostExecute(Boolean find) {
        super.onPostExecute(find);
        EpLog.d("" + find);
    }

    /**
     * Runs on the UI thread. In callback mode, it hands a copied device list to the caller.
     * Otherwise it shows a dialog: "setup" stops the scan and opens BleWorkActivity with the
     * devices, and "not now" stops the scan and raises the stop flag, which ends the background
     * loop.
     */
    private void showAdvanceToSettingDialog() {

        if (mCallBack != null) {
            mDevicelist = mBleWork.getScannedDeviceList();
            List<ScannedDevice> list = new ArrayList<ScannedDevice>();

            for (ScannedDevice device : mDevicelist) {

                // Copies each device into a new object. update() keeps calling setRssi on the
                // singleton's own entries, and the copies are not affected by those changes.
                ScannedDevice newDevice = new ScannedDevice(
                        device.getDevice(),
                        device.getRssi(),
                        device.getDisplayName(),
                        device.getHardwareType(),
                        device.getServiceUuid());
                list.add(newDevice);
            }
            EpLog.d(" ★　mDevicelist " + list.size());
            mCallBack.call(list);
        } else {

            // Not cancelable, so the dialog closes only through one of its two buttons.
            dialog = new AlertDialog.Builder(m_Activity)
                    .setCancelable(false)
                    .setMessage(m_Activity.getString(R.string.BLE_find_unconfigured_printer_title))
                    .setPositiveButton(m_Activity.getString(R.string.BLE_find_unconfigured_printer_setup_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    EpLog.d("★ stopScan");
                                    mBleWork.stopScan();
                                    mDevicelist = mBleWork.getScannedDeviceList();
                                    ArrayList<ScannedDevice> list = new ArrayList<ScannedDevice>();

                                    for (ScannedDevice device : mDevicelist) {

                                        ScannedDevice newDevice = new ScannedDevice(
                                                device.getDevice(),
                                                device.getRssi(),
                                                device.getDisplayName(),
                                                device.getHardwareType(),
                                                device.getServiceUuid());
                                        list.add(newDevice);
                                    }

                                    Intent i = new Intent(m_Activity.getApplicationContext(), BleWorkActivity.class);
                                    // The receiving activity reads the devices from the
                                    // "ScannedDevice" parcelable list extra.
                                    i.putParcelableArrayListExtra("ScannedDevice", list);
                                    m_Activity.startActivity(i);
                                }
                            }
                    )
                    .setNegativeButton(m_Activity.getString(R.string.BLE_find_unconfigured_printer_not_now_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    EpLog.d("★ stopScan");
                                    mBleWork.stopScan();
                                    // Raises the stop flag and cancels the running task, so
                                    // doInBackground returns.
                                    BleAsyncTask.setStop(true);
                                }
                            }
                    ).create();
            dialog.show();
        }
    }

    @Override
    protected void onCancelled(Boolean find) {
        super.onCancelled(find);
        EpLog.d("死にました。  " + find);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * The new value is checked in doInBackground and read again by the watchdog, so it must be set
     * before execute().
     */
    public BleAsyncTask setTimeOut(long timeout) {
        mTimeOut = timeout;
        return this;
    }

    /**
     * The context must be an Activity because it is cast. This variant returns early if the dialog
     * is showing, a "bleCheck" thread is alive or handlerThread is set; otherwise it runs a
     * dialog-mode task after 500 ms.
     */
    public static void blePrinterCheck(Context context) {

        setStop(false);
        EpLog.i();
        if (dialog != null && dialog.isShowing()) {
            //すでにダイアログが出ている時
            return;
        }
        final Activity activity = (Activity) context;
        if (BLEUtility.isThreadAlive("bleCheck")) {
            EpLog.d("isAlive bleCheck");
            return;
        }

        if (handlerThread != null) {
            EpLog.e("handlerThread != null   ");
            //既にHandler起動中
            return;
        }

        EpLog.i("★　　　　　handlerThread　start   ");

        handlerThread = new HandlerThread("bleCheck");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EpLog.i(" 0 handlerThread run !!!!");
                // The looper thread quits after this runnable; the task itself runs on the
                // AsyncTask executor.
                handlerThread.quitSafely();
                BleAsyncTask task = new BleAsyncTask(activity);
                task.execute();
            }
        }, 500);
    }

    /**
     * This variant does not check the dialog or handlerThread; it overwrites handlerThread. After
     * 1000 ms it runs a callback-mode task whose scan time is the BleWork timeout.
     */
    public static void blePrinterCheck(Context context, BLEUtility.BleWorkCallback callback) {

        setStop(false);
        EpLog.i();
        final Activity activity = (Activity) context;
        if (BLEUtility.isThreadAlive("bleCheck")) {
            EpLog.d("　　　‼　isAlive bleCheck");
            return;
        }

        EpLog.i("handlerThread");

        handlerThread = new HandlerThread("bleCheck");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EpLog.i(" handlerThread run !!!!");
                handlerThread.quitSafely();
                BleAsyncTask task = new BleAsyncTask(activity, callback, BleWork.getScanAdvertisingPacketTimeout());
                task.execute();
            }
        }, 1000);
    }

    /**
     * Acts only while handlerThread is set. It raises the stop flag, quits and clears the thread,
     * dismisses the dialog, then interrupts any remaining "bleCheck" thread and waits at most 50
     * ms for it.
     */
    public static void blePrinterCheckStop() {
        EpLog.i();
        if (handlerThread != null) {
            setStop(true);
            handlerThread.quitSafely();
            handlerThread = null;

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Thread thread = BLEUtility.getThread("bleCheck");
            if (thread != null && thread.isAlive()) {
                EpLog.i("interrupt");
                thread.interrupt();
                try {
                    EpLog.i("join");
                    thread.join(50);
                } catch (InterruptedException e) {
                    EpLog.e(e.getMessage());
                }

            }
        } else {
            EpLog.i("handlerThread NULL return !!");
        }
    }
}
