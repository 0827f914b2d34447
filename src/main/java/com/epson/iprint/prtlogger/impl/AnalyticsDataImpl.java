/*
 * Gathers the fixed labels and numeric codes used for analytics behind the AnalyticsDataInterface
 * getters, so other code asks this object rather than repeating literals. Each getter only returns
 * a private final field or a string literal, with no arguments, branching or state changes, so
 * calls can come in any order and repeated calls give equal values. The string groups cover scan
 * options, memory card direction, on/off values, action ids by source, home icon, maintenance and
 * app feature, connection types and methods, function ids and a web marker. The int getters return
 * Wi-Fi direct types, two connection codes and a length limit.
 */
package com.epson.iprint.prtlogger.impl;

import com.epson.iprint.prtlogger.model.AnalyticsDataInterface;

public class AnalyticsDataImpl implements AnalyticsDataInterface {


    /**
     * Returned only through getTag; nothing in this class uses it, so how it is used is up to the
     * caller.
     */
    private final String TAG = "AnalyticsData";

    /**
     * These are the name of a preferences store and a key within it, handed out by
     * getGaTrackerPrefs and getGaUuidKey. If either text changes, callers that look values up by
     * these names no longer reach values saved under the old ones.
     */
    private final String GA_TRACKER_PREFS = "GA_TRACKER_PREFERENCES";
    private final String GA_UUID_KEY = "GA_UUID_KEY";


    // デバイスID
    private final String DEVICE_ID_NOT_SELECTED = "Not selected";

    // シリアルナンバー
    private final String SERIAL_NUMBER_NOT_SELECTED = "-";

    // スキャン
    private final String SCAN_SOURCE_ADF = "ADF";
    /**
     * Scan source labels: ADF is paired with the document table, returned by getScanSourceAdf and
     * getScanSourceDocumentTable.
     */
    private final String SCAN_SOURCE_DOCUMENT_TABLE = "DocumentTable";
    /**
     * These are the three scan color labels; each getter returns one of them unchanged, and this
     * class maps no scanner setting to them.
     */
    private final String SCAN_COLOR_TYPE_COLOR = "Color";
    private final String SCAN_COLOR_TYPE_GRAYSCALE = "Grayscale";
    private final String SCAN_COLOR_TYPE_MONOCHROME = "Monochrome";

    // メモリーカードアクセス
    private final String MEMORY_CARD_TO_PRINTER = "Smartphone to Printer";
    /**
     * The two transfer directions spell the phone word with different capitals, and the getters
     * return them exactly as written, so any comparison on these values must match that spelling.
     */
    private final String MEMORY_CARD_TO_MOBILE_DEVICE = "Printer to SmartPhone";


    // 戻り値
    private final String RETURN_VALUE_OFF = "OFF";
    /**
     * Text forms of on and off; this class never converts a boolean to them, so the caller picks
     * which getter to call.
     */
    private final String RETURN_VALUE_ON = "ON";

    // ActionID プリンターの種類指定
    private final String ACTION_ID_UNSUPPORTED_PRINTER = "Unsupported Printer";

    // Smart Panel
    private final String ACTION_ID_MENU_DATA_ERROR = "Smart Panel Menudata Parse";

    // ActionID 発生ソース
    private final String ACTION_ID_SOURCE_EXTERNAL_APP_PHOTO = "Intent-Print Photos";
    /**
     * These labels name where an action started. The Intent- entries stay distinct from the in-app
     * ones below, for example Intent-Print Documents versus Print Documents.
     */
    private final String ACTION_ID_SOURCE_EXTERNAL_APP_DOCUMENT = "Intent-Print Documents";
    private final String ACTION_ID_SOURCE_EXTERNAL_APP_WEB = "Intent-Print Web";
    private final String ACTION_ID_SOURCE_DOCUMENT = "Print Documents";
    private final String ACTION_ID_SOURCE_MYPOCKET = "MyPocket";
    private final String ACTION_ID_SOURCE_APP_SCAN = "Intent-Scan";
    private final String ACTION_ID_SOURCE_MEMORY_CARD_COPY = "Memory Access";
    private final String ACTION_ID_SOURCE_PHOTO = "Print Photos";
    private final String ACTION_ID_SOURCE_SCAN_PRINT = "Scan-Print";
    private final String ACTION_ID_SOURCE_PHOTO_TRANSFER = "Send Photo";
    private final String ACTION_ID_SOURCE_CAMERA_COPY = "Print Document Capture";
    private final String ACTION_ID_SOURCE_WEB = "Print Web";
    private final String ACTION_ID_SOURCE_COPY = "Copy";
    private final String ACTION_ID_SOURCE_REPEAT_COPY = "Repeat Copy";
    private final String ACTION_ID_SOURCE_SCAN = "Scan";

