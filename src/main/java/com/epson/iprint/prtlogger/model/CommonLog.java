/*
 * Serializable record of one logged action: the action, connection type, printer name, sheet count
 * and caller package. Both setters need a Context; they fill printerName from the current printer
 * and connectionType from AnalyticsUtils.
 */
package com.epson.iprint.prtlogger.model;

import android.content.Context;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;

import epson.print.MyPrinter;

import java.io.Serializable;

public class CommonLog implements Serializable {

    public int action;
    public int connectionType;
    public String printerName;
    public int numberOfSheet;
    public String callerPackage;

    public void setPrinterName(Context context) {
        printerName = MyPrinter.getCurPrinter(context).getName();
    }

    public void setConnectionType(Context context) {
        connectionType = AnalyticsUtils.getConnectionType(context);
    }
}
