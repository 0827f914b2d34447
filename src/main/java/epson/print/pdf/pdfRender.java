/*
 * Converts pages of an opened PDF into JPEG files on a single background thread and reports
 * progress to the UI through Handler messages. openPdfFile loads the document first;
 * startConvertPage then runs either a one-page preview (mode 0), saved from a Bitmap into the pdf
 * directory, or a print range (mode 1), written as native JPEGs into the print directory. Volatile
 * flags are shared with other threads: the first page sets the orientation that rotate() waits
 * for, mRendererStart tells callers printing output has begun, and mPrintingCon and mIsPreviewCon
 * are cleared from outside to cancel work.
 */
package epson.print.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import epson.common.ExternalFileUtils;
import epson.print.CommonDefine;
import epson.print.Util.EPLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PDFのページを画像ファイルに変換する。
 */ 
public class pdfRender implements CommonDefine {

	private static final String TAG = "PDF_CONVERTER";
	private static final float DEF_ZOOM_PRINT = 1.5f;
	private static final float DEF_ZOOM_PREVIEW = 0.5f;
	/**
	 * Chooses the long-side pixel cap in convertPage; the worker sets it before each conversion.
	 */
	protected boolean mPreviewmode = false;
	private AdobePdfContainer mPdfFile;
	private Context mContext = null;
	/**
	 * Whether page 1 is landscape; later pages are rotated to match it.
	 */
	protected volatile boolean mRotate = false;
	/**
	 * Becomes true once page 1 has been measured; rotate() polls it.
	 */
	protected volatile boolean mRotateCheck = false;
	/**
	 * Set by parsePDF on an unexpected open error, which also releases a rotate() caller.
	 */
	protected volatile boolean mOpenError = false;
	protected volatile boolean mIsPreviewCon;
	protected volatile boolean mPrintingCon;
	protected volatile boolean mRendererStart = false;
	private String mPdfFilename;
	public int mTotalPage;
	/**
	 * Path of the last preview JPEG; it is reset to an empty string at the start of each page
	 * conversion.
	 */
	private String mConvertedName;
	private String mConvertedNamePrint;
	private Handler mUiHandler;
	/**
	 * Non-null while a conversion runs and cleared by the worker when run ends, which is what lets
	 * the next start go through.
	 */
	private Thread backgroundThread;

	public pdfRender(Context context, Handler handler) {
		mContext = context;
		this.mUiHandler = handler;
	}

