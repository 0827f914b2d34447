/*
 * Binds a list of FolderPhoto entries to album item rows, writing each folder's name, its item
 * count and four thumbnails into the row. Every child view is looked up again on each bind.
 * getView tags each row with its FolderPhoto, and updateBitmap lets a caller redraw the thumbnails
 * of a row that is already shown.
 */
package epson.print.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epson.print.R;
import epson.print.Util.FolderPhoto;

import java.util.List;

public class ListAlbumAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private List<FolderPhoto> mListAlbum;
	private static final int MAX_THUMBNAIL = 4;
	private static final String TAG = "ListAlbumAdapter";

	public ListAlbumAdapter(Context context, List<FolderPhoto> listObj) {
		mContext = context;
		mListAlbum = listObj;
		inflater = (LayoutInflater) mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mListAlbum.size();
	}

	public Object getItem(int position) {
		return null ; 
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = inflater.inflate(R.layout.list_album_item, null);
		} else {
			view = convertView;
		}

		LinearLayout ll_albumBorder = (LinearLayout) view
				.findViewById(R.id.rl_album_border);
		// The border background is set again on every bind, recycled rows included.
		ll_albumBorder.setBackgroundDrawable(mContext.getResources()
				.getDrawable(R.drawable.album_border));

		// Album name and item count
		TextView tv_albumName = (TextView) view.findViewById(R.id.tv_album_name);
		TextView tv_items_count = (TextView) view
				.findViewById(R.id.tv_items_count);

		tv_albumName.setText(mListAlbum.get(position).getName());
		tv_items_count.setText(String.valueOf(mListAlbum.get(position)
				.getCount()));

		// Thumbnails of each Image View
		int[] imv_icon_id = { R.id.imv_icon1, R.id.imv_icon2, R.id.imv_icon3,
				R.id.imv_icon4 };
		ImageView imv_thumb;

		for (int i = 0; i < imv_icon_id.length; i++) {
			imv_thumb = (ImageView) view.findViewById(imv_icon_id[i]);
			if (mListAlbum.get(position).getMb() != null) {
				imv_thumb.setImageBitmap(mListAlbum.get(position).getMb()[i]);
			} else {
				imv_thumb.setImageBitmap(null);
			}
		}
		// The tag is the row's FolderPhoto, not a holder, so a caller can read the folder back
		// from a shown view.
		view.setTag(mListAlbum.get(position));
		return view;
	}

	/**
	 * Unlike getView, a null getMb() leaves the current images in place, so this method only sets
	 * thumbnails and never clears them.
	 */
	public void updateBitmap(View target, FolderPhoto mfb) {
		int[] imv_icon_id = { R.id.imv_icon1, R.id.imv_icon2, R.id.imv_icon3,
				R.id.imv_icon4 };
		ImageView imv_thumb;

		for (int i = 0; i < imv_icon_id.length; i++) {
			imv_thumb = (ImageView) target.findViewById(imv_icon_id[i]);
			if (mfb.getMb() != null) {
				imv_thumb.setImageBitmap(mfb.getMb()[i]);
			}
		}
	}

}
