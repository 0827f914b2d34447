/*
 * Shows one photo from a list placed over a paper or CD preview, and lets the user pan it by
 * scrolling, zoom it by pinching and switch fit mode with a double tap. Callers must call
 * setLayout first, then supply the image list and paper, and call setImage to build the preview
 * bitmap for an index. The displayed placement (centre point trans, scaleFactor, mFitMode,
 * mBitmap) is shared by the gesture, load and draw paths and guarded by mDrawLock taken before
 * lockObj. Each image's placement is written back into its list element when another image is
 * selected, and read again with RESTORE_PREVIEW. getImageList exports copies whose print
 * rectangles are computed from those saved centres.
 */
package epson.print.phlayout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.core.view.GestureDetectorCompat;

import epson.common.Info_paper;
import epson.print.EPImage;
import epson.print.EPImageCreator;
import epson.print.EPImageList;
import epson.print.IprintApplication;
import epson.print.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.locks.ReentrantLock;

public class PhotoPreview extends View {

    /**
     * Forwards touch gestures to the view; onDown returns true so the detector treats the sequence
     * as handled and keeps delivering the scroll and double-tap callbacks that follow.
     */
    static class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final PhotoPreview mPreviewView;

        public MyGestureListener(PhotoPreview previewView) {
            super();
            mPreviewView = previewView;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // distanceX/Y is the old position minus the new one, so onMoving subtracts it to move
            // the image with the finger.
            mPreviewView.onMoving(distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            mPreviewView.onMoveEventStarted(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mPreviewView.changeFitModeAndRefresh();
            return true;
        }
    }

    /**
     * Because onScale returns the base class result (false), the detector keeps measuring from the
     * span at gesture begin, so getScaleFactor is cumulative since onScaleBegin and changeScale
     * multiplies it by the scale saved there.
     */
    static class MyScaledGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final PhotoPreview mPreviewView;

        public MyScaledGestureListener(PhotoPreview previewView) {
            super();
            mPreviewView = previewView;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mPreviewView.startScaleChange();
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            mPreviewView.changeScale(scale);
            return super.onScale(detector);
        }
    }

    public interface ViewSizeChangeListener {
        void onViewSizeChanged();
    }

    /**
     * Optional bitmap source that localGetPreviewBitmap tries before building a bitmap through
     * EPImageCreator; a null return falls back to that path.
     */
    public interface PreviewBitmapMaker {
        Bitmap getPreviewBitmap(EPImage epImage, int bitmapWidth, int bitmapHeight, int background, boolean mixColorPrinting);
    }

    private static final String LOG_TAG = "previewView";
    /**
     * ZOOM_CONTROL and ALL_REFRESH_DRAW_END are the message codes sent to the zoom and draw-end
     * handlers; the other values are setImage modes.
     */
    private static final int ZOOM_CONTROL = 2;
    private static final int CREATE_PREVIEW = 1;

    /**
     * RESTORE_PREVIEW reloads an image's saved placement; RESET_PREVIEW refits it circumscribed
     * and picks orientation from the image; any other mode, such as CREATE_PREVIEW, keeps the
     * current scale and only recomputes the paper.
     */
    public static final int RESTORE_PREVIEW = 0;
    public static final int RESET_PREVIEW = 2;
    private static final int ALL_REFRESH_DRAW_END = 4;

    /**
     * Setting imageNo to this makes setImageCore skip saving the outgoing placement, and makes
     * getCurrentEpImage return null.
     */
    private static final int INVALID_IMAGE_NO = -1;

