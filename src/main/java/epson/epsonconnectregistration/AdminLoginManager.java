/*
 * Runs the administrator login against the printer before its cloud-service settings can be
 * changed. The caller sets a listener, then calls willAdminLogin, didAdminLogin or retryAdminLogin
 * for each step. Each step packs a Request, Result and Status into a ProcessValue and hands it to
 * the listener. The password comes from a saved value keyed by serial number, from the caller, or
 * from the serial number itself. Authentication runs in an ECAuthenticationTask, whose outcome is
 * mapped to a result code by updateAdminLoginProcess. When SSL verification fails, the stored
 * password and ProcessValue let a confirmation dialog rerun the same attempt.
 */
package epson.epsonconnectregistration;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import epson.common.SecurePassFactory;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.print.IprintApplication;
import epson.print.MyPrinter;
import epson.print.R;

import java.nio.charset.StandardCharsets;

/**
 * for managing login process
 */
public class AdminLoginManager implements CustomDialog.DialogCallback, CustomDialog.ClickListener {

    /**
     * Only ECConfig leads to an authentication request: tryAdminLoginEx, tryAdminLogin and
     * isRandomPassword all test for it.
     */
    public enum Function {
        FWUpdate,
        ECConfig,
        AutoPowerOn
    }

    /**
     * Step tag carried back in ProcessValue so the listener knows which call produced the report.
     */
    public enum Request {
        WillAdminLogin,
        DidAdminLogin,
        RetryAdminLogin,
        TrySerialLogin,
        TryRandomLogin
    }

    public enum Result {
        Allow,
        Deny,
        Success,
        Failure,
        New,
        Retry
    }

    /**
     * endAdminLoginProcess routes only on this value: None goes to onSuccess and anything else to
     * onFailure, so a Deny or Failure result still arrives through onSuccess.
     */
    public enum Status {
        None,
        ErrorCommunication
    }

    public static class ProcessValue {
        public Request request;
        public Result  result;
        public Status  status;

        public ProcessValue ( Request request ) {
            this.request = request;
        }
    }

    private static class PasswordTypeAPICallException extends Exception {
        public PasswordTypeAPICallException (){}
    }

    public interface AdminLoginListener {
        void onSuccess( AdminLoginManager.ProcessValue value );
        void onFailure( );
    }

    private final Activity   mActivity;
    private final Function   mFunction;
    /**
     * Counts rejected passwords in a row; retryAdminLogin reports Retry instead of New once it
     * exceeds 1. It is reset to 0 on success, on a communication error and by didAdminLogin().
     */
    private       int        mLoginRetryCount = 0;
    private       AdminLoginListener mListener;

    /**
     * Filled from mECParameterValue only after a successful authentication.
     */
    public String                mAuthSessionId             = null;
    /**
     * Shared instance that supplies the root URI, MAC address and HTTPS, SSL and hash flags read
     * by tryAdminLogin4EC and isRandomPassword.
     */
    ECParameterValue                    mECParameterValue     = ECParameterValue.getInstance();
    private String                      mTitle                ="";

    public void setListener(AdminLoginListener l ) {
        mListener = l;
    }

    public AdminLoginManager ( Activity activity, Function function ) {
        this.mFunction = function;
        this.mActivity = activity;
    }

    /**
     * The ProcessValue starts as Deny/None, so false still reaches onSuccess, carrying Deny; true
     * changes it to Allow.
     */
    public void willAdminLogin ( boolean result ){

        ProcessValue value = initProcessValue( Request.WillAdminLogin );
        if ( result ) {
            value.result = Result.Allow;
        }
        endAdminLoginProcess( value );

    }

    /**
     * Looks up a previously saved password keyed by the current printer's serial number and starts
     * a fresh attempt with a zeroed counter.
     */
    public void didAdminLogin() {

        String password  = MyPrinter.getCurPrinter( mActivity ).getSerialNo();
        password         = SecurePassFactory.getSavedPass( mActivity, password );

        mLoginRetryCount = 0;

        didAdminLogin( password );

    }

    /**
     * A non-null password is cut to 128 UTF-8 bytes and sent directly. A null one (nothing saved)
     * falls back to tryAdminLogin, which picks the password by the printer's password type.
     */
    public void didAdminLogin( String password ) {

        ProcessValue value = initProcessValue( Request.DidAdminLogin );

        MyPrinter.getCurPrinter( mActivity ).getIp();

        if ( password != null ) {

            tryAdminLoginEx( passwordCutout( password ), value );

        } else {

            tryAdminLogin( value );

        }

    }

