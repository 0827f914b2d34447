/*
 * Reports that a printer is unsupported. It carries only the printer and exposes
 * ACTION_ID_UNSUPPORTED_PRINTER, plus a CommonSetupModel whose printer data is computed from that
 * printer on request.
 */
package com.epson.iprint.prtlogger.impl.model.event.setup;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.event.setup.CommonSetupModel;
import com.epson.iprint.prtlogger.model.event.setup.UnsupportedPrinterModel;

import epson.print.MyPrinter;

public class UnsupportedPrinterSetupEvent implements UnsupportedPrinterModel {
    private final MyPrinter myPrinter;

    public UnsupportedPrinterSetupEvent(final MyPrinter myPrinter) {
        this.myPrinter = myPrinter;
    }

    @Override
    public CommonSetupModel getCommonSetupModel() {
        // Returns a new wrapper on each call; the printer is converted by AnalyticsUtils only when
        // getPrinterData runs.
        return new CommonSetupModel() {
            @Override
            public PrinterData getPrinterData() {
                return AnalyticsUtils.getPrinterData(myPrinter);
            }
        };
    }

    @Override
    public String getActionID() {
        return AnalyticsData.ACTION_ID_UNSUPPORTED_PRINTER;
    }
}
