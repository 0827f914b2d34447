/*
 * Front object that ties the logger's parts together. The constructor builds the shared internal
 * data first, then the recorder, device info, control and server objects that use it. It can check
 * the record file at once, and that check is what sets mDataInitialized. Counting calls are
 * ignored unless logging is enabled and that flag is set. checkServer can store the print time and
 * then syncs over Wi-Fi or with one-time mobile consent. A server reply of 1 deletes the records
 * and stops logging.
 */
package com.epson.iprint.prtlogger2;

import com.epson.iprint.prtlogger2.android.DeviceInfoAndroid;

/**
 * Epsonプリントログのver-2を管理、実行するメインクラス
 *
 */

public class LibPrtLoggerV2 {

    /**
     * Values for the rootType argument of countPrintRootInfo.
     */
    public static final int PRINTER_LOCATION_REMOTE = 1;
    public static final int PRINTER_LOCATION_LOCAL_IJ = 2;
    public static final int PRINTER_LOCATION_LOCAL_LP = 3;

    /**
     * Values for the wifiDirectType argument of countPrintRootInfo.
     */
    public static final int WIFI_DIRECT_TYPE_NOT_WIFI_DIRECT = 0;
    public static final int WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT = 1;
    public static final int WIFI_DIRECT_TYPE_SIMPLE_AP = 2;


    LoggerInternalData mLoggerInternalData;
    RecorderManager mRecorderManager;
    DeviceInfo mDeviceInfo;
    LoggerCtrl mLoggerCtrl;
    PrintSystemInfo mPrintSystemInfo;
    LoggerServerSuper mLoggerServerSuper;
    /**
     * Set to true only by checkRecordFile when logging is enabled, or directly by
     * setDataInitialized. Until then, counting and setLogData do nothing.
     */
    boolean mDataInitialized;

    /**
     * 5*60*1000 = 300000 ms. It is added to the current time before the server's access-time
     * check.
     */
    private static final long SERVER_ASCESS_MARGIN = 5 * 60 * 1000; // サーバーチェックのマージン5min

    /**
     * 標準コンストラクタ
     */
    public LibPrtLoggerV2(LoggerConfig loggerConfig, PrintSystemInfo printSystemInfo) {
        // Passing nulls selects DeviceInfoAndroid and LoggerServerSuper.getInstance, and true
        // checks the record file straight away.
        this(loggerConfig, printSystemInfo, null, null, true);
    }

    /**
     * テスト時はDeviceInfoとLoggerServerSuperを入れ替えられる
     */
    public LibPrtLoggerV2(LoggerConfig loggerConfig, PrintSystemInfo printSystemInfo, DeviceInfo testDeviceInfo, LoggerServerSuper testLoggerServerSuper, boolean checkRecode) {
        // Built first because the recorder, control, device info and server objects all take it.
        mLoggerInternalData = new LoggerInternalData(loggerConfig);
        mRecorderManager = new RecorderManager(mLoggerInternalData);
        if(testDeviceInfo != null){
            mDeviceInfo = testDeviceInfo;
        } else {
            mDeviceInfo = new DeviceInfoAndroid(mLoggerInternalData.getContext());
        }
        mLoggerCtrl = new LoggerCtrl(mLoggerInternalData);
        mPrintSystemInfo = printSystemInfo;
        if(testLoggerServerSuper != null){
            mLoggerServerSuper = testLoggerServerSuper;
        } else {
            mLoggerServerSuper = LoggerServerSuper.getInstance(mLoggerInternalData, printSystemInfo);
        }

        // With false, calls that check mDataInitialized stay ignored until checkRecordFile or
        // setDataInitialized is called.
        if(checkRecode){
            checkRecordFile();
        }
    }


    // ** 初期処理 **

    /**
     * 同意文言の表示が必要か確認する
     * @return
     */
    public boolean invitationRequired(){
        return mLoggerCtrl.invitationRequired(mDeviceInfo);
    }

    /**
     * 収集許可状況取得
     * @return
     */
    public boolean getAgreement() {
        return mLoggerCtrl.agreement();
    }


    /**
     * 収集許可状況をセットし、記録ファイルを確認する
     * @param ok true=収集許可　false=収集拒否
     */
    public void setAgreement(boolean ok) {
        // checkRecordFile runs after the agreement is passed on, so its isLogEnable test sees the
        // state setAgreement left. When disabled the records are deleted; when enabled the
        // counters are initialized.
        mLoggerCtrl.setAgreement(ok, mDeviceInfo, mLoggerServerSuper);
        checkRecordFile();
    }



    // ** 利用中処理 **

    /**
     * 3G環境でのServer同期について、ユーザーへの問い合わせが必要か判定する
     * @return 問い合わせが必要な時true
     */
    public boolean needToCheck3GAgreemnetCheck() {
        // Short-circuit order: the server time is only checked when logging is enabled, and the 3G
        // inquiry time only when the server check passes.
        return (mLoggerCtrl.isLogEnable() && mLoggerServerSuper.chekServerAscessTime(mLoggerInternalData.currentTime() +SERVER_ASCESS_MARGIN)
                && mLoggerCtrl.check3GInquiryTime());
    }

