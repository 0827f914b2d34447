package com.epson.cameracopy.ui;

import android.graphics.Point;

import java.util.Comparator;

/**
 * Orders picture sizes (x: width, y: height) by their area, smallest first.
 */
class AreaComparator implements Comparator<Point> {
    @Override
    public int compare(Point a, Point b) {
        return Long.compare((long) a.x * a.y, (long) b.x * b.y);
    }
}
