/*
 * Runs the Bluetooth LE Wi-Fi setup of a printer. It lists the scanned devices passed in the
 * launching intent and hands the chosen one to BleWork. BleWork reports each finished sequence
 * step through mSequenceCallbackSuccess or mSequenceCallbackFailed, and this screen answers by
 * asking for an SSID, a Wi-Fi password or an admin password. Once credentials are sent, mNext has
 * BleWork write the SSID and schedules ProbePrinter to search for the printer by its MAC address,
 * while a progress dialog ticks once per second. mCompletion ends either path: it cancels the
 * connect timeout, the Wi-Fi search and the progress loop, then shows the result dialog, which
 * leads on to SmartPanel guidance or Epson Connect registration. Every step shares mAlertDialog,
 * dismissing and replacing it, and steers the next step by reading and writing BleWork.mSequence
 * directly.
 */
package com.epson.mobilephone.common.ble;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.SetUpPath;
import com.epson.iprint.prtlogger.model.SetUpResult;
import com.epson.iprint.prtlogger.model.SmartPanelDialogData;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.ble.util.BLEUtility;
import com.epson.mobilephone.common.bluetoothcore.BluetoothCoreDefine;
import com.epson.mobilephone.common.bluetoothcore.BluetoothScanDevice;

import epson.common.CheckSupportedPrinterHelper;
import epson.common.Utils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.common.dialog.smartpanel.SmartPanelDialog;
import epson.common.helper.ExtrasCompat;
import epson.epsonconnectregistration.ActivityECConfiguration;
import epson.epsonconnectregistration.PassInputDialogFragment;
import epson.maintain.activity.PrinterNotFoundDialogCreator;
import epson.print.ActivityIACommon;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * BLE sequence work Activity.
 */
