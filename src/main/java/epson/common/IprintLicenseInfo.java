/*
 * Gives the license library this app's agreement state, document sources and name. Agreement is
 * judged by comparing the version code saved in IprintAppRecord with the latest license and
 * privacy statement codes. setLatestLicencesVersion puts those codes into static fields, and until
 * it is called both are 0. The server preference, which defaults to production, chooses which
 * document addresses are returned here and which endpoint IprintLicenseManager uses.
 * beforeLicenseCheck clears saved printer data before the check when no agreement is stored.
 */
package epson.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.epson.mobilephone.common.license.DefaultLicenseInfo;

import epson.print.IprintApplication;
import epson.print.R;

public class IprintLicenseInfo extends DefaultLicenseInfo {
    private final static String END_USER_LICENSE_URL = "https://support.printvendor.example/appinfo/legal/eula/index.php?has_adobe=1";
    private final static String PRIVACY_STATEMENT_URL = "https://support.printvendor.example/appinfo/iprint/privacy/PrivacyStatement.php";
    // For test
    private final static String END_USER_LICENSE_URL_STAGING = "https://support.printvendor.example/STAGING_PATH/appinfo/licensecheck/eula/index.php?has_adobe=1";
    private final static String PRIVACY_STATEMENT_URL_STAGING = "https://support.printvendor.example/STAGING_PATH/appinfo/licensecheck/privacy/PrivacyStatement.php";

    /**
     * These are static, so codes set through any instance are seen by all, including the new
     * instance made in isAgreedCurrentVersion.
     */
    private static int LICENSE_VERSION_CODE = 0;
    private static int PRIVACY_STATEMENT_VERSION_CODE = 0;

    public static final String PREFERENCE_LICENSE_SERVER_KEY = "LicenseServerTypeKey";
    public static final String PREFERENCE_LICENSE_SERVER_STAGING = "Staging";
    public static final String PREFERENCE_LICENSE_SERVER_PRODUCTION = "Production";

    public static final String API_APPLICATION_ID = "YOUR_APPLICATION_ID";

    private final int LICENSE_AGREEMENT_NOT_ACCEPTED = 0; // 未同意(ライセンスキー未保存、またはActivityからの戻りキー等の場合も含む)
    @Override
    public int getLicenseAgreement(Context context) {

        IprintAppRecord appRecord = new IprintAppRecord();
        int agreedLicenseVersionCode = appRecord.getLicenseAgreeVersionCode(context);
        boolean savedAgreementBoolean = appRecord.getLicenseAgreementValue(context);
        if (agreedLicenseVersionCode == 0 || !savedAgreementBoolean) {
            // 旧バージョンからのアップデートまたはインストール直後で未同意
            // 戻りキー等で未ライセンス同意
            return -1;
        }
        // With saved code 5: license 6 and privacy 4 give 1; license 5 and privacy 6 give 2;
        // license 6 and privacy 6 give 0. If neither latest code is above 5, the result is 3,
        // which is always the case while both are still 0.
        if (agreedLicenseVersionCode < LICENSE_VERSION_CODE) {
            if (agreedLicenseVersionCode < PRIVACY_STATEMENT_VERSION_CODE) {
                return LICENSE_AGREEMENT_NOT_ACCEPTED;
            }
            return 1; // EULAのみ変更済み
        }
        if (agreedLicenseVersionCode < PRIVACY_STATEMENT_VERSION_CODE) {
            return 2; // プライバシーステートメントのみ変更済み
        }
        return 3; // ライセンス情報変更なし
    }

    @Override
    public void setLicenceAgreement(Context context) {
        // Saving the larger code makes both comparisons pass afterwards. For example, license 7
        // and privacy 5 save 7, so getLicenseAgreement returns 3. If both latest codes are 0, the
        // flag is saved as false with code 0, and getLicenseAgreement keeps returning -1.
        boolean savedAgreementBoolean = LICENSE_VERSION_CODE != 0 || PRIVACY_STATEMENT_VERSION_CODE != 0;
        int maxVersionCode = Math.max(LICENSE_VERSION_CODE, PRIVACY_STATEMENT_VERSION_CODE);
        new IprintAppRecord().setLicenseAgreement(context, maxVersionCode, savedAgreementBoolean);
    }

    @Override
    public String getDocumentString(Context context, int infoType) {
        // Types 1 and 2 return an address chosen by the server preference, while type 3 returns
        // the asset file's text itself. Any other type goes to the base class.
        switch (infoType) {
            case 1: // end user license agreement
                // Any stored value other than Production, not only Staging, selects the test
                // address.
                if (getPreferenceLicenseServerValue().equals(PREFERENCE_LICENSE_SERVER_PRODUCTION)) {
                    return END_USER_LICENSE_URL;
                } else {
                    return END_USER_LICENSE_URL_STAGING;
                }
            case 3: // open source licenses
                return Utils.getAssetsFileContents(context, "oss_license.txt");
            case 2: // privacy statement
                if (getPreferenceLicenseServerValue().equals(PREFERENCE_LICENSE_SERVER_PRODUCTION)) {
                    return PRIVACY_STATEMENT_URL;
                } else {
                    return PRIVACY_STATEMENT_URL_STAGING;
                }
        }
        return super.getDocumentString(context, infoType);
    }

    public static String getPreferenceLicenseServerValue() {
        // Reads through the application singleton rather than a passed context, so static callers
        // can use it. A missing key counts as production.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IprintApplication.getInstance());
        String value = sharedPreferences.getString(PREFERENCE_LICENSE_SERVER_KEY, null);
        if (value == null) {
            return PREFERENCE_LICENSE_SERVER_PRODUCTION;
        }
        return value;
    }

    @Override
    public String getApplicationName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public void setLatestLicencesVersion(Context context, int privacy, int licence) {
        LICENSE_VERSION_CODE = licence;
        PRIVACY_STATEMENT_VERSION_CODE = privacy;
    }

    public static boolean isAgreedCurrentVersion(Context context) {
        // Only result 3, meaning nothing newer than the saved version, counts as agreed.
        return new IprintLicenseInfo().getLicenseAgreement(context) == 3;
    }

    public static void beforeLicenseCheck(Context context) {
        boolean savedAgreementBoolean = new IprintAppRecord().getLicenseAgreementValue(context);
        // Must run before the license screens open, because it clears the stored remote and IP
        // printer information whenever no agreement flag is saved.
        if(!savedAgreementBoolean) {
            // When disagree to license information
            ExternalFileUtils epsonFileUtils = ExternalFileUtils.getInstance(context);
            epsonFileUtils.clearRemotePrintersInfo();
            epsonFileUtils.clearIpPrintersInfo();
        }
    }
}
