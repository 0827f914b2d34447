/*
 * Contract for an object holding paper margins, a layout id, a landscape flag and a preview target
 * area, which computes that area from paper info and a view size and copies it to and from an
 * EPImage.
 */
package epson.print.phlayout;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import epson.common.Info_paper;
import epson.print.EPImage;

interface ILayoutPosition {

    int getLayoutId();
    int getLeftMargin();  // 紙張的Margin值
    int getRightMargin();
    int getTopMargin();
    int getBottomMargin();
    RectF getPreviewImageCircumscribedTargetSize(); // 預覽圖片的貼齊範圍，float
    boolean isPreviewImageSizeValid();
    void setPaperLandscape(boolean b);
    boolean getIsPaperLandscape();
    Rect getPreviewPaperRect(); // 預覽圖片的貼齊範圍，int


    void setLayoutId(int layout, int layoutMulti);

    void copyPreviewPrintAreaFromEpImage(EPImage epImage);
    void copyPreviewPrintAreaToEpImage(EPImage epImage);

    void setPaperAndCalcPreviewPosition(Info_paper info_paper, int width, int height, Point outSize);


}
