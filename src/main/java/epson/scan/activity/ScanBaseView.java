/*
 * Holds the state and views for choosing a scan area on screen and turns that choice into scan
 * offsets and sizes on escan. Two base points (mBaseTop, mBaseBot) bound the drawn scan bed. Two
 * movable points (mTop, mBot) mark the user's selection. maxwidth/maxheight, measured against
 * their on-screen lengths, map screen pixels to scanner units. In the inner ScanAreaSet view, a
 * touch is classified into mWhere by detectTheScreenStatus and detectTheTouchPoint, a drag moves
 * that handle while bLongTouch is true, and ACTION_UP calls setupScanArea, which clamps the
 * selection and writes it to escan. ScanAreaBackground paints the bed with a shadow and a wrapped
 * hint text.
 */
package epson.scan.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.epson.iprint.shared.SharedParamScan;

import epson.common.Utils;
import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.scan.lib.escanLib;

import java.util.ArrayList;
import java.util.Locale;

public class ScanBaseView extends ActivityIACommon {

    private static final String TAG = "ScanBaseView";
    /**
     * Message code sent to ScanAreaSet.redrawCBHandler at the end of every onDraw when a handler
     * is set.
     */
    private static final int SCAN_REDRAWBITMAP = -100;


    /**
     * Returned by getContext and used by setupScanArea and setCustomScanArea for preference
     * lookups, so it must be set through setContext before those run.
     */
    Context context;
    protected SharedParamScan extParam;

    /**
     * 扫描机画面
     */
    public final int SCREEN_STATUS_TOPLEFT_BOTRIGHT = 1;
    /**
     * detectTheScreenStatus assigns these values. 1 means mTop is up-left of mBot, 2 means mTop is
     * lower-left, 3 lower-right and 4 upper-right. The drawing code reads them to decide which
     * bracket shape goes on each point.
     */
    public final int SCREEN_STATUS_BOTLEFT_TOPRIGHT = 2;

    public final int SCREEN_STATUS_BOTRIGHT_TOPLEFT = 3;
    public final int SCREEN_STATUS_TOPRIGHT_BOTLEFT = 4;

    /**
     * 边缘极限
     */
    public static int SCAN_AREA_HOTSPOT_SIZE = 40;
    /**
     * Reads the static field's initial value of 40 at class load, so each ScanAreaSet constructor
     * rescales from 40 dp and not from an already scaled value. At density 2.0 the hotspot becomes
     * (int)(40 * 2.0 + 0.5) = 80 px.
     */
    private static final int SCAN_AREA_HOTSPOT_SIZE_DP = SCAN_AREA_HOTSPOT_SIZE;
    public int MARGIN_TOP_BOT = 60;
    public final int MARGIN_LEFT_RIGHT = 10;
    /**
     * Corner brackets are 6 px thick and 60 px long when idle. While that corner is being dragged
     * they are 18 px thick and 150 px long.
     */
    public final int LINE_CORNER_SMALL = 6;
    public final int LINE_CORNER_SMALL_WIDTH = 60;
    public final int LINE_CORNER_BIG = 18;
    public final int LINE_CORNER_BIG_WIDTH = 150;
    public final int LINE_AREA_BORDER = 2;
    /**
     * When false, ScanAreaSet consumes touches without acting and draws no frame or corners.
     * setupScanArea then right-aligns the x offset, and setCustomScanArea applies the ADF
     * paper-guide placement.
     */
    public boolean isDoctable = false;

    /**
     * Full scan extent in scanner units. setupScanArea multiplies screen distances by maxwidth /
     * maxScanWidthOnScreen (and the height pair) to convert them.
     */
    private int maxwidth = 0;
    private int maxheight = 0;
    /**
     * When true, the next drawScanArea draws the idle corners, picks up mCenter, runs
     * setupScanArea once and clears the flag.
     */
    private boolean isSetSize = false;
    public boolean bLongTouch = false;
    private boolean isStartingShareScanESCI1 = true;


    private int screenStatus = SCREEN_STATUS_TOPLEFT_BOTRIGHT;

    private Paint mPaint;
    private RectF rectScanArea;

    private Bitmap mBitmap;
    /**
     * When nonzero, the centre bitmap's half-width and half-height offsets are multiplied by this
     * factor before drawing.
     */
    private int inSampleSize;
    private double scale;

    public Bitmap bmCenter;

    private BitmapFactory.Options _bmOption;

    /**
     * On-screen pixel lengths that stand for maxheight and maxwidth. They are the denominators of
     * every screen-to-scanner conversion in setupScanArea, so a zero here makes those ratios
     * infinite.
     */
    private double maxScanHeightOnScreen = 0, maxScanWidthOnScreen = 0;
    /**
     * Double copies of the selection corners, refreshed by moveTheTouchPoint. setupScanArea reads
     * these and not mTop/mBot.
     */
    private PointInfo piBaseTop = new PointInfo(0, 0);
    private PointInfo piBaseBot = new PointInfo(0, 0);

    public PointInfo getPiBaseTop() {
        return piBaseTop;
    }

    public void setPiBaseTop(PointInfo pi) {
        this.piBaseTop = pi;
    }

    public PointInfo getPiBaseBot() {
        return piBaseBot;
    }

    public void setPiBaseBot(PointInfo pi) {
        this.piBaseBot = pi;
    }

    /**
     * Stays null until setCustomScanArea runs. setupScanArea then uses it in place of the dragged
     * rectangle when extParam.isAvailable().
     */
    private RectF customScanArea = null;

