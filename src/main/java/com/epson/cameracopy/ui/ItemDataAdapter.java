/*
 * Binds ItemData rows to a list. It inflates file_select_row only when no recycled view is
 * offered, and each item fills in its own icon and label.
 */
package com.epson.cameracopy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import epson.print.R;

import java.util.List;

class ItemDataAdapter extends ArrayAdapter<ItemData> {

    private final Context mContext;
    private final LayoutInflater mLayoutInflater;

    public ItemDataAdapter(Context context, int resourceId, List<ItemData> objects) {
        super(context,resourceId,objects);
        mContext = context;
        // Fetched once here so getView does not have to look up the inflater service on every row.
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating with a null parent ignores the row root's layout parameters; a view passed
            // in for reuse skips inflation entirely.
            convertView = mLayoutInflater.inflate(R.layout.file_select_row, null);
        }
        ItemData itemData = getItem(position);
        if (itemData != null) {
           itemData.DrawItem(position, convertView, parent);
        }
        return convertView;
    }
}
