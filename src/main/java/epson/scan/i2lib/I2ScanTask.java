/*
 * Runs one ESC/I-2 scan job as a background task and reports a TaskError, or null on success, to a
 * ScanResultReceiver. The constructor loads the saved scan settings and lays any shared parameters
 * over them. It checks that the saved scanner uses ESC/I version 2 and prepares an
 * ImageProcessController with the output directory and start time. doInBackground checks the
 * media, scan area and free space, probes for the scanner address, starts the processing thread,
 * runs the blocking scan while TaskObserver feeds pages to that thread, then waits for it and
 * collects the files. cancelScan may run on another thread: it sets a volatile flag that is
 * checked between steps and cancels the probe, runner and processing thread.
 */
package epson.scan.i2lib;

import android.content.Context;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.CommonLog;
import com.epson.iprint.shared.SharedParamScan;
import com.epson.lib.escani2.EscanI2Lib;
import com.epson.lib.escani2.ScanI2Params;
import com.epson.lib.escani2.ScanI2Runner;
import com.epson.lib.escani2.ScanSize;
import com.epson.lib.escani2.ScannerI2Info;

import epson.common.ExternalFileUtils;
import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.scan.activity.ScanContinueParam;
import epson.scan.activity.ScannerPropertyWrapper;
import epson.scan.lib.CancelableScannerProbe;
import epson.scan.lib.EscanLibException;
import epson.scan.lib.I1ScanParams;
import epson.scan.lib.ScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Takes no input and no progress values; the result is a TaskError, and onPostExecute hands it to
 * the receiver.
 */
public class I2ScanTask extends RxAsynctask<Void, Void, I2ScanTask.TaskError> {
    private static final String LOG_TAG = "I2ScanTask";

    /**
     * onScanEnd is driven by onPostExecute and onProgressUpdate by onImageProcessEnd.
     */
    public interface ScanResultReceiver {
        /**
         * スキャン全体の終了時に呼び出される
         *
         * @param error エラー情報. nullなら正常終了
         */
        void onScanEnd(TaskError error);

        /**
         * 画像処理の進捗時に呼び出される
         */
        void onProgressUpdate(int procPage, int totalPage);
    }

    /**
     * Never null after construction, because a missing log is replaced with a new CommonLog.
     */
    private CommonLog mCommonLog;
    private final ScanResultReceiver mScanResultReceiver;
    /**
     * Empty until convertFile replaces it after the scan; sendLog counts its entries as the number
     * of sheets.
     */
    private ArrayList<String> mResScanFileList;
    /**
     * Keeps the requested colour mode, including MONO_1BIT, because doInBackground scans with a
     * modified clone.
     */
    private ScanI2Params mScanI2Params;
    private ImageProcessController mImageProcessController;
    private Context mApplicationContext;
    private ScannerPropertyWrapper mScannerPropertyWrapper;
    /**
     * Volatile because cancelScan writes it from another thread while doInBackground reads it.
     */
    private volatile boolean mCancelRequested;
    private ScanI2Runner mScanI2Runner;
    /**
     * Set only while probeScanner runs and guarded by this, so that cancelScan can stop a probe in
     * progress.
     */
    private CancelableScannerProbe mCancelableScannerProbe;

    /**
     * スキャン済みファイルを返す
     *
     * @return スキャン済みファイル配列
     */
    public ArrayList<String> getScanFileList() {
        // Returns the live list, which stays empty until convertFile has run.
        return mResScanFileList;
    }
    public File getScanFile(int width, int height){
        // Otherwise the image-process controller builds the combined file for the given width and
        // height.
        if(mScanI2Runner==null){
            return null;
        }
        return mImageProcessController.getAllProcessFile(width,height);

    }

