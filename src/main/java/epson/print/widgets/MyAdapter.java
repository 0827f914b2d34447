/*
 * Feeds the data Vector of an AbstractListBuilder to an AdapterView: count, items and ids come
 * from that Vector by position, and each row view is built once by the builder, then reused and
 * refilled for other positions.
 */
package epson.print.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

/**
 * The list adapter of an AbstractListBuilder: the builder makes each row view and fills it from
 * its data.
 */
public class MyAdapter extends BaseAdapter {
	private final AbstractListBuilder mBuilder;

	public MyAdapter(AbstractListBuilder builder) {
		mBuilder = builder;
	}

	@Override
	public int getCount() {
		return mBuilder.getData().size();
	}

	@Override
	public Object getItem(int position) {
		return mBuilder.getData().elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View holder = convertView;
		if (holder == null) {
			holder = mBuilder.buildViewHolder();
			// The tag keeps the child views the builder found, so a recycled row skips that
			// lookup; it is cast back to Vector<View> below.
			holder.setTag(mBuilder.buildViewHolderContent(holder));
		}
		mBuilder.buildViewHolderContentData(position, (Vector<View>) holder.getTag(),
				mBuilder.getData());
		return holder;
	}
}
