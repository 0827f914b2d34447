/*
 * Unsupported printer setup event, carrying only an action ID and the shared setup values.
 */
package com.epson.iprint.prtlogger.model.event.setup;

public interface UnsupportedPrinterModel {
    String getActionID();
    CommonSetupModel getCommonSetupModel();
}
