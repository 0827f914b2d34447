/*
 * Values shared by the function event models: caller app, connection type, printer data and an int
 * page count.
 */
package com.epson.iprint.prtlogger.model.event.function;

import com.epson.iprint.prtlogger.model.PrinterData;

public interface CommonFunctionModel {
    String getAppCaller();
    String getConnectionType();
    PrinterData getPrinterData();
    int getPagesAmount();
}
