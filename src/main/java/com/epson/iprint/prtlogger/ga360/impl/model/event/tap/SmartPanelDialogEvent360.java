/*
 * Logs a smart panel guidance tap at construction. It sends the name of the printer held in the
 * dialog data, together with the function id, to
 * AnalyticsUtil360.sendPrinterNameSmartPanelGuidance. Every getter returns null.
 */
package com.epson.iprint.prtlogger.ga360.impl.model.event.tap;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.SmartPanelDialogData;
import com.epson.iprint.prtlogger.model.event.tap.CommonTapModel;
import com.epson.iprint.prtlogger.model.event.tap.SmartPanelDialogModel;

public class SmartPanelDialogEvent360 implements SmartPanelDialogModel {

    public SmartPanelDialogEvent360(String functionId, SmartPanelDialogData data) {
        // The argument order is reversed from the constructor, with the printer name first and
        // then the function id. data and its printer must both be non-null, or a
        // NullPointerException stops the send.
        AnalyticsUtil360.sendPrinterNameSmartPanelGuidance(data.getMyPrinter().getName(), functionId);
    }

    @Override
    public String getActionID() {
        return null;
    }

    @Override
    public CommonTapModel getCommonTapModel() {
        return null;
    }

    @Override
    public String getFunctionID() {
        return null;
    }

    /**
     * Connection method and type are not taken from the dialog data, so they read back as null.
     */
    @Override
    public String getConnectionMethod() {
        return null;
    }

    @Override
    public String getConnectionType() {
        return null;
    }

    @Override
    public PrinterData getPrinterData() {
        return null;
    }
}
