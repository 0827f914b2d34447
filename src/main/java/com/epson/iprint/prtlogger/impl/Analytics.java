/*
 * Turns the app's event models into Firebase Analytics events, each built as a Bundle of named
 * parameters and logged under one of three categories: function, tap or setup. Each public send
 * method rejects a null model or an empty action ID, fills a Bundle with shared printer or
 * connection fields and then its own fields, and hands the Bundle to a category helper that
 * funnels into sendEvent. sendEvent only logs when the logger is enabled, and it sets the Firebase
 * user ID before each logged event. One lazily created FirebaseAnalytics instance, held in a
 * static field, is shared by every call.
 */
package com.epson.iprint.prtlogger.impl;

import android.os.Bundle;

import com.epson.iprint.prtlogger.AnalyticsInterface;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.helper.LoggerRecord;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.CopySettingModel;
import com.epson.iprint.prtlogger.model.event.function.MemoryCardAccessModel;
import com.epson.iprint.prtlogger.model.event.function.PrintSettingModel;
import com.epson.iprint.prtlogger.model.event.function.RepeatCopySettingModel;
import com.epson.iprint.prtlogger.model.event.function.ScanSettingModel;
import com.epson.iprint.prtlogger.model.event.setup.BleModel;
import com.epson.iprint.prtlogger.model.event.setup.CommonSetupModel;
import com.epson.iprint.prtlogger.model.event.setup.GDConversionSetupModel;
import com.epson.iprint.prtlogger.model.event.setup.UnsupportedPrinterModel;
import com.epson.iprint.prtlogger.model.event.tap.AppLinkageModel;
import com.epson.iprint.prtlogger.model.event.tap.ButtonTapModel;
import com.epson.iprint.prtlogger.model.event.tap.MenuDataLogModel;
import com.epson.iprint.prtlogger.model.event.tap.SmartPanelDialogModel;
import com.google.firebase.analytics.FirebaseAnalytics;

import epson.print.IprintApplication;

/**
 * Implements AnalyticsInterface; it keeps no per-object state, so separate instances still share
 * the static Firebase instance.
 */
public class Analytics implements AnalyticsInterface {

	/**
	 * Created on first use by getInstance and reused afterwards; access goes through the
	 * synchronized getInstance.
	 */
	private static FirebaseAnalytics analyticsInstance = null;

	// Function イベント
	@Override
    public void sendPrintSetting(PrintSettingModel printSettingModel) {
	    // 保持データ空判定、前提条件のIDがnull or 空文字の場合は抜ける
        if (printSettingModel == null || AnalyticsUtils.isNullOrEmpty(printSettingModel.getActionID()))   return;
        // The pagesAmount check below reads this common model directly, unlike the other function
        // senders, which only pass it to setEventFunctionCommonData.
        CommonFunctionModel commonFunctionModel = printSettingModel.getCommonFunctionModel();
        // 前提条件のpagesAmountが0以下の場合は抜ける
        if (commonFunctionModel.getPagesAmount() <=0)   return;

        Bundle bundle = new Bundle();
        // Common fields go in first, then the print-specific ones, so the event carries printer
        // IDs, connection type, page count and caller alongside the settings.
        setEventFunctionCommonData(bundle, commonFunctionModel);
        AnalyticsUtils.putString(bundle,"actionID", printSettingModel.getActionID());
        AnalyticsUtils.putString(bundle,"fileExtension", printSettingModel.getFileExtension());
        AnalyticsUtils.putString(bundle,"paperSource", printSettingModel.getPaperSource());
        AnalyticsUtils.putString(bundle,"mediaSize", printSettingModel.getMediaSize());
        AnalyticsUtils.putString(bundle,"mediaType", printSettingModel.getMediaType());
        AnalyticsUtils.putString(bundle,"mediaQuality", printSettingModel.getMediaQuality());
        AnalyticsUtils.putString(bundle,"mediaLayout", printSettingModel.getMediaLayout());
        AnalyticsUtils.putString(bundle,"color", printSettingModel.getColor());
        AnalyticsUtils.putString(bundle,"doubleSidePrint", printSettingModel.getPrintDuplexPrinting());
        AnalyticsUtils.putString(bundle,"datePrint", printSettingModel.getDatePrint());
        AnalyticsUtils.putString(bundle,"apf", printSettingModel.getApf());
        AnalyticsUtils.putString(bundle,"sharpness", printSettingModel.getSharpness());
        // Reaches Firebase only after passing both guards; for example a job with pagesAmount 0 or
        // -1 returns early and sends nothing.
        sendEventFunction(bundle);
    }