    /**
     * FREE is set by any pan or pinch, CIRCUMSCRIBED comes from the layout position's paper
     * calculation, and INSCRIBED comes from FitLayout.
     */
    static final int FIT_MODE_FREE = 0;
    static final int FIT_MODE_CIRCUMSCRIBED = 1;
    static final int FIT_MODE_INSCRIBED = 2;
    @IntDef(value = {
            FIT_MODE_FREE, FIT_MODE_CIRCUMSCRIBED, FIT_MODE_INSCRIBED
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface FitMode {}

    /**
     * lockObj guards the placement fields; mDrawLock is taken first by the loading paths so that
     * onDraw can tryLock and skip a frame instead of blocking the UI thread.
     */
    private final Object lockObj = new Object();
    private final ReentrantLock mDrawLock = new ReentrantLock();

    private PhotoPreviewImageList imageList = null;
    /**
     * Index of the image whose placement currently lives in trans and scaleFactor.
     */
    private volatile int imageNo = 0;
    private final Paint paint = new Paint();
    private int color = 0;
    private int mPaperSizeId = 0;
    private Bitmap mBitmap = null;
    /**
     * -1 means the hardware bitmap limit is unknown; onDraw fills it from an accelerated canvas
     * and setImage compares the new bitmap against it.
     */
    private int maxBitmapWidth = -1;
    private int maxBitmapHeight = -1;
    /**
     * Centre of the displayed image in view pixels; the layout position also writes a fitted
     * centre into it through setPaperAndCalcPreviewPosition.
     */
    private final Point trans = new Point();
    private float baseScaleFactor = 1f;
    private final Rect mBitmapDrawRect = new Rect();
    private GestureDetectorCompat mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector = null;
    /**
     * True draws the masks opaque; false, set while the user touches, pans or zooms, draws them
     * with alpha 0xdd so image parts outside the print area stay faintly visible.
     */
    private boolean maskExpandPreview = true;
    private Handler drawEndHandler = null;
    private Handler zoomControlHandler = null;
    private final Path mPath = new Path();
    private float scaleFactor = 1f;

    private volatile @FitMode int mFitMode;

    private final FitLayout mFitLayout = new FitLayout();

    private volatile ILayoutPosition mLayoutPosition = null;

    private ViewSizeChangeListener mViewSizeChangeListener;

    /**
     * Written by onSizeChanged and read by getViewSize, both synchronized on this; both entries
     * stay 0 until the first layout pass.
     */
    private int[] mViewSize = new int[2];

    private static final float MAX_MAGNIFICATION_FACTOR = 8.0f;
    private static final float MINI_MAGNIFICATION_FACTOR = 0.25f;

    /**
     * Fraction of the target rectangle's width and height that the image must keep overlapping
     * when panned or zoomed.
     */
    private static final double MOVEMENT_MARGIN_RATE = 0.20;

    private volatile PreviewBitmapMaker mPreviewBitmapMaker;

    public PhotoPreview(Context context) {
        super(context);
        initLocal(context);
    }

    public PhotoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLocal(context);
    }

    private void initLocal(Context context) {
        mGestureDetector = new GestureDetectorCompat(context, new MyGestureListener(this));
        mScaleGestureDetector = new ScaleGestureDetector(context, new MyScaledGestureListener(this));
        // New views start fitted circumscribed.
        mFitMode = FIT_MODE_CIRCUMSCRIBED;
    }

    /**
     * Snapshots the current scale so the cumulative pinch factor is applied to it rather than
     * compounded.
     */
    private void startScaleChange() {
        maskExpandPreview = false;
        baseScaleFactor = scaleFactor;
        mFitMode = FIT_MODE_FREE;
        invalidate();
    }


    /**
     * Example: base 2 and pinch factor 5 give 10, clamped to 8; a result of 0.1 is raised to 0.25.
     * The centre is re-clamped afterwards because the image size changed.
     */
    private void changeScale(float scale) {
        scaleFactor = scale * baseScaleFactor;
        if (scaleFactor < MINI_MAGNIFICATION_FACTOR) {
            scaleFactor = MINI_MAGNIFICATION_FACTOR;
        } else if (scaleFactor > MAX_MAGNIFICATION_FACTOR) {
            scaleFactor = MAX_MAGNIFICATION_FACTOR;
        }

        if (zoomControlHandler != null) {
            zoomControlHandler.sendEmptyMessage(ZOOM_CONTROL);
        }

        adjustTrans(trans);

        invalidate();
    }

    /**
     * Double tap toggles the fit, restores the opaque mask and tells the zoom handler that the
     * scale changed.
     */
    private void changeFitModeAndRefresh() {
        maskExpandPreview = true;
        changeFitMode();
        invalidate();
        if (zoomControlHandler != null) {
            zoomControlHandler.sendEmptyMessage(ZOOM_CONTROL);
        }
    }

    /**
     * Requires setLayout to have run. From CIRCUMSCRIBED it goes to INSCRIBED; from FREE or
     * INSCRIBED it returns to CIRCUMSCRIBED.
     */
    private void changeFitMode() {
        // borderless layout always fits circumscribed
        if (1 == mLayoutPosition.getLayoutId()) {
            fitCircumscribed();
            return;
        }

        int currentFitMode = mFitMode;
        if (currentFitMode == FIT_MODE_CIRCUMSCRIBED) {
            fitInscribed();
        } else {
            fitCircumscribed();
        }
    }

    //if the paper orientation is change, call it.
    private void fitCircumscribed() {
        // Scale
        scaleFactor = 1;
        // With scale 1, the layout position decides the fitted centre inside setPaper. If setPaper
        // fails (unknown paper or unsized view), trans is left unchanged but the mode is still
        // set.
        baseScaleFactor = 1;

        // Scale and Translate: adjust mLayoutPosition of preview contents.
        setPaper(mPaperSizeId);

        mFitMode = FIT_MODE_CIRCUMSCRIBED;
    }

    /**
     * The mode is set before the early returns, so with no layout or no current image the mode
     * changes while trans and scale stay as they were.
     */
    private void fitInscribed() {
        mFitMode = FIT_MODE_INSCRIBED;

        ILayoutPosition layoutPosition = mLayoutPosition;
        if (layoutPosition == null) {
            return;
        }

        EPImage epImage = getCurrentEpImage();
        if (epImage == null) {
            return;
        }

        RectF circumscribedRect = layoutPosition.getPreviewImageCircumscribedTargetSize();
        // The target rectangle is passed as left, top, right, bottom together with the image
        // preview size; the result is used as centre x, centre y and scale.
        double[] fitRect = mFitLayout.fitInscribed(
                new double[]{circumscribedRect.left, circumscribedRect.top,
                        circumscribedRect.right, circumscribedRect.bottom},
                new double[]{epImage.previewWidth, epImage.previewHeight});
        if (fitRect == null) {
            return;
        }
        trans.x = (int)fitRect[0];
        trans.y = (int)fitRect[1];
        scaleFactor = (float) fitRect[2];
    }

    /**
     * Also returns null for INVALID_IMAGE_NO; imageList must already be set.
     */
    private EPImage getCurrentEpImage() {
        int index = imageNo;
        if (index < 0 || index >= imageList.size()) {
            return null;
        }
        return imageList.get(index);
    }

    private PhotoPreviewImageList.Element getCurrentElement() {
        // Unchecked index; this is only called after setImageCore has validated imageNo.
        return imageList.getElement(imageNo);
    }

    /**
     * EPImageCreator renders a preview file and records its path on the image, and that file is
     * then decoded; the result is null when no path was set.
     */
    private static Bitmap getBitmap(EPImage epImage, int maxWidth, int maxHeight, int backColor, boolean colorReverse) {
        EPImageCreator func = new EPImageCreator(IprintApplication.getInstance());
        func.createPreviewImage(epImage, maxWidth, maxHeight, backColor, colorReverse);
        Bitmap bitmap = null;
        if (epImage.previewImageFileName != null) {
            bitmap = BitmapFactory.decodeFile(epImage.previewImageFileName);
        }
        return bitmap;
    }

    public void setViewSizeChangeListener(ViewSizeChangeListener listener) {
        mViewSizeChangeListener = listener;
    }

    public void setPreviewBitmapMaker(PreviewBitmapMaker bitmapMaker) {
        mPreviewBitmapMaker = bitmapMaker;
    }

    public EPImageList getImageList() {
        synchronized (lockObj) {
            // Saves the active image first so its latest pan and zoom are included in the export.
            saveImage(imageNo);
            EPImageList saveImageList = new EPImageList();
            // Rendering mode 1 is applied to the exported list as is.
            saveImageList.setRenderingMode(1);

            for (int i = 0; i < imageList.size(); i++) {
                EPImage srcImage = imageList.get(i);
                if (srcImage == null) {
                    continue;
                }

                // Example: centre (300,400), preview 200×100 and scale 1.5 give left 150, top 325,
                // right 450, bottom 475.
                Point center = new Point(srcImage.previewImageRectCenterX, srcImage.previewImageRectCenterY);
                RectF previewRect = calcPreviewImageRect(srcImage.previewWidth, srcImage.previewHeight, srcImage.scaleFactor, center);

                // The exported image is a new EPImage built from the source, so the rectangle
                // written here is set on the new object.
                EPImage newImage = new EPImage(srcImage);
                newImage.previewImageRectLeft = previewRect.left;
                newImage.previewImageRectTop = previewRect.top;
                newImage.previewImageRectRight = previewRect.right;
                newImage.previewImageRectBottom = previewRect.bottom;
                saveImageList.add(newImage);
            }
            return saveImageList;
        }
    }

    public void setImageList(PhotoPreviewImageList imageList) {
        // Kept by reference; invalidatePreview and getImageList act on this same list.
        this.imageList = imageList;
    }

    //If you use this view, you need to call setLayout() first.
    public void setLayout(int layoutId, int copiesPerSheet) {
        // Layout 1 gets the borderless position, 4 the CD position, and every other id the
        // bordered one; a new instance discards any paper geometry computed for the previous
        // layout.
        switch (layoutId) {
            default:
                mLayoutPosition = new BorderedLayoutPosition();
                break;
            case 1:
                mLayoutPosition = new BorderlessLayoutPosition();
                break;
            case 4:
                mLayoutPosition = new CdLayoutPosition();
                break;
        }

        mLayoutPosition.setLayoutId(layoutId, copiesPerSheet);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setZoomControlHandler(Handler handler) {
        zoomControlHandler = handler;
    }

    public void setDrawEndHandler(Handler handler) {
        drawEndHandler = handler;
    }

    public boolean getIsPaperLandscape() {
        return mLayoutPosition.getIsPaperLandscape();
    }

    /**
     * With no images only the paper is recomputed. Otherwise scale is reset and the current image
     * is rebuilt in CREATE_PREVIEW mode, which keeps the orientation chosen here; RESET_PREVIEW
     * would replace it with the image's own aspect. Both locks are reentrant, so the nested
     * setImage call can take them again.
     */
    public void setIsPaperLandscape(boolean isPaperLandscape, Activity activity) {
        // Same lock order as setImage and onDraw: mDrawLock before lockObj.
        mDrawLock.lock();
        try {
            synchronized (lockObj) {
                mLayoutPosition.setPaperLandscape(isPaperLandscape);
                if (imageList == null || imageList.size() <= 0) {
                    setPaper(mPaperSizeId);
                } else {
                    scaleFactor = 1;
                    baseScaleFactor = 1;
                    mFitMode = FIT_MODE_CIRCUMSCRIBED;
                    setImage(imageNo, CREATE_PREVIEW, activity);
                }
                postInvalidate();
            }
        } finally {
            mDrawLock.unlock();
        }
    }

    /**
     * Returns false without touching the layout when the paper id is unknown or the view has no
     * size yet. The id is stored before those checks, so a later call, such as fitCircumscribed
     * after sizing, retries with it.
     */
    public boolean setPaper(int paperSizeId) {
        synchronized (lockObj) {
            mPaperSizeId = paperSizeId;
            Info_paper infoPaper = Info_paper.getInfoPaper(IprintApplication.getInstance(), mPaperSizeId);
            if (infoPaper == null) {
                return false;
            }
            int[] viewSize = getViewSize();
            if (viewSize == null) {
                return false;
            }
            mLayoutPosition.setPaperAndCalcPreviewPosition(infoPaper, viewSize[0], viewSize[1], trans);
            return true;
        }
    }

    /**
     * Returns the live array rather than a copy; null means the view has not been measured yet.
     */
    private synchronized int[] getViewSize() {
        if (mViewSize[0] <= 0 || mViewSize[1] <= 0) {
            return null;
        }
        return mViewSize;
    }

    /**
     * Recomputes the paper geometry for the current view size, but the fitted centre goes into a
     * throwaway Point so that a trans restored from a saved element survives.
     */
    private void reCalcPaperPosition() {
        int[] viewSize = getViewSize();
        if (viewSize == null) {
            return;
        }
        Info_paper infoPaper = Info_paper.getInfoPaper(IprintApplication.getInstance(), mPaperSizeId);
        if (infoPaper == null) {
            return;
        }

        Point centerPosition = new Point();
        mLayoutPosition.setPaperAndCalcPreviewPosition(infoPaper, viewSize[0], viewSize[1], centerPosition);
    }

    /**
     * After this, the next setImage does not write the current trans and scale into any element.
     */
    public void invalidateImageNo() {
        if (imageList == null) {
            return;
        }
        imageNo = INVALID_IMAGE_NO;
    }

    /**
     * Clears the recorded preview file path on every image, under lockObj.
     */
    public void invalidatePreview() {
        if (imageList == null) {
            return;
        }
        synchronized (lockObj) {
            for (int i = 0; i < imageList.size(); ++i) {
                EPImage el = imageList.get(i);
                el.previewImageFileName = null;
            }
        }
    }

    /**
     * Returns true only when a bitmap was built. With an empty list it clears the bitmap, refits
     * on RESET, recomputes the paper when creating or when the layout has no valid size, and
     * returns false. OutOfMemoryError, including the one raised for a null bitmap, reaches the
     * caller. Other failures, such as a bad index, a failed save or an invalid preview size, end
     * in false. Every path past the null checks posts a redraw.
     */
    public boolean setImage(int index, int setImageMode, Activity activity) throws OutOfMemoryError {
        // Thread Sync
        try {
            mDrawLock.lock();
            synchronized (lockObj) {

                if (imageList == null || mLayoutPosition == null) {
                    return false;
                }

                try {
                    if (imageList.size() <= 0) {
                        mBitmap = null;
                        // mLayoutPosition changed by setImageMode == RESET_PREVIEW
                        if (setImageMode == RESET_PREVIEW) {
                            fitCircumscribed();
                        }
                        if (setImageMode == CREATE_PREVIEW || !mLayoutPosition.isPreviewImageSizeValid()) {
                            setPaper(mPaperSizeId);
                        }
                        return false;
                    }
                    setImageCore(index, setImageMode);
                    if (mBitmap == null) {
                        //Out of memory
                        throw new OutOfMemoryError();
                    }

                    // A bitmap larger than the accelerated canvas limit cannot be drawn in
                    // hardware, so the view switches to a software layer; the switch runs on the
                    // UI thread via the activity.
                    if ((maxBitmapWidth != -1 && mBitmap.getWidth() > maxBitmapWidth) ||
                            (maxBitmapWidth != -1 && mBitmap.getHeight() > maxBitmapHeight)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            }
                        });
                    }

                    // A freshly loaded image is shown with the opaque mask.
                    maskExpandPreview = true;
                    return true;

                } catch(OutOfMemoryError e) {
                    throw e;
                } catch(NullPointerException e){
                } catch (Exception e){
                } finally {
                    postInvalidate();
                }
            }
        } finally {
            mDrawLock.unlock();
        }

