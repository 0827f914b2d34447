/*
 * Sends a print log in its constructor by handing the print progress parameters to
 * AnalyticsUtil360.sendPrintLog, with no common log, unlike the copy and scan events. No state is
 * kept, so every PrintSettingModel getter, from media quality through duplex, date print,
 * sharpness and apf, returns null.
 */
package com.epson.iprint.prtlogger.ga360.impl.model.event.function;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.PrintSettingModel;

import epson.print.screen.PrintProgress;

/**
 * The interface fields are never filled, so what sendPrintLog receives is the only record of this
 * print.
 */
public class PrintSettingEvent360 implements PrintSettingModel {

    /**
     * Each instance sends one log when it is created, so creating it twice logs twice.
     */
    public PrintSettingEvent360(PrintProgress.ProgressParams params) {
        AnalyticsUtil360.sendPrintLog(params);
    }

    @Override
    public String getActionID() {
        return null;
    }

    @Override
    public CommonFunctionModel getCommonFunctionModel() {
        return null;
    }

    @Override
    public String getMediaQuality() {
        return null;
    }

    @Override
    public String getPaperSource() {
        return null;
    }

    @Override
    public String getMediaSize() {
        return null;
    }

    @Override
    public String getMediaType() {
        return null;
    }

    @Override
    public String getColor() {
        return null;
    }

    @Override
    public String getFileExtension() {
        return null;
    }

    @Override
    public String getMediaLayout() {
        return null;
    }

    @Override
    public String getPrintDuplexPrinting() {
        return null;
    }

    @Override
    public String getDatePrint() {
        return null;
    }

    @Override
    public String getSharpness() {
        return null;
    }

    @Override
    public String getApf() {
        return null;
    }
}
