/*
 * Binds a list of FolderPhoto entries to rows inflated from the album item layout, each showing
 * the folder's name, its item count and four thumbnail slots. The constructor keeps the caller's
 * list itself, so getCount and getView read it live. Rows are recycled through a ViewHolder kept
 * as the view's tag, so each row's children are looked up only once, when it is inflated.
 */
package epson.print.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import epson.print.CommonDefine;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.FolderPhoto;

import java.util.ArrayList;
import java.util.List;

public class AdapterFolderPhoto extends BaseAdapter implements CommonDefine{
	private LayoutInflater myInflater; 
	/**
	 * The constructor replaces this empty list with its argument, so a null argument makes
	 * getCount throw.
	 */
	private List<FolderPhoto> FolderList = new ArrayList<FolderPhoto>();
	private Context mContext;
	
	public AdapterFolderPhoto(Context c,List<FolderPhoto> FoList){
		mContext = c;
		FolderList = FoList;
		myInflater = LayoutInflater.from(c);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its six
		// children are cached in a holder set as its tag. Otherwise the holder stored in that
		// earlier pass is read back.
		if (convertView == null) {
			EPLog.v("convertView","null");
			convertView = myInflater.inflate(R.layout.list_album_item,
					null);
			EPLog.v("get \ufffdlate","list album item");
			holder = new ViewHolder();
			EPLog.v("create holder","ok");
			holder.icon1 = (ImageView) convertView.findViewById(R.id.imv_icon1);
			holder.icon2 = (ImageView) convertView.findViewById(R.id.imv_icon2);
			holder.icon3 = (ImageView) convertView.findViewById(R.id.imv_icon3);
			holder.icon4 = (ImageView) convertView.findViewById(R.id.imv_icon4);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_album_name);
			holder.tv_number = (TextView) convertView.findViewById(R.id.tv_items_count);
			convertView.setTag(holder);
			EPLog.v("findViewByID holder","ok");
		}else{
			EPLog.v("convertView","not null");
			holder = (ViewHolder)convertView.getTag();
		}
		
		EPLog.v("start bind data","ok");
		holder.tv_name.setText(FolderList.get(position).getName());
		EPLog.v("next data","ok");
		holder.tv_number.setText(String.valueOf(FolderList.get(position)
				.getCount()));
		// A non-null getMb() holds four thumbnails. A null one clears the icons, so a recycled
		// row shows no old thumbnails.
		Bitmap[] mb = FolderList.get(position).getMb();
		ImageView[] icons = { holder.icon1, holder.icon2, holder.icon3, holder.icon4 };
		for (int i = 0; i < icons.length; i++) {
			icons[i].setImageBitmap(mb != null ? mb[i] : null);
		}
		EPLog.v("set text","ok");
		return convertView;
	}

	public int getCount() {
		return FolderList.size();
	}

	public Object getItem(int position) {
		return FolderList.get(position);
	}

	/**
	 * The position serves as the id, so an item's id changes when entries before it are added or
	 * removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's child views so that rebinding a recycled row skips findViewById.
	 */
	static class ViewHolder {
		ImageView icon1, icon2, icon3, icon4;
		TextView tv_name, tv_number;
	}
}
