/*
 * Activity that copies a list of files to the memory card and shows how far it has got. onCreate
 * reads and checks the intent extras, builds a CopyTask with them and starts it; the task reports
 * through setProgress and ends with finishWithState, which drops Wi-Fi Direct when it was in use,
 * sends analytics and returns a result code. A CountDownLatch of count 1 links the screen to the
 * copy: WifiDirectConnector counts it down from onResume once the connection is usable, and
 * waitWifiConnect blocks its caller until then or for 4 minutes at most. Cancel and onStop both
 * cancel the task.
 */
package com.epson.memcardacc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.Utils;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*
 * メモリーカードへのファイル書き込み進捗画面
 */
public class MemcardWriteProgress extends Activity {

	private static final String LOG_TAG = "MemcardWriteProgress";

	public static final String KEY_IMAGE_LIST = "imageList";

	public static final String KEY_WRITE_FILE_LIST = "write_file_list";

	// int: MemcardStorage
	public static final String MEMCARD_STORAGE_TYPE = "memcard_storage_type";

	// String: folder Name
	public static final String KEY_WRITE_FOLDER_NAME = "target_folder_name";

	// int: CifsAccess
	public static final String KEY_CIFS_STORAGE_TYPE = "cifs_storage_set_type";
	
	public static final String KEY_CHECK_WIFI_DIRECT = "check_wifi_direct";

	// 返す型
	public static final String RESULT_KEY_CIFS_ERROR_CODE = "cifs_errorcode";

	// エラー
	public static final int ERROR_CODE_NO_ERROR = 0;
	/**
	 * Only a non-zero code is put in the result intent, under RESULT_KEY_CIFS_ERROR_CODE.
	 */
	public static final int ERROR_CODE_COMMUNICATION_ERROR = 1;
	public static final int ERROR_CODE_PRINTER_BUSY = 2;
	public static final int ERROR_CODE_STORAGE_CONNECCT_ERROR = 3;
	public static final int ERROR_CODE_WRITE_ERROR = 4;
	public static final int ERROR_CODE_DISK_FULL = 5;
	public static final int ERROR_CODE_INTERNAL_ERROR = 6;

	// 戻り値

	/**
	 * メモカ書き込み時に返す値
	 *
	 * 何もできなかった
	 */
	public static final int RESULT_ERROR = 3;

	/**
	 * 完了
	 */
	public static final int RESULT_COMPLETE = -2;

	/**
	 * Source paths; when mWriteFileList is non-null it must match this list in size and hold valid
	 * names.
	 */
	protected ArrayList<String> mImageList; // 写真リスト パスＸファイル名の想定

	protected String mTargetFolderName;

	protected ArrayList<String> mWriteFileList; // 写真リストのファイル名リスト。null

	protected int mCifsAccessStorageType;

	protected int mMemcardStorageType;

	CopyTask mCopyTask;

	boolean disconnectOnThreadFinish = false;

	private Button mCancelButton;
	private ProgressBar mTotalProgress;
	private TextView mSheetPerTotalText;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Utils.setFInishOnTOuchOutside(this, false);
		setContentView(R.layout.memcard_write_progress);
		ViewUtils.setWindowInsets(this);

	// Created before the connector and the task so waitWifiConnect never sees null; one countDown
	// releases every waiter, and later ones do nothing.
	mCountDownLatch = new CountDownLatch(1);

		mSheetPerTotalText = (TextView) findViewById(R.id.percent);
		mTotalProgress = (ProgressBar) findViewById(R.id.progress_percent);

		Intent intent = getIntent();

		mImageList = intent.getStringArrayListExtra(KEY_IMAGE_LIST);
		mTargetFolderName = intent.getStringExtra(KEY_WRITE_FOLDER_NAME);
		// Both storage types default to 1 when the extra is missing.
		mMemcardStorageType = intent.getIntExtra(MEMCARD_STORAGE_TYPE, 1);

		// データ整合性チェック
		if (mTargetFolderName == null) {  // ≒ ファイル用フォルダ作成失敗
			setResult(RESULT_ERROR);
			finish();
		}

		mWriteFileList = intent.getStringArrayListExtra(KEY_WRITE_FILE_LIST);
		if (mWriteFileList != null) {

			if (!checkWriteFile(mImageList, mWriteFileList)) {
				// picture: Interface not correct
				setResult(RESULT_ERROR);
				finish();
			}

			// メッセージ文言の切り替え
			TextView tx = findViewById(R.id.copyingMessageText);
			// With a name list given, the message switches to the sending text.
			tx.setText(R.string.mcphotocopy_sending_message);
		}

		mCifsAccessStorageType = intent.getIntExtra(KEY_CIFS_STORAGE_TYPE,
				1);

		boolean checkWifiDirect = intent.getBooleanExtra(KEY_CHECK_WIFI_DIRECT,false);

		mWifiDirectConnector = new WifiDirectConnector(this,checkWifiDirect);

