package epson.print.copy.Component.escandevice;

/**
 * データを送信する際の各種プリセットID。
 *
 */
public interface IScanController {
	// getStringValue
	/** スキャナーのIPアドレスを示すID */
	public static final int CPPREV_KEY_SCANNER_IP = 4;
	
	// getIntegerValue
	/** スキャン画像の for displayer の解像度を示すID */
	public static final int CPPREV_KEY_SCAN_RESO = 2;
	/** スキャン画像の コピーサイズ・用紙サイズを示すID */
	public static final int CPPREV_KEY_SCAN_COPYFRAME = 3;
	/** スキャン画像の カラータイプを示すID */
	public static final int CPPREV_KEY_SCAN_COLORTYPE = 1;
	
	// setScanStatusChanged
	/** スキャン状態を示す、スキャン開始 */
	public static final int CPPREV_STATUS_SCAN_STARTED = 1;
	/** スキャン状態を示す、スキャン完了 */
	public static final int CPPREV_STATUS_SCAN_FINISHED = 2;
	/** スキャン状態を示す、スキャンページ開始 */
	public static final int CPPREV_STATUS_PAGE_STARTED = 3;
	/** スキャン状態を示す、スキャンページ完了 */
	public static final int CPPREV_STATUS_PAGE_ENDED = 4;
	
	// CPPREV_STATUS_ERROR_XXX_ , setScanStatusChanged
	/** エラーID、エラーなし */
	public static final int CPPREV_STATUS_ERROR_NONE = 0;
	/** エラーID、 ユーザーがキヤンセル */
	public static final int CPPREV_STATUS_ERROR_CANCELED = 1;
	/** エラーID、スキャナの一般エラー */
	public static final int CPPREV_STATUS_ERROR_SCANNER_GENERAL = 2;
	/** エラーID、スキャナビジー */
	public static final int CPPREV_STATUS_ERROR_SCANNER_BUSY = 3;
	/** エラーID、その他のスキャナエラー */
	public static final int CPPREV_STATUS_ERROR_SCANNER_OTHERS = 4;
	/** 文書領域検出エラー*/
	public static final int CPPREV_STATUS_ERROR_DOCDTCT = 5;
	/** 画像編集エラー*/
	public static final int CPPREV_STATUS_ERROR_IMGCRCT = 6;
	/** スキャナ通信エラー */
	public static final int CPPREV_STATUS_ERROR_SCANNER_COMMUNICATION = 7;

	// CPPREV_VALUE_SCAN_RESO_ for CPPREV_KEY_SCAN_RESO , getIntegerValue
	/** スキャン画像の for displayer の解像度、低 */
	public static final int CPPREV_VALUE_SCAN_RESO_PREVIEW_LOW = 0x0020000;
	/** スキャン画像の for displayer の解像度、高 */
	public static final int CPPREV_VALUE_SCAN_RESO_PREVIEW = 0x0020001;

	// CPPREV_VALUE_SCAN_COPYFRAME_ for CPPREV_KEY_SCAN_COPYFRAME , getIntegerValue
	/** スキャン画像の フレーム、自動調整 */
	public static final int CPPREV_VALUE_SCAN_COPYFRAME_AUTOFIT = 0x0030000;
	/** スキャン画像の フレーム、A4 */
	public static final int CPPREV_VALUE_SCAN_COPYFRAME_A4 = 0x0030001;
	/** スキャン画像の フレーム、B5 */
	public static final int CPPREV_VALUE_SCAN_COPYFRAME_B5 = 0x0030002;
	/** スキャン画像の フレーム、L */
	public static final int CPPREV_VALUE_SCAN_COPYFRAME_L = 0x0030003;
	/** スキャン画像の フレーム、2L */
	public static final int CPPREV_VALUE_SCAN_COPYFRAME_2L = 0x0030004;
	/** スキャン画像の フレーム、ハガキ */
	public static final int CPPREV_VALUE_SCAN_COPYFRAME_HAGAKI = 0x0030005;
	/** スキャン画像の フレーム、KG */
	public static final int CPPREV_VALUE_SCAN_COPYFRAME_KG = 0x0030006;
	/** スキャン画像の フレーム、6ギリ */
	public static final int CPPREV_VALUE_SCAN_COPYFRAME_6GIRI = 0x0030007;
	/** スキャン画像の フレーム、CD */
	public static final int CPPREV_VALUE_SCAN_COPYFRAME_CD = 0x0030008;
	
	// CPPREV_VALUE_SCAN_COLORTYPE_ for CPPREV_KEY_SCAN_COLORTYPE , getIntegerValue
	/** スキャン画像の カラータイプ、カラー */
	public static final int CPPREV_VALUE_SCAN_COLORTYPE_COLOR = 0x0010000;
	/** スキャン画像の カラータイプ、グレースケール */
	public static final int CPPREV_VALUE_SCAN_COLORTYPE_GRAYSCALE = 0x0010001;
	
	/**
	 * キャンセル要求の取得。
	 * @return キャンセル要求あれば真、無ければ偽
	 */
	public boolean isCancelRequested();

	/**
	 * スキャン画像のサイズ変更を通知。
	 * @param width スキャン画像の幅 
	 * @param height スキャン画像の高さ
	 */
	public void setScanImageSize(int width, int height);

	/**
	 * スキャン状態を通知。
	 * @param status スキャン状態
	 * @param errorcode エラー詳細、エラー状態で「errorcode == 0」ならエラーなし
	 */
	public void setScanStatusChanged(int status, int errorcode);

	/**
	 * スキャン画像のブロックを渡す。
	 * @param imgbytes スキャン画像ブロックのピクセルデータ
	 * @param imgbytes_length スキャン画像ブロックのピクセルデータのバイト数
	 * @param imgformat スキャン画像ブロックのピクセルデータフォーマット
	 * @param col スキャン画像ブロックのカラム座標
	 * @param row スキャン画像ブロックの行座標
	 */
	public void setScanImageBlockReceived(int[] imgbytes,
			int imgbytes_length, int imgformat, int col, int row);
	
	/**
	 * Integer値の取得。
	 * @param nKey Integerのプリセット種類
	 * @return プリセットIDに対応したInteger値
	 */
	public int getIntegerValue(int nKey);

	/**
	 * String値の取得。
	 * @param nKey Stringのプリセット種類
	 * @return プリセットIDに対応したString値
	 */
	public String getStringValue(int nKey);

	/**	
	 * スキャンエンジンのコピー用紙座標とサイズの通知。
	 * @param x スキャン画像の基準座標x
	 * @param y スキャン画像の基準座標y
	 * @param w スキャン画像の幅 
	 * @param h スキャン画像の高さ
	 */
	void setCopyFrameSize(int x, int y, int w, int h);
}
