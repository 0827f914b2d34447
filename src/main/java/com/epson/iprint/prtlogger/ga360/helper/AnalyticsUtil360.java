/*
 * Builds Google Analytics hits for printing, scanning, copying, repeat copy, screen views, taps
 * and printer setup, and sends them through one shared Tracker. Every public sender except
 * sendSetup first checks NewLoggerController.isLoggerEnabled(). Each sender then gets an event or
 * screen-view builder that already carries the persistent UUID dimension, and sometimes a debug
 * dimension. It fills category, action, label and custom dimensions from its input and sends the
 * result through getDefaultTracker. Print logging takes two steps: savePrintInfo stores the sheet
 * count and the connection path in AnalyticsPreferences, and sendPrintLog later reads them and
 * sends nothing while the count is zero or less. Numeric codes are turned into report strings by
 * switch helpers that return "" for unknown codes.
 */
package com.epson.iprint.prtlogger.ga360.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.epson.iprint.prtlogger.helper.AnalyticsPreferences;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.impl.NewLoggerController;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.PrintLog;
import com.epson.iprint.prtlogger.model.SetUpPath;
import com.epson.iprint.prtlogger.model.SetUpResult;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import epson.print.IprintApplication;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.copy.Component.ecopycomponent.CopyParams;
import epson.print.rpcopy.Component.ecopycomponent.RepeatCopyAnalyticsParams;
import epson.print.screen.PrintProgress;
import epson.print.screen.PrintSetting;
import epson.scan.lib.I1ScanParams;

import java.util.UUID;

/**
 * All members are static, and the cached tracker is the only mutable state. The application
 * context always comes from IprintApplication.getInstance().
 */
public class AnalyticsUtil360 {
    public static final String CATEGORY_TAP = "tap";
    public static final String ACTION_ID_APP_LINKAGE = "Home-AppLinkage";
    public static final String ACTION_ID_SETUP_BLE = "PrinterSetup-BLE";
    public static final String ACTION_ID_UNSUPPORTED_PRINTER = "unsupported printer";

    private static final String TAG = "Analytics";

    /**
     * Created once by getDefaultTracker and reused for every hit afterwards. Read it only through
     * that synchronized method, so it is never touched before it is initialised.
     */
    private static Tracker mTracker;
    /**
     * These are the preference file and key under which getId keeps the generated UUID. Renaming
     * either would make an existing install produce and report a new id.
     */
    private static final String GA_TRACKER_PREFS = "GA_TRACKER_PREFERENCES";
    private static final String GA_UUID_KEY = "GA_UUID_KEY";



    /**
     * A connectionType of -1 in a CommonLog makes setCommonData leave out dimension 2. The codes
     * 10 and 11 are returned by getConnectionType before any Wi-Fi check is made.
     */
    public static final int CONNECTION_TYPE_NO_CONNECTION_TYPE = -1;
    public static final int CONNECTION_TYPE_OTG = 11;
    public static final int CONNECTION_TYPE_REMOTE = 10;


    /**
     * These are the results of getWifiDirectTypeIprintV4. They share the codes 0, 1 and 2 with
     * getConnectionTypeString, so "not Wi-Fi Direct" is reported as "Infra".
     */
    public final static int WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT = 0;
    public final static int WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT = 1;
    public final static int WIFI_DIRECT_TYPE_SIMPLE_AP = 2;

