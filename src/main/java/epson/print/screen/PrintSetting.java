/*
 * Loads and saves print settings for one of three print kinds (document, photo, camera copy). The
 * values come either from the app's private "PrintSetting" SharedPreferences file or, when
 * SharedPreferencesProvider reports that the package uses it, from a content provider. In provider
 * mode the provider is read into an in-memory map once per load. The kind picks the key names
 * (plain for document, a _PHOTO or _CAMERACOPY suffix otherwise) and the defaults. Callers must
 * run loadSettings before the public fields hold stored values, and saveSettings writes those
 * fields back through the same backend. A separate preferences file per kind holds the paper size
 * to paper type pairing.
 */
package epson.print.screen;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.PrintingLib.define.Constants;
import com.epson.mobilephone.common.escpr.MediaInfo;

import epson.print.IprintApplication;
import epson.print.Util.EPLog;
import epson.provider.SharedPreferencesProvider;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 印刷関係の設定の保存をサポートするクラス.
 */
public class PrintSetting {

	/** 空の設定値 */
	public static final int EMPTY_PRE_VALUE = -1;

	/**
	 * Log tag passed to EPLog.d by saveSettings, resetPageRange, resetPrintSettings and
	 * clearSettings.
	 */
	private static final String TAG = "PrintSetting";

	/** カメラコピー用印刷設定項目のキー */
	private static final String[] CAMERA_COPY_KEYS = {
			"PrintSizeTypeSet_CAMERACOPY",
			"PAPER_SOURCE_CAMERACOPY",
			"COLOR_CAMERACOPY",
			"LAYOUT_CAMERACOPY",
			"PAPER_TYPE_CAMERACOPY",
			"PAPER_SIZE_CAMERACOPY",
			"QUALITY_CAMERACOPY",
			"FEED_DIRECTION_CAMERACOPY"
			};

	/**
	 * Kind chooses key names, defaults and the pairing file. NotSet is used when init receives a
	 * null kind; every per-kind switch then takes its default branch, so getters return their
	 * initial values and saveSettings writes only COPIES, BRIGHTNESS, CONTRAST and SATURATION.
	 */
	public enum Kind {
		 document
		,photo
		,cameracopy
		,NotSet
		}

	/**
	 * Set only in SharedPreferences mode; init leaves it null in provider mode, and
	 * getPaperSizeTypePreferences and clearSettings read it.
	 */
	Context context;

	/**　印刷関係のApplicationデータ */
	SharedPreferences settings = null;
	/** コンテンツプロバイダから取得した印刷設定値格納用 */
	Map<String, Object> allValueFromContentProvider = new HashMap<String, Object>();

	/**	印刷設定項目 */
	//------------- begin 印刷設定項目 -------------//
	private Kind kind ;

	// 用紙サイズ
	public int paperSizeValue;
	// 用紙種類
	public int paperTypeValue;
	// レイアウト
	public int layoutValue;
	// 複数ページ
	public int layoutMultiPageValue;
	// 品質
	public int qualityValue;
	// 給紙方向
	public int feedDirectionValue;
	// 給紙元
	public int paperSourceValue;
	// カラー
	public int colorValue;
	// 両面印刷
	public int duplexValue;

	// 印刷範囲
	public boolean printAll = true;
	/**
	 * One-based page range, defaulting to 1..1; only the document kind loads and saves these two
	 * values and printAll.
	 */
	public int startValue = 1;
	public int endValue = 1;
	// 日付
	public int printdate = 0;

	// Copy
	public int copiesValue = 1;
	// brightness
	public int brightnessValue = 0;
	// contrast
	public int contrastValue = 0;
	// saturation
	public int saturationValue = 0;
	// APF
	public int photoApfValueForLocalPrinter = 0;
	// SHARPNESS
	public int sharpnessForPhoto = 0;
	// ------------- end 印刷設定項目 -------------//

