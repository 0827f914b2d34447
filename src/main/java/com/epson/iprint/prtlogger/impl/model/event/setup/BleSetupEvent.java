/*
 * Builds one BLE setup event for the analytics logger. The constructor captures the printer, the
 * setup path and the result, and the getters turn them into the values the BleModel contract asks
 * for under ACTION_ID_SETUP_BLE. Printer data is built only when getPrinterData is called on the
 * returned CommonSetupModel, not at construction.
 */
package com.epson.iprint.prtlogger.impl.model.event.setup;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.SetUpPath;
import com.epson.iprint.prtlogger.model.SetUpResult;
import com.epson.iprint.prtlogger.model.event.setup.BleModel;
import com.epson.iprint.prtlogger.model.event.setup.CommonSetupModel;

import epson.print.MyPrinter;

public class BleSetupEvent implements BleModel {
    private final MyPrinter myPrinter;
    private final SetUpPath connectionOrigin;
    private final SetUpResult connectionResult;

    public BleSetupEvent(final MyPrinter myPrinter, final SetUpPath connectionOrigin, final SetUpResult connectionResult) {
        this.myPrinter = myPrinter;
        this.connectionOrigin = connectionOrigin;
        this.connectionResult = connectionResult;
    }

    @Override
    public CommonSetupModel getCommonSetupModel() {
        // Each call returns a new anonymous wrapper, which reads the captured printer every time
        // its getPrinterData runs.
        return new CommonSetupModel() {
            @Override
            public PrinterData getPrinterData() {
                return AnalyticsUtils.getPrinterData(myPrinter);
            }
        };
    }

    @Override
    public String getActionID() {
        return AnalyticsData.ACTION_ID_SETUP_BLE;
    }

    @Override
    public String getBleConnectionOrigin() {
        // Uses toString on the stored value, so a null origin throws NullPointerException here,
        // when the event is read; getBleConnectionResult behaves the same for a null result.
        return connectionOrigin.toString();
    }

    @Override
    public String getBleConnectionResult() {
        return connectionResult.toString();
    }
}
