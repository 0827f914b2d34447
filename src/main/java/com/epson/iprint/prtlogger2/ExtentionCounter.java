/*
 * Counts integer values keyed by a string plus an int, passing a capacity of 100 to
 * VarSizeCounterBase and naming its record file vc2v2_0_0.bin. Each entry is an ExtentionDataSet.
 * matchKey compares both keys and addValue sums values, which lets the base merge an equal-keyed
 * entry into an existing one. writeBinary packs an entry as an 8-byte ASCII key field, then key2
 * and the value as little-endian ints of BinUtility.INT_BYTE_SIZE bytes each.
 */
package com.epson.iprint.prtlogger2;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
  * 拡張用の可変長カウンタ。
  * <ul>
  * <li>キーはStringで指定するが最大8文字</li>
  * <li>各キーに数える用のデータ</li>
  * </ul>
  */
public class ExtentionCounter extends VarSizeCounterBase {

    private static final int MAX_DATA_SIZE = 100;
    private static final String RECORD_FILE_NAME = "vc2v2_0_0.bin";

    public static class ExtentionDataSet implements VarSizeCounterBase.DataSet, Serializable{
        private static final long serialVersionUID = 1L;

        static final int STR_BINARY_LENGTH = 8;
        String mKey;
        int mKey2;
        int mVal;
        public ExtentionDataSet(String key, int key2, int val) {
            this.mKey = key;
            this.mKey2 = key2;
            this.mVal = val;
        }

        @Override
        public boolean matchKey(DataSet other) {
            // The cast assumes other is an ExtentionDataSet, and any other DataSet type throws
            // ClassCastException.
            ExtentionDataSet data = (ExtentionDataSet)other;
            return (this.mKey.equals(data.mKey)) && this.mKey2 == (data.mKey2);
        }

        @Override
        public void addValue(DataSet other) {
            ExtentionDataSet data = (ExtentionDataSet)other;
            this.mVal += data.mVal;
        }

        @Override
        public void writeBinary(byte[] bin, int pos) {
            int copy_start_pos = pos;
            byte[] keyBytes;
            try {
                keyBytes = mKey.getBytes("US-ASCII");
                // Keys longer than 8 bytes are cut to 8, and shorter ones are zero-padded. For
                // example, "abc" writes 3 key bytes and then 5 zeros.
                int size = Math.min(keyBytes.length, STR_BINARY_LENGTH);
                System.arraycopy(keyBytes, 0, bin, copy_start_pos, size);
                
                Arrays.fill(bin, copy_start_pos+size, copy_start_pos+STR_BINARY_LENGTH, (byte)0);
                
            } catch (UnsupportedEncodingException e) {
                // If US-ASCII is unsupported, the whole key field is zeroed, so the following ints
                // still land at fixed offsets.
                Arrays.fill(bin, copy_start_pos, copy_start_pos+STR_BINARY_LENGTH, (byte)0);
            }
            
            // The offset is computed from pos rather than from the key length, so key2 always
            // starts 8 bytes in.
            copy_start_pos = pos + STR_BINARY_LENGTH;
            BinUtility.intToByteArrayLE(mKey2, bin, copy_start_pos);

            copy_start_pos += BinUtility.INT_BYTE_SIZE;
            BinUtility.intToByteArrayLE(mVal, bin, copy_start_pos);
        }

        @Override
        public int binarySize() {
            return STR_BINARY_LENGTH + BinUtility.INT_BYTE_SIZE + BinUtility.INT_BYTE_SIZE;
        }

        public String getKey(){
            return mKey;
        }
        public int getVal(){
            return mVal;
        }
    }

    public ExtentionCounter() {
        super(MAX_DATA_SIZE);
    }

    public void addData(String key, int key2, int val) {
        this.addData(new ExtentionDataSet(key, key2, val));
    }

    @Override
    public String getRecordFile() {
        return RECORD_FILE_NAME;
    }

    int getValue(String key){
        // The probe uses key2 0, so matchKey can only find an entry that was stored with key2 0.
        ExtentionDataSet obj = (ExtentionDataSet) search(new ExtentionDataSet(key, 0, 0), false);
        return obj.getVal();
    }
}
