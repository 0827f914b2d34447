/*
 * Button tap event with its own printer data, which sits here because the shared tap model
 * declares no members.
 */
package com.epson.iprint.prtlogger.model.event.tap;

import com.epson.iprint.prtlogger.model.PrinterData;

public interface ButtonTapModel {
    String getActionID();
    CommonTapModel getCommonTapModel();

    PrinterData getPrinterData();
}
