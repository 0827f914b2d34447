/*
 * Copy event data: an action ID, the shared function values and the copy settings as strings,
 * including magnification and copy type.
 */
package com.epson.iprint.prtlogger.model.event.function;

public interface CopySettingModel {
    String getActionID();
    CommonFunctionModel getCommonFunctionModel();

    String getColor();
    String getMediaSize();
    String getMagnification();
    String getMediaType();
    String getMediaQuality();
    String getPaperSource();
    String getDensity();
    String getCopyType();
}
