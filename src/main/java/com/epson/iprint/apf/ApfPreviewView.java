/*
 * Wraps a PhotoPreview, forwards the layout, paper, color and image-list calls to it, and
 * registers itself in init as the preview's bitmap maker. When the preview asks for a bitmap,
 * getPreviewBitmap returns null while mode and sharpness are both zero. Otherwise it asks
 * ApfAdapter for a processed file, then reuses a resized file from ImageSizeConversionCache when
 * size and color match, or builds a new preview with EPImageCreator and renames its output into a
 * cache file. init must run before the other methods, since they all dereference
 * mEPPreviewImageView. Failures are raised as OutOfMemoryError.
 */
package com.epson.iprint.apf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import epson.print.EPImage;
import epson.print.EPImageCreator;
import epson.print.EPImageList;
import epson.print.IprintApplication;
import epson.print.phlayout.PhotoPreview;
import epson.print.phlayout.PhotoPreviewImageList;

import java.io.File;

public class ApfPreviewView implements PhotoPreview.PreviewBitmapMaker {
	protected ApfAdapter mApfAdapter;
	/**
	 * Maps each APF result path to its last resized preview file. Only getBitmapConventionally
	 * fills it, and invalidatePreview clears it.
	 */
	private   ImageSizeConversionCache mResizeCache = new ImageSizeConversionCache();
	protected PhotoPreview mEPPreviewImageView;
	protected Context mApplicationContext;

	/**
	 * These three values are passed unchanged to ApfAdapter.getApfResult. They stay zero until
	 * setApfLibParams is called, so until then getPreviewBitmap returns null.
	 */
	private int mApfMode;
	private int mSharpnessValue;
	private int mClearlyVividMode;

	/**
	 * Prepended to the result file's name to form the cache file name, which sits in the same
	 * directory as the resized preview file.
	 */
	public static final String APF_RESIZE_FILE_PREFIX = "rsapf_";

	public void setZoomControlHandler(Handler handler) {
		mEPPreviewImageView.setZoomControlHandler(handler);
	}

	public void init(Context context, PhotoPreview epPreviewImageView) {
		// Keeps the application context rather than the one passed in, and hands it to the
		// adapter.
		mApplicationContext = context.getApplicationContext();
		mApfAdapter = new ApfAdapter(mApplicationContext);
		mEPPreviewImageView = epPreviewImageView;
		// After this call the preview invokes getPreviewBitmap for each image it draws.
		mEPPreviewImageView.setPreviewBitmapMaker(this);
	}

	public static void deleteWorkingDirectory(Context context) {
		ApfAdapter.clearDirectory(context);
	}

	public void invalidate() {
		mEPPreviewImageView.invalidate();
	}

	public void setIsPaperLandscape(boolean isLandscape, Activity activity) {
		mEPPreviewImageView.setIsPaperLandscape(isLandscape, activity);
	}

	public boolean getIsPaperLandscape() {
		return mEPPreviewImageView.getIsPaperLandscape();
	}

	public void setDrawEndHandler(Handler handler) {
		mEPPreviewImageView.setDrawEndHandler(handler);
	}

	public void postInvalidate() {
		mEPPreviewImageView.postInvalidate();
	}

	public void setPreviewImageView(PhotoPreview epPreviewImageView) {
		// Unlike init, this swaps the target without registering this object as its bitmap maker.
		mEPPreviewImageView = epPreviewImageView;
	}

	public void setApfLibParams(int mode, int sharpness, int clearlyVivid) {
		mApfMode = mode;
		mSharpnessValue = sharpness;
		mClearlyVividMode = clearlyVivid;
	}

	public int getApfMode() {
		return mApfMode;
	}

	public int getSharpnessValue() {
		return mSharpnessValue;
	}

	public int getClearlyVividMode() {
		return mClearlyVividMode;
	}

	public void setImageList(PhotoPreviewImageList imageList) {
		mEPPreviewImageView.setImageList(imageList);
	}

	public EPImageList getImageList() {
		return mEPPreviewImageView.getImageList();
	}

	public void setLayout(int layout, int layoutDirection) {
		mEPPreviewImageView.setLayout(layout, layoutDirection);
	}

	public boolean setPaper(int paperIndex) {
		return mEPPreviewImageView.setPaper(paperIndex);
	}

	public void setColor(int colorValue) {
		mEPPreviewImageView.setColor(colorValue);
	}

	public void invalidateImageNo() {
		mEPPreviewImageView.invalidateImageNo();
	}

	public void invalidatePreview() {
		// The cache map is emptied before the preview redraws, so the next requests build fresh
		// resized files instead of looking up earlier entries.
		mResizeCache.invalidateCache();
		mEPPreviewImageView.invalidatePreview();
	}

