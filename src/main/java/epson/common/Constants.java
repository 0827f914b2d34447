/*
 * Gathers the fixed values shared by the scan and print code. These are string keys; integer codes
 * for scanner and print-driver results, states and settings; bit masks for resolutions, paper
 * sources, qualities and layouts; and three enums for ink colors, paper sizes and paper types.
 * Every member is static and final, and there is no mutable state. Fields set from literals or
 * from other such constants are compile-time constants that Java copies into each calling class,
 * so a changed value takes effect there only after those callers are rebuilt. Several groups reuse
 * the same small numbers, so a bare int has meaning only together with the group it came from.
 */
package epson.common;

import epson.print.R;

/**
 * Every member is a static constant or a nested enum, so callers reach them through the class name
 * and never need an instance.
 */
public class Constants {

	public static final String	STRING_EMPTY			= "";
	/**
	 * BREAK_LINE, SSID and CROSS carry their own spacing: SSID + "net" + CROSS gives "SSID: net /
	 * ", so code that joins them adds no spaces of its own.
	 */
	public static final String	BREAK_LINE				= "\n";
	public static final String	SSID					= "SSID: ";
	public static final String	CROSS					= " / ";

	public static final int		ACTION_PICK_PRINTER		= 1;
	/**
	 * Defined as ACTION_PICK_PRINTER, so both equal 1 and a receiver of the value cannot tell
	 * which was meant. Java also rejects the two as case labels in one switch, since duplicate
	 * case values do not compile. ACTION_SCANNER_SET is 2, distinct from both.
	 */
	public static final int		ACTION_PICK_SCANNER		= ACTION_PICK_PRINTER;
	public static final int		ACTION_SCANNER_SET		= 2;

	/**
	 * Unlike the literal codes around it, this value is a string resource id taken from the
	 * generated R class, so its number is assigned by the resource build, not by this file, and
	 * can change when resources change.
	 */
	public static final int		ESCAN_ERR_SCANNER_NOT_SET	= R.string.str_lbl_title_scan;
	/**
	 * The literal library error codes in this class (-1001, -1050, -1051, -1100, -1300, -1306) are
	 * all negative, so none collides with the zero-or-positive scanner status, error and option
	 * values below.
	 */
	public static final int		ESCAN_ERR_SCANNER_OCCUPIED	= -1501;
	public static final int		ESCAN_ERR_LIB_INTIALIZED = -1050;
	/**
	 * These and the later SCAN_ADF_DUPLEX_NO and SCAN_ADF_DUPLEX_YES both use 0 for off and 1 for
	 * on, so a value passes between the two groups unchanged, though the constants are separate.
	 */
	public static final int		ESCAN_ADF_DUPLEX_NONE = 0;
	public static final int		ESCAN_ADF_DUPLEX_ENABLED = 1;
	
	
	
	/**
	 * These are plain ids, not bits: ADF_DUPLEX is 2, so 2 & ESCAN_OPTIONCONTROL_ADF is 0, and a
	 * mask test would not see duplex as including ADF; compare them with ==.
	 */
	public static final int		ESCAN_OPTIONCONTROL_NONE = 0;
	public static final int		ESCAN_OPTIONCONTROL_ADF = 1;
	public static final int		ESCAN_OPTIONCONTROL_ADF_DUPLEX = 2;
	public static final int ESCAN_ERR_MEMORY_ALLOCATION = -1001;
	public static final int ESCAN_ERR_LIB_NOT_INITIALIZED = -1051;
	public static final int ESP_ERR_COMM_ERROR = -1100;
	
	/**
	 * Scanner error codes are 0 to 6 and 100 to 101, with the job-canceled value 40 apart from
	 * both ranges. They differ from the printer EPS_PRNERR_* numbers: cover open is 2 here but 4
	 * there, and paper jam is 3 here but 5 there.
	 */
	public static final int	ESCAN_SCANNER_ERROR_NOERROR				= 0;
	public static final int	ESCAN_SCANNER_ERROR_GENERAL				= 1;
	public static final int	ESCAN_SCANNER_ERROR_COVEROPEN			= 2;
	public static final int	ESCAN_SCANNER_ERROR_PAPERJAM			= 3;
	public static final int	ESCAN_SCANNER_ERROR_PAPEROUT			= 4;
	public static final int	ESCAN_SCANNER_ERROR_COMM				= 5;
	public static final int	ESCAN_SCANNER_ERROR_BUSY				= 6;
	public static final int	ESCAN_SCANNER_ERROR_ADF_PAPEROUT		= 100;
	public static final int	ESCAN_SCANNER_ERROR_SDCARD_NOT_MOUNTED	= 101;
	public static final int	ESCAN_SCANNER_JOB_CANCELED				= 40;
	/**
	 * Pixel formats run 0 to 3 and are exclusive choices, not combinable bits.
	 */
	public static final int	ESCAN_PIXELFORMAT_RGB						= 0;
	public static final int	ESCAN_PIXELFORMAT_BGR						= 1;
	public static final int	ESCAN_PIXELFORMAT_GRAYSCALE					= 2;
	public static final int	ESCAN_PIXELFORMAT_MONOCHROME				= 3;
	/**
	 * ESCAN_RESOLUTION_DEFAULT and ESCAN_DENSITY_128 hold the very numbers in their names, 150 and
	 * 128, whereas the gamma values that follow are indexes: ESCAN_GAMMA_1_8 is 1, not 1.8.
	 */
	public static final int	ESCAN_RESOLUTION_DEFAULT					= 150;
	public static final int	ESCAN_DENSITY_128							= 128;
	public static final int	ESCAN_GAMMA_1_0								= 0;
	public static final int	ESCAN_GAMMA_1_8								= 1;
	/**
	 * Origin, speed and guide-align each start at 0 within their own group, so
	 * ESCAN_ORIGIN_UP_RIGHT, ESCAN_SPEED_NORMAL and ESCAN_GUIDE_ALIGN_RIGHT are all 0, and a value
	 * is read only with its group known.
	 */
	public static final int	ESCAN_ORIGIN_UP_RIGHT						= 0;
	public static final int	ESCAN_ORIGIN_CENTER							= 1;
	public static final int	ESCAN_ORIGIN_UP_LEFT						= 2;
	public static final int	ESCAN_SPEED_NORMAL							= 0;
	public static final int	ESCAN_SPEED_HIGH							= 1;
	public static final int	ESCAN_GUIDE_ALIGN_RIGHT						= 0;
	public static final int	ESCAN_GUIDE_ALIGN_CENTER					= 1;
	public static final int	ESCAN_NUM_OF_RESOLUTIONS					= 64;
	public static final int	ESCAN_JOB_ATTRIB_VER_1						= 1;
	public static final int	ESCAN_JOB_ATTRIBUTE_ARRAY_ELEMENT			= 13;
	public static final int	ESCAN_STATUS_ARRAY_ELEMENT					= 3;
	public static final int	ESCAN_SUPPORTED_OPTION_ARRAY_ELEMENT		= 7;
	/**
	 * ESCAN_SOURCE_DOCTABLE is 0 and ESCAN_SOURCE_ADF is 1; they are values to compare, not bits.
	 */
	public static final int	ESCAN_SOURCE_DOCTABLE						= 0;
	public static final int	ESCAN_SOURCE_ADF							= 1;
	/**
	 * Scanner states run 0 to 5 and do not line up with the printer states EPS_PRNST_* below: 2 is
	 * warm-up here but busy there, and error is 5 here but 4 there.
	 */
	public static final int	ESCAN_SCANNER_STATUS_IDLE					= 0;
	public static final int	ESCAN_SCANNER_STATUS_SCANNING				= 1;
	public static final int	ESCAN_SCANNER_STATUS_WARMUP					= 2;
	public static final int	ESCAN_SCANNER_STATUS_BUSY					= 3;
	public static final int	ESCAN_SCANNER_STATUS_CANCELING				= 4;
	public static final int	ESCAN_SCANNER_STATUS_ERROR					= 5;
	public static final int		ESCAN_ERR_SCANNER_NOT_FOUND					= -1300;
	public static final int		ESCAN_ERR_SCANNER_NOT_USEFUL					= -1306;
	
