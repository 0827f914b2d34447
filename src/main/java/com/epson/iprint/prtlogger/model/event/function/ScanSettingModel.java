/*
 * Scan event data: action ID, shared function values and scan settings as strings, namely
 * resolution, image type, source, two-sided, continuous, brightness and gamma.
 */
package com.epson.iprint.prtlogger.model.event.function;

public interface ScanSettingModel {
    String getActionID();
    CommonFunctionModel getCommonFunctionModel();

    String getResolution();
    String getImageType();
    String getDocumentSource();
    String getScanTwoSided();
    String getScanContinuousScan();
    String getScanBrightness();
    String getScanGamma();
}