    // ActionID ホーム画面アイコン
    private final String ACTION_ID_HOME_MAINTAIN = "Home-Maintain";
    /**
     * Home screen icon ids, each prefixed with Home- so they stay apart from the similarly named
     * source and maintenance ids.
     */
    private final String ACTION_ID_HOME_INFO = "Home-Info";
    private final String ACTION_ID_HOME_BUY_INK = "Home-BuyInk";
    private final String ACTION_ID_HOME_PHOTO = "Home-Photo";
    private final String ACTION_ID_HOME_DOCUMENT = "Home-Document";
    private final String ACTION_ID_HOME_WEB = "Home-Web";
    private final String ACTION_ID_HOME_SCAN = "Home-Scan";
    private final String ACTION_ID_HOME_COPY = "Home-Copy";
    private final String ACTION_ID_HOME_CAMERA_COPY = "Home-CameraCopy";
    private final String ACTION_ID_HOME_MEMORY_CARD_ACCESS = "Home-MemoryCardAccess";
    private final String ACTION_ID_HOME_PHOTO_TRANSFER = "Home-PhotoTransfer";
    private final String ACTION_ID_HOME_READY_INK = "Home-ReadyInk";

    // ActionID Maintenance
    private final String ACTION_ID_MAINTENANCE_HEAD_CLEANING = "Head Cleaning";
    /**
     * The buy-ink and ready-ink entries carry a Maintenance- prefix, so they differ from the
     * Home-BuyInk and Home-ReadyInk ids above.
     */
    private final String ACTION_ID_MAINTENANCE_NOZZLE_CHECK = "Nozzle Check";
    private final String ACTION_ID_MAINTENANCE_FIRMWARE_UPDATE = "Firmware Update";
    private final String ACTION_ID_MAINTENANCE_BUY_INK = "Maintenance-BuyInk";
    private final String ACTION_ID_MAINTENANCE_READY_INK = "Maintenance-ReadyInk";

    // ActionID アプリ自体
    private final String ACTION_ID_SMART_PANEL = "Use Smart Panel";
    private final String ACTION_ID_IPRINT = "Keep iPrint";
    private final String ACTION_ID_SETUP_BLE = "Printer Setup-BLE";
    /**
     * This app-level group also holds ACTION_ID_APP_LINKAGE, which carries the Home- prefix
     * although it sits with the app ones.
     */
    private final String ACTION_ID_APP_LINKAGE = "Home-AppLinkage";

    /**
     * Returned by getActionIdSetupGDConversion; the two route getters near the end do not use this
     * field and return plain literals instead.
     */
    private final String ACTION_ID_SETUP_GD_CONVERSION = "Google Drive Conversion";


    // 接続形態
    private final String CONNECTION_TYPE_INFRA = "Infrastructure";
    /**
     * These are string connection types. Remote print and USB OTG also have int codes further
     * down, returned by different getters: getConnectionTypeRemote and getConnectionTypeOtg.
     */
    private final String CONNECTION_TYPE_DIRECT = "P2P";
    private final String CONNECTION_TYPE_SIMPLE_AP = "Simple AP";
    private final String CONNECTION_TYPE_REMOTE_PRINT = "Remote";
    private final String CONNECTION_TYPE_USB_OTG = "USB OTG";

    // 接続方法
    private final String CONNECTION_METHOD_MANUAL_IP = "Manual IP";
    /**
     * Connection method labels: one for a manually entered IP and one for Local.
     */
    private final String CONNECTION_METHOD_LOCAL = "Local";

    /**
     * Function ids for the printer list, the scanner list and the BLE feature, each behind its own
     * getter.
     */
    private final String FUNCTION_ID_PRINTER_LIST = "Printer List";
    private final String FUNCTION_ID_SCANNER_LIST = "Scanner List";
    private final String FUNCTION_ID_BLE_FUNCTION = "BLE";

    // 拡張子の文字列
    private final String EXTENSION_STRING_WEB = "http";

    /**
     * The Wi-Fi direct types are the ints 0, 1 and 2. They are distinct, so a caller can tell the
     * three apart by value, and the getters return them unchanged.
     */
    private final int WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT = 0;
    private final int WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT = 1;
    private final int WIFI_DIRECT_TYPE_SIMPLE_AP = 2;

    /**
     * Int codes with names similar to the remote and USB OTG string labels above. The values 10
     * and 11 do not overlap the 0 to 2 Wi-Fi direct values.
     */
    private final int CONNECTION_TYPE_REMOTE = 10;
    private final int CONNECTION_TYPE_OTG = 11;

    /**
     * This limit is only handed out by getMaxDataLength; nothing in this class shortens or checks
     * data against it, so enforcing it is left to callers.
     */
    private final int MAX_DATA_LENGTH = 100;


    // Getter

