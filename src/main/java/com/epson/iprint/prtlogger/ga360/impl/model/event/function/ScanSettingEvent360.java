/*
 * Sends a scan log in its constructor through AnalyticsUtil360.sendScanI1Log, passing the
 * I1ScanParams and common log as given. Its ScanSettingModel getters, such as two-sided,
 * resolution and gamma, all return null because nothing is stored.
 */
package com.epson.iprint.prtlogger.ga360.impl.model.event.function;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.ScanSettingModel;

import epson.scan.lib.I1ScanParams;

public class ScanSettingEvent360 implements ScanSettingModel {


    /**
     * Only an I1ScanParams can be logged through this constructor, since it is the only one the
     * class has.
     */
    public ScanSettingEvent360(I1ScanParams params, CommonLog log) {
        AnalyticsUtil360.sendScanI1Log(params, log);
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
    public String getScanTwoSided() {
        return null;
    }

    @Override
    public String getScanContinuousScan() {
        return null;
    }

    @Override
    public String getImageType() {
        return null;
    }

    @Override
    public String getResolution() {
        return null;
    }

    @Override
    public String getScanBrightness() {
        return null;
    }

    @Override
    public String getScanGamma() {
        return null;
    }

    /**
     * Document source, like the other getters, is not kept after the send.
     */
    @Override
    public String getDocumentSource() {
        return null;
    }
}
