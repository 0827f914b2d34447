/*
 * Reports an unsupported printer by sending just its name to
 * AnalyticsUtil360.sendUnsupportedPrinter from the constructor. Both getters return null.
 */
package com.epson.iprint.prtlogger.ga360.impl.model.event.setup;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.iprint.prtlogger.model.event.setup.CommonSetupModel;
import com.epson.iprint.prtlogger.model.event.setup.UnsupportedPrinterModel;

import epson.print.MyPrinter;

public class UnsupportedPrinterSetupEvent360 implements UnsupportedPrinterModel {

    public UnsupportedPrinterSetupEvent360(MyPrinter printer) {
        // A null printer throws NullPointerException here, and nothing is sent.
        AnalyticsUtil360.sendUnsupportedPrinter(printer.getName());
    }

    @Override
    public String getActionID() {
        return null;
    }

    @Override
    public CommonSetupModel getCommonSetupModel() {
        return null;
    }
}
