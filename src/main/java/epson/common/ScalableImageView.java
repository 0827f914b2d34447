/*
 * Displays a bitmap fitted and centred in the view, then lets the user pan and zoom it. Each touch
 * event goes to the pinch detector first, and reaches the double-tap/scroll detector only when no
 * pinch is in progress. Both listeners change the shared scale and offset fields, keep the image
 * covering the view, and call invalidate. onDraw then applies the offset and scale around the
 * fitted drawing. Gesture maths uses canvasRect, whose size is only filled in by onDraw, so it
 * reflects the last drawn canvas.
 */
package epson.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import epson.print.Util.EPLog;

public class ScalableImageView extends View {
    private static final String TAG = "ScalableImageView";
    private Bitmap bm = null;
    private Rect canvasRect = new Rect();

    private static final float MIN_SCALE_FACTOR = (float) 1.0;
    private static final float MAX_SCALE_FACTOR = (float) 5.0;

    /**
     * Pinch gestures keep this within [MIN_SCALE_FACTOR, MAX_SCALE_FACTOR]; the public setters
     * store values as given.
     */
    private float mScaleFactor = (float) 1.0; // Current scale value, 1 means not zoomed yet
    /**
     * Offsets are in canvas pixels and, when clamped, stay within [width - width*scale, 0] so the
     * zoomed image still covers the view.
     */
    private float mOffsetX = (float) 0.0; // Accumulated offset on 'X' axis
    private float mOffsetY = (float) 0.0; // Accumulated offset on 'Y' axis

    private GestureDetector gesDetect = null;
    private ScaleGestureDetector scaleGesDetect = null;

    private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener =
        new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            private float focusX = (float) 0.0;
            private float focusY = (float) 0.0;
            // Focus point as a fraction of the unzoomed canvas, captured once per pinch so the
            // same image point stays under the fingers while zooming.
            float perFocusX = (float) 0.0;
            float perFocusY = (float) 0.0;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();

                // Undoes the current translate and scale. Example: width 1000, offset -500, scale
                // 2, focus 300 gives (500+300)/2/1000 = 0.4.
                perFocusX = (-mOffsetX + focusX) / mScaleFactor / canvasRect.width();
                perFocusY = (-mOffsetY + focusY) / mScaleFactor / canvasRect.height();

                return super.onScaleBegin(detector);
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scale factors from the detector are relative to the previous event, so they are
                // multiplied into the running value.
                mScaleFactor *= detector.getScaleFactor();
                // Limit the scale value
                mScaleFactor = Math.max(MIN_SCALE_FACTOR, Math.min(mScaleFactor, MAX_SCALE_FACTOR));

                // Back at the minimum scale, the offset is reset so the fitted image sits in its
                // unzoomed place.
                if (mScaleFactor == 1.0) {
                    mOffsetX = (float) 0.0;
                    mOffsetY = (float) 0.0;
                } else {
                    float w = canvasRect.width() * mScaleFactor;
                    float h = canvasRect.height() * mScaleFactor;

                    // Continuing the example at scale 2.5: w = 2500, offset = 300 - 2500*0.4 =
                    // -700, which lies inside the clamp range [1000-2500, 0].
                    mOffsetX = focusX - w * perFocusX;
                    mOffsetY = focusY - h * perFocusY;

                    // Limit moving boundary
                    mOffsetX = Math.min((float) 0.0, mOffsetX);
                    mOffsetY = Math.min((float) 0.0, mOffsetY);
                    mOffsetX = Math.max(mOffsetX, canvasRect.width() - canvasRect.width() * mScaleFactor);
                    mOffsetY = Math.max(mOffsetY, canvasRect.height() - canvasRect.height() * mScaleFactor);
                }

