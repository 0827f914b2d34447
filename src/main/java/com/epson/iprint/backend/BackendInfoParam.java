/*
 * Gathers the identifiers and device details sent as query parameters to the backend when
 * requesting notification information, with each public field holding the value for the key named
 * in its comment. Two fields take fixed constants from BackendServerDataId. The rest are filled
 * once in the constructor from BackendCommonUtility, so the object is a snapshot taken when it is
 * built.
 */
package com.epson.iprint.backend;

import android.content.Context;

public class BackendInfoParam {

    /**
     * 個別にIDを設定するパラメーター
     */
    // アプリのID(key=application_id)
    public String applicationId;

    // アプリのバージョン(key=application_ver)
    public String applicationVer;

    // 端末の表示言語(key=language)
    public String language;

    // 端末のランゲージタグ(key=language_tag)
    public String languageTag;

    // デバイスの国(key=destination)
    public String destination;

    /**
     * 共通のID・パラメータを取得する変数
     */
    // client_os内のAndroid(key=client_os)
    public String clientOS;

    // client_os内のOSバージョン(key=client_os_ver)
    public String clientOSVer;

    // デバイス名(key=device_id)
    public String deviceId;

    // ファームウェアバージョン(key=device_firm_ver)
    public String deviceFirmwareVer;

    // 起動タイプ(key=boot_type)
    public String bootType;


    /**
     * The context argument is not read here. Every value comes from a BackendServerDataId constant
     * or a static BackendCommonUtility getter, evaluated in the order written.
     */
    public BackendInfoParam(Context context) {
        // アプリのID(key=application_id)
        applicationId = BackendServerDataId.BASE_APPLICATION_ID;
        // アプリのバージョン(key=application_ver)
        applicationVer = BackendCommonUtility.getAppVersion();
        // 端末の表示言語(key=language)
        language = BackendCommonUtility.getDeviceDisplayLanguage();
        // 端末のランゲージタグ(key=language_tag)
        languageTag = BackendCommonUtility.getDeviceLanguageTag();
        // デバイスの国(key=destination)
        destination = BackendCommonUtility.getDeviceCountry();
        // client_os内のAndroid(key=client_os)
        clientOS = BackendServerDataId.BASE_CLIENT_OS;
        // client_os内のOSバージョン(key=client_os_ver)
        clientOSVer = BackendCommonUtility.getDeviceOSVersion();
        // デバイス名(key=device_id)
        deviceId = BackendCommonUtility.getDeviceName();
        // ファームウェアバージョン(key=device_firm_ver)
        deviceFirmwareVer = BackendCommonUtility.getFirmwareVersion();
        // 起動タイプ(key=boot_type)
        bootType = BackendCommonUtility.getBootType();
    }
}
