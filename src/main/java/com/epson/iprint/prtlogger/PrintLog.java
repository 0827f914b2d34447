package com.epson.iprint.prtlogger;

/**
 * A print's record for the usage log: the common fields, where the print started (uiRoute),
 * the kind of preview and the original file's extension.
 */
public class PrintLog extends CommonLog {

    public int uiRoute;
    public int previewType;
    public String originalFileExtension;

    public static String getFileExtension(String fileName) {
        return com.epson.iprint.prtlogger.model.PrintLog.getFileExtension(fileName);
    }
}
