/*
 * Static helpers that pack int values into little-endian bytes, read them back, and copy encoded
 * strings into fixed-width, zero-padded fields of a byte array. None of them check bounds, so
 * callers must size arrays so that every index read or written exists, or an
 * ArrayIndexOutOfBoundsException is thrown.
 */
package com.epson.iprint.prtlogger2;

import java.io.UnsupportedEncodingException;

/**
 * バイナリデータ操作用ユーティリティ
 */
public class BinUtility {


    public static final int INT_BYTE_SIZE = 4;



    /**
     * 4byteのbyte[]をLittleEndianのInt値に変換する。
     * @param data
     * @return
     */
    public static final int byteArrayLEToInt(byte[] data) {
        int res = 0;
        for(int i = 0; i < INT_BYTE_SIZE; ++i) {
            // Masking with 0xff stops a negative byte from sign-extending over the higher bits;
            // for example {0x01,0x02,0x00,0x00} gives 0x0201 = 513.
            res |= ((data[i] & 0xff) << (i*8));
        }
        return res;
    }

    /**
     * int値をLittileEndianのbyte[]へ変換又は保存する。
     * @param org LittleEndianに変換するint値
     * @param res　結果を書き込むbyte配列。最初の4バイトが使用される。
     */
    public static final void intToByteArrayLE(int org, byte[] res) {
        // The low byte goes first: 0x12345678 is stored as 0x78, 0x56, 0x34, 0x12.
        res[0] = (byte)(org & 0xff);
        res[1] = (byte)((org >> 8) & 0xff);
        res[2] = (byte)((org >> 16) & 0xff);
        res[3] = (byte)((org >> 24) & 0xff);
    }

    /**
     *
     * @param org LittleEndianに変換するint値
     * @param res　結果を書き込むbyte配列。posから4バイトが使用される。
     * @param pos
     */
    public static final void intToByteArrayLE(int org, byte[] res, int pos) {
        res[pos ] = (byte)(org & 0xff);
        res[pos + 1] = (byte)((org >> 8) & 0xff);
        res[pos + 2] = (byte)((org >> 16) & 0xff);
        res[pos + 3] = (byte)((org >> 24) & 0xff);
    }

    /**
     * LittleEndianでスカラ値をバイナリデータへ書き込む
     * @param bin バイナリデータ
     * @param source 書き込むスカラ値
     * @param destPos バイナリデータの書き込み位置
     * @param size 書き込むサイズ(バイト数)
     */
    public static final void writeIntToLeByte(byte[] bin, int source, int destPos, int size) {
        // Only the low size bytes are written; for example size 2 with 0x1234 stores 0x34 then
        // 0x12.
        for(int i = 0; i < size; ++i) {
            bin[destPos + i] = (byte)(source & 0xff);
            source = source >> 8;
        }
    }


    /**
     * At most destByteSize encoded bytes are copied and the rest of the field is zero-padded;
     * "ABC" in a 5-byte field gives A B C 0 0, while an 8-byte encoding keeps only its first 5
     * bytes.
     */
    public static void writeData(String sourceData, byte[] dest, int destPos, int destByteSize, String encoding) {

        try {
            byte[] data = sourceData.getBytes(encoding);
            final int data_length = data.length;
            int write_size = destByteSize;
            // write_size is clamped to the data length when the field is larger; when the field is
            // smaller it stays destByteSize, which cuts the string off.
            if(write_size >= data_length) {
                if(write_size > data_length) {
                    write_size = data_length;
                }
            }

            System.arraycopy(data, 0, dest, destPos, write_size);
            fillData((byte)0x00, dest, destPos + write_size, destByteSize - write_size);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An unknown encoding name leaves the whole field zeroed instead of stopping the
            // caller.
            fillData((byte)0x00, dest, destPos, destByteSize);
        }

    }


    private static void fillData(byte fillData, byte[] dest, int destPos, int destSize) {
        // A zero destSize writes nothing, which is the case when the string exactly fills the
        // field.
        for(int i = 0; i < destSize; ++i) {
            dest[destPos + i] = fillData;
        }
    }

}
