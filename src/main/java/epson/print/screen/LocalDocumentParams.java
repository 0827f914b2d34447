/*
 * Carries the settings for printing a local PDF document and hands them to the print service when
 * the progress screen asks for them. The constructor fixes every value. The getters report a
 * document print setting with APF and color mode off. print forwards the stored file names,
 * password, orientation and page range to printLocalPdf, together with the caller's mismatch flag.
 */
package epson.print.screen;

import android.os.RemoteException;

import com.epson.iprint.prtlogger.model.PrintLog;

import epson.print.service.IEpsonService;

public class LocalDocumentParams implements PrintProgress.ProgressParams {

	private String mPdfFilename;
	private String mOriginalFilename;
	private String mPassword;
	private boolean mIsPaperLandscape;
	private int mStartPage;
	private int mEndPage;
	private PrintLog mPrintLog;

	public LocalDocumentParams(String pdfFilename, String originalFilename, String password, boolean isPaperLandscape, int startPage, int endPage, PrintLog printLog) {
		this.mPdfFilename = pdfFilename;
		this.mOriginalFilename = originalFilename;
		this.mPassword = password;
		this.mIsPaperLandscape = isPaperLandscape;
		this.mStartPage = startPage;
		this.mEndPage = endPage;
		this.mPrintLog = printLog;
	}

	@Override
	public int getOriginalSheetSize() {
		// Counts the range inclusively: pages 3 to 7 give 7 - 3 + 1 = 5 sheets.
		return (mEndPage - mStartPage) + 1;
	}

	@Override
	public PrintSetting getPrintSetting() {
		return new PrintSetting(PrintSetting.Kind.document);
	}

	@Override
	public boolean getApfMode() {
		return false;
	}

	@Override
	public PrintSetting.Kind getPrintSettingType() {
		return PrintSetting.Kind.document;
	}

	@Override
	public boolean isPaperLandscape() {
		return this.mIsPaperLandscape;
	}

	@Override
	public boolean getEpsonColorMode() {
		return false;
	}

	@Override
	public boolean print(IEpsonService service, boolean shouldIgnoreMismatch) throws RemoteException {
		service.printLocalPdf(this.mPdfFilename, this.mOriginalFilename, this.mPassword, this.mIsPaperLandscape, this.mStartPage, this.mEndPage, shouldIgnoreMismatch);
		// Returns true as soon as the service call returns; a failure in the call surfaces as
		// RemoteException instead.
		return true;
	}

	@Override
	public PrintLog getPrintLog() {
		return this.mPrintLog;
	}
}
