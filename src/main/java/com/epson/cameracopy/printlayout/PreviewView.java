/*
 * Shows an on-screen print preview: a paper rectangle, the chosen image scaled and rotated into
 * its print target rectangle with a red frame, and masks over the area outside the paper and,
 * unless borderless, over the non-printable margins. All geometry is held in a PreviewPosition,
 * which the view feeds with paper data from Info_paper, the screen size, and drag, pinch and
 * double-tap input, and then draws from the rectangles it returns. Setters for image, paper,
 * target size and borderless mode only mark the layout for a reset. update() then loads the
 * bitmap, works out the extra rotation and, when marked, recomputes the layout and reports the new
 * scale.
 */
package com.epson.cameracopy.printlayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import epson.common.ImageUtil;
import epson.common.Info_paper;
import epson.print.R;

public class PreviewView extends View{
	/**
	 * Receives the print target scale from updateScale after each layout reset, pinch step, double
	 * tap or state restore.
	 */
	public interface PrttargetScaleChangeListener{
		void onPrttargetScaleChange(double scale);
	}
	
	/**
	 * Plain holder of a size, an offset and a quarter-turn count; it has no logic of its own.
	 */
	public static class SizeAndPosition{
		public int width;
		public int height;
		public int offsetX;
		public int offsetY;
		/**
		 * 重力方向に対して時計まわりの回転角。0だと画像の上方向と重力方向が同じ。1だと時計まわりに90度。
		 */
		public int rotation;
		public SizeAndPosition(int width, int height, int offsetX, int offsetY, int rotation){
			this.width = width;
			this.height = height;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.rotation = rotation;
		}
		public SizeAndPosition(){
		}
	}

	// 用紙領域の色
	private static final int PAPER_AREA_COLOR = 0xFFFFFFFF;

	/**
	 * Opaque white in ARGB, the same as the paper colour, so masked margins blend into the paper.
	 */
	private static final int BORDER_AREA_COLOR = 0xFFFFFFFF;

	private static final float MANUSCRIPT_FRAME_BORDER_SIZE_DP = 1.5f;

	/** プリント原稿をおく線の色 */
	private static final int MANUSCRIPT_FRAME_COLOR = 0xC0FF0000;

	private final GestureDetectorCompat mGestureDetector;

	private final ScaleGestureDetector mScaleGestureDetector;

	private String mImageFileName;

	/** カラーフィルタ */
	private final static float[] colorMatrix = { 1, 0, 0, 0, 0,
											0, 1, 0, 0, 0,
											0, 0, 1, 0, 0,
											0, 0, 0, 1, 0 };
	/**
	 * All three colour rows use the same weights, so red, green and blue come out equal for each
	 * pixel, while alpha passes through unchanged.
	 */
	private final static float[] monoMatrix = { 0.298912F,0.586611F,0.114478F,0,0,
												0.298912F,0.586611F,0.114478F,0,0,
												0.298912F,0.586611F,0.114478F,0,0,
												0,0,0,1,0 };
	private final static float[] sepiaMatrix = { 0.11747242F, 0.45110387F, 0.021636343F, 0, 0,
										 		0.10432029F, 0.40241516F, 0.019232305F, 0, 0,
										 		0.050217215F, 0.31325027F, 0.014996618F, 0, 0,
										 		0, 		0, 		0, 		1, 0};
	/**
	 * Indexed by the colour id given to setColor.
	 */
	private final static ColorMatrixColorFilter COLOR_FILTER[] = new ColorMatrixColorFilter[] {
		new ColorMatrixColorFilter(new ColorMatrix(colorMatrix)),
		new ColorMatrixColorFilter(new ColorMatrix(monoMatrix)),
		new ColorMatrixColorFilter(new ColorMatrix(sepiaMatrix)),
	};

	/**
	 * True while a finger is down or dragging, and cleared on ACTION_UP; it makes the
	 * outside-paper mask translucent.
	 */
	private boolean mIsMoving;

	private Bitmap mBitmap;

	private final Paint mBitmapPaint = new Paint();

	private final Paint mPaint;

