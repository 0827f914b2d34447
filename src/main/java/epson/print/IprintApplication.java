package epson.print;

import androidx.multidex.MultiDexApplication;

import com.epson.mobilephone.common.EpLog;

import epson.print.Util.EPLog;

/**
 * Manage Application state.
 *
 */
public class IprintApplication extends MultiDexApplication {

    /**
     * An Application instance
     */
    private static IprintApplication sInstance;

    /**
     * Changed only through setPrinting; starts as false.
     */
    private boolean mPrinting;

    /**
     * These flags are static, so the whole process shares them. isAllowShared is true only while
     * all three are true.
     */
    private static boolean mPhotoAllowShared = true;
    private static boolean mDocumentAllowShared = true;
    private static boolean mWebAllowShared = true;

    //// Stage value
    private static final String STAGE_BETA = "Beta";
    /**
     * With STAGE_FC fixed to "FC", none of the stage checks below can match, so every staging and
     * unlimited-release method returns false.
     */
    private static final String STAGE_FC = "FC";
    private static final String STAGE_FFE = "FFE";
    //// Connect staging setting
    private static final boolean CONNECT_STAGING = false;

    /**
     * @return Staging設定がされていたらtrue
     */
    public static boolean isFWConnectStaging() {
        //noinspection SimplifiableIfStatement,PointlessBooleanExpression
        return (STAGE_FC.equals(STAGE_BETA) || STAGE_FC.equals(STAGE_FFE));
    }

    /**
     * @return Staging設定がされていたらtrue
     */
    public static boolean isConnectStaging() {
        return (STAGE_FC.equals(STAGE_BETA) || STAGE_FC.equals(CONNECT_STAGING));
    }

    /**
     * 分析リクエストの宛先設定
     * 分析データ送信先がstaging設定か本番設定かを判定する。
     *
     * @return Staging設定がされていたらtrue
     */
    public static boolean isAnalyticsConnectStaging() {
        //noinspection SimplifiableIfStatement,PointlessBooleanExpression
        return (STAGE_FC.equals(STAGE_BETA) || STAGE_FC.equals(STAGE_FFE));
    }

    public static boolean isReleaseUnlimited() {
        return STAGE_FC.equals(STAGE_FFE);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance returns null until this runs.
        sInstance = this;

        /* Turn OFF the debug logger. */
        EPLog.setDebuggable(false);
        // These are two separate logger classes, and both are switched off here.
        EpLog.setDebuggable(false);
    }

    public static synchronized IprintApplication getInstance() {
        return sInstance;
    }

    /**
     * host[:port] of the redirect server; the setting standin.goepson.server points it elsewhere
     * (at the stand-in on this machine).
     */
    public String getGoEpsonServerName() {
        return System.getProperty("standin.goepson.server", getString(R.string.go_epson_servername));
    }
    /**
     * Store print state.
     *
     * @param printing true: printing, false: not printing
     */
    public void setPrinting(boolean printing) {
        mPrinting = printing;
    }

    /**
     * Get print state.
     *
     * @return true: printing, false: not printing
     */
    public boolean getPrinting() {
        return mPrinting;
    }

    public static boolean isAllowShared() {
        return (mPhotoAllowShared && mDocumentAllowShared && mWebAllowShared);
    }

    public static void setPhotoAllowShared(boolean PhotoAllowShared) {
        mPhotoAllowShared = PhotoAllowShared;
    }

    public static void setDocumentAllowShared(boolean DocumentAllowShared) {
        mDocumentAllowShared = DocumentAllowShared;
    }

    public static void setWebAllowShared(boolean WebAllowShared) {
        mWebAllowShared = WebAllowShared;
    }
}
