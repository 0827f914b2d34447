/*
 * Tracks one captured JPEG that starts as a temporary file and is later saved into a folder,
 * either a plain directory or a Storage Access Framework tree. Both getFileName variants build the
 * name from the capture time, to the minute, plus a two-digit counter. moveTo renames or copies
 * the file and records the destination. moveToSAF copies it into a new document and leaves the
 * object's fields unchanged. isMovable, isMoved and getValidFileName read the two state fields.
 */
package com.epson.cameracopy.device;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.epson.cameracopy.alt.FileUtils;

import epson.common.SAFUtils;
import epson.print.IprintApplication;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraFile implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String FILE_ACCESS_MODE_WRITE = "w";

	private final Date mFileCreateDate;

	/**
	 * 仮ファイル。<br>
	 * nullの場合は移動済みまたは削除済みを表す。
	 */
	private String mTempFileName;

	/**
	 * 移動先ファイル。<br>
	 * nullの場合は未移動。
	 */
	private File mDstFile;

	public CameraFile(final Date createDate, final String filename) {
		mFileCreateDate = createDate;
		mTempFileName = filename;
	}

	/**
	 * Creates the directory if it is absent and returns the first free path named after the time
	 * stamp with suffixes _00 through _99 and .jpg. Returns null when the directory can't be made,
	 * is not a directory, or all 100 names exist. Example: with _00 and _01 present, _02 is
	 * returned. No file is created here.
	 */
	public String getFileName(final String dirName)
	{
		// check or create directory
		File dirFile = new File(dirName);

		// / フォルダがなければ作成してみる。
		if (!dirFile.exists()) {
			if (!dirFile.mkdirs()) {
				return null;
			}
		}

		// / フォルダでなければファイルから取得できない。
		if (!dirFile.isDirectory()) {
			return null;
		}

		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		final String dateString = dateFormat.format(mFileCreateDate);

		File resultFile = null;
		/**
		 * 00から99までの連番で保存。
		 */
		for (int i = 0; i < 100; ++i) {
			final File testFile = new File(dirFile, String.format(Locale.US,"%s_%02d.jpg", dateString, i));
			if (!testFile.exists()) {
				resultFile = testFile;
				return resultFile.toString();
			}
		}
		return null;
	}

	/**
	 * Unlike the path variant, this creates the image/jpeg document and returns its content URI as
	 * a string, and it does not create a missing folder.
	 */
	public String getFileName(final Context context, final Uri uri)
	{
		DocumentFile dirFile = DocumentFile.fromTreeUri(context, uri);

        // フォルダがなければなにもしない。
		if (!dirFile.exists()) {
			return null;
		}

        // フォルダでなければファイルから取得できない。
		if (!dirFile.isDirectory()) {
			return null;
		}

		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		final String dateString = dateFormat.format(mFileCreateDate);

		/**
		 * 00から99までの連番で保存。
		 */
		for (int i = 0; i < 100; ++i) {
			final DocumentFile testFile = dirFile.findFile(
					String.format(Locale.US,"%s_%02d.jpg", dateString, i));
			if (testFile == null) {
				return dirFile.createFile("image/jpeg",
						String.format(Locale.US,"%s_%02d.jpg", dateString, i)).getUri().toString();
			}
		}
		return null;
	}

	/**
	 * プライベートディレクトリの一時ファイルから、指定したディレクトリへ移動する。
	 *
	 * @param dirName
	 *            指定ディレクトリ
	 * @return 成功したらtrue。
	 */
	public boolean moveTo(final String dirName)
	{
		boolean moveIsSuccess = true;
		if (null == mTempFileName) {
			return false;
		}
		String fileName = getFileName(dirName);
		if (fileName == null) {
			return false;
		}
		final File srcFile = new File(mTempFileName);
		File resultFile = new File(fileName);

		// Rename can fail across storage volumes; the copy-then-delete path covers that case.
		if (!srcFile.renameTo(resultFile)) {
			// renameはストレージをまたぐと失敗することがある。
			// そのときはコピーにする。
			try {
				FileUtils.copy(srcFile, resultFile);
				srcFile.delete();
			} catch (IOException e) {
				moveIsSuccess = false;
			}
		}
		// Fields change only on success, so after a failure the temporary file is still recorded
		// and the move can be tried again.
		if (moveIsSuccess) {
			mDstFile = resultFile;
			mTempFileName = null;
		}
		return moveIsSuccess;
	}

/**
 *  一時ファイルをSAFの保存先ディレクトリへコピーする。
 */
	public boolean moveToSAF()
	{
		final Context context = IprintApplication.getInstance().getApplicationContext();
		ContentResolver resolver = context.getContentResolver();

		Uri uri = SAFUtils.getSAFSaveDirectory(context, null);

		boolean moveIsSuccess = true;
		if (null == mTempFileName) {
			return false;
		}
		final File srcFile = new File(mTempFileName);

		String fileName = getFileName(context, uri);
		if (fileName == null) {
			return false;
		}
		Uri saveUri = Uri.parse(fileName);

		try {
			// Even on success mTempFileName and mDstFile stay as they were, so isMovable remains
			// true and the temporary file stays until deleteTemporaryFile.
			FileUtils.copy(srcFile, resolver.openFileDescriptor(saveUri, CameraFile.FILE_ACCESS_MODE_WRITE).getFileDescriptor());
		} catch (IOException e) {
			moveIsSuccess = false;
			// Clean up Android SAF destination file.
			DocumentFile dstFile = DocumentFile.fromSingleUri(context, saveUri);
			dstFile.delete();
		}
		return moveIsSuccess;
	}


	/**
	 * このファイルがMoveToにより、保存できるかどうかを返す。<br>
	 * 保存済み、または一時ファイルを削除済みだと保存することはできない。
	 */
	public boolean isMovable() {
		return mTempFileName != null;
	}

	/**
	 * The temporary path takes precedence over the destination; null after deletion without a
	 * move.
	 */
	public String getValidFileName() {
		if (null != mTempFileName) {
			return mTempFileName;
		}
		if (null != mDstFile) {
			return mDstFile.toString();
		}
		return null;
	}

	/**
	 * ファイルが保存済みなのを返します。
	 */
	public boolean isMoved() {
		return mDstFile != null;
	}

	public void deleteTemporaryFile() {
		if (null != mTempFileName) {
			File tmpFile = new File(mTempFileName);
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			mTempFileName = null;
		}
	}
}
