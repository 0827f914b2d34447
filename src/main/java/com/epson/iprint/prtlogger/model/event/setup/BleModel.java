/*
 * BLE setup event: action ID, shared setup values, connection origin and connection result.
 */
package com.epson.iprint.prtlogger.model.event.setup;

public interface BleModel {
    String getActionID();
    CommonSetupModel getCommonSetupModel();

    String getBleConnectionOrigin();
    String getBleConnectionResult();
}
