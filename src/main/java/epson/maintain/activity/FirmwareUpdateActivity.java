/*
 * Runs a printer firmware update as a chain of FirmwareManager steps, with fwManagerDidEndProc
 * choosing the next call after each step ends. A fresh launch checks the printer's version, then
 * fetches update info, then asks the user to accept the licence (optionally via an info page),
 * logs in to the printer, downloads, and finally starts the update and send. Flags for the dialog,
 * the login, the licence screens and the Simple AP reconnect tell onPause whether leaving the
 * screen means the process was interrupted. Static helpers decide whether the home screen should
 * start this check automatically, at most about once a month per printer.
 */
package epson.maintain.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import com.epson.mobilephone.common.license.Util;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.RxAsynctask;
import epson.common.printer_login.PrinterLoginManager;
import epson.maintain.FirmwareManager;
import epson.maintain.FirmwareManager.FWUpdateListener;
import epson.maintain.FirmwareManager.FWUpdateProcResult;
import epson.maintain.FirmwareManager.FWUpdateStep;
import epson.print.ActivityOnBackImpl;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the FWUpdateListener of its FirmwareManager, so progress and the end of every step
 * are reported back here.
 */
public class FirmwareUpdateActivity extends ActivityOnBackImpl implements FWUpdateListener {

    /**
     * Request codes handled in onActivityResult; they must stay distinct from RECONNECT_SIMPLE_AP
     * (100).
     */
    private static final int REQUEST_CODE_EULA = 101;
    private static final int REQUEST_CODE_INF_FIRMWARE_ACTIVITY = 102;
    /**
     * True while CheckEulaActivity or CheckInfFirmwareActivity is in front, so the pause that
     * their launch causes is not treated as an interruption.
     */
    private boolean mWaitEulaCheckActivityEnd;

