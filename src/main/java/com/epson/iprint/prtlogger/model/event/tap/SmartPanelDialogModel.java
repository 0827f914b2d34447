/*
 * Smart panel popup tap event: connection type and method, function ID and printer data. All four
 * are declared here, since the shared tap model declares none; SmartPanelDialogData holds the
 * method, the function ID and a MyPrinter.
 */
package com.epson.iprint.prtlogger.model.event.tap;

import com.epson.iprint.prtlogger.model.PrinterData;

public interface SmartPanelDialogModel {
    String getActionID();
    CommonTapModel getCommonTapModel();

    String getConnectionType();
    String getConnectionMethod();
    String getFunctionID();
    PrinterData getPrinterData();
}
