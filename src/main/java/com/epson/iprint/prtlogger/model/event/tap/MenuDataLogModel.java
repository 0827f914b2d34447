/*
 * Menu data tap event: action ID, shared tap values, menu data version, description and route.
 */
package com.epson.iprint.prtlogger.model.event.tap;

public interface MenuDataLogModel {
    String getActionID();
    CommonTapModel getCommonTapModel();

    String getMenuDataVersion();
    String getDescription();
    String getRoute();
}
