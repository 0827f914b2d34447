/*
 * Shows the remote print history page. A background task resolves the page URL through LogUrl, and
 * the activity then loads it into a JavaScript-enabled WebView. Errors from the task or the
 * WebView become an error dialog, and the activity finishes when that dialog's OK is pressed.
 * Dialog requests go through a queue in DialogProgressViewModel, and the observer set up in
 * onCreate shows or dismisses them by tag. The task is kept in a static field, so a recreated
 * activity reattaches to a running task instead of starting another one.
 */
package epson.maintain.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import epson.common.DialogProgress;
import epson.common.DialogProgressViewModel;
import epson.common.RxAsynctask;
import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class EccPrintLog extends ActivityIACommon implements DialogProgress.DialogButtonClick {
	
	static final String LOG_TAG = "EccPrintLog";
	
	private WebView mWebView;
	/**
	 * Static so it outlives one activity instance; null means no task is running.
	 */
	static RemotePrintHistoryTask mRemotePrintHistoryTask;
	private final static String DIALOG_PROGRESS = "dialog_progress";
	private final static String DIALOG_ERROR = "dialog_error";
	private EccPrintLogViewModel mEccPrintLogViewModel;
	private DialogProgressViewModel mModelDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EPLog.i(LOG_TAG, "onCreate() start");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epsonconnect_print_log);

		mModelDialog = new ViewModelProvider(this).get(DialogProgressViewModel.class);
		mModelDialog.getDialogJob().observe(this, value -> {
			// Each notification takes one queued entry of the form {tag, job}.
			String[] data = mModelDialog.checkQueue();
			if(data!=null) {
				String tag=data[0];
				String job=data[1];
				if (job.equals("do_show")) {
					showDialog(tag);
				}

				if (job.equals("do_dismiss")) {
					dismissDialog(tag);
				}
			}
		});

		mEccPrintLogViewModel = new ViewModelProvider(this).get(EccPrintLogViewModel.class);

		this.setActionBar(R.string.epsonconnect_str_print_history, true);

		ViewUtils.setWindowInsets(this);

		mWebView = findViewById(R.id.prtlog_webview);
		mWebView.setVerticalScrollbarOverlay(true);
		WebSettings webSettings = mWebView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	mWebView.setWebViewClient(new WebViewClient(){
            		@Override
            		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            			int tmp_error_index = -1200;
            			switch(errorCode) {
            			case -8:
            			case -7:
           			case -6:
           			case -15:
           				tmp_error_index = -1100;
            			}
            			show_message_and_finish(tmp_error_index);
            		}
    	});
    	
    	startRemotePrintHistoryTask();
	}
	
	/**
	 * Synchronized with setUrl because both read or write the static task field. The progress
	 * dialog is shown whether the task is new or reattached.
	 */
	private synchronized void startRemotePrintHistoryTask() {
		if (mRemotePrintHistoryTask == null) {
	    	EPLog.i(LOG_TAG, "RemotePrintHistoryTask creating.");
			LogUrl logUrl = new LogUrl();
			logUrl.setContextDependValue(this);	
			mRemotePrintHistoryTask = new RemotePrintHistoryTask(this);
			mRemotePrintHistoryTask.execute(logUrl);
		} else {
	    	EPLog.i(LOG_TAG, "RemotePrintHistoryTask exists. not create");
			// Points the running task's weak reference at this new instance so the result reaches
			// the live activity.
			mRemotePrintHistoryTask.setActivity(this);
		}
		this.showProgressDialog();
	}

	/**
	 * Returns {title, message}. Codes not listed, including ECC_LIB_INITIAL_ERROR, which falls
	 * through, get the general text with the code in hex.
	 */
	String[] getErrorTitleAndMessage(int errorCode){
		String errorTitle = getString(R.string.ECC_ERR_SVR_GENERAL_TITLE);
		String errorMsg;
		switch (errorCode) {
			case -1100:
				errorTitle = getString(R.string.EC_ERR_COMM_ERROR_TITLE);
				errorMsg = getString(R.string.EC_ERR_COMM_ERROR);
				break;
			case -1201:
				errorTitle = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED_TITLE);
				errorMsg = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED);
				break;
			case -1202:
				errorTitle = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID_TITLE);
				errorMsg = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID);
				break;
			case -1203:
				errorTitle = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY_TITLE);
				errorMsg = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY);
				break;
			case -1208:
			case -1209:
				errorTitle = getString(R.string.ECC_ERR_SVR_BUSY_TITLE);
				errorMsg = getString(R.string.ECC_ERR_SVR_BUSY);
				break;
			case EccPrintLogException.ECC_LIB_INITIAL_ERROR:
				errorTitle = getString(R.string.ECC_ERR_SVR_GENERAL_TITLE);
			default:
				errorTitle = getString(R.string.ECC_ERR_SVR_GENERAL_TITLE);
				// Integer.toHexString uses two's complement for negatives, so -1200 shows as
				// 0XFFFFFB50 and 10 shows as 0XA.
				errorMsg = getString(R.string.ECC_ERR_SVR_GENERAL2) + "0X" + Integer.toHexString(errorCode).toUpperCase(Locale.US) + getString(R.string.ECC_ERR_SVR_GENERAL3);
		}
		String[] errorTitleAndMsg = new String[2];
		errorTitleAndMsg[0] = errorTitle;
		errorTitleAndMsg[1] = errorMsg;
		return errorTitleAndMsg;
	}

	private void show_message_and_finish(int errorCode) {
		String[] errorTitleAndMsg = getErrorTitleAndMessage(errorCode);
		// The text is stored in the view model first so showDialog can read it when the queued
		// show job arrives. The activity finishes only later, in onPositiveClick.
		mEccPrintLogViewModel.setTitleAndMessage(errorTitleAndMsg);
		mModelDialog.doShow(DIALOG_ERROR);
	}

	protected void onDestroy() {
		dissmissProgressDialog();
		super.onDestroy();
	}

	void dissmissProgressDialog() {
		mModelDialog.doDismiss(DIALOG_PROGRESS);
	}

	void showProgressDialog() {
		mModelDialog.doShow(DIALOG_PROGRESS);
	}

	/**
	 * The error dialog is skipped if no title and message have been stored.
	 */
	private void showDialog(String tag) {
		DialogFragment df = null;
		switch(tag) {
			case DIALOG_PROGRESS:
				df = DialogProgress.newInstance(tag, 0, getString(R.string.str_wait));
				break;
			case DIALOG_ERROR:
				String[] errorTitleAndMessage = mEccPrintLogViewModel.getTitleAndMessage();
				if (errorTitleAndMessage != null) {
					df = DialogProgress.newInstance(tag, 2, errorTitleAndMessage[1], errorTitleAndMessage[0], getString(R.string.ok), null, null);
				}
				break;
		}
 		
    	if(df!=null) {
			// Not cancelable, so the error dialog closes only through OK, which finishes the
			// activity.
			df.setCancelable(false);
    		df.show(getSupportFragmentManager(),tag);
    	}
	}

	private void dismissDialog(String tag) {
   		DialogFragment df = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
   		if (df != null) {
   			df.dismiss();
   		}
	}
	
	public synchronized void setUrl(String url, int errorCode) {
		// Clearing the field means a later startRemotePrintHistoryTask creates a fresh task.
		mRemotePrintHistoryTask = null;
		EPLog.i(LOG_TAG, "setUrl");
		dissmissProgressDialog();
		if (url == null || errorCode != 0) {
			show_message_and_finish(errorCode);
		}
		
		if(mWebView!=null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void onPositiveClick(String tag) {
		switch (tag) {
			case DIALOG_ERROR:
				finish();
				break;
		}
	}

	@Override
	public void onNegativeClick(String tag) {

	}

	@Override
	public void onCancelDialog(String tag) {
	}

	@Override
	public void onNeutralClick(String tag) {

	}

	/**
	 * Static nested class with a weak reference, so the task does not keep a destroyed activity
	 * alive.
	 */
	static class RemotePrintHistoryTask extends RxAsynctask<LogUrl, Void, Void> {

		WeakReference<EccPrintLog> mEccPrintLog;
		int mErrorCode;
		private String mLogUrl;
		
		public RemotePrintHistoryTask(EccPrintLog eccPrintLog) {
			mEccPrintLog = new WeakReference<EccPrintLog>(eccPrintLog);
		}		
		
		public void setActivity (EccPrintLog eccPrintLog) {
			mEccPrintLog = new WeakReference<EccPrintLog>(eccPrintLog);
		}
		
		@Override
		protected Void doInBackground(LogUrl... params) {
			LogUrl logUrl = params[0];
			try {
				mLogUrl = logUrl.getUrl();
				mErrorCode = 0;
			} catch ( EccPrintLogException e ) {
				mErrorCode = e.getErrorCode();
			}
			return null;
		}

        @Override
        protected void onPostExecute(Void results) {
        	EPLog.i(LOG_TAG, "onPostExecute() begin");
    		// If the activity has been collected, the result is dropped.
    		if(mEccPrintLog==null) return;
            EccPrintLog eccPrintLog = mEccPrintLog.get();
            if (eccPrintLog == null) {
            	return;
            }
            eccPrintLog.setUrl(mLogUrl, mErrorCode);
        	EPLog.i(LOG_TAG, "onPostExecute() end");
        }
        
	}
}
