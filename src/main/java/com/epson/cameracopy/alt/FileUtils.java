package com.epson.cameracopy.alt;

import android.content.Context;

import epson.server.utils.MyUtility;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Locale;

/**
 * Camera copy's files: the private folder of its temporary pictures, new names in it, and copies.
 */
public class FileUtils {

	/**
	 * The app's private folder for camera copy's temporary files (made when missing).
	 */
	public static File getCameracopyTempDir(Context context) {
		File dir = new File(context.getCacheDir(), "cameracopy");
		dir.mkdirs();
		return dir;
	}

	/**
	 * A JPEG file name in the temporary folder that no file has yet; the file is not created.
	 */
	public static File getNewTemporaryJpegFile(Context context) {
		File dir = getCameracopyTempDir(context);
		long time = System.currentTimeMillis();
		for (int i = 0; ; i++) {
			File file = new File(dir, String.format(Locale.US, "tmp_%d_%d.jpg", time, i));
			if (!file.exists()) {
				return file;
			}
		}
	}

	public static void copy(File source, File destination) throws IOException {
		MyUtility.copy(source, destination);
	}

	public static void copy(File source, FileDescriptor destination) throws IOException {
		MyUtility.copy(source, destination);
	}
}
