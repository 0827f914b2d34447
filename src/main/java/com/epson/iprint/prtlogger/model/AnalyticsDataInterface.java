/*
 * Declares the source of every value in AnalyticsData, with one getter per constant; each getter
 * is called once while AnalyticsData initializes. An implementation is obtained through
 * ManualInjector.getAnalyticsData, so replacing it before AnalyticsData loads changes all
 * analytics labels and ids without touching the event classes. Return values are not checked, so a
 * null from a string getter becomes a null constant.
 */
package com.epson.iprint.prtlogger.model;

public interface AnalyticsDataInterface {
    /**
     * Implementations must not read AnalyticsData from these getters. During its initialization,
     * fields not yet set would be observed as null or 0.
     */
    String getTag();

    String getGaTrackerPrefs();

    String getGaUuidKey();

    String getDeviceIdNotSelected();

    String getSerialNumberNotSelected();

    String getScanSourceAdf();

    String getScanSourceDocumentTable();

    String getScanColorTypeColor();

    String getScanColorTypeGrayscale();

    String getScanColorTypeMonochrome();

    String getMemoryCardToPrinter();

    String getMemoryCardToMobileDevice();

    String getReturnValueOff();

    String getReturnValueOn();

    /**
     * Each action id getter backs one ACTION_ID_ field. A new event type needs a getter here, an
     * implementation of it, and a matching field in AnalyticsData.
     */
    String getActionIdUnsupportedPrinter();

    String getActionIdMenuDataError();

    String getActionIdSourceExternalAppPhoto();

    String getActionIdSourceExternalAppDocument();

    String getActionIdSourceExternalAppWeb();

    String getActionIdSourceDocument();

    String getActionIdSourceMypocket();

    String getActionIdSourceAppScan();

    String getActionIdSourceMemoryCardCopy();

    String getActionIdSourcePhoto();

    String getActionIdSourceScanPrint();

    String getActionIdSourcePhotoTransfer();

    String getActionIdSourceCameraCopy();

    String getActionIdSourceWeb();

    String getActionIdSourceCopy();

    String getActionIdSourceRepeatCopy();

    String getActionIdSourceScan();

    String getActionIdHomeMaintain();

    String getActionIdHomeInfo();

    String getActionIdHomeBuyInk();

    String getActionIdHomePhoto();

    String getActionIdHomeDocument();

    String getActionIdHomeWeb();

    String getActionIdHomeScan();

    String getActionIdHomeCopy();

    String getActionIdHomeCameraCopy();

    String getActionIdHomeMemoryCardAccess();

    String getActionIdHomePhotoTransfer();

    String getActionIdHomeReadyInk();

    String getActionIdMaintenanceHeadCleaning();

    String getActionIdMaintenanceNozzleCheck();

    String getActionIdMaintenanceFirmwareUpdate();

    String getActionIdMaintenanceBuyInk();

    String getActionIdMaintenanceReadyInk();

    String getActionIdSmartPanel();

    String getActionIdIprint();

    String getActionIdSetupBle();

    String getActionIdSetupGDConversion();

    String getActionIdAppLinkage();

    String getConnectionTypeInfra();

    String getConnectionTypeDirect();

    String getConnectionTypeSimpleAp();

    String getConnectionTypeRemotePrint();

    String getConnectionTypeUsbOtg();

    String getConnectionMethodManualIp();

    String getConnectionMethodLocal();

    String getFunctionIdPrinterList();

    String getFunctionIdScannerList();

    String getFunctionIdBleFunction();

    String getExtensionStringWeb();

    String getRouteGDCPrintDocuments();

    String getRouteGDCIntentDocument();

    /**
     * The int getters back the WIFI_DIRECT_TYPE fields, the int CONNECTION_TYPE fields and
     * MAX_DATA_LENGTH. Because primitive returns cannot be null, these fields always receive a
     * number.
     */
    int getWifiDirectTypeNotWifiDirect();

    int getWifiDirectTypeNormalWifiDirect();

    int getWifiDirectTypeSimpleAp();

    int getConnectionTypeRemote();

    int getConnectionTypeOtg();

    int getMaxDataLength();
}
