/*
 * Holds one GD conversion setup event. The printer, route, process, file type and status are fixed
 * at construction and read back through the GDConversionSetupModel getters under
 * ACTION_ID_SETUP_GD_CONVERSION. Route and file type pass through unchanged, while process and
 * status are converted with toString. Printer data is built lazily through the CommonSetupModel
 * returned by getCommonSetupModel.
 */
package com.epson.iprint.prtlogger.impl.model.event.setup;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.GDConversionSetupParams;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.iprint.prtlogger.model.event.setup.CommonSetupModel;
import com.epson.iprint.prtlogger.model.event.setup.GDConversionSetupModel;

import epson.print.MyPrinter;

public class GDConversionSetupEvent implements GDConversionSetupModel {
    private final MyPrinter myPrinter;
    private final String route;
    private final GDConversionSetupParams.Process prosesName;
    private final String fileType;
    private final GDConversionSetupParams.Status status;

    public GDConversionSetupEvent(final MyPrinter myPrinter, final String route, final GDConversionSetupParams.Process prosesName,
                                  final String fileType, final GDConversionSetupParams.Status status) {
        this.myPrinter = myPrinter;
        this.route = route;
        this.prosesName = prosesName;
        this.fileType = fileType;
        this.status = status;
    }

    @Override
    public CommonSetupModel getCommonSetupModel() {
        // Each call returns a new wrapper; AnalyticsUtils.getPrinterData runs only when that
        // wrapper's getPrinterData is invoked.
        return new CommonSetupModel() {
            @Override
            public PrinterData getPrinterData() {
                return AnalyticsUtils.getPrinterData(myPrinter);
            }
        };
    }

    @Override
    public String getActionID() {
        return AnalyticsData.ACTION_ID_SETUP_GD_CONVERSION;
    }

    @Override
    public String getRoute() {
        // Returned exactly as passed in, so a null route or file type reaches the caller as null
        // rather than failing.
        return route;
    }

    @Override
    public String getFileType() {
        return fileType;
    }

    @Override
    public String getProcessName() {
        // prosesName and status must be non-null, because toString on null throws
        // NullPointerException when the event is read, not when it is built.
        return prosesName.toString();
    }

    @Override
    public String getStatus() {
        return status.toString();
    }
}
