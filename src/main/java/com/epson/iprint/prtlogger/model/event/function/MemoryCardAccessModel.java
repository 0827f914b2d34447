/*
 * Memory card access event: action ID, shared function values and file extension.
 */
package com.epson.iprint.prtlogger.model.event.function;

public interface MemoryCardAccessModel {
    String getActionID();
    CommonFunctionModel getCommonFunctionModel();

    String getFileExtension();
}
