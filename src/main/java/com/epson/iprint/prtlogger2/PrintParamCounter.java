/*
 * Tallies print jobs and pages for each combination of printer ID, paper type, paper size and
 * quality, through VarSizeCounterBase with a limit of 150 records. addData wraps its arguments in
 * a MyDataSet. The base class merges that into any entry whose matchKey is true by calling
 * addValue. writeBinary serializes each entry as a fixed 52-byte little-endian record.
 */
package com.epson.iprint.prtlogger2;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/** プリンタ毎の印刷数を集計するためのクラス
 * バイトオーダーはLittleEndianとしている。
 */
public class PrintParamCounter extends VarSizeCounterBase {

    /**キーバリュー、一覧ファイル名
     */
    private static final String RECORD_FILE_NAME = "vc1v2_0_0.bin";
    /**
     * 最大データ数。
     */
    final static int MAX_DATA_SIZE = 150;
    /**
     * プリンタIDのバイト長。
     * US-ASCIIで記録すること。
     */
    final static int PRINTER_ID_SIZE = 32;
    /**
     * プリンタIDのエンコーディング。
     */
    final static String PRINTER_ID_ENCORDING = "US-ASCII";

    /**
     * コンストラクタ
     */
    public PrintParamCounter(){
       super(MAX_DATA_SIZE);
    }
    /**
     * データの追加。
     */
    public void addData(String printerId, int paperType, int paperSize, int quality,int job,int pages){
        MyDataSet data = new MyDataSet(printerId,paperType,paperSize,quality,job,pages);
        addData(data);
    }
    @Override
    public String getRecordFile(){
        return RECORD_FILE_NAME;
    }

    /**
     * 実際のデータの入れ物。
     */
    public static class MyDataSet implements DataSet,Serializable {
        private static final long serialVersionUID = 1L;

        String  mPrinterId; //最大32文字
        int mPaperType;
        int mPaperSize;
        int mQuality;
        int mJob;
        int mPrintNum;

        public MyDataSet(String printerId, int paperType, int paperSize, int quality,int job,int pages){
            mPrinterId = printerId;
            // IDs longer than 32 characters are truncated, so IDs that share their first 32
            // characters are counted together; a null ID throws here.
            if(mPrinterId.length()>PRINTER_ID_SIZE) {
                mPrinterId = printerId.substring(0,PRINTER_ID_SIZE);
            }
            mPaperType = paperType;
            mPaperSize = paperSize;
            mQuality = quality;
            this.mJob = job;
            this.mPrintNum = pages;
        }

        /**
         * Jobs and pages are not part of the key; they are the values that addValue sums. For
         * example, adding 1 job with 3 pages and then 2 jobs with 5 pages under the same key gives
         * 3 jobs and 8 pages.
         */
        public boolean matchKey(DataSet d){
            MyDataSet me = (MyDataSet) d;
            return this.mPrinterId.equals(me.mPrinterId) &&
                    (this.mPaperType == me.mPaperType) &&
                    (this.mPaperSize == me.mPaperSize) &&
                    (this.mQuality == me.mQuality);
        }

        public void addValue(DataSet d){
            MyDataSet add = (MyDataSet) d;
            this.mJob += add.mJob;
            this.mPrintNum += add.mPrintNum;
        }
        public void writeBinary(byte[] bin, int pos){
            try {
                // Characters outside US-ASCII become the charset's replacement byte, and an ID
                // shorter than 32 bytes is zero-padded so the record width stays fixed.
                byte[] str = mPrinterId.getBytes(PRINTER_ID_ENCORDING);
                int len = Math.min(str.length,PRINTER_ID_SIZE);
                System.arraycopy(str,0,bin,pos,len);
                //残りは0パディング。
                Arrays.fill(bin, pos + len, pos+ PRINTER_ID_SIZE, (byte) 0);
            } catch (UnsupportedEncodingException e) {
                Arrays.fill(bin, pos, pos+ PRINTER_ID_SIZE, (byte) 0);
            }
            // The ints follow the 32-byte ID at offsets 32, 36, 40, 44 and 48 from pos, in the
            // order paper type, paper size, quality, jobs, pages.
            BinUtility.intToByteArrayLE(mPaperType,bin,pos+PRINTER_ID_SIZE);
            BinUtility.intToByteArrayLE(mPaperSize,bin,pos+PRINTER_ID_SIZE+4);
            BinUtility.intToByteArrayLE(mQuality,bin,pos+PRINTER_ID_SIZE+4+4);
            BinUtility.intToByteArrayLE(mJob,bin,pos+PRINTER_ID_SIZE+4+4+4);
            BinUtility.intToByteArrayLE(mPrintNum,bin,pos+PRINTER_ID_SIZE+4+4+4+4);
            return;
        }
        public int binarySize(){
            // 32 + 5*4 = 52 bytes, which must match the offsets written in writeBinary.
            return PRINTER_ID_SIZE + 4 + 4 + 4 + 4 + 4;
        }
    }
}
