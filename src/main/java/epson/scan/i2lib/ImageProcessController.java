/*
 * Coordinates a producer-consumer pipeline between a scan task and one image-processing worker
 * thread. After init() builds the per-side filename formats, startThread() launches the worker.
 * putScanResult() then queues one request per scanned side and page on a blocking deque, and the
 * worker takes requests from the front and reports each one back through putImageProcessEnd(). An
 * end request, appended by requestFinishThread() or pushed to the front by cancelThread() after
 * clearing the queue, makes the worker release a one-shot latch that waitUntilThreadEnd() blocks
 * on. getScanFiles() and getAllProcessFile() map a side and page to its final file, either
 * processed or raw.
 */
package epson.scan.i2lib;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;

public class ImageProcessController {
    private static final String LOG_TAG = ImageProcessController.class.getSimpleName();

    private I2ScanTask mI2ScanTask;
    private boolean mDuplex;
    private boolean mBackSideRotate180;
    private boolean mConvertBlackAndWhite;
    private int mBlackAndWhiteThresh;

    private String[] mScanOutFilenameFormat;
    private String[] mImageProcessOutFilenameFormat;

    private volatile boolean mCancelRequested;

    /**
     * Work queue shared with the worker thread. Normal requests go on the tail, while a cancel's
     * end request goes on the head so it is taken next.
     */
    private LinkedBlockingDeque<ImageProcessInfo> mBlockingDeque = new LinkedBlockingDeque<>();
    /**
     * Counted down once, when the worker reports an end request or a failure, or when a cancel or
     * queue put is interrupted; waitUntilThreadEnd() blocks on it.
     */
    private final CountDownLatch mProcessEndLatch = new CountDownLatch(1);