	/**
	 * 印刷設定のインスタンスを取得する
	 *
	 * @param applicationContext Context(= アプリケーションコンテキスト)
	 * @param kindstr 種類（document,photo,cameracopy）。不正な場合は photo
	 */
	public static PrintSetting getInstance(Context applicationContext, String kindstr) {
		// Falls back to photo when kindstr is null or is not exactly an enum constant name.
		// Kind.valueOf throws for both cases and the catch logs the error. The match is
		// case-sensitive: "Photo" yields photo only through the fallback, while "NotSet" is
		// accepted as is.
		Kind kind = Kind.photo;
		try {
			kind = Kind.valueOf(kindstr);
		} catch (Exception e) {
			EPLog.e("Exception " + e);
		}
		return new PrintSetting(applicationContext, kind);
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 *            Context(= アプリケーションコンテキスト)
	 * @param kind
	 * 			  種類
	 */
	public PrintSetting(Context context, Kind kind) {
		// All state that depends on the backend is set up in init, which both constructors share.
		init(context, kind);
	}

	/**
	 * コンストラクタ
	 *
	 * @param kind
	 * 			  種類
	 */
	public PrintSetting(Kind kind) {
		// Uses the application singleton as the context, so this constructor behaves like the
		// two-argument one called with the application context.
		Context context = IprintApplication.getInstance();
		init(context, kind);
	}

	/**
	 * 種類の取得
	 */
	public Kind getKind() {
		return kind;
	}

	/**
	 * 初期化
	 * @param applicationContext Context(= アプリケーションコンテキスト)
	 * @param kind 種類（document,photo,cameracopy）
	 */
	private void init(Context applicationContext, Kind kind) {
		// Backend choice: a null settings field is the provider-mode flag that every read and
		// write path below tests, so context and settings are either both null or both set.
		if (SharedPreferencesProvider.checkPackageUseSharedPreferencesProvider(applicationContext)) {
			context = null;
			settings = null;
		} else {
			context = applicationContext;
			settings = context.getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);
		}

		// A null kind becomes NotSet, so later switch statements on kind never see null.
		if (kind != null) {
			this.kind = kind;
		} else {
			this.kind = Kind.NotSet;
		}
	}

	/**
	 * 印刷設定を読み込む
	 */
	public void loadSettings() {
		// Must run first, because the getters below read allValueFromContentProvider in provider
		// mode; in SharedPreferences mode it does nothing and the getters query the preferences
		// file directly.
		preparateSettings();

		// ------------------------------------
		//      各種設定項目を読み込む
		// ------------------------------------

		// コンテンツプロバイダの値を取得しとく
		// (コンテンツプロバイダのバージョンで、無い場合、デフォルトの設定値となる)

		// プリンタ用紙サイズ
		paperSizeValue = getPaperSize();
		// プリンタ用紙種類
		paperTypeValue = getPaperType();
		// 印刷レイアウト
		layoutValue = getLayout();
		// 印刷レイアウト(複数ページ)
		layoutMultiPageValue = getLayoutMultiPage();
		// 印刷品質
		qualityValue = getQuality();
		// 給紙元
		paperSourceValue = getPaperSorce();
		// カラー
		colorValue = getColor();
		// 両面印刷
		duplexValue = getDuplex();
		// 給紙方向
		feedDirectionValue = getFeedDirection();

		// Per-kind extras: photo reads the date flag (default 0) and the APF and sharpness values
		// (default 1), document reads the page range, and cameracopy and NotSet read nothing
		// extra.
		switch (kind) {
		case photo:
			// 日付印刷設定
			if (settings == null) {
				// Provider mode: the values come from the map that preparateSettings just filled,
				// with the same defaults as the SharedPreferences branch.
				printdate = getSetting("PRINTDATE",
						null, 0);
				// 写真印刷設定
				photoApfValueForLocalPrinter = getSetting(
						"APF_PHOTO", null,
						1);
				// 写真印刷設定
				sharpnessForPhoto = getSetting(
						"SHARPNESS_PHOTO", null,
						1);
			} else {
				// 写真印刷用設定
				printdate = settings.getInt(
						"PRINTDATE", 0);
				photoApfValueForLocalPrinter = settings.getInt(
						"APF_PHOTO",
						1);
				sharpnessForPhoto = settings.getInt(
						"SHARPNESS_PHOTO",
						1);
			}
			break;
		case document:
			if (settings == null) {
				// 印刷ページ数
				printAll = getSettingBoolean("PRINT_ALL", true);
				// The page bounds come from the map, while printAll uses getSettingBoolean, which
				// only gives a stored value in this mode.
				startValue = getSetting("START_PAGE", null, 1);
				endValue = getSetting("END_PAGE", null, 1);
			} else {
				// SharedPreferences mode reads directly, because getSettingBoolean would ignore
				// the stored PRINT_ALL here.
				printAll = settings.getBoolean(
						"PRINT_ALL", true);
				// 開始ページ
				startValue = settings.getInt(
						"START_PAGE", 1);
				// 終了ページ
				endValue = settings.getInt(
						"END_PAGE", 1);
			}
			break;
		case cameracopy:
			break;
		default:
			break;
		}
		//コピー枚数
		if(settings == null)
		{
			// The copy count is shared by every kind under the single key COPIES, and defaults to
			// 1.
			copiesValue = getSetting(
					"COPIES", null,
					1);
		}
		else{
			// Whichever branch runs, brightness, contrast and saturation are then set to 0 instead
			// of being read back, although saveSettings stores them.
			copiesValue = settings.getInt(
					"COPIES",
					1);
		}
		// Brightness
		brightnessValue = 0;
		// Contrast
		contrastValue = 0;
		// saturation
		saturationValue = 0;
	}

