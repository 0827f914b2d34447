package epson.server.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import epson.common.ExternalFileUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers of the file and network screens.
 */
public class MyUtility {

	/**
	 * Names the connected network (e.g. "WIFI"), or gives "" when the device has no connection.
	 */
	public String doNet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "";
		}
		return info.getTypeName();
	}

	/**
	 * Rounds value to the given number of decimal places, e.g. 1.4567 to 2 places gives 1.46.
	 */
	public static float mathRound(float value, int places) {
		double scale = Math.pow(10, places);
		return (float) (Math.round(value * scale) / scale);
	}

	public static double mathRound(double value, int places) {
		double scale = Math.pow(10, places);
		return Math.round(value * scale) / scale;
	}

	/**
	 * Copies the file at path into the scanned-image folder under newName, for sharing or saving
	 * it under that name. Returns the copy, or null when it can't be written.
	 */
	public static File createTempFile(Context context, String path, String newName) {
		File dir = new File(ExternalFileUtils.getInstance(context).getScannedImageDir());
		dir.mkdirs();
		File copy = new File(dir, newName);
		if (copy.getAbsolutePath().equals(new File(path).getAbsolutePath())) {
			return copy;
		}
		try {
			copy(new File(path), copy);
			return copy;
		} catch (IOException e) {
			return null;
		}
	}

	public static void createFolder(String path) {
		new File(path).mkdirs();
	}

	public static void copy(File source, File destination) throws IOException {
		try (OutputStream out = new FileOutputStream(destination)) {
			copy(source, out);
		}
	}

	/** Writes the file's bytes to the descriptor (e.g. a document the user chose). */
	public static void copy(File source, FileDescriptor destination) throws IOException {
		try (OutputStream out = new FileOutputStream(destination)) {
			copy(source, out);
		}
	}

	private static void copy(File source, OutputStream out) throws IOException {
		try (InputStream in = new FileInputStream(source)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}
}
