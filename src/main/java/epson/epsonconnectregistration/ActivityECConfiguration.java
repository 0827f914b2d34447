/*
 * Configures the current printer's EC service through a chain of asynchronous callbacks. onCreate
 * stores the printer IP and serial in the shared ECParameterValue and starts ECAvailableCheckTask.
 * When it succeeds, AdminLoginManager decides whether an admin login is needed and asks for a
 * password through PassInputDialogFragment when it is; after a successful or skipped login,
 * ECConfigurationTask runs. Either task may ask for a retry: mECState records which step to rerun,
 * and an SSL verification failure asks the user first. Failures show a dialog whose OK finishes
 * the activity, and back presses are ignored.
 */
package epson.epsonconnectregistration;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import epson.common.IPAddressUtils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.print.ActivityOnBackImpl;
import epson.print.IprintApplication;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.ViewUtils;

public class ActivityECConfiguration
        extends ActivityOnBackImpl
        implements PassInputDialogFragment.OnClickDialogButtonListener, CustomDialog.DialogCallback, CustomDialog.ClickListener {

    /**
     * Intent extra key; the boolean read under it is passed to every availability check.
     */
    public static final String INTENT_EC_BLE_CONTENT = "Epson-Connect-BLE-Content";

    /**
     * Step to rerun after the user accepts the SSL warning; null until some task calls onRetry.
     */
    ECBaseTask.ECState mECState;

    private static final String TAG = ActivityECConfiguration.class.getSimpleName();
    private static final String DIALOG_TAG = "PASS_INPUT_DIALOG";

    /**
     * Shared singleton; the retry paths and startECConfigure read the HTTPS, SSL, SHA-256, session
     * and root-URI values from it.
     */
    ECParameterValue mECParameterValue = ECParameterValue.getInstance();
    AdminLoginManager mAdminLoginManager;

    private CustomDialogManager mCustomDialogManager;
    private String mTitle = "";
    private boolean isBLEContent = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_service);
        ViewUtils.setWindowInsets(this);

        isBLEContent = getIntent().getBooleanExtra(INTENT_EC_BLE_CONTENT, false);

        mAdminLoginManager = new AdminLoginManager(this, AdminLoginManager.Function.ECConfig);
        mAdminLoginManager.setListener(getAdminLoginListener());

        mCustomDialogManager = CustomDialogManager.initDialog(this);

        MyPrinter curPrinter = MyPrinter.getCurPrinter(this);
        // Without an IP nothing can be checked; the return stops any task from starting.
        if (curPrinter.getIp() == null) {
            finish();
            return;
        }
        Uri rootURI = Uri.parse(IPAddressUtils.buildURL("http", curPrinter.getIp(), ""));

        if (rootURI != null) {
            String mPrinterIP = curPrinter.getIp();
            String mPrinterSerial = curPrinter.getSerialNo();
            mECParameterValue.setPrinterIP(mPrinterIP);
            mECParameterValue.setSerialNo(mPrinterSerial);

            // The first check always uses plain http, with every flag false and no session id;
            // later retries take these values from mECParameterValue.
            exeECAvailableCheck(rootURI, isBLEContent, mPrinterIP, mPrinterSerial, false, false, false, null);
        }

    }


    @Override
    public void finish() {
        super.finish();
        // Disables the closing transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBack(OnBackPressedCallback onBackPressedCallback) {
        // Back presses are ignored on this screen
    }

    private void exeECAvailableCheck(Uri baseUrl, boolean isBLEContent, String mPrinterIP, String mPrinterSerial,
                                     boolean isHttpsRequired, boolean isSslVerifyFailure, boolean isSupportSha256, String authSessionId) {
        ECAvailableCheckTask ecAvailableCheckTask = new ECAvailableCheckTask(isBLEContent);
        ecAvailableCheckTask.setContext(this);
        ecAvailableCheckTask.setRootUri(baseUrl);
        ecAvailableCheckTask.setPrinterIP(mPrinterIP);
        ecAvailableCheckTask.setPrinterSerial(mPrinterSerial);
        ecAvailableCheckTask.setHttpsRequired(isHttpsRequired);
        ecAvailableCheckTask.setSslVerifyFailure(isSslVerifyFailure);
        ecAvailableCheckTask.setSupportSha256(isSupportSha256);
        ecAvailableCheckTask.setAuthSessionId(authSessionId);
        ecAvailableCheckTask.setListener(ECAvailableListener());
        ecAvailableCheckTask.execute();
    }

    private ECListener ECAvailableListener() {
        return new ECListener() {
            @Override
            public void onSuccess(ECStatus status) {
                // Only a successful availability check leads on to the admin-login decision.
                mAdminLoginManager.willAdminLogin(mECParameterValue.isAdminMode());
            }

            @Override
            public void onFailure(ECStatus status) {
                finish();
            }

            @Override
            public void onRetry(ECStatus status) {
                mECState = ECBaseTask.ECState.ECAvailable;
                // An SSL failure waits for the user's choice in the dialog; any other retry status
                // reruns the check at once.
                if (status.equals(ECStatus.ERROR_SSL_VERIFY_FAILURE)) {
                    mCustomDialogManager.showDialog("red_ssl_verification_failure_dialog");
                } else {
                    startECAvailableCheck();
                }
            }
        };
    }

    private void startECAvailableCheck() {
        boolean isHttpsRequired = mECParameterValue.isHttpsRequired();
        boolean isSslVerifyFailure = mECParameterValue.isSslVerifyFailure();
        boolean isSupportSha256 = mECParameterValue.isSupportSha256();
        String authSessionId = mECParameterValue.getAuthSessionId();
        String mPrinterIP = mECParameterValue.getPrinterIP();
        String mPrinterSerial = mECParameterValue.getSerialNo();

        // Rebuilds the URL so that a retry that now needs HTTPS uses the https scheme.
        exeECAvailableCheck(getBaseUrl(isHttpsRequired), isBLEContent, mPrinterIP, mPrinterSerial,
                isHttpsRequired, isSslVerifyFailure, isSupportSha256, authSessionId);
    }

    private AdminLoginManager.AdminLoginListener getAdminLoginListener() {
        return new AdminLoginManager.AdminLoginListener() {
            @Override
            public void onSuccess(AdminLoginManager.ProcessValue processValue) {
                // WillAdminLogin Allow proceeds to login, Deny skips login and configures.
                // TrySerialLogin and TryRandomLogin open the password dialog, with a "login
                // failed" reason on Retry. DidAdminLogin Success configures, Failure asks the
                // manager to retry.
                switch (processValue.request) {
                    case WillAdminLogin:
                        switch (processValue.result) {
                            case Allow:
                                mAdminLoginManager.didAdminLogin();
                                break;
                            case Deny:
                                startECConfigure();
                                break;
                        }
                        break;
                    case TrySerialLogin: {
                        String reason = null;
                        if (processValue.result == AdminLoginManager.Result.Retry) {
                            reason = getString(R.string.login_failed);
                        }
                        String message = getString(R.string.ec_adminpassword_msg);
                        // Both password prompts share DIALOG_TAG; they differ only in the message
                        // string.
                        PassInputDialogFragment.show(ActivityECConfiguration.this, DIALOG_TAG, reason, message);
                    }
                    break;
                    case TryRandomLogin: {
                        String reason = null;
                        if (processValue.result == AdminLoginManager.Result.Retry) {
                            reason = getString(R.string.login_failed);
                        }
                        String message = getString(R.string.ec_adminpassword_uk_msg);
                        PassInputDialogFragment.show(ActivityECConfiguration.this, DIALOG_TAG, reason, message);
                    }
                    break;
                    case DidAdminLogin:
                        switch (processValue.result) {
                            case Success:
                                startECConfigure();
                                break;
                            case Failure:
                                mAdminLoginManager.retryAdminLogin();
                                break;
                        }
                        break;
                }
            }

            @Override
            public void onFailure() {
                mCustomDialogManager.showDialog("printer_registration_failed");
            }
        };
    }

    @Override
    public void onClickPositive(String password) {
        // The typed password goes to the manager, whose result returns through onSuccess as
        // DidAdminLogin.
        mAdminLoginManager.didAdminLogin(password);
    }

    @Override
    public void onClickNegative() {
        finish();
    }


    @Override
    public CustomDialog.Builder onCreateDialog(String dialogTag) {
        switch (dialogTag) {
            case "printer_registration_failed":
                mTitle = getString(R.string.ec_enabling_error_title);
                String errorMessage = getString(R.string.ec_enabling_error_message);

                return new CustomDialog.Builder().setTitle(mTitle).setMessage(errorMessage).setPositiveButton(getString(R.string.ok), this).setNotDefaultButtonStyle(true).setCancelable(false);

            case "red_ssl_verification_failure_dialog":
                MyPrinter curPrinter = MyPrinter.getCurPrinter(IprintApplication.getInstance());
                String replaceText = curPrinter.getName() + "(" + curPrinter.getIp() + ")";

                String message = getResources().getString(R.string.confirmation_self_signed_certificate_msg).replace("$(MODELNAME)($(IPADDRESS))", replaceText);

                return new CustomDialog.Builder().setMessage(message).setPositiveButton(getString(R.string.ok), this).setNegativeButton(getString(R.string.cancel_button), this).setNotDefaultButtonStyle(true).setCancelable(false);

            default:
                return null;
        }
    }


    /**
     * The registration-failed dialog finishes on OK. For the SSL dialog, Cancel finishes, and OK
     * reruns the step recorded in mECState.
     */
    @Override
    public void onClickDialog(String dialogTag, int which) {
        switch (dialogTag) {
            case "printer_registration_failed":
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
                break;
            case "red_ssl_verification_failure_dialog":
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    mCustomDialogManager.dismissDialog(dialogTag);
                    finish();
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    mCustomDialogManager.dismissDialog(dialogTag);

                    if (mECState != null) {
                        switch (mECState) {
                            case ECAvailable:
                                startECAvailableCheck();
                                break;
                            case ECConfiguration:
                                startECConfigure();
                                break;
                        }
                    }
                }
                break;
        }

    }

    /**
     * Wraps mTitle in a TextView with 40/25 margins, capped at five lines.
     */
    private View getCustomTitle() {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(40, 25, 40, 25);

        TextView contentTitle = new TextView(this);
        contentTitle.setText(mTitle);
        contentTitle.setTextSize(17);
        contentTitle.setMaxLines(5);
        contentTitle.setLayoutParams(linearLayoutParams);
        linearLayout.addView(contentTitle);

        return linearLayout;
    }


    /**
     * Listener for the configuration step: onSuccess does nothing, failure shows the
     * registration-failed dialog, and retries follow the same SSL rule as the availability check.
     */
    private ECListener ECConfigurationListener() {
        return new ECListener() {
            @Override
            public void onSuccess(ECStatus status) {

            }

            @Override
            public void onFailure(ECStatus status) {
                mCustomDialogManager.showDialog("printer_registration_failed");
            }

            @Override
            public void onRetry(ECStatus status) {
                mECState = ECBaseTask.ECState.ECConfiguration;
                if (status.equals(ECStatus.ERROR_SSL_VERIFY_FAILURE)) {
                    mCustomDialogManager.showDialog("red_ssl_verification_failure_dialog");
                } else {
                    startECConfigure();
                }
            }
        };
    }


    /**
     * Unlike the availability check, the URI and connection flags all come from mECParameterValue
     * rather than from the current printer.
     */
    void startECConfigure() {
        ECConfigurationTask task = new ECConfigurationTask();
        task.setContext(this);
        task.setRootUri(mECParameterValue.getRootUri());
        task.setHttpsRequired(mECParameterValue.isHttpsRequired());
        task.setSslVerifyFailure(mECParameterValue.isSslVerifyFailure());
        task.setSupportSha256(mECParameterValue.isSupportSha256());
        task.setAuthSessionId(mECParameterValue.getAuthSessionId());
        task.setListener(ECConfigurationListener());
        task.execute();
    }

    /**
     * Scheme follows the flag: true gives https, false gives http, with the current printer's IP
     * as host.
     */
    public Uri getBaseUrl(boolean isHttpsRequired) {
        MyPrinter curPrinter = MyPrinter.getCurPrinter(this);
        if (curPrinter.getIp() == null) {
            finish();
        }
        return Uri.parse(IPAddressUtils.buildURL(isHttpsRequired ? "https" : "http", curPrinter.getIp(), ""));
    }
}