    /**
     * Timestamp prefix for every output filename. For example, 5 March at 14:07:09.042 gives
     * "0305_140709_042"; Locale.US keeps the digits ASCII.
     */
    static String geDateFormat(Calendar c) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMdd_HHmmss_SSS", Locale.US);
        return simpleDateFormat.format(c.getTime());
    }

    /**
     * One queued request: a bit mask of operations, the input and output paths, the side index (0
     * uses the "a" formats, 1 the "b" formats) and the page.
     */
    public static class ImageProcessInfo {
        /**
         * An EMPTY type means no processing, so the raw scan file is the final file and
         * getAllProcessFile() picks the raw format for it.
         */
        public static int PROCESS_TYPE_EMPTY = 0;
        /**
         * Flags are OR-ed together. For example, rotate plus black-and-white gives 0x30, and each
         * test method below checks only its own bit.
         */
        public static int PROCESS_TYPE_END = 0x01;
        public static int PROCESS_TYPE_ROTATE_180 = 0x10;
        public static int PROCESS_TYPE_BLACK_AND_WHITE = 0x20;

        private int mProcessType;
        private String mInputFilename;
        private String mOutputFilename;
        private int mSide;
        private int mPage;

        /**
         * Sentinel with no files and side and page set to -1; the worker reports it and then
         * stops.
         */
        public static ImageProcessInfo getEndRequestInfo() {
            return new ImageProcessInfo(PROCESS_TYPE_END, null, null, -1, -1);
        }

        public ImageProcessInfo(int processType, String inputFilename, String outputFilename, int side, int page) {
            mProcessType = processType;
            mInputFilename = inputFilename;
            mOutputFilename = outputFilename;
            mSide = side;
            mPage = page;
        }

        public String getInputFilename() {
            return mInputFilename;
        }

        public String getOutputFilename() {
            return mOutputFilename;
        }

        public int getProcessType() {
            return mProcessType;
        }

        public boolean rotate180() {
            return (mProcessType & PROCESS_TYPE_ROTATE_180) != 0;
        }

        public boolean blackAndWhite() {
            return (mProcessType & PROCESS_TYPE_BLACK_AND_WHITE) != 0;
        }

        public boolean endRequested() {
            return (mProcessType & PROCESS_TYPE_END) != 0;
        }

        public int getSide() {
            return mSide;
        }

        public int getPage() {
            return mPage;
        }
    }

    /**
     * highResMode and paperSizeType are not stored; they only decide whether back sides are
     * rotated.
     */
    public ImageProcessController(I2ScanTask i2ScanTask,
                                  boolean duplex, int highResMode, int paperSizeType,
                                  boolean blackAndWhite, int blackAndWhiteThresh) {
        mI2ScanTask = i2ScanTask;
        mDuplex = duplex;
        mConvertBlackAndWhite = blackAndWhite;
        mBlackAndWhiteThresh = blackAndWhiteThresh;
        setBackSideRotation(highResMode, paperSizeType);
    }

    /**
     * Rotation applies only in duplex mode. With a nonzero paperSizeType it is on when highResMode
     * is 1, and with paperSizeType 0 it is on when highResMode is 0. For example, duplex with
     * paperSizeType 2 and highResMode 1 rotates back sides.
     */
    private void setBackSideRotation(int highResMode, int paperSizeType) {
        if (mDuplex) {
            if (paperSizeType != 0) {
                mBackSideRotate180 = (highResMode == 1);
            } else {
                mBackSideRotate180 = (highResMode == 0);
            }
        } else {
            mBackSideRotate180 = false;
        }
    }

    /**
     * Walks pages in order, alternating sides within each page, and collects readable final files.
     * It stops at the first side whose page index reaches its count or whose file cannot be read.
     * For example, duplex with pageCount {2,1} yields a0, b0, a1 and stops at side 1, page 1.
     * pageCount needs an entry for each side.
     */
    ArrayList<String> getScanFiles(int[] pageCount) {
        int sides = mDuplex ? 2 : 1;
        ArrayList<String> lst = new ArrayList<>();

        int page = 0;
        loop:
        while (true) {
            for (int side = 0; side < sides; side++) {
                if (page >= pageCount[side]) {
                    break loop;
                }

                File f = getAllProcessFile(side, page);
                if (!f.canRead()) {
                    break loop;
                }
                lst.add(f.getPath());
            }
            page++;
        }
        return lst;
    }

    /**
     * Must precede startThread(), getScanOutFilenameFormat() and getAllProcessFile(), which throw
     * IllegalStateException until the formats exist.
     */
    public void init(File outputDir, Calendar calendar) {
        makeScanFilenameFormat(outputDir, calendar);
    }

    public void startThread() {
        checkStatus();
        mImageProcessThread = new ImageProcessThread(this, mBlackAndWhiteThresh);
        mImageProcessThread.start();
    }

    /**
     * The flag is set first so putScanResult() ignores later results. With no thread started, the
     * latch is released directly so a waiter does not block. Otherwise pending requests are
     * dropped and the end request jumps to the front.
     */
    public void cancelThread() {
        mCancelRequested = true;
        if (mImageProcessThread == null) {
            mProcessEndLatch.countDown();
            return;
        }

        mBlockingDeque.clear();
        try {
            mBlockingDeque.putFirst(ImageProcessInfo.getEndRequestInfo());
        } catch (InterruptedException e) {
            mProcessEndLatch.countDown();
        }
    }

    /**
     * Appending at the tail lets every request already queued be processed before the worker
     * stops.
     */
    public void requestFinishThread() {
        checkThreadStatus();

        try {
            mBlockingDeque.putLast(ImageProcessInfo.getEndRequestInfo());
        } catch (InterruptedException e) {
            mProcessEndLatch.countDown();
        }
    }

    /**
     * Written by the worker in putImageProcessEnd() before it counts down the latch, so
     * waitUntilThreadEnd() sees it after await returns.
     */
    private boolean mError;

    /**
     * Returns false if interrupted while waiting or if the worker reported a failure. A cancel
     * before startThread() returns true.
     */
    public boolean waitUntilThreadEnd() {
        try {
            mProcessEndLatch.await();
        } catch (InterruptedException e) {
            return false;
        }
        return !mError;
    }

    public String[] getScanOutFilenameFormat() {
        checkStatus();
        return mScanOutFilenameFormat;
    }

    /**
     * For example, side 1, page 3 with any processing flag resolves to the timestamp prefix plus
     * "b2_3.jpg"; with no flags it resolves to "b_3.jpg".
     */
    public File getAllProcessFile(int side, int page) {
        checkStatus();
        String[] filenameFormat = getProcessType(side, page) == ImageProcessInfo.PROCESS_TYPE_EMPTY ?
                mScanOutFilenameFormat : mImageProcessOutFilenameFormat;
        return getFile(filenameFormat[side], page);
    }

    private static File getFile(String format, int page) {
        // The format carries a single %d, which receives the page number.
        String filename = String.format(Locale.US, format, page);
        return new File(filename);
    }

    private void checkStatus() {
        if (mScanOutFilenameFormat == null) {
            throw new IllegalStateException("init() is not called");
        }
    }


    private void checkThreadStatus() {
        if (mImageProcessThread == null) {
            throw new IllegalStateException("startThread() is not called");
        }
    }

    /**
     * Each prefix is derived from the same Calendar, so all four prefixes match. Raw names end in
     * "a_%d.jpg" or "b_%d.jpg", processed names in "a2_%d.jpg" or "b2_%d.jpg", and the side index
     * selects the array entry.
     */
    private void makeScanFilenameFormat(File outputDir, Calendar calendar) {
        File fmtSideA = new File(outputDir, geDateFormat(calendar) + "a_%d.jpg");
        File fmtSideB = new File(outputDir, geDateFormat(calendar) + "b_%d.jpg");
        mScanOutFilenameFormat = new String[]{fmtSideA.toString(), fmtSideB.toString()};

        File processFmtSideA = new File(outputDir, geDateFormat(calendar) + "a2_%d.jpg");
        File processFmtSideB = new File(outputDir, geDateFormat(calendar) + "b2_%d.jpg");
        mImageProcessOutFilenameFormat = new String[]{processFmtSideA.toString(), processFmtSideB.toString()};
    }

    /**
     * Returns true without queuing once a cancel was requested. It returns false only when
     * interrupted while queuing, which also releases the latch. EMPTY requests carry a null output
     * path.
     */
    public boolean putScanResult(int side, int page) {
        checkThreadStatus();
        if (mCancelRequested) {
            return true;
        }
        final int processType = getProcessType(side, page);

        ImageProcessInfo imageProcessInfo = new ImageProcessInfo(processType,
                getFile(mScanOutFilenameFormat[side], page).getPath(),
                (processType == ImageProcessInfo.PROCESS_TYPE_EMPTY) ? null : getAllProcessFile(side, page).getPath(),
                side,
                page);

        try {
            mBlockingDeque.putLast(imageProcessInfo);
        } catch (InterruptedException e) {
            mProcessEndLatch.countDown();
            return false;
        }
        return true;
    }

    /**
     * Called by the worker; blocks until a request is available.
     */
    public ImageProcessInfo checkNexImageProcessRequest() throws InterruptedException {
        return mBlockingDeque.takeFirst();
    }

    /**
     * A successful normal request notifies the scan task of its side and page. An end request or
     * any failure records the error state and releases the latch, so a successful end request
     * leaves mError false.
     */
    public void putImageProcessEnd(ImageProcessInfo imageProcessInfo, boolean isSuccess) {
        if (!imageProcessInfo.endRequested() && isSuccess) {
            mI2ScanTask.onImageProcessEnd(imageProcessInfo.getSide(), imageProcessInfo.getPage());
        } else {
            mError = !isSuccess;

            mProcessEndLatch.countDown();
        }
    }

    /**
     * Rotation applies only to side 1 when back-side rotation is on, while black-and-white applies
     * to every side. For example, a duplex back side with both enabled gives 0x30.
     */
    private int getProcessType(int side, int page) {
        int processType = ImageProcessInfo.PROCESS_TYPE_EMPTY;
        if (side == 1 && mBackSideRotate180) {
            processType |= ImageProcessInfo.PROCESS_TYPE_ROTATE_180;
        }

        if (mConvertBlackAndWhite) {
            processType |= ImageProcessInfo.PROCESS_TYPE_BLACK_AND_WHITE;
        }

        return processType;
    }

    /**
     * Set by startThread(). A null value means no worker exists, which cancelThread() and
     * checkThreadStatus() test.
     */
    private ImageProcessThread mImageProcessThread;
}
