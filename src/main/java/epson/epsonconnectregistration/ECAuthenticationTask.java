/*
 * Sends the admin password to the printer as a SOAP authentication request and reports the outcome
 * to an ECListener on the UI thread. doInBackground turns the HTTP status and the parsed SOAP
 * reply into an ECStatus. onPostExecute then maps that status to onSuccess, onRetry or onFailure,
 * and only does so while the activity is still alive.
 */
package epson.epsonconnectregistration;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import com.epson.mobilephone.common.EpLog;

import epson.common.httpclient.IAHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.xmlpull.v1.XmlPullParserException;

public class ECAuthenticationTask extends ECBaseTask {

    private static final String TAG = "ECAuthenticationTask";

    ECListener listener;
    /**
     * Holds the text the caller passes, which AdminLoginManager builds as password plus MAC
     * address.
     */
    String mPass;

    public void setPass(String pass) {
        this.mPass = pass;
    }

    public ECAuthenticationTask(ECListener listener){
        this.listener = listener;
    }

    @Override
    protected ECStatus doInBackground(Void... params) {
        // checkParam returns null when the task's required settings are missing, and the task then
        // ends as ERROR_UNEXPECTED.
        Context context = checkParam();
        if( context == null ){
            return ECStatus.ERROR_UNEXPECTED;
        }

        Uri endpoint = getEndpoint();

        IAHttpClient.HttpPost client = new IAHttpClient.HttpPost( endpoint.toString() );

        SoapAUTHENTICATIONDataInfo authentication = new SoapAUTHENTICATIONDataInfo();
        try {
            String strSoap = SoapRequestFactory.createSetRequestAUTHENTICATION(context, endpoint, mPass, isSupportSha256);

            client.setContentType("application/soap+xml");

            byte[] soapBytes = strSoap.getBytes( Xml.Encoding.UTF_8.name() );
            client.setEntity(soapBytes);
            client.setContentLength(soapBytes.length);
            IAHttpClient.HttpResponse response = httpClient.execute(client);

            if (response.getResponseCode() == 200) {
                authentication.parseXml(new ByteArrayInputStream(response.getEntity().toByteArray()));
            } else if (response.getResponseCode() == 400 ) {
                authentication.parseXml(new ByteArrayInputStream(response.getEntity().toByteArray()));
                if(authentication.isSoapFaultError(ECSoapFaultStatus.ERROR_HTTPS_REQUIRED)){
                    //返答：HTTPS通信エラー
                    return ECStatus.ERROR_HTTPS_REQUIRED;
                }
            } else{
                // Any status other than 200 or 400 is turned into an IOException, which ends as
                // ERROR_COMMUNICATION.
                throw new IOException("soapRequest ResponseCode =  " + response.getResponseCode());
            }

            if (!authentication.isAuthSucceeded()){
                EpLog.w( TAG, "Failed Authentication" );
                return ECStatus.ERROR_CANNOT_ENABLE;
            } else {
                // Stored in the base-class field; the success path's makeParameterValue runs
                // before listener.onSuccess, which reads the session id from the shared parameter
                // value.
                authSessionId = authentication.getAuthSessionId();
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
    protected void onPostExecute(ECStatus status) {
        // 画面がまだ有効か？
        Activity activity = activityWeakReference.get();
        if ( activity != null ) {
            if (ECStatus.ERROR_NONE.equals(status)) {
                makeParameterValue();
                listener.onSuccess(status);
            } else if (ECStatus.ERROR_HTTPS_REQUIRED.equals(status)) {
                isHttpsRequired = true;
                makeParameterValue();
                listener.onRetry(status);
            } else if (ECStatus.ERROR_SSL_VERIFY_FAILURE.equals(status)) {
                isSslVerifyFailure = true;
                makeParameterValue();
                listener.onRetry(status);
            } else {
                EpLog.d(TAG, "Failed Authentication");
                listener.onFailure(status);
            }
        } else {
            EpLog.w( TAG, "activity is null. Maybe activity died" );
        }
    }
}
