/*
 * Decides whether an activity opened by an external intent must go through the license screens
 * and, if so, starts them. For a VIEW, SEND or SEND_MULTIPLE intent without from 3,
 * startLicenseCheckIfFromIntentFilter starts LicenseTopActivity for a result under
 * REQUEST_CODE_LICENSE_CHECK, and the caller must handle that result itself. In every other case
 * the callback is called at once. The callback and the license activity never both run for one
 * call.
 */
package epson.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.epson.iprint.util.EpsonKeyProvider;
import com.epson.mobilephone.common.license.LicenseTopActivity;

public class IprintLicenseManager {
    private static final String LICENSE_STAGING_URL = "https://support.printvendor.example/STAGING_PATH/appinfo/api/v1/legals/";

    public static final int REQUEST_CODE_LICENSE_CHECK = 7294;

    private IprintLicenseManager() {
    }

    /**
     * The intent's int extra "from" defaults to 0 when absent.
     */
    public static void startLicenseCheckIfFromIntentFilter(Activity activity, LicenseCheckCallBack callBack) {

        String action = activity.getIntent().getAction();
        if (action != null) {
            int from = activity.getIntent().getIntExtra("from", 0);
            switch (action) {
                case Intent.ACTION_VIEW:
                case Intent.ACTION_SEND:
                case Intent.ACTION_SEND_MULTIPLE:
                    // "from" value 3 skips the license check
                    if (from != 3) {
                        startLicenseCheckActivity(activity);
                        return;
                    }
            }
            // Reached both for actions not listed and for listed actions with from 3, because that
            // case falls through to the end of the switch.
            callBack.onChecked();
        } else {
            // no action: skip the license check
            callBack.onChecked();
        }
    }

    public static void startLicenseCheckActivity(Activity activity) {
        Context applicationContext = activity.getApplicationContext();
        // Runs before the intent is built, so saved printer data is already cleared when the
        // screens appear.
        IprintLicenseInfo.beforeLicenseCheck(applicationContext);
        Intent intent;
        // The production path passes the application id. The other path passes a version query
        // address built from the test base with app and act parameters.
        if (IprintLicenseInfo.getPreferenceLicenseServerValue().equals(IprintLicenseInfo.PREFERENCE_LICENSE_SERVER_PRODUCTION)) {
            intent = LicenseTopActivity.getStartIntent(applicationContext,
                    new IprintLicenseInfo(), new IprintUserSurveyInfo(),
                    IprintLicenseInfo.API_APPLICATION_ID);
        } else {
            String userId = EpsonKeyProvider.INSTANCE.getLicenseUserId();
            String password = EpsonKeyProvider.INSTANCE.getLicensePassword();
            Uri uri = Uri.parse(LICENSE_STAGING_URL).buildUpon()
                    .appendQueryParameter("app", "YOUR_APPLICATION_ID")
                    .appendQueryParameter("act", "version_android")
                    .build();
            intent = LicenseTopActivity.getStartIntent(applicationContext, new IprintLicenseInfo(),
                    new IprintUserSurveyInfo(), uri.toString());
        }
        // The outcome arrives in the calling activity's onActivityResult with this request code.
        activity.startActivityForResult(intent, REQUEST_CODE_LICENSE_CHECK);
    }

    public interface LicenseCheckCallBack {
        void onChecked();
    }
}
