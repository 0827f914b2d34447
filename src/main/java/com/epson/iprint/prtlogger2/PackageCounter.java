/*
 * Counts launches per app package name and stores them as fixed-width binary records through
 * VarSizeCounterBase. addData builds a MyDataSet and hands it to the base class, which merges
 * entries with equal keys by calling addValue. writeBinary lays out each record as 128 bytes of
 * UTF-16LE name followed by a 4-byte little-endian count. The limit is 40 records, plus a rest
 * record keyed "*" that is set up in the constructor.
 */
package com.epson.iprint.prtlogger2;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/** アプリパッケージ毎の起動数を集計するためのクラス
 *  
 */
public class PackageCounter extends VarSizeCounterBase {


    /**ログ記録媒体
     */
    private static final String RECORD_FILE_NAME = "vc3v2_0_0.bin";
    /**最大保持数。
     */
    private final static int MAX_DATA_SIZE = 40;

    /**
     * 記録する文字列長。
     * UTF-16、LittleEndianで記録するものとする。
     * UTF-16は１文字２バイト
     */
    final static int STR_BINARY_LENGTH=64*2;

    /**オーバーしたときのキー
     */
    final static String OVER_DATA_KEY = "*";

    /**
     * コンストラクタ
     */
    public PackageCounter(){
        // The base class gets 40 as its record limit, and the rest record with a zero count is
        // registered before any data can be added.
        super(MAX_DATA_SIZE);
        //追加されないと、最大容量を超えない限りはこのレコードは見つからない.
        MyDataSet rest = new MyDataSet(OVER_DATA_KEY,0);
        setRestData(rest);
    }

    /**
     * データの追加。
     * @param pkgName
     * @param ver 加算する値
     */
    public void addData(String pkgName, int ver){
        String p=pkgName;
        // 64文字を越えていたら64文字をキーにする。
        if(pkgName.length()>STR_BINARY_LENGTH/2) {
            p = pkgName.substring(0, STR_BINARY_LENGTH/2);
        }
        MyDataSet data = new MyDataSet(p,ver);
        addData(data);
    }
    @Override
    public String getRecordFile(){
        return RECORD_FILE_NAME;
    }

    int getValue(String key){
        // The zero value only makes a probe, since matchKey compares keys alone.
        MyDataSet data = new MyDataSet(key,0);
        data = (MyDataSet) search(data,false);
        return data.getVal();
    }

    /**
     * 実際のデータの入れ物。
     */
    public static class MyDataSet implements DataSet,Serializable {
        private static final long serialVersionUID = 1L;
        String mKey;
        int mVal;
        public MyDataSet(String pkgName, int val){
            this.mKey = pkgName;
            this.mVal = val;
        }

        public boolean matchKey(DataSet d){
            MyDataSet me = (MyDataSet) d;
            return this.mKey.equals(me.mKey);
        }

        public void addValue(DataSet d){
            MyDataSet add = (MyDataSet) d;
            this.mVal += add.mVal;
        }
        public void writeBinary(byte[] bin, int pos){
            // Key writing
            try {
                byte[] str = mKey.getBytes("UTF-16LE");
                // Each character in the basic plane takes 2 bytes, so a 64-character key fills
                // exactly 128 bytes; surrogate pairs could produce more, hence the cap.
                int len = Math.min(str.length,STR_BINARY_LENGTH);
                System.arraycopy(str,0,bin,pos,len);
                //残りは0パディング。
                Arrays.fill(bin, pos + len, pos+STR_BINARY_LENGTH, (byte) 0);
            } catch (UnsupportedEncodingException e) {
                Arrays.fill(bin, pos, pos+STR_BINARY_LENGTH, (byte) 0);
            }
            // Value
            BinUtility.intToByteArrayLE(mVal,bin,pos+STR_BINARY_LENGTH);
            return;
        }
        public int binarySize(){
            // 128 key bytes plus 4 value bytes gives 132 bytes per record, matching the offsets
            // used in writeBinary.
            return STR_BINARY_LENGTH + 4;//VAL chars + value 4bytes.
        }
        public String getKey(){
            return mKey;
        }
        public int getVal(){
            return mVal;
        }
    }
}
