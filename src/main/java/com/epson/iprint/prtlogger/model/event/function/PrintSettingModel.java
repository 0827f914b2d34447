/*
 * Print event data: action ID, shared function values and print settings as strings, from media
 * size and layout to duplex, date printing, file extension and sharpness.
 */
package com.epson.iprint.prtlogger.model.event.function;

public interface PrintSettingModel {
    String getActionID();
    CommonFunctionModel getCommonFunctionModel();

    String getColor();
    String getMediaSize();
    String getMediaType();
    String getMediaQuality();
    String getMediaLayout();
    String getPrintDuplexPrinting();
    String getApf();
    String getDatePrint();
    String getFileExtension();
    String getPaperSource();
    String getSharpness();
}
