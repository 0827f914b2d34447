/*
 * Checks, before registration, whether the phone can reach the cloud service and whether the
 * printer can be registered. doInBackground returns early with an ECStatus at the first failing
 * check: a Wi-Fi Direct connection, the service health check, and then a SOAP query to the
 * printer. The printer reply fills fields inherited from ECBaseTask: SHA-256 support, admin mode,
 * and in admin mode the MAC address and password type. onPostExecute then asks for a retry, opens
 * a web page, shows a registration or error dialog, or finishes the activity. The BLE flag narrows
 * which statuses show a dialog.
 */
package epson.epsonconnectregistration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.httpclient.IAHttpClient;
import epson.print.IprintApplication;
import epson.print.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLHandshakeException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * EpsonConnectの環境チェック＆プリンターSTATUSが変更可能状態かどうか確認
 */
public class ECAvailableCheckTask extends ECBaseTask {

    private static final String TAG = "ECAvailableCheckTask";

    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

    private static final int CLIENT_TIME_OUT = 30000;

    /**
     * Form body sent with the health check; the reply body must equal HEALTHCHECK_OK.
     */
    private static final String HEALTHCHECK_BODY = "c=1";

    /**
     * Health-check URL, stored Base64-encoded and decoded at use; the second constant is chosen
     * instead when the application is set to staging.
     */
    private static final String HEALTHCHECK_ENCODE = "aHR0cHM6Ly93d3cuZXBzb25jb25uZWN0LmNvbS9kOGQzYjkwNGJkYzk2YzZjMjc1NTAwYjVhZWZk\n" +
            "M2U0YS92MS9zZXR1cA==\n";

    private static final String HEALTHCHECK_ENCODE2 = "aHR0cHM6Ly9zdGcxLWhyby13MDEuZXBzb25jb25uZWN0LmNvbS9kOGQzYjkwNGJkYzk2YzZjMjc1\n" +
            "NTAwYjVhZWZkM2U0YS92MS9zZXR1cA==\n";

    private static final String HEALTHCHECK_OK = "Open";

    /**
     * When true, only a successful check shows the dialog, and every other error closes the
     * activity without a message.
     */
    private boolean mIsBLEContent;

    private ECListener listener;

    SoapAUTHENTICATIONDataInfo soapAuthentication;

    String printerIP = "";
    String printerSerial = "";

    public void setPrinterIP(String printerIP) {
        this.printerIP = printerIP;
    }

    public void setPrinterSerial(String printerSerial) {
        this.printerSerial = printerSerial;
    }

    public ECAvailableCheckTask(boolean isBleContent) {
        this.mIsBLEContent = isBleContent;
    }

    public void setListener( ECListener listener ) {
        this.listener = listener;
    }

    private static final int AVAILABLE_CHECK_TIME_OUT = 60 * 1000;//1分
    private static final int RETRY_ATTEMPT = 5;

