/*
 * Layout constants for the 2.0.0 driver log, returned through the DriverLogConfig getters. The
 * header is 408 bytes and there are 4 fixed-size counter groups. The 5 variable-size counters
 * start at 1024 and the last print date is at 940. Group sizes and start offsets are shared with
 * the DriverLogV2 arrays. getVersionInt returns 0x020000, so getVersionNumber yields 2, 0, 0.
 */
package com.epson.iprint.prtlogger2;

/**
 * レイアウト定義2.0.0用
 *
 */
public class DriverLogV2_0_Config extends DriverLogConfig {
    /**
     * 共通バイト数
     */
    public static final int ALL_HEADER_SIZE = 408;
    /**
     * 固定サイズカウンタ数
     */
    public static final int FIEXEDSIZE_COUNTER_NUM = 4;
    /**
     * 固定サイズカウンタのサイズ
     */
    public static final int[] FCOUNTER_SIZE = DriverLogV2.FCOUNTER_SIZE;
    /**
     * 可変サイズカウンタ数
     */
    public static final int VARSIZE_COUNTER_NUM = 5;
    /**
     * 固定サイズカウンタの開始位置
     */
    public static final int[] BINARYDATA_START_POS = DriverLogV2.BINARYDATA_START_POS;
    /**
     * 可変サイズカウンタの開始位置
     */
    public static final int VARIABLE_SIZE_COUNTER_START_POS = 1024;
    /**
     * 最終印刷日時位置
     */
    public static final int LAST_PRINT_DATE_POS = 940;


    static final int PRINT_ROOT_COUNTER = 0;



    @Override
    public int getHeaderSize() {
        return ALL_HEADER_SIZE;
    }

    @Override
    public int getFixedSizeCounterGroupSize() {
        return FIEXEDSIZE_COUNTER_NUM;
    }

    @Override
    public int getFixedSizeCounterSize(int counterGroup) {
        // counterGroup must be 0 to 3. Any other index throws ArrayIndexOutOfBoundsException from
        // the shared array.
        return FCOUNTER_SIZE[counterGroup];
    }

    @Override
    public int getFixedCounterGroupOffset(int counterGroup) {
        return BINARYDATA_START_POS[counterGroup];
    }

    @Override
    public int getVariableSizeCounterStartPosition() {
        return VARIABLE_SIZE_COUNTER_START_POS;
    }

    @Override
    public int getVariableSizeCounterSize() {
        return VARSIZE_COUNTER_NUM;
    }

    @Override
    public int getLastPrintDateOffset() {
        return LAST_PRINT_DATE_POS;
    }


    @Override
    public int getVersionInt() {
        // 0x020000 = 131072; shifting right by 16, 8 and 0 bits and masking gives 2, 0 and 0.
        return VERSION_2_0_0;
    }


}
