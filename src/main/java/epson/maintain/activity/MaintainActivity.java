/*
 * Runs a printer maintenance screen for the stored current printer, with worker threads that
 * gather data and a message handler that draws it. On each resume a "load-config" thread reads the
 * printer settings and then takes one of two paths. For a remote printer it logs in through the
 * bound service. For a local or IP printer it probes the printer every 4 s until the probe
 * succeeds. A successful probe leads to a "status-update" thread that polls status, battery and
 * maintenance-box data every 4 s. Worker threads never touch views; they post message codes to
 * mUiHandler, whose callback calls updateButton, updateStatus, createInkView and the other
 * renderers on the handler's looper. Menu taps pass through onClick under the isClickedMenu guard,
 * and subscription status is queried through the native library and shown in tag-keyed
 * DialogProgress dialogs.
 */
package epson.maintain.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.epson.iprint.backend.BackendCommonUtility;
import com.epson.iprint.backend.BackendMenuDataExecution;
import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.escpr.EPS_READYPRINTINFO;
import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.escpr.epsISubsUpdateStatusCallback;
import com.epson.mobilephone.common.maintain2.BatteryInfoEx;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;
import com.epson.mobilephone.common.maintain2.MaintainPrinterInfo2;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.Constants;
import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.IPAddressUtils;
import epson.common.ReadyPrintSubscription;
import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.common.dialog.CustomProgressDialog;
import epson.common.helper.DisplayCompat;
import epson.common.helper.ExtrasCompat;
import epson.epsonconnectregistration.ActivityECConfiguration;
import epson.maintain.BatteryInfoAdapter;
import epson.print.ActivityIACommon;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.BuyInkUrl;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.inkrpln.InkReplnHelper;
import epson.print.inkrpln.InkRplnInfoClient;
import epson.print.inkrpln.InkRplnProgressDialog;
import epson.print.inkrpln.InkRplnRepository;
import epson.print.inkrpln.JumpUrlProgressActivity;
import epson.print.screen.WorkingDialog;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;

import java.util.Arrays;

/**
 * Besides handling view clicks, the activity receives the native subscription update result
 * (onISubsTaskFinished) and builds and answers the tag-keyed progress dialogs (onReadyShowDialog,
 * onPositiveClick, onNegativeClick). The status, error, color and subscription code tables come
 * from MediaInfo.
 */
