/*
 * Exposes the current vertical scroll offset through getLastY. Only the two-argument constructor
 * exists, so the view is created from layout XML.
 */
package com.epson.mobilephone.common.license;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView whose position a screen saves and restores across recreation.
 */
public class RestoreScrollView extends ScrollView {

    public RestoreScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @return the current scroll position */
    public int getLastY() {
        return getScrollY();
    }
}