    /**
     * 印刷データを送信する
     */
    public static void sendPrintLog(PrintProgress.ProgressParams progressParams) {
        // When logging is disabled, nothing is read and nothing is sent, and the stored print
        // count is left in place.
        if (!NewLoggerController.isLoggerEnabled()) {
            return;
        }

		// A missing PrintLog is replaced by a new one so the fields below can be read. Its
		// previewType, uiRoute and strings then keep whatever values the default constructor gives
		// them.
		PrintLog printLog = progressParams.getPrintLog();
		if(printLog == null){
			printLog = new PrintLog();
		}

        /* 送信部数データの取得 */
        int printNumber = AnalyticsPreferences.getPrintNumber();
        EpLog.i("    **************     "+printNumber);
        // Zero or a negative count means no print is pending, for example after cleanPrintNumber.
        // savePrintInfo must run before this method, or no print event is ever sent.
        if( printNumber <= 0 ){
            // 送信する部数が0もしくはマイナス 送信しない
            return;
        }

		PrintSetting mSetting = progressParams.getPrintSetting();

        // Called before copiesValue and the other setting fields are read for the dimensions
        // below.
        mSetting.loadSettings();

        /********************/
        /**  データを設定  **/
        /********************/
        HitBuilders.EventBuilder builder = AnalyticsUtil360.createEventBuilder()
                .setCategory("function")
                .setAction(getActionString(printLog))
                .setValue(printNumber * mSetting.copiesValue)
        ;


        /** Label **/
        final String activePrinterName = getDefaultPrinterName();
        // The label is set only when the current printer has a name.
        if( activePrinterName != null ){
            builder.setLabel(activePrinterName);
        }

        /** Dimension **/
        // 2 接続タイプ
        builder.setCustomDimension(2, getConnectionString());

        // 3 用紙サイズ
        builder.setCustomDimension(3, Integer.toString(mSetting.paperSizeValue));
        // 4 用紙種類
        builder.setCustomDimension(4, Integer.toString(mSetting.paperTypeValue));
        // 5 品質
        builder.setCustomDimension(5, Integer.toString(mSetting.qualityValue));
        // 6 レイアウト
        builder.setCustomDimension(6, Integer.toString(getLayoutValue(mSetting)));
        // 7 給紙
        builder.setCustomDimension(7, Integer.toString(mSetting.paperSourceValue));
        // 8 カラーバランス(カラーモード)
        builder.setCustomDimension(8, Integer.toString(mSetting.colorValue));
        // 9 両面印刷
        builder.setCustomDimension(9, Integer.toString(mSetting.duplexValue));

        // Dimensions 10 and 11 are sent only when previewType is 1. In every other case they stay
        // unset.
        boolean isPhoto = printLog.previewType == 1;
        // 写真プレビューの場合のみ送信
        if(isPhoto) {
            // 11 APF
            builder.setCustomDimension(11, progressParams.getApfMode() ? "ON" : "OFF");
            // 10 日付印刷
            builder.setCustomDimension(10, getDateString(mSetting.printdate));
        }

        // 1 Memory Access直接印刷ファイルタイプ
        final String sourceFileType = getSizeLimitString(printLog.originalFileExtension, 150);
        // getSizeLimitString turns null into "" and cuts to 150 characters. An empty result leaves
        // dimension 1 unset.
        if( ! sourceFileType.isEmpty()) {
            builder.setCustomDimension(1, sourceFileType);
        }
        // 12 呼び出し元アプリ
        final String callerPackage = getSizeLimitString(printLog.callerPackage, 150);
        if( ! callerPackage.isEmpty()) {
            builder.setCustomDimension(12, callerPackage);
        }

        Tracker tracker = AnalyticsUtil360.getDefaultTracker();
        tracker.send(builder.build());

    }

    /**
     * A multi-page value of 0 keeps mSetting.layoutValue. The three listed multi-page codes map to
     * fixed layout codes, for example 131072 becomes 512. Any other non-zero value gives 2.
     */
    private static int getLayoutValue(PrintSetting mSetting) {
        // 複数ページレイアウト時は対応する値に置き換える

        final int layoutValue;

		int mLayoutMultiPageLayout = mSetting.layoutMultiPageValue;
        switch (mLayoutMultiPageLayout) {
            case 0:
                layoutValue = mSetting.layoutValue;
                break;
            case 65536:
                layoutValue = 256;
                break;
            case 131072:
                layoutValue = 512;
                break;
            case 262144:
                layoutValue = 1024;
                break;
            default:
                layoutValue = 2;
        }
        return layoutValue;
    }

    /**
     * Returns at most limit leading characters, and null gives "". For example, "image.jpg" with a
     * limit of 150 is returned whole because 150 > 9, while a 200-character string gives its first
     * 150 characters. A negative limit makes substring throw StringIndexOutOfBoundsException.
     */
    static String getSizeLimitString(final String original, final int limit) {
        if( original == null ){
            return "";
        }
        int length = original.length();
        if( limit > length ){
            return original.substring(0, length);
        }else{
            return original.substring(0, limit);
        }
    }

