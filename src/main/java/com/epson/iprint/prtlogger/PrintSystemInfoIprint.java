/*
 * Supplies the printer details that the Android base class asks for, reading the current printer
 * from MyPrinter and the saved remote printers from EPPrinterManager.
 */
package com.epson.iprint.prtlogger;

import android.content.Context;

import com.epson.iprint.prtlogger2.android.PrintSystemInfoAndroid;

import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;

import java.util.ArrayList;

/**
 * prtlogger PrintSystemInfo 用iprint非コア部分
 */
public class PrintSystemInfoIprint extends PrintSystemInfoAndroid {
    public static final String PRINTER_NAME = "PRINTER_NAME";   //取得に使う　エラーログのキーではない

    public PrintSystemInfoIprint(Context context) {
        super(context);

        // Set after super(), so it replaces whatever value the base constructor left.
        ApplicationType = 1;
    }

    @Override
    public boolean isDefaultPrinterRemote() {
        MyPrinter printer = MyPrinter.getCurPrinter(mContext);

        // ロケーション 2 がリモートプリンタ
        if (printer.getLocation() == 2) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public String getDefaultPrinter() {
        MyPrinter printer = MyPrinter.getCurPrinter(mContext);

        return printer.getName();
    }

    @Override
    public int getRemotePrinterNum() {
        EPPrinterManager pm =new EPPrinterManager(mContext);
        ArrayList<EPPrinterInfo> list = pm.getRemotePrinterList();
        // A null printer list counts as zero remote printers.
        return list == null ? 0 : list.size();
    }


}