	/**
	 * These are numbers, while the similarly named SCAN_REFS_MAX_WIDTH and SCAN_REFS_MAX_HEIGHT
	 * below are strings equal to their own names, so the two pairs are not interchangeable.
	 */
	public static final int		SCAN_MAX_WIDTH					= 1275;
	public static final int		SCAN_MAX_HEIGHT					= 1755;
	
	
	public static final String	SCAN_REFS_MAX_WIDTH				= "SCAN_REFS_MAX_WIDTH";
	public static final String	SCAN_REFS_MAX_HEIGHT			= "SCAN_REFS_MAX_HEIGHT";

	/**
	 * Each SCAN_REFS_OPTIONS_* value is the text of its own field name. If any of these strings
	 * keys saved data, editing the text would leave entries saved earlier under the old key.
	 */
	public static final String	SCAN_REFS_OPTIONS_VERSION		= "SCAN_REFS_OPTIONS_VERSION";
	public static final String	SCAN_REFS_OPTIONS_VALIDATION	= "SCAN_REFS_OPTIONS_VALIDATION";
	public static final String	SCAN_REFS_OPTIONS_SUPPORTED_ADF_DUPLEX	= "SCAN_REFS_OPTIONS_SUPPORTED_ADF_DUPLEX";
	/**
	 * The trailing underscore is part of the value, so text appended to this key follows it
	 * directly: "SCAN_REFS_OPTIONS_RESOLUTION_" + 0 gives "SCAN_REFS_OPTIONS_RESOLUTION_0".
	 */
	public static final String	SCAN_REFS_OPTIONS_RESOLUTION_		= "SCAN_REFS_OPTIONS_RESOLUTION_";
	public static final String	SCAN_REFS_OPTIONS_WIDTH			= "SCAN_REFS_OPTIONS_WIDTH";
	public static final String	SCAN_REFS_OPTIONS_HEIGHT		= "SCAN_REFS_OPTIONS_HEIGHT";
	public static final String	SCAN_REFS_OPTIONS_ADF_WIDTH		= "SCAN_REFS_OPTIONS_ADF_WIDTH";
	public static final String	SCAN_REFS_OPTIONS_ADF_HEIGHT	= "SCAN_REFS_OPTIONS_ADF_HEIGHT";
	public static final String	SCAN_REFS_OPTIONS_BASIC_RESOLUTION= "SCAN_REFS_OPTIONS_BASIC_RESOLUTION";
	
	
	/**
	 * Rotate and duplex use 0 for no and 1 for yes, the same numbers as OPTION_NO and OPTION_YES.
	 */
	public static final int		SCAN_ADF_ROTATE_NO				= 0;
	public static final int		SCAN_ADF_ROTATE_YES				= 1;
	public static final int		SCAN_ADF_DUPLEX_NO				= 0;
	public static final int		SCAN_ADF_DUPLEX_YES				= 1;
	
	
	
	public static final String SCAN_SAVED_FILE_FORMAT_BMP = ".bmp";
	
	
	
	/**
	 * SELECTED shares the value 1 with UPDATE_FOUND_PRINTER and OPTION_YES, and NO_SELECTED shares
	 * 0 with OPTION_NO, so these are told apart only by context.
	 */
	public static final int		SEARCH_FINISH					= 2;
	public static final int		SELECTED						= 1;
	public static final int		NO_SELECTED						= 0;

	public static final int		OPTION_NO						= 0;
	public static final int		OPTION_YES						= 1;
	/**
	 * Boolean counterparts of the int OPTION_NO and OPTION_YES. Java does not convert between
	 * boolean and int, so each form fits only where its own type is expected.
	 */
	public static final boolean	OPTION_FALSE					= false;
	public static final boolean	OPTION_TRUE						= true;

	public static final int		UPDATE_FOUND_PRINTER			= 1;

	public static final int		REGIST_IP_PRINTER_MAX_SIZE		= 32;
	/**
	 * Defined from REGIST_IP_PRINTER_MAX_SIZE, so both limits are 32, and changing the first
	 * changes the second.
	 */
	public static final int		REGIST_REMOTE_PRINTER_MAX_SIZE	= REGIST_IP_PRINTER_MAX_SIZE;

