package epson.print.phlayout;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import epson.common.Info_paper;
import epson.print.EPImage;

/**
 * Bordered Layout
 */
public class BorderedLayoutPosition implements ILayoutPosition {

	/**
	 * Only layout 2 is accepted by setPaperSizeFromPaperInfo; any other value makes it throw.
	 */
	private int layout = 2;
	private int layoutMulti = 0;
	private int m3mmWidth = 0;
	private int m3mmHeight = 0;
	private int mLeftMargin = 0;
	private int mTopMargin = 0;
	private int mRightMargin = 0;
	private int mBottomMargin = 0;
	// preview margins: left, top, right, bottom
	private int[] mPreviewMargin = new int[4];
	private boolean mIsPaperLandScape = false;
	private AltRect mPreview3mmEffectivePrintPosition = new AltRect();
	
	@Override
	public int getLayoutId() {
		return layout;
	}

	@Override
	public int getLeftMargin() {
		return mPreviewMargin[0];
	}
	@Override
	public int getRightMargin() {
		return mPreviewMargin[2];
	}
	@Override
	public int getTopMargin() {
		return mPreviewMargin[1];
	}
	@Override
	public int getBottomMargin() {
		return mPreviewMargin[3];
	}
	/**
	 * Forces layout 2 with the given multiple and returns the bordered print area size for that
	 * multiple.
	 */
	public int[] getPrintSize(Context context, int paper, int mult) {
		setLayoutId(2, mult);
		Info_paper info = Info_paper.getInfoPaper(context, paper);
		setPaperSizeFromPaperInfo(info);
		return new int[] {m3mmWidth, m3mmHeight};
	}
	
	@Override
	public Rect getPreviewPaperRect() { return null;	}
	AltRect getPreviewPaperAltRect() { return null;	}
	
	/**
	 * Returns the preview print area rectangle.
	 */
	@Override
	public RectF getPreviewImageCircumscribedTargetSize() {
		return mPreview3mmEffectivePrintPosition.getRectF();
	}
	
	@Override
	public boolean isPreviewImageSizeValid() {
		// Holds only after calculateLayoutSizeBordered or copyPreviewPrintAreaFromEpImage has set
		// a positive-size rectangle.
		return	(mPreview3mmEffectivePrintPosition.right - mPreview3mmEffectivePrintPosition.left > 0 ) &&
				(mPreview3mmEffectivePrintPosition.bottom - mPreview3mmEffectivePrintPosition.top > 0 );
	}
	
	@Override
	public void setPaperLandscape(boolean isLandscape) {
		mIsPaperLandScape = isLandscape;
	}
	
	@Override
	public boolean getIsPaperLandscape() {
		return mIsPaperLandScape;
	}
	
	void setPaperAndImageSize_forTest(int orgPaperWidth, int orgPaperHeight, int paperWidth3mm, int paperHeight3mm) {
		m3mmWidth = paperWidth3mm;
		m3mmHeight = paperHeight3mm;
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

		// Falls back to a fixed portrait size when the paper info gives no positive size. The
		// margins keep the values that were read.
		if (m3mmWidth <= 0 || m3mmHeight <= 0) {
			m3mmWidth = 2892;
			m3mmHeight = 4125;
		}

		calculateLayoutSizeBordered(viewWidth, viewHeight, transPoint);

	}

