/*
 * Shows a page bitmap for interactive correction in four modes: dragging four crop corners,
 * pinch-zooming and panning, a blinking border around the whole image, and painting strokes into
 * an alpha mask. Geometry is kept per screen orientation (portrait 0, landscape 1) and per mode in
 * a Data tree, so onSizeChanged can carry corners, zoom, pan and strokes across rotations. Each
 * draw first refits the bitmap through GetPreviewImage, which refreshes the base scale, the
 * offsets and the corner touch areas, then dispatches by mode, as touch handling does. Worker
 * threads post to Handlers to clear a corner selection and to keep dashed edges blinking.
 */
package com.epson.cameracopy.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;

import epson.common.Utils;
import epson.common.helper.DisplayCompat;

import java.util.ArrayList;
import java.util.List;

// 補正調整View
public class ImageCollectView extends View {
    /**
     * Sizes in this group are in density-independent units. init multiplies each one by the
     * display density, so 1.0 becomes 3 px at density 3.
     */
    private static final float DRAG_EDGE_STROKE_WIDTH = 1.0f;
    /**
     * Text size for mPaintTextMessage. init also scales it by density, so 10 gives 20 px at
     * density 2.
     */
    private static final float MESSAGE_TEXT_SIZE = 10.0f;
    // ドラッグするストロークの幅
    private static final float STROKE_WIDTH_DRAG_PATH = 20.0f;
    // 補正調整状態
    // 丸のアイドル
    private static final int TOUCH_STATE_IDOLE = -1;
    // ドラッグ中
    private static final int TOUCH_STATE_DOWN_MOVE = 0;
    // ドラッグ終了
    private static final int TOUCH_STATE_UP = 1;
    // 丸の半径
    private static final float RADIUS_CROP_CIRCLE = 16.0f;
    // 表示モード
    public static final int VIEW_MODE_CROP_IMAGE = 0;
    /**
     * The mode values double as indices into the four-slot arrays mPointViewMargine and ddp. The
     * values 0 and 1 are also reused as indices into two-slot arrays. In mPointMoveDeff and
     * mScale, slot VIEW_MODE_CROP_IMAGE holds the previous or last accepted value and slot
     * VIEW_MODE_ENHANCE_TEXT holds the current one. mBaseScale[VIEW_MODE_ENHANCE_TEXT] holds the
     * fit scale.
     */
    public static final int VIEW_MODE_ENHANCE_TEXT = 1;
    /**
     * Shows the image with a blinking dashed border. TouchEventColorAdjustmentAll has an empty
     * body, so touches change nothing in this mode.
     */
    public static final int VIEW_MODE_COLOR_ADJUSTMENT_ALL = 2;
    /**
     * Lets the user paint strokes that are recorded into mBitmapMask. Each SetViewMode call with
     * this value discards the strokes of the current orientation.
     */
    public static final int VIEW_MODE_COLOR_ADJUSTMENT_PART = 3;
    // 余白
    private static final float VIEW_MARGINE = 6.0f;
    // 縮小率
    private static final float SCALE_RANGE_MIN = 1.0f;
    // 拡大率
    private static final float SCALE_RANGE_MAX = 4.0f;
    // 画面回転時パラメータ設定
    private int mOrient = 0; // 画面向き(0:縦向き 1:横向き)
    // 画面回転時パラメータ変換
    private int[] INVERT = {1, 0};
    // 各画面モードごとのデータ
    private Data mData = null;
    // プレビュー画像
    private Bitmap mBitmapImage = null;
    // マスク画像
    private Bitmap mBitmapMask = null;		//部分補正の輝度補正を行うため、ポリゴン描画に合わせて輝度が必要な部分がｱﾙﾌｧに記録されるﾋﾞｯﾄﾏｯﾌﾟ
    /**
     * Canvas that draws into mBitmapMask. It is created and dropped together with the mask. While
     * it is null, DrawColorAdjustmentPart skips both the mask recording and the handler message.
     */
    private Canvas mCanvasMask = null;
    // DashPathEffect
    private PathEffectData mPathEffectData = null;
    // 表示モード
    private int mViewMode = VIEW_MODE_CROP_IMAGE;
    // コンテキスト
    private Context mContext = null;
    // ハンドラ
    private Handler mHandlerAvtivity = null;
    // プレビュー撮影時の領域取得フラグ
    private boolean mGetCropPoint = false;
    // タッチ用クラス
    private GestureDetector mGestureDetector = null;
    /**
     * Receives only events with two or more pointers, and only in enhance text mode, from
     * TouchEventEnhanceText.
     */
    private ScaleGestureDetector mScaleGestureDetector = null;