	// Keys of setting
	public static final String	PREFS_WIFI						= "PREFS_WIFI";
	/**
	 * Unlike most keys, this one ends with a dot and does not repeat its field name, so appended
	 * text follows the dot: "AUTOCONNECT_SSID." + "net" gives "AUTOCONNECT_SSID.net".
	 */
	public static final String	PREFS_WIFI_AUTOCONNECT_SSID		= "AUTOCONNECT_SSID.";
	public static final String	PREFS_PHOTO						= "PREFS_PHOTO";
	public static final String	PREFS_EPSON_CONNECT				= "PREFS_EPSON_CONNECT";
	public static final String	PREFS_LOGGER					= "PREFS_LOGGER";
	/**
	 * From here to ENABLE_EPSON_CONNECT each key equals its own field name; the scanner keys below
	 * do not all follow that pattern.
	 */
	public static final String	PRINTER_ID						= "PRINTER_ID";
	public static final String	PRINTER_CLIENT_ID				= "PRINTER_CLIENT_ID";
	public static final String	PRINTER_KEY						= "PRINTER_KEY";
	public static final String	PRINT_ALL						= "PRINT_ALL";
	public static final String	PRINTER_NAME					= "PRINTER_NAME";
	public static final String	PRINTER_IP						= "PRINTER_IP";
	public static final String	PRINTER_SSID					= "PRINTER_SSID";
	public static final String	PRINTER_FIRMWARE_VERSION		= "PRINTER_FIRMWARE_VERSION";
	public static final String	PRINTER_EMAIL_ADDRESS			= "PRINTER_EMAIL_ADDRESS";
	public static final String	PRINTER_LOCATION				= "PRINTER_LOCATION";
	public static final String	PRINTER_SERIAL_NO				= "PRINTER_SERIAL_NO";
	public static final String	PRINTER_PREVIOUS_ID				= "PRINTER_PREVIOUS_ID";
	public static final String	SOURCE_TYPE						= "SOURCE_TYPE";
	public static final String	DUPLEX							= "DUPLEX";
	public static final String	FEED_DIRECTION					= "FEED_DIRECTION";
	public static final String	PAPER_SIZE						= "PAPER_SIZE";
	public static final String	QUALITY							= "QUALITY";
	public static final String	COPIES							= "COPIES";
	public static final String	END_PAGE						= "END_PAGE";
	public static final String	START_PAGE						= "START_PAGE";
	public static final String	PRINTDATE						= "PRINTDATE";
	public static final String	LAYOUT							= "LAYOUT";
	public static final String	PAPER_TYPE						= "PAPER_TYPE";
	public static final String	PAPER_SOURCE					= "PAPER_SOURCE";
	public static final String	COLOR							= "COLOR";
	public static final String	ENABLE_SHOW_PREVIEW				= "ENABLE_SHOW_PREVIEW";
	public static final String	ENABLE_SHOW_WARNING				= "ENABLE_SHOW_WARNING";
	public static final String	SATURATION						= "SATURATION";
	public static final String	CONTRAST						= "CONTRAST";
	public static final String	BRIGHTNESS						= "BRIGHTNESS";
	public static final String	ENABLE_EPSON_CONNECT			= "ENABLE_EPSON_CONNECT";
	
	public static final String	SCAN_REFS_SCANNER_POSITION		= "SCAN_REFS_SCANNER_POSITION";
	public static final String	SCAN_REFS_SCANNER_SIMPLEAP		= "SCAN_REFS_SCANNER_SIMPLEAP";
	/**
	 * The value is "SCAN_REFS_SCANNER_LOCATION", not the field name, and the field
	 * SCAN_REFS_SCANNER_LOCATION below holds "SCAN_REFS_SCANNER_ACCESSPATH". The stored texts are
	 * what any saved data is keyed by, so renaming them to match the fields would move those keys.
	 */
	public static final String	SCAN_REFS_SCANNER_IP			= "SCAN_REFS_SCANNER_LOCATION";
	public static final String	SCAN_REFS_SCANNER_INITIALED		= "SCAN_REFS_SCANNER_INITIALED";
	public static final String	SCAN_REFS_SCANNER_FAMILYNAME	= "SCAN_REFS_SCANNER_FAMILYNAME";
	public static final String	SCAN_REFS_SCANNER_MODEL			= "SCAN_REFS_SCANNER_MODEL";
	public static final String	SCAN_REFS_SCANNER_LOCATION		= "SCAN_REFS_SCANNER_ACCESSPATH";
	public static final String	SCAN_REFS_SCANNER_ID			= "SCAN_REFS_SCANNER_ID";
	
	public static final String	SCAN_REFS_SCANNER_CHOSEN_SIZE			= "SCAN_REFS_SCANNER_CHOSEN_SIZE";
	public static final String	SCAN_REFS_SCANNER_CHOSEN_SIZE_DOC		= "SCAN_REFS_SCANNER_CHOSEN_SIZE_DOC";
	public static final String	SCAN_REFS_SCANNER_CHOSEN_SIZE_ADF		= "SCAN_REFS_SCANNER_CHOSEN_SIZE_ADF";
	public static final String	SCAN_REFS_USED_SCANNER_PATH		= "epson.scanner.SelectedScanner";
	public static final String	SCAN_REFS_USED_SCANNER_SETTINGS_PATH= "epson.scanner.ScannerSettings";
	public static final String	SCAN_REFS_SUPPORTED_OPTIONS		= "epson.scanner.supported.Options";

	public static final String	SCAN_REFS_SETTINGS_SOURCE			= "SCAN_REFS_SETTINGS_SOURCE";
	public static final String	SCAN_REFS_SETTINGS_SOURCE_NAME		= "SCAN_REFS_SETTINGS_SOURCE_NAME";
	public static final String	SCAN_REFS_SETTINGS_COLOR			= "SCAN_REFS_SETTINGS_COLOR";
	public static final String	SCAN_REFS_SETTINGS_COLOR_NAME		= "SCAN_REFS_SETTINGS_COLOR_NAME";
	public static final String	SCAN_REFS_SETTINGS_RESOLUTION		= "SCAN_REFS_SETTINGS_RESOLUTION";
	public static final String	SCAN_REFS_SETTINGS_RESOLUTION_NAME	= "SCAN_REFS_SETTINGS_RESOLUTION_NAME";
	public static final String	SCAN_REFS_SETTINGS_2SIDED			= "SCAN_REFS_SETTINGS_2SIDED";
	public static final String	SCAN_REFS_SETTINGS_2SIDED_NAME		= "SCAN_REFS_SETTINGS_2SIDED_NAME";
	public static final String	SCAN_REFS_SETTINGS_ROTATE			= "SCAN_REFS_SETTINGS_ROTATE";
	/**
	 * The field has no _NAME suffix but its value "SCAN_REFS_SETTINGS_DENSITY_NAME" does, so code
	 * must go through the field and not a string built from the field's name.
	 */
	public static final String	SCAN_REFS_SETTINGS_DENSITY			= "SCAN_REFS_SETTINGS_DENSITY_NAME";
	public static final String	SCAN_REFS_SETTINGS_DENSITY_STATUS	= "SCAN_REFS_SETTINGS_DENSITY_STATUS";
	public static final String	SCAN_REFS_SETTINGS_GAMMA			= "SCAN_REFS_SETTINGS_GAMMA";
	public static final String	SCAN_REFS_SETTINGS_GAMMA_NAME		= "SCAN_REFS_SETTINGS_GAMMA_NAME";
	public static final String	SCAN_REFS_SETTINGS_ADF_PAPER_GUIDE	= "SCAN_REFS_SETTINGS_ADF_PAPER_GUIDE";
	public static final String	SCAN_REFS_SETTINGS_RESEACH			= "SCAN_REFS_SETTINGS_RESEACH";
	
	
	
