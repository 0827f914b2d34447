/*
 * Replaces the fixed printer answers of PrintSystemInfoAndroid with this app's printer state. The
 * current printer comes from MyPrinter.getCurPrinter and the remote printer count from
 * EPPrinterManager's remote list. The constructor sets ApplicationType to 1.
 */
package com.epson.iprint.prtlogger2.iprint;

import android.content.Context;

import com.epson.iprint.prtlogger2.android.PrintSystemInfoAndroid;

import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;

import java.util.ArrayList;

public class PrintSystemInfoIprint extends PrintSystemInfoAndroid {

    public static final String PRINTER_NAME = "PRINTER_NAME";

    public PrintSystemInfoIprint(Context context) {
        super(context);
        ApplicationType = 1;
    }

    @Override
    public boolean isDefaultPrinterRemote() {
        MyPrinter myPrinter = MyPrinter.getCurPrinter(mContext);
        // 2: リモートプリンター
        return myPrinter.getLocation() == 2;
    }

    @Override
    public String getDefaultPrinter() {
        MyPrinter myPrinter = MyPrinter.getCurPrinter(mContext);
        return myPrinter.getName();
    }

    @Override
    public int getRemotePrinterNum() {
        EPPrinterManager maneger = new EPPrinterManager(mContext);
        ArrayList<EPPrinterInfo> printerList = maneger.getRemotePrinterList();
        // A null list is reported as 0 remote printers, whereas the base class returns -1.
        if (printerList == null) {
            return 0;
        }
        return printerList.size();
    }
}