    /**
     * Converts the pixel counts requested in extParam into screen lengths anchored at the base
     * top-left, clamped to the base bottom-right. Main pixels map along x and sub pixels along y.
     * Each count is scaled by screen/scanner ratio and divided by res/150. For example, pixel_main
     * 2000 at res_main 300, with maxScanWidthOnScreen 500 and maxwidth 1000, gives 2000 * 0.5 / 2
     * = 500 px. The screenHeight argument serves as the horizontal extent for the ADF placements.
     */
    public void setCustomScanArea(int screenHeight) {
        float scaleHeigth = extParam.getRes_main() / 150.0f;
        float scaleWidth = extParam.getRes_sub() / 150.0f;
        float customScanHeightOnScreen = extParam.getPixel_main() * ((float) getMaxScanWidthOnScreen() / getMaxwidth()) / scaleHeigth;
        float customScanWidthOnScreen = extParam.getPixel_sub() * ((float) getMaxScanHeightOnScreen() / getMaxheight()) / scaleWidth;

        //引入液晶画面截取部分的开始坐标
        int offsetLeft = getmBaseTop().x;
        int offsetTop = getmBaseTop().y;
        //求液晶画面截取部分坐标
        float left = offsetLeft;
        float top = offsetTop;
        // Right and bottom edges are capped at the base bottom-right, so a request larger than the
        // bed is cut to the bed.
        float right = Math.min((int) (getmBaseTop().x + customScanHeightOnScreen), getmBaseBot().x);
        float bottom = Math.min((int) (getmBaseTop().y + customScanWidthOnScreen), getmBaseBot().y);
        customScanArea = new RectF(left, top, right, bottom);

        // For non-doctable scans the paper-guide preference moves the area horizontally: 0 mirrors
        // it against screenHeight, 1 centres it on screenHeight / 2, and any other value keeps it
        // left-anchored.
        if (!isDoctable) {
            int adfGuidePos = Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_ADF_PAPER_GUIDE");
            if (adfGuidePos == 0) {
                //Right adf
                left = Math.max(screenHeight - (getmBaseTop().x + customScanHeightOnScreen), getmBaseTop().x);
                right = Math.min(screenHeight - offsetLeft, getmBaseBot().x);
                customScanArea = new RectF(left, top, right, bottom);
            } else if (adfGuidePos == 1) {
                //Center adf
                left = Math.max(screenHeight / 2 - (int) customScanHeightOnScreen / 2, getmBaseTop().x);
                right = Math.min(screenHeight / 2 + (int) customScanHeightOnScreen / 2, getmBaseBot().x);
                bottom = Math.min((int) (getmBaseTop().y + customScanWidthOnScreen), getmBaseBot().y);
                customScanArea = new RectF(left, top, right, bottom);
            }


        }
    }

