/*
 * Keeps the print usage counters: one fixed-size block recorder per configured group, each backed
 * by its own file in the logger directory, plus the configured variable-size counters, and packs
 * them into one byte array for upload. initCounter must run first, since every counting and
 * packing call throws IllegalStateException until it has, and deleteRecord clears that flag again.
 * getLogDataMaker returns a LogDataMaker whose getDataSize and getBinData call getBinarySize and
 * getBinaryData under the manager's lock. Those calls lay out the header, the fixed counters, the
 * last print date and then the variable counters in that order.
 */
package com.epson.iprint.prtlogger2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * カウンター管理クラス
 *
 */
public class RecorderManager {
    protected DriverLogConfig mDriverLogConfig;
    LoggerInternalData mLoggerInternalData;

    /**
     * One recorder per fixed counter group; the array index is the group number that addCount
     * takes as its counter argument.
     */
    LittleEndian4ByteBlockRecorder[] mFixedSizeCounter;
    /**
     * Same length as the configured variable counter count; null slots are replaced by
     * mDummyCounter in the constructor, so later loops need no null checks.
     */
    VarSizeCounterBase[]  mVarSizeCounterBase;

    // 固定カウンタファイル名のバージョン
    final static int[] FCOUNTER_I_VARSION = {2,0,0};

    // iPrintまわりのカウンタ位置
    public final static int COUNTER_POSITION_PRINT_ROOT_LOCAL_IJ = 0;
    /**
     * Each position starts a pair of slots in fixed group 0: countPrintRootInfo adds 1 at the
     * position and printNum at position + 1, which is why the positions step by 2.
     */
    public final static int COUNTER_POSITION_PRINT_ROOT_LOCAL_LP = 2;
    public final static int COUNTER_POSITION_PRINT_ROOT_REMOTE = 4;
    public final static int COUNTER_POSITION_WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT = 6;
    public final static int COUNTER_POSITION_WIFI_DIRECT_TYPE_SIMPLE_AP = 8;

    // ダミーカウンタ
    // 未設定の可変カウンタの代わりに使用
    DummyCounter mDummyCounter = new DummyCounter();


    /**
     * Set by initCounter and cleared by deleteRecord; every counting and packing method checks it.
     */
    boolean mInitDone = false;

    /**
     * コンストラクタ
     * @param loggerConfigI
     */
    public RecorderManager(LoggerInternalData loggerConfigI){
        mLoggerInternalData = loggerConfigI;
        mDriverLogConfig = loggerConfigI.getDriverLogConfig();

        /**
         * 固定カウンタ
         */
        mFixedSizeCounter = new LittleEndian4ByteBlockRecorder[mDriverLogConfig.getFixedSizeCounterGroupSize()];
        for(int i=0;i<mFixedSizeCounter.length;++i){
            // Locale.US keeps the digits ASCII whatever the default locale is; for group 3 the
            // name is "dt03v02_00_00.bin".
            String fname = String.format(Locale.US,"dt%02dv%02d_%02d_%02d.bin",i,
                    FCOUNTER_I_VARSION[0],
                    FCOUNTER_I_VARSION[1],
                    FCOUNTER_I_VARSION[2]);
            mFixedSizeCounter[i] = new LittleEndian4ByteBlockRecorder(new File(loggerConfigI.getLoggerDir(),fname),
                    mDriverLogConfig.getFixedSizeCounterSize(i));
       }

        /**
         * 可変カウンタ
         */
        VarSizeCounterBase[] baseCounter = loggerConfigI.varsizeCounter();

        // コンフィグの要素数分だけコピーする
        mVarSizeCounterBase = new VarSizeCounterBase[mDriverLogConfig.getVariableSizeCounterSize()];
        // Copies only the configured number of counters, so extra entries in baseCounter are
        // ignored, and a shorter array makes arraycopy throw an IndexOutOfBoundsException.
        System.arraycopy(baseCounter, 0, mVarSizeCounterBase, 0, mVarSizeCounterBase.length);

        for(int i=0;i< mVarSizeCounterBase.length;++i) {
            if (mVarSizeCounterBase[i]==null){
                // One shared dummy instance fills every unset slot.
                mVarSizeCounterBase[i]=mDummyCounter;
            }
        }


    }

