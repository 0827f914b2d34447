/*
 * Implements AnalyticsInterface with one method per event model, and every method body is empty,
 * so an event handed to this class goes no further. The event classes in this package send their
 * data to AnalyticsUtil360 while they are being constructed, not when they pass through these
 * methods.
 */
package com.epson.iprint.prtlogger.ga360.impl;

import com.epson.iprint.prtlogger.AnalyticsInterface;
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
 * Holds no state, so one instance can be shared and its methods called in any order.
 */
public class Analytics360 implements AnalyticsInterface {

    /**
     * The AppLinkageEvent360 constructor has already called AnalyticsUtil360.sendAppLinkage, so no
     * second send happens here.
     */
    @Override
    public void sendAppLinkageTap(AppLinkageModel event) {
    }

    /**
     * ButtonTapEvent360 has already sent its action when it was built, so this call adds nothing
     * to that.
     */
    @Override
    public void sendButtonTap(ButtonTapModel event) {
    }

    @Override
    public void sendCopySetting(CopySettingModel event) {
    }

    @Override
    public void sendEventSetupBLE(BleModel event) {
    }

    @Override
    public void sendMemoryAccess(MemoryCardAccessModel event) {
    }

    @Override
    public void sendPrintSetting(PrintSettingModel event) {
    }

    @Override
    public void sendRepeatCopySetting(RepeatCopySettingModel event) {
    }

    @Override
    public void sendScanSetting(ScanSettingModel event) {
    }

    @Override
    public void sendSmartPanelGuidanceButtonTap(SmartPanelDialogModel event) {
    }

    @Override
    public void sendUnsupportedPrinter(UnsupportedPrinterModel event) {
    }

    @Override
    public void sendEventSetupGDConversion(GDConversionSetupModel event) {
    }

    /**
     * The argument is never read, so a null event passes through without error.
     */
    @Override
    public void sendMenuDataLog(MenuDataLogModel event) {
    }
}
