/*
 * Decides whether to offer the subscription service for a printer and builds the redirect URL used
 * for it. isSupportSubscription applies three checks in order: the printer name must be in a fixed
 * model list, the default locale's country must be in a fixed country list, and the printer's
 * current status must allow the offer. getReadyPrintUrl puts the locale and fixed client values
 * into a ReadyPrintParams. It then turns them into an https URL on the server name supplied by the
 * application.
 */
package epson.common;

import android.net.Uri;

import com.epson.mobilephone.common.escpr.EPS_READYPRINTINFO;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;

import epson.print.IprintApplication;
import epson.print.inkrpln.GoEpsonClient;

import java.util.Arrays;
import java.util.Locale;

public class ReadyPrintSubscription {
    public static final String EPS_PRINTER_COMM_ERROR = "eps_printer_comm_error";

    // サブスクリプションの契約状態
    public static final int    EPS_SUBSSTATE_NONE                          =      0;
    public static final int    EPS_SUBSSTATE_UNLIMITED_ERRNETWORK          = 950140;
    public static final int    EPS_SUBSSTATE_UNLIMITED_NOAGREEMENT         = 950141;
    public static final int    EPS_SUBSSTATE_UNLIMITED_UNPAID              = 950142;
    public static final int    EPS_SUBSSTATE_UNLIMITED_UNREGISTERD         = 950143;
    public static final int    EPS_SUBSSTATE_UNLIMITED_INCOMM              = 950144;
    public static final int    EPS_SUBSSTATE_UNLIMITED_WAITING_TO_NONSUBS  = 950145;
    public static final int    EPS_SUBSSTATE_UNLIMITED_GRANCEPERIOD        = 951000;
    public static final int    EPS_SUBSSTATE_UNLIMITED_PURCHASED_ERRNETWORK    = 951001;
    public static final int    EPS_SUBSSTATE_UNLIMITED_PURCHASED_NOAGREEMENT   = 951002;
    /**
     * This is the only status in this group that uses a small value, and it equals
     * EPS_SUBSCRIPTION_UNLIMITED_PURCHASED.
     */
    public static final int    EPS_SUBSSTATE_UNLIMITED_PURCHASED               = 3;
    public static final int    EPS_SUBSSTATE_UNLIMITED_PURCHASED_UNPAID        = 951004;
    public static final int    EPS_SUBSSTATE_NOSUBS_WAITING_TO_UNLIMITED_PURCHASED = 951005;

    public static final int EPS_UNLIMITED_PURCHASED_UNREGISTERD = 951003;


    public static final int EPS_SUBSCRIPTION_NONE = 0;
    public static final int EPS_SUBSCRIPTION_READYINK2 = 1;
    public static final int EPS_SUBSCRIPTION_UNLIMITED_LEASE = 2;
    public static final int EPS_SUBSCRIPTION_UNLIMITED_PURCHASED = 3;

    // useful subscription変更直後のレスポンスの種類。
    public static final String EPS_SUBSRESULT_NOCHANGE = "eps_subsresult_nochange";
    public static final String EPS_SUBSRESULT_WAITING_TO_REBOOT = "eps_subsresult_waiting_to_reboot";
    public static final String EPS_SUBSRESULT_NETWORK_ERROR = "eps_subsresult_network_error";
    public static final String EPS_SUBSRESULT_NOCALLED_UPDATE = "eps_subsresult_nocalled_update";

    public static final String PRN_READY_PRINT_INTRODUCTION_URL = "ReadyPrintIntroduction";
    public static final String PRN_READY_PRINT_FAQ_URL = "ReadyPrintFAQ";

    /**
     * Compared against Locale.getDefault().getCountry(), so entries must be upper-case two-letter
     * region codes in the form that method returns.
     */
    private final static String [] countryList = {
            "AT",
            "BE",
            "DE",
            "ES",
            "FR",
            "GB",
            "IE",
            "IT",
            "NL",
    };

    // サブスクリプションサービスに対応しているプリンター
    private final static String [] subscriptionPrinterSupportList = {
            "ET-2710 Series",
            "L3150 Series",
            "ET-2720 Series",
            "L3160 Series",
            "ET-4700 Series",
            "L5190 Series",
            "ET-2750 Series",
            "ET-4750 Series",
            "L6190 Series",
    };

