/*
 * Turns on the printer's cloud service and hands the user to its registration page. doInBackground
 * posts a SetRequest carrying the UI language and auth session id, then polls with GetRequest
 * until the printer stops reporting progress, and keeps the registration URI on success. On
 * success, onPostExecute shows a dialog that opens that URI. HTTPS-required and SSL-verification
 * failures set the matching flag, save the settings to ECParameterValue and ask the listener to
 * retry, and every other status goes to onFailure. A status text view is shown while the task
 * runs.
 */
package epson.epsonconnectregistration;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Xml;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.epson.mobilephone.common.EpLog;

import epson.common.httpclient.IAHttpClient;
import epson.print.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.xmlpull.v1.XmlPullParserException;

public class ECConfigurationTask extends ECBaseTask {
    private static final String TAG = "ECConfigurationTask";
    /**
     * Polling limit: the do-while sends at most six GetRequests and sleeps 5 seconds after each
     * in-progress reply, so the waiting is bounded at about 30 seconds of sleep.
     */
    private static final int MAX_RETRY = 6;
    private static final int CHECK_INTERVAL = 5000; // 5 sec

    private Uri registrationUri;
    private ECListener listener;

    public void setListener(ECListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        enableProgressText(true);
    }

    /**
     * Toggles the view with id status; INVISIBLE rather than GONE keeps its layout space. Only a
     * warning is logged when the activity is gone or the view is absent.
     */
    void enableProgressText(boolean flag) {
        Activity activity = activityWeakReference.get();
        if (activity != null) {
            View statusTextView = activity.findViewById(R.id.status);
            if (statusTextView != null) {
                EpLog.d(TAG, "enableProgressText called");
                statusTextView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
                return;
            }
        }
        EpLog.w(TAG, "enableProgressText Failed");
    }