    @Override
    public String getTag() {
        // Every getter returns its value directly with no lazy setup, so none of them can fail or
        // return null.
        return TAG;
    }

    @Override
    public String getGaTrackerPrefs() {
        return GA_TRACKER_PREFS;
    }

    @Override
    public String getGaUuidKey() {
        return GA_UUID_KEY;
    }

    @Override
    public String getDeviceIdNotSelected() {
        return DEVICE_ID_NOT_SELECTED;
    }

    @Override
    public String getSerialNumberNotSelected() {
        return SERIAL_NUMBER_NOT_SELECTED;
    }

    @Override
    public String getScanSourceAdf() {
        return SCAN_SOURCE_ADF;
    }

    @Override
    public String getScanSourceDocumentTable() {
        return SCAN_SOURCE_DOCUMENT_TABLE;
    }

    @Override
    public String getScanColorTypeColor() {
        return SCAN_COLOR_TYPE_COLOR;
    }

    @Override
    public String getScanColorTypeGrayscale() {
        return SCAN_COLOR_TYPE_GRAYSCALE;
    }

    @Override
    public String getScanColorTypeMonochrome() {
        return SCAN_COLOR_TYPE_MONOCHROME;
    }

    @Override
    public String getMemoryCardToPrinter() {
        return MEMORY_CARD_TO_PRINTER;
    }

    @Override
    public String getMemoryCardToMobileDevice() {
        return MEMORY_CARD_TO_MOBILE_DEVICE;
    }

    @Override
    public String getReturnValueOff() {
        return RETURN_VALUE_OFF;
    }

    @Override
    public String getReturnValueOn() {
        return RETURN_VALUE_ON;
    }

    @Override
    public String getActionIdUnsupportedPrinter() {
        return ACTION_ID_UNSUPPORTED_PRINTER;
    }

    @Override
    public String getActionIdMenuDataError() {
        return ACTION_ID_MENU_DATA_ERROR;
    }

    @Override
    public String getActionIdSourceExternalAppPhoto() {
        return ACTION_ID_SOURCE_EXTERNAL_APP_PHOTO;
    }

    @Override
    public String getActionIdSourceExternalAppDocument() {
        return ACTION_ID_SOURCE_EXTERNAL_APP_DOCUMENT;
    }

    @Override
    public String getActionIdSourceExternalAppWeb() {
        return ACTION_ID_SOURCE_EXTERNAL_APP_WEB;
    }

    @Override
    public String getActionIdSourceDocument() {
        return ACTION_ID_SOURCE_DOCUMENT;
    }

    @Override
    public String getActionIdSourceMypocket() {
        return ACTION_ID_SOURCE_MYPOCKET;
    }

    @Override
    public String getActionIdSourceAppScan() {
        return ACTION_ID_SOURCE_APP_SCAN;
    }

    @Override
    public String getActionIdSourceMemoryCardCopy() {
        return ACTION_ID_SOURCE_MEMORY_CARD_COPY;
    }

    @Override
    public String getActionIdSourcePhoto() {
        return ACTION_ID_SOURCE_PHOTO;
    }

    @Override
    public String getActionIdSourceScanPrint() {
        return ACTION_ID_SOURCE_SCAN_PRINT;
    }

    @Override
    public String getActionIdSourcePhotoTransfer() {
        return ACTION_ID_SOURCE_PHOTO_TRANSFER;
    }

    @Override
    public String getActionIdSourceCameraCopy() {
        return ACTION_ID_SOURCE_CAMERA_COPY;
    }

    @Override
    public String getActionIdSourceWeb() {
        return ACTION_ID_SOURCE_WEB;
    }

    @Override
    public String getActionIdSourceCopy() {
        return ACTION_ID_SOURCE_COPY;
    }

    @Override
    public String getActionIdSourceRepeatCopy() {
        return ACTION_ID_SOURCE_REPEAT_COPY;
    }

    @Override
    public String getActionIdSourceScan() {
        return ACTION_ID_SOURCE_SCAN;
    }

    @Override
    public String getActionIdHomeMaintain() {
        return ACTION_ID_HOME_MAINTAIN;
    }

    @Override
    public String getActionIdHomeInfo() {
        return ACTION_ID_HOME_INFO;
    }

    @Override
    public String getActionIdHomeBuyInk() {
        return ACTION_ID_HOME_BUY_INK;
    }

    @Override
    public String getActionIdHomePhoto() {
        return ACTION_ID_HOME_PHOTO;
    }

    @Override
    public String getActionIdHomeDocument() {
        return ACTION_ID_HOME_DOCUMENT;
    }

    @Override
    public String getActionIdHomeWeb() {
        return ACTION_ID_HOME_WEB;
    }

    @Override
    public String getActionIdHomeScan() {
        return ACTION_ID_HOME_SCAN;
    }