    /**
     * The two static list checks run first, so the printer is queried only when both the model and
     * the region qualify. For example, a listed model on a device whose locale country is "US"
     * returns false without querying the printer.
     */
    public boolean isSupportSubscription(String printerName, MaintainPrinter2 mPrinter) {
        boolean isAvailable  = isPrinterSupportSubscription(printerName);
        isAvailable &= isLocationSupportSubscription(); // 現在地が公開されている地域であるか

        if(!isAvailable) {
            return false;
        }

        EPS_READYPRINTINFO readyInfo = getReadyPrintInfo(mPrinter);
        if(readyInfo == null) return false; // 現在のサブスクリプション情報が取得できないときは表示させない。
        // Only these two statuses allow the offer; every other status, including the network-error
        // and unpaid states, returns false.
        if(readyInfo.subscriptionStatus == EPS_SUBSSTATE_NONE ||
                readyInfo.subscriptionStatus == EPS_SUBSSTATE_UNLIMITED_PURCHASED
        ) {
            return true;
        }
        return false;
    }

    /**
     * Returns null whenever the library call returns non-zero, and the caller must handle that;
     * isSupportSubscription treats null as "do not offer".
     */
    public EPS_READYPRINTINFO getReadyPrintInfo(MaintainPrinter2 mPrinter) {
        /*
         * サブスクリプション契約状態確認
         */
        EPS_READYPRINTINFO eps_readyprintinfo = new EPS_READYPRINTINFO();
        int ret = mPrinter.getMEscpLib().epsGetReadyPrintStatus(eps_readyprintinfo);
        if (ret != 0) {
            return null;
        }
        return eps_readyprintinfo;
    }


    /**
     * 契約を受け付けるプリンターリストと端末地域リスト.
     */

    private static boolean isPrinterSupportSubscription(String printerName) {
        return Arrays.asList(subscriptionPrinterSupportList).contains(printerName);
    }

    private static boolean isLocationSupportSubscription() {
        // Locale#getCountry()で対応している地域であるか確認
        String country = Locale.getDefault().getCountry();
        // The country comes from the default locale, not from the device's location, so changing
        // the device's region setting changes this result.
        return Arrays.asList(countryList).contains(country);
    }

    /**
     * Country and language are read from the default locale at the moment of the call, so a locale
     * change between calls gives different parameters.
     */
    GoEpsonClient.ReadyPrintParams getGoEpsonReadyPrintParams(String prn) {
        GoEpsonClient.ReadyPrintParams readyPrintParams = new GoEpsonClient.ReadyPrintParams();
        Locale locale = Locale.getDefault();
        readyPrintParams.country = locale.getCountry();
        readyPrintParams.language = locale.getLanguage();
        readyPrintParams.cti = "150"; // ClientTypeIdentifier
        readyPrintParams.prn = prn;

        readyPrintParams.osc = "MI"; //Operation System Code
        return readyPrintParams;
    }

    /**
     * readyPrintのリダイレクトに使用するURLを作成.
     */
    private String makeReadyPrintUrl(GoEpsonClient.ReadyPrintParams readyPrintParams, boolean useHttps) {
        Uri.Builder b = new Uri.Builder();
        b.scheme(useHttps ? "https" : "http");
        // encodedAuthority inserts the "host:port" string unchanged, so the colon before the port
        // is not escaped.
        b.encodedAuthority(getServerAndPortString());
        b.path("redirect.aspx");
        if (readyPrintParams.language != null) // nullのときは入れない
            b.appendQueryParameter("LG2", readyPrintParams.language);
        if (readyPrintParams.country != null) // 同様
            b.appendQueryParameter("CN2", readyPrintParams.country);
        b.appendQueryParameter("CTI", readyPrintParams.cti);
        b.appendQueryParameter("PRN", readyPrintParams.prn);
        b.appendQueryParameter("OSC", readyPrintParams.osc);
        return b.build().toString();
    }

    /**
     * サーバネーム:ポートナンバーを返す.
     */

    protected String getServerAndPortString() {
        return IprintApplication.getInstance().getGoEpsonServerName();
    }

    /**
     *
     * @param prn PRN パラメータ
     * @return Readyprintのリダイレクトに使用するURL
     */
    public String getReadyPrintUrl(String prn) {
        GoEpsonClient.ReadyPrintParams readyPrintParams = getGoEpsonReadyPrintParams(prn);
        String url = makeReadyPrintUrl(readyPrintParams, true); // use https
        return url;
    }
}
