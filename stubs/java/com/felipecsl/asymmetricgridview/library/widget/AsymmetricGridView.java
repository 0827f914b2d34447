/*
 * Stand-in for the grid view of the AsymmetricGridView library (the served 2.x release has a
 * final adapter the app's IconTextArrayAdapter can't extend): a ListView whose rows hold
 * COLUMNS cells of equal width. Only the members the app calls.
 */
package com.felipecsl.asymmetricgridview.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AsymmetricGridView extends ListView {
    /**
     * The column count is fixed here; the library's view works it out from a requested column
     * count or width.
     */
    static final int COLUMNS = 2;

    public AsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @return the width of one cell */
    public int getColumnWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / COLUMNS;
    }
}