	/**
	 * 設定値をコンテンツプロバイダーから読み取り準備を行う <br>
	 * SharedPreferences を使わない場合のみ
	 *
	 */
	private void preparateSettings()
	{
		// Only provider mode fills the map; each call rebuilds it from the full provider table.
		if (settings == null)
		{
			// key and value are filled column by column while each row is scanned, then stored as
			// a pair.
			String key = null;
			Object value = null;
			// 設定値をコンテンツプロバイダーから取得して準備する
			Uri uri = Uri.parse("content://epson.print.provider.SharedPreferences/");
			// Queries through the application singleton, because the context field is null in this
			// mode.
			Context context = IprintApplication.getInstance();
			Cursor cursor = context.getContentResolver().query(uri, null, null, null , null);
			// A null or empty cursor leaves the map empty, so every getter afterwards returns its
			// default value.
			if (cursor == null || !cursor.moveToFirst()) {
				allValueFromContentProvider.clear();
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			// テーブルを全て舐める
			allValueFromContentProvider.clear();
			EpLog.i();
			// Columns named "key" and "value" fill the pair. Any other column resets key to null,
			// so a row is kept only when no such column comes after its key column.
			do {
				// 行の読み込み
				for (int idx = 0; idx < cursor.getColumnCount(); idx++)
				{
					String columnName = cursor.getColumnName(idx);
					if (columnName.equals("key"))
					{
						key = cursor.getString(idx);
					}
					else if (columnName.equals("value"))
					{
						EpLog.i("さーびす", "PUT key: " + key + "  getType: " + cursor.getType(idx));
						// Only string and integer column types assign value; integers are read
						// with getInt.
						switch (cursor.getType(idx))
						{
						case Cursor.FIELD_TYPE_STRING:
							value = cursor.getString(idx);
							break;
						case Cursor.FIELD_TYPE_INTEGER:
							value = cursor.getInt(idx);
							break;
						}
					}
					else
					{
						key = null;
					}
				}
				// 読みとったものをmapへ格納↓↓↓

				if (key != null)
				{
					// The strings "true" and "false" become Boolean so that getSettingBoolean can
					// cast them. Because equals is case-sensitive, "True" stays a String.
					if (value instanceof String
							&& (value.equals("true") || value.equals("false")))
					{
						allValueFromContentProvider.put(key, Boolean.valueOf((String)value));
					}
					else
					{
						allValueFromContentProvider.put(key, value);
					}
					// Clearing key means the next row must supply its own key column before
					// anything is stored.
					key = null;
				}
				// 次の行へ
			} while (cursor.moveToNext());
			// The cursor is closed on both paths, here after the last row and above on the empty
			// case.
			cursor.close();
		}
	}

	/**
	 * 印刷設定を保存する
	 */
	public void saveSettings() {

		// Logs which kind is being saved.
		EPLog.d(TAG, "saveSettings()" + " " + kind.name());

		SharedPreferences.Editor editor = null;
		ContentValues values = null;
		// SharedPreferences を使わない場合はコンテンツプロバイダへ保存する
		if (settings == null) {
			values = new ContentValues();

		} else {
			editor = settings.edit();
		}

		// photo writes the _PHOTO keys plus the date, APF and sharpness values; document writes
		// the plain keys plus the page range; cameracopy writes the _CAMERACOPY keys without
		// multi-page or duplex.
		switch (kind) {
		case photo:
			if (editor == null) {
				values.put("PAPER_SIZE_PHOTO", paperSizeValue);
				values.put("PAPER_TYPE_PHOTO", paperTypeValue);
				values.put("LAYOUT_PHOTO", layoutValue);
				values.put("LAYOUT_MULTIPAGE_PHOTO",
						layoutMultiPageValue);
				values.put("QUALITY_PHOTO", qualityValue);
				values.put("PAPER_SOURCE_PHOTO", paperSourceValue);
				values.put("COLOR_PHOTO", colorValue);
				values.put("DUPLEX_PHOTO", duplexValue);
				values.put("FEED_DIRECTION_PHOTO", feedDirectionValue);
				values.put("PRINTDATE",
						printdate);
				values.put("APF_PHOTO",
						photoApfValueForLocalPrinter);
				values.put("SHARPNESS_PHOTO",
						sharpnessForPhoto);
			} else {
				// 写真印刷用設定
				editor.putInt("PAPER_SIZE_PHOTO", paperSizeValue);
				editor.putInt("PAPER_TYPE_PHOTO", paperTypeValue);
				editor.putInt("LAYOUT_PHOTO", layoutValue);
				editor.putInt("LAYOUT_MULTIPAGE_PHOTO",
						layoutMultiPageValue);
				editor.putInt("QUALITY_PHOTO", qualityValue);
				editor.putInt("PAPER_SOURCE_PHOTO", paperSourceValue);
				editor.putInt("COLOR_PHOTO", colorValue);
				editor.putInt("DUPLEX_PHOTO", duplexValue);
				editor.putInt("FEED_DIRECTION_PHOTO", feedDirectionValue);
				editor.putInt("PRINTDATE",
						printdate);
				editor.putInt("APF_PHOTO",
						photoApfValueForLocalPrinter);
				editor.putInt("SHARPNESS_PHOTO",
						sharpnessForPhoto);
			}
			break;
		case document:
			if (editor == null) {
				values.put("PAPER_SIZE", paperSizeValue);
				values.put("PAPER_TYPE", paperTypeValue);
				values.put("LAYOUT", layoutValue);
				values.put("LAYOUT_MULTIPAGE",
						layoutMultiPageValue);
				values.put("QUALITY", qualityValue);
				values.put("PAPER_SOURCE", paperSourceValue);
				values.put("COLOR", colorValue);
				values.put("DUPLEX", duplexValue);
				values.put("FEED_DIRECTION", feedDirectionValue);
				// In provider mode printAll is put as a Boolean.
				values.put("PRINT_ALL", printAll);
				values.put("START_PAGE", startValue);
				values.put("END_PAGE", endValue);
			} else {
				editor.putInt("PAPER_SIZE", paperSizeValue);
				editor.putInt("PAPER_TYPE", paperTypeValue);
				editor.putInt("LAYOUT", layoutValue);
				editor.putInt("LAYOUT_MULTIPAGE",
						layoutMultiPageValue);
				editor.putInt("QUALITY", qualityValue);
				editor.putInt("PAPER_SOURCE", paperSourceValue);
				editor.putInt("COLOR", colorValue);
				editor.putInt("DUPLEX", duplexValue);
				editor.putInt("FEED_DIRECTION", feedDirectionValue);
				editor.putBoolean("PRINT_ALL",
						printAll);
				editor.putInt("START_PAGE",
						startValue);
				editor.putInt("END_PAGE", endValue);
			}
			break;
		case cameracopy:
			if (editor == null) {
				values.put("PAPER_SIZE_CAMERACOPY", paperSizeValue);
				values.put("PAPER_TYPE_CAMERACOPY",
						paperTypeValue);
				values.put("LAYOUT_CAMERACOPY", layoutValue);
				values.put("QUALITY_CAMERACOPY", qualityValue);
				values.put("PAPER_SOURCE_CAMERACOPY",
						paperSourceValue);
				values.put("COLOR_CAMERACOPY", colorValue);
				values.put("FEED_DIRECTION_CAMERACOPY", feedDirectionValue);
			} else {
				// カメラコピー用設定
				editor.putInt("PAPER_SIZE_CAMERACOPY",
						paperSizeValue);
				editor.putInt("PAPER_TYPE_CAMERACOPY",
						paperTypeValue);
				editor.putInt("LAYOUT_CAMERACOPY", layoutValue);
				editor.putInt("QUALITY_CAMERACOPY", qualityValue);
				editor.putInt("PAPER_SOURCE_CAMERACOPY",
						paperSourceValue);
				editor.putInt("COLOR_CAMERACOPY", colorValue);
				editor.putInt("FEED_DIRECTION_CAMERACOPY", feedDirectionValue);
			}
			break;
		default:
			break;
		}

		// Keys shared by all kinds, NotSet included, written after the per-kind block into the
		// same pending batch.
		if (editor == null) {
			// 印刷コピー枚数設定
			values.put("COPIES",
					copiesValue);
			values.put("BRIGHTNESS", brightnessValue);
			values.put("CONTRAST", contrastValue);
			values.put("SATURATION", saturationValue);
		} else {
			// 印刷コピー枚数設定
			editor.putInt("COPIES",
					copiesValue);
			editor.putInt("BRIGHTNESS", brightnessValue);
			editor.putInt("CONTRAST", contrastValue);
			editor.putInt("SATURATION", saturationValue);
		}

		// Provider mode sends every collected value in one update call. SharedPreferences mode
		// commits with apply, which updates the in-memory preferences at once and writes to disk
		// in the background.
		if (settings == null) {
			Uri uri = Uri
					.parse("content://epson.print.provider.SharedPreferences/");
			IprintApplication.getInstance().getContentResolver().update(uri, values, null, null);
		} else {
			editor.apply();
		}
	}

	/**
	 * 印刷設定のデフォルトの用紙サイズを取得する
	 *
	 * @return 用紙サイズのデフォルト値
	 */
	public int getDefaultPaperSize() {
		// Locale-based default. photo uses 4X6, or L when the device country is Japan. document
		// and cameracopy use A4, or Letter for the US and Canada. NotSet keeps A4. Example: the
		// en_CA locale gives country "CA", so a document gets Letter.
		int ret = Constants.PaperName.EPS_MSID_A4.getCode();

		String country = Locale.getDefault().getCountry();
		switch (kind) {
		case photo:
			ret = Constants.PaperName.EPS_MSID_4X6.getCode();
			if (country.equals(Locale.JAPAN.getCountry())) {
				ret = Constants.PaperName.EPS_MSID_L.getCode();
			}
			break;
		case document:
		case cameracopy:
			ret = Constants.PaperName.EPS_MSID_A4.getCode();
			if (country.equals(Locale.US.getCountry())
					|| country.equals(Locale.CANADA.getCountry())) {
				ret = Constants.PaperName.EPS_MSID_LETTER.getCode();
			}
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * 印刷設定から用紙サイズを取得する
	 *
	 * @return 用紙サイズ
	 */
	private int getPaperSize() {
		// A stored value overrides the locale default; NotSet returns the default unchanged.
		int val = getDefaultPaperSize();

		switch (kind) {
		case photo:
			val = getSetting("PAPER_SIZE_PHOTO", null, val);
			break;
		case document:
			val = getSetting("PAPER_SIZE", null, val);
			break;
		case cameracopy:
			val = getSetting("PAPER_SIZE_CAMERACOPY", null, val);
			break;
		default:
			// デフォルト値
			break;
		}

		return val;
	}

	/**
	 * 印刷設定のデフォルトの用紙タイプを取得する
	 *
	 * @return 用紙タイプのデフォルト値
	 */
	public int getDefaultPaperType() {
		// NotSet gets 0; cameracopy has no statement of its own and falls through to document's
		// plain paper type.
		int val = 0;

		switch (kind) {
		case photo:
			val = Constants.MediaName.EPS_MTID_PGPHOTO.getCode();
			break;
		case cameracopy:

		case document:
			val = Constants.MediaName.EPS_MTID_PLAIN.getCode();
			break;
		default:
			break;
		}
		return val;
	}

	/**
	 * 印刷設定から用紙タイプを取得する
	 *
	 * @return 用紙タイプ
	 */
	private int getPaperType() {
		int val = getDefaultPaperType();

		switch (kind) {
		case photo:
			val = getSetting("PAPER_TYPE_PHOTO", null, val);
			break;
		case document:
			val = getSetting("PAPER_TYPE", null, val);
			break;
		case cameracopy:
			val = getSetting("PAPER_TYPE_CAMERACOPY", null, val);
			break;
		default:
			// デフォルト値
			break;
		}

		return val;
	}

	/**
	 * 印刷設定からレイアウトの設定を取得する
	 *
	 * @return レイアウト
	 */
	private int getLayout() {
		// document never reads a stored layout and returns 2. photo reads LAYOUT_PHOTO with
		// default 1, and cameracopy reads LAYOUT_CAMERACOPY with default 2.
		int val = 2;

		switch (kind) {
		case document:
			break;
		case photo:
			val = getSetting("LAYOUT_PHOTO", null, 1);
			break;
		case cameracopy:
			val = getSetting("LAYOUT_CAMERACOPY", null,
					2);
			break;
		default:
			break;
		}

		// サポートしていない値があるかもしれないので補正する
		if (val == 8) {
			val = 2;
		}

		return val;
	}

	/**
	 * 印刷設定からレイアウト（複数ページ変換）の設定を取得する
	 *
	 * @return レイアウト（複数ページ）
	 */
	private int getLayoutMultiPage() {
		// Only document and photo have a multi-page key; cameracopy and NotSet get 0.
		int val = 0;

		switch (kind) {
		case document:
			val = getSetting("LAYOUT_MULTIPAGE", null, val);
			break;
		case photo:
			val = getSetting("LAYOUT_MULTIPAGE_PHOTO", null, val);
			break;
		default:
			break;
		}

		return val;
	}

	/**
	 * 印刷設定から品質の設定を取得する
	 *
	 * @return 品質
	 */
	private int getQuality() {
		// Default quality value 2 for every kind when nothing is stored.
		int val = 2;

		switch (kind) {
		case document:
			val = getSetting("QUALITY", null, val);
			break;
		case photo:
			val = getSetting("QUALITY_PHOTO", null, val);
			break;
		case cameracopy:
			val = getSetting("QUALITY_CAMERACOPY", null, val);
			break;
		default:
			break;
		}

		return val;
	}

	/**
	 * 印刷設定から給紙元の設定を取得する
	 *
	 * @return 給紙元
	 */
	private int getPaperSorce() {
		// Default paper source value 128 for every kind when nothing is stored.
		int val = 128;

		switch (kind) {
		case document:
			val = getSetting("PAPER_SOURCE", null, val);
			break;
		case photo:
			val = getSetting("PAPER_SOURCE_PHOTO", null, val);
			break;
		case cameracopy:
			val = getSetting("PAPER_SOURCE_CAMERACOPY", null,
					val);
			break;
		default:
			break;
		}

		// サポートしていない値があるかもしれないので補正する
		if (val == 0) {
			// A stored 0 is mapped to the same 128 used as the default, so this method never
			// returns 0.
			val = 128;
		}

		return val;
	}


	/**
	 * 印刷設定から両面印刷の設定を取得する
	 *
	 * @return 両面印刷
	 */
	private int getDuplex() {
		// Only document and photo store duplex; cameracopy and NotSet get 0.
		int val = 0;

		switch (kind) {
		case document:
			val = getSetting("DUPLEX", null, val);
			break;
		case photo:
			val = getSetting("DUPLEX_PHOTO", null, val);
			break;
		default:
			break;
		}

		return val;
	}

	/**
	 * 印刷設定から給紙方向の設定を取得する
	 *
	 * @return 給紙方向
	 */
	private int getFeedDirection() {
		// Feed direction defaults to 0 for every kind.
		int val = 0;

		switch (kind) {
		case document:
			val = getSetting("FEED_DIRECTION", null, val);
			break;
		case photo:
			val = getSetting("FEED_DIRECTION_PHOTO", null, val);
			break;
		case cameracopy:
			val = getSetting("FEED_DIRECTION_CAMERACOPY", null, val);
			break;
		default:
			break;
		}

		return val;
	}

	/**
	 * 印刷設定からカラーの設定を取得する
	 *
	 * @return カラー
	 */
	private int getColor() {
		// Color defaults to 0 for every kind.
		int val = 0;

		switch (kind) {
		case document:
			val = getSetting("COLOR", null, val);
			break;
		case photo:
			val = getSetting("COLOR_PHOTO", null, val);
			break;
		case cameracopy:
			val = getSetting("COLOR_CAMERACOPY", null, val);
			break;
		default:
			break;
		}

		return val;
	}

	/**
	 * 印刷設定からプリンタ名を取得する
	 *
	 * @return プリンタ名
	 */
	public String getPrinterName() {
		// Printer identity keys do not depend on kind; these getters return null when the key is
		// absent, because null is passed as the default.
		return getSettingString("PRINTER_NAME", null);
	}

	/**
	 * 印刷設定からプリンタのIDを取得する
	 *
	 * @return プリンタのID
	 */
	public String getPrinterID() {
		String printerId = getSettingString("PRINTER_ID", null);
		return printerId;
	}

	/**
	 * 印刷設定からプリンタのIPアドレスを取得する
	 *
	 * @return プリンタのIPアドレス
	 */
	public String getIP() {
		String printerIp = getSettingString("PRINTER_IP", null);
		return printerIp;
	}

	/**
	 * 印刷設定からプリンターの S/N を取得する
	 *
	 * @return プリンターの S/N
	 */
	public String getSrialNo() {
		String serial_no = getSettingString("PRINTER_SERIAL_NO", null);
		return serial_no;
	}

	/**
	 * 印刷設定からプリンタのメールアドレスを取得する
	 *
	 * @return プリンタのメールアドレス
	 */
	public String getEmailAddress() {
		String strEmail = getSettingString("PRINTER_EMAIL_ADDRESS", null);
		return strEmail;
	}

	/**
	 * 印刷設定からプリンタの設置場所を取得する
	 */
	public int getLocation() {
		int val = 0;
		// Location defaults to 0 when nothing is stored.
		val = getSetting("PRINTER_LOCATION", null, val);
		return val;
	}

	/**
	 * 印刷設定から言語コードを取得する
	 *
	 * @return 言語コード
	 */
	public int getLang()
	{
		// Language code defaults to 1 when nothing is stored.
		int val = 1;
		val = getSetting("LANG", null, val);
		return val;
	}

	/**
	 * アプリケーションデータから int 値を取得する.
	 *
	 * @param key
	 *            データを格納するキー
	 * @param oldKey
	 *            古いやり方で使われていたデータを格納する旧キー
	 * @param defValue
	 *            デフォルト値
	 * @return データ. まだない場合はデフォルト値
	 */
	int getSetting(String key, String oldKey, int defValue) {
		// Provider mode returns the map value for key, then for oldKey, and otherwise defValue,
		// casting to Integer. SharedPreferences mode reads key when it exists or when oldKey is
		// null, and otherwise reads oldKey with defValue. Example: key absent and oldKey stored
		// gives oldKey's value. Every caller here passes a null oldKey.
		if (settings == null) {
			if (allValueFromContentProvider.containsKey(key) ) {
				allValueFromContentProvider.get(key);
				return (Integer) allValueFromContentProvider.get(key);
			} else if (oldKey != null && allValueFromContentProvider.containsKey(oldKey)) {
				return (Integer) allValueFromContentProvider.get(oldKey);
			}
		}
		else
		{
			Map<String, ?> allPref = settings.getAll();
			if (allPref.containsKey(key) || oldKey == null) {
				return settings.getInt(key, defValue);
			} else {
				return settings.getInt(oldKey, defValue);
			}
		}
		return defValue;
	}

	/**
	 * A key that is present but holds null in the map falls through to defValue; in
	 * SharedPreferences mode an absent key also gives defValue.
	 */
	String getSettingString(String key, String defValue) {
		if (settings == null) {
			if (allValueFromContentProvider.containsKey(key)) {
				if(allValueFromContentProvider.get(key) != null)
				{
					return (String)allValueFromContentProvider.get(key);
				}
			}
		}
		else
		{
			Map<String, ?> allPref = settings.getAll();
			if (allPref.containsKey(key)) {
				return settings.getString(key, defValue);
			}
		}
		return defValue;
	}
	/**
	 * コンテンツプロバイダから取得したデータから boolean 値を取得する.
	 *
	 * @param key
	 *            データを格納するキー
	 * @param defValue
	 *            デフォルト値
	 * @return データ. まだない場合、または SharedPreferences を使う場合はデフォルト値
	 */
	boolean getSettingBoolean(String key, boolean defValue) {
		// Only provider mode can return a stored value; in SharedPreferences mode defValue is
		// returned whatever is stored.
		if (settings == null) {
			if (allValueFromContentProvider.containsKey(key) ) {
				allValueFromContentProvider.get(key);
				return (Boolean) allValueFromContentProvider.get(key);
			}
		}
		return defValue;
	}

	/**
	 * エコクライアントライブラリのソースタイプを取得する
	 *
	 * @return ソースタイプ（document は 1、それ以外は 2）
	 */
	public int getEcClientLibSourceType() {
		// document maps to 1; photo, cameracopy and NotSet all map to 2.
		switch (kind) {
		case document:
			return 1;
		default:
			return 2;
		}
	}

	/**
	 * 用紙サイズの紐付けを保持するSharedPreferencesを取得します.
	 *
	 * @return 用紙種別、印刷モード別のIDのSharedPreferences
	 */
	private SharedPreferences getPaperSizeTypePreferences() {
		// Each kind has its own pairing file; NotSet leaves the name null. It reads the context
		// field, which is set only in SharedPreferences mode.
		String spNameId = null;
		switch (kind) {
		case document:
			spNameId = "PrintSizeTypeSet";
			break;
		case photo:
			spNameId = "PrintSizeTypeSet_PHOTO";
			break;
		case cameracopy:
			spNameId = "PrintSizeTypeSet_CAMERACOPY";
			break;
		default:
			break;
		}
		return context.getSharedPreferences(spNameId, Context.MODE_PRIVATE);
	}

	/**
	 * 用紙サイズと用紙種類の紐付けデータをプリファレンスから読み出します.
	 *
	 * @return 紐付けデータのIDマップ
	 */
	public MediaInfo.PaperSizeType loadPaperSizeTypePear() {
		// For each key of a new PaperSizeType, the stored int is read under the key's decimal
		// string. -1 (EMPTY_PRE_VALUE) marks a missing entry, so for example key 3 with no "3"
		// entry is skipped and keeps whatever PaperSizeType set up.
		MediaInfo.PaperSizeType data = new MediaInfo.PaperSizeType();
		SharedPreferences preferences = getPaperSizeTypePreferences();

		// キーをすべて取得する
		final Enumeration<Integer> keys = data.getKeys();
		while (keys.hasMoreElements()) {
			final int typeIds = keys.nextElement();
			int id = preferences.getInt(Integer.toString(typeIds), PrintSetting.EMPTY_PRE_VALUE);
			if (id != PrintSetting.EMPTY_PRE_VALUE) {
				data.putID(typeIds, id);
			}
		}

		return data;
	}

	/**
	 * 用紙サイズと用紙種類をプリファレンスに保存します.
	 *
	 * @param data 用紙IDデータ
	 */
	public void savePaperSizeTypePear(MediaInfo.PaperSizeType data) {
		// Writes the ID for every key that data lists, into the same kind-specific file that
		// loadPaperSizeTypePear reads.
		SharedPreferences fileData = getPaperSizeTypePreferences();
		final SharedPreferences.Editor edit = fileData.edit();

		// キーをすべて取得する
		final Enumeration<Integer> keys = data.getKeys();
		while (keys.hasMoreElements()) {
			final int typeIds = keys.nextElement();
			edit.putInt(Integer.toString(typeIds), data.getID(typeIds));
		}
		// One apply for the whole batch, so the file is updated in a single edit.
		edit.apply();
	}

	/**
	 * ページ範囲の設定をリセットします.
	 */
	public void resetPageRange(int startPageValue,int endPageValue)
	{
		// Sets printAll to true and stores the given bounds both in the fields and in preferences;
		// it writes through settings directly, so it needs SharedPreferences mode.
		EPLog.d(TAG,"resetPrintSettings()");
		SharedPreferences.Editor prefEdit = settings.edit();
		printAll=true;
		startValue=startPageValue;
		endValue=endPageValue;
		prefEdit.putBoolean("PRINT_ALL", printAll);
		prefEdit.putInt("START_PAGE", startValue);
		prefEdit.putInt("END_PAGE", endValue);
		prefEdit.apply();
	}

	/**
	 * 印刷設定（コピー枚数、明るさ、コントラスト、彩度）をリセットします.
	 */
	public void resetPrintSettings() {
		EPLog.d(TAG,"resetPrintSettings()");

		// Stores the defaults (copies 1, the others 0) without touching the fields, so the new
		// copy count is seen at the next loadSettings.
		SharedPreferences.Editor prefEdit = settings.edit();

		prefEdit.putInt("COPIES", 1);
		prefEdit.putInt("BRIGHTNESS", 0);
		prefEdit.putInt("CONTRAST", 0);
		prefEdit.putInt("SATURATION", 0);
		prefEdit.apply();
	}

	/**
	 * リモート設定更新用のソースタイプを取得する
	 *
	 * @return photo, cameracopy は 2、それ以外は 1
	 */
	public int getUpdateSettingsRemoteSourceType() {
		// document and NotSet give 1, while photo and cameracopy give 2; getEcClientLibSourceType
		// maps NotSet to 2 instead.
		int ret = 1;
		switch (kind) {
		case document:
			ret = 1;
			break;
		case photo:
		case cameracopy:
			ret = 2;
			break;
		default:
			break;
		}
		return ret;
	}


	/**
	 * Removes printer identity, document, photo and shared keys from the main preferences file,
	 * then empties the three pairing files. It uses settings and context directly, so it needs
	 * SharedPreferences mode.
	 */
	public void clearSettings() {
		EPLog.d(TAG,"clearSettings()");

		SharedPreferences.Editor editor = settings.edit();
		editor.remove("PRINTER_NAME");
		editor.remove("PRINTER_IP");
		editor.remove("PRINTER_ID");
		editor.remove("PRINTER_SERIAL_NO");
		editor.remove("PRINTER_EMAIL_ADDRESS");
		editor.remove("PRINTER_LOCATION");
		editor.remove("LANG");
		editor.remove("PRINTER_ACCESS_KEY");
		editor.remove("PAPER_SIZE");
		editor.remove("PAPER_TYPE");
		editor.remove("LAYOUT");
		editor.remove("QUALITY");
		editor.remove("PAPER_SOURCE");
		editor.remove("COLOR");
		editor.remove("DUPLEX");
		editor.remove("FEED_DIRECTION");
		editor.remove("PAPER_SIZE_PHOTO");
		editor.remove("PAPER_TYPE_PHOTO");
		editor.remove("LAYOUT_PHOTO");
		editor.remove("QUALITY_PHOTO");
		editor.remove("PAPER_SOURCE_PHOTO");
		editor.remove("COLOR_PHOTO");
		editor.remove("DUPLEX_PHOTO");
		editor.remove("FEED_DIRECTION_PHOTO");
		editor.remove("PRINT_ALL");
		editor.remove("START_PAGE");
		editor.remove("END_PAGE");
		editor.remove("PRINTDATE");
		editor.remove("APF_PHOTO");
		editor.remove("COPIES");
		editor.remove("BRIGHTNESS");
		editor.remove("CONTRAST");
		editor.remove("SATURATION");

		// The camera-copy keys come from CAMERA_COPY_KEYS rather than being listed inline.
		for(String key : CAMERA_COPY_KEYS)
		{
			editor.remove(key);
		}

		// commit writes synchronously, so the main file is saved before the pairing files are
		// cleared.
		editor.commit();
		//用紙サイズと紙種の紐付け用ファイルも削除
		SharedPreferences fileData = context.getSharedPreferences("PrintSizeTypeSet", Context.MODE_PRIVATE);
		// clear().commit() empties each pairing file completely, whatever keys it holds.
		fileData.edit().clear().commit();
		fileData = context.getSharedPreferences("PrintSizeTypeSet_PHOTO", Context.MODE_PRIVATE);
		fileData.edit().clear().commit();
		fileData = context.getSharedPreferences("PrintSizeTypeSet_CAMERACOPY", Context.MODE_PRIVATE);
		fileData.edit().clear().commit();
	}
}
