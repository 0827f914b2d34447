/*
 * Background job that uploads a local office file to Google Drive, has it converted to PDF and
 * downloads the PDF into a temp cache folder, returning an integer code. doInBackground runs the
 * checks and the Drive calls, publishing UPLOAD and later DOWNLOAD so the callback can relabel its
 * screen. onPostExecute or onCancelled then passes the final code to TaskCallback.notifyTaskEnd.
 * The callback and the context are held weakly, so a screen that is gone simply gets no calls.
 * Codes: 100 success, 101 bad input, 102 offline, 103 no context or cancelled, 107 timeout or
 * Drive failure.
 */
package epson.print.gdconv;

import android.content.Context;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.model.GDConversionSetupParams;
import com.epson.iprint.storage.Network;
import com.epson.iprint.storage.gdrivev3.DriveWriter;
import com.epson.mobilephone.common.EpLog;

import epson.common.ExternalFileUtils;
import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.MyPrinter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ConvertTask extends RxAsynctask<String, ConvertStatus, Integer> {
	private static final String FOLDER_FOR_CONVERT  = "Epson iPrint";

	private final WeakReference<Context>  mContextReference;
	private final WeakReference<TaskCallback> mTaskCallbackWeakReference;
	private File mOutFile;
	private final String gDocConvertDocumentMode;

	/**
	 * Synchronized because the worker thread writes mOutFile while the callback reads it on
	 * completion.
	 */
	public synchronized File getOutFile() {
		return mOutFile;
	}

	public ConvertTask(Context context, TaskCallback callback, String gDocMode) {
		// The application context is stored rather than the caller's, so the task does not hold on
		// to a screen.
		mContextReference      = new WeakReference<Context>(context.getApplicationContext());
		mTaskCallbackWeakReference = new WeakReference<>(callback);
		gDocConvertDocumentMode = gDocMode;
	}


	@Override
	protected Integer doInBackground(String... params) {
		if(params == null || params[0] == null){
			// 万が一ファイル名がnullで渡ってきたらエラーとして終わる。
			GDConversionSetupParams.Status status = GDConversionSetupParams.Status.FilePathIsNull;
			{
				ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
						ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), gDocConvertDocumentMode, GDConversionSetupParams.Process.Upload, null, status));
			}
			return 101;
		}

		String filePath = params[0];
		String fileExt = Utils.getSuffix(filePath);

		Context ctx = mContextReference.get();
		if (ctx == null) {
			GDConversionSetupParams.Status status = GDConversionSetupParams.Status.ContextIsNull;
			{
				ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
						ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), gDocConvertDocumentMode, GDConversionSetupParams.Process.Upload, fileExt, status));
			}
			return 103;
		}

		// ネットワーク接続がない場合
		Network network = new Network();
		// Offline returns 102 without an analytics event.
		if( !Utils.isConnecting(ctx)){
			return 102;
		}
		int writeTimeout;
		try {
			// The write timeout is computed from the file at filePath; failing to compute it
			// returns 107.
			writeTimeout = (int) Math.round(network.calculateTimeoutMillis(filePath));
			EpLog.d("Google Drive", "timeout = " + writeTimeout);
		} catch (IOException e) {
			return 107;
        }

		// A one-element array so the progress lambda below can record the latest stage. It stays
		// null until the upload starts, so failures before that point are not reported to
		// analytics.
		final ConvertStatus[] convertState = {null};
		try {
			// Create Drive Service
			final DriveWriter driveWriter = DriveWriter.createDriveWriter(ctx, writeTimeout);

			String mimeType = Utils.getMimeType(filePath);
			if (mimeType == null) {
				GDConversionSetupParams.Status status = GDConversionSetupParams.Status.MimeTypeIsNull;
				{
					ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
							ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), gDocConvertDocumentMode, GDConversionSetupParams.Process.Upload, fileExt, status));
				}

				return 101;
			}
			publishProgress(ConvertStatus.UPLOAD);
			convertState[0] = ConvertStatus.UPLOAD;
			// For example, "/sdcard/Report.docx" becomes "Report.docx.pdf" in the Drive-conversion
			// temp cache folder.
			File outFile = createOutFilename(ctx, filePath);
			synchronized (this) {
				mOutFile    = outFile;
			}
			String outFolder = driveWriter.findOrCreateFolder(FOLDER_FOR_CONVERT);
			// The lambda records every stage, so the catch block can tell which step failed.
			driveWriter.convertFileToPdf(filePath, mimeType, outFolder, outFile, param -> {
				convertState[0] = param;
				if(param == ConvertStatus.DOWNLOAD) {
					// ダウンロードステイタスだけを通知する
					publishProgress(param);
				}
			}, gDocConvertDocumentMode);

		} catch (final Exception e) {
			// Any exception maps to 107. The event names the failed step and carries the file
			// suffix only for Upload; for example, a failure after DOWNLOAD was reported logs
			// Process.Download with no suffix.
			if(convertState[0] != null){
				GDConversionSetupParams.Process status;
				switch (convertState[0]){
					case UPLOAD:
						status = GDConversionSetupParams.Process.Upload;
						fileExt = Utils.getSuffix(filePath);
						break;
					case DOWNLOAD:
						status = GDConversionSetupParams.Process.Download;
						fileExt = null;
						break;
					case DELETE:
						status = GDConversionSetupParams.Process.Delete;
						fileExt = null;
						break;
					default:
						status = GDConversionSetupParams.Process.Upload;
						fileExt = Utils.getSuffix(filePath);
				}
				{
					ManualInjector.getAnalyticsInstance().sendEventSetupGDConversion(
							ManualInjector.getGDConversionModel(MyPrinter.getCurPrinter(), gDocConvertDocumentMode, status, fileExt, GDConversionSetupParams.Status.IOException));
				}

			}
			return 107;
		}

		return 100;
	}

	private File createOutFilename(Context context, String path) {

		String outName = new File(path).getName() + ".pdf";
		File outFolder = ExternalFileUtils.getInstance(context).getTempCacheDir(ExternalFileUtils.TempCacheDirectory.GOOGLE_DRIVE_CONVERT);
		return new File(outFolder, outName);
	}

	@Override
	protected void onProgressUpdate(ConvertStatus... status) {
		TaskCallback callback = mTaskCallbackWeakReference.get();
		if(callback != null && status != null && status[0] != null){
			callback.messageChange(status[0]);
		}
	}

	private void doNotifyTaskEnd(int resultCode) {
		TaskCallback callback = mTaskCallbackWeakReference.get();
		if(callback != null){
			callback.notifyTaskEnd(resultCode);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The callback always receives a number; null becomes 101.
		if (result == null) result = 101;
		doNotifyTaskEnd(result);
	}

	@Override
	protected void onCancelled() {
		// A cancelled task reports 103, the same code the screen uses when the user cancels.
		doNotifyTaskEnd(103);
	}

	/**
	 * Implemented by the screen: messageChange runs from onProgressUpdate, and notifyTaskEnd runs
	 * on completion or cancellation.
	 */
	public interface TaskCallback {
		void messageChange(ConvertStatus status);
		void notifyTaskEnd(int status);
	}
}
