/*
 * Computes where a CD/DVD print sits in the preview: a centered square covering 80% of the view's
 * shorter side, plus paper margins converted into preview pixels. setPaperAndCalcPreviewPosition
 * loads paper size and margins from Info_paper, substitutes a fallback size when either dimension
 * is not positive, then calls calculateLayoutSizeCdDvd to fill the area, report its center and
 * rescale the margins. The area and landscape flag can be copied to and from an EPImage.
 */
package epson.print.phlayout;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import epson.common.Info_paper;
import epson.print.EPImage;

class CdLayoutPosition implements ILayoutPosition {

    private int layout = 2;
    private int layoutMulti = 0;

    private int mPaperWidth = 0;
    private int mPaperHeight = 0;
    private int mLeftMargin = 0;
    private int mTopMargin = 0;
    private int mRightMargin = 0;
    private int mBottomMargin = 0;
    private boolean mIsPaperLandScape = false;

    /**
     * Square preview target area in view pixels, written by calculateLayoutSizeCdDvd or copied
     * from an EPImage.
     */
    private AltRect mPreviewPrintArea = new AltRect();

    @Override
    public int getLayoutId() {
        return layout;
    }

    @Override
    public int getLeftMargin() {
        return mLeftMargin;
    }

    @Override
    public int getRightMargin() {
        return mRightMargin;
    }

    @Override
    public int getTopMargin() {
        return mTopMargin;
    }

    @Override
    public int getBottomMargin() {
        return mBottomMargin;
    }

    @Override
    public RectF getPreviewImageCircumscribedTargetSize() {
        return mPreviewPrintArea.getRectF();
    }

    @Override
    public boolean isPreviewImageSizeValid() {
        // False whenever the area's width or height is zero or negative.
        return mPreviewPrintArea.right - mPreviewPrintArea.left > 0 &&
                mPreviewPrintArea.bottom - mPreviewPrintArea.top > 0;
    }

    @Override
    public void setPaperLandscape(boolean isPaperLandScape) {
        mIsPaperLandScape = isPaperLandScape;
    }

    @Override
    public boolean getIsPaperLandscape() {
        return mIsPaperLandScape;
    }

    @Override
    public Rect getPreviewPaperRect() {
        return mPreviewPrintArea.getRect();
    }

    AltRect getPreviewPaperAltRect() {
        return mPreviewPrintArea;
    }

    void setPaperAndImageSize_forTest(int paperWidth, int paperHeight, int imageWidth, int imageHeight) {
        mPaperWidth = paperWidth;
        mPaperHeight = paperHeight;
    }


    // ------------------------------------------------------------------------------
    // setter

    @Override
    public void setLayoutId(int layout, int layoutMulti) {
        this.layout = layout;
        this.layoutMulti = layoutMulti;
    }


    /**
     * 預覽用圖片的貼齊範圍，由EPImage複製
     *
     * @param epImage
     */
    @Override
    public void copyPreviewPrintAreaFromEpImage(EPImage epImage) {
        mIsPaperLandScape = epImage.isPaperLandScape;
        mPreviewPrintArea.left = epImage.previewPaperRectLeft;
        mPreviewPrintArea.top = epImage.previewPaperRectTop;
        mPreviewPrintArea.right = epImage.previewPaperRectRight;
        mPreviewPrintArea.bottom = epImage.previewPaperRectBottom;
    }

    @Override
    public void copyPreviewPrintAreaToEpImage(EPImage epImage) {
        epImage.isPaperLandScape = mIsPaperLandScape;
        epImage.previewPaperRectLeft = mPreviewPrintArea.left;
        epImage.previewPaperRectTop = mPreviewPrintArea.top;
        epImage.previewPaperRectRight = mPreviewPrintArea.right;
        epImage.previewPaperRectBottom = mPreviewPrintArea.bottom;
    }

    /**
     * layoutSize(預覽和實際的像素比) 和
     * 預覽圖片上的貼齊範圍
     *
     * @param info_paper
     */
    @Override
    public void setPaperAndCalcPreviewPosition(Info_paper info_paper, int width, int height, Point outCenter) {
        // Margins are reloaded here because calculateLayoutSizeCdDvd scales them in place; calling
        // it again without this reload would scale values that were already scaled.
        setPaperSizeFromPaperInfo(info_paper);
        // Fallback paper size for a non-positive width or height, which also keeps the scale
        // division below from dividing by zero.
        if (mPaperWidth <= 0 || mPaperHeight <= 0) {
            mPaperWidth = 2892;
            mPaperHeight = 4125;
        }

        // 預覽圖的貼齊範圍
        calculateLayoutSizeCdDvd(width, height, outCenter);
    }

    void calculateLayoutSizeCdDvd(int width, int height, Point outCenter) {

        // 預覽圖的貼齊範圍
        int cdvdsize = height > width ? width : height;
        // The compound assignment truncates back to int: for a 1000x600 view, 600 becomes 480.
        cdvdsize *= (double) 0.80f;
        // Centers the square: left = (1000-480)/2 = 260, top = (600-480)/2 = 60, right = 740,
        // bottom = 540.
        mPreviewPrintArea.left = (width - cdvdsize) / 2;
        mPreviewPrintArea.top = (height - cdvdsize) / 2;
        mPreviewPrintArea.right = mPreviewPrintArea.left + cdvdsize;
        mPreviewPrintArea.bottom = mPreviewPrintArea.top + cdvdsize;

        // Center of the square, here (500, 300); integer division rounds an odd size down.
        outCenter.x = (mPreviewPrintArea.right - mPreviewPrintArea.left) / 2 + mPreviewPrintArea.left;
        outCenter.y = (mPreviewPrintArea.bottom - mPreviewPrintArea.top) / 2 + mPreviewPrintArea.top;


        // Preview pixels per paper unit, taken from the paper width only: 480/2892 ≈ 0.166, so a
        // margin of 100 becomes 16 after truncation.
        float cdvdDpi = mPreviewPrintArea.width() / (float) mPaperWidth;
        mTopMargin = (int) (mTopMargin * cdvdDpi);
        mLeftMargin = (int) (mLeftMargin * cdvdDpi);
        mRightMargin = (int) (mRightMargin * cdvdDpi);
        mBottomMargin = (int) (mBottomMargin * cdvdDpi);

        // rotate the margins for landscape paper
        if (mIsPaperLandScape) {
            int rotContTop = mRightMargin;
            int rotContRight = mBottomMargin;
            int rotContBottom = mLeftMargin;
            int rotContLeft = mTopMargin;
            mTopMargin = rotContTop;
            mRightMargin = rotContRight;
            mBottomMargin = rotContBottom;
            mLeftMargin = rotContLeft;
        }
    }

    /**
     * 從 info_paper 把PaperSize和margin設定到本物件裏
     *
     * @param info_paper
     */
    void setPaperSizeFromPaperInfo(Info_paper info_paper) {
        // Values are stored in Info_paper's units; calculateLayoutSizeCdDvd later converts the
        // margins to preview pixels.
        mPaperWidth = info_paper.getPaper_width();
        mPaperHeight = info_paper.getPaper_height();
        mLeftMargin = info_paper.getLeftMargin_border();
        mTopMargin = info_paper.getTopMargin_border();
        mRightMargin = info_paper.getRightMargin_border();
        mBottomMargin = info_paper.getBottomMargin_border();
    }


}
