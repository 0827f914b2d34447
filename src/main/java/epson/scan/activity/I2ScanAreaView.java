/*
 * Renders a scaled picture of a scan area: a white contour rectangle fitted and centred inside the
 * padding, an optional preview bitmap, an adjustable scan-area rectangle, and wrapped prompt text
 * shown only when there is no preview. Callers set the contour size with setArea or
 * setMovableAreaModeSize and may add a preview image. Each of these setters, and each view size
 * change, runs calcDrawSize, which converts the stored original-unit rectangles into view pixels
 * with one scale factor and reloads the bitmap. Touch input first goes to a gesture detector: a
 * fling reports a horizontal direction to a FlickCallback, and a long press picks a drag mode.
 * While a drag mode is set, raw move events resize or move the area, and on release the display
 * rectangle is converted back to original units.
 */
package epson.scan.activity;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import epson.common.ImageUtil;
import epson.print.R;

import java.util.ArrayList;
import java.util.Iterator;

public class I2ScanAreaView extends View {

    private GestureDetectorCompat mGestureDetectorCompat;

    /**
     * True after setMovableAreaModeSize and false after setArea; it decides whether a draggable
     * scan rectangle is built and whether the preview is centred.
     */
    private boolean mMovableAreaMode;

    private String mPreviewImageFile;
    private Bitmap mPreviewImageBitmap;
    /**
     * Set once a long press selects any drag mode and cleared by both area setters, so it reports
     * that the user began an adjustment, even one that did not move the area.
     */
    private boolean mScanAreaModified;

    /**
     * mOrg rectangles are in contour units, the same units as mOrgContourWidth and
     * mOrgContourHeight; the matching mDisplay rectangles are in view pixels.
     */
    private Rect mOrgPreviewImageRect;
    private Rect mDisplayPreviewImageRect;

    private int mOrgContourWidth;
    private int mOrgContourHeight;
    /**
     * The scan area in contour units; it is rewritten in place by updateOrgScanArea when a drag
     * ends.
     */
    private Rect mOrgMovableArea;

    private Rect mDisplayContourArea;
    private boolean mPromptTextDisplay;
    private String mScanPromptString;
    private int mPromptTextColor = Color.BLUE;
    private float mPromptTextSize = 10f;
    private float mDisplayDensity;

    private TextPaint mTextPaint;
    private float mDisplayTextLeft;
    private ArrayList<String> mBreakStrings;
    private ArrayList<Float> mDisplayTextYPosition;
    private static final int CONTOUR_AREA_BACK_COLOR = Color.WHITE;
    private Paint mPaint;
    private int mScanAreaCornerLengthPixel;
    private int mScanAreaCornerWidthPixel;
    private int mScanAreaCornerLogTapAreaWidthPixel;
    /**
     * Holds one of the SCAN_AREA_MOVE_MODE constants; any value above zero means a drag is in
     * progress and switches touch handling and drawing.
     */
    private int mScanAreaMoveMode;
    private Rect mDisplayMovableArea;

    private final int SCAN_AREA_MOVE_MODE_NONE = 0;
    private final int SCAN_AREA_MOVE_MODE_LEFT_UPPER = 1;
    private final int SCAN_AREA_MOVE_MODE_RIGHT_LOWER = 2;
    private final int SCAN_AREA_MOVE_MODE_AREA_MOVE = 3;
    private final int SCAN_AREA_CORNER_LENGTH_DP = 30;
    private final int SCAN_AREA_CORNER_WIDTH_DP = 4;
    private final int SCAN_AREA_CORNER_LONG_TAP_AREA_WIDTH_DP = 60;
    /**
     * Dash phase of the outline; it advances on each frame while dragging so the dashes appear to
     * crawl.
     */
    private float mPhase;

    /**
     * Contour units per view pixel, the larger of the two axis ratios computed in calcDrawSize;
     * dividing by it maps to the view and multiplying maps back.
     */
    private double mDisplayRate;

    private final Path mScanAreaPath = new Path();
    /**
     * Last touch position, used so each move applies only the delta since the previous event.
     */
    private float mPrevX;
    private float mPrevY;
    private float[] mDashInterval;