    /**
     * Codes 0 to 2 come from the Wi-Fi Direct constants, and 10 and 11 from the remote and OTG
     * constants. Any other code, including -1, gives "".
     */
    private static String getConnectionTypeString(int connectionType) {
        switch(connectionType){
            case 0:
                return "Infra";
            case 1:
                return "Wi-Fi Direct";
            case 2:
                return "SimpleAP";
            case CONNECTION_TYPE_OTG:
                return "OTG";
            case CONNECTION_TYPE_REMOTE:
                return "Remote";
        }
        return "";

    }

    /**
     * Any non-zero printdate is reported as "ON".
     */
    private static String getDateString(int printdate) {
        if(printdate == 0){
            return "OFF";
        }else{
            return "ON";
        }
    }

    private static String getConnectionString() {
        // 接続タイプ
        return getConnectionTypeString(AnalyticsPreferences.getConnectionPath());
    }

    /**
     * Reads the current printer from MyPrinter through the application context. sendPrintLog
     * checks the returned name for null before using it as the label.
     */
    public static String getDefaultPrinterName() {
        return MyPrinter.getCurPrinter(getContext()).getName();
    }

    // Dimension
    private static final int CUSTOM_DIMENSION_BLE_PATH = 1;
    /**
     * sendSetup reuses indexes 1 and 2 for the setup path and result, the same indexes that print
     * events use for file type and connection. Index 28 marks staging hits, and 50 carries the
     * UUID on every builder.
     */
    private static final int CUSTOM_DIMENSION_BLE_RESULT = 2;
    private static final int CUSTOM_DIMENSION_DEBUG = 28;
    private static final int CUSTOM_DIMENSION_USER_ID = 50;

    // Default value
    private static final String CUSTOM_DIMENSION_DEBUG_VALUE = "develop";

    /**
     * A null PrintLog gives "". Otherwise its uiRoute is mapped by the int overload.
     */
    private static String getActionString(PrintLog printLog){
        if( printLog == null ){
            return "";
        }

        return getActionString(printLog.uiRoute);
    }

    /**
     *
     * @param actionCD コード
     * @return 対応するActionString
     */
    private static String getActionString(int actionCD) {
        // Codes 8193 and 8194 both give "Memory Access". setDirectionData tells them apart through
        // dimension 1. Unknown codes give "".
        switch (actionCD) {
            case 1:
                return "Photos";
            case 2:
                return "Saved Documents";
            case 3:
                return "Web";
            case 4:
                return "Scan-Print";
            case 5:
                return "Document Capture";
            case 261:
                return "MyPocket";
            case 4100:
                return "Intent-Web";
            case 4353:
                return "Intent-Scan";
            case 4097:
                return "Intent-Photos";
            case 4098:
                return "Intent-Documents";
            case 8193:
            case 8194:
                return "Memory Access";
            case 8195:
                return "Send Photo";
            case 8196:
                return "Copy";
            case 8197:
                return "Scan";
            case 8198:
                return "RepeatCopy";
        }
        return "";
    }


    /**
     * スキャン情報を送信する
     * @param i1ScanParams スキャンパラメータ
     * @param logInfo 共通データ
     */
    public static void sendScanI1Log(final I1ScanParams i1ScanParams, final CommonLog logInfo){
        // Both arguments are checked before the logger gate, so a null in either one returns
        // silently.
        if( logInfo == null
                || i1ScanParams == null) {
            return;
        }

        if (!NewLoggerController.isLoggerEnabled()) {
            return;
        }

        HitBuilders.EventBuilder builder = createEventBuilder();

        setCommonData(logInfo, builder);

        setScanDataFromI1(i1ScanParams, builder);

        sendData(builder);
    }

