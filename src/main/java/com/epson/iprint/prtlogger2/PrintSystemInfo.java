/*
 * Describes the host application to the logger. The name override and application type are read by
 * LoggerServerSuper.getInstance, and subclasses supply the package, version and printer details.
 */
package com.epson.iprint.prtlogger2;

public abstract class PrintSystemInfo {

    public String AltAppModelName = null;

    public int ApplicationType;

    public static final int APPLICATION_TYPE_IPRINT 		= 1;
    public static final int APPLICATION_TYPE_CREATIVE_PRINT = 2;
    public static final int APPLICATION_TYPE_3D_FRAME_PRINT = 3;
    public static final int APPLICATION_TYPE_DOCUMENTSCAN = 4;

    /**
     * The index matches the APPLICATION_TYPE constants; entry 0 is empty because no type uses it.
     */
    public static final String APP_MODEL_NAME[]={
            "",
            "EPSON Apps iPrint",
            "EPSON Apps Creative Print",
            "EPSON Apps 3D",
            "EPSON Apps DocumentScan"
    };

    public abstract String getPackageName();

    public abstract boolean isDefaultPrinterRemote();

    public abstract String getDefaultPrinter();

    public abstract String  getApplicationVersion();

    public abstract int getRemotePrinterNum();

}
