/*
 * Sends a copy-settings log as soon as it is built, by passing the copy parameters and common log
 * to AnalyticsUtil360.sendCopyLog. It keeps no fields, so every CopySettingModel getter returns
 * null, and code that reads copy details back from this object gets null rather than the values
 * that were sent.
 */
package com.epson.iprint.prtlogger.ga360.impl.model.event.function;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.CopySettingModel;

import epson.print.copy.Component.ecopycomponent.CopyParams;

public class CopySettingEvent360 implements CopySettingModel {

    /**
     * Construction itself is the send step, so each new instance logs once, even one built only to
     * be read.
     */
    public CopySettingEvent360(CopyParams params, CommonLog log) {
        AnalyticsUtil360.sendCopyLog(params, log);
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
    public String getMagnification() {
        return null;
    }

    @Override
    public String getDensity() {
        return null;
    }

    @Override
    public String getCopyType() {
        return null;
    }
}
