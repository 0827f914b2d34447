/*
 * Logs a button tap by passing the action string to AnalyticsUtil360.sendAction in its
 * constructor.
 */
package com.epson.iprint.prtlogger.ga360.impl.model.event.tap;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.event.tap.ButtonTapModel;
import com.epson.iprint.prtlogger.model.event.tap.CommonTapModel;

public class ButtonTapEvent360 implements ButtonTapModel {

    public ButtonTapEvent360(String action) {
        AnalyticsUtil360.sendAction(action);
    }

    @Override
    public String getActionID() {
        return null;
    }

    @Override
    public CommonTapModel getCommonTapModel() {
        return null;
    }

    /**
     * No printer data is collected for a tap here, so this getter, like the other two, returns
     * null.
     */
    @Override
    public PrinterData getPrinterData() {
        return null;
    }
}