    @Override
    protected ECStatus doInBackground(final Void... params) {
        Context context = checkParam();
        if (context == null) {
            return ECStatus.ERROR_UNEXPECTED;
        }

        Uri endPoint = getEndpoint();

        // One post object is reused for both requests, so the content type, body and length are
        // set again before each send.
        IAHttpClient.HttpPost httpPost = new IAHttpClient.HttpPost(endPoint.toString());
        SoapWEBSETUPDataInfo webSetupDataInfo = new SoapWEBSETUPDataInfo();
        try {
            // Send SetRequest to start configuration
            String xml = SoapRequestFactory.createSetRequestWEBSETUP(context, endPoint, getLang(context), authSessionId);
            httpPost.setContentType(CONTENT_TYPE_SOAP);
            byte[] byteArray = xml.getBytes(Xml.Encoding.UTF_8.name());

            httpPost.setEntity(byteArray);
            httpPost.setContentLength(byteArray.length);

            IAHttpClient.HttpResponse httpResponse = httpClient.execute(httpPost);

            // A 200 reply must report success in its return value; otherwise enabling is refused
            // without polling.
            if (httpResponse.getResponseCode() == 200) {

                ByteArrayInputStream bais = new ByteArrayInputStream(httpResponse.getEntity().toByteArray());
                webSetupDataInfo.parseXml(bais);


                if(!webSetupDataInfo.getRetVal()) {
                    EpLog.w(TAG, "Failed enable EC 1");
                    return ECStatus.ERROR_CANNOT_ENABLE;
                }

            } else if (httpResponse.getResponseCode() == 400) {
                // A 400 reply carries a SOAP fault, and each of the two recognised faults ends the
                // task with its own status so that onPostExecute can react to it.
                ByteArrayInputStream bais = new ByteArrayInputStream(httpResponse.getEntity().toByteArray());
                webSetupDataInfo.parseXml(bais);

                if (webSetupDataInfo.isSoapFaultError(ECSoapFaultStatus.ERROR_HTTPS_REQUIRED)) {
                    return ECStatus.ERROR_HTTPS_REQUIRED;
                } else if (webSetupDataInfo.isSoapFaultError(ECSoapFaultStatus.ERROR_INVALID_AUTH_SESSION_ID)) {
                    return ECStatus.ERROR_INVALID_AUTH_SESSION_ID;
                }

            } else {
                // Any other HTTP code is turned into an IOException, so it is reported as
                // ERROR_COMMUNICATION.
                throw new IOException("soapRequest ResponseCode =  " + httpResponse.getResponseCode());
            }

            // retry counts GetRequests; the loop breaks as soon as a reply is no longer in
            // progress, and that reply stays parsed in webSetupDataInfo.
            int retry = 0;
            do {
                // Send GetRequest to wait until configuration completed
                xml = SoapRequestFactory.createGetRequestWEBSETUP(context, endPoint);
                httpPost.setContentType(CONTENT_TYPE_SOAP);
                byte[] byteArray2 = xml.getBytes(Xml.Encoding.UTF_8.name());

                httpPost.setEntity(byteArray2);
                httpPost.setContentLength(byteArray2.length);

                IAHttpClient.HttpResponse httpResponse2 = httpClient.execute(httpPost);

                if (httpResponse2.getResponseCode() != 200) {
                    throw new IOException("soapRequest ResponseCode =  " + httpResponse2.getResponseCode());
                }

                ByteArrayInputStream bais2 = new ByteArrayInputStream(httpResponse2.getEntity().toByteArray());
                webSetupDataInfo.parseXml(bais2);
                if (!webSetupDataInfo.inProgress()) {
                    break;
                }

                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (++retry < MAX_RETRY);

        } catch (SSLHandshakeException e) {
            // SSLHandshakeException is a subclass of IOException, so this handler must come before
            // the IOException one, or handshake failures would be reported as communication
            // errors.
            return ECStatus.ERROR_SSL_VERIFY_FAILURE;
        } catch (IOException e) {
            e.printStackTrace();
            return ECStatus.ERROR_COMMUNICATION;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return ECStatus.ERROR_UNEXPECTED;
        }

        // The outcome comes from the last parsed reply, whether the loop ended on a finished reply
        // or by running out of polls.
        if (!webSetupDataInfo.isSucceeded()) {
            EpLog.w(TAG, "Failed enable EC 2");
            return ECStatus.ERROR_CANNOT_ENABLE;
        }

        registrationUri = webSetupDataInfo.getRegistrationUri();
        return ECStatus.ERROR_NONE;
    }

    @Override
    protected void onPostExecute(final ECStatus status) {
        // The progress text is hidden before the activity check; when the activity is gone, this
        // is a no-op that logs a warning.
        enableProgressText(false);
        Activity activity = activityWeakReference.get();
        if (activity == null) {
            EpLog.w(TAG, "activity is null. Maybe activity died");
            return;
        }

        if (ECStatus.ERROR_NONE.equals(status)) {
            EpLog.d(TAG, "Succeed Configuration");

            // The dialog cannot be cancelled, so the only way out is Next, which opens the
            // registration URI in a viewer and closes the activity.
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.ec_enabled_title)
                    .setMessage(R.string.ec_enabled_message)
                    .setPositiveButton(R.string.str_next, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openWebPage(activity, registrationUri);
                            activity.finish();
                        }
                    })
                    .create();
                    dialog.setCancelable(false);
                    dialog.show();
        } else if (ECStatus.ERROR_HTTPS_REQUIRED.equals(status)) {
            // The flag is stored in ECParameterValue before onRetry so that a task built for the
            // retry can pick up HTTPS.
            isHttpsRequired = true;
            makeParameterValue();
            listener.onRetry(status);
        } else if (ECStatus.ERROR_SSL_VERIFY_FAILURE.equals(status)) {
            // Handled like the HTTPS case, so a task built for the retry gets a client created
            // with this flag set.
            isSslVerifyFailure = true;
            makeParameterValue();
            listener.onRetry(status);
        }
        else {
            // Every other status, including ERROR_INVALID_AUTH_SESSION_ID and ERROR_CANNOT_ENABLE,
            // reaches onFailure, so setListener must have been called before execution.
            EpLog.d(TAG, "Failed Configuration");
            listener.onFailure(status);
        }


    }
}