		mCancelButton = findViewById(R.id.cancel_button);

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionCancelTask();
			}
		});

		// The task starts before onResume; its wait for the connection ends when onResume's
		// tryConnectWifiDirect releases the latch.
		execCopyTask();
	}
	
	/**
	 * Tries a Wi-Fi Direct reconnect at most once per instance, and disconnects at the end only
	 * when checking was asked for.
	 */
	class WifiDirectConnector{
	
		private boolean mCheckWifiDirect;
		
		private boolean isTryConnectSimpleAp;
		
		private Activity mActivity;
		
		public WifiDirectConnector(Activity activity,boolean checkWifiDirect){
			mCheckWifiDirect = checkWifiDirect;
			mActivity = activity;
		}

		/**
		 * Releases the latch at once when checking is off or no connection is needed. If a
		 * reconnect is needed and first tried with success, it returns without releasing, so only
		 * a later onResume call can do it; a failed or second attempt releases it anyway so the
		 * copy goes on.
		 */
		public void tryConnectWifiDirect(){

			if(!mCheckWifiDirect){
				connectOk();
				return;
			}

			if (!WiFiDirectManager.isNeedConnect(mActivity,
					"printer")) {
				isTryConnectSimpleAp = false;
			}
			else{
				if(isTryConnectSimpleAp == false){
					isTryConnectSimpleAp = true;

					if (WiFiDirectManager.reconnect(mActivity,
							"printer",
							-1)) {
						// 成功の可能性あり。
						return;
					}
				}
			}

			connectOk();
		}

		/**
		 * WifiDirect接続時のみ切断する
		 */
		public void tryDisconnectWifiDirect(){
			if(!mCheckWifiDirect) {
				return;
			}

			WiFiDirectManager.disconnect(mActivity, "printer",
					MemcardUtil.getPrinterIpAddress(mActivity));

		}
	}

	private WifiDirectConnector mWifiDirectConnector;

	protected void execCopyTask() {

		EPLog.i(LOG_TAG, "mCopyTask.execute()");

		mCopyTask = new CopyTask(this, mCifsAccessStorageType, mMemcardStorageType, mImageList, mWriteFileList,
				mTargetFolderName, getLogData());
		mCopyTask.execute();
	}

	private CommonLog getLogData(){

		CommonLog commonLog = new CommonLog();
		// finishWithState sends analytics only when numberOfSheet is above 0 at the end, so it
		// stays unsent unless the task raises it.
		commonLog.numberOfSheet = 0;
		commonLog.action       = 8193;
		commonLog.printerName = AnalyticsUtils.getDefaultPrinterName();

		return commonLog;
	}

	/**
	 * A null picList is valid. Otherwise sizes must match, and each name fails if it holds any of
	 * " * / : < > ? \ | or is 128 characters or longer: "a:b.jpg" fails, a 127-character name
	 * passes.
	 */
	protected static boolean checkWriteFile(ArrayList<String> errorStringsint,
			ArrayList<String> picList) {
		if (picList == null) {
			return true;
		}

		if (picList.size() != errorStringsint.size()) {
			return false;
		}

		for (String fName : picList) {
			// メモリーカードに書き込むファイル名に使用してはならない文字が含まれていないか、判定する。
			if (fName.matches(".*[\"*/:<>?\\\\|].*") || fName.length() >= 128) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The screen stays on only while the activity is started; onStop clears the flag.
		MemcardUtil.keepScreenOn(this.getWindow());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWifiDirectConnector.tryConnectWifiDirect();
	}

	@Override
	protected void onStop() {
		EPLog.d(LOG_TAG, "onStop()");
		MemcardUtil.clearKeepScreenOn(this.getWindow());
		// Leaving the screen cancels the copy.
		actionCancelTask();

		super.onStop();
	}

	/////////////////////////
	// ここからボタンハンドラ

	protected void actionCancelTask() {
		// Disabled so a second click cannot cancel again.
		mCancelButton.setEnabled(false);
		taskCancel();

	}

	protected void taskCancel() {
		mCopyTask.taskCancel();
	}

	// ここからボタンハンドラ終わり
	////////////////////////////////

	public void setProgressText(int doingCount, int maxCount) {
		// Shows e.g. "3/10".
		mSheetPerTotalText.setText(String.format("%d/%d", doingCount, maxCount));
	}

	public void setProgress(int doingCount, int maxCount) {
		setProgressText(doingCount, maxCount);
		// Max is set before progress, since ProgressBar clamps progress to the old max: with the
		// default 100 and 150 items, progress 120 would otherwise show as 100.
		mTotalProgress.setMax(maxCount);
		mTotalProgress.setProgress(doingCount);
	}


	/**
	 * state becomes the result code, e.g. RESULT_COMPLETE (-2) or RESULT_ERROR (3); the intent is
	 * null unless there is an error code.
	 */
	public void finishWithState(int state, int errorCode, CommonLog commonLog) {
		EPLog.d(LOG_TAG, "finishWithState state = " + state);
		mWifiDirectConnector.tryDisconnectWifiDirect();
		if (commonLog != null && commonLog.numberOfSheet > 0) {
			ManualInjector.getAnalyticsInstance()
					.sendMemoryAccess(ManualInjector.getMemoryCardAccessModel(commonLog));
		}
		Intent intent = null;
		if (errorCode != ERROR_CODE_NO_ERROR) {
			intent = new Intent();
			intent.putExtra(RESULT_KEY_CIFS_ERROR_CODE, errorCode);
		}
		this.setResult(state, intent);
		this.finish();
	}

	private CountDownLatch mCountDownLatch;

	// UI Threadにて呼ぶ
	private void connectOk() {
		mCountDownLatch.countDown();
	}

	protected boolean waitWifiConnect() {

		boolean ret = true;
		try {
			// await returns false on timeout.
			boolean catchedByTimeout = mCountDownLatch.await(4, TimeUnit.MINUTES);
			if (!catchedByTimeout) {
				ret = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			ret = false;
		}

		// True only when the latch was released within 4 minutes; timeout or interrupt gives
		// false.
		return ret;
	}

}
