/*
 * Exposes every analytics key, action id, connection label and limit as a public static final
 * field. Each field is filled once during class initialization by calling the matching getter on
 * the AnalyticsDataInterface returned by ManualInjector. The event classes read their fixed action
 * ids from here; for example, BleSetupEvent returns ACTION_ID_SETUP_BLE. Because the values are
 * set at class load, ManualInjector must already yield a working implementation the first time any
 * field is touched, and later changes to that implementation are never seen here.
 */
package com.epson.iprint.prtlogger.model;

import com.epson.iprint.prtlogger.di.ManualInjector;

/**
 * Analytics constants, all supplied by the injected {@link AnalyticsDataInterface}.
 */

public class AnalyticsData {
    /**
     * This must stay declared above the constants, because static initializers run in source order
     * and every constant below calls it. A null return makes the next initializer throw
     * NullPointerException. Any exception during initialization fails class loading with
     * ExceptionInInitializerError, and later accesses then fail with NoClassDefFoundError.
     */
    private static final AnalyticsDataInterface analyticsData = ManualInjector.getAnalyticsData();

    /**
     * These fields are set by method calls, so they are not compile-time constants. They cannot
     * serve as switch case labels and are not inlined into callers; each use reads the field at
     * run time.
     */
    public static final String TAG = analyticsData.getTag();
    public static final String GA_TRACKER_PREFS = analyticsData.getGaTrackerPrefs();
    public static final String GA_UUID_KEY = analyticsData.getGaUuidKey();

    /**
     * The values used for device id and serial number in the not-selected case; their content is
     * decided only by the implementation.
     */
    public static final String DEVICE_ID_NOT_SELECTED = analyticsData.getDeviceIdNotSelected();
    public static final String SERIAL_NUMBER_NOT_SELECTED = analyticsData.getSerialNumberNotSelected();

    /**
     * Every scan source, scan color type, memory card direction and on/off return value has its
     * own getter. Adding an option means adding a getter to AnalyticsDataInterface and a field
     * here.
     */
    public static final String SCAN_SOURCE_ADF = analyticsData.getScanSourceAdf();
    public static final String SCAN_SOURCE_DOCUMENT_TABLE = analyticsData.getScanSourceDocumentTable();

    public static final String SCAN_COLOR_TYPE_COLOR = analyticsData.getScanColorTypeColor();
    public static final String SCAN_COLOR_TYPE_GRAYSCALE = analyticsData.getScanColorTypeGrayscale();
    public static final String SCAN_COLOR_TYPE_MONOCHROME = analyticsData.getScanColorTypeMonochrome();

    public static final String MEMORY_CARD_TO_PRINTER = analyticsData.getMemoryCardToPrinter();
    public static final String MEMORY_CARD_TO_MOBILE_DEVICE = analyticsData.getMemoryCardToMobileDevice();

    public static final String RETURN_VALUE_OFF = analyticsData.getReturnValueOff();
    public static final String RETURN_VALUE_ON = analyticsData.getReturnValueOn();

    /**
     * UnsupportedPrinterSetupEvent and MenuDataLogEvent return these two from getActionID.
     */
    public final static String ACTION_ID_UNSUPPORTED_PRINTER = analyticsData.getActionIdUnsupportedPrinter();
    public final static String ACTION_ID_MENU_DATA_ERROR = analyticsData.getActionIdMenuDataError();

    /**
     * The SOURCE action ids, including ACTION_ID_SOURCE_WEB, each map one-to-one to a
     * getActionIdSource getter of the same suffix.
     */
    public static final String ACTION_ID_SOURCE_EXTERNAL_APP_PHOTO = analyticsData.getActionIdSourceExternalAppPhoto();
    public static final String ACTION_ID_SOURCE_EXTERNAL_APP_DOCUMENT = analyticsData.getActionIdSourceExternalAppDocument();
    public static final String ACTION_ID_SOURCE_EXTERNAL_APP_WEB = analyticsData.getActionIdSourceExternalAppWeb();

    public static final String ACTION_ID_SOURCE_DOCUMENT = analyticsData.getActionIdSourceDocument();
    public static final String ACTION_ID_SOURCE_MYPOCKET = analyticsData.getActionIdSourceMypocket();

    public static final String ACTION_ID_SOURCE_APP_SCAN = analyticsData.getActionIdSourceAppScan();

    public static final String ACTION_ID_SOURCE_MEMORY_CARD_COPY = analyticsData.getActionIdSourceMemoryCardCopy();
    public static final String ACTION_ID_SOURCE_PHOTO = analyticsData.getActionIdSourcePhoto();
    public static final String ACTION_ID_SOURCE_SCAN_PRINT = analyticsData.getActionIdSourceScanPrint();

    public static final String ACTION_ID_SOURCE_PHOTO_TRANSFER = analyticsData.getActionIdSourcePhotoTransfer();
    public static final String ACTION_ID_SOURCE_CAMERA_COPY = analyticsData.getActionIdSourceCameraCopy();

    //Web Print
    public static final String ACTION_ID_SOURCE_WEB = analyticsData.getActionIdSourceWeb();

    public static final String ACTION_ID_SOURCE_COPY = analyticsData.getActionIdSourceCopy();
    public static final String ACTION_ID_SOURCE_REPEAT_COPY = analyticsData.getActionIdSourceRepeatCopy();

    public static final String ACTION_ID_SOURCE_SCAN = analyticsData.getActionIdSourceScan();

