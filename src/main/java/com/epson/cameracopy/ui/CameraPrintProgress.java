/*
 * Shows the progress of printing the camera-copy images passed in the intent, and returns a result
 * code when the job ends. onCreate binds to EpsonService through init and registers a callback.
 * For a local printer it first probes the printer with CHECK_PRINTER, then starts printing once
 * onNotifyContinueable reports code 0. For a remote printer it starts printing with START_PRINT at
 * once. Service callbacks mostly post messages to mHandler, which updates the bars, shows the
 * error and cancel dialogs, and ends everything in FINISH: unregister, unbind, set the result,
 * drop Wi-Fi Direct, send the print log and finish. The service, callback, connection, error code
 * and retry flags are static, so they are shared across instances of this activity.
 */
package com.epson.cameracopy.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.epson.cameracopy.printlayout.ImageAndLayout;
import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.wifidirect.NfcTagUtils;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.Utils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.common.helper.ExtrasCompat;
import epson.print.ActivityOnBackImpl;
import epson.print.CommonDefine;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.screen.PrintSetting;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.CustomTitleAlertDialogBuilder;

import java.util.ArrayList;

public class CameraPrintProgress extends ActivityOnBackImpl implements CommonDefine, CustomDialog.DialogCallback, CustomDialog.ClickListener {
    /**
     * The bars are static, so they hold the views found by the most recent onCreate. The percent
     * bar tracks the current sheet; the other two track pages and copies.
     */
    static ProgressBar mProgressPercent;
    static ProgressBar mProgressCopies;
    static ProgressBar mProgressPage;

    TextView mPercent;
    TextView mCopies;
    TextView mPage;
    Button mCancelButton;

    boolean bCancel = false;
    /**
     * Set once the user confirms the cancel dialog. From then on the handler drops every message
     * except SHOW_COMPLETE_DIALOG and FINISH, and FINISH reports RESULT_CANCELED.
     */
    boolean mCanceled = false;
    /**
     * Static, so the binding, callback and connection are shared by every instance of this
     * activity; init() unregisters an earlier instance's callback and binds again.
     */
    private static IEpsonService mEpsonService;
    /**
     * Guards the reads of bSearchingPrinter in FINISH and in the error callback, which run on
     * different threads.
     */
    private static final Object mLock = new Object();
    /**
     * Serializes the unregister-and-clear of the shared service in init. onCreate also takes it
     * around the call; Java monitors are reentrant, so the nested lock does not block.
     */
    private static final Object mLockInit = new Object();
    private boolean bSearchingPrinter = false;

    /**
     * The IP reported by the last printer-search callback. FINISH uses it to drop the Wi-Fi Direct
     * link.
     */
    private String printerIp;

    /**
     * Static like the service. FINISH unbinds with it, so it must be the connection made by the
     * same init that bound.
     */
    private static ServiceConnection mEpsonConnection;

    static int fileIndex;
    /**
     * The copy count loaded from the camera-copy print settings in onCreate. It is forced to 1
     * when the printer is remote or only one copy is asked for; that also hides the copy counter.
     */
    static int copies;

    final private int EPS_DUPLEX_NONE = 0;
    /**
     * onNotifyContinueable treats this code as a cancelled job: it finishes after one second
     * instead of showing an error dialog.
     */
    final private int EPS_JOB_CANCELED = 40;  //エラーコード(TOP2桁)
    int duplex = EPS_DUPLEX_NONE;
    /**
     * Chosen in onCreate from the current printer. A remote printer skips the probe, maps errors
     * through ECC_LIB_ERROR, and shows an upload-complete dialog on success.
     */
    private boolean isRemotePrinter = false;

    // define dialog ID'
    private static final int DIALOG_INFORM = 0;

    /**
     * FINISH returns one of three results: END_PRINT by default, RESULT_CANCELED when mCanceled is
     * set, or this value when mError is set.
     */
    public static final int RESULT_ERROR = 1000;
    public static final int END_PRINT = 0x004;

    // saving common parameter
    public static final String PREFS_NAME = "PrintSetting";

    //定数
    public static final String PARAM_PRINT_PROGRESS = "progress-params";
    /**
     * The intent extra with the ArrayList of ImageAndLayout to print. If it is missing, onCreate
     * finishes at once.
     */
    public static final String KEY_IMAGE_AND_LAYOUT = "image_and_layout";
    /**
     * The label shown before the percentage. onCreate sets it to the uploading text for remote
     * printers and to the printing text otherwise.
     */
    private String percentString = "";
    private Context context = null;
    /**
     * True while a printer probe is running. A confirmed cancel then finishes at once, and a
     * zero-code error callback with count -1 does not post FINISH while it is set. START_PRINT
     * clears it.
     */
    private boolean bSearching = false;
    /**
     * Volatile because binder callback threads write it and the handler reads it. It makes FINISH
     * report RESULT_ERROR unless mCanceled is set.
     */
    private volatile boolean mError = false;
    /**
     * Set only by Cancel in the continuable error dialog. FINISH then re-posts itself every 500 ms
     * while it still has a search or print to cancel.
     */
    private volatile boolean mWaitEpsonServiceForFinish = false;

