/*
 * Runs a background loop that builds one print image per sheet and passes each finished sheet
 * index to the caller, one at a time. For each sheet from 0 to mTotalPage - 1, the loop waits for
 * the RenderingController to finish that sheet's images. It then has LocalImageCreator build the
 * image through PrintService and hands the index over a SynchronousQueue. The consumer calls
 * waitePrintImage, which returns the next index, rethrows any exception the loop caught, or
 * returns -1 once the loop has ended or 180 minutes pass. mLoopEnd and mException are volatile
 * because this thread writes them and the consumer's thread reads them.
 */
package epson.print.service;

import android.util.Log;

import epson.print.EPImageList;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class CreatePrintImageThread extends Thread {
    
    private static final String TAG = "CreatePrintImageThread";
    
    private PrintService mPrintService;
    private LocalImageCreator mLocalImageCreator;
    /**
     * A SynchronousQueue has no capacity, so put waits until waitePrintImage receives the index
     * and the loop never runs more than one sheet ahead of the consumer.
     */
    private SynchronousQueue<Integer> mQueue = new SynchronousQueue<Integer>(); 
    private volatile boolean mLoopEnd;
    private volatile Exception mException;
    private RenderingController mRenderingController;
    private EPImageList mImageList;
    private int mImagePerPage;
    private int mTotalPage;
    
    public CreatePrintImageThread(RenderingController renderingController,
            PrintService ps,
            LocalImageCreator localImageCreator, 
            EPImageList epImageList,
            int imagePerPage,
            int totalPage) {
        super("CreatePrintImageThread");
        mRenderingController = renderingController;
        mPrintService = ps;
        mLocalImageCreator = localImageCreator;
        mImageList = epImageList;
        mImagePerPage = imagePerPage;
        mTotalPage = totalPage;
    }
    
    @Override
    public void run() {
        // Cleared before the loop and set after it however the loop ends, because createImageLoop
        // catches its own exceptions; waitePrintImage uses this flag to stop polling.
        mLoopEnd = false;
        createImageLoop();
        mLoopEnd = true;
        Log.v(TAG, "run() end"); 
    }
    
    private void createImageLoop(){
        mException = null;
        String fileName;
        // Image ranges move forward by mImagePerPage and are clamped to the list size: with 5
        // images, 2 per sheet and 3 sheets, the ranges are [0,2), [2,4) and [4,5).
        int totalImageNum = mImageList.size();
        int startImage = 0;
        try {
            for (int i = 0; i < mTotalPage; i++) {
                // 面(ページ)に印刷に使うイメージ番号の範囲
                int endImage = startImage + mImagePerPage;
                if (endImage > totalImageNum) {
                    endImage = totalImageNum;
                }
                // image render
                mRenderingController.waitPage(startImage, endImage);
                
                // Cancellation is checked both before and after image creation, so a cancel during
                // a long render stops the loop before the sheet is handed over.
                if( mPrintService.getCancelPrinting() ){
                    throw new LocalInterrupt();
                }
                fileName = localCreateImage(mImageList, i);
                // A null file name ends the loop without an exception, so the consumer sees only
                // -1 once mLoopEnd is set.
                if (fileName == null) {
                    break;
                }
                if( mPrintService.getCancelPrinting() ){
                    throw new LocalInterrupt();
                }
                putSheet(i);
                
                startImage = endImage; // 次の面用
            }
        } catch (Exception e) {
            mException = e;
            e.printStackTrace(); 
        }
    }
    
    /**
     * @param epImageList
     * @param pageIndex
     * @return ファイル名またはabort
     */
    private String localCreateImage(EPImageList epImageList, int pageIndex) {
        String fileName = mLocalImageCreator.createImage(mPrintService, epImageList, pageIndex);
        return fileName;
    }
    
    /**
     * 印刷イメージができたら次のページに進ませる。
     * waitePrintImage() がページ番号を受け取るまで待つ。
     */
    private void putSheet(int pageNo) throws InterruptedException {
        Log.v(TAG, "queue.put " + pageNo);
        mQueue.put(pageNo);
    }
    
    /**
     * putSheetが呼ばれるのを待つ
     * 
     * @return ページ番号 or -1 (ループ終了時またはタイムアウト時)
     * @throws Exception 
     */
    public int waitePrintImage() throws Exception{
        // The stored exception is checked before the end flag, so a failure is still reported
        // after the loop has finished.
        if (mException != null){
            throw mException;
        } 
        if (mLoopEnd){
            return -1;
        }
        int pageNo;
        Log.v(TAG, "next take");
        Integer toalPageNo = null;
        // Comparing the nanoTime difference with zero, rather than the two times directly, keeps
        // the deadline check correct even if nanoTime wraps.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(180);
        while (toalPageNo == null && System.nanoTime() - deadline < 0) {
            // Polling in one-second steps lets the wait notice that the producer has ended,
            // instead of blocking forever in take.
            toalPageNo = mQueue.poll(1, TimeUnit.SECONDS);
            if (toalPageNo == null && mLoopEnd) {
                break;
            }
        }
        Log.v(TAG, "queue.take " + toalPageNo);
        // A null here means the wait timed out or the loop ended; the exception is checked again
        // because the loop may have failed while this thread was waiting.
        if (toalPageNo == null) {
            if (mException != null) {
                throw mException;
            }
            return -1;
        }
        pageNo = toalPageNo; 
        return pageNo;
    }
    
    /**
     * Holds print settings fixed at construction and passes them, with the sheet index, to
     * PrintService.createPrintImage on every call.
     */
    static class LocalImageCreator {
        int mPaperSize;
        int mColor;
        int mDuplex;
        int mLayout;
        int mLayoutMulti;
        int mQuality;
        int mDate;

        public LocalImageCreator(int paperSize, int color, int duplex,
                int layout, int layoutMulti, int quality, int date) {
            mPaperSize = paperSize;
            mColor = color;
            mDuplex = duplex;
            mLayout = layout;
            mLayoutMulti = layoutMulti;
            mQuality = quality;
            mDate = date;
        }

        public String createImage(PrintService ps, EPImageList imageList, int totalPagesIndex) {
            return ps.createPrintImage(imageList, totalPagesIndex, mPaperSize, mColor, mDuplex,
                    mLayout, mLayoutMulti, mQuality, mDate);
        }

    }

}
