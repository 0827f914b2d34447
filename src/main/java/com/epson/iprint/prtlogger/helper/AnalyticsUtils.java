/*
 * Turns app state and settings into the strings and numbers sent as analytics parameters, using
 * constants it inherits from AnalyticsData. Some helpers map raw setting codes to labels, some
 * read the current printer or the connection kind, and the rest put values into a Bundle while
 * filtering and trimming them. The print path runs in two steps: savePrintInfo stores the sheet
 * count and a connection code through AnalyticsPreferences, and getConnectionType() later turns
 * the stored code into a label.
 */
package com.epson.iprint.prtlogger.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.PrintLog;
import com.epson.iprint.prtlogger.model.PrinterData;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.print.IprintApplication;
import epson.print.MyPrinter;
import epson.print.screen.PrintSetting;

import java.util.UUID;

public class AnalyticsUtils extends AnalyticsData {
    /**
     * Traced: layoutMultiPageValue 131072 returns 512; a value of 0 passes layoutValue through
     * unchanged; any value not listed, such as 1, returns 2.
     */
    public static int getLayoutValue(PrintSetting features) {
        // Multi-page layouts map to fixed layout codes; otherwise the plain layout value is used.
        switch (features.layoutMultiPageValue) {
            case 0:
                return features.layoutValue;

            case 65536:
                return 256;

            case 131072:
                return 512;

            case 262144:
                return 1024;

            default:
                return 2;

        }
    }

    /**
     * Only 0 maps to off; every other value, negative ones included, maps to on.
     * getSharpnessString uses the same mapping.
     */
    public static String getDateString(int value){
        if (value == 0){
            return RETURN_VALUE_OFF;
        } else {
            return RETURN_VALUE_ON;
        }
    }

    public static String getSharpnessString(int value){
        if (value == 0){
            return RETURN_VALUE_OFF;
        } else {
            return RETURN_VALUE_ON;
        }
    }

    public static PrinterData getPrinterData() {
        // Reads the current printer at call time, so the data reflects whichever printer is
        // selected now.
        MyPrinter activePrinter = getMyPrinter();
        return getPrinterData(activePrinter);
    }

    public static PrinterData getPrinterData(MyPrinter myPrinter) {

        // With no printer selected, the "not selected" placeholders are sent in place of the name
        // and serial.
        if (myPrinter != null) {
            return new PrinterData(myPrinter.getName(), myPrinter.getSerialNo());
        } else {
            return new PrinterData(DEVICE_ID_NOT_SELECTED, SERIAL_NUMBER_NOT_SELECTED);
        }

    }

    public static String getDefaultPrinterName() {
        MyPrinter myPrinter = getMyPrinter();
        return myPrinter.getName();
    }

    public static MyPrinter getMyPrinter() {
        return MyPrinter.getCurPrinter();
    }


    public static String getConnectionType() {
        // Reads the code that savePrintInfo stored, so it describes the connection used at the
        // last save, not the current one.
        int connectionPath = AnalyticsPreferences.getConnectionPath();

        return getConnectionTypeString(connectionPath);
    }

    public static String getConnectionTypeString(int connectionPath) {
        // An unmatched code, including the -1 stored before any save, returns this empty string
        // only if it equals none of the constants below.
        String connectionName = "";
        if (connectionPath == WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT) {
            connectionName = CONNECTION_TYPE_INFRA;
        } else if (connectionPath == WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT) {
            // WiFi Direct
            connectionName = CONNECTION_TYPE_DIRECT;
        } else if (connectionPath == WIFI_DIRECT_TYPE_SIMPLE_AP) {
            // Simple AP
            connectionName = CONNECTION_TYPE_SIMPLE_AP;
        } else if (connectionPath == CONNECTION_TYPE_REMOTE) {
            // Remote print
            connectionName = CONNECTION_TYPE_REMOTE_PRINT;
        } else if (connectionPath == CONNECTION_TYPE_OTG) {
            // USB
            connectionName = CONNECTION_TYPE_USB_OTG;
        }
        return connectionName;
    }

    public static String getActionString(PrintLog printLog){
        String actionString = "";
        // A null log gives an empty action rather than an error.
        if (printLog == null) {
            return actionString;
        }

        actionString = getActionString(printLog.uiRoute);

        return actionString;
    }

    public static String getActionString(int uiRoute){
        String actionString = "";
        // Unlisted routes fall to default and return "". Two routes, 8193 and 8194, both map to
        // the memory card copy action.
        switch (uiRoute) {

            // Print view
            // Photo print
            case 1:
                actionString = ACTION_ID_SOURCE_PHOTO;
                break;

            // Document print
            case 2:
                actionString = ACTION_ID_SOURCE_DOCUMENT;
                break;

            // Web print
            case 3:
                actionString = ACTION_ID_SOURCE_WEB;
                break;

            case 4:
                actionString = ACTION_ID_SOURCE_SCAN_PRINT;
                break;

            case 4353:
                actionString = ACTION_ID_SOURCE_APP_SCAN;
                break;

            // Scan view
            case 8197:
                actionString = ACTION_ID_SOURCE_SCAN;
                break;

            // Copy view
            case 8196:
                actionString = ACTION_ID_SOURCE_COPY;
                break;

            case 8198:
                actionString = ACTION_ID_SOURCE_REPEAT_COPY;
                break;

            case 5:
                actionString = ACTION_ID_SOURCE_CAMERA_COPY;
                break;

            // Memory card view
            case 8193:
            case 8194:
                actionString = ACTION_ID_SOURCE_MEMORY_CARD_COPY;
                break;

            case 8195:
                actionString = ACTION_ID_SOURCE_PHOTO_TRANSFER;
                break;

            case 4098:
                actionString = ACTION_ID_SOURCE_EXTERNAL_APP_DOCUMENT;
                break;
            case 4097:
                actionString = ACTION_ID_SOURCE_EXTERNAL_APP_PHOTO;
                break;
            case 4100:
                actionString = ACTION_ID_SOURCE_EXTERNAL_APP_WEB;
                break;
            case 261:
                actionString = ACTION_ID_SOURCE_MYPOCKET;
                break;
            default:
                break;
        }
        return actionString;
    }

