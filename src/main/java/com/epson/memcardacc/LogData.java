/*
 * Plain serializable holder of a printer name, action id, sheet number and a direction code drawn
 * from the three DIRECTION constants.
 */
package com.epson.memcardacc;

import java.io.Serializable;

public class LogData implements Serializable {
    public static final int DIRECTION_NOT_SUPPORTED = -1;
    public static final int DIRECTION_TERMINAL_TO_PRINTER = 0;
    public static final int DIRECTION_PRINTER_TO_TERMINAL = 1;

    public String printerName;
    public int actionId;
    public int sheetNumber;
    public int direction;
}