	/**
	 * Built as COLOR + "_PHOTO", giving "COLOR_PHOTO". The suffixed keys below follow the same
	 * pattern, so changing a base key such as COLOR changes every key derived from it.
	 */
	public static final String	COLOR_PHOTO						= COLOR + "_PHOTO";
	public static final String	PRINT_QUALITY_INFO				= "PRINT_QUALITY_INFO";

	/**
	 * Its value "printer position" is lower case with a space, unlike the field name, so it cannot
	 * be rebuilt from that name.
	 */
	public static final String	PRINTER_POS						= "printer position";

	// Keys of each layout
	public static final String	DUPLEX_INFO						= DUPLEX + "_INFO";
	/**
	 * Each key is a base plus "_INFO", "_PHOTO" or "_CAMERACOPY": LAYOUT_INFO is "LAYOUT_INFO" and
	 * PAPER_SIZE_CAMERACOPY is "PAPER_SIZE_CAMERACOPY", so each suffix yields a separate key for
	 * the same setting.
	 */
	public static final String	LAYOUT_INFO						= LAYOUT + "_INFO";
	public static final String	PRINTDATE_INFO					= PRINTDATE + "_INFO";
	public static final String	PAPER_TYPE_INFO					= PAPER_TYPE + "_INFO";
	public static final String	PAPER_SIZE_INFO					= PAPER_SIZE + "_INFO";
	public static final String	PAPER_SOURCE_INFO				= PAPER_SOURCE + "_INFO";
	public static final String	FEED_DIRECTION_INFO				= FEED_DIRECTION + "_INFO";
	public static final String	DUPLEX_PHOTO					= DUPLEX + "_PHOTO";
	public static final String	LAYOUT_PHOTO					= LAYOUT + "_PHOTO";
	public static final String	QUALITY_PHOTO					= QUALITY + "_PHOTO";
	public static final String	COLOR_INFO						= COLOR + "_INFO";
	public static final String	PAPER_SOURCE_PHOTO				= PAPER_SOURCE + "_PHOTO";
	public static final String	PAPER_TYPE_PHOTO				= PAPER_TYPE + "_PHOTO";
	public static final String	PAPER_SIZE_PHOTO				= PAPER_SIZE + "_PHOTO";
	public static final String	FEED_DIRECTION_PHOTO			= FEED_DIRECTION + "_PHOTO";
	/**
	 * Written as a literal since no SHARPNESS base constant exists here, though its text still
	 * follows the base-plus-suffix pattern.
	 */
	public static final String	SHARPNESS_PHOTO					= "SHARPNESS_PHOTO";
	public static final String	DUPLEX_CAMERACOPY				= DUPLEX + "_CAMERACOPY";
	public static final String	QUALITY_CAMERACOPY				= QUALITY + "_CAMERACOPY";
	public static final String	COLOR_CAMERACOPY				= COLOR + "_CAMERACOPY";
	public static final String	PAPER_SOURCE_CAMERACOPY			= PAPER_SOURCE + "_CAMERACOPY";
	public static final String	PAPER_TYPE_CAMERACOPY			= PAPER_TYPE + "_CAMERACOPY";
	public static final String	PAPER_SIZE_CAMERACOPY			= PAPER_SIZE + "_CAMERACOPY";
	public static final String	FEED_DIRECTION_CAMERACOPY		= FEED_DIRECTION + "_CAMERACOPY";
	public static final String	LAYOUT_CAMERACOPY				= LAYOUT + "_CAMERACOPY";

	public static final String	PHOTO_SELECT_MODE				= "PHOTO_SELECT_MODE";
	public static final String	APF_PHOTO						= "APF_PHOTO";
	public static final String	USE_MEDIASTORE_THUMBNAIL		= "USE_MEDIASTORE_THUMBNAIL";
	public static final int		JPEG_COMPRESS_QUALITY			= 100;

	public static final String	LAYOUT_MULTIPAGE				= "LAYOUT_MULTIPAGE";
	public static final String	LAYOUT_MULTIPAGE_PHOTO			= "LAYOUT_MULTIPAGE_PHOTO";
	/**
	 * At -1 it lies below every EPS_MLID_* value, all of which are zero or more, so it cannot be
	 * confused with a real layout id.
	 */
	public static final int		ERROR_GET_LAYOUT				= -1;
	
	/**
	 * Each resolution id is a distinct power of two (1, 2, 4, 8, 16), so several can be OR-ed into
	 * one mask and tested with &: 0x0001 | 0x0008 gives 9, holding both 360x360 and 300x300.
	 */
	public static final int		EPS_IR_360X360					= 0x0001;
	public static final int		EPS_IR_720X720					= 0x0002;
	public static final int		EPS_IR_150X150					= 0x0004;
	public static final int		EPS_IR_300X300					= 0x0008;
	public static final int		EPS_IR_600X600					= 0x0010;
	
	/**
	 * Sequential ids, not bits: EPS_LANG_ESCPAGE_COLOR is 3, which equals ESCPR | ESCPAGE, so a
	 * mask test would misread it; compare with ==.
	 */
	public static final int		EPS_LANG_UNKNOWN				= 0;
	public static final int		EPS_LANG_ESCPR					= 1;
	public static final int		EPS_LANG_ESCPAGE				= 2;
	public static final int		EPS_LANG_ESCPAGE_COLOR			= 3;
	public static final int		EPS_LANG_ESCPAGE_S				= 4;
	public static final int		EPS_LANG_PCL_COLOR				= 5;
	public static final int		EPS_LANG_PCL					= 6;
	public static final int		EPS_LANG_ESCPAGE_S04			= 7;
	