    @Override
    public void sendScanSetting(ScanSettingModel scanSettingModel) {
	    // 保持データ空判定、前提条件のIDがnull or 空文字の場合は抜ける
        if (scanSettingModel == null || AnalyticsUtils.isNullOrEmpty(scanSettingModel.getActionID()))   return;

        Bundle bundle = new Bundle();
        // Unlike print, scan sends its event whatever pagesAmount holds, since there is no
        // page-count guard here.
        setEventFunctionCommonData(bundle, scanSettingModel.getCommonFunctionModel());
        AnalyticsUtils.putString(bundle,"actionID", scanSettingModel.getActionID());
        AnalyticsUtils.putString(bundle,"documentSource", scanSettingModel.getDocumentSource());
        AnalyticsUtils.putString(bundle,"imageType", scanSettingModel.getImageType());
        AnalyticsUtils.putString(bundle,"resolution", scanSettingModel.getResolution());
        AnalyticsUtils.putString(bundle,"scanBrightness", scanSettingModel.getScanBrightness());
        AnalyticsUtils.putString(bundle,"scanContinuousScan", scanSettingModel.getScanContinuousScan());
        AnalyticsUtils.putString(bundle,"scanGamma", scanSettingModel.getScanGamma());
        AnalyticsUtils.putString(bundle,"doubleSideScan", scanSettingModel.getScanTwoSided());
        sendEventFunction(bundle);
    }

    @Override
    public void sendCopySetting(CopySettingModel copySettingModel) {
        // Same guard as the other senders: a missing model or an empty action ID sends nothing.
        if (copySettingModel == null || AnalyticsUtils.isNullOrEmpty(copySettingModel.getActionID()))   return;

        Bundle bundle = new Bundle();
        setEventFunctionCommonData(bundle, copySettingModel.getCommonFunctionModel());
        AnalyticsUtils.putString(bundle,"actionID", copySettingModel.getActionID());
        AnalyticsUtils.putString(bundle,"color", copySettingModel.getColor());
        AnalyticsUtils.putString(bundle,"density", copySettingModel.getDensity());
        AnalyticsUtils.putString(bundle,"magnification", copySettingModel.getMagnification());
        AnalyticsUtils.putString(bundle,"mediaSize", copySettingModel.getMediaSize());
        AnalyticsUtils.putString(bundle,"paperSource", copySettingModel.getPaperSource());
        AnalyticsUtils.putString(bundle,"mediaType", copySettingModel.getMediaType());
        AnalyticsUtils.putString(bundle,"copyType", copySettingModel.getCopyType());
        AnalyticsUtils.putString(bundle,"mediaQuality", copySettingModel.getMediaQuality());
        sendEventFunction(bundle);
    }

