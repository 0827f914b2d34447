/*
 * Shows a fixed string array as a selectable list in which only the row at the given current
 * position shows the selected mark. The nested Builder keeps the array and position and creates
 * the adapter later, once a Context is supplied through LocalListAdapterBuilder.
 */
package epson.scan.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import epson.print.R;

public class StringListAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private String[] mStringArray;
    /**
     * Index of the checked row. A value outside the array range shows no mark on any row.
     */
    private int mCurrentPosition;

    public StringListAdapter (Context context, String[] stringArray, int curPos) {
        mLayoutInflater = LayoutInflater.from(context);
        mStringArray = stringArray;
        mCurrentPosition = curPos;
    }

    @Override
    public int getCount() {
        return mStringArray.length;
    }

    @Override
    public Object getItem(int position) {
        // Always returns 0 whatever the position, so the row text must be read from the array, not
        // from getItem.
        return 0; //未使用
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as is; both its text and the visibility of its mark are
        // overwritten below, so no state from an earlier row remains.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.i2_scan_setting_item, parent, false);
        }

        TextView    tv  = (TextView)    convertView.findViewById(R.id.tvSettingName);
        tv.setText(mStringArray[position]);

        ImageView   iv  = (ImageView)   convertView.findViewById(R.id.ivSettingSelected);
        // GONE rather than INVISIBLE, so the mark takes no space on unselected rows.
        iv.setVisibility(position == mCurrentPosition ? View.VISIBLE : View.GONE);

        return convertView;
    }

    public static class Builder implements LocalListAdapterBuilder {
        private String[] mStringArray;
        private int mCurrentPosition;

        public Builder(String[] stringArray, int curPos) {
            mStringArray = stringArray;
            mCurrentPosition = curPos;
        }

        @Override
        public ListAdapter build(Context c) {
            return new StringListAdapter(c, mStringArray, mCurrentPosition);
        }
    }

}
