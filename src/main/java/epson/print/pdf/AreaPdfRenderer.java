/*
 * Opens a PDF through an AdobePdfContainer after making sure the file is readable and not empty.
 * It then reports the page count and orientation, and renders a page to a JPEG sized to fit a
 * given paper size. The static helpers hold the scaling math: an aspect-preserving scale factor,
 * the page size inscribed in the paper, and the page size that circumscribes it. openPdfFile or
 * setPdfContainer has to run first, because the page methods use the container without a null
 * check.
 */
package epson.print.pdf;

import android.content.Context;

import epson.common.ExternalFileUtils;

import java.io.File;

public class AreaPdfRenderer {
    private static final String TAG = "AreaPdfRenderer";
    
    /**
     * Replaced on every openPdfFile call; a failed load still leaves the new container here.
     */
    private AdobePdfContainer    mPdfContainer;

    void setPdfContainer(AdobePdfContainer container) {
        mPdfContainer = container;
    }
    
    /**
     * 指定されたパスワードでPDFファイルを開く
     * @return true:成功 / false:失敗
     */
    public boolean openPdfFile(String filename, String password, Context context) {
        boolean result = true;
        mPdfContainer = new AdobePdfContainer(context);
        // Any exception from loading, whether a password or a not-a-PDF failure, collapses to
        // false.
        try {
            // ファイルサイズを確認
            result = checkFileSize(filename);
            if (result) {
                mPdfContainer.LoadDocument(filename, password);
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
    
    /**
     * ファイルサイズを確認する
     * @param filename　ファイル名 
     * @return true:成功 / false:失敗
     */
    private boolean checkFileSize(String filename) {
        File file = new File(filename);
        // A missing file is also unreadable, so it fails here before its length is read.
        if (file.canRead() == false) {
            return false;
        }
        long fileSize = file.length();
        return (fileSize > 0);
    }
    
    /**
     * 総ページ数を取得する
     */
    public int totalPages() {
        int totalPage = 0;
        if (mPdfContainer != null) {
            // After a failed load this returns whatever the container stored, which can be 0 or
            // negative.
            totalPage = mPdfContainer.CountPages();
        }
        return totalPage;
    }
    
    /**
     * 指定ページが横向き指定になっているか確認する
     * @param pageIndex 調べるページ番号
     * @return true:横向きペ−ジ / false:それ以外
     */
    public boolean isPageLandscape(int pageIndex) throws AdobePdfContainer.ParameterException {
        float pdfWidth  = mPdfContainer.GetPageSizeX(pageIndex);
        float pdfHeight = mPdfContainer.GetPageSizeY(pageIndex);
        // Only a strictly wider page counts as landscape, so a square page is treated as portrait.
        return (pdfWidth > pdfHeight);
    }
    
    public boolean convertPageForPrint(String filename, int pageIndex, int[] paperSize) throws AdobePdfContainer.ParameterException {
        float pageWidth  = mPdfContainer.GetPageSizeX(pageIndex);
        float pageHeight = mPdfContainer.GetPageSizeY(pageIndex);
        // paperSize is used as given, so the fitted size follows its orientation; the method
        // returns true only when the native JPEG write returns 0.
        int[] printPixelSize = getInscribeSize(paperSize, pageWidth, pageHeight);
        return mPdfContainer.decodeToJpegFile(filename, pageIndex, printPixelSize[0], printPixelSize[1]);
    }
    
    ////////////////   以下内部のアルゴリズム 
    
    /**
     * 用紙サイズの縦横をページの向きに合わせる
     * ＜算出条件＞
     * ・向きが一致しているときは引数の配列をそのまま返す
     * ・一致していないときは幅と高さを入れ替えた新しい配列を返す
     */
    public static int[] getPortraitOrLandscapeSize(int[] printPaperSize, boolean isPageLandscape) {
        int printWidth  = printPaperSize[0];
        int printHeight = printPaperSize[1];

        boolean paperSizeCategory = (printWidth <= printHeight);
        if (paperSizeCategory != isPageLandscape) {
            return new int[]{printHeight, printWidth};
        }
        return printPaperSize;
    }
    
    /**
     * printPaperSizeに外接するPDFページサイズを取得
     * ＜算出条件＞
     * ・外接矩形の辺は整数値（切り上げ）
     */
    public static int[] getCircumscribedSize(int[] printPaperSize, int[] pdfPageSize) {
        int[] result = new int[2];
        float scale = getInscribedScaleFactor(pdfPageSize[0], pdfPageSize[1], printPaperSize[0], printPaperSize[1]);
        // Example: page {612,792} and paper {2480,3508} give scale min(0.2468, 0.2258) = 0.2258,
        // so the result is {2711, 3508}; the height matches the paper and the width covers it.
        result[0] = (int)Math.ceil(pdfPageSize[0] / scale); // 外接ページの幅
        result[1] = (int)Math.ceil(pdfPageSize[1] / scale); // 外接ページの高さ
        return result;
    }
    
    /**
     * 用紙サイズに内接するPDFページサイズ （ページが用紙内に内接する）
     */
    public static int[] getInscribeSize(int[] printPaperSize, float pageWidth, float pageHeight) {
        int[] result = new int[2];
        float scale = getInscribedScaleFactor(printPaperSize[0], printPaperSize[1], pageWidth, pageHeight);
        // Casting truncates, so the result never exceeds the paper; for example a 612x792 page on
        // 2480x3508 paper gives scale min(4.052, 4.429) = 4.052, which yields 2480x3209.
        int width  = (int) (pageWidth  * scale);
        int height = (int) (pageHeight * scale);
        result[0] = width;
        result[1] = height;
        return result;
    }

    /**
     * size2を縦横比を保ったままsize1に収めるための倍率（幅の比と高さの比の小さいほう）を返す
     */
    public static float getInscribedScaleFactor(float size1Width, float size1Height, float size2Width, float size2Height) {
        // A zero side in size2 gives Infinity or NaN from float division rather than an exception.
        return Math.min((size1Width / size2Width),(size1Height / size2Height));
    }
    
    static public File getPdfDecodeFilename(Context context, int index){
        // Uses the same "_<index>.jpg" name in the print directory as
        // pdfRender.getDecodeJpegFilename, so both refer to one decoded page file.
        File file    = new File(ExternalFileUtils.getInstance(context).getPrintDir(), "_" + index + ".jpg");
        return file;
    }
}