    @Override
    public String getActionIdHomeCopy() {
        return ACTION_ID_HOME_COPY;
    }

    @Override
    public String getActionIdHomeCameraCopy() {
        return ACTION_ID_HOME_CAMERA_COPY;
    }

    @Override
    public String getActionIdHomeMemoryCardAccess() {
        return ACTION_ID_HOME_MEMORY_CARD_ACCESS;
    }

    @Override
    public String getActionIdHomePhotoTransfer() {
        return ACTION_ID_HOME_PHOTO_TRANSFER;
    }

    @Override
    public String getActionIdHomeReadyInk() {
        return ACTION_ID_HOME_READY_INK;
    }

    @Override
    public String getActionIdMaintenanceHeadCleaning() {
        return ACTION_ID_MAINTENANCE_HEAD_CLEANING;
    }

    @Override
    public String getActionIdMaintenanceNozzleCheck() {
        return ACTION_ID_MAINTENANCE_NOZZLE_CHECK;
    }

    @Override
    public String getActionIdMaintenanceFirmwareUpdate() {
        return ACTION_ID_MAINTENANCE_FIRMWARE_UPDATE;
    }

    @Override
    public String getActionIdMaintenanceBuyInk() {
        return ACTION_ID_MAINTENANCE_BUY_INK;
    }

    @Override
    public String getActionIdMaintenanceReadyInk() {
        return ACTION_ID_MAINTENANCE_READY_INK;
    }

    @Override
    public String getActionIdSmartPanel() {
        return ACTION_ID_SMART_PANEL;
    }

    @Override
    public String getActionIdIprint() {
        return ACTION_ID_IPRINT;
    }

    @Override
    public String getActionIdSetupBle() {
        return ACTION_ID_SETUP_BLE;
    }

    @Override
    public String getActionIdAppLinkage() {
        return ACTION_ID_APP_LINKAGE;
    }

    @Override
    public String getActionIdSetupGDConversion() {
        return ACTION_ID_SETUP_GD_CONVERSION;
    }

    @Override
    public String getConnectionTypeInfra() {
        return CONNECTION_TYPE_INFRA;
    }

    @Override
    public String getConnectionTypeDirect() {
        return CONNECTION_TYPE_DIRECT;
    }

    @Override
    public String getConnectionTypeSimpleAp() {
        return CONNECTION_TYPE_SIMPLE_AP;
    }

    @Override
    public String getConnectionTypeRemotePrint() {
        return CONNECTION_TYPE_REMOTE_PRINT;
    }

    @Override
    public String getConnectionTypeUsbOtg() { return CONNECTION_TYPE_USB_OTG; }

    @Override
    public String getConnectionMethodManualIp() {
        return CONNECTION_METHOD_MANUAL_IP;
    }

    @Override
    public String getConnectionMethodLocal() {
        return CONNECTION_METHOD_LOCAL;
    }

    @Override
    public String getFunctionIdPrinterList() {
        return FUNCTION_ID_PRINTER_LIST;
    }

    @Override
    public String getFunctionIdScannerList() {
        return FUNCTION_ID_SCANNER_LIST;
    }

    @Override
    public String getFunctionIdBleFunction() {
        return FUNCTION_ID_BLE_FUNCTION;
    }

    @Override
    public String getExtensionStringWeb() {
        // The value is only the text http, with no colon or slashes.
        return EXTENSION_STRING_WEB;
    }

    @Override
    public String getRouteGDCPrintDocuments() {
        // This literal equals ACTION_ID_SOURCE_DOCUMENT but does not use that field, so the two
        // must be edited together to stay equal.
        return "Print Documents";
    }

    @Override
    public String getRouteGDCIntentDocument() {
        // Likewise, this separate literal equals ACTION_ID_SOURCE_EXTERNAL_APP_DOCUMENT.
        return "Intent-Print Documents";
    }

    /**
     * Returns 11, an int. The string label from getConnectionTypeUsbOtg is a different kind of
     * value.
     */
    @Override
    public int getConnectionTypeOtg() { return CONNECTION_TYPE_OTG; }

    @Override
    public int getConnectionTypeRemote() {
        return CONNECTION_TYPE_REMOTE;
    }

    @Override
    public int getMaxDataLength() {
        // Always 100; the caller gets only the number, and no truncation happens here.
        return MAX_DATA_LENGTH;
    }

    @Override
    public int getWifiDirectTypeNotWifiDirect() {
        // Returns 0 for the not-Wi-Fi-direct case; the next two getters return 1 and 2.
        return WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT;
    }

    @Override
    public int getWifiDirectTypeNormalWifiDirect() { return WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT; }

    @Override
    public int getWifiDirectTypeSimpleAp() {
        return WIFI_DIRECT_TYPE_SIMPLE_AP;
    }
}
