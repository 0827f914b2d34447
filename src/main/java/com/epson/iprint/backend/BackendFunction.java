/*
 * Names the two kinds of backend download: menu data and information.
 */
package com.epson.iprint.backend;

public enum BackendFunction {
    BACKEND_MENU_DATA,
    BACKEND_INFORMATION
}