    /**
     * カウンタ初期化
     */
    synchronized public void initCounter(){
        for(LittleEndian4ByteBlockRecorder counter : mFixedSizeCounter){
            // A group whose file fails the check is reinitialized; the others keep their stored
            // counts.
            if (!counter.checkRecordFile()){
                counter.initRecordFile();
            }
        }

        for(VarSizeCounterBase vc : mVarSizeCounterBase) {
            // When the file is missing or unreadable, the counter's current (just cleared) state
            // is saved to create the file; a save failure is ignored so that initialization still
            // completes.
            if (!vc.restoreRecord(mLoggerInternalData.getLoggerDir())) {
                try {
                    vc.saveRecord(mLoggerInternalData.getLoggerDir());
                } catch (IOException ignored) {
                }
            }
        }

        mInitDone = true;
    }

    /**
     * バイナリサイズ取得
     * @return
     */
    synchronized private int getBinarySize(){
        if (!mInitDone){
            throw new IllegalStateException("initCounter() not call");
        }

        // The variable counters start right after everything laid out before them. With a start
        // position of 200 and counters sized 4 and 28, the total is 232.
        int res = mDriverLogConfig.getVariableSizeCounterStartPosition();
        for(VarSizeCounterBase counter: mVarSizeCounterBase){
            res+= counter.binarySize();
        }

        return res;
    }

    /**
     * The caller must pass an array that holds getBinarySize() bytes from writeStartPos, since
     * every offset below is relative to it.
     */
    synchronized private void getBinaryData(byte[] res, final int writeStartPos, PrintSystemInfo printSystemInfo, DeviceInfo deviceInfo, long lastPrintTime){
        if (!mInitDone){
            throw new IllegalStateException("initCounter() not call");
        }

        // ヘッダ取得
        new LogHeaderMaker().makeHeader(res,writeStartPos,printSystemInfo,deviceInfo,mDriverLogConfig);

        // 固定カウンタ
        makeFixedSizeCounterDataBinary(res,writeStartPos);

        // 最終印字日時
        int lastPrintDateOffset = mDriverLogConfig.getLastPrintDateOffset();

        // writeDate writes 8 bytes; the unused case fills 2+5 = 7 bytes with 0xFF from the same
        // offset.
        if ( mLoggerInternalData.IsUseLastPrintingTime() ){
            writeDate(res,lastPrintTime,writeStartPos + lastPrintDateOffset);
        }else{
            // 最終印字日時を使わない場合はFFで埋める
            Arrays.fill(res,writeStartPos + lastPrintDateOffset,writeStartPos + lastPrintDateOffset +2+5,(byte)-1);
        }

        // 可変カウンタ
        int pos = writeStartPos + mDriverLogConfig.getVariableSizeCounterStartPosition();
        // Counters are written back to back, each taking exactly the binarySize it reports, so the
        // order matches getBinarySize.
        for(VarSizeCounterBase counter: mVarSizeCounterBase) {
            counter.getBinary(res,pos);
            pos+=counter.binarySize();
        }
    }

    /**
     * カウンタアップ
     */
    synchronized public void addCount(int counter,int index,int count){
        if (!mInitDone){
            throw new IllegalStateException("initCounter() not call");
        }
        // Neither counter nor index is range-checked here; a bad group number throws
        // ArrayIndexOutOfBoundsException from the array access.
        mFixedSizeCounter[counter].addCount(index,count);
    }

