/*
 * Runs the admin-login step a printer needs before a protected operation. execute reads the stored
 * password for the printer serial and starts PrinterLoginAsync, which checks Wi-Fi and admin mode
 * off the main thread, then tries the stored password and, failing that, the serial number.
 * onPostExecute sends the outcome to the listener, to a password dialog or to an error dialog. The
 * dialog's OK button starts a new task with the typed password and the failure title enabled, so
 * the step repeats until a login works, the user cancels, or an error finishes the activity.
 */
package epson.common.printer_login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.escpr.EscprLib;

import epson.common.RxAsynctask;
import epson.common.SecurePassFactory;
import epson.common.Utils;
import epson.print.R;

import java.lang.ref.WeakReference;

/**
 * Holds the printer address, serial and callback shared by every login attempt, so retries started
 * from the dialog reuse the same target and listener.
 */
public class PrinterLoginManager {

    private static final String TAG = "PrinterLoginStepAsync";

    private final PrinterLoginIdentity identifyFrom;
    /**
     * Held weakly so a pending task does not keep a finished Activity alive; execute dereferences
     * it without a check, so it must be called while the Activity exists.
     */
    private final WeakReference<Activity> activityWeakReference;
    private final String mPrinterIP;
    private final String mPrinterSerial;
    private final PrinterLoginStepListener listener;


    public PrinterLoginManager(Activity activityWeakReference, String mPrinterIP, String mPrinterSerial, PrinterLoginIdentity identifyFrom, PrinterLoginStepListener listener) {
        this.activityWeakReference = new WeakReference<>(activityWeakReference);
        this.mPrinterIP = mPrinterIP;
        this.mPrinterSerial = mPrinterSerial;
        this.listener = listener;
        this.identifyFrom = identifyFrom;
    }

    public void execute() {
        final String savedPass;
        // When this yields null, doInBackground skips the stored-password attempt and goes
        // straight to the default-password path.
        savedPass = SecurePassFactory.getSavedPass(activityWeakReference.get().getApplicationContext(),mPrinterSerial);
        final PrinterLoginAsync printerLoginAsync = new PrinterLoginAsync();
        printerLoginAsync.setSavedPass(savedPass);
        // The first attempt shows no "login failed" title; only attempts started from the dialog's
        // OK button set it.
        printerLoginAsync.setNeedShowTitle(false);
        printerLoginAsync.execute();
    }


    /**
     * Outcome of one attempt: DIRECT proceeds without passing a password, AUTO means the held
     * password was accepted, INPUT asks the user, ERROR shows the communication error.
     */
    public enum PrinterLoginStatus {
        LOGIN_STEP_DIRECT,

        LOGIN_STEP_AUTO,
        LOGIN_STEP_INPUT,

        LOGIN_STEP_ERROR,
    }

    /**
     * Chooses which message strings the password dialog uses.
     */
    public enum PrinterLoginIdentity {
        LOGIN_STEP_FW_UPDATE,
        LOGIN_STEP_EC_REGISTER
    }


    public interface PrinterLoginStepListener {
        void onResultLoginDirect();

        void onResultLoginInputOrExistingPass(String password);

    }

    /**
     * Inner (non-static) task, so it reads the manager's printer IP, serial, identity and listener
     * directly.
     */
    class PrinterLoginAsync extends RxAsynctask<Void, Void, PrinterLoginStatus> {

        /**
         * Set in doInBackground before INPUT is returned; the dialog uses it to pick the
         * random-password or standard message.
         */
        private EscprLib.passwordType passwordType;
        private boolean isNeedShowTitle = false;
        private String savedPass;
        /**
         * Set true only when the serial-number login succeeds and false when the stored password
         * is rejected; onPostExecute saves the password on AUTO only while it is false.
         */
        private boolean isDefaultSNPassword = false;

        public PrinterLoginAsync() {

        }

        public void setSavedPass(String savedPass) {
            this.savedPass = savedPass;
        }