    public RectF getCustomScanArea() {
        return customScanArea;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Point getmBaseTop() {
        return mBaseTop;
    }

    public void setmBaseTop(Point mBaseTop) {
        this.mBaseTop = mBaseTop;
    }

    public Point getmBaseBot() {
        return mBaseBot;
    }

    public void setmBaseBot(Point mBaseBot) {
        this.mBaseBot = mBaseBot;
    }

    public RectF getRectScanArea() {
        return rectScanArea;
    }

    public void setRectScanArea(RectF rectScanArea) {
        this.rectScanArea = rectScanArea;
    }

    public escanLib getEscan() {
        return escan;
    }

    public void setEscan(escanLib escan) {
        this.escan = escan;
    }

    private RectF bmRectF;

    /**
     * 基点位数据
     */
    private Point mBaseTop = new Point();
    private Point mBaseBot = new Point();

    /**
     * 移动点位数据
     */
    Point mTop = new Point();
    Point mBot = new Point();

    /**
     * 中心点
     */
    Point mCenter = new Point();


    /**
     * 手指移动行为
     */
    Point mTouch = new Point();
    Point mFirstTouch = new Point();

    /**
     * 判定手指行为
     * =-1左上
     * =0中间
     * =1右下
     * =2其他
     */
    int curentViewingFile = 1, totalScanned = 0;
    int mWhere = 2;

    private PointInfo first = new PointInfo(0, 0), second = new PointInfo(0, 0);
    private boolean isValidArea = false, isDisplayResult = false;

    escanLib escan;

    /**
     * Normalises the two dragged corners with min/max so any drag direction gives the same
     * rectangle. It then clamps them to the base rectangle, records validity, converts the result
     * to scanner offset and size on escan, and rebuilds rectScanArea. Both ACTION_UP and
     * drawScanArea (when isSetSize) call it.
     */
    public void setupScanArea() {
        first.x = Math.min(piBaseTop.x, piBaseBot.x);
        first.y = Math.min(piBaseTop.y, piBaseBot.y);
        second.x = Math.max(piBaseTop.x, piBaseBot.x);
        second.y = Math.max(piBaseTop.y, piBaseBot.y);
        if (first.x < getmBaseTop().x) {
            first.x = getmBaseTop().x;
        }
        if (first.y < getmBaseTop().y) {
            first.y = getmBaseTop().y;
        }
        if (second.x > getmBaseBot().x) {
            second.x = getmBaseBot().x;
        }
        if (second.y > getmBaseBot().y) {
            second.y = getmBaseBot().y;
        }

        // After clamping, a selection lying wholly outside the bed collapses onto one base edge.
        // For example, both corners left of the bed give second.x == base left, which marks the
        // area invalid.
        if (second.x <= getmBaseTop().x
                || first.x >= getmBaseBot().x
                || second.y <= getmBaseTop().y
                || first.y >= getmBaseBot().y) {
            isValidArea = false;
        } else {
            isValidArea = true;
        }

        // Offsets are screen distance from the base corner times the scanner/screen ratio. For
        // example, first.x 150, base x 100, maxwidth 2550 and maxScanWidthOnScreen 510 give 50 * 5
        // = 250.
        escan.setOffsetX((int) Math.max(Math.abs(first.x - getmBaseTop().x) * getMaxwidth() / getMaxScanWidthOnScreen(), 0));
        escan.setOffsetY((int) Math.max(Math.abs(first.y - getmBaseTop().y) * getMaxheight() / getMaxScanHeightOnScreen(), 0));

        // Size is capped so offset + size never exceeds the full extent. For example, 400 px * 5 =
        // 2000 is kept when 2550 - 250 = 2300 remains.
        int width = (int) Math.min(Math.abs(first.x - second.x) * getMaxwidth() / getMaxScanWidthOnScreen(), getMaxwidth() - escan.getOffsetX());
        int height = (int) Math.min(Math.abs(first.y - second.y) * getMaxheight() / getMaxScanHeightOnScreen(), getMaxheight() - escan.getOffsetY());

        // A zero size is raised to 1 and the offset moved back by one, so the one-unit area ends
        // where the zero-size area began.
        if (width == 0) {
            width = 1;
            escan.setOffsetX(escan.getOffsetX() - 1);
        }
        if (height == 0) {
            height = 1;
            escan.setOffsetY(escan.getOffsetY() - 1);
        }

        escan.setScanAreaWidth(width);
        escan.setScanAreaHeight(height);

        // With the duplex preference at 1, or for non-doctable scans, the x offset from the touch
        // is replaced by the supported maximum width minus the width. This puts the area flush
        // with the far edge; for example, 2550 - 2000 = 550.
        if (Utils.getPrefInt(context, "epson.scanner.SelectedScanner", "SCAN_REFS_SETTINGS_2SIDED") == 1 || !isDoctable) {
            escan.setOffsetX(Utils.getPrefInt(this.getContext(), "epson.scanner.supported.Options", "SCAN_REFS_MAX_WIDTH") - width);
        }

        // Screen rectangle for the selection, with coordinates truncated to whole pixels.
        rectScanArea = new RectF((int) Math.max(first.x, getmBaseTop().x), (int) Math.max(first.y, getmBaseTop().y),
                (int) Math.min(second.x, getmBaseBot().x), (int) Math.min(second.y, getmBaseBot().y));

        if (extParam.isAvailable()) {
            if (customScanArea != null) {
                rectScanArea = getCustomScanArea();
            }
        }
    }

    /**
     * Integer division runs before Math.round, so odd spans round down. For example, x 10 and 15
     * give 10 + 5 / 2 = 12.
     */
    public Point calculateTheCenterPoint(Point p1, Point p2) {
        Point center = new Point();
        center.x = Math.min(p1.x, p2.x) + Math.round(Math.abs(p1.x - p2.x) / 2);
        center.y = Math.min(p1.y, p2.y) + Math.round(Math.abs(p1.y - p2.y) / 2);
        return center;
    }

    public boolean isValidArea() {
        return isValidArea;
    }

    public void setValidArea(boolean isValidArea) {
        this.isValidArea = isValidArea;
    }

    /**
     * Dash offset for the dragging outline. onDraw advances it by 2 per frame and wraps it to 0
     * past 1000.
     */
    final int MAX_DASHEFFECT_PHASE = 1000;
    int phase = 0;


    private ArrayList<String> listSavedJPGFilePath;

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public int getMaxwidth() {
        return maxwidth;
    }

    public void setMaxwidth(int maxwidth) {
        this.maxwidth = maxwidth;
    }

    public int getMaxheight() {
        return maxheight;
    }

    public void setMaxheight(int maxheight) {
        this.maxheight = maxheight;
    }

    public Point getmTop() {
        return mTop;
    }

    public void setmTop(Point mTop) {
        this.mTop = mTop;
    }

    public Point getmBot() {
        return mBot;
    }

    public void setmBot(Point mBot) {
        this.mBot = mBot;
    }

    public Point getmCenter() {
        return mCenter;
    }

    public void setmCenter(Point mCenter) {
        this.mCenter = mCenter;
    }

    public Point getmTouch() {
        return mTouch;
    }

    public void setmTouch(Point mTouch) {
        this.mTouch = mTouch;
    }

    public Point getmFirstTouch() {
        return mFirstTouch;
    }

    public void setmFirstTouch(Point mFirstTouch) {
        this.mFirstTouch = mFirstTouch;
    }

    public Bitmap getBmCenter() {
        return bmCenter;
    }

    public void setBmCenter(Bitmap bmCenter) {
        this.bmCenter = bmCenter;
    }

    public int getScreenStatus() {
        return screenStatus;
    }

    public void setScreenStatus(int screenStatus) {
        this.screenStatus = screenStatus;
    }

    public BitmapFactory.Options get_bmOption() {
        return _bmOption;
    }

    public void set_bmOption(BitmapFactory.Options _bmOption) {
        this._bmOption = _bmOption;
    }

    public int getInSampleSize() {
        return inSampleSize;
    }

    public void setInSampleSize(int inSampleSize) {
        this.inSampleSize = inSampleSize;
    }

    public boolean isSetSize() {
        return isSetSize;
    }

    public void setSetSize(boolean isSetSize) {
        this.isSetSize = isSetSize;
    }

    public RectF getBmRectF() {
        return bmRectF;
    }

    public void setBmRectF(RectF bmRectF) {
        this.bmRectF = bmRectF;
    }

    public Bitmap getBm() {
        return mBitmap;
    }

    public void setBm(Bitmap m) {
        mBitmap = m;
    }

    public int getmWhere() {
        return mWhere;
    }

    public void setmWhere(int mWhere) {
        this.mWhere = mWhere;
    }

    public Paint getmPaint() {
        return mPaint;
    }

    public void setmPaint(Paint p) {
        mPaint = p;
    }

    /**
     * 画虚框子
     */
    class ScanAreaSet extends View {
        /**
         * 点 更新用临时点位
         */
        private Point _pBaseTopLeft;
        /**
         * Each draw points these at the very Point objects returned by getmTop/getmBot/getmCenter,
         * so moveCenter's in-place edits change mTop, mBot and mCenter directly.
         */
        private Point _pBaseBottomRight;
        private Point _pBaseCenter;
        /**
         * Handler notified after each redraw
         */
        public Handler redrawCBHandler = null;

        int _touchtime = 0;

        public ScanAreaSet(Context context) {
            super(context);
            final float scale = getResources().getDisplayMetrics().density;
            // The hotspot size is static, so each new view overwrites it for the whole class with
            // 40 dp converted to pixels at this display's density.
            SCAN_AREA_HOTSPOT_SIZE = (int) (SCAN_AREA_HOTSPOT_SIZE_DP * scale + 0.5f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * 回调
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // While a handle is being dragged, invalidate requests another frame and the phase
            // advances, so the dashed outline keeps animating until ACTION_UP sets mWhere back to
            // 2.
            if (bLongTouch && mWhere != 2) {
                invalidate();
                phase = phase + 2;
                if (phase > MAX_DASHEFFECT_PHASE) {
                    phase = 0;
                }
            }
            drawScanArea(canvas);
            if (redrawCBHandler != null) {
                redrawCBHandler.sendEmptyMessage(SCAN_REDRAWBITMAP);
            }
        }


        /**
         * 主回调
         */
        private synchronized void drawScanArea(Canvas canvas) {
            _pBaseTopLeft = getmTop();
            _pBaseBottomRight = getmBot();

            // The bitmap is rescaled to bmRectF's size and stored back before drawing at bmRectF's
            // top-left, so bmRectF must be set whenever a bitmap is.
            if (!isDisplayResult && getBm() != null) {
                EPLog.i("drawScanArea", "14");
                Bitmap bmp = getBm();
                RectF rectF = getBmRectF();
                bmp = Bitmap.createScaledBitmap(bmp, (int) rectF.width(), (int) rectF.height(), true);
                setBm(bmp);
                canvas.drawBitmap(bmp, getBmRectF().left, getBmRectF().top, null);
            }

            if (isDoctable) {
                // On the first draw after a size change, idle corners are drawn and the centre
                // point is picked up for later centre drags and the centre icon.
                if (isSetSize) {
                    drawNormalCorner(canvas);
                    _pBaseCenter = getmCenter();
                }

                Paint paint = new Paint();
                //移动的四个点
                if (bLongTouch && mWhere != 2) {
                    Path path = new Path();
                    path.addRect(_pBaseTopLeft.x, _pBaseTopLeft.y, _pBaseBottomRight.x, _pBaseBottomRight.y, Path.Direction.CW);

					/*
                     * You can define self-intervals
					 */
                    PathEffect effects = new DashPathEffect(new float[]{10, 2},
                            phase);

                    paint.setPathEffect(effects);
                    paint.setStrokeWidth(1.5f);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(path, paint);
                } else {

                    canvas.drawLine(_pBaseTopLeft.x, _pBaseTopLeft.y, _pBaseBottomRight.x, _pBaseTopLeft.y, getmPaint());
                    canvas.drawLine(_pBaseBottomRight.x, _pBaseTopLeft.y, _pBaseBottomRight.x, _pBaseBottomRight.y, getmPaint());
                    canvas.drawLine(_pBaseBottomRight.x, _pBaseBottomRight.y, _pBaseTopLeft.x, _pBaseBottomRight.y, getmPaint());
                    canvas.drawLine(_pBaseTopLeft.x, _pBaseBottomRight.y, _pBaseTopLeft.x, _pBaseTopLeft.y, getmPaint());
                }

                // During a long touch the dragged corner is drawn large by drawTheCornerImage.
                // Otherwise both corners are drawn small.
                if (bLongTouch) {
                    drawTheCornerImage(canvas, getmPaint());
                } else {
                    drawNormalCorner(canvas);
                }
            }

            // Runs only after drawing, so the mTop/mBot used by setupScanArea are those just
            // drawn. Clearing the flag keeps the conversion to once per size change.
            if (isSetSize) {
                setupScanArea();
                setSetSize(false);
            }
        }

        /**
         * For each screen status, picks which bracket shape goes on mTop (_pBaseTopLeft) and on
         * mBot. mWhere -1 enlarges mTop's bracket, 1 enlarges mBot's, and any other value draws
         * both small. For example, status 3 (mTop lower-right of mBot) puts a bottom-right bracket
         * on mTop and a top-left one on mBot.
         */
        private void drawTheCornerImage(Canvas canvas, Paint data) {

            switch (screenStatus) {
                case SCREEN_STATUS_TOPLEFT_BOTRIGHT:
                    if (mWhere != -1 && mWhere != 1) {
                        drawCornerTopLeft(canvas, _pBaseTopLeft);
                        drawCornerBotRight(canvas, _pBaseBottomRight);
                    } else if (mWhere == -1) {
                        drawCornerTopLeftMoving(canvas, _pBaseTopLeft);
                        drawCornerBotRight(canvas, _pBaseBottomRight);
                    } else {
                        drawCornerTopLeft(canvas, _pBaseTopLeft);
                        drawCornerBotRightMoving(canvas, _pBaseBottomRight);
                    }
                    break;
                case SCREEN_STATUS_BOTLEFT_TOPRIGHT:
                    if (mWhere != -1 && mWhere != 1) {
                        drawCornerBotLeft(canvas, _pBaseTopLeft);
                        drawCornerTopRight(canvas, _pBaseBottomRight);
                    } else if (mWhere == -1) {
                        drawCornerBotLeftMoving(canvas, _pBaseTopLeft);
                        drawCornerTopRight(canvas, _pBaseBottomRight);
                    } else {
                        drawCornerBotLeft(canvas, _pBaseTopLeft);
                        drawCornerTopRightMoving(canvas, _pBaseBottomRight);
                    }
                    break;
                case SCREEN_STATUS_BOTRIGHT_TOPLEFT:
                    if (mWhere != -1 && mWhere != 1) {
                        drawCornerBotRight(canvas, _pBaseTopLeft);
                        drawCornerTopLeft(canvas, _pBaseBottomRight);
                    } else if (mWhere == -1) {
                        drawCornerBotRightMoving(canvas, _pBaseTopLeft);
                        drawCornerTopLeft(canvas, _pBaseBottomRight);
                    } else {
                        drawCornerBotRight(canvas, _pBaseTopLeft);
                        drawCornerTopLeftMoving(canvas, _pBaseBottomRight);
                    }
                    break;
                case SCREEN_STATUS_TOPRIGHT_BOTLEFT:
                    if (mWhere != -1 && mWhere != 1) {
                        drawCornerTopRight(canvas, _pBaseTopLeft);
                        drawCornerBotLeft(canvas, _pBaseBottomRight);
                    } else if (mWhere == -1) {
                        drawCornerTopRightMoving(canvas, _pBaseTopLeft);
                        drawCornerBotLeft(canvas, _pBaseBottomRight);
                    } else {
                        drawCornerTopRight(canvas, _pBaseTopLeft);
                        drawCornerBotLeftMoving(canvas, _pBaseBottomRight);
                    }
                    break;
                case 0:
                default:
                    break;
            }
            // The centre icon is decoded only when a centre drag starts and then cached in
            // bmCenter, which ACTION_UP clears. It is drawn centred on _pBaseCenter.
            if (bLongTouch) {
                EPLog.i(getLocalClassName(), "mWhere = " + mWhere);
                if (mWhere == 0 && bmCenter == null) {
                    bmCenter = BitmapFactory.decodeResource(getResources(), R.drawable.area_center, _bmOption);
                }
                if (bmCenter != null) {
                    if (_pBaseCenter == null) {
                        _pBaseCenter = getmCenter();
                    }
                    // Offsets use integer division before scaling. For example, a 41-px-wide icon
                    // with inSampleSize 2 is shifted left by 20 * 2 = 40.
                    if (inSampleSize != 0) {
                        canvas.drawBitmap(bmCenter, _pBaseCenter.x - bmCenter.getWidth() / 2 * getInSampleSize(), _pBaseCenter.y - bmCenter.getHeight() / 2 * getInSampleSize(), null);
                    } else {
                        canvas.drawBitmap(bmCenter, _pBaseCenter.x - bmCenter.getWidth() / 2, _pBaseCenter.y - bmCenter.getHeight() / 2, null);
                    }
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            //doc
            if (isDoctable) {
                // A new Point is created per event, so storing it as mTop or mBot in a later move
                // does not share it with the next event.
                Point m = new Point((int) event.getX(), (int) event.getY());
                setmTouch(m);
                // The orientation is recomputed on every event, since a drag can carry mTop past
                // mBot and flip which corner it is.
                detectTheScreenStatus();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setmWhere(2);
                        detectTheTouchPoint();
                        // Reference point for moveCenter. It is replaced on each centre move, so
                        // it holds the previous touch, not the first.
                        setmFirstTouch(m);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves change the selection only while bLongTouch is true.
                        if (bLongTouch) {
                            moveTheTouchPoint();
                        }
                        break;
                    // Ends the gesture by clearing the handle, dropping the cached centre icon and
                    // resetting the dash. It then commits the selection through setupScanArea
                    // before leaving long-touch mode.
                    case MotionEvent.ACTION_UP:
                        setmWhere(2);
                        setBmCenter(null);
                        phase = 0;
                        _touchtime = 0;

                        setupScanArea();
                        bLongTouch = false;
                        break;
                    default:
                        // Actions other than down, move and up return false without a redraw.
                        return false;
                }
                postInvalidate();
            }
            //非doc
            else {
                return true;
            }
            return true;
        }

        /**
         * Applies the current touch to the handle chosen in mWhere. It then copies the result into
         * both the Point fields and the PointInfo copies that setupScanArea reads. With mWhere 2
         * nothing moves, but the values are still written back.
         */
        public void moveTheTouchPoint() {
            switch (getmWhere()) {
                case -1: {
                    _pBaseTopLeft = getmTouch();
                    _pBaseCenter = calculateTheCenterPoint(_pBaseTopLeft, _pBaseBottomRight);
                    break;
                }

                case 0: {
                    // moveCenter edits the shared points in place and needs _pBaseCenter to be
                    // non-null, which drawScanArea or drawTheCornerImage set beforehand.
                    moveCenter();
                    setmCenter(_pBaseCenter);
                    break;
                }

                case 1: {
                    _pBaseBottomRight = getmTouch();
                    _pBaseCenter = calculateTheCenterPoint(_pBaseTopLeft, _pBaseBottomRight);
                    break;
                }
                default:
                    break;
            }
            // 更新领域的边缘的值
            setmTop(_pBaseTopLeft);
            setmBot(_pBaseBottomRight);
            setPiBaseTop(new PointInfo(_pBaseTopLeft.x, _pBaseTopLeft.y));
            setPiBaseBot(new PointInfo(_pBaseBottomRight.x, _pBaseBottomRight.y));

            setmCenter(_pBaseCenter);
        }

        /**
         * Shifts both corners and the centre by the distance since the previous touch. For
         * example, previous (100,100) and current (110,95) shift everything by (+10,-5). Updating
         * the reference afterwards keeps the next move incremental.
         */
        private void moveCenter() {
            Point _pFirstPoint = getmFirstTouch();
            Point _pkeepToucePoint = getmTouch();

            int offsetX = _pkeepToucePoint.x - _pFirstPoint.x;
            int offsetY = _pkeepToucePoint.y - _pFirstPoint.y;
            _pBaseTopLeft.x += offsetX;
            _pBaseTopLeft.y += offsetY;
            _pBaseBottomRight.x += offsetX;
            _pBaseBottomRight.y += offsetY;

            _pBaseCenter.x += offsetX;
            _pBaseCenter.y += offsetY;

            setmFirstTouch(_pkeepToucePoint);
        }

        /**
         * Draws the small brackets for the current orientation on mTop and mBot. Status 1 shares
         * the default branch.
         */
        private void drawNormalCorner(Canvas canvas) {
            switch (screenStatus) {
                case SCREEN_STATUS_BOTLEFT_TOPRIGHT:
                    drawCornerBotLeft(canvas, getmTop());
                    drawCornerTopRight(canvas, getmBot());
                    break;
                case SCREEN_STATUS_BOTRIGHT_TOPLEFT:
                    drawCornerBotRight(canvas, getmTop());
                    drawCornerTopLeft(canvas, getmBot());
                    break;
                case SCREEN_STATUS_TOPRIGHT_BOTLEFT:
                    drawCornerTopRight(canvas, getmTop());
                    drawCornerBotLeft(canvas, getmBot());
                    break;
                case SCREEN_STATUS_TOPLEFT_BOTRIGHT:
                default:
                    drawCornerTopLeft(canvas, getmTop());
                    drawCornerBotRight(canvas, getmBot());
                    break;
            }
        }

        /**
         * Each bracket is two bars just outside the corner, so the frame line stays visible. For p
         * = (100,100) this draws (94,94)-(154,100) and (94,94)-(100,154).
         */
        private void drawCornerTopLeft(Canvas canvas, Point p) {
            canvas.drawRect(p.x - LINE_CORNER_SMALL, p.y - LINE_CORNER_SMALL, p.x + LINE_CORNER_SMALL_WIDTH - LINE_CORNER_SMALL, p.y, getmPaint());
            canvas.drawRect(p.x - LINE_CORNER_SMALL, p.y - LINE_CORNER_SMALL, p.x, p.y + LINE_CORNER_SMALL_WIDTH - LINE_CORNER_SMALL, getmPaint());
        }

        /**
         * For p = (100,100) this draws (46,100)-(106,106) and (100,46)-(106,106).
         */
        private void drawCornerBotRight(Canvas canvas, Point p) {
            canvas.drawRect(p.x - LINE_CORNER_SMALL_WIDTH + LINE_CORNER_SMALL, p.y, p.x + LINE_CORNER_SMALL, p.y + LINE_CORNER_SMALL, getmPaint());
            canvas.drawRect(p.x, p.y - LINE_CORNER_SMALL_WIDTH + LINE_CORNER_SMALL, p.x + LINE_CORNER_SMALL, p.y + LINE_CORNER_SMALL, getmPaint());
        }

        private void drawCornerBotLeft(Canvas canvas, Point p) {
            canvas.drawRect(p.x - LINE_CORNER_SMALL, p.y, p.x + LINE_CORNER_SMALL_WIDTH - LINE_CORNER_SMALL, p.y + LINE_CORNER_SMALL, getmPaint());
            canvas.drawRect(p.x - LINE_CORNER_SMALL, p.y - LINE_CORNER_SMALL_WIDTH + LINE_CORNER_SMALL, p.x, p.y + LINE_CORNER_SMALL, getmPaint());
        }

        private void drawCornerTopRight(Canvas canvas, Point p) {
            canvas.drawRect(p.x - LINE_CORNER_SMALL_WIDTH + LINE_CORNER_SMALL, p.y - LINE_CORNER_SMALL, p.x + LINE_CORNER_SMALL, p.y, getmPaint());
            canvas.drawRect(p.x, p.y - LINE_CORNER_SMALL, p.x + LINE_CORNER_SMALL, p.y + LINE_CORNER_SMALL_WIDTH - LINE_CORNER_SMALL, getmPaint());
        }

        /**
         * Same layout as drawCornerTopLeft with the large sizes. For p = (100,100) this draws
         * (82,82)-(232,100) and (82,82)-(100,232).
         */
        private void drawCornerTopLeftMoving(Canvas canvas, Point p) {
            canvas.drawRect(p.x - LINE_CORNER_BIG, p.y - LINE_CORNER_BIG, p.x + LINE_CORNER_BIG_WIDTH - LINE_CORNER_BIG, p.y, getmPaint());
            canvas.drawRect(p.x - LINE_CORNER_BIG, p.y - LINE_CORNER_BIG, p.x, p.y + LINE_CORNER_BIG_WIDTH - LINE_CORNER_BIG, getmPaint());
        }

        private void drawCornerBotRightMoving(Canvas canvas, Point p) {
            canvas.drawRect(p.x - LINE_CORNER_BIG_WIDTH + LINE_CORNER_BIG, p.y, p.x + LINE_CORNER_BIG, p.y + LINE_CORNER_BIG, getmPaint());
            canvas.drawRect(p.x, p.y - LINE_CORNER_BIG_WIDTH + LINE_CORNER_BIG, p.x + LINE_CORNER_BIG, p.y + LINE_CORNER_BIG, getmPaint());
        }

        private void drawCornerBotLeftMoving(Canvas canvas, Point p) {
            canvas.drawRect(p.x - LINE_CORNER_BIG, p.y, p.x + LINE_CORNER_BIG_WIDTH - LINE_CORNER_BIG, p.y + LINE_CORNER_BIG, getmPaint());
            canvas.drawRect(p.x - LINE_CORNER_BIG, p.y - LINE_CORNER_BIG_WIDTH + LINE_CORNER_BIG, p.x, p.y + LINE_CORNER_BIG, getmPaint());
        }

        private void drawCornerTopRightMoving(Canvas canvas, Point p) {
            canvas.drawRect(p.x - LINE_CORNER_BIG_WIDTH + LINE_CORNER_BIG, p.y - LINE_CORNER_BIG, p.x + LINE_CORNER_BIG, p.y, getmPaint());
            canvas.drawRect(p.x, p.y - LINE_CORNER_BIG, p.x + LINE_CORNER_BIG, p.y + LINE_CORNER_BIG_WIDTH - LINE_CORNER_BIG, getmPaint());
        }
    }

    /**
     * 括ってる黒み枠の画線
     */
    class ScanAreaBackground extends View {

        /**
         * The constructor casts its context to this type, so the view can only be built from a
         * ScanActivity. Every size change is forwarded to onScanAreaSizeChange.
         */
        ScanActivity mScanActivity;

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mScanActivity.onScanAreaSizeChange();
        }

        // 画面のフォントの大小調整用意
        Paint _paint, _textPaint;
        String text;

        /**
         * Wraps text to 90% of the base width with breakText and adds up the line heights. It then
         * draws the block centred vertically, starting 5% in from the base's left edge. For
         * example, base x 100..500 gives a wrap width of 360 and a text x of 120.
         */
        void drawTextInCanvas(Canvas canvas) {
            String str1 = new String();
            int textHeight = 0;
            float maxTextWidth = (getmBaseBot().x - getmBaseTop().x) * 0.9f;
            float maxWindowHeight = (float) (getmBaseBot().y - getmBaseTop().y);
            Rect rect = new Rect();
            int index = 0;
            int len = text.length();
            while (index < len) {
                int count = _textPaint.breakText(text.substring(index, len), true, maxTextWidth, null);
                String tempStr = text.substring(index, index + count);
                _textPaint.getTextBounds(tempStr, 0, tempStr.length(), rect);
                textHeight += rect.height();
                str1 += tempStr + "\n";
                index += count;
            }
            int scanAreaLeftX = (int) (getmBaseTop().x + (getmBaseBot().x - getmBaseTop().x) * 0.05f);
            // drawText positions by baseline, so this y is the first line's baseline. Each later
            // line moves down by the measured height of the line above.
            int scanAreaLeftY = (int) (getmBaseTop().y + maxWindowHeight / 2 - textHeight / 2);
            int spaceY = 0;
            String[] tempStr = str1.split("\n");
            for (int i = 0; i < tempStr.length; i++) {
                canvas.drawText(tempStr[i], scanAreaLeftX, scanAreaLeftY + spaceY, _textPaint);
                _textPaint.getTextBounds(tempStr[i], 0, tempStr[i].length(), rect);
                spaceY += rect.height();
            }
        }

        /**
         * When true, drawTheDefaultBackground paints only the white bed without the hint text.
         */
        boolean hideText;

        public void hideText(boolean bHide) {
            hideText = bHide;
        }

        /**
         * 初始化
         */
        public ScanAreaBackground(Context context) {
            super(context);
            mScanActivity = (ScanActivity) context;
            _paint = new Paint();
            _paint.setColor(Color.WHITE);
            // shadow around the scan area
            _paint.setShadowLayer(5.5f, 6, 6, getResources().getColor(R.color.light_gray));

            _textPaint = new Paint();
            _textPaint.setColor(getResources().getColor(R.color.light_gray));
            _textPaint.setAntiAlias(true);//消除锯齿
            _textPaint.setTextAlign(Paint.Align.LEFT);//对齐次序left-->right
            // Text size is copied from a fresh EditText, so the hint uses that widget's default
            // text size.
            EditText edittext = new EditText(getContext());
            float textSize = edittext.getTextSize();
            _textPaint.setTextSize(textSize);
            text = ScanBaseView.this.getString(R.string.str_msg_scan_viewbase);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawTheDefaultBackground(canvas);
        }

        //draw background
        private void drawTheDefaultBackground(Canvas canvas) {
            // The bed is the base rectangle filled white with the shadow paint.
            canvas.drawRect(getmBaseTop().x, getmBaseTop().y, getmBaseBot().x, getmBaseBot().y, _paint);
            if (!hideText) {
                drawTextInCanvas(canvas);
            }
        }
    }

    /**
     * Mutable pair of double coordinates. toString always uses a US locale with two decimals, for
     * example "(12.50,3.00)".
     */
    class PointInfo {
        private double x, y;

        public PointInfo(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "(%.2f,%.2f)", x, y);
        }
    }

    public void setListSavedJPGFilePath(ArrayList<String> listSavedJPGFilePath) {
        this.listSavedJPGFilePath = listSavedJPGFilePath;
    }

    public ArrayList<String> getListSavedJPGFilePath() {
        return listSavedJPGFilePath;
    }

    public double getMaxScanHeightOnScreen() {
        return maxScanHeightOnScreen;
    }

    public void setMaxScanHeightOnScreen(double maxScanHeight) {
        this.maxScanHeightOnScreen = maxScanHeight;
    }

    public double getMaxScanWidthOnScreen() {
        return maxScanWidthOnScreen;
    }

    public void setMaxScanWidthOnScreen(double maxScanWidth) {
        this.maxScanWidthOnScreen = maxScanWidth;
    }

    /**
     * Creates escan with its job flag cleared, an empty options object for decoding the centre
     * icon, a 2-px black paint shared by frame and corners, and an empty saved-path list.
     */
    public ScanBaseView() {
        escan = new escanLib();
        this.escan.setJobDone(false);
        _bmOption = new BitmapFactory.Options();

        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setStrokeWidth(2);
            mPaint.setColor(Color.BLACK);
        }
        listSavedJPGFilePath = new ArrayList<>();
    }

