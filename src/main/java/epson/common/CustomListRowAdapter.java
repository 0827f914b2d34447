package epson.common;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import epson.print.R;

/**
 * Shows CustomListRow rows in the given layout: an optional image before the texts
 * (R.id.prefix_image), one line per text (in R.id.row_texts) and an optional image after them
 * (R.id.suffix_image).
 */
public class CustomListRowAdapter extends ArrayAdapter<CustomListRow> {
	private final int mResource;
	private final List<CustomListRow> mList;

	public CustomListRowAdapter(Context context, int resource, List<CustomListRow> list) {
		super(context, resource, list);
		mResource = resource;
		mList = list;
	}

	/**
	 * Replaces the row at the position; notifyDataSetChanged shows it.
	 */
	public void setList(int position, CustomListRow row) {
		mList.set(position, row);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(mResource, parent, false);
		CustomListRow row = mList.get(position);
		setImage((ImageView) view.findViewById(R.id.prefix_image), row.getPrefixImageId());
		setImage((ImageView) view.findViewById(R.id.suffix_image), row.getSuffixImageId());

		LinearLayout texts = view.findViewById(R.id.row_texts);
		texts.removeAllViews();
		for (int i = 0; i < row.sieze(); i++) {
			TextView text = new TextView(getContext());
			text.setText(row.getText(i));
			if (row.getTextSize(i) > 0) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, row.getTextSize(i));
			}
			texts.addView(text);
		}
		return view;
	}

	private static void setImage(ImageView image, Integer imageId) {
		if (imageId == null) {
			image.setVisibility(View.INVISIBLE);
		} else {
			image.setImageResource(imageId);
			image.setVisibility(View.VISIBLE);
		}
	}
}