    /**
     * Sets dimensions 13 to 19 and 41. Device, colour and gamma go through the lookup helpers,
     * resolution and brightness become decimal strings, and a non-zero twoSide is reported as
     * "ON".
     */
    private static void setScanDataFromI1(I1ScanParams i1ScanParams, HitBuilders.EventBuilder builder) {
        // 13 取り込むもの
        builder.setCustomDimension(13, getScanDeviceString(i1ScanParams.inputDevice));

        // 15 カラー
        builder.setCustomDimension(15, getScanColorTypeString(i1ScanParams.colorType));

        // 16 読み取り解像度
        builder.setCustomDimension(16, Integer.toString(i1ScanParams.resolution));

        // 17 両面スキャン
        builder.setCustomDimension(17, getOnOff( i1ScanParams.twoSide != 0));

        // 18 ガンマモード
        builder.setCustomDimension(18, getScanGammaString(i1ScanParams.gamma));

        // 19 明るさ
        builder.setCustomDimension(19, Integer.toString(i1ScanParams.brightness));

        // 41 スキャン後の繰り返しスキャン
        builder.setCustomDimension(41, getOnOff(i1ScanParams.scanContinueFlag));
    }


    /**
     * コピー情報
     * @param copyParams パラメータ
     * @param logInfo 共通ログ
     */
    public static void sendCopyLog(final CopyParams copyParams, final CommonLog logInfo){
        // Only copyParams is checked here. setCommonData reads logInfo's fields, so logInfo must
        // not be null.
        if( copyParams == null ){
            return;
        }

        if (!NewLoggerController.isLoggerEnabled()) {
            return;
        }

        HitBuilders.EventBuilder builder = createEventBuilder();

        setCommonData(logInfo, builder);

        setCopyData(copyParams, builder);

        sendData(builder);

    }

    /**
     * Each CopyParams value is passed straight into dimensions 20 to 27 with no mapping or length
     * limit.
     */
    private static void setCopyData(CopyParams copyParams, HitBuilders.EventBuilder builder) {
        // 20 コピーモード
        builder.setCustomDimension(20, copyParams.colorMode);
        // 21 濃度
        builder.setCustomDimension(21, copyParams.density);
        // 22 変倍
        builder.setCustomDimension(22, copyParams.magnification);
        // 23 用紙サイズ
        builder.setCustomDimension(23, copyParams.paperSize);
        // 24 用紙種類
        builder.setCustomDimension(24, copyParams.paperType);
        // 25 給紙
        builder.setCustomDimension(25, copyParams.printDevice);
        // 26 両面
        builder.setCustomDimension(26, copyParams.copyType);
        // 27 品質
        builder.setCustomDimension(27, copyParams.copyQuality);
    }

    public static void sendRepeatCopyLog(final RepeatCopyAnalyticsParams repeatCopyParams, final CommonLog logInfo) {
        // Only repeatCopyParams is checked. logInfo must not be null for the same reason as in
        // sendCopyLog.
        if( repeatCopyParams == null ){
            return;
        }

        if (!NewLoggerController.isLoggerEnabled()) {
            return;
        }

        HitBuilders.EventBuilder builder = createEventBuilder();

        setCommonData(logInfo, builder);

        setRepeatCopyData(repeatCopyParams, builder);

        sendData(builder);

    }

    /**
     * Dimensions 30 to 37 are always set. Dimensions 38 to 40 are set only when their value is not
     * null, through sendDataIfNonNull.
     */
    private static void setRepeatCopyData(RepeatCopyAnalyticsParams repeatCopyParams, HitBuilders.EventBuilder builder) {
        // 30 カラーモード
        builder.setCustomDimension(30, repeatCopyParams.colorMode);
        // 31 濃度
        builder.setCustomDimension(31, repeatCopyParams.density);
       // 32 レイアウト (repeatLayout)
        builder.setCustomDimension(32, repeatCopyParams.repeatLayout);
        // 33 用紙サイズ
        builder.setCustomDimension(33, repeatCopyParams.paperSize);
        // 34 用紙種類
        builder.setCustomDimension(34, repeatCopyParams.paperType);
        // 35 給紙
        builder.setCustomDimension(35, repeatCopyParams.printDevice);
        // 36 品質
        builder.setCustomDimension(36, repeatCopyParams.copyQuality);
        // 37 背景除去
        builder.setCustomDimension(37, repeatCopyParams.removeBackground);

        // 38 X-Cut 線表示 (Setting Value)
        sendDataIfNonNull(builder, 38, repeatCopyParams.XCutLine);

        // 39 X-Cut 線種別 (Setting Value)
        sendDataIfNonNull(builder, 39, repeatCopyParams.XCutLineStyle);
        // 40 X-Cut 線太さ (Setting Value))
        sendDataIfNonNull(builder, 40, repeatCopyParams.XCutLineWeight);
    }


