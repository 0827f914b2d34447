/*
 * Renders a PDF page range into one image file per page on its own thread. createEpImageList must
 * run first: it opens the PDF and builds mPageList and mEpImageList with each page's target file
 * name. run then renders the pages in order and rotates pages whose orientation result differs
 * from page 1's. It fills each EPImage's size and preview rectangle, then offers that page's list
 * index to the shared deque, which PdfRenderingController.waitPage consumes. Rendering returns
 * false on cancellation, on a failed conversion or on any exception, and no further indexes are
 * offered after that.
 */
package epson.print.service;

import android.graphics.BitmapFactory;

import com.epson.mobilephone.common.PrintingLib.define.Constants;

import epson.common.ImageUtil;
import epson.common.Info_paper;
import epson.print.EPImage;
import epson.print.EPImageList;
import epson.print.EPImageUtil;
import epson.print.pdf.AreaPdfRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * PDF再生を別スレッドで実行する。
 * PDF再生の進捗をmDequeに送る。送り内容はリストのインデックス。
 *
 */
class PdfRenderThread extends Thread {

    private static final String TAG = "PdfRenderThread";
    final private int mLayoutMulti;
    private PrintService mPrintService;
    private int[] mPrintableArea;
    private int[] mPrintRange;
    private String mPassword;
    private boolean mIsLandscape;
    /**
     * Shared with the controller; list indexes are offered in ascending order starting at 0, one
     * per finished page.
     */
    private LinkedBlockingDeque<Integer> mDeque;
    private AreaPdfRenderer mPdfRenderer;
    private String mPdfFilename;
    /** 印刷ファイル名を保持する。 */
    private String mOriginalFilename;
    /** PDF 再生しているページ番号(1 origin) */
    private ArrayList<Integer> mPageList;
    private EPImageList mEpImageList;

    public PdfRenderThread(PrintService ps,
            AreaPdfRenderer pdfRenderer, 
            String pdfFilename,
            String origianalFilename,
            String password,
            boolean isLandscape,
            LinkedBlockingDeque<Integer> deque, 
            int[] printAreaSize,
            int[] printRage,
            int layoutMulti
            ){
        super("pdf-rendering");
        // printAreaSize must hold at least a width and a height, while the print range and
        // password may be null.
        if(ps == null || pdfRenderer == null || deque == null ||
                printAreaSize == null || printAreaSize.length < 2) {
            throw new IllegalArgumentException();
        }
        mPrintService = ps;
        mDeque = deque;
        mPrintableArea = printAreaSize;
        mPrintRange = printRage;
        mPassword = password;
        mIsLandscape = isLandscape;
        mPdfRenderer = pdfRenderer;
        mPdfFilename = pdfFilename;
        // Without an original name, the PDF file name is used as the name recorded on each
        // EPImage.
        mOriginalFilename = (origianalFilename != null) ? origianalFilename : pdfFilename;
        mLayoutMulti = layoutMulti;
    }

    /**
     * 再生準備。
     * mDeque = new LinkedBlockingDeque<Integer>(); の後に呼ばれる。
     */
    public void createEpImageList() {
        final String pdfFilename = mPdfFilename;
        final int[] printRage = mPrintRange;
        mPageList = new ArrayList<>();
        mEpImageList = new EPImageList();
        if (! mPdfRenderer.openPdfFile(pdfFilename, mPassword, mPrintService.getLocalApplicationContext())) {
            throw new IllegalStateException();
        }

        // The range is 1-based and inclusive, defaulting to page 1 through the last page. For
        // example, {3,5} gives pages 3, 4 and 5 at list indexes 0, 1 and 2. With a single element,
        // rendering runs to the last page, and a start past the end leaves both lists empty.
        int startPage = 1;
        if (printRage != null && printRage.length >= 1){
            startPage = printRage[0];
        }
        
        int endPage = mPdfRenderer.totalPages();
        if (printRage != null && printRage.length >= 2){
            endPage = printRage[1];
        }
        for (int i = startPage, listIndex = 0; i <= endPage; i++, listIndex++) { 
            mPageList.add(i);
            EPImage epImage = new EPImage();
            epImage.index = listIndex;
            // Each page's output path is derived from its PDF page number, not from its list
            // index.
            File workImageFile = getPdfDecodeFilename(i);
            epImage.loadImageFileName = workImageFile.getPath();
            epImage.setOrgName(mOriginalFilename);
            mEpImageList.add(epImage);
        }
    }
    
    /**
     * AreaPdfRenderer.getPdfDecodeFilename() のカプセル化
     * @param pageNo - ページ番号
     * @return - 出力ファイル
     */
    File getPdfDecodeFilename(int pageNo) {
        return AreaPdfRenderer.getPdfDecodeFilename(mPrintService.getLocalApplicationContext(), pageNo);
    }