	private final Matrix mMatrix = new Matrix();

	/**
	 * Four frame lines of four coordinates each (x0, y0, x1, y1), reused on every draw so drawing
	 * allocates no array.
	 */
	private float[] mLinePoints;

	private float mDpToPixelScale;

	private boolean mBorderlessMode;

	private boolean mIsPrintPositionResetRequired;

	private PreviewPosition mPreviewPosition;

	/**
	 * Starts at -1, so the first setPaperSize call with any other id is applied.
	 */
	private int mPapaerSizeId = -1;

	private PrttargetScaleChangeListener mPrttargetScaleChangeListener;

	public PreviewView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// Long press is off, so a held finger is handled only through onDown and scrolling.
		mGestureDetector = new GestureDetectorCompat(context, new MyGestureListener(this));
		mGestureDetector.setIsLongpressEnabled(false);
		mScaleGestureDetector = new ScaleGestureDetector(context, new MyScaledGestureListener(this));
		mPaint = new Paint();
		mLinePoints = new float[8*2];
		mPreviewPosition = new PreviewPosition();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mDpToPixelScale = metrics.density;
	}

	public PreviewView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PreviewView(Context context) {
		this(context,null,0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ScaleGestureDetector scaledDetector = mScaleGestureDetector;
		boolean result1 = scaledDetector.onTouchEvent(event);
		boolean result2 = mGestureDetector.onTouchEvent(event);
		boolean existUsedEvent = result1 || result2;
		int action = event.getActionMasked();
		switch (action) {
		// Lifting the finger ends the move state and redraws, so the outside mask returns to full
		// opacity.
		case MotionEvent.ACTION_UP:
			setMoving(false);
			invalidate();
			break;
		}
		return existUsedEvent || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect previewRect = mPreviewPosition.getPreviewPaperRect();
		if(previewRect!= null){
			Paint paint = mPaint;
			paint.setColor(PAPER_AREA_COLOR);
			canvas.drawRect(previewRect, paint);
		}

		drawPrintTargetPreview(canvas);

		drawOutsidePaperArea(canvas, previewRect);

		if(!mBorderlessMode && previewRect!=null){
			drawNonPrintableArea(canvas, previewRect, mPreviewPosition.getPaperMaginAnd3mPrintableArea());
		}
	}

	/**
	 * The matrix rotates about the origin, scales along screen axes, then translates the rotated
	 * image back into rect. Example: a 600x800 bitmap at quarter 1 into a 400x300 rect gives
	 * scaleX 400/800 and scaleY 300/600, both 0.5. The rotation puts x in [-400,0], so offsetX 400
	 * moves it to rect.left.
	 */
	private void drawPrintTargetPreview(Canvas canvas) {
		Rect rect = mPreviewPosition.getPreviewPrtimageRect();
		if(rect!=null && mBitmap!=null){
			int quarter = mPreviewPosition.getPrtimageRotation();

			Matrix matrix = mMatrix;
			matrix.reset();
			matrix.setRotate(quarter*90.0f);

			double scaleX;
			double scaleY;
			// On odd quarter turns the bitmap's height lies along the screen x axis, so the width
			// and height ratios swap.
			if((quarter&1)!=0){
				scaleX = rect.width()/((double)mBitmap.getHeight());
				scaleY = rect.height() / ((double)mBitmap.getWidth());
			}else{
				scaleX = rect.width()/((double)mBitmap.getWidth());
				scaleY = rect.height() / ((double)mBitmap.getHeight());
			}
			matrix.postScale((float) scaleX, (float) scaleY);
			int offsetX = 0;
			int offsetY = 0;
			switch (quarter) {
			case 0:
				// nop
				break;
			case 1:
				offsetX = rect.width();
				break;
			case 2:
				offsetX = rect.width();
				offsetY = rect.height();
				break;
			case 3:
				offsetY = rect.height();
				break;
			}
			matrix.postTranslate(rect.left+offsetX, rect.top+offsetY);
			canvas.drawBitmap(mBitmap, matrix , mBitmapPaint);

			// 枠線を付けてみる
			Paint paint = mPaint;
			paint.setColor(MANUSCRIPT_FRAME_COLOR);
			float borderSize = MANUSCRIPT_FRAME_BORDER_SIZE_DP * mDpToPixelScale;
			paint.setStrokeWidth(borderSize);
			// Right and bottom edges are pulled in by half the stroke width, so those strokes stay
			// inside rect.
			float b = rect.bottom - borderSize/2f;
			float r = rect.right - borderSize/2f;
			final float[] linePoints = mLinePoints;
			linePoints[0*4+0] = rect.left;
			linePoints[0*4+1] = rect.top;
			linePoints[0*4+2] = rect.left;
			linePoints[0*4+3] = b;

			linePoints[1*4+0] = rect.left;
			linePoints[1*4+1] = b;
			linePoints[1*4+2] = r;
			linePoints[1*4+3] = b;

			linePoints[2*4+0] = r;
			linePoints[2*4+1] = b;
			linePoints[2*4+2] = r;
			linePoints[2*4+3] = rect.top;

			linePoints[3*4+0] = r;
			linePoints[3*4+1] = rect.top;
			linePoints[3*4+2] = rect.left;
			linePoints[3*4+3] = rect.top;

			canvas.drawLines(linePoints, paint);
		}
	}

	/**
	 * margin3mPrintable holds left margin, top margin, printable width and printable height as
	 * pixel offsets from rect. Four strips are filled: left at full height, above and below the
	 * printable area, and right at full height.
	 */
	private void drawNonPrintableArea(Canvas canvas, Rect rect, int[] margin3mPrintable) {
		Paint paint = mPaint;
		paint.setColor(BORDER_AREA_COLOR);
		int leftMargin = margin3mPrintable[0];
		int topMargin = margin3mPrintable[1];
		int printableWidth = margin3mPrintable[2];
		int printableHeight = margin3mPrintable[3];
		canvas.drawRect(rect.left, rect.top, rect.left+leftMargin, rect.bottom, paint);
		canvas.drawRect(rect.left+leftMargin, rect.top, rect.left+leftMargin+printableWidth, rect.top+topMargin, paint);
		canvas.drawRect(rect.left+leftMargin, rect.top+topMargin+printableHeight, rect.left+leftMargin+printableWidth, rect.bottom, paint);
		canvas.drawRect(rect.left+leftMargin+printableWidth, rect.top, rect.right, rect.bottom, paint);
	}

	private void drawOutsidePaperArea(Canvas canvas, Rect previewRect){
		if(previewRect == null){
			return;
		}
		// setColor also resets alpha, so the 0xDD set below never carries over to later draws.
		int color = getResources().getColor(R.color.background_preview);
		Paint paint = mPaint;
		paint.setColor(color);
		if(mIsMoving){
			paint.setAlpha(0xDD);
		}
		// Four rectangles cover the whole view except previewRect: left and right strips at full
		// height, and top and bottom strips between them.
		float screenWidth = getWidth();
		float screenHeight = getHeight();
		canvas.drawRect(0, 0, previewRect.left, screenHeight, paint);
		canvas.drawRect(previewRect.left, 0, previewRect.right, previewRect.top, paint);
		canvas.drawRect(previewRect.left, previewRect.bottom, previewRect.right, screenHeight, paint);
		canvas.drawRect(previewRect.right, 0, screenWidth, screenHeight, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first non-zero size goes to setScreenSize and also runs update(), which returns
		// early while the view has no size. Later real changes only rescale the existing layout.
		if(w>0 && h>0){
			if(oldw>0 && oldh>0){
				if(w!=oldw || h!=oldh){
					mPreviewPosition.changeScreenSize(w, h);
				}
			}else{
				mPreviewPosition.setScreenSize(w, h);
				update();
			}
		}
	}

	public void setMoving(boolean isMoving){
		mIsMoving = isMoving;
	}

	private void updateScale(){
		if(mPrttargetScaleChangeListener!=null){
			mPrttargetScaleChangeListener.onPrttargetScaleChange(mPreviewPosition.getCurrentPrttargetScale());
		}
	}

	public void setPaperSize(int paperSizeId) {
		// Re-sending the current id does nothing and leaves the layout as it is.
		if(paperSizeId==mPapaerSizeId)return;

		setPaperSizeInternal(paperSizeId);
	}

	private void setPaperSizeInternal(int paperSizeId) {
		// The id is stored even when Info_paper has no entry, so a later update retries the same
		// id.
		mPapaerSizeId = paperSizeId;
		final Info_paper paperInfo = Info_paper.getInfoPaper(getContext(), paperSizeId);
		if(paperInfo == null){
			return;
		}

		int paperWidth = paperInfo.getPaper_width();
		int paperHeight = paperInfo.getPaper_height();
		int paperPrintableLeftMargin = paperInfo.getLeftMargin_border();
		int paperPrintableTopMargin = paperInfo.getTopMargin_border();
		int paperPrintableWidth = paperInfo.getPaper_width_boder();
		int paperPrintableHeight = paperInfo.getPaper_height_boder();

		// ボーダレスのマージンは紙の開始位置からの位置のため、3mm印刷可能領域開始位置からのマージンに変換
		int borderlessMarginLeft = -paperInfo.getLeftMargin();
		int borderlessMarginTop = -paperInfo.getTopMargin();

		int borderlessPaperWidth = paperInfo.getPaper_width_boderless();
		int borderlessPaperHeight = paperInfo.getPaper_height_boderless();

		mPreviewPosition.setPaperSize(paperWidth, paperHeight, paperPrintableLeftMargin, paperPrintableTopMargin,
				paperPrintableWidth, paperPrintableHeight, borderlessMarginLeft, borderlessMarginTop,
				borderlessPaperWidth, borderlessPaperHeight);

		// The new paper takes effect only when update() next runs.
		mIsPrintPositionResetRequired = true;
	}

	public void setColor(int colorid) {
		ColorMatrixColorFilter colorFilter;
		// Ids other than 0 and 1 leave the paint's current filter in place.
		switch (colorid) {
		case 0:
			colorFilter = COLOR_FILTER[0];
			break;
		case 1:
			colorFilter = COLOR_FILTER[1];
			break;
		default:
			colorFilter = null;
			break;
		}
		if(colorFilter!=null){
			Paint paint = mBitmapPaint;
			paint.setColorFilter(colorFilter);
		}
	}

	public void rotateImageR90() {
		mPreviewPosition.rotateRight90();
		invalidate();
	}

	public void setImage(String imageFileName) {
		mImageFileName = imageFileName;
		// Like the other setters, nothing is reloaded until update() is called.
		mIsPrintPositionResetRequired = true;
	}

	public void setPrintTargetSize(int width, int height) {
		mPreviewPosition.setPrtimageActualSize(width, height);
		mIsPrintPositionResetRequired = true;
	}

	/**
	 * Needs an image name and a non-zero view size, and reloads the bitmap on every call.
	 */
	public void update() {
		String fileName = mImageFileName;
		if(fileName==null)return;
		int viewHeight = getHeight();
		int viewWidth = getWidth();
		if(viewHeight<=0 || viewWidth<=0)return;
		mBitmap = createPreviewBitmap(fileName);
		if(mBitmap==null)return;

		// プリント目標寸法と画像寸法の縦横比が一致しない場合は印刷直前に自動回転する
		// プレビューサイズにもこれを反映
		int[] prtimageActualSize = mPreviewPosition.getPrtImageActualSIze();
		int actualInfoOrientation = prtimageActualSize[0] - prtimageActualSize[1];
		int bmpOrientation = mBitmap.getWidth() - mBitmap.getHeight();
		// A positive product means target and bitmap share an orientation, and zero means one of
		// them is square; in both cases no turn is added. Example: target 100x150 gives -50 and
		// bitmap 800x600 gives 200, so the product is negative and one quarter turn is added.
		int addRotation = actualInfoOrientation*bmpOrientation>=0?0:1;
		mPreviewPosition.setPrintTargetAddRotation(addRotation);


		// 必要な場合のみ位置を変更する。
		if(mIsPrintPositionResetRequired){
			// Paper data is applied again from the stored id before borderless mode and rotation
			// are reset, so the new layout uses current paper sizes.
			setPaperSizeInternal(mPapaerSizeId);
			mPreviewPosition.setBorderless(mBorderlessMode);
			mPreviewPosition.resetRotation();
			mPreviewPosition.calcSizeAndPositionOnScreen();
			mIsPrintPositionResetRequired = false;
			updateScale();
		}
		invalidate();
	}

	private Bitmap createPreviewBitmap(String fileName) {
		return ImageUtil.loadBitmap(fileName, 600, 800, true, true);
	}

	/**
	 * After this, drawing skips the image until restoreBitmap or update loads it again.
	 */
	public void releaseBitmap() {
		if(mBitmap != null){
			mBitmap.recycle();
		}
		mBitmap = null;
	}

	public void restoreBitmap() {
		if(mBitmap == null && mImageFileName != null){
			mBitmap = createPreviewBitmap(mImageFileName);
		}
	}

	public void setBorderless(boolean isBorderless) {
		// An unchanged mode keeps the current layout and does not force a reset.
		if(mBorderlessMode == isBorderless)return;

		mBorderlessMode = isBorderless;

		mIsPrintPositionResetRequired = true;
	}

	public void printPostionResetRequest() {
		mIsPrintPositionResetRequired = true;
	}

	public void setPrttargetScaleChangeListener(PrttargetScaleChangeListener listener){
		mPrttargetScaleChangeListener = listener;
	}

	public ImageAndLayout getImageAndLayout(){
		return mPreviewPosition.getImageAndLayout(mBorderlessMode);
	}

	public void saveInstanceState(Bundle outState, String tag_prefix) {
		outState.putSerializable( tag_prefix, mPreviewPosition );
	}

	public void restoreInstanceState(Bundle savedInstanceState, String tag_prefix) {
		// The whole layout is replaced by the saved one. The reset flag is cleared so that the
		// next update keeps the restored position instead of recomputing it.
		mPreviewPosition = (PreviewPosition) savedInstanceState.getSerializable( tag_prefix );
		mIsPrintPositionResetRequired = false;
		updateScale();
	}

	static class MyGestureListener extends GestureDetector.SimpleOnGestureListener{

		private final PreviewView mPreviewView;

		public MyGestureListener(PreviewView view) {
			mPreviewView = view;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			mPreviewView.setMoving(true);
			// Scroll distances are old minus new positions, so they are negated to give the
			// image's movement; fractions are truncated by the int cast.
			mPreviewView.mPreviewPosition.move(-(int)distanceX, -(int)distanceY);
			mPreviewView.invalidate();
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			mPreviewView.setMoving(true);
			mPreviewView.invalidate();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap toggles between fitting the target to the paper and going back to the
			// reset position.
			if(mPreviewView.mPreviewPosition.isFitSize()){
				mPreviewView.mPreviewPosition.resetPrtimagePosition();
				mPreviewView.updateScale();
				mPreviewView.invalidate();
			}else{
				mPreviewView.mPreviewPosition.fitSize();
				mPreviewView.updateScale();
				mPreviewView.invalidate();
			}
			return true;
		}
	}

	static class MyScaledGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{

		private final PreviewView mPreviewView;
		private double mBaseFactor;

		public MyScaledGestureListener(PreviewView view) {
			mPreviewView = view;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// The scale at gesture start is captured because the detector's factor is measured
			// from that start.
			mBaseFactor = mPreviewView.mPreviewPosition.getCurrentPrttargetScale();
			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float scaleFactor = detector.getScaleFactor();
			// super.onScale returns false, so the detector keeps accumulating and the factor stays
			// relative to the gesture start. Example: a base of 1.2 with fingers spread to 1.5
			// times gives 1.8.
			mPreviewView.mPreviewPosition.setScaleFactor((double)scaleFactor * mBaseFactor);
			mPreviewView.updateScale();
			mPreviewView.invalidate();
			return super.onScale(detector);
		}
	}
}
