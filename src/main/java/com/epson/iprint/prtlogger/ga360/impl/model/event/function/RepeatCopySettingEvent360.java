/*
 * Logs a repeat-copy job at construction by passing the repeat-copy analytics parameters and
 * common log to AnalyticsUtil360.sendRepeatCopyLog. Neither argument is stored, so every
 * RepeatCopySettingModel getter, including the cut line, line style and line width values, returns
 * null. The logged values exist only in what sendRepeatCopyLog receives, not in this object.
 */
package com.epson.iprint.prtlogger.ga360.impl.model.event.function;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.RepeatCopySettingModel;

import epson.print.rpcopy.Component.ecopycomponent.RepeatCopyAnalyticsParams;

public class RepeatCopySettingEvent360 implements RepeatCopySettingModel {

    /**
     * One log is sent per construction, and after that the object only carries the interface type.
     */
    public RepeatCopySettingEvent360(RepeatCopyAnalyticsParams params, CommonLog log) {
        AnalyticsUtil360.sendRepeatCopyLog(params, log);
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
    public String getDensity() {
        return null;
    }

    @Override
    public String getCopyLayout() {
        return null;
    }

    @Override
    public String getRemoveBackground() {
        return null;
    }

    /**
     * The three cut line getters return null like the rest, whatever was set in params.
     */
    @Override
    public String getRepeatCopyPrintCutLine() {
        return null;
    }

    @Override
    public String getRepeatCopyLineStyle() {
        return null;
    }

    @Override
    public String getRepeatCopyLineWidth() {
        return null;
    }
}
