/*
 * Holds the settings and counts reported for one print job, filled in by the PrintParamSetIprint
 * helpers and read back through getTotalPrintSheet. The keys in mFileTypeJobNum are FILE_TYPE_STR
 * values or lowercased extensions. Their summed counts serve as the number of files printed.
 */
package com.epson.iprint.prtlogger;

import epson.print.screen.PrintSetting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * あらゆる印刷で共通的に必要なParamセット
 */
public class PrintParams {
    public static final String FILE_TYPE_STR_JPEG = "jpeg";
    public static final String FILE_TYPE_STR_PNG = "png";
    public static final String FILE_TYPE_STR_BMP = "bmp";
    public static final String FILE_TYPE_STR_TIFF = "tiff";
    public static final String FILE_TYPE_STR_WEB = "http";          //拡張子ではないがファイル種別なのでここに入れる
    public static final String FILE_TYPE_STR_SCAN = "scan";         //拡張子ではないがファイル種別なのでここに入れる
    public static final String FILE_TYPE_STR_UNKNOWN = "unknown";
    public static final int LOCATION_REMOTE = 1;
    public static final int LOCATION_LOCAL_IJ = 2;          //Local IJ
    public static final int LOCATION_LOCAL_LP = 3;          //Local LP

    public static final int APF_MODE_NON = 0;
    public static final int APF_MODE_ON = 1;
    public static final int APF_MODE_OFF = 2;

    public boolean mRangePrintMode;  // true or false
    public int paperTypeId;          //プリンタのメディアID
    public int copyNum;              // コピー数
    public int borderless;           //ふちなし
    public int doubleSize;           //両面印刷
    public int printPageNum;            //実印刷ページ
    public int paperSizeId;       //プリンタの用紙サイズID
    public int monoOrColor;          //カラーまたはモノクロ
    public int quality;                 //品質モードID

    public int datePrintType;        //日付印刷

    // ファイル種別ごとの印刷ファイル数
    public HashMap<String, Integer> mFileTypeJobNum = new HashMap<String, Integer>();
    public int mLayoutMulti;

    public int mMemcardFile;   // 携帯のSD カード経由のファイル数

    public int printerLocation;
    /**
     * Stays APF_MODE_NON until setApfMode is called.
     */
    protected int mApfMode = APF_MODE_NON;





    public int getTotalPrintSheet() {
        int totalFileNum = getTotalFileNumber();
        // Multiplies the three values: printPageNum 1, copyNum 2 and counts {jpeg=2, png=1} give 1
        // * 2 * 3 = 6. An empty map gives 0, and the int product is not checked for overflow.
        return printPageNum * copyNum * totalFileNum;
    }



    protected int getTotalFileNumber() {
        int ret = 0;

        HashMap<String, Integer> map = mFileTypeJobNum;
        Set<String> keys =  map.keySet();

        //全ファイルタイプを結合する
        Iterator<String> it = keys.iterator();
        while(it.hasNext()) {
            String key = it.next();
            // A key mapped to null adds 0 to the total.
            Integer obj = map.get(key);
            int val = 0;
            if(obj != null) {
                val = obj.intValue();
            }
            ret += val;
        }
        return ret;
    }



    public void setApfMode(PrintSetting.Kind kind, int apfMode) {
        // Only photo prints carry an APF state: apfMode 1 means ON and any other value means OFF,
        // while every other kind gets NON.
        if (kind == PrintSetting.Kind.photo) {
            if (apfMode == 1) {
                mApfMode = APF_MODE_ON;
            } else {
                mApfMode = APF_MODE_OFF;
            }
        } else {
            mApfMode = APF_MODE_NON;
        }
    }

}
