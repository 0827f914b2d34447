/*
 * Runs one local print job on its own thread while holding the service's print lock. It loads the
 * saved settings for the controller's kind and starts the job on a timed executor. It then sends
 * each sheet through initImage, startPage, printPage, endPage and releaseImage once per copy. A
 * CreatePrintImageThread builds the print images alongside; only the first copy waits for them,
 * and later copies reuse the files. The cancel flag is polled between steps, and on every exit the
 * finally block ends the job, stops and joins the helper threads and reports the result.
 */
package epson.print.service;

import android.util.Log;

import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.print.EPImage;
import epson.print.EPImageList;
import epson.print.IprintApplication;
import epson.print.Util.EPLog;
import epson.print.screen.PrintSetting;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LocalPrintThread extends Thread {

    /**
     * Compared with the photo APF setting to decide the service's APF flag for photo jobs.
     */
    public static final int      APF_ON = 1;
    /**
     * Used in milliseconds both as the startJob timeout and as the bound for each sub-thread join
     * in the finally block.
     */
    public static final int      SUB_THREAD_JOIN_LIMIT = 60 * 1000; // timeout value when waiting the threads.

    private static final String             TAG = "LocalPrintThread";
    private final RenderingController mRenderingController;
    private final PrintSetting.Kind  mKind;
    private final PrintService     mEpsonService;
    /**
     * Taken from the service, so a second LocalPrintThread on the same service blocks in run()
     * until this job has fully finished.
     */
    private final Object           printingLock;
    private EPImageList gImageList;
    /**
     * Passed unchanged to startJob.
     */
    private boolean mIsBkRetry;
    public LocalPrintThread(PrintService newService, RenderingController newController, boolean isBkRetry) {
        super("print-loop");
        mEpsonService = newService;
        mRenderingController = newController;
        mKind = newController.getKind();
        mIsBkRetry = isBkRetry;
        printingLock = newService.getPrintLockObject();
    }
    /**
     * Thrown when startJob, startPage, printPage or endPage returns nonzero; doPrint catches it
     * and leaves ret holding that code for notifyEndJob.
     */
    static class LocalEscprException extends Exception {
        public LocalEscprException() {}
        public LocalEscprException(String str) {
            super(str);
        }
    }

    /**
     * Both flags are set inside the lock, so a cancel left over from an earlier job cannot stop
     * this one, and nothing is left set for the next job.
     */
    @Override
    public void run() {
        synchronized (printingLock) {
            mEpsonService.setPrinting(true);
            mEpsonService.setCancelPrinting(false);
            doPrint();
            mEpsonService.setPrinting(false);
            mEpsonService.setCancelPrinting(false);
        }
    }

    private void doPrint() {
        EPLog.i(" LocalPrintThread  doPrint");

        // Settings are read fresh for every job, so changes saved after the thread was built still
        // apply.
        PrintSetting settings = new PrintSetting(IprintApplication.getInstance().getApplicationContext(), mKind);
        settings.loadSettings();

        int paperSize    = settings.paperSizeValue;
        int paperType    = settings.paperTypeValue;
        int layout       = settings.layoutValue;
        // Despite its name, this holds the multi-page layout value, which selects pages per sheet
        // below and is passed to startDrawAfterStartJob.
        int margin       = settings.layoutMultiPageValue;
        int quality      = settings.qualityValue;
        int paperSource  = settings.paperSourceValue;
        int color        = settings.colorValue;
        int copies       = settings.copiesValue;
        int brightness   = settings.brightnessValue;
        int contrast     = settings.contrastValue;
        int saturation   = settings.saturationValue;
        int duplex       = settings.duplexValue;
        int feedDirection = settings.feedDirectionValue;
        int printdate = settings.printdate;

        final String SAVE_CHECK_NAME = "CheckUSEN";

        int ret = 0;
        // Declared outside the try so the finally block can record it; it ends as the last sheet
        // index reached in the last copy processed.
        int pageCount = 0;
        int loop = 0;
        CreatePrintImageThread createImageThread = null;
        try {

            // Raised for the whole job; the last step of the finally block lowers it again.
            WiFiDirectManager.setPriorityToSimpleAP(mEpsonService.getLocalApplicationContext(), true);

            // Do the first drawing.
            mRenderingController.drawBeforeStartJob();
            EpLog.d("mIsBkRetry = " + mIsBkRetry);
            EpLog.i("setAPf flag " + mKind + "apf : " + settings.photoApfValueForLocalPrinter);
            if(mKind == PrintSetting.Kind.photo){
                // store the APF value.
                mEpsonService.setApfFlag (settings.photoApfValueForLocalPrinter == APF_ON);
            }

            // startJob() runs on an executor so that it can time out.
            ExecutorService service2 = Executors.newSingleThreadExecutor();

            // The lambda only reads effectively final locals and fields.
            Callable<Integer> c2 = () -> {
                return mEpsonService.startJob(paperSize, paperType, layout, quality, paperSource, color, brightness, contrast, saturation , feedDirection, duplex, mIsBkRetry);
            };

            Future<Integer> f2 = service2.submit(c2);

            try {
                // A timeout becomes ret 100 and any other failure, including interruption, becomes
                // ret 1; both notify the service and then hit the ret != 0 check below.
                ret = f2.get(SUB_THREAD_JOIN_LIMIT, TimeUnit.MILLISECONDS); // 60sec
            } catch (TimeoutException e) {
                EPLog.d(SAVE_CHECK_NAME, "startJob timeout after 60 seconds");
                // cancel(true) interrupts the executor's worker thread if startJob is still
                // running.
                f2.cancel(true);
                ret = 100;
                mEpsonService.epsNotifyError(-1, ret, false);
            } catch (Exception e) {
                EPLog.d(SAVE_CHECK_NAME, "startJob failed: " + e);
                ret = 1;
                mEpsonService.epsNotifyError(-1, ret, false);
            } finally {
                // Runs on every path so the single worker thread does not outlive the call.
                service2.shutdownNow();
            }

            // A nonzero code returned by startJob itself is not passed to epsNotifyError here; it
            // reaches the service only through notifyEndJob.
            if ( ret != 0 ) {
                /*
                *  StartJob error.
                */
                throw new LocalEscprException();
            }

            // LocalInterrupt is handled as a cancel, so ret is reset to 0 and cleanup still runs.
            if ( mEpsonService.getCancelPrinting()) {
                // If printing is cancel at this point, go to finally block.
                throw new LocalInterrupt();
            }

            // Start drawing.
            mRenderingController.startDrawAfterStartJob(margin);

            EPImageList imageList = mRenderingController.getImageList();
            gImageList = imageList;

            // Pages per sheet and number of sheets for the multi-page layouts.
            final int pagePerSheet;
            // 131072 and 262144 give four images per sheet and 65536 gives two, rounding up; for
            // example, 7 images at 4 per sheet give 7/4 = 1 plus a remainder of 3, so loop = 2.
            switch ( margin ) {
                case 131072:
                case 262144:
                    pagePerSheet = 4;
                    loop = imageList.size()/pagePerSheet;
                    // miniRest is declared in this case but stays in scope for the 65536 case,
                    // which assigns it before use.
                    int miniRest = gImageList.size() % pagePerSheet;
                    if ( miniRest > 0 ) {
                        loop++;
                    }
                    break;
                case 65536:
                    pagePerSheet = 2;
                    loop = imageList.size()/pagePerSheet;
                    miniRest = gImageList.size() % pagePerSheet;
                    if ( miniRest > 0 ) {
                        loop++;
                    }
                    break;
                default:
                    pagePerSheet = 1;
                    loop = imageList.size();
                    break;
            }

            /******************************************************
            *
            * Print loop.
            *
            *****************************************************/
            createImageThread = new CreatePrintImageThread(
                    mRenderingController,
                    mEpsonService,
                    new CreatePrintImageThread.LocalImageCreator(
                            paperSize, color, duplex, layout, margin, quality, printdate),
                    gImageList, pagePerSheet, loop);
            // Started before the loop so image creation can run ahead of printing.
            createImageThread.start(); // wake-up PrintImage creation.
            // The outer loop is copies and the inner loop is sheets, so copies are collated.
            for (int i=0; i<copies; i++) {
                for (pageCount = 0; pageCount < loop; pageCount++) {
                    if ( mEpsonService.getCancelPrinting()) {
                        /*
                         * If cancellation, go to finally block.
                         */
                        throw new LocalInterrupt();
                    }
                    // Only the first copy waits, because by then every print image file exists in
                    // gImageList for later copies.
                    if (i == 0) {
                        // The first copy waits for the print image of this page.
                        int createdPage = createImageThread.waitePrintImage();
                        // A mismatched index falls to the generic Exception handler, which reports
                        // ret -5201.
                        if (createdPage != pageCount) {
                            throw new IllegalStateException("Error. : createImageThread.waitePrintImage()" + pageCount + "," + createdPage);
                        }
                    }
                    EPImage printImage = gImageList.get(pageCount);

                    // A failed initImage counts as a cancel if the flag is set; otherwise it
                    // becomes an IllegalStateException and is reported as -5201.
                    ret = mEpsonService.initImage(printImage.printImageFileName);
                    if (ret != 0) {
                        if (mEpsonService.getCancelPrinting()) {
                            throw new LocalInterrupt();
                        } else {
                            throw new IllegalStateException();
                        }
                    }
                    if ( mEpsonService.getCancelPrinting() ) {
                        /*
                         * If cancellation, go to finally block.
                         */
                        throw new LocalInterrupt();
                    }
                    Log.v(TAG, "next startPage()");
                    ret = mEpsonService.startPage();
                    if (ret != 0) {
                        throw new LocalEscprException();
                    }

                    if ( mEpsonService.getCancelPrinting() ) {
                        /*
                         * If cancellation, go to finally block.
                         */
                        throw new LocalInterrupt();
                    }

                    Log.v(TAG, "next printPage()");
                    ret = mEpsonService.printPage();

                    if (ret != 0) {
                        throw new LocalEscprException("printPage() returns [" + ret + "]");
                    }

                    if ( mEpsonService.getCancelPrinting() ) {
                        /*
                         * If cancellation, go to finally block.
                         */
                        throw new LocalInterrupt();
                    }

                    // end page
                    Log.v(TAG, "next endPage()");
                    // Every sheet but the last of a copy passes true; for loop = 3, sheets 0 and 1
                    // pass true and sheet 2 passes false.
                    if (pageCount < loop - 1) {
                        ret = mEpsonService.endPage(true);
                    } else {
                        ret = mEpsonService.endPage(false);
                    }
                    if (ret != 0) {
                        throw new LocalEscprException();
                    }

                    if ( mEpsonService.getCancelPrinting() ) {
                        /*
                         * If cancellation, go to finally block.
                         */
                        throw new LocalInterrupt();
                    }

                    // The current image is released before the next sheet's initImage.
                    mEpsonService.releaseImage();
                }
                // After the inner loop pageCount equals loop, so an odd sheet count on a duplex
                // job adds one blank page and the next copy starts on a new sheet. For example,
                // loop = 3 with copies = 2 adds one blank page after the first copy only. The
                // return codes of these two calls are not checked.
                if ( (duplex != 0) && (i < copies - 1)) {
                    // Add a blank page so that the next copy starts on a new sheet.
                    if (pageCount % 2 == 1) {
                        mEpsonService.startPage();
                        mEpsonService.endPage(false);
                    }
                }
            }
        }
        catch(LocalEscprException ex) {
            // Error cases.
            ex.printStackTrace();
        }
        catch(LocalInterrupt | InterruptedException ex) {
            // Cancelled: the job ends without an error.
            ret = 0;
        }
        catch(Exception e) {
            // some runtime errors.
            ret = -5201;
            // Notify the service of the error.
            mEpsonService.epsNotifyError(-1, ret, false);
        }
        finally {
            // end job.
            Log.v(TAG, "enter finally");
            // Called on every path, including when startJob failed or timed out.
            mEpsonService.endJob();

            // finish threads.
            mRenderingController.interruptSubThreads(); // interrupt the rendering sub-threads.
            // Interrupting lets the creator thread stop waiting before the join below.
            if ( createImageThread != null ) createImageThread.interrupt(); // interrupt the PrintImage creation.
            // Code 40 and any cancelled job are reported to the service as 0.
            if(ret == 40 || mEpsonService.getCancelPrinting()){
                ret = 0;
            }

            // save the print info.
            AnalyticsUtils.savePrintInfo(mEpsonService.getLocalApplicationContext(), pageCount);

            // wait threads.
            if ( createImageThread != null ) {
                // The join is bounded; an interruption here is only logged and cleanup goes on.
                try {
                    // wait finish of the second internal sub-thread.
                    createImageThread.join(SUB_THREAD_JOIN_LIMIT);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // wait finish of the first internal sub-thread.
            mRenderingController.joinSubThread(SUB_THREAD_JOIN_LIMIT);
            Log.v(TAG, "join() finished");

            // Runs after the sub-threads have been joined and before the service is told the job
            // has ended.
            mEpsonService.waitIfSimpleAp();

            // notify the service of the job end.
            mEpsonService.notifyEndJob(ret);

            // Restored last, after the end of the job has been reported.
            WiFiDirectManager.setPriorityToSimpleAP(mEpsonService.getLocalApplicationContext(), false);
        }

    }
}
