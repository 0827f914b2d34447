/*
 * Three parallel lists share one index per added row, recording the MAC address, whether the row
 * came from Wi-Fi Direct, and the row's index in the shared data vector. The controller does the
 * actual insertion, so the position recorded is the vector's size just before the add is
 * forwarded. clearPrinterInfoList resets only this bookkeeping, not the data vector.
 */
package com.epson.mobilephone.common.wifidirect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Keeps one row a printer in a printer list that both the local network search and the Wi-Fi
 * Direct search fill. Rows are matched by the printer's MAC address: a printer found on the local
 * network takes the place of its Wi-Fi Direct row, and a Wi-Fi Direct row is not added for a
 * printer that is already listed.
 */
public class WiFiDirectPrinterListUtils {

    /**
     * Adds and replaces the rows of the list.
     */
    public interface ListController {
        void addPrinter(Object printer, int printerId);

        void replacePrinter(int oldPrinterId, Object printer, int newPrinterId);
    }

    private final Vector<Object> mData;
    private final ListController mController;
    /** The MAC address, the kind and the list position of each row added here. */
    private final ArrayList<String> mMacAddr = new ArrayList<>();
    private final ArrayList<Boolean> mWiFiDirect = new ArrayList<>();
    private final ArrayList<Integer> mPosition = new ArrayList<>();

    public WiFiDirectPrinterListUtils(Context context, Vector<Object> data, ListController controller, String curSSID) {
        mData = data;
        mController = controller;
    }

    /**
     * The key of the current printer in the list: the saved SSID when it is used through Wi-Fi
     * Direct, otherwise its printer id.
     */
    public static String getCurPrinterString(Context context, String printerId, String curSSID) {
        return (curSSID != null) ? curSSID : printerId;
    }

    /**
     * @param printer the row
     * @param printerId index of the printer in its search
     * @param address IP address, or the SSID with its prefix for a Wi-Fi Direct printer
     * @param macAddr the printer's MAC address (may be null)
     */
    public void addPrinter(Object printer, int printerId, String address, String macAddr) {
        // An address counts as Wi-Fi Direct when WiFiControl recognises an SSID prefix in it.
        boolean wifiDirect = WiFiControl.getSSIDType(address) != WiFiControl.ConnectType.NONE;
        // A null MAC address is never looked up, so such a printer always gets a new row, and the
        // null stored for it matches nothing later.
        int pos = (macAddr != null) ? mMacAddr.indexOf(macAddr) : -1;
        if (pos < 0) {
            mMacAddr.add(macAddr);
            mWiFiDirect.add(wifiDirect);
            mPosition.add(mData.size());
            mController.addPrinter(printer, printerId);
        } else if (mWiFiDirect.get(pos) && !wifiDirect) {
            mWiFiDirect.set(pos, false);
            mController.replacePrinter(mPosition.get(pos), printer, printerId);
        }
    }

    public void clearPrinterInfoList() {
        mMacAddr.clear();
        mWiFiDirect.clear();
        mPosition.clear();
    }
}
