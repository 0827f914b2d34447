/*
 * Stand-in for the adapter of the AsymmetricGridView library (see AsymmetricGridView). The list
 * keeps one position per item, so getItemAtPosition gives the item of a tapped cell: the
 * position of each row's first item shows the row, a horizontal LinearLayout of
 * AsymmetricGridView.COLUMNS cells that the subclass makes in getActualView; the other positions
 * show an empty row of no height. A tap on a cell reaches the list's OnItemClickListener as a tap
 * on that item's position.
 */
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import java.util.List;

public abstract class AsymmetricGridViewAdapter<T> extends ArrayAdapter<T> {
    private final AsymmetricGridView mListView;

    public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, List<T> items) {
        super(context, 0, items);
        mListView = listView;
    }

    public abstract View getActualView(int position, View convertView, ViewGroup parent);

    /** Rows themselves are not tapped; their cells are. */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        if (position % AsymmetricGridView.COLUMNS != 0) {
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return row;
        }
        for (int index = position; index < Math.min(position + AsymmetricGridView.COLUMNS, getCount()); index++) {
            final int item = index;
            final View cell = getActualView(item, null, row);
            cell.setOnClickListener(v -> mListView.performItemClick(cell,
                    item + mListView.getHeaderViewsCount(), getItemId(item)));
            // Every cell gets exactly one column's width here, while the library sizes each item
            // by its own column and row span.
            row.addView(cell, new LinearLayout.LayoutParams(mListView.getColumnWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return row;
    }
}