	public static final int		EPS_CM_COLOR					= 0;
	public static final int		EPS_CM_MONOCHROME				= 1;
	public static final int		EPS_CM_SEPIA					= 2;
	
	
	
	public static final int		EPS_MQID_UNKNOWN				= 0x0000;


	public static final int		EPS_MQID_DRAFT					= 0x0001;
	public static final int		EPS_MQID_NORMAL					= 0x0002;
	public static final int		EPS_MQID_HIGH					= 0x0004;
	/**
	 * ORs all four quality bits: 0x80 | 0x01 | 0x02 | 0x04 = 0x87 (135), so ALL & EPS_MQID_HIGH is
	 * non-zero, and so is ALL & EPS_MQID_BEST_PLAIN.
	 */
	public static final int		EPS_MQID_ALL					= 0x0080 | EPS_MQID_DRAFT |EPS_MQID_NORMAL | EPS_MQID_HIGH;
	public static final int		EPS_MQID_BEST_PLAIN				= 0x0080;
	
	/**
	 * NOT_SPEC is 0, meaning no source bit. Below it, REARMANUAL (0x10) and CDTRAY (0x08) are
	 * declared out of numeric order, but no two sources share a bit, so a mask of several sources
	 * splits back into each one.
	 */
	public static final int		EPS_MPID_NOT_SPEC				= 0x0000;
	
	
	public static final int		EPS_MPID_REAR					= 0x0001;
	
	public static final int		EPS_MPID_FRONT1					= 0x0002;
	public static final int		EPS_MPID_FRONT2					= 0x0004;
	public static final int		EPS_MPID_REARMANUAL				= 0x0010;
	public static final int		EPS_MPID_CDTRAY					= 0x0008;

	public static final int		EPS_MPID_FRONT3					= 0x0020;
	public static final int		EPS_MPID_FRONT4					= 0x0040;
	public static final int		EPS_MPID_AUTO					= 0x0080;
	public static final int		EPS_MPID_ROLL					= 0x0100;
	public static final int		EPS_MPID_MANUAL2				= 0x0200;
	public static final int		EPS_MPID_MPTRAY_IJ				= 0x0400;
	public static final int		EPS_MPID_HIGHCAP				= 0x0800;
	public static final int		EPS_MPID_MPTRAY					= 0x8000;

	/**
	 * The n-in-1 border values sit at bits 16 to 18 (0x10000, 0x20000, 0x40000), clear of the low
	 * layout ids 0x1 to 0x8, so both kinds fit in one int without overlap; EPS_MLID_BORDERS_1 is 0
	 * and adds no bit.
	 */
	public static final int		EPS_MLID_BORDERS_2in1			= 0x00010000;
	public static final int		EPS_MLID_BORDERS_4in1_Z			= 0x00020000;
	public static final int		EPS_MLID_BORDERS_4in1_N			= 0x00040000;
	public static final int		EPS_MLID_BORDERS_1				= 0x0000;
	
	/**
	 * EPS_MLID_CUSTOM and EPS_MLID_BORDERS_1 are both 0, so a zero layout value does not show
	 * which one was meant. DIVIDE16 (0x08) and CDLABEL (0x04) are declared out of order but are
	 * separate bits.
	 */
	public static final int		EPS_MLID_CUSTOM					= 0x0000;
	public static final int		EPS_MLID_BORDERLESS				= 0x0001;
	public static final int		EPS_MLID_BORDERS				= 0x0002;
	public static final int		EPS_MLID_DIVIDE16 				= 0x0008;
	public static final int		EPS_MLID_CDLABEL				= 0x0004;
	
	public static final int		EPS_PRNST_IDLE					= 0;
	public static final int		EPS_PRNST_PRINTING				= 1;
	public static final int		EPS_PRNST_BUSY					= 2;
	public static final int		EPS_PRNST_CANCELLING			= 3;
	public static final int		EPS_PRNST_ERROR					= 4;
	
	/**
	 * At 200 it lies above both printer error ranges, the numbered errors 1 to 51 and the 100 to
	 * 108 group, so it collides with neither.
	 */
	public static final int		EPS_PRNERR_ANY					= 200;
	
	public static final int		EPS_PRNERR_BUSY					= 100;
	public static final int		EPS_PRNERR_FACTORY				= 101;
	public static final int		EPS_PRNERR_COMM3				= 102;
	public static final int		EPS_PRNERR_CEMPTY				= 103;
	public static final int		EPS_PRNERR_CFAIL				= 104;
	public static final int		EPS_PRNERR_TRAYCLOSE			= 105;
	public static final int		EPS_PRNERR_CDGUIDECLOSE			= 106;
	public static final int		EPS_PRNERR_JPG_LIMIT			= 107;
	public static final int		EPS_PRNERR_DISABEL_CLEANING		= 108;
	
	/**
	 * General printer errors run without gaps from 1 to 51, each value used once.
	 */
	public static final int		EPS_PRNERR_GENERAL				= 1;
	public static final int		EPS_PRNERR_FATAL				= 2;
	public static final int		EPS_PRNERR_INTERFACE			= 3;
	public static final int		EPS_PRNERR_COVEROPEN			= 4;
	public static final int		EPS_PRNERR_PAPERJAM				= 5;
	public static final int		EPS_PRNERR_INKOUT				= 6;
	public static final int		EPS_PRNERR_PAPEROUT				= 7;
	public static final int		EPS_PRNERR_SIZE_TYPE_PATH		= 8;
	
	public static final int		EPS_PRNERR_SERVICEREQ			= 9;
	public static final int		EPS_PRNERR_DOUBLEFEED			= 10;
	public static final int		EPS_PRNERR_INKCOVEROPEN			= 11;
	public static final int		EPS_PRNERR_NOTRAY				= 12;
	public static final int		EPS_PRNERR_CARDLOADING			= 13;
	public static final int		EPS_PRNERR_CARTRIDGEOVERFLOW	= 14;
	