    /**
     * カウンタアップ
     */
    synchronized public void addCountVC(int counter, VarSizeCounterBase.DataSet dataSet){
        if (!mInitDone){
            throw new IllegalStateException("initCounter() not call");
        }

        int variableSizeCounterSize = mVarSizeCounterBase.length;
        // Only the upper bound is checked; a negative counter fails on the array access instead.
        if (counter >= variableSizeCounterSize){
            throw new IndexOutOfBoundsException(String.format(Locale.US,"counter <%d> larger than %d",counter,variableSizeCounterSize));
        }

        mVarSizeCounterBase[counter].addData(dataSet);

        // The counter is saved after every addition; if saving fails the in-memory count is still
        // updated.
        try {
            //即時保存
            mVarSizeCounterBase[counter].saveRecord(mLoggerInternalData.getLoggerDir());
        } catch (IOException ignored) {
        }
    }

    /**
     * 印刷経路のカウントアップ
     */
    synchronized public void countPrintRootInfo(int rootType,int wifiDirectType,int printNum){
        if (!mInitDone){
            throw new IllegalStateException("initCounter() not call");
        }

        // A rootType of 1 maps to remote, 2 to local IJ and 3 to local LP; any other value skips
        // this part. For rootType 2 with printNum 5, slot 0 gets +1 and slot 1 gets +5.
        int counterPos = -1;
        switch (rootType){
        case 1:
            counterPos = COUNTER_POSITION_PRINT_ROOT_REMOTE;
            break;
        case 2:
            counterPos = COUNTER_POSITION_PRINT_ROOT_LOCAL_IJ;
            break;
        case 3:
            counterPos = COUNTER_POSITION_PRINT_ROOT_LOCAL_LP;
            break;
        }

        if ( counterPos >= 0 ) {
            mFixedSizeCounter[0].addCount(counterPos, 1);
            mFixedSizeCounter[0].addCount(counterPos + 1, printNum);
        }

        counterPos = -1;
        // A wifiDirectType of 1 maps to normal Wi-Fi Direct and 2 to simple AP, which updates
        // slots 6/7 or 8/9; other values add nothing.
        switch (wifiDirectType){
        case 1:
            counterPos = COUNTER_POSITION_WIFI_DIRECT_TYPE_NORMAL_WIFI_DIRECT;
            break;
        case 2:
            counterPos = COUNTER_POSITION_WIFI_DIRECT_TYPE_SIMPLE_AP;
            break;
        }
        if ( counterPos >= 0 ) {
            mFixedSizeCounter[0].addCount(counterPos, 1);
            mFixedSizeCounter[0].addCount(counterPos + 1, printNum);
        }
    }


    /**
     * カウンタレコード削除
     */
    synchronized public void deleteRecord(){
        // Unlike the other methods this does not require initCounter first, and afterwards
        // initCounter must run again before counting.
        for(LittleEndian4ByteBlockRecorder counter : mFixedSizeCounter){
            counter.deleteRecordFile();
        }

        for(VarSizeCounterBase v_counter : mVarSizeCounterBase) {
            v_counter.deleteRecord(mLoggerInternalData.getLoggerDir());
        }

        LoggerUtil.deleteFiles(new File[]{mLoggerInternalData.getLoggerDir()});

        mInitDone = false;
    }

    /**
     * サーバへ送信するデータの受け渡し用インターフェース取得
     * @param deviceInfo
     * @param printSystemInfo
     * @param lastPrintTime
     * @return
     */
    public LoggerServerSuper.DriverLogDataMaker getLogDataMaker(DeviceInfo deviceInfo, PrintSystemInfo printSystemInfo, long lastPrintTime){
        if (!mInitDone){
            throw new IllegalStateException("initCounter() not call");
        }
        // As an inner class it reaches the manager's private packing methods, so counter values
        // are read when getBinData runs, while device info, system info and time stay fixed at
        // creation.
        return new LogDataMaker(deviceInfo,printSystemInfo,lastPrintTime);
    }

