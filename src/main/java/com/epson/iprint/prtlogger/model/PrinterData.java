/*
 * Immutable pair of a printer's device ID and serial number whose constructor replaces missing
 * values with AnalyticsData placeholders.
 */
package com.epson.iprint.prtlogger.model;

/**
 * Use the printer's data.
 */
public class PrinterData {
    private final String deviceID;

    private final String serialNo;

    public PrinterData(String deviceId, String serialNumber) {
        // A null or empty device ID turns both fields into placeholders and discards any serial
        // number given; for example, ("", "X123") yields the not-selected device ID and serial
        // number.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceID = AnalyticsData.DEVICE_ID_NOT_SELECTED;
            serialNo = AnalyticsData.SERIAL_NUMBER_NOT_SELECTED;
        } else {
            deviceID = deviceId;

            // Reached only with a real device ID, so a missing serial number alone becomes the
            // serial placeholder.
            if (serialNumber == null || serialNumber.isEmpty()) {
                serialNo = AnalyticsData.SERIAL_NUMBER_NOT_SELECTED;
            } else {
                serialNo = serialNumber;
            }
        }
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getSerialNo() {
        return serialNo;
    }
}