    /**
     * 3G利用チェック結果が正の時のみtrueを返す。
     * @return
     */
    public boolean get3GConnectionAgreemnet() {
        return mLoggerCtrl.get3GConnectionAgreemnet();
    }

    /**
     * 3G接続許可状態をセットする
     * @param val
     */
    public void set3GConnectionAgreemnet(boolean val) {
        mLoggerCtrl.set3GConnectionAgreemnet(val);
    }


    /**
     * Add counter data
     * @param block Block Index number from 0
     * @param index Index number from 0
     * @param count addCount
     */
    public void addCount(int block, int index, int count) {
        // When disabled or not initialized, the count is dropped silently.
        if(mLoggerCtrl.isLogEnable() && mDataInitialized) {
            mRecorderManager.addCount(block, index, count);
        }
    }

    /**
     * 可変サイズに定義するカウンタの追加
     * @param counter
     */
    public void addCountVC(int counter, VarSizeCounterBase.DataSet dataSet) {
        if(mLoggerCtrl.isLogEnable() && mDataInitialized) {
            mRecorderManager.addCountVC(counter, dataSet);
        }
    }

    /**
     * 自身でカウント用パラメータを個別に記録する。
     *
     * @param rootType 接続タイプ　{@link LibPrtLoggerV2}#PRINTER_LOCATION_***
     * @param wifiDirectType WiFi Direct種別  {@link LibPrtLoggerV2}#WIFI_DIRECT_TYPE_***
     * @param printNum　印刷した物理ページ数
     */
    public void countPrintRootInfo(int rootType, int wifiDirectType, int printNum) {
        if(mLoggerCtrl.isLogEnable() && mDataInitialized) {
            mRecorderManager.countPrintRootInfo(rootType, wifiDirectType, printNum);
        }
    }


    /**
     * ユーザー解析（セグメント情報）のセットを実行する
     * @param index DEVELOPER_LOG_ID_* etc..
     * @param value　値
     */
    public void setLogData(int index, int value) {

        // Only the initialized flag gates this call; unlike the counting methods, isLogEnable is
        // not checked.
        if(mDataInitialized) {
            mLoggerCtrl.setLogData(index, value);
        }
    }

    /**
     * 指定LOG_DATA の値を取得する
     * @param index DEVELOPER_LOG_ID_* etc..
     * @return 値
     */
    public int getLogIntData(int index) {
        return mLoggerCtrl.getLogIntData(index);
    }


    /**
     * 収集機能が生きているかの判断 	LoggerCtrl内部のロガーステータスを取得する。（オフになっていないか）
     * @return true 生きている
     */
    public boolean isLogEnable() {
        return mLoggerCtrl.isLogEnable();
    }


    // ** 維持処理 **

    public void checkServer(boolean updatePrintDate) {
        if(mLoggerCtrl.isLogEnable() && mDataInitialized){

            if(updatePrintDate){
                // The time is saved before syncing, so the last print time given to
                // getLogDataMaker includes this print.
                mLoggerCtrl.saveLastPrintTime(mLoggerInternalData.currentTime());
            }

            if(mDeviceInfo.isConnectedWifi() || mLoggerCtrl.get3GConnectionAgreemnet()){
                // Consent is cleared before syncing, so one mobile grant covers a single sync
                // attempt.
                mLoggerCtrl.set3GConnectionAgreemnet(false); // 3G許可属性をリセット

                // 1: サーバーからログ削除の指示
                if(checkServerInternal(mPrintSystemInfo) == 1){
                    // Records are deleted first, then logging is marked stopped.
                    mRecorderManager.deleteRecord();
                    mLoggerCtrl.setStopLogStatus();
                }
            }
        }
    }

    /**
     * synchronized so that two checkServer calls on this instance cannot run a server exchange at
     * the same time.
     */
    synchronized int checkServerInternal(PrintSystemInfo printSystemInfo) {
        int ret_code = mLoggerServerSuper.checkServer(mRecorderManager.getLogDataMaker(mDeviceInfo, printSystemInfo, mLoggerCtrl.getLastPrintTime()));

        return ret_code;
    }



    /**
     * ログの管理するデータファイルのチェック
     */
    public void checkRecordFile() {
        // A disabled logger deletes its records but leaves mDataInitialized unchanged.
        if(!mLoggerCtrl.isLogEnable()){
            // ログ無効時は記録を全て削除
            mRecorderManager.deleteRecord();
        } else {
            mRecorderManager.initCounter();
            mDataInitialized = true;
        }
    }

    /**
     * Sets the gate directly, skipping the counter initialization that checkRecordFile performs.
     */
    public void setDataInitialized(boolean val) {
        mDataInitialized = val;
    }

    public boolean isDataInitialize() {
        return mDataInitialized;
    }


    public LoggerCtrl getLoggerCtrl() {
        return mLoggerCtrl;
    }

    public RecorderManager getRecorderManager() {
        return mRecorderManager;
    }



}
