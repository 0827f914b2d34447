/*
 * Adapts a copy job's CopyParams and its CommonLog to the CopySettingModel interface, so the job
 * can be read as one settings record. Each copy setting getter returns the matching CopyParams
 * string field unchanged. The action ID and the common function data come from the CommonLog or
 * from AnalyticsUtils. Nothing is cached: every getter reads its source object when it is called.
 */
package com.epson.iprint.prtlogger.impl.model.event.function;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.CopySettingModel;

import epson.print.copy.Component.ecopycomponent.CopyParams;

public class CopySettingEvent implements CopySettingModel {
    /**
     * Both references are stored as given and only dereferenced inside getters, so a null argument
     * fails only when a getter that reads it is called.
     */
    private final CopyParams copyParams;
    private final CommonLog commonLog;

    public CopySettingEvent(CopyParams copyParams, CommonLog commonLog) {
        this.copyParams = copyParams;
        this.commonLog = commonLog;
    }

    @Override
    public CommonFunctionModel getCommonFunctionModel() {
        // A new anonymous model is built on every call, and printer data and connection type are
        // fetched from AnalyticsUtils at call time rather than stored with this event.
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
        return copyParams.colorMode;
    }

    @Override
    public String getDensity() {
        return copyParams.density;
    }

    @Override
    public String getMagnification() {
        return copyParams.magnification;
    }

    @Override
    public String getMediaSize() {
        return copyParams.paperSize;
    }

    @Override
    public String getPaperSource() {
        // The paper source is reported from the printDevice field.
        return copyParams.printDevice;
    }

    @Override
    public String getMediaType() {
        return copyParams.paperType;
    }

    @Override
    public String getCopyType() {
        return copyParams.copyType;
    }

    @Override
    public String getMediaQuality() {
        return copyParams.copyQuality;
    }
}
