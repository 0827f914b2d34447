/*
 * Keeps camera-screen settings in the private "camera_preview_option" SharedPreferences: guide
 * mode, auto-picture mode, save folder, the chosen picture size and resolution mode, and the list
 * of sizes the camera supports. A single instance per process is bound to the application context.
 * Setters write with apply, which updates the in-memory values at once and saves to disk in the
 * background. The save folder is a SAF tree URI from Android 10 on and a file path before that.
 * Static helpers check for a back camera and format a size for display.
 */
package com.epson.cameracopy.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import epson.common.SAFUtils;
import epson.print.IprintApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CameraPreviewControl {
	static private CameraPreviewControl sCameraPreviewControl;

	private final Context mContext;

	/**
	 * Only the application context of the first caller is kept; contexts passed later are ignored.
	 */
	public static CameraPreviewControl getInstance(final Context context) {
		if (sCameraPreviewControl == null) {
			sCameraPreviewControl = new CameraPreviewControl(context);
		}
		return sCameraPreviewControl;
	}

	private CameraPreviewControl(final Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Walks the camera ids and returns true at the first back-facing one; false when there are no
	 * cameras.
	 */
	public static boolean hasBackCamera() {
		final int numberOfCameras = Camera.getNumberOfCameras();
		final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < numberOfCameras; ++i) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Auto capture needs a back camera plus both sensors checked by AptSensorAdapter; the context
	 * is used only for the sensor lookup.
	 */
	public boolean hasAutoPictureHardware(final Context context) {
		if (!hasBackCamera()) {
			return false;
		}
		if (!AptSensorAdapter.hasAptSensor(context)) {
			return false;
		}

		return true;
	}

	private static final String PREFS_NAME = "camera_preview_option";

	public boolean getGuideMode() {
		final SharedPreferences sharedPreference = mContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sharedPreference.getBoolean(KEY_GUIDE_MODE, true);
	}

	public void setGuideMode(final boolean value) {
		final SharedPreferences sharedPreferences = mContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_GUIDE_MODE, value);
		editor.apply();
	}


	public boolean getAutoPictureMode() {
		final SharedPreferences sharedPreference = mContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sharedPreference.getBoolean(KEY_AUTO_PICTURE_MODE, false);
	}

	/**
	 * putBoolean unboxes the argument, so passing null throws NullPointerException.
	 */
	public void setAutoPictureMode(final Boolean autoPictureMode) {
		final SharedPreferences sharedPreferences = mContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(KEY_AUTO_PICTURE_MODE, autoPictureMode);
		editor.apply();
	}

	private static String DEFAULT_SAVE_DIRECTORY = "/EpsonCameraCapture";

	public String getSaveDirecotry() {
		final Context appContext = IprintApplication.getInstance().getApplicationContext();

		// From Q on, the preference is not read: the result is the SAF tree URI string, or null
		// when none is set. Before Q, the result is the stored path or the external storage root
		// plus DEFAULT_SAVE_DIRECTORY.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			Uri safUri = SAFUtils.getSAFSaveDirectory(appContext, null);
			if (safUri != null) {
				return safUri.toString();
			} else {
				return null;
			}
		} else {
			String defaultFolder
					= Environment.getExternalStorageDirectory().getAbsolutePath()
					+ DEFAULT_SAVE_DIRECTORY;

			final SharedPreferences sharedPreference = mContext
					.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return sharedPreference.getString(KEY_SAVE_DIRECTORY, defaultFolder);
		}
	}

	public void setSaveDirecotry(String path) {

			Context appContext = IprintApplication.getInstance().getApplicationContext();

		// A null path goes to the preferences on any version; putString with null removes the key,
		// so older versions fall back to the default folder. From Q on, a non-null path must be a
		// URI string, which is parsed and passed to SAFUtils.
		if (path == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			final SharedPreferences sharedPreference = mContext
					.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			sharedPreference.edit().putString(KEY_SAVE_DIRECTORY, path).apply();
		} else {
			SAFUtils.setSAFSaveDirectory(appContext,Uri.parse(path));
		}
	}

	private static final String KEY_GUIDE_MODE = "guide_mode";

	/** カメラのピクチャーサイズの幅を保存するためのキー。 */
	private static final String KEY_PICTURE_WIDTH = "picture_size_width";
	/** カメラのピクチャーサイズの高さを保存するためのキー。 */
	private static final String KEY_PICTURE_HEIGHT = "picture_size_height";
	/** カメラのピクチャーサイズを自動選択するか。 */
	static public final int PICTURE_RESOLUTION_MODE_AUTO = 0;
	/** カメラのピクチャーサイズを手動選択するか。 */
	static public final int PICTURE_RESOLUTION_MODE_MANUAL = 1;
	/** カメラのピクチャーサイズの選択方法を保存するためのキー。 */
	private static final String KEY_PICTURE_RESOLUTION_MODE = "picture_resolution_mode";
	/** 自動撮影モードを保存するためのキー。 */
	private static final String KEY_AUTO_PICTURE_MODE = "auto_picture_mode";
	/** カメラがサポートしているピクチャーサイズ一覧を保存するためのキー。 */
	private static final String KEY_PICTURE_SIZE_LIST = "picture_size_list";
	/** 保存先を保存するためのキー。 */
	private static final String KEY_SAVE_DIRECTORY = "save_directory";

	/**
	 * カメラのピクチャーサイズを保存する。
	 *
	 * @param pictureSize
	 *            カメラのピクチャーサイズ。
	 */
	public void setPictureSize(final Camera.Size pictureSize) {
		if (null == pictureSize) return;
		// Copies the width and height into a Point so the other overload does the storing.
		setPictureSize(new Point(pictureSize.width, pictureSize.height));
	}

	/**
	 * カメラのピクチャーサイズを保存し、選択方法を手動にする。Pointのxに幅、yに高さを入れる。
	 *
	 * @param pictureSize
	 *            カメラのピクチャーサイズ。
	 */
	public void setPictureSize(final Point pictureSize) {
		if (null == pictureSize)
			return;
		final SharedPreferences sharedPreferences = mContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(KEY_PICTURE_WIDTH, pictureSize.x);
		editor.putInt(KEY_PICTURE_HEIGHT, pictureSize.y);
		editor.apply();
		// Storing an explicit size switches to manual mode; setPictureResolutionModeAuto switches
		// back without clearing the stored size.
		setPictureResolutionMode(PICTURE_RESOLUTION_MODE_MANUAL);
	}

	/**
	 * 既に保存されているカメラのピクチャーサイズを取得する。<br>
	 * まだ設定されていなければ、幅、高さともに-1。
	 *
	 * @return 保存してあるカメラピクチャーサイズ。
	 */
	public Point getPictureSize() {
		final Point size = new Point();
		final SharedPreferences sharedPreferences = mContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Both fields are -1 until a size has been stored.
		size.x = sharedPreferences.getInt(KEY_PICTURE_WIDTH, -1);
		size.y = sharedPreferences.getInt(KEY_PICTURE_HEIGHT, -1);
		return size;
	}

	public int getPictureResolutionMode() {
		final SharedPreferences sharedPreference = mContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sharedPreference.getInt(KEY_PICTURE_RESOLUTION_MODE, PICTURE_RESOLUTION_MODE_AUTO);
	}

	private void setPictureResolutionMode(final int resolutionMode) {
		final SharedPreferences sharedPreference = mContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sharedPreference.edit().putInt(KEY_PICTURE_RESOLUTION_MODE, resolutionMode).apply();
	}

	public void setPictureResolutionModeAuto() {
		setPictureResolutionMode(PICTURE_RESOLUTION_MODE_AUTO);
	}

	/**
	 * カメラがサポートしているピクチャーサイズをSharedPreferencesに保存する。<br>
	 * 保存した一覧はgetCameraPictureSizes関数で取得する。
	 */
	public void setCameraPictureSizes(final List<Camera.Size> sizeList) {
		if (null == sizeList) return;
		final StringBuilder printBuilder = new StringBuilder();
		for (final Camera.Size size : sizeList) {
			// Stored format is "width,height" entries joined by colons, e.g. 640x480 and 1280x720
			// give "640,480:1280,720"; an empty list stores "".
			if (printBuilder.length() > 0) printBuilder.append(":");
			printBuilder.append(Integer.toString(size.width));
			printBuilder.append(",");
			printBuilder.append(Integer.toString(size.height));
		}

		final SharedPreferences sharedPreferences = mContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(KEY_PICTURE_SIZE_LIST, printBuilder.toString()).apply();
	}

	/**
	 * カメラがサポートしているピクチャーサイズを保持しているSharePreferencesを読み、返す。
	 *
	 * @return カメラがサポートしているピクチャーサイズ
	 */
	public List<Point> getCameraPictureSizes() {
		final SharedPreferences sharedPreference = mContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final String sizeListString = sharedPreference.getString(
				KEY_PICTURE_SIZE_LIST, "");
		// An empty stored string splits into one empty element with fewer than two parts, which is
		// skipped, so the result is an empty list; entries with a zero or negative side are
		// dropped too.
		final String[] sizeStrings = sizeListString.split(":");
		final List<Point> pointList = new ArrayList<Point>();
		for (String sizeString : sizeStrings) {
			final String[] elementString = sizeString.split(",");
			if (2 > elementString.length) continue;
			final int width = Integer.parseInt(elementString[0]);
			final int height = Integer.parseInt(elementString[1]);
			if (width > 0 && height > 0) {
				final Point point = new Point(width, height);
				pointList.add(point);
			}
		}
		return pointList;
	}

	/**
	 * Megapixels to one decimal, padded to width 4, then the dimensions. Example: 1920x1080 is
	 * 2,073,600 / 1,000,000 = 2.07, shown as " 2.1M 1920x1080".
	 */
	static public String getPictureSizeString(final int width, final int height) {
		return String.format(
				Locale.US,
				"%4.1fM %dx%d",
				(double) (width * height) / 1000000, width, height);
	}
}