    /**
     * Despite its name, this only sets the dimension on the builder. Sending happens later, in
     * sendData.
     */
    private static void sendDataIfNonNull(HitBuilders.EventBuilder builder, final int dimensionIndex, final String dimensionValue) {
        if( dimensionValue != null ){
            builder.setCustomDimension(dimensionIndex, dimensionValue);
        }
    }

    /** 共通データを送信 */
    public static void sendCommonLog(final CommonLog logInfo){
        // The logger gate is checked before the null check here, the reverse of the order in
        // sendScanI1Log.
        if (!NewLoggerController.isLoggerEnabled()) {
            return;
        }

        if( logInfo == null ){
            return;
        }

        HitBuilders.EventBuilder builder = createEventBuilder();

        setCommonData(logInfo, builder);

        sendData(builder);
    }

    /** 共通データ */
    private static void setCommonData(final CommonLog logInfo, HitBuilders.EventBuilder builder) {

        // Uses the same category as print events. The action comes from logInfo.action through the
        // code table, and the value is the sheet count.
        builder .setCategory("function")
                .setAction(getActionString(logInfo.action))
                .setValue(logInfo.numberOfSheet)
        ;

        // 2 接続タイプ
        if( logInfo.connectionType >= 0 ) {
            // Only non-negative codes reach here, so CONNECTION_TYPE_NO_CONNECTION_TYPE leaves
            // dimension 2 out.
            builder.setCustomDimension(2, getConnectionTypeString(logInfo.connectionType));
        }

        // Label
        // プリンター名
        if( logInfo.printerName != null ) {
            builder.setLabel(logInfo.printerName);
        }

        // 12 呼び出し元アプリ
        // この値は任意項目です。
        if( logInfo.callerPackage != null ) {
            // The package name is cut to 150 characters. Unlike sendPrintLog, an empty name is
            // still sent.
            builder.setCustomDimension(12, getSizeLimitString(logInfo.callerPackage, 150));
        }

        // 1 印刷&書き込み対象
        setDirectionData(logInfo, builder);

    }

    /**
     * The shared last step of the copy, scan, repeat copy and common senders.
     */
    private static void sendData(HitBuilders.EventBuilder builder) {
        Tracker tracker = AnalyticsUtil360.getDefaultTracker();
        tracker.send(builder.build());
    }

    private static void setDirectionData(CommonLog logInfo, HitBuilders.EventBuilder builder) {
        // Stays null for every action except 8193 and 8194, so dimension 1 is set only for those
        // two codes.
        String dimensionValue = null;
        switch (logInfo.action) {
            // 印刷対象
            case 8193:
                dimensionValue = "toPrinter";
                break;
            // 書き込み対象
            case 8194:
                dimensionValue = "toSmartPhone";
                break;
            // その他の場合はDimension 1は使用しない
            default:
                break;
        }
        if( dimensionValue != null) {
            builder.setCustomDimension(1, dimensionValue);
        }
    }

    /**
     * Records the sheet count together with the connection type at this moment. sendPrintLog reads
     * both later.
     */
    public static void savePrintInfo(int printNumber){
        EpLog.i("  @@@@@@@@@@@@@     printSheet = " + printNumber);
        AnalyticsPreferences.savePrintNumber(printNumber);
        AnalyticsPreferences.saveConnectionPath(AnalyticsUtil360.getConnectionType());

    }
    public static void cleanPrintNumber(){
        // A stored count of 0 makes the next sendPrintLog return without sending.
        AnalyticsPreferences.savePrintNumber(0);
    }

    /** @return 接続タイプ */
    public static int getConnectionType() {
        // Remote is checked first, then OTG, then Wi-Fi Direct. A printer that matches more than
        // one check is reported by the first match.
        if( MyPrinter.isRemotePrinter(AnalyticsUtil360.getContext())) {
            return CONNECTION_TYPE_REMOTE;
        }else if(MyPrinter.isPrinterRouteOtg(AnalyticsUtil360.getContext())) {
            return CONNECTION_TYPE_OTG;
        }else {
            // When no Wi-Fi Direct mode is detected this returns 0, which is reported as "Infra".
            return AnalyticsUtil360.getWifiDirectTypeIprintV4(AnalyticsUtil360.getContext());
        }
    }