    /**
     * Sets mWhere from mTouch. Inside the selection, a touch within the hotspot of mTop gives -1,
     * within the hotspot of mBot gives 1, and anything else gives 0 for a centre drag. The y test
     * is signed toward the rectangle's inside for each orientation. For example, with status 1,
     * mTop (100,100) and hotspot 40, a touch at (120,130) gives -1.
     */
    public void detectTheTouchPoint() {
        if (mTouch.x <= Math.max(mTop.x, mBot.x)
                && mTouch.x >= Math.min(mTop.x, mBot.x)
                && mTouch.y <= Math.max(mTop.y, mBot.y)
                && mTouch.y >= Math.min(mTop.y, mBot.y)) {
            EPLog.i(getLocalClassName(), "touche in");
            if (mTop.x < mBot.x && mTop.y < mBot.y) {
                if (Math.abs(mTouch.x - mTop.x) < SCAN_AREA_HOTSPOT_SIZE
                        && (mTouch.y - mTop.y) < SCAN_AREA_HOTSPOT_SIZE) {
                    mWhere = -1;
                } else if (Math.abs(mBot.x - mTouch.x) < SCAN_AREA_HOTSPOT_SIZE
                        && (mBot.y - mTouch.y) < SCAN_AREA_HOTSPOT_SIZE) {
                    mWhere = 1;
                } else {
                    mWhere = 0;
                }
            } else if (mTop.x < mBot.x && mTop.y > mBot.y) {
                if (Math.abs(mTouch.x - mTop.x) < SCAN_AREA_HOTSPOT_SIZE
                        && (mTop.y - mTouch.y) < SCAN_AREA_HOTSPOT_SIZE) {
                    mWhere = -1;
                } else if (Math.abs(mBot.x - mTouch.x) < SCAN_AREA_HOTSPOT_SIZE
                        && (mTouch.y - mBot.y) < SCAN_AREA_HOTSPOT_SIZE) {
                    mWhere = 1;
                } else {
                    mWhere = 0;
                }
            } else if (mTop.x > mBot.x && mTop.y > mBot.y) {
                if (Math.abs(mTop.x - mTouch.x) < SCAN_AREA_HOTSPOT_SIZE
                        && (mTop.y - mTouch.y) < SCAN_AREA_HOTSPOT_SIZE) {
                    mWhere = -1;
                } else if (Math.abs(mTouch.x - mBot.x) < SCAN_AREA_HOTSPOT_SIZE
                        && (mTouch.y - mBot.y) < SCAN_AREA_HOTSPOT_SIZE) {
                    mWhere = 1;
                } else {
                    mWhere = 0;
                }
            } else {
                if (Math.abs(mTop.x - mTouch.x) < SCAN_AREA_HOTSPOT_SIZE
                        && (mTouch.y - mTop.y) < SCAN_AREA_HOTSPOT_SIZE) {
                    mWhere = -1;
                } else if (Math.abs((mTouch.x - mBot.x)) < SCAN_AREA_HOTSPOT_SIZE
                        && (mBot.y - mTouch.y) < SCAN_AREA_HOTSPOT_SIZE) {
                    mWhere = 1;
                } else {
                    mWhere = 0;
                }
            }
        } else {
            EPLog.i(getLocalClassName(), "touche out");
            // Outside the selection, the touch must be within the hotspot of a vertical edge and
            // of a horizontal edge, which means near a corner, or mWhere becomes 2 and moves are
            // ignored. For example, rectangle from (100,100) and touch (80,90): |100 - 80| = 20
            // and |100 - 90| = 10 pass, then |80 - 100| < 40 gives -1.
            if ((Math.abs(Math.min(mTop.x, mBot.x) - mTouch.x) < SCAN_AREA_HOTSPOT_SIZE
                    || Math.abs((mTouch.x - Math.max(mTop.x, mBot.x))) < SCAN_AREA_HOTSPOT_SIZE)
                    && (Math.abs(Math.min(mTop.y, mBot.y) - mTouch.y) < SCAN_AREA_HOTSPOT_SIZE
                    || Math.abs(mTouch.y - Math.max(mTop.y, mBot.y)) < SCAN_AREA_HOTSPOT_SIZE)) {
                if (mTop.x < mBot.x && mTop.y < mBot.y) {
                    if (mTouch.x < mTop.x && Math.abs(mTouch.y - mTop.y) < SCAN_AREA_HOTSPOT_SIZE
                            || Math.abs(mTouch.x - mTop.x) < SCAN_AREA_HOTSPOT_SIZE) {
                        mWhere = -1;
                    } else if (mTouch.x > mBot.x && Math.abs(mTouch.y - mBot.y) < SCAN_AREA_HOTSPOT_SIZE
                            || Math.abs(mBot.x - mTouch.x) < SCAN_AREA_HOTSPOT_SIZE) {
                        mWhere = 1;
                    } else {
                        mWhere = 0;
                    }
                } else if (mTop.x < mBot.x && mTop.y > mBot.y) {
                    if (mTouch.x < mTop.x && Math.abs(mTouch.y - mTop.y) < SCAN_AREA_HOTSPOT_SIZE
                            || Math.abs(mTouch.x - mTop.x) < SCAN_AREA_HOTSPOT_SIZE) {
                        mWhere = -1;
                    } else if (mTouch.x > mBot.x && Math.abs(mTouch.y - mBot.y) < SCAN_AREA_HOTSPOT_SIZE
                            || Math.abs(mBot.x - mTouch.x) < SCAN_AREA_HOTSPOT_SIZE) {
                        mWhere = 1;
                    } else {
                        mWhere = 0;
                    }
                } else if (mTop.x > mBot.x && mTop.y > mBot.y) {
                    if (mTouch.x > mTop.x && Math.abs(mTouch.y - mTop.y) < SCAN_AREA_HOTSPOT_SIZE
                            || Math.abs(mTop.x - mTouch.x) < SCAN_AREA_HOTSPOT_SIZE) {
                        mWhere = -1;
                    } else if (mTouch.x < mBot.x && Math.abs(mTouch.y - mBot.y) < SCAN_AREA_HOTSPOT_SIZE
                            || Math.abs(mTouch.x - mBot.x) < SCAN_AREA_HOTSPOT_SIZE) {
                        mWhere = 1;
                    } else {
                        mWhere = 0;
                    }
                } else {
                    if (mTouch.x > mTop.x && Math.abs(mTouch.y - mTop.y) < SCAN_AREA_HOTSPOT_SIZE
                            || Math.abs(mTop.x - mTouch.x) < SCAN_AREA_HOTSPOT_SIZE) {
                        mWhere = -1;
                    } else if (mTouch.x < mBot.x && Math.abs(mTouch.y - mBot.y) < SCAN_AREA_HOTSPOT_SIZE
                            || Math.abs(mTouch.x - mBot.x) < SCAN_AREA_HOTSPOT_SIZE) {
                        mWhere = 1;
                    } else {
                        mWhere = 0;
                    }
                }
            } else {
                mWhere = 2;
            }
        }
    }

    /**
     * Classifies mTop relative to mBot. Only the first three statuses need strict inequalities, so
     * equal x or equal y coordinates always fall through to status 4.
     */
    public void detectTheScreenStatus() {
        if (mTop.x < mBot.x
                && mTop.y < mBot.y) {
            screenStatus = SCREEN_STATUS_TOPLEFT_BOTRIGHT;
        } else if (mTop.x < mBot.x
                && mTop.y > mBot.y) {
            screenStatus = SCREEN_STATUS_BOTLEFT_TOPRIGHT;
        } else if (mTop.x > mBot.x
                && mTop.y > mBot.y) {
            screenStatus = SCREEN_STATUS_BOTRIGHT_TOPLEFT;
        } else {
            screenStatus = SCREEN_STATUS_TOPRIGHT_BOTLEFT;
        }
    }
}
