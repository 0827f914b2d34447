/*
 * Logs a memory-card access by sending only the common log through AnalyticsUtil360.sendCommonLog
 * in its constructor. Its getters return null, including the file extension, which is never passed
 * in.
 */
package com.epson.iprint.prtlogger.ga360.impl.model.event.function;

import com.epson.iprint.prtlogger.ga360.helper.AnalyticsUtil360;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.MemoryCardAccessModel;

public class MemoryCardAccessEvent360 implements MemoryCardAccessModel {

    /**
     * Each construction sends exactly one log.
     */
    public MemoryCardAccessEvent360(CommonLog log) {
        AnalyticsUtil360.sendCommonLog(log);
    }

    @Override
    public String getActionID() {
        return null;
    }

    @Override
    public CommonFunctionModel getCommonFunctionModel() {
        return null;
    }

    @Override
    public String getFileExtension() {
        return null;
    }
}
