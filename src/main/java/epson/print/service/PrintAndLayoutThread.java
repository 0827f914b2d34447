/*
 * Runs one camera-copy print job on its own thread, through either a local path or a remote job
 * path, chosen by MyPrinter.isRemotePrinter. Both paths load the saved cameracopy print settings
 * into fields, render an ImageAndLayout into a bitmap in the print directory, and check the
 * service's cancel flag between steps. The local path starts a job, then prints every layout once
 * per copy, and always ends the job in finally. The remote path renders only the first layout,
 * converts it to a JPEG under a size limit, uploads it, and starts the print. run holds the
 * service's print lock throughout and reports the final code through EpsonService.onNotifyEndJob.
 */
package epson.print.service;

import android.os.RemoteException;

import com.epson.cameracopy.printlayout.ImageAndLayout;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.ExternalFileUtils;
import epson.common.Info_paper;
import epson.image.epsonImage;
import epson.print.EPImageUtil;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;
import epson.print.screen.PrintSetting;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class PrintAndLayoutThread extends Thread {
    private static final int DUPLEX_NONE = 0;
    /**
     * A JPEG is accepted only when it is non-empty and strictly smaller than this many bytes.
     */
    private static final long REMOTE_FILE_SIZE_MAX = 10000000L;
    /**
     * JPEG qualities tried in this order on the first attempt; the retry uses only the last one,
     * 80.
     */
    private static final int[] REMOTE_JPEG_QUALITYS = {95, 80};
    /**
     * Progress percentages sent in order while the remote image is built; once they run out, 75 is
     * repeated.
     */
    private static final int[] REMOTE_IMAGE_CREATE_PROGRESS = {20, 25, 50, 70, 75};
    /**
     * mCopies, mColorValue, mLayout and mPaperSizeId are set by callStartJob or remoteCreateJob,
     * so one of those must run before createPrintImage or getPrintRotation reads them.
     */
    private int mCopies;
    private int mColorValue;
    private int mLayout;
    private int mPaperSizeId;
    /**
     * Index into REMOTE_IMAGE_CREATE_PROGRESS, reset to 0 at the start of makeRemoteFile.
     */
    private int mRemoteImageCreateProgress;
    private final EpsonService mEpsonService;
    private boolean mIsBkRetry;
    private final List<ImageAndLayout> mImageAndLayoutList;

    public PrintAndLayoutThread(EpsonService pEpsonService, List<ImageAndLayout> pImageAndLayoutList, boolean isBkRetry) {
        mEpsonService = pEpsonService;
        mImageAndLayoutList = pImageAndLayoutList;
        mIsBkRetry = isBkRetry;
    }

    /**
     * Copies the settings into fields and starts the local job; localPrint treats any nonzero
     * result as an error to return.
     */
    private int callStartJob() {
        PrintSetting ps = new PrintSetting(mEpsonService, PrintSetting.Kind.cameracopy);
        ps.loadSettings();

        int resultsync  = 0;
        mPaperSizeId    = ps.paperSizeValue;
        int paperType   = ps.paperTypeValue;
        mLayout         = ps.layoutValue;
        int quality     = ps.qualityValue;
        int paperSource = ps.paperSourceValue;
        mColorValue     = ps.colorValue;
        mCopies         = ps.copiesValue;

        int feedDirection;
        // Feed direction comes from the settings only when getLang returns 2 or 3; any other value
        // sends 0.
        switch (mEpsonService.getLang()) {
            case 2:
            case 3:
                feedDirection = ps.feedDirectionValue;
                break;
            default:
                feedDirection = 0;
                break;
        }

        int result = mEpsonService.startJob(
                mPaperSizeId,
                paperType,
                mLayout,
                quality,
                paperSource,
                mColorValue,
                resultsync,
                0,
                0,
                feedDirection,
                0,
                mIsBkRetry
        );

        return result;
    }

    /**
     * Gives 1 only when getLang is 4 or 7 and pageSneedRotate accepts the chosen paper size; every
     * other case gives 0.
     */
    private int getPrintRotation() {
        int rotation;
        switch (mEpsonService.getLang()) {
            case 4:
            case 7:
                if (mEpsonService.pageSneedRotate(mPaperSizeId)) {
                    rotation = 1;
                } else {
                    rotation = 0;
                }
                break;
            default:
                rotation = 0;
                break;
        }

        return rotation;
    }

    /**
     * With the rotation bit set, width and height are swapped, so {3000, 4000} becomes {4000,
     * 3000}. A new array is built in both branches, so the caller's array is left unchanged, which
     * matters because makeRemoteFile halves its own array in place.
     */
    protected boolean createPrintImage(ImageAndLayout pImageAndLayout, String outputPath, int[] pImageSize) {
        int rotation = getPrintRotation();

        int[] imageSize;
        if ((rotation & 1) != 0) {
            imageSize = new int[] {pImageSize[1], pImageSize[0]};
        } else {
            imageSize = new int[] {pImageSize[0], pImageSize[1]};
        }

        return pImageAndLayout.createPrintData(
            outputPath,
            mColorValue == 1,
            imageSize,
            rotation
        );
    }

    /**
     * Names the file from the 1-based page number: index 0 gives "_01.bmp" and index 9 gives
     * "_10.bmp". Locale.US keeps the digits ASCII.
     */
    private String getPrintFileName(int pageIndex) {
        File printDir = new File(ExternalFileUtils.getInstance(
                mEpsonService.getApplicationContext())
                .getPrintDir());
        // ファイル名を「_01.bmp」形式にする
        File outputFile = new File(printDir, String.format(Locale.US, "_%02d.bmp", pageIndex + 1));
        return outputFile.getPath();
    }

    @Override
    public void run() {
        int result;
        synchronized (mEpsonService.getPrintLockObject()) {
            // The cancel flag is cleared before dispatch so that a cancel left over from an
            // earlier job cannot stop this one; both flags are reset again before the end
            // notification.
            mEpsonService.setPrinting(true);
            mEpsonService.setCancelPrinting(false);

            if (MyPrinter.isRemotePrinter(mEpsonService)) {
                result = remotePrint();
            } else {
                result = localPrint();
            }

            // A user cancel reaches onNotifyEndJob as 0, the same code as success.
            if (result == EPS_JOB_CANCELED) {
                result = 0;
            }

            mEpsonService.setPrinting(false);
            mEpsonService.setCancelPrinting(false);
            EpsonService.onNotifyEndJob(result);
        }
    }

    /**
     * Returned by localPrint whenever the cancel flag is seen; run turns it into 0.
     */
    final int EPS_JOB_CANCELED = 40;

    private int localPrint() {
        int result;
        int copyCount = 0;
        int pageCount = 0;
        try {
            // Simple AP priority is raised for the whole job and lowered again in finally.
            WiFiDirectManager.setPriorityToSimpleAP(mEpsonService.getLocalApplicationContext(), true);

            result = callStartJob();
            if (result != 0) {
                return result;
            }

            if (mEpsonService.getCancelPrinting()) {
                return EPS_JOB_CANCELED;
            }

            // The printable area is read once, after startJob, and reused for every page.
            int[] pPrintableArea = mEpsonService.getPrintableArea();

            String outputPath = null;
            // Prints mCopies times the list size pages. For example, 2 copies of layouts A, B, C
            // print A, B, C, A, B, C. Every page reuses the same "_01.bmp" file, which is
            // overwritten each time.
            for (; copyCount < mCopies; copyCount++) {
                for (ImageAndLayout imageAndLayout : mImageAndLayoutList) {
                    outputPath = getPrintFileName(0);
                    // A rendering failure is reported through epsNotifyError here and then
                    // returned, so no later step runs.
                    if (!createPrintImage(imageAndLayout, outputPath, pPrintableArea)) {
                        mEpsonService.epsNotifyError(-1, -5201, false);
                        return -5201;
                    }

                    // The cancel flag is checked after every service call, so a cancel takes
                    // effect within one step.
                    if (mEpsonService.getCancelPrinting()) {
                        return EPS_JOB_CANCELED;
                    }

                    result = mEpsonService.initImage(outputPath);
                    if (result != 0) {
                        return result;
                    }

                    if (mEpsonService.getCancelPrinting()) {
                        return EPS_JOB_CANCELED;
                    }

                    result = mEpsonService.startPage();
                    if (result != 0) {
                        return result;
                    }

                    if (mEpsonService.getCancelPrinting()) {
                        return EPS_JOB_CANCELED;
                    }

                    result = mEpsonService.printPage();
                    if (result != 0) {
                        return result;
                    }

                    if (mEpsonService.getCancelPrinting()) {
                        return EPS_JOB_CANCELED;
                    }

                    result = mEpsonService.endPage(false);
                    if (result != 0) {
                        return result;
                    }

                    if (mEpsonService.getCancelPrinting()) {
                        return EPS_JOB_CANCELED;
                    }

                    // The loaded image is released before the next page calls initImage on the
                    // same file.
                    mEpsonService.releaseImage();

                    if (mEpsonService.getCancelPrinting()) {
                        return EPS_JOB_CANCELED;
                    }
                }
            }

            // 全部数を印刷し終えた場合のみ印刷済みとして記録する
            if (copyCount > 0) {
                pageCount = 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            // finally also runs on every early error or cancel return, so endJob is always called
            // and analytics are saved with pageCount 0 in those cases.
            mEpsonService.endJob();
            AnalyticsUtils.savePrintInfo(mEpsonService.getApplicationContext(), pageCount);
            mEpsonService.waitIfSimpleAp();
            WiFiDirectManager.setPriorityToSimpleAP(mEpsonService.getLocalApplicationContext(), false);
        }

        return 0;
    }

    /**
     * Loads the same settings as callStartJob but creates a remote job. The job name is the
     * current time to the minute in yyyyMMddHHmm form plus ".jpg", and the copy count is passed to
     * the job instead of being looped locally.
     */
    private int remoteCreateJob() throws RemoteException {
        PrintSetting ps = new PrintSetting(mEpsonService, PrintSetting.Kind.cameracopy);
        ps.loadSettings();

        mPaperSizeId    = ps.paperSizeValue;
        int paperType   = ps.paperTypeValue;
        mLayout         = ps.layoutValue;
        int quality     = ps.qualityValue;
        int paperSource = ps.paperSourceValue;
        mColorValue     = ps.colorValue;
        mCopies         = ps.copiesValue;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        String date = dateFormat.format(new Date());
        String printName = date + ".jpg";

        // ジョブを作成する
        int result = mEpsonService.epsonConnectCreateJob(
                2,
                printName,
                mPaperSizeId,
                paperType,
                mLayout,
                quality,
                paperSource,
                mColorValue,
                0,
                0,
                0,
                0,
                0,
                mCopies,
                0,
                0
        );

        return result;
    }

    /**
     * Reports progress in this order: 2, then 20 to 75 while the image is built, then 75, 80, 90
     * and 100. A cancel at any check returns 0 without an error notification.
     */
    private int remotePrint() {
        int result = 0;
        int pageCount = 0;
        try {
            if (mEpsonService.getCancelPrinting()) {
                return 0;
            }

            // ジョブを作成する
            result = remoteCreateJob();
            if (result != 0) {
                return result;
            }

            // ページ処理開始
            mEpsonService.epsNotifyPage(2);
            if (mEpsonService.getCancelPrinting()) {
                return 0;
            }

            // イメージファイル生成
            String reverseOrderBmpPath = getPrintFileName(pageCount);
            // bmpからjpegに拡張子を変更
            String jpegPath = reverseOrderBmpPath.replaceFirst("\\.\\w+$", "");
            jpegPath = jpegPath + ".jpg";
            result = makeRemoteFile(reverseOrderBmpPath, jpegPath);
            if (result != 0) {
                return result;
            }

            // 画像生成後のプログレスを75%に設定する
            mEpsonService.epsNotifyPage(75);

            if (mEpsonService.getCancelPrinting()) {
                return 0;
            }

            // イメージファイルアップロード
            result = mEpsonService.epsonConnectUploadFile(jpegPath, 1);
            if (result != 0) {
                return result;
            }

            mEpsonService.epsNotifyPage(80);  // progress up

            if (mEpsonService.getCancelPrinting()) {
                return 0;
            }

            mEpsonService.epsNotifyPage(90);  // progress up

            if (mEpsonService.getCancelPrinting()) {
                return 0;
            }

            // ジョブスタート
            result = mEpsonService.epsonConnectStartPrint(0, 0);
            if (result != 0) {
                return result;
            }

            mEpsonService.epsNotifyPage(100);  // progress up
            pageCount++;

        } catch (Exception e) {
            e.printStackTrace();
            // An exception is turned into -1200 so that the finally block reports it like any
            // other failure.
            result = -1200;

        } finally {
            // Nonzero results are reported once here instead of at each return. Ending the job and
            // logging out are attempted whatever happened, and a failure in either is only logged.
            AnalyticsUtils.savePrintInfo(mEpsonService.getApplicationContext(), pageCount);
            if (result != 0) {
                mEpsonService.epsNotifyError(-1, result, false);
            }
            try {
                if (mEpsonService.epsonConnectEndJob() != 0) {
                    EPLog.d("Failed to end job");
                }
                if (mEpsonService.epsonConnectLogout() != 0) {
                    EPLog.d("Failed to logout");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    // 印刷可能領域を取得
    protected int[] getRemotePrintableArea(int pPaperIndex, int pLayout) {
        // Layout 2 uses the bordered paper size and layout 1 the borderless one; any other layout
        // leaves {0, 0}. A new array is returned on each call, so callers may change it.
        Info_paper paper = Info_paper.getInfoPaper(mEpsonService.getApplicationContext(), pPaperIndex);
        int[] result = new int[2];

        if (pLayout == 2) { // 余白あり
            // 幅と高さを取得
            result[0] = paper.getPaper_width_boder();
            result[1] = paper.getPaper_height_boder();

        } else if (pLayout == 1) { // 余白なし
            // 幅と高さを取得
            result[0] = paper.getPaper_width_boderless();
            result[1] = paper.getPaper_height_boderless();
        }

        return result;
    }

    // bmp→jpeg
    static int convertBmpToJpeg(String bmpFilePath, String jpgFilePath) {
        // Returns bmp2Jpg2's code unchanged.
        epsonImage image = new epsonImage();
        return image.bmp2Jpg2(bmpFilePath, jpgFilePath);
    }

    /**
     * Protected, so a subclass can supply the EPImageUtil that makeRemoteFile uses for conversion.
     */
    protected EPImageUtil getEPImageUtil() {
        return new EPImageUtil();
    }

    /**
     * Calls 1 to 5 send 20, 25, 50, 70 and 75 in turn; every later call sends 75 again.
     */
    private void updateRemoteImageCreateProgress() {
        if (mRemoteImageCreateProgress < REMOTE_IMAGE_CREATE_PROGRESS.length) {
            mEpsonService.epsNotifyPage(REMOTE_IMAGE_CREATE_PROGRESS[mRemoteImageCreateProgress]);
            mRemoteImageCreateProgress++;

        } else {
            mEpsonService.epsNotifyPage(REMOTE_IMAGE_CREATE_PROGRESS[REMOTE_IMAGE_CREATE_PROGRESS.length - 1]);
        }
    }

    /**
     * Uses only the first ImageAndLayout and makes at most two attempts. The first attempt renders
     * the full area and tries quality 95, then 80. If neither gives an accepted file, the area is
     * halved, for example {4000, 3000} to {2000, 1500}, and only quality 80 is tried. Returns 0 on
     * success or cancel, -5201 when rendering fails, and -1205 after both attempts fail.
     */
    private int makeRemoteFile(String reverseOrderBmpPath, String jpegPath) {
        ImageAndLayout imageAndLayout = mImageAndLayoutList.get(0);
        EPImageUtil epImageUtil = getEPImageUtil();
        int result;
        int[] pPrintableArea = getRemotePrintableArea(mPaperSizeId, mLayout);
        mRemoteImageCreateProgress = 0;

        for (int retry = 0; retry < 2; retry++) {
            // bmpに変換
            if (!createPrintImage(imageAndLayout, reverseOrderBmpPath, pPrintableArea)) {
                return -5201;
            }
            updateRemoteImageCreateProgress();

            if (mEpsonService.getCancelPrinting()) {
                return 0;
            }

            // bmpをjpegに変換
            File jpegFile = new File(jpegPath);

            // リトライ時は最後の画質のみで変換する
            int index;
            if (retry >= 1) {
                index = REMOTE_JPEG_QUALITYS.length - 1;
            } else {
                index = 0;
            }

            for (int i = index; i < REMOTE_JPEG_QUALITYS.length; i++) {
                result = epImageUtil.bmp2jpg(
                        reverseOrderBmpPath,
                        jpegPath,
                        /* quality = */ REMOTE_JPEG_QUALITYS[i]);
                // File.length returns 0 for a missing file, so a conversion that wrote nothing
                // fails the check.
                long len = jpegFile.length();
                if (result == 0 && len > 0 && len < REMOTE_FILE_SIZE_MAX) {
                    return 0;  // 成功
                }

                updateRemoteImageCreateProgress();
                if (mEpsonService.getCancelPrinting()) {
                    return 0;
                }
            }

            // jpgに変換したがサイズが大きい場合は印刷領域をさらに1/2してリトライ
            pPrintableArea[0] = pPrintableArea[0] / 2;
            pPrintableArea[1] = pPrintableArea[1] / 2;
        }

        // 印刷データの作成が失敗したと判断する
        return -1205;
    }

    /* ****************************** START TEST FUNTIONS ****************************** */

    /**
     * Used for ITs.
     */
    protected int test_makeRemoteFile(String reverseOrderBmpPath, String jpegPath) {
        // Gives exactly makeRemoteFile's result and resets the progress index as any call does.
        return makeRemoteFile(reverseOrderBmpPath, jpegPath);
    }

    /* ****************************** END TEST FUNTIONS ****************************** */

}