    /**
     * @return null if {@link #createEpImageList()}されていない
     */
    public EPImageList getImageList() {
        return mEpImageList;
    }
    
    @Override
    public void run(){
        renderPdf();
    }

    /**
     * PDF をページ毎に画像ファイルに展開する
     * @return 成功時 true
     */
    boolean renderPdf(){
        // Guards against running before createEpImageList has built the lists.
        if (mPdfRenderer == null || mEpImageList == null || mDeque == null) {
            throw new IllegalStateException();
        }
        try {
            // 1ページ目の向きを基準にする
            boolean isPortrait = mPdfRenderer.isPageLandscape(1);
            boolean isSamePortraitLandscape = (isPortrait == mIsLandscape);
            // The render limit is the smaller of the printable area and the A3 area, taken per
            // dimension.
            int[] limitSize = getLimitAreaSize(mPrintableArea);
    
            for (int listIndex = 0; listIndex < mPageList.size(); listIndex++) {
                int pdfPage = mPageList.get(listIndex);
                // ジョブがキャンセルされた場合はスレッドを終了させる。
                if(mPrintService.getCancelPrinting()) {
                    return false;
                }
    
                // pdf indexからPDFの回転を考慮に入れて画像のサイズを取得
                boolean isPdfPortrait1 = mPdfRenderer.isPageLandscape(pdfPage);
                // Decides for each page whether the limit's width and height are swapped before
                // the page is converted.
                boolean isNotRotateOfSize = (isPdfPortrait1 != isSamePortraitLandscape);
                int[] limitAreaSize = AreaPdfRenderer.getPortraitOrLandscapeSize(limitSize, isNotRotateOfSize);
                EPImage epImage = mEpImageList.get(listIndex);
                String outFileName = epImage.loadImageFileName;
                // ページ抜き出し
                if (mPdfRenderer.convertPageForPrint(
                        outFileName,
                        pdfPage, 
                        limitAreaSize
                ) == false) {
                    return false;
                }
                // ページ毎回転
                if (isPortrait != isPdfPortrait1) {
                    epImageRotate(epImage, getRotate(isPortrait));
                }
                // プレビュー用の回転後の画像サイズ[px]
                int[] rawImageSize = localGetImageSize(epImage.loadImageFileName);
                final int[] previewAreaSize = getPreviewAreaSize(mPrintableArea, isSamePortraitLandscape, rawImageSize);
                setEPImage(
                        epImage, 
                        rawImageSize, 
                        previewAreaSize);
                // The index is offered only after the EPImage is fully filled, so a consumer that
                // takes it sees complete data.
                mDeque.offerLast(listIndex);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The image counts as portrait when width <= height, so a square image is treated as portrait.
     * The flag picks the orientation of the printable area, and the preview size comes from
     * getCircumscribedSize of the image and that area.
     */
    int[] getPreviewAreaSize(int[] printableArea, boolean isSamePortraitLandscape, int[] rawImageSize) {
        int imageXpx = rawImageSize[0];
        int imageYpx = rawImageSize[1];

        // 画像の向きを考慮に入れて用紙のサイズを取得
        boolean isImagePortrait = imageXpx <= imageYpx;
        boolean isNotRotateOfSize = (isImagePortrait == isSamePortraitLandscape);
        final int[] paperSize = AreaPdfRenderer.getPortraitOrLandscapeSize(printableArea, isNotRotateOfSize );
        final int[] previewAreaSize = AreaPdfRenderer.getCircumscribedSize(rawImageSize, paperSize);
        return previewAreaSize;
    }
    
    /**
     * 印刷可能領域とA3の領域の小さいほうを取得する。
     * @param printAreaSize
     * @return
     */
    int[] getLimitAreaSize(int[] printAreaSize) {
        int[] limitSize = new int[2];
        int[] controllerLimitSize = AreaPdfRenderer.getPortraitOrLandscapeSize(printAreaSize, true);
        int[] maxLimitSize = AreaPdfRenderer.getPortraitOrLandscapeSize(getMaxAreaSize(), true);
        limitSize[0] = Math.min(controllerLimitSize[0], maxLimitSize[0]);
        limitSize[1] = Math.min(controllerLimitSize[1], maxLimitSize[1]);
        return limitSize;
    }
    
    /**
     * Reads the A3 width and height from Info_paper for the current application context.
     */
    int[] getMaxAreaSize() {
        int[] p = new int[2];
        // A3のinfo_paperより領域サイズを取得
        Info_paper paper_info = Info_paper.getInfoPaper(mPrintService.getLocalApplicationContext(), Constants.PaperName.EPS_MSID_A3.getCode());
        p[0] = paper_info.getPaper_width_boder();
        p[1] = paper_info.getPaper_height_boder();
        return p;
    }
    
    /**
     * The paper rectangle spans from (0,0) to paperSizeArray, and the image rectangle is copied
     * from it. previewWidth and previewHeight therefore equal the paper size: {800,1100} gives 800
     * by 1100.
     */
    void setEPImage(EPImage epImage, int[] rawImageSize, int[] paperSizeArray){
        epImage.srcWidth = rawImageSize[0];
        epImage.srcHeight = rawImageSize[1];
        epImage.isPaperLandScape = mIsLandscape;
        epImage.previewPaperRectTop = 0;
        epImage.previewPaperRectLeft = 0;
        epImage.previewPaperRectRight = paperSizeArray[0];
        epImage.previewPaperRectBottom = paperSizeArray[1];
        copyPreviewPaperRectToPreviewImageRect(epImage);
        epImage.previewWidth = (int)(epImage.previewImageRectRight - epImage.previewImageRectLeft);
        epImage.previewHeight = (int)(epImage.previewImageRectBottom - epImage.previewImageRectTop);
    }
    
    private void copyPreviewPaperRectToPreviewImageRect(EPImage epImage){
        epImage.previewImageRectLeft = epImage.previewPaperRectLeft;
        epImage.previewImageRectTop = epImage.previewPaperRectTop;
        epImage.previewImageRectRight = epImage.previewPaperRectRight;
        epImage.previewImageRectBottom = epImage.previewPaperRectBottom;
    }
    
    /**
     * 画像ファイルのサイズを取得する。
     * @param fileName - image file
     * @return int[0] - width, int[1] - height(px)
     */
    int[] localGetImageSize(String fileName) {
        int[] size = new int[2];
        BitmapFactory.Options opts = ImageUtil.getImageSize2(fileName);
        size[0] = opts.outWidth;
        size[1] = opts.outHeight;
        return size;
    }
    
    /**
     * 回転角を取得する。
     * mLayoutMultiが65536の場合は逆方向に回転する。
     *
     * @param isPrtPortrait
     * @return 回転角
     **/
    int getRotate(boolean isPrtPortrait){
        // With any other mLayoutMulti value, true gives 270 and false gives 90; with 65536 the
        // results are reversed, so true gives 90 and false gives 270.
        if (mLayoutMulti != 65536) {
            int rotate = 90;
            if (isPrtPortrait){
                rotate = 270;
            }
            return rotate;
        } else {
            int rotate = 270;
            if (isPrtPortrait){
                rotate = 90;
            }
            return rotate;
        }
    }
    
    /**
     * image file 一枚の回転
     * 
     * @param degree
     *            - 時計方向の回転角
     **/
    void epImageRotate(EPImage epImage, int degree) throws IOException {
        // The output name must not already exist, or an IOException is raised before rotating.
        // loadImageFileName changes only if rotation succeeds.
        final String inFileName = epImage.loadImageFileName;
        final String delFileName = inFileName;
        try {
            final String outFileName = getRotateFilename(inFileName);
            checkFileExists(outFileName);

            rotateImage(inFileName, outFileName, degree);

            epImage.loadImageFileName = outFileName;
        } finally {
            // 途中でエラーになっても、inは削除する
            deleteFile(delFileName);
        }
    } 

    void rotateImage(final String inFileName, final String outFileName, int degree) throws IOException {
        final EPImageUtil imageUtil = new EPImageUtil();

        // The input is first converted to a work BMP named after it plus ".bmp", and that work
        // file is what gets rotated; a nonzero result from either step becomes an IOException.
        final String workFileName = inFileName + ".bmp";
        int result = imageUtil.jpg2bmp(inFileName, workFileName, 1);
        if (result != 0) {
            throw new IOException();
        }

        result = imageUtil.rotateImage(workFileName, outFileName, degree);
        if (result != 0) {
            throw new IOException();
        }
    }
    
    void checkFileExists(String outFile) throws IOException{
        final File file = new File(outFile);
        if (file.exists()) {
            throw new IOException("rotate out file '" + outFile + "] exists");
        }
    }
    
    void deleteFile(String deleteFile) throws IOException{
        final File file = new File(deleteFile);
        // The result of delete is not checked, so a missing file does not raise an exception.
        file.delete();
    }
    
    static String getRotateFilename(String inFile){
        // The text after the last dot is replaced, or the suffix is appended when there is no dot:
        // "p1.jpg" becomes "p1-90.bmp" and "p1" becomes "p1-90.bmp".
        int dotIndex = inFile.lastIndexOf(".");
        if (dotIndex < 0) {
            dotIndex = inFile.length();
        } 
        return inFile.substring(0, dotIndex) + "-90.bmp";
    }
    

}
