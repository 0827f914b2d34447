/*
 * Conversion setup event: action ID, shared setup values, and process name, file type, status and
 * route as strings.
 */
package com.epson.iprint.prtlogger.model.event.setup;

public interface GDConversionSetupModel {
    String getActionID();
    CommonSetupModel getCommonSetupModel();

    String getProcessName();
    String getFileType();
    String getStatus();
    String getRoute();
}