public class MaintainActivity extends ActivityIACommon implements View.OnClickListener,
        MediaInfo, epsISubsUpdateStatusCallback, DialogProgressViewModel.showDialogCallback,
        DialogProgress.DialogButtonClick {
    /**
     * Request codes let onActivityResult tell the ink replenish dialog's result apart from the
     * printer selector's result; the two values must stay distinct.
     */
    private static final int REQUEST_CODE_INK_DS_DIALOG = 100;
    private static final int REQUEST_CODE_SELECT_PRINTER = 101;
    /**
     * Dialog tags double as fragment tags and as the switch keys in onReadyShowDialog,
     * onPositiveClick and onNegativeClick, so a new tag needs a case in each of those methods.
     */
    private static final String DIALOG_ERR_SUBSCRIPTION_STATUS = "dialog_err_subscription_status";
    private static final String DIALOG_PORTAL_SITE_GUIDANCE = "dialog_portal_site_guidance";
    private static final String DIALOG_PROGRESS = "dialog_progress";
    private static final String DIALOG_READY_PRINT_PLAN = "dialog_ready_print_plan";
    private static final String DIALOG_TAG_NOZZLE_GUIDANCE = "dialog_nozzle_guidance";
    /**
     * Bundle key for the probe return code; the load thread writes it and the PROBE_ERROR handler
     * case reads it, so only the two sides have to agree on the value.
     */
    private static final String PROBE_RESULT = "PROBE_ERROR";

    /**
     * Reset to true for each newly set printer; when false, setButtonClickable keeps the nozzle
     * check label grey even while the buttons are enabled.
     */
    private Boolean mIsNozzleCheckEnable = true;

    /**
     * Filled by isPrinterReady from the driver's printer info: index 0 holds the status and index
     * 1 the error code. Code that reads it must run after isPrinterReady, otherwise it is still
     * null.
     */
    private int[] mPrinterStatus;
    private ImageView mErrorIcon;
    /**
     * Copy of the last subscription status code taken in sendCommandC; onPositiveClick uses it to
     * choose between opening the FAQ page and just closing the dialog.
     */
    private int mErrorCode;

    /**
     * Set by the load thread. When true, comm errors (-1300) only grey the menu instead of showing
     * error text.
     */
    private boolean isRemotePrinter = false;
    /**
     * Starts as failed and is reset to failed before each login attempt, so if the service never
     * binds, updateButton shows the login error texts.
     */
    private int serverLoginStatus = LOGIN_STATUS_LOGIN_FAILED;
    /**
     * 0 means the driver accepted the printer and it answers; -1 means it does not. updateButton
     * enables head cleaning, nozzle check, firmware and settings entries only for 0.
     */
    private int escprSetPrinterSuccessed = -1;

    private Context mContext = null;
    private LinearLayout mPrintPreviewView;
    private Switch btnTogglePreview;
    private Switch btnToggleAlert;
    private LinearLayout mAlertMesseageView;
    private LinearLayout mSubscriptionView;
    private LinearLayout mReadyPrintPlan;
    private LinearLayout mSubscriptionStatus;
    private ImageView mSubsRefreshBtn;

    private View mPrinterSettingSeparator;
    private View mPrintHistorySeparator;
    private View mOnlineRegistrationSeparator;
    private View mAlertMesseageSeparater;

    /**
     * Remembers the buy-ink group visibility last chosen by updateButton, so createInkView and
     * updateMaintenanceBoxInfo, which also touch mBuyInkGroup, restore that choice instead of
     * forcing it visible.
     */
    private int mBuyInkGroupVisibility;
    public static final int ITEM_HEIGHT = 40;
    /**
     * Set before leaving for the firmware update or the printer's web page so onPause keeps the
     * Wi-Fi Direct link; onResume clears it again.
     */
    private boolean isKeepSimpleAPConnection = false;
    /**
     * Makes the Wi-Fi Direct reconnect run at most once while a connection is still needed; it is
     * cleared only when WiFiDirectManager reports that no connection is needed.
     */
    private boolean isTryConnectSimpleAp = false;
    /**
     * Double-tap guard: onClick sets it, and dialog buttons, cancel listeners, the toggle and
     * subscription cases, or the next onResume clear it.
     */
    private boolean isClickedMenu = false;
    private String mSetReadyPrintText = null;
    private String mSetSubStatusText = null;

    /**
     * These values are both handler message codes (show or close the executing dialog) and the
     * arguments of setDisplaySubsUpdateStatusProgress; they must not clash with the other codes
     * near the end of the class.
     */
    private static final int MAINTAIN_START = 0;
    private static final int MAINTAIN_OK = 1;
    /**
     * Return code of the last epsISubsGetStatus call; 0 means mSubStatusVal holds a valid status.
     */
    private int mRetVal;

    private LinearLayout mRefreshSubscriptionStatus;
    private LinearLayout mSubsReloadProgress;
    private TextView mReadyPrintText;
    private TextView mStatusText;
    private TextView mLoadingProgressText;
    private Button mCancelGetSubcStatusBtn;

    /**
     * Chooses red text and a visible help icon for the subscription status; it is set from the
     * status code in sendCommandC and cleared when an update result arrives.
     */
    boolean isError = false;
    /**
     * Static, so it outlives this instance. It is set after an update result of 0 so that a later
     * status of 3 shows the portal guidance dialog once, and it is cleared after that dialog is
     * shown.
     */
    private static boolean showPortalGuidance = false;
    private static boolean isMessageScreenShowing = false;
    private DialogProgressViewModel mViewModelDialog;
    /**
     * True while the printer selector or the ink replenish dialog is expected to return. onResume
     * then skips the load thread, and onInkReplenishDialogEnd clears the flag.
     */
    private boolean mWaiteInkDsDialog;

    /**
     * Hand-off for the BackendMenuDataExecution callback. If the callback finishes while the
     * activity is paused, isPendingStartActivity and isBackendFinish make onResume start the
     * printer search instead.
     */
    private boolean isActivityActive = false;
    private boolean isBackendFinish = false;
    private boolean isPendingStartActivity = false;

    /**
     * One-element output array that epsISubsGetStatus fills with the subscription status code.
     */
    private int[] mSubStatusVal = new int[1];

    /**
     * True while setReadyPrintPlanStatus runs, so a nested call through sendCommandC returns at
     * once.
     */
    private boolean mInPlanStatus = false;


    /**
     * The view model holds mIsSubscribedPrinter and mCancelButtonHasBeenSelected, so both keep
     * their values across activity recreation.
     */
    private MaintainActivityViewModel mMaintainActivityViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EpLog.i(TAG, "onCreate IN");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintain);

        mContext = this;
        mBuyInkGroupVisibility = View.VISIBLE;

        // The dialog view model is initialised with this activity, and it calls back into
        // onReadyShowDialog to build the dialog for each tag passed to doShow.
        mViewModelDialog =
                new ViewModelProvider(this).get(DialogProgressViewModel.class);
        mViewModelDialog.initDialogViewModel(this);

        setActionBar(R.string.str_maintenance, true);
        ViewUtils.setWindowInsets(this);

        mCustomProgressDialog = CustomProgressDialog.getInstance();

        // Binding is asynchronous: mEpsonService is set later in onServiceConnected, which is why
        // the load thread polls for it before a remote login.
        if (mEpsonService == null) {
            Intent i = new Intent(this, EpsonService.class);
            bindService(i, mEpsonConnection, Context.BIND_AUTO_CREATE);
        }

        // The display size is read later to work out the width of the ink and maintenance-box
        // bars.
        mDisplay = DisplayCompat.getDisplayCompat(getWindowManager(), this);

        findViewById(R.id.printer).setOnClickListener(this);
        mTvPrinterName = findViewById(R.id.printer_name);

        mVSerialSeparator = findViewById(R.id.serial_separator);
        mLLSerialNo = findViewById(R.id.serial);
        mTvSerialNo = findViewById(R.id.serial_no);
        mTvPrinterStatus = findViewById(R.id.printer_status);
        mTvPrinterStatusDetail = findViewById(R.id.printer_status_detail);
        mTextMaintenance = findViewById(R.id.text_maintenance);

        mInkView = findViewById(R.id.ink_view_ln);

        mMaintenanceBoxText = findViewById(R.id.maintenance_box_text);
        mMaintenanceBoxView = findViewById(R.id.maintenance_box_info_layout);

        mCleanCheckView = findViewById(R.id.clean_check);

        mHeadCleanView = findViewById(R.id.head_clean_view);
        mHeadCleanView.setOnClickListener(this);
        mHeadCleanText = findViewById(R.id.head_clean_text);


        mNozzleCheckView = findViewById(R.id.nozzle_check_view);
        mNozzleCheckView.setOnClickListener(this);
        mNozzleCheckText = findViewById(R.id.nozzle_check_text);

        mFWUpdateView = findViewById(R.id.fwupdate_view);
        mFWUpdateView.setOnClickListener(this);
        mFWUpdateText = findViewById(R.id.fwupdate_text);


        btnTogglePreview = findViewById(R.id.togglePreview);
        btnTogglePreview.setOnClickListener(this);
        btnToggleAlert = findViewById(R.id.toggleAlert);
        btnToggleAlert.setOnClickListener(this);

        mPrinterSettingView = findViewById(R.id.printer_setting);
        mPrinterSettingView.setOnClickListener(this);
        mEpsonConnectView = findViewById(R.id.epsonconnect_option);
        mEpsonConnectView.setOnClickListener(this);
        mPrintHistoryView = findViewById(R.id.print_history);
        mPrintHistoryView.setOnClickListener(this);
        mOnlineRegistrationView = findViewById(R.id.online_registration);
        mOnlineRegistrationView.setOnClickListener(this);

        mBuyInkGroup = findViewById(R.id.mentenance_buy_ink_frame);
        mBuyInkView = findViewById(R.id.mentenance_buy_ink);
        mBuyInkView.setOnClickListener(this);
        mBuyInkSeparator = findViewById(R.id.buy_ink_separator);

        mInkDsView = findViewById(R.id.maintenance_inkds);
        mInkDsView.setOnClickListener(this);

        mPrintPreviewView = findViewById(R.id.print_preview);
        mAlertMesseageView = findViewById(R.id.alert_messeage);

        mPrinterSettingSeparator = findViewById(R.id.printer_setting_separator);
        mPrintHistorySeparator = findViewById(R.id.print_history_separator);
        mOnlineRegistrationSeparator = findViewById(R.id.online_registration_separator);
        mAlertMesseageSeparater = findViewById(R.id.comm_messeage_separator);

        mSubscriptionView = findViewById(R.id.subscription_menu_layout);
        mRefreshSubscriptionStatus = findViewById(R.id.refresh_frame);
        mSubsReloadProgress = findViewById(R.id.subcriprionReloadProgress);
        mRefreshSubscriptionStatus.setOnClickListener(this);
        mReadyPrintPlan = findViewById(R.id.readyprint_layout);
        mReadyPrintPlan.setOnClickListener(this);
        mSubscriptionStatus = findViewById(R.id.subscription_status_layout);
        mSubscriptionStatus.setOnClickListener(this);
        mReadyPrintText = findViewById(R.id.text_readyprint_status);
        mStatusText = findViewById(R.id.text_status);
        mLoadingProgressText = findViewById(R.id.loadingProgressText);
        mErrorIcon = findViewById(R.id.help_error_btn);
        mCancelGetSubcStatusBtn = findViewById(R.id.btnCancelSubReload);
        mCancelGetSubcStatusBtn.setOnClickListener(this);
        mSubsRefreshBtn = findViewById(R.id.refresh_btn);

        // Printer settings start disabled and grey; updateButton enables them only after a
        // successful probe or login.
        mPrinterSettingView.setEnabled(false);
        ((TextView) findViewById(R.id.text_printer_setting)).setTextColor(
                mContext.getResources().getColor(R.color.light_gray));
        ((ImageView) findViewById(R.id.printer_setting_arrow)).setVisibility(View.GONE);
        mVSerialSeparator.setVisibility(View.GONE);
        mLLSerialNo.setVisibility(View.GONE);
        EpLog.i(TAG, "onCreate :: doInitDriver");
        // The driver must be initialised before any probe, status or ink call that the threads
        // make on mPrinter.
        mPrinter.doInitDriver(MaintainActivity.this, EPS_COMM_BID);

        isResearchScanner = Utils.getPrefBoolean(getApplicationContext(),
                "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_RESEACH");

        MyPrinter localPrinter = MyPrinter.getCurPrinter(this);
        if(null == localPrinter.getName()) {
            startSelectPrinterActivity();
        }
        mWaiteInkDsDialog = false;

        modelBuyInkOnlineRegTask = new ViewModelProvider(this).get(MaintainBuyInkOnlineRegTask.class);
        // Receives the URL that BuyInkTask or OnlineRegTask resolved, closes the wait dialog that
        // the click opened and opens the URL in a browser; events whose hasBeenHandled is already
        // true are skipped.
        modelBuyInkOnlineRegTask.getUriEvent().observe(this, eventMessage -> {
            if (!eventMessage.hasBeenHandled()) {
                dismissDialog(DIALOG_PROGRESS);
                startActivity(new Intent(Intent.ACTION_VIEW, eventMessage.getEventContent()));
            }
        });

        mMaintainActivityViewModel = new ViewModelProvider(this).get(MaintainActivityViewModel.class);
    }

    /**
     * Starts the "load-config" thread that reads the stored printer and brings it to a usable
     * state. Remote printers take the login path. Local and IP printers take the probe path, which
     * loops until the probe succeeds, is cancelled or is interrupted. The thread reports only
     * through mUiHandler messages.
     */
    private void startLoadConThread() {
        // Cleared here because stopLoadConfigThread and onPause set it; a stale true would end the
        // new run at its first check.
        mIsCancelProbe = false;

        mLoadConfigThread = new Thread(new Runnable() {
            public synchronized void run() {
                EPLog.i(TAG, "new load Config thread");

                // START_LOADCONFIG shows the progress dialog and disables the maintenance buttons
                // and the remote-service entry until the probe or login settles.
                mUiHandler.sendEmptyMessage(START_LOADCONFIG);

                try {
                    // If stopLoadConfigThread interrupts this 500 ms pause, the run ends before
                    // any printer I/O and only the progress dialog is hidden.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    hideLoadProgress();
                    return;
                }

                // loadConfig writes printerName, printerId, printerIp and printerLocation on this
                // thread; the handler cases posted afterwards read those fields.
                loadConfig();

                mUiHandler.sendEmptyMessage(GET_PRINTER_NAME);

                if (mIsCancelProbe) {
                    hideLoadProgress();
                } else {
                    isRemotePrinter = MyPrinter.isRemotePrinter(MaintainActivity.this);
                    if (isRemotePrinter) {
                        try {
                            serverLoginStatus = LOGIN_STATUS_LOGIN_FAILED;
                            int t = 0;
                            // Waits for onServiceConnected in 100 ms steps, at most
                            // MAX_WAIT_CONNECTING_3G (10) steps, so about 1 s, and stops early on
                            // cancel.
                            while (mEpsonService == null) {
                                if (mIsCancelProbe) {
                                    break;
                                }
                                Thread.sleep(100);
                                if (++t >= MAX_WAIT_CONNECTING_3G) {
                                    break;
                                }
                            }
                            if (mEpsonService != null) {
                                // Login result mapping: 0 gives success, EPS_ERR_COMM_ERROR
                                // (-1100) gives comm error, and any other value gives login
                                // failed. If the service never bound, the status stays at login
                                // failed.
                                int result = mEpsonService.ensureLogin(true);
                                if (result == 0) {
                                    serverLoginStatus = LOGIN_STATUS_LOGIN_SUCCEEDED;
                                } else if (result == EPS_ERR_COMM_ERROR) {
                                    serverLoginStatus = LOGIN_STATUS_COMM_ERROR;
                                } else {
                                    serverLoginStatus = LOGIN_STATUS_LOGIN_FAILED;
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // The remote path never probes: it redraws the menu through updateButton,
                        // which picks texts from serverLoginStatus, and ends the thread.
                        mUiHandler.sendEmptyMessage(UPDATE_MAINTENANCE_LABEL);
                        hideLoadProgress();
                        return;
                    }
                    if (mIsCancelProbe) {
                        hideLoadProgress();
                        return;
                    }
                    // loadConfig turns nulls into "", so an unset printer shows up here as an
                    // empty ID or name and is handled as "no printer selected".
                    if (printerId.equals("") || printerName.equals("")) {
                        mHavePrinter = false;
                        mUiHandler.sendEmptyMessage(NO_PRINTER_NAME);
                        EPLog.i(TAG, "not select printer");
                    } else {
                        // Local printer
                        if (printerLocation == 1) {
                            if (!WiFiDirectManager.isNeedConnect(MaintainActivity.this, "printer")) {
                                isTryConnectSimpleAp = false;
                            } else {
                                if (!isTryConnectSimpleAp) {
                                    isTryConnectSimpleAp = true;
                                    if (WiFiDirectManager.reconnect(MaintainActivity.this, "printer", -1)) {
                                        return;
                                    }
                                }
                            }
                        }
                        mUiHandler.sendEmptyMessage(GET_PRINTER_NAME);

                        EPLog.i("startLoadConThread", "mPrinter.doProbePrinter");
                        // Each failed probe posts PROBE_ERROR with the code, so the user sees the
                        // error while the thread retries every 4 s. cancel or interrupt ends the
                        // retries, and a success exits the loop with result 0.
                        int result = mPrinter.doProbePrinter(60,
                                printerId, printerIp, printerLocation);
                        escprSetPrinterSuccessed = -1;
                        try {
                            while (!mIsCancelProbe && result != 0) {
                                Message msg = new Message();
                                msg.what = PROBE_ERROR;
                                Bundle b = new Bundle();
                                b.putInt(PROBE_RESULT, result);
                                msg.setData(b);
                                mUiHandler.sendMessage(msg);
                                Thread.sleep(4000);
                                if (!mIsCancelProbe) {
                                    result = mPrinter.doProbePrinter(60,
                                            printerId, printerIp, printerLocation);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        EPLog.i(TAG, "Probe Printer result: " + result);
                        // The probe is reported only if it succeeded and was not cancelled
                        // meanwhile. UPDATE_SELECTED_PRINTER then runs updateSelectedPrinter on
                        // the handler thread, which sets the printer in the driver and starts
                        // polling.
                        if (!mIsCancelProbe && result == 0) {
                            mPrinter.setMSearchPos(0);
                            escprSetPrinterSuccessed = 0;
                            mHavePrinter = true;
                            mUiHandler.sendEmptyMessage(UPDATE_SELECTED_PRINTER);
                        }
                    }
                }
            }

            // Posts CANCEL_LOADCONFIG to close the progress dialog from this worker thread.
            private void hideLoadProgress() {
                mUiHandler.sendEmptyMessage(CANCEL_LOADCONFIG);
            }
        }, "load-config");
        mLoadConfigThread.start();
    }

    /**
     * Redraws the whole menu for printerLocation: 0 means no printer, 1 a local printer, 3 an IP
     * printer and 2 a remote printer. The enabled state comes from escprSetPrinterSuccessed for 1
     * and 3 and from serverLoginStatus for 2. Any other location leaves the views as they are.
     */
    private void updateButton() {
        switch (printerLocation) {
            case 0:
                // No printer selected
                mTvPrinterName.setText(getString(R.string.str_lbl_title_scan));
                ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.GONE);
                mTvPrinterStatus.setText(R.string.EPS_PRNERR_NOT_SELECTED_TITTLE);
                mTvPrinterStatusDetail.setText(R.string.EPS_PRNERR_NOT_SELECTED);
                if (mInkView != null) {
                    mInkView.removeAllViews();
                }
                mTextMaintenance.setVisibility(View.VISIBLE);
                mCleanCheckView.setVisibility(View.VISIBLE);
                mPrinterSettingView.setVisibility(View.VISIBLE);
                mHeadCleanView.setEnabled(false);
                mNozzleCheckView.setEnabled(false);
                mFWUpdateView.setEnabled(false);
                mPrinterSettingView.setEnabled(false);
                ((TextView) findViewById(R.id.text_printer_setting)).setTextColor(
                        mContext.getResources().getColor(R.color.light_gray));
                ((ImageView) findViewById(R.id.printer_setting_arrow)).setVisibility(View.GONE);
                // Goes through the helper so that mBuyInkGroupVisibility stays in step with the
                // actual visibility.
                localSetBuyInkGroupVisibility(View.GONE);
                mOnlineRegistrationSeparator.setVisibility(View.GONE);
                mOnlineRegistrationView.setVisibility(View.GONE);
                mPrinterSettingSeparator.setVisibility(View.GONE);
                mPrintPreviewView.setVisibility(View.GONE);
                mAlertMesseageSeparater.setVisibility(View.GONE);
                mAlertMesseageView.setVisibility(View.GONE);
                mPrintHistorySeparator.setVisibility(View.GONE);
                mPrintHistoryView.setVisibility(View.GONE);
                mMaintenanceBoxText.setVisibility(View.GONE);
                mMaintenanceBoxView.setVisibility(View.GONE);
                break;
            case 1:
                // Local printer
                if (mPrinter.doGetLang() == EPS_LANG_ESCPR && !BuyInkUrl.checkCubsPrinter(mContext)) {
                    mTextMaintenance.setVisibility(View.VISIBLE);
                    mCleanCheckView.setVisibility(View.VISIBLE);
                    mOnlineRegistrationSeparator.setVisibility(View.VISIBLE);
                    mOnlineRegistrationView.setVisibility(View.VISIBLE);
                    mOnlineRegistrationView.setEnabled(true);
                } else {
                    mTextMaintenance.setVisibility(View.GONE);
                    mCleanCheckView.setVisibility(View.GONE);
                    mOnlineRegistrationSeparator.setVisibility(View.GONE);
                    mOnlineRegistrationView.setVisibility(View.GONE);
                }
                updateBuyInkGroupForLocalOrIPPrinter();
                mPrinterSettingView.setVisibility(View.VISIBLE);
                mPrinterSettingSeparator.setVisibility(View.GONE);
                mPrintPreviewView.setVisibility(View.GONE);
                mAlertMesseageSeparater.setVisibility(View.GONE);
                mAlertMesseageView.setVisibility(View.GONE);
                mPrintHistorySeparator.setVisibility(View.GONE);
                mPrintHistoryView.setVisibility(View.GONE);
                // 0 is set by updateSelectedPrinter or updateStatus once the printer answers; any
                // other value greys the actions and marks the remote-service entry invalid.
                if (escprSetPrinterSuccessed == 0) {
                    mHeadCleanView.setEnabled(true);
                    mNozzleCheckView.setEnabled(true);
                    mFWUpdateView.setEnabled(true);
                    mPrinterSettingView.setEnabled(true);
                    ((TextView) findViewById(R.id.text_printer_setting)).setTextColor(
                            mContext.getResources().getColor(R.color.black));
                    ((ImageView) findViewById(R.id.printer_setting_arrow)).setVisibility(View.VISIBLE);
                    setEpsonConnectButton(EC_BUTTON_VALID);
                } else {
                    mHeadCleanView.setEnabled(false);
                    mNozzleCheckView.setEnabled(false);
                    mFWUpdateView.setEnabled(false);
                    mPrinterSettingView.setEnabled(false);
                    ((TextView) findViewById(R.id.text_printer_setting)).setTextColor(
                            mContext.getResources().getColor(R.color.light_gray));
                    ((ImageView) findViewById(R.id.printer_setting_arrow)).setVisibility(View.GONE);
                    setEpsonConnectButton(EC_BUTTON_INVALID);
                }
                // Disable remote control if printing by usb.
                if ("USB".equals(printerIp)) {
                    mFWUpdateView.setVisibility(View.GONE);
                    mPrinterSettingSeparator.setVisibility(View.GONE);
                    mPrinterSettingView.setVisibility(View.GONE);
                }
                break;
            // Same as the local case, except that online registration is always hidden here and
            // the firmware update entry is not enabled or disabled.
            case 3:
                // IP printer
                if (mPrinter.doGetLang() == EPS_LANG_ESCPR && !BuyInkUrl.checkCubsPrinter(mContext)) {
                    mTextMaintenance.setVisibility(View.VISIBLE);
                    mCleanCheckView.setVisibility(View.VISIBLE);
                } else {
                    mTextMaintenance.setVisibility(View.GONE);
                    mCleanCheckView.setVisibility(View.GONE);
                }
                updateBuyInkGroupForLocalOrIPPrinter();
                mPrinterSettingView.setVisibility(View.VISIBLE);
                mPrinterSettingSeparator.setVisibility(View.GONE);
                mPrintPreviewView.setVisibility(View.GONE);
                mAlertMesseageSeparater.setVisibility(View.GONE);
                mAlertMesseageView.setVisibility(View.GONE);
                mPrintHistorySeparator.setVisibility(View.GONE);
                mPrintHistoryView.setVisibility(View.GONE);
                mOnlineRegistrationSeparator.setVisibility(View.GONE);
                mOnlineRegistrationView.setVisibility(View.GONE);
                if (escprSetPrinterSuccessed == 0) {
                    mHeadCleanView.setEnabled(true);
                    mNozzleCheckView.setEnabled(true);
                    mPrinterSettingView.setEnabled(true);
                    ((TextView) findViewById(R.id.text_printer_setting)).setTextColor(
                            mContext.getResources().getColor(R.color.black));
                    ((ImageView) findViewById(R.id.printer_setting_arrow)).setVisibility(View.VISIBLE);
                    setEpsonConnectButton(EC_BUTTON_VALID);
                } else {
                    mHeadCleanView.setEnabled(false);
                    mNozzleCheckView.setEnabled(false);
                    mPrinterSettingView.setEnabled(false);
                    ((TextView) findViewById(R.id.text_printer_setting)).setTextColor(
                            mContext.getResources().getColor(R.color.light_gray));
                    ((ImageView) findViewById(R.id.printer_setting_arrow)).setVisibility(View.GONE);
                    setEpsonConnectButton(EC_BUTTON_INVALID);
                }
                break;
            // Remote printers show no ink levels (a single error text instead), no battery list
            // and no maintenance box. The preview and warning switches are restored from
            // PREFS_EPSON_CONNECT, and both default to on.
            case 2: {
                // Remote printer
                localSetBuyInkGroupVisibility(View.VISIBLE);
                mBuyInkView.setVisibility(View.VISIBLE);
                mPrinterSettingSeparator.setVisibility(View.VISIBLE);
                mPrinterSettingView.setVisibility(View.VISIBLE);
                mPrintPreviewView.setVisibility(View.VISIBLE);
                mAlertMesseageSeparater.setVisibility(View.VISIBLE);
                mAlertMesseageView.setVisibility(View.VISIBLE);
                mPrintHistorySeparator.setVisibility(View.VISIBLE);
                mPrintHistoryView.setVisibility(View.VISIBLE);
                setEpsonConnectButton(EC_BUTTON_HIDE);
                if (mInkView != null) {
                    mInkView.removeAllViews();
                }
                TextView inkInfoError = new TextView(mContext);
                inkInfoError.setTextColor(getResources().getColor(R.color.black));
                inkInfoError.setTextSize(16.0f);
                inkInfoError.setText(getString(R.string.epsonconnect_str_status_inkinfo_error));
                mInkView.addView(inkInfoError);
                SharedPreferences pref = getSharedPreferences("PREFS_EPSON_CONNECT", MODE_PRIVATE);
                btnTogglePreview.setChecked(pref.getBoolean("ENABLE_SHOW_PREVIEW", true));
                btnToggleAlert.setChecked(pref.getBoolean("ENABLE_SHOW_WARNING", true));
                BatteryInfoAdapter.BatteryInfoManager.clearBatteryList(this);
                mTextMaintenance.setVisibility(View.GONE);
                mCleanCheckView.setVisibility(View.GONE);
                mOnlineRegistrationSeparator.setVisibility(View.GONE);
                mOnlineRegistrationView.setVisibility(View.GONE);
                mMaintenanceBoxText.setVisibility(View.GONE);
                mMaintenanceBoxView.setVisibility(View.GONE);
                // Print history and printer settings are enabled only after a successful login; a
                // comm error and a failed login each get their own status texts.
                if (serverLoginStatus == LOGIN_STATUS_LOGIN_SUCCEEDED) {
                    mTvPrinterStatus.setText(getString(R.string.EPS_PRNST_IDLE_TITLE));
                    mTvPrinterStatusDetail.setText(getString(R.string.EPS_PRNST_IDLE_MSG));
                    mPrintHistoryView.setEnabled(true);
                    ((TextView) findViewById(R.id.text_print_history)).setTextColor(
                            mContext.getResources().getColor(R.color.black));
                    ((ImageView) findViewById(R.id.print_history_arrow)).setVisibility(View.VISIBLE);
                    mPrinterSettingView.setEnabled(true);
                    ((TextView) findViewById(R.id.text_printer_setting)).setTextColor(
                            mContext.getResources().getColor(R.color.black));
                    ((ImageView) findViewById(R.id.printer_setting_arrow)).setVisibility(View.VISIBLE);
                } else if (serverLoginStatus == LOGIN_STATUS_COMM_ERROR) {
                    mTvPrinterStatus.setText(getString(R.string.EC_ERR_COMM_ERROR_TITLE));
                    mTvPrinterStatusDetail.setText(getString(R.string.EC_ERR_COMM_ERROR));
                    mPrintHistoryView.setEnabled(false);
                    ((TextView) findViewById(R.id.text_print_history)).setTextColor(
                            mContext.getResources().getColor(R.color.light_gray));
                    ((ImageView) findViewById(R.id.print_history_arrow)).setVisibility(View.GONE);
                    mPrinterSettingView.setEnabled(false);
                    ((TextView) findViewById(R.id.text_printer_setting)).setTextColor(
                            mContext.getResources().getColor(R.color.light_gray));
                    ((ImageView) findViewById(R.id.printer_setting_arrow)).setVisibility(View.GONE);
                } else {
                    mTvPrinterStatus.setText(R.string.epsonconnect_str_status_login_error_title);
                    mTvPrinterStatusDetail.setText(getString(R.string.epsonconnect_str_status_login_error));
                    mPrintHistoryView.setEnabled(false);
                    ((TextView) findViewById(R.id.text_print_history)).setTextColor(
                            mContext.getResources().getColor(R.color.light_gray));
                    ((ImageView) findViewById(R.id.print_history_arrow)).setVisibility(View.GONE);
                    mPrinterSettingView.setEnabled(false);
                    ((TextView) findViewById(R.id.text_printer_setting)).setTextColor(
                            mContext.getResources().getColor(R.color.light_gray));
                    ((ImageView) findViewById(R.id.printer_setting_arrow)).setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }
    }

    private void localSetBuyInkGroupVisibility(int visibility) {
        mBuyInkGroup.setVisibility(visibility);
        mBuyInkGroupVisibility = visibility;
    }

    /**
     * Decides which buy-ink entries to show. Subscribed printers get none. Otherwise the button
     * type from InkRplnRepository selects: 1 shows only the ink DS entry, 2 shows both with a
     * separator, 3 shows neither, and any other value (including missing info, read as 0) shows
     * only buy-ink. The group is visible when either entry is.
     */
    private void updateBuyInkGroupForLocalOrIPPrinter() {
        boolean isBuyInkVisibility;
        boolean isBuyInkDSVisibility;
        boolean isBuyInkSeparatorVisibility;
        if (mMaintainActivityViewModel.mIsSubscribedPrinter) {
            isBuyInkVisibility = false;
            isBuyInkDSVisibility = false;
            isBuyInkSeparatorVisibility = false;
        } else {
            isBuyInkVisibility = true;
            final InkRplnRepository irr = new InkRplnRepository(false);
            final InkRplnInfoClient.InkRsInfo rsInfo = irr.getInfo(this);
            final int status = rsInfo != null ? rsInfo.getButtonType() : 0;

            if (status == 1) {
                isBuyInkVisibility = false;
                isBuyInkDSVisibility = true;
                isBuyInkSeparatorVisibility = false;
            } else if (status == 2) {
                isBuyInkDSVisibility = true;
                isBuyInkSeparatorVisibility = true;
            } else if (status == 3) {
                isBuyInkDSVisibility = false;
                isBuyInkVisibility = false;
                isBuyInkSeparatorVisibility = false;
            } else {
                isBuyInkDSVisibility = false;
                isBuyInkSeparatorVisibility = false;
            }
        }
        // Example: with button type 2, both flags are true, so the group, both entries and the
        // separator are shown. With type 3, everything is false and the group is GONE.
        localSetBuyInkGroupVisibility(isBuyInkVisibility || isBuyInkDSVisibility ? View.VISIBLE : View.GONE);
        mBuyInkView.setVisibility(isBuyInkVisibility ? View.VISIBLE : View.GONE);
        mInkDsView.setVisibility(isBuyInkDSVisibility ? View.VISIBLE : View.GONE);
        mBuyInkSeparator.setVisibility(isBuyInkSeparatorVisibility ? View.VISIBLE : View.GONE);
    }

    /**
     * The box text is fixed to the cleaning-disabled messages; callers pass CLEANING_ERROR.
     */
    private void setupErrorMessage(int errCode) {
        Utils.makeMessageBox(this,
                getString((R.string.EPS_PRNERR_DISABEL_CLEANING_TITLE)),
                getString(R.string.EPS_PRNERR_DISABEL_CLEANING_MSG),
                getString(R.string.str_cancel)).show();
    }

    /**
     * Single dispatcher for every clickable row. Paths that open a dialog clear isClickedMenu from
     * its buttons. Paths that leave the screen keep it set until onResume clears it, which blocks
     * taps made while the next activity is starting.
     */
    @Override
    public void onClick(View v) {
        if (isClickedMenu) {
            return;
        }
        isClickedMenu = true;

        switch (v.getId()) {
            case R.id.head_clean_view:
            case R.id.nozzle_check_view: {
                int nozzleCheckMessageId;
                int headCleanMessageId;
                headCleanMessageId = R.string.Head_Cleaning_Message;
                nozzleCheckMessageId = R.string.Nozzle_Check_Message;
                final int alertMessageId;
                final int doActionCode;
                // Head cleaning and nozzle check share one confirmation dialog; only the message
                // and the maintenance command code differ.
                switch (v.getId()) {
                    case R.id.head_clean_view:
                        ManualInjector.getAnalyticsInstance()
                                .sendButtonTap(ManualInjector
                                        .getButtonTapModel(AnalyticsData
                                                .ACTION_ID_MAINTENANCE_HEAD_CLEANING));
                        alertMessageId = headCleanMessageId;
                        doActionCode = EPS_MNT_CLEANING;
                        break;
                    case R.id.nozzle_check_view:
                        ManualInjector.getAnalyticsInstance()
                                .sendButtonTap(ManualInjector
                                        .getButtonTapModel(AnalyticsData
                                                .ACTION_ID_MAINTENANCE_NOZZLE_CHECK));
                        alertMessageId = nozzleCheckMessageId;
                        doActionCode = EPS_MNT_NOZZLE;
                        break;
                    default: {
                        return;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_action_warning)
                        .setMessage(alertMessageId)
                        .setOnCancelListener(dialogInterface -> isClickedMenu = false)
                        .setPositiveButton(R.string.str_yes, (dialog, which) -> {
                            isClickedMenu = false;
                            switch (v.getId()) {
                                case R.id.head_clean_view:
                                case R.id.nozzle_check_view:
                                    // The nozzle check runs as an async task so that the guidance
                                    // dialog can follow its result. Head cleaning goes through
                                    // performMaintain, which polls the printer until the command
                                    // finishes.
                                    if (doActionCode == EPS_MNT_NOZZLE) {
                                        new NozzleCheckTask().execute();
                                    } else {
                                        performMaintain(doActionCode);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        })
                        .setNegativeButton(R.string.str_no, (dialog, which) -> isClickedMenu = false)
                        .show();
                break;
            }
            case R.id.fwupdate_view: {
                ManualInjector.getAnalyticsInstance()
                        .sendButtonTap(ManualInjector
                                .getButtonTapModel(AnalyticsData.ACTION_ID_MAINTENANCE_FIRMWARE_UPDATE));
                // The printer's IP and model name go to the firmware screen. The keep flag stops
                // onPause from dropping the Wi-Fi Direct link the update needs.
                Intent i = new Intent(this, FirmwareUpdateActivity.class);
                i.putExtra("PRINTER_IP", printerIp);
                i.putExtra("PRINTER_MODEL_NAME", printerName);
                isKeepSimpleAPConnection = true;
                startActivity(i);
                break;
            }
            case R.id.printer: {
                EPLog.d(TAG, "onClick() R.id.printer");
                // The printer search waits for BackendMenuDataExecution. If its callback arrives
                // while the activity is paused, the search is deferred to onResume through
                // isPendingStartActivity.
                mCustomProgressDialog.showProgress(getSupportFragmentManager());
                BackendCommonUtility.setRouteMenuData(BackendCommonUtility.Route.MaintenanceScreen);
                new BackendMenuDataExecution(this, () -> {
                    isBackendFinish = true;
                    mCustomProgressDialog.dismissProgress();
                        if (isActivityActive) {
                            isPendingStartActivity = false;
                            printerSearchExecute();
                        } else {
                            isPendingStartActivity = true;
                        }
                }).execute();
                break;
            }
            case R.id.printer_setting: {

                switch (printerLocation) {
                    case 3:
                    case 1:
                        // While connected to the printer's own access point, a non-cancelable
                        // warning comes first. Confirming sets the keep flag, so the browser can
                        // reach the printer without onPause disconnecting.
                        if(WiFiDirectManager.isSimpleAP(this) && !isKeepSimpleAPConnection) {
                            new AlertDialog.Builder(mContext).setCancelable(false)
                                    .setMessage(R.string.str_webconfig_warn_message)
                                    .setOnCancelListener(dialog -> isClickedMenu = false)
                                    .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                                        isClickedMenu = false;
                                        isKeepSimpleAPConnection = true;
                                        printerIp = mPrinter.doGetIp();
                                        Uri uri = Uri.parse("http://" + printerIp + "/");
                                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                    })
                                    .create().show();
                            return;
                        }
                        printerIp = mPrinter.doGetIp();
                        Uri uri = Uri.parse(IPAddressUtils.buildURL("http", printerIp, "/"));
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return;
                    // Remote printers open the remote service's user page instead of a printer web
                    // page.
                    case 2:
                        uri = Uri.parse("https://www.epsonconnect.com/user/");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return;
                }
                break;
            }
            case R.id.epsonconnect_option: {
                Intent ecconf_intent = new Intent(this, ActivityECConfiguration.class);
                ecconf_intent.putExtra(
                        "Epson-Connect-BLE-Content", false);
                startActivity(ecconf_intent);
                return;
            }
            case R.id.online_registration: {
                // The wait dialog stays until the view model posts the registration URL to the
                // observer set up in onCreate.
                showDialog(DIALOG_PROGRESS);
                OnlineRegTask(printerIp);
                break;
            }
            case R.id.print_history: {
                Intent i = new Intent(this, EccPrintLog.class);
                startActivity(i);
                break;
            }
            // Turning preview on shows a warning dialog that saves the preference when confirmed.
            // Turning it off saves false at once.
            case R.id.togglePreview: {
                isClickedMenu = false;
                if (btnTogglePreview.isChecked()) {
                    if (!isMessageScreenShowing) {
                        showMessageDialog();
                    } else {
                        SharedPreferences pref;
                        SharedPreferences.Editor editor;
                        pref = getSharedPreferences("PREFS_EPSON_CONNECT", MODE_PRIVATE);
                        editor = pref.edit();
                        editor.putBoolean("ENABLE_SHOW_PREVIEW", true);
                        editor.apply();
                    }
                } else {
                    SharedPreferences pref = getSharedPreferences("PREFS_EPSON_CONNECT",
                            MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("ENABLE_SHOW_PREVIEW", false);
                    editor.apply();
                    return;
                }
                break;
            }
            // The warning switch writes its checked state straight to ENABLE_SHOW_WARNING, with no
            // confirmation.
            case R.id.toggleAlert: {
                isClickedMenu = false;
                if (btnToggleAlert.isChecked()) {
                    SharedPreferences pref = getSharedPreferences("PREFS_EPSON_CONNECT",
                            MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("ENABLE_SHOW_WARNING", true);
                    editor.apply();
                } else {
                    SharedPreferences pref = getSharedPreferences("PREFS_EPSON_CONNECT",
                            MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("ENABLE_SHOW_WARNING", false);
                    editor.apply();
                    return;
                }
                break;
            }
            case R.id.mentenance_buy_ink: {
                ManualInjector.getAnalyticsInstance()
                        .sendButtonTap(ManualInjector
                                .getButtonTapModel(AnalyticsData.ACTION_ID_MAINTENANCE_BUY_INK));
                // Type 1 asks the shared task for the buy-ink URL; startBrowseNozzleCheckGuidance
                // uses type 2 on the same task.
                showDialog(DIALOG_PROGRESS);
                BuyInkTask(1, printerIp);
                return;
            }
            case R.id.maintenance_inkds: {
                ManualInjector.getAnalyticsInstance()
                        .sendButtonTap(ManualInjector
                                .getButtonTapModel(AnalyticsData.ACTION_ID_MAINTENANCE_READY_INK));
                startBrowsReadyInkUrl();
            }
                break;
            // Starts the asynchronous subscription update with this activity as the callback. The
            // inline progress stays visible until onISubsTaskFinished or the cancel button hides
            // it.
            case R.id.refresh_frame:
                setDisplaySubsUpdateStatusProgress(MAINTAIN_START);
                EpLog.i("get_epsISubsUpdateStatus");
                mPrinter.getMEscpLib().get_epsISubsUpdateStatus((MaintainActivity) v.getContext());
                isClickedMenu = false;
                break;
            // Cancels the native update and sets the view-model flag, so a result that still
            // arrives afterwards is ignored by onISubsTaskFinished.
            case R.id.btnCancelSubReload:
                mPrinter.getMEscpLib().cancel_epsISubsUpdateStatus();
                setDisplaySubsUpdateStatusProgress(MAINTAIN_OK);
                isClickedMenu = false;
                mMaintainActivityViewModel.mCancelButtonHasBeenSelected = true;
                break;
            case R.id.readyprint_layout:
                mViewModelDialog.doShow(DIALOG_READY_PRINT_PLAN);
                isClickedMenu = false;
                break;
            case R.id.subscription_status_layout:
                mViewModelDialog.doShow(DIALOG_ERR_SUBSCRIPTION_STATUS);
                isClickedMenu = false;
                break;
            default:
                break;
        }
    }

    /**
     * Tears down the load and polling threads and the Wi-Fi Direct link in doInBackground while a
     * working dialog shows, and then opens the printer selector after the teardown.
     */
    private void printerSearchExecute() {
        new RxAsynctask<Void, Void, Void>() {
            WorkingDialog dialog = new WorkingDialog(MaintainActivity.this);

            protected void onPreExecute() {
                hideLoadProgressBar();
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                stopLoadConfigThread();
                endBackGroundThread();
                WiFiDirectManager.disconnect(MaintainActivity.this, "printer",
                        printerIp);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                startSelectPrinterActivity();
                dialog.dismiss();
            }
        }.execute();
    }

    /**
     * Raising mWaiteInkDsDialog makes onResume after the selector returns skip the load thread,
     * leaving onActivityResult to decide what runs next.
     */
    private void startSelectPrinterActivity() {
        mWaiteInkDsDialog = true;
        Intent printerIntent = new Intent(this, MaintainPrinterSearchActivity.class);
        printerIntent.putExtra("PRINTER_ID", printerId);
        printerIntent.setAction(Intent.ACTION_VIEW);
        startActivityForResult(printerIntent, REQUEST_CODE_SELECT_PRINTER);
    }

    private void startBrowsReadyInkUrl() {
        Intent intent = new Intent(this, JumpUrlProgressActivity.class);
        startActivity(intent);
    }

    /**
     * Printers whose device ID is in GAGA_DEVICE_ID_ARRAY get no nozzle check guidance dialog.
     */
    private void showNozzleCheckGuidanceDialog() {
        if (checkGaga()) {
            return;
        }
        NozzleGuidanceDialog dialogFragment =
                new NozzleGuidanceDialog();
        dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG_NOZZLE_GUIDANCE);
    }

    /**
     * Check if the models are gaga or not.
     * @return true if the model is gaga.
     */
    private boolean checkGaga() {
        // A null device ID counts as not in the list.
        String id = MyPrinter.getPrinterDeviceId(this, false);

        if(id == null) {
            return false;
        } else {
            return Arrays.asList(GAGA_DEVICE_ID_ARRAY).contains(id);
        }
    }


    /**
     * Non-cancelable, so the switch only changes through Yes (saves ENABLE_SHOW_PREVIEW true) or
     * No (unchecks the switch again without writing the preference).
     */
    private void showMessageDialog() {
        isMessageScreenShowing = true;
        AlertDialog.Builder alert   = new AlertDialog.Builder(this);
        alert.setMessage(
                getString(R.string.epsonconnect_str_preview_warning) +
                "\n\n" +
                getString(R.string.epsonconnect_str_preview_warning2)
        );
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref;
                SharedPreferences.Editor editor;
                pref = getSharedPreferences("PREFS_EPSON_CONNECT", MODE_PRIVATE);
                editor = pref.edit();
                editor.putBoolean("ENABLE_SHOW_PREVIEW", true);
                editor.apply();
            }
        };

        DialogInterface.OnClickListener cancelListener = (dialog, which) -> {
            isClickedMenu = false;
            btnTogglePreview.setChecked(false);
        };
        alert.setPositiveButton(R.string.str_yes, okListener);
        alert.setNegativeButton(R.string.str_no, cancelListener);
        alert.setCancelable(false);
        alert.show();
        isMessageScreenShowing = false;
    }

    /**
     * Built lazily and set back to null on cancel, so each maintenance run gets a fresh dialog
     * whose close button can interrupt mDoMaintainThread.
     */
    private void showProDia() {
        if (customPro == null)
            customPro = new CustomProDialog(this, R.style.AppTheme_Translucent,
                    R.layout.maintain_executing_dialog);
        customPro.show();
    }

    private void cancelProDia() {
        if (null != customPro && customPro.isShowing()) {
            customPro.cancel();
            customPro = null;
        }
    }

    private void showLoadProgressBar() {
        mCustomProgressDialog.showProgress(getSupportFragmentManager());
    }

    private void hideLoadProgressBar() {
        mCustomProgressDialog.dismissProgress();
    }

    /**
     * The cancel flag is set first so the thread's loops stop at their next check. The remote
     * cancel call runs on a background task, and interrupt breaks any sleep in progress. Nothing
     * else is done when the thread is not alive.
     */
    private void stopLoadConfigThread() {
        mIsCancelProbe = true;

        if (null != mLoadConfigThread && mLoadConfigThread.isAlive()) {
            mPrinter.doCancelFindPrinter();
            if (mEpsonService != null) {
                RxAsynctask<Void, Void, Void> Task = new RxAsynctask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            mEpsonService.EpsonConnectCancel();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                };
                Task.execute();
            }
            mLoadConfigThread.interrupt();
            mLoadConfigThread= null;
        }
    }

    /**
     * Starts the "status-update" poller. One first pass posts status, ink, subscription, battery
     * and maintenance-box data. After that, every 4 s it posts status, battery (only if the first
     * read found a battery) and box data until mIsStillUpdate is cleared or the thread is
     * interrupted. Ink is not polled in the loop; updateStatus fetches it again when the printer
     * is ready.
     */
    private void startBackgroundThread() {
        mIsStillUpdate = true;
        mBackGround = new Thread(new Runnable() {
            Bundle b;

            public void run() {
                int result;
                Message msg;

                result = mPrinter.doGetStatus();
                msg = new Message();
                msg.what = UPDATE_STT;
                b = new Bundle();
                b.putInt("GET_STT_RESULT", result);
                msg.setData(b);
                mUiHandler.sendMessage(msg);

                result = mPrinter.doGetInkInfo();
                msg = new Message();
                msg.what = UPDATE_INK;
                b = new Bundle();
                b.putInt("GET_INK_RESULT", result);
                msg.setData(b);
                mUiHandler.sendMessage(msg);

                EpLog.d("check subscription", "startBackgroundThread() get subscription status info");
                // The subscription flag is read once per poller start; the handler stores it in
                // the view model and rebuilds the buy-ink entries.
                boolean isSubscribedPrinter = InkReplnHelper.isSubscription();
                msg = new Message();
                msg.what = UPDATE_SUBSCRIPTION_STATUS;
                b = new Bundle();
                b.putBoolean(GET_SUBSCRIPTION_RESULT, isSubscribedPrinter);
                EpLog.d("check subscription", "startBackgroundThread() get subscription status info = " + isSubscribedPrinter);
                msg.setData(b);
                mUiHandler.sendMessage(msg);

                BatteryInfoEx batteryInfo = new BatteryInfoEx();
                boolean hasBattery = false;
                result = mPrinter.getBatteryInfo(batteryInfo);
                // hasBattery needs a successful first read and a powerSourceType other than -1; a
                // printer without a battery is never asked again in the loop.
                if (result == 0 && batteryInfo.powerSourceType != -1) {
                    hasBattery = true;
                }
                msg = new Message();
                msg.what = UPDATE_BATTERY;
                b = new Bundle();
                b.putInt("GET_BATTERY_RESULT", result);
                b.putParcelable("GET_BATTERY_INFO", batteryInfo);
                msg.setData(b);
                mUiHandler.sendMessage(msg);

                int[] arrMntInfoValue = mPrinter.getMaintenanceBoxInformation();
                sendMaintenanceBoxInfoMessage(mUiHandler, arrMntInfoValue);
                try {
                    while (mIsStillUpdate) {
                        EPLog.i(TAG, "thread update stt running");
                        result = mPrinter.doGetStatus();
                        msg = new Message();
                        msg.what = UPDATE_STT;
                        b = new Bundle();
                        b.putInt("GET_STT_RESULT", result);
                        msg.setData(b);
                        mUiHandler.sendMessage(msg);

                        if (hasBattery) {
                            result = mPrinter.getBatteryInfo(batteryInfo);
                            msg = new Message();
                            msg.what = UPDATE_BATTERY;
                            b = new Bundle();
                            b.putInt("GET_BATTERY_RESULT", result);
                            b.putParcelable("GET_BATTERY_INFO", batteryInfo);
                            msg.setData(b);
                            mUiHandler.sendMessage(msg);
                        }

                        arrMntInfoValue = mPrinter.getMaintenanceBoxInformation();
                        sendMaintenanceBoxInfoMessage(mUiHandler, arrMntInfoValue);

                        Thread.sleep(4000);
                    }
                } catch (InterruptedException e) {
                    EPLog.w("startBackgroundThread", "InterruptedException");
                    e.printStackTrace();
                }
            }
        }, "status-update");
        mBackGround.setPriority(Thread.NORM_PRIORITY);
        mBackGround.start();
    }

    /**
     * Pending box messages are dropped before the new one is queued, so a slow handler draws only
     * the latest array instead of a backlog.
     */
    private void sendMaintenanceBoxInfoMessage(Handler handler, int[] arrMntInfoValue) {
        mUiHandler.removeMessages(MESSAGE_MAINTENANCE_BOX_INFO);
        handler.sendMessage(handler.obtainMessage(MESSAGE_MAINTENANCE_BOX_INFO,
                0,
                0,
                arrMntInfoValue));
    }

    /**
     * Clearing mIsStillUpdate ends the loop at its next check, and interrupt cuts the 4 s sleep
     * short.
     */
    private void endBackGroundThread() {
        mIsStillUpdate = false;
        if (mBackGround != null && mBackGround.isAlive()) {
            mBackGround.interrupt();
            if (mBackGround.isInterrupted()) {
                mBackGround = null;
            }
            EPLog.d(TAG, "finish");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The subscription flag comes from the selector's extra; with no data, the previous
            // value is kept. With no printer stored, result 201 shows the not-selected state and
            // any other result closes this screen. A cancel with a USB printer ends the wait and
            // redraws the menu.
            case REQUEST_CODE_SELECT_PRINTER:
                MyPrinter printer = MyPrinter.getCurPrinter(this);
                if(null != data) {
                    mMaintainActivityViewModel.mIsSubscribedPrinter = data.getBooleanExtra("SUBSCRIPTION_KEY_VALUE", false);
                }
                EpLog.d("check subscription", "onGetSubsTaskFinished = " + mMaintainActivityViewModel.mIsSubscribedPrinter);
                if (null == printer.getName()) {
                    if (resultCode == 201) {
                        printerLocation = 0;
                        updateButton();
                    }else {
                        finish();
                    }
                }else if (resultCode == RESULT_CANCELED && isUsbPrinter()) {
                    onInkReplenishDialogEnd();
                    updateButton();
                } else {
                    reselectPrinter(resultCode);
                }
                break;
            // The ink replenish dialog was opened by reselectPrinter; whatever its result, its
            // return ends the wait so later resumes run the load thread again.
            case REQUEST_CODE_INK_DS_DIALOG:
                onInkReplenishDialogEnd();
                break;
            default:
                // EMPTY
                break;
        }
    }

    /**
     * resultCode 1 marks a newly chosen printer. If it is remote, the service refreshes its login.
     * The ink replenish dialog then opens, unless the printer ID is simple AP or P2P or the
     * printer is subscribed, in which case the wait ends directly. Any other result simply ends
     * the wait.
     */
    private void reselectPrinter(int resultCode) {
        MyPrinter printer = MyPrinter.getCurPrinter(this);
        if (null == printer.getName()) {
            if (resultCode == 201) {
                printerLocation = 0;
                mMaintainActivityViewModel.mIsSubscribedPrinter = false;
                updateButton();
            }else {
                finish();
            }
        } else if (resultCode == 1) {
            // remote login
            if (MyPrinter.isRemotePrinter(getApplicationContext()) && null != mEpsonService) {
                try {
                    mEpsonService.refreshRemotePrinterLogin();
                } catch (RemoteException e) {
                    // do nothing
                }
            }
            // InkDS Dialog
            if (InkReplnHelper.isSimpleApOrP2p(printer.getPrinterId())
                    || mMaintainActivityViewModel.mIsSubscribedPrinter) {
                onInkReplenishDialogEnd();
            } else {
                startInkDsDialog();
            }
        }else {
            onInkReplenishDialogEnd();
        }
    }

    private void onInkReplenishDialogEnd() {
        mWaiteInkDsDialog = false;
    }

    private boolean isUsbPrinter() {
        return "USB".equals(printerIp);
    }

    private void startInkDsDialog() {
        Intent intent = InkRplnProgressDialog.getStartIntent(this);
        startActivityForResult(intent, REQUEST_CODE_INK_DS_DIALOG);
    }

    /**
     * Runs on the handler thread after a successful probe. It sets the printer in the driver and,
     * on 0, starts status polling; a nonzero result is shown as an error and disables the buttons.
     */
    private void updateSelectedPrinter() {
        stopLoadConfigThread();

        mIsNozzleCheckEnable = true;
        escprSetPrinterSuccessed = mPrinter.doSetPrinter();
        if (escprSetPrinterSuccessed == 0) {
            startBackgroundThread();
            mIsStillUpdate = true;
            setButtonClickable(true);
        } else {
            mIsStillUpdate = false;
            handlerError(escprSetPrinterSuccessed, false);
        }

        // Printers whose language is not EPS_LANG_ESCPR have no head cleaning, nozzle check or
        // firmware entries. For ESC/P-R printers, firmware update is shown only for location 1.
        if (mPrinter.doGetLang() != EPS_LANG_ESCPR) {
            mHeadCleanView.setVisibility(View.GONE);
            mNozzleCheckView.setVisibility(View.GONE);
            mFWUpdateView.setVisibility(View.GONE);
        } else {
            mHeadCleanView.setVisibility(View.VISIBLE);
            mNozzleCheckView.setVisibility(View.VISIBLE);
            mFWUpdateView.setVisibility(
                    printerLocation != 1 ?
                            View.GONE : View.VISIBLE);
        }
        // printerIp is refreshed from the driver after doSetPrinter, and later clicks use that
        // value.
        printerIp = mPrinter.doGetIp();
    }

    /**
     * Handles each polled status result. The UPDATE_MAINTENANCE_LABEL queued first runs only after
     * this method returns, so updateButton sees the escprSetPrinterSuccessed set below. A nonzero
     * result goes to handlerError instead.
     */
    private synchronized void updateStatus(int result) {
        mUiHandler.sendEmptyMessage(UPDATE_MAINTENANCE_LABEL);

        if (result == 0) {
            // isPrinterReady also refreshes mPrinterStatus, which the rest of this method reads. A
            // ready printer enables the buttons and has its ink read again synchronously; a busy
            // or failing one greys them.
            if (isPrinterReady() != READY) {
                setButtonClickable(false);
            } else {
                setButtonClickable(true);
                result = mPrinter.doGetInkInfo();
                Message msg = new Message();
                msg.what = UPDATE_INK;
                Bundle b = new Bundle();
                b.putInt("GET_INK_RESULT", result);
                msg.setData(b);
                mUiHandler.sendMessage(msg);
            }

            // A printer error other than EPS_PRNERR_COMM still counts as reachable. Example:
            // status {4, 6} (EPS_STT_PRNERR with EPS_PRNERR_INKOUT) keeps escprSetPrinterSuccessed
            // at 0, shows the error text and refetches the ink levels.
            if (mPrinterStatus[0] == EPS_STT_PRNERR) {
                if (mPrinterStatus[1] == EPS_PRNERR_COMM) {
                    escprSetPrinterSuccessed = -1;
                    mRefreshSubscriptionStatus.setEnabled(false);
                    mSubsRefreshBtn.setColorFilter(getResources().getColor(R.color.light_gray));
                } else {
                    escprSetPrinterSuccessed = 0;
                    mRefreshSubscriptionStatus.setEnabled(true);
                    mSubsRefreshBtn.setColorFilter(getResources().getColor(R.color.all_black));
                }
                if (isRemotePrinter && mPrinterStatus[1] == EPS_PRNERR_COMM) {
                    mUiHandler.sendEmptyMessage(UPDATE_MAINTENANCE_LABEL);
                } else {
                    setErrorStatus(mPrinterStatus[0], mPrinterStatus[1]);
                    if (mPrinterStatus[1] == EPS_PRNERR_COMM) {
                        mInkView.removeAllViews();
                    }
                    // Get the ink info again when the ink error
                    // EPS_PRNERR_INKOUT:6
                    // EPS_PRNERR_CEMPTY:103
                    // EPS_PRNERR_CFAIL:104
                    switch (mPrinterStatus[1]) {
                        case EPS_PRNERR_INKOUT:
                        case EPS_PRNERR_CEMPTY:
                        case EPS_PRNERR_CFAIL: {
                            result = mPrinter.doGetInkInfo();
                            Message msg = new Message();
                            msg.what = UPDATE_INK;
                            Bundle b = new Bundle();
                            b.putInt("GET_INK_RESULT", result);
                            msg.setData(b);
                            mUiHandler.sendMessage(msg);
                            break;
                        }
                        default:
                            // EMPTY
                            break;
                    }
                }
            } else {
                escprSetPrinterSuccessed = 0;
                mRefreshSubscriptionStatus.setEnabled(true);
                mSubsRefreshBtn.setColorFilter(getResources().getColor(R.color.all_black));

                // Non-error states take title and detail from StatusTable; an unknown status shows
                // the raw codes instead.
                Integer[] ret = MediaInfo.StatusTable.getStringId(mPrinterStatus[0]);
                if (ret != null) {
                    mTvPrinterStatus.setText(getString(ret[0]));
                    mTvPrinterStatusDetail.setText(getString(ret[1]));
                } else {
                    mTvPrinterStatus.setText("Stt Code: " + mPrinterStatus[0]);
                    mTvPrinterStatusDetail.setText("Err Code: " + mPrinterStatus[1]);
                }
            }
        } else {
            handlerError(result, false);
        }
    }

    public void updateInkInfo(int result) {
        createInkView(mPrinter.getMPrinterInfor(), result);
    }

    /**
     * The battery list is shown only for result 0 with at least one battery and a known power
     * source; otherwise it is cleared.
     */
    private void updateBatteryInfoEx(int result, BatteryInfoEx batteryInfo) {
        int batteryNum = batteryInfo.number;
        int powerSourceType = batteryInfo.powerSourceType;
        if (result == 0 && batteryNum > 0 && powerSourceType != -1) {
            int[] batteryState = batteryInfo.batteryState;
            int[] batteryRemain = batteryInfo.batteryRemain;
            BatteryInfoAdapter.BatteryInfoManager.showPowerText(this);
            BatteryInfoAdapter.BatteryInfoManager.showBatteryList(this,
                    batteryNum, powerSourceType, batteryState, batteryRemain);
        } else {
            BatteryInfoAdapter.BatteryInfoManager.clearBatteryList(this);
        }
    }

    /**
     * Draws the maintenance-box bars. The array holds (status, remaining percent) pairs, so a
     * trailing odd element is ignored. A null or empty array hides the section.
     */
    private void updateMaintenanceBoxInfo(int[] arrMntInfoValue) {
        boolean isBuyInkGroupDisplayed = (mBuyInkGroupVisibility == View.VISIBLE);

        if (arrMntInfoValue != null && arrMntInfoValue.length > 0) {
            mMaintenanceBoxText.setVisibility(View.VISIBLE);
            mMaintenanceBoxView.setVisibility(View.VISIBLE);
            mBuyInkGroup.setVisibility(isBuyInkGroupDisplayed ? View.VISIBLE : View.GONE);

            LayoutInflater inflater = LayoutInflater.from(this);
            Point wsize = new Point();
            mDisplay.getSize(wsize);
            // Example: on a 1080 px wide display, width = (1080 - 30) / 2 = 525. A box at 50 %
            // then gets (525 - 4) / 100 * 50 = 260.5, cast to 260 px.
            int width = (wsize.x - 30) / 2;

            View v;
            ViewGroup level;

            mMaintenanceBoxView.removeAllViews();
            // Values come in (status, remaining amount) pairs
            int count = arrMntInfoValue.length / 2;
            int ink, amt;
            for (int i = 0; i < count; i++) {
                ink = arrMntInfoValue[i * 2];
                amt = arrMntInfoValue[i * 2 + 1];

                v = inflater.inflate(R.layout.ink_item, mMaintenanceBoxView, false);

                ((TextView)v.findViewById(R.id.ink_name)).setVisibility(View.GONE);
                ((RelativeLayout)v.findViewById(R.id.ink_holder)).getLayoutParams().width = width;

                level = v.findViewById(R.id.ink_level);

                // A remaining amount of 0 or less, or status -1 or -2, shows the error icon
                // instead of a bar.
                if (amt <= 0 || isMaintenanceBoxStatusDisplayX(ink)) {
                    level.getLayoutParams().width = 0;
                    v.findViewById(R.id.ink_error).setVisibility(View.VISIBLE);
                    level.setVisibility(View.INVISIBLE);
                } else {
                    level.getLayoutParams().width =  (int)(((float)width-4)/100f*amt);
                    level.setBackgroundResource(R.color.maintenance_box_info);
                    level.setVisibility(View.VISIBLE);
                }
                mMaintenanceBoxView.addView(v);
            }
        } else {
            mMaintenanceBoxText.setVisibility(View.GONE);
            mMaintenanceBoxView.setVisibility(View.GONE);
        }
    }

    private boolean isMaintenanceBoxStatusDisplayX(int ink) {
        switch (ink) {
            case -2:
            case -1:
                return true;
        }
        return false;
    }

    /**
     * Shows a driver error code. -1351 and EPS_ERR_COMM_ERROR (-1100) are folded into -1300 first,
     * and that code greys the subscription refresh. error is true only for probe failures, where
     * -1300 or -500001 also clears the ink list.
     */
    private void handlerError(int result, boolean error) {
        hideLoadProgressBar();

        if (result == -1351 || result == EPS_ERR_COMM_ERROR) {
            result = -1300;
        }

        if (result == -1300) {
            mRefreshSubscriptionStatus.setEnabled(false);
            mSubsRefreshBtn.setColorFilter(getResources().getColor(R.color.light_gray));

        } else {
            mRefreshSubscriptionStatus.setEnabled(true);
            mSubsRefreshBtn.setColorFilter(getResources().getColor(R.color.all_black));
        }

        // For remote printers a comm error only disables the buttons and redraws the menu, so the
        // login texts set by updateButton stay visible.
        if (isRemotePrinter && result == -1300) {
            setButtonClickable(false);
            mUiHandler.sendEmptyMessage(UPDATE_MAINTENANCE_LABEL);
        } else {
            setErrorStatus(EPS_STT_PRNERR, result);
            setButtonClickable(false);
            mUiHandler.sendEmptyMessage(UPDATE_MAINTENANCE_LABEL);
            if (error && (result == -1300 || result == -500001)) {
                mInkView.removeAllViews();
            }
        }
    }

    /**
     * Utils.replaceMessage returns the detail at index 0 and the title at index 1. Codes missing
     * from ErrorTable show the raw status and error numbers.
     */
    private void setErrorStatus(int statusCode, int errorCode) {
        Integer[] ret = MediaInfo.ErrorTable.getStringId(errorCode);
        if (ret != null) {
            String[] title = Utils.replaceMessage(ret, errorCode,
                    getApplicationContext());
            mTvPrinterStatus.setText(title[1]);
            EPLog.i(TAG, "Stt title: " + title[1]);
            String detail = title[0];
            mTvPrinterStatusDetail.setText(detail);
            EPLog.i(TAG, "Stt detail: " + detail);
        } else {
            mTvPrinterStatus.setText("Stt Code: " + statusCode);
            mTvPrinterStatusDetail.setText("Err Code: " + errorCode);
        }
    }

    /**
     * Maps mPrinterStatus[0]: 1, 2 and 3 give BUSY, EPS_STT_PRNERR (4) gives NOT_RDY, and any
     * other value, including 0, gives READY.
     */
    private int isPrinterReady() {
        MaintainPrinterInfo2 printerInfo;
        printerInfo = mPrinter.getMPrinterInfor();
        mPrinterStatus = printerInfo.getMStatus();

        if (mPrinterStatus[0] == 2
                || mPrinterStatus[0] == 1
                || mPrinterStatus[0] == 3) {
            return BUSY;
        } else if (mPrinterStatus[0] == EPS_STT_PRNERR) {
            return NOT_RDY;
        }
        return READY;
    }

    private void interrupMaintainThread() {
        if (mDoMaintainThread != null && mDoMaintainThread.isAlive()) {
            mDoMaintainThread.interrupt();
            mDoMaintainThread = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EPLog.i(TAG, "onDestroy");
        // The callback is unregistered and the service unbound only while a connection exists;
        // after onServiceDisconnected the field is already null.
        if (mEpsonService != null) {
            try {
                mEpsonService.unregisterCallback(mCallback);
                unbindService(mEpsonConnection);
                mEpsonService = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        EPLog.e("MaintainActivity", "onResume()");
        super.onResume();
        // Runs a printer search that BackendMenuDataExecution finished while the activity was
        // paused.
        if (isBackendFinish && isPendingStartActivity) {
            isBackendFinish = false;
            printerSearchExecute();
        }
        isActivityActive = true;
        // Reset so the next onPause disconnects Wi-Fi Direct unless a click sets the flag again.
        isKeepSimpleAPConnection = false;
        // Skipped while the selector or the ink replenish dialog is pending; onActivityResult runs
        // before onResume and decides whether the wait has ended.
        if (!mWaiteInkDsDialog) {
            startLoadConThread();
        }

        isClickedMenu = false;
    }

    @Override
    protected void onPause() {
        EPLog.d("MaintainActivity", "onPause");
        isActivityActive = false;
        mIsCancelProbe = true;
        hideLoadProgressBar();
        mPrinter.doCancelFindPrinter();
        stopLoadConfigThread();
        interrupMaintainThread();
        endBackGroundThread();
        mUiHandler.removeMessages(MESSAGE_MAINTENANCE_BOX_INFO);
        if (!isKeepSimpleAPConnection) {
            WiFiDirectManager.disconnect(this, "printer", printerIp);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs a maintenance command only when isPrinterReady reports READY; otherwise the tap has no
     * visible effect. MAINTAIN_START shows the executing dialog and MAINTAIN_OK closes it.
     */
    private void performMaintain(final int cmd) {
        if (isPrinterReady() == READY) {
            mUiHandler.sendEmptyMessage(MAINTAIN_START);
            mDoMaintainThread = new Thread(new Runnable() {
                public void run() {
                    int retVal;
                    boolean stopLoop = true;

                    retVal = mPrinter.doDoMainteCmd(cmd);

                    int count = 0;
                    // When cleaning is disabled, count becomes 11 and stopLoop false, so the loop
                    // is skipped and only the error box and the closing message follow.
                    if (retVal == EPS_PRNERR_DISABEL_CLEANING) {
                        isGotError =  true;
                        mUiHandler.sendEmptyMessage(CLEANING_ERROR);
                        count = 11;
                        stopLoop = false;
                    }

                    // Polls once per second. The loop keeps running while the printer is busy, and
                    // at least until count passes 10. Example: a printer that is idle at once
                    // still makes 11 one-second passes, about 11 s. A printer error posts
                    // HANDLE_ERROR and breaks out at once.
                    while (stopLoop || count <= 10) {
                        try {
                            Thread.sleep(1000);
                            count++;
                            if (retVal == EPS_PRNERR_DISABEL_CLEANING) {
                                stopLoop = false;
                                isGotError = true;
                                mUiHandler.sendEmptyMessage(CLEANING_ERROR);
                                break;
                            }
                            mPrinter.doGetStatus();
                            if (mPrinterStatus[0] == EPS_STT_PRNERR) {
                                isGotError = true;
                                mUiHandler.sendEmptyMessage(HANDLE_ERROR);
                            } else {
                                isGotError = false;
                            }
                            if (mPrinterStatus[0] == 0
                                    || mPrinterStatus[0] == EPS_STT_PRNERR) {
                                stopLoop = false;
                            } else {
                                stopLoop = true;
                            }
                            if (isGotError) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mUiHandler.sendEmptyMessage(MAINTAIN_OK);
                }
            });
            mDoMaintainThread.start();
        }
    }

    /**
     * Null fields become "", so the equals checks in the load thread cannot throw.
     */
    private void loadConfig() {
        MyPrinter printer = MyPrinter.getCurPrinter(this);

        printerName = printer.getUserDefName(this);
        if (printerName == null) printerName = "";
        printerId = printer.getPrinterId();
        if (printerId == null) printerId = "";
        printerIp = printer.getIp();
        if (printerIp == null) printerIp = "";
        printerLocation = printer.getLocation();
    }

    /**
     * Runs the nozzle check command off the UI thread with the executing dialog shown.
     * Cleaning-disabled gets the error box; any other result gets the guidance dialog.
     */
    private class NozzleCheckTask extends RxAsynctask<Void,Void,Integer> {

        @Override
        protected void onPreExecute() {
            showProDia();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return mPrinter.doDoMainteCmd(EPS_MNT_NOZZLE);
        }

        @Override
        protected void onPostExecute(Integer result) {
            cancelProDia();
            if (result == EPS_PRNERR_DISABEL_CLEANING) {
                setupErrorMessage(CLEANING_ERROR);
            } else {
                // Nozzle Check Guidance
                showNozzleCheckGuidanceDialog();
            }

        }
    }

    private class CustomProDialog extends Dialog {
        private int mLayoutId;

        CustomProDialog(Context context, int theme, int layoutId) {
            super(context, theme);
            mLayoutId = layoutId;
            setCancelable(false);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 1 is Window.FEATURE_NO_TITLE; it has to be requested before setContentView.
            requestWindowFeature(1);
            View view = getLayoutInflater().inflate(mLayoutId, null);
            if (mLayoutId == R.layout.maintain_executing_dialog) {
                ((Button) view.findViewById(R.id.close_btn)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomProDialog.this.cancel();
                        interrupMaintainThread();
                    }
                });
            }
            setContentView(view);
        }
    }

    /**
     * Returns true only if the Wi-Fi Direct disconnect starts and the device comes online within
     * MAX_WAIT_CONNECTING_3G one-second checks, about 10 s. A timeout, an interrupt or a failed
     * disconnect returns false.
     */
    public static boolean disableSimpleApAndWait(Context context, String printerIp) {
        if (WiFiDirectManager.disconnect(context, "printer", printerIp)) {
            int tryCount = 0;
            while (tryCount < MAX_WAIT_CONNECTING_3G) {
                try {
                    if (Utils.isOnline(context)) {
                        return true;
                    } else {
                        EPLog.d(TAG, "Wait Connection 3G");
                        tryCount++;
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Non-cancelable wait dialog, added under its tag so dismissDialog can find and remove it.
     */
    private void showDialog(final String tag) {
        String message = getString(R.string.str_wait);
        DialogProgress dialogProgress = DialogProgress.newInstance(tag, 0, message);
        dialogProgress.setCancelable(false);
        dialogProgress.show(getSupportFragmentManager(), tag);
    }

    private void dismissDialog(final String tag) {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the subscription section only for printers that ReadyPrintSubscription supports, after
     * sendCommandC has filled in its texts.
     */
    private void updateSubscriptionMenu(String printerName) {
        ReadyPrintSubscription subs = new ReadyPrintSubscription();
        if(subs.isSupportSubscription(printerName, mPrinter)) {
            sendCommandC();
            mSubscriptionView.setVisibility(View.VISIBLE);
        } else {
            mSubscriptionView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the subscription status code, updates the plan text through setReadyPrintPlanStatus
     * first so mSetReadyPrintText is current, then sets the status text, color and help icon. A
     * nonzero return opens the printer comm error dialog and leaves the texts as they were.
     */
    private void sendCommandC() {

        ReadyPrintSubscription subs = new ReadyPrintSubscription();
        if ((mRetVal = mPrinter.getMEscpLib().epsISubsGetStatus(mSubStatusVal)) == 0) {
            setReadyPrintPlanStatus();
            switch (mSubStatusVal[0]) {
                // These codes are the ones shown in red with a help icon; onReadyShowDialog and
                // onPositiveClick switch on the same set.
                case 950140:
                case 950141:
                case 950142:
                case 950143:
                case 950144:
                case 950145:
                case 951000:
                case 951001:
                case 951002:
                case 951003:
                case 951004:
                case 951005:
                    isError = true;
                    break;
                // Status 3 shows the portal guidance once after an update result of 0 has set
                // showPortalGuidance.
                case 3:
                    isError = false;
                    if (showPortalGuidance) {
                        mViewModelDialog.doShow(DIALOG_PORTAL_SITE_GUIDANCE);
                        showPortalGuidance = false;
                    }
                    break;
                case 0:
                    isError = false;
                    break;
                default:
                    break;
            }
            mErrorCode = mSubStatusVal[0];
            MediaInfo.ISubsStatusCode subsStatusCode = new MediaInfo.ISubsStatusCode();
            mSetSubStatusText = getString(subsStatusCode.getStringId(mErrorCode));
            subsStatusCode.destructor();
            mReadyPrintText.setText(mSetReadyPrintText);
            mStatusText.setText(mSetSubStatusText);
            mStatusText.setTextColor(
                    getResources().getColor(isError ? R.color.red : R.color.black));
            mErrorIcon.setVisibility(isError ? View.VISIBLE: View.GONE);
        } else {
            mViewModelDialog.doShow("eps_printer_comm_error");
            return;
        }
    }

    private void setDisplaySubsUpdateStatusProgress(int progress) {
        switch (progress) {
            case MAINTAIN_START:
                mLoadingProgressText.setText(R.string.str_subs_update_progress);
                mSubsReloadProgress.setVisibility(View.VISIBLE);
                break;
            case MAINTAIN_OK:
                if(mSubsReloadProgress.getVisibility() == View.VISIBLE) {
                    mSubsReloadProgress.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reentrant calls return at once: subscription status 1 or 2, or missing plan info, leads
     * through updateSubscriptionMenu back into sendCommandC, which calls this method again. Only
     * statuses 0 and 3 set the plan text.
     */
    private void setReadyPrintPlanStatus() {
        if (mInPlanStatus) {
            return;
        }
        mInPlanStatus = true;
        ReadyPrintSubscription subs = new ReadyPrintSubscription();
        EPS_READYPRINTINFO info = subs.getReadyPrintInfo(mPrinter);
        if (info != null) {
            switch(info.subscriptionStatus) {
                case 1:
                case 2:
                    updateSubscriptionMenu(printerName);
                    break;
                case 0:
                case 3:
                    MediaInfo.ISubsPlanCode subsPlanCode = new MediaInfo.ISubsPlanCode();
                    mSetReadyPrintText = getString(subsPlanCode.getStringId(info.subscriptionStatus));
                    subsPlanCode.destructor();
                    break;
                default:
                    break;
            }
        } else {
            updateSubscriptionMenu(printerName);
        }
        mInPlanStatus = false;
    }

    /**
     * Clamps remain to 1..100 and scales it to maxWidth, with a minimum of 1 px. Example: with
     * maxWidth 521, remain 0 becomes 1 and gives 5 px, and remain 150 becomes 100 and gives 521
     * px.
     */
    private static int calcInkWidth(int remain, float maxWidth) {
        if (remain <= 0) {
            remain = 1;
        } else if (remain > 100) {
            remain = 100;
        }
        int width = (int) (maxWidth / 100.0f * remain);
        if (width > 0) {
            return width;
        }
        return 1;
    }

    @Override
    public void onISubsTaskFinished (int[] returnVal, int[] resultVal) {
        EpLog.i("returnVal = " + returnVal[0] + " : resultVal = " + resultVal[0]);
        setDisplaySubsUpdateStatusProgress(MAINTAIN_OK);
        isError = false;
        if (returnVal[0] == -30 || mMaintainActivityViewModel.mCancelButtonHasBeenSelected) {
            mMaintainActivityViewModel.mCancelButtonHasBeenSelected = false;
            return;
        }
        if (returnVal[0] == 0) {
            switch (resultVal[0]) {
                case 1:
                case 2:
                    sendCommandC();
                    break;
                case 0:
                    mViewModelDialog.doShow("eps_subsresult_waiting_to_reboot");
                    showPortalGuidance = true;
                    sendCommandC();
                    break;
                case 3:
                    mViewModelDialog.doShow("eps_subsresult_network_error");
                    break;
            }
        } else {
            mViewModelDialog.doShow("eps_printer_comm_error");
        }
    }

    private IEpsonService mEpsonService = null;
    /**
     * Stores the service interface on connect and registers mCallback. On disconnect it
     * unregisters and clears the field, so the load thread sees null and skips the remote login.
     */
    private ServiceConnection mEpsonConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            try {
                mEpsonService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mEpsonService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mEpsonService = IEpsonService.Stub.asInterface(service);
            if (mEpsonService != null) {
                try {
                    mEpsonService.registerCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {

        @Override
        public void onNotifyEndJob(int result) throws RemoteException {
        }

        @Override
        public void onNotifyError(int id, int errorCode, boolean isError)
                throws RemoteException {
        }

        @Override
        public void onFindPrinterResult(String modelName, String id,
                                        String ip, String macAddress, String type)
                throws RemoteException {

        }

        @Override
        public void onGetInkState() throws RemoteException {
        }

        @Override
        public void onGetStatusState() throws RemoteException {
        }

        @Override
        public void onNotifyProgress(int progress, int total)
                throws RemoteException {
        }

        @Override
        public void onNotifyContinueable(int id) throws RemoteException {
        }
    };

    @Override
    public void onNegativeClick(String TAG) {
        switch(TAG) {
            case DIALOG_PORTAL_SITE_GUIDANCE:
                mViewModelDialog.doDismiss(TAG);
                break;
            case DIALOG_READY_PRINT_PLAN:
                mViewModelDialog.doDismiss(TAG);
                break;
        }
    }

    @Override
    public void onNeutralClick(String TAG) {
    }

    @Override
    public void onPositiveClick(String TAG) {
        switch(TAG) {
            case DIALOG_PORTAL_SITE_GUIDANCE: {
                ReadyPrintSubscription subs = new ReadyPrintSubscription();
                Uri uri = Uri.parse(subs.getReadyPrintUrl("ReadyPrintIntroduction"));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            }
            case DIALOG_READY_PRINT_PLAN: {
                mViewModelDialog.doDismiss(TAG);
                ReadyPrintSubscription subscription =
                        new ReadyPrintSubscription();
                Uri uri2 = Uri.parse(subscription.getReadyPrintUrl(
                                "ReadyPrintIntroduction"));
                startActivity(new Intent(Intent.ACTION_VIEW, uri2));
                break;
            }
            case DIALOG_ERR_SUBSCRIPTION_STATUS:
                switch (mErrorCode) {
                    case 950140:
                    case 950141:
                    case 950142:
                    case 950143:
                    case 951000:
                    case 951001:
                    case 951002:
                    case 951003:
                    case 951004: {
                        ReadyPrintSubscription subscription = new ReadyPrintSubscription();
                        Uri uri3 = Uri.parse(subscription
                                .getReadyPrintUrl("ReadyPrintFAQ"));
                        startActivity(new Intent(Intent.ACTION_VIEW, uri3));
                        break;
                    }
                    case 950144:
                    case 950145:
                    case 951005:
                        mViewModelDialog.doDismiss(TAG);
                        break;
                    default:
                        break;
                }
                break;
            case "eps_subsresult_waiting_to_reboot":
            case "eps_subsresult_network_error":
                mViewModelDialog.doDismiss(TAG);
                break;
        }
    }

    @Override
    public DialogProgress onReadyShowDialog(String TAG) {
        DialogProgress dialogProgress = null;
        switch(TAG) {
            case DIALOG_PORTAL_SITE_GUIDANCE:
                dialogProgress = DialogProgress.newInstance(TAG,
                        2,
                        getString(R.string.str_subs_guidance_message),
                        null,
                        getString(R.string.str_subs_guidance_yes_btn),
                        null,
                        getString(R.string.str_subs_guidance_remind_later_btn));
                break;
            case DIALOG_ERR_SUBSCRIPTION_STATUS:
                switch (mSubStatusVal[0]) {
                    case 950140:
                    case 950141:
                    case 950142:
                    case 950143:
                    case 951000:
                    case 951001:
                    case 951002:
                    case 951003:
                    case 951004:
                        dialogProgress = DialogProgress.newInstance(TAG,
                                2,
                                getString(R.string.str_subs_error_help_message, mSubStatusVal[0]),
                                null,
                                getString(R.string.str_readyprint_plan_explanation_btn),
                                null, null);
                        break;
                    case 950144:
                        dialogProgress = DialogProgress.newInstance(TAG,
                                3,
                                new String[]{getString(R.string.str_subs_unlimited_incomm_message1),
                                        getString(R.string.str_subs_unlimited_incomm_message2)},
                                null,
                                getString(R.string.Close),
                                null, null);
                        break;
                    case 950145:
                    case 951005:
                        dialogProgress = DialogProgress.newInstance(TAG,
                                3,
                                new String[]{getString(R.string.str_subs_no_change_error_message1),
                                        getString(R.string.str_subs_no_change_error_message2)},
                                null,
                                getString(R.string.Close),
                                null, null);
                        break;
                    default:
                        break;
                }
                break;
            case DIALOG_READY_PRINT_PLAN:
                dialogProgress = DialogProgress.newInstance(TAG,
                        2,
                        getString(R.string.str_readyprint_plan_explanation_message),
                        null,
                        getString(R.string.str_readyprint_plan_explanation_btn),
                        null,
                        getString(R.string.Close));
                break;
            case "eps_subsresult_waiting_to_reboot":
                dialogProgress = DialogProgress.newInstance(TAG,
                        2,
                        getString(R.string.str_subs_update_success_message),
                        getString(R.string.str_subs_update_success_title),
                        getString(R.string.Close),
                        null, null);
                break;
            case "eps_subsresult_network_error":
                dialogProgress = DialogProgress.newInstance(TAG,
                        3,
                        new String[]{getString(R.string.str_subs_no_change_error_message1),
                                getString(R.string.str_subs_no_change_error_message2)},
                        null,
                        getString(R.string.Close),
                        null, null);
                break;
            case "eps_printer_comm_error":
                dialogProgress = DialogProgress.newInstance(TAG,
                        2,
                        getString(R.string.str_subs_printer_comm_error_message),
                        null,
                        getString(R.string.Close),
                        null, null);
                break;
        }
        return dialogProgress;
    }

    @Override
    public void onCancelDialog(String TAG){
    }

    /**
     * Clickable state and label color change together. When enabled, the nozzle check label still
     * stays grey if mIsNozzleCheckEnable is false.
     */
    private void setButtonClickable(boolean enable) {
        mNozzleCheckView.setClickable(enable);
        mHeadCleanView.setClickable(enable);
        mFWUpdateView.setClickable(enable);
        if (enable) {
            if (!mIsNozzleCheckEnable) {
                mNozzleCheckText.setTextColor(mContext.getResources().getColor(R.color.light_gray));
            } else {
                mNozzleCheckText.setTextColor(mContext.getResources().getColor(R.color.black));
            }
            mHeadCleanText.setTextColor(mContext.getResources().getColor(R.color.black));
            mFWUpdateText.setTextColor(mContext.getResources().getColor(R.color.black));
        } else {
            mNozzleCheckText.setTextColor(mContext.getResources().getColor(R.color.light_gray));
            mHeadCleanText.setTextColor(mContext.getResources().getColor(R.color.light_gray));
            mFWUpdateText.setTextColor(mContext.getResources().getColor(R.color.light_gray));
        }
    }

    /**
     * Printers for which BuyInkUrl.checkCubsPrinter is true always get the remote-service entry
     * hidden, whatever the caller asked for. VALID and INVALID both keep the row and its separator
     * visible and differ only in enabled state, color and arrow.
     */
    private void setEpsonConnectButton(final int buttonType) {
        int realType;
        if (BuyInkUrl.checkCubsPrinter(mContext)) {
            realType = EC_BUTTON_HIDE;//flag to hide.
        } else {
            realType = buttonType;
        }
        switch (realType) {
            case EC_BUTTON_VALID://valid
                mEpsonConnectView.setClickable(true);
                mEpsonConnectView.setEnabled(true);
                ((TextView) findViewById(R.id.text_epson_connect)).setTextColor(
                        mContext.getResources().getColor(R.color.black));
                ((ImageView) findViewById(R.id.epsonconnect_arrow)).setVisibility(View.VISIBLE);
                findViewById(R.id.epsonconnect_separator).setVisibility(View.VISIBLE);
                mEpsonConnectView.setVisibility(View.VISIBLE);
                break;
            case EC_BUTTON_INVALID://invalid
                mEpsonConnectView.setClickable(false);
                mEpsonConnectView.setEnabled(false);
                ((TextView) findViewById(R.id.text_epson_connect)).setTextColor(
                        mContext.getResources().getColor(R.color.light_gray));
                ((ImageView) findViewById(R.id.epsonconnect_arrow)).setVisibility(View.GONE);
                findViewById(R.id.epsonconnect_separator).setVisibility(View.VISIBLE);
                mEpsonConnectView.setVisibility(View.VISIBLE);
                break;
            case EC_BUTTON_HIDE://hide
                mEpsonConnectView.setClickable(false);
                mEpsonConnectView.setEnabled(false);
                ((TextView) findViewById(R.id.text_epson_connect)).setTextColor(
                        mContext.getResources().getColor(R.color.light_gray));
                ((ImageView) findViewById(R.id.epsonconnect_arrow)).setVisibility(View.GONE);
                findViewById(R.id.epsonconnect_separator).setVisibility(View.GONE);
                mEpsonConnectView.setVisibility(View.GONE);
                break;
        }
    }

    void startBrowseNozzleCheckGuidance() {
        showDialog(DIALOG_PROGRESS);
        BuyInkTask(2, printerIp);
    }

    /**
     * The request is made only when the view model reports it is ready; the resolved URL comes
     * back through the observer registered in onCreate.
     */
    private void BuyInkTask(int type, String ip) {
        if (modelBuyInkOnlineRegTask.getReady()) {
            modelBuyInkOnlineRegTask.loadData(type, ip);
        }
    }

    private void OnlineRegTask(String ip) {
        if (modelBuyInkOnlineRegTask.getReady()) {
            modelBuyInkOnlineRegTask.loadData(ip);
        }
    }

    /**
     * Rebuilds the ink bars from the driver's ink list. The ink header is hidden when there are no
     * inks, and a nonzero status draws every ink with the error look. If a color code has no table
     * entry, the white entry is used with its name cleared; if that is missing too, no further
     * inks are added.
     */
    public void createInkView(MaintainPrinterInfo2 printerInfo, int status) {
        LayoutInflater vi = LayoutInflater.from(this);
        Point wsize = new Point();
        mDisplay.getSize(wsize);
        // Same width formula as the maintenance box: half the display width minus 15 px per
        // column.
        int width = (wsize.x - 30) / 2;

        View v;
        int color;
        TextView itemName;
        int remain;
        View errorIcon;
        ViewGroup level;
        if (mInkView != null) {
            mInkView.removeAllViews();
        }
        int inkNum = printerInfo.getInkNum();
        if (inkNum > 0) {
            findViewById(R.id.ink_text).setVisibility(View.VISIBLE);
            mInkView.setVisibility(View.VISIBLE);
            mBuyInkGroup.setVisibility(mBuyInkGroupVisibility);
        } else {
            findViewById(R.id.ink_text).setVisibility(View.GONE);
            mInkView.setVisibility(View.GONE);
        }
        for (int i = 0; i < inkNum; i++) {
            remain = printerInfo.getInkRemainingAmount(i);
            color = printerInfo.getInkName(i);
            Integer[] temp = MediaInfo.ColorTable.getColorName(color);
            if (temp == null) {
                EpLog.i("colorNo = " + color);
                temp = MediaInfo.ColorTable.getColorName(Constants.ColorName.EPS_COLOR_WHITE.ordinal());
                if (temp == null) {
                    return;
                }
                temp[1] = 0;
            } else {
                logColorInfo(color, temp);
            }
            v = vi.inflate(R.layout.ink_item, null);

            itemName = v.findViewById(R.id.ink_name);
            if (temp[1] != 0) {
                itemName.setText(temp[1]);
            } else {
                itemName.setText("");
            }
            ((RelativeLayout) v.findViewById(R.id.ink_holder)).getLayoutParams().width = width;
            level = v.findViewById(R.id.ink_level);

            // Status -4 hides the bar without an error icon. Any other ink, when status is
            // nonzero, shows the icon instead.
            if (printerInfo.getInkStatus(i) == -4 || status != 0) {
                level.getLayoutParams().width = 0;
                level.setVisibility(View.INVISIBLE);
                // show error msg when has ink
                if (printerInfo.getInkStatus(i) != -4) {
                    errorIcon = v.findViewById(R.id.ink_error);
                    errorIcon.setVisibility(View.VISIBLE);
                }
            } else {
                level.getLayoutParams().width =
                        calcInkWidth(remain, (float) (width - 4));
                // An ink status other than 0, 1 or 2 keeps the bar but sets its width to 0.
                if (printerInfo.getInkStatus(i) != 0
                        && printerInfo.getInkStatus(i) != 1
                        && printerInfo.getInkStatus(i) != 2) {
                    level.getLayoutParams().width = 0;
                }

                // White inks are drawn in the separate white_ink_level view and not in the main
                // bar.
                if (checkIfWhite(temp[0])) {
                    View levelWhite = v.findViewById(R.id.white_ink_level);
                    levelWhite.setBackgroundResource(temp[0]);
                    levelWhite.setVisibility(View.VISIBLE);
                } else {
                    level.setBackgroundResource(temp[0]);
                }
                level.setVisibility(View.VISIBLE);
                if (remain <= 0) {
                    errorIcon = v.findViewById(R.id.ink_error);
                    errorIcon.setVisibility(View.VISIBLE);
                }
            }

            mInkView.addView(v);
        }
    }

    /**
     * True when the resolved color resource has all RGB bits set, e.g. 0xFFFFFFFF, ignoring alpha;
     * a missing resource counts as not white.
     */
    private boolean checkIfWhite(int color) {
        try {
            color = getResources().getColor(color);
            if ((color & 0x00FFFFFF) == 0x00FFFFFF) {
                return true;
            }
        } catch (Resources.NotFoundException e) {
            // Nothing to do
        }
        return false;
    }

    /**
     * Logs the color number with its name, hex RGB and description; a resource ID of 0 is logged
     * as "--".
     */
    private void logColorInfo(int color, Integer[] temp) {
        String nameStr, colorStr,descStr;
        nameStr = (temp[1] == 0) ?
                "--" :
                getString(temp[1]);
        colorStr = (temp[0] == 0) ?
                "--" :
                String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(this, temp[0])));
        descStr = (temp[2] == 0) ?
                "--" :
                getString(temp[2]);
        EpLog.i("colorNo = " + color + ":" + nameStr + ":" + colorStr + ":" + descStr);
    }

    private static final int DELAY_TIME_MAINTAIN = 10;
    /**
     * Device IDs for which checkGaga returns true, suppressing the nozzle check guidance dialog.
     */
    private static final String[] GAGA_DEVICE_ID_ARRAY = {"LX-10000F","LX-7000F","WF-C20590 Series","WF-C17590 Series",
            "LX-10000FK", "LX-10010MF", "WF-M20590 Series", "LX-10050KF", "LX-10050MF", "LX-6050MF", "LX-7550MF", "WF-C20600 Series", "WF-C20750 Series", "WF-C21000 Series", "LX-10020M", "WF-M21000 Series"};

    /**
     * Handler message codes. Together with MAINTAIN_START and MAINTAIN_OK they cover 0–16 without
     * overlap (13 is unused), because mUiHandler dispatches all of them in one switch.
     */
    private static final int PROBE_ERROR = 7;
    private static final int GET_PRINTER_NAME = 8;
    private static final int NO_PRINTER_NAME = 9;
    private static final int CLEANING_ERROR = 10;
    private static final int UPDATE_MAINTENANCE_LABEL = 11;
    private static final int UPDATE_SUBSCRIPTION_STATUS = 12;
    private static final int CANCEL_LOADCONFIG = 14;

    private static final int UPDATE_BATTERY = 15;

    private static final int EPS_LANG_ESCPR = 1;
    private static final int HANDLE_ERROR = 4;

    private static final int START_LOADCONFIG = 6;
    private static final int MESSAGE_MAINTENANCE_BOX_INFO = 16;
    /**
     * Shared retry count with two step sizes: 100 ms in the load thread's service wait (about 1 s)
     * and 1000 ms in disableSimpleApAndWait (about 10 s).
     */
    private static final int MAX_WAIT_CONNECTING_3G = 10;
    /**
     * Values of serverLoginStatus, set from ensureLogin's result in the load thread.
     */
    private static final int LOGIN_STATUS_LOGIN_SUCCEEDED = 0;
    private static final int LOGIN_STATUS_COMM_ERROR = -1;
    private static final int LOGIN_STATUS_LOGIN_FAILED = -2;
    private static final int EPS_ERR_COMM_ERROR = -1100;
    private static final int EC_BUTTON_VALID = 0;
    private static final int EC_BUTTON_INVALID = 1;
    private static final int EC_BUTTON_HIDE = 2;
    private static final int EPS_MNT_CLEANING = 2;
    private static final int EPS_MNT_NOZZLE = 3;
    /**
     * Results of isPrinterReady.
     */
    private static final int BUSY = 0;
    private static final int READY = 1;
    private static final int NOT_RDY = -1;
    private static final int EPS_COMM_BID = 2;
    // Printer status value for an error state
    private static final int EPS_STT_PRNERR = 4;

    private static final int mShowProgress = 0;
    private static final int mDismissProgress = 1;

    private static final int UPDATE_SELECTED_PRINTER = 5;
    private static final int UPDATE_STT = 2;
    private static final int UPDATE_INK = 3;
    /**
     * Printer error codes that updateStatus, performMaintain and NozzleCheckTask compare against
     * mPrinterStatus[1] or a command result.
     */
    private static final int EPS_PRNERR_CEMPTY = 103;
    private static final int EPS_PRNERR_CFAIL = 104;

    private static final int EPS_PRNERR_DISABEL_CLEANING = 108;
    private static final int EPS_PRNERR_COMM = 102;
    private static final int EPS_PRNERR_INKOUT = 6;

    private static final String TAG = "MAINTAIN";
    private static final boolean SUPPORT_SUBSCRIPTION_FUNCTION = false;
    private static final String PREFS_NAME = "PrintSetting";
    private static final String GET_SUBSCRIPTION_RESULT = "GET_SUBSCRIPTION_RESULT";

    private LinearLayout mHeadCleanView, mNozzleCheckView;
    private TextView mHeadCleanText, mNozzleCheckText;
    private LinearLayout mFWUpdateView;
    private TextView mFWUpdateText;
    private LinearLayout mPrinterSettingView;
    private LinearLayout mEpsonConnectView;
    private LinearLayout mInkDsView;
    private LinearLayout mBuyInkGroup;
    private LinearLayout mBuyInkView;
    private View mBuyInkSeparator;

    private View mVSerialSeparator;

    private TextView mTvPrinterName;
    private LinearLayout mLLSerialNo;
    private TextView mTvSerialNo;
    private TextView mTvPrinterStatus;
    private TextView mTvPrinterStatusDetail;
    private TextView mTextMaintenance;
    private LinearLayout mInkView;
    private LinearLayout mMaintenanceBoxView;
    private TextView mMaintenanceBoxText;
    private LinearLayout mCleanCheckView;
    private LinearLayout mPrintHistoryView;
    private LinearLayout mOnlineRegistrationView;
    private Display mDisplay;
    /**
     * Thread
     */
    private Thread mLoadConfigThread;
    private Thread mBackGround;
    private Thread mDoMaintainThread;

    private CustomProgressDialog mCustomProgressDialog;

    /**
     * Shared driver instance; the load, status and maintenance threads and the UI thread all call
     * it.
     */
    private MaintainPrinter2 mPrinter = MaintainPrinter2.getInstance();

    /**
     * Volatile because the UI thread sets it in onPause or stopLoadConfigThread while the load
     * thread reads it in its wait and retry loops.
     */
    private volatile boolean mIsCancelProbe = false;
    private String printerName = "";
    private String printerId = "";
    private String printerIp = "";
    /**
     * 0 means none, 1 local, 2 remote and 3 IP, as the updateButton cases show; loadConfig
     * overwrites the default on every load.
     */
    private int printerLocation = 1;
    private boolean isGotError = false;
    private Dialog customPro;
    boolean mStartSearch = false;
    /**
     * Volatile loop flag of the status poller, cleared by endBackGroundThread and by a failed
     * doSetPrinter.
     */
    private volatile boolean mIsStillUpdate = true;
    boolean mHavePrinter = false;
    boolean isResearchScanner = false;
    boolean mIsStop = false;


    /**
     * Handles UI update messages.
     */
    private Handler mUiHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            Bundle b;
            int result;
            switch (msg.what) {
                case CLEANING_ERROR:
                    setupErrorMessage(CLEANING_ERROR);
                    interrupMaintainThread();
                    break;
                case MAINTAIN_START:
                    showProDia();
                    break;
                case MAINTAIN_OK:
                    EPLog.i("Maintain", "********Maintain finish********");
                    interrupMaintainThread();
                    cancelProDia();
                    break;
                // Box data is carried in msg.obj as an int array rather than in a Bundle.
                case MESSAGE_MAINTENANCE_BOX_INFO:
                    updateMaintenanceBoxInfo((int[]) msg.obj);
                    break;
                case UPDATE_SUBSCRIPTION_STATUS:
                    b = msg.getData();
                    // Stores the polled subscription flag, closes the load progress and rebuilds
                    // the buy-ink entries for the new flag.
                    mMaintainActivityViewModel.mIsSubscribedPrinter =
                            b.getBoolean(GET_SUBSCRIPTION_RESULT);
                    EpLog.d("check subscription",
                            "UPDATE_SUBSCRIPTION_STATUS = "
                                    + mMaintainActivityViewModel.mIsSubscribedPrinter);
                    hideLoadProgressBar();
                    updateBuyInkGroupForLocalOrIPPrinter();
                    break;
                case UPDATE_STT:
                    b = msg.getData();
                    result = b.getInt("GET_STT_RESULT");
                    updateStatus(result);
                    break;
                case UPDATE_BATTERY:
                    b = msg.getData();
                    result = b.getInt("GET_BATTERY_RESULT");
                    BatteryInfoEx batteryInfo =
                            ExtrasCompat.getParcelableCompat(b, "GET_BATTERY_INFO", BatteryInfoEx.class);
                    updateBatteryInfoEx(result, batteryInfo);
                    break;
                case UPDATE_INK:
                    b = msg.getData();
                    result = b.getInt("GET_INK_RESULT");
                    updateInkInfo(result);
                    break;
                case UPDATE_SELECTED_PRINTER:
                    updateSelectedPrinter();
                    break;
                case HANDLE_ERROR:
                    interrupMaintainThread();
                    break;
                case UPDATE_MAINTENANCE_LABEL:
                    updateButton();
                    break;
                // Sets the location icon: remote and IP printers get their own icons, and other
                // locations get the local icon unless no name is stored.
                case GET_PRINTER_NAME:
                    mTvPrinterName.setText(printerName);
                    switch (printerLocation) {
                        case 2:
                            ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(
                                    View.VISIBLE);
                            ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setImageResource(
                                    R.drawable.print_remote);
                            break;
                        case 3:
                            ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(
                                    View.VISIBLE);
                            ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setImageResource(
                                    R.drawable.print_ip);
                            break;
                        default:
                            if (printerName.equals("")) {
                                ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(
                                        View.GONE);
                            } else {
                                ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(
                                        View.VISIBLE);
                                ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setImageResource(
                                        R.drawable.print_local);
                            }
                            break;
                    }
                    break;
                case START_LOADCONFIG:
                    showLoadProgressBar();
                    setButtonClickable(false);
                    setEpsonConnectButton(EC_BUTTON_INVALID);
                    break;
                case PROBE_ERROR:
                    b = msg.getData();
                    int probeResult = b.getInt(PROBE_RESULT);
                    handlerError(probeResult, true);
                    break;
                // No stored printer: the menu is redrawn for the current location, the progress is
                // closed and the load thread is stopped.
                case NO_PRINTER_NAME:
                    mUiHandler.sendEmptyMessage(UPDATE_MAINTENANCE_LABEL);
                    hideLoadProgressBar();
                    stopLoadConfigThread();
                    break;
                case CANCEL_LOADCONFIG:
                    hideLoadProgressBar();
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Resolves the buy-ink and online registration URLs; created in onCreate and used by
     * BuyInkTask and OnlineRegTask.
     */
    private MaintainBuyInkOnlineRegTask modelBuyInkOnlineRegTask;
}