                EPLog.d(TAG, "mScaleFactor = " + mScaleFactor + " mOffsetX = " + mOffsetX + " mOffsetY = " + mOffsetY);
                invalidate();
                return true;
            }
        };

    private final GestureDetector.SimpleOnGestureListener onGestureListener =
        new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                EPLog.d(TAG, "DOBULE TAP");
                // Double tap toggles between unzoomed and maximum zoom, keeping the tapped point
                // fixed. Example: tap x 200 on width 1000 gives perx 0.2, then offset = 200 -
                // 5000*0.2 = -800.
                if (mScaleFactor == (float) 1.0) {
                    float perx, pery;
                    perx = (-mOffsetX + e.getX()) / mScaleFactor / canvasRect.width();
                    pery = (-mOffsetY + e.getY()) / mScaleFactor / canvasRect.height();
                    mScaleFactor = MAX_SCALE_FACTOR;
                    float w = canvasRect.width() * mScaleFactor;
                    float h = canvasRect.height() * mScaleFactor;
                    mOffsetX = e.getX() - w * perx;
                    mOffsetY = e.getY() - h * pery;
                } else {
                    mScaleFactor = (float) 1.0;
                    mOffsetX = (float) 0.0;
                    mOffsetY = (float) 0.0;
                }

                invalidate();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
                // GestureDetector reports distance as previous minus current position, so negating
                // gives the finger's movement direction.
                distanceX = -distanceX;
                distanceY = -distanceY;

                // Dragging right can only pull the offset up to 0. Dragging left stops at
                // width*(1-scale), which is 0 when unzoomed, so an unzoomed image cannot pan.
                if (distanceX > (float) 0.0) {
                    mOffsetX = Math.min(mOffsetX + distanceX, (float) 0.0);
                } else {
                    mOffsetX = Math.max(mOffsetX + distanceX, canvasRect.width() - canvasRect.width() * mScaleFactor);
                }
                if (distanceY > (float) 0.0) {
                    mOffsetY = Math.min(mOffsetY + distanceY, (float) 0.0);
                } else {
                    mOffsetY = Math.max(mOffsetY + distanceY, canvasRect.height() - canvasRect.height() * mScaleFactor);
                }

                EPLog.d(TAG, "mOffsetX = " + mOffsetX + " mOffsetY = " + mOffsetY);
                invalidate();
                return true;
            }
        };

    /**
     * Default constructor.
     * @param context Context object
     * @param attrs Attributes of the XML tag that is inflating the view
     */
    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.scaleGesDetect = new ScaleGestureDetector(context, onScaleGestureListener);
        this.gesDetect = new GestureDetector(context, onGestureListener);
    }

    public Bitmap getBitmap() {
        return bm;
    }

    public void setImageBitmap(Bitmap bm) {
        this.bm = bm;
    }

    public void SetImageBitmap(Bitmap bm, Resources res) {
        if (this.bm != bm) {
            this.bm = bm;
        }
    }

    public float getmScaleFactor() {
        return mScaleFactor;
    }

    public void setmScaleFactor(float mScaleFactor) {
        this.mScaleFactor = mScaleFactor;
    }

    public float getmOffsetX() {
        return mOffsetX;
    }

    public void setmOffsetX(float mOffsetX) {
        this.mOffsetX = mOffsetX;
    }

    public float getmOffsetY() {
        return mOffsetY;
    }

    public void setmOffsetY(float mOffsetY) {
        this.mOffsetY = mOffsetY;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // A new configuration can change the canvas size, so the zoom state is reset to unzoomed.
        mScaleFactor = 1.0f;
        mOffsetX = 0;
        mOffsetY = 0;
    }

    /**
     * View rendering.
     * @param canvas 2D Canvas object
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (bm == null) {
            return;
        }

        // canvasRect keeps left and top at 0, so its width and height equal the canvas size.
        canvasRect.right = canvas.getWidth();
        canvasRect.bottom = canvas.getHeight();

        // The fit scale preserves aspect ratio. Example: canvas 1000x800 and bitmap 2000x1000 give
        // min(0.5, 0.8) = 0.5, so the bitmap is drawn 1000x500 with its top at 400 - 250 = 150.
        float scale = Math.min((float) canvasRect.width() / (float) bm.getWidth(),
                               (float) canvasRect.height() / (float) bm.getHeight());

        Rect sRect = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        Rect dRect = new Rect((int) (canvasRect.width() / (float) 2.0 - bm.getWidth() * scale / (float) 2.0),
                              (int) (canvasRect.height() / (float) 2.0 - bm.getHeight() * scale / (float) 2.0),
                              (int) (canvasRect.width() / (float) 2.0 + bm.getWidth() * scale / (float) 2.0),
                              (int) (canvasRect.height() / (float) 2.0 + bm.getHeight() * scale / (float) 2.0));

        canvas.save();
        // Translate is applied before scale, so a point p maps to offset + scale*p, which is the
        // relation the gesture handlers solve for the offset.
        canvas.translate(mOffsetX, mOffsetY);
        canvas.scale(mScaleFactor, mScaleFactor);

        canvas.drawBitmap(bm, sRect, dRect, null);

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev == null) return false;

        // The pinch detector sees every event so that it can recognise a pinch starting. Returning
        // true always keeps the remaining events of the touch sequence coming to this view.
        this.scaleGesDetect.onTouchEvent(ev);

        if (this.scaleGesDetect.isInProgress()) {
            return true;
        }

        this.gesDetect.onTouchEvent(ev);

        return true;
    }

    public void SetRotate(float rotateDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegree);

        // Replaces the held bitmap with a filtered, rotated copy; the pan and zoom state is left
        // unchanged.
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        invalidate();
    }
}