	public static final int		EPS_PRNERR_BATTERYVOLTAGE		= 15;
	public static final int		EPS_PRNERR_BATTERYTEMPERATURE	= 16;
	public static final int		EPS_PRNERR_BATTERYEMPTY			= 17;
	public static final int		EPS_PRNERR_SHUTOFF				= 18;
	public static final int		EPS_PRNERR_NOT_INITIALFILL		= 19;
	public static final int		EPS_PRNERR_PRINTPACKEND			= 20;
	public static final int		EPS_PRNERR_SCANNEROPEN			= 21;
	public static final int		EPS_PRNERR_CDRGUIDEOPEN			= 22;
	public static final int		EPS_PRNERR_CDDVDCONFIG			= 23;
	public static final int		EPS_PRNERR_CDREXIST_MAINTE		= 24;
	public static final int		EPS_PRNERR_FEEDERCLOSE			= 25;
	public static final int		EPS_PRNERR_3DMEDIA_FACE			= 26;
	public static final int		EPS_PRNERR_3DMEDIA_DIRECTION	= 27;
	
	public static final int		EPS_PRNERR_MANUALFEED_SET_PAPER		= 28;
	public static final int		EPS_PRNERR_MANUALFEED_SET_PAPER_NOLCD		= 29;
	public static final int		EPS_PRNERR_MANUALFEED_FAILED		= 30;
	public static final int		EPS_PRNERR_MANUALFEED_FAILED_NOLCD		= 31;
	public static final int		EPS_PRNERR_MANUALFEED_EXCESSIVE		= 32;
	public static final int		EPS_PRNERR_MANUALFEED_EXCESSIVE_NOLCD		= 33;
	public static final int		EPS_PRNERR_CDDVDCONFIG_STARTBUTTON	= 34;
	public static final int		EPS_PRNERR_CDDVDCONFIG_FEEDBUTTON	= 35;
	public static final int		EPS_PRNERR_INTERRUPT_BY_INKEND	= 36;
	public static final int		EPS_PRNERR_ROLLPAPER_TOOSHORT	= 37;
	public static final int		EPS_PRNERR_NO_BATTERY			= 38;
	public static final int		EPS_PRNERR_LOW_BATTERY_FNC		= 39;
	public static final int		EPS_PRNERR_BATTERY_CHARGING		= 40;
	public static final int		EPS_PRNERR_BATTERY_TEMPERATURE_HIGH	= 41;
	public static final int		EPS_PRNERR_BATTERY_TEMPERATURE_LOW	= 42;
	public static final int		EPS_PRNERR_PC_DIRECTION1		= 43;
	public static final int		EPS_PRNERR_PC_FACE1				= 44;
	public static final int		EPS_PRNERR_PC_FACE2				= 45;
	public static final int		EPS_PRNERR_PC_DIRECTION2		= 46;
	public static final int		EPS_PRNERR_REPLACE_MAINTENANCE_BOX	= 47;
	public static final int		EPS_PRNERR_NO_MAINTENANCE_BOX	= 48;

	

	public static final int		EPS_PRNERR_STACKER_FULL			= 49;
	public static final int		EPS_PRNERR_NO_STAPLE			= 50;

	public static final int		EPS_PRNERR_DISABLE_DUPLEX		= 51;
	
	/**
	 * Both timeouts are 60, and EPS_PRB_BYID and EPS_PRB_BYADDR use the same 1 and 2 as
	 * SCAN_PROBE_BY_ID and SCAN_PROBE_BY_IP_ADDR, so the printer and scanner probe modes match in
	 * number though they are separate constants.
	 */
	public static final int		EPS_SEARCH_TIMEOUT				= 60;
	public static final int		EPS_PRB_BYID					= 1;
	public static final int		EPS_PRB_BYADDR					= 2;
	
	
	/**
	 * These are upper case, and String.equals is case-sensitive, so "pdf" would not match
	 * PDF_TYPE.
	 */
	public static final String	PDF_TYPE						= "PDF";
	public static final String	JPEG_TYPE						= "JPEG";
	
	
	/**
	 * At -500001 it is far from the library codes between -1001 and -1306, so it cannot be
	 * mistaken for one of them.
	 */
	public static final int		EPS_ERR_IPPRINTER_CHANGED		= -500001;

	/**
	 * Printer kinds are 1 to 3 with no zero, so 0 matches none of them.
	 */
	public static final int		C_PRINTER_LOCAL					= 1;
	public static final int		C_PRINTER_REMOTE				= 2;
	public static final int		C_PRINTER_IP					= 3;
	
	/**
	 * Two duplex groups share numbers: EPS_DUPLEX_LONG and EPS_DUPLEX_ENABLE are both 1,
	 * EPS_DUPLEX_SHORT and EPS_DUPLEX_ENABLE_BORDERLESS are both 2, and EPS_DUPLEX_NONE is 0 for
	 * either, so a 1 means long-edge or enabled only by context.
	 */
	public static final int		EPS_DUPLEX_LONG					= 1;
	public static final int		EPS_DUPLEX_SHORT				= 2;
	public static final int		EPS_DUPLEX_ENABLE				= 1;
	public static final int		EPS_DUPLEX_ENABLE_BORDERLESS	= 2;
	public static final int		EPS_DUPLEX_NONE					= 0;

	public static final int		EPS_FEEDDIR_PORTRAIT			= 0;
	public static final int		EPS_FEEDDIR_LANDSCAPE			= 1;
	
	
	//keys of SharePrefernce
	public static final String	FIRMWARE_UPDATE_CHECK_TIME		= "FIRMWARE_UPDATE_CHECK_TIME";
	

	public static final int		SCAN_FIND_TIMEOUT				= 60;

	public static final int		SCAN_PROBE_BY_ID				= 1;
	public static final int		SCAN_PROBE_BY_IP_ADDR			= 2;
	
	/**
	 * Scanned-image actions are 1 to 3, and the scan-setting actions continue from 4 to 11, so no
	 * number repeats between these two groups; ACTION_PICK_PRINTER and ACTION_PICK_SCANNER still
	 * share 1 with ACTION_SCANNED_SAVE_FILE.
	 */
	public static final int		ACTION_SCANNED_SAVE_FILE		= 1;
	public static final int		ACTION_SCANNED_EMAIL			= 2;
	public static final int		ACTION_SCANNED_PRINT			= 3;
	
	//Settings in Scanner
	public static final int		ACTION_SCAN_SETTINGS_SOURCE		= 4;
	public static final int		ACTION_SCAN_SETTINGS_IMAGE_TYPE		= 5;
	public static final int		ACTION_SCAN_SETTINGS_RESOLUTION		= 6;
	public static final int		ACTION_SCAN_SETTINGS_2SIDE		= 7;
	public static final int		ACTION_SCAN_SETTINGS_BRIGHTNESS		= 8;
	public static final int		ACTION_SCAN_SETTINGS_GAMMA		= 9;
	public static final int		ACTION_CONNECTED_SIMPLEAP		= 10;
	public static final int		ACTION_SCAN_SETTINGS_SIZE		= 11;
	