        return false;
    }

    /**
     * The order matters: the outgoing image is saved while mBitmap and trans still belong to it,
     * and only then does imageNo change. For example, switching from 0 to 1 stores the current
     * placement and fit mode into element 0.
     */
    private void setImageCore(int index, int setImageMode) throws Exception {
        if (index < 0 || index >= imageList.size()) {
            throw new Exception();
        }

        // save current image
        if (imageNo >= 0 && imageNo < imageList.size()) {
            if (!saveImage(imageNo)) {
                throw new Exception();
            }
        }

        imageNo = index;
        PhotoPreviewImageList.Element element = getCurrentElement();
        EPImage epImage = getCurrentEpImage();
        if (setImageMode == RESTORE_PREVIEW) {
            setImageCore_RestorePreview(element);
        } else {
            boolean isCircumscribed = setImageMode == RESET_PREVIEW;
            setImageCore2(epImage, isCircumscribed);
        }
    }

    private void setImageCore2(EPImage epImage, boolean fitModeCircumscribed) throws Exception {
        // Orientation follows the source image: landscape only when it is wider than tall, so a
        // square image stays portrait.
        if (fitModeCircumscribed) {
            // Set Layout
            mLayoutPosition.setPaperLandscape(epImage.srcWidth > epImage.srcHeight);

            // Adjust
            fitCircumscribed();
        } else {
            setPaper(mPaperSizeId);
        }

        if (!mLayoutPosition.isPreviewImageSizeValid()) {
            throw new Exception();
        }

        RectF circumscribedRect = mLayoutPosition.getPreviewImageCircumscribedTargetSize();

        // The bitmap is requested at the target rectangle's size with colour reversal on; the
        // PreviewBitmapMaker is consulted only outside RESET mode.
        mBitmap = localGetPreviewBitmap(epImage,
                (int) circumscribedRect.width(), (int) circumscribedRect.height(),
                color, true, !fitModeCircumscribed);
    }

    private void setImageCore_RestorePreview(PhotoPreviewImageList.Element element) throws Exception {
        // Set data
        restoreImage(element);

        // Update settings by layout
        reCalcPaperPosition();

        if (!mLayoutPosition.isPreviewImageSizeValid()) {
            throw new Exception();
        }

        RectF circumscribedRect = mLayoutPosition.getPreviewImageCircumscribedTargetSize();

        // Unlike setImageCore2, this path passes colour reversal off and always allows the
        // PreviewBitmapMaker.
        mBitmap = localGetPreviewBitmap(element.getEPImage(),
                (int) circumscribedRect.width(), (int) circumscribedRect.height(),
                color, false, true);
    }

    /**
     * Sets mBitmap as a side effect as well as returning it. It falls back to getBitmap when no
     * maker is set, the maker is not allowed, or the maker returns null.
     */
    private Bitmap localGetPreviewBitmap(EPImage epImage, int maxWidth, int maxHeight, int backColor, boolean colorReverse, boolean fromPhotoPreviewMaker) {
        // Use Print Content Data
        if (mPreviewBitmapMaker != null && fromPhotoPreviewMaker) {
            mBitmap = mPreviewBitmapMaker.getPreviewBitmap(epImage, maxWidth, maxHeight, backColor, colorReverse);
            if (mBitmap != null) {
                return mBitmap;
            }
        }

        // Use ePImage, getBitmap is Heavy Process.
        mBitmap = getBitmap(epImage, maxWidth, maxHeight, backColor, colorReverse);
        if (mBitmap == null) {
            return null;
        }
        Log.i(LOG_TAG, "bitmap <" + mBitmap.getWidth() + "," + mBitmap.getHeight() + ">"
                + " preview WxH <" + epImage.previewWidth + "," + epImage.previewHeight +">");
        return mBitmap;
    }

    /**
     * Returns false for an index outside the list or an element without an EPImage. It stores the
     * centre, print area, on-screen rectangle, scale and fit mode into the element.
     */
    private boolean saveImage(int index) {
        PhotoPreviewImageList.Element element;
        try {
            element = imageList.getElement(index);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        EPImage imgElement = element.getEPImage();
        if (imgElement == null) {
            return false;
        }

        imgElement.previewImageRectCenterX = trans.x;
        imgElement.previewImageRectCenterY = trans.y;
        mLayoutPosition.copyPreviewPrintAreaToEpImage(imgElement);

        // The rectangle uses the current bitmap's pixel size, whereas getImageList recomputes it
        // from the preview size.
        RectF rectf = calcPreviewImageRect(mBitmap, scaleFactor, trans);
        imgElement.previewImageRectLeft = rectf.left;
        imgElement.previewImageRectTop = rectf.top;
        imgElement.previewImageRectRight = rectf.right;
        imgElement.previewImageRectBottom = rectf.bottom;
        imgElement.scaleFactor = scaleFactor;
        imageList.set(index, imgElement);

        element.setFitMode(mFitMode);

        return true;
    }

    /**
     * Inverse of saveImage; the element's EPImage must be non-null.
     */
    private void restoreImage(PhotoPreviewImageList.Element element) {
        EPImage imgElement = element.getEPImage();
        trans.x = imgElement.previewImageRectCenterX;
        trans.y = imgElement.previewImageRectCenterY;
        mLayoutPosition.copyPreviewPrintAreaFromEpImage(imgElement);
        scaleFactor = imgElement.scaleFactor;
        mFitMode = element.getFitMode();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors receive every event (no short-circuit), so each keeps a consistent view
        // of the pointer stream.
        boolean bScale = mScaleGestureDetector.onTouchEvent(event);
        boolean bFling = mGestureDetector.onTouchEvent(event);
        boolean bResult = (bScale || bFling);

        // ACTION_MASK strips the pointer index bits, so the check also works during multi-touch.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP) {
            onMoveEventEnd();
        }
        return bResult || super.onTouchEvent(event);
    }

    /**
     * Only redraws; the mask stays translucent until a double tap or the next setImage restores
     * it.
     */
    private void onMoveEventEnd() {
        invalidate();
    }

    private void onMoveEventStarted(float x, float y) {
        maskExpandPreview = false;
        invalidate();
    }

    /**
     * The mode becomes FREE even when there is no bitmap to move. Example: trans.x 300 and a
     * finger moving 10 px right (distanceX -10) give 310 before clamping.
     */
    private void onMoving(float distanceX, float distanceY) {
        mFitMode = FIT_MODE_FREE;
        if (mBitmap == null) {
            return;
        }

        // transform preview image
        trans.x = (int) (-distanceX + trans.x);
        trans.y = (int) (-distanceY + trans.y);

        adjustTrans(trans);

        invalidate();
    }

    private void adjustTrans(Point p) {
        synchronized (lockObj) {
            ILayoutPosition lp = mLayoutPosition;
            if (lp == null) {
                return;
            }

            RectF limitRect = lp.getPreviewImageCircumscribedTargetSize();
            EPImage epImage = getCurrentEpImage();
            if (epImage == null) {
                return;
            }
            // The size used is the preview size times the scale, not the bitmap's pixel size.
            double w = epImage.previewWidth * scaleFactor;
            double h = epImage.previewHeight * scaleFactor;
            adjustPosition(p, MOVEMENT_MARGIN_RATE, limitRect, w, h);
        }
    }
    /**
     * Keeps at least tolerantRate of the rectangle covered. Example: left 0, right 500, tolerance
     * 100, content width 200 and centre x -50 put the right edge at 50 < 100, so x becomes 0 and
     * the right edge sits at 100. The left and right corrections cannot both fire, because that
     * would need a negative width.
     */
    private void adjustPosition(Point p, double tolerantRate, RectF rect, double contentWidth, double contentHeight) {
        double tolerantWidth = (rect.right - rect.left) * tolerantRate;
        double tolerantHeight = (rect.bottom - rect.top) * tolerantRate;
        if (rect.left + tolerantWidth > p.x + contentWidth / 2) {
            p.x = (int)(rect.left + tolerantWidth - contentWidth / 2);
        }
        if (rect.top + tolerantHeight > p.y + contentHeight / 2) {
            p.y = (int)(rect.top + tolerantHeight - contentHeight / 2);
        }
        if (rect.right - tolerantWidth < p.x - contentWidth / 2) {
            p.x = (int)(rect.right - tolerantWidth + contentWidth / 2);
        }
        if (rect.bottom - tolerantHeight < p.y - contentHeight / 2) {
            p.y = (int)(rect.bottom - tolerantHeight + contentHeight / 2);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (this) {
            // The size is stored before the listener runs, so a listener that calls setPaper finds
            // a valid size.
            mViewSize[0] = w;
            mViewSize[1] = h;
        }
        if (mViewSizeChangeListener != null) {
            mViewSizeChangeListener.onViewSizeChanged();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Thread Sync
        int locFlag = mDrawLock.tryLock() ? 1 : 0;
        if (locFlag == 0) {
            return;
        }
        try {
            synchronized (lockObj) {
                // The maximum bitmap size is only available from an accelerated canvas and is
                // cached once. On a software canvas it is reset to -1, which turns off setImage's
                // size check after the switch to a software layer.
                if (canvas.isHardwareAccelerated()) {
                    if (maxBitmapWidth < 0 || maxBitmapHeight < 0) {
                        maxBitmapWidth  = canvas.getMaximumBitmapWidth();
                        maxBitmapHeight = canvas.getMaximumBitmapHeight();
                    }
                } else {
                    if (maxBitmapWidth > 0 && maxBitmapHeight > 0) {
                        maxBitmapWidth = -1;
                        maxBitmapHeight = -1;
                    }
                }

                RectF rectf = null;
                if (mBitmap != null) {
                    rectf = calcPreviewImageRect(mBitmap, scaleFactor, trans);
                }

                final int layoutId = mLayoutPosition.getLayoutId();
                // layout 4 is the CD label layout
                if (layoutId == 4) {
                    drawCdPreviewAll(canvas, paint, mBitmap, mLayoutPosition, mBitmapDrawRect,
                            maskExpandPreview, mPath, getResources().getColor(R.color.background_preview), rectf);
                } else {
                    drawPreview(canvas, paint, mBitmap, mLayoutPosition, mBitmapDrawRect,
                            maskExpandPreview, getResources().getColor(R.color.background_preview),
                            new int[]{getWidth(), getHeight()}, rectf);
                }

                // Sent after each completed draw, with arg1 carrying the image index that was
                // drawn.
                if (drawEndHandler != null) {
                    Message message = new Message();
                    message.what = ALL_REFRESH_DRAW_END;
                    message.arg1 = imageNo;
                    drawEndHandler.sendMessage(message);
                }
            }
        } finally {
            mDrawLock.unlock();
        }
    }

    /**
     * The paper (or, for layout 2, the target rectangle) is filled white, then the image is drawn,
     * then the masks, so the masks hide any part of the image that hangs over.
     */
    private void drawPreview(Canvas canvas, Paint paint, Bitmap image, ILayoutPosition layoutPosition,
                             Rect bitmapDrawRect, boolean expandPreview,
                             int background, int[] viewSize, RectF previewImageRect) {

        RectF printAreaRect;
        final int layoutId = layoutPosition.getLayoutId();
        if (layoutId == 2) {
            printAreaRect = layoutPosition.getPreviewImageCircumscribedTargetSize();
        } else {
            printAreaRect = new RectF(layoutPosition.getPreviewPaperRect());
        }

        paint.setColor(Color.WHITE);
        canvas.drawRect(printAreaRect, paint);
        if (image != null) {
            bitmapDrawRect.set(0, 0, image.getWidth(), image.getHeight());
            canvas.drawBitmap(image, bitmapDrawRect, previewImageRect, null);
        }

        drawBorderedOutsidePrintingArea(canvas, printAreaRect, layoutId,
                paint, expandPreview, layoutPosition, background, viewSize);

    }

    /**
     * Does nothing while any edge is exactly 0, which is the case before the geometry is computed.
     * The id argument is what drawPreview passes as the layout id. The first four rectangles mask
     * the view outside the paper plus its margins; the next four paint the margin band.
     */
    private static void drawBorderedOutsidePrintingArea(
            Canvas canvas, RectF preview, int paperSizeId, Paint paint, boolean expandPreview_,
            ILayoutPosition layoutPosition, int background, int[] viewSize) {
        if (preview.left == 0 || preview.top == 0 || preview.right == 0 || preview.bottom == 0) {
            return;
        }
        // setColor also resets alpha, so the translucent 0xdd alpha has to be reapplied after
        // every colour change, as it is again below.
        paint.setColor(background);
        if (!expandPreview_) {
            // Change FIT size, Start Move, end Zoom control so Light Gray Masking
            paint.setAlpha(0xdd);
        }

        int leftMargin   = layoutPosition.getLeftMargin();
        int topMargin    = layoutPosition.getTopMargin();
        int rightMargin  = layoutPosition.getRightMargin();
        int bottomMargin = layoutPosition.getBottomMargin();

        // LeftArea
        canvas.drawRect(
                0, 0,
                preview.left - leftMargin, viewSize[1],
                paint);
        // TopArea
        canvas.drawRect(
                preview.left - leftMargin, 				0,
                preview.right + rightMargin, 	preview.top - topMargin,
                paint);
        // RightArea
        canvas.drawRect(
                preview.right + rightMargin, 				0,
                viewSize[0], 				viewSize[1],
                paint);
        // BottomArea
        canvas.drawRect(
                preview.left - leftMargin, preview.bottom + bottomMargin,
                preview.right + rightMargin, viewSize[1],
                paint);

        // Inside
        // BorderArea
        if(2 == paperSizeId) {
            // White
            paint.setColor(Color.WHITE);
        } else if(1 == paperSizeId) {
            // Light Gray
            paint.setColor(background);
            if (!expandPreview_) {
                // Change FIT size, Start Move, end Zoom control so Light Gray Masking
                paint.setAlpha(0xdd);
            }
        }
        //LeftBorder
        canvas.drawRect(
                preview.left - leftMargin, preview.top - topMargin,
                preview.left, preview.bottom + bottomMargin,
                paint);
        //UpperBorder
        canvas.drawRect(
                preview.left, preview.top - topMargin,
                preview.right, preview.top,
                paint);
        //RightBorder
        canvas.drawRect(
                preview.right, preview.top - topMargin,
                preview.right + rightMargin, preview.bottom + bottomMargin,
                paint);
        //LowerBorder
        canvas.drawRect(
                preview.left, preview.bottom,
                preview.right, preview.bottom + bottomMargin,
                paint);
    }

    /**
     * The image is drawn first. The disc diameter is the shorter side of the target rectangle and
     * the eject hole radius is 43/116 of the disc radius; for example, a 232×300 target gives a
     * radius of 116 and a hole of 43.
     */
    private void drawCdPreviewAll(
            Canvas canvas, Paint paint, Bitmap image, ILayoutPosition layoutPosition, Rect bitmapDrawRect,
            boolean expandPreview_, Path path, int maskColor, RectF previewImageRect) {

        if (image != null) {
            bitmapDrawRect.set(0, 0, image.getWidth(), image.getHeight());
            canvas.drawBitmap(image, bitmapDrawRect, previewImageRect, null);
        }

        RectF preview = layoutPosition.getPreviewImageCircumscribedTargetSize();

        paint.setColor(maskColor);
        if (!expandPreview_) {
            // Change FIT size, Start Move, end Zoom control so Light Gray Masking
            paint.setAlpha(0xdd);
        }

        float scalePointX = preview.centerX();
        float scalePointY = preview.centerY();
        float diameter;
        if (preview.height() > preview.width()) {
            diameter = preview.width();
        } else {
            diameter = preview.height();
        }
        float scalePointRedius = diameter / 2;

        float holeOfEjectRedius = 43 * scalePointRedius / 116;

        // Inside mask for hole of CD eject.
        path.reset();
        canvas.drawCircle(scalePointX, scalePointY, holeOfEjectRedius, paint);

        // Outside mask for CD.
        path.addCircle(scalePointX, scalePointY, scalePointRedius, Path.Direction.CCW);
        // The clip keeps only what lies outside the disc circle, so drawPaint masks everything
        // beyond the disc. The clip stays on the canvas for the rest of this onDraw, and nothing
        // is drawn after it.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawPaint(paint);
    }

    @Deprecated
    public RectF calcPreviewImageRect(Bitmap bitmap, float scale, Point trans) {
        return calcPreviewImageRect(bitmap.getWidth(), bitmap.getHeight(), scale, trans);
    }
    
    /**
     * trans_ is the centre, so the rectangle extends half the scaled size on each side of it.
     */
    private RectF calcPreviewImageRect(int previewWidth, int previewHeight, float scaleFactor_, Point trans_) {
        RectF previewImageRectF = new RectF();
        previewImageRectF.left = trans_.x - previewWidth * scaleFactor_ / 2;
        previewImageRectF.top = trans_.y - previewHeight * scaleFactor_ / 2;
        previewImageRectF.right = previewImageRectF.left + previewWidth * scaleFactor_;
        previewImageRectF.bottom = previewImageRectF.top + previewHeight * scaleFactor_;
        return previewImageRectF;
    }
}
