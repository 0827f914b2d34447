package com.epson.mobilephone.common.maintain2;

import epson.maintain.MaintainPrinterInfo;

/**
 * The status and ink data of MaintainPrinter2's printer: MaintainPrinterInfo under the name its
 * newer callers use.
 */
public class MaintainPrinterInfo2 extends MaintainPrinterInfo {
}
