/*
 * Draws a light grey disc of radius mRadiusIn at the view's center, and greys everything outside a
 * circle of radius mRadiusOut with the same paint. The ring between the two radii is left
 * unpainted.
 */
package epson.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

public class DrawCDLabel extends View implements CommonDefine {

    private Point Center = new Point();
    private float mRadiusIn;
    private float mRadiusOut;
    private int viewWidth;
    private int viewHeight;

    public DrawCDLabel(Context context) {
        super(context);
    }

    /**
     * The setters only store the radius and do not call invalidate(), so a new value shows at the
     * next redraw.
     */
    public void setRadiusIn(float value) {
        mRadiusIn = value;
    }

    public void setRadiusOut(float value) {
        mRadiusOut = value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        // Integer halves: a 301 x 200 view gives a center of (150, 100).
        Center.x = viewWidth / 2;
        Center.y = viewHeight / 2;

        Paint paint = new Paint();
        paint.setColor(0xFFE2E2E2);

        canvas.drawCircle(Center.x, Center.y, mRadiusIn, paint);
        // Fill everything outside the outer circle
        Path circle = new Path();
        circle.addCircle(Center.x, Center.y, mRadiusOut, Path.Direction.CCW);
        // INVERSE_WINDING makes the path fill the area outside the circle instead of inside it.
        circle.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(circle, paint);
    }
}
