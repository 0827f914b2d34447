/*
 * Wraps a CommonLog as a MemoryCardAccessModel, deriving both the action ID and the file extension
 * from commonLog.action through AnalyticsUtils. The common function part reports the log's sheet
 * count and caller package, plus printer and connection data looked up when asked.
 */
package com.epson.iprint.prtlogger.impl.model.event.function;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.event.function.CommonFunctionModel;
import com.epson.iprint.prtlogger.model.event.function.MemoryCardAccessModel;

public class MemoryCardAccessEvent implements MemoryCardAccessModel {
    private final CommonLog commonLog;

    public MemoryCardAccessEvent(CommonLog commonLog) {
        this.commonLog = commonLog;
    }

    @Override
    public CommonFunctionModel getCommonFunctionModel() {
        return new CommonFunctionModel() {
            @Override
            public PrinterData getPrinterData() {
                return AnalyticsUtils.getPrinterData();
            }

            @Override
            public String getConnectionType() {
                return AnalyticsUtils.getConnectionType();
            }

            @Override
            public int getPagesAmount() {
                return commonLog.numberOfSheet;
            }

            @Override
            public String getAppCaller() {
                return commonLog.callerPackage;
            }
        };
    }

    @Override
    public String getActionID() {
        return AnalyticsUtils.getActionString(commonLog.action);
    }

    @Override
    public String getFileExtension() {
        // The extension is not stored on the log; it is mapped from the action code alone, the
        // same input the action ID uses.
        return AnalyticsUtils.getMemCardFileExtensionString(commonLog.action);
    }
}
