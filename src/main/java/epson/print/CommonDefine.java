/*
 * Holds the app's shared constants in an interface, so a class that implements it, such as
 * DrawCDLabel, uses the names without a prefix. The groups cover message codes, request codes,
 * preference and intent keys, MIME types, file extensions, storage paths and the pieces of a query
 * string. Most values are compile-time constants. The storage paths and the mount flag call
 * Environment, so they are computed once, when the interface is first initialized, and keep those
 * values for the rest of the process.
 */
package epson.print;

import android.os.Environment;

/**
 * Global value Class
 */
public interface CommonDefine {
    /* action */
    int UPDATE_DATA = 0;
    int SAVE_BITMAP = 1;
    int GOTTOTALPAGE = 2;
    int REFRESH = 3;
    int UPDATE_UI = 4;
    int UPDATE_ZOOMCONTROL = 5;
    int UPDATE_GALLERY = 6;
    int UPDATE_COUNT_IMAGE = 9;
    int START_PREVIEW = 11;
    int OPEN_PDF = 13;
    int ADD_PHOTO_PRINT = 17;
    int UPDATE_STATE_VIEW = 18;
    /**
     * Codes in this list are not unique: ON_BACK and UPDATE_STATE_VIEW are both 18, and 19, 20, 21
     * and 33 are each used twice. A switch over these values can hold only one case label per
     * number, so a handler must know which screen sent the message.
     */
    int ON_BACK = 18;
    int NEWPHOTO = 19;
    int MOVESTART = 19;
    int INITVIEW = 20;
    int END_CONVERT = 20;
    int MOVEEND = 21;
    int UPDATE_BUTTON_TEXT_VIEW = 21;
    int START_PRINT = 22;
    int END_POLLING_PREVIEW = 32;
    int UPDATE_PRINTSETTINGS = 33;
    int GETSIZEMAX = 33;
    int DISSDIALOG = 34;
    int SHOW_EC_ERROR_DIALOG = 39;
    int REDRAW_PREVIEW = 50;
    int ALL_REFRESH = 111;
    int ALL_REFRESH_FINISH = 112;
    int ALL_REFRESH_START = 113;
    int ALL_REFRESH_DRAW_END = 114;