        public void setNeedShowTitle(boolean isNeedShowTitle) {
            this.isNeedShowTitle = isNeedShowTitle;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            enableProgressText(activityWeakReference.get(), true);
        }

        @Override
        protected PrinterLoginStatus doInBackground(Void... voids) {

            // Checked first so no printer request is made without Wi-Fi; this returns ERROR.
            if (!Utils.isConnectedWifi(activityWeakReference.get())) {
                return PrinterLoginStatus.LOGIN_STEP_ERROR;
            }

            // A printer not in admin mode needs no password, so the caller proceeds directly.
            if (!Utils.isAdminModeLib(mPrinterIP)) {
                return PrinterLoginStatus.LOGIN_STEP_DIRECT;
            }


            // The stored password is tried first. Result -1100 gives ERROR, -1000 asks for input,
            // 0 gives AUTO; any other code falls through to the default-password path below.
            if (savedPass != null) {
                int result = Utils.isCheckTryAdminLoginExLib(mPrinterIP, savedPass);

                if (result == -1100) {
                    return PrinterLoginStatus.LOGIN_STEP_ERROR;
                } else if (result == -1000) {
                    isDefaultSNPassword = false;
                    passwordType = Utils.getDefaultPasswordType(mPrinterIP);
                    return PrinterLoginStatus.LOGIN_STEP_INPUT;
                } else if (result == 0) {
                    return PrinterLoginStatus.LOGIN_STEP_AUTO;
                }
            }


            passwordType = Utils.getDefaultPasswordType(mPrinterIP);
            // A random-type default password cannot be derived from the serial, so the serial
            // attempt is skipped and the user is asked.
            boolean isTryLoginFlag = (passwordType == EscprLib.passwordType.EPS_APT_RANDOM);

            if (Utils.isCheckTryAdminLogin(activityWeakReference.get()) && !isTryLoginFlag) {
                // The serial number is passed as the password candidate.
                return setAutoLoginWithSN(mPrinterIP, mPrinterSerial);
            } else{
                return PrinterLoginStatus.LOGIN_STEP_INPUT;
            }

        }


        @Override
        protected void onPostExecute(PrinterLoginStatus printerLoginStepStatus) {
            super.onPostExecute(printerLoginStepStatus);

            // The progress text is hidden before the null check, since enableProgressText
            // tolerates a null Activity.
            Activity activity = activityWeakReference.get();
            enableProgressText(activity, false);
            if (activity == null) {
                return;
            }

            switch (printerLoginStepStatus) {
                case LOGIN_STEP_DIRECT:
                    listener.onResultLoginDirect();
                    break;
                case LOGIN_STEP_AUTO:
                    if (!isDefaultSNPassword) {
                        // Stores the password that just worked so the next execute can try it
                        // automatically.
                        SecurePassFactory.savePrinterLoginPass(activity.getApplicationContext(), mPrinterSerial, savedPass);
                    }
                    listener.onResultLoginInputOrExistingPass(savedPass);
                    break;
                case LOGIN_STEP_INPUT:
                    showAlertDialogPrinterLoginStep(passwordType, activity, isNeedShowTitle);
                    break;
                case LOGIN_STEP_ERROR:
                    showAlertDialogPrinterLoginStepError(activity);
                    break;
            }
        }


        /**
         * Tries the serial as the password. Unlike the stored-password path, any code other than
         * -1100, -1000 or 0 becomes ERROR. On success it returns DIRECT, so the listener receives
         * no password.
         */
        private PrinterLoginStatus setAutoLoginWithSN(String devIP, String pass) {
            int result = Utils.isCheckTryAdminLoginExLib(devIP, pass);


            if (result == -1100) {
                return PrinterLoginStatus.LOGIN_STEP_ERROR;
            } else if (result == -1000) {
                return PrinterLoginStatus.LOGIN_STEP_INPUT;
            } else if (result == 0) {
                isDefaultSNPassword = true;
                return PrinterLoginStatus.LOGIN_STEP_DIRECT;
            } else {
                return PrinterLoginStatus.LOGIN_STEP_ERROR;
            }
        }


    }