    /**
     * Passed to printWithImagesAndLayouts. Continue on error 109 sets it true;
     * onNotifyContinueable with code 0 sets it false before printing starts.
     */
    static boolean isBkRetry;
    /**
     * The error code onCreateDialog turns into a message. The dialog buttons reset it to 0.
     */
    static int curError;
    /**
     * When true, FINISH does not cancel an ongoing search or print; it goes straight to
     * unregistering and unbinding.
     */
    private static boolean bRestartactivity;
    static boolean isDocument;

    // handler message data key and message ids
    private final String PERCENT = "PERCENT";
    private final int UPDATE_PERCENT = 0x000;
    private final int PRINT_NEXT_PAGE = 0x001;
    private final int START_PRINT = 0x002;
    private final int CONTINUE_PRINT = 0x003;
    private final int ERROR = 0x004;
    private final int FINISH = 0x005;
    private final int CHECK_PRINTER = 0x006;
    private final int CONFIRM = 0x007;
    private final int SHOW_COMPLETE_DIALOG = 0x008;
    private final int ECC_LIB_ERROR = 0x009;
    private final int CHECK_PRINTER_CONTINUE = 0x00a;
    /**
     * The request code passed to WiFiDirectManager.reconnect. onActivityResult checks for request
     * code 1, which is this value.
     */
    private final int CONNECTED_SIMPLEAP = 0x001;
    /**
     * The number of images, one per sheet. The page counter is shown only when it is above 1.
     */
    private int sheets;
    /**
     * 1-based counters. The handler advances them on each progress update of zero percent or less,
     * which it treats as the start of a sheet.
     */
    private int curSheet = 1;
    private int curCopy = 1;
    /**
     * Whether the current error can be continued. It decides between the Continue/Cancel dialog
     * and the Cancel-only dialog in onCreateDialog.
     */
    static boolean isContinue;

    /**
     * The images and layouts sent to the service as one list by START_PRINT. Its size gives
     * sheets.
     */
    private ArrayList<ImageAndLayout> mImageAndLayoutList;

