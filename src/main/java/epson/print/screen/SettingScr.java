/*
 * An Android activity for choosing a printer and editing the print settings for a document or
 * photo job: paper size and type, layout, quality, paper source, color, duplex, feed direction,
 * print date, copies, brightness, contrast, saturation and page range. loadConfig fills fields and
 * labels from stored PrintSetting values; when a printer is set, mHandler runs a message chain
 * (PROBE_PRINTER, then the service callback, then GET_SUPPORTED_MEDIA through GET_DUPLEX to
 * GET_ADVANCED) that asks the bound IEpsonService which options fit the current size/type indexes
 * and moves each value into that list. Three supported-media files (saved, working, previous) are
 * copied among each other, with undoFlag choosing commit or restore at the end of the chain. The
 * save button writes everything back and returns SETTING_DONE; the back button restores the saved
 * media file and rolls printer registrations back.
 */
package epson.print.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.iprint.prtlogger.PrintLogger;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.Utils;
import epson.print.CommonDefine;
import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.MediaInfo;

import java.io.File;
import java.util.ArrayList;

public class SettingScr extends Activity implements View.OnClickListener {
	// DEFINE
	public static final String TAG = "PrintSetting";
	/**
	 * Return codes from the service; EPS_ERR_NONE is success, and the three failure codes here,
	 * together with a few literal codes in GET_SUPPORTED_MEDIA, lead to the error dialog.
	 */
	private final int EPS_ERR_NONE = 0;
	private final int EPS_ERR_OPR_FAIL = -1000;
	private final int EPS_ERR_COMM_ERROR = -1100;
	private final int EPS_ERR_PRINTER_NOT_SET = -1351;
	
	/**
	 * Bounds for the brightness, contrast and saturation steppers; a button is disabled once its
	 * value reaches the matching end.
	 */
	private final int COLOR_VALUE_MIN = -50;
	private final int COLOR_VALUE_MAX = 50;
	
	/**
	 * Request codes that tell onActivityResult which child screen is returning: printer search,
	 * option detail or page range.
	 */
	private static final int REQUEST_CODE_PRINTER = 0;
	private static final int REQUEST_CODE_INFO = 1;
	private static final int REQUEST_CODE_PAGE_RANGE = 2;
	/**
	 * Extra keys read from the printer search screen's result Intent.
	 */
	private static final String EXTRA_PRINTER = "myprinter";
	private static final String EXTRA_SIMPLEAP = "simpleap";

	/**
	 * Printer language value; starts at 1, is read from the stored printer and later from the
	 * service, and decides the feed direction row (2 or 3), the color adjustment section (1) and a
	 * forced feed direction (4).
	 */
	private int lang = 1;
	/**
	 * Replaced in onCreate by the PRINT_DOCUMENT extra, which defaults to false, so a launch
	 * without that extra edits photo settings.
	 */
	private boolean isDocumentSetting = true;
	/**
	 * Page count from the caller; passed to the page range screen, and a value of 1 hides the page
	 * range arrow.
	 */
	private int sheets = 1;
	/**
	 * Result code handed back to the caller when the user saves.
	 */
	private final int SETTING_DONE = 3;

	/**
	 * Copies stepper bounds, inclusive: 1 to 30.
	 */
	private final int COPIES_MIN = 1;
	private final int COPIES_MAX = 30;

	boolean isInfoAvai = false;
	
	private boolean disablePrintArea = false;
	/**
	 * Printer chosen on the search screen; saveChanged uses its name when storing Wi-Fi Direct
	 * connect info.
	 */
	private MyPrinter printer = null;
	/**
	 * Limits the simple-AP reconnect in PROBE_PRINTER to one attempt until a local connection
	 * works again.
	 */
	private boolean isTryConnectSimpleAp = false;
	/**
	 * Set when PROBE_PRINTER starts a simple-AP reconnect and stops; onResume then restarts the
	 * option load.
	 */
	private boolean isRetryAfterConnectSimpleAp = false;
	/**
	 * Three states read by saveChanged: null leaves the Wi-Fi Direct info alone, an empty string
	 * resets it, and a non-empty SSID stores it.
	 */
	private String autoConnectSsid = null;
	private Context mContext = null;
	private boolean enableShowPreview = false;
	/**
	 * True makes GET_ADVANCED copy the previous supported-media file back over the working one;
	 * false commits working to previous. Any failed or null service reply sets it, and each fresh
	 * load clears it.
	 */
	boolean undoFlag = true;

