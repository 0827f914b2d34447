/*
 * Keeps one process-wide SimpleApConnection record. getInstance creates the single instance on
 * first use, and callers store, read or drop the current connection through setConnection,
 * getConnection and clear.
 */
package com.epson.mobilephone.common.wifidirect.connection;

/**
 * 自動切断Wi-Fi接続情報保持シングルトンクラス
 */
public class SimpleApSessionManager
{
    private static SimpleApSessionManager instance;
    private SimpleApConnection connection; // 接続中のネットワーク

    /**
     * コンストラクタ
     * シングルトンクラスのため直接インスタンス化不可とする
     */
    private SimpleApSessionManager() {}

    /**
     * インスタンス生成メソッド
     * @return シングルトンクラスのインスタンス
     */
    public static synchronized SimpleApSessionManager getInstance()
    {
        // This check runs under the class lock, so concurrent first calls still create only one
        // instance.
        if (instance == null)
        {
            instance = new SimpleApSessionManager();
        }
        return instance;
    }

    /**
     * Setメソッド
     * @param connection 接続中のWi-Fi情報
     */
    public void setConnection(SimpleApConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Getメソッド
     * @return 接続中のWi-Fi情報
     */
    public SimpleApConnection getConnection()
    {
        return connection;
    }

    /**
     * Wi-Fi情報のクリア
     */
    public void clear()
    {
        connection = null;
    }
}
