/*
 * App linkage tap event: action ID, shared tap values, app name and linkage status.
 */
package com.epson.iprint.prtlogger.model.event.tap;

public interface AppLinkageModel {
    String getActionID();
    CommonTapModel getCommonTapModel();

    String getAppName();
    String getAppLinkageStatus();
}
