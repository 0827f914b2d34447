package epson.print.phlayout;

import android.graphics.RectF;

/**
 * A float rectangle in plain fields, turned into a RectF where drawing needs one.
 */
public class AltRectF {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public RectF getRectF() {
        return new RectF(left, top, right, bottom);
    }
}
