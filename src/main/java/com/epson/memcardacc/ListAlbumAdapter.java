/*
 * Binds a list of FolderPhoto albums to list rows. getView inflates a row or reuses a recycled
 * one, fills in the album name, its item count and four thumbnail slots, and tags the row with its
 * FolderPhoto. updateBitmap later refills only the thumbnails of an existing row.
 */
package com.epson.memcardacc;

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

	private final static String TAG = "ListAlbumAdapter";
	private final static int MAX_THUMBNAIL = 4;
	private List<FolderPhoto> mListAlbum;
	private Context mContext;
	private LayoutInflater inflater;

	public ListAlbumAdapter(Context context, List<FolderPhoto> listObj) {
		mContext = context;
		mListAlbum = listObj;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mListAlbum.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// A row is inflated only when no recycled view is passed; a reused row keeps its old
			// contents until every field below is overwritten.
			view = inflater.inflate(R.layout.memcard_folder_list, null);
		}
		LinearLayout ll_albumBorder = (LinearLayout) view.findViewById(R.id.rl_album_border);
		ll_albumBorder.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.album_border));

		TextView tv_albumName = (TextView) view.findViewById(R.id.tv_album_name);
		TextView tv_items_count = (TextView) view.findViewById(R.id.tv_items_count);
		tv_albumName.setText(mListAlbum.get(position).getName());
		tv_items_count.setText(String.valueOf(mListAlbum.get(position).getCount()));

		int[] imv_icon_id = { R.id.imv_icon1, R.id.imv_icon2, R.id.imv_icon3, R.id.imv_icon4 };
		for (int i = 0; i < imv_icon_id.length; i++) {
			ImageView imv_thumb = (ImageView) view.findViewById(imv_icon_id[i]);
			// The bitmap array is read at indexes 0 to 3, one per icon slot, so it needs at least
			// four entries. With no array, all four slots are cleared so a recycled row shows no
			// stale thumbnails.
			if ( mListAlbum.get(position).getMb() != null ){
				imv_thumb.setImageBitmap(mListAlbum.get(position).getMb()[i]);
			} else {
				imv_thumb.setImageBitmap(null);
			}
		}

		view.setTag(mListAlbum.get(position));

		return view;
	}

	public void updateBitmap(View target, FolderPhoto mfb) {
		int[] imv_icon_id = { R.id.imv_icon1, R.id.imv_icon2, R.id.imv_icon3, R.id.imv_icon4 };
		for (int i = 0; i < imv_icon_id.length; i++) {
			ImageView imv_thumb = (ImageView) target.findViewById(imv_icon_id[i]);
			// Unlike getView, a missing array leaves the existing thumbnails in place rather than
			// clearing them.
			if (mfb.getMb() == null) {
				continue;
			} else {
				imv_thumb.setImageBitmap(mfb.getMb()[i]);
			}
		}
	}

}
