/*
 * Logs a BLE setup outcome when constructed, sending the printer's name together with the setup
 * path and result to AnalyticsUtil360.sendSetup. Its getters return null.
 */
package com.epson.iprint.prtlogger.ga360.impl.model.event.setup;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.iprint.prtlogger.model.SetUpPath;
import com.epson.iprint.prtlogger.model.SetUpResult;
import com.epson.iprint.prtlogger.model.event.setup.BleModel;
import com.epson.iprint.prtlogger.model.event.setup.CommonSetupModel;

import epson.print.MyPrinter;

public class BleSetupEvent360 implements BleModel {

    public BleSetupEvent360(MyPrinter printer, SetUpPath path, SetUpResult result) {
        // Only the name is sent, not the printer object. printer must be non-null, or getName
        // throws NullPointerException before anything is logged.
        AnalyticsUtil360.sendSetup(printer.getName(), path, result);
    }

    @Override
    public String getActionID() {
        return null;
    }

    @Override
    public CommonSetupModel getCommonSetupModel() {
        return null;
    }

    @Override
    public String getBleConnectionOrigin() {
        return null;
    }

    @Override
    public String getBleConnectionResult() {
        return null;
    }
}