    /**
     * 画面経過回数をカウント
     * Screens : Active Users でカウンタをカウントする
     */
    public static void countScreen(String screenName) {
        if (!NewLoggerController.isLoggerEnabled()) {
            return;
        }

        // A null screen name is logged and dropped, and no hit is sent.
        if(screenName == null)
        {
            EPLog.w(TAG, "ERROR: countScreen() screenId == null");
            return;
        }
        Tracker tracker = getDefaultTracker();
        // The screen name is set on the shared tracker, not on the builder, before the screen-view
        // hit is sent.
        tracker.setScreenName(screenName);
        tracker.send(createScreenViewBuilder().build());
    }

    /**
     * アクション回数のカウント
     * Behavior : Events のタブ以下に表示されるカウンタをカウントする
     */
    public static void sendAction(String actionId) {
        if (!NewLoggerController.isLoggerEnabled()) {
            return;
        }

        if(actionId == null)
        {
            EPLog.w(TAG, "ERROR: sendAction() actionId == null");
            return;
        }
        Tracker tracker = getDefaultTracker();
        // The event uses the "tap" category, with actionId as the action and no label or value.
        tracker.send(createEventBuilder()
                .setCategory(CATEGORY_TAP)
                .setAction(actionId)
                .build());
    }

    /**
     * アクション回数のカウント
     * プリンタ名を含める
     * Behavior : Events のタブ以下に表示されるカウンタをカウントする
     */
    public static void sendPrinterNameSmartPanelGuidance(String printerName, String actionId) {
        if (!NewLoggerController.isLoggerEnabled()) {
            return;
        }

        if(actionId == null)
        {
            EPLog.w(TAG, "ERROR: sendAction() actionId == null");
            return;
        }
        Tracker tracker = getDefaultTracker();
        // Only actionId is checked, and printerName is passed as the label without a null check.
        tracker.send(createEventBuilder()
                .setCategory(CATEGORY_TAP)
                .setAction(actionId)
                .setLabel(printerName)
                .build());
    }

    /**
     * アクション回数のカウント
     * Unsupported Printerの企画用
     * Behavior : Events のタブ以下に表示されるカウンタをカウントする
     */
    public static void sendUnsupportedPrinter(String printerName) {
        if (!NewLoggerController.isLoggerEnabled()) {
            return;
        }

        if(printerName == null)
        {
            EPLog.w(TAG, "ERROR: printerName == null");
            return;
        }
        Tracker tracker = getDefaultTracker();
        // The event has a category and a label only, with no action.
        tracker.send(createEventBuilder()
                .setCategory(ACTION_ID_UNSUPPORTED_PRINTER)
                .setLabel(printerName)
                .build());
    }

    /**
     * アクション回数のカウント
     * Behavior : Events のタブ以下に表示されるカウンタをカウントする
     *
     * Home画面でアプリ連携をタップしたことをカウント
     */
    public static void sendAppLinkage(String appName, String packageName) {
        if (!NewLoggerController.isLoggerEnabled()) {
            return;
        }

        if(appName == null)
        {
            EPLog.w(TAG, "ERROR: appName == null");
            return;
        }
        HitBuilders.EventBuilder builder = createEventBuilder()
                .setCategory(CATEGORY_TAP)
                .setAction(ACTION_ID_APP_LINKAGE)
                .setLabel(appName);
        // 42 パッケージ名
        builder.setCustomDimension(42, packageName);

        Tracker tracker = getDefaultTracker();
        tracker.send(builder.build());
    }

    /**
     * Unlike the other senders, this one ignores the logger gate. path and result must not be
     * null, because toString is called on both.
     */
    public static void sendSetup (String printerName, SetUpPath path, SetUpResult result){
        HitBuilders.EventBuilder builder = createEventBuilder()
                .setCategory("setup")
                .setAction(ACTION_ID_SETUP_BLE)
                .setLabel(printerName);
        // セットアップ経路と結果
        builder.setCustomDimension(CUSTOM_DIMENSION_BLE_PATH, path.toString());
        builder.setCustomDimension(CUSTOM_DIMENSION_BLE_RESULT, result.toString());

        Tracker tracker = getDefaultTracker();
        tracker.send(builder.build());
    }

