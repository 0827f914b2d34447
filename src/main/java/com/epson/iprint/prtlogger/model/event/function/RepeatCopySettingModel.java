/*
 * Repeat copy event data: the copy settings without magnification and copy type, plus copy layout,
 * background removal and cut line options (print, style and width).
 */
package com.epson.iprint.prtlogger.model.event.function;

public interface RepeatCopySettingModel {
    String getActionID();
    CommonFunctionModel getCommonFunctionModel();

    String getColor();
    String getMediaSize();
    String getMediaType();
    String getMediaQuality();
    String getPaperSource();
    String getDensity();
    String getCopyLayout();
    String getRemoveBackground();
    String getRepeatCopyPrintCutLine();
    String getRepeatCopyLineStyle();
    String getRepeatCopyLineWidth();
}