    /**
     * Example: after two -3100 rejections mLoginRetryCount is 2, so the listener gets
     * TryRandomLogin or TrySerialLogin with Retry; after one rejection it gets New.
     */
    public void retryAdminLogin( ) {
        try {
            if ( isRandomPassword() ) {

                retryAdminLogin( Request.TryRandomLogin, ( ( mLoginRetryCount > 1 ) ? true : false ) );

            } else {

                retryAdminLogin( Request.TrySerialLogin, ( ( mLoginRetryCount > 1 ) ? true : false ) );
            }
        } catch (PasswordTypeAPICallException e) {
            endAdminLoginProcess( initProcessValue( Request.DidAdminLogin ) );
        }
    }

    private void retryAdminLogin( Request request, boolean isRetry ) {
        ProcessValue value = initProcessValue( request, ( ( isRetry ) ? Result.Retry : Result.New ), Status.None );
        endAdminLoginProcess( value );
    }

    private void tryAdminLoginEx ( String password, ProcessValue value ) {
        if ( mFunction == Function.ECConfig ) {
            tryAdminLogin4EC( password, value );
        }
    }

    /**
     * When the printer uses a random password, no request is made; the counter is bumped and the
     * listener receives TryRandomLogin/New/None so it can ask the user. Otherwise the serial
     * number is tried as the password.
     */
    private void tryAdminLogin( ProcessValue value ) {

        try {

            if ( isRandomPassword() ) {

                mLoginRetryCount++;

                retryAdminLogin( Request.TryRandomLogin, false );

            } else {
                String password = MyPrinter.getCurPrinter( mActivity ).getSerialNo();
                if ( mFunction == Function.ECConfig ) {
                    tryAdminLogin4EC( password, value );
                }
            }

        } catch (PasswordTypeAPICallException e) {
            endAdminLoginProcess( initProcessValue( Request.DidAdminLogin ) );
        }
    }

    /**
     * The last password and ProcessValue are kept so the SSL dialog's OK button can rerun
     * tryAdminLogin4EC. mECState records which step that rerun resumes.
     */
    String            mPassword;
    ProcessValue      mProcess;
    ECBaseTask.ECState mECState;
    private CustomDialogManager mCustomDialogManager;

    /**
     * Requires mActivity to be an ActivityECConfiguration; the cast fails otherwise. The task's
     * success maps to code 0, ERROR_CANNOT_ENABLE maps to -3100, and any other failure maps to
     * -1100.
     */
    private void tryAdminLogin4EC( String password, ProcessValue process ) {
        mPassword                               = password;
        mProcess                                = process;
        final ActivityECConfiguration activity  = (ActivityECConfiguration) mActivity;
            final ECAuthenticationTask task     = new ECAuthenticationTask(new ECListener() {
                @Override
                public void onSuccess(ECStatus ecStatus) {
                    mAuthSessionId = mECParameterValue.getAuthSessionId();
                    updateAdminLoginProcess(0, process, password);
                }

                @Override
                public void onFailure(ECStatus ecStatus) {
                    if (ecStatus == ECStatus.ERROR_CANNOT_ENABLE) {
                        updateAdminLoginProcess(-3100, process, password);
                    } else {
                        updateAdminLoginProcess(-1100, process, password);
                    }
                }

                @Override
                public void onRetry(ECStatus ecStatus) {
                    mECState = ECBaseTask.ECState.ECAuthentication;
                    // Both retry statuses (HTTPS required and SSL verification failure) lead to
                    // this same dialog. Its callbacks arrive in onCreateDialog and onClickDialog.
                    mCustomDialogManager = CustomDialogManager.initDialog(activity);
                    mCustomDialogManager.showDialog("red_ssl_verification_failure_dialog");
                }
            });
                task.setContext(activity);
                task.setRootUri(mECParameterValue.getRootUri());
                // The value sent is the password with the printer's MAC address appended.
                task.setPass(password + mECParameterValue.getMacAddress());
                task.setHttpsRequired(mECParameterValue.isHttpsRequired());
                task.setSslVerifyFailure(mECParameterValue.isSslVerifyFailure());
                task.setSupportSha256(mECParameterValue.isSupportSha256());
                task.setAuthSessionId(mECParameterValue.getAuthSessionId());
                task.execute();
    }

