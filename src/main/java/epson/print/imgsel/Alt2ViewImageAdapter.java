/*
 * Supplies grid cells for an in-memory list of ImageItem entries, which callers fill with add and
 * empty with clearImageItem or recycleBitmap. Each cell shows the item's bitmap and shows the
 * check icon when the item's selected flag is nonzero. When an item has no bitmap yet, the cell is
 * painted light gray and the owning ImageGridFragment is asked to raise that item's thumbnail
 * priority. getFileList returns the items' paths in list order.
 */
package epson.print.imgsel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import epson.print.CommonDefine;
import epson.print.ImageItem;
import epson.print.R;
import epson.print.Util.EPLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Alt2ViewImageAdapter extends BaseAdapter implements CommonDefine {
	private static final String TAG = "ViewImageAdapter";
	private LayoutInflater mLayoutInflater;
	private AbsListView.LayoutParams mLayoutParams;
	private final Context mContext;

	private List<ImageItem> mImageItemList = new ArrayList<ImageItem>();
	/**
	 * Decoded once in the constructor; stays null if decoding runs out of memory, since only
	 * OutOfMemoryError is caught there.
	 */
	Bitmap mSelectPictureBitmap = null;

	/**
	 * Held weakly so the adapter does not keep the fragment alive; get() can return null once the
	 * fragment is gone, which getView checks before use.
	 */
	WeakReference<ImageGridFragment> mFragmentReference;

	public Alt2ViewImageAdapter(ImageGridFragment fragment) {
		mFragmentReference = new WeakReference<>(fragment);
		// The fragment must already be attached to an activity, because this context is used right
		// away to obtain the inflater.
		mContext = fragment.getActivity();
		mLayoutInflater = LayoutInflater.from(mContext);
		mLayoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		/// The option to prevent the scaling of the image using inDensity & inTargetDensity is set false.
		options.inScaled = false;
		try {
			mSelectPictureBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.select_picture, options);
		}catch(OutOfMemoryError e){
			EPLog.e(TAG, "BitmapFactory.decodeResource Error " + e.getMessage());
		}
	}

	/**
	 * Only cells inflated after this call get the new height: getView applies mLayoutParams to
	 * freshly inflated views only, so recycled cells keep the params they were created with.
	 */
	public void setHeight(int height) {
		mLayoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, height);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.grid_item_imgsel, parent, false);
			convertView.setLayoutParams(mLayoutParams);
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageThumbnail);
		ImageItem imageItem = null;

		// A position at or past the end of the list leaves imageItem null, and the cell is
		// returned without changing its contents.
		if ((mImageItemList.size() >= 0) && (mImageItemList.size() > position)) {
			try {
				imageItem = mImageItemList.get(position);
			} catch (NullPointerException e) {
				e.printStackTrace();
				return convertView;
			}
		}

		if (imageItem == null) return convertView;

		try {
			if (imageItem.getBitmap() != null) {
				imageView.setImageBitmap(imageItem.getBitmap());
			}
			else {
				// Clearing is needed because a recycled cell would otherwise still show the
				// previous item's picture while this item's thumbnail is pending.
				imageView.setImageBitmap(null);
				imageView.setBackgroundColor(Color.LTGRAY);
				EPLog.v("null", "bitmap is null");
				ImageGridFragment fragment = mFragmentReference.get();
				if (fragment != null) fragment.changeThumnailPriority(imageItem);
			}
		} catch (NullPointerException e) {
			EPLog.v("null pointer Exception", "line 61 <> View Image Adapter");
			e.printStackTrace();
		}

		ImageView checkIconImageView = (ImageView) convertView.findViewById(R.id.checkIcon);
		// INVISIBLE rather than GONE keeps the icon's layout space, so cells do not shift when
		// selection changes.
		checkIconImageView.setVisibility(imageItem.getSelected() != 0 ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}

	@Override
	public int getCount() {
		return mImageItemList.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike getView, an out-of-range position here throws instead of being ignored.
		return mImageItemList.get(position);
	}

	public ImageItem getImageItem(int position) {
		return mImageItemList.get(position);
	}

	public int getPosition(ImageItem imageItem) {
		// Matches with equals and returns -1 when the item is not in the list.
		return mImageItemList.indexOf(imageItem);
	}

	public void add(ImageItem imageItem) {
		mImageItemList.add(imageItem);
	}

	public void clearImageItem() {
		mImageItemList.clear();
	}

	public void recycleBitmap()
	{
		// Every item's resources are released before the list is emptied, so the items must not be
		// shown again afterwards.
		for(ImageItem item : mImageItemList) {
			item.release();
		}
		mImageItemList.clear();
	}

	public ArrayList<String> getFileList() {
		ArrayList<String> fileList = new ArrayList<String>();

		for(ImageItem item : mImageItemList){
			fileList.add(item.getPath());
		}
		return fileList;
	}
}