    /**
     * リポートの追加パラメータが存在する場合にセットする
     *
     * @param shareParamScan リポートのパラメータ
     * @param commonLog      スキャンの呼び出し元クラスで定義したCommonLog情報
     */
    public I2ScanTask(Context context, ScanResultReceiver scanCallback, SharedParamScan shareParamScan, CommonLog commonLog) {
        mApplicationContext = context;
        // The saved settings are loaded and adjusted first, so any shared parameters merged
        // afterwards take precedence.
        ScanI2Params scanI2Params = loadAndAdjustScanParams(mApplicationContext);
        margeScanI2Params(scanI2Params, shareParamScan);
        mScanI2Params = scanI2Params;

        mScanI2Runner = new ScanI2Runner();

        mScannerPropertyWrapper = ScannerPropertyWrapper.load(mApplicationContext);
        if (mScannerPropertyWrapper == null) {
            throw new IllegalStateException("ScannerPropertyWrapper.load() error!");
        }
        // A missing property record or a scanner that does not use ESC/I version 2 makes
        // construction fail with IllegalStateException.
        if (mScannerPropertyWrapper.getEscIVersion() != 2) {
            throw new IllegalStateException("ScannerPropertyWrapper.load() error! ESC/I version != 2");
        }
        int deviceDuplexType = mScannerPropertyWrapper.getI2ScannerAllInfo().scannerI2Info.adfDuplexType;

        // The controller receives the requested 1-bit flag and the density, because doInBackground
        // asks the scanner for 8-bit grayscale in that case.
        mImageProcessController = new ImageProcessController(this,
                scanI2Params.duplex,
                scanI2Params.duplexTurnDirection,
                deviceDuplexType,
                scanI2Params.colorMode == EscanI2Lib.ColorMode.MONO_1BIT,
                scanI2Params.density);

        // May throw RuntimeException from the constructor when the directory cannot be created.
        File saveDir = getSaveDirectory(mApplicationContext);
        Calendar scanStartTime = Calendar.getInstance();
        mImageProcessController.init(saveDir, scanStartTime);

        mScanResultReceiver = scanCallback;
        mResScanFileList = new ArrayList<>();
        mCommonLog = commonLog;
        if (mCommonLog == null) {
            mCommonLog = new CommonLog();
        }
    }

    /**
     * リポート遷移時の追加のパラメータを登録
     */
    private void margeScanI2Params(ScanI2Params i2Params, SharedParamScan param) {
        // Without shared parameters the saved settings are used unchanged.
        if (param == null) {
            return;
        }

        //受け渡されたパラメータを設定(リポートの解像度に対する利用スキャンサイズ)
        i2Params.resolutionMain = param.getRes_main();
        //メイン方向＆サブ方向解像度
        i2Params.resolutionSub = param.getRes_sub();
        //受け取ったメイン＆サブ方向のサイズ
        i2Params.scanSize = new ScanSize(param.getPixel_main(), param.getPixel_sub(), 0, 0);
        //スキャンタイプから色設定を決定
        EscanI2Lib.ColorMode colorMode = EscanI2Lib.ColorMode.COLOR_24BIT;
        // Scan type 2 maps to 8-bit grayscale, 3 to 1-bit mono, and any other value stays 24-bit
        // colour; convertScanParams applies the reverse mapping for the log.
        int colorType = param.getScan_type();
        switch (colorType) {
            case 2:
                colorMode = EscanI2Lib.ColorMode.GRAYSCALE_8BIT;
                break;
            case 3:
                colorMode = EscanI2Lib.ColorMode.MONO_1BIT;
                break;
        }
        i2Params.colorMode = colorMode;
    }