	private IEpsonService mEpsonService = null;
	/**
	 * Registers mCallback as soon as the service binds, so search results and status reach this
	 * screen; the disconnect path unregisters it before dropping the reference.
	 */
	private ServiceConnection mEpsonConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			EPLog.v("SettingScr", "onServiceDisconnected");
			try {
				mEpsonService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mEpsonService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mEpsonService = IEpsonService.Stub.asInterface(service);
			EPLog.v("SettingScr", "onServiceConnected");
			if (mEpsonService != null) {
				try {
					mEpsonService.registerCallback(mCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// media support
	private final int GET_SUPPORTED_MEDIA = 0;
	/**
	 * Message codes for mHandler; each GET_ step ends by posting the next one, and codes with no
	 * case reach the default branch.
	 */
	private final int GET_PAPER_SIZE = 1;
	private final int GET_PAPER_TYPE = 2;
	private final int GET_LAYOUT = 3;
	private final int GET_QUALITY = 4;
	private final int GET_PAPER_SOURCE = 5;
	private final int GET_COLOR = 6;

	private final int SEARCH_BY_ID = 7;
	private final int GET_DUPLEX = 32;
	private final int GET_ADVANCED = 64;
	private final int SEARCH_ERROR = 16;
	private final int PROBE_PRINTER = 17;
	private final int SHOW_ERROR_DIALOG = 18;

	/**
	 * Positions of paperSize and paperType in the lists the service last returned; later service
	 * queries and the detail screen take them as arguments, and the detail screen returns a new
	 * INDEX.
	 */
	private int sizeIndex = 0;
	private int typeIndex = 0;
	/**
	 * Scratch array that each handler step overwrites with the service reply it is working on.
	 */
	private int[] info = null;

	private int paperSize;
	private int paperType;
	/**
	 * Remembers the paper type chosen for each paper size: putID records a pair, getID recalls the
	 * type when the size changes, and saveChanged persists the table.
	 */
	private MediaInfo.AbstractInfo mPaperSizeType;
	/**
	 * Short-lived lookup from a setting value to a string resource; each use creates a new table
	 * and calls destructor right after reading one id.
	 */
	private MediaInfo.AbstractInfo mLookupTable;
	private int layout;
	private int quality;
	private int paperSource;
	private int color;
	private int duplex;
	private int printerLocation;
	private int feedDirection;
	private int printdate;

	private int copiesValue;

	private int brightnessValue;
	private int contrastValue;
	private int saturationValue;

	private boolean printAll;
	private int startValue;
	private int endValue;

	/**
	 * Option lists from the service, handed to the detail screen; null until loaded, and
	 * resetSettings nulls them again.
	 */
	private int[] paper_source_info = null;
	private int[] color_info = null;
	private int[] paper_size_info = null;
	private int[] paper_type_info = null;
	private int[] layout_info = null;
	private int[] quality_info = null;
	private int[] duplex_info = null;
	
	private TextView printerName;
	private TextView paperSizeInfo;
	private TextView paperTypeInfo;
	private TextView layoutInfo;
	private TextView qualityInfo;
	private TextView paperSourceInfo;
	private TextView colorInfo;
	private TextView duplexInfo;
	private TextView feedDirectionInfo;
	private TextView printDateInfo;

	private TextView copies;
	private Button copiesMinus;
	private Button copiesPlus;

	private TextView brightness;
	private TextView contrast;
	private TextView saturation;
	private Button brightnessMinus;
	private Button brightnessPlus;
	private Button contrastMinus;
	private Button contrastPlus;
	private Button saturationMinus;
	private Button saturationPlus;


	Boolean isNotLoading = true;
	private ProgressBar progressGetOption;

	/**
	 * Identity of the selected printer; passed to the search screen and service and used to
	 * rebuild MyPrinter on save.
	 */
	private String printerId;
	private String printerIp;
	private String printerSerialNo;
	private String printerEmailAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);

		// Binding starts early; handler steps that find mEpsonService still null re-post
		// themselves every 100 ms until the connection arrives.
		bindEpsonService();

		mContext = this;
		isDocumentSetting = getIntent().getBooleanExtra(
				"PRINT_DOCUMENT", false);

		// Only document jobs take a sheet count and the print-area flag from the Intent.
		if (isDocumentSetting) {
			sheets = getIntent().getIntExtra("SHEETS",
					1);
			disablePrintArea = getIntent().getBooleanExtra(
					"PRINTAREA", false);
		}

		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(getString(R.string.str_btn_printer_settings));

		Button b = (Button) findViewById(R.id.save_button);
		b.setText(getString(R.string.str_done));

		printerName = (TextView) findViewById(R.id.printer_name);

		paperSizeInfo = (TextView) findViewById(R.id.paper_size_info);
		paperTypeInfo = (TextView) findViewById(R.id.paper_type_info);
		layoutInfo = (TextView) findViewById(R.id.layout_info);
		qualityInfo = (TextView) findViewById(R.id.quality_info);
		paperSourceInfo = (TextView) findViewById(R.id.paper_source_info);
		
		copies = (TextView) findViewById(R.id.copies);
		copiesMinus = (Button) findViewById(R.id.copies_minus_button);
		copiesPlus = (Button) findViewById(R.id.copies_plus_button);

		colorInfo = (TextView) findViewById(R.id.color_info);
		duplexInfo = (TextView) findViewById(R.id.duplex_info);
		feedDirectionInfo = (TextView) findViewById(R.id.feed_direction_info);
		printDateInfo = (TextView) findViewById(R.id.printdate_info);

		brightness = (TextView)findViewById(R.id.brightness);
		brightnessMinus = (Button) findViewById(R.id.brightness_minus_button);
		brightnessPlus = (Button) findViewById(R.id.brightness_plus_button);

		contrast = (TextView)findViewById(R.id.contrast);
		contrastMinus = (Button) findViewById(R.id.contrast_minus_button);
		contrastPlus = (Button) findViewById(R.id.contrast_plus_button);

		saturation = (TextView) findViewById(R.id.saturation);
		saturationMinus = (Button) findViewById(R.id.saturation_minus_button);
		saturationPlus = (Button) findViewById(R.id.saturation_plus_button);

		progressGetOption = (ProgressBar) findViewById(R.id.progressGetOption);
		
		// Controls whether a remote printer shows the page range row at all; see
		// updateSettingView.
		enableShowPreview = getSharedPreferences(
				"PREFS_EPSON_CONNECT",
				Context.MODE_PRIVATE).getBoolean(
				"ENABLE_SHOW_PREVIEW", false);

		// Must run before updatePrinterIcon, because it sets printerName and printerLocation,
		// which the icon reads.
		loadConfig();

		setClickListener();

		updatePrinterIcon();

		// With a printer set, a saved supported-media file lets the load start at GET_PAPER_SIZE
		// without searching; otherwise the printer is probed first. undoFlag is cleared so a clean
		// run commits the working file.
		if (printerId != null) {
			undoFlag = false;
			if (loadSupportedMediaFile()) {
				mHandler.sendEmptyMessage(GET_PAPER_SIZE);
			} else {
				mHandler.sendEmptyMessage(PROBE_PRINTER);
			}

		} else
			updateSettingView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindEpsonService();
		EPLog.i("SettingScr", "onDestroy");
		// mPaperSizeType is created in loadConfig, which onCreate always runs.
		mPaperSizeType.destructor();
	}

	private void bindEpsonService() {
		EPLog.v("SettingScr", "bindEpsonService");
		// Binding is skipped while a connection is held; the Intent is limited to this app's own
		// package.
		if (mEpsonService == null) {
			bindService(new Intent("epson.print.service.launch_epson_service").setPackage(getPackageName()),
					mEpsonConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void unbindEpsonService() {
		EPLog.v("SettingScr", "unbindEpsonService");
		// The callback is unregistered before unbinding; if unregistering throws, the binding and
		// mEpsonService are kept.
		if (mEpsonService != null) {
			try {
				mEpsonService.unregisterCallback(mCallback);
				unbindService(mEpsonConnection);
				mEpsonService = null;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void setClickListener() {
		copiesMinus.setOnClickListener(this);
		copiesPlus.setOnClickListener(this);
		brightnessMinus.setOnClickListener(this);
		brightnessPlus.setOnClickListener(this);
		contrastMinus.setOnClickListener(this);
		contrastPlus.setOnClickListener(this);
		saturationMinus.setOnClickListener(this);
		saturationPlus.setOnClickListener(this);
		// The page range row only reacts to taps for document jobs.
		if (isDocumentSetting) {
			findViewById(R.id.page_range_setting).setOnClickListener(this);
		}
		findViewById(R.id.printer).setOnClickListener(this);
		findViewById(R.id.paper_size).setOnClickListener(this);
		findViewById(R.id.paper_type).setOnClickListener(this);
		findViewById(R.id.layout).setOnClickListener(this);
		findViewById(R.id.quality).setOnClickListener(this);
		findViewById(R.id.paper_source).setOnClickListener(this);
		findViewById(R.id.color).setOnClickListener(this);
		findViewById(R.id.duplex).setOnClickListener(this);
		findViewById(R.id.feed_direction).setOnClickListener(this);
		findViewById(R.id.printdate).setOnClickListener(this);
		findViewById(R.id.save_button).setOnClickListener(this);
	}

	/**
	 * Reads the current printer and the stored settings for this job kind, sets each field and
	 * shows its label through a fresh lookup table.
	 */
	private void loadConfig() {
		MyPrinter printerInfo = MyPrinter.getCurPrinter(this);
		if (printerInfo != null && printerInfo.getName() != null) {
			printerName.setText(printerInfo.getUserDefName(this));
		} else
			printerName.setText(getString(R.string.str_lbl_title_scan));

		printerId = printerInfo.getPrinterId();
		printerIp = printerInfo.getIp();
		printerSerialNo = printerInfo.getSerialNo();
		printerEmailAddress = printerInfo.getEmailAddress();
		printerLocation = printerInfo.getLocation();
		// A stored location of 0 is shown and queried as location 1; updatePrinterIcon maps 1, 2
		// and 3 to the local, remote and IP icons.
		if (printerLocation == 0)
			printerLocation = 1;

		PrintSetting printsettings = new PrintSetting(
				SettingScr.this,
				isDocumentSetting ? PrintSetting.Kind.document
						: PrintSetting.Kind.photo);
		printsettings.loadSettings();

		mLookupTable = new MediaInfo.PaperSize();
		paperSize = printsettings.paperSizeValue;
		paperSizeInfo.setText(getString(mLookupTable.getStringId(paperSize)));
		mLookupTable.destructor();

		mLookupTable = new MediaInfo.PaperType();
		paperType = printsettings.paperTypeValue;
		paperTypeInfo.setText(getString(mLookupTable.getStringId(paperType)));
		mLookupTable.destructor();

		// Seeds the size-to-type table with the current pair, so returning to this size later
		// recalls this type.
		mPaperSizeType = printsettings.loadPaperSizeTypePear();
		mPaperSizeType.putID(paperSize, paperType);

		mLookupTable = new MediaInfo.Layout();
		layout = printsettings.layoutValue;
		layoutInfo.setText(getString(mLookupTable.getStringId(layout)));
		mLookupTable.destructor();

		mLookupTable = new MediaInfo.Quality();
		quality = printsettings.qualityValue;
		qualityInfo.setText(getString(mLookupTable.getStringId(quality)));
		mLookupTable.destructor();

		mLookupTable = new MediaInfo.PaperSource();
		paperSource = printsettings.paperSourceValue;
		paperSourceInfo.setText(getString(mLookupTable.getStringId(paperSource)));
		mLookupTable.destructor();

		mLookupTable = new MediaInfo.Color();
		color = printsettings.colorValue;
		colorInfo.setText(getString(mLookupTable.getStringId(color)));
		mLookupTable.destructor();

		copiesValue = printsettings.copiesValue;
		copies.setText(String.valueOf(copiesValue));
		// Each button is disabled at its bound, e.g. a stored 30 copies leaves only minus enabled.
		copiesMinus.setEnabled(copiesValue != COPIES_MIN);
		copiesPlus.setEnabled(copiesValue == COPIES_MAX ? false : true);

		brightnessValue = printsettings.brightnessValue;
		contrastValue = printsettings.contrastValue;
		saturationValue = printsettings.saturationValue;

		mLookupTable = new MediaInfo.Duplex();
		duplex = printsettings.duplexValue;
		duplexInfo.setText(getString(mLookupTable.getStringId(duplex)));
		mLookupTable.destructor();

		mLookupTable = new MediaInfo.FeedDirection();
		feedDirection = printsettings.feedDirectionValue;
		feedDirectionInfo.setText(getString(mLookupTable.getStringId(feedDirection)));
		mLookupTable.destructor();
		
		lang = printerInfo.getLang();
		
		// Documents show the range as start..end, e.g. 1..5; photos show the print date setting
		// instead.
		if (isDocumentSetting) {
			printAll = printsettings.printAll;
			startValue = printsettings.startValue;
			endValue = printsettings.endValue;
			((TextView) findViewById(R.id.page_range_value)).setText(new StringBuilder(String.valueOf(startValue)).append("..").append(endValue).toString());
		} else {
			mLookupTable = new MediaInfo.PrintDate();
			printdate = printsettings.printdate;
			printDateInfo.setText(getString(mLookupTable.getStringId(printdate)));
			mLookupTable.destructor();
		}
	}

	/**
	 * Restores the saved supported-media file over both the working and previous copies; returns
	 * true only when the saved file exists and both copies succeed, and false after a logged
	 * failure.
	 */
	private boolean loadSupportedMediaFile() {
		boolean result = false;
		File saveFile = new File(CommonDefine.SAVE_SUPPORTED_MEDIA);
		File tempFile = new File(CommonDefine.SUPPORTED_MEDIA);
		File preFile = new File(CommonDefine.PRE_SUPPORTED_MEDIA);

		EPLog.i(TAG, "call loadSupportedMedia");

		try {
			if (!saveFile.exists()) {
				EPLog.w("loadSupportedMedia", saveFile.getName() + " not exist");
			} else {
				Utils.copyFile(saveFile, tempFile);
				Utils.copyFile(saveFile, preFile);
				result = true;
			}
		} catch (Exception e) {
			EPLog.w("loadSupportedMedia", "failure " + e.getMessage());
		}

		return result;
	}

	/**
	 * Commits by copying the working file over the previous one, or with undo copies previous back
	 * over working. On a copy failure both files are deleted and false is returned.
	 */
	private boolean updateSupportedMediaFile(boolean undo) {
		EPLog.i(TAG, "call updateSupportedMedia");

		File src = new File(CommonDefine.SUPPORTED_MEDIA);
		File dst = new File(CommonDefine.PRE_SUPPORTED_MEDIA);
		boolean result = false;

		// Swapping source and destination turns the commit into a restore.
		if (undo) {
			File temp = src;
			src = dst;
			dst = temp;
		}

		try {
			Utils.copyFile(src, dst);
			result = true;
		} catch (Exception e) {
			
			if (src != null && src.exists()) {
				src.delete();
			}
			if (dst != null && dst.exists()) {
				dst.delete();
			}
			EPLog.w("updateSupportedMediaFile", "failure " + e.getMessage());
		}

		return result;
	}

	/**
	 * Copies the working supported-media file to the saved location after making sure its folder
	 * exists; returns false and logs when the working file is missing or copying fails.
	 */
	private boolean saveSupportedMediaFile() {
		boolean result = false;
		EPLog.i(TAG, "call saveSupportedMedia");
		File src = new File(CommonDefine.SUPPORTED_MEDIA);
		File dst = new File(CommonDefine.SAVE_SUPPORTED_MEDIA);
		new File(CommonDefine.SUPPORT_MEDIA_FOLDER);
		try {
			if (!src.exists()) {
				EPLog.w("updateSupportedMediaFile", src.getName() + " not exist");
			} else {
				epson.print.Util.Utils util = new epson.print.Util.Utils();

				util.createTempFolder(CommonDefine.SUPPORT_MEDIA_FOLDER);
				Utils.copyFile(src, dst);
				result = true;
			}
		} catch (Exception e) {
			EPLog.w("saveSupportedMediaFile", "failure " + e.getMessage());
		}

		return result;
	}

	/**
	 * Persists the whole screen state: marks settings as saved, stores the current printer, writes
	 * every setting and the size/type table, saves the media file, updates Wi-Fi Direct connect
	 * info and commits printer registrations.
	 */
	private void saveChanged() {

		SharedPreferences settings = getSharedPreferences(
				"PrintSetting", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("PrintSettingSaved", 1);
		editor.commit();
		// The placeholder label means no printer, so MyPrinter gets a null name in that case.
		MyPrinter p = new MyPrinter(printerName.getText().equals(
				getString(R.string.str_lbl_title_scan)) ? null : printerName
				.getText().toString(), printerIp, printerId, printerSerialNo, printerEmailAddress, printerLocation);
		p.setLang(lang);
		p.setCurPrinter(SettingScr.this);

		PrintSetting printsettings = new PrintSetting(
				SettingScr.this,
				isDocumentSetting ? PrintSetting.Kind.document
						: PrintSetting.Kind.photo);
		printsettings.paperSizeValue = paperSize;
		printsettings.paperTypeValue = paperType;
		printsettings.layoutValue = layout;
		printsettings.qualityValue = quality;
		printsettings.paperSourceValue = paperSource;
		printsettings.colorValue = color;
		printsettings.duplexValue = duplex;
		printsettings.feedDirectionValue = feedDirection;

		printsettings.copiesValue = copiesValue;
		printsettings.brightnessValue = brightnessValue;
		printsettings.contrastValue = contrastValue;
		printsettings.saturationValue = saturationValue;

		// Document and photo jobs persist different extras, mirroring what loadConfig reads.
		if (isDocumentSetting) {
			printsettings.printAll = printAll;
			printsettings.startValue = startValue;
			printsettings.endValue = endValue;
		} else {
			printsettings.printdate = printdate;
		}

		printsettings.saveSettings();
		printsettings.savePaperSizeTypePear((MediaInfo.PaperSizeType)mPaperSizeType);
		
		saveSupportedMediaFile();
		
	    // autoConnectSsid is only set by the search result or resetSettings, so an untouched
	    // screen leaves Wi-Fi Direct info as it was.
	    if(autoConnectSsid != null) {
	    	if(autoConnectSsid.length() > 0)
	    		WiFiDirectManager.setConnectInfo(this, autoConnectSsid, "printer", printer.getName());
	    	else
	    		WiFiDirectManager.resetConnectInfo(this, "printer");
	    }
	    
		// Commits the IP and remote printer edits that onBackPressed would otherwise roll back.
		EPPrinterManager printerManager = new EPPrinterManager(mContext);
		if (printerManager != null) {
			printerManager.commitIPPrinterInfo();
			printerManager.commitRemotePrinterInfo();
		}
	}


	/**
	 * Opens the option detail screen with the current value, the menu id, both indexes and, for
	 * most menus, the matching option list; the chosen value returns in onActivityResult under
	 * curValue and ID.
	 */
	void launchDetailScreen(int value, int id) {
		Intent i = new Intent("com.epson.launch_printer_info_detail_scr");
		Bundle params = new Bundle();
		params.putInt("ID", id);
		params.putInt("sizeIndex", sizeIndex);
		params.putInt("typeIndex", typeIndex);
		params.putInt("curValue", value);
		params.putBoolean("isDocumentSetting", isDocumentSetting);
		int[] dummy_paper_source_info = null;
		switch (id) {
		case R.id.paper_source:
			dummy_paper_source_info = paper_source_info;
			// A list with at most one source is sent as the single value 128, matching the value
			// onClick passes and the label GET_PAPER_SOURCE shows.
			if (paper_source_info != null && paper_source_info.length <= 1) {
				dummy_paper_source_info = new int[] { 128 };
			}
			params.putIntArray("PAPER_SOURCE_INFO", dummy_paper_source_info);
			break;
		case R.id.color:
			params.putIntArray("COLOR_INFO", color_info);
			break;
		case R.id.paper_size:
			params.putIntArray("PAPER_SIZE_INFO", paper_size_info);
			break;
		case R.id.paper_type:
			params.putIntArray("PAPER_TYPE_INFO", paper_type_info);
			break;
		case R.id.quality:
			params.putIntArray("PRINT_QUALITY_INFO", quality_info);
			break;
		case R.id.layout:
			params.putIntArray("LAYOUT_INFO", layout_info);
			break;
		case R.id.duplex:
			params.putIntArray("DUPLEX_INFO", duplex_info);
			break;
		default:
			break;
		}
		i.putExtras(params);
		startActivityForResult(i, REQUEST_CODE_INFO);
	}

	public void onClick(View v) {
		// While the progress bar is visible an option load is running, and every tap, including
		// save, is ignored.
		if (progressGetOption.getVisibility() == View.GONE) {

			// Any accepted tap first cancels a printer search still running in the service.
			if (mEpsonService != null) {
				try {
					mEpsonService.cancelSearchPrinter();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			switch (v.getId()) {
			case R.id.printer:
				// The service is unbound and Wi-Fi links are dropped off the UI thread before the
				// search screen opens; onActivityResult binds again.
				unbindEpsonService();
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						// The row stays unclickable until the search screen has been started, so a
						// second tap cannot start another task.
						findViewById(R.id.printer).setClickable(false);
					}
					@Override
					protected Void doInBackground(Void... arg0) {
						WiFiDirectManager.disconnect(SettingScr.this, "printer", printerIp);
						WiFiDirectManager.disconnectSimpleAP(SettingScr.this, autoConnectSsid, printerIp);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						Intent i = new Intent("com.epson.launch_search_printer_scr");
						Bundle params = new Bundle();
						params.putString("PRINTER_ID", printerId);
						params.putString("PRINTER_IP", printerIp);
						params.putString("PRINTER_EMAIL_ADDRESS", printerEmailAddress);
						params.putInt("PRINTER_LOCATION", printerLocation);
						i.putExtras(params);
						startActivityForResult(i, REQUEST_CODE_PRINTER);
						PrintLogger.countUp(SettingScr.this, 131082);
						findViewById(R.id.printer).setClickable(true);
					}
				}.execute();
				break;
			case R.id.paper_size:
				launchDetailScreen(paperSize, R.id.paper_size);
				break;
			case R.id.paper_type:
				launchDetailScreen(paperType, R.id.paper_type);
				break;
			case R.id.layout:
				launchDetailScreen(layout, R.id.layout);
				break;
			case R.id.quality:
				launchDetailScreen(quality, R.id.quality);
				break;
			case R.id.paper_source:
				int dummyPaperSource = paperSource;
				if (paper_source_info != null && paper_source_info.length <= 1)
					dummyPaperSource = 128;
				launchDetailScreen(dummyPaperSource, R.id.paper_source);
				break;
			case R.id.color:
				launchDetailScreen(color, R.id.color);
				break;
			case R.id.duplex:
				launchDetailScreen(duplex, R.id.duplex);
				break;
			case R.id.feed_direction:
				launchDetailScreen(feedDirection, R.id.feed_direction);
				break;
			case R.id.printdate:
				launchDetailScreen(printdate, R.id.printdate);
				break;
			// Copies stepper: e.g. from 2, minus gives 1, which hits the minimum and disables
			// minus; the opposite button is always re-enabled.
			case R.id.copies_minus_button:
				copiesValue--;
				if (copiesValue <= COPIES_MIN) {
					copiesValue = COPIES_MIN;
					copiesMinus.setEnabled(false);
				} else {
					copiesMinus.setEnabled(true);
				}
				copiesPlus.setEnabled(true);
				copies.setText(String.valueOf(copiesValue));
				break;
			case R.id.copies_plus_button:
				copiesValue++;
				if (copiesValue >= COPIES_MAX) {
					copiesValue = COPIES_MAX;
					copiesPlus.setEnabled(false);
				} else {
					copiesPlus.setEnabled(true);
				}
				copiesMinus.setEnabled(true);
				copies.setText(String.valueOf(copiesValue));
				break;
			// Brightness, contrast and saturation steppers follow the copies pattern within -50 to
			// 50, e.g. from 49, plus gives 50 and disables plus.
			case R.id.brightness_minus_button:
				brightnessValue--;
				if (brightnessValue <= COLOR_VALUE_MIN) {
					brightnessValue = COLOR_VALUE_MIN;
					brightnessMinus.setEnabled(false);
				} else {
					brightnessMinus.setEnabled(true);
				}
				brightnessPlus.setEnabled(true);
				brightness.setText(String.valueOf(brightnessValue));
				break;
			case R.id.brightness_plus_button:
				brightnessValue++;
				if (brightnessValue >= COLOR_VALUE_MAX) {
					brightnessValue = COLOR_VALUE_MAX;
					brightnessPlus.setEnabled(false);
				} else {
					brightnessPlus.setEnabled(true);
				}
				brightnessMinus.setEnabled(true);
				brightness.setText(String.valueOf(brightnessValue));
				break;
			case R.id.contrast_minus_button:
				contrastValue--;
				if (contrastValue <= COLOR_VALUE_MIN) {
					contrastValue = COLOR_VALUE_MIN;
					contrastMinus.setEnabled(false);
				} else {
					contrastMinus.setEnabled(true);
				}
				contrastPlus.setEnabled(true);
				contrast.setText(String.valueOf(contrastValue));
				break;
			case R.id.contrast_plus_button:
				contrastValue++;
				if (contrastValue >= COLOR_VALUE_MAX) {
					contrastValue = COLOR_VALUE_MAX;
					contrastPlus.setEnabled(false);
				} else {
					contrastPlus.setEnabled(true);
				}
				contrastMinus.setEnabled(true);
				contrast.setText(String.valueOf(contrastValue));
				break;
			case R.id.saturation_minus_button:
				saturationValue--;
				if (saturationValue <= COLOR_VALUE_MIN) {
					saturationValue = COLOR_VALUE_MIN;
					saturationMinus.setEnabled(false);
				} else {
					saturationMinus.setEnabled(true);
				}
				saturationPlus.setEnabled(true);
				saturation.setText(String.valueOf(saturationValue));
				break;
			case R.id.saturation_plus_button:
				saturationValue++;
				if (saturationValue >= COLOR_VALUE_MAX) {
					saturationValue = COLOR_VALUE_MAX;
					saturationPlus.setEnabled(false);
				} else {
					saturationPlus.setEnabled(true);
				}
				saturationMinus.setEnabled(true);
				saturation.setText(String.valueOf(saturationValue));
				break;
			case R.id.save_button:
				// Settings are saved before finishing; the caller gets SETTING_DONE with the
				// Intent this screen was started with.
				saveChanged();
				Intent thisIntent = getIntent();
				setResult(SETTING_DONE, thisIntent);
				finish();
				break;
			case R.id.page_range_setting:
				// The page range screen receives the sheet count and current range, and returns
				// printAll, startValue and endValue.
				Intent i = new Intent("com.epson.launch_page_range_setting");
				i.putExtra("SHEETS", sheets);
				i.putExtra("printAll", printAll);
				i.putExtra("startValue", startValue);
				i.putExtra("endValue", endValue);
				startActivityForResult(i, REQUEST_CODE_PAGE_RANGE);
				break;
			default:
				break;

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		EPLog.i(getCallingPackage(), "requestCode = "+ requestCode + " resultCode = " + resultCode);
		if (requestCode == REQUEST_CODE_PRINTER) {
			// Rebinding happens for every search result, since the service was unbound before the
			// search screen opened.
			bindEpsonService();
			if (resultCode == RESULT_OK) {
				printer = (MyPrinter) data.getExtras().getParcelable(EXTRA_PRINTER);
				printerName.setText(printer.getName());
				printerId = printer.getPrinterId();
				printerIp = printer.getIp();
				printerSerialNo = printer.getSerialNo();
				printerEmailAddress = printer.getEmailAddress();
				printerLocation = printer.getLocation();
				
				EPPrinterManager manager = new EPPrinterManager(this);
				EPPrinterInfo info = null;
				// For remote (by email) and IP (by id) printers, a non-empty user-defined name
				// from the printer manager replaces the found name.
				switch (printerLocation) {
				case 2:
					info = manager.loadRemotePrinterInfo(printerEmailAddress);
					if (info != null) {
						if (info.userDefName != null) {
							if (info.userDefName.length() > 0) {
								printerName.setText(info.userDefName);
							}
						}
					}
					break;
				case 3:
					info = manager.loadIpPrinterInfo(printerId);
					if (info != null) {
						if (info.userDefName != null) {
							if (info.userDefName.length() > 0) {
								printerName.setText(info.userDefName);
							}
						}
					}
					break;
				default:
					break;
				}
				autoConnectSsid = data.getExtras().getString(EXTRA_SIMPLEAP);
				
				// Stores a RE_SEARCH flag in the PrintSetting preferences.
				Utils.savePref(getApplicationContext(), "PrintSetting", "RE_SEARCH", true);
				
				undoFlag = false;

				// A new printer needs a fresh probe; the short delay gives the rebind time, and
				// the probe re-posts itself anyway while the service is null.
				mHandler.sendEmptyMessageDelayed(PROBE_PRINTER, 100);
			} else {
				// On cancel, the current remote or IP printer is checked against the manager; if
				// it is no longer registered, the screen resets to no printer.
				boolean bResetSetting = false;
				EPPrinterManager manager = new EPPrinterManager(this);
				switch (printerLocation) {
				case 2:
					if (manager.loadRemotePrinterInfo(printerEmailAddress) == null) {
						bResetSetting = true;
					}
					break;
				case 3:
					if (manager.loadIpPrinterInfo(printerId) == null) {
						bResetSetting = true;
					}
					break;
				default:
					break;
				}
				if (bResetSetting) {
					resetSettings();
				}
			}
		} else if (requestCode == REQUEST_CODE_PAGE_RANGE) {
			if (resultCode == RESULT_OK) {
				printAll = data.getExtras().getBoolean("printAll");
				startValue = data.getExtras().getInt("startValue");
				endValue = data.getExtras().getInt("endValue");
				// GET_ADVANCED refreshes the page range label from the new values.
				mHandler.sendEmptyMessage(GET_ADVANCED);
			}
		} else if (requestCode == REQUEST_CODE_INFO) {
			if (resultCode == RESULT_OK) {
				// This local value shadows the info field; it is the option value the detail
				// screen returned.
				int info = data.getExtras().getInt("curValue");
				int menu_id = data.getExtras().getInt("ID");

				switch (menu_id) {
				case R.id.paper_size:
					sizeIndex = data.getExtras().getInt("INDEX");
					mLookupTable = new MediaInfo.PaperSize();
					paperSizeInfo.setText(getString(mLookupTable.getStringId(info)));
					mLookupTable.destructor();
					paperSize = info;
					// A new size recalls the type last paired with it, and the chain reruns from
					// GET_PAPER_TYPE because every later option depends on sizeIndex.
					paperType = mPaperSizeType.getID(paperSize);
					undoFlag = false;
					mHandler.sendEmptyMessage(GET_PAPER_TYPE);
					break;
				case R.id.paper_type:
					typeIndex = data.getExtras().getInt("INDEX");
					mLookupTable = new MediaInfo.PaperType();
					paperTypeInfo.setText(getString(mLookupTable.getStringId(info)));
					mLookupTable.destructor();
					paperType = info;
					// A new type is recorded for the current size; the chain reruns from
					// GET_LAYOUT, the first step that depends on typeIndex.
					mPaperSizeType.putID(paperSize, paperType);
					undoFlag = false;
					mHandler.sendEmptyMessage(GET_LAYOUT);
					break;
				case R.id.layout:
					mLookupTable = new MediaInfo.Layout();
					layoutInfo.setText(getString(mLookupTable.getStringId(info)));
					mLookupTable.destructor();
					layout = info;
					break;
				case R.id.quality:
					mLookupTable = new MediaInfo.Quality();
					qualityInfo.setText(getString(mLookupTable.getStringId(info)));
					mLookupTable.destructor();
					quality = info;
					break;
				case R.id.paper_source:
					mLookupTable = new MediaInfo.PaperSource();
					paperSourceInfo.setText(getString(mLookupTable.getStringId(info)));
					mLookupTable.destructor();
					// keep the stored paper source when only one source is offered
					if (paper_source_info != null
							&& paper_source_info.length > 1) {
						paperSource = info;
					}
					undoFlag = false;
					// Rerunning from GET_DUPLEX refreshes duplex, whose options depend on the
					// paper source.
					mHandler.sendEmptyMessage(GET_DUPLEX);
					break;
				case R.id.color:
					mLookupTable = new MediaInfo.Color();
					colorInfo.setText(getString(mLookupTable.getStringId(info)));
					mLookupTable.destructor();
					color = info;
					break;
				case R.id.duplex:
					mLookupTable = new MediaInfo.Duplex();
					duplexInfo.setText(getString(mLookupTable.getStringId(info)));
					mLookupTable.destructor();
					duplex = info;
					break;
				case R.id.feed_direction:
					mLookupTable = new MediaInfo.FeedDirection();
					feedDirectionInfo.setText(getString(mLookupTable.getStringId(info)));
					mLookupTable.destructor();
					feedDirection = info;
					break;
				case R.id.printdate:
					mLookupTable = new MediaInfo.PrintDate();
					printDateInfo.setText(getString(mLookupTable.getStringId(info)));
					mLookupTable.destructor();
					printdate = info;
					break;
				default:
					break;
				}
			}
		}
		
		// Runs for every returning screen, since a printer change can alter the location icon.
		updatePrinterIcon();
	}

	/**
	 * Sets row visibility from the job kind, printer location, language and loaded option lists;
	 * it is called at the end of each load and after a reset.
	 */
	void updateSettingView() {
		if (isDocumentSetting) {
			// For remote printers the row is hidden unless previews are enabled, and is shown
			// without being clickable when the caller disabled the print area.
			if (printerLocation == 2) {
				if (!enableShowPreview) {
					setVisibilityPageRange(false);
				} else if (disablePrintArea) {
					setVisibilityPageRange(true);
					setClickablePageRange(false);	//range menu is disabled
				} else {
					setVisibilityPageRange(true);
					setClickablePageRange(true);	//range menu is enabled
				}
			} else {
				setVisibilityPageRange(true);
				setClickablePageRange(true);	//range menu is enabled
			}
			// Runs after setClickablePageRange, so with one sheet the arrow is hidden even when
			// the row is clickable.
			if (sheets == 1){
				((ImageView) findViewById(R.id.page_range_next_screen_imv)).setVisibility(View.GONE);
			} else {
				((ImageView) findViewById(R.id.page_range_next_screen_imv)).setVisibility(View.VISIBLE);
			}
		} else {
			setVisibilityPageRange(false);
		}

		// The color arrow is shown only when at least two colors are offered.
		if (color_info != null) {
			if (color_info.length <= 1) {
				((ImageView) findViewById(R.id.color_next_screen_imv)).setVisibility(View.GONE);
			} else {
				((ImageView) findViewById(R.id.color_next_screen_imv)).setVisibility(View.VISIBLE);
			}
		} else {
			((ImageView) findViewById(R.id.color_next_screen_imv)).setVisibility(View.GONE);
		}

		// The duplex row is hidden unless at least two duplex options were loaded.
		if (duplex_info != null) {
			if (duplex_info.length <= 1) {
				findViewById(R.id.duplex_view).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.duplex)).setVisibility(View.GONE);
			} else {
				findViewById(R.id.duplex_view).setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.duplex)).setVisibility(View.VISIBLE);
			}
		} else {
			findViewById(R.id.duplex_view).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.duplex)).setVisibility(View.GONE);
		}

		switch (lang) {
		case 2:
		case 3:
			findViewById(R.id.feed_direction_view).setVisibility(View.VISIBLE);
			findViewById(R.id.feed_direction).setVisibility(View.VISIBLE);
			break;
		default:
			findViewById(R.id.feed_direction_view).setVisibility(View.GONE);
			findViewById(R.id.feed_direction).setVisibility(View.GONE);
			break;
		}

		// Print date is only offered for photo jobs on non-remote printers.
		if (!isDocumentSetting && printerLocation != 2) {
			findViewById(R.id.printdate).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.printdate).setVisibility(View.GONE);
		}
		
		if(lang == 1) {
			findViewById(R.id.changecolor).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.changecolor).setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the screen to the no-printer state: identity and option lists cleared, location 0,
	 * Wi-Fi Direct info marked for reset, icon hidden and rows re-enabled.
	 */
	void resetSettings() {
		printerId = null;
		printerEmailAddress = null;
		printerIp = null;
		printerLocation = 0;
		info = null;
		paper_source_info = null;
		color_info = null;
		paper_size_info = null;
		paper_type_info = null;
		layout_info = null;
		quality_info = null;
		duplex_info = null;
		autoConnectSsid = "";
		printerName.setText(getString(R.string.str_lbl_title_scan));
		((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.GONE);
		updateSettingView();
		setScreenState(true);
	}
	
	private void updatePrinterIcon() {
		// The placeholder name hides the icon; a location outside 1 to 3 keeps whatever image was
		// set before.
		if (printerName.getText().equals(getString(R.string.str_lbl_title_scan))) {
			((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.GONE);
		} else {
			((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.VISIBLE);
			switch (printerLocation) {
				case 1:
					((ImageView) findViewById(R.id.imageViewPrinterLocation)).setImageResource(R.drawable.print_local);
				break;
				case 2:
					((ImageView) findViewById(R.id.imageViewPrinterLocation)).setImageResource(R.drawable.print_remote);
				break;
				case 3:
					((ImageView) findViewById(R.id.imageViewPrinterLocation)).setImageResource(R.drawable.print_ip);
				break;
			}
		}
	}

	/**
	 * Asks the service for the printer language, except for remote printers; returns 1 when
	 * skipped, unbound or on a RemoteException.
	 */
	int getPrinterLang() {
		int tmpLang = 1;

		if ((printerLocation != 2)
				&& (mEpsonService != null)) {
			try {
				tmpLang = mEpsonService.getLang();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		EPLog.d(TAG, "getPrinterLang called : ret = " + tmpLang);
		return tmpLang;
	}

	void setVisibilityPageRange(boolean bVisible) {
		// The separator follows the row's visibility.
		int visibleType = bVisible ? View.VISIBLE : View.GONE;
		findViewById(R.id.page_range_setting).setVisibility(visibleType);
		findViewById(R.id.page_range_separator).setVisibility(
				!bVisible ? View.GONE : View.VISIBLE);
	}

	/**
	 * A non-clickable row also hides its arrow and value text, leaving only the title.
	 */
	void setClickablePageRange(boolean bClickable) {
		findViewById(R.id.page_range_setting).setClickable(bClickable);
		findViewById(R.id.page_range_next_screen_imv).setVisibility(
				bClickable ? View.VISIBLE : View.GONE);
		findViewById(R.id.page_range_value).setVisibility(
				!bClickable ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		// The superclass call finishes the activity; the cleanup below still runs in this call.
		super.onBackPressed();
		if (mEpsonService != null) {
			try {
				mEpsonService.cancelSearchPrinter();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		// Discards edits to the working media files by restoring the saved copy, then rolls back
		// printer registrations changed on this screen.
		loadSupportedMediaFile();
		
		EPPrinterManager printerManager = new EPPrinterManager(mContext);
		if (printerManager != null) {
			printerManager.rollbackRemotePrinterInfo();
			printerManager.rollbackIPPrinterInfo();
		}
	}

	/**
	 * The progress bar's visibility doubles as the busy gate checked at the top of onClick; this
	 * also toggles the rows that open other screens.
	 */
	private void setScreenState(Boolean isNotLoading) {
		if (isNotLoading) {
			progressGetOption.setVisibility(View.GONE);
		} else {
			progressGetOption.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.printer).setClickable(isNotLoading);
		findViewById(R.id.paper_size).setClickable(isNotLoading);
		findViewById(R.id.paper_type).setClickable(isNotLoading);
		findViewById(R.id.layout).setClickable(isNotLoading);
		findViewById(R.id.quality).setClickable(isNotLoading);
		findViewById(R.id.paper_source).setClickable(isNotLoading);
		findViewById(R.id.color).setClickable(isNotLoading);
		findViewById(R.id.duplex).setClickable(isNotLoading);
		findViewById(R.id.feed_direction).setClickable(isNotLoading);
		findViewById(R.id.printdate).setClickable(isNotLoading);
	}

	/**
	 * Each message first enters the busy state; it is cleared by GET_ADVANCED, by resetSettings
	 * after an error, by the default branch or by the error dialog's button. PrintSetting here
	 * only supplies default paper size and type.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			EPLog.i("SettingScr", "handleMessage call setScreenState = false");
			setScreenState(false);
			PrintSetting printsettings = new PrintSetting(SettingScr.this,
					isDocumentSetting ? PrintSetting.Kind.document
							: PrintSetting.Kind.photo);
			switch (msg.what) {
			case GET_SUPPORTED_MEDIA: {
				if (mEpsonService != null) {
					try {
						boolean isRemotePrinter = false;
						String printerAccessKey = "";
						// Remote printers need the access key stored for their email address; kind
						// 1 is document and 2 is photo.
						if (printerLocation == 2) {
							isRemotePrinter = true;
							EPPrinterManager printerManager = new EPPrinterManager(SettingScr.this.mContext);
							if (printerManager != null) {
								EPPrinterInfo printerInfo = printerManager.loadRemotePrinterInfo(printerEmailAddress);
								if (printerInfo != null) {
									printerAccessKey = printerInfo.printerAccessKey;
								}
							}
						}
						int ret = mEpsonService.getSupportedMedia(isRemotePrinter, isDocumentSetting ? 1 : 2, printerEmailAddress, printerAccessKey);
						// Any listed failure shows the error dialog, always with the communication
						// code, and the break leaves the switch without reaching the log.
						if (ret == EPS_ERR_COMM_ERROR || ret == EPS_ERR_PRINTER_NOT_SET || ret == EPS_ERR_OPR_FAIL || ret == -1201 || ret == -1202 || ret == -1203){
							isInfoAvai = false;
							Message mesg = new Message();
							mesg.what = SHOW_ERROR_DIALOG;
							mesg.arg1 = EPS_ERR_COMM_ERROR;
							mHandler.sendMessage(mesg);
							break;
						} else {
							EPLog.i("SettingScr", "mEpsonService.getSupportedMedia()");
							isInfoAvai = true;
							mHandler.sendEmptyMessage(GET_PAPER_SIZE);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					EPLog.i("SettingScr", "isInfoAvai = " + isInfoAvai);
				} else {
					// Service not bound yet: retry in 100 ms, a pattern every GET_ step repeats.
					mHandler.sendEmptyMessageDelayed(GET_SUPPORTED_MEDIA, 100);
				}
			}
				break;
			case GET_PAPER_SIZE:
				if (mEpsonService != null) {
					EPLog.i("SettingScr", "GET_PAPER_SIZE");
					info = null;
					try {
						info = mEpsonService.getPaperSize();
					} catch (RemoteException e) {
						e.printStackTrace();
						undoFlag = true;
					}
					// A failed query falls back to a one-entry list with the default size and
					// marks the run for undo.
					if(info == null){
						undoFlag = true;
						info = new int[1];	//fall back to the default paper size
						info[0] = printsettings.getDefaultPaperSize();
					}
					// The size is chosen in three tries: keep the current one if offered, else the
					// default if offered, else the first entry. E.g. list {A, B, C}, current X,
					// default B gives sizeIndex 1 and size B.
					if (info != null && info.length > 0) {
						if (info.length <= 1) {
							((ImageView) SettingScr.this.findViewById(R.id.paper_size_next_screen_imv)).setVisibility(View.GONE);
						} else {
							((ImageView) SettingScr.this.findViewById(R.id.paper_size_next_screen_imv)).setVisibility(View.VISIBLE);	
						}
						//set paper size
						for (sizeIndex = 0; sizeIndex < info.length; sizeIndex++) {
							if (paperSize == info[sizeIndex]) {
								break;
							}
						}
						if (sizeIndex >= info.length) {
							//DEFAULT PAPER SIZE
							int defalutPaperSize = printsettings.getDefaultPaperSize();
							for (sizeIndex = 0; sizeIndex < info.length; sizeIndex++) {
								if (defalutPaperSize == info[sizeIndex]) {
									paperSize = defalutPaperSize;
									break;
								}
							}
						}
						if (sizeIndex >= info.length) {
							sizeIndex = 0;
							paperSize = info[sizeIndex];
						}

						paper_size_info = new int[info.length];
						paper_size_info = info;

						mLookupTable = new MediaInfo.PaperSize();
						paperSizeInfo.setText(getString(mLookupTable.getStringId(paperSize)));
						mLookupTable.destructor();

						// Paper type is queried next with the sizeIndex just found.
						mHandler.sendEmptyMessage(GET_PAPER_TYPE);
					}
				} else {
					mHandler.sendEmptyMessageDelayed(GET_PAPER_SIZE, 100);
				}
				break;
			case GET_PAPER_TYPE:
				if (mEpsonService != null) {
					EPLog.i("SettingScr", "GET_PAPER_TYPE");
					info = null;
					try {
						info = mEpsonService.getPaperType(sizeIndex);
					} catch (RemoteException e) {
						undoFlag = true;
						e.printStackTrace();
					}
					if(info == null){
						undoFlag = true;
						info = new int[1];	//fall back to the default paper type
						info[0] = printsettings.getDefaultPaperType();
					}
					if (info != null && info.length > 0) {
						if (info.length <= 1) {
							((ImageView) SettingScr.this.findViewById(R.id.paper_type_next_screen_imv)).setVisibility(View.GONE);
						} else {
							((ImageView) SettingScr.this.findViewById(R.id.paper_type_next_screen_imv)).setVisibility(View.VISIBLE);	
						}
						//set paper type
						for (typeIndex = 0; typeIndex < info.length; typeIndex++) {
							if (paperType == info[typeIndex]) {
								break;
							}
						}
						if (typeIndex >= info.length) {
							//DEFAULT PAPER TYPE
							int defalutPaperType = printsettings.getDefaultPaperType();
							for (typeIndex = 0; typeIndex < info.length; typeIndex++) {
								if (defalutPaperType == info[typeIndex]) {
									paperType = defalutPaperType;
									break;
								}
							}
						}
						if (typeIndex >= info.length) {
							typeIndex = 0;
							paperType = info[typeIndex];
						}

						paper_type_info = new int[info.length];
						paper_type_info = info;

						mLookupTable = new MediaInfo.PaperType();
						paperTypeInfo.setText(getString(mLookupTable.getStringId(paperType)));
						mLookupTable.destructor();

						mHandler.sendEmptyMessage(GET_LAYOUT);
					}
				} else {
					mHandler.sendEmptyMessageDelayed(GET_PAPER_TYPE, 100);
				}
				break;
			case GET_LAYOUT:
				if (mEpsonService != null) {
					EPLog.i("SettingScr", "GET_LAYOUT");
					info = null;
					try {
						info = mEpsonService.getLayout(sizeIndex, typeIndex);
					} catch (RemoteException e) {
						undoFlag = true;
						e.printStackTrace();
					}
					if (info == null) {
						undoFlag = true;
					}
					// documents always offer a single layout
					if (info == null || isDocumentSetting) {
						info = new int[1];
						info[0] = 2;
					}
					if(info != null && info.length > 0){
						if (info.length <= 1) {
							((ImageView) SettingScr.this.findViewById(R.id.layout_next_screen_imv)).setVisibility(View.GONE);
						} else {
							((ImageView) SettingScr.this.findViewById(R.id.layout_next_screen_imv)).setVisibility(View.VISIBLE);	
						}
						int index;
						// Matching runs before 8 is mapped to 2, so a stored 8 counts as offered
						// when the reply contains it.
						for (index = 0; index < info.length; index++){
							EPLog.v("layout info", "layout info " + info[index]);
							if (layout == info[index])
								break;	
						}	
						if (index >= info.length) {
							index = 0;
							layout = info[index];
						}

						mLookupTable = new MediaInfo.Layout();
						// Layout 8 is shown and stored as 2 and left out of the list given to the
						// detail screen. E.g. reply {1, 2, 8} with layout 8 gives layout 2 and
						// list {1, 2}.
						if (layout == 8) {
							layout = 2;
						}
						// layout 8 is not offered in the list
						ArrayList<Integer> layout_info_new = new ArrayList<Integer>();
						for (int i = 0; i < info.length; i++) {
							if (info[i] != 8) {
								layout_info_new.add(info[i]);
							}
						}
						
						// An empty list after removing 8 is replaced by {2}.
						if (layout_info_new.size() == 0) {
							layout_info_new.add(2);
						}
						layout_info = new int[layout_info_new.size()];
						for (int i = 0; i < layout_info_new.size(); i++) {
							layout_info[i] = layout_info_new.get(i);
						}
						
						layoutInfo.setText(getString(mLookupTable.getStringId(layout)));
						mLookupTable.destructor();

						mHandler.sendEmptyMessage(GET_QUALITY);
					}
				} else {
					mHandler.sendEmptyMessageDelayed(GET_LAYOUT, 100);
				}
				break;
			case GET_QUALITY:
				if (mEpsonService != null) {
					EPLog.i("SettingScr", "GET_QUALITY");
					info = null;
					try {
						info = mEpsonService.getQuality(sizeIndex, typeIndex);
					} catch (RemoteException e) {
						undoFlag = true;
						e.printStackTrace();
					}
					// A failed quality query falls back to the single value 2.
					if (info == null) {
						undoFlag = true;
						info = new int[1];
						info[0] = 2;
					}
					if (info != null && info.length > 0) {
						if (info.length <= 1) {
							((ImageView) SettingScr.this.findViewById(R.id.quality_next_screen_imv)).setVisibility(View.GONE);
						} else {
							((ImageView) SettingScr.this.findViewById(R.id.quality_next_screen_imv)).setVisibility(View.VISIBLE);	
						}
						int index;
						for (index = 0; index < info.length; index++) {
							if (quality == info[index])
								break;
						}

						if (index >= info.length) {
							index = 0;
							quality = info[index];
						}

						quality_info = new int[info.length];
						quality_info = info;

						mLookupTable = new MediaInfo.Quality();
						qualityInfo.setText(getString(mLookupTable
								.getStringId(quality)));
						mLookupTable.destructor();

						mHandler.sendEmptyMessage(GET_PAPER_SOURCE);
					}

				} else {
					mHandler.sendEmptyMessageDelayed(GET_QUALITY, 100);
				}
				break;

			case GET_PAPER_SOURCE: 
				if (mEpsonService != null) {
					EPLog.i("SettingScr", "GET_PAPER_SOURCE");
					paper_source_info = null;
					try {
						paper_source_info = mEpsonService.getPaperSource(sizeIndex, typeIndex, printerLocation);
					} catch (RemoteException e) {
						undoFlag = true;
						e.printStackTrace();
					}
					// A failed query falls back to the single source 128.
					if(paper_source_info == null){
						undoFlag = true;
						paper_source_info = new int[1];
						paper_source_info[0] = 128;
					}
					if (paper_source_info != null && paper_source_info.length > 0) {
						//set paper source informatiom
						int index;
						for (index = 0; index < paper_source_info.length; index++) {
							if (paperSource == paper_source_info[index]) {
								break;
							}
						}
						if (index >= paper_source_info.length) {
							index = 0;
							paperSource = paper_source_info[index];
						}
						
						// With one source the field keeps that source while the label shows the
						// 128 entry. E.g. list {X} sets paperSource to X but labels it from 128.
						int tmpPaperSource = paperSource;
						if (paper_source_info != null
								&& paper_source_info.length <= 1) {
							((ImageView) SettingScr.this
									.findViewById(R.id.paper_source_next_screen_imv))
									.setVisibility(View.GONE);
							tmpPaperSource = 128;
						} else {
							((ImageView) SettingScr.this
									.findViewById(R.id.paper_source_next_screen_imv))
									.setVisibility(View.VISIBLE);
						}

						mLookupTable = new MediaInfo.PaperSource();
						paperSourceInfo.setText(getString(mLookupTable
								.getStringId(tmpPaperSource)));
						mLookupTable.destructor();

						mHandler.sendEmptyMessage(GET_COLOR);
					}
				} else {
					mHandler.sendEmptyMessageDelayed(GET_PAPER_SOURCE, 100);
				}
				break;
			case GET_COLOR:
				if (mEpsonService != null) {
					EPLog.i("SettingScr", "GET_COLOR");
					color_info = null;
					try {
						color_info = mEpsonService.getColor((printerLocation == 2), (isDocumentSetting ? 1 : 2), sizeIndex, typeIndex);
					} catch (RemoteException e) {
						undoFlag = true;
						e.printStackTrace();
					}
					if (color_info == null) {
						undoFlag = true;
					}
					// A null or empty reply falls back to the two colors 0 and 1.
					if (color_info == null || color_info.length <= 0) {
						color_info = new int[2];
						color_info[0] = 0;
						color_info[1] = 1;
					}
					if (color_info != null && color_info.length > 0) {
						//set color
						int index;
						for (index = 0; index < color_info.length; index++) {
							if (color == color_info[index]) {
								break;
							}
						}
						if (index >= color_info.length) {
							index = 0;
							color = color_info[index];
						}

						mLookupTable = new MediaInfo.Color();
						colorInfo.setText(getString(mLookupTable.getStringId(color)));
						mLookupTable.destructor();
						
						mHandler.sendEmptyMessage(GET_DUPLEX);
					}
				} else {
					mHandler.sendEmptyMessageDelayed(GET_COLOR, 100);
				}
				break;

			case PROBE_PRINTER:
				if (mEpsonService != null) {
					try {
						// For a local printer that cannot be reached, one simple-AP reconnect is
						// tried; if it starts, this step stops and onResume restarts the load.
						if (printerLocation == 1) {
							isRetryAfterConnectSimpleAp = false;

							if(WiFiDirectManager.canConnectLocalPrinter(SettingScr.this)) {
								isTryConnectSimpleAp = false;
							} else {
								if(isTryConnectSimpleAp == false) {
									isTryConnectSimpleAp = true;
									if(WiFiDirectManager.reconnect(SettingScr.this, "printer", -1))
									{
										isRetryAfterConnectSimpleAp = true;
										break;
									}
								}
							}
						}
						
						// IP printers are searched in mode 2 and others in mode 1; a non-zero
						// return retries in 100 ms, while success waits for the service callback.
						// Remote printers go straight to GET_SUPPORTED_MEDIA.
						if (printerLocation != 2) {
							if ((mEpsonService.searchPrinters(printerId, printerIp,
									printerLocation == 3 ? 2 : 1)) != EPS_ERR_NONE) {
								mHandler.sendEmptyMessageDelayed(PROBE_PRINTER, 100);
							}
						} else {
							mHandler.sendEmptyMessage(GET_SUPPORTED_MEDIA);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					mHandler.sendEmptyMessageDelayed(PROBE_PRINTER, 100);
				}
				break;
			case GET_DUPLEX:
				if (mEpsonService != null) {
					EPLog.i("SettingScr", "GET_DUPLEX");
					int result = EPS_ERR_NONE;
					duplex_info = null;
					try {
						result = mEpsonService.getDuplex(sizeIndex, typeIndex);
					} catch (RemoteException e) {
						undoFlag = true;
						e.printStackTrace();
					}
					// A non-zero getDuplex result gives three options unless paperSource is 16;
					// otherwise only option 0. A RemoteException leaves the result at
					// EPS_ERR_NONE, giving only option 0.
					if (result != EPS_ERR_NONE && paperSource != 16) {
						// Duplex Infomation
						duplex_info = new int[3];
						duplex_info[0] = 0;
						duplex_info[1] = 1;
						duplex_info[2] = 2;
					} else {
						duplex_info = new int[1];
						duplex_info[0] = 0;
					}
					if (duplex_info != null && duplex_info.length > 0) {
						// set duplex
						int index;
						for (index = 0; index < duplex_info.length; index++) {
							if (duplex == duplex_info[index]) {
								break;
							}
						}
						if (index >= duplex_info.length) {

							index = 0;
							duplex = duplex_info[index];
						}

						mLookupTable = new MediaInfo.Duplex();
						duplexInfo.setText(getString(mLookupTable.getStringId(duplex)));
						mLookupTable.destructor();
					}
					EPLog.i("SettingScr", "get Color setScreenState = true");
					mHandler.sendEmptyMessage(GET_ADVANCED);
				} else {
					mHandler.sendEmptyMessageDelayed(GET_DUPLEX, 100);
				}
				break;
			// Final step: refreshes labels and stepper buttons, updates row visibility, leaves the
			// busy state, then commits the working media file or restores it when undoFlag is set.
			case GET_ADVANCED:
				((TextView) SettingScr.this.findViewById(R.id.page_range_value)).setText(new StringBuilder(String.valueOf(startValue)).append("..").append(endValue).toString());

				// feeddirection
				if (lang == 4) {
					feedDirection = 1;
				}
				mLookupTable = new MediaInfo.FeedDirection();
				feedDirectionInfo.setText(getString(mLookupTable
						.getStringId(feedDirection)));
				mLookupTable.destructor();

				// printdate
				mLookupTable = new MediaInfo.PrintDate();
				printDateInfo.setText(getString(mLookupTable
						.getStringId(printdate)));
				mLookupTable.destructor();

				brightness.setText(String.valueOf(brightnessValue));
				brightnessMinus.setEnabled(brightnessValue != COLOR_VALUE_MIN);
				brightnessPlus.setEnabled(brightnessValue != COLOR_VALUE_MAX);

				contrast.setText(String.valueOf(contrastValue));
				contrastMinus.setEnabled(contrastValue != COLOR_VALUE_MIN);
				contrastPlus.setEnabled(contrastValue != COLOR_VALUE_MAX);

				saturation.setText(String.valueOf(saturationValue));
				saturationMinus.setEnabled(saturationValue != COLOR_VALUE_MIN);
				saturationPlus.setEnabled(saturationValue != COLOR_VALUE_MAX);

				updateSettingView();
				setScreenState(true);
				updateSupportedMediaFile(undoFlag);
				
				break;
			case SHOW_ERROR_DIALOG:
				// Communication and operation failures use the get-info message; other codes are
				// looked up in the error table, with a fallback text when none is found.
				switch (msg.arg1) {
				case EPS_ERR_COMM_ERROR:
				case EPS_ERR_OPR_FAIL: {
					String title = getString(R.string.epsonconnect_str_error_get_info_from_printer_title);
					String message = getString(R.string.epsonconnect_str_error_get_info_from_printer);
					showErrorDialog(title, message);
				}
					break;
				default: {
					Integer[] error = MediaInfo.ErrorTable
							.getStringId(msg.arg1);
					if (error == null) {
						error = new Integer[] { R.string.NOT_IMPLEMENT, 
								R.string.NOT_IMPLEMENT_TITLE, 1 };
					}
					// The table entry is read as message at index 0 and title at index 1.
					showErrorDialog(SettingScr.this.getText(error[1]).toString(),
							SettingScr.this.getText(error[0]).toString());
				}
					break;
				}
				// After any error the screen drops the printer and returns to the no-printer
				// state.
				resetSettings();
				break;
			default:
				// Reached by codes that have no case of their own; clears the printer label and
				// leaves the busy state without resetting fields.
				EPLog.i("SettingScr", "default");
				printerName.setText(getString(R.string.str_lbl_title_scan));
				((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.GONE);
				setScreenState(true);
				break;
			}
			return true;
		}
	});

	// Shows an error dialog and restores the previous supported media file
	public void showErrorDialog(String title, String message) {
		new AlertDialog.Builder(this)
				.setCancelable(false).setTitle(title)
				.setMessage(message)
				.setNegativeButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// resetSettings has normally already left the busy state; this
								// makes sure the rows are usable once the dialog is dismissed.
								setScreenState(true);
								dialog.cancel();
							}
						}).create().show();
		
		// Runs as soon as the dialog is shown, not when the user presses OK.
		updateSupportedMediaFile(true);
	}

	/**
	 * Service callbacks only post messages to mHandler, so the work runs on the thread that
	 * created the handler.
	 */
	private IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {
		public void onNotifyProgress(int type, int nPage) throws RemoteException {
		}

		public void onNotifyContinueable(int status) throws RemoteException {
            EPLog.i("IEpsonServiceCallback", "onNotifyContinueable code = " + status);
            // A successful search reads the printer language, clears undoFlag and starts fetching
            // supported media.
            if(status == EPS_ERR_NONE) {
    			isInfoAvai = true;
    			lang = getPrinterLang();
    			undoFlag = false;
    			mHandler.sendEmptyMessage(GET_SUPPORTED_MEDIA);
            }
		}

		public void onNotifyError(int printerStatus, int errorStatus,
				boolean isContinuable) throws RemoteException {
            EPLog.i("IEpsonServiceCallback", "onNotifyError errorCode = " + errorStatus);
			// Errors also continue to GET_SUPPORTED_MEDIA, where a failing service code leads to
			// the error dialog.
			isInfoAvai = true;
			mHandler.sendEmptyMessage(GET_SUPPORTED_MEDIA);
			}

		public void onFindPrinterResult(String printerName, String ip,
				String deviceID, String serialNo, String option) throws RemoteException {
			// Only the address of a found printer is kept; it is used for later Wi-Fi disconnects
			// and the search screen.
			printerIp = ip;
		}

		public void onGetStatusState() throws RemoteException {
		}
		public void onGetInkState() throws RemoteException {
		}
		public void onNotifyEndJob(int status) throws RemoteException {
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		EPLog.e("SettingScr", "onResume()");
		
		// For local printer
		if (printerId != null && printerLocation == 1) {
			if(isRetryAfterConnectSimpleAp) {
				undoFlag = false;
				if (loadSupportedMediaFile()) {
					mHandler.sendEmptyMessage(GET_PAPER_SIZE);
				} else {
					mHandler.sendEmptyMessage(PROBE_PRINTER);
				}
			}
		}
	}
	
	@Override
	protected void onPause() {
			EPLog.d("SettingScr", "onPause");
		super.onPause();
		
		// Wi-Fi Direct and simple-AP links are dropped every time the screen leaves the
		// foreground, including before child screens open.
		WiFiDirectManager.disconnect(this, "printer", printerIp);
		WiFiDirectManager.disconnectSimpleAP(this, autoConnectSsid, printerIp);
	}
}
