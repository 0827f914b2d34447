/*
 * Sends the linked app's name and linkage status to AnalyticsUtil360.sendAppLinkage when
 * constructed.
 */
package com.epson.iprint.prtlogger.ga360.impl.model.event.tap;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.iprint.prtlogger.model.event.tap.AppLinkageModel;
import com.epson.iprint.prtlogger.model.event.tap.CommonTapModel;

public class AppLinkageEvent360 implements AppLinkageModel {

    public AppLinkageEvent360(String appName, String appLinkageStatus) {
        AnalyticsUtil360.sendAppLinkage(appName, appLinkageStatus);
    }

    @Override
    public String getActionID() {
        return null;
    }

    @Override
    public CommonTapModel getCommonTapModel() {
        return null;
    }

    /**
     * The app name and status given to the constructor are not kept, so these two getters return
     * null rather than the strings that were sent.
     */
    @Override
    public String getAppName() {
        return null;
    }

    @Override
    public String getAppLinkageStatus() {
        return null;
    }
}
