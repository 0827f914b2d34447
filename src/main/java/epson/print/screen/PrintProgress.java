/*
 * Shows the progress of one print job that a bound background print service carries out, and turns
 * the service's callbacks into screen updates, dialogs and a result code. onCreate reads a
 * ProgressParams from the intent, binds the service through init and builds the progress bars. It
 * then either posts START_PRINT for a remote printer, or shows a layout confirmation screen or
 * posts CHECK_PRINTER for a local one. mHandler runs a message state machine on one looper:
 * printer probes go to a separate HandlerThread, START_PRINT hands the job to
 * ProgressParams.print, and binder callbacks post progress, error and finish messages back. The
 * service handle, callback, connection, progress bars and several flags are static, so they are
 * shared by every instance of this screen. FINISH is the single exit path: it tears down the
 * binding, sets the result, sends the print log and closes the screen.
 */
package epson.print.screen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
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

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.PrintLog;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.wifidirect.NfcTagUtils;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.Utils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.common.helper.ExtrasCompat;
import epson.print.ActivityOnBackImpl;
import epson.print.CommonDefine;
import epson.print.EPImageList;
import epson.print.IprintApplication;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.CustomTitleAlertDialogBuilder;

import java.io.Serializable;

/**
 * Implements both dialog interfaces so that CustomDialogManager asks this activity to build and
 * handle its two tagged dialogs.
 */