    public static String getScanDeviceString(int value){
        String scanSourceType = "";
        // Only 0 and 1 are known sources; any other value returns "".
        if (value == 0) {
            scanSourceType = SCAN_SOURCE_DOCUMENT_TABLE;
        } else if (value == 1) {
            scanSourceType = SCAN_SOURCE_ADF;
        }
        return scanSourceType;
    }

    public static String getScanColorTypeString(int value){
        String scanColorType = "";
        // Codes 1 to 3 map to labels; 0 and every other value return "".
        if (value == 1) {
            scanColorType = SCAN_COLOR_TYPE_COLOR;
        } else if (value == 2) {
            scanColorType = SCAN_COLOR_TYPE_GRAYSCALE;
        } else if (value == 3) {
            scanColorType = SCAN_COLOR_TYPE_MONOCHROME;
        }
        return scanColorType;
    }

    public static String getScanGammaString(int value) {
        String gammaValue = "";

        // Collapses the value to a flag: 0 gives "0" and any nonzero value gives "1".
        if (value == 0) {
            gammaValue = "0";
        } else {
            gammaValue = "1";
        }
        return gammaValue;
    }

    public static String getOnOff(boolean onOff){
        if (onOff) {
            return RETURN_VALUE_ON;
        } else {
            return RETURN_VALUE_OFF;
        }
    }

    public static String getMemCardFileExtensionString(int fileType){
        // Unlisted types get "-", the same placeholder getVerifiedData uses for empty data.
        switch (fileType){
            case 8193:
                return MEMORY_CARD_TO_PRINTER;

            case 8194:
                return MEMORY_CARD_TO_MOBILE_DEVICE;

            default:
                return "-";

        }
    }

    public static void savePrintInfo(Context context, int printSheet) {
        // The sheet count goes to the debug log before it is saved.
        EpLog.i("  @@@@@@@@@@@@@     printSheet = " + printSheet);

        AnalyticsPreferences.savePrintNumber(printSheet);
        // The connection code is worked out now, at save time, from the live Context, and stored
        // so getConnectionType() can label it later.
        AnalyticsPreferences.saveConnectionPath(getConnectionType(context));
    }

    public static void cleanPrintNumber() {
        AnalyticsPreferences.savePrintNumber(0);
    }

    public static int getConnectionType(Context context) {
        // Order decides the result: a remote printer is reported as remote even when the device is
        // also on Wi-Fi Direct, and OTG is checked before any Wi-Fi state.
        if (MyPrinter.isRemotePrinter(context)) {
            return CONNECTION_TYPE_REMOTE;
        }
        if (MyPrinter.isPrinterRouteOtg(context)) {
            return CONNECTION_TYPE_OTG;
        }

        return getWifiDirectTypeIprintV4(context);
    }

    public static String createEventName(String eventName){
        // On the staging build, "print" becomes "print_dev", so test events are kept apart from
        // production events.
        if (isAnalyticsDebug()) {
            eventName = eventName + "_dev";
        }
        return eventName;
    }

    public static boolean isAnalyticsDebug() {
        return IprintApplication.isAnalyticsConnectStaging();
    }

    public static int getWifiDirectTypeIprintV4(Context context) {
        // Both Wi-Fi Direct checks return the same code, so the analytics cannot tell them apart.
        if (WiFiDirectManager.isWifiDirectFY13(context)) {
            return WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT;// WiFi Direct.

        } else if (WiFiDirectManager.isWifiDirectP2P(context)) {
            return WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT; // WiFi Direct.


        } else if (WiFiDirectManager.isSimpleAP(context)) {
            return WIFI_DIRECT_TYPE_SIMPLE_AP; // Simple AP.

        }

        return WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT; // Not WiFi Direct.
    }

    public static String getId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                GA_TRACKER_PREFS, Context.MODE_PRIVATE);

        String id = prefs.getString(GA_UUID_KEY, null);

        // The first call makes a random UUID and stores it, so later calls return the same id
        // until the preferences are cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(GA_UUID_KEY, id);
            editor.apply();
        }
        return id;
    }

    public static void putString(Bundle bundle, String key, String value){
        // A null value is dropped, but an empty value still gets stored, as "-", by
        // getVerifiedData.
        if (bundle == null || isNullOrEmpty(key) || value == null) {
            return;
        }
        bundle.putString(key, getVerifiedData(value));
    }

    /**
     * Empty or null data becomes "-", and text longer than MAX_DATA_LENGTH keeps only its first
     * MAX_DATA_LENGTH characters.
     */
    private static String getVerifiedData(String data) {
        if (isNullOrEmpty(data)) {
            return  "-";
        }
        if (data.length() > MAX_DATA_LENGTH) {
            return data.substring(0, MAX_DATA_LENGTH);
        }
        return data;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static void putInt(Bundle bundle, String key, int value) {
        // Zero counts as absent and is never written, so the key is missing instead of holding 0.
        if (bundle == null || isNullOrEmpty(key) || value == 0) {
            return;
        }
        bundle.putInt(key, value);
    }

}
