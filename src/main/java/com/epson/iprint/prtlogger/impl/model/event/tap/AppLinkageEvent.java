/*
 * Carries an app linkage event: the app name and status strings given to the constructor are
 * returned unchanged under ACTION_ID_APP_LINKAGE, with no common tap data.
 */
package com.epson.iprint.prtlogger.impl.model.event.tap;

import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.event.tap.AppLinkageModel;
import com.epson.iprint.prtlogger.model.event.tap.CommonTapModel;

public class AppLinkageEvent implements AppLinkageModel {
    private final String appName;
    private final String appStatus;

    public AppLinkageEvent(final String appName, final String appStatus) {
        this.appName = appName;
        this.appStatus = appStatus;
    }

    @Override
    public String getActionID() {
        return AnalyticsData.ACTION_ID_APP_LINKAGE;
    }

    @Override
    public String getAppName() {
        // There is no null or empty check; values are forwarded exactly as supplied.
        return appName;
    }

    @Override
    public String getAppLinkageStatus() {
        return appStatus;
    }

    @Override
    public CommonTapModel getCommonTapModel() {
        // Always null for this event type.
        return null;
    }
}