    /**
     * 保存ディレクトリを取得する(存在しなければ作成する)
     *
     * @return 保存ディレクトリ
     */
    private File getSaveDirectory(Context context) {
        ExternalFileUtils pathUtils = ExternalFileUtils.getInstance(context);
        File dir = new File(pathUtils.getScannedImageDir());
        // mkdirs is attempted only when the directory is missing; if it fails, the path goes into
        // the exception message.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("mkdirs error '" + dir + "'");
        }
        return dir;
    }


    /**
     * 保存済みのScanI2Paramsを読み込み、スキャン用に調整する
     */
    private ScanI2Params loadAndAdjustScanParams(Context appContext) {
        ScanI2Params params = I2ScanParamManager.loadScanI2Params(appContext);
        // Auto crop, auto skew, lookup table, overscan and double-feed detection are turned off
        // whatever was saved.
        params.autoCrop = EscanI2Lib.AutoCrop.FALSE;
        params.autoSkew = EscanI2Lib.AutoSkew.FALSE;
        params.lookupTableNo = 0;
        params.overScan = false;
        params.doubleFeedLevel = EscanI2Lib.DoubleFeedLevel.LEVEL_NONE;
        // ADF jobs are limited to the pages still available for continuous scanning; any other
        // input unit scans one sheet.
        if (params.inputUnit == EscanI2Lib.InputUnit.ADF) {
            params.maxScanSheets = ScanContinueParam.getAvailableScanPageCount();
            params.maxWriteSheets = ScanContinueParam.getAvailableScanPageCount();
        } else {
            params.maxScanSheets = 1;
            params.maxWriteSheets = 1;
        }
        // Hardware and software quality are both fixed at 90.
        params.qualityHW = 90;
        params.qualitySW = 90;
        return params;
    }

    @Override
    protected void onPreExecute() {

    }

    /**
     * Clones the runner's array so callers cannot change it.
     */
    public int[] getScanPages() {
        int[] pages = mScanI2Runner.getScanPages();
        pages = pages.clone();
        return pages;
    }


    @Override
    protected TaskError doInBackground(Void... params) {
        // Starts as an empty string so the finally block never passes null when the task leaves
        // before the probe.
        String ipAddress = "";
        TaskError retError = null;
        // True whenever the processing thread may be running and has not yet been finished or
        // cancelled; the finally block cancels it on any early exit.
        boolean needCancelProcessImage = false;     //画像処理スレッドのキャンセルが必要かを示すフラグ
        try {
            checkCancel();
            // When the media is not mounted, the result is OTHER_ERROR with the SD-card detail,
            // unless a pending cancel turns it into a cancel result first.
            if (!Utils.isMediaMounted()) {
                retError = new TaskError(TaskError.OTHER_ERROR, TaskError.ERROR_SD_CARD_NOT_MOUNTED);
                checkCancel();
                return retError;
            }

            File scanDir = getSaveDirectory(mApplicationContext);

            {
                int errorReason = checkScanParams(scanDir, mScanI2Params,
                        mScannerPropertyWrapper.getI2ScannerAllInfo().scannerI2Info);
                // 0 continues, 1 gives the invalid-area error, and 2 (free space too low) or any
                // other value gives ESC_I2_ERROR -202.
                switch (errorReason) {
                    case 0:
                        break;
                    case 1:
                        retError = new TaskError(TaskError.OTHER_ERROR,
                                TaskError.OTHER_ERROR_INVALID_SCAN_AREA);
                        return retError;
                    default:
                        retError = new TaskError(TaskError.ESC_I2_ERROR, -202);
                        checkCancel();
                        return retError;
                }
            }

            // A continued job keeps earlier temporary files and status; a new job clears the temp
            // folder and resets the continuous-scan state.
            boolean isContinue = ScanContinueParam.isContinueScanning();
            if (!isContinue) {
                //過去のテンポラリーをクリア
                ExternalFileUtils.getInstance(mApplicationContext).clearTempFoler(scanDir.getPath());
                //スキャン時に利用する連続スキャンステータスの初期化を実施
                ScanContinueParam.resetParameter();
            }
            checkCancel();

            ipAddress = probeScanner(mApplicationContext, mScannerPropertyWrapper);
            // Checked before the null test so that a cancelled probe is reported as a cancel
            // rather than as error -214.
            checkCancel();
            if (ipAddress == null) {
                retError = new TaskError(TaskError.ESC_I2_ERROR, -214);
                return retError;
            }

            needCancelProcessImage = true;
            // Started before doScan so that page results from TaskObserver have a running
            // consumer.
            mImageProcessController.startThread();
            

            // The scanner is driven on a clone; for 1-bit output it is asked for 8-bit grayscale
            // while mScanI2Params keeps MONO_1BIT.
            ScanI2Params jobScanI2Params = mScanI2Params.clone();
            if (jobScanI2Params.colorMode == EscanI2Lib.ColorMode.MONO_1BIT) {
                jobScanI2Params.colorMode = EscanI2Lib.ColorMode.GRAYSCALE_8BIT;
            }

            String[] outFilePathFormat = mImageProcessController.getScanOutFilenameFormat();
            checkCancel();
            // Blocks until the scan ends; progress arrives through TaskObserver during the call.
            int retScanI2 = mScanI2Runner.doScan(ipAddress, jobScanI2Params,
                    outFilePathFormat, new TaskObserver());
            // After a cancel the processing thread is cancelled; otherwise it is asked to finish
            // its queued pages, and the flag stays true so the finally block covers it until the
            // wait returns.
            if (mCancelRequested) {
                needCancelProcessImage = false;
                mImageProcessController.cancelThread();
            } else {
                needCancelProcessImage = true;
                mImageProcessController.requestFinishThread();
            }

            // Both 0 and 1 count as no scan error; 1 is also the code that isCancel recognises.
            if (retScanI2 == 0 || retScanI2 == 1) {
                retError = null;
            } else {
                retError = new TaskError(TaskError.ESC_I2_ERROR, retScanI2);
            }
            // A processing failure replaces only a successful scan result; for example, retScanI2
            // = 0 with isWaitEnd false gives -202, while a scan error code is kept.
            boolean isWaitEnd = mImageProcessController.waitUntilThreadEnd();
            {
                if (!isWaitEnd) {
                    //変換スレッドがエラーの場合
                    if (retError == null) {
                        //本処理がエラーでない場合
                        retError = new TaskError(TaskError.ESC_I2_ERROR, -202);
                    }
                }
            }
            needCancelProcessImage = false;

            // Runs on the error path too, so the file list and logged sheet count reflect whatever
            // pages were produced.
            convertFile();
            if (retError != null) {
                return retError;
            } else {
                //スキャン結果ファイルがない場合はエラー
                if (mResScanFileList.isEmpty()) {
                    // No files after a clean scan still reports ESC_I2_ERROR carrying retScanI2;
                    // with retScanI2 = 1 that result satisfies isCancel.
                    retError = new TaskError(TaskError.ESC_I2_ERROR, retScanI2);
                    return retError;
                }
                return null;
            }

        } catch (LocalCancel cancel) {
            //キャンセルはisCancel()で判断のこと
            retError = new TaskError(TaskError.ESC_I2_ERROR, 1);
            return retError;
        } catch (EscanLibException e) {
            // Probe or scan library failures cancel the processing thread and report the library's
            // own code.
            mImageProcessController.cancelThread();
            //general Error
            retError = new TaskError(TaskError.ESC_I2_ERROR, e.getEscanLibErrorCode());
            return retError;
        } finally {
            if (needCancelProcessImage) {
                mImageProcessController.cancelThread();
            }
            // Read before the simple-AP disconnect so the log records the connection used during
            // the scan.
            int connectionType = AnalyticsUtils.getConnectionType(mApplicationContext);
            ScannerConnection.disconnectIfSimpleAp(mApplicationContext, ipAddress);
            sendLog(connectionType);
        }

    }


    /**
     * Fills in the connection type, sheet count and model name, and uses action 8197 when the
     * caller left 0; scan settings are sent only when at least one sheet was produced.
     */
    private void sendLog(int connectionType) {

        if (mCommonLog != null) {
            mCommonLog.connectionType = connectionType;
            mCommonLog.numberOfSheet = getScanFileList().size();
            if (mCommonLog.action == 0) {
                mCommonLog.action = 8197;
            }

            if (mScannerPropertyWrapper != null) {
                mCommonLog.printerName = mScannerPropertyWrapper.getModelName();
            }

            if (mCommonLog.numberOfSheet > 0) {
                // The settings are converted to the I1ScanParams form that the scan-setting model
                // accepts.
                I1ScanParams scanParams = convertScanParams(mScanI2Params);
                scanParams.scanContinueFlag = ScanContinueParam.isContinueScanning();

                ManualInjector.getAnalyticsInstance()
                        .sendScanSetting(ManualInjector.getScanSettingModel(scanParams, mCommonLog));
            }
        }
    }

    private I1ScanParams convertScanParams(ScanI2Params mScanParams) {
        I1ScanParams i1params = new I1ScanParams();
        // ADF maps to input device 1 and every other unit to 0.
        switch (mScanParams.inputUnit) {
            case ADF:
                i1params.inputDevice = 1;
                break;
            default:
                i1params.inputDevice = 0;
                break;
        }

        switch (mScanParams.colorMode) {
            case GRAYSCALE_8BIT:
                i1params.colorType = 2;
                break;
            case MONO_1BIT:
                i1params.colorType = 3;
                break;
            default:
                i1params.colorType = 1;
                break;
        }

        i1params.resolution = mScanParams.resolutionMain;
        i1params.twoSide = mScanParams.duplex ? 1 : 0;

        switch (mScanParams.userGamma) {
            case GAMMA_100:
                i1params.gamma = 0;
                break;
            default:
                i1params.gamma = 1;
                break;
        }

        // For mono, brightness is the inverse of density: density 100 gives 155.
        i1params.brightness = 255 - mScanParams.density;

        if (mScanParams.colorMode != EscanI2Lib.ColorMode.MONO_1BIT) {
            //リポートの明度は0-255で127固定なのでSP側の登録する値も同じにする
            //モノクロでない場合、実際のパラメータは存在しないので用途なしだが、
            //リポートの表示がcolor選択時もコンバート元に依存しため127固定
            i1params.brightness = 127;
        }

        return i1params;
    }

    /**
     * 指定フォルダ(scans出力先)に対してスキャン範囲と空き容量を確認し、
     * 出力できるか否かを判定する
     *
     * @return 0:正常, 1:スキャン範囲エラー, 2:空き容量不足
     */
    private int checkScanParams(File outputDir, ScanI2Params i2Params,
                                ScannerI2Info scannerI2Info) {
        // A null size means the requested area is invalid for this scanner.
        int[] size = i2Params.scanSize.getValidScanSize(
                scannerI2Info, i2Params);
        if (size == null) {
            //範囲チェックerror
            return 1;
        }
        // Estimates 3 bytes per pixel whatever the colour mode: 2550 × 3300 pixels gives
        // 25,245,000 bytes per page.
        final long blockSize = (size[0] * size[1]) * 3;
        final int availSaveFileCount;
        if (i2Params.inputUnit == EscanI2Lib.InputUnit.ADF) {
            availSaveFileCount = ScanContinueParam.getAvailableScanPageCount();
        } else {
            availSaveFileCount = 1;
        }
        //変換用テンポラリーも合わせてチェックを行う.(+1)をしておく
        final long saveFileSize = (availSaveFileCount + 1) * blockSize;
        long freeSpace = outputDir.getFreeSpace();
        if (freeSpace < saveFileSize) {
            return 2;
        }
        //次処理へ
        return 0;
    }


    private String probeScanner(Context context, ScannerPropertyWrapper wrapper)
            throws EscanLibException {
        CancelableScannerProbe scannerProbe;
        // The probe is published under the lock so cancelScan can reach it, and cleared under the
        // same lock once it returns.
        synchronized (this) {
            mCancelableScannerProbe = new CancelableScannerProbe();
            scannerProbe = mCancelableScannerProbe;
        }
        String ip = scannerProbe.probeScanner(wrapper, context);
        synchronized (this) {
            mCancelableScannerProbe = null;
        }
        return ip;
    }

    /**
     * スキャン済みファイルの一覧を取得する
     */
    private void convertFile() {
        // Asks the controller for the files matching the pages the runner reports.
        int[] pages = mScanI2Runner.getScanPages();
        mResScanFileList = mImageProcessController.getScanFiles(pages);
    }

    /**
     * スキャン処理中コールバック
     */
    void scanProgressCallback(int totalPage, int scanPage) {
        // Queues each reported page result for the processing thread.
        mImageProcessController.putScanResult(totalPage, scanPage);
    }

    /**
     * スキャン全体の終了時にコールされる
     */
    @Override
    protected void onPostExecute(TaskError result) {
        // With no receiver, the result is dropped.
        if (mScanResultReceiver != null) {
            mScanResultReceiver.onScanEnd(result);
        }
    }


    /**
     * Thrown only by checkCancel to unwind doInBackground, which catches it and returns the cancel
     * result.
     */
    static class LocalCancel extends Throwable {

    }

    public void cancelScan() {
        // The flag is set first so that any later checkCancel sees it, and then each active stage
        // is cancelled.
        mCancelRequested = true;
        synchronized (this) {
            if (mCancelableScannerProbe != null) {
                mCancelableScannerProbe.cancel();
            }
        }
        mScanI2Runner.cancelScan();
        mImageProcessController.cancelThread();
    }


    private void checkCancel() throws LocalCancel {
        if (mCancelRequested) {
            throw new LocalCancel();
        }
    }

    /**
     * スキャンエラー情報を保持する
     */
    public static class TaskError {
        /**
         * error1 holds the category (ESC_I2_ERROR or OTHER_ERROR) and error2 the detail code
         * within it.
         */
        public int error1;
        public int error2;
        public static final int ESC_I2_ERROR = 1;
        public static final int OTHER_ERROR = 2;
        /**
         * This is an error2 detail value, even though it equals OTHER_ERROR numerically.
         */
        public static final int ERROR_SD_CARD_NOT_MOUNTED = 2;
        public static final int OTHER_ERROR_INVALID_SCAN_AREA = 3;


        public TaskError(int error1, int error2) {
            this.error1 = error1;
            this.error2 = error2;
        }

        /**
         * A cancel is ESC_I2_ERROR with detail 1, as produced by LocalCancel or by an empty result
         * after scan code 1.
         */
        public boolean isCancel() {
            return error1 == ESC_I2_ERROR && error2 == 1;
        }

        public static boolean isInvalidScanArea(TaskError taskError) {
            if (taskError == null) {
                return false;
            }
            return taskError.error1 == OTHER_ERROR
                    && taskError.error2 == OTHER_ERROR_INVALID_SCAN_AREA;
        }
    }

    /**
     * 画像処理終了時に呼び出される
     */
    void onImageProcessEnd(int terminatePixels, int terminateIndex) {
        // The two controller values are passed on in this order as the receiver's procPage and
        // totalPage.
        if (mScanResultReceiver != null) {
            mScanResultReceiver.onProgressUpdate(terminatePixels, terminateIndex);
        }
    }

    private class TaskObserver implements EscanI2Lib.Observer {
        @Override
        public void update(int bandHeight, int curPixels) {
            // Non-positive counts are ignored; otherwise the count becomes zero-based, so
            // update(h, 3) calls scanProgressCallback(h, 2).
            if (curPixels <= 0) {
                return;
            }
            scanProgressCallback(bandHeight, curPixels - 1);
        }
    }
}