    /**
     * Runs on the looper from Utils.getAppropriateLooper. Service callbacks post here instead of
     * touching views, so progress, dialogs and FINISH run on this one thread.
     */
    Handler mHandler = new Handler(Utils.getAppropriateLooper(),new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // while canceled, only FINISH is handled
            if (mCanceled) {
                // SHOW_COMPLETE_DIALOG is turned into FINISH. FINISH drops the Wi-Fi Direct link
                // here and then also runs the normal FINISH case below.
                switch (msg.what) {
                    case SHOW_COMPLETE_DIALOG:
                        mHandler.sendEmptyMessage(FINISH);
                        return true;
                    case FINISH:
                        WiFiDirectManager.disconnect(context, "printer", printerIp);
                        break;
                    default:
                        return true;
                }
            }
            switch (msg.what) {
                // The percent arrives in the message bundle under PERCENT, as posted by
                // onNotifyProgress.
                case UPDATE_PERCENT: {
                    int percent = msg.getData().getInt(PERCENT);
                    // Clamps overshoot, so 150 shows as 100%.
                    if (percent >= 100) {
                        percent = 100;
                    }
                    // A new sheet starts. With sheets 3 and curSheet 1, the page line reads 1/3
                    // and the page bar gets (1*100)/3 = 33 by integer division.
                    if (percent <= 0) {
                        mProgressPercent.setProgress(0);
                        mPercent.setText(percentString+"         "+0+"%");
                        if (sheets > 1) {
                            mPage.setText(getString(R.string.page)+": "+curSheet+"/"+sheets);
                            mProgressPage.setProgress((curSheet*100)/sheets);
                        }

                        if (copies > 1) {
                            mCopies.setText(getString(R.string.copies)+": "+curCopy+"/"+copies);
                            mProgressCopies.setProgress((curCopy*100)/copies);
                        }
                        // Rollover: with sheets 3, after the third sheet curSheet becomes 4, so it
                        // resets to 1 and curCopy goes from 1 to 2.
                        ++curSheet;
                        if (curSheet > sheets) {
                            curSheet = 1;
                            ++curCopy;
                        }
                    } else {
                        mProgressPercent.setProgress(percent);
                        mPercent.setText(percentString+"         "+percent+"%");
                    }
                }
                break;

                // Clears earlier errors and bSearching, so a cancel from here on waits for the
                // service rather than finishing at once.
                case START_PRINT:
                    mError = false;
                    if (mEpsonService != null) {
                        try {
                            bSearching = false;
                            // The whole list goes to the service in one call. A RemoteException is
                            // only logged, and the job then relies on later callbacks.
                            mEpsonService.printWithImagesAndLayouts(mImageAndLayoutList, isBkRetry);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        EPLog.i("Epson", "Service or resource file not ready, please wait...");
                        mPercent.setText(percentString+"         "+0+"%");
                        mProgressPercent.setProgress(0);
                        // Until onServiceConnected sets the service, this polls every 100 ms and
                        // keeps the bar at 0%.
                        mHandler.sendEmptyMessageDelayed(START_PRINT, 100);
                    }
                    break;
                // Ends the screen. It cancels any pending work, unbinds, chooses the result,
                // disconnects Wi-Fi Direct, logs the print settings and finishes.
                case FINISH:
                    EPLog.d("PrintProgress", "message FINISH : mError => " + mError + " mCanceled =>" + mCanceled);
                    if (mEpsonService != null) {
                        try {
                            boolean bCancel = false;
                            synchronized (mLock) {
                                // Cancels only a search that is flagged here and that the service
                                // still reports as running.
                                if (bSearchingPrinter && !bRestartactivity && mEpsonService.isSearchingPrinter()) {
                                    EPLog.e("PrintProgress", "message FINISH: mEpsonService.cancelSearchPrinter()");
                                    mEpsonService.cancelSearchPrinter();
                                    bCancel = true;
                                }
                            }
                            // A job still printing is cancelled through confirmCancel(true) unless
                            // the activity is flagged as restarting.
                            if (mEpsonService != null && mEpsonService.isPrinting() && !bRestartactivity) {
                                EPLog.d("PrintProgress", "message FINISH: mEpsonService.confirmCancel(true) call");
                                mEpsonService.confirmCancel(true);
                                bCancel = true;
                            }
                            // wait for callback in background
                            if (bCancel && mWaitEpsonServiceForFinish) {
                                EPLog.d("PrintProgress", "on message FINISH: sendEmptyMessageDelayed(FINISH...)");
                                // The break skips the unbind, so the service stays bound until a
                                // later pass finds nothing left to cancel.
                                mHandler.sendEmptyMessageDelayed(FINISH, 500);
                                break;
                            }
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            if (mEpsonService != null) {
                                EPLog.e("PrintProgress", "message FINISH: mEpsonService.unregisterCallback() call");
                                // Unregisters before unbinding, and nulls the static so the next
                                // init does not unregister it again.
                                mEpsonService.unregisterCallback(mCallback);
                                unbindService(mEpsonConnection);
                                mEpsonService = null;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // The order gives cancel priority: with mCanceled and mError both true, the
                    // result is RESULT_CANCELED.
                    int result = END_PRINT;
                    if (mCanceled) result = RESULT_CANCELED;
                    else if (mError) result = RESULT_ERROR;
                    if (getParent() == null) {
                        setResult(result);
                    } else {
                        getParent().setResult(result);
                    }
                    bSearching = false;
                    EPLog.d("PrintProgress", "finish with return code => " + result);
                    WiFiDirectManager.disconnect(context, "printer", printerIp);
                    sendPrintLog();
                    // For remote printers this overrides the result with arg1. That is 200 from
                    // the complete dialog's OK and 0 for FINISH sent as an empty message.
                    if (isRemotePrinter) {
                        setResult(msg.arg1);
                    }
                    finish();
                    break;
                // Reached after a successful job end on a remote printer. The dialog cannot be
                // cancelled, so the only way out is OK, which posts FINISH with arg1 200.
                case SHOW_COMPLETE_DIALOG:
                    // set Alert Dialog
                    new AlertDialog.Builder(context).setCancelable(false)
                            .setMessage(getString(R.string.epsonconnect_str_remote_print_complete_file_upload)+"\n"+getString(R.string.epsonconnect_str_remote_print_complete_file_upload2)+"\n\n"+getString(R.string.epsonconnect_str_remote_print_complete_file_upload3))
                            .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Message msg = new Message();
                                    msg.what = FINISH;
                                    msg.arg1 = 200;
                                    mHandler.sendMessage(msg);
                                }
                            }).show();
                    break;
                // The managed dialog is removed before showDialog, so onCreateDialog builds it
                // again and uses the new curError instead of a cached dialog.
                case ERROR:
                    EPLog.e("Epson", "NOTIFY ERROR");
                    if (!isDialogOpen) {
                        EPLog.e("Epson", "Show Error code:" + curError);
                    } else {
                        EPLog.e("Epson", "Remove and show Error code:" + curError);
                        removeDialog(DIALOG_INFORM);
                    }
                    isDialogOpen = true;
                    showDialog(DIALOG_INFORM);
                    break;
                // Remote-printer errors. Negative codes print as 32-bit hex: -1208 gives
                // Integer.toHexString "fffffb48", shown as "0XFFFFFB48".
                case ECC_LIB_ERROR:
                {
                    mError = true;
                    String title;
                    String msgs;
                    // Each code selects a title and message resource. Unlisted codes fall to the
                    // same general server message as -1200, with the code in hex.
                    switch (msg.arg1) {
                        case -1209://ECC_ERR_SVR_BUSY
                        case -1208://ECC_ERR_SVR_BUSY

                            title = getString(R.string.ECC_ERR_SVR_BUSY_TITLE);
                            msgs = getString(R.string.ECC_ERR_SVR_BUSY)
                                    +"0X"+Integer.toHexString(msg.arg1).toUpperCase()
                                    +getString(R.string.ECC_ERR_SVR_BUSY2);
                            break;
                        case -1100:

                            title = getString(R.string.EC_ERR_COMM_ERROR_TITLE);
                            msgs = getString(R.string.EC_ERR_COMM_ERROR);
                            break;
                        case -1200:
                        case -1204:
                        case -1056:

                            title = getString(R.string.ECC_ERR_SVR_GENERAL_TITLE);
                            msgs = getString(R.string.ECC_ERR_SVR_GENERAL4)
                                    +getString(R.string.ECC_ERR_SVR_GENERAL2)
                                    +"0X"+Integer.toHexString(msg.arg1).toUpperCase()
                                    +getString(R.string.ECC_ERR_SVR_GENERAL3);
                            break;
                        case -1206:

                            title = getString(R.string.epsonconnect_str_print_job_too_many_title);
                            msgs = getString(R.string.epsonconnect_str_print_job_too_many);
                            break;
                        case -1205:

                            title = getString(R.string.ECC_ERR_SVR_FILE_TOO_LONG_TITLE3);
                            msgs = getString(R.string.ECC_ERR_SVR_FILE_TOO_LONG3);
                            break;
                        case -1203:

                            title = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY_TITLE);
                            msgs = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY);
                            break;
                        case -1202:

                            title = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID_TITLE);
                            msgs = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID);
                            break;
                        case -1201:

                            title = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED_TITLE);
                            msgs = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED);
                            break;
                        default:

                            title = getString(R.string.ECC_ERR_SVR_GENERAL_TITLE);
                            msgs = getString(R.string.ECC_ERR_SVR_GENERAL4)
                                    +getString(R.string.ECC_ERR_SVR_GENERAL2)
                                    +"0X"+Integer.toHexString(msg.arg1).toUpperCase()
                                    +getString(R.string.ECC_ERR_SVR_GENERAL3);
                            break;
                    }

                    // Its OK button posts FINISH. mError is already true, so the result is
                    // RESULT_ERROR unless the job was cancelled.
                    showErrorDialog(title, msgs);
                }

                break;
                // Resets the counters before probing. If Wi-Fi Direct needs reconnecting and
                // reconnect returns true, the probe resumes from onActivityResult.
                case CHECK_PRINTER:
                    curSheet = 1;
                    curCopy = 1;
                    if (WiFiDirectManager.isNeedConnect(context, "printer")) {
                        if (WiFiDirectManager.reconnect(CameraPrintProgress.this, "printer", CONNECTED_SIMPLEAP)) {
                            break; // wait WiFi to be connected
                        }
                    }
                    // do not break here, intentionally
                case CHECK_PRINTER_CONTINUE:
                    // Probes the saved printer before printing. The search result and follow-up
                    // come back through the callback; onNotifyContinueable with code 0 then starts
                    // printing.
                    if (mEpsonService != null) {
                        try {
                            EPLog.e("Epson", "begin probe printer before printing");
                            MyPrinter printer = MyPrinter.getCurPrinter(CameraPrintProgress.this);
                            String name = printer.getPrinterId();
                            String ip = printer.getIp();
                            // Location 1 searches by printer id with mode 1; location 3 searches
                            // by IP with mode 2.
                            if (name != null && printer.getLocation() == 1) {
                                bSearching = true;
                                mEpsonService.searchPrinters(name, ip, 1);
                            } else if (ip != null && printer.getLocation() == 3) {

                                bSearching = true;
                                mEpsonService.searchPrinters(name, ip, 2);
                            } else {
                                // Any other printer record is reported as a non-continuable error
                                // -1351, which gives a Cancel-only dialog.
                                isContinue = false;
                                curError = -1351;
                                mError = true;
                                mHandler.sendEmptyMessage(ERROR);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Waits for the service binding the same way START_PRINT does, polling
                        // every 100 ms.
                        mHandler.sendEmptyMessageDelayed(CHECK_PRINTER_CONTINUE, 100);
                    }
                    break;
            }
            return true;
        }
    });


    /**
     * EpsonServiceから印刷状態の変化を受け取るコールバック
     */
    private static IEpsonServiceCallback mCallback;

    /**
     * Drops any earlier instance's callback from the shared service, then creates a new callback
     * and connection and binds again. The service stays null until onServiceConnected runs, so
     * callers poll for it.
     */
    private void init() {
        synchronized(mLockInit) {
            // A previous instance may still be bound. Unregistering its callback stops its
            // messages from reaching that old activity's handler.
            if (mEpsonService != null) {
                try {
                    mEpsonService.unregisterCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mEpsonService = null;
            }
        }

        if (mEpsonService == null) {
            EPLog.e("Epson", "mEpsonService = null");
            // Callback methods run on binder threads. Most of them only set shared fields and post
            // to mHandler.
            mCallback = new IEpsonServiceCallback.Stub() {

                @Override
                public void onFindPrinterResult(String name, String ip, String usbSerial, String macAddress, String spec) throws RemoteException {
                    // Keeps only the IP of the found printer, for the Wi-Fi Direct disconnect in
                    // FINISH.
                    printerIp = ip;
                }

                @Override
                public void onGetStatusState() throws RemoteException {

                }

                @Override
                public void onNotifyProgress(int sheet, int percent) throws RemoteException {
                    // The sheet argument is not used; sheet changes are inferred from percent 0 in
                    // UPDATE_PERCENT. Posting with a 100 ms delay keeps updates in order on the
                    // handler.
                    Message msg = Message.obtain();
                    msg.what = UPDATE_PERCENT;
                    Bundle b = new Bundle();
                    b.putInt(PERCENT, percent);
                    msg.setData(b);
                    mHandler.sendMessageDelayed(msg, 100);
                }

                @Override
                public void onNotifyError(int count, int code, boolean cancel) throws RemoteException {
                    System.out.println("onNotifyError() call from printprogress.java: status: " + count + " err code: " + code + " continue: " + cancel);
                    // Remote printers show any non-zero code through ECC_LIB_ERROR, which always
                    // ends in FINISH.
                    if (isRemotePrinter) {
                        if (code != 0) {
                            Message msg = new Message();
                            msg.what = ECC_LIB_ERROR;
                            msg.arg1 = code;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        if (code != 0) {
                            synchronized (mLock) {
                                // These codes are remapped: to -13001 while a printer search is
                                // flagged, and to -1300 otherwise. The two checks exclude each
                                // other, so only one applies.
                                if ((-1100 == code || -1300 == code || -1351 == code || 102 == code) && bSearchingPrinter) {
                                    code = -13001;//prevent convert this code to valid error
                                }
                                if ((-1100 == code || -1300 == code || -1351 == code || 102 == code) && !bSearchingPrinter) {
                                    code = -1300;
                                }
                            }
                            // Stores the remapped code and whether it can be continued, then asks
                            // the handler to show the error dialog.
                            bSearchingPrinter = false;
                            isContinue = cancel;
                            curError = code;
                            mError = true;
                            mHandler.sendEmptyMessage(ERROR);
                        } else {

                            // Code 0 means the error has cleared, so any open error dialog is
                            // removed.
                            if (isDialogOpen) {
                                removeDialog(DIALOG_INFORM);
                                isDialogOpen = false;
                            }

                            // Count -1 with no continue flag finishes the screen, but not while a
                            // printer probe is running.
                            if (count == -1 && cancel == false & !bSearching) {
                                mHandler.sendEmptyMessage(FINISH);
                            }
                        }
                    }
                }

                @Override
                public void onNotifyEndJob(int code) throws RemoteException {
                    EPLog.i("PrintProgress", "onNotifyEndJob() call");
                    // Only success is handled here; non-zero end codes cause no action in this
                    // method.
                    if (code == 0) {//EPS_ERR_CODE_SUCCESS
                        if (isRemotePrinter) {
                            mHandler.sendEmptyMessage(SHOW_COMPLETE_DIALOG);
                        } else {
                            mHandler.sendEmptyMessage(FINISH);
                        }
                    }
                }

                @Override
                public void onNotifyContinueable(int code) throws RemoteException {
                    EPLog.e("Epson", "onNotifyContinueable() CALL");
                    synchronized (mLock) {
                    }
                    // Code 0 means the printer is ready, so printing starts with background retry
                    // off. EPS_JOB_CANCELED finishes after one second, and any other code is a
                    // non-continuable error.
                    if (code == 0) {
                        isBkRetry = false;
                        triggerPrint();
                    } else if (code == EPS_JOB_CANCELED) {
                        curError = 0;
                        mHandler.sendEmptyMessageDelayed(FINISH, 1000);
                    } else {
                        mError = true;
                        curError = code;
                        isContinue = false;
                        mHandler.sendEmptyMessage(ERROR);
                    }
                }

                @Override
                public void onGetInkState() throws RemoteException {
                }
            };
            // Tracks the binding of the shared service.
            mEpsonConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    try {
                        EPLog.e("Epson", "onServiceDisconnected() call");
                        if (mEpsonService != null) {
                            mEpsonService.unregisterCallback(mCallback);
                        }
                        EPLog.e("Epson", "onServiceDisconnected() finish");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mEpsonService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // Registers the callback as soon as the binder arrives, so progress and error
                    // calls reach this activity's handler.
                    mEpsonService = IEpsonService.Stub.asInterface(service);
                    if (mEpsonService != null) {
                        try {
                            mEpsonService.registerCallback(mCallback);
                            EPLog.e("Epson", "onServiceConnected() call");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        EPLog.e("Epson", "onServiceConnected() call, mEpsonService = null");
                    }
                }
            };
            EPLog.e("Epson", "bindService() call");
            // BIND_AUTO_CREATE starts EpsonService if it is not running. The connection callbacks
            // fire later on the main thread.
            bindService(new Intent(this, EpsonService.class), mEpsonConnection,Context.BIND_AUTO_CREATE);
            EPLog.e("Epson", "bindService() finish");
        }
    }

    private CustomDialogManager mCustomDialogManager;
    private static final String CAMERA_PRINT_PROGRESS_CONFIRM_DIALOG = "tag_confirm_dialog";
    @Override
    protected void onCreate(Bundle savedInstanceState){
        EPLog.e("Epson", "PrintProgress.java: onCreate() call");

        EPLog.e("Epson", "addFlags : FLAG_KEEP_SCREEN_ON ");
        // Keeps the display on while printing; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        Utils.setFInishOnTOuchOutside(this,false);  //dialog画面以外の部分も押せないようにした
        // These statics may still hold values from an earlier print, so they are reset before
        // anything is posted.
        mError = false;
        curError = 0;
        mWaitEpsonServiceForFinish = false;
        mCustomDialogManager = CustomDialogManager.initDialog(this);

        synchronized (mLockInit) {
            EPLog.e("Epson", "PrintProgress.java: onCreate() call init() funciton");
            init();
        }

        Bundle extras = getIntent().getExtras();
        extras.getBoolean("PRINT_DOCUMENT",false);
        isDocument = true;

        PrintSetting pageSettings = new PrintSetting(this,PrintSetting.Kind.cameracopy);

        pageSettings.loadSettings();
        // Copies come from the saved camera-copy print settings, not from the intent.
        copies = pageSettings.copiesValue;

        mImageAndLayoutList = ExtrasCompat.getParcelableArrayListCompat(getIntent().getExtras(), KEY_IMAGE_AND_LAYOUT, ImageAndLayout.class);
        // Returns before any layout is set; the service bound by init stays bound here.
        if( mImageAndLayoutList == null ) {
            finish();
            return;
        }
        sheets = mImageAndLayoutList.size();
        // Decided before the layout is built, because it changes the labels, the copy counter and
        // which first message is posted.
        isRemotePrinter = MyPrinter.isRemotePrinter(this);
        setContentView(R.layout.progress_layout);
        context = this;
        ViewUtils.setWindowInsets(this);
        mProgressPercent = (ProgressBar) findViewById(R.id.progress_percent);
        mPercent = (TextView) findViewById(R.id.percent);
        mProgressCopies = (ProgressBar) findViewById(R.id.progress_copies);
        mCopies = (TextView) findViewById(R.id.copies);
        mPage = (TextView) findViewById(R.id.page);
        mProgressPage = (ProgressBar) findViewById(R.id.progress_page);

        // The page counter is hidden for a single sheet; with 2 sheets it starts at 1/2 and 50.
        if (sheets > 1) {
            mPage.setText(getString(R.string.page)+": "+curSheet+"/"+sheets);
            mProgressPage.setProgress((curSheet*100)/sheets);
        } else {
            mProgressPage.setVisibility(View.INVISIBLE);
            mPage.setVisibility(View.INVISIBLE);
        }
        // A remote printer never shows the copy counter, and copies becomes 1 so UPDATE_PERCENT
        // does not update it.
        if (copies > 1 && !isRemotePrinter) {
            mCopies.setText(getString(R.string.copies)+": "+curCopy+"/"+copies);
            mProgressCopies.setProgress((curCopy*100)/copies);
        } else {
            mProgressCopies.setVisibility(View.INVISIBLE);
            mCopies.setVisibility(View.INVISIBLE);
            copies = 1;
        }

        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CancelPrint();
            }
        });
        bSearching = false;
        if (isRemotePrinter) {
            percentString = getString(R.string.epsonconnect_str_remote_print_file_uploading);
        } else {
            percentString = getString(R.string.printing);
        }
        mPercent.setText(percentString+"         "+0+"%");
        mProgressPercent.setProgress(0);
        findViewById(R.id.epsonColorImageView).setVisibility(View.GONE);
        // A remote printer skips the probe and Wi-Fi Direct check and goes straight to
        // START_PRINT.
        if (isRemotePrinter) {
            mHandler.sendEmptyMessage(START_PRINT);
        } else {
            mHandler.sendEmptyMessage(CHECK_PRINTER);
        }
        EPLog.i("Epson", "printProgress.java: onCreate() finish");
    }

    private boolean isDialogOpen = false;

    /**
     * Used by the callback from a binder thread and by the Continue button. Both start printing
     * through the handler.
     */
    private void triggerPrint() {
        mHandler.sendEmptyMessage(START_PRINT);
    }

    @Override
    protected void onDestroy() {
        // Removes pending print and error messages so they do not run once the activity is gone.
        super.onDestroy();
        EPLog.e("Epson", "PrintProgress.java: onDestroy()call");

        EPLog.e("Epson", "clearFlags : FLAG_KEEP_SCREEN_ON ");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mHandler.removeMessages(PRINT_NEXT_PAGE);
        mHandler.removeMessages(CONTINUE_PRINT);
        mHandler.removeMessages(START_PRINT);
        mHandler.removeMessages(ERROR);


        EPLog.e("Epson", "PrintProgress.java: onDestroy() finish");
    }


    @Override
    protected void onStop() {
        super.onStop();

        if (mEpsonService == null) {
            EPLog.e("Epson", "set bRestartactivity = true (2)");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EPLog.e("Epson", "PrintProgress.java call onResume()");
        // NFC foreground dispatch is active only while this screen is in front; onPause turns it
        // off.
        NfcTagUtils.enableForegroundDispatch(this, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcTagUtils.disableForegroundDispatch(this);
    }

    /**
     * Builds the error dialog from curError and isContinue. It is rebuilt for each error because
     * the ERROR case removes it first.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_INFORM: {
                Integer[] ids;
                EPLog.e("Epson", "show dialog: " + curError + " cancontinue: " + isContinue);


                // Closes the cancel confirmation, if it is open, so it does not stay behind the
                // error dialog.
                mCustomDialogManager.dismissDialog(CAMERA_PRINT_PROGRESS_CONFIRM_DIALOG);

                ids = MediaInfo.ErrorTable.getStringId(curError);
                // Codes missing from the table fall back to the not-implemented text. The
                // Utils.replaceMessage result is read as message at index 0 and title at index 1.
                if(null == ids) ids = new Integer[]{R.string.NOT_IMPLEMENT, R.string.NOT_IMPLEMENT_TITLE, 1};
                String[] ss = Utils.replaceMessage(ids, curError, getApplicationContext());

                // A non-continuable error offers only Cancel. It tells the service not to
                // continue, then posts FINISH; mError is already set, so the result is
                // RESULT_ERROR.
                if (isContinue == false) {
                    // cancel
                    EPLog.e("Epson", "show str_cancel button");
                    AlertDialog.Builder AlertDlgBulder = new CustomTitleAlertDialogBuilder(this)
                            .setCancelable(false)
                            .setTitle(ss[1])
                            .setMessage(ss[0])
                            .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        mEpsonService.confirmContinueable(false);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    EPLog.e("Epson", "user click str_cancel button");
                                    curError = 0;
                                    isDialogOpen = false;
                                    removeDialog(DIALOG_INFORM);
                                    mHandler.sendEmptyMessage(FINISH);
                                }
                            });

                    // Consumes the search key so it cannot dismiss or interfere with the dialog.
                    AlertDlgBulder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int arg1, KeyEvent event) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
                                return true;

                            return false;
                        }
                    });



                    AlertDialog dialog = AlertDlgBulder.create();
                    return dialog;
                } else {
                    AlertDialog.Builder AlertDlgBulder = new CustomTitleAlertDialogBuilder(this)
                            .setTitle(ss[1])
                            .setMessage(ss[0])
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.str_continue), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // For error 109, Continue restarts printing with
                                        // background retry on before telling the service to
                                        // continue.
                                        if (curError == 109) {
                                            isBkRetry = true;
                                            triggerPrint();
                                        }
                                        // Clearing curError and mError here lets a later FINISH
                                        // report END_PRINT.
                                        mEpsonService.confirmContinueable(true);
                                        curError = 0;
                                        mError = false;
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }

                                    isDialogOpen = false;
                                    removeDialog(DIALOG_INFORM);
                                }
                            })
                            .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel on a continuable error sets
                                    // mWaitEpsonServiceForFinish and mError. FINISH then polls
                                    // until the service stops, and the result is RESULT_ERROR, not
                                    // RESULT_CANCELED.
                                    isDialogOpen = false;
                                    removeDialog(DIALOG_INFORM);
                                    try {
                                        mEpsonService.confirmContinueable(false);
                                        curError = 0;
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                    mWaitEpsonServiceForFinish = true;
                                    mError = true;
                                    EPLog.d("PrintProgress", "cont/cancel dialog. cancel clicked");
                                    mHandler.sendEmptyMessage(FINISH);
                                }
                            });

                    // Consumes the search key, as the Cancel-only dialog does.
                    AlertDlgBulder.setOnKeyListener(new Dialog.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface arg0, int arg1, KeyEvent event) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
                                return true;

                            return false;
                        }
                    });

                    AlertDialog dialog = AlertDlgBulder.create();
                    return dialog;
                }
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the Wi-Fi Direct reconnect started in CHECK_PRINTER. Success resumes the
        // probe; a user cancel ends the screen.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                mHandler.sendEmptyMessage(CHECK_PRINTER_CONTINUE);
            } else if (resultCode == RESULT_CANCELED) {
                mHandler.sendEmptyMessage(FINISH);
            }
        }
    }


    /**
     * Asks the service to cancel first, then shows the confirmation. The actual
     * confirmCancel(true) call and the cancelled state come only from the Yes button in
     * onClickDialog.
     */
    private void CancelPrint(){
        try {
            if (mEpsonService!=null) mEpsonService.cancelPrint();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mCustomDialogManager.showDialog(CAMERA_PRINT_PROGRESS_CONFIRM_DIALOG);
    }


    @Override
    public void onBack(OnBackPressedCallback callback) {
        EPLog.e("Epson", "onBackPressed()call");
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        EPLog.e("Epson", "onKeyDown() call");
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                EPLog.e("Epson", "onKeyDown() KEYCODE_SEARCH key press");
                return true;
            }
        }
        return false;
    }


    /**
     * Used for remote-printer errors. The dialog cannot be cancelled, and its button always ends
     * in FINISH.
     */
    public void showErrorDialog(String title, String message) {
        AlertDialog dialog = new CustomTitleAlertDialogBuilder(this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        mHandler.sendEmptyMessage(FINISH);
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Builds the analytics record from CameraCopyProgressParams. It is called once from FINISH
     * just before finish().
     */
    private void sendPrintLog() {
        ManualInjector.getAnalyticsInstance().sendPrintSetting(ManualInjector.getPrintSettingModel(new CameraCopyProgressParams()));
    }

    @Override
    public void onClickDialog(String tag, int which) {

        boolean bCancelStartJob = false;

        switch (tag) {
            case CAMERA_PRINT_PROGRESS_CONFIRM_DIALOG:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mHandler.removeMessages(PRINT_NEXT_PAGE);
                    try {
                        EPLog.e("Epson", "user choice cancel print from GUI");
                        // A return value of 0 from confirmCancel marks the cancel as accepted. A
                        // missing service or a RemoteException leaves bCancelStartJob false.
                        bCancelStartJob = (mEpsonService != null) && mEpsonService.confirmCancel(true) == 0;
                        if (bCancelStartJob) {
                            synchronized(lockBCancel) {
                                EPLog.e("Epson", "===> set bCancel = true");
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    // Set whatever the service returned, so later progress messages are dropped
                    // and FINISH reports RESULT_CANCELED.
                    mCanceled = true;
                    // make cancel button invisible
                    mCancelButton.setVisibility(View.INVISIBLE);
                    mCancelButton.setEnabled(false);
                    // During a printer probe there is no job to wait for, so the screen finishes
                    // at once.
                    if (bSearching) {
                        mHandler.sendEmptyMessage(FINISH);   //STOP scan and don't print
                        bSearching = false;
                    }
                }
                break;

            default:
                break;
        }

    }

    private static final Object lockBCancel = new Object();
    @Override
    public CustomDialog.Builder onCreateDialog(String tag) {

        CustomDialog.Builder builder = null;

        switch(tag) {
            case CAMERA_PRINT_PROGRESS_CONFIRM_DIALOG:
                // Returns null while an error dialog is open, so the confirmation never appears on
                // top of it.
                if( isDialogOpen )  return null;
                builder = new CustomDialog.Builder()
                        .setTitle(null)
                        .setMessage(this.getString(R.string.str_msg_scan_cancel))
                        .setPositiveButton(getString(R.string.str_yes), this)
                        .setNegativeButton(getString(R.string.str_no), this)
                        .setNotDefaultButtonStyle(true);
                break;
        }

        return builder;
    }
}
