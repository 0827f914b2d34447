/*
 * Implements RenderingController for PDF documents, with rendering that starts only after the
 * print job starts. startDrawAfterStartJob creates a new deque and builds a PdfRenderThread using
 * the printable area PrintService reports for the layout. It prepares the image list on the
 * calling thread, then starts rendering. waitPage blocks on the deque until a sheet's pages are
 * rendered, and getImageList throws until rendering has been started.
 */
package epson.print.service;

import epson.print.EPImageList;
import epson.print.pdf.AreaPdfRenderer;
import epson.print.screen.PrintSetting;

import java.util.concurrent.LinkedBlockingDeque;

public class PdfRenderingController implements RenderingController {
    @Override
    public void startDrawAfterStartJob(int layoutMulti) {
        // The deque must exist before getPdfRenderThread, because the thread's constructor
        // receives mDeque and rejects null. A new deque per call means indexes from an earlier run
        // are never consumed.
        mDeque = new LinkedBlockingDeque<Integer>();
        mPdfRenderThread = getPdfRenderThread(layoutMulti);
        // Must come before start, because renderPdf throws IllegalStateException when the image
        // list is missing.
        mPdfRenderThread.createEpImageList();
        mPdfRenderThread.start();
    }

    @Override
    public void drawBeforeStartJob() {
        // do nothing
    }

    @Override
    public EPImageList getImageList() {
        if (mPdfRenderThread == null) {
            throw new IllegalStateException("startDrawAfterStartJob() not called");
        }
        return mPdfRenderThread.getImageList();
    }

    PdfRenderThread getPdfRenderThread(int layoutMulti) {
        final int[] printAreaSize = mEpsonService.getLocalPrinterLayout1AreaSize(layoutMulti);
        return new PdfRenderThread(mEpsonService, new AreaPdfRenderer(), mPdfFilename,
                mOriginalFilename, mPassword, mIsLandscape, mDeque, printAreaSize, mPrintRange, layoutMulti);
    }
    
    @Override
    public void waitPage(int startPage, int endPage) throws InterruptedException, LocalInterrupt {
        // check page match
        int currentPage = startPage;
        // Takes one index per page in [startPage, endPage) and expects them in order. For
        // startPage 2 and endPage 4, it must receive 2 and then 3, and any other value raises
        // RuntimeException. Cancellation is checked only between takes, while takeFirst itself
        // blocks until an index arrives.
        while (currentPage < endPage) {
            // ジョブがキャンセルされた場合はスレッドを終了させる。
            if (mEpsonService.getCancelPrinting()) {
                throw new LocalInterrupt();
            }
            // 例外となってもよい
            final int doneNo = mDeque.takeFirst();
            if (currentPage != doneNo) {
                throw new RuntimeException("page = [" + currentPage + "] que [" + doneNo + "]");
            }
            currentPage++;
        }
    }

    @Override
    public void interruptSubThreads() {
        if (mPdfRenderThread != null) {
            mPdfRenderThread.interrupt();
        }
    }

    @Override
    public void joinSubThread(long millis) {
        // Does nothing when rendering was never started. The join is bounded by millis, and an
        // interrupt of the waiting thread is ignored.
        if (mPdfRenderThread != null) {
            try {
                mPdfRenderThread.join(millis);
            } catch (InterruptedException ignore) {}
        }
    }

    @Override
    public PrintSetting.Kind getKind() {
        return getKindStatic();
    }
    public static PrintSetting.Kind getKindStatic() {
        return PrintSetting.Kind.document;
    }
    private PrintService mEpsonService;
    /** 印刷ファイル名を保持する。 */
    private String mOriginalFilename;
    private String mPdfFilename;
    private String mPassword;
    private boolean mIsLandscape;
    private int[] mPrintRange;
    
    private LinkedBlockingDeque<Integer> mDeque;
    private PdfRenderThread mPdfRenderThread;
    public PdfRenderingController(PrintService ps, 
            String pdfFilename,
            String origianalFilename,
            String password, 
            boolean isLandscape,
            int[] printRage) {
        mEpsonService = ps;
        mPdfFilename = pdfFilename;
        // Falls back to the PDF file name, matching the rule in PdfRenderThread.
        mOriginalFilename = (origianalFilename != null) ? origianalFilename : pdfFilename;
        mPassword = password;
        mIsLandscape = isLandscape;
        mPrintRange = printRage;
    }
}
