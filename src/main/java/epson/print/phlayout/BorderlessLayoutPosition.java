package epson.print.phlayout;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import epson.common.Info_paper;
import epson.print.EPImage;

/**
 * EPLayoutPosition
 * Borderless
 */
class BorderlessLayoutPosition implements ILayoutPosition {

	/**
	 * Draws the whole paper in the preview, with the borderless print area extending past it by
	 * the scaled margins.
	 */
	private int layout = 2;
	private int layoutMulti = 0;
	private int mPaperWidth = 0;
	private int mPaperHeight = 0;
	private int[] mBorderlessPrintArea = new int[2];
	private int mLeftMargin = 0;
	private int mTopMargin = 0;
	private int mRightMargin = 0;
	private int mBottomMargin = 0;
	private boolean mIsPaperLandScape = false;
	private AltRect mPreviewPaperRect = new AltRect();
	private AltRectF mPreviewPrintAreaRect = new AltRectF();
	
	@Override
	public int getLayoutId() {
		return layout;
	}
	
	@Override
	public int getLeftMargin() {
		// Each margin is how far the print area reaches past the paper rectangle on that side, in
		// preview pixels.
		return (int)(mPreviewPaperRect.left - mPreviewPrintAreaRect.left);
	}
	@Override
	public int getRightMargin() {
		return (int)(mPreviewPrintAreaRect.right - mPreviewPaperRect.right);
	}
	@Override
	public int getTopMargin() {
		return (int)(mPreviewPaperRect.top - mPreviewPrintAreaRect.top);
	}
	@Override
	public int getBottomMargin() {
		return (int)(mPreviewPrintAreaRect.bottom - mPreviewPaperRect.bottom);
	}
	
	/**
	 * Returns the preview print area rectangle.
	 */
	@Override
	public RectF getPreviewImageCircumscribedTargetSize() {
		return mPreviewPrintAreaRect.getRectF();
	}
	
	@Override
	public boolean isPreviewImageSizeValid() {
		// Validity is judged on the paper rectangle, not on the print area.
		return	(mPreviewPaperRect.right - mPreviewPaperRect.left > 0 ) &&
				(mPreviewPaperRect.bottom - mPreviewPaperRect.top > 0 );
	}
	
	/**
	 * preview rect PrintArea
	 * @return virtual printable area
	 */
	AltRectF getPreviewImageAltRect() {
		return mPreviewPrintAreaRect;
	}
	
	@Override
	public void setPaperLandscape(boolean isLandscape) {
		mIsPaperLandScape = isLandscape;
	}
	
	@Override
	public boolean getIsPaperLandscape() {
		return mIsPaperLandScape;
	}

	@Override
	public Rect getPreviewPaperRect() {
		return mPreviewPaperRect.getRect();
	}

	AltRect getPreviewPaperAltRect() {
		return mPreviewPaperRect;
	}
	void setPaperAndImageSize_forTest(int orgPaperWidth, int orgPaperHeight, int paperWidth, int paperHeight) {
		this.mPaperWidth = orgPaperWidth;
		this.mPaperHeight = orgPaperHeight;
		mBorderlessPrintArea[0] = paperWidth;
		mBorderlessPrintArea[1] = paperHeight;
	}

	void setMargin_forTest(int[] margin) {
		mLeftMargin = margin[0];
		mTopMargin = margin[1];
		mRightMargin = margin[2];
		mBottomMargin = margin[3];
	}

	/**
	 * Set the layout and its multiples.
	 * @param layout layout id
	 * @param layoutMulti layout multiple: 0 or`65536` or`131072` or`262144`
	 */
	@Override
	public void setLayoutId(int layout, int layoutMulti) {
		this.layout = layout;
		this.layoutMulti = layoutMulti;
	}
	
