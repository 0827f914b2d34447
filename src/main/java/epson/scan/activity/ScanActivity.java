/*
 * Runs a scan screen. The user picks a scan size on a preview frame, a worker thread runs the scan
 * job through escanLib, each finished page is shown, and the resulting JPG paths go to save, mail,
 * print or a calling app. The worker thread and the scanning library report progress only by
 * posting codes to scanningProgressHandler. That handler makes every UI change, shows every dialog
 * and takes every follow-up step on the main thread. Geometry that depends on the layout is
 * rebuilt lazily in the pre-draw listener whenever isNeedGetScanSize is set by a rotation, a focus
 * change or a settings result. Scanner identity, resolution, source and chosen size live in shared
 * preferences and are read again after the settings screen returns.
 */
package epson.scan.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.epson.iprint.prtlogger.LogSendIntentService;
import com.epson.iprint.prtlogger.PrintLogger;
import com.epson.iprint.prtlogger2.iprint.Confirm3GUploadDialog;
import com.epson.iprint.shared.SharedParamScan;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.ExternalFileUtils;
import epson.common.Utils;
import epson.common.helper.ExtrasCompat;
import epson.print.ActivityPrintWeb;
import epson.print.CommonDefine;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.Photo;
import epson.scan.lib.ScannerInfo;
import epson.scan.lib.escanLib;
import epson.server.screens.StorageServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * Extends ScanBaseView, whose accessors (frame corners, scale, maximum sizes, bitmap and its
 * rectangle) this class writes. Nothing here draws directly: it sets that state, then invalidates
 * scanArea or scanAreaBackground.
 */
public class ScanActivity extends ScanBaseView {
	
	/**
	 * Boolean extra in the settings result. When true, the shown pages, the buttons and the
	 * temporary files survive the return from settings.
	 */
	private static final String NO_CLEAR_RESULT = "NO_CLEAR_RESULT";
	/**
	 * Boolean extra in the settings result, copied into isNeedGetScanSize, so the settings screen
	 * decides whether the next pre-draw pass rebuilds the frame.
	 */
	private static final String IS_NEW_SAVE = "IS_NEW_SAVE";
	/**
	 * Codes handled by scanningProgressHandler. SCAN_RECV_IMGBLOCK_CB and SCAN_ENDPAGE_CB are
	 * public and are never posted from this class. The handler is handed to escan in onCreate.
	 */
	private static final int START_SCAN = 0;
	private static final int SCAN_ERROR = -1;
	private static final int SCAN_FINISHED = 2;
	private static final int SCAN_CANCELED = -2;
	private static final int SCAN_DISMISS =-3;
	public static final int SCAN_RECV_IMGBLOCK_CB = 10;
	public static final int SCAN_ENDPAGE_CB = 11;
	private static final int SCAN_REDRAWBITMAP = -100;
	private static final int SCAN_REDRAWORIENTATION = -101;
	private static final int SCAN_DISCONNECT_SIMPLEAP = -102;
	
	/**
	 * Upper bound for page navigation: the Next button and flings never move past page 30, even
	 * when more pages were scanned.
	 */
	private static final int SCAN_ADF_MAX_PAGES = 30;
	
	/**
	 * Scanner library wrapper taken from the base class. Its scanning, job-done and cancel-ready
	 * flags are read from both the worker thread and the handler.
	 */
	private escanLib escan;
	/**
	 * Running counter kept in the CountNumber preferences. scanStart adds the previous job's page
	 * count to it, and clearScanCountNumber subtracts that count again.
	 */
	private int count;
	
	/**
	 * Last error code. The worker thread writes it; the SCAN_ERROR case may replace it with a
	 * device status before setupErrorMessage picks the dialog.
	 */
	private int error = 0;
	
	/**
	 * Cancel confirmation. SCAN_ERROR and SCAN_FINISHED dismiss it so it cannot outlive the job it
	 * asks about.
	 */
	private AlertDialog confirmAlertDialog;
	/**
	 * setupErrorMessage replaces this with a new box for each error, and onStop dismisses
	 * whichever one is showing.
	 */
	public AlertDialog errorDialog;
	
	/**
	 * Resolution read from preferences in the pre-draw pass. chooseScanSize maps 75 to factor 0.5,
	 * 300 to 2 and every other value to 1.
	 */
	private int resolution = 0; // current resolution
	/**
	 * Only the value 2 makes chooseScanSize anchor a document-table area at the frame's top-left
	 * corner; nothing in this class changes it.
	 */
	private int scanOrigin = 2; // scan corner

	/**
	 * Set by rotation, focus change, settings results and onScanAreaSizeChange. The pre-draw
	 * listener rebuilds geometry only while it is true and clears it when done.
	 * getSelectedScannerInfo also reads preferences only while it is true.
	 */
	private boolean isNeedGetScanSize = true;
	/**
	 * True from scanStart until SCAN_FINISHED, so swipes cannot change the shown page during a
	 * job.
	 */
	private boolean bDisableflick =false;
	
	/**
	 * Marks that the job is ending (cancel, error, onStop or start result 40). It suppresses later
	 * error posts from the worker thread and blocks a second cancel confirmation.
	 */
	private boolean isStopScan = false;
	
	/**
	 * Set once a reconnection has been tried. While a direct local connection still fails, the
	 * next scan skips reconnecting and goes straight to probing. A successful local connection
	 * clears it.
	 */
	private boolean isTryConnectSimpleAp = false;
	
	/**
	 * Set by the worker thread when reconnect returns true; onResume then repeats the scan-button
	 * click, so the job is retried when the screen comes back.
	 */
	private boolean isRetryAfterConnectSimpleAp = false;

	/**
	 * Set by onConfigurationChanged when the scan area is unchanged after rotation. The rebuild
	 * then leaves the preview rectangle alone, and SCAN_REDRAWBITMAP resets it from
	 * getRectScanArea instead.
	 */
	private boolean isNeedRedrawBitmap = false;
	/**
	 * Asks the next geometry rebuild to map the current corners, and possibly the preview
	 * rectangle, from the old frame into the new one. That pass consumes it.
	 */
	private boolean isNeedScale = false;
	
	/**
	 * Interactive area view drawn over the preview. It also receives the touches forwarded from
	 * flScanResult while the size menu is hidden.
	 */
	private ScanAreaSet scanArea;
	private ScanAreaBackground scanAreaBackground;
	
	private FrameLayout flScanResult;
	private Button btnBack;
	private ImageButton btnPrintsetting;
	private Button btnScan;
	private Button btnCancelScan;
	private Button btnNext;
	private Button btnPrev;
	
	
	private Button btnSave ;
	private Button btnMail ;
	private Button btnPrint ;
	private LinearLayout llScanArea;
	private LinearLayout llScanAreaBackground;
	private LinearLayout llScanningProgress;
	
	/**
	 * Worker thread of the current job. A new job starts only when it is null or has ended; cancel
	 * and onStop interrupt it.
	 */
	private Thread doscan;
	
	
	private TextView tvScanResult;
	private TextView scannerNameTitle;
	
	/**
	 * Shared holders reused for two preference files (PreScanCountNumber and CountNumber), so
	 * every use fetches them again before reading or writing.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor prefs;
	
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	
	/**
	 * Scan-size popup. While it is visible, the page, save, mail and print buttons do nothing and
	 * touches do not reach scanArea.
	 */
	private RelativeLayout rlScanSize;
	
	/**
	 * True when started with the scan action checked in onCreate. Results then go back to the
	 * caller in extParam instead of to the storage screen, and mail and print are hidden.
	 */
	private boolean isCustomAction = false;
	
	/**
	 * Copies of the selected scanner's preference entries, refreshed by getSelectedScannerInfo.
	 * After a successful probe, usingScannerIp is replaced by the found scanner's address. A
	 * usingScannerLocation of 3 makes the worker probe by IP.
	 */
	private String usingScannerId;
	private String usingScannerIp;
	private int usingScannerLocation;
	private String usingScannerModel;
	
	/**
	 * Dialog id for onCreateDialog. The dialog asks for logging consent before a scan starts off
	 * Wi-Fi.
	 */
	public static final int DIALOG_3G_LOGGER_CONFIRM = 1;
	
	/**
	 * Page bitmap last decoded by updateThumbResult for the result view.
	 */
	Bitmap _bm;
	
	/**
	 * Screen rectangle of the scan area, taken at scan start and after rotation, used to place the
	 * preview and result bitmaps.
	 */
	RectF area;
	
	RelativeLayout rlScanArea;
	
	/**
	 * Size of llScanAreaBackground captured on the last geometry rebuild. SCAN_REDRAWORIENTATION
	 * compares the live size with these to tell when a rotated layout has been applied.
	 */
	private int areaWidthOnScreen =0;
	private int areaHeightOnScreen=0;
	
