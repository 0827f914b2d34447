/*
 * Shows a paged preview of the images whose paths arrive in the "print_web" intent extra, lets the
 * user swipe or tap between pages, open print settings and start a print job. onCreate builds one
 * EPImage per path, binds the print service and posts INIT, which re-posts itself until the
 * service connects, then refreshes printer settings and reloads the stored configuration. Once the
 * window first gets focus, setOrentationView sizes the preview box from the display and paper size
 * and shows page 1. The print button leads to START_PRINT, which copies the preview geometry into
 * each image of the page range and hands that list to the progress screen, possibly after a
 * mobile-data confirmation dialog. Relative_para, bm, the page counters and the page range are
 * shared between the handler and the layout methods, so the box must be sized before CD_LABEL or
 * START_PRINT reads it.
 */
package epson.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.epson.iprint.prtlogger.PrintLogger;
import com.epson.iprint.prtlogger2.iprint.Confirm3GUploadDialog;

import epson.common.PaperSize;
import epson.common.Utils;
import epson.print.Util.EPLog;
import epson.print.Util.Photo;
import epson.print.screen.PrintSetting;
import epson.print.screen.SettingScr;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.MediaInfo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

/**
 * Activity that is also the click listener for the back, print, settings, size label and page
 * buttons; TEMP_VIEW_FOLDER, used in onBackPressed, is not declared in this class and is taken
 * from the implemented CommonDefine.
 */