public class BleWorkActivity extends ActivityIACommon
        implements CustomDialog.DialogCallback, CustomDialog.ClickListener, PassInputDialogFragment.OnClickDialogButtonListener {

    /**
     * Set up by mNext once the SSID has been written. stopWifiSearch removes the runnable and
     * nulls both fields. The runnable reposts itself only while mWifiSearchHandler is non-null, so
     * clearing the handler also ends the chain.
     */
    private Runnable runnableWifiSearch;
    private Handler mWifiSearchHandler;

    private static final Pattern SSID_PATTERN = Pattern.compile("^[^\\x00-\\x1F\\x7F]{1,32}$");
    private static final String SSID_REGEX = "^[^\\x00-\\x1F\\x7F]{1,32}$"; // Regular expression for SSID.

    // TimeOut 60 sec
    private static final int CONNECT_TIME_OUT = 60 * 1000;

    /**
     * Passed where a security type is expected, so that getInputFilters, PasswordFilter and
     * validateInputText apply the SSID rules instead of password rules.
     */
    public static final int INPUT_SSID_BLE = 100;

    private CustomDialogManager mCustomDialogManager;

    /**
     * Non-null only while the per-second progress loop of waitingCommunicationDaialog is running.
     * setSSIDPassword checks that both fields are null before opening a second progress dialog.
     */
    private Handler setUpProgressHandler;
    private Runnable runnableSetUpProgress;

    private static final String PROGRESS_DIALOG = "progress_dialog";
    private static final String DIALOG_TAG = "PASS_INPUT_DIALOG";

    /**
     * The Wi-Fi search runnable waits FIRST_DELAY before it starts the printer search, then
     * SECOND_DELAY before it declares failure. That is 10 s + 200 s = 210 s, matching
     * TOTAL_PROGRESS_SEC.
     */
    private static final int FIRST_DELAY     = 10 * 1000; // waiting for connect operation
    private static final int FIRST_DELAY_SEC = FIRST_DELAY / 1000;
    private static final int SECOND_DELAY = 200 * 1000; // waiting for connect operation

    /**
     * Result code of the Epson Connect registration screen; onActivityResult finishes this
     * activity when it returns.
     */
    private static final int REQUEST_CODE_EPSON_CONNECT_REGISTRATION = 212;

    private static final int TOTAL_MARGIN_SEC = 30;
    /**
     * The progress bar rises by one percent per tick until it reaches this value.
     * FIRST_PROGRESS_SEC holds the same number because each of those percents takes one second.
     */
    private static final int FIRST_PROGRESS_PER = 90;
    private static final int FIRST_PROGRESS_SEC =FIRST_PROGRESS_PER;
    /**
     * Number of one-second ticks the progress loop allows; tick 211 fails the setup through
     * mCompletion.
     */
    private static final int TOTAL_PROGRESS_SEC = 210;

    public static final String[] BLE_V2_DEVICE_ID = new String[] {
            "EP-883A Series",
            "EP-813A Series",
            "EP-713A Series",
            "XP-8700 Series",
            "EP-884A Series",
            "EP-814A Series",
            "EP-714A Series"
    };

    /**
     * Single-method callback used for mNext and mCompletion. mCompletion casts its argument to
     * Boolean (true means success); mNext ignores its argument.
     */
    public interface CallbackWork {
        void call(Object ret);
    }

    private DeviceAdapter mDeviceAdapter;
    private Context mContext;

    // Use for sequence control
    private BleWork mBleWork = null;
    /**
     * Both are built in callBackFuncs, which onCreate runs before any device can be selected, so
     * BleWork callbacks and the password step always find them set.
     */
    private CallbackWork mNext = null;
    private CallbackWork mCompletion = null;
    /**
     * Handed to BleWork through setSequenceCallback in selectDevice; each receives the
     * BleWork.jobSequence that just succeeded or failed.
     */
    private BLEUtility.BleWorkCallback mSequenceCallbackSuccess = null;
    private BLEUtility.BleWorkCallback mSequenceCallbackFailed = null;


    // Controls
    AlertDialog mAlertDialog;
    View view;
    /**
     * Seconds ticked by the progress loop. waitingCommunicationDaialog resets it to 0, and a
     * successful completion sets it to TOTAL_PROGRESS_SEC.
     */
    int count = 0;

    private BleWorkActivityViewModel mBleWorkActivityViewModel;

    // for bluetooth discover
    ProbePrinter mProbePrinter;

    // Set when the SmartPanel app was opened from the guide dialog
    private boolean mSmartPanelOpen = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Builds the screen and the helpers that later steps rely on. The device list itself is
        // built in onResume, not here.
        EpLog.i();

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to be called before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_scan);
        setActionBar(R.string.BLE_select_unconfigured_printer_title, true);
        ViewUtils.setWindowInsets(BleWorkActivity.this);

        // The window progress bar stays hidden; progress is shown inside dialogs instead.
        findViewById(R.id.progress_bar).setVisibility(View.GONE);

        mContext = this;
        mCustomDialogManager = CustomDialogManager.initDialog(this);

        // Create callback functions
        callBackFuncs();

        // Keep the screen on during setup
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Created once here. It is bound to its service in every onResume and unbound in
        // onDestroy.
        mProbePrinter = ProbePrinter.create().setContext(mContext);

        mBleWork = new BleWork(mContext);
        // Starting from a reset sequence lets onResume recognise a fresh screen by its
        // UNINITIALIZED sequence.
        mBleWork.resetSequence();
        mBleWorkActivityViewModel = new ViewModelProvider(this).get(BleWorkActivityViewModel.class);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mProbePrinter.bindEpsonService();

        EpLog.i("mSequence = " + mBleWork.mSequence);

        // Builds the list only on the first resume, when there is no adapter yet and no sequence
        // has started. Returning from the SmartPanel or Epson Connect screens therefore does not
        // rebuild it. If the extra is missing or empty, the list stays empty.
        if ((mDeviceAdapter == null) && (mBleWork.mSequence == BleWork.jobSequence.UNINITIALIZED)) {

            String EXTRA_NAME_BluetoothScanDevice = "BluetoothScanDevice";
            ArrayList<BluetoothScanDevice> devices = ExtrasCompat.getParcelableArrayListExtraCompat(getIntent(), EXTRA_NAME_BluetoothScanDevice, BluetoothScanDevice.class);
            if (devices != null) {
                if (devices.size() > 0) {
                    init(devices);
                }
            }
        }

        // mSmartPanelOpen is set when the SmartPanel guide's positive button opens that app.
        // Coming back moves on to Epson Connect once, then the flag is cleared.
        if(mSmartPanelOpen) {
            // Returning from SmartPanel, continue to Epson Connect
            intentToEpsonConnect();
            mSmartPanelOpen = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EpLog.i();
    }

    /**
     * True between onStart and onStop. The connect, failure and SSID-failure dialogs are shown
     * only while it is true and the activity is not finishing.
     */
    private boolean isAlive;

    @Override
    protected void onStart() {
        super.onStart();
        isAlive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        EpLog.i();
        isAlive = false;
        // Stop keeping the screen on
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mProbePrinter.unbindEpsonService();
    }

    /**
     * Builds the four callbacks that link BleWork and ProbePrinter to this screen. mCompletion is
     * the single end point for success, timeout and failure. mNext starts writing the SSID and
     * searching for the printer. The two sequence callbacks route each finished BleWork step to
     * the next dialog.
     */
    private void callBackFuncs() {

        // completion function
        mCompletion = (ret) -> {
            if( !(ret instanceof Boolean) ) {
                EpLog.e(" type mismatch !");
            }
            Boolean _ret = (Boolean) ret;

            EpLog.i("result = "+ _ret);

            // On success the tick counter jumps to its end value, just before stopCallbacks halts
            // the progress loop.
            if(_ret) {
                count = TOTAL_PROGRESS_SEC;
                EpLog.i("count = "+ count);
            }
            // Cancels the connect timeout, the Wi-Fi search chain and the progress loop, so none
            // of them can call mCompletion a second time after the result dialog appears.
            stopCallbacks();

            // force disable the dialog
            if ((mAlertDialog != null) && (mAlertDialog.isShowing())) {
                // Completion can be called from handler runnables or from ProbePrinter, so the
                // dismissal is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpLog.i("dismiss ");
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                });
            }

            // The sequence is reset before the result dialog, so later resumes see an
            // UNINITIALIZED sequence again.
            mBleWork.resetSequence();
            settingResultDailog(_ret);
        };

        // next function
        mNext = (ret) -> {

            // Stop WiFi search
            stopWifiSearch();

            // A new handler on each call. Any previous search chain was cancelled just above, so
            // only one chain runs at a time.
            mWifiSearchHandler = new Handler(Utils.getAppropriateLooper());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String TAG_CONNECT = "setSSID";
                    EpLog.i(TAG_CONNECT);

                    // The first callback runs once BleWork has written the SSID and starts the
                    // search chain. The second reports a write failure, which mCompletion turns
                    // into a failed setup.
                    mBleWork.setSSID(new BLEUtility.BleWorkCallback() {
                        @Override
                        public void call(Object ret) {
                            runnableWifiSearch = new Runnable() {

                                // Counts runs of this runnable. Run 0 only schedules run 1 after
                                // FIRST_DELAY (10 s). Run 1 starts the search and schedules run 2
                                // after SECOND_DELAY (200 s). If mCompletion has not stopped the
                                // chain by then, run 2 fails the setup.
                                int postCount = 0;

                                @Override
                                public void run() {

                                    // Third run, about 210 s after the SSID was written: the
                                    // search is interrupted and the setup ends as failed.
                                    if(postCount >= 2) {

                                        EpLog.i("postCount >= 2 ");
                                        mProbePrinter.interruptSearch();

                                        // force disable the dialog
                                        if (mAlertDialog != null) {
                                            mAlertDialog.dismiss();
                                            mAlertDialog = null;
                                        }
                                        if(mCompletion != null) {
                                            mCompletion.call(false);
                                        }
                                        return;
                                    }
                                    // Second run: ProbePrinter is given the device MAC address and
                                    // mCompletion, so a found printer reports success directly. If
                                    // search throws IllegalStateException, that is handled the
                                    // same way as the third run, and setup fails at once.
                                    if(postCount == 1) {
                                        mProbePrinter.setMacAddress(mBleWork.getDeviceMacAddress());
                                        mProbePrinter.setBleCallback(mCompletion);
                                        try {
                                            mProbePrinter.search();
                                        } catch (IllegalStateException e) {
                                            EpLog.e(e.getMessage());

                                            // 起動中のBluetoothScanをとめる
                                            mProbePrinter.interruptSearch();

                                            // ダイアログを消す
                                            if (mAlertDialog != null) {
                                                mAlertDialog.dismiss();
                                                mAlertDialog = null;
                                            }

                                            if(mCompletion != null) {
                                                mCompletion.call(false);
                                            }
                                        }
                                    }
                                    postCount++;

                                    // Reposts only while both mCompletion and the handler exist.
                                    // stopWifiSearch clears the handler, and the progress timeout
                                    // nulls mCompletion, so either one ends the chain.
                                    if(mCompletion != null && mWifiSearchHandler != null) {
                                        String TAG_POST_DELAY = "postDelayed ";
                                        EpLog.i(TAG_POST_DELAY + " postCount = " + postCount + " delay " + ((postCount == 1) ? FIRST_DELAY : SECOND_DELAY));
                                        mWifiSearchHandler.postDelayed(this, (postCount == 1) ? FIRST_DELAY : SECOND_DELAY);
                                    }
                                }
                            };// end WifiSearchRunnable
                            // The first run is posted with no delay; its own repost supplies the
                            // 10 s wait.
                            mWifiSearchHandler.post(runnableWifiSearch);

                        }

                    }, new BLEUtility.BleWorkCallback() {
                        @Override
                        public void call(Object ret) {

                            String TAG_ = "BleWorkCallback";
                            EpLog.e(TAG_);

                            //! Fail dailog
                            if(mCompletion != null) {
                                // Setup failureとする
                                mCompletion.call(false);
                            }
                        }
                    });

                }
            });
        };

        //  Dedicated callback function（Success）
        mSequenceCallbackSuccess = new BLEUtility.BleWorkCallback() {
            @Override
            public void call(Object ret) {

                // BleWork passes the jobSequence that has just completed.
                BleWork.jobSequence sequence = (BleWork.jobSequence) ret;
                EpLog.i("mSequenceCallbackSuccess  " + sequence);

                // These are the steps that setConnectTimeOut watches. Once any of them succeeds,
                // the 60 s connect timeout is no longer needed.
                if (sequence == BleWork.jobSequence.UNINITIALIZED
                        || sequence == BleWork.jobSequence.BEFORE_CHECK_SSID
                        || sequence == BleWork.jobSequence.MIB_GET_MACADDRESS
                        || sequence == BleWork.jobSequence.AFTER_SETTING_PASSWORD) { // 接続直後 MIB_SET_SSID 直後も含む

                    stopConnectTimeOut();
                }

                // The shared dialog is dismissed only when: the step is past the initial
                // connection, no Wi-Fi password is stored, a dialog exists, the security type is
                // not 255, and the step is not CHECK_SSID with security type 1. In that last case
                // setSSIDPassword skips the prompt and takes the mNext path, which replaces the
                // dialog itself.
                if ((sequence != BleWork.jobSequence.UNINITIALIZED)
                        && (sequence != BleWork.jobSequence.BEFORE_CHECK_SSID)
                        && (mBleWork.getSSIDPassword().isEmpty())
                        && (mAlertDialog != null)
                        && ((sequence != BleWork.jobSequence.CHECK_SSID)
                        || (mBleWork.getSecurityType() != 1))

                        && (mBleWork.getSecurityType() != 255)
                ) {
                    mAlertDialog.dismiss();
                    mAlertDialog = null;
                    EpLog.i("mAlertDialog        dismiss " + sequence);

                }

                // status::successの場合
                if (sequence == BleWork.jobSequence.CHECK_SSID) {
                    // CHECK_SSID leads to the password step; a received SSID list leads to the
                    // selection dialog.
                    setSSIDPassword();
                } else if (sequence == BleWork.jobSequence.MIB_GET_SSID_LIST) {
                    showSSIDList();
                }

                // ***********************
                // Admin Password input
                // ***********************
                if (sequence == BleWork.jobSequence.MIB_GET_PASSWORD_LOCK_SEC_RANDOM_LOGIN) {
                    // The message depends on which admin-login step asked for it. The counter is
                    // incremented first, so the second and later prompts (count above 1) carry the
                    // login-failed title.
                    messageAdminPassword = getString(R.string.wifisetup_adminpassword_uk_msg);
                    ++ tryLoginAdminPassword;
                    showAdminPassword();
                }
                else if (sequence == BleWork.jobSequence.MIB_GET_PASSWORD_LOCK_SEC_SERIAL_LOGIN) {
                    messageAdminPassword = getString(R.string.wifisetup_adminpassword_msg);
                    ++ tryLoginAdminPassword;
                    showAdminPassword();
                }

            }
        };

        // Callback function dedicated for failure
        mSequenceCallbackFailed = new BLEUtility.BleWorkCallback() {
            @Override
            public void call(Object ret) {
                // Every reported failure, whatever the step, shows the same general error dialog.
                BleWork.jobSequence sequence = (BleWork.jobSequence) ret;

                failedDialog(sequence);
            }
        };
    }

    /**
     * The stop flag is set before the handler is removed, so a progress tick that is already
     * running returns without rescheduling itself.
     */
    private void stopCallbacks() {
        stopConnectTimeOut();
        stopWifiSearch();
        isStopSetUpProgress = true;
        stopSetUpProgress();
    }

    /**
     * Calling this again does nothing. Nulling both fields is what tells setSSIDPassword that no
     * progress loop is active.
     */
    private void stopSetUpProgress(){
        if(setUpProgressHandler != null){
            setUpProgressHandler.removeCallbacks(runnableSetUpProgress);
            setUpProgressHandler = null;
            runnableSetUpProgress = null;
        }
    }

    /**
     * Calling this again does nothing; nulling the handler also stops a run that is in progress
     * from reposting.
     */
    private void stopWifiSearch(){
        if(mWifiSearchHandler != null){
            mWifiSearchHandler.removeCallbacks(runnableWifiSearch);
            mWifiSearchHandler = null;
            runnableWifiSearch = null;
        }
    }

    /**
     * Builds the final dialog for mCompletion. It is not cancelable, so the user has to choose one
     * of its buttons.
     */
    private void settingResultDailog(boolean result)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
                        .setCancelable(false);

                if (result) { //! Successful Setup
                    dialog.setTitle(getString(R.string.BLE_success_setup_printer_title));
                    dialog.setMessage(getString(R.string.BLE_success_setup_printer_msg));
                    dialog.setPositiveButton(
                            getString(R.string.ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    SetUpPath setUpPath;
                                    // getCallingActivity is non-null only when this screen was
                                    // started for a result. In that case RESULT_OK is returned and
                                    // analytics records the Button path; otherwise it records the
                                    // Home path.
                                    if (getCallingActivity() != null) {
                                        setResult(RESULT_OK);
                                        setUpPath = SetUpPath.Button;
                                    } else {
                                        setUpPath = SetUpPath.Home;
                                    }
                                    ManualInjector.getAnalyticsInstance().sendEventSetupBLE(ManualInjector.getBleModel(myPrinter(), setUpPath, SetUpResult.Success));

                                    // Printers that pass this support check first get the
                                    // SmartPanel guide dialog. Its buttons reach Epson Connect
                                    // through onClickDialog, or through onResume after the
                                    // SmartPanel app returns.
                                    if(CheckSupportedPrinterHelper.getInstance().isSupported(getApplicationContext(),mBleWork.getDeviceName(), 10)) {
                                        mCustomDialogManager.showDialog("dialog_guide_to_smartpanel");
                                    }
                                    else {
                                        intentToEpsonConnect();
                                    }
                                }
                            });
                } else {
                    // Error code 99 from BleWork shows the admin-mode message. OK only finishes,
                    // with no disconnect and no analytics event.
                    if (mBleWork.getError() == 99) {
                        dialog.setMessage(getString(R.string.ec_registration_dialog_admin_mode));
                        dialog.setPositiveButton(
                                getString(R.string.str_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });

                    } else {
                        //! setup failed

                        dialog.setTitle(getString(R.string.BLE_fail_setup_printer_title));
                        dialog.setMessage(getString(R.string.BLE_fail_setup_printer_msg));

                        dialog.setPositiveButton(
                                getString(R.string.BLE_fail_setup_printer_other_method_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Aborting the setup disconnects, opens the
                                        // printer-not-found help, records a failure and finishes.
                                        mBleWork.disconnect(true);

                                        Intent intent = PrinterNotFoundDialogCreator.getStartIntent(getApplicationContext());
                                        startActivity(intent);

                                        SetUpPath setUpPath = (getCallingActivity() != null) ? SetUpPath.Button : SetUpPath.Home;
                                        ManualInjector.getAnalyticsInstance().sendEventSetupBLE(ManualInjector.getBleModel(myPrinter(), setUpPath, SetUpResult.Fail));
                                        finish();
                                    }
                                })
                                .setNeutralButton(
                                        getString(R.string.str_btn_close),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                mBleWork.disconnect(true);

                                                SetUpPath setUpPath = (getCallingActivity() != null) ? SetUpPath.Button : SetUpPath.Home;
                                                ManualInjector.getAnalyticsInstance().sendEventSetupBLE(ManualInjector.getBleModel(myPrinter(), setUpPath, SetUpResult.Fail));
                                                finish();
                                            }
                                        });
                    }
                }
                // Replaces the shared dialog reference; mCompletion has already posted the
                // dismissal of the progress dialog.
                mAlertDialog = dialog.create();
                mAlertDialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever result registration returns, this setup screen closes once it comes back.
        if(requestCode == REQUEST_CODE_EPSON_CONNECT_REGISTRATION) {
            finish();
        }
    }

    private boolean isStopSetUpProgress;

    /**
     * Wait dialog until setup completes
     */
    private void waitingCommunicationDaialog() {

        // Dismisses whatever dialog is up, then shows the percentage dialog. The loop below ticks
        // once per second, raising the bar and failing setup after TOTAL_PROGRESS_SEC ticks.
        if (mAlertDialog != null) {
            EpLog.i("dismiss ");
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        // Cleared here so that a stop from an earlier run does not silence the new loop.
        isStopSetUpProgress = false;
        mAlertDialog = new AlertDialog.Builder(mContext)
                .setCancelable(false)
                .create();

        View view = LayoutInflater.from(mContext).inflate(R.layout.ble_progress_layout,null);
        mAlertDialog.setView(view);

        mProgressPercent = view.findViewById(R.id.progress_percent);
        mProgressPercent.setVisibility(View.VISIBLE);
        mPercentView = view.findViewById(R.id.percent);
        mPercentView.setVisibility(View.VISIBLE);
        view.findViewById(R.id.space_upper).setVisibility(View.VISIBLE);
        mProgressPercent.setProgress(0);
        mProgressPercent.setMax(100);
        mPercentView.setText("0%");

        mAlertDialog.setMessage(getResources().getString(R.string.BLE_wait_setup_complete_msg));
        mAlertDialog.show();

        // Any earlier loop is removed before the new handler is created, so only one loop ticks
        // and count starts again from 0.
        count = 0;
        stopSetUpProgress();
        setUpProgressHandler = new Handler(Utils.getAppropriateLooper());
        runnableSetUpProgress = new Runnable() {
            @Override
            public void run() {

                if(isStopSetUpProgress){
                    EpLog.i("☆☆runnableSetUpProgress retuen ");
                    return;
                }

                EpLog.i("mSequence " + mBleWork.mSequence);

                // Avoid exceeding total time
                // Execute setup failure processing when the total time is exceeded
                count++;
                // Tick 211 means about 210 s with no result. The dialog is closed and the setup
                // fails. Nulling mCompletion afterwards also keeps the Wi-Fi search runnable from
                // reposting.
                if (count > TOTAL_PROGRESS_SEC) {

                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }
                    EpLog.e("TIME OUT");
                    mCompletion.call(false);
                    mCompletion = null;
                    return;
                }// End of count judgment

                // 1 % per second up to 90 %, then 1 % per 12 seconds up to 100 %
                int per = 0;
                // Worked values: tick 45 gives 45%, tick 90 gives 90%, tick 150 gives (150 - 90) /
                // 12 + 90 = 95%, and tick 210 gives 100%.
                if(count <= FIRST_PROGRESS_PER ){
                    per = count; // From 0 to 90 %
                } else {
                    int sec = (count > TOTAL_PROGRESS_SEC) ? TOTAL_PROGRESS_SEC : count;
                    per = (int) ((sec - FIRST_PROGRESS_SEC) / 12.0 + FIRST_PROGRESS_PER);
                }

                EpLog.i( count + "::"  + per  + " %");

                updateProgress(per);

                if(!isStopSetUpProgress) {
                    // Reschedules one second later unless stopCallbacks raised the stop flag
                    // during this tick.
                    setUpProgressHandler.postDelayed(this, 1*1000);
                }
            }
        };
        setUpProgressHandler.post(runnableSetUpProgress);
    }

    ProgressBar mProgressPercent;
    TextView mPercentView;

    /**
     * Writes the same percentage to the bar and to its label, then asks both views to redraw.
     */
    private void updateProgress(int per) {
        mProgressPercent.setProgress(per);
        String msg =  per  + " %";
        mPercentView.setText(msg);
        mProgressPercent.invalidate();
        mPercentView.invalidate();
    }

    private void init(ArrayList<BluetoothScanDevice> devices) {

        // Sorts by signal strength, strongest first. A single device is connected at once, but the
        // click listener is still installed so the user can pick it again.
        ListView listView = (ListView) findViewById(R.id.list);

        devices.sort(new ScannedDeviceComparator());
        mDeviceAdapter = new DeviceAdapter(this, R.layout.listitem_device, devices);
        listView.setAdapter(mDeviceAdapter);

        // goes straight to connection when there's one device
        if(devices.size() == 1){
            selectDevice(mDeviceAdapter.getItem(0));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                BluetoothScanDevice device = mDeviceAdapter.getItem(position);

                if (device != null) {
                    selectDevice(device);
                }
            }
        });
    }

    private void selectDevice(BluetoothScanDevice device){
        // Order matters. Scanning stops and the sequence resets first, then the callbacks are
        // registered before init starts talking to the device, so the first reported step already
        // reaches this screen. The connect dialog and its 60 s timeout are started before init.
        String deviceName = device.getDeviceName();

        // Stop BLE scanning
        mBleWork.stopBleScan();
        mBleWork.resetSequence();
        mBleWork.setSequenceCallback(mSequenceCallbackSuccess, mSequenceCallbackFailed);

        // Display while communicating with printer
        String TAG = "              getInfoForConnectDialog";
        EpLog.d(TAG);
        getInfoForConnectDialog(deviceName);

        mBleWork.init(this, device);
    }

    /**
     * Orders devices by descending RSSI. For example, -40 sorts before -70, and equal values
     * compare as 0.
     */
    static public class ScannedDeviceComparator implements Comparator<BluetoothScanDevice> {

        // Descending by RSSI
        public int compare(BluetoothScanDevice a, BluetoothScanDevice b) {

            int cmp;

            if (a.getRssi() == b.getRssi()) {
                cmp = 0;
            } else if (a.getRssi() < b.getRssi()) {
                cmp = 1;
            } else {
                cmp = -1;
            }

            return cmp;
        }

    }

    /**
     * During connection
     */
    private void getInfoForConnectDialog(String deviceName) {

        // Shows the device name and an inquiry message. The dialog appears only while the screen
        // is started and not finishing, but the connect timeout is armed either way.
        mAlertDialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .create();

        View view = LayoutInflater.from(mContext).inflate(R.layout.ble_progress_layout,null);
        mAlertDialog.setView(view);
        String separator = System.getProperty("line.separator");
        mAlertDialog.setMessage(deviceName + separator
                + separator
                + getString(R.string.BLE_inquiry_access_point_information_msg));
        if ((isAlive) && (!isFinishing())) {
            mAlertDialog.show();
        }

        // Start of timeout check
        setConnectTimeOut();
    }

    private Handler mTimeoutHandler;
    /**
     * After CONNECT_TIME_OUT (60 s), a sequence still in an early connection step is failed
     * through BleWork. Retries are forbidden in every case. A success at one of those steps
     * cancels this runnable through stopConnectTimeOut.
     */
    private void setConnectTimeOut() {

        mTimeoutHandler = new Handler(Utils.getAppropriateLooper());
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                String TAG_ = " timeout ------------";
                EpLog.e(TAG_ + mBleWork.mSequence);

                if( mBleWork.mSequence == BleWork.jobSequence.AFTER_SETTING_PASSWORD
                        || mBleWork.mSequence == BleWork.jobSequence.MIB_GET_MACADDRESS
                        || mBleWork.mSequence == BleWork.jobSequence.BEFORE_CHECK_SSID
                        || mBleWork.mSequence == BleWork.jobSequence.UNINITIALIZED
                        ) {
                    mBleWork.failedProcessing();
                }

                //to forbid retrying handler 
                mBleWork.setRetryFinish();

            }
        }, CONNECT_TIME_OUT);
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on this handler, not only the
     * last one posted.
     */
    private void stopConnectTimeOut() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler = null;
        }
    }

    /**
     * Shows dialog when no SSID is available.
     */
    private void failedConnectWifi() {
        // Reached from showSSIDList when a version-2 device reports no SSIDs. Pending timers are
        // stopped, and the only button disconnects, records SetUpResult.Error and finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                stopCallbacks(); // Cancel the timeout retry.

                mAlertDialog = null;

                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
                        .setCancelable(false);

                dialog.setMessage(getString(R.string.ID_m_NIAPLW_failure3));
                dialog.setPositiveButton(
                        getString(R.string.BLE_setup_abort_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Setup abort was selected.
                                mBleWork.disconnect(true);

                                SetUpPath setUpPath = (getCallingActivity() != null) ? SetUpPath.Button : SetUpPath.Home;
                                ManualInjector.getAnalyticsInstance().sendEventSetupBLE(ManualInjector.getBleModel(myPrinter(), setUpPath, SetUpResult.Error));
                                finish();
                            }
                        });

                if ((isAlive) && (!isFinishing())) {
                    mAlertDialog = dialog.create();
                    mAlertDialog.show();
                }
            }
        });
    }

    /**
     * Shows dialog when failed to connect.
     */
    private void failedDialog(BleWork.jobSequence sequence) {

        // A failure ends any admin-login attempt, so the retry count restarts at zero.
        tryLoginAdminPassword = 0;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopCallbacks();

                EpLog.i("sequence = " + sequence);

                // error messages can't be displayed if ProgressDialog is not cancelled.
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                mAlertDialog = null;

                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
                        .setCancelable(false);
                dialog.setMessage(getString(R.string.BLE_setup_general_error_msg));
                dialog.setPositiveButton(
                        getString(R.string.BLE_setup_abort_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Setup abort was selected.
                                mBleWork.disconnect(true);

                                SetUpPath setUpPath = (getCallingActivity() != null) ? SetUpPath.Button : SetUpPath.Home;
                                ManualInjector.getAnalyticsInstance().sendEventSetupBLE(ManualInjector.getBleModel(myPrinter(), setUpPath, SetUpResult.Error));
                                finish();
                            }
                        });

                if ((isAlive) && (!isFinishing())) {
                    mAlertDialog = dialog.create();
                    mAlertDialog.show();
                }
            }
        });
    }

    /**
     * Shows dialog when the security type is not supported.
     */
    private void SSIDfailedDialog(BleWork.jobSequence sequence) {

        // Used when the chosen network's security type is 7 or 10. With a non-empty SSID list, the
        // button returns to the list and records Error119; otherwise it aborts the setup and
        // records Error106.
        runOnUiThread(() -> {
            stopCallbacks();

            EpLog.i("sequence = " + sequence);

            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }
            mAlertDialog = null;

            // If there is an SSID list, go back to it; otherwise abort setup.
            boolean isSsidlist = !mBleWork.getSsidLis().isEmpty();

            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext).setCancelable(false);
            dialog.setMessage(getString(R.string.BLE_not_support_security_type));
            dialog.setPositiveButton(
                    getString((isSsidlist) ? R.string.str_btn_close : R.string.BLE_setup_abort_button),
                    (dialogInterface, i) -> {

                        SetUpPath setUpPath = getCallingActivity() != null ? SetUpPath.Button : SetUpPath.Home;
                        ManualInjector.getAnalyticsInstance().sendEventSetupBLE(ManualInjector.getBleModel(myPrinter(), setUpPath, (isSsidlist) ? SetUpResult.Error119 : SetUpResult.Error106));

                        if (isSsidlist) {
                            // There is a list of SSIDs.
                            mBleWork.mSequence = BleWork.jobSequence.MIB_GET_SSID_LIST;
                            mBleWork.setSecurityType((short) 0);
                            showSSIDList();
                        } else {
                            mBleWork.disconnect(true);
                            finish();
                        }
                    });

            if ((isAlive) && (!isFinishing())) {
                mAlertDialog = dialog.create();
                mAlertDialog.show();
            }
        });
    }

    /**
     * Show dialog to select SSID.
     */
    private void showSSIDList() {

        // Shows the SSID picker. The printer's SSIDs come first, sorted, with the network matching
        // the phone's current SSID moved to the top, and the manual-entry label always last.
        tryLoginAdminPassword = 0;

        // A version-2 device with no SSIDs cannot continue, so the no-network dialog is shown
        // instead.
        if (mBleWork.getSsidLis().size() == 0
                && mBleWork.mVersion == 2
                ) {
            failedConnectWifi();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The step is set to MIB_SET_SSID and BleWork is disconnected without aborting
                // while the user chooses.
                mBleWork.mSequence = BleWork.jobSequence.MIB_SET_SSID;

                mBleWork.disconnect(false);

                BleWork.jobSequence sequence = mBleWork.mSequence;
                EpLog.d("sequence = " + sequence);

                List<String> ssidLis = mBleWork.getSsidLis();
                // The manual label is removed before sorting, so it is never sorted in among the
                // SSIDs and appears exactly once, at the end.
                ssidLis.remove(getResources().getText(R.string.BLE_select_SSID_manual_button).toString());
                sortSSIDlist(ssidLis);

                // the manual input item is always last
                ssidLis.add(getResources().getText(R.string.BLE_select_SSID_manual_button).toString());
                final String[] items = ssidLis.toArray(new String[ssidLis.size()]);

                LinearLayout layout = new LinearLayout(BleWorkActivity.this);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(40, 25, 40, 25); // (left, top, right, bottom)
                TextView textView = new TextView(BleWorkActivity.this);
                textView.setText(getResources().getText(R.string.BLE_select_SSID_screen_msg));
                textView.setTextSize(20.0F);
                textView.setLayoutParams(params);
                layout.addView(textView);

                AlertDialog.Builder dialog = new AlertDialog.Builder(BleWorkActivity.this)
                        .setCancelable(false);
                dialog.setCustomTitle(layout);
                dialog.setItems(items, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        String select = items[which];

                        EpLog.d("select = " + select);

                        // if manual input is selected
                        if (which == (items.length - 1)) {
                            setSSID();
                        } else {

                            String TAG = "☆";

                            EpLog.i(TAG +  mBleWork.mSequence  + "::" + mBleWork.mStatus );

                            mBleWork.setSSID(select);

                            // If the link dropped while the list was open, BleWork reconnects from
                            // BEFORE_CHECK_SSID and the connect dialog with its 60 s timeout is
                            // shown again. Otherwise setSSIDType continues on the current
                            // connection.
                            if( mBleWork.mSequence == BleWork.jobSequence.DISCONNECTED
                                    || mBleWork.mStatus == BluetoothCoreDefine.BL_STATUS_DISCONNECT_MANUAL
                                    || mBleWork.mStatus == BluetoothCoreDefine.BL_STATUS_DISCONNECT_SUDDEN) {

                                EpLog.i(TAG +  TAG + " " + mBleWork.mSequence + "::" + mBleWork.mStatus);

                                mBleWork.mSequence = BleWork.jobSequence.BEFORE_CHECK_SSID;
                                mBleWork.connect();

                                // Display while communicating
                                String TAG2 = "              getInfoForConnectDialog";
                                EpLog.d(TAG2);
                                getInfoForConnectDialog(mBleWork.getDeviceName());

                            }
                            else{

                                EpLog.i("☆☆☆☆ " + mBleWork.mSequence);
                                mBleWork.setSSIDType();
                            }
                        }
                    }
                });

                // Aborting dismisses any custom progress dialog and disconnects the setup.
                dialog.setNegativeButton(
                        getString(R.string.BLE_setup_abort_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                EpLog.i();
                                mCustomDialogManager.dismissDialog(PROGRESS_DIALOG);
                                mBleWork.disconnect(true);
                            }
                        });
                dialog.show();
            }

        });

    }

    // Admin password input
    private String messageAdminPassword = "";
    private String titleAdminPassword = "";
    /**
     * Number of admin-password prompts in the current attempt. It is reset by the SSID, password,
     * failure and cancel paths.
     */
    private int tryLoginAdminPassword = 0;

    private void showAdminPassword() {

        // Before prompting, the step is set to MIB_SET_SSID and BleWork is disconnected without
        // aborting. The positive answer then reconnects through onClickPositive.
        runOnUiThread(() -> {

            mBleWork.mSequence = BleWork.jobSequence.MIB_SET_SSID;

            mBleWork.disconnect(false);

            // The first prompt (count 1) has an empty title; from count 2 on, the title reports a
            // failed login.
            titleAdminPassword = (tryLoginAdminPassword > 1) ? getString(R.string.login_failed) : "";
            PassInputDialogFragment.show(this, DIALOG_TAG, titleAdminPassword, messageAdminPassword);
        });
    }

    /**
     * Sorts the list alphabetically, then moves the entry that matches the phone's current SSID to
     * the front. Both sides are compared in upper case with underscores turned into hyphens.
     */
    private void sortSSIDlist(List<String> list) {

        Collections.sort(list);

        String current_ssid = BleWork.getSSID(this).toUpperCase();
        current_ssid = current_ssid.replaceAll("_", "-");
        int currentSsidIndex = -1;

        for (int i = 0; i < list.size(); i++) {
            String ssid = list.get(i)
                    .toUpperCase()
                    .replaceAll("_", "-");

            // An entry ending in -A, or containing -A-, is compared with -G in that place. For
            // example, entry abc_a becomes ABC-A, then ABC-G, which matches a current SSID of
            // abc-g.
            String ssid_band2G = ssid.replaceAll("-A$", "-G");
            String ssid_band2G2 = ssid.replaceFirst("-A-", "-G-");
            // A -5G or -5GHZ suffix is stripped from the current SSID before comparing. For
            // example, current MyNet-5G becomes MYNET, which matches entry mynet.
            String ssid_band5G = current_ssid.replaceAll("-5G$", "");
            String ssid_band5G2 = current_ssid.replaceAll("-5GHZ$", "");

            if (ssid_band2G.equals(current_ssid)
                    || ssid_band2G2.equals(current_ssid)
                    || ssid_band5G.equals(ssid)
                    || ssid_band5G2.equals(ssid)
                    ) {
                currentSsidIndex = i;
                break;
            }
        }

        // move the SSID matching the current network to the top
        if (currentSsidIndex > 0) {
            list.add(0, list.get(currentSsidIndex));
            list.remove(currentSsidIndex + 1);
        }
    }

    //! Show manual input dialog
    private EditText editView = null;
    private TextView messageText = null;
    AlertDialog.Builder dialog = null;
    AlertDialog mDialog;
    private void initViewDialogSSID(boolean needPass){

        // Inflates a new dialog view on each call and stores it in the shared fields view,
        // editView and messageText, with a new builder in dialog. The caller then adds the title,
        // message and buttons. A password dialog uses a visible-password input type.
        editView = (EditText) (view = View.inflate(this, R.layout.dialog_manual_ssid_input_ble, null))
                .findViewById(R.id.edit_text_pass_ble);

        messageText = view.findViewById(R.id.message_text_pass_ble);

        if(needPass) {
            editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }

        dialog = new AlertDialog.Builder(this).setCancelable(false);
    }

    private void setSSID() {

        // Opens the manual SSID dialog. OK starts disabled and becomes enabled only while
        // validateInputText accepts 1 to 32 characters.
        tryLoginAdminPassword = 0;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mCustomDialogManager.dismissDialog(PROGRESS_DIALOG);

                EpLog.i("inputs = ");
                initViewDialogSSID(false);

                // INPUT_SSID_BLE gives a 32-character limit, and PasswordFilter lets SSID text
                // through unchanged.
                InputFilter[] filters = getInputFilters(INPUT_SSID_BLE);

                editView.setFilters(filters);

                editView.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        String str = s.toString();

                        // When the text contains this character, yenReplacer rewrites it, and the
                        // cursor position is put back after setText.
                        if (str.contains("\u00a5")) {
                            int pos = editView.getSelectionStart();
                            str = yenReplacer(str);
                            editView.setText(str);
                            editView.setSelection(pos);
                        }

                        if (Pattern.matches(SSID_REGEX, str)) {
                            str.replace(str, "");
                        }

                        // Validates the text of the editable, which controls whether OK is
                        // enabled.
                        validateInputText(INPUT_SSID_BLE, s.toString());
                    }
                });

                dialog.setTitle(getString(R.string.BLE_input_SSID_by_manual_dialog_title));
                messageText.setText(getString(R.string.BLE_input_SSID_by_manual_dialog_msg));

                dialog.setView(view);
                dialog.setPositiveButton(
                        getString(R.string.ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                EpLog.i(editView.getText().toString());

                                String ssid = editView.getText().toString();

                                mBleWork.setSSID(ssid);
                                // Security type 255 marks a manually typed SSID. setSSIDPassword
                                // and the success callback treat it separately from types reported
                                // by the printer.
                                mBleWork.setSecurityType((short) 255);

                                // The SSID is looked up in the phone's Wi-Fi scan results. A
                                // network seen as open connects with an empty password; in every
                                // other case the step becomes SET_PASSWORD and the password dialog
                                // opens.
                                if (isOpenNetwork(ssid)) {
                                    connectToTheSsidWithoutPass();

                                } else {
                                    mBleWork.mSequence = BleWork.jobSequence.SET_PASSWORD;
                                    setSSIDPassword();
                                }
                            }
                        });

                dialog.setNegativeButton(
                        getString(R.string.no_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EpLog.i();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                // Cancel returns to the SSID list when one exists; otherwise the
                                // setup is disconnected.
                                if (!mBleWork.getSsidLis().isEmpty()) {
                                    mBleWork.mSequence = BleWork.jobSequence.MIB_GET_SSID_LIST;
                                    mBleWork.setSecurityType((short) 0);
                                    showSSIDList();
                                } else {
                                    mBleWork.disconnect(true);
                                }
                            }

                        });
                if(!isFinishing()) {
                    mDialog = dialog.create();
                    mDialog.show();
                    // The button can only be reached after show, which is why it is disabled here
                    // and not on the builder.
                    mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Input WiFi password.
     */
    private void setSSIDPassword() {

        tryLoginAdminPassword = 0;

        // The dialog path below runs only when no password is stored, the security type is not 1,
        // and either the type is not 255 or the step is SET_PASSWORD. For example, a manual SSID
        // goes to the dialog because setSSID sets SET_PASSWORD first.
        EpLog.i();

        // If the password is already set or not needed, connect without entering the password.
        if (mBleWork.getSSIDPassword().isEmpty() &&
                mBleWork.getSecurityType() != 1 &&
                (mBleWork.getSecurityType() != 255 || mBleWork.mSequence == BleWork.jobSequence.SET_PASSWORD)
                ) {
            // the password input dialog is shown below
        } else {
            // Reached when a password is already stored, the type is 1, or the type is 255 outside
            // SET_PASSWORD. mNext writes the SSID and starts the search without prompting.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EpLog.i("password mNext");
                    mNext.call("");

                    // Show the progress dialog unless it is already running
                    if (setUpProgressHandler == null && runnableSetUpProgress == null) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }
                        EpLog.d("waitingCommunicationDaialog");
                        waitingCommunicationDaialog();
                    }
                }
            });
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mCustomDialogManager.dismissDialog(PROGRESS_DIALOG);

                EpLog.i("inputs = ");
                short security = mBleWork.getSecurityType();

                // Types 7 and 10 are rejected here with the unsupported-security dialog before any
                // input view is built.
                if(security == 7 || security == 10 ) {
                    // This security type is not supported
                    SSIDfailedDialog(mBleWork.mSequence);
                    return;
                }
                else {
                    initViewDialogSSID(true);
                }

                // The length limit and character filter both follow the security type, for example
                // 10 characters for type 3.
                InputFilter[] filters = getInputFilters(security);
                editView.setFilters(filters);

                editView.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        EpLog.i("afterTextChanged " + s);

                        validateInputText(security, s.toString());

                    }
                });

                dialog.setTitle(getString(R.string.BLE_input_password_of_SSID_dialog_title));
                messageText.setText(getString(R.string.BLE_input_password_of_SSID_dialog_msg, mBleWork.getSSID()));

                dialog.setView(view);
                dialog.setPositiveButton(
                        getString(R.string.ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                EpLog.i(editView.getText().toString());

                                connectToTheSsid(editView.getText().toString());
                            }
                        });

                dialog.setNegativeButton(
                        getString(R.string.no_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EpLog.i();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(editView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                if (!mBleWork.getSsidLis().isEmpty()) {
                                    mBleWork.mSequence = BleWork.jobSequence.MIB_GET_SSID_LIST;
                                    mBleWork.setSecurityType((short) 0);
                                    showSSIDList();
                                } else {
                                    mBleWork.disconnect(true);
                                }
                            }

                        });
                if(!isFinishing()) {
                    mDialog = dialog.create();
                    mDialog.show();
                    // For a manual SSID (type 255), OK is enabled at once. For other types it
                    // waits until validateInputText accepts the length.
                    mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled((security == 255)?true:false);
                }

               EpLog.d("sequence = " + mBleWork.mSequence);
               // Once the prompt is up, the step becomes AFTER_SETTING_PASSWORD and BleWork is
               // disconnected without aborting. connectToTheSsid then reconnects, and success at
               // this step stops the connect timeout.
               mBleWork.mSequence = BleWork.jobSequence.AFTER_SETTING_PASSWORD;
               mBleWork.disconnect(false);
               EpLog.d("sequence = " + mBleWork.mSequence);

            }

        });

    }

    private InputFilter[] getInputFilters(int security)
    {
        // Maximum input length per security type. For example, types 2 and 4 allow 26, type 3
        // allows 10, INPUT_SSID_BLE allows 32, and every other type allows 63.
        int len;
        switch (security){
            case 0:
            case 1:
            case 6:
            case 8:
            case 9:
            case 11:
                len = 63;
                break;
            case 2:
                len = 26;
                break;
            case 3:
                len = 10;
                break;
            case 4:
                len = 26;
                break;
            case 5:
            case 7:
                len = 63;
                break;
            case INPUT_SSID_BLE:
                len = 32;//SSID
                break;
            default:
                len = 63;
        }
        // The length filter runs first, then PasswordFilter checks the characters of what it lets
        // through.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(len), new PasswordFilter(security)};
        return filters;
    }

    /**
     * InputFilter that returns null for SSID input, which keeps the typed text as is. For
     * passwords it returns the text after yenReplacer if every character is printable ASCII, and
     * an empty string otherwise, which drops the whole inserted chunk.
     */
    class PasswordFilter implements InputFilter {

        int filterType = 0;

        PasswordFilter(int filterType)
        {
            this.filterType = filterType;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String str = source.toString();
            if(filterType == INPUT_SSID_BLE)
            {
                return null;
            }
            str = yenReplacer(str);

            // The ranges cover letters, digits and every ASCII symbol from space to tilde, so a
            // paste with one character outside them is rejected entirely.
            if (str.toString().matches("^[a-zA-Z0-9 -/:-@\\[-`{-~]+$"))//!#$%&\'()*+,-./:;<=>?@[\]^_`{|}~
            {
                return str;
            }
            EpLog.i("in NG");
            return "";
        }
    }

    /**
     * Replaces the yen sign with a backslash.
     */
    public static String yenReplacer(String pass)
    {
        // UTF-8 is a charset every Java platform must support, so the catch is not expected to
        // run. If it did, pass would be returned unchanged.
        String backslash_broken_bar = "";

        try {
            byte[] broken_bar_byte = new byte[]{(byte) 0xc2, (byte) 0xa5};//yen sign
            byte[] backslash_byte = new byte[]{(byte) 0x5c};//backslash
            backslash_broken_bar = new String(broken_bar_byte, "UTF-8");
            String backslash = new String(backslash_byte, "UTF-8");
            pass = pass.replace(backslash_broken_bar, backslash);
        }
        catch(UnsupportedEncodingException e) {
            EpLog.e(e.getMessage());
        }

        return pass;
    }

    public void validateInputText(int security, String str) {

        // Sets the OK button of mDialog, so it must only run while a dialog built by setSSID or
        // setSSIDPassword exists. SSIDs need 1 to 32 characters. A password made only of
        // characters outside both listed ranges is rejected, and the rest are checked by length
        // per security type.
        int len = str.length();

        boolean ok = true;
        if (security == INPUT_SSID_BLE) {
            // SSID
            if (len<1||len>32) {
                ok = false;
            }
        }
        else if (str.matches("^[^ -~\uff61-\uff9f]+$")) {
            // password
            ok = false;
        } else  {
            switch (security) {
                default:
                    // Types without their own case accept length 0, 5, or 8 to 63. For example, 6
                    // characters keeps OK disabled and 8 enables it.
                    if ((len == 0) || (5 == len) || (8 <= len && len <= 63)) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                    break;

                case 2:
                    // Type 2 accepts exactly 5, 10, 13 or 26 characters; type 3 accepts 5 or 10;
                    // type 4 accepts 13 or 26.
                    if (isValidLength(len, new Integer[]{5, 10, 13, 26})) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                    break;

                case 3:
                    if (isValidLength(len, new Integer[]{5, 10})) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                    break;

                case 4:
                    if (isValidLength(len, new Integer[]{13, 26})) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                    break;

                case 5:
                case 7:
                    if (8 <= len && len <= 63) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                    break;

                case 9:
                case 10:
                case 11:
                    if (8 <= len && len <= 63) {
                        ok = true;
                    } else {
                        ok = false;
                    }
                    break;
            }
        }
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(ok);
    }

    private boolean isValidLength(int len, Integer[] validLengths){
        // len is autoboxed to Integer, so contains compares by value against the listed lengths.
        return Arrays.asList(validLengths).contains(len);
    }

    @Override
    public CustomDialog.Builder onCreateDialog(String tag) {

        // Dialog factory called by CustomDialogManager for a tag. It returns a spinner-only dialog
        // for PROGRESS_DIALOG, the SmartPanel guide for its tag, and null for any other tag.
        LayoutInflater inflater = LayoutInflater.from(this);

        switch (tag) {
            case PROGRESS_DIALOG: {
                View view = inflater.inflate(R.layout.dialog_progress, null);
                ProgressBar progressBar = view.findViewById(R.id.dialog_progress_id);
                progressBar.setVisibility(View.VISIBLE);
                return new CustomDialog.Builder(R.style.TransparentDialogTheme)
                        .setView(view)
                        .setNotDefaultButtonStyle(true);
            }

            case "dialog_guide_to_smartpanel":
                return SmartPanelDialog.createDialog("dialog_guide_to_smartpanel",this);

            default:
                return null;
        }
    }

    @Override
    public void onClickDialog(String tag, int which) {

        // Every click is first passed to SmartPanelDialog.clickDialog with this printer's data,
        // then handled per tag below.
        SmartPanelDialogData smartPanelDialogData = new SmartPanelDialogData("", AnalyticsData.FUNCTION_ID_BLE_FUNCTION, myPrinter());
        SmartPanelDialog.clickDialog(tag, which, smartPanelDialogData);
        switch (tag) {
            case "dialog_guide_to_smartpanel":
                switch (which) {
                    // Declining the SmartPanel guide goes straight to Epson Connect. Accepting
                    // opens SmartPanel and sets the flag, so onResume continues to Epson Connect
                    // on return.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        intentToEpsonConnect();
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {

                        mBleWorkActivityViewModel.myPrinter = myPrinter();
                        SmartPanelDialog.intentToSmartPanel(this, mBleWorkActivityViewModel.myPrinter);
                        mSmartPanelOpen = true;
                        break;
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClickPositive(String text) {
        // Positive answer of the admin password dialog. The spinner is shown, the password is
        // stored in BleWork, and BleWork reconnects to retry the login.
        EpLog.i("Set Admin Password Printer");
        mCustomDialogManager.showDialog(PROGRESS_DIALOG);
        mBleWork.mAdminPassword = text;
        mBleWork.connect();
    }

    @Override
    public void onClickNegative() {
        // Cancelling the admin login resets the retry count, closes the spinner and aborts the
        // setup.
        EpLog.i("Cancel Admin Login Printer");
        tryLoginAdminPassword = 0;
        mCustomDialogManager.dismissDialog(PROGRESS_DIALOG);
        mBleWork.disconnect(true);
    }

    public void intentToEpsonConnect() {
        // Started for a result, so onActivityResult can close this screen when registration ends.
        Intent intent = new Intent(this, ActivityECConfiguration.class);
        intent.putExtra("Epson-Connect-BLE-Content", true);
        startActivityForResult(intent,REQUEST_CODE_EPSON_CONNECT_REGISTRATION);
    }

    private MyPrinter myPrinter() {

        // Builds a MyPrinter from the BLE device's name and serial number together with the IP and
        // printer ID of the currently saved printer. The four values are also kept in the view
        // model.
        MyPrinter currentPrinter = MyPrinter.getCurPrinter(this);

        mBleWorkActivityViewModel.printerName = mBleWork.getDeviceName();
        mBleWorkActivityViewModel.printerSerial = mBleWork.getDeviceSerialNo();
        mBleWorkActivityViewModel.printerIp = currentPrinter.getIp();
        mBleWorkActivityViewModel.printerId = currentPrinter.getPrinterId();

        return new MyPrinter(mBleWorkActivityViewModel.printerName, mBleWorkActivityViewModel.printerIp, mBleWorkActivityViewModel.printerId, mBleWorkActivityViewModel.printerSerial);
    }

    /**
     * Is it open network.
     *
     * @param ssid SSID to look up in the Wi-Fi scan results
     * @return open network
     */
    private boolean isOpenNetwork(String ssid) {

        // Without fine-location permission the scan results are not read, and the network is
        // treated as secured, which leads to the password prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                for (ScanResult sr : scanResults) {
                    String _ssid = sr.SSID;
                    // Scan results can report the SSID either bare or in double quotes, so both
                    // forms are matched. Only the first match is checked.
                    if (_ssid.equals(ssid) || _ssid.equals("\"" + ssid +"\"")) {
                        String caps = sr.capabilities.toLowerCase();
                        // The network counts as open only when its capabilities name no security
                        // scheme. For example, [WPA2-PSK-CCMP][ESS] is secured and [ESS] alone is
                        // open.
                        return !(caps.contains("wep") || caps.contains("wpa") || caps.contains("rsn")
                                || caps.contains("psk") || caps.contains("eap") || caps.contains("sae"));
                    }
                }
            }
        }

        return false;
    }

    private void connectToTheSsidWithoutPass(){
        connectToTheSsid("");
    }

    private void connectToTheSsid(String pass){
        // The password is stored before connect so that BleWork sends it. The 60 s timeout and the
        // progress dialog then cover the reconnection, and the keyboard is hidden if the input
        // field is still attached to a window.
        mBleWork.setSSIDPassword(pass);
        mBleWork.connect();
        setConnectTimeOut();
        // Display while communicating
        EpLog.d("waitingCommunicationDaialog");
        waitingCommunicationDaialog();
        if(editView!=null && editView.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
