/*
 * Supplies fixed analytics identifiers through the AnalyticsDataInterface getters. Each
 * home-screen button, maintenance button, the two other events and the web extension has a getter
 * that returns one of the private string constants declared at the end of the class. Every other
 * getter returns a constant null or 0, so callers using this implementation must handle null for
 * those identifiers. Nothing changes after construction, so the getters can be called in any order
 * on any instance.
 */
package com.epson.iprint.prtlogger.impl.model;

import com.epson.iprint.prtlogger.model.AnalyticsDataInterface;

public class AnalyticsData360Impl implements AnalyticsDataInterface {

    /**
     * Returns "http", the value of the EXTENSION_STRING_WEB constant declared at the bottom of the
     * class.
     */
    public String getExtensionStringWeb() {
        return EXTENSION_STRING_WEB;
    }

    /**
     * Hard-coded 0; no field backs this value.
     */
    public int getMaxDataLength() {
        return 0;
    }

    /**
     * This connection-type getter returns a String, so it gives null, while the int-typed ones
     * below give 0.
     */
    public String getConnectionTypeSimpleAp() {
        return null;
    }

    /**
     * getConnectionTypeOtg and getConnectionTypeRemote both return 0, so the two values compare
     * equal to each other.
     */
    public int getConnectionTypeOtg() {
        return 0;
    }

    public int getConnectionTypeRemote() {
        return 0;
    }

    /**
     * The three Wi-Fi Direct type getters all return 0, so a stored type equal to one of them also
     * equals the other two.
     */
    public int getWifiDirectTypeNotWifiDirect() {
        return 0;
    }

    public int getWifiDirectTypeNormalWifiDirect() {
        return 0;
    }

    public int getWifiDirectTypeSimpleAp() {
        return 0;
    }

    // ホーム画面のボタン
    public String getActionIdHomePhoto() {
        // Each home-screen getter returns its matching ACTION_ID_HOME_ constant, a string of the
        // form "Home-" plus the button name, for example "Home-Photo" here.
        return ACTION_ID_HOME_PHOTO;
    }
    public String getActionIdHomeDocument() {
        return ACTION_ID_HOME_DOCUMENT;
    }
    public String getActionIdHomeWeb() {
        return ACTION_ID_HOME_WEB;
    }
    public String getActionIdHomeScan() {
        return ACTION_ID_HOME_SCAN;
    }
    public String getActionIdHomeCopy() {
        return ACTION_ID_HOME_COPY;
    }
    public String getActionIdHomeCameraCopy() {
        return ACTION_ID_HOME_CAMERA_COPY;
    }
    public String getActionIdHomeMemoryCardAccess() {
        return ACTION_ID_HOME_MEMORY_CARD_ACCESS;
    }
    public String getActionIdHomePhotoTransfer() {
        return ACTION_ID_HOME_PHOTO_TRANSFER;
    }
    public String getActionIdHomeReadyInk() {
        return ACTION_ID_HOME_READY_INK;
    }
    public String getActionIdHomeMaintain() {
        return ACTION_ID_HOME_MAINTAIN;
    }
    public String getActionIdHomeInfo() {
        return ACTION_ID_HOME_INFO;
    }
    public String getActionIdHomeBuyInk() {
        return ACTION_ID_HOME_BUY_INK;
    }

    // メンテナンス画面のボタン
    public String getActionIdMaintenanceHeadCleaning() {
        // Maintenance getters return the ACTION_ID_MAINTENANCE_ constants. Only the buy-ink and
        // ready-ink ids carry the "Maintenance-" prefix. Head cleaning, nozzle check and firmware
        // update use bare names, and the firmware one contains a space.
        return ACTION_ID_MAINTENANCE_HEAD_CLEANING;
    }
    public String getActionIdMaintenanceNozzleCheck() {
        return ACTION_ID_MAINTENANCE_NOZZLE_CHECK;
    }
    public String getActionIdMaintenanceFirmwareUpdate() {
        return ACTION_ID_MAINTENANCE_FIRMWARE_UPDATE;
    }
    public String getActionIdMaintenanceReadyInk() {
        return ACTION_ID_MAINTENANCE_READY_INK;
    }
    public String getActionIdMaintenanceBuyInk() {
        return ACTION_ID_MAINTENANCE_BUY_INK;
    }

    // その他の画面、イベントのAction ID
    public String getActionIdSmartPanel() {
        // Returns "use_smartpanel", a lower-case underscore form unlike the hyphenated screen ids
        // above.
        return ACTION_ID_SMART_PANEL;
    }
    public String getActionIdIprint() {
        return ACTION_ID_IPRINT;
    }