    @Override
    public void sendRepeatCopySetting(RepeatCopySettingModel repeatCopySettingModel) {
        // The repeat-copy event adds background and cut-line options on top of the fields the
        // plain copy event sends.
        if (repeatCopySettingModel == null || AnalyticsUtils.isNullOrEmpty(repeatCopySettingModel.getActionID()))   return;
	    Bundle bundle = new Bundle();
        setEventFunctionCommonData(bundle,repeatCopySettingModel.getCommonFunctionModel());
        AnalyticsUtils.putString(bundle,"actionID", repeatCopySettingModel.getActionID());
        AnalyticsUtils.putString(bundle,"color", repeatCopySettingModel.getColor());
        AnalyticsUtils.putString(bundle,"density", repeatCopySettingModel.getDensity());
        AnalyticsUtils.putString(bundle,"copyLayout", repeatCopySettingModel.getCopyLayout());
        AnalyticsUtils.putString(bundle,"mediaSize", repeatCopySettingModel.getMediaSize());
        AnalyticsUtils.putString(bundle,"paperSource", repeatCopySettingModel.getPaperSource());
        AnalyticsUtils.putString(bundle,"mediaType", repeatCopySettingModel.getMediaType());
        AnalyticsUtils.putString(bundle,"mediaQuality", repeatCopySettingModel.getMediaQuality());
        AnalyticsUtils.putString(bundle,"removeBackground", repeatCopySettingModel.getRemoveBackground());
        AnalyticsUtils.putString(bundle,"cutLine", repeatCopySettingModel.getRepeatCopyPrintCutLine());
        AnalyticsUtils.putString(bundle,"cutLineStyle", repeatCopySettingModel.getRepeatCopyLineStyle());
        AnalyticsUtils.putString(bundle,"cutLineWeight", repeatCopySettingModel.getRepeatCopyLineWidth());
        sendEventFunction(bundle);
    }

    @Override
    public void sendMemoryAccess(MemoryCardAccessModel memoryCardAccessModel) {
        // The memory card event carries only the common function data, the action ID and the file
        // extension.
        if (memoryCardAccessModel == null || AnalyticsUtils.isNullOrEmpty(memoryCardAccessModel.getActionID()))   return;

        Bundle bundle = new Bundle();
        setEventFunctionCommonData(bundle, memoryCardAccessModel.getCommonFunctionModel());
        AnalyticsUtils.putString(bundle,"actionID", memoryCardAccessModel.getActionID());
        AnalyticsUtils.putString(bundle,"fileExtension", memoryCardAccessModel.getFileExtension());
        sendEventFunction(bundle);
    }

    /**
     * Shared by all function events; it writes the printer identifiers plus connectionType, the
     * int pagesAmount and appCaller into the given Bundle.
     */
    private static void setEventFunctionCommonData(Bundle bundle, CommonFunctionModel model) {
	    // With no common model, the event still goes out, just without printer, connection, page
	    // or caller fields.
	    if (model == null)  return;

        setPrinterData(bundle, model.getPrinterData());
        AnalyticsUtils.putString(bundle,"connectionType", model.getConnectionType());
        // pagesAmount is the only integer parameter these function events put into the Bundle;
        // every other value goes through putString.
        AnalyticsUtils.putInt(bundle,"pagesAmount", model.getPagesAmount());
        AnalyticsUtils.putString(bundle,"appCaller", model.getAppCaller());
    }

    /**
     * Every function-category sender ends here, so all of them share one event name built from
     * "function".
     */
    private static void sendEventFunction(Bundle bundle) {
	    sendEvent("function", bundle);
    }

	 // Tap イベント
    @Override
    public void sendButtonTap(ButtonTapModel buttonTapModel) {
        // A button tap event carries only the printer identifiers and the action ID.
        if (buttonTapModel == null || AnalyticsUtils.isNullOrEmpty(buttonTapModel.getActionID()))   return;

        Bundle bundle = new Bundle();
        // Printer data is read from the tap model itself, as there is no common model wrapper
        // here.
        setPrinterData(bundle, buttonTapModel.getPrinterData());
        AnalyticsUtils.putString(bundle,"actionID", buttonTapModel.getActionID());
        sendEventTap(bundle);
    }