    /**
     * Shared button handler that closes the screen through goBack; used as the cancel or only
     * button of most alerts.
     */
    final DialogInterface.OnClickListener mGoBackOnClickListenner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            goBack();
        }
    };

    FirmwareManager  mFWManager;

    /**
     * View references bound in onCreate; the status text, progress bar and cancel button are
     * reused for every step.
     */
    TextView       mMessageText;
    TextView       mTitleText;
    ProgressBar    mProgress;
    Button         mCancelButton;
    /**
     * The alert currently shown, if any; each show method dismisses it first, so only one alert
     * exists at a time.
     */
    AlertDialog    mDialog = null;
    /**
     * Set when the Simple AP link was dropped before fetching update info, so it must be restored
     * after the download and before the update is sent.
     */
    boolean        mShouldReconnectSimpleAP = false;
    /**
     * True while the WiFiDirectManager reconnect screen runs; keeps onPause from interrupting the
     * process.
     */
    boolean        mReconnectingSimpleAP    = false;
    /**
     * Set when the screen is paused mid-process or recreated; onResume then shows an alert whose
     * only button closes the screen.
     */
    boolean        mInterrupted = false;
    String         mPrinterIP;
    String         mPrinterSerial;
    /**
     * True from the licence acceptance until the printer login hands over to the download, so
     * login dialogs do not count as an interruption.
     */
    private boolean mIsAdminPasswordDialogShowed  = false;

    /**
     * True only for launches through startFirmwareUpdateActivity; a NotSupport result then closes
     * silently instead of showing a message.
     */
    private boolean mStartFromHome = false;

    /**
     * Request code for the Simple AP reconnect started in fwManagerDidEndProc.
     */
    static final int    RECONNECT_SIMPLE_AP = 100;
    static final String PRINTER_IP          = "PRINTER_IP";
    static final String PRINTER_SERIAL      = "PRINTER_SERIAL";
    static final String PRINTER_MODEL_NAME  = "PRINTER_MODEL_NAME";


    /**
     * Extra key carrying the update info page URL to CheckInfFirmwareActivity.
     */
    static final String EFU_INFO_URL = "EFU_INFO_URL";


    /**
     * Thirty days: 30 × 86,400,000 ms = 2,592,000,000 ms.
     */
    private static final long ONE_MONTH_IN_MILLIS = 2592000000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fwupdate_progress);
        MyPrinter printer= MyPrinter.getCurPrinter(this);
        // Replaced below by a manager built from the intent's IP and model name.
        mFWManager = new FirmwareManager(this,printer,this);
        mMessageText = (TextView)findViewById(R.id.messageText);
        mTitleText   = (TextView)findViewById(R.id.messageTitle);
        mProgress    = (ProgressBar)findViewById(R.id.horizontalProgressBar);
        mCancelButton= (Button)findViewById(R.id.cancelButton);
        ViewUtils.setWindowInsets(this);

        // Stamping the current time and saving it restarts the monthly interval tested by
        // checkStartFirmwareUpdate from this launch.
        mWaitEulaCheckActivityEnd = false;
        MyPrinter curPrinter = MyPrinter.getCurPrinter(this);
        curPrinter.setFirmwareUpdateCheckTime(System.currentTimeMillis());
        curPrinter.saveCheckTime(this);
        Intent intent = getIntent();

        // Set to true by startFirmwareUpdateActivity; other launchers leave it false.
        mStartFromHome  = intent.getBooleanExtra("START_FIRMWARE_FROM_HOME" ,false);
        mPrinterIP      = intent.getStringExtra(PRINTER_IP);
        // The serial always comes from the stored printer, never from the intent; it is passed to
        // the printer login.
        mPrinterSerial  = curPrinter.getSerialNo();

        // Without an IP extra the stored printer's IP is used.
        if( mPrinterIP == null) mPrinterIP = curPrinter.getIp();

        String keepAlivePrinterModelName = intent.getStringExtra(FirmwareUpdateActivity.PRINTER_MODEL_NAME);
        // Rebuilds the printer with the intent's model name and the chosen IP while keeping the
        // stored ID and serial.
        printer         = new MyPrinter(keepAlivePrinterModelName, mPrinterIP, curPrinter.getPrinterId(), curPrinter.getSerialNo());

        mFWManager      = new FirmwareManager(this,printer,this);

        mCancelButton.setText(R.string.str_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFWManager.cancelProc();
            }
        });

        // Initial state: checking message, no cancel button, and the screen kept on until a Send
        // success or another ending result clears the flag.
        setMessage(getResources().getString(R.string.fw_checking_version),null);
        setProcCancelable(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only a fresh start begins the version check; a recreated activity has no running
        // process, so it is marked interrupted and onResume reports the error.
        if (savedInstanceState == null) {
            mFWManager.startVersionCheck(this);
        } else {
            mInterrupted = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EPLog.d(toString(),String.format("onResume mReconnectingSimpleAP=%b mInterrupted=%b",mReconnectingSimpleAP,mInterrupted));
        // The alert has a single OK button that closes the screen.
        if (mInterrupted) {
            showAlertDialog( getResources().getString(R.string.fw_error_interrupted)
                    ,getResources().getString(R.string.fw_try_again), mGoBackOnClickListenner,null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops the process only when nothing this screen started is in front: no alert,
        // no login, no licence or info screen, no reconnect.
        if ((mDialog == null || !(mDialog.isShowing()))
                && !mIsAdminPasswordDialogShowed && !mWaitEulaCheckActivityEnd && !mReconnectingSimpleAP) {
            mInterrupted = true;
            mFWManager.interruptProc();
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        EPLog.d(toString(),String.format("onAcitivityReuslt requestCode=%d resultCode=%d", requestCode, resultCode));
        // Both reconnect flags are cleared whatever the outcome; the update starts only if the
        // reconnect succeeded and the phone is on the Simple AP again, otherwise it fails as a
        // ReadyUpdate communication error.
        if (requestCode==RECONNECT_SIMPLE_AP) {
            mShouldReconnectSimpleAP = false;
            mReconnectingSimpleAP    = false;
            if ( resultCode == RESULT_OK  && WiFiDirectManager.isSimpleAP(this)) {
                mFWManager.startFWUpdate(this);
            } else {
                fwManagerDidEndProc(FWUpdateProcResult.Fail, FWUpdateStep.ReadyUpdate);
            }
        } else if (requestCode == REQUEST_CODE_EULA) {

            mWaitEulaCheckActivityEnd = false;
            // A declined licence closes the screen.
            if (resultCode != RESULT_OK) {
                goBack();
                return;
            }

            // onActivityResult runs before onResume, so when mInterrupted is already set the
            // interrupted alert handles closing and the login is skipped.
            if (mInterrupted) {
                return;
            }
            // Set before the login starts so any dialog it shows does not trigger an interruption
            // in onPause.
            mIsAdminPasswordDialogShowed = true;

            // Both login outcomes lead to the download; the entered password is not used here.
            new PrinterLoginManager(this, mPrinterIP, mPrinterSerial, PrinterLoginManager.PrinterLoginIdentity.LOGIN_STEP_FW_UPDATE, new PrinterLoginManager.PrinterLoginStepListener() {
                @Override
                public void onResultLoginInputOrExistingPass(String inputPassword) {
                    callStartDownload();
                }
                @Override
                public void onResultLoginDirect() {
                    callStartDownload();
                }

            }).execute();

        } else if (requestCode == REQUEST_CODE_INF_FIRMWARE_ACTIVITY) {
            // Accepting the info page moves on to the licence screen; anything else closes.
            if (resultCode == RESULT_OK) {
                startEulaActivity();
            } else {
                goBack();
            }
        }
    }

    /**
     * Maps a result and step to {title, message}; both null means nothing to show, and the caller
     * then closes the screen unless the result is Interrupted. For example, Fail at Download gives
     * the server connection texts, while NotSupport with mStartFromHome set gives {null, null}.
     */
    String[] getEndProcTitleAndMessage(FWUpdateProcResult result,FWUpdateStep step ) {
        String title   = null;
        String message = null;
        String[] ret_text = {null, null};
        switch (result) {
            case Success:
                switch (step) {
                    case GetUpdateInf:
                        title    = getResources().getString(R.string.fw_latest_version_available);
                        message  = getResources().getString(R.string.fw_latest_version_available_detail);
                        break;
                    case Send:
                        title    = getResources().getString(R.string.fw_transfer_complete);
                        message  = getResources().getString(R.string.fw_transfer_complete_detail);
                        break;
                    case Download:
                        break;
                    case GetPrinterFWVersion:
                        break;
                    case ReadyUpdate:
                        break;
                }
                break;
            case Fail:
                switch (step) {
                    case GetUpdateInf:
                    case Download:
                        title     = getResources().getString(R.string.fw_error_connect_server);
                        message   = getResources().getString(R.string.fw_error_connect_server_detail);
                        break;
                    case GetPrinterFWVersion:
                    case ReadyUpdate:
                    case Send:
                        title     = getResources().getString(R.string.fw_error_communication);
                        message   = getResources().getString(R.string.fw_try_again);
                        break;
                }
                break;
            case AuthenticationError:
                MyPrinter curPrinter = MyPrinter.getCurPrinter(this);
                String printerName = curPrinter.getName();
                message = getResources()
                        .getString(R.string.confirmation_self_signed_certificate_msg)
                        .replace("$(MODELNAME)($(IPADDRESS))", printerName + "(" + mPrinterIP + ")");
                break;
            case NotVerUp:
                message  = getResources().getString(R.string.fw_latest_version);
                break;
            case NotSupport:
                if( ! mStartFromHome) {
                    title    = getResources().getString(R.string.fw_not_supported);
                    message  = getResources().getString(R.string.fw_not_supported_detail);
                }
                break;
            case AdminPasswordSet:
                message = getResources().getString(R.string.ec_registration_dialog_admin_mode);
                break;
            case DiskFull:
                title    = getResources().getString(R.string.fw_error_not_enough_space);
                message  = getResources().getString(R.string.fw_error_not_enough_space_detail);
                break;
            case NotAC:
                title    = getResources().getString(R.string.fw_try_again);
                message  = getResources().getString(R.string.fw_error_not_AC);
                break;
            case PrinterBadStatus:
                title    = getResources().getString(R.string.fw_try_again);
                message  = getResources().getString(R.string.fw_error_batStatus);
                break;
            case Cancel:
                EPLog.d(toString(), "MSG_CANCELED");
                break;
        }
        if (title==null && message==null) {
            ret_text[0] = null;
            ret_text[1] = null;
        } else {
            ret_text[0] = title;
            ret_text[1] = message;
        }
        return ret_text;
    }

    // FWUpdateListener
    @Override
    public void fwManagerProcDoing (int maxProgress) {
        // The value from the manager is set as the bar's current progress.
        mProgress.setProgress(maxProgress);
    }

    /**
     * On Success, each step starts the next; on AuthenticationError, the failed step is retried
     * with the auth flag set; any other result clears keep-screen-on and reaches the common tail,
     * which shows the mapped message or closes the screen.
     */
    @Override
    public void fwManagerDidEndProc (FWUpdateProcResult result,FWUpdateStep step) {
        String[] title_message = getEndProcTitleAndMessage(result,step);
        String title   = title_message[0];
        String message = title_message[1];
        if (result == FWUpdateProcResult.Success) {
            switch(step) {
                case GetUpdateInf: {
                    // The three-button dialog, with an info page button, is offered only when the
                    // locale country is not in the non-RED list and the manager has update info;
                    // otherwise a Yes/No dialog leads to the licence.
                    if (!isInCountryNotSupportedRED() && mFWManager.isContainsEfuInfo() ) {
                        showAlertDialogThreeButton(title, message,getString(R.string.str_start_update),(dialogInterface, i) -> startEulaActivity(),getString(R.string.str_cancel_update),
                                mGoBackOnClickListenner, getString(R.string.str_check_detail), (dialogInterface, i) -> startCheckInfActivity());
                    } else {
                        showAlertDialog(title, message, getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                startEulaActivity();
                            }
                        }, getString(R.string.str_no), mGoBackOnClickListenner);
                    }
                    return;
                }
                case Download:
                    setMessage(getResources().getString(R.string.fw_transferring), null);
                    // If Simple AP was dropped earlier, the phone reconnects to the printer before
                    // the update; a false return means the reconnect could not start and is
                    // reported as a ReadyUpdate failure, while a started reconnect reports back
                    // through onActivityResult.
                    if (mShouldReconnectSimpleAP) {
                        mReconnectingSimpleAP = true;
                        if (!WiFiDirectManager.reconnect(this, "printer", RECONNECT_SIMPLE_AP)) {
                            mReconnectingSimpleAP = false;
                            fwManagerDidEndProc(FWUpdateProcResult.Fail, FWUpdateStep.ReadyUpdate);
                        }
                    } else {
                        mFWManager.startFWUpdate(this);
                    }
                    return;
                case GetPrinterFWVersion:
                    // On the printer's Simple AP the link is first disabled in a background task,
                    // which also sets mShouldReconnectSimpleAP so it is restored after the
                    // download.
                    if (WiFiDirectManager.isSimpleAP(this)) {
                        new DisconnectAndStartGetUpdateInfTask().execute();
                    } else {
                        mFWManager.startGetUpdateInf(this);
                    }
                    return;
                case Send: {
                    // After a successful send the screen may sleep again; the break leads to the
                    // tail, which shows the transfer complete message.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                }
                default: {
                    // Other success steps, ReadyUpdate included, only log here; their mapped texts
                    // are null, so the tail closes the screen.
                    EPLog.d(toString(), "Not Reachable:" + step);
                }
            }

        } else if ( result == FWUpdateProcResult.AuthenticationError ) {
            switch(step) {
                case GetUpdateInf: {
                    // With the staging server setting and the HTTP update protocol, each step
                    // retries at once without asking; otherwise the user confirms the retry or
                    // cancels and closes.
                    if (FirmwareManager.getPreferenceFirmwareUpdateServerValue().equals("Staging") &&
                            mFWManager.getPrinterProtocol().equals("EPS_FIRMUPDATE_HTTP")) {
                        startGetUpdateInf();
                        return;
                    }
                    showAlertDialog(title, message , getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            startGetUpdateInf();
                        }
                    }, getString(R.string.str_cancel), mGoBackOnClickListenner);
                    return;
                }
                case ReadyUpdate: {
                    if (FirmwareManager.getPreferenceFirmwareUpdateServerValue().equals("Staging") &&
                            mFWManager.getPrinterProtocol().equals("EPS_FIRMUPDATE_HTTP")) {
                        startFWUpdate();
                        return;
                    }
                    showAlertDialog(title, message , getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            startFWUpdate();
                        }
                    }, getString(R.string.str_cancel), mGoBackOnClickListenner);
                    return;
                }
                case Send: {
                    if (FirmwareManager.getPreferenceFirmwareUpdateServerValue().equals("Staging") &&
                            mFWManager.getPrinterProtocol().equals("EPS_FIRMUPDATE_HTTP")) {
                        startSendFW();
                        return;
                    }
                    showAlertDialog(title, message , getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            startSendFW();
                        }
                    }, getString(R.string.str_cancel), mGoBackOnClickListenner);
                    return;
                }
                default: {
                    // Auth errors at other steps return without any alert or close.
                    return;
                }
            }
        } else {
            // Every non-success, non-auth result ends the process, so the screen may sleep.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Common tail: a single-button alert that closes on OK, or a silent close; Interrupted
        // results leave the screen open for the onResume alert.
        if (title != null || message != null ) {
            showAlertDialog(title,message, mGoBackOnClickListenner,null);
        } else if(result != FWUpdateProcResult.Interrupted) {
            goBack();
        }
    }

    /**
     * These retry helpers set the static auth flag before restarting their step; goBack resets it
     * to false.
     */
    private void startGetUpdateInf() {
        FirmwareManager.setAuthFlg(true);
        mFWManager.startGetUpdateInf(this);
    }

    private void startFWUpdate() {
        FirmwareManager.setAuthFlg(true);
        mFWManager.startFWUpdate(this);
    }

    private void startSendFW() {
        FirmwareManager.setAuthFlg(true);
        mFWManager.startSendFW(this);
    }

    private void startEulaActivity() {
        // Offline, the licence cannot be fetched, so the alert's OK closes the screen.
        if(!Util.isDeviceOnline(this)) {
            showAlertDialog(null, this.getString(R.string.caution_message_license_acquisition_failure), mGoBackOnClickListenner, null);
            return;
        }

        // Set before launching so the pause this causes does not interrupt the process.
        mWaitEulaCheckActivityEnd = true;
        Intent intent = new Intent(this, CheckEulaActivity.class);
        startActivityForResult(intent, REQUEST_CODE_EULA);
    }

    private void startCheckInfActivity() {
        // Also marks a child screen as in front; the licence launch that follows acceptance sets
        // the flag again.
        mWaitEulaCheckActivityEnd = true;
        Intent intent = new Intent(this, CheckInfFirmwareActivity.class);
        intent.putExtra(EFU_INFO_URL, mFWManager.getEfuInfoUrl());
        startActivityForResult(intent, REQUEST_CODE_INF_FIRMWARE_ACTIVITY);
    }

    /**
     * Runs once the printer login is done: it clears the login flag, shows the progress bar and
     * cancel button, and starts the download; cancelling ends with Cancel, whose empty texts make
     * the screen close.
     */
    private void callStartDownload() {
        mIsAdminPasswordDialogShowed = false;
        setProgressVisibility(true);
        setProcCancelable(true);
        setMessage(getResources().getString(R.string.fw_downloading),null);
        mFWManager.startFWDownload(this);
    }

    void setProcCancelable(boolean cancelable) {
        mCancelButton.setVisibility((cancelable) ? View.VISIBLE : View.GONE);
    }

    void setProgressVisibility(boolean isVisible) {
        mProgress.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
    }

    void setMessage (String title,String message) {
        if (title != null) {
            mTitleText.setText(title);
            mTitleText.setVisibility(View.VISIBLE);
        } else {
            mTitleText.setVisibility(View.GONE);
        }
        if (message != null) {
            mMessageText.setText(message);
            mMessageText.setVisibility(View.VISIBLE);
        } else {
            mMessageText.setVisibility(View.GONE);
        }
    }

    /**
     * A null listener yields null button text, so that button is omitted; passing only a positive
     * listener gives a single OK button.
     */
    void showAlertDialog(String title, String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        showAlertDialog(title, message, positiveListener == null ? null : getString(R.string.str_ok), positiveListener
                        , negativeListener == null ? null : getString(R.string.str_cancel), negativeListener);
    }

    void showAlertDialog(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener
                            , String negativeText, DialogInterface.OnClickListener negativeListener) {
        // The previous alert is dismissed so mDialog always refers to the one on screen; alerts
        // are not cancelable, so the user must pick a button.
        dismissAlertDialog();
        mDialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener).create();
        mDialog.show();
    }

    void showAlertDialogThreeButton(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener
            , String negativeText, DialogInterface.OnClickListener negativeListener, String neutralText, DialogInterface.OnClickListener neutralListener) {
        dismissAlertDialog();
        mDialog = new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setNeutralButton(neutralText, neutralListener).create();

        mDialog.show();
    }

    void dismissAlertDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Deletes the saved firmware file and resets the auth flag, then dismisses any alert before
     * finishing so no window outlives the activity.
     */
    void goBack() {
        FirmwareManager.removeSavedFile();
        FirmwareManager.setAuthFlg(false);
        dismissAlertDialog();
        finish();
    }



    /**
     * The body is empty, so back handling routed here takes no action.
     */
    @Override
    public void onBack(@NonNull OnBackPressedCallback onBackPressedCallback) {

    }

    private boolean isInCountryNotSupportedRED() {
        // Uses the country code of the device default locale.
        return isCountryNotSupportedRED(Locale.getDefault().getCountry());
    }

    /**
     * Check if its contained in NonRED country list.
     *
     * @return non-red or not.
     */
    private boolean isCountryNotSupportedRED(String targetCountry) {
        // Reads the asset and looks for an exact match in its "regions" array; unreadable or
        // malformed data, including an empty file, gives false.
        StringBuilder buf = new StringBuilder();
        readCountryJson(buf);
        JSONArray json = null;
        boolean ret = false;
        try {
            JSONObject jsonObj = new JSONObject(buf.toString());
            json = jsonObj.getJSONArray("regions");
            for (int i = 0 ; i < json.length(); i++) {
                String checkCountry = json.getString(i);
                // The loop stops at the first match, so ret stays true.
                ret = targetCountry.equals(checkCountry);
                if(ret) {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Lines are joined without separators, which JSON parsing tolerates; on IOException the buffer
     * keeps whatever was read, possibly nothing.
     */
    private void readCountryJson(StringBuilder buf) {
        try {
            InputStream file = getAssets().open("android_country_list_non_red.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the Simple AP shutdown off the main thread; on success it marks the link for
     * reconnection and fetches update info, otherwise it reports a GetUpdateInf failure, which
     * shows the server connection error.
     */
    class DisconnectAndStartGetUpdateInfTask extends RxAsynctask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return MaintainActivity.disableSimpleApAndWait(FirmwareUpdateActivity.this,mPrinterIP);
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {

                mShouldReconnectSimpleAP = true;
                mFWManager.startGetUpdateInf(FirmwareUpdateActivity.this);

            } else {
                fwManagerDidEndProc(FWUpdateProcResult.Fail, FWUpdateStep.GetUpdateInf);
            }
        }

    }


    /**
     * Returns false for USB printers. When the selected printer's serial differs from the previous
     * one, the previous check time is reset to zero so the check proceeds, and the current printer
     * is stored as current. Otherwise the update is offered when the time is zero or at least
     * thirty days old and the IP is known, e.g. a check 31 days ago is 2,678,400,000 ms, which
     * passes.
     */
    public static boolean checkStartFirmwareUpdate(){
        MyPrinter currentPrinter = MyPrinter.getCurPrinter();
        if (currentPrinter.getIp() != null && "USB".equals(currentPrinter.getIp())) {
            return false;
        }

        long checkMillis;
        if (isPrinterNotSame()) {
            MyPrinter.getPreviousPrinter().setFirmwareUpdateCheckTime(0L);
            checkMillis = MyPrinter.getPreviousPrinter().getFirmwareUpdateCheckTime();
            // After getting the latest time,set the new printer
            currentPrinter.setCurPrinter();
        } else {
            checkMillis = MyPrinter.getCurPrinter().getFirmwareUpdateCheckTime();
        }

        if (isOneMonthPassed(checkMillis, System.currentTimeMillis()) || checkMillis == 0) {
            return currentPrinter.getIp() != null;
        }
        return false;
    }

    /**
     * Printers count as different only when both serials are known and unequal; a missing serial
     * counts as the same printer.
     */
    private static boolean isPrinterNotSame() {
        MyPrinter currentPrinter = MyPrinter.getCurPrinter();
        String previousSerialNo = MyPrinter.getPreviousPrinter().getSerialNo();
        String currentSerialNo = currentPrinter.getSerialNo();
        if (previousSerialNo != null && currentSerialNo != null) {
            return !currentSerialNo.equals(previousSerialNo);
        }
        return false;
    }

    /**
     * Passes the IP, model name and the home flag that onCreate reads.
     */
    public static void startFirmwareUpdateActivity(Context context, ActivityResultLauncher<Intent> launcher, MyPrinter currentPrinter){
        Intent firmwareUpdateIntent = new Intent(context, FirmwareUpdateActivity.class);
        firmwareUpdateIntent.putExtra(FirmwareUpdateActivity.PRINTER_IP, currentPrinter.getIp());
        firmwareUpdateIntent.putExtra(FirmwareUpdateActivity.PRINTER_MODEL_NAME, currentPrinter.getName());
        firmwareUpdateIntent.putExtra("START_FIRMWARE_FROM_HOME", true);
        launcher.launch(firmwareUpdateIntent);
    }

    /**
     * A clock set back gives a negative difference, so this returns false.
     */
    private static boolean isOneMonthPassed(long checkTime, long currentTime) {
        return (currentTime - checkTime) >= ONE_MONTH_IN_MILLIS;
    }


}
