/*
 * Logs a button tap whose action id is chosen by the caller, with printer data taken from the
 * no-argument AnalyticsUtils.getPrinterData instead of a stored printer.
 */
package com.epson.iprint.prtlogger.impl.model.event.tap;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.event.tap.ButtonTapModel;
import com.epson.iprint.prtlogger.model.event.tap.CommonTapModel;

public class ButtonTapEvent implements ButtonTapModel {
    private final String actionId;

    public ButtonTapEvent(final String actionId) {
        this.actionId = actionId;
    }

    @Override
    public PrinterData getPrinterData() {
        // Evaluated on each call, so the result depends on what AnalyticsUtils returns when the
        // event is read, not when it was created.
        return AnalyticsUtils.getPrinterData();
    }

    @Override
    public String getActionID() {
        return actionId;
    }

    @Override
    public CommonTapModel getCommonTapModel() {
        return null;
    }
}