    @Override
    public void sendSmartPanelGuidanceButtonTap(SmartPanelDialogModel smartPanelDialogModel) {
        if (smartPanelDialogModel == null || AnalyticsUtils.isNullOrEmpty(smartPanelDialogModel.getActionID()))   return;

        Bundle bundle = new Bundle();
        setPrinterData(bundle, smartPanelDialogModel.getPrinterData());
        AnalyticsUtils.putString(bundle,"actionID", smartPanelDialogModel.getActionID());
        // The Smart Panel tap adds connection details and the functionID that the guidance dialog
        // was shown for.
        AnalyticsUtils.putString(bundle,"connectionType", smartPanelDialogModel.getConnectionType());
	    AnalyticsUtils.putString(bundle,"connectionMethod", smartPanelDialogModel.getConnectionMethod());
	    AnalyticsUtils.putString(bundle,"functionID", smartPanelDialogModel.getFunctionID());
        sendEventTap(bundle);
    }

	@Override
	public void sendAppLinkageTap(AppLinkageModel appLinkageModel) {
		// App linkage taps carry no printer data, only the action ID, the linked app's name and
		// the result.
		if (appLinkageModel == null || AnalyticsUtils.isNullOrEmpty(appLinkageModel.getActionID()))   return;

		Bundle bundle = new Bundle();
		AnalyticsUtils.putString(bundle,"actionID", appLinkageModel.getActionID());
		AnalyticsUtils.putString(bundle,"appName", appLinkageModel.getAppName());
		// The linkage result goes under the "status" key, the same key that BLE, GD conversion and
		// menu data events use for their own outcomes.
		AnalyticsUtils.putString(bundle,"status", appLinkageModel.getAppLinkageStatus());
		sendEventTap(bundle);
	}

    /**
     * Tap events all share the event name built from "tap".
     */
    private static void sendEventTap(Bundle bundle) {
        sendEvent("tap", bundle);
    }

    // Setup イベント
    @Override
    public void sendEventSetupBLE(BleModel bleModel) {
        // The BLE setup event records where the BLE connection started ("route") and how it ended
        // ("status").
        if (bleModel == null || AnalyticsUtils.isNullOrEmpty(bleModel.getActionID()))   return;

        Bundle bundle = new Bundle();
        setEventSetupCommonData(bundle, bleModel.getCommonSetupModel());
        AnalyticsUtils.putString(bundle,"actionID", bleModel.getActionID());
        // The key is "route" while the value is the connection origin, so "route" can be matched
        // across setup events.
        AnalyticsUtils.putString(bundle,"route", bleModel.getBleConnectionOrigin());
        AnalyticsUtils.putString(bundle,"status", bleModel.getBleConnectionResult());
        sendEventSetup(bundle);
    }

    @Override
    public void sendEventSetupGDConversion(GDConversionSetupModel gdConversionSetupModel) {
        // The GD conversion setup event records the route, the process name and the status, plus
        // the file type when one is set.
        if (gdConversionSetupModel == null || AnalyticsUtils.isNullOrEmpty(gdConversionSetupModel.getActionID()))   return;

        Bundle bundle = new Bundle();
        setEventSetupCommonData(bundle, gdConversionSetupModel.getCommonSetupModel());
        AnalyticsUtils.putString(bundle,"actionID", gdConversionSetupModel.getActionID());
        AnalyticsUtils.putString(bundle,"route", gdConversionSetupModel.getRoute());
        // fileExtension is only added when a file type exists, so the parameter is absent rather
        // than present as null.
        if (gdConversionSetupModel.getFileType() != null) {
            AnalyticsUtils.putString(bundle,"fileExtension", gdConversionSetupModel.getFileType());
        }
        AnalyticsUtils.putString(bundle,"processName", gdConversionSetupModel.getProcessName());
        AnalyticsUtils.putString(bundle,"status", gdConversionSetupModel.getStatus());
        sendEventSetup(bundle);
    }

