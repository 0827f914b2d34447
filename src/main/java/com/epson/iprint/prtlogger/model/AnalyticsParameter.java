/*
 * Holds the string keys for analytics event parameters, grouped by feature (app, scan, copy,
 * repeat copy and print), plus four event names. Every member is a public static final String, so
 * callers use these names instead of repeating the literals. Some constants share one key string.
 * ROUTE and BLE_CONNECTION_ORIGIN are both "route", and STATUS, BLE_CONNECTION_RESULT and
 * APPLICATION_LINKAGE_STATUS are all "status".
 */
package com.epson.iprint.prtlogger.model;

public class AnalyticsParameter {
    /*
    *                  ############ Parameter ID Key  ###########
    */

    // App
    public static final String PROCESS_NAME = "processName";
    /**
     * These keys match the two values PrinterData supplies, which become the AnalyticsData
     * not-selected placeholders when the printer's device ID or serial number is missing.
     */
    public static final String DEVICE_ID = "deviceID";
    public static final String SERIAL_NO = "serialNo";
    public static final String ACTION_ID = "actionID";
    public static final String ROUTE = "route";
    /**
     * Resolves to "status", the same string as STATUS and APPLICATION_LINKAGE_STATUS, so these
     * names are interchangeable wherever only the key string matters.
     */
    public static final String BLE_CONNECTION_RESULT = "status";
    /**
     * Resolves to "route", the same string as ROUTE.
     */
    public static final String BLE_CONNECTION_ORIGIN = "route";
    public static final String VERSION = "version";
    public static final String COLOR = "color";
    public static final String MEDIA_SIZE = "mediaSize";
    public static final String MEDIA_TYPE = "mediaType";
    public static final String MEDIA_QUALITY = "mediaQuality";
    public static final String MEDIA_LAYOUT = "mediaLayout";
    /**
     * Key for print duplex only; scan duplex has its own key, "doubleSideScan", in SCAN_TWO_SIDE.
     */
    public static final String DUPLEX_PRINTING = "doubleSidePrint";
    public static final String APF = "apf";
    public static final String PRINT_DATE = "datePrint";
    public static final String CALLER_APP = "appCaller";
    public static final String FILE_EXTENSION = "fileExtension";
    public static final String PAPER_SOURCE = "paperSource";
    public static final String PAGES_FILES_AMOUNT = "pagesAmount";
    public static final String DENSITY = "density";
    public static final String CONNECTION_TYPE = "connectionType";
    public static final String CONNECTION_METHOD = "connectionMethod";
    public static final String FUNCTION_ID = "functionID";
    public static final String STATUS = "status";

    /**
     * Scan
     */
    public static final String RESOLUTION = "resolution";
    public static final String IMAGE_TYPE = "imageType";
    public static final String DOCUMENT_SOURCE = "documentSource";
    public static final String SCAN_CONTINUOUS_SCAN = "scanContinuousScan";
    public static final String SCAN_BRIGHTNESS = "scanBrightness";
    public static final String SCAN_GAMMA = "scanGamma";
    public static final String SCAN_TWO_SIDE = "doubleSideScan";

    /**
     * Copy
     */
    public static final String COPY_DATA_COPY_DOC_TYPE = "copyType";

    /**
     * AppLinkageModel exposes values for this key and for the linkage status key through
     * getAppName and getAppLinkageStatus.
     */
    public static final String APPLICATION_NAME = "appName";

    //app linkage
    public static final String APPLICATION_LINKAGE_STATUS = "status";

    /**
     * Copy
     */
    public static final String COPY_DATA_MAGNIFICATION = "magnification";

    /**
     * Repeat Copy
     */
    public static final String REPEAT_COPY_DATA_COPY_LAYOUT = "copyLayout";
    public static final String REPEAT_COPY_DATA_REMOVE_BACKGROUND = "removeBackground";
    public static final String REPEAT_COPY_DATA_PRINT_CUT_LINE = "cutLine";
    public static final String REPEAT_COPY_DATA_LINE_STYLE = "cutLineStyle";
    public static final String REPEAT_COPY_DATA_LINE_WIDTH = "cutLineWeight";
    /**
     * Print
     */
    public static final String SHARPNESS = "sharpness";

    /**
     * Event Name
     */
    public static final String EVENT_NAME_SETUP = "setup";
    /**
     * These are event names rather than parameter keys. Setup, tap and function share their names
     * with the event.setup, event.tap and event.function model packages.
     */
    public static final String EVENT_NAME_TAP = "tap";
    public static final String EVENT_NAME_FUNCTION = "function";
    public static final String EVENT_NAME_DEBUG = "_dev";
}
