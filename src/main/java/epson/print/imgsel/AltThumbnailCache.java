/*
 * Builds square micro thumbnails for image files and caches them as JPEG files under a "thumbnail"
 * directory in the application's external cache. Each source path gets its own directory, named
 * after the path's hashCode, holding a file whose name is the source's last-modified time; a
 * cached thumbnail is reused only when that time still matches the source. A static flag chooses
 * whether thumbnails come from MediaStore or are decoded here. initThumbnailCache loads the flag
 * from shared preferences, and setThumbnailCreateMethod stores a new value and empties the cache.
 */
package epson.print.imgsel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import epson.print.EPImageUtil;
import epson.print.IprintApplication;
import epson.print.Util.EPLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AltThumbnailCache extends File {

	private static final String TAG="ThumbnailCache";

	private static final long serialVersionUID = 1L;

	private static final int TARGET_SIZE_MICRO_THUMBNAIL = 96;

	public static final String CACHE_DIR_NAME = "thumbnail";

	private static final String PREFS_KEY_USE_MEDIASTORE_THUMBNAIL = "USE_MEDIASTORE_THUMBNAIL";
	private static final boolean DEFAULT_USE_MEDIASTORE_THUMBNAIL = true;

	/**
	 * Shared by all callers; true until initThumbnailCache or setThumbnailCreateMethod replaces
	 * it.
	 */
	static boolean bUseMediaStoreThumbnail = DEFAULT_USE_MEDIASTORE_THUMBNAIL;

	public static void initThumbnailCache(Context context) {

		initCacheDirectory();
		bUseMediaStoreThumbnail = loadUseMediaStoreValue(context);
	}

	public static void setThumbnailCreateMethod(Context context,
			boolean useMediaStoreThumbnail) {
		bUseMediaStoreThumbnail = useMediaStoreThumbnail;
		saveUseMediaStoreValue(context, bUseMediaStoreThumbnail);

		// The directory is emptied and recreated so thumbnails made by the previous method are not
		// served under the new one.
		deleteCacheDirectory();
		initCacheDirectory();
	}

	protected static boolean loadUseMediaStoreValue(Context context)
	{
		SharedPreferences prefs = getThumbnailCacheSharedPreferences(context);
		return prefs.getBoolean(PREFS_KEY_USE_MEDIASTORE_THUMBNAIL,
				DEFAULT_USE_MEDIASTORE_THUMBNAIL);
	}

	protected static void saveUseMediaStoreValue(Context context,
			boolean useMediaStoreThumbnail)
	{
		SharedPreferences prefs = getThumbnailCacheSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFS_KEY_USE_MEDIASTORE_THUMBNAIL,
				useMediaStoreThumbnail);
		editor.commit();
	}

	protected static SharedPreferences getThumbnailCacheSharedPreferences(
			Context context) {
		// Stored in the app-private "PREFS_PHOTO" preferences file under
		// PREFS_KEY_USE_MEDIASTORE_THUMBNAIL.
		SharedPreferences prefs = context.getSharedPreferences("PREFS_PHOTO",
				Context.MODE_PRIVATE);
		return prefs;
	}

	public static boolean isUseMediaStoreThumbnail() {
		return bUseMediaStoreThumbnail;
	}

	/**
	 * -1 until a child file with a numeric name is found or setLastModified is called.
	 */
	long modified = -1;
	File realObject = null;

	/**
	 * get cached thumbnail object
	 * 
	 * @param pathname
	 */

	public AltThumbnailCache(String pathname) {
		super(pathname);

		// If the directory exists, the last plain file listed becomes realObject and its name is
		// parsed as the timestamp; a non-numeric name still sets realObject but leaves modified at
		// -1. A plain file at this path is deleted so a directory can be created there later.
		if(exists()){
			if(isDirectory()) {
				File[] children = listFiles();
				for(File child:children){
					if(!child.isDirectory()){
						realObject = child;
						try{
							modified = Long.parseLong(child.getName());
						}catch(NumberFormatException e){
							EPLog.e(TAG, e.getMessage());
						}
					}
				}
			} else if(isFile()){
				delete();
			}
		}
	}

	/**
	 * set modified time to the cache
	 */
	public boolean setLastModified(long time) {
		// File.delete succeeds on a directory only when it is empty; either way, realObject is
		// pointed at a child named after the given time, and nothing is written here.
		delete();
		this.modified = time;
		this.realObject = new File(getPath(), String.valueOf(time));
		return true;

	}

	/**
	 * get modified time from the cache
	 */
	public long lastModified() {
		return modified;
	}

	/**
	 * realObject must already be set, by the constructor or by setLastModified, before this is
	 * called. mkdir creates only this last level and relies on initCacheDirectory having made the
	 * parent.
	 */
	public String getCachePath() {
		if (!exists()) {
			//local directory is not created yet
			mkdir();
		}
		return realObject.getPath();
	}

	static File getCacheDirectory() {
		return new File(IprintApplication.getInstance().getExternalCacheDir(), CACHE_DIR_NAME);
	}

	/**
	 * initialize cache directory
	 */
	public static void initCacheDirectory() {
		File cacheDir = getCacheDirectory();
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}
	
	/**
	 * delete the cache directory
	 */
	public static void deleteCacheDirectory(){
		File cachedir = getCacheDirectory();
		if (cachedir.exists()) {
			deleteDirectory(cachedir);
		}
	}

	/**
	 * Children of subdirectories are removed first so those directories are empty when deleted;
	 * when path is a directory only its contents go and the directory itself stays.
	 */
	public static void deleteDirectory(File path) {
		if (!path.exists()){
			return;
		}
		// if the node is not directory, delete it
		if (!path.isDirectory()) {
			path.delete();
		} else {
			File[] files = path.listFiles();
			for (int idx = 0; idx < files.length; idx++) {
				// If the file is a directory, call deleteDirectory recursively
				if (files[idx].isDirectory()) {
					deleteDirectory(files[idx]);
				}
				if (files[idx].exists()) {
					files[idx].delete();
				}
			}
		}
	}

	public static Bitmap createThumbnail(String fullpath, ContentResolver res,
			long id) throws IOException {
		File file = new File(fullpath);

		File cacheDir = getCacheDirectory();
		// The entry name is the decimal hashCode of the full path, so it can start with a minus
		// sign.
		File cacheFile = new File(cacheDir, String.valueOf(fullpath.hashCode()));
		AltThumbnailCache cache = new AltThumbnailCache(cacheFile.toString());

		Bitmap bmp = null;
		try {
			if (cache.exists()) {
				// A cached thumbnail is reused only when its stored time equals the source's
				// current time. A decode failure falls through and the thumbnail is rebuilt. A
				// stale entry is removed before a new one is made.
				if (cache.lastModified() == file.lastModified()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					bmp = BitmapFactory.decodeFile(cache.getCachePath(), options);
					if (bmp != null) {
						return bmp;
					}
				} else {
					cache.delete();
				}
			}

			if (bUseMediaStoreThumbnail) {
				// MICRO_KIND asks MediaStore for its smallest stored thumbnail by media id;
				// rotation is then corrected from the source file.
				bmp = MediaStore.Images.Thumbnails.getThumbnail(res, id,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
				if(bmp != null) {	///if media thumbnail is available, check rotation
					bmp = new EPImageUtil().check_rotate(fullpath, bmp);
				}
			} else {
				bmp = createThumbnail(fullpath, TARGET_SIZE_MICRO_THUMBNAIL);
				if(bmp!=null){
					bmp = new EPImageUtil().check_rotate(fullpath, bmp);
				}
			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}catch (Exception e) {
		}

		if (bmp != null) {
			// The cache file is named after the source's current time so the next lookup can
			// compare it. An IOException while writing propagates to the caller as declared.
			cache.setLastModified(file.lastModified());
			FileOutputStream out = new FileOutputStream(cache.getCachePath());
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
		}

		return bmp;
	}

	/**
	 * Decodes a reduced copy of the image and crops its centre to a square of baseLength pixels.
	 * Example with a 4000x3000 image and baseLength 96: sampleSize = min(41, 31) = 31. If the
	 * decoder samples by 16, it yields about 250x188; size = 188 and scale ≈ 0.51, so the
	 * 188-pixel square at offset (31, 0) becomes about 96x96. An image smaller than baseLength
	 * gets sampleSize 0, which decodes at full size, and is then scaled up.
	 */
	public static Bitmap createThumbnail(String filePath, int baseLength) {
		Bitmap bmp = null;

		try {
			/// Make a thumbnail picture from the size without a BitMap.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);

			// A zero dimension means the bounds-only pass could not read the file as an image.
			if (options.outWidth == 0 || options.outHeight == 0) {
				return null;
			}

			int sampleSize = Math.min(options.outWidth / baseLength,
					options.outHeight / baseLength);

			options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inSampleSize = sampleSize;
			bmp = BitmapFactory.decodeFile(filePath, options);

			if (bmp == null) {
				return null;
			}

			int size = Math.min(bmp.getWidth(), bmp.getHeight());
			float scale = (float) baseLength / (float) size;
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postScale(scale, scale);

			bmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - size) / 2,
					(bmp.getHeight() - size) / 2, size, size, scaleMatrix, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return bmp;
	}
}