	/**
	 * Set the paper size from the paper info, and calc preview image location.
	 *
	 * @param infoPaper paper info
	 * @param viewWidth preview area view width
	 * @param viewHeight preview area view height
	 * @param transPoint [out] Center coordinates of preview image.
	 */
	@Override
	public void setPaperAndCalcPreviewPosition(Info_paper infoPaper, int viewWidth, int viewHeight, Point transPoint) {
		setPaperSizeFromPaperInfo(infoPaper);

		// Only the paper size falls back. mBorderlessPrintArea and the margins keep what the paper
		// info gave, even if zero.
		if (mPaperWidth <= 0 || mPaperHeight <= 0) {
			mPaperWidth = 2892;
			mPaperHeight = 4125;
		}

		calculateLayoutSizeBorderless(viewWidth, viewHeight, transPoint);
	}
		
	/**
	 * calcuration of the Borderless paper position and margin of the preview area size
	 * @param viewWidth [in] preview area view width
	 * @param viewHeight [in] preview area view height
	 * @param transPoint [out] Center coordinates of preview image.
	 *
	 * member changed mPreviewPaperRect, mPreviewPrintAreaRect
	 */
	void calculateLayoutSizeBorderless(int viewWidth, int viewHeight, Point transPoint) {

		int ratioMargin[] = new int[4];

		// preview area size to printable area width
		int preview3mmWidth = (int)(viewWidth * 0.8f);
		// preview area size to printable area height
		int preview3mmHeight = (int)(viewHeight * 0.8f);

		int baseWidth = 0;
		int baseHeight = 0;
		int dspWidth = 0;
		int dspHeight = 0;

		// In the turned case the displayed width maps to mPaperHeight and the print area width to
		// mBorderlessPrintArea[1]. Both print area sides are recomputed whenever the paper size is
		// clamped.
		if ((mIsPaperLandScape && mPaperWidth <= mPaperHeight)
				|| (!mIsPaperLandScape && mPaperWidth > mPaperHeight)) {
			// view width base
			baseWidth = preview3mmWidth;
			dspWidth = baseWidth;
			dspHeight = (int)((dspWidth * mPaperWidth) / (float)mPaperHeight);
			baseWidth = (int)((dspWidth * mBorderlessPrintArea[1]) / (float)mPaperHeight);
			baseHeight = (int)((dspHeight * mBorderlessPrintArea[0]) / (float)mPaperWidth);
			if (dspHeight > preview3mmHeight) {
				dspHeight = preview3mmHeight;
				dspWidth = (int)((dspHeight * mPaperHeight) / (float)mPaperWidth);
				baseWidth = (int)((dspWidth * mBorderlessPrintArea[1]) / (float)mPaperHeight);
				baseHeight = (int)((dspHeight * mBorderlessPrintArea[0]) / (float)mPaperWidth);
			}

			float ratio = (float)dspWidth / mPaperHeight;
			// ratioMargin holds the offsets that become the displayed left and top edges first.
			// The turned case takes top, right, bottom, left so the paper's top margin becomes the
			// displayed left offset.
			ratioMargin[0] = (int)(mTopMargin * ratio);
			ratioMargin[1] = (int)(mRightMargin * ratio);
			ratioMargin[2] = (int)(mBottomMargin * ratio);
			ratioMargin[3] = (int)(mLeftMargin * ratio);
		} else {
			// view height base
			baseHeight = preview3mmHeight;
			dspHeight = baseHeight;
			// Example: a 1000x1000 view, portrait, paper 2892x4125 and print area 3000x4200 give a
			// 560x800 paper rectangle and a 580x814 print area.
			dspWidth = (int)((dspHeight * mPaperWidth) / (float)mPaperHeight);
			baseWidth = (int)((dspWidth * mBorderlessPrintArea[0]) / (float)mPaperWidth);
			baseHeight = (int)((dspHeight * mBorderlessPrintArea[1]) / (float)mPaperHeight);
			if (dspWidth > preview3mmWidth) {
				dspWidth = preview3mmWidth;
				dspHeight = (int)((dspWidth * mPaperHeight) / (float)mPaperWidth);
				baseWidth = (int)((dspWidth * mBorderlessPrintArea[0]) / (float)mPaperWidth);
				baseHeight = (int)((dspHeight * mBorderlessPrintArea[1]) / (float)mPaperHeight);
			}

			float ratio = (float)dspHeight / mPaperHeight;
			ratioMargin[0] = (int)(mLeftMargin * ratio);
			ratioMargin[1] = (int)(mTopMargin * ratio);
			ratioMargin[2] =(int)(mRightMargin * ratio);
			ratioMargin[3] = (int)(mBottomMargin * ratio);
		}

		// image display paper position(50%Align Center.))
		mPreviewPaperRect.left = (viewWidth - dspWidth) / 2;
		mPreviewPaperRect.top = (viewHeight - dspHeight) / 2;
		mPreviewPaperRect.right = mPreviewPaperRect.left + dspWidth;
		mPreviewPaperRect.bottom = mPreviewPaperRect.top + dspHeight;

		// image display print area position(50%Align Center.))
		mPreviewPrintAreaRect = new AltRectF();

		// Top left position of the print area
		mPreviewPrintAreaRect.left = mPreviewPaperRect.left - ratioMargin[0];
		mPreviewPrintAreaRect.top = mPreviewPaperRect.top - ratioMargin[1];

		mPreviewPrintAreaRect.right = mPreviewPrintAreaRect.left + baseWidth;
		mPreviewPrintAreaRect.bottom = mPreviewPrintAreaRect.top + baseHeight;

		// center coordinates
		float cx = (mPreviewPrintAreaRect.right - mPreviewPrintAreaRect.left) / 2.0f + mPreviewPrintAreaRect.left;
		float cy = (mPreviewPrintAreaRect.bottom - mPreviewPrintAreaRect.top) / 2.0f + mPreviewPrintAreaRect.top;

		// The float center is truncated toward zero.
		transPoint.x = (int)cx;
		transPoint.y = (int)cy;
	}

