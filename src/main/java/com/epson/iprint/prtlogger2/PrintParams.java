/*
 * Holds the print settings kept for an error log as public fields, plus a map from file-type
 * strings such as the constants below to job counts. The sheet total multiplies the page count,
 * the copy count and the sum of that map's counts, so it stays zero while the map is empty.
 */
package com.epson.iprint.prtlogger2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 *【内部クラス】エラーログに必要な印刷パラメータ群
 *
 */
public class PrintParams {

	//プリンタの場所がリモート
	public static final int LOCATION_REMOTE = 1;

	//プリンタの場所がローカル(IJ)
	public static final int LOCATION_LOCAL_IJ = 2;

	//プリンタの場所がローカル(LP)
	public static final int LOCATION_LOCAL_LP = 3;

	//ファイルタイプに対応する文字列=======
	public static final String FILE_TYPE_STR_JPEG = "jpeg";
	public static final String FILE_TYPE_STR_PNG = "png";
	public static final String FILE_TYPE_STR_BMP = "bmp";
	public static final String FILE_TYPE_STR_TIFF = "tiff";
	/**
	 *スキャン
	 */
	public static final String FILE_TYPE_STR_SCAN = "scan";
	/**
	 * 不明
	 */
	public static final String FILE_TYPE_STR_UNKOWN = "unkown";
	/**
	 * WEBページ
	 */
	public static final String FILE_TYPE_STR_WEB = "http";


	//=================

	//プリンタの場所
	public int printerLocation;

	public int quality;

	// 用紙サイズ
	public int paperSizeId;

	// 用紙タイプ
	public int paperTypeId;

	//白黒カラー制御
	public int monoOrColor;

	//縁あり縁なし
	public int borderless;

	//ページ数
	public int printPageNum;

	//部数
	public int copyNum;

	//両面印刷
	public int doubleSize;

	//日付印刷
	public int datePrintType;

	//メモリーカードファイル印刷枚数
	public int mMemcardFile;

	public boolean mRangePrintMode;

	//ファイルタイプごとの印刷ジョブ数
	public HashMap<String, Integer> mFileTypeJobNum = new HashMap<String, Integer>();


	/**
	 * 印刷枚数(ページ数 x 部数 x ファイル数)
	 *@return 印刷枚数
	 */
	public int getTotalPrintSheet() {
		int i = getTotalFileNumber();
		// For example, 2 pages, 3 copies and jobs {jpeg=1, png=2} give 2 * 3 * 3 = 18; the int
		// product is not checked for overflow.
		return printPageNum * copyNum * i;
	}

	/**
	 * 印刷ジョブ数
	 * @return ジョブ数。mFileTypeJobNumを解析して算出する。
	 */
	int getTotalFileNumber() {
		int total = 0;
		HashMap<String, Integer> user = mFileTypeJobNum;
		Set<String> setUser = user.keySet();
		// HashMap iteration order is unspecified, which does not matter for a sum.
		for (Iterator<String> i = setUser.iterator(); i.hasNext(); ) {
			String key = i.next();
			Integer num = user.get(key);
			// HashMap allows null values, and unboxing one would throw NullPointerException, so
			// such keys add nothing.
			if (num != null) {
				total = total + num;
			}
	    }
		return total;
	}

}
