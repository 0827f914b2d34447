/*
 * Presents a repeat-copy job's RepeatCopyAnalyticsParams and CommonLog as a
 * RepeatCopySettingModel. Every setting getter returns one string field of the params object as
 * is, with no mapping or defaulting, so a null field is passed on as null. The action ID and the
 * common function data (sheet count, caller package, printer and connection data) come from the
 * CommonLog and AnalyticsUtils, read when each getter runs.
 */
package com.epson.iprint.prtlogger.impl.model.event.function;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.RepeatCopySettingModel;

import epson.print.rpcopy.Component.ecopycomponent.RepeatCopyAnalyticsParams;

public class RepeatCopySettingEvent implements RepeatCopySettingModel {
    private final RepeatCopyAnalyticsParams params;
    private final CommonLog commonLog;

    public RepeatCopySettingEvent(RepeatCopyAnalyticsParams params, CommonLog commonLog) {
        this.params = params;
        this.commonLog = commonLog;
    }

    @Override
    public CommonFunctionModel getCommonFunctionModel() {
        // Each call returns a new anonymous model bound to this event's commonLog; it holds no
        // copies of the values it reports.
        return new CommonFunctionModel() {
            @Override
            public PrinterData getPrinterData() {
                return AnalyticsUtils.getPrinterData();
            }

            @Override
            public String getConnectionType() {
                return AnalyticsUtils.getConnectionType();
            }

            @Override
            public int getPagesAmount() {
                return commonLog.numberOfSheet;
            }

            @Override
            public String getAppCaller() {
                return commonLog.callerPackage;
            }
        };
    }

    @Override
    public String getActionID() {
        return AnalyticsUtils.getActionString(commonLog.action);
    }

    @Override
    public String getColor() {
        return params.colorMode;
    }

    @Override
    public String getDensity() {
        return params.density;
    }

    @Override
    public String getCopyLayout() {
        return params.repeatLayout;
    }

    @Override
    public String getMediaSize() {
        return params.paperSize;
    }

    @Override
    public String getPaperSource() {
        // Paper source is reported from the printDevice field, as in the plain copy event.
        return params.printDevice;
    }

    @Override
    public String getMediaType() {
        return params.paperType;
    }

    @Override
    public String getMediaQuality() {
        return params.copyQuality;
    }

    @Override
    public String getRemoveBackground() {
        return params.removeBackground;
    }

    @Override
    public String getRepeatCopyPrintCutLine() {
        // The three cut-line getters map directly onto the XCutLine, XCutLineStyle and
        // XCutLineWeight fields; width is read from the weight field.
        return params.XCutLine;
    }

    @Override
    public String getRepeatCopyLineStyle() {
        return params.XCutLineStyle;
    }

    @Override
    public String getRepeatCopyLineWidth() {
        return params.XCutLineWeight;
    }
}