    /**
     * Builds the password prompt. OK launches a fresh PrinterLoginAsync with the typed text, and
     * Cancel, back or cancel finish the Activity.
     */
    public void showAlertDialogPrinterLoginStep(EscprLib.passwordType passwordType, final Activity activity,
                                                boolean isNeedShowTitle) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_edittext, null);

        final EditText text = (EditText) view.findViewById(R.id.edit_text_pass);
        // Masks the input as a password.
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


        String title = "";
        String message = null;

        // Message depends on both the calling operation and the password type, e.g. EC_REGISTER
        // with EPS_APT_RANDOM shows ec_adminpassword_uk_msg.
        switch (identifyFrom){
            case LOGIN_STEP_EC_REGISTER:
                if (passwordType == EscprLib.passwordType.EPS_APT_RANDOM) {
                    message = activity.getApplicationContext().getResources().getString(R.string.ec_adminpassword_uk_msg);
                } else {
                    message = activity.getApplicationContext().getResources().getString(R.string.ec_adminpassword_msg);
                }
                break;
            case LOGIN_STEP_FW_UPDATE:
                if (passwordType == EscprLib.passwordType.EPS_APT_RANDOM) {
                    message = activity.getApplicationContext().getResources().getString(R.string.fw_adminpassword_uk_msg);
                } else {
                    message = activity.getApplicationContext().getResources().getString(R.string.fw_adminpassword_msg);
                }
                break;
        }

        // Show a failure title when logging in again
        if (isNeedShowTitle) {
            title = activity.getApplicationContext().getResources().getString(R.string.login_failed);
        }

        final AlertDialog webConPassDialog =
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setView(view)
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                                    dialog.dismiss();
                                    activity.finish();
                                }
                        )
                        .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                            dialog.dismiss();
                            String pass = text.getText().toString();
                            // Each OK press runs a new task, so its result is handled again by
                            // onPostExecute, reopening this dialog with the failed title if the
                            // login is rejected again.
                            PrinterLoginAsync printerLoginAsync = new PrinterLoginAsync();
                            printerLoginAsync.setSavedPass(pass);
                            printerLoginAsync.setNeedShowTitle(true);
                            printerLoginAsync.execute();
                        })
                        .create();


        // Buttons exist only once the dialog is shown, so OK is disabled here; the field starts
        // empty.
        webConPassDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button b = webConPassDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setEnabled(false); // disable Ok button
            }
        });

        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps OK enabled only while the field has text, so an empty password is never
                // submitted.
                if (!TextUtils.isEmpty(s)) {
                    Button b = webConPassDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setEnabled(true); // enable Ok button
                } else {
                    Button b = webConPassDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setEnabled(false); // disable Ok button
                }
            }
        });


        // Outside taps do not close the dialog; a back-key cancel finishes the Activity, the same
        // as the Cancel button.
        webConPassDialog.setCanceledOnTouchOutside(false);
        webConPassDialog.setOnCancelListener(dialog -> {
            dialog.dismiss();
            activity.finish();
        });
        webConPassDialog.show();
    }


    /**
     * Shows a communication error; both OK and cancel finish the Activity, ending the login flow.
     */
    public void showAlertDialogPrinterLoginStepError(final Activity activity) {
        AlertDialog alertDialog =
                new AlertDialog
                        .Builder(activity)
                        .setMessage(R.string.comm_error)
                        .setPositiveButton(R.string.str_ok, (dialog, which) -> {
                            activity.finish();
                        })
                        .create();

        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setOnCancelListener(dialog -> {
            activity.finish();
        });

        alertDialog.show();
    }

    /**
     * Toggles the R.id.status view; INVISIBLE keeps its layout space. Nothing changes when the
     * Activity or view is absent.
     */
    private void enableProgressText(Activity activity, boolean visible) {
        if (activity != null) {
            View progresstext = activity.findViewById(R.id.status);
            if (progresstext != null) {
                EpLog.d(TAG, "enableProgressText called");
                progresstext.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
        EpLog.w(TAG, "enableProgressText Failed");
    }

}
