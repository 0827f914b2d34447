/*
 * Values shared by the setup event models; here that is just the printer data.
 */
package com.epson.iprint.prtlogger.model.event.setup;

import com.epson.iprint.prtlogger.model.PrinterData;

public interface CommonSetupModel {
    PrinterData getPrinterData();
}
