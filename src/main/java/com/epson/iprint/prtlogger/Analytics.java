/*
 * Builds and sends Google Analytics hits for printing, scanning, copying, repeat copying, screen
 * views, taps, printer setup and app linkage, each through the default tracker from
 * AnalyticsUtil360. Every hit starts from createEventBuilder or createScreenViewBuilder. These
 * attach a per-install random user ID in dimension 50 and, when IprintApplication reports a
 * staging connection, a debug marker in dimension 28. Most senders return early when
 * NewLoggerController reports the logger off. Print logging takes two steps: savePrintInfo stores
 * the sheet count and connection type in AnalyticsPreferences, and sendPrintLog later reads them
 * back, sending nothing while the stored count is zero or less. Private switch helpers at the end
 * turn integer codes for routes, connection types and scan options into the strings that are sent.
 */
package com.epson.iprint.prtlogger;

import android.content.Context;
import android.content.SharedPreferences;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import epson.print.IprintApplication;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;
import epson.print.copy.Component.ecopycomponent.CopyParams;
import epson.print.rpcopy.Component.ecopycomponent.RepeatCopyAnalyticsParams;
import epson.print.screen.PrintProgress;
import epson.print.screen.PrintSetting;
import epson.scan.lib.I1ScanParams;
import com.epson.iprint.prtlogger.model.PrintLog;

import java.util.UUID;

/**
 * Analytics information setup class
 */
public class Analytics {
    private static final String TAG = "Analytics";

    /**
     * Written into dimension 28 of every hit built while isAnalyticsDebug is true, so staging
     * traffic can be told apart.
     */
    private static final String CUSTOM_DIMENSION_DEBUG_VALUE = "develop";

    // Screen IDs
    public static final String SCREEN_ID_HOME = "Home";
    // Action IDs
    public static final String ACTION_ID_IPRINT = "keep_iprint";
    public static final String ACTION_ID_SMARTPANEL = "use_smartpanel";

    /**
     * Used by sendUnsupportedPrinter as the event category, not as an action, despite the
     * ACTION_ID prefix.
     */
    public static final String ACTION_ID_UNSUPPORTED_PRINTER = "unsupported printer";

    /**
     * Fixed action of every event sent by sendAppLinkage.
     */
    public static final String ACTION_ID_APP_LINKAGE = "Home-AppLinkage";
    public static final String ACTION_ID_HOME_CAMERACOPY = "Home-CameraCopy";
    public static final String ACTION_ID_HOME_COPY = "Home-Copy";
    public static final String ACTION_ID_HOME_DOCUMENT = "Home-Document";
    public static final String ACTION_ID_HOME_PHOTO = "Home-Photo";
    public static final String ACTION_ID_HOME_ONLINE_STORAGE = "Home-OnlineStorage";
    public static final String ACTION_ID_HOME_WEB = "Home-Web";
    public static final String ACTION_ID_HOME_SCAN = "Home-Scan";
    public static final String ACTION_ID_HOME_INFO = "Home-Info";
    public static final String ACTION_ID_HOME_MAINTAIN = "Home-Maintain";
    public static final String ACTION_ID_HOME_READY_INK = "Home-ReadyInk";
    public static final String ACTION_ID_HOME_BUY_INK = "Home-BuyInk";
    public static final String ACTION_ID_HOME_PHOTO_TRANSFER = "Home-PhotoTransfer";
    public static final String ACTION_ID_HOME_MEMORYCARD_ACCESS = "Home-MemoryCardAccess";

    /**
     * Fixed action of every event sent by sendSetup.
     */
    public static final String ACTION_ID_SETUP_BLE = "PrinterSetup-BLE";


