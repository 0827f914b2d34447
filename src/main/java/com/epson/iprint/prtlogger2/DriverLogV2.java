/*
 * Holds layout constants for the driver log binary: four fixed-size counters, with their byte
 * sizes and start offsets after a 408-byte header.
 */
package com.epson.iprint.prtlogger2;

/**
 * Printer Driver logger 2 定義
 */
public class DriverLogV2 {
    public static final int FIEXEDSIZE_COUNTER_NUM = 4;
    public static final int VARSIZE_COUNTER_NUM = 5;

    static final int PRINT_ROOT_COUNTER = 0;

    public static final int[] FCOUNTER_SIZE = {20, 68, 45, 19};
    public static final int ALL_HEADER_SIZE = 408;
    /**
     * The first offset equals ALL_HEADER_SIZE, so the first counter's data begins right after the
     * header.
     */
    public static final int[] BINARYDATA_START_POS = {ALL_HEADER_SIZE, 488, 760, 948};
    public static final int LAST_PRINT_DATE_POS = 940;

}