	// Reads the paper size, borderless print area and margins from the paper info.
	void setPaperSizeFromPaperInfo(Info_paper info_paper) {
		mPaperWidth = info_paper.getPaper_width();
		mPaperHeight = info_paper.getPaper_height();
		mBorderlessPrintArea[0] = info_paper.getPaper_width_boderless();
		mBorderlessPrintArea[1] = info_paper.getPaper_height_boderless();
		// The signs are flipped, so a negative margin in the paper info puts the print area that
		// far outside the paper edge.
		mLeftMargin = -info_paper.getLeftMargin();
		mTopMargin = -info_paper.getTopMargin();
		mRightMargin = -info_paper.getRightMargin();
		mBottomMargin = -info_paper.getBottomMargin();

	}

	/**
	 * copy from EpImage to Preview Print Area Rect
	 * @param image
	 */
	@Override
	public void copyPreviewPrintAreaFromEpImage(EPImage image) {
		// Only the print area is restored. mPreviewPaperRect keeps its earlier value, which still
		// drives getPreviewPaperRect, the margin getters and isPreviewImageSizeValid.
		mIsPaperLandScape = image.isPaperLandScape;
		mPreviewPrintAreaRect.left = image.previewPaperRectLeft;
		mPreviewPrintAreaRect.top = image.previewPaperRectTop;
		mPreviewPrintAreaRect.right = image.previewPaperRectRight;
		mPreviewPrintAreaRect.bottom = image.previewPaperRectBottom;
	}
	
	@Override
	public void copyPreviewPrintAreaToEpImage(EPImage image) {
		image.isPaperLandScape = mIsPaperLandScape;
		// The float edges are truncated to int, so a round trip through EPImage can move each edge
		// by under one pixel.
		image.previewPaperRectLeft = (int)mPreviewPrintAreaRect.left;
		image.previewPaperRectTop = (int)mPreviewPrintAreaRect.top;
		image.previewPaperRectRight = (int)mPreviewPrintAreaRect.right;
		image.previewPaperRectBottom = (int)mPreviewPrintAreaRect.bottom;
	}

}