    // 使用しないメソッドはnullを返す。

    public String getTag() {
        // A caller that dereferences this tag without a null check fails, as it does with every
        // getter from here down.
        return null;
    }

    public String getDeviceIdNotSelected() {
        return null;
    }

    public String getSerialNumberNotSelected() {
        return null;
    }

    public String getConnectionTypeDirect() {
        return null;
    }

    public String getConnectionTypeInfra() {
        return null;
    }

    public String getConnectionTypeUsbOtg() {
        return null;
    }

    public String getConnectionTypeRemotePrint() {
        return null;
    }

    public String getActionIdUnsupportedPrinter() {
        return null;
    }

    public String getActionIdMenuDataError() {
        return null;
    }

    public String getActionIdSetupGDConversion() {
        return null;
    }

    public String getRouteGDCPrintDocuments() {
        return null;
    }

    public String getRouteGDCIntentDocument() {
        return null;
    }

    public String getActionIdSourcePhoto() {
        return null;
    }

    public String getActionIdSourceDocument() {
        return null;
    }

    public String getActionIdSourceRepeatCopy() {
        return null;
    }

    public String getActionIdSourceWeb() {
        return null;
    }

    public String getActionIdSourceMypocket() {
        return null;
    }

    public String getActionIdSourceAppScan() {
        return null;
    }

    public String getActionIdSourceCopy() {
        return null;
    }

    public String getActionIdSourceCameraCopy() {
        return null;
    }

    public String getActionIdSourceMemoryCardCopy() {
        return null;
    }

    public String getActionIdSourcePhotoTransfer() {
        return null;
    }

    public String getActionIdSourceExternalAppPhoto() {
        return null;
    }

    public String getActionIdSourceExternalAppDocument() {
        return null;
    }

    public String getActionIdSourceExternalAppWeb() {
        return null;
    }

    public String getActionIdSourceScan() {
        return null;
    }

    public String getActionIdSourceScanPrint() {
        return null;
    }

    public String getConnectionMethodManualIp() {
        return null;
    }

    public String getConnectionMethodLocal() {
        return null;
    }

    public String getActionIdSetupBle() {
        return null;
    }

    /**
     * The tracker preference name and UUID key are null too, so any lookup keyed by them receives
     * a null key from this class.
     */
    public String getGaTrackerPrefs() {
        return null;
    }

    public String getGaUuidKey() {
        return null;
    }

    public String getMemoryCardToMobileDevice() {
        return null;
    }

    public String getMemoryCardToPrinter() {
        return null;
    }

    public String getScanSourceDocumentTable() {
        return null;
    }

    public String getScanSourceAdf() {
        return null;
    }

    public String getScanColorTypeColor() {
        return null;
    }

    public String getScanColorTypeGrayscale() {
        return null;
    }

    public String getScanColorTypeMonochrome() {
        return null;
    }

    public String getFunctionIdPrinterList() {
        return null;
    }

    public String getFunctionIdScannerList() {
        return null;
    }

    public String getReturnValueOff() {
        return null;
    }

    public String getReturnValueOn() {
        return null;
    }

    public String getFunctionIdBleFunction() {
        return null;
    }

    public String getActionIdAppLinkage() {
        return null;
    }

    /**
     * These are instance constants, not static ones, so each object holds its own copies. Java
     * runs field initialisers before any outside call can reach the getters, so the getters never
     * see these fields unset.
     */
    private final String ACTION_ID_HOME_MAINTAIN = "Home-Maintain";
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

    /**
     * Editing a string here changes what the matching maintenance getter above returns, and it
     * changes nothing else in this class.
     */
    private final String ACTION_ID_MAINTENANCE_HEAD_CLEANING = "HeadCleaning";
    private final String ACTION_ID_MAINTENANCE_NOZZLE_CHECK = "NozzlleCheck";
    private final String ACTION_ID_MAINTENANCE_FIRMWARE_UPDATE = "Firmware Update";
    private final String ACTION_ID_MAINTENANCE_BUY_INK = "Maintenance-BuyInk";
    private final String ACTION_ID_MAINTENANCE_READY_INK = "Maintenance-ReadyInk";

    private final String EXTENSION_STRING_WEB = "http";

    /**
     * The SmartPanel and iPrint event ids are returned by getActionIdSmartPanel and
     * getActionIdIprint.
     */
    private final String ACTION_ID_SMART_PANEL = "use_smartpanel";
    private final String ACTION_ID_IPRINT = "keep_iprint";
}
