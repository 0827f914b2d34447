package com.epson.mobilephone.common.wifidirect.connection;

import android.net.Network;

/**
 * 自動切断Wi-Fi接続情報オブジェクト
 */
public class SimpleApConnection
{
    /**
     * Both fields are final, so an instance never changes after construction; either may be null
     * as passed in.
     */
    private final Network network;
    private final String ssid;

    /**
     * コンストラクタ
     * @param network Wi-Fiネットワークを保持するNetworkオブジェクト
     * @param ssid SSID文字列
     */
    public SimpleApConnection(final Network network, final String ssid)
    {
        this.network = network;
        this.ssid = ssid;
    }

    /**
     * Getメソッド
     * @return Networkオブジェクト
     */
    public Network getNetwork()
    {
        return network;
    }

    /**
     * Getメソッド
     * @return SSID文字列
     */
    public String getSsid()
    {
        return ssid;
    }
}
