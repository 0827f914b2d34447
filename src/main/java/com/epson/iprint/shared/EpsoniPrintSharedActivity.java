/*
 * Acts as the entry point through which other apps request photo printing, scanning, web printing,
 * printer status or a check of whether a printer or scanner is chosen, and it passes each result
 * back to the caller. onCreate first makes sure shared operation is allowed and that the license
 * has been agreed, then nextOnCreate validates the extras, resets temporary folders and backs up
 * print preferences. Status and selection checks are answered directly. Print and scan requests go
 * through mHandler message 0 to setWait, whose worker thread runs backgroundJob to build and
 * launch the target activity, and message 1 then runs CleanUp. onActivityResult converts each
 * sub-activity's result into the reply for the caller, and onDestroy restores the backed-up
 * preferences and empties the temporary folders.
 */
package com.epson.iprint.shared;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.epson.iprint.apf.ApfPreviewView;
import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.prtlogger.model.PrintLog;
import com.epson.mobilephone.common.EpLog;

import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.ExternalFileUtils;
import epson.common.IprintLicenseInfo;
import epson.common.IprintLicenseManager;
import epson.common.Utils;
import epson.common.helper.ExtrasCompat;
import epson.print.ActivityViewImageSelect;
import epson.print.EPImageUtil;
import epson.print.IprintApplication;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.WebviewActivity;
import epson.provider.ScannedFileProvider;
import epson.scan.activity.ScanActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class EpsoniPrintSharedActivity extends AppCompatActivity implements Runnable, DialogProgress.DialogButtonClick {
	private static final String LOG_TAG="iPrintSharedActivity";

	// for Intent
	public static final String ACTION_PHOTO_PRINT = "com.epson.iprint.photo";
	public static final String ACTION_SCAN = "com.epson.iprint.scan";
	public static final String ACTION_WEB_PRINT = "com.epson.iprint.web";
	public static final String GET_PRINTER_INFORMATION = "com.epson.iprint.status";
	public static final String ACTION_CONFIRM_PRINTER_SCANNER_SELECTION = "com.epson.iprint.isSetDevice";
	public static final String ACTIVITY_SCAN = "epson.scan.activity.ScanActivity";
	public static final String ACTIVITY_GET_PRINTER_INFORMATION = "epson.maintain.activity.GetPrinterReplyData";
	public static final String PARAM_KEY_CALLER_PACKAGE_NAME = "PACKAGE_NAME";

	public static final String PACKAGE_HAGAKI_DESIGNKIT = "jp.jppost.designkit";
	public static final String PACKAGE_PANASONIC_FAX = "com.panasonic.psn.fax";

	//use below values at result code
	private static final int ISSETDEVICE_LOCAL_DEVICE_SET = -1;
	/**
	 * These values are used directly as the activity result code, so a local printer selection
	 * (-1) reads as RESULT_OK and "not set" (0) reads as RESULT_CANCELED to the caller.
	 */
	private static final int ISSETDEVICE_REMOTE_DEVICE_SET = -2;
	private static final int ISSETDEVICE_DEVICE_NOT_SET = 0;

	/**
	 * Request codes for the sub-activities started here; each has its own case in onActivityResult
	 * that builds the reply to the caller.
	 */
	private static final int REQUEST_PHOTO_CUSTOM = 10;
	private static final int REQUEST_SCAN_CUSTOM = 20;
	private static final int REQUEST_WEB_CUSTOM = 30;
	private static final int REQUEST_STATUS_CUSTOM = 99;

	private static final int REQUEST_RUNTIMEPERMMISSION = 100;

	/**
	 * Added to RESULT_FIRST_USER (1) when used, so a parameter error reaches the caller as 1 and a
	 * folder or IO failure as 2.
	 */
	public static final int RESULT_PARAM_ERROR = 0;
	public static final int RESULT_NO_SD_ERROR = 1;

	public static final int INK_STATUS_NORMAL = 0;
	public static final int INK_STATUS_INK_LOW = 1;
	public static final int INK_STATUS_INK_END = 2;
	public static final int INK_STATUS_ERROR = -1;


	/**
	 * Set to false only when shared operation is refused in onCreate; onDestroy then skips
	 * preference restore and CleanUp, which depend on state (such as mModelDialog) that the early
	 * return never created.
	 */
	private boolean mIsNeedOperation = true;//プロセス処理をするかしないか判断

	/**
	 * Worker thread created by setWait to run backgroundJob; CleanUp interrupts it if it is still
	 * alive.
	 */
	private Thread thread;

	public static final String DIALOG_WAIT = "dialog_wait";
	public static final String DIALOG_PATH_ERROR = "dialog_path_error";

	private static final int ACTIVITY_INTENT_PARAMETER_ERROR_ = 1;
// ------------------------------------------------------------------------------
//
// 起動/終了
//
// ------------------------------------------------------------------------------
	private DialogProgressViewModel mModelDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EPLog.i(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// When the application does not allow shared operation, only an uncancelable message is
		// shown and the activity finishes when OK is pressed, with no other setup.
		if(!IprintApplication.isAllowShared()){
			new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.dialog_message_during_printing_work))
					.setPositiveButton(getString(R.string.str_ok),
							(dialog, which) -> {
								finish();
							}
					).show();
			mIsNeedOperation = false;
			return;
		}

		// Empties the third-party app directory before any new request is handled.
		ExternalFileUtils.getInstance(this).clearThirdAppDirectory();

		// DialogProgressのViewModelの作成と監視
		mModelDialog = new ViewModelProvider(this).get(DialogProgressViewModel.class);
		// Dialog show and dismiss requests, including those made from the worker thread in
		// backgroundJob, are queued in the view model and carried out here; checkQueue returns the
		// tag and the job ("do_show" or "do_dismiss"), or null when nothing is pending.
		mModelDialog.getDialogJob().observe(this, q -> {
			String[] params = mModelDialog.checkQueue();
			if(params != null) {
				String dialogTag = params[0];
				String job = params[1];
				if(job.equals("do_show")) {
					showDialog(dialogTag);
				}
				if(job.equals("do_dismiss")) {
					dismissDialog(dialogTag);
				}
			}
		});

		ManualInjector.getNewLoggerController().stopLoggerIfNotAgreed();

		// ライセンス同意を得ているかどうかのチェック
		if(savedInstanceState == null) {
			// On a first launch the rest of the setup waits for the license screen; its result
			// comes back to onActivityResult under request code 7294, which then calls
			// nextOnCreate.
			IprintLicenseManager.startLicenseCheckActivity(this);
			return; // nextOnCreate()は、ライセンス同意後に実行されるようにする
		}
		// ライセンス同意後に回転した場合や、一度ライセンス同意を取り消した後の場合の対応。
		if(!IprintLicenseInfo.isAgreedCurrentVersion(this)){
			finish();
			return;
		}
		// Reached when the activity is recreated with saved state and the license is still agreed,
		// so setup continues without showing the license screen again.
		nextOnCreate();
	}

	/**
	 * nextOnCreate
	 */
	private void nextOnCreate(){
		// Second half of startup, run either from onCreate or after the license screen returns OK;
		// status and selection requests end here, while print and scan requests continue through
		// mHandler.
		Intent intent = getIntent();

		Bundle bundle = intent.getExtras();
		try {
			// A request without extras is treated as a parameter error, so the caller receives
			// result code 1 (RESULT_FIRST_USER + RESULT_PARAM_ERROR).
			if(bundle == null ) {
				throw new SharedDataException("bundle null error");
			}

			InitTempFolder(); // テンポラリフォルダ関連の初期化
			CheckAction(intent.getAction());

		} catch (SharedDataException e) {
			e.printStackTrace();

			setResult(RESULT_FIRST_USER + RESULT_PARAM_ERROR);
			finish();
			return;
		} catch ( IOException e ) {
			e.printStackTrace();
			// An IOException from InitTempFolder is reported as result code 2 (RESULT_FIRST_USER +
			// RESULT_NO_SD_ERROR).
			setResult( RESULT_FIRST_USER + RESULT_NO_SD_ERROR );
			finish();
			return;
		}

		//
		// 起動時に保存状態をすべてnoに設定
		//
		ManagePreferences mp = new ManagePreferences();
		// The saved flag is cleared and the current preferences are pushed so that onDestroy can
		// pop them back unless the flag was set during the session; this pairs with
		// popPreferrences in onDestroy.
		mp.resetSavedFlag(getApplicationContext(), "PrintSetting");

		//
		// 起動時に現在のPreferenceをバックアップ
		//
		mp.pushPreferrences(getApplicationContext());

		String action = intent.getAction();
		// ステータス情報を取得
		if(action.equals(GET_PRINTER_INFORMATION)){
			// Status requests are answered by launching the printer information activity by class
			// name; its reply is mapped in the REQUEST_STATUS_CUSTOM case.
			Intent in = new Intent();
			in.setClassName(getPackageName(), ACTIVITY_GET_PRINTER_INFORMATION);
			startActivityForResult(in, REQUEST_STATUS_CUSTOM);
			return;
		}
		// In case of ACTION_CONFIRM_PRINTER_SCANNER_SELECTION, call setPrinterScannerSelectionInfo.
		else if(action.equals(ACTION_CONFIRM_PRINTER_SCANNER_SELECTION)) {
			// The selection check answers with a result code right away and finishes, so no wait
			// dialog or worker thread is started.
			setPrinterScannerSelectionInfo();
			return;
		}
		// ライセンスに同意しているかのチェック
		if(!IprintLicenseInfo.isAgreedCurrentVersion(this)){
			finish();
		}
		// Message 0 makes the handler call setWait, which shows the wait dialog and starts
		// backgroundJob on a worker thread.
		mHandler.sendEmptyMessage(0);
	}


	/**
	 * 外部アプリからの要求をチェックする。<br>
	 * @param action 要求Intentで指定するaction
	 * @throws SharedDataException
	 */
	boolean CheckAction(String action) throws SharedDataException {
		// Accepts only the five supported actions; any other action throws SharedDataException,
		// which nextOnCreate turns into a parameter error reply.
		if(		!action.equals(ACTION_PHOTO_PRINT) &&
				!action.equals(ACTION_SCAN) &&
				!action.equals(ACTION_WEB_PRINT) &&
				!action.equals(GET_PRINTER_INFORMATION) &&
				!action.equals(ACTION_CONFIRM_PRINTER_SCANNER_SELECTION)){
			throw new SharedDataException("action error");
		}

		return true;
	}

	@Override
	public void run() {
		EPLog.i(LOG_TAG,"run");
		try {
			// Waits about 100 ms, then sends message 1 so that the handler runs CleanUp; an
			// interrupt only cuts the wait short.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			;
		}

		EPLog.i(LOG_TAG,"run::1");
		mHandler.sendEmptyMessage(1);
	}

	Handler mHandler = new Handler(Utils.getAppropriateLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 starts the wait dialog and background work; any other value, such as the 1
			// sent by run and backgroundJob, stops the worker thread and dismisses the wait
			// dialog.
			switch (msg.what) {
			case 0:
				EPLog.i(LOG_TAG,"handleMessage::0");
				setWait();
				break;
			default:
				EPLog.w(LOG_TAG,"handleMessage::default");
				CleanUp();
				break;
			}
		}
	};

	/**
	 * wait処理を行う
	 */
	private void setWait() {
		// The wait dialog is requested before the thread starts, so it stays visible while
		// backgroundJob parses parameters and converts files.
		mModelDialog.doShow(DIALOG_WAIT);

		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				backgroundJob();
			}
		});
		thread.start();
	}

	/**
	 * 外部アプリからの要求に応じたActivityを表示するためのIntentを生成<br>
	 * 対応するAction別に処理を分け、設定画面のActivityを表示します。
	 */
	private void backgroundJob() {
		EPLog.i(LOG_TAG,"backgroundJob");
		// Runs on the worker thread started by setWait; it re-reads the launching intent, checks
		// the parameters for each action and starts the matching activity for a result, replying
		// with a parameter error when anything is missing.
		Intent intIn = getIntent();
		if(intIn == null) {
			setResult(RESULT_FIRST_USER + RESULT_PARAM_ERROR);
			finish();
			return;
		}
		Intent intOut = new Intent();

		Bundle bundle = intIn.getExtras();
		if(bundle == null) {
			setResult(RESULT_FIRST_USER + RESULT_PARAM_ERROR);
			finish();
			return;
		}
		try {
			if( intIn.getAction().equals(ACTION_PHOTO_PRINT) ) {
				SharedParamPhoto mPhotoParam = new SharedParamPhoto();
				mPhotoParam.setParam(bundle);

				// When the input is neither a URI list nor another supported path form, the path
				// error dialog is shown, and pressing its OK button ends the request in
				// onPositiveClick.
				if( !mPhotoParam.isInputUri() && !mPhotoParam.otherSupportedPath() ) {
					mModelDialog.doShow(DIALOG_PATH_ERROR);
					return;
				}

				// A caller whose package name contains the fax package constant gets preferences
				// set from that constant alone; every other caller gets them from the media type,
				// size, color mode and layout it passed.
				if(mPhotoParam.getPackage_name().indexOf(PACKAGE_PANASONIC_FAX) != -1) {
					new ManagePreferences().setPreferences(PACKAGE_PANASONIC_FAX, getApplicationContext());
				} else {
					new ManagePreferences().setPreferences(
							mPhotoParam.getMedia_type(),
							mPhotoParam.getMedia_size(),
							mPhotoParam.getColor_mode(),
							mPhotoParam.getLayout_type(),
							getApplicationContext()
					);
				}

				// TIFF inputs are converted to BMP files in the temporary shared folder before the
				// image selection screen opens, and the parameter object's paths are rewritten to
				// point at them.
				if(mPhotoParam.isTIFF()) {
					convertTiff(mPhotoParam);
				}

				intOut.setClass(this, ActivityViewImageSelect.class);
				intOut.setAction(intIn.getAction());
				intOut.putExtra("extParam", (Parcelable) mPhotoParam);
				// The print log records the caller's package with route value 4097;
				// getPhotoPrintLog falls back to the calling package when the name is null.
				intOut.putExtra("print_log", getPhotoPrintLog(mPhotoParam.getPackage_name(), 4097));

				startActivityForResult(intOut, REQUEST_PHOTO_CUSTOM);
			}
			else if(intIn.getAction().equals(ACTION_SCAN)) {
				SharedParamScan mScanParam = new SharedParamScan();
				mScanParam.setParam(bundle);

				// Evaluated as (API level above 28 and a folder name given) or no package name: a
				// caller-chosen output folder is refused on newer platforms, and a package name is
				// always required because scan results are granted to that package.
				if(Build.VERSION.SDK_INT > 28 && mScanParam.getFolder_name() != null || mScanParam.package_name == null){
					mModelDialog.doShow(DIALOG_PATH_ERROR);
					return;
				}
				else {
					// 解像度不正なら3rdアプリにエラーを返す
					if(mScanParam.getPixel_main() <= 0
							|| mScanParam.getPixel_sub() <= 0
							|| mScanParam.getRes_main() <= 0
							|| mScanParam.getRes_sub() <= 0) {
						// Any zero or negative pixel or resolution value, including a key that was
						// missing and so read as 0, ends the request with a parameter error.
						throw new SharedDataException("resolution or pixel error.");
					}

					intOut.setClass(this, ScanActivity.class);
					intOut.setAction(intIn.getAction());
					intOut.putExtra("extParam", mScanParam);
					// The scan log's caller comes from the PACKAGE_NAME extra of the outgoing
					// intent when present, otherwise from getCallingPackage.
					intOut.putExtra("scan-log", getScanLog(getCallerPackage(intOut)));

					startActivityForResult(intOut, REQUEST_SCAN_CUSTOM);
				}
			}
			else if( intIn.getAction().equals(ACTION_WEB_PRINT) ) {
				// A missing URL extra makes getCharSequence return null, so toString throws a
				// NullPointerException that the catch below turns into a parameter error; an empty
				// URL throws SharedDataException instead.
				String extUrl = bundle.getCharSequence("URL").toString();

				if(extUrl.length() <= 0) {
					throw new SharedDataException("URL error");
				}

				intOut.setClass(this, WebviewActivity.class);
				intOut.setAction(intIn.getAction());
				intOut.putExtra("android.intent.extra.TEXT", extUrl);
				intOut.putExtra("print_log",
						getPhotoPrintLog(bundle.getString(PARAM_KEY_CALLER_PACKAGE_NAME), 4100));
				startActivityForResult(intOut, REQUEST_WEB_CUSTOM);
			}
			else {
				setResult(RESULT_FIRST_USER + RESULT_PARAM_ERROR);
				finish();
				return;
			}
			// After a target activity has been started, message 1 is sent 500 ms later so that the
			// handler runs CleanUp, which dismisses the wait dialog and interrupts this thread if
			// it is still alive.
			mHandler.sendEmptyMessageDelayed(1, 500);
		} catch (SharedDataException e) {
			e.printStackTrace();

			setResult(RESULT_FIRST_USER + RESULT_PARAM_ERROR);
			finish();
			return;
		} catch (NullPointerException e) {
			// Null extras such as a missing action or package name surface here as
			// NullPointerException and are reported to the caller as a parameter error.
			e.printStackTrace();

			setResult(RESULT_FIRST_USER + RESULT_PARAM_ERROR);
			finish();
			return;
		}
	}

	private String getCallerPackage(Intent intent) {
		// Prefers the PACKAGE_NAME extra and falls back to getCallingPackage, which the platform
		// fills in only when this activity was started for a result.
		String callerPackage = null;
		if (intent != null) {
			callerPackage = intent.getStringExtra(PARAM_KEY_CALLER_PACKAGE_NAME);
			if (callerPackage != null) {
				return callerPackage;
			}
		}
		return getCallingPackage();
	}

	/**
	 * スキャンログ(連携スキャン処理)の生成
	 * @param pkgName 呼出し元パッケージ
	 * @return CommonLog
	 */
	private CommonLog getScanLog(String pkgName) {
		// Builds a scan log entry with action value 4353 for the given caller; pkgName may be
		// null.
		CommonLog log = new CommonLog();
		log.action = 4353;
		log.callerPackage = pkgName;

		return log;
	}

	/**
	 * 印刷ログ(連携印刷処理)の生成
	 * @param pkgName 呼出し元パッケージ
	 * @return PrintLog
	 */
	private PrintLog getPhotoPrintLog(String pkgName, int uiRoute) {
		// Fills the caller from pkgName, or from getCallingPackage when pkgName is null, so the
		// web route can pass an absent PACKAGE_NAME extra.
		PrintLog log = new PrintLog();
		log.uiRoute = uiRoute;
		log.callerPackage = pkgName;
		if (log.callerPackage == null) {
			log.callerPackage = getCallingPackage();
		}

		return log;
	}
	/**
	 * Define return value.
	 * @return
	 * 0:not set,  -1:local, -2:remote
	 */
	private int checkPrinterSelection() {
		SharedPreferences sharePreferrence;
		// An empty or missing PRINTER_NAME in the PrintSetting preferences means no printer is
		// chosen; otherwise MyPrinter decides between the remote (-2) and local (-1) codes.
		sharePreferrence = getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);

		if (sharePreferrence.getString("PRINTER_NAME", "").length() <= 0) {
			return ISSETDEVICE_DEVICE_NOT_SET; /* Not selected printer */
		}

		if(	MyPrinter.isRemotePrinter(this) ) {
			return ISSETDEVICE_REMOTE_DEVICE_SET;
		}
		else {
			return ISSETDEVICE_LOCAL_DEVICE_SET;
		}
	}
	/**
	 * Define return value.
	 * @return
	 * 0:Scanner is not set,  -1:Scanner is set
	 */
	private int checkScannerSelection() {
		final String defaultString = "";

		// The scanner counts as not set when the stored model name is empty or equals the default
		// scan title string; any other name returns -1.
		String scannerName = Utils.getPrefString(getApplicationContext(), "epson.scanner.SelectedScanner", "SCAN_REFS_SCANNER_MODEL");

		if (scannerName.equals(getString(R.string.str_lbl_title_scan)) ||
				scannerName.equals(defaultString)) {
			//the scanner is not set.
			return 0;
		}
		else {
			return -1;
		}
	}

	/**
	 * Check if Operating printer or scanner are set and set the return code.
	 */
	private void setPrinterScannerSelectionInfo() {
		// DEVICE_TYPE 0 checks the printer and 1 checks the scanner; a missing or other value
		// leaves the result code at 1.
		int deviceType = getIntent().getIntExtra("DEVICE_TYPE", -1);
		int returnValue = 1;
		//Check type of device, printer or scanner
		if (deviceType == 0) {
			//printer选择
			returnValue = checkPrinterSelection();
		} else if (deviceType == 1) {
			//扫描仪选择
			returnValue = checkScannerSelection();
		}
		//set the return value
		setResult(returnValue);
		finish();
	}

	/*
	 * TIFFをBMPに変換し、そのパスを格納する
	 */
	private void convertTiff( SharedParamPhoto sPhoto){
		// Converts every input file with tiff2bmp and replaces the matching entry of the full-path
		// list, so later screens read the BMP copies.
		EPImageUtil logic = new EPImageUtil();
		String name;
		ArrayList<String> arrayList = null;

		arrayList = sPhoto.getArrayFileFullPath();

		if( sPhoto.isInputUri() ) {
			for( int i = 0; i < arrayList.size(); i++) {
				// URI inputs are written by index, for example the third file becomes 2.bmp in the
				// temporary shared folder.
				name = Integer.toString(i) + ".bmp";
				logic.tiff2bmp(arrayList.get(i), new File(ExternalFileUtils.getInstance(this).getTempSharedDir(), name).getPath());
				sPhoto.setArrayFileFullPath(i, new File(ExternalFileUtils.getInstance(this).getTempSharedDir(), name).getPath());
			}
		} else if( sPhoto.otherSupportedPath() ){
			ArrayList<String> arrayList2 = sPhoto.getArrayFilePath();
			for( int i = 0; i < arrayList2.size(); i++) {
				// For path inputs, the BMP is named from Utils.getPreffix of the entry in
				// getArrayFilePath at the same index, while the source is read from the full-path
				// list.
				logic.tiff2bmp(arrayList.get(i),
						new File(ExternalFileUtils.getInstance(this).getTempSharedDir(), Utils.getPreffix(arrayList2.get(i)) + ".bmp").getPath());
				sPhoto.setArrayFileFullPath(i, new File(ExternalFileUtils.getInstance(this).getTempSharedDir(), Utils.getPreffix(arrayList2.get(i)) + ".bmp").getPath());
			}
		}
	}

