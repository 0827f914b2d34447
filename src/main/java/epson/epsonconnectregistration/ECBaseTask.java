/*
 * Base for background tasks that send SOAP requests to a printer's configuration service and end
 * with an ECStatus. Callers set the activity, root URI and connection flags before execution.
 * Subclasses then call checkParam, post to getEndpoint through httpClient, and use getLang for the
 * request language. makeParameterValue copies the current settings into the process-wide
 * ECParameterValue singleton, so a task created later can be built with the same flags, for
 * example after a retry that switches to HTTPS.
 */
package epson.epsonconnectregistration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.LocaleList;

import com.epson.mobilephone.common.EpLog;

import epson.common.RxAsynctask;
import epson.common.httpclient.IAHttpClient;

import java.lang.ref.WeakReference;

public abstract class ECBaseTask extends RxAsynctask<Void, Void, ECStatus> {
    private static final String TAG = "ECBaseTask";

    static final String BASE_URI_CONFIG_SERVICE = "Epson_WS_Config";
    static final String CONTENT_TYPE_SOAP = "application/soap+xml";

    /**
     * Held weakly so that a task outliving its activity does not keep it alive; it stays null
     * until setContext runs, which checkParam and subclasses assume has happened.
     */
    WeakReference<Activity> activityWeakReference = null;

    Uri rootUri = null;

    boolean isAdminMode = false;
    boolean isRandomPassword = false;
    String macAddress = null;

    boolean isHttpsRequired = false;
    boolean isSslVerifyFailure = false;
    protected ECParameterValue mECParameterValue = ECParameterValue.getInstance();

    boolean isSupportSha256 = false;
    String authSessionId = "";

    public enum ECState {
        ECAvailable,
        ECAuthentication,
        ECConfiguration,
    }

    public void setContext(final Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
    }

    public void setRootUri(final Uri uri) {
        rootUri = uri;
    }

    /**
     * Replaced by setSslVerifyFailure, so that setter must run before execution for requests to go
     * through the client built with its flag.
     */
    IAHttpClient httpClient = new IAHttpClient();

    /**
     * Returns the activity as a Context only while it is still alive and a root URI has been set;
     * a null result tells the caller to give up.
     */
    Context checkParam() {
        Context context = activityWeakReference.get();
        if (context == null) {
            return null;
        }

        if (rootUri == null) {
            return null;
        }

        return context;
    }

    public void setHttpsRequired(boolean httpsRequired) {
        this.isHttpsRequired = httpsRequired;
    }

    public void setSslVerifyFailure(boolean sslVerifyFailure) {
        httpClient = new IAHttpClient(sslVerifyFailure);
        this.isSslVerifyFailure = sslVerifyFailure;
    }

    public void setSupportSha256(boolean supportSha256) {
        this.isSupportSha256 = supportSha256;
    }

    public void setAuthSessionId(String authSessionId) {
        this.authSessionId = authSessionId;
    }

    /**
     * Appends BASE_URI_CONFIG_SERVICE to the root as one encoded path segment, so every request
     * goes to that fixed service path under the printer's root.
     */
    Uri getEndpoint() {
        return Uri.withAppendedPath(rootUri, BASE_URI_CONFIG_SERVICE);
    }

    void openWebPage(final Activity activity, final Uri uri) {
        EpLog.d(TAG, "Open WebConfig uri = " + uri.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    /**
     * Builds a five-character language-country tag, falling back to en-US. The first locale's tag
     * is used as it is when it is five long, such as ja-JP. A three-part tag keeps its first and
     * last parts. Otherwise the legacy locale's language and country are joined, and a result that
     * is still not five long becomes en-US; for example, "en" with an empty country gives "en-",
     * which then becomes en-US.
     */
    String getLang(final Context context) {
        Configuration configuration = context.getResources().getConfiguration();

        String lang = "en-US";
        if (configuration != null) {
            LocaleList localeList = configuration.getLocales();
            if (localeList.size() > 0) {
                lang = localeList.get(0).toLanguageTag();
            }
        }

        if (lang != null && lang.length() != 5) {
            // e.g. "zh-Hant-TW" -> "zh-TW"
            String[] split = lang.split("-");
            if (split.length > 2) {
                lang = String.format("%s-%s", split[0], split[2]);
            }

            if (lang.length() != 5) {
                lang = String.format("%s-%s", configuration.locale.getLanguage(), configuration.locale.getCountry());
            }
        }
        if (lang == null || lang.length() != 5) {
            lang = "en-US";
        }

        EpLog.d(TAG, "getLang: " + lang);
        return lang;
    }

    protected void makeParameterValue() {
        if (mECParameterValue != null) {
            mECParameterValue.setRootUri(rootUri);
            mECParameterValue.setAdminMode(isAdminMode);
            mECParameterValue.setRandomPassword(isRandomPassword);
            mECParameterValue.setMacAddress(macAddress);
            mECParameterValue.setHttpsRequired(isHttpsRequired);
            mECParameterValue.setSslVerifyFailure(isSslVerifyFailure);
            mECParameterValue.setSupportSha256(isSupportSha256);
            mECParameterValue.setAuthSessionId(authSessionId);
        }
    }
}