	public final static int		DELAY_SEARCH_P2P								= 5;
	
	
	
	/**
	 * Like ".bmp" above, ".jpg" includes the leading dot, so it is appended straight to a base
	 * name: "scan" + SCAN_SAVED_FILE_FORMAT_JPEG gives "scan.jpg".
	 */
	public final static String	SCAN_SAVED_FILE_FORMAT_JPEG 		= ".jpg";
	public final static String	SCAN_NATIVE_OBJECT = "SCAN_NATIVE_OBJECT";
	public final static String	SCAN_SETTINGS_DETAIL_TITLE = "SCAN_SETTINGS_DETAIL_TITLE";
	
	

	public static final String	TAG_PRINTER_REGISTRATION_FAILED	= "printer_registration_failed";

	public static final String	PREFS_INFO_PRINT_SAVE			= "PrintSettingSaved";
	
	public static final String	PREFS_INFO_SIZETYPESET			= "PrintSizeTypeSet";
	/**
	 * Built from PREFS_INFO_SIZETYPESET, giving "PrintSizeTypeSet_PHOTO", and the next line gives
	 * "PrintSizeTypeSet_CAMERACOPY". These mixed-case texts, like "PrintSettingSaved", differ from
	 * their field names.
	 */
	public static final String	PREFS_INFO_SIZETYPESET_PHOTO	= PREFS_INFO_SIZETYPESET + "_PHOTO";
	public static final String	PREFS_INFO_SIZETYPESET_CAMERACOPY = PREFS_INFO_SIZETYPESET + "_CAMERACOPY";

	public static final String	ACT_RESULT						= "ACT_RESULT";
	public static final String	ACT_RESULT_SAVE					= "ACT_RESULT_SAVE";
	public static final String	ACT_RESULT_BACK					= "ACT_RESULT_BACK";

	public static final String	TAG_RED_SSL_VERIFICATION_FAILURE_DIALOG	= "red_ssl_verification_failure_dialog";

	public static final String	LANG							= "LANG";
	public static final String	LANG_NETHERLAND					= "nl";

	/**
	 * A format pattern with one %s slot: String.format(DENSITY_VALUE, 128) gives "[128]".
	 */
	public static final String	DENSITY_VALUE				= "[%s]";

	public static final String	GOOGLE_1						= "Google/1.0";

	public static final int		DELETE_CURRENT_PRINTER			= 201;

	//Logger
	public static final String	LOGGER_LASTEXECTIME_CHECKCOLLECTION		= "LOGGER_LASTEXECTIME_CHECKCOLLECTION";
	public static final String	LOGGER_LASTEXECTIME_SENDLOG				= "LOGGER_LASTEXECTIME_SENDLOG";
	public static final String	LOGGER_DISCARDED						= "LOGGER_DISCARDED";
	public static final String	LOGGER_UUDI								= "LOGGER_UUDI";
	
	
	public static final int		SCREEN_HOME								= 200;
	
	
	
	/**
	 * Its constants carry no explicit numbers, so each one's only number is its ordinal, from 0
	 * for EPS_COLOR_BLACK to 23 for EPS_COLOR_BLACK1. Inserting or reordering entries shifts the
	 * ordinal of every later one, and so changes any value code derives from ordinal().
	 */
	public enum	ColorName{
				EPS_COLOR_BLACK,
				EPS_COLOR_CYAN,
				EPS_COLOR_MAGENTA,
				EPS_COLOR_YELLOW,
				EPS_COLOR_LIGHTCYAN,
				EPS_COLOR_LIGHTMAGENTA,
				EPS_COLOR_LIGHTYELLOW,
				EPS_COLOR_DARKYELLOW,
				EPS_COLOR_LIGHTBLACK,
				EPS_COLOR_RED,
				EPS_COLOR_VIOLET,
				EPS_COLOR_MATTEBLACK,
				EPS_COLOR_LIGHTLIGHTBLACK,
				EPS_COLOR_PHOTOBLACK,
				EPS_COLOR_CLEAR,
				EPS_COLOR_GRAY,
				EPS_COLOR_UNKNOWN,
				EPS_COLOR_BLACK2,
				EPS_COLOR_ORANGE,
				EPS_COLOR_GREEN,
				EPS_COLOR_WHITE,
				EPS_COLOR_CLEAN,
				EPS_COLOR_COMPOSITE,
				EPS_COLOR_BLACK1
	 }

