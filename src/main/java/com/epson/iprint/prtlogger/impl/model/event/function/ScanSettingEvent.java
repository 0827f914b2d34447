/*
 * Exposes a scan job's I1ScanParams and CommonLog as a ScanSettingModel. Code-valued parameters
 * such as input device, colour type and gamma are turned into strings by AnalyticsUtils, numeric
 * ones are formatted as decimal text, and flags go through AnalyticsUtils.getOnOff. The common
 * function part and the action ID come from the CommonLog, as in the other event classes.
 */
package com.epson.iprint.prtlogger.impl.model.event.function;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.ScanSettingModel;

import epson.scan.lib.I1ScanParams;

public class ScanSettingEvent implements ScanSettingModel {
    private final I1ScanParams i1ScanParams;
    private final CommonLog commonLog;

    public ScanSettingEvent(I1ScanParams i1ScanParams, CommonLog commonLog) {
        this.i1ScanParams = i1ScanParams;
        this.commonLog = commonLog;
    }

    @Override
    public CommonFunctionModel getCommonFunctionModel() {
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
    public String getDocumentSource() {
        return AnalyticsUtils.getScanDeviceString(i1ScanParams.inputDevice);
    }

    @Override
    public String getImageType() {
        return AnalyticsUtils.getScanColorTypeString(i1ScanParams.colorType);
    }

    @Override
    public String getResolution() {
        // Resolution and brightness are plain decimal conversions: a resolution of 300 is reported
        // as "300", and a negative brightness keeps its minus sign.
        return Integer.toString(i1ScanParams.resolution);
    }

    @Override
    public String getScanBrightness() {
        return Integer.toString(i1ScanParams.brightness);
    }

    @Override
    public String getScanContinuousScan() {
        return AnalyticsUtils.getOnOff(i1ScanParams.scanContinueFlag);
    }

    @Override
    public String getScanGamma() {
        return AnalyticsUtils.getScanGammaString(i1ScanParams.gamma);
    }

    @Override
    public String getScanTwoSided() {
        // twoSide is an integer, so any nonzero value counts as two-sided before the on/off
        // conversion; for example, 2 is reported the same as 1.
        return AnalyticsUtils.getOnOff(i1ScanParams.twoSide != 0);
    }
}