public class ActivityPrintWeb extends Activity implements CommonDefine,
		View.OnClickListener {
	/**
	 * Shared preferences file read by loadConfig for PRINTER_NAME and written here for
	 * SOURCE_TYPE.
	 */
	public static final String PREFS_NAME = "PrintSetting";

	/**
	 * Item id of the only options-menu entry, matched in onOptionsItemSelected.
	 */
	private static final int Menu_Print_Setting = Menu.FIRST;
	public static final boolean REFRESH = false;
	/**
	 * paperSize, mLayout and mColorMode are copied from the stored document settings by
	 * loadConfig; mLayout 4 selects the round CD preview, 2 adds padding, and mColorMode 1 changes
	 * the decode flag in setNewImageView.
	 */
	private int paperSize;
	private int mLayout;
	private int mColorMode;
	/**
	 * Set when START_PRINT first runs and cleared only in onResume, so further taps before
	 * returning from the progress screen do not queue a second job.
	 */
	private boolean mAfterPrint;

	/**
	 * Swipe tracking: mStartX is the x of the touch-down, and mMoveX is start minus end, so
	 * positive means a leftward drag.
	 */
	private float mStartX;
	private float mMoveX;

	private Button mPrint;
	private Button mBack;
	private ImageButton mPrintsetting;
	private Button mPre, mNext;
	/**
	 * mCurrentPage is 1-based; setNewImageView receives mCurrentPage - 1.
	 */
	private int mCurrentPage;
	private int mFileTotalPages;
	private TextView mPageNum;
	private LinearLayout llCircle, mLn_zoomview;

	private boolean mIsPortrait;

	/**
	 * Print range, 1-based and inclusive; START_PRINT reads imageList at i - 1 for each i in it.
	 */
	private int mStartPage;
	private int mEndPage;

	private Display mDisplay;
	/**
	 * Static, so every instance shares the paper dimensions that loadConfig last set;
	 * setOrentationView reads mWidth and mHeight for the preview's aspect ratio.
	 */
	private static PaperSize mPaperSize = new PaperSize();

	private TextView mSizeInfo;
	private ImageView mImageView;

	/**
	 * Size of the preview box, set by setOrentationView; the CD_LABEL and START_PRINT handlers
	 * read it, so they must run after it is assigned.
	 */
	private RelativeLayout.LayoutParams Relative_para;

	private static final int DIALOG_3G_LOGGER_CONFIRM = 1;

	/**
	 * Source of the request, from the "from" extra with default 2; 1 selects the scan title and
	 * image type, 4 the network storage title.
	 */
	private int fromActivity = 2;
	private Intent mIntent;

	private ArrayList<String> addImageView = new ArrayList<String>();
	/**
	 * Printer name from preferences, defaulting to the scan title string; onClick treats that
	 * default as "no printer chosen".
	 */
	private String fileName2User;

	private TextView mTvFile;
	/**
	 * Message codes handled by mUiHandler.
	 */
	private final int ERROR_IMAGE_CODE = 1;
	private final int ERROR_PRINT_SETTING = 2;
	private final int CD_LABEL = 3;
	private final int START_PRINT = 4;
	private final int INIT = 5;
	/**
	 * Cleared when the settings screen is opened so that onResume rebuilds the preview with the
	 * new settings.
	 */
	private boolean isFistLoad = true;
	private boolean isFromSever;
	/**
	 * Bitmap of the page currently shown; sizes the image view in setOrentationView and the CD
	 * label handler.
	 */
	private Bitmap bm = null;
	private EPImageList imageList = new EPImageList();
	private boolean isCD_LABEL = false;
	/**
	 * The first focus event is when view sizes are known, so the layout is computed then and not
	 * in onCreate.
	 */
	private boolean mIsFirstFocus = true;
	private Context mContext = null;
	/**
	 * Kept in a field because startPrint may run later from the dialog callback instead of
	 * directly from START_PRINT.
	 */
	private EPImageList mPrintImageList;
	private boolean isRemotePrinter = false;
	private boolean enableShowWarning = true;
	/**
	 * When true, print completion or cancellation ends this activity with a result for the caller.
	 */
	private boolean isCustomAction = false;
	
	ArrayList<String> printWeb = new ArrayList<String>(); 
	
	/**
	 * Created with no looper argument in a field initializer, so it runs on the main thread that
	 * builds the activity; all UI work and print start are funneled through it.
	 */
	Handler mUiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case ERROR_IMAGE_CODE:
				Toast.makeText(mContext,
						getString(R.string.str_err_msg_out_of_memory_title),
						Toast.LENGTH_LONG).show();
				break;
			case ERROR_PRINT_SETTING:
				Toast.makeText(mContext,
						getString(R.string.EPS_PRNERR_COMM_TITLE3),
						Toast.LENGTH_LONG).show();
				break;
			case CD_LABEL:
				DrawCDLabel draw = new DrawCDLabel(ActivityPrintWeb.this);
				float radiusOut = 0;
				float tempW = 0;
				// The outer radius is half the shorter side of the box and the inner one 43/116 of
				// it; for a 600x400 box, radiusOut is 200 and radiusIn about 74.1.
				if (Relative_para.height > Relative_para.width) {
					radiusOut = Relative_para.width / 2.0f;
				} else {
					radiusOut = Relative_para.height / 2.0f;
				}
				;
				float radiusIn = (43 * radiusOut) / 116;

				EPLog.i("Data", "tempW : " + tempW + " In: " + radiusIn
						+ " Out: " + radiusOut);
				draw.setRadiusIn(radiusIn);
				draw.setRadiusOut(radiusOut);

				llCircle.addView(draw);

				// rate is the bitmap's long side over its short side, so the short side fills the
				// circle's diameter and the long side extends past it; a 1024x768 bitmap with
				// radiusOut 200 gets 533x400.
				float rate = (float) Math.max(bm.getWidth(), bm.getHeight()) / Math.min(bm.getWidth(), bm.getHeight());

				LinearLayout.LayoutParams linearPara = null;
				if (bm.getWidth() > bm.getHeight())
					linearPara = new LinearLayout.LayoutParams(
							(int) (2 * radiusOut * rate),
							(int) (2 * radiusOut));
				else
					linearPara = new LinearLayout.LayoutParams(
							(int) (2 * radiusOut),
							(int) (2 * radiusOut * rate));
				mImageView.setLayoutParams(linearPara);
				break;
			case START_PRINT:
				// The button stays disabled until onResume re-enables it.
				mPrint.setEnabled(false);
				mPrint.setTextColor(Color.GRAY);
				if (mAfterPrint == false) {
					mAfterPrint = true;
					SharedPreferences settings  = getSharedPreferences(PREFS_NAME, 0);
					printWeb.clear();
					EPImageList tmpList = new EPImageList();
					// For a CD label the paper rect is a square of the box's shorter side,
					// centred; for a 400x600 box, disH is 200, so top is 100, bottom 500 and right
					// 399, and the image rect covers the whole box.
					for (int i = mStartPage; i <= mEndPage; i++) {

						EPImage image = imageList.get(i-1);
						if (isCD_LABEL) {
							if (Relative_para.height > Relative_para.width) {
								float disH = Relative_para.width / 2;
								image.previewPaperRectLeft = 0;
								image.previewPaperRectTop = (Relative_para.height / 2)
										- (int) disH;
								image.previewPaperRectRight = Relative_para.width - 1;
								image.previewPaperRectBottom = (Relative_para.height / 2)
										+ (int) disH;
							} else {
								float disW = Relative_para.height / 2;
								image.previewPaperRectLeft = (Relative_para.width / 2)
										- (int) disW;
								;
								image.previewPaperRectTop = 0;
								image.previewPaperRectRight = (Relative_para.width / 2)
										+ (int) disW;
								image.previewPaperRectBottom = Relative_para.height - 1;
							}
							image.previewImageRectLeft = 0;
							image.previewImageRectTop = 0;
							image.previewImageRectRight = Relative_para.width - 1;
							image.previewImageRectBottom = Relative_para.height - 1;
						} else {

							// Otherwise the paper rect is the container's bounds in its parent,
							// and the image rect adds the container's left and top because the
							// image view's bounds are relative to the container.
							image.previewPaperRectLeft = mLn_zoomview.getLeft();
							image.previewPaperRectTop = mLn_zoomview.getTop();
							image.previewPaperRectRight = mLn_zoomview.getRight();
							image.previewPaperRectBottom = mLn_zoomview.getBottom();

							image.previewImageRectLeft = mLn_zoomview.getLeft()
									+ mImageView.getLeft();
							image.previewImageRectTop = mLn_zoomview.getTop()
									+ mImageView.getTop();
							image.previewImageRectRight = mLn_zoomview.getLeft()
									+ mImageView.getRight();
							image.previewImageRectBottom = mLn_zoomview.getTop()
									+ mImageView.getBottom();
						}

						// Preview size is taken from the image rect just computed.
						image.previewWidth = (int) (image.previewImageRectRight
								- image.previewImageRectLeft);
						image.previewHeight = (int) (image.previewImageRectBottom
								- image.previewImageRectTop);

						// The paper counts as landscape only when its rect is strictly wider than
						// tall; a square counts as portrait.
						if (image.previewPaperRectRight
								- image.previewPaperRectLeft > image.previewPaperRectBottom
								- image.previewPaperRectTop) {
							image.isPaperLandScape = true;
						} else {
							image.isPaperLandScape = false;
						}
						EPImage add_image = imageList.get(i-1);
						// 1: started from scan
						if (fromActivity == 1)
							add_image.setType(4098);
						else
							add_image.setType(4097);
						tmpList.add(add_image);
					}
					settings.edit();

					// For a remote printer SOURCE_TYPE is set to 3 before the job starts.
					if (isRemotePrinter == true) {
						SharedPreferences.Editor editor1 = null;
						SharedPreferences settings1 = ActivityPrintWeb.this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						editor1 = settings1.edit();
						editor1.putInt("SOURCE_TYPE", 3);
						editor1.commit();
					}

					mPrintImageList = tmpList;
					check3GAndStartPrint();
				}

				break;
			case INIT:
				// Binding is asynchronous, so INIT re-posts itself every 100 ms until
				// onServiceConnected has set the service.
				if (mEpsonService == null) {
					sendEmptyMessageDelayed(INIT, 100);
					break;
				}
				try {
					if (mEpsonService != null) {
						// Remote and local printers use different service calls to refresh the
						// document settings, which loadConfig then reads back.
						if (isRemotePrinter == true) {
							mEpsonService
									.EpsonConnectUpdatePrinterSettings(PrintSetting.Kind.document.name());
						} else {
							mEpsonService
									.updatePrinterSettings(PrintSetting.Kind.document.name());
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				loadConfig();
				mImageView.invalidate();
				break;
			}
		}
	};

	private IEpsonService mEpsonService = null;

	/**
	 * Registers mCallback as soon as the binder arrives, and unregisters it before clearing the
	 * reference on disconnect.
	 */
	private ServiceConnection mEpsonConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			try {
				mEpsonService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mEpsonService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mEpsonService = IEpsonService.Stub.asInterface(service);
			if (mEpsonService != null) {
				try {
					mEpsonService.registerCallback(mCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Every notification method is empty, so service events are ignored by this screen.
	 */
	private IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {
		@Override
		public void onGetInkState() throws RemoteException {
		}

		@Override
		public void onGetStatusState() throws RemoteException {
		}

		@Override
		public void onFindPrinterResult(String printerName, String printerIp,
				String printerId, String printerSerialNo, String option) throws RemoteException {
		}

		@Override
		public void onNotifyProgress(int type, int percent) throws RemoteException {
		}

		@Override
		public void onNotifyContinueable(int code) throws RemoteException {
		}

		@Override
		public void onNotifyError(int printerStatus, int errorCode,
				boolean isContinueable) throws RemoteException {
		}

		@Override
		public void onNotifyEndJob(int status) throws RemoteException {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_web);
		mContext = this;
		mIntent = getIntent();
		isFromSever = mIntent.getBooleanExtra("typeprint", false);
		fromActivity = mIntent.getIntExtra("from", 2);

		// The intent must carry the "print_web" list; each path becomes an EPImage at its index,
		// and all of them share the one "print_url" value.
		addImageView = mIntent.getStringArrayListExtra("print_web");
        String url = mIntent.getStringExtra("print_url");
		isCustomAction =  mIntent.getBooleanExtra("from_customaction", false);
		for (int i = 0; i < addImageView.size(); i++) {
			EPImage image = new EPImage(addImageView.get(i), i);
			image.webUrl = url;
			imageList.add(image);
		}

		// Must run before the options menu is inflated for the factory to affect it.
		ensureInflaterFactory();

		mLn_zoomview = (LinearLayout) findViewById(R.id.ln_web_zoomview);
		llCircle = (LinearLayout) findViewById(R.id.llCircle);
		mPrint = (Button) findViewById(R.id.btn_web_print);
		mImageView = (ImageView) findViewById(R.id.web_zoomview);
		mIsPortrait = true;

		mSizeInfo = (TextView) findViewById(R.id.tv_web_page_size);

		mBack = (Button) findViewById(R.id.back_button);
		mPrintsetting = (ImageButton) findViewById(R.id.setting_button);

		mPrint.setOnClickListener(this);
		mBack.setOnClickListener(this);
		mPrintsetting.setOnClickListener(this);
		mSizeInfo.setOnClickListener(this);

		mPageNum = (TextView) findViewById(R.id.tv_page_num);
		mNext = (Button) findViewById(R.id.btn_web_next);
		mPre = (Button) findViewById(R.id.btn_web_pre);

		mFileTotalPages = addImageView.size();
		updateButton();
		mPre.setOnClickListener(this);
		// Both button touch listeners only swap the pressed and normal drawables and return false,
		// so the click listener still fires.
		mPre.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPre.setBackgroundResource(R.drawable.bt_left_hover);
					break;
				case MotionEvent.ACTION_UP:
					mPre.setBackgroundResource(R.drawable.bt_left);
					break;
				default:
					break;
				}
				return false;
			}

		});
		mNext.setOnClickListener(this);
		mNext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mNext.setBackgroundResource(R.drawable.bt_right_hover);
					break;
				case MotionEvent.ACTION_UP:
					mNext.setBackgroundResource(R.drawable.bt_right_1);
					break;
				default:
					break;
				}
				return false;
			}

		});
		// Resets the stored range to 1..total before loadConfig, so the first read gives the whole
		// document; it needs mFileTotalPages set above.
		savePageRange2Pre();
		
		loadConfig();// prepare for default size
		// A swipe turns the page when it exceeds a tenth of the shorter display side; on a
		// 720x1280 display a leftward drag over 72 px goes to the next page, a rightward one to
		// the previous.
		mImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final WindowManager winManager = getWindowManager();
				final Display display = winManager.getDefaultDisplay();
				float lowSize, height, width;
				height = display.getHeight();
				width = display.getWidth();
				if (height > width)
					lowSize = width;
				else
					lowSize = height;
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:// 当屏幕检测到第一个触点按下之后就会触发到这个事件。

					mStartX = event.getX();
					mMoveX = 0;
					break;
				case MotionEvent.ACTION_UP:// 当屏幕上唯一的触点被放开的时候触发这个事件
					mMoveX = mStartX - event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				}
				// ACTION_DOWN zeroes mMoveX, so within a gesture only the ACTION_UP event can turn
				// a page.
				if (mMoveX > lowSize / 10f) {
					nextPage();
				} else if (mMoveX < -1 * (lowSize / 10f)) {
					prevPage();

				}
				return true;

			}
		});

		mTvFile = (TextView) findViewById(R.id.preview_title);
		switch (fromActivity) {
		case 1:
			mTvFile.setText(getString(R.string.str_scan));
			break;
		case 4:
			mTvFile.setText(getString(R.string.network_storage_title));
			break;
		default:
			mTvFile.setText(getString(R.string.web_btn_label));
			break;
		}
		
		mPrint.setEnabled(true);
		mPrint.setTextColor(Color.WHITE);
		
		mCurrentPage = 1;
		mIsFirstFocus = true;
		updateTextView();

		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		 SharedPreferences prefs = getSharedPreferences(
		 "PREFS_EPSON_CONNECT",
		 Context.MODE_PRIVATE);
		 enableShowWarning = prefs.getBoolean("ENABLE_SHOW_WARNING",
		 true);
		isRemotePrinter = MyPrinter.isRemotePrinter(this);
		
		// Binding and INIT together: INIT keeps polling until the connection callback sets
		// mEpsonService.
		if (mEpsonService == null) {
			bindService(new Intent(ActivityPrintWeb.this, EpsonService.class),
					mEpsonConnection, Context.BIND_AUTO_CREATE);

			mUiHandler.sendEmptyMessage(INIT);
		}
	}

	/**
	 * The print branch re-reads the remote flag because settings may have changed the printer; a
	 * remote printer with warnings enabled asks for confirmation first, the default printer name
	 * shows a "not selected" dialog and prints nothing, and any other case prints directly.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			onBackPressed();
			break;
		case R.id.btn_web_pre:
			prevPage();
			break;
		case R.id.btn_web_next:
			nextPage();
			break;
		case R.id.tv_web_page_size:
		case R.id.setting_button:
			callPrintSetting();
			break;
		case R.id.btn_web_print:
			isRemotePrinter = MyPrinter.isRemotePrinter(this);
			if (isRemotePrinter == true && enableShowWarning == true) {
				AlertDialog.Builder dialog;
				dialog = new AlertDialog.Builder(mContext)
						.setCancelable(false)
						.setMessage(
								new StringBuilder(
										getString(R.string.epsonconnect_str_remote_print_warning))
										.append("\n\n")
										.append(getString(R.string.epsonconnect_str_remote_print_warning2))
										.toString())
						.setPositiveButton(getString(R.string.str_yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mUiHandler.sendEmptyMessage(START_PRINT);

									}
								})
						.setNegativeButton(getString(R.string.str_no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
				dialog.show();
			} else if (fileName2User
					.equalsIgnoreCase(getString(R.string.str_lbl_title_scan))) {
				AlertDialog.Builder printerSettingDialog;
				printerSettingDialog = new AlertDialog.Builder(mContext)
						.setCancelable(false)
						.setTitle(R.string.printer_not_select)
						.setMessage(getString(R.string.printer_notselect_warning))
						.setPositiveButton(getString(R.string.str_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
				printerSettingDialog.show();
			} else {
				mUiHandler.sendEmptyMessage(START_PRINT);
			}

			break;

		default:
			break;
		}

	}

	/**
	 * A LayoutInflater accepts only one factory, so one is installed only when none exists; it
	 * builds the internal icon menu view by reflection and gives it a translucent white
	 * background, and any reflection failure is logged and returns null so the inflater creates
	 * the view itself.
	 */
	void ensureInflaterFactory() {
		LayoutInflater service = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LayoutInflater.Factory orgFactory = service.getFactory();
		if (orgFactory == null) {
			LayoutInflater.Factory factory = new LayoutInflater.Factory() {
				public View onCreateView(String name, Context context,
						AttributeSet attrs) {

					if (name.equals("com.android.internal.view.menu.IconMenuView")) {
						try {
							ClassLoader loader = getClassLoader();
							Class<?> clazz = loader
									.loadClass("com.android.internal.view.menu.IconMenuView");
							Constructor<?> constructor = clazz
									.getConstructor(new Class[] { Context.class,
											AttributeSet.class });
							Object view = constructor
									.newInstance(new Object[] { context, attrs });
							ViewGroup group = (ViewGroup) view;
							group.setBackgroundColor(Color
									.parseColor("#7fffffff"));
							return group;
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
					return null;
				}
			};
			service.setFactory(factory);
		}
	}

	/**
	 * Moves one page forward if not on the last one, showing index mCurrentPage - 1 and refreshing
	 * the label and arrows; prevPage mirrors this for the first page.
	 */
	private void nextPage() {
		if (mCurrentPage < mFileTotalPages) {
			mCurrentPage += 1;
			setNewImageView(mCurrentPage - 1);
			updateTextView();
			updateButton();
		}
	}

	private void prevPage() {
		if (1 < mCurrentPage) {
			mCurrentPage -= 1;
			setNewImageView(mCurrentPage - 1);
			updateTextView();
			updateButton();
		}
	}

	/**
	 * Hides Next on the last page and Prev on page 1 (or 0); with one page or none both arrows
	 * stay hidden.
	 */
	private void updateButton() {
		if (mFileTotalPages > 1) {
			if (mCurrentPage == mFileTotalPages) {
				mNext.setVisibility(View.GONE);
			} else {
				mNext.setVisibility(View.VISIBLE);
			}
			if (mCurrentPage == 1 || mCurrentPage == 0) {
				mPre.setVisibility(View.GONE);
			} else {
				mPre.setVisibility(View.VISIBLE);
			}
		} else {
			mNext.setVisibility(View.GONE);
			mPre.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, Menu_Print_Setting, 0,
				R.string.str_btn_printer_settings).setIcon(
				R.drawable.printer_setting);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu_Print_Setting:
			callPrintSetting();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only the mobile-data confirmation dialog is created here; its callback starts the print.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_3G_LOGGER_CONFIRM:
				dialog = new Confirm3GUploadDialog(this,
						new Confirm3GUploadDialog.Callback() {
							@Override
							public void callback() {
								startPrint();
							}
						});
				break;
			default:
				dialog = null;
				break;
		}	
		return dialog;
	}

	/**
	 * Prints at once on Wi-Fi or when the logger needs no agreement check; otherwise the
	 * confirmation dialog calls startPrint when accepted.
	 */
	void check3GAndStartPrint() {
		if (Utils.isConnectedWifi(this) || PrintLogger.needToCheck3GAgreemnetCheck(this) == false) {
			startPrint();
			return;
		}
		showDialog(DIALOG_3G_LOGGER_CONFIRM);
	}

	/**
	 * Request code 255 is matched in onActivityResult to handle the end of the print job.
	 */
	void startPrint() {
		Intent intentPrint = new Intent(
				"com.epson.launch_print_progress_screen");
		intentPrint.putExtra("EPImageList", mPrintImageList);
		intentPrint.putExtra("PRINT_DOCUMENT", true);
		startActivityForResult(intentPrint, 255);
		return;
	}
	
	/**
	 * By the first focus event the print button has a measured height, which the layout maths
	 * subtracts from the display height.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (mIsFirstFocus) {
			mIsFirstFocus = false;
			setOrentationView(mIsPortrait);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setOrentationView(mIsPortrait);
	}

	/**
	 * Sizes the preview box to the paper's aspect ratio within the display, then fits the current
	 * bitmap inside it; any exception, such as a null bitmap after a failed decode, finishes the
	 * activity.
	 */
	public void setOrentationView(boolean isPortrait) {
		try {
			double rate = 0;
			int height, width;

			loadConfig();
			isCD_LABEL = false;

			mDisplay = getWindowManager().getDefaultDisplay();

			// landscape and NOT CD label
			if (isPortrait == false && (isPortrait == true
					|| mLayout != 4)) {
				if (mLayout != 4) {
					width = (mDisplay.getWidth() * 4 / 5);
					rate = (double) width / (double) (mPaperSize.mHeight);
					height = (int) (rate * (double) (mPaperSize.mWidth));
					if (height > (mDisplay.getHeight() - mPrint.getHeight() * 4)) {
						height = mDisplay.getHeight() - mPrint.getHeight() * 4;
						rate = (double) height / (double) (mPaperSize.mWidth);
						width = (int) (rate * (double) (mPaperSize.mHeight));
					}

					Relative_para = new RelativeLayout.LayoutParams(width,
							height);
				}
			} else {
				if (mLayout == 4) {
					isCD_LABEL = true;
					llCircle.removeAllViews();
					llCircle.setPadding(10, 10, 10, 10);
					// The message is handled only after this method returns, by which time
					// Relative_para and bm below are already set for the CD drawing.
					mUiHandler.sendEmptyMessage(CD_LABEL);
				}

				// The height is the display height minus four print-button heights, the width
				// follows the paper ratio and is capped at four fifths of the display width; with
				// a 720x1280 display, a 100 px button and paper 210x297, height 880 gives width
				// 622, capped to 576, so height becomes 814.
				height = (mDisplay.getHeight() - mPrint.getHeight() * 4);
				rate = height / (double) (mPaperSize.mHeight);
				width = (int) (rate * (double) (mPaperSize.mWidth));

				if (width > (mDisplay.getWidth() * 4 / 5)) {
					width = (mDisplay.getWidth() * 4 / 5);
					rate = width / (double) (mPaperSize.mWidth);
					height = (int) (rate * (double) (mPaperSize.mHeight));
				}

				Relative_para = new RelativeLayout.LayoutParams(width, height);
			}
			Relative_para.addRule(RelativeLayout.CENTER_IN_PARENT);

			// llCircle is cleared in both cases before the queued CD_LABEL message adds the ring
			// again.
			if (mLayout == 2) {
				llCircle.removeAllViews();
				mImageView.setPadding(3, 3, 3, 3);
			} else {
				llCircle.removeAllViews();
				mImageView.setPadding(0, 0, 0, 0);
			}

			mLn_zoomview.setLayoutParams(Relative_para);
			// Recomputing the layout always returns to page 1.
			setNewImageView(0);

			mCurrentPage = 1;
			updateTextView();
			updateButton();

			// The smaller of the two scale factors keeps the whole bitmap inside the box; a
			// 1024x800 bitmap in a 576x814 box scales by 0.5625 to 576x450.
			float wRate = (float) Relative_para.width / ((float) bm.getWidth());
			float hRate = (float) Relative_para.height
					/ ((float) bm.getHeight());
			float bRate = hRate <= wRate ? hRate : wRate;
			EPLog.i("rate : ", "" + bRate);
			EPLog.i("Relative_para's width", "" + Relative_para.width);
			EPLog.i("Relative_para's height", "" + Relative_para.height);
			LinearLayout.LayoutParams linearPara = new LinearLayout.LayoutParams(
					(int) (bm.getWidth() * bRate),
					(int) (bm.getHeight() * bRate));
			mImageView.setLayoutParams(linearPara);
			EPLog.i("image's width : ", "" + linearPara.width);
			EPLog.i("image's height : ", "" + linearPara.height);
		} catch (Exception e) {
			e.printStackTrace();
			ActivityPrintWeb.this.finish();
		}
	}

	/**
	 * Decodes the page at the 0-based index with the arguments 1024 and 800, decoding again with
	 * the last flag true when color mode is 1; a null result leaves the view unchanged, and an
	 * exception posts the out-of-memory toast.
	 */
	private void setNewImageView(int i) {
		EPLog.i("Current page :", String.valueOf(i));
		try {
			bm = Photo.createBitmapWithUri(addImageView.get(i),
					1024, 800, false);
			if (bm != null && mImageView != null) {
				if (mColorMode == 1)
					bm = Photo.createBitmapWithUri(addImageView.get(i),
							1024, 800, true);
				mImageView.setImageBitmap(bm);
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mUiHandler.sendEmptyMessage(ERROR_IMAGE_CODE);
		}
	}

	/**
	 * SOURCE_TYPE is written as 3 and then as 1 before the settings screen starts, so 1 is the
	 * stored value; the result arrives under request code 6, and a missing native library shows a
	 * toast instead.
	 */
	public void callPrintSetting() {
		try {
			SharedPreferences settings  = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor ;
			editor = settings.edit();
			editor.putInt("SOURCE_TYPE", 3);
			editor.commit();
			isFistLoad = false;
			Intent intent = new Intent(ActivityPrintWeb.this, SettingScr.class);
			intent.putExtra("PRINT_DOCUMENT", true);
			intent.putExtra("SHEETS", mFileTotalPages);
			intent.setAction("android.intent.action.VIEW");
			SharedPreferences settings1  = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor1 = null;
			editor1 = settings1.edit();
			editor1.putInt("SOURCE_TYPE", 1);
			editor1.commit();
			startActivityForResult(intent, 6);
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			mUiHandler.sendEmptyMessage(ERROR_PRINT_SETTING);
		}
	}

	/**
	 * After returning from settings the configuration and layout are rebuilt; in every case the
	 * print button is re-enabled and mAfterPrint cleared so another print can start.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isFistLoad == false) {
			loadConfig();
			mPrint.setEnabled(true);
			mPrint.setTextColor(Color.WHITE);
			setOrentationView(mIsPortrait);
			updateTextView();
		}
		mPrint.setEnabled(true);
		mPrint.setTextColor(Color.WHITE);
				
		mAfterPrint = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Service cleanup is attempted only when the connection was established.
		if (mEpsonService != null) {
			try {
				mEpsonService.cancelSearchPrinter();
				mEpsonService.unregisterCallback(mCallback);
				unbindService(mEpsonConnection);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Code 255 comes from the print progress screen: result 4 or a cancel ends this activity with
	 * a result when it was started as a custom action, and 1000 is only logged; code 6 comes from
	 * settings and refreshes the remote flag.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		EPLog.v("ActivityPrintWeb",
				"onActivityResult requestCode = " + requestCode);
		switch (requestCode) {
		case 255:
			EPLog.v("ActivityPrintWeb", "onActivityResult resultCode = "+ resultCode);
			switch (resultCode) {
			case 4:
				EPLog.v("ActivityPrintWeb", "finish print = END_PRINT");
				if (isCustomAction == true) {
					EPLog.v("ActivityPrintWeb", "*****isCustomAction");
					setResult(RESULT_OK);
					finish();
				}
				break;
			case 1000:
				EPLog.v("ActivityPrintWeb", "finish print = RESULT_ERROR");
				break;
			case RESULT_CANCELED:
				EPLog.v("ActivityPrintWeb", "finish print = RESULT_CANCELED");
				if (isCustomAction == true) {
					setResult(RESULT_CANCELED);
					finish();
				} else {
					EPLog.v("ActivityPrintWeb", "finish print = END_PRINT");
				}
				break;
			}
			break;
		case 6:
			isRemotePrinter = MyPrinter.isRemotePrinter(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the document settings into the fields used by layout and printing, updates the shared
	 * paper size and the size label, and takes the printer name and page range.
	 */
	private void loadConfig() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		PrintSetting printsettings = new PrintSetting(this,
				PrintSetting.Kind.document);
		printsettings.loadSettings();

		paperSize = printsettings.paperSizeValue;
		mColorMode = printsettings.colorValue;
		mLayout = printsettings.layoutValue;
		
		mPaperSize.setPaperSize(paperSize);
		
		MediaInfo.AbstractInfo mLookupTable;
		mLookupTable = new MediaInfo.PaperSize();
		mSizeInfo.setText(getString(mLookupTable.getStringId(paperSize)));
		mLookupTable.destructor();

		fileName2User = settings.getString("PRINTER_NAME", 
				getString(R.string.str_lbl_title_scan));
		
		mStartPage = printsettings.startValue;
		mEndPage = printsettings.endValue;
	}

	/**
	 * Shows the page position as current/total, for example "2/5".
	 */
	public void updateTextView() {
		StringBuilder pageInfor = new StringBuilder();
		pageInfor.append(mCurrentPage);
		pageInfor.append("/");
		pageInfor.append(mFileTotalPages);
		mPageNum.setText(pageInfor.toString());
	}

	/**
	 * Persists the full range 1..total through a PrintSetting built with a null kind and mirrors
	 * it in the fields.
	 */
	public void savePageRange2Pre() {
		PrintSetting printsettings = new PrintSetting(this, null);
		printsettings.resetPageRange(1, mFileTotalPages);

		mStartPage = 1;
		mEndPage = mFileTotalPages;
		EPLog.i("OldStartPage", String.valueOf(mStartPage));
		EPLog.i("OldEndPage", String.valueOf(mEndPage));
	}
	
	/**
	 * After the default back handling, the temporary view folder is cleared if it exists, and a
	 * custom-action caller gets a cancel result.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		epson.print.Util.Utils utilTemp = new epson.print.Util.Utils();
		File file1 = new File(TEMP_VIEW_FOLDER);
		if (file1.exists() == true) {
			utilTemp.clearTempFoler(TEMP_VIEW_FOLDER);
		}
		
		if (isCustomAction == true) {
			setResult(RESULT_CANCELED);
		}
	}
}
