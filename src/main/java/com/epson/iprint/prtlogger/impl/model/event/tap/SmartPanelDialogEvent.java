/*
 * Logs a smart panel dialog action. The caller supplies the action id and a SmartPanelDialogData,
 * and the printer, connection method and function id are read from that data on demand. Connection
 * type is the exception: it is taken from AnalyticsUtils instead of the data object.
 */
package com.epson.iprint.prtlogger.impl.model.event.tap;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.SmartPanelDialogData;
import com.epson.iprint.prtlogger.model.event.tap.CommonTapModel;
import com.epson.iprint.prtlogger.model.event.tap.SmartPanelDialogModel;

public class SmartPanelDialogEvent implements SmartPanelDialogModel {
    private final String actionId;
    private final SmartPanelDialogData smartPanelDialogData;

    public SmartPanelDialogEvent(final String actionId, final SmartPanelDialogData smartPanelDialogData) {
        this.actionId = actionId;
        this.smartPanelDialogData = smartPanelDialogData;
    }

    @Override
    public PrinterData getPrinterData() {
        // smartPanelDialogData must be non-null. This getter and the connection method and
        // function id getters dereference it, while getActionID and getConnectionType do not.
        return AnalyticsUtils.getPrinterData(smartPanelDialogData.getMyPrinter());
    }

    @Override
    public String getActionID() {
        return actionId;
    }

    @Override
    public String getConnectionType() {
        // Does not consult smartPanelDialogData, so the type comes from AnalyticsUtils at the time
        // of the call.
        return AnalyticsUtils.getConnectionType();
    }

    @Override
    public String getConnectionMethod() {
        return smartPanelDialogData.getConnectionMethod();
    }

    @Override
    public String getFunctionID() {
        return smartPanelDialogData.getFunctionID();
    }

    @Override
    public CommonTapModel getCommonTapModel() {
        return null;
    }
}