	public boolean setImage(int printerLang, int colorValue, Activity activity)
			throws OutOfMemoryError {
		return mEPPreviewImageView.setImage(printerLang, colorValue, activity);
	}

	@Override
	public Bitmap getPreviewBitmap(EPImage epImage, int targetPrinterLenguage,
			int printPaperSize, int colorValue, boolean autoExpand) {
		// no APF processing and no sharpness: let the default preview be used
		if (mApfMode == 0
				&& mSharpnessValue == 0) {
			return null;
		}

		// get image apf applied.
		String imagePath = mApfAdapter.getApfResult(epImage.loadImageFileName,
				mApfMode, mSharpnessValue, mClearlyVividMode);
		// A null path from the adapter is reported as OutOfMemoryError, the same error used for
		// every failure in this method.
		if (imagePath == null) {
			throw new OutOfMemoryError("in getPreviewBitmap()");
		}

		// With autoExpand the cache is skipped and a new file is always built. For example, an
		// entry made for 400x300 with color 1 is reused only by a 400x300, color 1 request; any
		// other size or color deletes the old file and falls through to a rebuild.
		if (!autoExpand) {
			// find in cache.
			String cachedFile = mResizeCache.getFilename(imagePath,
					new ImageSizeConversionCache.ConvertCondition(epImage.previewWidth, epImage.previewHeight, colorValue));
			if (cachedFile != null) {
				// A cached file that cannot be decoded is not rebuilt; it raises the error
				// instead.
				Bitmap bitmap = BitmapFactory.decodeFile(cachedFile);
				if (bitmap == null) {
					throw new OutOfMemoryError("in getPreviewBitmap()");
				}
				return bitmap;
			}
		}

		// create new file.
		Bitmap bitmap = getBitmapConventionally(
				epImage, imagePath, targetPrinterLenguage,
				printPaperSize, colorValue);

		if (bitmap == null) {
			throw new OutOfMemoryError("in getPreviewBitmap()");
		}
		return bitmap;
	}

	/**
	 * Builds a preview of the APF result with EPImageCreator and copies its size fields into
	 * resizedImage, so the caller's EPImage describes the returned bitmap. It then decodes the
	 * file and moves it to the cache name. Returns null when no preview file was produced or it
	 * cannot be read.
	 */
	protected Bitmap getBitmapConventionally(EPImage resizedImage, String targetFileName,
											 int targetPrinterLenguage, int printPaperSize, int colorValue) {
		EPImage previewImage = new EPImage(targetFileName, 0);
		EPImageCreator creator = new EPImageCreator(IprintApplication.getInstance());
		creator.createPreviewImage(previewImage, targetPrinterLenguage,
				printPaperSize, colorValue, true);

		if (previewImage.previewImageFileName == null) {
			return null;
		}

		File src = new File(previewImage.previewImageFileName);
		if (!src.canRead()) {
			return null;
		}
		resizedImage.srcWidth = previewImage.srcWidth;
		resizedImage.srcHeight = previewImage.srcHeight;
		resizedImage.decodeWidth = previewImage.decodeWidth;
		resizedImage.decodeHeight = previewImage.decodeHeight;
		resizedImage.previewWidth = previewImage.previewWidth;
		resizedImage.previewHeight = previewImage.previewHeight;
		// The caller's EPImage is left without a preview file name; the file built here goes to
		// the cache below.
		resizedImage.previewImageFileName = null;

		// Decoding happens before the rename, so the bitmap is read from the original path.
		Bitmap bitmap = BitmapFactory.decodeFile(previewImage.previewImageFileName);
		// keep the resized file as a cache entry for the next request
		File dest = getApfResizeCacheFile(src, targetFileName);
		
		// If the rename fails, the bitmap is still returned but no entry is recorded, so the next
		// request builds the preview again.
		if (src.renameTo(dest))
		{
			mResizeCache.setFilename(targetFileName, 
					new ImageSizeConversionCache.ConvertCondition(resizedImage.previewWidth, resizedImage.previewHeight, colorValue),
					dest.toString());
		}
		
		return bitmap;
	}

	/**
	 * For example, a resized file at dir/p.jpg and a result named other/r.png give
	 * dir/rsapf_r.png.
	 */
	private File getApfResizeCacheFile(File resizedImage, String targetFileName) {
		File parent = resizedImage.getParentFile();
		String src = new File(targetFileName).getName();
		File dest = new File(parent, APF_RESIZE_FILE_PREFIX + src);

		return dest;
	}
}
