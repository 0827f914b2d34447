/*
 * Supplies a Gallery widget with square thumbnail views built from a list of image file paths.
 * getView reuses or creates a fixed-size ImageView. It then loads a thumbnail through
 * ImageUtil.loadBitmap and rotates it by the JPEG EXIF orientation. When loading fails, the view
 * shows a placeholder icon or no image. setImageList swaps the backing list and tells the view to
 * refresh.
 */
package epson.print;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import epson.common.ImageUtil;
import epson.common.helper.DisplayCompat;
import epson.print.Util.EPLog;
import epson.print.Util.ImageFormatIdentifier;

import java.io.IOException;
import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> imageList = new ArrayList<String>();
	private int mGalleryItemBackground;

	/**
	 * The cell size is given in dp and converted to pixels with mDensity; for example, a density
	 * of 2.0 gives 96 × 2.0 = 192 px per side.
	 */
	private final int gallerlyWidth = 96;
	private final int gallerlyHeight = 96;
	private final float mDensity;


	/**
	 * The caller's list object itself is stored, so later changes to it are seen by getCount and
	 * getView.
	 */
	public GalleryAdapter(Context context, ArrayList<String> list1) {
		mContext = context;
		imageList = list1;

		TypedArray a = mContext.obtainStyledAttributes(R.styleable.Gallery1);

		mGalleryItemBackground = a.getResourceId(0, 0);

		mDensity = context.getResources().getDisplayMetrics().density;

		a.recycle();

	}


	/**
	 * set list
	 * 
	 * @param inList
	 */
	public void setImageList(ArrayList<String> inList) {
		imageList = inList;
		notifyDataSetChanged();
	}

	/**
	 * Shifts the view left by half the screen width while keeping its other margins; for example,
	 * a screen 1080 px wide gives a left margin of -540. The view's layout params must be
	 * MarginLayoutParams, or the cast throws.
	 */
	public void setAlignLeft(View v, Activity activity) {
		
		DisplayMetrics disp = new DisplayMetrics();
		WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		DisplayCompat.getDisplayCompat(mWindowManager, activity).getMetrics(disp);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		int w = disp.widthPixels / 2;
		mlp.setMargins(-w,	// left
						mlp.topMargin, // top
						mlp.rightMargin,// right
						mlp.bottomMargin // bottom
					   );

	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public Object getItem(int position) {
		return imageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView galleryImageView;

		
		// A recycled view already has its size, background and padding, so only its image is
		// replaced.
		if (convertView == null) {

			galleryImageView = new ImageView(mContext);

			galleryImageView.setScaleType(ImageView.ScaleType.CENTER);
			galleryImageView.setLayoutParams(new Gallery.LayoutParams(
					(int) (gallerlyWidth * mDensity),
					(int) (gallerlyHeight * mDensity)));
			galleryImageView
					.setBackground(mContext.getResources().getDrawable(
							R.drawable.background_gallary));

			galleryImageView.setAdjustViewBounds(true);
			galleryImageView.setFocusable(true);
			galleryImageView.setPadding(10, 10, 10, 10);
		} else {
			galleryImageView = (ImageView) convertView;
		}

		
		
		try {
			// The bounds check returns the view without a new image if the list has shrunk since
			// the Gallery asked for this position.
			if ((0 <= position) && (position < imageList.size())) {
				
				

				// A 150 × 150 bitmap is requested regardless of the cell's pixel size; the CENTER
				// scale type displays it without scaling.
				Bitmap bitmap = createThumbnailBitmap(imageList.get(position),
						150);

				if (bitmap != null) {
					galleryImageView.setImageBitmap(bitmap);
				} else {
					galleryImageView.setImageResource(R.drawable.icon_android);
				}

			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			galleryImageView.setImageBitmap(null);
		} catch (IndexOutOfBoundsException e) {
			EPLog.v(
					"index out of bounds exception in set Bitmap",
					"ij");
			galleryImageView.setImageBitmap(null);
		} catch (java.lang.OutOfMemoryError e) {
			EPLog.v("err exeption",
					"line 240 <> EPImageList");
			e.printStackTrace();
			galleryImageView.setImageResource(R.drawable.icon_android);

		}

		return galleryImageView;
	}

	/**
	 * create thumbnail
	 * 
	 * @param path
	 *            target image file path
	 * @param size
	 *            thumbnail size (width x height)
	 * @return Bitmap image data
	 */
	private Bitmap createThumbnailBitmap(String path, int size) {
		// A null path returns null, and getView then shows the placeholder. If loadBitmap returns
		// null for a rotated JPEG, b.getWidth() throws a NullPointerException, which getView
		// catches by clearing the image.
		if (path == null) {
			return null;
		}

		Bitmap b = ImageUtil.loadBitmap(path, size, size, true, true);
		int orientation = getJpegRotation(path);
		if (orientation == 0) {
			return b;
		} else {
			Matrix m = new Matrix();
			m.postRotate(orientation);
			return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		}
	}

	/**
	 * JPEG ratation
	 */
	private int getJpegRotation(String path) {
		// 3: JPEG image format
		if (3 != ImageFormatIdentifier.identifyImageFormat(path)) {
			return 0;
		}
		
		ExifInterface exif;
		int orientation;
		
		
		try {
			exif = new ExifInterface(path);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException ioe) {
			return 0;
		}

		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;

		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;

		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;

		default:
			return 0;
		}
	}
}
