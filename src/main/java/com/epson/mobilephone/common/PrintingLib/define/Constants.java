package com.epson.mobilephone.common.PrintingLib.define;

/**
 * The print library's constants (ColorName, MediaName, PaperName): the same as the app's
 * epson.common.Constants, whose nested types this class inherits.
 */
public class Constants extends epson.common.Constants {
}
