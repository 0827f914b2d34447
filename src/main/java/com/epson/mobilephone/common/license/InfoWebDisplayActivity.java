/*
 * Has no layout of its own: it turns a LicenseInfo and a document type into a URI, then either
 * hands it off or explains why it can't. Online, it starts an ACTION_VIEW intent for the URI and
 * finishes at once. Offline, types 1 and 2 show a two-button dialog, each with its own tag string.
 * The dialog's callbacks match on those same tags; both buttons close the activity, and the
 * negative one first copies the URL to the clipboard. mLicensesUrl is set in onCreate and read
 * later by the negative callback.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

/**
 * ライセンス一覧のWEBページの表示
 */
public class InfoWebDisplayActivity extends AppCompatActivity
        implements OffLineTwoButtonDialogFragment.OnClickDialogButtonListener {

    /**
     * These key strings equal those of InfoDisplayActivity, but each activity reads only intents
     * built by its own getStartIntent.
     */
    private static final String PARAM_KEY_LICENSE_INFO = "license_info";
    private static final String PARAM_KEY_DOCUMENT_TYPE = "document_type";
    /**
     * Set in onCreate before either branch, so the dialog callbacks can rely on it.
     */
    private Uri mLicensesUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.setActivityNoEnhancedDarkMode(this);
        super.onCreate(savedInstanceState);

        // Null for a missing intent or missing license_info extra, in which case the activity
        // closes.
        WebDocument webDocument = getWebDocumentFromIntent(getIntent());
        if (webDocument == null) {
            finish();
            return;
        }

        mLicensesUrl = webDocument.getLicensesUrl(this);

        if(Util.isDeviceOnline(this)) {
            // An implicit view intent, opened by whatever app handles the URI's scheme; finishing
            // right after keeps this empty activity off the back stack.
            Intent intent = new Intent(Intent.ACTION_VIEW, mLicensesUrl);
            startActivity(intent);
            finish();
        } else {
            int documentType = webDocument.getDocumentType(this);
            // The tag strings passed here must match the case labels in onClickPositive and
            // onClickNegative, or the button does nothing.
            switch (documentType) {
                case 1:
                    OffLineTwoButtonDialogFragment.show(this,
                            "unable_eula_display",
                            mLicensesUrl.toString());
                    break;
                case 2:
                    OffLineTwoButtonDialogFragment.show(this,
                            "unable_privacy_display",
                            mLicensesUrl.toString());
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onClickPositive(OffLineTwoButtonDialogFragment dialog, String tag) {
        // Any other tag is ignored and leaves the activity open.
        switch (tag) {
            case "unable_eula_display":
            case "unable_privacy_display":
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickNegative(OffLineTwoButtonDialogFragment dialog, String tag) {

        switch (tag) {

            case "unable_eula_display":
            case "unable_privacy_display":
                // The URL is copied before finishing, so the user can open it later once back
                // online.
                Util.copyToClipboard(this, mLicensesUrl.toString());

                finish();
                break;

            default:
                break;

        }

    }

    /**
     * インテントの取得
     * @param context コンテキスト
     * @param licenseInfo ライセンス情報
     * @param documentType 表示するWEBページの種類
     * @return インテント
     */
    @NonNull
    public static Intent getStartIntent(Context context, LicenseInfo licenseInfo, int documentType) {
        // Passes null for the two extra parameters, which the full overload does not write into
        // the intent.
        return getStartIntent(context, licenseInfo, documentType, null, null);
    }

    /**
     * インテントの取得
     * @param context コンテキスト
     * @param licenseInfo ライセンス情報
     * @param documentType 表示するWEBページの種類
     * @param appSpecificTag アプリ固有タグ(不使用)
     * @param refType リファレンスの種類(不使用)
     * @return インテント
     */
    @NonNull
    public static Intent getStartIntent(Context context,
                                        LicenseInfo licenseInfo,
                                        int documentType,
                                        String appSpecificTag,
                                        String refType) {

        // appSpecificTag and refType are accepted but never put into the intent.
        Intent intent = new Intent(context, InfoWebDisplayActivity.class);
        intent.putExtra(PARAM_KEY_LICENSE_INFO, licenseInfo);
        intent.putExtra(PARAM_KEY_DOCUMENT_TYPE, documentType);
        Util.checkActivityNoEnhancedDarkModeAndSetIntent(context, intent);
        return intent;
    }

    @Nullable
    static WebDocument getWebDocumentFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        LicenseInfo licenseInfo = (LicenseInfo)intent.getSerializableExtra(PARAM_KEY_LICENSE_INFO);
        if (licenseInfo == null) {
            return null;
        }

        // A missing document_type defaults to 1, which the offline branch treats as the EULA case.
        int documentType = intent.getIntExtra(PARAM_KEY_DOCUMENT_TYPE, 1);
        return new LicensesWebPage(licenseInfo, documentType);
    }

    public interface WebDocument extends Serializable {

        Uri getLicensesUrl(Context context);

        int getDocumentType(Context context);
    }

    /**
     * Resolves the URL on each call through LicenseInfo.getDocumentString with the stored type;
     * Uri.parse does not validate, so a malformed string still yields a Uri.
     */
    static class LicensesWebPage implements WebDocument {

        private final LicenseInfo mLicenseInfo;
        private final int mDocumentType;

        LicensesWebPage(LicenseInfo licenseInfo, int documentType) {
            mLicenseInfo = licenseInfo;
            mDocumentType = documentType;
        }

        @Override
        public Uri getLicensesUrl(Context context) {
            String urlString = mLicenseInfo.getDocumentString(context, mDocumentType);

            return Uri.parse(urlString);
        }

        @Override
        public int getDocumentType(Context context) {
            return mDocumentType;
        }
    }
}