    /**
     * HOME and MAINTENANCE action ids follow the same one-getter-per-field pattern. ButtonTapEvent
     * and SmartPanelDialogEvent take their action id from the caller rather than from a fixed
     * field here.
     */
    public static final String ACTION_ID_HOME_MAINTAIN = analyticsData.getActionIdHomeMaintain();
    public static final String ACTION_ID_HOME_INFO = analyticsData.getActionIdHomeInfo();
    public static final String ACTION_ID_HOME_BUY_INK = analyticsData.getActionIdHomeBuyInk();

    public static final String ACTION_ID_HOME_PHOTO = analyticsData.getActionIdHomePhoto();
    public static final String ACTION_ID_HOME_DOCUMENT = analyticsData.getActionIdHomeDocument();
    public static final String ACTION_ID_HOME_WEB = analyticsData.getActionIdHomeWeb();
    public static final String ACTION_ID_HOME_SCAN = analyticsData.getActionIdHomeScan();
    public static final String ACTION_ID_HOME_COPY = analyticsData.getActionIdHomeCopy();
    public static final String ACTION_ID_HOME_CAMERA_COPY = analyticsData.getActionIdHomeCameraCopy();
    public static final String ACTION_ID_HOME_MEMORY_CARD_ACCESS = analyticsData.getActionIdHomeMemoryCardAccess();
    public static final String ACTION_ID_HOME_PHOTO_TRANSFER = analyticsData.getActionIdHomePhotoTransfer();
    public static final String ACTION_ID_HOME_READY_INK = analyticsData.getActionIdHomeReadyInk();

    public static final String ACTION_ID_MAINTENANCE_HEAD_CLEANING = analyticsData.getActionIdMaintenanceHeadCleaning();
    public static final String ACTION_ID_MAINTENANCE_NOZZLE_CHECK = analyticsData.getActionIdMaintenanceNozzleCheck();
    public static final String ACTION_ID_MAINTENANCE_FIRMWARE_UPDATE = analyticsData.getActionIdMaintenanceFirmwareUpdate();
    public static final String ACTION_ID_MAINTENANCE_BUY_INK = analyticsData.getActionIdMaintenanceBuyInk();
    public static final String ACTION_ID_MAINTENANCE_READY_INK = analyticsData.getActionIdMaintenanceReadyInk();

    /**
     * ACTION_ID_SETUP_BLE, ACTION_ID_SETUP_GD_CONVERSION and ACTION_ID_APP_LINKAGE are the fixed
     * ids returned by BleSetupEvent, GDConversionSetupEvent and AppLinkageEvent.
     */
    public static final String ACTION_ID_SMART_PANEL = analyticsData.getActionIdSmartPanel();
    public static final String ACTION_ID_IPRINT = analyticsData.getActionIdIprint();
    public static final String ACTION_ID_SETUP_BLE = analyticsData.getActionIdSetupBle();
    public static final String ACTION_ID_SETUP_GD_CONVERSION = analyticsData.getActionIdSetupGDConversion();
    public static final String ACTION_ID_APP_LINKAGE = analyticsData.getActionIdAppLinkage();

    /**
     * These are string connection labels. They are separate from the int CONNECTION_TYPE_REMOTE
     * and CONNECTION_TYPE_OTG further down, which come from their own int getters.
     */
    public static final String CONNECTION_TYPE_INFRA = analyticsData.getConnectionTypeInfra();
    public static final String CONNECTION_TYPE_DIRECT = analyticsData.getConnectionTypeDirect();
    public static final String CONNECTION_TYPE_SIMPLE_AP = analyticsData.getConnectionTypeSimpleAp();
    public static final String CONNECTION_TYPE_REMOTE_PRINT = analyticsData.getConnectionTypeRemotePrint();
    public static final String CONNECTION_TYPE_USB_OTG = analyticsData.getConnectionTypeUsbOtg();

    public static final String CONNECTION_METHOD_MANUAL_IP = analyticsData.getConnectionMethodManualIp();
    public static final String CONNECTION_METHOD_LOCAL = analyticsData.getConnectionMethodLocal();

    /**
     * SmartPanelDialogEvent reads its function id from SmartPanelDialogData, not from these fields
     * directly.
     */
    public static final String FUNCTION_ID_PRINTER_LIST = analyticsData.getFunctionIdPrinterList();
    public static final String FUNCTION_ID_SCANNER_LIST = analyticsData.getFunctionIdScannerList();
    public static final String FUNCTION_ID_BLE_FUNCTION = analyticsData.getFunctionIdBleFunction();

    public static final String EXTENSION_STRING_WEB = analyticsData.getExtensionStringWeb();

    /**
     * GDConversionSetupEvent takes its route as a free-form String, so nothing there limits it to
     * these two values.
     */
    public static final String ROUTE_SETUP_GDC_PRINT_DOC = analyticsData.getRouteGDCPrintDocuments();
    public static final String ROUTE_SETUP_GDC_INTENT_DOC = analyticsData.getRouteGDCIntentDocument();

    /**
     * Int-valued codes read through int getters. The three WIFI_DIRECT_TYPE fields are separate by
     * name, but their numbers are set only by the implementation.
     */
    public static final int WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT = analyticsData.getWifiDirectTypeNotWifiDirect();
    public static final int WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT = analyticsData.getWifiDirectTypeNormalWifiDirect();
    public static final int WIFI_DIRECT_TYPE_SIMPLE_AP = analyticsData.getWifiDirectTypeSimpleAp();

    public static final int CONNECTION_TYPE_REMOTE = analyticsData.getConnectionTypeRemote();
    public static final int CONNECTION_TYPE_OTG = analyticsData.getConnectionTypeOtg();

    /**
     * A length limit supplied by the implementation; nothing in this class applies it, so any
     * enforcement happens where the field is read.
     */
    public static final int MAX_DATA_LENGTH = analyticsData.getMaxDataLength();
}
