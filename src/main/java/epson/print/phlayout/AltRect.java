package epson.print.phlayout;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * An integer rectangle in plain fields, turned into a Rect or RectF where drawing needs one.
 */
public class AltRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public int width() {
        return right - left;
    }

    public Rect getRect() {
        return new Rect(left, top, right, bottom);
    }

    public RectF getRectF() {
        return new RectF(left, top, right, bottom);
    }
}