	/**
	 * calcuration of the bordered imge position from the preview area size.
	 * @param viewWidth [in] preview area view width
	 * @param viewHeight [in] preview area view height
	 * @param transPoint [out] Center coordinates of preview image.
	 *
	 * member changed mPreview3mmEffectivePrintPosition
	 */
	void calculateLayoutSizeBordered(int viewWidth, int viewHeight, Point transPoint) {
		int effectPaperWidth = 0;
		int effectPaperHeight = 0;
		// preview area size to printable area width
		int preview3mmWidth = (int)(viewWidth * 0.8f);
		// preview area size to printable area height
		int preview3mmHeight = (int)(viewHeight * 0.8f);
		// preview printable area size
		if ((mIsPaperLandScape && m3mmWidth <= m3mmHeight)
				|| (!mIsPaperLandScape && m3mmWidth > m3mmHeight)) {
			// view width base
			effectPaperWidth = preview3mmWidth;
			effectPaperHeight = (int)((preview3mmWidth * m3mmWidth) / (float)m3mmHeight);
			int preview3mmHeight0 = (int)(viewHeight * 0.8f);
			if (effectPaperHeight > preview3mmHeight0) {
				effectPaperWidth = (int)((preview3mmHeight0 * m3mmHeight) / (float)m3mmWidth);
				effectPaperHeight = preview3mmHeight0;
			}
		} else {
			// view height base
			effectPaperHeight = preview3mmHeight;
			effectPaperWidth = (int)(((preview3mmHeight) *m3mmWidth) / (float)m3mmHeight);
			preview3mmWidth = (int)(viewWidth * 0.8f);
			if (effectPaperWidth > preview3mmWidth) {
				effectPaperWidth = preview3mmWidth;
				effectPaperHeight = (int)((effectPaperWidth * m3mmHeight) / (float)m3mmWidth);
			}
		}
		// image display position(50% Align Center.)
		mPreview3mmEffectivePrintPosition.left = (viewWidth - effectPaperWidth) / 2;
		mPreview3mmEffectivePrintPosition.top = (viewHeight - effectPaperHeight) / 2;
		mPreview3mmEffectivePrintPosition.right = mPreview3mmEffectivePrintPosition.left + effectPaperWidth;
		mPreview3mmEffectivePrintPosition.bottom = mPreview3mmEffectivePrintPosition.top + effectPaperHeight;

		// center coordinates
		transPoint.x = ((mPreview3mmEffectivePrintPosition.right - mPreview3mmEffectivePrintPosition.left) / 2) + mPreview3mmEffectivePrintPosition.left;
		transPoint.y = ((mPreview3mmEffectivePrintPosition.bottom - mPreview3mmEffectivePrintPosition.top) / 2) + mPreview3mmEffectivePrintPosition.top;

		// margin values in preview
		float ratio = (float)mPreview3mmEffectivePrintPosition.width() / (float)(((mIsPaperLandScape && m3mmWidth <= m3mmHeight) || (!mIsPaperLandScape && m3mmWidth > m3mmHeight)) ? m3mmHeight : m3mmWidth);
		int left = mPreviewMargin[0] = (int)(mLeftMargin * ratio);
		int top = mPreviewMargin[1] = (int)(mTopMargin * ratio);
		int right = mPreviewMargin[2] = (int)(mRightMargin * ratio);
		int bottom = mPreviewMargin[3] = (int)(mBottomMargin * ratio);
		// rotate landscape margin
		if (mIsPaperLandScape) {
			mPreviewMargin[1] = right;
			mPreviewMargin[2] = bottom;
			mPreviewMargin[3] = left;
			mPreviewMargin[0] = top;
		}
	}

	// Reads the bordered print area and margins from the paper info.
	void setPaperSizeFromPaperInfo(Info_paper info_paper) {

		if (layout == 2) {
			m3mmWidth = info_paper.getPaper_width_boder();
			m3mmHeight = info_paper.getPaper_height_boder();
			mLeftMargin = info_paper.getLeftMargin_border();
			mTopMargin = info_paper.getTopMargin_border();
			mRightMargin = info_paper.getRightMargin_border();
			mBottomMargin = info_paper.getBottomMargin_border();

			// 131072 and 262144 both use the 4-in-1 area and 65536 uses the 2-in-1 area. Any other
			// value keeps the single bordered size. The margins stay those of the single bordered
			// layout.
			switch (layoutMulti) {
				case 131072: // fall through
				case 262144:
					Rect mult = info_paper.getPrintingArea_4in1();
					m3mmWidth = mult.width();
					m3mmHeight = mult.height();
					break;
				case 65536:
					Rect horv = info_paper.getPrintingArea_2in1();
					m3mmWidth = horv.width();
					m3mmHeight = horv.height();
					break;
				default:
			}

		} else {
			throw new RuntimeException();
		}
	}
	
	/**
	 * copy from EpImage to Preview Paper Rect
	 * @param image
	 */
	@Override
	public void copyPreviewPrintAreaFromEpImage(EPImage image) {
		// Only the rectangle and the orientation are restored. The preview margins keep the values
		// from the last calculation.
		mIsPaperLandScape = image.isPaperLandScape;
		mPreview3mmEffectivePrintPosition.left = image.previewPaperRectLeft;
		mPreview3mmEffectivePrintPosition.top = image.previewPaperRectTop;
		mPreview3mmEffectivePrintPosition.right = image.previewPaperRectRight;
		mPreview3mmEffectivePrintPosition.bottom = image.previewPaperRectBottom;
	}
	
	@Override
	public void copyPreviewPrintAreaToEpImage(EPImage image) {
		image.isPaperLandScape = mIsPaperLandScape;
		image.previewPaperRectLeft = mPreview3mmEffectivePrintPosition.left;
		image.previewPaperRectTop = mPreview3mmEffectivePrintPosition.top;
		image.previewPaperRectRight = mPreview3mmEffectivePrintPosition.right;
		image.previewPaperRectBottom = mPreview3mmEffectivePrintPosition.bottom;
	}
}
