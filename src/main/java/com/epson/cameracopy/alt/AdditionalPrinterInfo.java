package com.epson.cameracopy.alt;

import android.content.Context;

import epson.print.MyPrinter;

public class AdditionalPrinterInfo {
    // Print resolution (dpi) derived from the current printer's language
    public static int getCurrentPrintModeResolution(Context context) {
        // Printer language 1 selects 360 dpi; every other value gives 300.
        return MyPrinter.getCurPrinter(context).getLang() == 1 ? 360 : 300;
    }


}