public class PrintProgress
        extends ActivityOnBackImpl
        implements CommonDefine,
        CustomDialog.DialogCallback,
        CustomDialog.ClickListener {

    public static final String PREFS_NAME = "PrintSetting";
    /**
     * Intent extra keys written by getPrintIntent and getPdfPrintIntent; getParams tries
     * PARAM_PRINT_PROGRESS first.
     */
    public static final String PARAM_EP_IMAGE_LIST = "EPImageList";
    public static final String PARAM_PRINT_LOG = "print_log";
    public static final String PARAM_PRINT_PROGRESS = "progress-params";
    /**
     * Read in onCreate into the static isDocument flag; it defaults to false when absent.
     */
    public static final String PARAM_DOCUMENT_MODE = "PRINT_DOCUMENT";
    public static final String PARAM_EPSON_COLOR = "epson_color";
    /**
     * Result code that FINISH sets when mError is true and the job was not canceled.
     */
    public static final int RESULT_ERROR = 1000;

    /**
     * Tags under which CustomDialogManager shows dialogs; onCreateDialog and onClickDialog switch
     * on them.
     */
    private static final String DIALOG_INFORM = "tag_dialog_inform";
    private static final String PRINT_PROGRESS_CONFIRM_DIALOG = "tag_confirm_dialog";
    /**
     * Has the same value as ERROR, so a message sent as END_PRINT is dispatched to the ERROR case
     * and opens the DIALOG_INFORM dialog. FINISH also uses it as the result code when neither
     * cancel nor error applies.
     */
    public static final int END_PRINT = 4;
    /**
     * mLock is held while bSearchingPrinter is checked against the service's search state;
     * mLockInit serializes the unbinding and rebinding in init.
     */
    private static final Object mLock = new Object();
    private static final Object mLockInit = new Object();
    private static final Object lockBCancel = new Object();

    private static boolean bRestartactivity = false;
    /**
     * Static so that a later instance's init can find and unregister the callback that an earlier
     * instance left registered.
     */
    private static IEpsonServiceCallback mCallback;
    private static ServiceConnection mEpsonConnection;
    private static IEpsonService mEpsonService;
    static ProgressBar mProgressPercent;
    static ProgressBar mProgressPage;
    static ProgressBar mProgressCopies;
    /**
     * True when the current error lets the job go on; it picks the buttons of DIALOG_INFORM and
     * which clicks onClickDialog accepts.
     */
    static boolean isContinue = false;
    static boolean isDocument = false;
    static int copies;
    static int fileIndex = 0;
    /**
     * Error code that DIALOG_INFORM looks up for its text; handleDialogInformConfirmation resets
     * it to 0 once the user answers.
     */
    static int curError = 0;

    /**
     * Passed to ProgressParams.print as doForceRetry. It is set after the user retries error 109
     * and cleared when onNotifyContinueable reports 0.
     */
    static boolean isBkRetry = false;
    TextView mPercent;
    TextView mPage;
    TextView mCopies;
    Button mCancelButton;
    boolean bCancel = false;
    /**
     * Once true, mHandler drops every message except FINISH, and SHOW_COMPLETE_DIALOG is turned
     * into FINISH.
     */
    boolean mCanceled = false;
    private final int EPS_DUPLEX_NONE = 0x00;
    /**
     * Continueable code that ends the job quietly through a delayed FINISH instead of showing an
     * error.
     */
    private final int EPS_JOB_CANCELED = 0x28;
    int duplex = EPS_DUPLEX_NONE;
    /**
     * Read under mLock in onNotifyError to pick the mapped error code, and in FINISH to decide
     * whether a search must be canceled.
     */
    private boolean bSearchingPrinter = false;
    /**
     * True while a CHECK_PRINTER probe is outstanding; cleared when printing starts, when the
     * probe fails, or in FINISH. While it is set, onNotifyError will not finish the job, and a
     * confirmed cancel sends FINISH directly.
     */
    private boolean bSearching = false;
    /**
     * Remote printers get upload wording, no copies bar, server error dialogs through
     * ECC_LIB_ERROR, and a completion dialog before FINISH.
     */
    private boolean isRemotePrinter = false;
    /**
     * Each flag makes the first progress update of its mode switch the screen layout exactly once.
     */
    private boolean mPrintProgressDisplay;
    private boolean mApfProgressDisplay;
    /**
     * Volatile because binder callbacks write it and the handler looper reads it; FINISH maps it
     * to RESULT_ERROR.
     */
    private volatile boolean mError;
    /**
     * Set when the user cancels a continuable error, so FINISH keeps re-posting itself while the
     * service is still searching or printing.
     */
    private volatile boolean mWaitEpsonServiceForFinish = false;

    /**
     * Selects the continue-printing and cancel-printing button labels for DIALOG_INFORM.
     */
    private boolean isUseContinuePrinting = false;
    /**
     * Printer address from onFindPrinterResult, passed to WiFiDirectManager.disconnect when the
     * screen finishes.
     */
    private String printerIp;

    private ProgressParams mProgressParams;
    private static final String PERCENT = "PERCENT";
    /**
     * Message codes handled by mHandler; ERROR shares its value with END_PRINT.
     */
    private static final int UPDATE_PERCENT = 0;
    private static final int PRINT_NEXT_PAGE = 1;
    private static final int START_PRINT = 2;
    private static final int CONTINUE_PRINT = 3;
    private static final int ERROR = 4;
    private static final int FINISH = 5;
    private static final int CHECK_PRINTER = 6;
    private static final int CONFIRM = 7;

    private static final int SHOW_COMPLETE_DIALOG = 8;
    private static final int ECC_LIB_ERROR = 9;
    private static final int CHECK_PRINTER_CONTINUE = 10;

    /**
     * Request codes for startActivityForResult, handled in onActivityResult.
     */
    private static final int CONNECTED_SIMPLEAP = 1;
    private static final int CONFORM_MULTI = 2;

    private CustomDialogManager mCustomDialogManager;
    private Handler printerHandler;
    /**
     * Probe work runs on this thread so that the searchPrinters binder call does not block the
     * looper of mHandler.
     */
    private HandlerThread printerThread;
    /**
     * Prefix placed before the percentage in mPercent; it changes between printing, uploading and
     * APF wording.
     */
    private String percentString = "";

    private Context context = null;
    /**
     * 1-based sheet and copy counters advanced by updatePrintProgress; sheets comes from
     * countSheet.
     */
    private int curSheet = 1, curCopy = 1, sheets;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {

            // After a confirmed cancel only FINISH runs its normal path, after first dropping the
            // Wi-Fi Direct link to the printer.
            if (mCanceled) {
                switch (msg.what) {
                    case FINISH:
                        WiFiDirectManager.disconnect(context, "printer", printerIp);
                        break;
                    case SHOW_COMPLETE_DIALOG:
                        mHandler.sendEmptyMessage(FINISH);
                        return true;
                    default:
                        return true;
                }
            }
            // Once the activity is finishing, messages that would touch the UI or start work are
            // dropped; FINISH still runs.
            if (isFinishing()) {
                switch (msg.what) {
                    case UPDATE_PERCENT:
                    case CONTINUE_PRINT:
                    case END_PRINT:
                    case START_PRINT:
                    case CHECK_PRINTER:
                    case CONFIRM:
                    case SHOW_COMPLETE_DIALOG:
                    case ECC_LIB_ERROR:
                    case CHECK_PRINTER_CONTINUE:
                        return true;
                }
            }
            switch (msg.what) {
                // update % status bar
                case UPDATE_PERCENT:
                    // arg1 picks the progress mode and arg2 is the percentage; mode 1 updates
                    // print progress, mode 2 APF progress, and other modes are ignored.
                    int mode = msg.arg1;
                    int percent = msg.arg2;

                    EPLog.d("UPDATE_PERCENT " + percent);
                    switch (mode) {
                        case 1:
                            updatePrintProgress(percent);
                            break;
                        case 2:
                            updateApfProgress(percent);
                            break;
                    }
                    break;

                // start print
                case START_PRINT:
                    mError = false;
                    // The InitCallback passed from onCreate does nothing, so this 100 ms polling
                    // is how printing waits for the service to bind.
                    if (mEpsonService != null) {
                        try {
                            // Any failure of startPrint is only logged; mError was already
                            // cleared, so the screen keeps waiting for service callbacks.
                            startPrint();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        EPLog.i("Epson", "Service or resource file not ready, please wait...");
                        mPercent.setText(percentString + "         0%");
                        mProgressPercent.setProgress(0);

                        mHandler.sendEmptyMessageDelayed(START_PRINT, 100);
                    }
                    break;

                case CONTINUE_PRINT:
                    break;
                case ERROR:
                    EPLog.e("Epson", "NOTIFY ERROR");

                    // When DIALOG_INFORM is already showing it is dismissed first, so
                    // onCreateDialog rebuilds it with the current curError and isContinue.
                    if (!isDialogOpen) {
                        EPLog.e("Epson", "Show Error code:" + curError);
                    } else {
                        EPLog.e("Epson", "Remove and show Error code:" + curError);
                        mCustomDialogManager.dismissDialog(DIALOG_INFORM);
                    }

                    isDialogOpen = true;
                    mCustomDialogManager.showDialog(DIALOG_INFORM);

                    break;

                // check printer
                case CHECK_PRINTER:
                    // init & clear value before check printer
                    curSheet = 1;
                    curCopy = 1;

                    // reconnect
                    if (WiFiDirectManager.isNeedConnect(context, "printer")
                            && WiFiDirectManager.reconnect(PrintProgress.this, "printer", CONNECTED_SIMPLEAP))
                        break;
                    // fall through to probe the printer

                case CHECK_PRINTER_CONTINUE:
                    // probe printer
                    if (mEpsonService != null) {
                        // Marks the probe as outstanding before it is queued, so a cancel
                        // confirmed meanwhile finishes the screen directly.
                        bSearching = true;

                        printerHandler.post(() -> {
                            try {
                                // runs on the printer search thread
                                EPLog.e("Epson", "begin probe printer before printing");
                                // A printer with location 1 and a printer id is searched in mode
                                // 1, and one with location 3 and an IP in mode 2. Any other
                                // combination keeps error -1351 and ends through END_PRINT.
                                MyPrinter prin = MyPrinter.getCurPrinter(PrintProgress.this);
                                String printerId = prin.getPrinterId();
                                String ip = prin.getIp();
                                boolean error = true;
                                int errorCode = -1351;
                                if (printerId != null && prin.getLocation() == 1) {
                                    mEpsonService.searchPrinters(printerId, ip, 1);
                                    error = false;
                                    errorCode = 0;
                                } else if (ip != null && prin.getLocation() == 3) {
                                    mEpsonService.searchPrinters(printerId, ip, 2);
                                    error = false;
                                    errorCode = 0;
                                }

                                final boolean tempError = error;
                                final int tempErrorCode = errorCode;
                                // report the result on the main loop
                                mHandler.post(() -> {
                                    if (tempError) {
                                        bSearching = false;
                                        isContinue = false;
                                        PrintProgress.curError = tempErrorCode;
                                        mError = true;
                                        mHandler.sendEmptyMessage(END_PRINT);
                                    }
                                });
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        });
                    } else {
                        // The service is not bound yet, so the probe is retried after 100 ms.
                        mHandler.sendEmptyMessageDelayed(CHECK_PRINTER_CONTINUE, 100);
                    }
                    break;

                case FINISH:
                    EPLog.d("PrintProgress",
                            "message FINISH : mError => " + mError + " mCanceled =>" + mCanceled);

                    if (mEpsonService != null) {
                        try {
                            // Records whether the service was still searching or printing when
                            // FINISH arrived.
                            boolean isSubThreadPrinterState = false;
                            synchronized (mLock) {
                                // Cancels a search only when this screen is marked as searching
                                // and the service confirms it is still searching.
                                if (bSearchingPrinter && !bRestartactivity && mEpsonService.isSearchingPrinter()) {
                                    EPLog.e("PrintProgress", "message FINISH: mEpsonService.cancelSearchPrinter()");
                                    mEpsonService.cancelSearchPrinter();
                                    isSubThreadPrinterState = true;
                                }
                            }

                            if (mEpsonService != null && mEpsonService.isPrinting() && !bRestartactivity) {
                                EPLog.d("PrintProgress", "message FINISH: mEpsonService.confirmCancel(true) call");
                                mEpsonService.confirmCancel(true);
                                isSubThreadPrinterState = true;
                            }

                            // Only after the user canceled a continuable error does FINISH wait,
                            // re-posting itself every 500 ms until neither check above holds.
                            // Otherwise teardown goes on at once.
                            if (isSubThreadPrinterState && mWaitEpsonServiceForFinish) {
                                EPLog.d("PrintProgress", "on message FINISH: sendEmptyMessageDelayed(FINISH...)");
                                mHandler.sendEmptyMessageDelayed(FINISH, 500);
                                break;
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                        // Unregisters the callback and unbinds, then clears the static handle so
                        // later messages and instances do not use a dead binding.
                        // IllegalArgumentException covers unbinding a connection that is not
                        // bound.
                        try {
                            if (mEpsonService != null) {
                                EPLog.e("PrintProgress",
                                        "message FINISH: mEpsonService.unregisterCallback() call");
                                mEpsonService.unregisterCallback(mCallback);
                                unbindService(mEpsonConnection);
                                mEpsonService = null;
                            }
                        } catch (RemoteException | IllegalArgumentException e) {
                            e.printStackTrace();
                            EpLog.e("Fail to set up service");
                        }
                    }

                    // Cancel wins over error, and error wins over success. For example, a
                    // confirmed cancel that also hit an error returns RESULT_CANCELED, and a clean
                    // run returns END_PRINT, which is 4.
                    int ret = END_PRINT;
                    if (mCanceled) {
                        ret = RESULT_CANCELED;
                    } else if (mError) {
                        ret = RESULT_ERROR;
                    }

                    // When hosted inside a parent activity, the result is set on the parent
                    // instead.
                    if (getParent() == null) {
                        setResult(ret);
                    } else {
                        getParent().setResult(ret);
                    }

                    bSearching = false;

                    EPLog.d("PrintProgress", "finish with return code => " + ret);
                    WiFiDirectManager.disconnect(context, "printer", printerIp);

                    sendPrintLog();

                    setPrintEnd();

                    // For remote printers the result is replaced by arg1: 200 when sent from the
                    // completion dialog, 0 for any FINISH sent as an empty message.
                    if (isRemotePrinter) {
                        setResult(msg.arg1);
                    }

                    finish();
                    break;

                case SHOW_COMPLETE_DIALOG:
                    // The dialog cannot be dismissed without pressing OK, so the screen finishes
                    // only after the user acknowledges the upload.
                    new AlertDialog.Builder(context).setCancelable(false).setMessage(
                            getString(R.string.epsonconnect_str_remote_print_complete_file_upload)
                                    + "\n"
                                    + getString(R.string.epsonconnect_str_remote_print_complete_file_upload2)
                                    + "\n\n"
                                    + getString(R.string.epsonconnect_str_remote_print_complete_file_upload3))
                            .setPositiveButton(getString(R.string.str_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            Message msg = new Message();
                                            msg.what = FINISH;
                                            msg.arg1 = 200;
                                            mHandler.sendMessage(msg);
                                        }
                                    }).show();
                    break;
                // Maps server error codes from a remote job to a title and message; some messages
                // embed the code in hex. For example, -1200 gives Integer.toHexString as fffffb50,
                // shown as 0XFFFFFB50.
                case ECC_LIB_ERROR:
                    mError = true;
                    String tilte = "";
                    String message = "";
                    switch (msg.arg1) {
                        case -1056:
                        case -1204:
                        case -1200:
                            tilte = getString(R.string.ECC_ERR_SVR_GENERAL_TITLE);
                            message = getString(R.string.ECC_ERR_SVR_GENERAL4)+ getString(R.string.ECC_ERR_SVR_GENERAL2) + "0X" + Integer.toHexString(msg.arg1).toUpperCase() + getString(R.string.ECC_ERR_SVR_GENERAL3);
                            break;
                        case -1205:
                            tilte = getString(R.string.ECC_ERR_SVR_FILE_TOO_LONG_TITLE3);
                            message = getString(R.string.ECC_ERR_SVR_FILE_TOO_LONG3);
                            break;
                        case -1201:
                            tilte = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED_TITLE);
                            message = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED);
                            break;
                        case -1203:
                            tilte = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY_TITLE);
                            message = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY);
                            break;
                        case -1202:
                            tilte = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID_TITLE);
                            message = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID);
                            break;
                        case -1209:
                        case -1208:
                            tilte = getString(R.string.ECC_ERR_SVR_BUSY_TITLE);
                            message = getString(R.string.ECC_ERR_SVR_BUSY)+ "0X" + Integer.toHexString(msg.arg1).toUpperCase() + getString(R.string.ECC_ERR_SVR_BUSY2);
                            break;
                        case -1100:
                            tilte = getString(R.string.EC_ERR_COMM_ERROR_TITLE);
                            message = getString(R.string.EC_ERR_COMM_ERROR);
                            break;
                        case -1206:
                            tilte = getString(R.string.epsonconnect_str_print_job_too_many_title);
                            message = getString(R.string.epsonconnect_str_print_job_too_many);
                            break;
                        // Codes not listed show no dialog, although mError is already set, so a
                        // later FINISH still returns RESULT_ERROR.
                        default:
                            return true;
                    }

                    showErrorDialog(tilte, message);
                    break;

            }
            return true;
        }
    });

    /**
     * Pressing OK closes the dialog and sends FINISH; mError was set by ECC_LIB_ERROR, so the
     * result is RESULT_ERROR.
     */
    public void showErrorDialog(String title, String message) {
        CustomTitleAlertDialogBuilder builder = new CustomTitleAlertDialogBuilder(this);
        AlertDialog alertDialog = builder.setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(getString(R.string.ok),
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                                mHandler.sendEmptyMessage(FINISH);
                            }
                        })
                .create();
        alertDialog.show();
    }

    /**
     * The service, callback and connection are static, so a binding left by an earlier instance
     * has its callback unregistered and is bound again. The callback runs only after
     * onServiceConnected has registered mCallback.
     */
    private void init(InitCallback callback) {
        // Clears any binding that an earlier instance left before a new callback and connection
        // replace the static ones.
        synchronized (mLockInit) {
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
            mCallback = new IEpsonServiceCallback.Stub() {
                // Called on a binder thread; progress is re-posted to mHandler with a 100 ms delay
                // so that UPDATE_PERCENT runs on its looper.
                public void onNotifyProgress(int mode, int percent) throws RemoteException {
                    EPLog.d("Epson", "onNotifyProgress() CALL");
                    Message msg = mHandler.obtainMessage(UPDATE_PERCENT, mode, percent);
                    mHandler.sendMessageDelayed(msg, 100);
                }

                public void onFindPrinterResult(String name, String ip, String model,
                                                String status, String serialNo)
                        throws RemoteException {

                    // Keeps the address of the found printer for the disconnect in FINISH.
                    printerIp = ip;
                }

                public void onNotifyContinueable(int err) throws RemoteException {
                    EPLog.e("Epson", "onNotifyContinueable() CALL");

                    synchronized (mLock) {
                    }

                    // 0 clears the retry flag and posts START_PRINT. EPS_JOB_CANCELED finishes
                    // after one second without an error code. Any other code marks the job as
                    // failed and opens the error dialog through END_PRINT.
                    if (err == 0) {
                        isBkRetry = false;
                        triggerPrint();
                    } else if (err == EPS_JOB_CANCELED) {
                        curError = 0;
                        mHandler.sendEmptyMessageDelayed(FINISH, 1000);
                    } else {
                        mError = true;
                        curError = err;
                        isContinue = false;
                        mHandler.sendEmptyMessage(END_PRINT);
                    }
                }

                public void onNotifyError(int status, int err, boolean cont) throws RemoteException {

                    EpLog.e("status: " + status + " err code: " + err + " continue: " + cont);

                    // Remote jobs route each nonzero code to the server error dialog; a zero code
                    // is ignored for them.
                    if (isRemotePrinter) {
                        if (err != 0) {

                            Message msg = new Message();
                            msg.what = ECC_LIB_ERROR;
                            msg.arg1 = err;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        if (err != 0) {
                            synchronized (mLock) {
                                // Codes -1100, -1300, -1351 and 102 are folded into one: -13001
                                // while the screen is marked as searching, otherwise -1300. For
                                // example, 102 with bSearchingPrinter false becomes -1300.
                                if ((-1100 == err || -1300 == err || -1351 == err || 102 == err) && bSearchingPrinter) {
                                    err = -13001;
                                } else if ((-1100 == err || -1300 == err || -1351 == err || 102 == err) && !bSearchingPrinter) {
                                    err = -1300;
                                }
                            }

                            // Only a continuable -1300 uses the continue-printing button labels.
                            isUseContinuePrinting = err == -1300 && cont;
                            bSearchingPrinter = false;
                            isContinue = cont;
                            PrintProgress.curError = err;
                            mError = true;
                            // END_PRINT equals ERROR, so this opens DIALOG_INFORM with curError
                            // and isContinue as set above.
                            mHandler.sendEmptyMessage(END_PRINT);
                        } else {
                            // no error any more: close the error dialog that is still shown
                            if (isDialogOpen) {
                                mCustomDialogManager.dismissDialog(DIALOG_INFORM);
                                isDialogOpen = false;
                            }

                            // finish only when the job is over and nothing is searching or waiting
                            if (status == -1 && !cont && !bSearching) {
                                mHandler.sendEmptyMessage(FINISH);
                            }
                        }
                    }
                }

                public void onNotifyEndJob(int nBkMode) throws RemoteException {
                    EPLog.i("PrintProgress", "onNotifyEndJob() call");

                    // Only mode 0 ends the job; a remote job first shows the completion dialog,
                    // and a local job finishes directly.
                    if (nBkMode == 0) {
                        if (isRemotePrinter) {
                            mHandler.sendEmptyMessage(SHOW_COMPLETE_DIALOG);
                        } else {
                            mHandler.sendEmptyMessage(FINISH);
                        }
                    }
                }

                public void onGetInkState() throws RemoteException {
                }

                public void onGetStatusState() throws RemoteException {
                }
            };

            // onServiceConnected registers the shared callback and only then runs the
            // InitCallback; if registration throws, the callback is not run.
            mEpsonConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    mEpsonService = IEpsonService.Stub.asInterface(service);

                    if (mEpsonService != null) {
                        try {
                            mEpsonService.registerCallback(mCallback);

                            callback.onInitCompleted();

                            EPLog.e("Epson", "onServiceConnected() call");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        EPLog.e("Epson", "onServiceConnected() call, mEpsonService = null");
                    }
                }

                // Unregisters while the handle still exists, then clears it; onClickDialogInform
                // rebinds when it finds the handle null.
                public void onServiceDisconnected(ComponentName className) {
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
            };

            EPLog.e("Epson", "bindService() call");
            // BIND_AUTO_CREATE starts the service if needed; the connection methods then run
            // asynchronously.
            bindService(new Intent(this, EpsonService.class), mEpsonConnection,
                    Context.BIND_AUTO_CREATE);
            EPLog.e("Epson", "bindService() finish");
        }
    }

    public interface InitCallback {
        void onInitCompleted();
    }

    /**
     * Startup order: keep the screen on, mark the app as printing, start the probe thread, read
     * the params (finishing on a wrong type), bind the service, compute sheets and copies, build
     * the UI, and then start the job path that fits the printer type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        EPLog.e("Epson", "PrintProgress.java: onCreate() call");

        EPLog.e("Epson", "addFlags : FLAG_KEEP_SCREEN_ON ");
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        ((IprintApplication) getApplication()).setPrinting(true);
        AnalyticsUtils.cleanPrintNumber();

        mCustomDialogManager = CustomDialogManager.initDialog(this);

        // Started before any CHECK_PRINTER can be handled, because the probe posts to
        // printerHandler.
        printerThread = new HandlerThread("PrinterSearchThread");
        printerThread.start();
        printerHandler = new Handler(printerThread.getLooper());

        // A PARAM_PRINT_PROGRESS extra of an unexpected type ends the screen before the service is
        // bound.
        try {

            // init variable
            mProgressParams = getParams(getIntent());
        } catch (ClassCastException e) {
            finish();
            return;
        }

        Utils.setFInishOnTOuchOutside(this, false);
        mError = false;
        curError = 0;
        mWaitEpsonServiceForFinish = false;

        synchronized (mLockInit) {
            EPLog.e("Epson", "PrintProgress.java: onCreate() call init() funciton");
            init(new InitCallback() {
                @Override
                public void onInitCompleted() {
                    // do nothing
                }
            });
        }

        isDocument = getIntent().getExtras().getBoolean(PARAM_DOCUMENT_MODE, false);

        PrintSetting printSetting = mProgressParams.getPrintSetting();
        // Settings are loaded before copies and duplex are read from them.
        printSetting.loadSettings();
        copies = printSetting.copiesValue;
        duplex = printSetting.duplexValue;

        // if multi page print is enabled, we need to calculate total sheets of paper needed.
        sheets = countSheet(printSetting.layoutMultiPageValue, mProgressParams.getOriginalSheetSize());

        isRemotePrinter = MyPrinter.isRemotePrinter(this);

        setContentView(R.layout.progress_layout);

        context = this;

        // find progressBar
        mProgressPercent = (ProgressBar) findViewById(R.id.progress_percent);
        mPercent = (TextView) findViewById(R.id.percent);

        mProgressCopies = (ProgressBar) findViewById(R.id.progress_copies);
        mCopies = (TextView) findViewById(R.id.copies);

        mPage = (TextView) findViewById(R.id.page);
        mProgressPage = (ProgressBar) findViewById(R.id.progress_page);

        // only display pages progressBar if sheet of paper is more than 1
        if (sheets > 1) {
            mPage.setText(getString(R.string.page) + ": " + curSheet + "/" + sheets);
            mProgressPage.setProgress(curSheet * 100 / sheets);
        } else {
            mProgressPage.setVisibility(View.INVISIBLE);
            mPage.setVisibility(View.INVISIBLE);
        }

        // only display copies progressBar if copies is greater than 1 and not remote printer
        if (copies > 1 && !isRemotePrinter) {
            mCopies.setText(getString(R.string.copies) + ": " + curCopy + "/" + copies);
            mProgressCopies.setProgress(curCopy * 100 / copies);
        } else {
            mProgressCopies.setVisibility(View.INVISIBLE);
            mCopies.setVisibility(View.INVISIBLE);
            // Copies are forced to 1 when the copies bar is hidden, so updatePrintProgress no
            // longer refreshes the copy counter.
            copies = 1;
        }

        // set button to cancel printing.
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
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

        mPercent.setText(percentString + "         0%");
        mProgressPercent.setProgress(0);

        // add an Epson color image icon depending on EpsonColor mode
        int epsonColorViewVisibility = (mProgressParams.getEpsonColorMode()) ? View.VISIBLE
                : View.GONE;
        View epsonColorImageView = findViewById(R.id.epsonColorImageView);
        epsonColorImageView.setVisibility(epsonColorViewVisibility);

        // Remote jobs start at once. Local jobs with one of the three multi-page layouts first
        // show ConfirmMultiScr, whose result arrives as CONFORM_MULTI; any other layout probes the
        // printer directly.
        if (isRemotePrinter) {
            mHandler.sendEmptyMessage(START_PRINT);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, ConfirmMultiScr.class);

            boolean paperLandscape = mProgressParams.isPaperLandscape();
            switch (printSetting.layoutMultiPageValue) {
                case 65536:
                    if (paperLandscape) {
                        intent.putExtra(ConfirmMultiScr.EXTRA_DRAWABLE_ID,
                                R.drawable.multi_2in1p);
                    } else {
                        intent.putExtra(ConfirmMultiScr.EXTRA_DRAWABLE_ID,
                                R.drawable.multi_2in1l);
                    }
                    startActivityForResult(intent, CONFORM_MULTI);
                    break;
                case 131072:
                    if (paperLandscape) {
                        intent.putExtra(ConfirmMultiScr.EXTRA_DRAWABLE_ID,
                                R.drawable.multi_4in1lz);
                    } else {
                        intent.putExtra(ConfirmMultiScr.EXTRA_DRAWABLE_ID,
                                R.drawable.multi_4in1pz);
                    }
                    startActivityForResult(intent, CONFORM_MULTI);
                    break;
                case 262144:
                    if (paperLandscape) {
                        intent.putExtra(ConfirmMultiScr.EXTRA_DRAWABLE_ID,
                                R.drawable.multi_4in1ln);
                    } else {
                        intent.putExtra(ConfirmMultiScr.EXTRA_DRAWABLE_ID,
                                R.drawable.multi_4in1pn);

                    }
                    startActivityForResult(intent, CONFORM_MULTI);
                    break;
                default:
                    mHandler.sendEmptyMessage(CHECK_PRINTER);
                    break;
            }
        }
        EPLog.i("Epson", "printProgress.java: onCreate() finish");
    }

    /**
     *  return number of needed sheet paper based on print layout setting.
     * @param multiPageValue one of the setting value from {@link CommonDefine}
     * @param totalImgCount total number of img
     * @return number of sheet.
     */
    int countSheet(int multiPageValue, int totalImgCount) {
        int sheet;
        switch (multiPageValue) {
            case 65536:
                // Rounds up: 5 images in 65536 layout give 5 / 2 = 2 plus 1 = 3 sheets, and in
                // 131072 or 262144 layout 5 / 4 = 1 plus 1 = 2. Zero images give 0 sheets, which
                // keeps the page bar hidden.
                sheet = totalImgCount / 2;
                sheet += (totalImgCount % 2 > 0) ? 1 : 0;
                break;
            case 131072:
            case 262144:
                sheet = totalImgCount / 4;
                sheet += (totalImgCount % 4 > 0) ? 1 : 0;
                break;
            default:
                sheet = totalImgCount;
                break;
        }

        return sheet;
    }

    /**
     * Called from binder callbacks as well; posting START_PRINT keeps startPrint on the looper of
     * mHandler.
     */
    private void triggerPrint() {
        mHandler.sendEmptyMessage(START_PRINT);
    }

    /**
     * Removes pending messages of four kinds (END_PRINT also covers ERROR), then drops queued
     * probes and stops the probe thread.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        EPLog.e("Epson", "PrintProgress.java: onDestroy()call");

        EPLog.e("Epson", "clearFlags : FLAG_KEEP_SCREEN_ON ");
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mHandler.removeMessages(PRINT_NEXT_PAGE);
        mHandler.removeMessages(CONTINUE_PRINT);
        mHandler.removeMessages(START_PRINT);
        mHandler.removeMessages(END_PRINT);

        if (printerHandler != null) {
            printerHandler.removeCallbacksAndMessages(null);
        }

        if (printerThread != null) {
            printerThread.quitSafely();
        }

        EPLog.e("Epson", "PrintProgress.java: onDestroy() finish");
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mEpsonService == null) {
            EPLog.e("Epson", "set bRestartactivity = true (2)");
        }
    }

    /**
     * NFC foreground dispatch is on only while the screen is resumed; onPause turns it off.
     */
    @Override
    protected void onResume() {
        super.onResume();

        EPLog.e("Epson", "PrintProgress.java call onResume()");

        NfcTagUtils.enableForegroundDispatch(this, 0, null, null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        NfcTagUtils.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Called from FINISH to undo the printing flag set in onCreate.
     */
    private void setPrintEnd() {
        ((IprintApplication) getApplication()).setPrinting(false);
    }

    /**
     * True while DIALOG_INFORM is shown; the ERROR case and a zero-error callback use it to
     * dismiss the dialog.
     */
    private boolean isDialogOpen = false;

    /**
     * Restores the page and copies views that changeApfProgress hid, and resets the prefix from
     * APF wording to printing or uploading.
     */
    private void changePrintProgress() {
        if (sheets > 1) {
            mProgressPage.setVisibility(View.VISIBLE);
            mPage.setVisibility(View.VISIBLE);
        }

        if (copies > 1 && !isRemotePrinter) {
            mProgressCopies.setVisibility(View.VISIBLE);
            mCopies.setVisibility(View.VISIBLE);
        } else {
            mCopies.setVisibility(View.INVISIBLE);
        }

        if (isRemotePrinter) {
            percentString = getString(R.string.epsonconnect_str_remote_print_file_uploading);
        } else {
            percentString = getString(R.string.printing);
        }
    }

    /**
     * Hides the page and copies views and shows the APF wording with no percentage until the next
     * update.
     */
    private void changeApfProgress() {
        mProgressPage.setVisibility(View.INVISIBLE);
        mPage.setVisibility(View.INVISIBLE);

        mProgressCopies.setVisibility(View.INVISIBLE);
        mProgressCopies.setVisibility(View.INVISIBLE);
        mCopies.setVisibility(View.INVISIBLE);

        mPercent.setText(R.string.apf_processing);
        percentString = getString(R.string.apf_processing);
    }

    /**
     * A percent of 0 or less marks the start of a sheet: the counters are shown and then advanced.
     * With 2 sheets and 2 copies, the first 0 shows page 1/2 and copy 1/2, the second shows 2/2,
     * and then curSheet passes 2, wraps to 1 and curCopy becomes 2.
     */
    private void updatePrintProgress(int percent) {
        // switch the screen to the printing layout on the first update
        if (!mPrintProgressDisplay) {
            changePrintProgress();
            mPrintProgressDisplay = true;
        }

        // Values above 100 are clamped so the bar and text never exceed 100.
        if (percent >= 100)
            percent = 100;

        if (percent <= 0) {

            mProgressPercent.setProgress(0);
            mPercent.setText(percentString + "         0%");
            if (sheets > 1) {
                mPage.setText(getString(R.string.page) + ": " + curSheet + "/" + sheets);
                mProgressPage.setProgress(curSheet * 100 / sheets);
            }

            if (copies > 1) {
                mCopies.setText(getString(R.string.copies) + ": " + curCopy + "/" + copies);
                mProgressCopies.setProgress(curCopy * 100 / copies);
            }

            // increase to the next sheet page.
            curSheet++;
            if (curSheet > sheets) {
                curSheet = 1;
                curCopy++;
            }
        } else {
            mProgressPercent.setProgress(percent);
            mPercent.setText(percentString + "         " + percent + "%");
        }
    }

    /**
     * Unlike print progress, the APF percentage is shown as received, without clamping or
     * counters.
     */
    private void updateApfProgress(int percent) {
        // switch the screen to the APF layout on the first update
        if (!mApfProgressDisplay) {
            changeApfProgress();
            mApfProgressDisplay = true;
        }

        mProgressPercent.setProgress(percent);
        mPercent.setText(percentString + "         " + percent + "%");
    }

    /**
     * Start the print job through the service.
     *
     * @throws RemoteException
     */
    private void startPrint() throws RemoteException {
        bSearching = false;

        mProgressParams.print(mEpsonService, isBkRetry);
    }

    /**
     * CONNECTED_SIMPLEAP resumes the probe or finishes. CONFORM_MULTI either probes or marks the
     * job canceled and finishes; result codes other than the ones checked are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        switch (requestCode) {
            case CONNECTED_SIMPLEAP:
                if (resultCode == RESULT_OK) {
                    mHandler.sendEmptyMessage(CHECK_PRINTER_CONTINUE);
                } else if (resultCode == RESULT_CANCELED) {
                    mHandler.sendEmptyMessage(FINISH);
                }
                break;
            case CONFORM_MULTI:
                if (resultCode != RESULT_OK) {
                    mCanceled = true;
                    mHandler.sendEmptyMessage(FINISH);
                } else {
                    mHandler.sendEmptyMessage(CHECK_PRINTER);
                }
                break;
        }
    }

    /**
     * Asks the service to cancel and then shows a yes/no confirmation; the screen is marked
     * canceled only when the user confirms in onClickDialog.
     */
    private void CancelPrint() {
        try {
            if (mEpsonService != null) {
                mEpsonService.cancelPrint();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        mCustomDialogManager.showDialog(PRINT_PROGRESS_CONFIRM_DIALOG);
    }

    /**
     * Swallows the back gesture so the job can only be left through the cancel button or the end
     * of the job.
     */
    @Override
    public void onBack(OnBackPressedCallback callback) {
        //disable onBackPressed
        EPLog.e("Epson", "onBackPressed()call");
        return;
    }


    /**
     * Consumes the search key on key down; other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        EPLog.e("Epson", "onKeyDown() call");

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean consumed = false;

            switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                    EPLog.e("Epson", "onKeyDown() KEYCODE_SEARCH key press");
                    return true;
            }

            return consumed;
        }
        return false; // return false if key event not proccess
    }

    /**
     * Carries the whole ProgressParams as a serializable extra, which getParams prefers over the
     * separate extras.
     */
    public static Intent getPdfPrintIntent(Context ctx, ProgressParams params) {
        Intent intent = new Intent(ctx, PrintProgress.class);
        intent.putExtra(PARAM_PRINT_PROGRESS, params);

        return intent;
    }

    /**
     * Builds the separate extras that getParams falls back to; the print log is added only when
     * non-null.
     */
    public static Intent getPrintIntent(Context ctx, EPImageList images, boolean isDocument,
                                        boolean isEpsonColorMode, PrintLog log) {
        Intent intent = new Intent(ctx, PrintProgress.class);
        intent.putExtra(PARAM_EP_IMAGE_LIST, images);
        intent.putExtra(PARAM_DOCUMENT_MODE, isDocument);
        intent.putExtra(PARAM_EPSON_COLOR, isEpsonColorMode);
        if (log != null) {
            intent.putExtra(PARAM_PRINT_LOG, log);
        }
        return intent;
    }

    /**
     * Serializable so that it can travel inside the intent as PARAM_PRINT_PROGRESS.
     */
    static public interface ProgressParams extends Serializable {
        /**
         * Customize image for printing
         *
         * @return true if Epson Colour Mode is enabled, otherwise return false.
         */
        boolean getEpsonColorMode();

        /**
         * Return print log information
         */
        PrintLog getPrintLog();

        /**
         * Return print setting
         */
        PrintSetting getPrintSetting();

        /**
         * Return PrintSetting.Kind
         */
        PrintSetting.Kind getPrintSettingType();

        /**
         * Whenever is this a landscape image print.
         */
        boolean isPaperLandscape();

        /**
         * Whenever it's apf mode
         */
        boolean getApfMode();

        /**
         * Start Print job.
         *
         * @param service       service to call to start printing
         * @param doForceRetry whether this is a retry of the current job
         * @return true if Sucess on starting a print job.
         * @throws RemoteException
         */
        boolean print(IEpsonService service, boolean doForceRetry) throws
                RemoteException;

        /**
         * Used as the image count that countSheet turns into a number of sheets.
         */
        public int getOriginalSheetSize();
    }

    /**
     * When the serialized params are missing, they are built from the separate extras of the
     * intent.
     */
    private static ProgressParams getParams(Intent intent) {
        ProgressParams param = ExtrasCompat.getSerializableExtraCompat(intent,
                PARAM_PRINT_PROGRESS, ProgressParams.class);
        return param != null ?
                param : new PrintProgressParams(intent);
    }

    @Override
    public void onClickDialog(String dialogTAG, int which) {
        switch (dialogTAG) {
            // On yes, confirms the cancel with the service and hides the cancel button. If a probe
            // is still outstanding, FINISH is sent directly, since no print callback may arrive;
            // otherwise the service callbacks lead to FINISH, and mCanceled filters everything
            // else. A no answer does nothing.
            case PRINT_PROGRESS_CONFIRM_DIALOG:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mHandler.removeMessages(PRINT_NEXT_PAGE);
                    try {
                        int iResult = 0;

                        EPLog.e("Epson", "user choice cancel print from GUI");

                        if (mEpsonService != null) {
                            iResult = mEpsonService.confirmCancel(true);
                        }

                        if (iResult == 0) {
                            synchronized (lockBCancel) {
                                EPLog.e("Epson", "===> set bCancel = true");
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    mCanceled = true;
                    mCancelButton.setVisibility(View.INVISIBLE);
                    mCancelButton.setEnabled(false);
                    if (bSearching) {
                        mHandler.sendEmptyMessage(FINISH);
                        bSearching = false;
                    }
                }
                break;

            case DIALOG_INFORM:
                // A continuable error accepts both buttons; a non-continuable one reacts only to
                // the negative (cancel) button.
                if (isContinue) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        onClickDialogInform(true, false);
                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                        onClickDialogInform(true, true);
                    }
                } else {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        onClickDialogInform(false, false);
                    }
                }
                break;
        }

    }

    /**
     * If the service was disconnected, it is rebound and the choice is handled once
     * onServiceConnected has registered the callback.
     */
    private void onClickDialogInform(boolean continuable, boolean positive) {

        if (mEpsonService != null) {
            handleDialogInformConfirmation(continuable, positive);
            return;
        }

        synchronized (mLockInit) {
            init(new InitCallback() {
                @Override
                public void onInitCompleted() {
                    handleDialogInformConfirmation(continuable, positive);
                }
            });
        }
    }

    private void handleDialogInformConfirmation(boolean continuable, boolean positive) {
        // For a continuable error, positive with curError 109 retries via START_PRINT with
        // isBkRetry set, negative marks an error and makes FINISH wait for the service, and any
        // other positive clears the error so the service can go on.
        if (continuable) {
            if (positive && curError == 109) {
                // retry print without confirm printer
                isBkRetry = true;
                triggerPrint();
                mError = false;
            } else if (!positive) {
                mWaitEpsonServiceForFinish = true;
                mError = true;
                EPLog.d("PrintProgress", "cancel dialog. cancel clicked");
            } else {
                mError = false;
                EPLog.d("PrintProgress", "Skip this step, not continue dialog");
            }
        }

        // Any exception from the service call is swallowed, so the dialog state below is still
        // reset.
        try {
            mEpsonService.confirmContinueable(positive);
        } catch (Exception e) {
            // ignored
        }


        curError = 0;
        isDialogOpen = false;
        // Every negative answer ends the screen, after the service has been told not to continue.
        if (!positive) {
            mHandler.sendEmptyMessage(FINISH);
        }
    }

    /**
     * Called by CustomDialogManager when a tagged dialog is shown; unknown tags give null.
     */
    @Override
    public CustomDialog.Builder onCreateDialog(String dialogTAG) {
        switch (dialogTAG) {
            case PRINT_PROGRESS_CONFIRM_DIALOG:
                return new CustomDialog.Builder()
                        .setTitle(null)
                        .setMessage(getString(R.string.str_msg_scan_cancel))
                        .setPositiveButton(getString(R.string.str_yes), this)
                        .setNegativeButton(getString(R.string.str_no), this)
                        .setNotDefaultButtonStyle(true);

            case DIALOG_INFORM:
                EPLog.e("Epson", "show dialog: " + curError + " cancontinue: " + isContinue);

                // Closes a pending cancel confirmation so that only the error dialog is on screen.
                mCustomDialogManager.dismissDialog(PRINT_PROGRESS_CONFIRM_DIALOG);

                // Codes without a table entry fall back to the not-implemented strings; in the
                // result, value[0] is the message and value[1] the title.
                Integer[] str = MediaInfo.ErrorTable.getStringId(curError);
                if (str == null) {
                    str = new Integer[] { Integer.valueOf(R.string.NOT_IMPLEMENT), Integer.valueOf(R.string.NOT_IMPLEMENT_TITLE), Integer.valueOf(1)};
                }

                String[] value = Utils.replaceMessage(str, curError, getApplicationContext());

                if (isContinue) {

                    CustomDialog.Builder dialog ;
                    if(isUseContinuePrinting){
                        dialog = new CustomDialog.Builder()
                                .setTitle(value[1])
                                .setMessage(value[0])
                                .setPositiveButton(getString(R.string.str_continue_printing), this)
                                .setNegativeButton(getString(R.string.str_cancel_printing), this)
                                .setNotDefaultButtonStyle(true);
                    }else{
                        dialog = new CustomDialog.Builder()
                                .setTitle(value[1])
                                .setMessage(value[0])
                                .setPositiveButton(getString(R.string.str_continue), this)
                                .setNegativeButton(getString(R.string.str_cancel), this)
                                .setNotDefaultButtonStyle(true);
                    }

                    // Consumes the search key so that it does not act on the dialog.
                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
                        }
                    });
                    return dialog;
                } else {
                    // Non-continuable errors offer only cancel and cannot be dismissed otherwise,
                    // so the user must end the job.
                    CustomDialog.Builder dialog = new CustomDialog.Builder()
                            .setTitle(value[1])
                            .setMessage(value[0])
                            .setNegativeButton(getString(R.string.str_cancel), this)
                            .setCancelable(false)
                            .setNotDefaultButtonStyle(true);

                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            return event.getKeyCode() == KeyEvent.KEYCODE_SEARCH;
                        }
                    });
                    return dialog;
                }
        }
        return null;
    }

    /**
     * Sends the settings model built from mProgressParams; it is called only from FINISH, before
     * the screen closes.
     */
    private void sendPrintLog(){
        ManualInjector.getAnalyticsInstance().sendPrintSetting(
                ManualInjector.getPrintSettingModel(mProgressParams));
    }

}
