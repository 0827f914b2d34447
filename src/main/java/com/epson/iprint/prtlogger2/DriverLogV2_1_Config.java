/*
 * Layout constants for the 2.1.0 driver log, with the same getters as the 2.0.0 layout but its own
 * offsets.
 */
package com.epson.iprint.prtlogger2;

/**
 * レイアウト定義2.1.0用
 */
public class DriverLogV2_1_Config extends DriverLogConfig {

    public static final int ALL_HEADER_SIZE = 408;
    public static final int FIEXEDSIZE_COUNTER_NUM = 4;
    public static final int VARSIZE_COUNTER_NUM = 5;
    public static final int LAST_PRINT_DATE_POS = 1004;


    /**
     * If each counter is 4 bytes, the groups follow each other: 408 + 20*4 = 488, and 488 + 68*4 =
     * 760. Then 760 + 61*4 = 1004, which is the last print date, leaving 8 bytes before group 3 at
     * 1012. Finally 1012 + 35*4 = 1152, where the variable counters begin.
     */
    public static final int[] FCOUNTER_SIZE = {20,68,61,35};
    public static final int[] BINARYDATA_START_POS = {408,488,760,1012};
    public static final int VARIABLE_SIZE_COUNTER_START_POS = 1152;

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
        // 0x020100 = 131328, which getVersionNumber splits into 2, 1, 0.
        return VERSION_2_1_0;
    }


}
