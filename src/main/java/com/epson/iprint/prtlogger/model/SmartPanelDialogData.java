/*
 * Immutable holder for one smart panel popup choice: its connection method, its function ID and
 * the MyPrinter it applies to. The constructor sets all three and the getters read them back
 * unchecked and uncopied, so the MyPrinter reference is shared with the caller.
 */
package com.epson.iprint.prtlogger.model;

import epson.print.MyPrinter;

/**
 * Data item of popup selection of Smart panel
 */
public class SmartPanelDialogData {
    private final String connectionMethod;
    private final String functionID;
    private final MyPrinter myPrinter;

    public SmartPanelDialogData(String connectionMethod, String functionID, MyPrinter myPrinter) {
        this.connectionMethod = connectionMethod;
        this.functionID = functionID;
        this.myPrinter = myPrinter;
    }

    public String getConnectionMethod() {
        return connectionMethod;
    }

    public String getFunctionID() {
        return functionID;
    }

    public MyPrinter getMyPrinter() {
        return myPrinter;
    }
}
