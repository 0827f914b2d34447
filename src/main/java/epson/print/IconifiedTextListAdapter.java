/*
 * Adapts a list of IconifiedText entries for a list view. setListItems supplies the list, and
 * getCount and getItem read it. getView either builds a new IconifiedTextView row or refills a
 * recycled one with the entry's text and icon.
 */
package epson.print;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows IconifiedText entries as IconifiedTextView rows.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
    private final Context mContext;
    private List<IconifiedText> mItems = new ArrayList<>();

    public IconifiedTextListAdapter(Context context) {
        mContext = context;
    }

    public void setListItems(List<IconifiedText> items) {
        // The list is kept as given, not copied, and this method does not call
        // notifyDataSetChanged itself.
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row's position is its id, so an id follows the position and not the entry when the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconifiedText item = mItems.get(position);
        if (convertView == null) {
            return new IconifiedTextView(mContext, item);
        }
        // Every row this adapter creates is an IconifiedTextView, so a recycled row is cast back
        // and refilled in place rather than built again.
        IconifiedTextView view = (IconifiedTextView) convertView;
        view.setText(item.getText());
        view.setIcon(item.getIcon());
        return view;
    }
}
