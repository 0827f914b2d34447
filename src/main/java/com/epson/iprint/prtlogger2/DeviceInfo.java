package com.epson.iprint.prtlogger2;

/**
 * Device values reported in the log. The int checks use -1 so "no data" can be told apart from
 * false.
 */
public interface DeviceInfo {
    /**
      * 言語コード
      */
    String getLanguage();

    /**
      * OSバージョン
      */
    String getOsVersion();

    /**
      * @retval -1: no data
      *         0: false
      *         1: true
      */
    int isEnableMobileData();

    /**
      * Returns whether Wi-Fi is connected.
      */
    boolean isConnectedWifi();
    /**
      * return device screen size
      */
    double getScreenSize();
    String getModelName();
    String getManufacturer();
    /**
      * @retval -1: no data
      *         0: false
      *         1: true
      */
    int hasWifiHardware();
}