    private static HitBuilders.EventBuilder createEventBuilder(){
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Staging builds tag every hit with dimension 28 so their data can be filtered out.
        if(isAnalyticsDebug()) {
            builder.setCustomDimension(CUSTOM_DIMENSION_DEBUG, CUSTOM_DIMENSION_DEBUG_VALUE);
        }

        // getId creates the UUID on the first call, so every event carries the same persistent id.
        builder.setCustomDimension(CUSTOM_DIMENSION_USER_ID, getId(IprintApplication.getInstance()));

        return builder;
    }


    /**
     * Adds the same debug and user-id dimensions as createEventBuilder, for the screen views sent
     * by countScreen.
     */
    private static HitBuilders.ScreenViewBuilder createScreenViewBuilder(){
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        if(isAnalyticsDebug()) {
            builder.setCustomDimension(CUSTOM_DIMENSION_DEBUG, CUSTOM_DIMENSION_DEBUG_VALUE);
        }

        builder.setCustomDimension(CUSTOM_DIMENSION_USER_ID, getId(IprintApplication.getInstance()));

        return builder;
    }

    private static boolean isAnalyticsDebug(){
       return IprintApplication.isAnalyticsConnectStaging();
    }


    /**
     * FY13 and P2P both give 1, simple AP gives 2, and anything else gives 0. The checks run in
     * this order, so the first one that matches wins.
     */
    public static int getWifiDirectTypeIprintV4(Context context){
        if(WiFiDirectManager.isWifiDirectFY13(context)){
            return WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT;
        }
        else if(WiFiDirectManager.isWifiDirectP2P(context)){
            return WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT;
        }
        else if(WiFiDirectManager.isSimpleAP(context)){
            return WIFI_DIRECT_TYPE_SIMPLE_AP;
        }

        return WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT;
    }

    /**
     * 永続的に一意なUUIDを取得
     */
    public static String getId(Context context) {
        String id;
        // 一意なUUIDを生成
        SharedPreferences pref = context.getSharedPreferences(GA_TRACKER_PREFS, Context.MODE_PRIVATE);
        // A missing key returns null, which sends the code into the branch that generates a new
        // UUID. Later calls find the stored value and return the same id.
        id = pref.getString(GA_UUID_KEY, null);
        if ( id == null ) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(GA_UUID_KEY, id);
            // apply writes to disk in the background, but the new value can already be read from
            // this SharedPreferences instance in the same process.
            editor.apply();
        }
        return id;

    }

    /**
     * @return コンテキスト
     */
    private static Context getContext() {
        return IprintApplication.getInstance();
    }


    /**
     * Synchronized so that concurrent first calls create only one tracker. Its settings are
     * applied just once, when it is created.
     */
    public static synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(IprintApplication.getInstance());
            mTracker = analytics.newTracker(R.xml.ga_global_tracker);

            // The tracker's "&uid" comes from AnalyticsUtils.getId and is set once. The
            // dimension-50 id on each hit comes from this class's getId.
            String userId = AnalyticsUtils.getId(IprintApplication.getInstance());
            mTracker.set("&uid", userId);
            // Applies to every hit sent through this tracker, since all senders share it.
            mTracker.setAnonymizeIp(true);
        }
        return mTracker;
    }

    private static String getOnOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    /**
     * Codes 1 to 3 give their names. Any other code, including 0, gives "".
     */
    private static String getScanColorTypeString(int colorType) {
        switch (colorType) {
            case 1:
                return "Color";
            case 2:
                return "Grayscale";
            case 3:
                return "Monochrome";
        }
        return "";
    }

    /**
     * Only 0 and 1 are known codes. Other devices are sent as "".
     */
    private static String getScanDeviceString(int inputDevice) {
        switch (inputDevice) {
            case 0:
                return "DocumentTable";
            case 1:
                return "ADF";
        }
        return "";
    }

    private static String getScanGammaString(int gamma) {
        // Any non-zero gamma is reported as "1", and 0 as "0".
        if (gamma != 0) {
            return "1";
        }
        return "0";
    }

}