    @Override
    public void sendUnsupportedPrinter(UnsupportedPrinterModel unsupportedPrinterModel) {
        // The unsupported-printer event carries only the printer identifiers and the action ID.
        if (unsupportedPrinterModel == null || AnalyticsUtils.isNullOrEmpty(unsupportedPrinterModel.getActionID()))   return;

        Bundle bundle = new Bundle();
        setEventSetupCommonData(bundle, unsupportedPrinterModel.getCommonSetupModel());
        AnalyticsUtils.putString(bundle,"actionID", unsupportedPrinterModel.getActionID());
        sendEventSetup(bundle);
    }

    @Override
    public void sendMenuDataLog(MenuDataLogModel menuDataLogModel) {
        // The menu data event takes a tap-package model but is sent under the setup category, with
        // no printer data.
        if (menuDataLogModel == null || AnalyticsUtils.isNullOrEmpty(menuDataLogModel.getActionID()))   return;

        Bundle bundle = new Bundle();
        AnalyticsUtils.putString(bundle,"actionID", menuDataLogModel.getActionID());
        // The model's description is stored under "status" and its menu data version under
        // "version".
        AnalyticsUtils.putString(bundle,"status", menuDataLogModel.getDescription());
        AnalyticsUtils.putString(bundle,"route", menuDataLogModel.getRoute());
        AnalyticsUtils.putString(bundle,"version", menuDataLogModel.getMenuDataVersion());
        // Sent with the setup events, so it shares their "setup" event name.
        sendEventSetup(bundle);
    }

    /**
     * Setup events all share the event name built from "setup".
     */
    private static void sendEventSetup(Bundle bundle) {
        sendEvent("setup", bundle);
    }

    /**
     * The setup common model contributes only the printer identifiers; a null model just leaves
     * them out.
     */
    private static void setEventSetupCommonData(Bundle bundle, CommonSetupModel model) {
        if (model == null)  return;

        setPrinterData(bundle, model.getPrinterData());
    }

    /**
     * Writes deviceID and serialNo; it reads both from printerData without a null check of its
     * own.
     */
    private static void setPrinterData(Bundle bundle, PrinterData printerData) {
        AnalyticsUtils.putString(bundle,"deviceID", printerData.getDeviceID());
        AnalyticsUtils.putString(bundle,"serialNo", printerData.getSerialNo());
    }

	/**
	 * The single exit point to Firebase for every category; the event name comes from
	 * AnalyticsUtils.createEventName applied to the category string.
	 */
	private static void sendEvent(String event, Bundle bundle) {
        // When the logger is disabled, the Bundle is dropped and neither the user ID nor the
        // instance is touched.
        if (NewLoggerController.isLoggerEnabled()) {
            // Sets the user ID from AnalyticsUtils.getId before each logged event, so every event
            // is tied to that ID.
            setUUID(true);
            getInstance().logEvent(AnalyticsUtils.createEventName(event), bundle);
        }
    }
    
    /**
     * Synchronized so concurrent first calls create only one FirebaseAnalytics instance; the
     * application context is fetched on every call even when the instance already exists.
     */
    public static synchronized FirebaseAnalytics getInstance() {
        IprintApplication context =  IprintApplication.getInstance();
        // The collection flag is set only when the instance is first created, from
        // LoggerRecord.getAnswer(); later changes to that answer are not applied here.
        if (analyticsInstance == null) {
            analyticsInstance = FirebaseAnalytics.getInstance(context);
            // Firebase's collection switch is separate from NewLoggerController.isLoggerEnabled,
            // which sendEvent checks on every call.
            analyticsInstance.setAnalyticsCollectionEnabled(LoggerRecord.getAnswer());
        }
        return analyticsInstance;
    }

    /**
     * With true, it sets the user ID from AnalyticsUtils.getId for the application; with false, it
     * clears the user ID.
     */
    public static void setUUID(boolean isSetting){
        if (isSetting) {
            String id = AnalyticsUtils.getId(IprintApplication.getInstance());
            getInstance().setUserId(id);
        } else {
            // Passing null to setUserId clears the ID stored in the shared Firebase instance.
            getInstance().setUserId(null);
        }
    }
}
