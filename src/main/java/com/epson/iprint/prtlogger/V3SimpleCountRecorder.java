/*
 * Reads counters from record00.bin in the app's files directory, where each counter type is a
 * 4-byte little-endian int stored at offset type * 4. getCount is synchronized on the class, so
 * concurrent reads run one at a time.
 */
package com.epson.iprint.prtlogger;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * V3形式のカウンタファイルの読み出し
 */
class V3SimpleCountRecorder {
    public static final int TYPE_UI_LOCAL_IJ_JOB = 0;
    public static final int TYPE_UI_LOCAL_IJ_SHEET = 1;
    public static final int TYPE_UI_LOCAL_LP_JOB = 2;
    public static final int TYPE_UI_LOCAL_LP_SHEET = 3;
    public static final int TYPE_UI_REMOTE_JOB = 4;
    public static final int TYPE_UI_REMOTE_SHEET = 5;
    public static final int TYPE_UI_WIFIDIRECT_INFRA_JOB = 6;
    public static final int TYPE_UI_WIFIDIRECT_INFRA_SHEET = 7;
    public static final int TYPE_UI_WIFIDIRECT_SIMPLEAP_JOB = 8;
    public static final int TYPE_UI_WIFIDIRECT_SIMPLEAP_SHEET = 9;


    private static final String RECODE_FILE_NAME = "record00.bin";  //ファイル名は必ずこれ
    private static final int INT_BYTE_SIZE = 4;

     public synchronized static int getCount(Context context, int type) {
        File theFile = getRecordFile(context);
        final byte[] lenBuf = new byte[INT_BYTE_SIZE];
        int result = -1;
        RandomAccessFile raf = null;
        try {
            // Mode "rw" creates an empty file if none exists. Reading past its end leaves the
            // buffer zero, so such a counter reads 0, and -1 is returned only on an IOException.
            raf = new RandomAccessFile(theFile, "rw");
            raf.seek(type * INT_BYTE_SIZE);
            raf.read(lenBuf);
            result = byteArrayLEToInt(lenBuf);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static final File getRecordFile(Context context) {
        File dataDir = context.getFilesDir();
        return new File(dataDir, RECODE_FILE_NAME);
    }


    public static final int byteArrayLEToInt(byte[] bytes) {
        int res = 0;
        for (int i = 0; i < INT_BYTE_SIZE; i++) {
            //byte マスク処理
            res |= (bytes[i] & 0xFF) << (i * 8);
        }
        return res;
    }



}