	/**
	 * Paper size ids of the print driver (A4 = 0, LETTER = 1, LEGAL = 2, B5 = 5, A3 = 62 and B4 = 63
	 * as the scan and print code name them). EPS_MSID_UNKNOWN (-1) is no size.
	 */
	public enum PaperName {
		/**
		 * Every code from 0 to 79 is used exactly once, plus -1 for EPS_MSID_UNKNOWN, so a code
		 * maps back to at most one constant. No lookup by code is defined here, so finding the
		 * constant for a number means scanning values().
		 */
		EPS_MSID_A4(0),
		EPS_MSID_LETTER(1),
		EPS_MSID_LEGAL(2),
		EPS_MSID_A5(3),
		EPS_MSID_A6(4),
		EPS_MSID_B5(5),
		EPS_MSID_EXECUTIVE(6),
		EPS_MSID_HALFLETTER(7),
		EPS_MSID_PANORAMIC(8),
		EPS_MSID_TRIM_4X6(9),
		EPS_MSID_4X6(10),
		EPS_MSID_5X8(11),
		EPS_MSID_8X10(12),
		EPS_MSID_10X15(13),
		EPS_MSID_200X300(14),
		EPS_MSID_L(15),
		EPS_MSID_POSTCARD(16),
		EPS_MSID_DBLPOSTCARD(17),
		EPS_MSID_ENV_10_L(18),
		EPS_MSID_ENV_C6_L(19),
		EPS_MSID_ENV_DL_L(20),
		EPS_MSID_NEWEVN_L(21),
		EPS_MSID_CHOKEI_3(22),
		EPS_MSID_CHOKEI_4(23),
		EPS_MSID_YOKEI_1(24),
		EPS_MSID_YOKEI_2(25),
		EPS_MSID_YOKEI_3(26),
		EPS_MSID_YOKEI_4(27),
		EPS_MSID_2L(28),
		EPS_MSID_ENV_10_P(29),
		EPS_MSID_ENV_C6_P(30),
		EPS_MSID_ENV_DL_P(31),
		EPS_MSID_NEWENV_P(32),
		EPS_MSID_MEISHI(33),
		EPS_MSID_BUZCARD_89X50(34),
		EPS_MSID_CARD_54X86(35),
		EPS_MSID_BUZCARD_55X91(36),
		EPS_MSID_ALBUM_L(37),
		EPS_MSID_ALBUM_A5(38),
		EPS_MSID_PALBUM_L_L(39),
		EPS_MSID_PALBUM_2L(40),
		EPS_MSID_PALBUM_A5_L(41),
		EPS_MSID_PALBUM_A4(42),
		EPS_MSID_HIVISION(43),
		EPS_MSID_KAKU_2(44),
		EPS_MSID_ENV_C4_P(45),
		EPS_MSID_B6(46),
		EPS_MSID_KAKU_20(47),
		EPS_MSID_A5_24HOLE(48),
		EPS_MSID_CHOKEI_40(49),
		EPS_MSID_QUADRAPLEPOSTCARD(50),
		EPS_MSID_YOKEI_0(51),
		EPS_MSID_ENV_C5_P(52),
		EPS_MSID_YOKEI_6(53),
		EPS_MSID_MEXICO_OFICIO(54),
		EPS_MSID_OFICIO9(55),
		EPS_MSID_INDIAN_LEGAL(56),
		EPS_MSID_A3NOBI(57),
		/**
		 * A3 (62) and B4 (63) are declared before USB (58), so from EPS_MSID_A3 onward ordinal()
		 * no longer equals the code: A3's ordinal is 58 while its code is 62.
		 */
		EPS_MSID_A3(62),
		EPS_MSID_B4(63),
		EPS_MSID_USB(58),
		EPS_MSID_11X14(59),
		EPS_MSID_B3(60),
		EPS_MSID_A2(61),
		EPS_MSID_USC(64),
		EPS_MSID_10X12(65),
		EPS_MSID_12X12(66),
		EPS_MSID_SP1(67),
		EPS_MSID_SP2(68),
		EPS_MSID_SP3(69),
		EPS_MSID_SP4(70),
		EPS_MSID_SP5(71),
		EPS_MSID_16K(72),
		EPS_MSID_8K(73),
		EPS_MSID_SRA3(74),
		EPS_MSID_12X18(75),
		EPS_MSID_8_5X13(76),
		EPS_MSID_USER(77),
		EPS_MSID_HALFCUT(78),
		EPS_MSID_16X20(79),
		/**
		 * Declared last, with ordinal 80 but code -1, below every real size code.
		 */
		EPS_MSID_UNKNOWN(-1);

		/**
		 * Final and set once by the constructor, so each constant keeps its code for the life of
		 * the program.
		 */
		private final int code;

		/**
		 * Enum constructors are implicitly private in Java, so codes come only from the constant
		 * list above.
		 */
		PaperName(int code) {
			this.code = code;
		}

		/**
		 * Returns the driver number, not the ordinal; for this enum the two differ from
		 * EPS_MSID_A3 onward.
		 */
		public int getCode() {
			return code;
		}
	}

	/**
	 * Paper type ids of the print driver.
	 */
	public enum MediaName {
		/**
		 * Codes run 0 to 49 in declaration order, so each code here equals its ordinal. getCode()
		 * still gives the right value if an entry is ever inserted out of order, while ordinal()
		 * would not.
		 */
		EPS_MTID_PLAIN(0),
		EPS_MTID_IRON(1),
		EPS_MTID_PHOTOINKJET(2),
		EPS_MTID_MATTE(3),
		EPS_MTID_PHOTO(4),
		EPS_MTID_MINIPHOTO(5),
		EPS_MTID_PGPHOTO(6),
		EPS_MTID_PSPHOTO(7),
		EPS_MTID_PLPHOTO(8),
		EPS_MTID_ARCHMATTE(9),
		EPS_MTID_WATERCOLOR(10),
		EPS_MTID_ECOPHOTO(11),
		EPS_MTID_VELVETFINEART(12),
		EPS_MTID_HAGAKIRECL(13),
		EPS_MTID_HAGAKIINKJET(14),
		EPS_MTID_PHOTOINKJET2(15),
		EPS_MTID_MATTEMEISHI(16),
		EPS_MTID_HAGAKIATENA(17),
		EPS_MTID_ENVELOPE(18),
		EPS_MTID_PLATINA(19),
		EPS_MTID_ULTRASMOOTH(20),
		EPS_MTID_SFHAGAKI(21),
		EPS_MTID_PHOTOSTD(22),
		EPS_MTID_GLOSSYHAGAKI(23),
		EPS_MTID_GLOSSYPHOTO(24),
		EPS_MTID_GLOSSYCAST(25),
		EPS_MTID_THICKPAPER(26),
		EPS_MTID_BSMATTE_DS(27),
		EPS_MTID_3D(28),
		EPS_MTID_LCPP(29),
		EPS_MTID_PREPRINTED(30),
		EPS_MTID_LETTERHEAD(31),
		EPS_MTID_RECYCLED(32),
		EPS_MTID_COLOR(33),
		EPS_MTID_BUSINESS_PLAIN(34),
		EPS_MTID_PLAIN_ROLL_STICKER(35),
		EPS_MTID_GROSSY_ROLL_STICKER(36),
		EPS_MTID_PLAIN1(37),
		EPS_MTID_PLAIN2(38),
		EPS_MTID_THICKPAPER1(39),
		EPS_MTID_THICKPAPER2(40),
		EPS_MTID_THICKPAPER3(41),
		EPS_MTID_THICKPAPER4(42),
		EPS_MTID_THICKPAPER5(43),
		EPS_MTID_HIGH_QUALITY_PLAIN(44),
		EPS_MTID_BS_HALFGLOSSY_DS(45),
		EPS_MTID_CDDVD(46),
		EPS_MTID_CDDVDHIGH(47),
		EPS_MTID_PLOOFING_WHITE_MAT(48),
		EPS_MTID_AUTO_PLAIN(49);

		private final int code;

		MediaName(int code) {
			this.code = code;
		}

		/**
		 * Returns code. No mapping from a number back to a MediaName is defined here, so callers
		 * scan values() to find one.
		 */
		public int getCode() {
			return code;
		}
	}

}