    /* request code */
    int SELECT_IMAGE = 1;
    int ADD_SCANNER = 4;
    int ADD_PHOTO = 22;
    int LOAD_IMAGE = 17;
    int CDRadiusIn = 43;
    int CDRadiusOut = 116;
    int PICTURE_HEIGHT = 150;
    int PICTURE_WIDTH = 150;
    int ITEM_WIDTH = 96;
    int ITEM_HEIGHT = 96;
    /**
     * Each version name is paired with its release number as a dotted string. As strings they
     * order correctly with compareTo only while every part is one digit, e.g. "2.3.3" sorts before
     * "3.0.0".
     */
    String CUPCAKE = "1.5.0"; // API 3
    String DONUT = "1.6.0"; // API 4
    String ECLAIR = "2.0.0"; // API 5
    String ECLAIR_0_1 = "2.0.1"; // API 6
    String ECLAIR_MR1 = "2.1.0"; // API 7
    String FROYO = "2.2.0"; // API 8
    String GINGERBREAD = "2.3.0"; // API 9
    String GINGERBREAD_MR1 = "2.3.3"; // API 10
    String HONEYCOMB = "3.0.0"; // API 11
    String HONEYCOMB_R1 = "3.1.0"; // API 12
    String HONEYCOMB_R2 = "3.2.0"; // API 13
    String FILE_NAME = "fileName";
    String FILE_SECURE_INSDCARD = ".android_secure";
    String APP_NAME = "Google/1.0";
    String DEVICE_INFO = "DeviceInfo";
    String URL = "url";
    String PREFS_NAME_PATH = "path_photo";
    String PREFS_NAME_COUNT_NUMBER = "CountNumber";
    String STR_SETTING_PHOTO = "strSettingPhoto";
    String STR_SETTING_PHOTO_NUMBER = "strSettingPhotoNumber";
    String STYPE = "typeprint";
    String DOWNLOAD_PATH = "downloadPath";
    String DOC_SERVICE = "writely";
    String GOOGLE_TYPE = "com.google";
    String EPSON = "EPSON";
    String COLOR_CURRENT = "current color";
    String SETTING_PHOTO = "settingPhoto";
    String GOOGLE = "google";
    String SPREADSHEETS = "spreadsheets";
    String GOOGLEUSERCONTENT = "googleusercontent";
    // BUTTON NAME
    String OK = "OK";
    String CANCEL = "Cancel";
    String ACC_NAME = "accountName";
    // PRINT TYPE
    String IMAGE_TYPE_PNG = "image/png";
    String IMAGE_TYPE_HEIC = "image/heic";
    String IMAGE_TYPE_HEIF = "image/heif";
    String IMAGE_TYPE = "image/jpeg";
    String IMAGE_TYPE_BMP = "image/bmp";
    String IMAGE_TYPE_BMP_NEW = "image/x-ms-bmp";
    /**
     * Extensions are lowercase and carry their leading dot, so an endsWith test misses a name such
     * as "A.JPG" unless the name is lowercased first.
     */
    String FileType_HEIF = ".heic";
    String FileType_PDF = ".pdf";
    String FileType_TXT = ".txt";
    String FileType_JPG = ".jpg";
    String FileType_JPEG = ".jpeg";
    String FileType_PNG = ".png";
    String FileType_BMP = ".bmp";
    String FileType_HTML_1 = ".htm";
    String FileType_HTML_2 = ".html";
    String FileType_CSV = ".csv";
    String FileType_EXCEL_1 = ".xls";
    String FileType_EXCEL_2 = ".xlsx";
    String FileType_POWERPOINT_1 = ".ppt";
    String FileType_POWERPOINT_2 = ".pptx";
    String FileType_WORD_1 = ".doc";
    String FileType_WORD_2 = ".docx";
    String FileType_RTF = ".rtf";
    String TEXT_TYPE = "text/plain";
    String DOC_TYPE_1 = "application/msword";
    String DOCX_TYPE_2 = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    String RTF_TYPE = "application/rtf";
    String RTF_TYPE_NEW = "text/rtf";
    String PDF_TYPE = "application/pdf";
    String EXCEL_TYPE_1 = "application/vnd.ms-excel";
    String EXCEL_TYPE_2 = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    String POWERPOINT_TYPE_1 = "application/vnd.ms-powerpoint";
    String POWERPOINT_TYPE_2 = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    String CSV_TYPE = "text/csv";
    String CSV_TYPE_NEW = "text/comma-separated-values";
    String HTML_TYPE = "text/html";
    /**
     * External storage is read once here, and the folders below are plain string joins on it. For
     * example, PRINT_TEMP_FOLDER is DEFAULT_DIR followed by "/Android/data/epson/temp/print/temp".
     */
    String DEFAULT_DIR = Environment.getExternalStorageDirectory().getPath();
    String DEFAULT_FOLDER = DEFAULT_DIR + "/Android/data/epson";
    String EPSONIPRINT_FOLDER = DEFAULT_DIR + "/Epson iPrint/";
    /**
     * Captured once at interface initialization, so it reports the storage state of that moment
     * and does not follow a later mount or unmount. Call Environment.getExternalStorageState()
     * again for a current answer.
     */
    boolean IS_MEDIAMOUNTED = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    // working folders, all below DEFAULT_TEMP_FOLDER (the start deletes it and makes them again)
    String DEFAULT_TEMP_FOLDER = DEFAULT_FOLDER + "/temp";
    String TEMP_VIEW_FOLDER = DEFAULT_TEMP_FOLDER + "/tempView";
    String PRINT_FOLDER = DEFAULT_TEMP_FOLDER + "/print";
    String PRINT_TEMP_FOLDER = PRINT_FOLDER + "/temp";
    String THUMBNAIL_FOLDER = DEFAULT_TEMP_FOLDER + "/thumbnail";
    /**
     * Only this path, SCAN_SCANNED_IMAGE_PATH and EPSONIPRINT_FOLDER end with a slash, so a file
     * name is appended to them directly. The other folder paths need SLASH in between.
     */
    String EPSONIPRINT_DOWNLOAD_FOLDER = DEFAULT_TEMP_FOLDER + "/download/";
    String SCAN_SCANNED_IMAGE_PATH = DEFAULT_TEMP_FOLDER + "/tempScan/";
    // the printer's supported media, kept across starts
    String SUPPORT_MEDIA_FOLDER = DEFAULT_FOLDER + "/media";
    /**
     * The three .dat files live in SUPPORT_MEDIA_FOLDER, which sits beside DEFAULT_TEMP_FOLDER and
     * not inside it, so removing the temp tree leaves them in place.
     */
    String SUPPORTED_MEDIA = SUPPORT_MEDIA_FOLDER + "/supported_media.dat";
    String SAVE_SUPPORTED_MEDIA = SUPPORT_MEDIA_FOLDER + "/save_supported_media.dat";
    String PRE_SUPPORTED_MEDIA = SUPPORT_MEDIA_FOLDER + "/pre_supported_media.dat";
    String IMAGE_TEMP = ".temp";// name of temporary image
    String ARD = "ARD";
    String FILE_PATH = "FILE_PATH";
    String CONVERTED_PAGE = "CONVERTED_PAGE";
    String PREFS_NAME_PRESCAN_COUNT_NUMBER = "PreScanCountNumber";
    /* split string to get the value info printer */
    String ARDAPINUM = "1.0.";
    String ARDAPI = "ARDAPI";
    String EQUAL_MARK = "=";
    String QUESTION_MARK = "?";
    String PRN = "&PRN=";
    String CN2 = "&CN2=";
    String CTC = "&CTC=";
    String OSC = "&OSC=";
    String OSV = "&OSV=";
    String CLK = "&CLK=9";
    String PSI4 = "&PSI4=";
    String LG2 = "LG2=";
    String OATR = "&OATR=";
    String SID = "&SID=";
    /* change orientation */
    int CHANGE_ORENTATION = 5;
    /* ViewAlbum mode */
    int VIEW_ALBUM = 0;
    int VIEW_WEB = 2;
    int CAMERA = 1;
    int DOUBLE_TAB = 8;
    int BODERLESS = 1;
    int BODER = 2;
    int CD_BODER = 4;
    /* Chosen Image mode */
    int FROM_PHOTO = 0;
    int FROM_SCAN = 1;
    int FROM_WEB = 2;
    int FROM_DOCUMENT = 3;
    int PERFORM_PRINT = 5;
    int DOCUMENT = 5;
    int SETTING = 6;
    int END_SCAN = 6;
    int OPEN_ERROR = 6;
    int FINISH = 7;
    int HELP = 7;
    int FIRST_ZOOMCONTROL = 7;
    int INIT = 10;
    int PICTURE_RESULT = 0;
    int PASSPROTECTED = 1;
    int CONVERT_FINISH = 2;
    int START_CONVERT = 4;
    int END_PRINT = 4;
    int END_SETTING = 8;
    int ID_SAVEIMAGE = 0;
    int ID_VIEWIMAGE = 1;
    int ID_VIEWPDF = 2;
    int ID_VIEWDOCUMENT = 3;
    int SETTING_DONE = 3;
    String IMAGE_EXTENSIVE_1 = ".jpg";
    String IMAGE_EXTENSIVE_2 = ".png";
    String IMAGE_EXTENSIVE_4 = ".bmp";
    String IMAGE_EXTENSIVE_7 = ".jpeg";
    int CONVERTED_OK = 0;
    int CONVERTED_OK_EC = 31;
    // Bundle key to create dialog fragment
    String RE_SEARCH = "RE_SEARCH";
    String START_FIRMWARE_FROM_HOME = "START_FIRMWARE_FROM_HOME";
    // Bundle key
    String EXTRA_URL = "extra_url";
    // Intent key
    String SEND_DOCUMENT_VIEW = "send document";
    String EXTRA_DOCFILENAME = "extraDocFile";
    String SAVE_URL = "SaveUrl";
    // media
    String MNT = "/mnt";
    String MOUNT_DIR = "/mnt/";
    String ALBUM = "album";
    // language subtags
    String CHINA_COUNTRY_SUBTAG = "CN";
    String TAIWAN_COUNTRY_SUBTAG = "TW";
    String CHINA_LANGUAGE_SUBTAG = "zh";
    String JAPANESE_LANGUAGE_SUBTAG = "ja";
    String ENGLISH_LANGUAGE_SUBTAG = "en";
    String INDONESIAN_LANGUAGE_OLDSUBTAG = "in";
    String INDONESIAN_LANGUAGE_SUBTAG = "id";
    String FRENCH_LANGUAGE_SUBTAG = "fr";
    String GERMAN_LANGUAGE_SUBTAG = "de";
    String PORTUGUESE_LANGUAGE_SUBTAG = "pt";
    String RUSSIAN_LANGUAGE_SUBTAG = "ru";
    String SPANISH_LANGUAGE_SUBTAG = "es";
    String KOREAN_LANGUAGE_SUBTAG = "ko";
    String NETHERLAND_LANGUAGE_SUBTAG = "nl";
    String ITALIAN_LANGUAGE_SUBTAG = "it";
    // script tag
    String TRADITIONAL_CHINESE_SCRIPT_TAG = "hant";
    String REMOTE_OPERATION_UUID = "UUID";
    /**
     * Holds one %s, filled in with String.format to give the path segment before the closing
     * slash.
     */
    String PRINTER_SUPPORT_URL = "https://support.printvendor.example/appinfo/iprint/%s/";
    // External storage of thumbnail
    String FILE_THUMBNAIL = "/dcim/.thumbnails";
    int PRINT_PHOTO = 0;
    int PRINT_WEB = 1;
    int PREVIEW_MODE = 0;
    int PRINT_MODE = 1;
    int MAX_PRINT_FILE = 2;
    int PRINTER_CHANGED = 5;
    String HTTP_PREFIX = "http://";
    String URL_INK = "buyink";
    String URL_TUTORIAL = "iPrintOtherInfo";
    String URL_ONLINE_REGISTRATION = "eRegistration";
    String URL_FAQ = "iprt";
    String URL_PRIVACY = "https://www.cloudprint.example/privacyw";
    /* expire time if not receive event of printing progress */
    long PRINTING_PROGRESS_TIMEOUT = 60000;
    String EXEL_SERVICE = "wise";
    /**
     * 1024 * 1024 = 1,048,576. The product is computed in int and widened to long, well within
     * range.
     */
    long MAX_SIZE_FILE = 1024 * 1024;
    int EPSON_VENDERID = 1208;
    String NO_PRINT = "InkjetCommon";
    // constant define
    String SLASH = "/";
    String UNDER_BAR = "_";
    String SPACE = " ";
    String DOT = ".";
    String LOG = "logging";
    String headUrl = "https://go.printvendor.example/redirect.aspx?";
    String NUMBER_IMAGE = "Number_image";
    String SELECTED_IM = "selected_image";
    String INFO_IMAGE = "Info Image";
    int REQUEST_SETTING = 254;
    int REQUEST_PRINT = 255;
    String DEFAULT_IMGANE_NAME = "image_";
    int STARTTHREADSAVE = 239;
    /**
     * A SimpleDateFormat pattern that gives 15 characters: four-digit year, month and day, a
     * hyphen, then 24-hour hours, minutes and seconds. Results therefore sort in time order as
     * plain text.
     */
    String DATE_AND_TIME_PATTERN = "yyyyMMdd-HHmmss";
    int DEFAULT_STARTPAGE = 1;// first page when we want to preview
    int DEFAULT_ENDPAGE = 1;
    int START_POLLING_PREVIEW = 30;
    String PREFS_INFO_PRINT = "PrintSetting";
    String PREFS_INFO_COPY = "CopySetting";
    String ImageExist = "ImageExist";
    String PREFS_INFO_REPEAT_COPY = "RepeatCopySetting";
    int ADD_PHOTO_CODE = 21;
    int REQUEST_CODE_LOCATION_PERMISSION = 14;
    int REQUEST_CODE_NEARBY_PERMISSION = 16;
}
