/*
 * Serializable holder for the fields shared by non-print analytics events. Analytics.setCommonData
 * reads the action, sheet count, connection type, printer name and caller package from it.
 */
package com.epson.iprint.prtlogger;

import android.content.Context;

import epson.print.MyPrinter;

import java.io.Serializable;

/**
 * The portions shared by scan information and copy information.<br>
 */
public class CommonLog implements Serializable {

    public int action;
    public int numberOfSheet;
    public int connectionType;
    public String printerName;
    public String callerPackage;

    public void setPrinterName(Context context) {
        this.printerName = MyPrinter.getCurPrinter(context).getName();
    }

    public void setConnectionType(Context context) {
        this.connectionType = Analytics.getConnectionType(context);
    }

}
