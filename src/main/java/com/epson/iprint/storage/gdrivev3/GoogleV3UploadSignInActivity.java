/*
 * Runs a Google sign-in and Drive access check for uploads, then returns RESULT_OK or
 * RESULT_CANCELED to the caller, or a separate code when the user leaves from the offline dialog.
 * Each onPostResume first runs any deferred dialog requests, then checks the network, then Google
 * Play services, and only after that starts sign-in. Because of this, the checks run again
 * whenever the activity comes back from a dialog or a sign-in screen. Sign-in and authorization
 * screens are launched through the ActivityWrapper callbacks, and their results come back through
 * onActivityResult. On failure, finishWithResult clears the stored credential preferences before
 * finishing.
 */
package com.epson.iprint.storage.gdrivev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.GDConversionSetupParams;
import com.epson.iprint.storage.Network;
import com.epson.iprint.storage.OneButtonDialogFragment;

import epson.print.MyPrinter;
import epson.print.R;

import java.util.Iterator;
import java.util.LinkedList;

public class GoogleV3UploadSignInActivity extends AppCompatActivity implements ActivityWrapper,
		PlayServiceDialogManager.SingInCancelNotifier,
		OneButtonDialogFragment.DialogCallback {

	/**
	 * onActivityResult routes results by request code alone, so these codes must differ from each
	 * other and from the add-scope code.
	 */
	private final static int REQUEST_CODE_CHECK_PLAY_SERVICE = 11;
	private final static int REQUEST_CODE_SIGN_IN = 12;

	private static final String PARAM_KEY_CHECK_SERVICE_ONLY = "check-service_only";
	private static final String DIALOG_TAG_OFFLINE_ERROR = "offline_error";
	private static final String DIALOG_TAG_SIGN_IN_FAILED = "sign-in_failed";

	private PlayServiceDialogManager mPlayServiceDialogManager;

	private Network mMisc;
	private boolean mCheckServiceOnly;
	/**
	 * Set when sign-in starts, so later resumes do not start a second sign-in; this includes the
	 * resume that follows the sign-in screen returning.
	 */
	private boolean mWaitSingInProcess;
	private boolean mActivityForeground;
	/**
	 * Holds showErrorDialog calls made while the activity is paused. They run in order at the next
	 * onPostResume, so dialogs are only shown while the activity is in the foreground.
	 */
	private LinkedList<Runnable> mForegroundRunnableList;
	private String gDocConvertDocumentMode;
	/**
	 * Set by requestSignIn, and given the sign-in screen's result in onActivityResult.
	 */
	private IprintGoogleSignIn.StartActivityResultCallback mSignInCallback;

	/** Checks only the network and Google Play services, then finishes. */
	public static Intent getPlayServiceCheckIntent(Context context) {
		return new Intent(context, GoogleV3UploadSignInActivity.class).putExtra(PARAM_KEY_CHECK_SERVICE_ONLY, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPlayServiceDialogManager = new PlayServiceDialogManager();
		mMisc = new Network();
		mWaitSingInProcess = false;

		mActivityForeground=false;
		mForegroundRunnableList = new LinkedList<>();

		Intent recvIntent = getIntent();
		// True only for intents built by getPlayServiceCheckIntent; in that case the activity
		// finishes after the Play services check.
		mCheckServiceOnly = recvIntent.getBooleanExtra(PARAM_KEY_CHECK_SERVICE_ONLY, false);
		//for setup GD Log info
		gDocConvertDocumentMode = recvIntent.getStringExtra("gd_convert_document_mode");
	}


	/**
	 * When called in the background, the call queues itself to run again after the next resume
	 * instead of showing the dialog now.
	 */
	private void showErrorDialog(int message, final String dialogTag) {
		if (!mActivityForeground) {
			mForegroundRunnableList.addLast(new Runnable() {
				@Override
				public void run() {
					showErrorDialog(message, dialogTag);
				}
			});

			return;
		}


		OneButtonDialogFragment dialogFragment = OneButtonDialogFragment.newInstance(message, dialogTag);
		dialogFragment.show(getSupportFragmentManager(), dialogTag);

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		mMisc.selectSimpleAp(this, false);
		// The flag must be set before the queue is drained. Otherwise queued showErrorDialog calls
		// would queue themselves again into the list being iterated, instead of showing their
		// dialog.
		mActivityForeground = true;
		processForegroundList();



		//Onlineチェック
		if (!mMisc.isOnline(this)) {
			showErrorDialog(R.string.network_error_mes, DIALOG_TAG_OFFLINE_ERROR);

			return;
		}

		//GooglePlayServiceチェック
		if (mPlayServiceDialogManager.checkPlayService(this, this)) {
			//別にUser操作を促すDialogが出ているっぽい
			return;
		}

		//サービスのチェックのみなら、ここで終了
		if (mCheckServiceOnly) {
			finishWithResult(true);
			return;
		}

		if (!mWaitSingInProcess) {//別口のサインイン待ちでなければ、実行

			mWaitSingInProcess=true;
			// Sign-in runs in two steps: it first yields a credential, and then Drive access is
			// requested. An error in either step finishes with failure, and a Drive access error
			// is also logged as a missing-scope event.
			GoogleSignIn.signIn(
					GoogleV3UploadSignInActivity.this,
					cred -> {
						GoogleDriveAccess.getGDriveAccess(
								GoogleV3UploadSignInActivity.this,
								//onSuccess
								(result) -> {
									finishWithResult(true);
									return;
								},
								//onError
								(type) -> {//SCOPE追加が必要
									ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
											ManualInjector.getGDConversionModel(
													MyPrinter.getCurPrinter(),
													gDocConvertDocumentMode,
													GDConversionSetupParams.Process.Login,
													null,
													GDConversionSetupParams.Status.AddScopePermissionsError
											)
									);
									finishWithResult(false);
									return;
								}
						);
					},
					//onError
					(type) -> {
						finishWithResult(false);
						return;
					}
			);

		}
	}

	private void processForegroundList() {

		Iterator<Runnable> runnableIterator = mForegroundRunnableList.iterator();
		while(runnableIterator.hasNext()) {
			Runnable runnable=runnableIterator.next();
			// Each entry is removed before it runs, so a runnable never stays in the list after it
			// has been taken.
			runnableIterator.remove();
			runnable.run();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Dismisses any Play services dialog, so the next resume checks again from a fresh state.
		mPlayServiceDialogManager.onActivityPaused();
		mActivityForeground=false;
	}
	@Override
	public Activity getActivity() { return this; }

	@Override
	public int getPlayServiceRequestCode() { return REQUEST_CODE_CHECK_PLAY_SERVICE; }

	@Override
	public int getSingInAddScopeRequestCode() { return 170121231; }

	@Override
	public void requestSignIn(Intent signInIntent, IprintGoogleSignIn.StartActivityResultCallback callback) {
		mSignInCallback = callback;
		startActivityForResult(signInIntent, REQUEST_CODE_SIGN_IN);
	}

	@Override
	public void playServiceInstallCancel() {
		// A check-only caller just gets a failure result. Otherwise the missing service is logged,
		// and the user sees an error dialog whose button finishes with failure.
		if (mCheckServiceOnly) {
			finishWithResult(false);

			return;
		}
		ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
				ManualInjector.getGDConversionModel(
						MyPrinter.getCurPrinter(),
						gDocConvertDocumentMode,
						GDConversionSetupParams.Process.Login,
						null,
						GDConversionSetupParams.Status.GooglePlayServiceIsNotInstalled
				)
		);
		showErrorDialog(R.string.authenticate_error_mes,
				DIALOG_TAG_SIGN_IN_FAILED);
	}

	@Override
	public void buttonPressed(String tag) {
		if (tag == null) {
			return;
		}

		switch (tag) {
			case DIALOG_TAG_OFFLINE_ERROR:
				//Wi-Fi Settingを開く アクセスできるネットワークはない
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);

				// network error result
				setResult(102);
				finish();

				break;
			case DIALOG_TAG_SIGN_IN_FAILED:
				// Finishing with failure also clears the credential preferences.
				finishWithResult(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		switch (requestCode) {
			// Google Drive authorization request
			case 170121231:
				GoogleDriveAccess.extractResult(this, data);
				break;
			case REQUEST_CODE_SIGN_IN:
				if (mSignInCallback != null) {
					mSignInCallback.onActivityResult(resultCode, data);
				}
				break;
			default:
				return;
		}
	}

	private void finishWithResult(boolean successed) {

		if (!successed) {//authentication failed.
			// Stored credential preferences are cleared only on failure; a successful result keeps
			// them.
			GoogleSignIn.clearCredentialPrefs(this);
		}

		int result = successed ? RESULT_OK : RESULT_CANCELED;

		setResult(result);
		finish();

	}
}