	/**
	 * Runs before every frame of llScanArea but does real work only while isNeedGetScanSize is
	 * set, because only then have the layout sizes changed. It always returns true, so drawing
	 * goes ahead.
	 */
	private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener(){

		@Override
		public boolean onPreDraw() {
			if (isNeedGetScanSize) {
				if (isDoctable) {
					// In document-table mode the frame stands for the scanner's maximum area from
					// the supported-options preferences. ADF mode keeps the size last set by
					// chooseScanSize.
					setMaxwidth(Utils.getPrefInt(getContext(),"epson.scanner.supported.Options","SCAN_REFS_MAX_WIDTH")) ;
					setMaxheight(Utils.getPrefInt(getContext(),"epson.scanner.supported.Options","SCAN_REFS_MAX_HEIGHT")) ;
				}
				
				// A zero maximum means nothing is stored yet, so the frame falls back to 1275 by
				// 1755.
				if (getMaxwidth()==0)
					setMaxwidth(1275) ;
				if (getMaxheight()==0)
					setMaxheight(1755) ;

				//Set resolution again
				int _resolution;
				// Without a selected model the resolution is taken as 150. In ADF mode an
				// unchanged resolution still forces the area back to the chosen paper size.
				if (!"".equals(Utils.getPrefString(getContext(), "epson.scanner.SelectedScanner", "SCAN_REFS_SCANNER_MODEL")))
					_resolution = Utils.getPrefInt(getContext(), "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_RESOLUTION");
				else
					_resolution = 150;
				
				if (_resolution == resolution && !isDoctable)
					isNeedUpdateScanningArea = true;
				resolution = _resolution;
				// Layout sizes are read here, inside pre-draw, because they are only final once
				// the view has been measured.
				areaHeightOnScreen = llScanAreaBackground.getHeight();
				areaWidthOnScreen = llScanAreaBackground.getWidth();
			}
				
			// Picks the margin and on-screen scale for the current area before the frame corners
			// are derived from them.
			initFrameWithScreensize();

			// Keeps the previous frame so that corners placed by the user can be rescaled
			// proportionally below.
			Point oldTop = getmBaseTop();
			Point oldBot = getmBaseBot();
			int oldBaseW = oldBot.x - oldTop.x;
			int oldBaseH = oldBot.y - oldTop.y;

			// Centres the frame horizontally: an area width of 600 with an on-screen scan width of
			// 420 gives a left edge at 90 and a right edge at 510.
			setmBaseTop(new Point((int) (areaWidthOnScreen - getMaxScanWidthOnScreen()) / 2,MARGIN_TOP_BOT)); // keeps the document centered if exceeds the screen width
			setmBaseBot(new Point(areaWidthOnScreen - getmBaseTop().x,areaHeightOnScreen - MARGIN_TOP_BOT));

			// choose paper or doc
			if (!isDoctable && !isNeedGetScanSize) {
				setPiBaseTop(new PointInfo(getmBaseTop().x, getmBaseTop().y));
				setPiBaseBot(new PointInfo(getmBaseBot().x, getmBaseBot().y));
				setmTop(getmBaseTop());
				setmBot(getmBaseBot());
			}
			
			// when need update scanning area or rotate
			if (isNeedGetScanSize) {
				// A reset puts the selected area back to the full frame before a size is applied
				// further down.
				if (isNeedUpdateScanningArea) {
					setPiBaseTop(new PointInfo(getmBaseTop().x,
							getmBaseTop().y));
					setPiBaseBot(new PointInfo(getmBaseBot().x,
							getmBaseBot().y));
					setmTop(getmBaseTop());
					setmBot(getmBaseBot());
					setScreenStatus(1);
				}
				// get movedTop, movedBot
				if (isNeedScale) {
					isNeedScale = false;
					Point movedTop = new Point();
					Point movedBot = new Point();

					movedTop.x = (int) (getmBaseTop().x + ((float) ((getmBaseBot().x - getmBaseTop().x) * (getmTop().x - oldTop.x)) / oldBaseW));
					movedTop.y = (int) (getmBaseTop().y + ((float) ((getmBaseBot().y - getmBaseTop().y) * (getmTop().y - oldTop.y)) / oldBaseH));

					movedBot.x = (int) (getmBaseTop().x + ((float) ((getmBaseBot().x - getmBaseTop().x) * (getmBot().x - oldTop.x)) / oldBaseW));
					movedBot.y = (int) (getmBaseTop().y + ((float) ((getmBaseBot().y - getmBaseTop().y) * (getmBot().y - oldTop.y)) / oldBaseH));

					setPiBaseTop(new PointInfo(movedTop.x, movedTop.y));
					setPiBaseBot(new PointInfo(movedBot.x, movedBot.y));
					setmTop(movedTop);
					setmBot(movedBot);

					// not need scale bitmap
					if (!isNeedRedrawBitmap) {
						RectF area = getBmRectF();
						if (area != null) {
							area.left = getmBaseTop().x + (getmBaseBot().x - getmBaseTop().x) * (area.left - oldTop.x) / oldBaseW;
							area.top = getmBaseTop().y + (getmBaseBot().y - getmBaseTop().y) * (area.top - oldTop.y) / oldBaseH;
							area.right = getmBaseTop().x + (getmBaseBot().x - getmBaseTop().x) * (area.right - oldTop.x) / oldBaseW;
							area.bottom = getmBaseTop().y + (getmBaseBot().y - getmBaseTop().y) * (area.bottom - oldTop.y) / oldBaseH;
							setBmRectF(area);
						}
					}
				}

				setmCenter(calculateTheCenterPoint(getmTop(), getmBot()));

				//set InSampleSize for inBitmap
				setInSampleSize(Math.round(100 / (areaHeightOnScreen * 100 / 650)));

				get_bmOption().inSampleSize = getInSampleSize();

				// Only after the frame is set is the flag cleared. From there, the remembered size
				// for the current mode, or a locale default, is applied when a reset was
				// requested.
				setupScanArea();
				isNeedGetScanSize = false;
				setSetSize(true);
				int sizeToSet ;
				// Remembered size for the mode. Zero means none is saved yet, so the locale picks
				// Letter for the US and Canada and A4 elsewhere.
				if (isDoctable ) {
					sizeToSet = Utils.getPrefInt(context,"epson.scanner.SelectedScanner","SCAN_REFS_SCANNER_CHOSEN_SIZE_DOC");
				}					
				else {
					sizeToSet = Utils.getPrefInt(context,"epson.scanner.SelectedScanner","SCAN_REFS_SCANNER_CHOSEN_SIZE_ADF");
				}				
					
				if (isNeedUpdateScanningArea) {
					if (sizeToSet == 0){
						String cur = Locale.getDefault().getCountry();
						if (cur.equals(Locale.US.getCountry()) || cur.equals(Locale.CANADA.getCountry()))
							chooseScanSize(R.string.EPS_MSID_LETTER);
						else
							chooseScanSize(R.string.EPS_MSID_A4);
					} else
						chooseScanSize(sizeToSet);
				}		
				// Hands the handler to scanArea; the SCAN_REDRAWBITMAP case sets this field back
				// to null.
				scanArea.redrawCBHandler = scanningProgressHandler;
				isNeedUpdateScanningArea = false;

			}

			return true;
		}
		
	};

	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	/**
	 * Next page is ignored while the size menu is open or while converted files lag behind scanned
	 * pages. The index stays within 1 and the smaller of 30 and totalScanned.
	 */
	private View.OnClickListener mButtonNextListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (	rlScanSize.getVisibility() != View.VISIBLE &&
					isCompletedScanProcess()) {
				
				curentViewingFile++;	
				if (curentViewingFile > SCAN_ADF_MAX_PAGES || curentViewingFile > totalScanned) {
					curentViewingFile--;
				} else {
					updateThumbResult(curentViewingFile);
					showDisplayingResult();
					scanArea.postInvalidate();
				}
			}
		}
	};
	
	/**
	 * Previous page, with the same guards; the index never drops below 1.
	 */
	private View.OnClickListener mButtonPrevListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (	rlScanSize.getVisibility() != View.VISIBLE &&
					isCompletedScanProcess()) {
				curentViewingFile--;
				if (curentViewingFile < 1) {
					curentViewingFile++;
				} else {
					updateThumbResult(curentViewingFile);
					showDisplayingResult();
					scanArea.postInvalidate();
				}
			}
		}
	};

	private View.OnClickListener mButtonScanListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			check3GAndStartPrint();
		}
	};

	/**
	 * Cancel is offered only while the job is still running and no stop is under way. The progress
	 * overlay is hidden so the confirmation can be seen, and its No button brings the overlay
	 * back.
	 */
	View.OnClickListener mButtonCancelScanListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			EPLog.i(getLocalClassName(), "isStopScan = "+isStopScan);
			if (!escan.isJobDone() && !isStopScan) {
				hideScanningPop();
				confirmationDialog(getString(R.string.str_msg_scan_cancel));
			}
		}
	};
	
	/**
	 * Counts the use with PrintLogger, then opens mail with the JPG paths, but only when every
	 * scanned page has a JPG entry.
	 */
	private View.OnClickListener mButtonMailListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			PrintLogger.countUp(ScanActivity.this, 131092);
			if (		rlScanSize.getVisibility() != View.VISIBLE &&
					totalScanned >0 &&
			        isCompletedScanProcess()) {
				
				Intent intent = new Intent(ScanActivity.this, MailActivity.class);
				intent.putStringArrayListExtra("SAVING_FILE_PATH", getListSavedJPGFilePath());
				startActivityForResult(intent, 1);
			}
		}
	};

	/**
	 * Print checks only the menu and totalScanned, not isCompletedScanProcess, so it sends
	 * whichever JPG paths are listed at that moment.
	 */
	private View.OnClickListener mButtonPrintListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			PrintLogger.countUp(ScanActivity.this, 131090);
			if (rlScanSize.getVisibility() != View.VISIBLE &&
					totalScanned >0) {
				
				// the print path decodes the pages into the temp view folder and makes its pages in the print folder
				ExternalFileUtils.getInstance(ScanActivity.this).initTempViewDir();
				ExternalFileUtils.getInstance(ScanActivity.this).initPrintDir();
				Intent intent = new Intent(ScanActivity.this, ActivityPrintWeb.class);
				intent.putExtra("from", 1);
				intent.putStringArrayListExtra("print_web", getListSavedJPGFilePath());
				startActivityForResult(intent, 3);
			}
		}
	};

	private View.OnClickListener mButtonSaveListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			PrintLogger.countUp(ScanActivity.this, 131091);
			if (rlScanSize.getVisibility() != View.VISIBLE && 
					totalScanned > 0 && 
					isCompletedScanProcess()) {
				
		        // For an external caller, the result intent carries extParam, whose output file
		        // list convert filled, and the screen finishes.
		        if( isCustomAction )
		        {
		            Intent intent = new Intent();
		            intent.putExtra("extParam", extParam);
		            setResult(RESULT_OK, intent);
		            finish();
		        }
		        else {
					// Otherwise the storage screen receives the JPG paths. Its result (request 1)
					// triggers only the redraw poll in onActivityResult.
					Intent intent = new Intent(ScanActivity.this, StorageServer.class);
					intent.putExtra("PICK_SERVER_FOR", 2);
					intent.putStringArrayListExtra("SAVING_FILE_PATH", getListSavedJPGFilePath());
					intent.putExtra("forLoggerCallFrom", 1);					
					startActivityForResult(intent, 1 );   
		        }
			}
		}
	};

	private View.OnClickListener mButtonBackListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			onBackPressed();
		}
	};

	private View.OnClickListener mButtonPrintsettingListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			callScanSetting();
		}
	};

	/**
	 * When true, the next geometry rebuild resets the area to the full frame and applies the
	 * remembered or locale-default size.
	 */
	boolean isNeedUpdateScanningArea = false;
	/**
	 * Set when the source mode changes or when Letter, A4, Legal or A3 is pressed. chooseScanSize
	 * in ADF mode then drops the preview bitmap and page counter.
	 */
	boolean isNeedClearBm = false;
	/**
	 * Number of scanned files already given a JPG entry. SCAN_ENDPAGE_CB uses it as the index of
	 * the next file to convert, which keeps pages in scan order.
	 */
	int convertCount = 0;
	/**
	 * True while a preview decode runs, so further image blocks do not start another BitmapTask.
	 */
	boolean isDecoding = false;
	boolean isConverting = false;
	
	/**
	 * All UI work for a job runs here on the main thread. The worker thread only sets error and
	 * posts codes, and some cases post further codes to themselves with delays.
	 */
	Handler scanningProgressHandler = new Handler(new Handler.Callback() {
		 @Override public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case SCAN_ERROR:
					// Error: closes the cancel prompt, marks the job as stopping and hides the
					// overlay through SCAN_DISMISS. After a confirmed cancel, no error dialog is
					// shown.
					if (confirmAlertDialog != null && confirmAlertDialog.isShowing()) {
						confirmAlertDialog.dismiss();
					}
					
					isStopScan = true;
					
					scanningProgressHandler.sendEmptyMessage(SCAN_DISMISS);
					
				    if (!isConfirmCancel) {
				    	if (errorDialog != null && !errorDialog.isShowing()) {
							// A communication error (-1100) with status[1] == 5 and a non-zero
							// status[2] shows the device status instead. For any code outside the
							// listed ones, a status[2] other than 0 or 100 overrides the code as
							// well.
							final int[] status = escan.getStatus();
							if (error == -1100 ) { // ESCAN_ERR_IMAGESAVE_COMM
								if (status[1] == 5 && status[2] != 0) { 
									// Data Transmission Error
									error = status[2]; // = COVER_OPEN, PAPER_JAM, PAPER_OUT
								}
							} else if (error != R.string.str_lbl_title_scan && 
									error != -1300 &&
									error != -1100 &&
									error != 1 && 
									status[2] != 100 &&
									status[2] != 0) {
							    	error = status[2];
							}
							
							EPLog.i(getCallingPackage(), "error = " + error);
				    	
							// setupErrorMessage builds a new box into errorDialog, so the dialog
							// shown is that new box, not the one checked above.
							setupErrorMessage(error);
						
							errorDialog.show();
							
							// After any shown error the Wi-Fi Direct link to the scanner's address
							// is disconnected.
							WiFiDirectManager.disconnect(context, "scanner", usingScannerIp);
								
						}
						hideScanningPop();
					}
					
					break;
				case SCAN_DISMISS:
					hideScanningPop();
					break;
				// Cancel may run several times. It interrupts the worker. Before a scan starts, it
				// stops the scanner search. During a scan, it waits until the library reports that
				// cancelling is possible.
				case SCAN_CANCELED:
					
					isStopScan = true;
					
					if (doscan != null && doscan.isAlive()) {
						doscan.interrupt();
					}

					if(!escan.isScanning()) {
						EPLog.i(getLocalClassName(), "scan, cancel find");
						escan.escanWrapperCancelFindScanner();
						hideScanningPop();
					}

					if(escan.isScanning() && !escan.isJobDone()) {
						if (!escan.isCanselOK() ) {
							EPLog.i(getLocalClassName(), "isCanselOK NO");
							// Re-posts itself every 1000 ms until cancelling is possible.
							// isConfirmCancel is cleared meanwhile, so an error arriving during
							// the wait does show its dialog.
							scanningProgressHandler.sendEmptyMessageDelayed(SCAN_CANCELED, 1000);
							isConfirmCancel = false;
							return false;
						}
						
						EPLog.i(getLocalClassName(), "isCanselOK OK");
						EPLog.i(getLocalClassName(), "scan, cancel scan job");
						escan.cancelScanJob();
					}

					isConfirmCancel = false;
				
					// Under simple AP the link is dropped 5 s later. START_SCAN removes this
					// pending message, so a quick rescan keeps the link.
					if (WiFiDirectManager.isSimpleAP(context)) {
						scanningProgressHandler.sendEmptyMessageDelayed(SCAN_DISCONNECT_SIMPLEAP, 5000);
					}	

					break;
				// Finish: records the page count for the next scanStart, marks the job done,
				// updates the result view, releases the orientation lock, schedules the AP
				// disconnect and starts log sending. updateDoneScanJob re-posts this code every
				// second until conversion catches up, so these steps can repeat.
				case SCAN_FINISHED:
					bDisableflick = false;
					
					
					EPLog.i(getLocalClassName(), "MESSAGE SCAN FINISHED!!!");

					settings = getSharedPreferences(
							"PreScanCountNumber", 0);
					prefs = settings.edit();
					
			    	totalScanned = escan.getListScannedFile().size();
			    	
			    	prefs.putInt("PreScanCountNumber", totalScanned);
			    
			    	prefs.commit();
			    	
					
					escan.setJobDone(true);
					if (confirmAlertDialog != null && confirmAlertDialog.isShowing()) {
						confirmAlertDialog.dismiss();
					}
	
					updateDoneScanJob();
					
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					
					if (WiFiDirectManager.isSimpleAP(context)) {
						scanningProgressHandler.sendEmptyMessageDelayed(SCAN_DISCONNECT_SIMPLEAP, 5000);
					}
					
					checkLoggerServer();
					break;
				case SCAN_DISCONNECT_SIMPLEAP:
					WiFiDirectManager.disconnect(context, "scanner", usingScannerIp);
					break;
				// Image block: decodes the newest file off the main thread for a live preview,
				// unless a decode is already running or the job is done. A
				// RejectedExecutionException from the executor is only printed.
				case SCAN_RECV_IMGBLOCK_CB:
					totalScanned = escan.getListScannedFile().size();		
					if (totalScanned < 1 )	
						break;
					if (!escan.isJobDone()) {
						try {
							if (!isDecoding)
								new BitmapTask().execute(escan.getListScannedFile().get((totalScanned-1)));
						} catch (RejectedExecutionException e) {
							e.printStackTrace();
						}
						break;
					}
					return true;
					
				// Page end: converts exactly one file per message, the one at convertCount, and
				// only while unconverted files remain.
				case SCAN_ENDPAGE_CB:
					totalScanned = escan.getListScannedFile().size();
					if (totalScanned < 1 )	
						break;
					EPLog.i(getLocalClassName(), "end page, waiting...");
					if (convertCount < escan.getListScannedFile().size())
					convert(escan.getListScannedFile().get(convertCount));
					EPLog.i(getLocalClassName(), "done add to list");
					break;
					
				// After scanArea redraws, it stops receiving the handler. When a rotation left the
				// area unchanged, the preview rectangle is taken afresh from getRectScanArea.
				case SCAN_REDRAWBITMAP:
					scanArea.redrawCBHandler = null;
					if (isNeedRedrawBitmap) {
						isNeedRedrawBitmap = false;
						area = getRectScanArea();
						setBmRectF(area);
					}
					scanArea.postInvalidate();
					break;
					
				// Polls every 200 ms until the background's size differs from the recorded one,
				// meaning the rotated layout has been applied, then requests a rebuild. onStop and
				// scanStart remove pending polls.
				case SCAN_REDRAWORIENTATION :
					EPLog.i("ScanActivity" , "message SCAN_REDRAWORIENTATION");
					if (areaHeightOnScreen == llScanAreaBackground.getHeight() && 
						areaWidthOnScreen == llScanAreaBackground.getWidth()) {
						scanningProgressHandler.sendEmptyMessageDelayed(SCAN_REDRAWORIENTATION, 200);
					} else {
						isNeedGetScanSize = true;
						isNeedScale = true;
						scanArea.postInvalidate();
					}
					break;
				// UI side of a new job: cancels any pending AP disconnect, resets the per-job
				// flags, locks the orientation and shows the progress overlay.
				case START_SCAN:
					EPLog.i(getCallingPackage() , "[EPSON SCAN] START SCAN");
					scanningProgressHandler.removeMessages(SCAN_DISCONNECT_SIMPLEAP);
					isStopScan = false;
					isConfirmCancel = false;
					convertCount = 0;
					isDecoding = false;		
					
					Display display = getWindowManager().getDefaultDisplay();
					final Configuration config = getResources().getConfiguration();
					
					EPLog.i("display;", String.valueOf(config.orientation));
					EPLog.i("display;", String.valueOf(display.getOrientation()));
					
					// lock the current orientation while scanning
					switch(display.getOrientation()){
						case 0: // 0
							if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							} else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case 1: // 90
							if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							} else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							break;
						case 2: // 180
							if (Build.VERSION.SDK_INT >8) {
								if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
								} else
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
							} else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						case 3: // 270
							if (Build.VERSION.SDK_INT >8) {
								if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								} else
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
							} else
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							break;
						default:
							break;
					}
					showScanningPop();
					break;
				default:
					break;
				}
				return false;
			}
	    
	});
	
	String displayFile = "";
	boolean isConfirmCancel = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan);
		setContext(this);

		// Starts from an empty default temp folder and recreates the view, print, print-temp and
		// thumbnail folders used by preview and print.
		epson.print.Util.Utils u = new epson.print.Util.Utils();
		if (u != null) {
			u.deleteTempFoler(CommonDefine.DEFAULT_TEMP_FOLDER);
			u.createTempFolder(CommonDefine.TEMP_VIEW_FOLDER);			
			u.createTempFolder(CommonDefine.PRINT_FOLDER);			
			u.createTempFolder(CommonDefine.PRINT_TEMP_FOLDER);			
			u.createTempFolder(CommonDefine.THUMBNAIL_FOLDER);
		}

		// The action decides between returning results to a caller, with its extParam, and the
		// normal save path with a fresh SharedParamScan.
		final Intent callingIntent = getIntent();
		if (callingIntent.getAction()!=null && callingIntent.getAction().equals("com.epson.iprint.scan"))
		{
			isCustomAction = true;
            extParam = (SharedParamScan)callingIntent.getSerializableExtra("extParam");
		}
		else{
			isCustomAction = false;
            extParam = new SharedParamScan();
		}
		// When the selected scanner needs the other scan screen, this one forwards and finishes
		// before any view is bound, so nothing below runs.
		if (changeToI2ScanActivityIfNeeded()) {
			return;
		}

		// The buttons are bound first: getSelectedScannerInfo sets btnScan's text colour, and
		// disableFunctionButtons styles save, mail and print.
		btnScan = (Button) findViewById(R.id.btnScan);
		btnScan.setOnClickListener(mButtonScanListener);
		
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(mButtonSaveListener);
		
		btnMail = (Button) findViewById(R.id.btnMail);
		btnMail.setOnClickListener(mButtonMailListener);
		
		btnPrint = (Button) findViewById(R.id.btnPrint);
		btnPrint.setOnClickListener(mButtonPrintListener);
		
		btnBack = (Button) findViewById(R.id.back_button);
		btnBack.setOnClickListener(mButtonBackListener);

		btnPrintsetting = (ImageButton) findViewById(R.id.setting_button);
		btnPrintsetting.setOnClickListener(mButtonPrintsettingListener);
		
		// Also sets isDoctable, which setupScanSizeMenu needs to choose the visible sizes.
		getSelectedScannerInfo();

		disableFunctionButtons();
        
        if (isCustomAction){
        	btnMail.setVisibility(View.GONE);
        	btnPrint.setVisibility(View.GONE);
        }
        
		llScanAreaBackground = (LinearLayout) findViewById(R.id.llScanAreaBackground);
		scanAreaBackground = new ScanAreaBackground(getContext());
		llScanAreaBackground.addView(scanAreaBackground);
		

		tvScanResult = (TextView) findViewById(R.id.tvScanResult);
		

        rlScanSize = (RelativeLayout)findViewById(R.id.rlScanSize);
        setupScanSizeMenu();

		scanArea = new ScanAreaSet(getContext());
		flScanResult = (FrameLayout) findViewById(R.id.flScanResult);


		// The detector sees every touch on the result frame, while scanArea gets touches only with
		// the size menu hidden. Returning true keeps the rest of each gesture coming to this
		// frame.
		gestureDetector = new GestureDetector(new ScanAreaGestureDetector());

		gestureListener = new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				if (rlScanSize.getVisibility() == View.GONE)
					scanArea.onTouchEvent(event);
	            return true;
	        }
	    };
	    
		flScanResult.setOnTouchListener(gestureListener);
		
		//btnNext
		btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(mButtonNextListener);
		// These touch listeners only swap artwork and return false, so the click listener still
		// fires.
		btnNext.setOnTouchListener(new View.OnTouchListener() {
						
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnNext.setBackgroundResource(R.drawable.bt_right_hover);
	                   break;
	            case MotionEvent.ACTION_UP:
	            	btnNext.setBackgroundResource(R.drawable.bt_right_1);
	            	break;
				}
				return false;
			}
		});
		
		//btnPrev
		btnPrev = (Button)findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(mButtonPrevListener);
		btnPrev.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					btnPrev.setBackgroundResource(R.drawable.bt_left_hover);
	                   break;
	            case MotionEvent.ACTION_UP:
	            	btnPrev.setBackgroundResource(R.drawable.bt_left);
	            	break;
				}
				return false;
			}
		});

		
		
		// Page arrows stay hidden until a job yields more than one page.
		btnNext.setVisibility(View.GONE);
		btnPrev.setVisibility(View.GONE);

		errorDialog = new AlertDialog.Builder(this).create();
		
		// The driver is initialised and the handler registered before any scan. The worker
		// re-initialises only when a probe returns -1051.
		escan = this.getEscan();
		
		escan.escanWrapperInitDriver(getContext());
		escan.setScanHandler(scanningProgressHandler);
		
		
		llScanArea = (LinearLayout) findViewById(R.id.llScanArea);
		llScanArea.addView(scanArea);
	    
	    ensureInflaterFactory();
		
		llScanningProgress = (LinearLayout)findViewById(R.id.llScanningProgress);
		btnCancelScan = (Button)findViewById(R.id.btnCancelScan);
		btnCancelScan.setOnClickListener(mButtonCancelScanListener);
		
		// Registered last: the listener uses scanArea and llScanAreaBackground, which must exist
		// by the first frame.
		ViewTreeObserver vto = llScanArea.getViewTreeObserver(); 
		vto.addOnPreDrawListener(mOnPreDrawListener);
	}
	
	void ensureInflaterFactory(){
	    // If no factory is set yet, install one that gives the options menu's
	    // IconMenuView a translucent background.

	    LayoutInflater service = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LayoutInflater.Factory orgFactory = service.getFactory();
	    
	    // An inflater accepts a factory only once, so an existing factory is left in place.
	    if (orgFactory == null) {
	        final LayoutInflater.Factory f = new LayoutInflater.Factory() {
	            @Override
	            public View onCreateView(String name, Context context, AttributeSet attrs) {
	            	Class<?> clazz;
					try {
						if(name.equals("com.android.internal.view.menu.IconMenuView")) {
		            		clazz = getClassLoader().loadClass("com.android.internal.view.menu.IconMenuView");
		            		Constructor<?> constructor = clazz.getConstructor (new Class[] {Context.class, AttributeSet.class});
		            		ViewGroup v = (ViewGroup) constructor.newInstance (context, attrs);
		            		v.setBackgroundColor(Color.parseColor("#7fffffff"));
		            		return v;
		            	}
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

	            	
	            	// Any other view name, or a failed reflective construction, returns null,
	            	// which lets the inflater create the view itself.
	            	return null;
	            }
	        };
	        service.setFactory(f);
	    }
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While the progress overlay shows, every key, Back included, is consumed, so a running
		// scan can be stopped only through the cancel button.
		if (llScanningProgress!= null && llScanningProgress.getVisibility()==View.VISIBLE) {
			return true;
		}
	    
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart () {
		// onRestart clears isNeedDeleteTempFile before onStart runs. Scanned files are therefore
		// removed on the first start only, not on return from mail, print or storage.
		if(isNeedDeleteTempFile) removeTempContents();
		super.onStart();
	}

	@Override
	protected void onRestart () {
		isNeedDeleteTempFile = false;
		super.onRestart();
	}


	
	@Override
	public void onBackPressed ()
	{
		System.out.println("onBackPressed ScanActivity");
		super.onBackPressed();
        // Releases the scanner driver and the scanned temp files before the screen goes away.
        escan.escanWrapperReleaseDriver();
        removeTempContents();
        finish();
	}
	

	@Override
	protected void onDestroy() {
        System.out.println("onDestroy ScanActivity");
        removeTempContents();
        // For an external caller, the JPG entries are deleted; the files handed back are the paths
        // convert stored in extParam.
        if (isCustomAction){
        	//delete tempfile
        	ArrayList<String> filePath = getListSavedJPGFilePath();
        	for(int i=0;i<filePath.size();i++)
        		Utils.deleteTempFile(filePath.get(i));
        }
        
        System.gc();
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		String TAG = "Epson";
		EPLog.e(TAG, "ScanActivity.java call onResume()");
		
		// Second half of the reconnect path in scanStart: the scan runs again through the same
		// button handler, including the 3G consent check.
		if(isRetryAfterConnectSimpleAp) {
			mButtonScanListener.onClick(btnScan);
			
			EPLog.d("ScanActivity", "Send CHECK_PRINTER Message.");
		}
	}
	
	boolean isNeedDeleteTempFile = true;
	/**
	 * Deletes the plain files inside the scanned-image folder and leaves subfolders. If the path
	 * is a file, it is deleted itself.
	 */
	private static void removeTempContents() {
		
		File f = new File(CommonDefine.SCAN_SCANNED_IMAGE_PATH);
		//delete all thumb and temp
		if (f.exists()) {
			if (f.isDirectory()) {
				for (File file : f.listFiles() ){
					if(file.isFile())
						file.delete();
				}
			}
			if (f.isFile())
				f.delete();
		}

	}
	@Override
	protected void onStop() {
		System.out.println("onStop ScanActivity");
		
		// Leaving the screen stops everything tied to it: redraw polls, the worker thread, the
		// scan job, the error dialog and the overlay.
		scanningProgressHandler.removeMessages(SCAN_REDRAWORIENTATION);
		isStopScan = true;
		escan.setJobDone(false);
		if (doscan != null && doscan.isAlive()) {
			doscan.interrupt();
			if (!escan.isJobDone())
				escan.cancelScanJob();
		}
		if (errorDialog != null && errorDialog.isShowing())
			errorDialog.dismiss();
		if (llScanningProgress != null && llScanningProgress.getVisibility() == View.VISIBLE) {
			llScanningProgress.setVisibility(View.GONE);
		}
		super.onStop();
	}
	

	
	
	@Override	
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		isNeedGetScanSize = true;
		isNeedScale = true;
		if (area != null) {

			RectF oldArea = area;
			area = getRectScanArea();

			if ((int)oldArea.left == (int)area.left &&
				(int)oldArea.top == (int)area.top &&
				(int)oldArea.right == (int)area.right &&
				(int)oldArea.bottom == (int)area.bottom) {
				isNeedRedrawBitmap = true;
			} else {
				isNeedRedrawBitmap = false;
			}
		}
		
	}
	
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		isNeedGetScanSize = true;
		isNeedScale = true;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.scan_menu, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    	switch (item.getItemId()) {
    		case R.id.btn_scan_settings:
    			callScanSetting();
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
	}
	

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		// The consent dialog's callback starts the scan once the user has answered.
		case DIALOG_3G_LOGGER_CONFIRM:
				dialog = new Confirm3GUploadDialog(
						ScanActivity.this,
						new Confirm3GUploadDialog.Callback() {
							@Override
							public void callback() {
								scanStart();
							}
						});
			break;
		}
		return dialog;
	}
			
	/**
	 * Grows the top and bottom margin from 20 in steps of 10 until the scaled width fits within
	 * the area width minus 20. For example, max 1755 by 1275 in a 625-pixel-high area gives 585
	 * pixels high at scale 3 and a width of 425, which fits a 600-wide area at once. The loop also
	 * ends when the margin reaches the area height.
	 */
	public void initFrameWithScreensize() {
		for (int i=20; i < areaHeightOnScreen; i=i + 10) {
			MARGIN_TOP_BOT = i;
			setMaxScanHeightOnScreen(areaHeightOnScreen-MARGIN_TOP_BOT*2);
			setScale(getMaxheight()/getMaxScanHeightOnScreen());
			setMaxScanWidthOnScreen(getMaxwidth()/getScale());
			if (!(getMaxScanWidthOnScreen() > areaWidthOnScreen-20)) 
				break;
		}				
	}
	
   public void chooseScanSize(int a) {
	 double kk; // for resolution
	 // Factor that turns the 150-dpi pixel sizes below into sizes at the current resolution.
	 switch (resolution){
	  case 75:
		  kk=0.5; 
		  break;
	 case 300:
		 kk=2; 
		 break;
	 default:
		 kk=1; // 150
		 break;
	 }
	int newScanWidth;
	int newScanHeight;
		// A4 at 300 gives 2480 × 3508, and Letter at 75 gives 637 × 825. Ids not listed, such as
		// the maximum entry, use the stored maximum, or 1275 × 1755 times the factor when it is
		// zero.
		switch (a){
		case R.string.EPS_MSID_B5:
			newScanWidth=(int)(1075*kk);
			newScanHeight=(int)(1518*kk);	
			break;
		case R.string.EPS_MSID_LETTER:
			newScanWidth=(int)(1275*kk); 
			newScanHeight=(int)(1650*kk);
			break;
		case R.string.EPS_MSID_A4:
			newScanWidth =(int)(1240*kk); 
			newScanHeight=(int)(1754*kk);
			break;
		case R.string.EPS_MSID_LEGAL:
			newScanWidth=(int)(1275*kk) ;
			newScanHeight=(int)(2100*kk);
			break;
		case R.string.EPS_MSID_A3:
			newScanWidth=(int)(1750*kk) ;
			newScanHeight=(int)(2480*kk);
			break;
		default:
			newScanWidth = Utils.getPrefInt(context,"epson.scanner.supported.Options","SCAN_REFS_MAX_WIDTH");
			newScanHeight = Utils.getPrefInt(context,"epson.scanner.supported.Options","SCAN_REFS_MAX_HEIGHT");
			if (newScanWidth == 0)
				newScanWidth = (int)(1275*kk);
			if (newScanHeight == 0)
				newScanHeight = (int) (1755*kk);
			break;
			
		}
		// Document table: the frame keeps the maximum area and only the bottom-right corner moves,
		// proportionally. For example, a width of 1240 on a 1275 maximum drawn 425 wide ends about
		// 413 pixels right of the top-left corner.
		if (isDoctable){
			if (scanOrigin ==2) {
				setmTop(getmBaseTop());
				setmBot(new Point((int) Math.ceil(getmBaseTop().x+ newScanWidth*getMaxScanWidthOnScreen()/getMaxwidth()), (int) Math.round(getmBaseTop().y+ newScanHeight*getMaxScanHeightOnScreen()/getMaxheight()))); 
				setPiBaseTop(new PointInfo(getmBaseTop().x, getmBaseTop().y));  
				setPiBaseBot(new PointInfo(getmBaseTop().x+ newScanWidth*getMaxScanWidthOnScreen()/getMaxwidth(), getmBaseTop().y+ newScanHeight*getMaxScanHeightOnScreen()/getMaxheight())); 
				setScreenStatus(1); 			
			}  
			hideTotalScanned();
		}  else {// ADF mode			
			setMaxwidth(newScanWidth);
			setMaxheight(newScanHeight);
			setScale(getMaxheight()/getMaxScanHeightOnScreen());
			setMaxScanWidthOnScreen( (int) (getMaxwidth()/getScale()));
			//------------Calculate scan area--------------
			setmBaseTop(new Point((int) (areaWidthOnScreen - getMaxScanWidthOnScreen()) /2, MARGIN_TOP_BOT)); // keeps the document centered if exceeds the screen width
			setmBaseBot(new Point(areaWidthOnScreen - getmBaseTop().x, areaHeightOnScreen - MARGIN_TOP_BOT)); // draw scanning area

			setmTop(getmBaseTop());
			setmBot(getmBaseBot()); 

			setPiBaseTop(new PointInfo((areaWidthOnScreen - getMaxScanWidthOnScreen()) / 2.0,MARGIN_TOP_BOT));
			setPiBaseBot(new PointInfo((double) (areaWidthOnScreen - getmBaseTop().x),areaHeightOnScreen - MARGIN_TOP_BOT));

			
	
			if (isNeedClearBm) {	
				hideTotalScanned();
				setBm(null); 
			}
			
		}
		setmCenter(calculateTheCenterPoint(getmTop(), getmBot()));  
		setSetSize(true);
		scanArea.postInvalidate();
		scanAreaBackground.postInvalidate();
		//save size setting
		if (isDoctable)
			Utils.savePref(getApplicationContext(),"epson.scanner.SelectedScanner","SCAN_REFS_SCANNER_CHOSEN_SIZE_DOC",a);	
		else
			Utils.savePref(getApplicationContext(),"epson.scanner.SelectedScanner","SCAN_REFS_SCANNER_CHOSEN_SIZE_ADF",a);
	}

	/**
	 * Same bounds as the Next and Previous buttons but without their guards; called only by
	 * flings.
	 */
	private void nextPage() {
		curentViewingFile++;
		if (curentViewingFile > SCAN_ADF_MAX_PAGES 
				|| curentViewingFile > totalScanned) {
			curentViewingFile--;
		} else {
			updateThumbResult(curentViewingFile);
			showDisplayingResult();
			scanArea.postInvalidate();
		}		
	}
	private void prevPage() {
		curentViewingFile--;
		if (curentViewingFile < 1) {
			curentViewingFile++;
		} else {
			updateThumbResult(curentViewingFile);
			showDisplayingResult();
			scanArea.postInvalidate();
		}		
	}
	
	private void scanStart() {
		
    	scanningProgressHandler.removeMessages(SCAN_REDRAWORIENTATION);
    	bDisableflick = true;
    	
		// Does nothing while the size menu is open. Without a selected scanner (an empty model or
		// the placeholder title) it only warns.
		if (rlScanSize.getVisibility() != View.VISIBLE) {
			if (usingScannerModel.equals(getString(R.string.str_lbl_title_scan)) || usingScannerModel.equals("")) {
				AlertDialog.Builder scannerSettingDialog = new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle(R.string.scanner_not_select)
				.setMessage(getString(R.string.scanner_notselect_warning))
				.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
			
				scannerSettingDialog.show();
			} else {

				if (isCustomAction)
				{
					extParam.clearArrayOutFilePath();
				}

				// Adds the previous job's page count to the running counter: a stored 5 plus a
				// previous job of 3 pages gives 8.
				settings = getSharedPreferences("PreScanCountNumber", 0);
				int preScanCount = settings.getInt("PreScanCountNumber", 0);

				settings = getSharedPreferences("CountNumber", 0);
				count = settings.getInt("CountNumber", 1);
				prefs = settings.edit();
				prefs.putInt("CountNumber", count + preScanCount);
	
				prefs.commit();
			 
	    		// A single worker at a time, and only for an area that isValidArea accepts. Any
	    		// earlier preview is cleared first.
	    		if ((doscan == null || !doscan.isAlive()) && isValidArea()) {
	    			error = 0;
	    			setBm(null);
	    			isNeedClearBm = false;
	    			scanAreaBackground.hideText(true);
	    			
					preparingForScan();
					// START_SCAN sets up the UI side on the main thread, while the device steps
					// below run on the new thread.
					scanningProgressHandler.sendEmptyMessage(START_SCAN);
			    	doscan = new Thread() {
			    		@Override
			    		public void run() {
			    			
							isRetryAfterConnectSimpleAp = false;							
							
						    // If the printer-side connection is not directly reachable, one
						    // reconnect is tried. When reconnect returns true, the thread stops
						    // and onResume retries the scan.
						    if(WiFiDirectManager.canConnectLocalPrinter(ScanActivity.this)){

						    	isTryConnectSimpleAp = false;
							}
							else if(!isTryConnectSimpleAp){

								isTryConnectSimpleAp = true;
								if(WiFiDirectManager.reconnect(ScanActivity.this, "scanner", -1)) {
									// retried from onResume once the connection is back
									isRetryAfterConnectSimpleAp = true;
									
									return;
								}
							}
							
				    		// No mounted storage gives error 101 (no-card message). Too little
				    		// free space gives -1001.
				    		if (!CommonDefine.IS_MEDIAMOUNTED) {
				    			error = 101;
								scanningProgressHandler.sendEmptyMessage(SCAN_ERROR);				    			
								return;
				    		}
				    		
				    		if (!canStartScan()) {
					    		error = -1001;
					    		scanningProgressHandler.sendEmptyMessage(SCAN_ERROR);
					    		return;
				    		}
								
				    		// Probing uses the IP for location 3 and the id otherwise. A -1051
				    		// result re-initialises the driver and probes once more. An empty id
				    		// gives -1300.
				    		if (usingScannerId != null && usingScannerId.trim().length() >= 1) {
					    		switch (usingScannerLocation) {
					    			case 3:
							    		error = escan.probeScannerByIp(usingScannerId, usingScannerIp);
							    		if (error == -1051) {
							    			EPLog.e(getLocalClassName(), "scan, ESCAN_ERR_LIB_NOT_INITIALIZED");
											escan.escanWrapperInitDriver(getContext());
											error = escan.probeScannerByIp(usingScannerId, usingScannerIp);
										}
					    				break;
								    default:
							    		error = escan.probeScannerById(usingScannerId, usingScannerIp);
							    		if (error == -1051) {
							    			EPLog.e(getLocalClassName(), "scan, ESCAN_ERR_LIB_NOT_INITIALIZED");
											escan.escanWrapperInitDriver(getContext());
											error = escan.probeScannerById(usingScannerId, usingScannerIp);
										}
							   			break;
					    		}
						    		
						    	// Probe errors are not reported once a stop is under way, so a
						    	// cancelled job shows no error dialog.
						    	if(error != 0) {
						    		if (!isStopScan)
										scanningProgressHandler.sendEmptyMessage(SCAN_ERROR);		    		
						    	} else {
						    		EPLog.i(getLocalClassName(), "scan, done probe");
									// The first found scanner is used, and its address replaces
									// usingScannerIp for later disconnects.
									if (escan.getListFoundScanner() != null && escan.getListFoundScanner().size() >= 1) {
										// escanWrapperSetScanner() edits escan.listScannerInfo
										error = escan.escanWrapperSetScanner(0);

										if (error != 0) {
											error = -1300;
											scanningProgressHandler.sendEmptyMessage(SCAN_ERROR);
										} else {
											usingScannerIp = escan.getListFoundScanner().get(0).getIp();
											escan.resetEscanLib();
								
											// Starts each job with an empty list of scanned files,
											// since totalScanned and conversion both count from
											// this list.
											if (escan.getListScannedFile() == null) {
									    		EPLog.i(getLocalClassName(), "scan, getListScannedFile == NULL");
												escan.setListScannedFile(new ArrayList<String>());
											} else {
									    		EPLog.i(getLocalClassName(), "scan, getListScannedFile != NULL");
												escan.getListScannedFile().clear();
											}

											// The job attributes take the current maximum size,
											// which in ADF mode chooseScanSize set to the paper
											// size.
											error = escan.GetSupportedOption();
								    		escan.makeJobAttribute(getContext(), extParam, getMaxheight(), getMaxwidth());

											// Abandons the job if a cancel arrived during setup or
											// a job is already running.
											if (isStopScan || escan.isScanning()) {
												EPLog.e(getLocalClassName(), "scan, after makeJobAttribute");
												return;
											}

								    		String fname = makeImageName(extParam);	    		
								    		EPLog.i(getLocalClassName(), "scan, fname = "+fname);
											error = escan.startScanJob(fname);
			
											EPLog.i(getLocalClassName(), "[ESCAN][DONE] escanLib().startScanJob - return - " + error);
											if (error == 40) {
												// treated as a successful end of the job
												isStopScan = true;
												error = 0;
											} 
											// A status[2] of 4 is never treated as an error.
											// Otherwise, a non-zero return or a non-zero status[2]
											// posts SCAN_ERROR. Pages already scanned are still
											// finished 500 ms later.
											if (!isStopScan) {
												EPLog.e(getLocalClassName(), "IN-> isStopScan.");
												if (escan.getStatus()[2] != 4 &&
													(error != 0 || escan.getStatus()[2] != 0)) {
													scanningProgressHandler.sendEmptyMessage(SCAN_ERROR);
													// finish the job for the pages already scanned
													if (escan.getListScannedFile().size() > 0) {
														EPLog.e(getLocalClassName(), "END SCAN because error.");
														scanningProgressHandler.sendEmptyMessageDelayed(SCAN_FINISHED, 500);  
													}
													EPLog.e(getLocalClassName(), "SCAN error.");
													return;
												}
											}
											EPLog.i(getLocalClassName(), "END SCAN NORMALY.");
											scanningProgressHandler.sendEmptyMessage(SCAN_FINISHED);								
										}
									
									} else {
										EPLog.e(getLocalClassName(), "scan, ESCAN_ERR_SCANNER_NOT_FOUND");
										error = -1300;
										if (!isStopScan)
											scanningProgressHandler.sendEmptyMessage(SCAN_ERROR);											
									}
						    	}
	    		
				    		} else {
				    			error = -1300;
								scanningProgressHandler.sendEmptyMessage(SCAN_ERROR);
				    		}
			    		}
			    	};
			    	
					doscan.start();
	    		}
			}		
		}
	}
	
	/**
	 * Asks for consent only when off Wi-Fi and PrintLogger requires the check; otherwise the scan
	 * starts at once.
	 */
	void check3GAndStartPrint() {
		if (!Utils.isConnectedWifi(this) && PrintLogger.needToCheck3GAgreemnetCheck(this)) {
				showDialog(DIALOG_3G_LOGGER_CONFIRM);
		}
		else {
			scanStart();
		}
	}
	
	/**
	 * Needs width × height × 3 bytes per page, times 31 in ADF mode or times 2 on the document
	 * table. For 1275 × 1755 that is 6,712,875 bytes per page, so 208,099,125 bytes for ADF and
	 * 13,425,750 for the table.
	 */
	public boolean canStartScan()
	{
		// check SD card availability
		StatFs stat = new StatFs(CommonDefine.DEFAULT_DIR);
		double sdAvailSize = (double) stat.getAvailableBlocks()
				* (double) stat.getBlockSize();
		double sizeneed = getMaxwidth()*getMaxheight()*3;
		if (!isDoctable){
		//check file size depend on cache buffer
			 sizeneed *= 31;
		}
		else { //document table mode needs twice the space
			 sizeneed *= 2;// in bytes
		}
		return sdAvailSize > sizeneed; // in bytes
	}	
	

	public String makeImageName(SharedParamScan extParam) {
	
		StringBuilder path;
		
		// An external caller gets its own folder, or the third-party scan folder when none is
		// given, plus its file name.
		if(extParam.isAvailable()) {
			File savePath = new File(extParam.getFolder_name() != null ? extParam.getFolder_name()
					: ExternalFileUtils.getInstance(this).get3rdAppScannedImageDir());
			
			savePath.mkdirs();
			path = new StringBuilder(savePath.getPath()).append("/").append(extParam.getFile_name());
		}
		else {
			File savePath = new File(CommonDefine.SCAN_SCANNED_IMAGE_PATH);
			savePath.mkdirs();
			
			// The default folder is emptied before each job, so only this job's pages are in it.
			removeTempScannedImage(savePath);
			
			// Timestamp fields are appended without padding: 9:05:07 contributes "957" after the
			// date fields.
			Calendar c = Calendar.getInstance();
			path = new StringBuilder(savePath.getPath()).append("/")
					.append(c.get(Calendar.YEAR)).append(c.get(Calendar.MONTH) + 1)
					.append( c.get(Calendar.DATE)).append(c.get(Calendar.HOUR_OF_DAY))
					.append(c.get(Calendar.MINUTE)).append(c.get(Calendar.SECOND));				
		}
				
		return path.toString();
	}
	
	private static void removeTempScannedImage(File f) {
		
		if (f.exists()) {
			if (f.isDirectory()) {
				for (File file : f.listFiles() ){
					if(file.isFile())
						file.delete();
				}
			}
			if (f.isFile())
				f.delete();
		}
	}	
	
	/**
	 * Maps a code to a new message box. -1501 and 6 share the busy box, -1100 and 5 share the
	 * communication box, and any unlisted code gets the generic internal-error box.
	 */
	private void setupErrorMessage(int er) {
		switch (er) {
		
		case -500001:
			errorDialog = Utils.makeMessageBox(context, getString(R.string.EPS_PRNERR_COMM_TITLE2),
					getString(R.string.str_ipprinter_comerror), getString(R.string.str_ok));
			break;
		case -1501:
		case 6:
			errorDialog = Utils.makeMessageBox(
					 getContext(), 
					 getString(R.string.str_err_msg_scan_busy_title),
					 getString(R.string.str_err_msg_scan_busy),
					 getString(R.string.str_ok));
		    break;    	
			
		case -1300:		// ESCAN_ERR_SCANNER_NOT_FOUND
			errorDialog = Utils.makeMessageBox(
					getContext(),
					getString(R.string.str_err_msg_scan_not_found_title),
					getString(R.string.str_err_msg_scan_not_found_research), 
					getString(R.string.str_ok));
			break;
		case -1100:
		case 5:
			errorDialog = Utils.makeMessageBox(
					getContext(), 
					getString(R.string.str_err_msg_scan_comm_title),
					getString(R.string.str_err_msg_scan_comm), 
					getString(R.string.str_ok));
			break;
		case -1001:
			errorDialog = Utils.makeMessageBox(
					getContext(), 
					getString(R.string.str_blank),
					getString(R.string.str_err_msg_out_of_memory_title), 
					getString(R.string.str_ok));
			break;
		case 2: // Cover open
			errorDialog = Utils.makeMessageBox(
					getContext(),
					getString(R.string.str_err_msg_scan_coveropen_title), 
					getString(R.string.str_err_msg_scan_coveropen),
					getString(R.string.str_ok));
			break;
		case 3: // Paper jam
			errorDialog = Utils.makeMessageBox(
					getContext(), 
					getString(R.string.str_err_msg_scan_paperjam_title), 
					getString(R.string.str_err_msg_scan_paperjam),
					getString(R.string.str_ok));
			break;
		case 4: // Paper out
			errorDialog = Utils.makeMessageBox(
					getContext(),
					getString(R.string.str_err_msg_scan_paperout_title), 
					getString(R.string.str_err_msg_scan_paperout), 
					getString(R.string.str_ok));
			break;
		case 100:
			errorDialog = Utils.makeMessageBox(
					getContext(),
					getString(R.string.str_err_msg_scan_adf_paperout_title),
					getString(R.string.str_err_msg_scan_adf_paperout), 
					getString(R.string.str_ok));
			break;
		case 101:
			errorDialog = Utils.makeMessageBox(
					getContext(), 
					getString(R.string.unknow_error_title),
					getString(R.string.str_no_sdcard), 
					getString(R.string.str_ok));
			break;
		case R.string.str_lbl_title_scan:
			errorDialog = Utils.makeMessageBox(
					getContext(),
					getString(R.string.str_lbl_title_scan),
					getString(R.string.str_ok));
			break;
		default:
			errorDialog = Utils.makeMessageBox(
					getContext(), 
					getString(R.string.unknow_error_title),
					getString(R.string.str_err_msg_scan_generic_internal), 
					getString(R.string.str_ok));
			break;		
		}
	
	}

	private void showScanningPop() {
		if (llScanningProgress != null) {
			llScanningProgress.setVisibility(View.VISIBLE);
		}
	}
	
   	private void hideScanningPop() {
   		if (llScanningProgress != null) {
   			llScanningProgress.setVisibility(View.GONE);
   		}
	}

	private void getSelectedScannerInfo() {
		// Reads preferences only when a rebuild is pending. The scanner id decides a reset unless
		// one is already requested.
		if (isNeedGetScanSize) {
			
			String _usingScannerId = Utils.getPrefString(getApplicationContext(),"epson.scanner.SelectedScanner","SCAN_REFS_SCANNER_ID");
			if (!isNeedUpdateScanningArea) {
				if (_usingScannerId.equals(usingScannerId)) {
					isNeedUpdateScanningArea = false;
				} else {
					isNeedUpdateScanningArea = true;
					setBm(null);
				}					
			}

			usingScannerId = _usingScannerId;
			usingScannerModel = Utils.getPrefString(getApplicationContext(),"epson.scanner.SelectedScanner","SCAN_REFS_SCANNER_MODEL");
			usingScannerIp = Utils.getPrefString(getApplicationContext(),"epson.scanner.SelectedScanner","SCAN_REFS_SCANNER_LOCATION");
			usingScannerLocation = Utils.getPrefInt(getApplicationContext(),"epson.scanner.SelectedScanner","SCAN_REFS_SCANNER_ACCESSPATH");
			scannerNameTitle = (TextView)findViewById(R.id.preview_title);
			scannerNameTitle.setText(R.string.str_scan_btn);
			btnScan.setTextColor(Color.WHITE);

			// Source 0 means document table. A change of mode clears the preview and makes
			// chooseScanSize clear it in ADF mode too.
			boolean _isDoctable = false;
			int scannerSource = Utils.getPrefInt(context,"epson.scanner.SelectedScanner","SCAN_REFS_SETTINGS_SOURCE"); 	
			if (scannerSource == 0) 
				_isDoctable = true;
			if (_isDoctable != isDoctable) {
				isNeedClearBm = true;
				setBm(null);
			} else
				isNeedClearBm = false;				

			if (!_isDoctable && _isDoctable == isDoctable) {
				if (isNeedUpdateScanningArea) {
					isNeedUpdateScanningArea = true;
				} else {
					isNeedUpdateScanningArea = false;
				}
			}
			// Net effect: a reset is always requested unless the document table was and still is
			// selected. In that case the scanner-id comparison above stands.
			if (_isDoctable && _isDoctable == isDoctable) {
				if (isNeedUpdateScanningArea) {
					isNeedUpdateScanningArea = true;
				} else {
					isNeedUpdateScanningArea = false;
				}
			} else {
				isNeedUpdateScanningArea = true;
			}			
			isDoctable = _isDoctable;
		}
	}

    /**
     * Complete when every scanned file has its JPG entry, meaning convertCount has caught up with
     * the pages.
     */
    private boolean isCompletedScanProcess() {
    	return getListSavedJPGFilePath().size() == totalScanned;
    }
    
    /**
     * Resets counters, flags, the JPG list and buttons for a new job, and captures the area used
     * to place previews.
     */
    private void preparingForScan() {
		escan.setJobDone(false);
		escan.setScanning(false);
		isConfirmCancel = false;
		scanningProgressHandler.removeMessages(SCAN_CANCELED);
		totalScanned = 0;
		curentViewingFile = 0;
		area = getRectScanArea();

		hideTotalScanned();
		disableFunctionButtons();

		getListSavedJPGFilePath().clear();
    }

    /**
     * Shows the page position, for example "2 / 5" for the second of five pages.
     */
    private void showTotalScanned() {
    	tvScanResult.setVisibility(View.VISIBLE);
    	tvScanResult.setText(new StringBuilder(String.valueOf(curentViewingFile)).append(" / ").append(totalScanned).toString());
    }
    
    private void hideTotalScanned() {
    	tvScanResult.setVisibility(View.GONE);
    	btnNext.setVisibility(View.GONE);
    	btnPrev.setVisibility(View.GONE);
    }

    
    private void showDisplayingResult() {
    	tvScanResult.setText(new StringBuilder(String.valueOf(curentViewingFile)).append(" / ").append(totalScanned).toString());
    }

    /**
     * With no pages, source 1 reports error 100; any other source reports -1100. Buttons are
     * enabled only if the job was not stopping.
     */
    private void updateDoneScanJob() {
    	totalScanned = escan.getListScannedFile().size();
    	if (totalScanned == 0) {
			if (Utils.getPrefInt(context,"epson.scanner.SelectedScanner","SCAN_REFS_SETTINGS_SOURCE") == 1 ) {
				error = 100;
				scanningProgressHandler.sendEmptyMessage(SCAN_ERROR);
				return;
			}
    		totalScanned = escan.getListScannedFile().size();
        	if (totalScanned == 0) {
				error = -1100;
				scanningProgressHandler.sendEmptyMessage(SCAN_ERROR);				
				return;
    		}
    	}
		if (totalScanned > 0 && !isStopScan) {
	    	enableFunctionButtons();	    	
		} 
		// With several pages the view starts at page 1 with Next shown.
		if (totalScanned > 1) {
			curentViewingFile = 1;
			btnNext.setVisibility(View.VISIBLE);
			btnPrev.setVisibility(View.GONE);
			showTotalScanned();
		}
		
		
		// Until every page has a JPG entry, this re-posts SCAN_FINISHED after 1000 ms. Once
		// complete, it hides the overlay and shows page 1.
		if (!isCompletedScanProcess()) {
			scanningProgressHandler.sendEmptyMessageDelayed(SCAN_FINISHED, 1000);
		} else {
			scanningProgressHandler.sendEmptyMessage(SCAN_DISMISS);
			updateThumbResult(1);
		}

    }
	
	
	/**
	 * Shows Next except on the last page and Prev except on the first, clamps the requested page
	 * into 1..totalScanned, then decodes that JPG to at most 1024 × 800. A failed decode leaves
	 * the previous bitmap shown.
	 */
	private void updateThumbResult(int positionToDisplay) {
		if (totalScanned>=1) {
			if (totalScanned>1) {
				if (curentViewingFile == totalScanned) 
					btnNext.setVisibility(View.GONE);
				else
					btnNext.setVisibility(View.VISIBLE);
				
				if (curentViewingFile == 1)
					btnPrev.setVisibility(View.GONE);
				else
					btnPrev.setVisibility(View.VISIBLE);
			}
			
			
			if (positionToDisplay < 1)
				positionToDisplay = 1;
			if (positionToDisplay > totalScanned)
				positionToDisplay = totalScanned;
			
			String path = getListSavedJPGFilePath().get((positionToDisplay - 1));
			
			try {
				_bm = Photo.createBitmapWithUri(path,1024, 800,false);	
				setBmRectF(area);
				setBm(_bm);
				scanArea.postInvalidate();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Styling depends on the language; see setScanButtonState.
	 */
	public void disableFunctionButtons() {
		setScanButtonState(btnSave,R.drawable.save_scan,R.string.str_save, false);
		setScanButtonState(btnMail,R.drawable.mail_scan,R.string.str_btn_mail, false);
		setScanButtonState(btnPrint,R.drawable.print_scan,R.string.str_print, false);
	}

	public void enableFunctionButtons() {
		setScanButtonState(btnSave,R.drawable.save_scan,R.string.str_save, true);
		setScanButtonState(btnMail,R.drawable.mail_scan,R.string.str_btn_mail, true);
		setScanButtonState(btnPrint,R.drawable.print_scan,R.string.str_print, true);
	}
	
	/**
	 * Builds a prompt only if no cancel is already confirmed. The search key is swallowed. Yes
	 * marks the cancel and posts SCAN_CANCELED, while No clears the flag; both show the overlay
	 * again while the job runs.
	 */
	private void confirmationDialog(String messageString) {

		if (!isConfirmCancel) {
			confirmAlertDialog = new AlertDialog.Builder(context).create();
			confirmAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			confirmAlertDialog.setCancelable(false);
			confirmAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
						return true;
					return false;
				}
			});
			confirmAlertDialog.setMessage(messageString);
			confirmAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.str_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						if (!escan.isJobDone())
							showScanningPop();
						isConfirmCancel = false;
					}
				});
			confirmAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.str_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isConfirmCancel = true;
						EPLog.i(getLocalClassName(), "yes pressed, isConfirmCancel = " + isConfirmCancel);
						if (!escan.isJobDone())
							showScanningPop();
						scanningProgressHandler.sendEmptyMessage(SCAN_CANCELED);
					}
				});
			confirmAlertDialog.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  		super.onActivityResult(requestCode, resultCode, data);
  		
  		// Every return from another screen starts the rotation poll, since the layout may have
  		// changed while this screen was hidden.
  		scanningProgressHandler.sendEmptyMessageDelayed(SCAN_REDRAWORIENTATION, 200);
  		    		
        if (resultCode == RESULT_OK) {
	    	switch (requestCode) {
	    	case 2:  	
				if (data != null) {					
					Bundle extras = data.getExtras();
					String _actResult = null;
					
					 _actResult = extras.getString("ACT_RESULT");
					 
					// Settings returned with "back" leaves everything as it was.
					if (_actResult != null && _actResult.equals("ACT_RESULT_BACK")) {
						break;
					}
					
					// correct size
					if (Utils.getPrefInt(context,"epson.scanner.SelectedScanner","SCAN_REFS_SETTINGS_2SIDED") == 1 &&
						Utils.getPrefInt(context,"epson.scanner.SelectedScanner","SCAN_REFS_SCANNER_CHOSEN_SIZE_ADF") == R.string.EPS_MSID_LEGAL) {
						String cur = Locale.getDefault().getCountry();
						if (cur.equals(Locale.US.getCountry()) || cur.equals(Locale.CANADA.getCountry()))
							chooseScanSize(R.string.EPS_MSID_LETTER);
						else
							chooseScanSize(R.string.EPS_MSID_A4);
					} else {
						if (Utils.getPrefInt(context,"epson.scanner.SelectedScanner","SCAN_REFS_SETTINGS_SOURCE") == 0 && !isA3Available() &&
								Utils.getPrefInt(context,"epson.scanner.SelectedScanner","SCAN_REFS_SCANNER_CHOSEN_SIZE_DOC") == R.string.EPS_MSID_LEGAL) {
							String cur = Locale.getDefault().getCountry();
							if (cur.equals(Locale.US.getCountry()) || cur.equals(Locale.CANADA.getCountry()))
								chooseScanSize(R.string.EPS_MSID_LETTER);
							else
								chooseScanSize(R.string.EPS_MSID_A4);
						}
					}

					isNeedGetScanSize = extras.getBoolean(IS_NEW_SAVE);
					final boolean isNoReset = extras.getBoolean(NO_CLEAR_RESULT);
					// Unless the settings screen asked to keep the result, the preview, page
					// counter, buttons and scanned files are cleared.
					if (!isNoReset) {
				    	setBm(null);
						hideTotalScanned();
						disableFunctionButtons();
						removeTempContents();
					}
					
					// The settings may have switched to a scanner needing the other screen; if so,
					// this one forwards and stops here.
					if (changeToI2ScanActivityIfNeeded()) {
						return;
					}
					getSelectedScannerInfo();
					
					if (!isNoReset) {
						isNeedGetScanSize = true;
						isNeedUpdateScanningArea = true;
					}
					
				}
				
				// Size buttons are refreshed for the possibly new mode and sides.
				scanSizeMenuOption();
				break;
	    	}
        }
	}
	
	
	/**
	 * Each size button applies its size and closes the menu. Letter, A4, Legal and A3 also set
	 * isNeedClearBm, so in ADF mode they drop the preview; B5 and the maximum do not. The touch
	 * listeners only swap artwork and return false so clicks still fire.
	 */
	private void setupScanSizeMenu() {	
		// B5 -------------------------------------------------------------------
		
		mButtonScanSizeB5 = (Button)findViewById(R.id.btnSizeB5);
		mButtonScanSizeB5.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				chooseScanSize(R.string.EPS_MSID_B5);
				rlScanSize.setVisibility(View.GONE);
			}
		});
		
		mButtonScanSizeB5.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						mButtonScanSizeB5.setBackgroundResource(R.drawable.menu_btn_hover_bg);
						mButtonScanSizeB5.setTextColor(Color.WHITE);
						break;
					case MotionEvent.ACTION_UP:
		            	mButtonScanSizeB5.setBackgroundResource(R.drawable.menu_btn_bg);
		            	mButtonScanSizeB5.setTextColor(Color.BLACK);
		            	break;
				}
				return false;
			}
		});
		
		
		// Letter -------------------------------------------------------------------
		
		mButtonScanSizeLetter = (Button)findViewById(R.id.btnSizeLetter);
		mButtonScanSizeLetter.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				isNeedClearBm = true;
				chooseScanSize(R.string.EPS_MSID_LETTER);
				rlScanSize.setVisibility(View.GONE);
			}
		});
		
		mButtonScanSizeLetter.setOnTouchListener(new View.OnTouchListener() {								
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						mButtonScanSizeLetter.setBackgroundResource(R.drawable.menu_btn_hover_bg);
						mButtonScanSizeLetter.setTextColor(Color.WHITE);
						break;
					case MotionEvent.ACTION_UP:
		            	mButtonScanSizeLetter.setBackgroundResource(R.drawable.menu_btn_bg);
		            	mButtonScanSizeLetter.setTextColor(Color.BLACK);
		            	break;
				}
				return false;
			}
		});
	
		// A4 -------------------------------------------------------------------
	
		mButtonScanSizeA4 = (Button)findViewById(R.id.btnSizeA4);
		mButtonScanSizeA4.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				isNeedClearBm = true;
				chooseScanSize(R.string.EPS_MSID_A4);

				rlScanSize.setVisibility(View.GONE);
			}
		});
		
		mButtonScanSizeA4.setOnTouchListener(new View.OnTouchListener() {								
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						mButtonScanSizeA4.setBackgroundResource(R.drawable.menu_btn_hover_bg);
						mButtonScanSizeA4.setTextColor(Color.WHITE);
						break;
					case MotionEvent.ACTION_UP:
		            	mButtonScanSizeA4.setBackgroundResource(R.drawable.menu_btn_bg);
		            	mButtonScanSizeA4.setTextColor(Color.BLACK);
		            	break;
				}
				return false;
			}
		});
		
		
		// Legal -------------------------------------------------------------------
		
		mButtonScanSizeLegal = (Button)findViewById(R.id.btnSizeLegal);
		mButtonScanSizeLegal.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				isNeedClearBm = true;
				chooseScanSize(R.string.EPS_MSID_LEGAL);
				rlScanSize.setVisibility(View.GONE);
			}									
		});
		
		mButtonScanSizeLegal.setOnTouchListener(new View.OnTouchListener() {							
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						mButtonScanSizeLegal.setBackgroundResource(R.drawable.menu_btn_hover_bg);
						mButtonScanSizeLegal.setTextColor(Color.WHITE);
						break;
					case MotionEvent.ACTION_UP:
		            	mButtonScanSizeLegal.setBackgroundResource(R.drawable.menu_btn_bg);
		            	mButtonScanSizeLegal.setTextColor(Color.BLACK);
		            	break;
				}
				return false;
			}
		});
		
		// A3 -------------------------------------------------------------------
				
		mButtonScanSizeA3 = (Button)findViewById(R.id.btnSizeA3);
		mButtonScanSizeA3.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				isNeedClearBm = true;
				chooseScanSize(R.string.EPS_MSID_A3);
				rlScanSize.setVisibility(View.GONE);
			}									
		});
		
		mButtonScanSizeA3.setOnTouchListener(new View.OnTouchListener() {							
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						mButtonScanSizeA3.setBackgroundResource(R.drawable.menu_btn_hover_bg);
						mButtonScanSizeA3.setTextColor(Color.WHITE);
						break;
					case MotionEvent.ACTION_UP:
		            	mButtonScanSizeA3.setBackgroundResource(R.drawable.menu_btn_bg);
		            	mButtonScanSizeA3.setTextColor(Color.BLACK);
		            	break;
				}
				return false;
			}
		});

		// Max -------------------------------------------------------------------
		
		mButtonScanSizeMax = (Button)findViewById(R.id.btnSizeMax);
		mButtonScanSizeMax.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				chooseScanSize(R.string.str_scanning_size_max);
				rlScanSize.setVisibility(View.GONE);
			}			
		});
		
		mButtonScanSizeMax.setOnTouchListener(new View.OnTouchListener() {								
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						mButtonScanSizeMax.setBackgroundResource(R.drawable.menu_btn_hover_bg);
						mButtonScanSizeMax.setTextColor(Color.WHITE);
						break;
					case MotionEvent.ACTION_UP:
						mButtonScanSizeMax.setBackgroundResource(R.drawable.menu_btn_bg);
						mButtonScanSizeMax.setTextColor(Color.BLACK);
		            	break;
				}
				return false;
			}
		});
		
		// Visibility is set once here and again after each settings result.
		scanSizeMenuOption();

		
		// Close --------------------------------------------------------------------
		
		mButtonScanSizeClose = (Button)findViewById(R.id.btnSizeClose);
		mButtonScanSizeClose.setOnClickListener(new View.OnClickListener() {		// Close the popup menu			
			@Override
			public void onClick(View v) {
				rlScanSize.setVisibility(View.GONE);				
			}
		});
		
		mButtonScanSizeClose.setOnTouchListener(new View.OnTouchListener() {								
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						mButtonScanSizeClose.setBackgroundResource(R.drawable.menu_btn_hover_bg);	
						break;
					case MotionEvent.ACTION_UP:
						mButtonScanSizeClose.setBackgroundResource(R.drawable.menu_btn_bg_dark);
		            	break;
				}
				return false;
			}
		});
		

		
	}
   
	/**
	 * A3 is offered when the stored maximum width reaches the A3 width at the chosen resolution:
	 * 877, 1754 or 3508 pixels for 75, 150 (and any other value) or 300.
	 */
	private boolean isA3Available () {
		int paperMaxWidth = Utils.getPrefInt(context,"epson.scanner.supported.Options","SCAN_REFS_MAX_WIDTH");
		
		Utils.getPrefInt(context,"epson.scanner.supported.Options","SCAN_REFS_MAX_HEIGHT");
		
		int reso = Utils.getPrefInt(context,"epson.scanner.SelectedScanner","SCAN_REFS_SETTINGS_RESOLUTION"); 
		int a3width;
		switch (reso){
			default: a3width = 1754; break; // 150
		case 75: a3width = 877; break;
		case 300: a3width = 3508; break;
		}
		return paperMaxWidth >= a3width;
	}
	
	private Button mButtonScanSizeB5;
	private Button mButtonScanSizeLetter;
	private Button mButtonScanSizeA4;
	private Button mButtonScanSizeLegal;
	private Button mButtonScanSizeMax;
	private Button mButtonScanSizeA3;
	private Button mButtonScanSizeClose;
	/**
	 * Two-sided scanning allows only Letter and A4. The document table offers B5, Letter, A4 and
	 * the maximum, plus Legal and A3 when A3 fits. ADF offers Letter, A4 and Legal, plus A3 when
	 * it fits.
	 */
	private void scanSizeMenuOption() {

		boolean isA3OK = isA3Available();		
		if (Utils.getPrefInt(context,"epson.scanner.SelectedScanner","SCAN_REFS_SETTINGS_2SIDED") == 1 ) {
			if (mButtonScanSizeB5 != null)	mButtonScanSizeB5.setVisibility(View.GONE);
			if (mButtonScanSizeLetter != null) mButtonScanSizeLetter.setVisibility(View.VISIBLE);
			if (mButtonScanSizeA4 != null) mButtonScanSizeA4.setVisibility(View.VISIBLE);
			if (mButtonScanSizeLegal != null) mButtonScanSizeLegal.setVisibility(View.GONE);
			if (mButtonScanSizeA3 != null) mButtonScanSizeA3.setVisibility(View.GONE);
			if (mButtonScanSizeMax != null)	mButtonScanSizeMax.setVisibility(View.GONE);

		} else	{
			if (isDoctable) {
				if (mButtonScanSizeB5 != null) mButtonScanSizeB5.setVisibility(View.VISIBLE);
				if (mButtonScanSizeLetter != null) mButtonScanSizeLetter.setVisibility(View.VISIBLE);
				if (mButtonScanSizeA4 != null) mButtonScanSizeA4.setVisibility(View.VISIBLE);
				if (mButtonScanSizeLegal != null && isA3OK) mButtonScanSizeLegal.setVisibility(View.VISIBLE); else mButtonScanSizeLegal.setVisibility(View.GONE);
				if (mButtonScanSizeA3 != null && isA3OK) mButtonScanSizeA3.setVisibility(View.VISIBLE); else mButtonScanSizeA3.setVisibility(View.GONE);
				if (mButtonScanSizeMax != null) mButtonScanSizeMax.setVisibility(View.VISIBLE);
			} else {
				if (mButtonScanSizeB5 != null) mButtonScanSizeB5.setVisibility(View.GONE);
				if (mButtonScanSizeLetter != null) mButtonScanSizeLetter.setVisibility(View.VISIBLE);
				if (mButtonScanSizeA4 != null) mButtonScanSizeA4.setVisibility(View.VISIBLE);
				if (mButtonScanSizeLegal != null) mButtonScanSizeLegal.setVisibility(View.VISIBLE); else mButtonScanSizeLegal.setVisibility(View.GONE);
				if (mButtonScanSizeA3 != null && isA3OK) mButtonScanSizeA3.setVisibility(View.VISIBLE); else mButtonScanSizeA3.setVisibility(View.GONE);
				if (mButtonScanSizeMax != null) mButtonScanSizeMax.setVisibility(View.GONE);
			}

		}
	}

	
	/**
	 * Passes the scanner object. For an external caller it always hides colour mode, and hides
	 * resolution when the caller fixed both resolution values. Request 2 is handled in
	 * onActivityResult.
	 */
	public void callScanSetting() {
		Intent scanset = new Intent(this, epson.scan.activity.ScanSettingsActivity.class);
		
		scanset.putExtra("SCAN_NATIVE_OBJECT", escan);
		
		if (isCustomAction)
		{
			if (extParam.getRes_main() > 0 && extParam.getRes_sub() > 0)
				scanset.putExtra("hide_resolution", true);
			scanset.putExtra("hide_colormode", true);
		}
		
		scanset.setAction(Intent.ACTION_VIEW);
		startActivityForResult(scanset, 2);
	}
	
	/**
	 * Runs on the BitmapTask thread. It decodes to the frame's inner height (area height minus
	 * both margins) and returns null when the file is missing or the decode fails.
	 */
	public Bitmap showBitmap(String path) {
		Bitmap _bm = null;
		isDecoding = true;
		EPLog.i(ScanActivity.this.getCallingPackage(), "start decode for preview ");	
		File f = new File(path);		    				
		if (f.exists() && f.isFile()) {	
			try {
				_bm = Utils.decodeFile(f, areaHeightOnScreen - 2*MARGIN_TOP_BOT);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		EPLog.i(ScanActivity.this.getCallingPackage(), "end decode for preview ");
		return _bm;
	}
	
	/**
	 * A preview that arrives after the job is done is dropped. isDecoding is cleared in either
	 * case, so the next image block can decode again.
	 */
	private void displayPreview(Bitmap bitmap) {
		if (!escan.isJobDone()) {
			EPLog.i("epson.scan.activity.ScanActivity", "update UI");
			setBm(bitmap);
			setBmRectF(area);
		    scanArea.postInvalidate();	
		}
		isDecoding = false;
	}
	
	/**
	 * Adds the path with its last four characters replaced, "page.raw" becoming "page.jpg". An
	 * external caller gets the original path in extParam; otherwise that file is deleted. The new
	 * entry is then shown.
	 */
	public void convert(String path) {
		isConverting = true;
    	String _savedJpgFilePath = path.substring(0, path.length() - 4).concat(".jpg");
    	getListSavedJPGFilePath().add(_savedJpgFilePath);
    	
    	if (isCustomAction)
    		extParam.setArrayOutFilePath(path);
    	else 
    		Utils.deleteTempFile(path);
    	
    	isConverting = false;
    	convertCount++;
    	updateThumbResult(convertCount);
	}
		
	/**
	 * Advances the conversion count without adding a JPG entry.
	 */
	public void setConvertDone() {
    	isConverting = false;
    	convertCount++;		
	}
	
	class ScanAreaGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Double tap opens the size menu, except during a scan.
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (llScanningProgress!= null && llScanningProgress.getVisibility()==View.VISIBLE) {
				return true;
			}
			
			if (rlScanSize.getVisibility()==View.GONE)
				rlScanSize.setVisibility(View.VISIBLE);
			return super.onDoubleTap(e);
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			if (llScanningProgress== null || llScanningProgress.getVisibility()!=View.VISIBLE) {
				bLongTouch = true;
				scanArea.postInvalidate();
				super.onLongPress(e);
			}	
		}
		
		@Override
		public boolean onFling(final MotionEvent envent1, final MotionEvent envent2,
				final float distanceX, final float distanceY) {
			if(bDisableflick) {
				 return false;
			}
			Log.d("onScroll", "onScroll");
		   WindowManager winManager = getWindowManager() ;
		   final Display display = winManager.getDefaultDisplay() ;
		   float y = display.getHeight();
		   float x = display.getWidth();

	   	   // use the shorter screen side
	   	   if (y > x)
	         	y = x; 
		      
		   int cX = (int) (envent1.getRawX() - envent2.getRawX());	
		   if(cX < (-y * 0.1)) {
				prevPage();
			} else if(cX > (y * 0.1)) {
				nextPage();
			}
			return false;
		}
	}
	
	public String getUsingScannerModel() {
		return usingScannerModel;
	}

	public void setUsingScannerModel(String usingScannerModel) {
		this.usingScannerModel = usingScannerModel;
	}

	public String getUsingScannerId() {
		return usingScannerId;
	}

	public void setUsingScannerId(String usingScannerId) {
		this.usingScannerId = usingScannerId;
	}
	
	/**
	 * In French, the text is replaced by a single object-replacement character carrying the icon
	 * as an ImageSpan; other languages show the string.
	 */
	protected void setScanButton(Button btn, int drawableID, int stringID)
	{
		if (Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())) { 
			btn.setText("");
			SpannableStringBuilder builder = new SpannableStringBuilder("\uFFFC");
			Drawable d = getApplicationContext().getResources().getDrawable(drawableID);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan myImage = new ImageSpan(d);
			builder.setSpan(myImage, 0, builder.length()	, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			btn.setText(builder);
		} else {
			btn.setText("");
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.clear();
			builder.append(getString(stringID));
			btn.setText(builder);
		}
	}
	
	/**
	 * In French and Dutch the icon is tinted grey when disabled and white when enabled, but the
	 * button stays clickable, so the listeners' own checks block early use. Other languages set
	 * the text colour and enable or disable the button.
	 */
	protected void setScanButtonState(Button btn, int drawableID, int stringID, Boolean state)
	{
		if (Locale.getDefault().getLanguage().equals(Locale.FRANCE.getLanguage())
				|| Locale.getDefault().getLanguage().equals("nl")) {
			// show the icon instead of the text
			btn.setText("");
			SpannableStringBuilder builder = new SpannableStringBuilder("\uFFFC");
			Drawable d = getApplicationContext().getResources().getDrawable(drawableID);	
			if (!state)
				d.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
			else
				d.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			ImageSpan myImage = new ImageSpan(d);
			builder.setSpan(myImage, 0, builder.length()	, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			btn.setText(builder);
		} else {
			if (!state) {
				btn.setTextColor(Color.GRAY);
				btn.setEnabled(false);
			} else {
				btn.setTextColor(Color.WHITE);
				btn.setEnabled(true);
			}
		}
	}
	

	
	/**
	 * Undoes scanStart's addition: a stored 8 with a previous job of 3 pages goes back to 5.
	 */
	public void clearScanCountNumber() {
		settings = getSharedPreferences("PreScanCountNumber", 0);
		int preCountNumber = settings.getInt("PreScanCountNumber", 0);
		
		settings = getSharedPreferences("CountNumber", 0);
		count = settings.getInt("CountNumber", 1);
		prefs = settings.edit();
		
		prefs.putInt("CountNumber", count-preCountNumber);
		prefs.commit();
	}

	/**
	 * Decodes the newest page off the main thread and hands it to displayPreview on the main
	 * thread. It returns null once the job is done.
	 */
	class BitmapTask extends AsyncTask<String, Void ,Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			if (escan.isJobDone())
				return null;
			return showBitmap(params[0]);
		}
		
		@Override
        protected void onPostExecute(Bitmap bitmap) {
			displayPreview(bitmap);
        }
	}
	
	/**
	 * An ESC/I-2 scanner is selected: its screen takes over, with this screen's caller and
	 * external parameters.
	 */
	private boolean changeToI2ScanActivityIfNeeded() {
		// Called from onCreate before any view is bound, and after settings return. Callers return
		// at once on true, because this activity is finishing and the forwarded intent will
		// deliver the result to its caller.
		if (ScannerPropertyWrapper.load(this).getEscIVersion() != 2) {
			return false;
		}
		Intent intent = ScanActivityCommonParams.getEscIVersionChangeIntent(this, 2, false,
				isCustomAction ? extParam : null, ScanActivityCommonParams.getCommonLog(getIntent()));
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
		return true;
	}

	/**
	 * Makes the next pre-draw pass rebuild the frame.
	 */
	void onScanAreaSizeChange() {
		isNeedGetScanSize = true;
	}

	/**
	 * The scanned files handed back to another app ("com.epson.iprint.scan"), or null.
	 */
	public static ArrayList<String> getScanFileListFromReturnIntent(Intent data) {
		// Reads the extParam that the save listener puts into the result intent for an external
		// caller.
		SharedParamScan param = ExtrasCompat.getSerializableExtraCompat(data, "extParam", SharedParamScan.class);
		return param == null ? null : param.getArrayOutFilePath();
	}

	/**
	 * Started after every finished job.
	 */
	void checkLoggerServer() {
		Intent i = new Intent(this,LogSendIntentService.class);
		startService(i);
	}
}