    private Bitmap mScanAreaCenterBitmap;

    private FlickCallback mFlickCallback;

    public I2ScanAreaView(Context context) {
        super(context);
        init(null, 0);
    }

    public I2ScanAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public I2ScanAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Returns true only in movable-area mode and only after a long press selected a drag mode
     * since the last area setter.
     */
    public boolean isScanAreaModified() {
        return mMovableAreaMode && mScanAreaModified;
    }

    /**
     * Returns the internal Rect itself, so the caller sees later in-place updates and any change
     * the caller makes alters the view's state.
     */
    public Rect getMovableScanArea() {
        return mOrgMovableArea;
    }

    public int[] getOrgContour() {
        int[] contourSize = new int[2];
        contourSize[0] = mOrgContourWidth;
        contourSize[1] = mOrgContourHeight;
        return contourSize;
    }

    /**
     * Reads the styled attributes, prepares paints, and turns the dp constants into pixels. For
     * example, at density 2 the corner is 60 px long and 8 px wide, and the long-press hit radius
     * is 120 px.
     */
    private void init(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.I2ScanAreaView, defStyle, 0);

        // attribute indices: 0 = text, 1 = text color, 2 = text size
        mScanPromptString = a.getString(0);
        mPromptTextColor = a.getColor(
                1,
                mPromptTextColor);
        mPromptTextSize = a.getDimension(
                2,
                mPromptTextSize);

        a.recycle();

        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mPaint = new Paint();

        mPromptTextDisplay = true;
        mScanAreaMoveMode = SCAN_AREA_MOVE_MODE_NONE;

        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        mScanAreaCornerLengthPixel = Math.round(SCAN_AREA_CORNER_LENGTH_DP * density);
        mScanAreaCornerWidthPixel = Math.round(SCAN_AREA_CORNER_WIDTH_DP * density);
        mScanAreaCornerLogTapAreaWidthPixel = Math.round(SCAN_AREA_CORNER_LONG_TAP_AREA_WIDTH_DP * density);
            mScanAreaCenterBitmap = BitmapFactory.decodeResource(resources, R.drawable.area_center);
            // Dash pattern for the outline while dragging: 10 dp drawn, then a 2 dp gap.
            mDashInterval = new float[]{10 * density, 2 * density};

        mDisplayDensity = density;
        mScanAreaModified = false;

        // The gesture detector receives events only while no drag mode is set, as routed by
        // onTouchEvent.
        mGestureDetectorCompat = new GestureDetectorCompat(getContext(), mGestureListener);