// ------------------------------------------------------------------------------
//
// ダイアログ表示（DialogProgress）
//
// ------------------------------------------------------------------------------
	/**
	 * ダイアログ画面の表示処理
	 * @param dialogTag
	 */
	private void showDialog(String dialogTag) {
		// Creates the wait dialog (type 0) or the path error dialog (type 2, with one OK button)
		// for the tag; any other tag shows nothing.
		DialogProgress dialog = null;

		switch(dialogTag) {
		case DIALOG_WAIT:
			dialog = DialogProgress.newInstance(DIALOG_WAIT, 0, getString(R.string.str_wait));
			break;
		case DIALOG_PATH_ERROR:
			dialog = DialogProgress.newInstance(DIALOG_PATH_ERROR, 2,
					getString(R.string.str_error_ms), getString(R.string.str_openapp_notsupport_title),
					getString(R.string.OK), null, null);
			break;
		}
		if(dialog != null) {
			dialog.setCancelable(true);
			dialog.show(getSupportFragmentManager(), dialogTag);
		}
	}

	/**
	 * ダイアログ画面の消去処理
	 * @param dialogTag
	 */
	private void dismissDialog(String dialogTag) {
		// Dismisses the dialog fragment registered under the tag; a missing fragment is ignored.
		DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(dialogTag);
		if(dialogFragment != null) {
			dialogFragment.dismiss();
		}
	}

  	/**
	 * onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every request code ends by setting a result and finishing, except a scan written to a
		// folder, which finishes from its copy thread, and the license return, which continues
		// setup through nextOnCreate.
		EPLog.i(LOG_TAG,"onActivityResult::requestCode = " + requestCode + "/requestCode = " + resultCode);
		switch( requestCode ) {
		case REQUEST_PHOTO_CUSTOM:
			// The photo and web print results are passed to the caller unchanged and with no data.
			setResult(resultCode);
			finish();
			return;
		case REQUEST_SCAN_CUSTOM:
			Intent intent = new Intent();
			ArrayList<String> scanFileList = null;
			ArrayList<Uri> scanUriList = new ArrayList<Uri>();
			SharedParamScan mScanParams = new SharedParamScan();

			try {
				// The scan parameters are read again from the original request to decide where
				// results go; if that fails, an empty FILE_NAME list is returned with the
				// sub-activity's result code.
				mScanParams.setParam(getIntent().getExtras());
			} catch(SharedDataException e) {
				e.printStackTrace();
				EpLog.e("EpsoniPrintSharedActivity", "getting 3rd app parameter fail");
				intent.putExtra("FILE_NAME", scanUriList);
				setResult(resultCode, intent);
				finish();
				return;
			}

			if (data != null) {
				scanFileList = ScanActivity.getScanFileListFromReturnIntent(data);
			}
			if (scanFileList != null) {
				// With a folder name, files are copied on a background thread that replies and
				// finishes on its own, so this case returns at once without finishing; without
				// one, provider URIs with read access are returned instead.
				if (mScanParams.getFolder_name() != null) {
					//write file
					mModelDialog.doShow(DIALOG_WAIT);
					createResultToPathTarget(mScanParams, scanFileList, intent, resultCode);
					return;

				}
				else {
					//Grant Permission to uri
					createResultScanUriAndReturn(scanFileList, mScanParams, scanUriList, intent);
				}
			}
			// Also reached when no scan file list came back, in which case the reply carries no
			// FILE_NAME extra.
			setResult(resultCode, intent);
			finish();
			return;
		case REQUEST_WEB_CUSTOM:
			setResult(resultCode);
			finish();
			return;
		case REQUEST_STATUS_CUSTOM:
			// Status fields are copied from the returned SharedParamStatus into the reply extras;
			// if the data or the status object is absent, only the result code is returned.
			Intent resIntent = new Intent();
			if(data != null){

				SharedParamStatus mStatusParam = null;

				mStatusParam = ExtrasCompat.getSerializableExtraCompat(data, "extStatus", SharedParamStatus.class);

				if(mStatusParam != null){
					resIntent.putExtra("PRINTER_NAME", mStatusParam.getPrinter_name());
					resIntent.putExtra("INK_NAME", mStatusParam.getArrayOutInkName());
					resIntent.putExtra("INK_REMAIN", mStatusParam.getArrayOutInkRemain());
					resIntent.putExtra("STATUS_VALUE", mStatusParam.getPrinter_status());
					// DEVICE_ID is filled with the same printer name value as PRINTER_NAME.
					resIntent.putExtra("DEVICE_ID", mStatusParam.getPrinter_name());
					resIntent.putExtra("INK_STATUS", mStatusParam.getExternInkStatus());
					setResult(resultCode, resIntent);
				}else{
					setResult(resultCode);
				}

			}
			else {
				setResult(resultCode);
			}
			finish();
			return;
		case REQUEST_RUNTIMEPERMMISSION:
			// On RESULT_OK the worker thread is started 300 ms later on the handler's looper; any
			// other result code replies with 0.
			if(resultCode == RESULT_OK) {
				new Handler(Utils.getAppropriateLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						thread.start();
					}
				}, 300);
			}
			else {
				setResult(0);
				finish();
			}
			finish();
			break;
		case 7294: // ライセンス確認画面からの戻り
			// 同意ボタンをタップするとresultCode == RESULT_OKで呼び出される。同意ボタンをタップしていない場合必ずonDestroyを通って終了する。
			if(resultCode != RESULT_OK) {
				finish();
				return;
			}
			// onCreateでnextOnCreate()を実行しなかったので、ここで実行。
			nextOnCreate();
			break;
		default:
			// An unknown request code finishes the activity without setting a result.
			finish();
			break;
		}
	}

	/**
	 * scan後のファイルを指定のフォルダへ転送する
	 * @param mScanParams 3rdアプリより渡されたIntentParameter
	 * @param scanFileList スキャン結果の一時フォルダ内のファイルパス
	 * @param returnIntent 送り返すIntentの予約
	 */
	void createResultToPathTarget(final SharedParamScan mScanParams, final ArrayList<String> scanFileList ,final Intent returnIntent, final int resultCode) {

		// Result delivery is posted to the main looper, since setResult, finish and the dialog
		// dismiss are run there rather than on the copy thread.
		final Handler mHandler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {

			@Override
			public void run() {

				String path = mScanParams.getFolder_name();
				File dir = new File(path);

				// If the target folder cannot be created, the caller gets an empty FILE_NAME list
				// and the sub-activity's result code.
				if (!dir.exists()) {
					boolean ret = dir.mkdirs();
					if (ret == false) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mModelDialog.doDismiss(DIALOG_WAIT);
								returnIntent.putExtra("FILE_NAME", new ArrayList<String>());
								setResult(resultCode, returnIntent);
								finish();
							}
						});
						return;
					}
				}

				final ArrayList<String> targetScanFileList = new ArrayList<String>();
				// For folder "/a/b" and file name "scan", indexes 0 and 1 give "/a/b/scan_000.bmp"
				// and "/a/b/scan_001.bmp"; Locale.US keeps the digits in ASCII.
				final String filePathFormat = dir.getPath() + "/" + mScanParams.getFile_name() + "_%03d" + ".bmp";

				for (int i = 0; i < scanFileList.size(); i++) {

					String targetPath = String.format(Locale.US, filePathFormat, i);

					//ファイルをコピーする
					File src = new File(scanFileList.get(i));
					InputStream in;
					try {
						in = new FileInputStream(src);
						try {
							OutputStream out = new FileOutputStream(targetPath);
							try {
								byte[] buf = new byte[1024];
								int len;
								// Copies in 1024-byte chunks until read returns -1 at end of file;
								// the nested finally blocks close both streams even when a write
								// fails.
								while ((len = in.read(buf)) > 0) {
									out.write(buf, 0, len);
								}
							} finally {
								out.close();
							}
						} finally {
							in.close();
						}


					} catch (IOException e) {
						e.printStackTrace();
						EpLog.e("EpsoniPrintSharedActivity", "fail to write to target");
						// A file that fails to copy is left out of the reply, but the index still
						// advances, so names can have gaps such as scan_000 and scan_002.
						continue;
					}

					//書き込んだファイルリストを保持
					targetScanFileList.add(targetPath);
				}
				// Only the files that were copied are listed in FILE_NAME, and the wait dialog
				// shown before this thread started is dismissed here.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mModelDialog.doDismiss(DIALOG_WAIT);
						returnIntent.putExtra("FILE_NAME", targetScanFileList);
						setResult(resultCode, returnIntent);
						finish();
					}
				});
			}
		}).start();

	}

	/**
	 * SCAN結果を3rdApp(R or V)に渡す
	 * 1. File の uriを取得
	 * 2. uriの読み込みパーミッションを付与
	 * 3. uriをIntentに格納して渡す
	 * @param scanFileList スキャン結果のファイル格納場所の一覧
	 * @param mScanParams scan params
	 * @param scanUriList result uri list
	 * @param returnIntent 送り返す Intent の予約
	 */
	void createResultScanUriAndReturn(ArrayList<String> scanFileList, SharedParamScan mScanParams, ArrayList<Uri> scanUriList, Intent returnIntent) {
		//取得したuriに読み込み権限を付与
		for (String path : scanFileList) {
			// Files that the provider cannot map to a URI are logged and skipped, so the returned
			// list can be shorter than the scan list.
			File file = new File(path);
			Uri rUri = null;
			try {
				rUri = ScannedFileProvider.getUriForFile(this, file);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				EpLog.e("EpsoniPrintSharedActivity", "Fail to get uri");
				continue;
			}

			// Read access is granted to the package named in the request, which backgroundJob
			// required to be non-null before starting the scan.
			getApplicationContext().grantUriPermission(mScanParams.package_name, rUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

			scanUriList.add(rUri);
		}
		returnIntent.putExtra("FILE_NAME", scanUriList);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// プロセス処理に入っていた場合、終了処理も行う
		if(mIsNeedOperation) {

			ManagePreferences mp = new ManagePreferences();
			// The backed-up preferences are restored only while the saved flag is still 0, the
			// value nextOnCreate reset it to; a flag set during the session keeps the new
			// settings.
			if(mp.getSavedFlag(getApplicationContext(), "PrintSetting") == 0) {
				// 終了時に退避したPrefernceを復帰させる
				EPLog.i(LOG_TAG,"Preference 戻す");
				mp.popPreferrences(getApplicationContext());
			}

			CleanUp();

			try {
				InitTempFolder();
			} catch (IOException e) {
			}
		}
	}


	private void CleanUp() {
		// The thread reference is cleared only when the thread was still alive; the wait dialog is
		// always asked to close.
		if( thread != null ) {
			if( thread.isAlive() ) {
				thread.interrupt();
				thread = null;
			}
		}
		mModelDialog.doDismiss(DIALOG_WAIT);
	}

	/**
	 * 共有フォルダを空にして、そのファイルを削除します。<br>
	 * <br>
	 * @exception IOException 処理エラー時に発生
	 */
	private void InitTempFolder() throws IOException {
		// Re-creates the temporary shared, view and print folders and deletes the preview working
		// folder, so that each request starts, and onDestroy ends, with empty folders.
		try{
			ExternalFileUtils.getInstance(this).initTempSharedDir(); // create directory for app
			ApfPreviewView.deleteWorkingDirectory(this);
			ExternalFileUtils.getInstance(this).initTempViewDir();
			ExternalFileUtils.getInstance(this).initPrintDir();
		}
		catch(RuntimeException e){
			throw e;
		}
	}

	@Override
	public void onPositiveClick(String dialogTag) {
		switch (dialogTag) {
			case DIALOG_PATH_ERROR:
				// Ends a request refused by the path check with RESULT_NO_SD_ERROR (1) used
				// directly as the result code.
				setResult(RESULT_NO_SD_ERROR);
				finish();
				break;
		}
	}

	@Override
	public void onCancelDialog(String s) {
		// Cancel, neutral and negative buttons change nothing; only the path error's OK button
		// ends the request.
		;
	}

	@Override
	public void onNeutralClick(String s) {
		;
	}

	@Override
	public void onNegativeClick(String s) {
		;
	}
}