	public synchronized void startConvertPage(final int startPage,
			final int endPage, final int mode) {
		final Handler hander = this.mUiHandler;
		// A request made while a conversion is running is dropped, not queued.
		if (backgroundThread != null) {
			return;
		}

		
		
		// This becomes true once the first print page has been converted, or once the print
		// conversion ends without one.
		mRendererStart = false;
		backgroundThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (mPdfFile != null) {
						// mode 0 converts only startPage and ignores endPage; any mode other than
						// 0 or 1 does nothing.
						if (mode == 0) {
							mPreviewmode = true;
							hander.sendEmptyMessage(4);
							Log.d(TAG, "convert4Preview :start");
							convert4Preview(startPage);
							Log.d(TAG, "convert4Preview :finish");
						} else if (mode == 1) {
							mPreviewmode = false;
							Log.d(TAG, "printing");
							convert4Print(startPage, endPage);
						}
					}
				} catch (Exception E) {
					// Conversion errors are only logged, and the thread field is still cleared
					// afterwards.
					Log.e(TAG, "GOT ERROR WHEN CONVERT: " + E);
				}
				backgroundThread = null;
			}
		});
		backgroundThread.start();
	}

	public boolean RendererStart() {
		return mRendererStart;
	}

	public int openPdfFile(String pdfFilename, String password, Context context) {
		int ret;
		// Reset so that the new document's page 1 decides orientation again for rotate().
		mRotateCheck = false;
		mPdfFile = new AdobePdfContainer(context);
		mPdfFilename = pdfFilename;
		
		try {
			ret = parsePDF(pdfFilename, password);
			// mTotalPage is only updated when parsePDF returns 13, its success code.
			if (mPdfFile != null && ret == 13) {
				mTotalPage = mPdfFile.CountPages();
			}
		} catch (Exception E) {
			Log.e(TAG, "GOT ERROR WHEN CONVERT: " + E);
			ret = 6;
		}
		return ret;
	}

	public boolean isPrintablePdfFile() {
		boolean result = false;
		if (mPdfFile != null) {
			int permission = mPdfFile.hasPrintPermission();
			if (permission == 0) {
				 result = true;
			}
		}
		return result;
	}

	public void convert4Preview(int pageno) {
		boolean converted;
		ExternalFileUtils.getInstance(mContext).initPdfDir();
		mIsPreviewCon = true;

		converted = convertPage(pageno, DEF_ZOOM_PREVIEW, 0, 1);

		if (converted) {
			Log.d(TAG, "convertPage Preview Finish :" + pageno);
			
			try {
				// After this pause a setMIsPreviewCon(false) call discards the result: no message
				// 0 is sent and the pdf directory is cleared again. A failed conversion has
				// already sent message 6 from convertPage.
				Thread.sleep(200);
			} catch (Exception E) {
				E.printStackTrace();
			}
			
			
			if (mIsPreviewCon) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putInt("CONVERTED_PAGE", pageno);
				message.setData(bundle);
				message.what = 0;
				mUiHandler.sendMessage(message);
				
			} else {
				Log.e(TAG, "Convert Preview NG : mIsPreviewCon = false");
				ExternalFileUtils.getInstance(mContext).initPdfDir();
			}
		}
	}

	public void convert4Print(int startPage, int endPage) {
		boolean converted = false;
		ExternalFileUtils.getInstance(mContext).initPrintDir();
		mPrintingCon = true;
		int pass = 1;
		// Ends when the range is done, a page fails, or setPrintingStt(false) clears mPrintingCon.
		// Example: pages 3 to 5 run with passes 1, 2 and 3, then startPage 6 exceeds 5 and the
		// flag is cleared.
		while (mPrintingCon) {
			try {
				if (startPage <= endPage && mPrintingCon) {
					ExternalFileUtils.getInstance(mContext).initPdfDir();
					converted = convertPage(startPage, DEF_ZOOM_PRINT, 1, pass);
					if (converted) {
						mRendererStart = true;
						startPage++;
						pass++;
					} else {
						break;
					}
				} else {
					mPrintingCon = false;
				}
			} catch (Exception E) {
				E.printStackTrace();
			}
		}
		// Set again at the end so waiters are released even when no page converted.
		mRendererStart = true;
	}

	public boolean rotate() {
		// Polls every 10 ms until page 1 has been measured or the open failed; after an open error
		// it returns mRotate unchanged.
		while (true) {
			if (mRotateCheck) {
				break;
			}
			try {
				Thread.sleep(10);
			} catch (Exception E) {
				E.printStackTrace();
			}
			if (mOpenError) {
				break;
			}
		}
		return mRotate;
	}

	private boolean convertPage(int pagenr, float scale, int field, int pass) {
		boolean ret = true;
		if (mPdfFile != null) {
			try {
				float dWidth = mPdfFile.GetPageSizeX(pagenr);

				float dHeight = mPdfFile.GetPageSizeY(pagenr);

				EPLog.i(TAG, new File(mPdfFilename).getName() + " - "
						+ pagenr + "/" + mTotalPage + ": " + dWidth + "x"
						+ dHeight);

				int angle = 0;

				// Page 1 fixes the document orientation; later pages turn to match it. With page 1
				// at 612x792, mRotate is false, so a 792x612 page gets 90 degrees, while a
				// portrait page in a landscape document gets 270.
				if (pagenr == 1) {
					if (dWidth > dHeight) {
						mRotate = true;
					} else {
						mRotate = false;
					}
					mRotateCheck = true;
					angle = 0;
				} else if (dWidth > dHeight) {

					if (mRotate == false) {
						angle = 90;
					} else {
						angle = 0;
					}

				} else {
					if (mRotate == true) {
						angle = 270;
					} else {
						angle = 0;
					}
				}

				// 長辺の最大ピクセル数
				float zoomExpand = 0;
				if (mPreviewmode == false) {
					zoomExpand = 4209;
				} else {
					zoomExpand = 702;
				}
				// The smaller ratio wins, so the longer side equals the cap. For a 612x792 print
				// page, zoomW is 6.877 and zoomH is 5.314, giving 3252x4209.
				float zoomW = zoomExpand / dWidth;
				float zoomH = zoomExpand / dHeight;

				if (zoomW > zoomH) {
					zoomW = zoomH;
				}
				float scaledWidth = dWidth * zoomW;
				float scaledHeight = dHeight * zoomW;

				EPLog.i(TAG, "scaledWidth = " + scaledWidth + ",scaledHeight = "
						+ scaledHeight);
				System.gc();

				mConvertedName = "";
				// Any field other than 1 renders a Bitmap into the pdf directory; field 1 has the
				// native side write the JPEG, which is then moved into the print directory as
				// "_<page>.jpg".
				if (field != 1) {
					Bitmap bmp = mPdfFile.getPageBitmap(pagenr,
							(int) scaledWidth, (int) scaledHeight, angle);

					if (bmp != null) {
						File file = new File(ExternalFileUtils
								.getInstance(mContext).getPdfDir(), "_"
								+ pagenr + ".jpg");
						mConvertedName = file.getPath();
						saveImageToJpg(bmp, mConvertedName);

						bmp.recycle();
						Log.d(TAG, "saveImageToJpg Finish : " + mConvertedName);

					} else {
						mUiHandler.sendEmptyMessage(6);
						ret = false;
						return ret;
					}
				} else {
					String tmpName = mPdfFile.getPageBitmapFile(pagenr,
							(int) scaledWidth, (int) scaledHeight, angle != 0);

					if (tmpName != null) {
						String decodeFileName = getDecodeJpegFilename(pagenr);
						File existFile = new File(tmpName);
						File newFile = new File(decodeFileName);
						existFile.renameTo(newFile);
						Log.d(TAG, "renameTo Finish : " + decodeFileName);
					} else {
						mUiHandler.sendEmptyMessage(6);
						ret = false;
						return ret;
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "GOT ERROR WHEN CONVERT: " + e.toString());
				// Any failure sends message 6 and returns false, and convert4Print stops on that
				// false.
				mUiHandler.sendEmptyMessage(6);
				ret = false;
			}
		}
		return ret;
	}

	public String getDecodeJpegFilename(int nrPg) {
		File file = new File(ExternalFileUtils.getInstance(mContext).getPrintDir(), "_" + nrPg + ".jpg");
		return file.getPath();
	}

	private void saveImageToJpg(Bitmap bmp, String imageFileName) {
		File imageFile = new File(imageFileName);
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(imageFile);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Compresses at quality 100 into memory before writing; an IOException is only
			// printed, so the caller is not told the write failed.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			fos.write(byteArray);
			fos.flush();
			fos.close();
			Log.i(TAG, imageFileName + " converted");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private int parsePDF(String pdfFilename, String password) {
		int ret = 0;
		long filesize = 0;
		try {
			filesize = new File(pdfFilename).length();
			// A missing file also has length 0, so it takes this path, which sends message 6 but
			// does not set mOpenError.
			if (filesize == 0) {
				Log.e(TAG, "file is empty");
				mUiHandler.sendEmptyMessage(6);
				ret = 6;
				return ret;
			}
			Log.i(TAG, "file: " + mPdfFilename + "has" + filesize + "byte");
			openFile(pdfFilename, password);
			return 13;
		} catch (AdobePdfContainer.PasswordException pe) {
			Log.i(TAG, "Password Locked");
			ret = 1;
			return ret;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
			mOpenError = true;
			ret = 6;
			return ret;
		}
	}

	public void openFile(String pdfFile, String password)
			throws AdobePdfContainer.PasswordException, AdobePdfContainer.NoPdfException {
		mPdfFile.LoadDocument(pdfFile, password);
	}

	@SuppressWarnings("unused")
	private byte[] readBytes(File file) throws IOException {
		// Obtener tamaño del array de bytes
		int length = (int) file.length();

		// Crear el array de bytes
		byte[] bytes = new byte[length];

		// Abrir el fichero usando la clase FileInputStream
		FileInputStream in = new FileInputStream(file);

		// Almacena el total de bytes leídos
		int totalBytesRead = 0;

		// Leer mientras la lectura devuelva datos
		int bytesRead = in.read(bytes, 0, length);
		while (bytesRead > 0) {
			// Aumentar el total de bytes leídos
			totalBytesRead += bytesRead;

			// Leer parte de los bytes, almacenando la cantidad de bytes leídos
			bytesRead = in.read(bytes, totalBytesRead, length - totalBytesRead);
		}

		return bytes;
	}

	public boolean isFileExit() {
		// Becomes true once openPdfFile has created a container, even if the load then failed.
		return mPdfFile != null;
	}

	public int totalPages() {
		int totalPage = 0;
		if (mPdfFile != null) {
			totalPage = mPdfFile.CountPages();
		}
		return totalPage;
	}

	public void finalize() {
	}

	public String getConvertedPagePrint() {
		return this.mConvertedNamePrint;
	}

	public String getConvertedPagePreview() {
		return this.mConvertedName;
	}

	public void setPrintingStt(boolean mode) {

		try {
			// Waits 200 ms before setting the flag. Clearing it then blocks the caller in 2-second
			// steps until the worker thread finishes.
			Thread.sleep(200);
		} catch (Exception E) {
			E.printStackTrace();
		}
		
		this.mPrintingCon = mode;
		if (mode == false) {
			try {
				while (backgroundThread != null && backgroundThread.isAlive()) {
					Thread.sleep(2000);
					EPLog.d("Convert Preview","convert4Print shutdown...");
				}
			} catch (NullPointerException e) {
				
			} catch (InterruptedException e) {

			}
		}

	}

	public int StartReloadDocument(String filename) {

		// Ignores filename and always returns 0.
		return 0;
	}

	public void setMIsPreviewCon(boolean mode) {
		// Passing false makes a running convert4Preview drop its result after its 200 ms pause.
		this.mIsPreviewCon = mode;

	}

}