            invalidateTextPaintAndMeasurements();
        }

    public void setFlickCallback(FlickCallback flickCallback) {
        mFlickCallback = flickCallback;
    }

    /**
     * Copies the prompt size and colour into the paint that calcText measures with and onDraw
     * draws with; it does not rewrap the text or redraw the view.
     */
    private void invalidateTextPaintAndMeasurements() {
            mTextPaint.setTextSize(mPromptTextSize);
            mTextPaint.setColor(mPromptTextColor);
        }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        calcDrawSize(xNew, yNew);
    }

    /**
     * Fits the contour into the padded view, keeping its aspect ratio, and maps the scan and
     * preview rectangles with the same rate. Nothing is computed until both the view size and the
     * contour size are non-zero, so setters called before layout are applied later by
     * onSizeChanged.
     */
    private void calcDrawSize(int w, int h) {
        if ((w == 0) || (h == 0)) return;
        if ((mOrgContourWidth == 0) || (mOrgContourHeight == 0)) return;

        int availableWidth = w - getPaddingLeft() - getPaddingRight();
        int availableHeight = h - getPaddingTop() - getPaddingBottom();

        // Padding larger than the view clears the contour, which makes onDraw draw nothing.
        if ((availableWidth <= 0) || (availableHeight <= 0)) {
            mDisplayContourArea = null;
            return;
        }

        // Using the larger ratio makes the limiting axis fill exactly. For example, a 2000x3000
        // contour in a 1000x1000 space gives rates 2 and 3, so the rate is 3 and the contour is
        // shown as 666x1000.
        double rateX = (double) mOrgContourWidth / (double) availableWidth;
        double rateY = (double) mOrgContourHeight / (double) availableHeight;
        double rate = Math.max(rateX, rateY);
        mDisplayRate = rate;

        int displayWidth = (int) (mOrgContourWidth / rate);
        int displayHeight = (int) (mOrgContourHeight / rate);

        mDisplayContourArea = new Rect(0, 0, displayWidth, displayHeight);

        // Centres the contour in the padded space. In the example above, the left edge moves 167
        // px to the right of the left padding.
        mDisplayContourArea.offsetTo(
                getPaddingLeft() + ((availableWidth - displayWidth) / 2),
                getPaddingTop() + ((availableHeight - displayHeight) / 2));

        if (mMovableAreaMode) {
            if (mOrgMovableArea != null) {
                // Scales each edge separately and then shifts by the contour origin, because the
                // stored area is relative to the contour's top-left corner.
                mDisplayMovableArea = new Rect(
                        (int) Math.round(mOrgMovableArea.left / rate),
                        (int) Math.round(mOrgMovableArea.top / rate),
                        (int) Math.round(mOrgMovableArea.right / rate),
                        (int) Math.round(mOrgMovableArea.bottom / rate)
                );
                mDisplayMovableArea.offset(mDisplayContourArea.left, mDisplayContourArea.top);
            }
        } else {
            mDisplayMovableArea = null;
        }

        if (mOrgPreviewImageRect != null) {
            mDisplayPreviewImageRect = new Rect(
                    (int) Math.round(mOrgPreviewImageRect.left / rate),
                    (int) Math.round(mOrgPreviewImageRect.top / rate),
                    (int) Math.round(mOrgPreviewImageRect.right / rate),
                    (int) Math.round(mOrgPreviewImageRect.bottom / rate)
            );

                // Outside movable mode, the preview is centred horizontally in the contour and
                // pinned to its top, ignoring the stored left and top.
                if (!mMovableAreaMode) {
                    int left = (mDisplayContourArea.width() - mDisplayPreviewImageRect.width()) / 2;
                    mDisplayPreviewImageRect.offsetTo(left, 0);
                }

            mDisplayPreviewImageRect.offset(mDisplayContourArea.left, mDisplayContourArea.top);
        }

        // Reloads the preview at the new display size, so the bitmap always matches
        // mDisplayPreviewImageRect.
        readPreviewBitmap();

            if ((mScanPromptString != null) && !mScanPromptString.isEmpty()) {
                calcText(mDisplayContourArea);
            }
        }

    /**
     * Wraps the prompt into lines no wider than 90% of the contour and stacks their y positions so
     * the whole block is vertically centred in the contour.
     */
    private void calcText(Rect contourArea) {
        float width = contourArea.width() * 0.9f;
        int strLen = mScanPromptString.length();
        Rect bounds = new Rect();
        float textTotalHeight = 0f;

        mBreakStrings = new ArrayList<>();
        ArrayList<Float> heightList = new ArrayList<>();

        // breakText measures forward from start and returns how many characters fit in the width.
        // Each pass takes that many characters as one line and records the line's measured height.
        for (int start = 0; start < strLen; ) {
            int breakCount = mTextPaint.breakText(
                    mScanPromptString.substring(start, strLen), true, width, null);

            String str = mScanPromptString.substring(start, start + breakCount);
            mTextPaint.getTextBounds(str, 0, breakCount, bounds);

            textTotalHeight += bounds.height();
            heightList.add((float) bounds.height());
            mBreakStrings.add(str);
            start += breakCount;
        }

        // The left edge is indented by about 5% of the wrap width from the contour edge.
        mDisplayTextLeft = contourArea.left + (width * 0.050000012f);

        // The block starts half of the leftover height below the contour top. For example, a 600
        // px high contour with 100 px of text starts 250 px down.
        float top = contourArea.top + ((contourArea.height() - textTotalHeight) / 2);

        mDisplayTextYPosition = new ArrayList<>();

        for (float titleHeight : heightList) {
            mDisplayTextYPosition.add(top);
            top += titleHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The contour is null before layout, before an area is set, or when padding leaves no
        // room; in each case the view stays blank.
        if (mDisplayContourArea == null) return;

        mPaint.setColor(CONTOUR_AREA_BACK_COLOR);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(mDisplayContourArea, mPaint);

        // The bitmap is stretched into the display preview rectangle; passing a null source
        // rectangle draws the whole bitmap.
        if (mPreviewImageBitmap != null) {
            canvas.drawBitmap(
                    mPreviewImageBitmap,
                    null,
                    mDisplayPreviewImageRect,
                    mPaint
            );
        }

        if (mDisplayMovableArea != null) {
            drawScanArea(canvas);
        }

            // The prompt is shown only when it is enabled, wrapped, and no preview bitmap is
            // loaded. Lines and y positions are paired by index.
            if (mPromptTextDisplay && (mScanPromptString != null)) {
                if ((mPreviewImageBitmap == null) && (mBreakStrings != null) && (mDisplayTextYPosition != null)) {
                    Iterator<Float> topIt = mDisplayTextYPosition.iterator();

                    for (String text : mBreakStrings) {
                        if (topIt.hasNext()) {
                            float top = topIt.next();
                            canvas.drawText(text, mDisplayTextLeft, top, mTextPaint);
                        }
                    }
                }
            }

    }

    /**
     * Draws the scan rectangle as a one-pixel outline with thick L-shaped marks at the upper-left
     * and lower-right corners. The outline is dashed and animated while a drag is active.
     */
    private void drawScanArea(Canvas canvas) {
        if (mDisplayMovableArea == null) return;

        mPaint.setColor(Color.BLACK);

            // The centre marker appears only while the whole area is being moved, centred on the
            // area's centre.
            if (mScanAreaMoveMode == SCAN_AREA_MOVE_MODE_AREA_MOVE) {
                int scanAreaCenterX = mDisplayMovableArea.centerX() - (mScanAreaCenterBitmap.getWidth() / 2);
                int scanAreaCenterY = mDisplayMovableArea.centerY() - (mScanAreaCenterBitmap.getHeight() / 2);
                canvas.drawBitmap(
                        mScanAreaCenterBitmap, scanAreaCenterX, scanAreaCenterY, mPaint);
            }

        mScanAreaPath.reset();
        mScanAreaPath.moveTo(mDisplayMovableArea.left, mDisplayMovableArea.top);
        mScanAreaPath.lineTo(mDisplayMovableArea.left, mDisplayMovableArea.bottom);
        mScanAreaPath.lineTo(mDisplayMovableArea.right, mDisplayMovableArea.bottom);
        mScanAreaPath.lineTo(mDisplayMovableArea.right, mDisplayMovableArea.top);
        mScanAreaPath.close();

        // While dragging, the dash phase advances by one dp per frame and wraps after 10000.
        // postInvalidate schedules another frame, so the animation runs until the mode returns to
        // none.
        if (mScanAreaMoveMode > 0) {
            mPaint.setPathEffect(new DashPathEffect(mDashInterval, mPhase));
            mPhase += mDisplayDensity;

            if (mPhase > 10000) {
                mPhase = 0;
            }

            postInvalidate();
        } else {
            mPaint.setPathEffect(null);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        canvas.drawPath(mScanAreaPath, mPaint);

        int strokeWidth;
        int cornerLenth;
        strokeWidth = mScanAreaCornerWidthPixel;
        cornerLenth = mScanAreaCornerLengthPixel;

        // The corner being dragged is drawn twice as thick and twice as long to show which handle
        // is active.
        if (mScanAreaMoveMode == SCAN_AREA_MOVE_MODE_LEFT_UPPER) {
            strokeWidth *= 2;
            cornerLenth *= 2;
        }
        mPaint.setStrokeWidth(strokeWidth);
        mPaint.setPathEffect(null);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        // Shifting by half the stroke puts the thick corner marks outside the thin outline instead
        // of centred on it.
        int x = mDisplayMovableArea.left - (strokeWidth / 2);
        int y = mDisplayMovableArea.top - (strokeWidth / 2);

        canvas.drawLine((float) x, (float) y, (float) x + cornerLenth, (float) y, mPaint);
        canvas.drawLine((float) x, (float) y, (float) x, (float) y + cornerLenth, mPaint);

        strokeWidth = mScanAreaCornerWidthPixel;
        cornerLenth = mScanAreaCornerLengthPixel;

        if (mScanAreaMoveMode == SCAN_AREA_MOVE_MODE_RIGHT_LOWER) {
            strokeWidth *= 2;
            cornerLenth *= 2;
        }

        mPaint.setStrokeWidth(strokeWidth);
        // The lower-right corner is shifted outward by half its own stroke, which can differ from
        // the upper-left stroke when that corner is active.
        x = mDisplayMovableArea.right + (strokeWidth / 2);
        y = mDisplayMovableArea.bottom + (strokeWidth / 2);

        canvas.drawLine((float) x, (float) y, (float) x, (float) y - cornerLenth, mPaint);
        canvas.drawLine((float) x, (float) y, (float) x - cornerLenth, (float) y, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During a drag, events skip the gesture detector, so a drag cannot also register as a
        // fling or another long press.
        if (mScanAreaMoveMode > 0) {
            return checkTouchEvent(event) || super.onTouchEvent(event);
        }

        return mGestureDetectorCompat.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private boolean checkTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            // Lifting the finger ends the drag, writes the display rectangle back into contour
            // units, and redraws once more without dashes.
            case MotionEvent.ACTION_UP:
                if (mScanAreaMoveMode > 0) {
                    mScanAreaMoveMode = SCAN_AREA_MOVE_MODE_NONE;
                    updateOrgScanArea();
                    postInvalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                return moveScanArea(event.getX(), event.getY());
        }
        return false;
    }

    /**
     * Converts the display scan area back to contour units, measuring from the contour's top-left
     * corner. For example, at rate 3 a display area 10 px in from the contour and 101 px wide
     * becomes left 30 and width 300.
     */
    private void updateOrgScanArea() {
        if (mDisplayMovableArea == null) return;
        mOrgMovableArea.left = 0;
        mOrgMovableArea.top = 0;
        mOrgMovableArea.right = (int) Math.round((mDisplayMovableArea.width() - 1) * mDisplayRate);
        mOrgMovableArea.bottom = (int) Math.round((mDisplayMovableArea.height() - 1) * mDisplayRate);
        int offsetLeft = (int) Math.round((mDisplayMovableArea.left - mDisplayContourArea.left) * mDisplayRate);
        int offsetTop = (int) Math.round((mDisplayMovableArea.top - mDisplayContourArea.top) * mDisplayRate);
        mOrgMovableArea.offsetTo(offsetLeft, offsetTop);
    }

    /**
     * Applies the finger delta to the edges chosen by the drag mode, then normalises and clamps
     * the rectangle. The mode constant decides whether one corner or all four edges move.
     */
    private boolean moveScanArea(float x, float y) {
        if (mDisplayMovableArea == null) return false;

        int diffX = Math.round(x - mPrevX);
        int diffY = Math.round(y - mPrevY);

        switch (mScanAreaMoveMode) {
            case SCAN_AREA_MOVE_MODE_LEFT_UPPER:
                mDisplayMovableArea.left += diffX;
                mDisplayMovableArea.top += diffY;
                break;
            case SCAN_AREA_MOVE_MODE_RIGHT_LOWER:
                mDisplayMovableArea.right += diffX;
                mDisplayMovableArea.bottom += diffY;
                break;
            case SCAN_AREA_MOVE_MODE_AREA_MOVE:
                mDisplayMovableArea.left += diffX;
                mDisplayMovableArea.top += diffY;
                mDisplayMovableArea.right += diffX;
                mDisplayMovableArea.bottom += diffY;
                break;
            default:
                return false;
        }

        // Dragging a corner past the opposite one would invert the rectangle, so the coordinates
        // are swapped back, and the dragged edge then acts as the other edge.
        if (mDisplayMovableArea.left > mDisplayMovableArea.right) {
            int temp = mDisplayMovableArea.left;
            mDisplayMovableArea.left = mDisplayMovableArea.right;
            mDisplayMovableArea.right = temp;
        }

        if (mDisplayMovableArea.top > mDisplayMovableArea.bottom) {
            int temp = mDisplayMovableArea.top;
            mDisplayMovableArea.top = mDisplayMovableArea.bottom;
            mDisplayMovableArea.bottom = temp;
        }

        // Clamping is to the contour rectangle.
        if (mDisplayMovableArea.left < mDisplayContourArea.left) {
            mDisplayMovableArea.left = mDisplayContourArea.left;
        }

        if (mDisplayMovableArea.top < mDisplayContourArea.top) {
            mDisplayMovableArea.top = mDisplayContourArea.top;
        }

        // Right and bottom are kept one pixel inside the contour. Because each edge is clamped on
        // its own, pushing the whole area against a border shrinks it instead of stopping it.
        if (mDisplayMovableArea.right >= mDisplayContourArea.right) {
            mDisplayMovableArea.right = mDisplayContourArea.right - 1;
        }

        if (mDisplayMovableArea.bottom >= mDisplayContourArea.bottom) {
            mDisplayMovableArea.bottom = mDisplayContourArea.bottom - 1;
        }

        // The previous position advances only after a handled move, so the next delta is measured
        // from this event.
        mPrevX = x;
        mPrevY = y;
        postInvalidate();
        return false;
    }

    public String getPromptString() {
        return mScanPromptString;
    }

    /**
     * Rewraps the new prompt when the contour is already laid out. An empty or null prompt drops
     * the wrapped lines, so onDraw shows no text.
     */
    public void setPromptString(String newPromptString) {
        mScanPromptString = newPromptString;

            invalidateTextPaintAndMeasurements();
            if ((mDisplayContourArea != null) && (mScanPromptString != null) && !mScanPromptString.isEmpty()) {
                calcText(mDisplayContourArea);
            } else {
                mBreakStrings = null;
            }
            invalidate();
        }

    public int getPromptTextColor() {
        return mPromptTextColor;
    }

    public void setPromptTextColor(int color) {
        mPromptTextColor = color;
            invalidateTextPaintAndMeasurements();
        }

    public float getPromptTextSize() {
        return mPromptTextSize;
    }

    public void setPromptTextSize(float textSize) {
        mPromptTextSize = textSize;
            invalidateTextPaintAndMeasurements();
        }

    /**
     * Only VISIBLE shows the prompt; INVISIBLE and GONE both hide it.
     */
    public void setPromptStringVisibility(int visibility) {
        mPromptTextDisplay = visibility == VISIBLE;
        invalidate();
    }

    /**
     * Switches to fixed mode with a contour of the given size and no draggable area. It also
     * clears the modified flag.
     */
    public void setArea(int width, int height) {
        mScanAreaModified = false;
        mOrgContourWidth = width;
        mOrgContourHeight = height;
        mMovableAreaMode = false;
        calcDrawSize(getWidth(), getHeight());
    }

    /**
     * Switches to movable mode and stores a copy of the given area, so later changes to the
     * caller's Rect do not affect the view.
     */
    public void setMovableAreaModeSize(int contourWidth, int contourHeight, Rect movableArea) {
        mScanAreaModified = false;
        mOrgContourWidth = contourWidth;
        mOrgContourHeight = contourHeight;
        mMovableAreaMode = true;
        mOrgMovableArea = new Rect(movableArea);
        calcDrawSize(getWidth(), getHeight());
    }

    /**
     * areaSize holds width, height, left and top, in that order. For example, {100, 200, 10, 20}
     * becomes the Rect (10, 20, 110, 220). A null path or fewer than four values removes the
     * preview.
     */
    public void setPreviewImage(String filePath, int[] areaSize) {
        mPreviewImageFile = filePath;
        if ((filePath != null) && (areaSize != null) && (areaSize.length >= 4)) {
            mOrgPreviewImageRect = new Rect(
                    areaSize[2],
                    areaSize[3],
                    areaSize[2] + areaSize[0],
                    areaSize[3] + areaSize[1]
            );
        } else {
            mPreviewImageFile = null;
            mOrgPreviewImageRect = null;
            mPreviewImageBitmap = null;
        }
        calcDrawSize(getWidth(), getHeight());
    }

    /**
     * Without an explicit area, the preview covers the scan area in movable mode, which requires a
     * prior setMovableAreaModeSize, or covers the whole contour in fixed mode.
     */
    public void setPreviewImage(String filePath) {
        mPreviewImageFile = filePath;
        if (mMovableAreaMode) {
            mOrgPreviewImageRect = new Rect(mOrgMovableArea);
        } else {
            mOrgPreviewImageRect = new Rect(0, 0, mOrgContourWidth, mOrgContourHeight);
        }
        calcDrawSize(getWidth(), getHeight());
    }

    /**
     * Decodes the file at the current display preview size. It relies on calcDrawSize having built
     * mDisplayPreviewImageRect whenever a file path is set.
     */
    private void readPreviewBitmap() {
        if (mPreviewImageFile == null) {
            mPreviewImageBitmap = null;
            return;
        }

        mPreviewImageBitmap = ImageUtil.loadBitmap(mPreviewImageFile,
                mDisplayPreviewImageRect.width(), mDisplayPreviewImageRect.height(),
                true, false);
    }

    /**
     * The listener returns true from onDown and onScroll so the detector keeps receiving the
     * gesture and can report flings and long presses.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    checkFlick(velocityX);
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    checkMoveMode(e.getX(), e.getY());
                }
            };

    /**
     * Reports a horizontal fling faster than 10% of the view's shorter side, measured per second.
     * For example, a 1080x1920 view has a threshold of 108. A leftward fling sends 1 and a
     * rightward one sends -1.
     */
    private void checkFlick(float velocityX) {
        if (mFlickCallback != null) {
            int length = Math.min(this.getWidth(), this.getHeight());
            float threshold = length * 0.1f;
            if (velocityX < -threshold) {
                mFlickCallback.flick(1);
            } else if (velocityX > threshold) {
                mFlickCallback.flick(-1);
            }
        }
    }

    /**
     * Hit-tests the upper-left corner first, then the lower-right corner, each within a circle of
     * the long-press radius, and finally the area's interior. A press close to both corners picks
     * the upper-left one.
     */
    private boolean checkMoveMode(float x, float y) {
        if (mDisplayMovableArea == null) return false;

        mPrevX = x;
        mPrevY = y;

        // The press point is recorded before the test, so the first move delta is measured from
        // where the long press happened.
        if (Math.hypot(mDisplayMovableArea.left - x, mDisplayMovableArea.top - y) < mScanAreaCornerLogTapAreaWidthPixel) {
            mScanAreaMoveMode = SCAN_AREA_MOVE_MODE_LEFT_UPPER;
        } else if (Math.hypot(mDisplayMovableArea.right - x, mDisplayMovableArea.bottom - y) < mScanAreaCornerLogTapAreaWidthPixel) {
            mScanAreaMoveMode = SCAN_AREA_MOVE_MODE_RIGHT_LOWER;
        } else if ((x >= mDisplayMovableArea.left) &&
                (x <= mDisplayMovableArea.right) &&
                (y >= mDisplayMovableArea.top) &&
                (y <= mDisplayMovableArea.bottom)) {
            mScanAreaMoveMode = SCAN_AREA_MOVE_MODE_AREA_MOVE;
        } else {
            return false;
        }

        // Any chosen mode marks the area as modified and starts the redraw that begins the dashed
        // animation.
        mScanAreaModified = true;
        postInvalidate();
        return true;
    }

    /**
     * Receives 1 for a leftward fling and -1 for a rightward one; other values are never sent.
     */
    interface FlickCallback {
        void flick(int direction);
    }

}
