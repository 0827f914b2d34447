/*
 * Reads counters from the old binary record file "record00.bin" in the app's files directory,
 * where counter n is a 4-byte little-endian int at byte offset n*4. The TYPE_ constants name those
 * counter indexes, such as remote jobs at 4 and remote sheets at 5.
 */
package com.epson.iprint.prtlogger2.iprint;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class V3SimpleCountRecorder {

    private static final String RECODE_FILE_NAME = "record00.bin";
    private static final int INT_BYTE_SIZE = 4;

    public static final int TYPE_UI_LOCAL_IJ_JOB = 0;
    public static final int TYPE_UI_LOCAL_IJ_SHEET = 1;
    public static final int TYPE_UI_LOCAL_LP_JOB = 2;
    public static final int TYPE_UI_LOCAL_LP_SHEET = 3;
    public static final int TYPE_UI_WIFIDIRECT_INFRA_JOB = 6;
    public static final int TYPE_UI_WIFIDIRECT_INFRA_SHEET = 7;
    public static final int TYPE_UI_WIFIDIRECT_SIMPLEAP_JOB = 8;
    public static final int TYPE_UI_WIFIDIRECT_SIMPLEAP_SHEET = 9;

    public static final int TYPE_UI_REMOTE_JOB = 4;
    public static final int TYPE_UI_REMOTE_SHEET = 5;

    /**
     * For example, index 3 reads bytes 12 to 15. The result is -1 if opening or seeking throws.
     * Opening in "rw" mode creates the file if it is missing. Reading past its end leaves the
     * buffer zeroed, so the result is 0. Being static and synchronized, calls are serialized
     * across the class.
     */
    public synchronized static int getCount (Context context, int index) {
        int res = -1;
        File record_file = getRecordFile(context);
        byte[] res_int = new byte[INT_BYTE_SIZE];
        RandomAccessFile fs = null;
        try {
            fs = new RandomAccessFile(record_file, "rw");
            fs.seek(index*INT_BYTE_SIZE);
            fs.read(res_int);
            res = byteArrayLEToInt(res_int);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    public static final File getRecordFile(Context context) {
        File v5_file = new File(context.getFilesDir(), RECODE_FILE_NAME);
        return v5_file;
    }

    // リトルエンディアンでbyte[]をintに変換
    public static final int byteArrayLEToInt(byte[] data) {
        int res = 0;
        for (int i = 0; i < INT_BYTE_SIZE; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending. Bytes 0x01 0x02 0x00
            // 0x00 give 1 | (2 << 8) = 513.
            res = res | ((data[i] & 0xFF) << (8 * i));
        }
        return res;
    }
}
