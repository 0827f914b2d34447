/*
 * Screen that runs one office-file-to-PDF conversion through Google Drive and returns the outcome
 * to its caller as an integer result code. onCreate checks the path and size, then starts a
 * sign-in activity. Only a RESULT_OK sign-in starts a ConvertTask; its progress callbacks relabel
 * the message text, and its end callback sets the result and finishes. Closing by the button or by
 * back sends a Cancel analytics event and finishes with 103. On success the launching intent comes
 * back carrying the PDF path under "downloadPath".
 */
package epson.print.gdconv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.GDConversionSetupParams;
import com.epson.iprint.storage.gdrivev3.GoogleDriveAccess;
import com.epson.iprint.storage.gdrivev3.GoogleSignIn;
import com.epson.iprint.storage.gdrivev3.GoogleV3UploadSignInActivity;

import epson.common.Utils;
import epson.print.ActivityOnBackImpl;
import epson.print.GdataConvert;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.ViewUtils;

public class ConvertProgressActivity extends ActivityOnBackImpl implements ConvertTask.TaskCallback {

	/**
	 * Builds the launch intent. onCreate reads these same extra keys back, and the mode is passed
	 * on to sign-in, to the task and to every analytics event.
	 */
	public static Intent getStartIntent(Context context, String fileName, String gDocConvertDocMode) {
		Intent intent = new Intent(context, ConvertProgressActivity.class);
		intent.putExtra("fileName", fileName);
		intent.putExtra("gd_convert_document_mode", gDocConvertDocMode);
		return intent;
	}

	private static final int  REQUEST_CODE_SIGN_IN   = 10;

	private ConvertTask mConvertTask;
	private String      mLocalOfficePath;
	private TextView    mMessageText;
	private String gDocConvertDocumentMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_convert_progress);

		ViewUtils.setWindowInsets(this);

		((Button)findViewById(R.id.close_btn)).setOnClickListener(v -> cancelTaskAndFinish());

		mMessageText = (TextView)findViewById(R.id.loading_tv);
		changeMessageText(ConvertStatus.INIT);

		Intent intent = getIntent();
		gDocConvertDocumentMode = intent.getStringExtra("gd_convert_document_mode");

		// A missing "fileName" extra ends the screen at once with 101 and a FilePathIsNull event,
		// before any sign-in.
		if(!setLocalOfficePathFromIntent(getIntent())) {
			GDConversionSetupParams.Status status = GDConversionSetupParams.Status.FilePathIsNull;
			{
				ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
						ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), gDocConvertDocumentMode, GDConversionSetupParams.Process.Upload, null, status));
			}

			setResult(101);
			finish();
			return;
		}

		int maxFileSize;
		// checkFileSize returns 100 when the file is acceptable. Any other value is passed
		// straight back as this screen's result.
		if((maxFileSize = GdataConvert.checkFileSize(mLocalOfficePath)) != 100) {
			setResult(maxFileSize);
			finish();
			return;
		}

		startActivityForResult(new Intent(this, GoogleV3UploadSignInActivity.class).putExtra("gd_convert_document_mode", gDocConvertDocumentMode), REQUEST_CODE_SIGN_IN);
	}


	/**
	 * Cancels the running task, if any, with interruption. It then reports a Cancel for the Upload
	 * step with the file's suffix and finishes with 103.
	 */
	private void cancelTaskAndFinish() {
		if (mConvertTask != null) {
			mConvertTask.cancel(true);
		}
		String fileExt = Utils.getSuffix(mLocalOfficePath);

		GDConversionSetupParams.Status status = GDConversionSetupParams.Status.Cancel;
		{
			ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
					ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), gDocConvertDocumentMode, GDConversionSetupParams.Process.Upload, fileExt, status));
		}

		setResult(103);
		finish();
	}


	/**
	 * Returns false, leaving the path unset, when there is no intent or no "fileName" extra.
	 */
	private boolean setLocalOfficePathFromIntent(Intent intent) {
		if(intent == null) {
			return false;
		} else {
			mLocalOfficePath = intent.getStringExtra("fileName");
			return mLocalOfficePath != null;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_CODE_SIGN_IN:
				// A 102 from sign-in skips this check; any other code while Drive access is not
				// authorized ends with 108. For example, 102 without authorization falls through
				// to the next test and, not being RESULT_OK, ends as cancelled.
				if (resultCode != 102 && !GoogleDriveAccess.isAuthorized()) {
					setResult(108);
					finish();
					break;
				}
				if (resultCode != RESULT_OK) {
					setResult(RESULT_CANCELED);
					GDConversionSetupParams.Status status = GDConversionSetupParams.Status.Cancel;
					{
						ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
								ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), gDocConvertDocumentMode, GDConversionSetupParams.Process.Login, null, status));
					}

					finish();
					return;
				}

				// Only RESULT_OK reaches here: the login is logged as a success and the conversion
				// starts.
				GDConversionSetupParams.Status status = GDConversionSetupParams.Status.Success;
				{
					ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
							ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), gDocConvertDocumentMode, GDConversionSetupParams.Process.Login, null, status));
				}

				startConvertTask();
				break;

			default:
		}
	}

	private void startConvertTask() {

		mConvertTask = new ConvertTask(getApplicationContext(), this, gDocConvertDocumentMode);
		mConvertTask.execute(mLocalOfficePath);
	}

	public void changeMessageText(ConvertStatus status){
		int resid;
		switch(status){
			case DOWNLOAD:
				resid = R.string.download_google_docs_convert;
				break;
			case UPLOAD:
				resid = R.string.upload_google_docs_convert;
				break;
			case INIT:
			// DELETE has no text of its own and, like INIT, shows the converting message.
			default:
				resid = R.string.convert_google_docs_convert;
		}
		mMessageText.setText(resid);
	}

	@Override
	public void onBack(OnBackPressedCallback callback) {
		cancelTaskAndFinish();
	}

	@Override
	public void messageChange(ConvertStatus status) {
		changeMessageText(status);
	}

	@Override
	public void notifyTaskEnd(int resultCode) {
		if (resultCode == 100) {
			Intent data = getIntent();
			// The task sets its output file before the upload begins, so the path is present
			// whenever it reports 100.
			data.putExtra("downloadPath", mConvertTask.getOutFile().getAbsolutePath());
			setResult(100, data);
		}
		else {
			// Every code other than 100, including cancel and offline, clears the stored Drive
			// credentials before the code is passed back.
			GoogleSignIn.clearCredentialPrefs(this);
			setResult(resultCode);
		}
		finish();
	}
}