    //ScaleGestureListener
    private final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureDetector =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                // Adds nothing at the start of a pinch. The default return lets the gesture
                // continue into onScale.
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return super.onScaleBegin(detector);
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // getScaleFactor is the span ratio since the previous scale event, so SetScale
                    // multiplies it into the stored zoom on each call. Factors 1.25 then 1.2 take
                    // a zoom of 1.0 to 1.5. Clamping to the allowed range happens in SetScale, and
                    // the pan is corrected during the next draw.
                    SetScale(detector.getScaleFactor());
                    invalidate();
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    // The final event's factor is applied too, so the zoom matches the last finger
                    // span.
                    SetScale(detector.getScaleFactor());
                    invalidate();
                    super.onScaleEnd(detector);
                }
            };

    //SimpleOnGestureListener
    private final GestureDetector.SimpleOnGestureListener onGestureDetectorListener =
            new GestureDetector.SimpleOnGestureListener() {
                // Double tap resets pan and zoom for the current mode and orientation. The true
                // argument forces this even in enhance text mode, where setting a new bitmap alone
                // keeps the zoom.
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // 画像を初期位置と縮尺に戻す
                    ResetScalePos(true);
                    invalidate();
                    return super.onDoubleTap(e);
                }

                // This callback and the ones below only defer to the defaults, so double tap is
                // the only gesture here with an effect.
                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return super.onDoubleTapEvent(e);
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    return super.onDown(e);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                    return super.onScroll(e1, e2, distanceX, distanceY);
                }

                @Override
                public void onShowPress(MotionEvent e) {
                    super.onShowPress(e);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return super.onSingleTapConfirmed(e);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return super.onSingleTapUp(e);
                }
            };

    //////////////////////////////////////////////////////////////////////////////////
    //
    //		public
    //

    /**
     * コンストラクタ
     */
    public ImageCollectView(Context context) {
        super(context);
        // Layout editors create the view without a running Activity, so init is skipped there
        // because it casts the context to Activity. mData then stays null and onDraw draws
        // nothing.
        if (!isInEditMode()) {
            // アプリ実行
            init(context);
        }
    }

    /**
     * コンストラクタ
     */
    public ImageCollectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same edit-mode guard as the one-argument constructor.
        if (!isInEditMode()) {
            // アプリ実行
            init(context);
        }
    }

    /**
     * コンストラクタ
     */
    public ImageCollectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Same edit-mode guard as the one-argument constructor.
        if (!isInEditMode()) {
            // アプリ実行
            init(context);
        }
    }

    /**
     * 初期設定
     */
    private void init(Context context) {
        // コンテキストの保存
        mContext = context;
        // 画面の密度を取得
        DisplayMetrics dm = new DisplayMetrics();
        // The context must be an Activity. Any other context fails this cast, and the view cannot
        // be constructed.
        Activity activity = (Activity) context;
        Display displayCompat = DisplayCompat.getDisplayCompat(activity.getWindowManager(),activity);
        // The density from these display metrics converts every dp constant below to pixels.
        displayCompat.getMetrics(dm);
        // パラメータ設定
        final float DENSITY = dm.density;
        // These locals shadow the class constants with pixel values. For example, the crop circle
        // radius becomes 32 px at density 2.
        final float RADIUS_CROP_CIRCLE = ImageCollectView.RADIUS_CROP_CIRCLE * DENSITY;
        final float SCALE_RANGE_VIEW_MARGINE = ImageCollectView.VIEW_MARGINE * DENSITY;
        final float DRAG_EDGE_STROKE_WIDTH = ImageCollectView.DRAG_EDGE_STROKE_WIDTH * DENSITY;
        final float COLOR_ADJUST_DRAG_STROKE_WIDTH = ImageCollectView.STROKE_WIDTH_DRAG_PATH * DENSITY;
        // データ設定
        mData = new Data();
        // Stored in pixels. DrawColorAdjustmentPart multiplies it by the base scale for on-screen
        // strokes, and GetBcscStrokeWidth returns it unchanged.
        mData.mStrokeWidth = COLOR_ADJUST_DRAG_STROKE_WIDTH;
        mData.mRadiusCropCircle = RADIUS_CROP_CIRCLE;
        // Crop mode adds the circle radius to the margin, so a corner circle centered on the image
        // edge still fits inside the view. At density 2 the inset is 32 + 12 = 44 px per side,
        // while the other modes use 12 px.
        mData.mPointViewMargine[VIEW_MODE_CROP_IMAGE] = new PointF(RADIUS_CROP_CIRCLE + SCALE_RANGE_VIEW_MARGINE, RADIUS_CROP_CIRCLE + SCALE_RANGE_VIEW_MARGINE);
        mData.mPointViewMargine[VIEW_MODE_ENHANCE_TEXT] = new PointF(SCALE_RANGE_VIEW_MARGINE, SCALE_RANGE_VIEW_MARGINE);
        mData.mPointViewMargine[VIEW_MODE_COLOR_ADJUSTMENT_ALL] = new PointF(SCALE_RANGE_VIEW_MARGINE, SCALE_RANGE_VIEW_MARGINE);
        mData.mPointViewMargine[VIEW_MODE_COLOR_ADJUSTMENT_PART] = new PointF(SCALE_RANGE_VIEW_MARGINE, SCALE_RANGE_VIEW_MARGINE);
        // magenta
        mData.mPaintView.setStyle(Paint.Style.STROKE);
        mData.mPaintView.setColor(0xFFFF00FF);
        mData.mPaintView.setStrokeWidth(2);
        // yellow
        mData.mPaintImageArea.setStyle(Paint.Style.STROKE);
        mData.mPaintImageArea.setColor(0xFFFFFF00);
        // blue
        mData.mPaintPreviewImage.setStyle(Paint.Style.STROKE);
        mData.mPaintPreviewImage.setColor(0xFF0000FF);
        // green
        mData.mPaintCropLine.setStyle(Paint.Style.STROKE);
        mData.mPaintCropLine.setColor(0xFF00FF00);
        mData.mPaintCropLine.setStrokeWidth(2);
        mData.mPaintCropCircleSelect.setStyle(Paint.Style.STROKE);
        mData.mPaintCropCircleSelect.setColor(0xFFFFFFFF);
        mData.mPaintCropCircleSelect.setStrokeWidth(2);
        // orange
        mData.mPaintCropCircleDeselected.setStyle(Paint.Style.FILL);
        // Alpha 128 of 255 makes the fill of an unselected corner about half transparent.
        mData.mPaintCropCircleDeselected.setColor(Color.argb(128, 235, 97, 16));
        mData.mPaintCropCircleDeselectedBorder.setStyle(Paint.Style.STROKE);
        mData.mPaintCropCircleDeselectedBorder.setColor(0xFFFFFFFF);
        mData.mPaintCropCircleDeselectedBorder.setStrokeWidth(2);
        ///////////////////////////////////////////////////////////////////////////////
        // color adjust dragging on path
        mData.mPaintDragOn.setStyle(Paint.Style.STROKE);
        // Alpha 76 of 255 is about 30 percent opacity, so the image stays visible under the stroke
        // being drawn.
        mData.mPaintDragOn.setColor(Color.argb(76, 0, 255, 0));
        mData.mPaintDragOn.setStrokeWidth(COLOR_ADJUST_DRAG_STROKE_WIDTH);
        // Round caps give stroke ends, and the tiny square that replaces a single tap, a round dot
        // shape.
        mData.mPaintDragOn.setStrokeCap(Paint.Cap.ROUND);
        // color adjust dragging off path
        mData.mPaintDragOff.setStyle(Paint.Style.STROKE);
        mData.mPaintDragOff.setColor(Color.argb(76, 0, 0, 255));
        mData.mPaintDragOff.setStrokeWidth(COLOR_ADJUST_DRAG_STROKE_WIDTH);
        mData.mPaintDragOff.setStrokeCap(Paint.Cap.ROUND);
        // color adjust dragging mask path
        mData.mPaintDragMask.setStyle(Paint.Style.STROKE);
        // Opaque white gives painted areas of the mask full alpha. Untouched pixels keep the zero
        // alpha of a newly created ARGB_8888 bitmap.
        mData.mPaintDragMask.setColor(Color.WHITE);
        // Unlike mPaintDragOn, this width is never rescaled. The mask is drawn in bitmap pixels,
        // where a stroke is exactly this many pixels wide.
        mData.mPaintDragMask.setStrokeWidth(COLOR_ADJUST_DRAG_STROKE_WIDTH);
        mData.mPaintDragMask.setStrokeCap(Paint.Cap.ROUND);
        // color adjust dragging path edge
        mData.mPaintDragEdge.setStyle(Paint.Style.STROKE);
        mData.mPaintDragEdge.setColor(Color.RED);
        // Thin red outline for the mask edge polygons and for the whole-image border. Its
        // PathEffect is replaced on each draw, which makes it blink.
        mData.mPaintDragEdge.setStrokeWidth(DRAG_EDGE_STROKE_WIDTH);
        ///////////////////////////////////////////////////////////////////////////////
        mData.mPaintCropTapArea.setStyle(Paint.Style.STROKE);
        mData.mPaintCropTapArea.setColor(0xFFEE7EEE);
        mData.mPaintCropTapArea.setStrokeWidth(3);
        // cyan
        mData.mPaintCropMovableArea.setStyle(Paint.Style.STROKE);
        mData.mPaintCropMovableArea.setColor(0xFF00FFFF);
        ///////////////////////////////////////////////////////////////////////////////
        mData.mPaintTextMessage.setTextAlign(Paint.Align.CENTER);
        mData.mPaintTextMessage.setTextSize(MESSAGE_TEXT_SIZE * DENSITY);
        mData.mPaintTextMessage.setColor(Color.RED);
        mData.mPaintTextMessage.setAntiAlias(true);
        mData.mPaintMessageArea.setStyle(Paint.Style.FILL_AND_STROKE);
        mData.mPaintMessageArea.setColor(0xCCFFFFFF);
        ///////////////////////////////////////////////////////////////////////////////
        mData.mTimerCropImageCropCircle = new TimerCropImageCropCircle();
        // Gestureの初期化
        mGestureDetector = new GestureDetector(mContext, onGestureDetectorListener);
        // Both detectors deliver callbacks to the listeners above. TouchEventEnhanceText chooses
        // which detector sees each event by its pointer count.
        mScaleGestureDetector = new ScaleGestureDetector(mContext, onScaleGestureDetector);
        // DashPathEffect
        mPathEffectData = new PathEffectData(this);
    }

    /**
     * View画面切り替え
     */
    public void SetViewMode(int mode) {
        // The new mode takes effect at the next draw and touch. Its margin applies only after the
        // next onSizeChanged, because mRectImageArea is not recomputed here.
        mViewMode = mode;
        // 部分補正モードの場合、補正ポリゴン座標の位置を初期化、輝度補正適用部の情報のビットマップを初期化
        if (mViewMode == VIEW_MODE_COLOR_ADJUSTMENT_PART) {
            // Only the current orientation's strokes are cleared. The other orientation's list is
            // overwritten by a copy of this one when a rotation is handled in this mode.
            if (mData.d[mOrient].dca.mPointArray != null) {
                for (List<PointF> list : mData.d[mOrient].dca.mPointArray) {
                    list.clear();
                }
                mData.d[mOrient].dca.mPointArray.clear();
            }
            if (mBitmapImage != null) {
                if (mBitmapMask != null) {
                    mBitmapMask.recycle();
                }
                // The mask matches the bitmap's pixel size, so strokes drawn through pathMask
                // (preview coordinates divided by the base scale) land on bitmap coordinates. If
                // no bitmap is set, no new mask is made and any earlier mask stays.
                mBitmapMask = Bitmap.createBitmap(mBitmapImage.getWidth(), mBitmapImage.getHeight(), Bitmap.Config.ARGB_8888);
                mCanvasMask = new Canvas(mBitmapMask);
            }
        }
    }

    /**
     * メッセージ設定
     *
     * @param message メッセージ
     */
    public void SetMessage(String message) {
        // Copies the text into a new String. A null message throws here.
        mData.mTextMessage = new String(message);
    }

    /**
     * ハンドラ設定
     */
    public void SetHandler(Handler handlerAvtivity) {
        // This handler receives message 301 after each finished stroke in part-adjustment mode. It
        // must be set before then, because the draw code uses it without a null check.
        mHandlerAvtivity = handlerAvtivity;
    }

    /**
     * プレビューデータ設定
     *
     * @param bitmap BITMAP
     * @param point  領域
     */
    public void SetPreviewBitmapAndCropData(Bitmap bitmap, PointF[] point) {
        //座標を保存
        mGetCropPoint = true;
        // Only a non-null array of exactly four points is stored. Anything else sets the stored
        // corners to zero, which later reads as "no crop" because index 3 then has y equal to 0.
        // The mGetCropPoint flag set just above lets GetPreviewCropPoint fall back to the image
        // corners.
        if (point != null && point.length == 4) {
            // The internal order is 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left,
            // matching the movable areas built in GetPreviewImage. The caller's order has slots 1
            // and 3 swapped, and GetCropPoint swaps them back on output.
            mData.mPointCrop[0].set(point[0]);
            mData.mPointCrop[1].set(point[3]);
            mData.mPointCrop[2].set(point[2]);
            mData.mPointCrop[3].set(point[1]);
        } else {
            for (int i = 0; i < 4; i++) {
                mData.mPointCrop[i].set(0, 0);
            }
        }
        //プレビューイメージの設定
        SetPreviewBitmap(bitmap);
    }

    /**
     * プレビューデータ設定(切取領域なし)
     *
     * @param bitmap BITMAP
     */
    public void SetPreviewBitmapAndCropData(Bitmap bitmap) {
        // This overload leaves mGetCropPoint unchanged. Unless the other overload ran earlier,
        // there are no fallback corners, and the crop quadrilateral stays hidden.
        for (int i = 0; i < 4; i++) {
            mData.mPointCrop[i].set(0, 0);
        }
        //プレビューイメージの設定
        SetPreviewBitmap(bitmap);
    }

    /**
     * プレビューデータ設定
     *
     * @param bitmap BITMAP
     */
    private void SetPreviewBitmap(Bitmap bitmap) {
        // Drops every cached BitmapDrawable, so each mode and orientation rebuilds its drawable
        // from the new bitmap at the next draw.
        if (mBitmapImage != null) {
            // 解放
            ReleaseBitmap();
        }
        // The bitmap is kept by reference. ReleaseBitmap only drops this reference and does not
        // recycle the bitmap.
        mBitmapImage = bitmap;
        // 画像を初期位置と縮尺に戻す
        ResetScalePos(false);
        // ResetScalePos(false) above resets pan and zoom in every mode except enhance text.
        invalidate();
    }

    /**
     * BcscPointArray Getter
     *
     * @return mPointArray 座標リスト
     */
    public List<List<PointF>> GetBcscPointArray() {
        // Returns new lists that hold the same PointF objects, in preview-image pixels relative to
        // the image's top-left corner. Dividing by GetBcscScale gives bitmap pixels.
        return ClontPointArray(mData.d[mOrient].dca.mPointArray);
    }

    /**
     * BcscScale	Getter
     *
     * @return mBaseScale 拡大縮小
     */
    public float GetBcscScale() {
        // The fit scale from bitmap pixels to view pixels for the current orientation. It is 0.5
        // when a 2000-pixel-wide bitmap fills a 1000-pixel-wide area.
        return mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT];
    }

    /**
     * BcscBrushSize		Getter
     *
     * @return mStrokeWidth
     */
    public float GetBcscStrokeWidth() {
        // In pixels, multiplied by the display density but not by the base scale.
        return mData.mStrokeWidth;
    }


    /**
     * マスクビットマップを返す。
     */
    public Bitmap GetMaskImage() {
        // Returns the live mask, not a copy. ReleaseMask recycles it, and so does SetViewMode into
        // part mode while a bitmap is set, so callers must not hold it past those calls.
        return mBitmapMask;
    }


    /**
     * マスク画像の色情報に対応がある、各ポリゴンのエッジ座標の設定。
     */
    public void SetMaskEdge(List<List<PointF>> maskEdge) {
        // Replaces all edge polygons of the current orientation. Empty input lists are dropped.
        mData.d[mOrient].dca.mPointEdgeArray.clear();
        for (List<PointF> list : maskEdge) {
            if (list.size() > 0) {
                List<PointF> correctList = new ArrayList<PointF>();
                for (PointF point : list) {
                    // Incoming edge points are treated as bitmap pixels and stored as preview
                    // pixels by multiplying by the base scale. At scale 0.5, (200, 80) becomes
                    // (100, 40). DrawColorAdjustmentPart later adds the image offset.
                    correctList.add(new PointF(point.x * mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT], point.y * mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT]));
                }
                mData.d[mOrient].dca.mPointEdgeArray.add(correctList);
            }
        }
        invalidate();
    }


    /**
     * テキストメッセージ非表示
     */
    public void MessageOff() {
        // Stops the corner-deselect timer and blocks until its thread ends, so the selected corner
        // stays highlighted.
        mData.mTimerCropImageCropCircle.TimerOff();
    }

    /**
     * リソース解放
     */
    public void ReleaseResource() {
        // ビットマップ解放
        ReleaseBitmap();
        // マスク解放
        ReleaseMask();
        // DashPathEffect解放
        if (mPathEffectData != null) {
            // After Cleanup the dash effect list is null. BlinkingIndex must not be reached again,
            // so neither the whole-image mode nor the edge outlines may be drawn after this.
            mPathEffectData.Cleanup();
        }
    }

    /**
     * ビットマップ解放
     */
    public void ReleaseBitmap() {
        // ビットマップ解放
        int i, j;
        // Covers two orientations times the four per-mode slots. Only the cached drawables are
        // dropped; matrices, zooms and pan offsets are kept.
        for (i = 0; i < 2; i++) {
            for (j = 0; j < mData.d[i].ddp.length; j++) {
                if (mData.d[i].ddp[j].mBitmapDrawable != null) {
                    mData.d[i].ddp[j].mBitmapDrawable = null;
                }
            }
        }
        // ビットマップ解放
        mBitmapImage = null;
    }

    /**
     * マスク解放
     */
    public void ReleaseMask() {
        // Recycling frees the mask's pixel memory at once. mCanvasMask is dropped with it, so no
        // later draw writes into a recycled bitmap.
        if (mBitmapMask != null) {
            mBitmapMask.recycle();
            mBitmapMask = null;
            mCanvasMask = null;
        }
    }

    /**
     * プレビュー領域取得
     */
    public PointF[] GetCropPoint() {
        //プレビュー画像上の座標を元画像の座標に変換する
        PointF[] point = new PointF[4];
        // Converts the preview corners back to bitmap pixels by removing the centering offset and
        // dividing by the base scale. With offset (0, 150), scale 0.5 and corner (10, 140), the
        // result is (20, -20).
        PointF[] pointPreviewCrop = new PointF[4];
        for (int i = 0; i < 4; i++) {
            pointPreviewCrop[i] = new PointF();
            pointPreviewCrop[i].x = (mData.d[mOrient].dcm.mPointPreviewCrop[i].x - mData.d[mOrient].mPointPreviewImageOffset.x) / mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT];
            pointPreviewCrop[i].y = (mData.d[mOrient].dcm.mPointPreviewCrop[i].y - mData.d[mOrient].mPointPreviewImageOffset.y) / mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT];
        }
        // A bitmap must be set, because its size is read here without a null check.
        float pageWidth = mBitmapImage.getWidth();
        float pageHeight = mBitmapImage.getHeight();
        // Each corner is clamped only along the two image edges it lies next to, so the (20, -20)
        // example becomes (20, 0). Overshoot toward the inside of the image is not clamped.
        if (pointPreviewCrop[0].x < 0) {
            pointPreviewCrop[0].x = 0;
        }
        if (pointPreviewCrop[0].y < 0) {
            pointPreviewCrop[0].y = 0;
        }
        if (pointPreviewCrop[1].x > pageWidth) {
            pointPreviewCrop[1].x = pageWidth;
        }
        if (pointPreviewCrop[1].y < 0) {
            pointPreviewCrop[1].y = 0;
        }
        if (pointPreviewCrop[2].x > pageWidth) {
            pointPreviewCrop[2].x = pageWidth;
        }
        if (pointPreviewCrop[2].y > pageHeight) {
            pointPreviewCrop[2].y = pageHeight;
        }
        if (pointPreviewCrop[3].x < 0) {
            pointPreviewCrop[3].x = 0;
        }
        if (pointPreviewCrop[3].y > pageHeight) {
            pointPreviewCrop[3].y = pageHeight;
        }
        // Slots 1 and 3 are swapped back into the caller's order used by
        // SetPreviewBitmapAndCropData.
        point[0] = pointPreviewCrop[0];
        point[1] = pointPreviewCrop[3];
        point[2] = pointPreviewCrop[2];
        point[3] = pointPreviewCrop[1];
        return point;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Orientation comes from the display rotation: 90 or 270 degrees counts as landscape (1),
        // anything else as portrait (0). Without a context the value stays portrait.
        int orient = 0;
        if (mContext != null) {
            Activity activity = (Activity) mContext;
            Display displayCompat = DisplayCompat.getDisplayCompat(activity.getWindowManager(), (Activity) mContext);
            int rotation = displayCompat.getRotation();
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                // landscape
                orient = 1;
            } else {
                // portrait
                orient = 0;
            }
        }
        boolean rotate = false;
        // oldw is 0 on the first layout. That layout never counts as a rotation, even if the
        // orientation differs from the default 0.
        if (oldw != 0) {
            if (mOrient != orient) {
                rotate = true;
            }
        }
        // 画面回転変更 landscape <-> portrait
        mOrient = orient;
        // 矩形設定 onSizeChanged
        if (mData != null) {
            if (mData.d != null) {
                // Each orientation keeps its own view rectangle, so a plain resize is compared
                // with the last size seen in the same orientation. A rotation always counts as a
                // change.
                if (mData.d[mOrient].mRectView != null) {
                    boolean changeSize = false;
                    if (!rotate &&
                            mData.d[mOrient].mRectView.right == w &&
                            mData.d[mOrient].mRectView.bottom == h) {
                        // サイズ変更無し
                    } else {
                        // サイズ変更有り
                        changeSize = true;
                    }
                    // 表示ビュー領域設定(0,0,画面幅,画面高さ)
                    mData.d[mOrient].mRectView.set(0, 0, w, h);
                    // マージン設定
                    float scaleRangeViewMarginW = mData.mPointViewMargine[mViewMode].x;
                    // The inset depends on the mode active at this moment. The crop mode's larger
                    // margin applies only if that mode is set before this runs.
                    float scaleRangeViewMarginH = mData.mPointViewMargine[mViewMode].y;
                    // 余白領域設定(ビュー領域内側 - 余白)
                    mData.d[mOrient].mRectImageArea.set(mData.d[mOrient].mRectView.left + scaleRangeViewMarginW,
                            mData.d[mOrient].mRectView.top + scaleRangeViewMarginH,
                            mData.d[mOrient].mRectView.right - scaleRangeViewMarginW,
                            mData.d[mOrient].mRectView.bottom - scaleRangeViewMarginH);
                    // 画面回転
                    float baseScale = mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT];
                    // baseScale holds the scale from before this change. For a resize it comes
                    // from the same orientation; for a rotation it comes from the other one, and
                    // INVERT maps 0 to 1 and 1 to 0.
                    int orientation = orient;
                    if (rotate) {
                        // 画面回転
                        orientation = INVERT[mOrient];
                        baseScale = mData.d[orientation].mBaseScale[VIEW_MODE_ENHANCE_TEXT];
                    }
                    // Matrix算出
                    GetPreviewImage();
                    // 拡大縮小倍率
                    float scale = mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT] / baseScale;
                    // The GetPreviewImage call just above refreshed the base scale for the new
                    // size, so scale is the new value over the old. Portrait 0.5 turning into
                    // landscape 0.3 gives 0.6, and every coordinate carried over is multiplied by
                    // it.
                    if (rotate) {
                        // 画面回転
                        switch (mViewMode) {
                            case VIEW_MODE_CROP_IMAGE:
                                // CHECK CROP IMAGE
                                if (mGetCropPoint) {
                                    // A y of 0 at index 3 marks corners that were never computed.
                                    // Only computed corners are carried over.
                                    if (mData.d[INVERT[mOrient]].dcm.mPointPreviewCrop[3].y != 0) {
                                        // 座標取得済み
                                        // 座標設定(座標*拡大縮小倍率 + 余白)
                                        for (int i = 0; i < 4; i++) {
                                            // Each corner is re-based from the other orientation's
                                            // image offset to this one's: (x - oldOffset) * scale
                                            // + newOffset. At scale 0.6, a corner 100 px right of
                                            // the old image origin lands 60 px right of the new
                                            // one.
                                            mData.d[mOrient].dcm.mPointPreviewCrop[i].x = (mData.d[INVERT[mOrient]].dcm.mPointPreviewCrop[i].x - mData.d[INVERT[mOrient]].mPointPreviewImageOffset.x) * scale + mData.d[mOrient].mPointPreviewImageOffset.x;
                                            mData.d[mOrient].dcm.mPointPreviewCrop[i].y = (mData.d[INVERT[mOrient]].dcm.mPointPreviewCrop[i].y - mData.d[INVERT[mOrient]].mPointPreviewImageOffset.y) * scale + mData.d[mOrient].mPointPreviewImageOffset.y;
                                        }
                                        // IDLE
                                        mData.d[mOrient].dcm.mSelectArea = TOUCH_STATE_IDOLE;
                                        // Both orientations drop the selection, because the old
                                        // highlight position no longer matches.
                                        mData.d[INVERT[mOrient]].dcm.mSelectArea = TOUCH_STATE_IDOLE;
                                    }
                                }
                                break;
                            case VIEW_MODE_ENHANCE_TEXT:
                                // Zoom factors are relative to the base scale, so they copy over
                                // unchanged. Pan offsets are in view pixels, so they are
                                // multiplied by the scale ratio.
                                mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_ENHANCE_TEXT] = mData.d[INVERT[mOrient]].ddp[mViewMode].mScale[VIEW_MODE_ENHANCE_TEXT];
                                mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_CROP_IMAGE] = mData.d[INVERT[mOrient]].ddp[mViewMode].mScale[VIEW_MODE_CROP_IMAGE];
                                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].x = mData.d[INVERT[mOrient]].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].x * scale;
                                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].y = mData.d[INVERT[mOrient]].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].y * scale;
                                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].x = mData.d[INVERT[mOrient]].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].x * scale;
                                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].y = mData.d[INVERT[mOrient]].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].y * scale;
                                // 画像をタッチで移動させる範囲チェック
                                Matrix matrix = new Matrix();
                                // The matrix itself is discarded. The call refreshes
                                // mRectDrawScale, which the range check below reads to snap or
                                // center the pan.
                                DrawPreviewImageCalcMatrix(matrix);
                                // true selects the pinch branch. That branch centers any dimension
                                // smaller than the view and pulls back any edge that has moved
                                // inside the view.
                                DrawPreviewImagePointCheck(true);
                                break;
                            case VIEW_MODE_COLOR_ADJUSTMENT_ALL:
                                break;
                            case VIEW_MODE_COLOR_ADJUSTMENT_PART:
                                break;
                            default:
                                break;
                        }
                    }
                    // Stroke and edge points are in preview pixels, so they are rescaled whenever
                    // the base scale changes. A zero scale would collapse them, so that case is
                    // skipped.
                    if (changeSize && scale != 0 && mViewMode == VIEW_MODE_COLOR_ADJUSTMENT_PART) {
                        // 座標補正
                        if (rotate) {
                            // 画面回転時
                            mData.d[mOrient].dca.mPointArray = ClontPointArray(mData.d[INVERT[mOrient]].dca.mPointArray);
                            // The copies share PointF objects with the other orientation, so the
                            // scaling below changes both. A later rotation back copies the same
                            // objects and multiplies by the inverse ratio, which restores the
                            // earlier values.
                            mData.d[mOrient].dca.mPointEdgeArray = ClontPointArray(mData.d[INVERT[mOrient]].dca.mPointEdgeArray);
                        }
                        // If it is already, to correct in line with the new image size
                        if (mData.d[mOrient].dca.mPointArray != null) {
                            for (List<PointF> list : mData.d[mOrient].dca.mPointArray) {
                                for (PointF point : list) {
                                    // At scale 0.6, a point at (100, 40) becomes (60, 24).
                                    point.x *= scale;
                                    point.y *= scale;
                                }
                            }
                        }
                        // エッジ座標
                        if (mData.d[mOrient].dca.mPointEdgeArray != null) {
                            for (List<PointF> list : mData.d[mOrient].dca.mPointEdgeArray) {
                                for (PointF point : list) {
                                    point.x *= scale;
                                    point.y *= scale;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 座標リストの複製(各座標のインスタンスは共有)
     *
     * @param geO 複製元
     * @return 複製したリスト
     */
    private List<List<PointF>> ClontPointArray(List<List<PointF>> geO) {
        // Only the list structure is new. Adding to or clearing a returned list leaves the source
        // alone, but moving a point changes both. A null source gives an empty list.
        List<List<PointF>> geP = new ArrayList<>();
        if (geO != null) {
            for (List<PointF> ptOs : geO) {
                List<PointF> ptNs = new ArrayList<>();
                for (PointF ptO : ptOs) {
                    ptNs.add(ptO);
                }
                geP.add(ptNs);
            }
        }
        return geP;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData != null) {
            // GetPreviewImage runs every frame, so the base scale, offsets and touch rectangles
            // match the current image area before any mode draws or any later touch reads them.
            if (mData.d != null) {
                // 画像の回転、移動、拡縮をまとめる判定用
                GetPreviewImage();
                // 画像描画
                switch (mViewMode) {
                    case VIEW_MODE_CROP_IMAGE:
                        DrawCropImage(canvas);
                        break;
                    case VIEW_MODE_ENHANCE_TEXT:
                        DrawEnhanceText(canvas);
                        break;
                    case VIEW_MODE_COLOR_ADJUSTMENT_ALL:
                        DrawColorAdjustmentAll(canvas);
                        break;
                    case VIEW_MODE_COLOR_ADJUSTMENT_PART:
                        DrawColorAdjustmentPart(canvas);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //			Draw Eache Mode Image
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 切取補正画像描画
     *
     * @param canvas CANVAS
     */
    private void DrawCropImage(Canvas canvas) {
        // ビットマップ描画
        DrawPreviewImage(canvas);
        // プレビュー領域取得
        GetPreviewCropPoint();
        // 切取四角形描画
        if (mData.d[mOrient].dcm.mPointPreviewCrop[3].y != 0) {
            //緑の色のついた線
            canvas.drawLine(mData.d[mOrient].dcm.mPointPreviewCrop[0].x, mData.d[mOrient].dcm.mPointPreviewCrop[0].y,
                    mData.d[mOrient].dcm.mPointPreviewCrop[1].x, mData.d[mOrient].dcm.mPointPreviewCrop[1].y,
                    mData.mPaintCropLine
            );
            // The quadrilateral is drawn only when index 3 has a non-zero y, the marker that
            // GetPreviewCropPoint has placed the corners. Edges run 0, 1, 2, 3 and back to 0.
            canvas.drawLine(mData.d[mOrient].dcm.mPointPreviewCrop[1].x, mData.d[mOrient].dcm.mPointPreviewCrop[1].y,
                    mData.d[mOrient].dcm.mPointPreviewCrop[2].x, mData.d[mOrient].dcm.mPointPreviewCrop[2].y,
                    mData.mPaintCropLine
            );
            canvas.drawLine(mData.d[mOrient].dcm.mPointPreviewCrop[2].x, mData.d[mOrient].dcm.mPointPreviewCrop[2].y,
                    mData.d[mOrient].dcm.mPointPreviewCrop[3].x, mData.d[mOrient].dcm.mPointPreviewCrop[3].y,
                    mData.mPaintCropLine
            );
            canvas.drawLine(mData.d[mOrient].dcm.mPointPreviewCrop[3].x, mData.d[mOrient].dcm.mPointPreviewCrop[3].y,
                    mData.d[mOrient].dcm.mPointPreviewCrop[0].x, mData.d[mOrient].dcm.mPointPreviewCrop[0].y,
                    mData.mPaintCropLine
            );

            //四隅の丸
            for (int j = 0; j < 4; j++) {
                // 選択時には白の丸
                if (j == mData.d[mOrient].dcm.mSelectArea) {
                    // The selected corner (set by touch and cleared by the timer) is drawn as an
                    // unfilled white ring. Every other corner gets a half-transparent orange fill
                    // plus a white ring.
                    canvas.drawCircle(
                            mData.d[mOrient].dcm.mPointPreviewCrop[j].x,
                            mData.d[mOrient].dcm.mPointPreviewCrop[j].y,
                            mData.mRadiusCropCircle,
                            mData.mPaintCropCircleSelect);
                } else {
                    // 未選択時には半透過のオレンジに白枠
                    canvas.drawCircle(
                            mData.d[mOrient].dcm.mPointPreviewCrop[j].x,
                            mData.d[mOrient].dcm.mPointPreviewCrop[j].y,
                            mData.mRadiusCropCircle,
                            mData.mPaintCropCircleDeselected);

                    canvas.drawCircle(
                            mData.d[mOrient].dcm.mPointPreviewCrop[j].x,
                            mData.d[mOrient].dcm.mPointPreviewCrop[j].y,
                            mData.mRadiusCropCircle,
                            mData.mPaintCropCircleDeselectedBorder);
                }
            }
        }
    }

    /**
     * 文字強弱画像描画
     *
     * @param canvas CANVAS
     */
    private void DrawEnhanceText(Canvas canvas) {
        // ビットマップ描画
        DrawPreviewImage(canvas);
    }

    /**
     * 色調補正画像(全面)描画
     *
     * @param canvas CANVAS
     */
    private void DrawColorAdjustmentAll(Canvas canvas) {
        // ビットマップ描画
        DrawPreviewImage(canvas);
        // 画像領域描画
        mData.mPaintDragEdge.setPathEffect(mPathEffectData.BlinkingIndex(null));
        // BlinkingIndex(null) marks the whole view for repainting. It returns a dash phase that
        // advances roughly every 200 ms, so the border appears to march while the blink thread
        // keeps invalidating.
        canvas.drawRect(mData.d[mOrient].mRectPreviewImage, mData.mPaintDragEdge);
    }

    /**
     * 色調補正画像（部分）描画
     *
     * @param canvas CANVAS
     */
    private void DrawColorAdjustmentPart(Canvas canvas) {
        // 画像
        DrawPreviewImage(canvas);
        // Stroke points are stored relative to the preview image's top-left corner. This offset
        // converts them to view coordinates for display.
        float offsetW = mData.d[mOrient].mRectPreviewImage.left;
        float offsetH = mData.d[mOrient].mRectPreviewImage.top;
        // The on-screen stroke width is the mask stroke width times the base scale, matching how
        // the mask stroke looks once the bitmap is drawn at that scale. A 60 px mask stroke at
        // scale 0.5 shows as 30 px.
        float strokeWidth = mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT] * mData.mStrokeWidth;
        Path path = new Path();
        // pathMask holds the same strokes in bitmap pixels, each point divided by the base scale.
        // At scale 0.5, (100, 40) becomes (200, 80).
        Path pathMask = new Path();
        // ドラッグ中
        mData.mPaintDragOn.setStrokeWidth(strokeWidth);
        // Every committed stroke is rebuilt each frame. A one-point list adds nothing, because it
        // gets neither a moveTo nor a lineTo.
        for (List<PointF> list : mData.d[mOrient].dca.mPointArray) {
            if (list.size() > 0) {
                PointF pointPre = list.get(0);
                if (list.size() > 1) {
                    path.moveTo(offsetW + pointPre.x, offsetH + pointPre.y);
                    pathMask.moveTo(pointPre.x / mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT], pointPre.y / mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT]);
                }
                for (int i = 1; i < list.size(); i++) {
                    PointF point = list.get(i);
                    path.lineTo(offsetW + point.x, offsetH + point.y);
                    pathMask.lineTo(point.x / mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT], point.y / mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT]);
                }
            }
        }
        // ドラッグ中
        if (mData.mTouchState == TOUCH_STATE_DOWN_MOVE) {
            // The stroke in progress is appended to the committed ones, so all of them draw
            // together in translucent green.
            int count = mData.d[mOrient].dca.mPointMoveArray.size();
            if (count > 0) {
                PointF pointPre = mData.d[mOrient].dca.mPointMoveArray.get(0);
                if (count > 1) {
                    path.moveTo(offsetW + pointPre.x, offsetH + pointPre.y);
                    for (int i = 1; i < count; i++) {
                        PointF point = mData.d[mOrient].dca.mPointMoveArray.get(i);
                        path.lineTo(offsetW + point.x, offsetH + point.y);
                    }
                }
            }
            if (!path.isEmpty()) {
                // 線描画
                canvas.drawPath(path, mData.mPaintDragOn);
            }
        } else {
            // Outside a drag, nothing happens unless at least one committed stroke exists. If
            // every point of a finished stroke fell outside the image, mTouchState stays UP and no
            // message is sent.
            if (!path.isEmpty()) {
                if (mData.mTouchState == TOUCH_STATE_UP) {
                    //ドラッグ終了
                    mData.mTouchState = TOUCH_STATE_IDOLE;
                    // The state is set back to idle first, so the mask is written and the handler
                    // notified once per finished stroke, not on every frame.
                    if (mCanvasMask != null) {
                        //補正領域の線またはポリゴンを記録していく。
                        if (!pathMask.isEmpty()) {
                            // All committed strokes are redrawn into the mask each time. Opaque
                            // white over already-painted pixels leaves them unchanged, so the mask
                            // accumulates. Message 301 then goes to the handler from SetHandler.
                            mCanvasMask.drawPath(pathMask, mData.mPaintDragMask);
                        }
                        //再描画とエンハンス処理の召還
                        mHandlerAvtivity.sendEmptyMessage(301);
                    }
                } else {
                    // ドラッグ画像
                    if (mData.d[mOrient].dca.mPointEdgeArray != null) {
                        // While idle, the edge polygons from SetMaskEdge are drawn as blinking red
                        // dashed outlines in view coordinates.
                        if (!mData.d[mOrient].dca.mPointEdgeArray.isEmpty()) {
                            Path pathEdge = new Path();
                            mData.mPaintDragEdge.setPathEffect(mPathEffectData.BlinkingIndex(null));
                            for (List<PointF> list : mData.d[mOrient].dca.mPointEdgeArray) {
                                if (list.size() > 0) {
                                    PointF pointPre = list.get(0);
                                    float pointX = offsetW + pointPre.x;
                                    float pointY = offsetH + pointPre.y;
                                    // Each polygon is closed by a final line back to its first
                                    // point.
                                    pathEdge.moveTo(pointX, pointY);
                                    for (int i = 1; i < list.size(); i++) {
                                        PointF point = list.get(i);
                                        pathEdge.lineTo(offsetW + point.x, offsetH + point.y);
                                    }
                                    //戻って閉じる
                                    pathEdge.lineTo(pointX, pointY);
                                }
                                // 折れ線描画
                                canvas.drawPath(pathEdge, mData.mPaintDragEdge);
                                // The path is drawn and reset once per polygon, so an empty list
                                // only redraws an empty path.
                                pathEdge.reset();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * プレビュー画像描画
     *
     * @param canvas CANVAS
     */
    private void DrawPreviewImage(Canvas canvas) {
        // Nothing is drawn until a bitmap is set.
        if (mBitmapImage != null) {
            // Drawables are cached per orientation and mode and rebuilt lazily after ReleaseBitmap
            // clears them. Creating one also records the bitmap's bounds in mRectBitmap, which the
            // matrix code maps.
            BitmapDrawable drawable = mData.d[mOrient].ddp[mViewMode].mBitmapDrawable;
            // ビットマップDrawable取得
            if (drawable == null) {
                // ビットマップDrawable取得
                drawable = DrawPreviewImageGetDrawable(mBitmapImage, mData.d[mOrient].ddp[mViewMode].mRectBitmap);
                // ビットマップDrawable設定
                mData.d[mOrient].ddp[mViewMode].mBitmapDrawable = drawable;
            }
            if (drawable != null) {
                // Matrix取得
                boolean isGet = DrawPreviewImageGetMatrix(mData.d[mOrient].ddp[mViewMode].mMatrixBitmap);
                // DrawPreviewImageGetMatrix returns true in every case, so the canvas is always
                // saved, transformed and restored around the drawing.
                if (isGet) {
                    // Matrix設定
                    canvas.save();
                    // マトリクス設定
                    canvas.concat(mData.d[mOrient].ddp[mViewMode].mMatrixBitmap);
                    // 画像描画
                    drawable.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * ビットマップDrawable取得
     *
     * @param bitmap ビットマップ
     * @param rect   矩形
     * @return BitmapDrawable
     */
    private BitmapDrawable DrawPreviewImageGetDrawable(Bitmap bitmap, RectF rect) {
        BitmapDrawable bitmapDrawable = null;
        // A null bitmap yields null and leaves rect unchanged, so DrawPreviewImage draws nothing.
        if (bitmap != null) {
            // ビットマップDrawable取得
            bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            // 矩形設定
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // 原画像の範囲
            bitmapDrawable.setBounds(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }
        return bitmapDrawable;
    }

    /**
     * Matrix取得
     *
     * @param matrix マトリクス
     * @return 変更の有無
     */
    private boolean DrawPreviewImageGetMatrix(Matrix matrix) {
        // Matrix算出
        DrawPreviewImageCalcMatrix(matrix);
        // 描画領域を超えていないかどうかチェック｡
        if (mViewMode == VIEW_MODE_ENHANCE_TEXT) {
            // Only enhance text mode changes zoom and pan, so only it needs the range check. A
            // true result means the pan offsets changed, and the matrix is rebuilt from them.
            boolean flagScale = DrawPreviewImagePointCheck(mData.mFlagScale);
            if (flagScale) {
                // Matrix再取得
                DrawPreviewImageCalcMatrix(matrix);
            }
        }
        return true;
    }

    /**
     * 画像をタッチで移動させる範囲チェック
     *
     * @param onScale フラグ
     * @return 変更の有無
     */
    private boolean DrawPreviewImagePointCheck(boolean onScale) {
        // last_x and last_y are the shifts needed to bring the image back into the view during a
        // pinch.
        float last_x = 0f;
        float last_y = 0f;

        boolean x_big = false;      	// Flag: X軸の補正が必要か.
        boolean y_big = false;			// Flag: Y軸の補正が必要か.

        boolean result = false;			// Result: 処理結果。true:変更あり、false:変更無し.

        // During a pinch the drawn rectangle is corrected directly. During a pan the move is
        // accepted or rolled back, one axis at a time.
        if (onScale) {
            // ピンチイン・アウト.
            // 矩形判定-左右の位置
            if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.width() < mData.d[mOrient].mRectView.width()) {
                // 画像の横方向が画面内.
                float nCenterW = mData.d[mOrient].mRectView.left + (mData.d[mOrient].mRectView.width() - mData.d[mOrient].ddp[mViewMode].mRectDrawScale.width()) / 2.0f;
                // A narrower image is centered in the view. With a view 1000 wide and an image 800
                // wide at left 50, last_x = 100 - 50 = 50.
                last_x = nCenterW - mData.d[mOrient].ddp[mViewMode].mRectDrawScale.left;
            } else {
                // 画像の横方向が画面外.
                last_x = 0;
                if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.left > mData.d[mOrient].mRectView.left) {	//画像の左端が画面内
                    // For a wider image, an edge that has moved inside the view is pulled back to
                    // the view edge. A left edge at 30 with the view's left at 0 gives last_x =
                    // -30.
                    last_x = mData.d[mOrient].mRectView.left - mData.d[mOrient].ddp[mViewMode].mRectDrawScale.left;
                }
                if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.right < mData.d[mOrient].mRectView.right) {
                    last_x = mData.d[mOrient].mRectView.right - mData.d[mOrient].ddp[mViewMode].mRectDrawScale.right;
                }
            }

            // 矩形判定-上下の位置
            if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.height() < mData.d[mOrient].mRectView.height()) {
                // 画像の縦方向が画面内.
                float nCenterH = mData.d[mOrient].mRectView.top + (mData.d[mOrient].mRectView.height() - mData.d[mOrient].ddp[mViewMode].mRectDrawScale.height()) / 2.0f;
                last_y = nCenterH - mData.d[mOrient].ddp[mViewMode].mRectDrawScale.top;
            } else {
                // 画像の縦方向が画面外.
                if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.top > mData.d[mOrient].mRectView.top) {	//画像の上端が画面内
                    last_y = mData.d[mOrient].mRectView.top - mData.d[mOrient].ddp[mViewMode].mRectDrawScale.top;
                }
                if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.bottom < mData.d[mOrient].mRectView.bottom) {
                    last_y = mData.d[mOrient].mRectView.bottom - mData.d[mOrient].ddp[mViewMode].mRectDrawScale.bottom;
                }
            }

            // 範囲外の補正値を取得.
            if (last_x != 0 || last_y != 0) {
                // The correction is added to the current pan, and the result is copied into both
                // slots. Afterwards the accepted pan and the current pan agree.
                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].x = last_x + mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].x;
                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].y = last_y + mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].y;
                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].x = mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].x;
                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].y = mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].y;
                // Result: 変更有り.
                result = true;
            }
        } else {
            // 縦横の移動.
            if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.width() < mData.d[mOrient].mRectView.width()) {
                // 横が画面より小さいので中央.
                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].x = 0;
                // In the pan branch, a narrower image returns to pan 0, which
                // DrawPreviewImageCalcMatrix centers in the image area.
                x_big = true;
            } else {
                // 右または左（いづれか一方向）
                if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.left > mData.d[mOrient].mRectView.left) {
                    // Check: 左方向補正
                    x_big = true;
                }
                if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.right < mData.d[mOrient].mRectView.right) {
                    // Check: 右方向補正
                    x_big = true;
                }
            }
            if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.height() < mData.d[mOrient].mRectView.height()) {
                // 縦が画面より小さいので中央.
                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].y = 0;
                y_big = true;
            } else {
                // 上または下.
                if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.top > mData.d[mOrient].mRectView.top) {
                    // Check: 上方向補正
                    y_big = true;
                }
                if (mData.d[mOrient].ddp[mViewMode].mRectDrawScale.bottom < mData.d[mOrient].mRectView.bottom) {
                    // Check: 下方向補正
                    y_big = true;
                }
            }

            // A flagged axis discards the drag and restores the last accepted pan. An unflagged
            // axis accepts the current pan as the new accepted one. For example, if the accepted x
            // is 0 and a drag to 40 brings the left edge inside the view, x returns to 0.
            if (x_big) {
                // X軸の補正.
                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].x = mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].x;
                // Result: 変更有り.
                result = true;
            } else {
                // X軸の補正をしない.
                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].x = mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].x;
            }

            if (y_big) {
                // Y軸の補正.
                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].y = mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].y;
                // Result: 変更有り.
                result = true;
            } else {
                // Y軸の補正をしない.
                mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].y = mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].y;
            }
        }

        // true tells DrawPreviewImageGetMatrix to rebuild the matrix. In the pan branch this is
        // true whenever either axis was flagged.
        return result;
    }

    /**
     * Matrix設定
     *
     * @param matrix マトリクス
     */
    private void DrawPreviewImageCalcMatrix(Matrix matrix) {
        // 座標を計算
        matrix.reset();
        // 縮小率
        float scale = mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_ENHANCE_TEXT] * mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT];
        //表示条件に合わせて拡大
        matrix.postScale(scale, scale);
        //拡縮後に設定したい位置に移動
        matrix.postTranslate(mData.d[mOrient].ddp[mViewMode].mPointInitOffset.x, mData.d[mOrient].ddp[mViewMode].mPointInitOffset.y);
        //表示位置の調整
        // matrixを掛けた後の画像の対角位置情報を取得
        mData.d[mOrient].ddp[mViewMode].mRectDrawScale.set(0, 0, mData.d[mOrient].ddp[mViewMode].mRectBitmap.width(), mData.d[mOrient].ddp[mViewMode].mRectBitmap.height());
        // After scaling and the initial offset, mRectDrawScale holds the image's drawn bounds,
        // which the centering step below reads.
        matrix.mapRect(mData.d[mOrient].ddp[mViewMode].mRectDrawScale);
        // 画像をタッチで移動させる.
        float OffsetLeft;
        float OffsetTop;
        // 初回座標移動.
        OffsetLeft = -((mData.d[mOrient].ddp[mViewMode].mRectDrawScale.width() - mData.d[mOrient].mRectImageArea.width())/2.0f - (mData.d[mOrient].mRectImageArea.left - mData.d[mOrient].ddp[mViewMode].mRectDrawScale.left));
        // OffsetLeft and OffsetTop move the zoomed image so its center sits at the image area's
        // center. The final left edge is area.left + (areaWidth - drawnWidth) / 2, so area left 0,
        // width 1000 and a drawing 2000 wide give -500 before panning.
        OffsetTop = -((mData.d[mOrient].ddp[mViewMode].mRectDrawScale.height() - mData.d[mOrient].mRectImageArea.height())/2.0f - (mData.d[mOrient].mRectImageArea.top - mData.d[mOrient].ddp[mViewMode].mRectDrawScale.top));
        // The current pan slot is added last, so pan is measured from the centered position.
        matrix.postTranslate(mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].x + OffsetLeft, mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].y + OffsetTop);
        // 移動後の描画領域を取得.
        mData.d[mOrient].ddp[mViewMode].mRectDrawScale.set(0, 0, mData.d[mOrient].ddp[mViewMode].mRectBitmap.width(), mData.d[mOrient].ddp[mViewMode].mRectBitmap.height());
        // The bounds are mapped again through the full matrix, so the range checks see where the
        // image is actually drawn.
        matrix.mapRect(mData.d[mOrient].ddp[mViewMode].mRectDrawScale);
    }

    ///////////////////////////////////////////////////////////////////////////
    //			Touch Eache Mode Image
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // 画像描画
        switch (mViewMode) {
            case VIEW_MODE_CROP_IMAGE:
                // 切取画像タッチ
                TouchEventCropImage(e);
                break;
            case VIEW_MODE_ENHANCE_TEXT:
                // 強弱補正画像タッチ
                TouchEventEnhanceText(e);
                break;
            case VIEW_MODE_COLOR_ADJUSTMENT_ALL:
                // 補正調整(全面)画像タッチ
                TouchEventColorAdjustmentAll(e);
                break;
            case VIEW_MODE_COLOR_ADJUSTMENT_PART:
                // 補正調整(部分)画像タッチ
                TouchEventColorAdjustmentPart(e);
                break;
            default:
                break;
        }
        // Every event is consumed, so the view keeps receiving the whole gesture, even in modes
        // that ignore touches.
        return true;
    }

    /**
     * 切取画像タッチ
     *
     * @param event
     */
    private void TouchEventCropImage(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // PointDown
                float pointDx = event.getX();
                float pointDy = event.getY();
                // タイマーリセット
                mData.mTimerCropImageCropCircle.TimerOff();
                // タップエリアチェック
                int selectArea = TouchEventCropImageHitCheck(pointDx, pointDy, true);
                // The first hit test covers each corner's circle plus its movable quadrant. A hit
                // selects that corner without starting the timer; the timer starts on release.
                if (selectArea > TOUCH_STATE_IDOLE) {
                    // 下選択
                    mData.d[mOrient].dcm.mPointPreviewTouch.set(pointDx, pointDy);
                    // 選択丸設定
                    mData.d[mOrient].dcm.mSelectArea = selectArea;
                } else {
                    // If nothing was hit while a corner is already selected, a second test uses
                    // the tap areas. These reach from the image quadrant out to the view edges, so
                    // a touch in the margin picks the corner on that side and restarts the
                    // deselect timer.
                    if (mData.d[mOrient].dcm.mSelectArea > TOUCH_STATE_IDOLE) {
                        // 上選択
                        selectArea = TouchEventCropImageHitCheck(pointDx, pointDy, false);
                        if (selectArea > TOUCH_STATE_IDOLE) {
                            // タイマー設定
                            mData.mTimerCropImageCropCircle.TimerOn(this);
                            mData.d[mOrient].dcm.mPointPreviewTouch.set(pointDx, pointDy);
                            mData.d[mOrient].dcm.mSelectArea = selectArea;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // PointMove
                if (mData.d[mOrient].dcm.mSelectArea > TOUCH_STATE_IDOLE) {
                    // 選択中
                    float pointMx = event.getX();
                    float pointMy = event.getY();
                    float pointDeffX = pointMx - mData.d[mOrient].dcm.mPointPreviewTouch.x;
                    float pointDeffY = pointMy - mData.d[mOrient].dcm.mPointPreviewTouch.y;
                    // The corner moves by the finger's change since the last event instead of
                    // jumping to the finger, so grabbing it off-center keeps that offset.
                    pointMx = mData.d[mOrient].dcm.mPointPreviewCrop[mData.d[mOrient].dcm.mSelectArea].x + pointDeffX;
                    pointMy = mData.d[mOrient].dcm.mPointPreviewCrop[mData.d[mOrient].dcm.mSelectArea].y + pointDeffY;
                    // 移動範囲を超えていないかチェック
                    if (!mData.d[mOrient].dcm.mRectCropMovableArea[mData.d[mOrient].dcm.mSelectArea].contains(pointMx, pointMy)) {
                        // 超えている
                        if (pointMx < mData.d[mOrient].dcm.mRectCropMovableArea[mData.d[mOrient].dcm.mSelectArea].left) {
                            // 画像の左側
                            pointMx = mData.d[mOrient].dcm.mRectCropMovableArea[mData.d[mOrient].dcm.mSelectArea].left;
                        }
                        // Clamping keeps each corner inside its own quadrant, at least 5 percent
                        // of the preview width from the center lines. On an image spanning x from
                        // 0 to 1000, the top-left corner cannot pass x = 450.
                        if (pointMy < mData.d[mOrient].dcm.mRectCropMovableArea[mData.d[mOrient].dcm.mSelectArea].top) {
                            // 画像の上側
                            pointMy = mData.d[mOrient].dcm.mRectCropMovableArea[mData.d[mOrient].dcm.mSelectArea].top;
                        }
                        if (pointMx > mData.d[mOrient].dcm.mRectCropMovableArea[mData.d[mOrient].dcm.mSelectArea].right) {
                            // 画像の右側
                            pointMx = mData.d[mOrient].dcm.mRectCropMovableArea[mData.d[mOrient].dcm.mSelectArea].right;
                        }
                        if (pointMy > mData.d[mOrient].dcm.mRectCropMovableArea[mData.d[mOrient].dcm.mSelectArea].bottom) {
                            // 画像の下側
                            pointMy = mData.d[mOrient].dcm.mRectCropMovableArea[mData.d[mOrient].dcm.mSelectArea].bottom;
                        }
                    }
                    // 座標採用
                    mData.d[mOrient].dcm.mPointPreviewCrop[mData.d[mOrient].dcm.mSelectArea].x = pointMx;
                    mData.d[mOrient].dcm.mPointPreviewCrop[mData.d[mOrient].dcm.mSelectArea].y = pointMy;
                    // 座標保存
                    mData.d[mOrient].dcm.mPointPreviewTouch.x = event.getX();
                    // The raw finger position is saved, not the clamped corner, so moving back
                    // moves the corner back at once, even while the finger is still past the
                    // limit.
                    mData.d[mOrient].dcm.mPointPreviewTouch.y = event.getY();
                    // 再描画
                    invalidate();
                }
                break;
            // A release or cancel with a corner selected starts or extends the 2-second timer that
            // clears the selection.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // PointUp
                if (mData.d[mOrient].dcm.mSelectArea > TOUCH_STATE_IDOLE) {
                    // タイマー設定
                    mData.mTimerCropImageCropCircle.TimerOn(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * タップエリアチェック
     *
     * @param pointDx   IN:Point.x
     * @param pointDy   IN:Point.y
     * @param checkTap  IN:移動範囲チェック(true)、タップ範囲チェック(false)
     * @return 選択矩形
     */
    private int TouchEventCropImageHitCheck(float pointDx, float pointDy, boolean checkTap) {
        boolean result;
        int i;
        // 上層から抽出
        for (i = 3; i > TOUCH_STATE_IDOLE; i--) {
            // Corners are tested from index 3 down to 0, so where areas overlap the higher index
            // wins. If none hits, the loop ends at -1, the idle value that is returned.
            RectF rt = new RectF();
            Path circle = new Path();
            circle.addCircle(mData.d[mOrient].dcm.mPointPreviewCrop[i].x, mData.d[mOrient].dcm.mPointPreviewCrop[i].y, mData.mRadiusCropCircle, Path.Direction.CW);
            circle.computeBounds(rt, true);
            Region region = new Region();
            // The circle path becomes a Region clipped to its bounding box, so the test uses the
            // round shape. The touch point is rounded to whole pixels.
            region.setPath(circle, new Region((int) rt.left, (int) rt.top, (int) rt.right, (int) rt.bottom));
            //押された部分をチェック;
            result = region.contains(Math.round(pointDx), Math.round(pointDy));
            if (!result) {
                // 丸タッチ範囲チェック
                if (checkTap) {
                    // タップエリアチェック(移動範囲チェック)
                    result = mData.d[mOrient].dcm.mRectCropMovableArea[i].contains(pointDx, pointDy);
                } else {
                    // タップエリアチェック(タップ範囲チェック)
                    result = mData.d[mOrient].dcm.mRectCropTapArea[i].contains(pointDx, pointDy);
                }
            }
            if (result) {
                break;
            }
        }
        return i;
    }

    /**
     * 強弱補正画像タッチ
     *
     * @param event
     */
    private void TouchEventEnhanceText(MotionEvent event) {
        int mode = event.getAction() & MotionEvent.ACTION_MASK;
        final int pointer = event.getPointerCount();
        switch (mode) {
            // mFlagScale is set by a second finger and cleared only when the last finger lifts.
            // After a pinch, the remaining finger therefore does not pan.
            case MotionEvent.ACTION_DOWN:
                // PointerDown
                if (!mData.mFlagScale) {
                    float pointDx = event.getX();
                    float pointDy = event.getY();
                    mData.d[mOrient].ddp[mViewMode].mPointMovePoint.set(pointDx, pointDy);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mData.mFlagScale) {
                    // pinch zoom中ではない
                    float pointMx = event.getX();
                    float pointMy = event.getY();
                    float pointDeffX = pointMx - mData.d[mOrient].ddp[mViewMode].mPointMovePoint.x;
                    float pointDeffY = pointMy - mData.d[mOrient].ddp[mViewMode].mPointMovePoint.y;
                    // The drag adds only to the current pan slot. The range check during the next
                    // draw then accepts or rolls back the move.
                    mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].x += pointDeffX;
                    mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].y += pointDeffY;
                    mData.d[mOrient].ddp[mViewMode].mPointMovePoint.x = pointMx;
                    mData.d[mOrient].ddp[mViewMode].mPointMovePoint.y = pointMy;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // PointUp
                mData.mFlagScale = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // PointerDown
                mData.mFlagScale = true;
                break;
            default:
                break;
        }
        // Single-pointer events go to the gesture detector, which handles double taps.
        // Multi-pointer events go to the scale detector, and an IllegalArgumentException from it
        // is logged and the event dropped.
        if (pointer == 1) {
            mGestureDetector.onTouchEvent(event);
        }
        if (pointer >= 2) {
            try {
                mScaleGestureDetector.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 色調補正(全体)画像タッチ
     *
     * @param event
     */
    private void TouchEventColorAdjustmentAll(MotionEvent event) {
    }

    /**
     * 色調補正(部分)画像タッチ
     *
     * @param event
     */
    private void TouchEventColorAdjustmentPart(MotionEvent event) {
        int mode = event.getAction() & MotionEvent.ACTION_MASK;
        float pointX = event.getX();
        float pointY = event.getY();
        float offsetW = mData.d[mOrient].mRectPreviewImage.left;
        float offsetH = mData.d[mOrient].mRectPreviewImage.top;
        // Points are stored relative to the preview image's top-left corner. A touch at (150, 300)
        // on an image placed at (50, 100) is stored as (100, 200).
        float pointWX = pointX - offsetW;
        float pointHY = pointY - offsetH;
        switch (mode) {
            case MotionEvent.ACTION_DOWN:
                // ドラッグ中
                mData.mTouchState = TOUCH_STATE_DOWN_MOVE;
                // A new stroke starts at the touch point. DrawColorAdjustmentPart shows the stroke
                // while the state is DOWN_MOVE.
                mData.d[mOrient].dca.mPointMoveArray.clear();
                mData.d[mOrient].dca.mPointMoveArray.add(new PointF(pointWX, pointHY));
                break;
            case MotionEvent.ACTION_MOVE:
                mData.d[mOrient].dca.mPointMoveArray.add(new PointF(pointWX, pointHY));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mData.d[mOrient].dca.mPointMoveArray.size() > 0) {
                    // 矩形から外れている点を除去する
                    List<PointF> correctList = new ArrayList<PointF>();
                    for (PointF point : mData.d[mOrient].dca.mPointMoveArray) {
                        // Points outside the preview image are dropped. RectF.contains excludes
                        // the right and bottom edges.
                        if (mData.d[mOrient].mRectPreviewImage.contains(point.x + offsetW, point.y + offsetH)) {
                            correctList.add(point);
                        }
                    }
                    //1点だけの場合、その点を囲む正方形にする
                    if (correctList.size() > 0) {
                        // A lone point becomes eight points on a square one pixel around it, so
                        // the stroke has length and paints a dot. For (50, 60), the square's
                        // corners run from (49, 59) to (51, 61).
                        if (correctList.size() == 1) {
                            float x = correctList.get(0).x;
                            float y = correctList.get(0).y;
                            correctList.clear();
                            correctList.add(new PointF(x - 1f, y - 1f));
                            correctList.add(new PointF(x, y - 1f));
                            correctList.add(new PointF(x + 1f, y - 1f));
                            correctList.add(new PointF(x + 1f, y));
                            correctList.add(new PointF(x + 1f, y + 1f));
                            correctList.add(new PointF(x, y + 1f));
                            correctList.add(new PointF(x - 1f, y + 1f));
                            correctList.add(new PointF(x - 1f, y));
                        }
                        // Only strokes with at least one point inside the image are kept.
                        mData.d[mOrient].dca.mPointArray.add(correctList);
                    }
                    mData.d[mOrient].dca.mPointMoveArray.clear();
                }
                //ドラッグ終了状態にして再描画
                mData.mTouchState = TOUCH_STATE_UP;
                // The UP state makes the next draw write the mask and notify the handler.
                invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * 拡大率・移動量をセット
     *
     * @param ScaleFactor SCALE_FACTOR
     */
    private void SetScale(float ScaleFactor) {
        // The current zoom is first saved as the previous one. onSizeChanged copies both slots on
        // rotation.
        mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_CROP_IMAGE] = mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_ENHANCE_TEXT];
        // 拡大縮小倍率を設定.※移動量は範囲内にあるかは描画時に判定する
        float scaleFactor = mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_ENHANCE_TEXT] * ScaleFactor;
        // The product is clamped to between 1 and 4 times the fit scale. 3.5 times 1.2 gives 4.2,
        // which is stored as 4; 2 times 1.1 gives 2.2.
        if (scaleFactor < SCALE_RANGE_MIN) {
            // 縮尺
            mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_ENHANCE_TEXT] = SCALE_RANGE_MIN;
        } else {
            if (scaleFactor > SCALE_RANGE_MAX) {
                // 拡大
                mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_ENHANCE_TEXT] = SCALE_RANGE_MAX;
            } else {
                // 範囲内なのでそのまま
                mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_ENHANCE_TEXT] *= ScaleFactor;
            }
        }
    }

    /**
     * Reset画像初期位置
     *
     * @param adjustment 初期化(true)、画像設定時(false)
     */
    private void ResetScalePos(boolean adjustment) {
        // 画像リセット
        if (adjustment || mViewMode != VIEW_MODE_ENHANCE_TEXT) {
            // Double tap forces a reset. A new bitmap resets only modes other than enhance text,
            // so enhance text keeps its zoom and pan across bitmap updates.
            mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].set(0, 0);
            mData.d[mOrient].ddp[mViewMode].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].set(0, 0);
            mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_ENHANCE_TEXT] = mData.d[mOrient].ddp[mViewMode].mScale[VIEW_MODE_CROP_IMAGE] = 1.0f;
        }
        // 切取モードの場合、強弱補正の画像もリセット
        if (mViewMode == VIEW_MODE_CROP_IMAGE) {
            // In crop mode the enhance text slot is reset as well, so that mode starts unzoomed
            // and centered when shown next.
            mData.d[mOrient].ddp[VIEW_MODE_ENHANCE_TEXT].mPointMoveDeff[VIEW_MODE_ENHANCE_TEXT].set(0, 0);
            mData.d[mOrient].ddp[VIEW_MODE_ENHANCE_TEXT].mPointMoveDeff[VIEW_MODE_CROP_IMAGE].set(0, 0);
            mData.d[mOrient].ddp[VIEW_MODE_ENHANCE_TEXT].mScale[VIEW_MODE_ENHANCE_TEXT] = mData.d[mOrient].ddp[VIEW_MODE_ENHANCE_TEXT].mScale[VIEW_MODE_CROP_IMAGE] = 1.0f;
        }
    }

    /**
     * プレビュー画像領域取得
     */
    private void GetPreviewImage() {
        if (mData != null) {
            if (mData.d != null) {
                if (mBitmapImage != null) {
                    // 画像の矩形を取得
                    float imageHeight = mBitmapImage.getWidth();
                    float imageWidth = mBitmapImage.getHeight();
                    // 拡大縮小率設定(全画像表示して収まる一番小さな倍率)
                    float widthScale = mData.d[mOrient].mRectImageArea.width() / imageHeight;
                    float heightScale = mData.d[mOrient].mRectImageArea.height() / imageWidth;
                    // The smaller ratio fits the whole bitmap. An area of 1000 by 1800 and a
                    // bitmap of 2000 by 3000 give ratios 0.5 and 0.6, so the scale is 0.5. That
                    // yields a 1000 by 1500 preview whose vertical offset is (1800 - 1500) / 2 =
                    // 150 below the area top.
                    float baseScale = widthScale < heightScale ? widthScale : heightScale;
                    mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT] = baseScale;
                    // プレビュー画像領域設定(取得した拡大縮小率をかけた感じ)
                    mData.d[mOrient].mRectPreviewImage.set(0, 0, imageHeight * baseScale, imageWidth * baseScale);
                    // 画像描画位置(画像を画面中央に表示するために画面と画像のサイズの差分を求めてる)
                    mData.d[mOrient].mPointPreviewImageOffset.set((mData.d[mOrient].mRectImageArea.left + (mData.d[mOrient].mRectImageArea.width() - mData.d[mOrient].mRectPreviewImage.width()) / 2.0f), (mData.d[mOrient].mRectImageArea.top + (mData.d[mOrient].mRectImageArea.height() - mData.d[mOrient].mRectPreviewImage.height()) / 2.0f));
                    // 画面中央にするようにオフセット足し算
                    mData.d[mOrient].mRectPreviewImage.offset(mData.d[mOrient].mPointPreviewImageOffset.x, mData.d[mOrient].mPointPreviewImageOffset.y);
                    // 中央座標やタッチ可能範囲の座標ｾｯﾄ
                    float width = mData.d[mOrient].mRectPreviewImage.width() / 2.0f;
                    float height = mData.d[mOrient].mRectPreviewImage.height() / 2.0f;
                    // crop is 5 percent of the preview width (50 px for a 1000 px preview). It
                    // sets the gap each corner's quadrant keeps from the center lines.
                    float crop = mData.d[mOrient].mRectPreviewImage.width() * 0.05f;
                    float centerX = mData.d[mOrient].mRectPreviewImage.left + width;
                    float centerY = mData.d[mOrient].mRectPreviewImage.top + height;
                    // 領域矩形割り当て(0:左上 1:右上 2:右下 3:左下)
                    // プレビュー画像領域から作成
                    mData.d[mOrient].dcm.mRectCropMovableArea[0].set(mData.d[mOrient].mRectPreviewImage.left,
                            mData.d[mOrient].mRectPreviewImage.top,
                            mData.d[mOrient].mRectPreviewImage.left + width - crop,
                            mData.d[mOrient].mRectPreviewImage.top + height - crop);
                    // Movable areas are the four image quadrants, shrunk toward their outer
                    // corners. For a 1000 by 1500 preview at the origin, area 0 is (0, 0, 450,
                    // 700) and area 2 is (550, 800, 1000, 1500).
                    mData.d[mOrient].dcm.mRectCropMovableArea[1].set(mData.d[mOrient].mRectPreviewImage.right - width + crop,
                            mData.d[mOrient].mRectPreviewImage.top,
                            mData.d[mOrient].mRectPreviewImage.right,
                            mData.d[mOrient].mRectPreviewImage.top + height - crop);
                    mData.d[mOrient].dcm.mRectCropMovableArea[2].set(mData.d[mOrient].mRectPreviewImage.right - width + crop,
                            mData.d[mOrient].mRectPreviewImage.bottom - height + crop,
                            mData.d[mOrient].mRectPreviewImage.right,
                            mData.d[mOrient].mRectPreviewImage.bottom);
                    mData.d[mOrient].dcm.mRectCropMovableArea[3].set(mData.d[mOrient].mRectPreviewImage.left,
                            mData.d[mOrient].mRectPreviewImage.bottom - height + crop,
                            mData.d[mOrient].mRectPreviewImage.left + width - crop,
                            mData.d[mOrient].mRectPreviewImage.bottom);
                    // タッチ領域を矩形で取得
                    // (上下左右に分けてビューの領域から作成)
                    mData.d[mOrient].dcm.mRectCropTapArea[0].set(mData.d[mOrient].mRectView.left,
                            mData.d[mOrient].mRectView.top,
                            mData.d[mOrient].mRectPreviewImage.left + width - crop,
                            mData.d[mOrient].mRectPreviewImage.top + height - crop);
                    // Tap areas cover the same quadrants but reach out to the view edges, so a
                    // touch in the margin beside a corner still maps to that corner.
                    mData.d[mOrient].dcm.mRectCropTapArea[1].set(mData.d[mOrient].mRectPreviewImage.right - width + crop,
                            mData.d[mOrient].mRectView.top,
                            mData.d[mOrient].mRectView.right,
                            mData.d[mOrient].mRectPreviewImage.top + height - crop);
                    mData.d[mOrient].dcm.mRectCropTapArea[2].set(mData.d[mOrient].mRectPreviewImage.right - width + crop,
                            mData.d[mOrient].mRectPreviewImage.bottom - height + crop,
                            mData.d[mOrient].mRectView.right,
                            mData.d[mOrient].mRectView.bottom);
                    mData.d[mOrient].dcm.mRectCropTapArea[3].set(mData.d[mOrient].mRectView.left,
                            mData.d[mOrient].mRectPreviewImage.bottom - height + crop,
                            mData.d[mOrient].mRectPreviewImage.left + width - crop,
                            mData.d[mOrient].mRectView.bottom);
                    // 中央矩形設定
                    mData.d[mOrient].dcm.mRectCropTapArea[4].set(centerX - crop,
                            centerY - crop,
                            centerX + crop,
                            centerY + crop);
                    // Matrix用画像位置
                    mData.d[mOrient].ddp[mViewMode].mPointInitOffset.x = mData.d[mOrient].mPointPreviewImageOffset.x;
                    // The per-mode matrix starts from this centered offset.
                    // DrawPreviewImageCalcMatrix then adds the zoom centering and the pan.
                    mData.d[mOrient].ddp[mViewMode].mPointInitOffset.y = mData.d[mOrient].mPointPreviewImageOffset.y;
                }
            }
        }
    }

    /**
     * プレビュー領域取得
     */
    private void GetPreviewCropPoint() {
        // Corners are placed once per orientation. While index 3 has y equal to 0 they are derived
        // here; after that they are left as the user dragged them.
        boolean GetPoint = true;
        if (mData != null) {
            if (mData.d != null) {
                if (mData.d[mOrient].dcm != null) {
                    // 画像に対しての相対的な位置を取得//
                    if (mBitmapImage != null) {
                        // 元画像上の座標をプレビュー画像上の座標に変換する
                        if (mData.d[mOrient].dcm.mPointPreviewCrop[3].y == 0) {
                            // 初回
                            if (mData.mPointCrop[3].y != 0) {
                                // 取得済座標(元画像上の座標)
                                for (int i = 0; i < 4; i++) {
                                    // 座標設定(座標*倍率 + オフセット)
                                    mData.d[mOrient].dcm.mPointPreviewCrop[i].x = mData.mPointCrop[i].x * mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT] + mData.d[mOrient].mPointPreviewImageOffset.x;
                                    // Bitmap corners map to view pixels as corner times base scale
                                    // plus offset. At scale 0.5 with offset (0, 150), (200, 0)
                                    // becomes (100, 150).
                                    mData.d[mOrient].dcm.mPointPreviewCrop[i].y = mData.mPointCrop[i].y * mData.d[mOrient].mBaseScale[VIEW_MODE_ENHANCE_TEXT] + mData.d[mOrient].mPointPreviewImageOffset.y;
                                }
                                // Rect範囲チェック
                                for (int i = 0; i < 4; i++) {
                                    // If any mapped corner falls outside its movable quadrant, the
                                    // whole stored crop is rejected.
                                    GetPoint = mData.d[mOrient].dcm.mRectCropMovableArea[i].contains(mData.d[mOrient].dcm.mPointPreviewCrop[i].x, mData.d[mOrient].dcm.mPointPreviewCrop[i].y);
                                    if (!GetPoint) {
                                        break;
                                    }
                                }
                            } else {
                                // 未取得座標
                                GetPoint = false;
                            }
                            // The fallback to the four image corners applies only after the
                            // overload with a crop array has run. Otherwise the corners stay at
                            // zero and no quadrilateral is drawn.
                            if (mGetCropPoint && !GetPoint) {
                                // 画像の4隅で設定
                                mData.d[mOrient].dcm.mPointPreviewCrop[0].x = mData.d[mOrient].mRectPreviewImage.left;
                                mData.d[mOrient].dcm.mPointPreviewCrop[0].y = mData.d[mOrient].mRectPreviewImage.top;
                                mData.d[mOrient].dcm.mPointPreviewCrop[1].x = mData.d[mOrient].mRectPreviewImage.right;
                                mData.d[mOrient].dcm.mPointPreviewCrop[1].y = mData.d[mOrient].mRectPreviewImage.top;
                                mData.d[mOrient].dcm.mPointPreviewCrop[2].x = mData.d[mOrient].mRectPreviewImage.right;
                                mData.d[mOrient].dcm.mPointPreviewCrop[2].y = mData.d[mOrient].mRectPreviewImage.bottom;
                                mData.d[mOrient].dcm.mPointPreviewCrop[3].x = mData.d[mOrient].mRectPreviewImage.left;
                                mData.d[mOrient].dcm.mPointPreviewCrop[3].y = mData.d[mOrient].mRectPreviewImage.bottom;
                            }
                        }
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //			Data Tree
    ///////////////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////
    //		Data
    class Data {
        // 画面回転(0:縦向き 1:横向き)
        public DataOrientation[] d = null;
        // 元画像の切取領域
        public PointF[] mPointCrop = null;
        // View描画ペイント
        public Paint mPaintView = null;
        public Paint mPaintPreviewImage = null;
        public Paint mPaintImageArea = null;
        // 切取用ペイント
        public Paint mPaintCropLine = null;
        public Paint mPaintCropCircleSelect = null;
        public Paint mPaintCropCircleDeselected = null;
        public Paint mPaintCropCircleDeselectedBorder = null;
        // ドラッグパス用ペイント
        public Paint mPaintDragOn = null;
        public Paint mPaintDragOff = null;
        public Paint mPaintDragMask = null;
        public Paint mPaintDragEdge = null;
        // タッチエリア描画用ペイント
        public Paint mPaintCropTapArea = null;
        public Paint mPaintCropMovableArea = null;
        // ViewMarginR
        public PointF[] mPointViewMargine = null;
        // 切取丸タイマー
        public TimerCropImageCropCircle mTimerCropImageCropCircle = null;
        // TextMessage
        public String mTextMessage = null;
        // TextMessage表示
        public boolean mShowTextMessage;
        // TextMessagePaint
        public Paint mPaintTextMessage = null;
        public Paint mPaintMessageArea = null;
        // タッチステート
        public int mTouchState;
        // 切取丸の半径
        public float mRadiusCropCircle;
        // カラー調整ペイントの幅
        float mStrokeWidth;
        // タッチスケールフラグ
        private boolean mFlagScale = false;

        /**
         * Holds state shared by all modes: the two orientation records, the stored crop in bitmap
         * pixels, all Paints and the touch state. Paint styles and colors are set in init, not
         * here.
         */
        public Data() {
            d = new DataOrientation[2];
            d[0] = new DataOrientation();
            d[1] = new DataOrientation();
            mPointCrop = new PointF[4];
            mPointCrop[0] = new PointF();
            mPointCrop[1] = new PointF();
            mPointCrop[2] = new PointF();
            mPointCrop[3] = new PointF();
            // View描画ペイント
            mPaintView = new Paint();
            mPaintPreviewImage = new Paint();
            mPaintImageArea = new Paint();
            // 切取用ペイント
            mPaintCropLine = new Paint();
            mPaintCropCircleSelect = new Paint();
            mPaintCropCircleDeselected = new Paint();
            mPaintCropCircleDeselectedBorder = new Paint();
            // ドラッグパス用ペイント
            mPaintDragOn = new Paint();
            mPaintDragOff = new Paint();
            mPaintDragMask = new Paint();
            mPaintDragEdge = new Paint();
            // タッチエリア描画用ペイント
            mPaintCropTapArea = new Paint();
            mPaintCropMovableArea = new Paint();
            // ViewMarginR
            mPointViewMargine = new PointF[4];
            mTextMessage = "";
            mPaintTextMessage = new Paint();
            mPaintMessageArea = new Paint();
            // タッチステート
            mTouchState = TOUCH_STATE_IDOLE;
        }

        //////////////////////////////////////////////
        //		DataOrientation
        class DataOrientation {
            // 各画面モードごとのデータ
            public DataCropImage dcm = null;
            public DataEnhanceText det = null;
            public DataColorAdjust dca = null;
            public DataDrawPreview[] ddp = null;
            // Rect領域// 表示ビュー領域 ビューレイアウト座標･サイズ
            public RectF mRectView = null;
            // 余白領域
            public RectF mRectImageArea = null;
            // プレビュー画像領域
            public RectF mRectPreviewImage = null;
            // プレビュー画像座標ズレ幅
            public PointF mPointPreviewImageOffset = null;
            // テキストメッセージ表示エリア
            public RectF mRectMessageArea = null;
            // 拡大縮小
            public float[] mBaseScale;

            /**
             * One instance exists per orientation, so geometry computed in portrait survives a
             * switch to landscape and back. Both base scale slots start at 1, and GetPreviewImage
             * overwrites slot 1 whenever a bitmap is set.
             */
            public DataOrientation() {
                dcm = new DataCropImage();
                det = new DataEnhanceText();
                dca = new DataColorAdjust();
                // One DataDrawPreview per view mode, indexed by the mode constants.
                ddp = new DataDrawPreview[4];
                ddp[0] = new DataDrawPreview();
                ddp[1] = new DataDrawPreview();
                ddp[2] = new DataDrawPreview();
                ddp[3] = new DataDrawPreview();
                mRectView = new RectF();
                mRectImageArea = new RectF();
                mRectPreviewImage = new RectF();
                mRectMessageArea = new RectF();
                mPointPreviewImageOffset = new PointF();
                mBaseScale = new float[2];
                mBaseScale[0] = 1.0f;
                mBaseScale[1] = 1.0f;
            }
        }
    }


    //////////////////////////////////////////////
    //		DataCropImage
    class DataCropImage {
        // プレビュー丸領域
        public RectF[] mRectCropTapArea = null;
        public RectF[] mRectCropMovableArea = null;
        // プレビュー画像上の切取領域
        public PointF[] mPointPreviewCrop = null;
        public PointF mPointPreviewTouch = null;
        // 選択矩形
        public int mSelectArea;

        /**
         * Corner state for crop mode. Indices 0 to 3 run top-left, top-right, bottom-right,
         * bottom-left, and mSelectArea holds the selected index or -1.
         */
        DataCropImage() {
            // Five tap rectangles: the four corner areas plus a center square, all set by
            // GetPreviewImage.
            mRectCropTapArea = new RectF[5];
            mRectCropTapArea[0] = new RectF();
            mRectCropTapArea[1] = new RectF();
            mRectCropTapArea[2] = new RectF();
            mRectCropTapArea[3] = new RectF();
            mRectCropTapArea[4] = new RectF();
            mRectCropMovableArea = new RectF[4];
            mRectCropMovableArea[0] = new RectF();
            mRectCropMovableArea[1] = new RectF();
            mRectCropMovableArea[2] = new RectF();
            mRectCropMovableArea[3] = new RectF();
            mPointPreviewCrop = new PointF[4];
            mPointPreviewCrop[0] = new PointF();
            mPointPreviewCrop[1] = new PointF();
            mPointPreviewCrop[2] = new PointF();
            mPointPreviewCrop[3] = new PointF();
            mPointPreviewTouch = new PointF();
            mSelectArea = TOUCH_STATE_IDOLE;
        }
    }


    //////////////////////////////////////////////
    //		DataEnhanceText
    class DataEnhanceText {
    }


    //////////////////////////////////////////////
    //		DataColorAdjust
    class DataColorAdjust {
        // 塗りつぶし座標リスト
        public List<List<PointF>> mPointArray = null;
        // touchpointlist
        public List<PointF> mPointMoveArray = null;
        //とじたドラッグパス座標
        public List<List<PointF>> mPointEdgeArray = null;

        /**
         * mPointArray holds finished strokes and mPointMoveArray the stroke in progress, both in
         * preview pixels relative to the image. mPointEdgeArray holds the closed outlines from
         * SetMaskEdge.
         */
        DataColorAdjust() {
            mPointArray = new ArrayList<List<PointF>>();
            mPointMoveArray = new ArrayList<PointF>();
            mPointEdgeArray = new ArrayList<List<PointF>>();
        }
    }


    //////////////////////////////////////////////
    //		DataDrawPreview
    class DataDrawPreview {
        // プレビュー画像
        public BitmapDrawable mBitmapDrawable = null;
        public Matrix mMatrixBitmap = null;
        public RectF mRectBitmap = null;
        public RectF mRectDrawScale = null;
        public PointF mPointInitOffset = null;
        // タッチ座標
        public PointF mPointMovePoint = null;
        public PointF[] mPointMoveDeff = null;
        // 拡縮倍率(0:変更前 1:現在)
        public float[] mScale;

        /**
         * Drawing state per mode and orientation: the cached drawable and its matrix, the bitmap
         * bounds, the drawn bounds after the matrix, the base offset, the last touch point for
         * panning, and the pan and zoom slot pairs.
         */
        DataDrawPreview() {
            mMatrixBitmap = new Matrix();
            mRectBitmap = new RectF(0, 0, 0, 0);
            mRectDrawScale = new RectF(0, 0, 0, 0);
            mPointInitOffset = new PointF();
            mPointMovePoint = new PointF(0, 0);
            // Slot 0 of mPointMoveDeff is the last pan that passed the range check, and slot 1 is
            // the pan in progress. DrawPreviewImagePointCheck copies one onto the other.
            mPointMoveDeff = new PointF[2];
            mPointMoveDeff[0] = new PointF(0, 0);
            mPointMoveDeff[1] = new PointF(0, 0);
            mScale = new float[2];
            mScale[0] = 1.0f;
            mScale[1] = 1.0f;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //			Timer
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 切取画像テキストメッセージ表示タイマー
     */
    class TimerCropImageTextMessage {
        /**
         * Hides the text message 5 seconds after Timer is called. The worker sleeps 25 times for
         * 200 ms (5000 / 200) unless mBreak is set, then posts this message. Its handler clears
         * mShowTextMessage and redraws.
         */
        private static final int MSG_TIMER_CROP_IMAGE_TEXT_MESSAGE_TIMEOUT = 501;
        private static final int CROP_IMAGE_TIMER_LIMIT = 5000;
        private static final int CROP_IMAGE_TIMER_TIME = 200;
        private Thread mThreadTimer = null;
        private boolean mBreak = false;
        private View mView = null;
        /**
         * The handler runs on the looper from Utils.getAppropriateLooper(), so the flag change and
         * the invalidate happen there rather than on the worker thread.
         */
        private Handler mHandlerTimerCropImageTextMessage = new Handler(Utils.getAppropriateLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_TIMER_CROP_IMAGE_TEXT_MESSAGE_TIMEOUT) {
                    mData.mShowTextMessage = false;
                    if (mView != null) {
                        mView.invalidate();
                    }
                }
            }
        };

        /**
         * Sets mBreak and spins until the worker exits. The worker still posts the timeout message
         * afterwards, so the text is hidden early rather than kept.
         */
        public void TimerOff() {
            if (mThreadTimer != null) {
                if (mThreadTimer.isAlive()) {
                    // タイマースレッド停止
                    mBreak = true;
                    while (mThreadTimer.isAlive()) {
                        // スレッド停止待ち
                    }
                }
            }
        }

        public void Timer(View view) {
            mView = view;
            // Only the first call starts a thread. After that mThreadTimer is non-null, so later
            // calls only replace mView.
            if (mThreadTimer == null) {
                mThreadTimer = new Thread(new Runnable() {
                    public void run() {
                        int i = 0;
                        try {
                            for (i = 0; i < (CROP_IMAGE_TIMER_LIMIT / CROP_IMAGE_TIMER_TIME) && !mBreak; i++) {
                                //For cpu performance
                                Thread.sleep(CROP_IMAGE_TIMER_TIME);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (mHandlerTimerCropImageTextMessage != null) {
                            // メッセージ送信
                            mHandlerTimerCropImageTextMessage.sendEmptyMessage(MSG_TIMER_CROP_IMAGE_TEXT_MESSAGE_TIMEOUT);
                        }
                    }
                });
                mThreadTimer.start();
            }
        }
    }

    /**
     * 切取画像丸領域タイマー
     */
    class TimerCropImageCropCircle {
        /**
         * Clears the corner selection once 2 seconds pass without a new TimerOn. The worker polls
         * every 100 ms and, unless stopped, posts this message. Its handler sets mSelectArea of
         * the current orientation to -1 and redraws.
         */
        private static final int MSG_TIMER_CROP_IMAGE_CROP_CIRCLE_TIMEOUT = 500;
        private long mStartTime;
        private long mNewTime;
        private Thread mTimer = null;
        private boolean mBreak = false;
        private View mView = null;
        private Handler mHandlerTimerCropImageCropCircle = new Handler(Utils.getAppropriateLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_TIMER_CROP_IMAGE_CROP_CIRCLE_TIMEOUT) {
                    mData.d[mOrient].dcm.mSelectArea = -1;
                    if (mView != null) {
                        mView.invalidate();
                    }
                }
            }
        };

        public void TimerOn(View view) {
            mView = view;
            // A running worker only gets its start time moved, which extends the deadline.
            // Otherwise a new 2000 ms worker starts.
            if (mTimer != null && mTimer.isAlive()) {
                // タイマーリセット
                mStartTime = System.currentTimeMillis();
            } else {
                // set the start time
                mStartTime = System.currentTimeMillis();
                Timer(2000);
            }
        }

        /**
         * Sets mBreak and blocks until the worker exits. A stopped worker never posts the timeout,
         * so the selection stays.
         */
        public void TimerOff() {
            if (mTimer != null) {
                if (mTimer.isAlive()) {
                    // タイマースレッド停止
                    mBreak = true;
                    while (mTimer.isAlive()) {
                        // スレッド停止待ち
                    }
                }
            }
        }

        private void Timer(final int milliSeconds) {
            // mBreak is cleared before the new thread starts. Otherwise a flag left by TimerOff
            // would end the thread at once.
            mBreak = false;
            mTimer = new Thread(new Runnable() {
                public void run() {
                    while (!mBreak) {
                        //For cpu performance
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mNewTime = System.currentTimeMillis();
                        // mStartTime is read on every round, so a TimerOn call while this waits
                        // pushes the deadline out. Started at 0 and renewed at 1500, the timer
                        // fires near 3500.
                        if (mStartTime + milliSeconds <= mNewTime) {
                            break;
                        }
                    }
                    if (!mBreak) {
                        // break:on
                        if (mHandlerTimerCropImageCropCircle != null) {
                            // メッセージ送信
                            mHandlerTimerCropImageCropCircle.sendEmptyMessage(MSG_TIMER_CROP_IMAGE_CROP_CIRCLE_TIMEOUT);
                        }
                    }
                }
            });
            mTimer.start();
        }
    }

    /**
     * ドラッグパスエッジ点滅
     */
    private class PathEffectData {
        /**
         * Produces a marching dash effect. Five DashPathEffects with 5-on, 5-off intervals differ
         * only in phase (8, 6, 4, 2, 0), and the index advances at most every
         * DEFAULT_BLINKING_DELAYTIMES ms while drawing continues. A worker keeps invalidating the
         * view every 100 ms until BLINKING_TIME ms pass without a BlinkingIndex call.
         */
        private static final int DEFAULT_BLINKING_DELAYTIMES = 200;
        private static final int BLINKING_TIME = 500;
        // ハンドラメッセージ
        private static final int MSG_INVALIDATE_VIEW = 901;

        // path effect data
        // DashPathEffect
        private PathEffect[] mPathEffectList = new PathEffect[5];
        // PathEffectIndex
        private int mPathEffectBlinkingIndex = 0;
        // PathEffect点滅時
        private long mPathEffectBlinkingTime = 0;
        private long mStartTime;
        private long mNewTime;
        // 点滅間隔
        private long mBlinkingDelayTimes = DEFAULT_BLINKING_DELAYTIMES;
        private View mView = null;
        // 再描画領域
        private Rect mRectDirty = new Rect(0, 0, 0, 0);
        // 点滅タイマー
        private Thread mTimer = null;
        // 点滅ブレイク
        private boolean mBreak = false;
        // ハンドラー
        private Handler mHandlerPathEffectData = new Handler(Utils.getAppropriateLooper()) {
            // Runs on the looper from Utils.getAppropriateLooper(). It repaints the whole view
            // when no dirty rectangle was recorded, and otherwise only that rectangle.
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_INVALIDATE_VIEW) {
                    if (mView != null) {
                        if (mRectDirty.isEmpty()) {
                            mView.invalidate();
                        } else {
                            mView.invalidate(mRectDirty);
                        }
                    }
                }
            }
        };
        // コンストラクタ
        public PathEffectData(View view) {
            // create the PathEffect when we are constructed.
            mPathEffectList[0] = new DashPathEffect(
                    new float[]{5, 5}, 8);
            mPathEffectList[1] = new DashPathEffect(
                    new float[]{5, 5}, 6);
            mPathEffectList[2] = new DashPathEffect(
                    new float[]{5, 5}, 4);
            mPathEffectList[3] = new DashPathEffect(
                    new float[]{5, 5}, 2);
            mPathEffectList[4] = new DashPathEffect(
                    new float[]{5, 5}, 0);
            mView = view;
        }

        // 点滅
        public PathEffect BlinkingIndex(RectF rect) {
            // Only the first call records the start time and the dirty rectangle. Later calls keep
            // that rectangle, so the first caller's rect is the one that counts.
            long newTime = System.currentTimeMillis();
            if (mPathEffectBlinkingTime == 0) {
                mPathEffectBlinkingTime = newTime;
                if (rect != null) {
                    mRectDirty.left = (int) rect.left;
                    mRectDirty.top = (int) rect.top;
                    // Right and bottom are rounded outward by adding 1 before truncation, so an
                    // outline at the far edges is included: 99.5 becomes 100.
                    mRectDirty.right = (int) (rect.right + 1.0f);
                    mRectDirty.bottom = (int) (rect.bottom + 1.0f);
                } else {
                    mRectDirty.setEmpty();
                }
            }
            // 点滅タイマーセット
            BlinkOn(0);
            // Every call renews the blink worker, so the animation continues only while draws keep
            // calling this; the worker's invalidates cause the next draw. The index moves at most
            // once per call, after more than 200 ms have passed, cycling 0, 1, 2, 3, 4 and back to
            // 0.
            if ((mPathEffectBlinkingTime + mBlinkingDelayTimes) < newTime) {
                // 点滅間隔を経過
                if (mPathEffectBlinkingIndex < (mPathEffectList.length - 1)) {
                    mPathEffectBlinkingIndex++;
                } else {
                    mPathEffectBlinkingIndex = 0;
                }
                mPathEffectBlinkingTime = newTime;
            }
            return mPathEffectList[mPathEffectBlinkingIndex];
        }

        // クリーンアップ
        public void Cleanup() {
            // Stops the blink worker by setting mBreak and spinning until the worker exits; the
            // worker checks the flag after each 100 ms sleep. BlinkingIndex must not run after
            // this, because the effect list is set to null.
            if (mTimer != null) {
                if (mTimer.isAlive()) {
                    // 点滅スレッド停止
                    mBreak = true;
                    while (mTimer.isAlive()) {
                        // スレッド停止待ち
                    }
                }
            }
            mTimer = null;
            mView = null;
            mPathEffectList = null;
        }

        private void BlinkOn(int mode) {
            // Renewing a live worker only moves its start time. A worker that has stopped is
            // replaced by a new thread.
            if (mTimer != null && mTimer.isAlive()) {
                // 点滅スレッド計測更新
                mStartTime = System.currentTimeMillis();
            } else {
                mStartTime = System.currentTimeMillis();
                Timer(BLINKING_TIME);
            }
        }

        private void Timer(final int milliSeconds) {
            // mBreak is reset, so a worker started after Cleanup is not stopped at once.
            mBreak = false;
            mTimer = new Thread(new Runnable() {
                public void run() {
                    while (!mBreak) {
                        //For cpu performance
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        mNewTime = System.currentTimeMillis();
                        // 再描画
                        mHandlerPathEffectData.sendEmptyMessage(MSG_INVALIDATE_VIEW);
                        // An invalidate is posted before the deadline test, so the final round
                        // still triggers one more draw. With BLINKING_TIME at 500, a worker that
                        // is not renewed posts about five invalidates.
                        if (mStartTime + milliSeconds <= mNewTime) {
                            break;
                        }
                    }
                }
            });
            mTimer.start();
        }
    }

    /**
     * Logcatデバッグメソッド
     * d以外はデバッガーが接続されている時に限ってログが出る
     */
    static class EPxLog {
        /**
         * The debugger check runs on every call, so attaching a debugger mid-run turns on error,
         * warning, info and verbose output without a restart.
         */
        public static final void e(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.e(tag, msg);
            }
        }

        public static final void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static final void w(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.w(tag, msg);
            }
        }

        public static final void i(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.i(tag, msg);
            }
        }

        public static final void v(String tag, String msg) {
            if (Debug.isDebuggerConnected()) {
                Log.v(tag, msg);
            }
        }
    }
}