    @Override
    protected ECStatus doInBackground(Void... params) {
        Context context = checkParam();
        if (context == null) {
            return ECStatus.ERROR_UNEXPECTED;
        }
        // 接続先チェック
        String ssid = WiFiDirectManager.getCurSSID( context );
        // An SSID starting with "DIRECT-" means the phone is on the printer's own direct network
        // and cannot reach the internet, so the check stops as ERROR_CANNOT_ENABLE.
        if ( ssid != null && ssid.startsWith( "DIRECT-" ) ) {
            EpLog.w( TAG, "Connected SimpleAP !!" );
            //返答：プリンターエラー
            return ECStatus.ERROR_CANNOT_ENABLE;
        }
        // EpsonConnectが有効か調べる
        {
            String urlHealthCheck;
            try {
                if (IprintApplication.isConnectStaging()) {
                    urlHealthCheck = new String(Base64.decode(HEALTHCHECK_ENCODE2, Base64.DEFAULT), "UTF-8");
                } else {
                    urlHealthCheck = new String(Base64.decode(HEALTHCHECK_ENCODE, Base64.DEFAULT), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return ECStatus.ERROR_UNEXPECTED;
            }
            IAHttpClient.HttpPost client = new IAHttpClient.HttpPost(urlHealthCheck);
            client.setContentType(CONTENT_TYPE_FORM);
            byte[] bytesUTF8 = HEALTHCHECK_BODY.getBytes();
            client.setEntity(bytesUTF8);
            client.setContentLength(bytesUTF8.length);
            try {
                IAHttpClient.HttpResponse responseHealthCheck = httpClient.execute(client);
                // A 200 reply whose body is not exactly "Open" means the service is unavailable
                // (ERROR_CANNOT_ENABLE). A non-200 reply throws and becomes ERROR_COMMUNICATION.
                if (responseHealthCheck.getResponseCode() == 200) {
                    if (!HEALTHCHECK_OK.equals(responseHealthCheck.getEntity().toString())) {
                        EpLog.w(TAG, "EC Service Down");
                        return ECStatus.ERROR_CANNOT_ENABLE;
                    }
                } else {
                    throw new IOException("health_check ResponseCode =  " + responseHealthCheck.getResponseCode());
                }
            } catch (IOException e) {
                e.printStackTrace();
                return ECStatus.ERROR_COMMUNICATION;
            }
        }

        // The printer query uses the endpoint built from the root URI and HTTPS setting held by
        // the base class.
        Uri endpoint = getEndpoint();
        IAHttpClient.HttpPost client = new IAHttpClient.HttpPost(endpoint.toString());
        SoapWEBSETUPDataInfo webSetup = new SoapWEBSETUPDataInfo();
        soapAuthentication = new SoapAUTHENTICATIONDataInfo();
        try {
            String strSoap = SoapRequestFactory.createGetRequest(context, endpoint);

            client.setContentType("application/soap+xml");

            byte[] soapBytes = strSoap.getBytes(Xml.Encoding.UTF_8.name());
            client.setEntity(soapBytes);
            client.setContentLength(soapBytes.length);

            IAHttpClient.HttpResponse response = httpClient.execute(client);
            if (response.getResponseCode() == 200) {
                ByteArrayInputStream stream = new ByteArrayInputStream(response.getEntity().toByteArray());
                webSetup.parseXml(stream);
                // Any printer status other than ERROR_NONE is returned as is, so onPostExecute and
                // createECDialog see it.
                ECStatus ecStatus = webSetup.checkECPrinterStatus();
                if (!ecStatus.equals(ECStatus.ERROR_NONE)) {
                    //返答：プリンターエラー
                    return ecStatus;
                }
                //AUTHENTICATION
                soapAuthentication.parseXml(stream);
                // The MAC address and random-password flag are read only in admin mode; otherwise
                // they keep the base-class values.
                isSupportSha256 = soapAuthentication.isSupportSha256();
                isAdminMode = soapAuthentication.isAdminMode();
                if (isAdminMode) {
                    macAddress = soapAuthentication.getMacAddress();
                    isRandomPassword = soapAuthentication.isRandomPassword();
                }
            } else if (response.getResponseCode() == 400) {
                ByteArrayInputStream stream = new ByteArrayInputStream(response.getEntity().toByteArray());
                soapAuthentication.parseXml(stream);
                if(soapAuthentication.isSoapFaultError(ECSoapFaultStatus.ERROR_HTTPS_REQUIRED)){
                    //返答：HTTPS通信エラー
                    return ECStatus.ERROR_HTTPS_REQUIRED;
                }
            } else if (response.getResponseCode() == 500) {
                // InternalServerError：プリンター非対応エラー
                return ECStatus.ERROR_PRINTER_NOT_SUPPORT_EC;
            } else {
                throw new IOException("soapRequest ResponseCode =  " + response.getResponseCode());
            }
        } catch (SSLHandshakeException e) {
            return ECStatus.ERROR_SSL_VERIFY_FAILURE;
        } catch (IOException e) {
            e.printStackTrace();
            return ECStatus.ERROR_COMMUNICATION;
        } catch (XmlPullParserException e) {
            // Parse Error
            e.printStackTrace();
            return ECStatus.ERROR_UNEXPECTED;
        }
        return ECStatus.ERROR_NONE;
    }

    @Override
    protected void onPostExecute(final ECStatus status) {
        // 画面がまだ有効か？
        final Activity activity = activityWeakReference.get();
        if ( activity != null ) {
            if (!mIsBLEContent) {
                switch (status) {
                    case ERROR_HTTPS_REQUIRED:
                        isHttpsRequired = true;
                        makeParameterValue();
                        listener.onRetry(status);
                      break;
                    case ERROR_SSL_VERIFY_FAILURE:
                        isSslVerifyFailure = true;
                        makeParameterValue();
                        listener.onRetry(status);
                        break;
                    case ERROR_PRINTER_EC_REGISTERED:
                        // 返答：プリンター登録済み
                        openWebPage(activity, Uri.parse("https://www.epsonconnect.com/user/"));
                        activity.finish();
                        break;
                    // Reached by ERROR_NONE and by every other error, including
                    // ERROR_CANNOT_ENABLE and ERROR_COMMUNICATION; createECDialog picks the text.
                    default:
                        // 申請確認画面作成処理
                        createECDialog(status);
                        break;
                }
            } else {
                switch (status) {
                    case ERROR_HTTPS_REQUIRED:
                        isHttpsRequired = true;
                        makeParameterValue();
                        listener.onRetry(status);
                        break;
                    case ERROR_SSL_VERIFY_FAILURE:
                        isSslVerifyFailure = true;
                        makeParameterValue();
                        listener.onRetry(status);
                        break;
                    case ERROR_NONE:
                        createECDialog(status);
                        break;
                    // In BLE mode any other error closes the activity with no dialog.
                    default:
                        activity.finish();
                        break;
                }
            }
        } else {
            EpLog.w( TAG, "activity is null. Maybe activity died" );
        }
    }

    /**
     * ERROR_NONE shows the registration prompt with sign-up and skip buttons. Any other status
     * hides the title and sub-message and shows one error message with a close button:
     * not-supported and admin-mode have their own texts, and every other status gets the
     * communication-error text. Nothing is shown if the activity is gone.
     */
    void createECDialog(final ECStatus status){
        final Activity activity = activityWeakReference.get();
        if (activity != null) {
            View view = activity.getLayoutInflater().inflate(R.layout.dialog_epsonconnect, null);
            TextView tvTitle = (TextView) view.findViewById(R.id.epsonconnect_title_tv);
            TextView tvMessage = (TextView) view.findViewById(R.id.epsonconnect_msg_tv);
            if (mIsBLEContent) {
                tvTitle.setText(R.string.ec_ble_registration_dialog_title);
            }else {
                tvTitle.setText(R.string.ec_registration_dialog_title);
            }
            switch (status) {
                case ERROR_NONE:
                    break;
                default:
                    view.findViewById(R.id.epsonconnect_title_tv).setVisibility(View.GONE);
                    view.findViewById(R.id.epsonconnect_sub_msg_tv).setVisibility(View.GONE);
                    switch (status) {
                        case ERROR_PRINTER_NOT_SUPPORT_EC:
                            tvMessage.setText(R.string.ec_registration_dialog_not_support_ec);
                            break;
                        case ERROR_PRINTER_ADMIN_MODE:
                            tvMessage.setText(R.string.ec_registration_dialog_admin_mode);
                            break;
                        default:
                            tvMessage.setText(R.string.ec_registration_dialog_communication_error);
                            break;
                    }
                    break;
            }
            // Shared by the skip and close buttons and by back-press cancel, so each of them
            // dismisses the dialog and finishes the activity.
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    activity.finish();
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            switch (status) {
                case ERROR_NONE:
                    // Sign-up publishes the collected parameters before onSuccess, so the listener
                    // reads this check's results from the shared parameter value.
                    builder.setNeutralButton(R.string.ec_registration_button_signup, (dialog, which) -> {// 登録
                        if (listener != null) {
                            makeParameterValue();
                            listener.onSuccess(status);
                        }
                    }).setPositiveButton(R.string.ec_registration_button_skip, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { // スキップ
                            cancelListener.onCancel(dialog);
                        }
                    });
                    break;
                default:
                    builder.setNegativeButton( R.string.ec_registration_button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { // 閉じる
                            cancelListener.onCancel(dialog);
                        }
                    });
                    break;
            }
            AlertDialog dialog = builder.create();
            // Tapping outside does not close the dialog, but the back key still cancels it through
            // cancelListener.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(cancelListener);
            // Turns off all-caps styling on the positive and neutral buttons once they exist,
            // which is only after the dialog is shown.
            dialog.setOnShowListener(dialog1 -> {
                AlertDialog tvDialog = (AlertDialog) dialog1;
                Button button = tvDialog.getButton( DialogInterface.BUTTON_POSITIVE );
                button.setAllCaps( false );
                button = tvDialog.getButton( DialogInterface.BUTTON_NEUTRAL );
                button.setAllCaps( false );
            } );
            dialog.show();
        }
    }
}
