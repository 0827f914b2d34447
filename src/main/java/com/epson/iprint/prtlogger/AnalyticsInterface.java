/*
 * Declares one send operation per kind of analytics event, each taking the event model that the
 * matching ManualInjector factory builds, so callers pair a getXxxModel call with the
 * corresponding send method. Callers get the implementation from
 * ManualInjector.getAnalyticsInstance(), which hands out one shared Analytics object. A new event
 * kind needs a method here, a model type, and a factory in ManualInjector.
 */
package com.epson.iprint.prtlogger;

import com.epson.iprint.prtlogger.model.event.function.CopySettingModel;
import com.epson.iprint.prtlogger.model.event.function.MemoryCardAccessModel;
import com.epson.iprint.prtlogger.model.event.function.PrintSettingModel;
import com.epson.iprint.prtlogger.model.event.function.RepeatCopySettingModel;
import com.epson.iprint.prtlogger.model.event.function.ScanSettingModel;
import com.epson.iprint.prtlogger.model.event.setup.BleModel;
import com.epson.iprint.prtlogger.model.event.setup.GDConversionSetupModel;
import com.epson.iprint.prtlogger.model.event.setup.UnsupportedPrinterModel;
import com.epson.iprint.prtlogger.model.event.tap.AppLinkageModel;
import com.epson.iprint.prtlogger.model.event.tap.ButtonTapModel;
import com.epson.iprint.prtlogger.model.event.tap.MenuDataLogModel;
import com.epson.iprint.prtlogger.model.event.tap.SmartPanelDialogModel;

/**
 * Callers depend only on this type, so the Analytics object behind it can be swapped inside
 * ManualInjector alone.
 */
public interface AnalyticsInterface {
    void sendCopySetting(CopySettingModel copyCopySettingModel);

    void sendMemoryAccess(MemoryCardAccessModel memoryCardAccessModel);

    void sendPrintSetting(PrintSettingModel printSettingModel);

    void sendRepeatCopySetting(RepeatCopySettingModel repeatCopySettingModel);

    void sendScanSetting(ScanSettingModel scanSettingModel);

    void sendEventSetupBLE(BleModel bleModel);

    void sendUnsupportedPrinter(UnsupportedPrinterModel unSupportedPrinterModel);

    void sendMenuDataLog(MenuDataLogModel menuDataLogModel);

    void sendAppLinkageTap(AppLinkageModel appLinkageModel);

    void sendButtonTap(ButtonTapModel buttonTapModel);

    void sendSmartPanelGuidanceButtonTap(SmartPanelDialogModel smartPanelDialogModel);

    void sendEventSetupGDConversion(GDConversionSetupModel gDConversionSetupModel);
}