    public static final String ACTION_ID_MAINTENANCE_BUY_INK = "Maintenance-BuyInk";
    public static final String ACTION_ID_MAINTENANCE_FIRMWARE_UPDATE = "Firmware Update";
    public static final String ACTION_ID_MAINTENANCE_HEAD_CLEANING = "HeadCleaning";
    public static final String ACTION_ID_MAINTENANCE_NOZZLE_CHECK = "NozzlleCheck";
    public static final String ACTION_ID_MAINTENANCE_READY_INK = "Maintenance-ReadyInk";
    /**
     * Category shared by sendAction, sendPrinterNameSmartPanelGuidance and sendAppLinkage.
     */
    public static final String CATEGORY_TAP = "tap";

    public static final String EXTENSION_STRING_WEB = "http";

    /**
     * Where printer setup was started from; toString gives the text that sendSetup puts in
     * dimension 1, e.g. Button gives "SetUpButton".
     */
    public enum SetUpPath {
        Home("HomePopup"),
        Button("SetUpButton");

        private final String name;

        SetUpPath(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Setup outcome; toString gives the text that sendSetup puts in dimension 2, e.g. Error106
     * gives "Error-106".
     */
    public enum SetUpResult {
        Success("Success"),
        Fail("Fail"),
        Error("Error"),
        Error106("Error-106"),
        Error119("Error-119");

        private final String name;

        SetUpResult(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Sends one "setup" event whose label is the caller's label, with the start point in dimension
     * 1 and the outcome in dimension 2.
     */
    public static void sendSetup(String label, SetUpPath tapName, SetUpResult result) {
        HitBuilders.EventBuilder builder = createEventBuilder()
                .setCategory("setup")
                .setAction(Analytics.ACTION_ID_SETUP_BLE)
                .setLabel(label);

        // Setup button location.
        builder.setCustomDimension(1, tapName.toString());
        // setup result
        builder.setCustomDimension(2, result.toString());

        // Send to Google Analytics
        Tracker tracker = AnalyticsUtil360.getDefaultTracker();
        tracker.send(builder.build());

    }


    /**
     * Sends one print event from the sheet count and connection path that savePrintInfo stored
     * earlier, plus the current print settings. The stored count acts as the trigger: after
     * cleanPrintNumber, or before any savePrintInfo, it is 0 and nothing is sent.
     */
    public static void sendPrintLog(Context context, PrintProgress.ProgressParams printProgressParams) {
        // Logger OFF
        if (!NewLoggerController.isLoggerEnabled(context)) return;

        PrintLog printLog = printProgressParams.getPrintLog();
        // Falls back to a fresh PrintLog so the field reads below always have an object.
        if (printLog == null) printLog = new PrintLog();

        // AnalyticsPreferences returns 0 when no count was ever saved.
        int printSheet = AnalyticsPreferences.getPrintNumber(context);
        EpLog.i("    **************     " + printSheet);
        if (printSheet <= 0) return;


        PrintSetting printSetting = printProgressParams.getPrintSetting();
        printSetting.loadSettings();


        // The event value is saved sheets times copies, e.g. 3 sheets saved with copiesValue 2
        // gives 6.
        HitBuilders.EventBuilder builder = createEventBuilder()
                .setCategory("function")
                .setAction(getActionString(printLog))
                .setValue(printSheet * (printSetting.copiesValue)); // The number of printed sheets.

        /********************************
         * CustomDimension settings
         ********************************/

        // printer name
        String printerName = getDefaultPrinterName(context);
        // The label is left unset rather than sent empty when no printer name is available.
        if (printerName != null) {
            builder.setLabel(printerName);
        }

        // Connection path
        builder.setCustomDimension(2, getConnectionString(context));

        // Paper size setting label
        builder.setCustomDimension(3, Integer.toString(printSetting.paperSizeValue));

        // Paper type setting label
        builder.setCustomDimension(4, Integer.toString(printSetting.paperTypeValue));

        // Paper quality setting value
        builder.setCustomDimension(5, Integer.toString(printSetting.qualityValue));

        // Layout setting label
        builder.setCustomDimension(6, Integer.toString(getLayoutValue(printSetting)));

        // Paper source setting label
        builder.setCustomDimension(7, Integer.toString(printSetting.paperSourceValue));

        // Color setting label
        builder.setCustomDimension(8, Integer.toString(printSetting.colorValue));

        // Duplex printing setting label
        builder.setCustomDimension(9, Integer.toString(printSetting.duplexValue));

        // Dimensions 10 and 11 are filled only for previewType 1; other preview types leave them
        // unset.
        if (printLog.previewType == 1) {
            // Layout print mode ON/OFF
            String layoutValue = printProgressParams.getApfMode() ? "ON" : "OFF";
            builder.setCustomDimension(11, layoutValue);
            // Print date setting label
            builder.setCustomDimension(10, getDateString(printSetting.printdate));
        }

        // Intent caller original extension
        String originalFileExtension = getSizeLimitString(printLog.originalFileExtension, 150);
        // getSizeLimitString turns a null extension into "", so a missing or empty extension
        // leaves dimension 1 unset.
        if (!originalFileExtension.isEmpty()) {
            builder.setCustomDimension(1, originalFileExtension);
        }

        // Intent caller package name
        String callerPackage = getSizeLimitString(printLog.callerPackage, 150);
        if (!callerPackage.isEmpty()) {
            builder.setCustomDimension(12, callerPackage);
        }

        Tracker tracker = AnalyticsUtil360.getDefaultTracker();
        tracker.send(builder.build());
    }

    /**
     * Display the corresponding layout setting code. <br>
     *
     * @param printSetting printsetting information.<br>
     * @return Display the corresponding layout setting code.<br>
     */
    private static int getLayoutValue(PrintSetting printSetting) {
        // Prefers the multi-page value and falls back to the plain layout only when it is 0. A
        // multi-page value of 131072 gives 512, while any other nonzero one, e.g. 5, gives 2.
        int multiPage = printSetting.layoutMultiPageValue;

        if (multiPage == 0) {
            multiPage = printSetting.layoutValue;
        } else {
            switch (multiPage) {
                case 65536:
                    multiPage = 256;
                    break;
                case 131072:
                    multiPage = 512;
                    break;
                case 262144:
                    multiPage = 1024;
                    break;
                default:
                    // Any other multi-page value maps to "2".
                    multiPage = 2;
            }
        }

        return multiPage;
    }


    /**
     * Overlength cut-off string handling. <br>
     *
     * @param source    A string before handling. <br>
     * @param maxLength Maximum length. <br>
     * @return Processed string. <br>
     */
    static String getSizeLimitString(String source, int maxLength) {
        // Returns at most maxLength leading characters and never null: null gives "", and a
        // 200-character source with maxLength 150 gives its first 150 characters.
        String result = "";

        if (source == null) {
            return result;
        } else {
            int targetLength = source.length();
            // Clamping keeps substring from throwing on short input, e.g. "pdf" with 150 lowers
            // maxLength to 3 and returns "pdf" whole.
            if (maxLength > targetLength) maxLength = targetLength;
            return source.substring(0, maxLength);
        }
    }

    /**
     * Returns the name of the current printer. <br>
     *
     * @param context Context <br>
     * @return The name of the current printer. <br>
     */
    public static String getDefaultPrinterName(Context context) {
        // sendPrintLog treats a null result as no label.
        return MyPrinter.getCurPrinter(context).getName();
    }

    /**
     * Connection Path. <br>
     *
     * @param context Context<br>
     * @return Connection Path<br>
     */
    private static String getConnectionString(Context context) {
        // Uses the connection path saved in preferences when printing started.
        return getConnectionTypeString(AnalyticsPreferences.getConnectionPath(context));
    }

    /**
     * Characters of the sort of recording process. <br>
     *
     * @param printLog print log information <br>
     * @return String representing the Action. <br>
     */
    private static String getActionString(PrintLog printLog) {
        // A null log maps to "", the same action text as an unknown route.
        if (printLog == null) return "";

        int uiRoute = printLog.uiRoute;
        return getActionString(uiRoute);
    }

    /**
     * The null checks run before the logger check, so a null argument returns without consulting
     * NewLoggerController.
     */
    public static void sendScanI1Log(Context context, I1ScanParams i1ScanParams, CommonLog scanLog, boolean apf) {
        if (scanLog == null || context == null || i1ScanParams == null) return;
        // Logger OFF
        if (!NewLoggerController.isLoggerEnabled(context)) return;

        HitBuilders.EventBuilder builder = createEventBuilder();
        // Common fields go first; setScanDataFromI1 then adds dimensions 13, 15 to 19 and 41 on
        // top.
        setCommonData(scanLog, builder);
        setScanDataFromI1(i1ScanParams, builder, apf);

        sendData(builder);
    }

    private static void setScanDataFromI1(I1ScanParams i1ScanParams, HitBuilders.EventBuilder builder, boolean enableApf) {
        // Codes become text here: inputDevice 1 gives "ADF", colorType 2 gives "Grayscale", and
        // any nonzero twoSide gives "ON".
        builder.setCustomDimension(13, getScanDeviceString(i1ScanParams.inputDevice))
                .setCustomDimension(15, getScanColorTypeString(i1ScanParams.colorType))
                .setCustomDimension(16, Integer.toString(i1ScanParams.resolution))
                .setCustomDimension(17, getOnOff(i1ScanParams.twoSide != 0))
                .setCustomDimension(18, getScanGammaString(i1ScanParams.gamma))
                .setCustomDimension(19, Integer.toString(i1ScanParams.brightness))
                .setCustomDimension(41, getOnOff(enableApf));
    }

    /**
     * Only params is null-checked; copyLog goes straight to setCommonData, which reads its fields.
     */
    public static void sendCopyLog(Context context, CopyParams params, CommonLog copyLog) {
        if (params == null) return;
        // Logger OFF
        if (!NewLoggerController.isLoggerEnabled(context)) return;

        HitBuilders.EventBuilder builder = createEventBuilder();
        setCommonData(copyLog, builder);
        setCopyData(params, builder);

        sendData(builder);
    }

    private static void setCopyData(CopyParams params, HitBuilders.EventBuilder builder) {
        // The CopyParams values are passed through as they are into dimensions 20 to 27, with no
        // mapping.
        builder.setCustomDimension(20, params.colorMode)
                .setCustomDimension(21, params.density)
                .setCustomDimension(22, params.magnification)
                .setCustomDimension(23, params.paperSize)
                .setCustomDimension(24, params.paperType)
                .setCustomDimension(25, params.printDevice)
                .setCustomDimension(26, params.copyType)
                .setCustomDimension(27, params.copyQuality)
        ;
    }

    /**
     * Same flow as sendCopyLog, but the mode-specific data goes to dimensions 30 to 40.
     */
    public static void sendRepeatCopyLog(Context context, RepeatCopyAnalyticsParams params, CommonLog copyLog) {
        if (params == null) return;
        // Logger OFF
        if (!NewLoggerController.isLoggerEnabled(context)) return;

        HitBuilders.EventBuilder builder = createEventBuilder();
        setCommonData(copyLog, builder);
        setRepeatCopyData(params, builder);
        sendData(builder);
    }

    private static void setRepeatCopyData(RepeatCopyAnalyticsParams params, HitBuilders.EventBuilder builder) {
        // Dimensions 30 to 37 are set on every repeat-copy hit.
        builder
                .setCustomDimension(30, params.colorMode)
                .setCustomDimension(31, params.density)
                .setCustomDimension(32, params.repeatLayout)
                .setCustomDimension(33, params.paperSize)
                .setCustomDimension(34, params.paperType)
                .setCustomDimension(35, params.printDevice)
                .setCustomDimension(36, params.copyQuality)
                .setCustomDimension(37, params.removeBackground)
        ;

        // Cut-line dimensions 38 to 40 are added only for values that are present, so a null
        // leaves that dimension off the hit.
        sendDataIfNonNull(builder, 38, params.XCutLine);
        sendDataIfNonNull(builder, 39, params.XCutLineStyle);
        sendDataIfNonNull(builder, 40, params.XCutLineWeight);
    }

    /**
     * Only sets the dimension on the builder; nothing is sent until sendData is called.
     */
    private static void sendDataIfNonNull(HitBuilders.EventBuilder builder, int index, String value) {
        if (value != null) {
            builder.setCustomDimension(index, value);
        }
    }

    /**
     * About data sending processing.<br>
     *
     * @param context Context<br>
     * @param common  Log information.<br>
     */
    public static void sendCommonLog(Context context, CommonLog common) {
        // Logger OFF
        if (!NewLoggerController.isLoggerEnabled(context)) return;

        // Checked after the logger switch, so with the logger off a null context still reaches
        // isLoggerEnabled.
        if (common == null || context == null) return;

        HitBuilders.EventBuilder builder = createEventBuilder();

        setCommonData(common, builder);

        // Data sending.
        sendData(builder);
    }

    /**
     * The action text comes from the same code table as print uiRoute, e.g. action 8196 gives
     * "Copy", and the event value is numberOfSheet.
     */
    private static void setCommonData(CommonLog common, HitBuilders.EventBuilder builder) {
        // Event
        // Category, action, action value.
        // Mandatory items
        builder.setCategory("function") // Category
                .setAction(getActionString(common.action))// Action
                .setValue(common.numberOfSheet); // Action Value

        // The following items are optional and are only added when set.

        // connection method
        if (common.connectionType >= 0) {
            // A negative type such as CONNECTION_TYPE_NO_CONNECTION_TYPE (-1) leaves dimension 2
            // off. A CommonLog whose setConnectionType was never called still holds the int
            // default 0 and is sent as "Infra".
            builder.setCustomDimension(2, getConnectionTypeString(common.connectionType));
        }

        // printer name
        if (common.printerName != null) {
            // Without a printer name the hit carries no label.
            builder.setLabel(common.printerName);
        }

        // Intent caller package name
        if (common.callerPackage != null) {
            // The caller package is cut to 150 characters, the same limit sendPrintLog uses.
            builder.setCustomDimension(12, getSizeLimitString(common.callerPackage, 150));
        }

        // Runs last, so for memory-access actions it sets dimension 1.
        setDirectionData(common, builder);
    }

    /**
     * Builds the hit and sends it on the shared default tracker; the log senders that take a
     * context funnel through here.
     */
    private static void sendData(HitBuilders.EventBuilder builder) {
        Tracker tracker = AnalyticsUtil360.getDefaultTracker();
        tracker.send(builder.build());
    }

    /**
     * Only the two memory-access actions carry a direction: 8193 gives "toPrinter" and 8194 gives
     * "toSmartPhone". getActionString reports both as "Memory Access".
     */
    private static void setDirectionData(CommonLog common, HitBuilders.EventBuilder builder) {
        String direction;
        switch (common.action) {
            case 8193:
                direction = "toPrinter";
                break;
            case 8194:
                direction = "toSmartPhone";
                break;
            default:
                // Any other action leaves dimension 1 untouched.
                return;
        }

        builder.setCustomDimension(1, direction);
    }

    /**
     * Must run before sendPrintLog, which reads back both values stored here. It saves the sheet
     * count and the connection type as of this call.
     */
    public static void savePrintInfo(Context context, int printNumber) {

        EpLog.i("  @@@@@@@@@@@@@     printSheet = " + printNumber);

        // Save the current preferences.
        AnalyticsPreferences.savePrintNumber(context, printNumber);

        //  Save the current preferences.
        int connectionType = getConnectionType(context);
        // The type is stored now, so the later print event reports the connection at save time,
        // not at send time.
        AnalyticsPreferences.saveConnectionPath(context, connectionType);
    }

    /**
     * Zero makes sendPrintLog return early until savePrintInfo stores a positive count again.
     */
    public static void cleanPrintNumber(Context context) {
        AnalyticsPreferences.savePrintNumber(context, 0);
    }

    /**
     * Checks remote first, then OTG, then Wi-Fi Direct, so a remote printer gives 10 whatever the
     * Wi-Fi state. The results line up with getConnectionTypeString, e.g. Simple AP gives 2, which
     * becomes "SimpleAP", and no match gives 0, which becomes "Infra".
     */
    public static int getConnectionType(Context context) {
        if (MyPrinter.isRemotePrinter(context)) {
            return CONNECTION_TYPE_REMOTE;
        } else if (MyPrinter.isPrinterRouteOtg(context)) {
            return CONNECTION_TYPE_OTG;
        }
        return Analytics.getWifiDirectTypeIprintV4(context);
    }

    /**
     * Counts a screen view.<br>
     *
     * @param context  Context<br>
     * @param screenId Screen name (*Constants*)<br>
     */
    public static void countScreen(Context context, String screenId) {
        //Logger OFF
        if (!NewLoggerController.isLoggerEnabled(context)) return;

        // A null screen name is logged and dropped; no hit is sent.
        if (screenId == null) {
            EPLog.w(TAG, "ERROR: countScreen() screenId == null");
            return;
        }

        // The screen name is set on the shared default tracker, so it stays there for later hits
        // sent through that tracker.
        Tracker tracker = AnalyticsUtil360.getDefaultTracker();

        // Set the screen name.
        tracker.setScreenName(screenId);

        //  Sending the measurement data to the default tracker.
        tracker.send(createScreenViewBuilder().build());
    }

    /**
     * Send the action information.<br>
     *
     * @param context  Context <br>
     * @param actionId Action name (*Constants*)<br>
     */
    public static void sendAction(Context context, String actionId) {
        //  Logger OFF
        if (!NewLoggerController.isLoggerEnabled(context)) return;

        // A null action is logged and dropped, since every tap event needs an action.
        if (actionId == null) {
            EPLog.w(TAG, "ERROR: sendAction() actionId == null");
            return;
        }

        Tracker tracker = AnalyticsUtil360.getDefaultTracker();

        // Send the action information.
        tracker.send(createEventBuilder()
                        .setCategory(CATEGORY_TAP)
                        .setAction(actionId)
                        .build()
        );
    }

    /**
     * Transmitting the printer name smartpanel guide at the same time as the action information.<br>
     *
     * @param context  Context <br>
     * @param printerName Printer name <br>
     * @param actionId Action name (*Constants*)<br>
     */
    public static void sendPrinterNameSmartPanelGuidance(Context context, String printerName, String actionId) {
        //  Logger OFF
        if (!NewLoggerController.isLoggerEnabled(context)) return;

        // Only the action is required; printerName goes to setLabel as given.
        if (actionId == null) {
            EPLog.w(TAG, "ERROR: sendAction() actionId == null");
            return;
        }

        Tracker tracker = AnalyticsUtil360.getDefaultTracker();

        // Send the action information.
        tracker.send(createEventBuilder()
                        .setCategory(CATEGORY_TAP)
                        .setAction(actionId)
                        .setLabel(printerName)
                        .build()
        );
    }

    /**
     * Sending unsupported printer.<br>
     *
     * @param context  Context <br>
     * @param printerName Printer name <br>
     */
    public static void sendUnsupportedPrinter(Context context, String printerName) {
        //  Logger OFF
        if (!NewLoggerController.isLoggerEnabled(context)) return;

        // A null printer name is logged and dropped.
        if (printerName == null) {
            EPLog.w(TAG, "ERROR: printerName == null");
            return;
        }

        Tracker tracker = AnalyticsUtil360.getDefaultTracker();

        // Send the action information.
        tracker.send(createEventBuilder()
                        .setCategory(ACTION_ID_UNSUPPORTED_PRINTER)
                        .setLabel(printerName)
                        .build()
        );
    }

    /**
     * Send cooperation information.<br>
     *
     * @param context  Context <br>
     * @param appName  Name of the linked app, sent as the label. <br>
     * @param appInfo  Additional app information (custom dimension 42). <br>
     */
    public static void sendAppLinkage(Context context, String appName, String appInfo) {
        //  Logger OFF
        if (!NewLoggerController.isLoggerEnabled(context)) return;

        // Only appName is required; appInfo is not checked before it goes into dimension 42.
        if (appName == null) {
            EPLog.w(TAG, "ERROR: appName == null");
            return;
        }

        Tracker tracker = AnalyticsUtil360.getDefaultTracker();

        // Send the action information.
        HitBuilders.EventBuilder eventBuilder = createEventBuilder()
                .setCategory(CATEGORY_TAP)
                .setAction(ACTION_ID_APP_LINKAGE)
                .setLabel(appName);

        // Custom Dimension 42
        eventBuilder.setCustomDimension(42, appInfo);

        tracker.send(eventBuilder.build());
    }

    /**
     * Create EventBuilder.<br>
     * - Sets the common custom dimensions.
     */
    private static HitBuilders.EventBuilder createEventBuilder() {
        // Every event hit begins here, so each one carries the user ID from getId in dimension 50.
        // The local named tracker holds a builder, not a Tracker.
        HitBuilders.EventBuilder tracker = new HitBuilders.EventBuilder();
        if (isAnalyticsDebug()) {
            tracker.setCustomDimension(CUSTOM_DIMENSION_DEBUG, CUSTOM_DIMENSION_DEBUG_VALUE);
        }
        // getId uses the application instance rather than a caller's context, so any sender can
        // run without passing one.
        tracker.setCustomDimension(CUSTOM_DIMENSION_USER_ID, getId(IprintApplication.getInstance()));
        return tracker;
    }


    /**
     * Create ScreenViewBuilder.<br>
     * - Sets the common custom dimensions.
     */
    private static HitBuilders.ScreenViewBuilder createScreenViewBuilder() {
        // The screen-view twin of createEventBuilder, with the same debug and user-ID dimensions,
        // so both hit types can be joined per user.
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        if (isAnalyticsDebug()) {
            builder.setCustomDimension(CUSTOM_DIMENSION_DEBUG, CUSTOM_DIMENSION_DEBUG_VALUE);
        }
        builder.setCustomDimension(CUSTOM_DIMENSION_USER_ID, getId(IprintApplication.getInstance()));
        return builder;
    }


    /**
     * Determine whether to enable inspection mode of GoogleAnalytics.<br>
     *
     * @return true:  Validation mode <br>
     * false    Otherwise (actual environment)<br>
     */
    private static boolean isAnalyticsDebug() {
        // The result follows only the staging flag from IprintApplication.
        if (IprintApplication.isAnalyticsConnectStaging()) {   //Debug
            return true;
        } else {               //  Release version.
            return false;
        }
    }


    /**
     * Get WiFi Direct type.<br>
     *
     * @return WiFi Direct type <br>
     * WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT (normal WiFi Direct), WIFI_DIRECT_TYPE_SIMPLE_AP (Simple AP)<br>
     * WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT (connected by other method)<br>
     */
    public static int getWifiDirectTypeIprintV4(Context context) {
        // The order of checks sets the result: FY13 and P2P Wi-Fi Direct both give 1, Simple AP
        // gives 2, and anything else gives 0. These numbers match the Infra, Wi-Fi Direct and
        // SimpleAP cases in getConnectionTypeString.
        if (WiFiDirectManager.isWifiDirectFY13(context)) {
            return WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT;
        } else if (WiFiDirectManager.isWifiDirectP2P(context)) {
            return WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT;
        } else if (WiFiDirectManager.isSimpleAP(context)) {
            return WIFI_DIRECT_TYPE_SIMPLE_AP;
        } else {
            return WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT;
        }
    }

    /**
     * Get a unique user ID.
     */

    public static String getId(Context context) {
        // The first call generates a random UUID and stores it under GA_UUID_KEY; later calls
        // return that stored value, so the ID stays fixed for the install until its preferences
        // are cleared.
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                GA_TRACKER_PREFS, Context.MODE_PRIVATE);
        String oldId = sharedPrefs.getString(GA_UUID_KEY, null);

        if (oldId != null) {
            return oldId;
        } else {

            String newId = UUID.randomUUID().toString();
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

            sharedPrefsEditor.putString(GA_UUID_KEY, newId);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a call right after this one already reads the new ID.
            sharedPrefsEditor.apply();

            return newId;
        }
    }

    /**
     * A preferences file of its own, separate from the "analytics_prefs" file used by
     * AnalyticsPreferences.
     */
    private static final String GA_TRACKER_PREFS = "GA_TRACKER_PREFERENCES";
    private static final String GA_UUID_KEY = "GA_UUID_KEY";
    
    /**
     * AnalyticsPreferences.getConnectionPath returns this when no path is saved. setCommonData
     * skips dimension 2 for it, and getConnectionTypeString maps it to "".
     */
    public static final int CONNECTION_TYPE_NO_CONNECTION_TYPE = -1;
    /**
     * 10 and 11 must stay equal to the Remote and OTG cases in getConnectionTypeString, or those
     * connections would be sent as "".
     */
    public static final int CONNECTION_TYPE_OTG = 11;
    public static final int CONNECTION_TYPE_REMOTE = 10;

    /**
     * NORMAL WiFi Direct(Wi-Fi Direct or Wi-Fi Display)
     */
    public static final int WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT = 1;

    /**
     * Not WiFi Direct.
     */
    public static final int WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT = 0;

    /**
     * Simple AP.<br>
     */
    public static final int WIFI_DIRECT_TYPE_SIMPLE_AP = 2;
    //===========================================
    // Custom Dimension
    //===========================================
    /**
     * The BLE acquisition method.<br>
     */
    private static final int CUSTOM_DIMENSION_BLE_PATH = 1;
    /**
     * The result of acquiring the BLE.<br>
     */
    private static final int CUSTOM_DIMENSION_BLE_RESULT = 2;
    //===========================================

    /**
     * Debugging.<br>
     */
    private static final int CUSTOM_DIMENSION_DEBUG = 28;
    /**
     * The user ID.<br>
     */
    private static final int CUSTOM_DIMENSION_USER_ID = 50;

    /**
     * Shared by print uiRoute and CommonLog.action. An unknown code such as 6 gives "", which is
     * still set as the event action.
     */
    private static String getActionString(int uiRoute) {
        switch (uiRoute) {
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
            case 4097:
                return "Intent-Photos";
            case 4098:
                return "Intent-Documents";
            case 4100:
                return "Intent-Web";
            case 4353:
                return "Intent-Scan";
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
            default:
                return "";
        }
    }

    /**
     * Codes outside 0, 1, 2, 10 and 11, including -1, give "".
     */
    private static String getConnectionTypeString(int connectionType) {
        switch (connectionType) {
            case 0:
                return "Infra";
            case 1:
                return "Wi-Fi Direct";
            case 2:
                return "SimpleAP";
            case 10:
                return "Remote";
            case 11:
                return "OTG";
            default:
                return "";
        }
    }

    /**
     * Any nonzero print-date setting counts as "ON", e.g. 3 gives "ON".
     */
    private static String getDateString(int printDate) {
        return printDate == 0 ? "OFF" : "ON";
    }

    private static String getOnOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    /**
     * Codes outside 1 to 3, e.g. 0, give "".
     */
    private static String getScanColorTypeString(int colorType) {
        switch (colorType) {
            case 1:
                return "Color";
            case 2:
                return "Grayscale";
            case 3:
                return "Monochrome";
            default:
                return "";
        }
    }

    /**
     * Codes other than 0 and 1 give "".
     */
    private static String getScanDeviceString(int inputDevice) {
        switch (inputDevice) {
            case 0:
                return "DocumentTable";
            case 1:
                return "ADF";
            default:
                return "";
        }
    }

    /**
     * Sent as "1" or "0"; any nonzero gamma counts as "1".
     */
    private static String getScanGammaString(int gamma) {
        return gamma != 0 ? "1" : "0";
    }
}