    private boolean isRandomPassword() throws PasswordTypeAPICallException {
        boolean result = false;
        if ( mFunction == Function.ECConfig ) {
            result = mECParameterValue.isRandomPassword();
        }
        return result;
    }
    /**
     * Example: -3100 gives Failure/None and increments the counter, so the listener's onSuccess
     * sees Failure. -1100 falls to default, giving a null result and ErrorCommunication, so
     * onFailure is called.
     */
    private void updateAdminLoginProcess (int result, ProcessValue value, String password) {

        switch (result) {
        case 0:

            value.result = Result.Success;
            value.status = Status.None;

            String serial = MyPrinter.getCurPrinter( mActivity ).getSerialNo();

            // Storing the accepted password under the serial number lets the next didAdminLogin()
            // reuse it.
            SecurePassFactory.savePrinterLoginPass( mActivity, serial, password );

            mLoginRetryCount = 0;

            break;

        case -3100:

            value.result = Result.Failure;
            value.status = Status.None;

            mLoginRetryCount++;

            break;

        default:

            value.result = null;
            value.status = Status.ErrorCommunication;

            mLoginRetryCount = 0;

            break;
        }

        endAdminLoginProcess( value );

    }

    private void endAdminLoginProcess ( ProcessValue value ) {

        if (value.status == Status.None) {
            mListener.onSuccess( value );
        } else {
            mListener.onFailure( );
        }
    }

    /**
     * WillAdminLogin defaults to Deny/None; every other request defaults to a null result with
     * ErrorCommunication, so a value ended unchanged goes to onFailure.
     */
    private ProcessValue initProcessValue ( Request request ) {

        ProcessValue value;

        if ( request == Request.WillAdminLogin ) {
            value = initProcessValue( request, Result.Deny,  Status.None );
        } else {
            value = initProcessValue( request, null,         Status.ErrorCommunication );
        }

        return value;

    }

    private ProcessValue initProcessValue ( Request request, Result result, Status status ) {

        ProcessValue value = new ProcessValue( request );

        value.result = result;
        value.status = status;

        return value;

    }

    /**
     * Keeps characters while the running UTF-8 byte total stays within 128. Example: 130 ASCII
     * characters keep the first 128; 60 three-byte characters keep 42 (126 bytes), because the
     * 43rd would bring the total to 129.
     */
    private String passwordCutout ( String password ) {

        String[] array  = password.split("" );
        StringBuilder sb = new StringBuilder();
        int len = 0;

        for (String c : array) {
            try {
                len += c.getBytes( StandardCharsets.UTF_8 ).length;
            } catch (Exception e) {
                // If encoding throws, the character is counted as 4 bytes, the longest UTF-8
                // sequence.
                len += 4;
            }
            if (len <= 128) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public CustomDialog.Builder onCreateDialog(String dialogName) {
        String message = "";
        if ("red_ssl_verification_failure_dialog".equals(dialogName)) {
            MyPrinter curPrinter = MyPrinter.getCurPrinter(IprintApplication.getInstance());
            message = mActivity.getResources().getString(R.string.confirmation_self_signed_certificate_msg)
                    .replace("$(MODELNAME)($(IPADDRESS))", (curPrinter.getName() + "(" + curPrinter.getIp() + ")"));
        }
        return new CustomDialog.Builder().setCustomTitle(getCustomTitle()).setMessage(message)
                .setPositiveButton(mActivity.getString(R.string.ok)
                        , this)
                .setNegativeButton(mActivity.getString(R.string.cancel_button)
                        , this)
                .setNotDefaultButtonStyle(true);
    }

    @Override
    public void onClickDialog(String dialogName, int which) {
        switch(dialogName) {
            case "red_ssl_verification_failure_dialog":
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    mCustomDialogManager.dismissDialog(dialogName);
                    mActivity.finish();
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    mCustomDialogManager.dismissDialog(dialogName);
                    if (mECState != null) {
                        switch (mECState) {
                            case ECAuthentication:
                                tryAdminLogin4EC(mPassword, mProcess);
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Margins are in pixels and the text size is in scaled pixels; the title wraps to at most five
     * lines.
     */
    private View getCustomTitle(){
        LinearLayout layout = new LinearLayout( mActivity );
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParams.setMargins( 40,25,40,25 );
        TextView customTitle = new TextView( mActivity );
        customTitle.setText( mTitle );
        customTitle.setTextSize( 17f );
        customTitle.setMaxLines( 5 );
        customTitle.setLayoutParams( layoutParams );
        layout.addView( customTitle );
        return layout;
    }

}