    /**
     * 固定カウンタのみのバイナリデータ取得
     * @param res 格納先ByteBuffer
     * @param writeStartPos res 書き込み開始位置
     */
    private void makeFixedSizeCounterDataBinary(byte[] res, final int writeStartPos) {
        for(int i=0;i<mFixedSizeCounter.length;++i){
            // Each group is written at its own configured offset from writeStartPos.
            int offset = writeStartPos + mDriverLogConfig.getFixedCounterGroupOffset(i);
            //バイナリ取得
            mFixedSizeCounter[i].getBinaryData(res,offset);

            //印字しないカウンタ情報のクリア
            int counterSize = mDriverLogConfig.getFixedSizeCounterSize (i);
            // Each usage flag covers one 4-byte slot: a false slot is overwritten with 0xFF, and
            // slots beyond the usage array up to counterSize are filled with 0xFF too. A null
            // array blanks the whole group; with counterSize 10 and 6 flags, bytes 24 to 39 are
            // filled.
            boolean usages[] = mLoggerInternalData.fixedSizeCounterUsage(i);

            int dataLength = (usages==null?0:usages.length);//maxindex
                int rpos = dataLength*4;

            //不使用をFillでクリア
            for(int j=0;j<dataLength;++j){
                int pos = j*4;
                if (!usages[j]){
                    res[offset+pos+0] = (byte)0xFF;
                    res[offset+pos+1] = (byte)0xFF;
                    res[offset+pos+2] = (byte)0xFF;
                    res[offset+pos+3] = (byte)0xFF;
                }
            }
            Arrays.fill(res, offset + rpos, offset + 4 * counterSize, (byte) 0xFF);
                }
    }

    /**
     * 日時バイトをセットする
     * @param res  書き込み先ByteBuffer
     * @param time 書き込みたい時間
     * @param pos res 書き込み開始位置
     */
    void writeDate(byte[] res, long time, final int pos) {
        // A time of 0 leaves every field at zero, giving an all-zero date.
        int ye = 0;
        int mo = 0;
        int da = 0;
        int hh = 0;
        int mi = 0;
        int se = 0;
        if (time != 0) {
            // Europe/London follows its own daylight saving time, so summer times come out one
            // hour ahead of UTC.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
            cal.setTimeInMillis(time);
            ye = cal.get(Calendar.YEAR);
            // The month stays 0-based in the output, so March is written as 2.
            mo = cal.get(Calendar.MONTH);// 0 to 11
            da = cal.get(Calendar.DATE); // 1 to 31
            hh = cal.get(Calendar.HOUR_OF_DAY);
            mi = cal.get(Calendar.MINUTE);
            se = cal.get(Calendar.SECOND);
            if (se >= 60) {
                se = 59; // 閏秒は59秒で代用します。
            }
        }

        // The layout is year in bytes 0–1, then month, day, hour, minute and second, and a 0xFF
        // terminator in byte 7.
        BinUtility.writeIntToLeByte(res, ye, pos, 2);
        res[pos + 2] = (byte) mo;
        res[pos + 3] = (byte) da;
        res[pos + 4] = (byte) hh;
        res[pos + 5] = (byte) mi;
        res[pos + 6] = (byte) se;
        res[pos + 7] = (byte) 0xFF;
    }

    /**
     * ログデータを作るクラス
     *
     */
    class LogDataMaker implements LoggerServerSuper.DriverLogDataMaker {
        /**
         * Captured when getLogDataMaker is called and reused for every getBinData call.
         */
        DeviceInfo mDeviceInfo;
        PrintSystemInfo mPrintSystemInfo;
        long mLastPrintTime;

        /**
         * コンストラクタ
         * @param deviceInfo　　　 デバイス情報
         * @param printSystemInfo　印刷システム情報
         * @param lastPrintTime　 最終印字日時
         */
        LogDataMaker(DeviceInfo deviceInfo,PrintSystemInfo printSystemInfo, long lastPrintTime){
            mDeviceInfo = deviceInfo;
            mPrintSystemInfo = printSystemInfo;
            mLastPrintTime = lastPrintTime;
        }

        @Override
        public int getDataSize() {
            return getBinarySize();
        }

        @Override
        public void getBinData(byte[] binData, int offset) {
            getBinaryData(binData,offset,mPrintSystemInfo,mDeviceInfo,mLastPrintTime);
        }

    }
}
