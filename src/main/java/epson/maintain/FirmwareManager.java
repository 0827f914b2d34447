/*
 * Runs a printer firmware update as a series of background steps, each started by a public start
 * method and reported to a FWUpdateListener. The steps are: read the printer's firmware info,
 * fetch an UPDATE.INF file from an update server, download the firmware into one post file, put
 * the printer into update mode, and POST the file to it. startProc builds a fresh LocalAsyncTask
 * for each step. onPostExecute then either ends the step through endWithProcResult or, after
 * ReadyUpdate, chains straight into Send. State passes between steps through instance fields such
 * as the market ID, versions, protocol and downloaded bytes, and through the static post-file path
 * and auth flag.
 */
package epson.maintain;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.mobilephone.common.escpr.EscprLib.PrinterFirmInfoEx;
import com.epson.mobilephone.common.maintain2.BatteryInfoEx;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;

import epson.common.ExternalFileUtils;
import epson.common.IPAddressUtils;
import epson.common.RxAsynctask;
import epson.common.SecurePassFactory;
import epson.print.IprintApplication;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class FirmwareManager {
    /**
     * Key in the default shared preferences that picks the update server; only the exact value
     * Staging selects the evaluation host.
     */
    public static final String PREFERENCE_FIRMWARE_UPDATE_SERVER_KEY = "FirmwareUpdateServerTypeKey";
    public static final String PREFERENCE_FIRMWARE_UPDATE_SERVER_STAGING = "Staging";
    public static final String PREFERENCE_FIRMWARE_UPDATE_SERVER_PRODUCTION = "Production";
    static final String UPDATEINF_URL_PREFIX = "https://fwupdate.example";
    static final String EVAL_UPDATEINF_URL_PREFIX = "https://fwupdate-stg.example";
    /**
     * Protocol string compared against the printer-reported update protocol; it decides the scheme
     * used to talk to the printer and where the post file is stored.
     */
    static String EPS_FIRMUPDATE_HTTPS = "EPS_FIRMUPDATE_HTTPS";
    public static final String EPS_FIRMUPDATE_HTTP = "EPS_FIRMUPDATE_HTTP";
    private static final String TAG = "FirmwareManager";
    static final int BUFFER_SIZE = 4096;
    /**
     * Leading slash is kept because the name is passed as the child part of a File under the
     * download directory.
     */
    static String FW_POST_FILE_NAME = "/FWUPDATE_POST_DATA.dat";
    /**
     * Static, so the latest constructor call, or an HTTPS protocol found during the version check,
     * moves the post file for every instance and for the static helpers.
     */
    private static String FW_POST_FILE_PATH;
    private final MaintainPrinterWrapper maintainPrinter;
    private final MyPrinter mPrinter;
    /**
     * Replaced on every startProc, so endConnect only cancels the task of the most recent step.
     */
    RxAsynctask<FWUpdateStep, Integer, FWUpdateProcResult> mFWUpdateTask;
    FWUpdateProcResult mProcResult;
    FWUpdateStep mProcStep;
    long mTotalSize;
    private final String twoHyphens = "--";
    /**
     * Multipart boundary made unique per instance from a random UUID, used both in the
     * Content-Type header and in the body parts of sendFW.
     */
    private final String boundary = "*****" + UUID.randomUUID().toString() + "*****";
    private final String lineEnd = "\r\n";
    private FirmInfFile mFirmInfFile = new FirmInfFile();
    private volatile FWUpdateListener mUpdateListener;
    private String mPrinterMainVersion;
    private volatile String mUpdateInfUrl;
    String mSendProtocol;
    /**
     * Filled only by a successful download into memory; GetUpdateInf hands it to
     * localCheckInfFileVersion.
     */
    byte[] mDlData;
    String mMarketID;
    String mNewVer;
    String mCurVer;
    /**
     * ROM counter advanced before each lookup by getNextRomURL, so the first ROM requested is
     * index mCurRomNum + 1.
     */
    int mCurRomNum;
    String mUpdateProtocol;
    /**
     * True when the printer reports an enabled NIC admin password; HTTPS requests then carry a
     * Basic Authorization header.
     */
    boolean mNicFlg;
    /**
     * Static flag set through setAuthFlg; it changes how HTTPS connections are opened in download
     * and sendFW for all instances.
     */
    static boolean mAuthFlg;
    WeakReference<Activity> activityWeakReference;

    /**
     * Package-private constructor that takes the post-file path and printer wrapper directly; it
     * also overwrites the static FW_POST_FILE_PATH.
     */
    FirmwareManager(MyPrinter printer, String saveFilePath, MaintainPrinterWrapper maintainPrinter) {
        mProcResult = FWUpdateProcResult.None;
        mProcStep = FWUpdateStep.Init;
        mFWUpdateTask = buildFWUpdateTask();
        mPrinter = printer;
        FW_POST_FILE_PATH = saveFilePath;
        this.maintainPrinter = maintainPrinter;
    }

    public FirmwareManager(Context context, MyPrinter printer, Activity activity) {
        // Places the post file in the external download directory; getPrinterFWVer may later move
        // it to the internal one.
        this(printer, new File(ExternalFileUtils.getInstance(context).getDownloadDir(), FW_POST_FILE_NAME).getPath(), new MaintainPrinterWrapper());
        setContext(activity);
    }

    private void setContext(Activity activity) {
        // Held weakly so the activity can be collected; getPrinterFWVer treats a cleared reference
        // as Cancel.
        activityWeakReference = new WeakReference<>(activity);
    }

    /**
     * asyncTaskの開放
     */
    void endConnect() {
        mFWUpdateTask.cancel(true);
    }

    /**
     * Records the step and resets the result before the task runs, so getters see the new step
     * even while it is in flight.
     */
    void startProc(FWUpdateStep proc) {
        mProcStep = proc;
        mProcResult = FWUpdateProcResult.None;
        mFWUpdateTask = buildFWUpdateTask();
        mFWUpdateTask.execute(proc);
    }

    /**
     * Single exit for every step: cancels the task, then notifies the listener with the result and
     * the current step.
     */
    void endWithProcResult(FWUpdateProcResult result) {
        endConnect();

        // The post file is kept only on Success or AuthenticationError, so a retry after
        // authentication can reuse it; every other result deletes it.
        if (result != FWUpdateProcResult.Success
                && result != FWUpdateProcResult.AuthenticationError) {
            removeSavedFile();
        }

        mProcResult = result;

        if (mUpdateListener != null)
            mUpdateListener.fwManagerDidEndProc(mProcResult, mProcStep);
    }

    public void cancelProc() {
        endWithProcResult(FWUpdateProcResult.Cancel);
    }

    public void interruptProc() {
        endWithProcResult(FWUpdateProcResult.Interrupted);
    }

    /**
     * Builds the version-00 UPDATE.INF path from the printer name, with spaces turned into
     * underscores, and the market ID; for example, name "Foo Bar" with market "01" gives
     * host/Foo_Bar_model_01/UPDATE.INF.
     */
    String getUpdateInfURL() {
        // One specific model whose main version starts with "VB" gets a "_2" suffix on its model
        // directory.
        if ("L3150 Series".equals(mPrinter.getName()) && mPrinterMainVersion != null && mPrinterMainVersion.startsWith("VB")) {
            return String.format("%s/%s_model_%s_2/UPDATE.INF", getUpdateInfSchemeAndHost(), mPrinter.getName().replaceAll(" ", "_"), mMarketID);
        }
        return String.format("%s/%s_model_%s/UPDATE.INF", getUpdateInfSchemeAndHost(), mPrinter.getName().replaceAll(" ", "_"), mMarketID);
    }

    private static String getUpdateInfSchemeAndHost() {
        // Any stored value other than Staging, including the Production default, selects the
        // production host.
        if (getPreferenceFirmwareUpdateServerValue().equals(PREFERENCE_FIRMWARE_UPDATE_SERVER_STAGING)) {
            return EVAL_UPDATEINF_URL_PREFIX;
        } else {
            return UPDATEINF_URL_PREFIX;
        }
    }

    String getStartUpdateURL() {
        // Uses mSendProtocol, which is only set in the ReadyUpdate branch of doInBackground, so
        // this must run after that branch.
        return IPAddressUtils.buildURL(mSendProtocol, mPrinter.getIp(), "/FIRMWAREUPDATE");
    }

    String getSendFWURL() {
        return IPAddressUtils.buildURL(mSendProtocol, mPrinter.getIp(), "/DOWN/FIRMWAREUPDATE/ROM1");
    }

    private String getNextRomURL() {
        // Increments the counter before the lookup; getRomUrl returning null is what ends the ROM
        // loop in downloadNewFW.
        int romNum = mCurRomNum + 1;
        mCurRomNum = romNum;
        return mFirmInfFile.getRomUrl(romNum);
    }

    public void startVersionCheck(FWUpdateListener listener) {
        mUpdateListener = listener;
        startProc(FWUpdateStep.GetPrinterFWVersion);
    }

    // for AsyncTask Step1-1
    FWUpdateProcResult getPrinterFWVer() {
        int result;
        String nicFlg;
        String updateProtcol;

        EnumMap<PrinterFirmInfoEx, String> printerFirmInfo = new EnumMap<PrinterFirmInfoEx, String>(PrinterFirmInfoEx.class);

        // Error -1100 is retried, so with retry counting 0 through 5 the firmware info is
        // requested at most six times.
        int retry = 0;
        // -1100 の間は最大5回までリトライする
        while (true) {
            result = maintainPrinter.getFirmwareInfoEx(printerFirmInfo);
            EPLog.d(TAG, "getFirmwareInfo = " + result);
            if (result != -1100) {
                break;
            }
            if (retry >= 5) {
                break;
            }
            retry++;
        }

        FWUpdateProcResult procResult = FWUpdateProcResult.Fail;
        switch (result) {
            // Code -1016 from the printer library is mapped to NotSupport; any other non-zero code
            // falls to default and stays Fail.
            case -1016:
                procResult = FWUpdateProcResult.NotSupport;
                break;

            case 0:
                // A zero return with an empty map still counts as Fail, because none of the fields
                // below can be read.
                if (printerFirmInfo.isEmpty()) {
                    // Modelが取れなければ失敗。
                    break;
                }

                nicFlg = printerFirmInfo.get(PrinterFirmInfoEx.NicFlg);
                if (nicFlg != null && nicFlg.equals(EscprLib.nicFlg.EPS_NICPASSWORD_ENABLE.name())) {
                    // NIC管理者パスワード設定ありの場合、ECDH認証の要否にかかわらずBASIC認証は要
                    mNicFlg = true;
                } else {
                    mNicFlg = false;
                }
                mMarketID = printerFirmInfo.get(PrinterFirmInfoEx.MarketID);
                mPrinterMainVersion = printerFirmInfo.get(PrinterFirmInfoEx.MainVer);

                updateProtcol = printerFirmInfo.get(PrinterFirmInfoEx.updateProtcol);
                mUpdateProtocol = updateProtcol;
                // For HTTPS printers the post file is moved to the internal download directory,
                // changing the static path for the later steps.
                if (updateProtcol != null && updateProtcol.equals(EPS_FIRMUPDATE_HTTPS)) {
                    FW_POST_FILE_PATH = new File(ExternalFileUtils.getInstance(activityWeakReference.get()).getDownloadDirInternal(), FW_POST_FILE_NAME).getPath();
                }

                // Without a main version neither the current-version string nor the comparison in
                // localCheckInfFileVersion can be made, so the printer is treated as unsupported.
                if (mPrinterMainVersion == null) {
                    procResult = FWUpdateProcResult.NotSupport;
                    break;
                }

                // Current version is main and network version joined by a dot, for example "AB12"
                // and "CD" give "AB12.CD".
                mCurVer = String.format("%s.%s", mPrinterMainVersion, printerFirmInfo.get(PrinterFirmInfoEx.NetVer));

                Context context = activityWeakReference.get();
                if (context == null) {
                    // Cancelで終了
                    procResult = FWUpdateProcResult.Cancel;
                    break;
                }

                // A market ID of "NA" means no per-market update directory, so the printer is
                // reported as unsupported.
                if (mCurVer == null || mMarketID == null || "NA".equals(mMarketID)) {
                    procResult = FWUpdateProcResult.NotSupport;
                    break;
                }

                // Stored for the GetUpdateInf step, which reports NotSupport if it is still null.
                mUpdateInfUrl = getUpdateInfUrlForAllUrlVer(printerFirmInfo);
                if (mUpdateInfUrl == null) {
                    procResult = FWUpdateProcResult.NotSupport;
                    break;
                }
                // The version step succeeds only if the power-source check also passes.
                procResult = checkNotBatteryPowered();
                break;
            default:
                break;
        }
        return procResult;
    }

    private FWUpdateProcResult checkNotBatteryPowered() {
        FWUpdateProcResult result = FWUpdateProcResult.Success;

        // Same -1100 retry rule as getPrinterFWVer, at most six queries.
        int retry = 0;
        int ret;
        BatteryInfoEx batteryInfoEx = new BatteryInfoEx();
        // -1100 の間は最大5回までリトライする
        while (true) {
            ret = maintainPrinter.getBatteryInfoEx(batteryInfoEx);
            EPLog.d(TAG, "getBatteryInfoEx = " + ret);
            if (ret != -1100) {
                break;
            }
            if (retry >= 5) {
                break;
            }
            retry++;
        }

        // If the battery query itself fails, the result stays Success, so only a readable, non-AC
        // power source blocks the update.
        if (ret == 0) {
            if (batteryInfoEx.powerSourceType != -1 && batteryInfoEx.powerSourceType != 1) {
                // -1と1以外はすべてエラーとする。
                result = FWUpdateProcResult.NotAC;
            }
        }

        return result;
    }

    /**
     * Picks the UPDATE.INF layout by the printer-reported URL version; a missing or unknown
     * version returns null, which the caller maps to NotSupport.
     */
    String getUpdateInfUrlForAllUrlVer(EnumMap<PrinterFirmInfoEx, String> printerFirmInfo) {
        String urlVer = printerFirmInfo.get(PrinterFirmInfoEx.UrlVer);
        if (urlVer == null) {
            return null;
        }

        switch (urlVer) {
            case "00":
                return getUpdateInfURL();

            case "01":
                return getUpdateInfUrlV01(printerFirmInfo);

            default:
                return null;
        }
    }

    /**
     * Version-01 path uses the FY field and the first two characters of the main version, for
     * example FY "X" with main version "AB12" gives host/X_AB_00/UPDATE.INF.
     */
    static String getUpdateInfUrlV01(EnumMap<PrinterFirmInfoEx, String> printerFirmInfo) {
        String fy = printerFirmInfo.get(PrinterFirmInfoEx.FY);
        if (fy == null) {
            return null;
        }
        String mainVer = printerFirmInfo.get(PrinterFirmInfoEx.MainVer);
        if (mainVer == null || mainVer.length() < 2) {
            return null;
        }
        return String.format(Locale.US, "%s/%s_%s_00/UPDATE.INF", getUpdateInfSchemeAndHost(), fy, mainVer.substring(0, 2));
    }

    // Step2
    // UPDATE.INF のダウンロード
    public void startGetUpdateInf(FWUpdateListener listener) {
        mUpdateListener = listener;
        startProc(FWUpdateStep.GetUpdateInf);
    }

    // for AsyncTask Step2-1
    private synchronized void localCheckInfFileVersion(byte[] data) {
        boolean result = mFirmInfFile.checkInfFileVersion(data);
        if (!result) {
            endWithProcResult(FWUpdateProcResult.Fail);
            return;
        }

        int versionCompare;
        try {
            // printer main ver vs update.inf main ver
            versionCompare = mFirmInfFile.compareVersion(mPrinterMainVersion);
        } catch (IllegalArgumentException e) {
            endWithProcResult(FWUpdateProcResult.Fail);
            return;
        }

        // A negative comparison of the INF version against the printer main version is reported as
        // Success, anything else as NotVerUp.
        endWithProcResult(versionCompare < 0 ? FWUpdateProcResult.Success : FWUpdateProcResult.NotVerUp); // will go to Step3
    }

    public boolean isContainsEfuInfo() {
        return mFirmInfFile.checkEfuInfo();
    }

    public String getEfuInfoUrl() {
        return mFirmInfFile.getUrlEfuInfo();
    }

    // Step3
    // ファームファイル（*.bin, .*rcx）のダウンロード
    // rcx ファイルの場合には、zip 圧縮しているのでダウンロード後に解凍処理も実行する。
    public void startFWDownload(FWUpdateListener listener) {
        mUpdateListener = listener;
        startProc(FWUpdateStep.Download);
    }

    // Step4
    // ファームファイルの転送
    public void startSendFW(FWUpdateListener listener) {
        mUpdateListener = listener;
        startProc(FWUpdateStep.Send);
    }

    public static void removeSavedFile() {
        try {
            // Failures while deleting are only logged, so callers never see an exception from
            // cleanup.
            File postFile = new File(FW_POST_FILE_PATH);

            if (postFile.exists()) {
                postFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static File createNewSaveFile() throws IOException, SecurityException {
        File saveFile;

        // Creates missing parent directories; createNewSaveFile leaves an existing file in place
        // and returns it.
        saveFile = new File(FW_POST_FILE_PATH);
        saveFile.getParentFile().mkdirs();
        saveFile.createNewFile();

        return saveFile;
    }

    public static boolean isExistSaveFile() {
        try {
            File postFile = new File(FW_POST_FILE_PATH);
            return postFile.exists();
        } catch (Exception e) {
            return false;
        }
    }

    // Step4
    // プリンタのファームウェアアップデートモード開始コマンド
    public void startFWUpdate(FWUpdateListener listener) {
        mUpdateListener = listener;
        startProc(FWUpdateStep.ReadyUpdate);
    }

    /**
     * Factory used for every step, so each startProc gets its own task.
     */
    RxAsynctask<FWUpdateStep, Integer, FWUpdateProcResult> buildFWUpdateTask() {
        return new LocalAsyncTask();
    }

    public enum FWUpdateStep {
        Init,
        GetPrinterFWVersion, // Get Printer firmware version
        GetUpdateInf,
        Download,
        ReadyUpdate,
        Send
    }

    public enum FWUpdateProcResult {
        None,
        Success,
        Cancel,
        Fail,
        NotVerUp,
        NotSupport,
        Interrupted,
        DiskFull,
        NotAC,
        PrinterBadStatus,
        AdminPasswordSet,
        AuthenticationError
    }

    public interface FWUpdateListener {
        void fwManagerDidEndProc(FWUpdateProcResult result, FWUpdateStep step);

        void fwManagerProcDoing(int donePer);
    }

    public interface ProgressListener {
        /**
         * Receives the running byte total written so far, not the size of the last chunk.
         */
        void transferred(long num);
    }

    public String getPrinterProtocol() {
        return mUpdateProtocol;
    }

    public static String getPreferenceFirmwareUpdateServerValue() {
        // Reads from the application-wide default preferences, so the server choice is global
        // rather than per printer.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(IprintApplication.getInstance());

        String value = sharedPreferences.getString(PREFERENCE_FIRMWARE_UPDATE_SERVER_KEY, null);

        if (value == null) {
            value = PREFERENCE_FIRMWARE_UPDATE_SERVER_PRODUCTION;
        }

        return value;
    }

    /**
     * Builds the Basic credential "Administrator:<saved password>" for the current printer's
     * serial number, Base64-encoded without line breaks; with no serial number it returns an empty
     * string.
     */
    private String getEncodeAuth() {
        MyPrinter currentPrinter = MyPrinter.getCurPrinter(IprintApplication.getInstance());

        String printerSerialNo = currentPrinter.getSerialNo();
        String result = "";

        if (printerSerialNo != null) {
            result = Base64.encodeToString(("Administrator:"
                    + SecurePassFactory.getSavedPass(activityWeakReference.get().getApplicationContext(), printerSerialNo))
                    .getBytes(), Base64.NO_WRAP);
        }

        return result;
    }

    public static void setAuthFlg(boolean flg) {
        mAuthFlg = flg;
    }

    /**
     * Counts bytes on their way to the wrapped stream and reports the running total after each
     * write; sendFW turns that total into an upload percentage.
     */
    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred;

        public CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.transferred = 0;
        }

        /**
         * Overridden because FilterOutputStream's array write otherwise goes byte by byte through
         * write(int); this override forwards the whole chunk and counts it once.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }

    /**
     * Thin pass-through to the MaintainPrinter2 singleton; the package-private constructor of
     * FirmwareManager can be given any wrapper.
     */
    static class MaintainPrinterWrapper {
        private final MaintainPrinter2 mMaintainPrinter2;

        MaintainPrinterWrapper() {
            mMaintainPrinter2 = MaintainPrinter2.getInstance();
        }

        public int getFirmwareInfoEx(EnumMap<PrinterFirmInfoEx, String> printerFirmInfo) {
            return mMaintainPrinter2.getFirmwareInfoEx(printerFirmInfo);
        }

        public int getBatteryInfoEx(BatteryInfoEx batteryInfoEx) {
            // getBatteryInfoEx forwards to the library's getBatteryInfo.
            return mMaintainPrinter2.getBatteryInfo(batteryInfoEx);
        }
    }

    class LocalAsyncTask extends RxAsynctask<FWUpdateStep, Integer, FWUpdateProcResult> {
        @Override
        protected void onPreExecute() {
            // Clears the previous step's in-memory download so a stale UPDATE.INF is never
            // rechecked.
            mDlData = null;
        }

        @Override
        protected FWUpdateProcResult doInBackground(FWUpdateStep... params) {
            FirmwareManager.this.mProcResult = FWUpdateProcResult.None;

            // A call with no values resets the listener's progress to zero; see onProgressUpdate.
            publishProgress();

            // asyncTaskの引数
            mProcStep = params[0];

            switch (mProcStep) {
                case GetPrinterFWVersion:
                    return getPrinterFWVer();

                case GetUpdateInf:
                    if (mUpdateInfUrl == null) {
                        return FWUpdateProcResult.NotSupport;
                    }
                    return download(mUpdateInfUrl, null, false);

                // Version 1 INF files list plain ROM files that are concatenated into the post
                // file; version 2 points to a zipped rcx/efu archive. Any other version falls
                // through to Fail.
                case Download:
                    int infFileVersion = mFirmInfFile.getInfFileVersion();
                    switch (infFileVersion) {
                        case 1:
                            return downloadNewFW();

                        case 2:
                            return extractFirmDataFromRcx();

                    }
                    break;
                case ReadyUpdate:
                    // Update mode is only requested when the printer has an IP and a firmware file
                    // has already been saved.
                    if (mPrinter.getIp() == null || isExistSaveFile() == false) {
                        break;
                    }
                    // The printer-reported protocol picks the scheme for this step and for sendFW;
                    // an unknown protocol ends as Fail.
                    if (mUpdateProtocol.equals(EPS_FIRMUPDATE_HTTPS)) {
                        mSendProtocol = "https";
                    } else if (mUpdateProtocol.equals(EPS_FIRMUPDATE_HTTP)) {
                        mSendProtocol = "http";
                    } else {
                        break;
                    }
                    return download(getStartUpdateURL(), null, false);

                case Send:
                    return sendFW();
            }

            return FWUpdateProcResult.Fail;
        }

        @Override
        protected void onPostExecute(FWUpdateProcResult result) {
            // Only ReadyUpdate chains straight into the next step; the other steps hand control
            // back to the listener through endWithProcResult.
            if (result == FWUpdateProcResult.Success) {
                switch (mProcStep) {
                    case GetPrinterFWVersion:
                        endWithProcResult(result); // will go to Step2
                        break;
                    case GetUpdateInf:
                        localCheckInfFileVersion(mDlData); // will go to Step2-1
                        break;

                    case Download:
                        endWithProcResult(result); // will go to Step3
                        break;

                    case ReadyUpdate:
                        startProc(FWUpdateStep.Send); // will go to Step4
                        break;

                    case Send:
                        endWithProcResult(result); // will go to Step5-1
                        break;

                    default:
                        endWithProcResult(FWUpdateProcResult.Fail);
                        break;
                }
            } else {
                endWithProcResult(result);
            }

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = 0;
            // An empty values array comes from the reset call in doInBackground and reports 0%.
            if (values.length != 1) {
                // 進捗バーをゼロクリアしたい場合のcallに対応
            } else {
                switch (mProcStep) {
                    // Progress during the update-mode request is always shown as 0%.
                    case ReadyUpdate:
                        // 0%固定にする
                        progress = 0;
                        break;

                    default:
                        progress = values[0];
                        break;
                }
            }
            mUpdateListener.fwManagerProcDoing(progress);
        }

        @Override
        protected void onCancelled() {
            EPLog.d(this.toString(), "onCancelled");
        }

        private FWUpdateProcResult downloadEfuFile(File efuFile) {
            // Uses getfuUrl for the archive itself, not getUrlEfuInfo.
            String urlEfuInfo = mFirmInfFile.getfuUrl();
            if (urlEfuInfo == null) {
                return FWUpdateProcResult.NotSupport; // can't continue
            }

            return download(urlEfuInfo, efuFile, false);
        }

        private FWUpdateProcResult extractFirmDataFromRcx() {
            File saveFile;

            try {
                saveFile = createNewSaveFile();
            } catch (IOException e) {
                return FWUpdateProcResult.DiskFull;
            }

            // Temporary zip and unzip files sit next to the post file and are deleted in finally
            // whatever the outcome.
            File zipFile = new File(saveFile.getParentFile(), "zip.efu");
            File unzipFile = new File(saveFile.getParentFile(), "unzip.efu");

            FWUpdateProcResult result = FWUpdateProcResult.Fail;

            try {
                result = downloadEfuFile(zipFile);
                if (result != FWUpdateProcResult.Success) {
                    return result;
                }

                // Only one archive entry is unpacked, and only one firmware block is written into
                // the save file.
                EfuReader.unzipOnlyOneEntry(zipFile.getPath(), unzipFile.getPath());
                new EfuReader().writeOnlyOneFirmwareData(unzipFile, saveFile);

                return FWUpdateProcResult.Success;
            } catch (EfuReader.WriteException we) {
                return FWUpdateProcResult.DiskFull;
            } catch (IOException ioe) {
                return FWUpdateProcResult.Fail;
            } finally {
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                if (unzipFile.exists()) {
                    unzipFile.delete();
                }
            }
        }

        FWUpdateProcResult download(String requestURL, File saveFile, boolean isAppend) {
            return download(requestURL, saveFile, isAppend, 1, 1);
        }

        /**
         * Fetches one URL with GET, into saveFile (appending if asked) or into mDlData when
         * saveFile is null. Progress is scaled so that ROM romNum of romCount fills its own share
         * of 0–100.
         */
        FWUpdateProcResult download(String requestURL, File saveFile, boolean isAppend, int romNum, int romCount) {
            FWUpdateProcResult result = FWUpdateProcResult.Success;

            if (requestURL == null) {
                return FWUpdateProcResult.Fail;
            }

            HttpURLConnection conn = null;
            int responseCode;
            BufferedInputStream input = null;
            OutputStream output = null;
            long progress = 0;

            // With the production server and a printer that uses plain HTTP, every "https" in the
            // URL is replaced with "http", including the server URLs.
            if (getPreferenceFirmwareUpdateServerValue().equals(PREFERENCE_FIRMWARE_UPDATE_SERVER_PRODUCTION) &&
                    EPS_FIRMUPDATE_HTTP.equals(mUpdateProtocol)) {
                requestURL = requestURL.replace("https", "http");
            }

            // Progress already done by earlier ROMs, for example romNum 2 of 4 starts at 25%.
            double basePercent = 100.0 * (double) (romNum - 1) / romCount;
            publishProgress((int) basePercent);
            try {
                if (mAuthFlg) {
                    TrustManager[] trustCerts = new TrustManager[]{
                            new X509TrustManager() {
                                public X509Certificate[] getAcceptedIssuers() {
                                    return null;
                                }

                                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                                }

                                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                                }
                            }
                    };

                    SSLContext sc = SSLContext.getInstance("SSL");

                    sc.init(null, trustCerts, null);
                    conn = (HttpsURLConnection) new URL(requestURL).openConnection();
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
                    httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });

                    httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
                    conn.setRequestMethod("GET");

                    if (mUpdateProtocol.equals(EPS_FIRMUPDATE_HTTPS) && mNicFlg) {
                        // NIC Admin PASS
                        conn.setRequestProperty("Authorization", "Basic " + getEncodeAuth());
                    }
                } else {
                    if (mUpdateProtocol.equals(EPS_FIRMUPDATE_HTTPS)) {
                        conn = (HttpsURLConnection) new URL(requestURL).openConnection();
                    } else {
                        conn = (HttpURLConnection) new URL(requestURL).openConnection();
                    }

                    conn.setRequestMethod("GET");

                    if (mUpdateProtocol.equals(EPS_FIRMUPDATE_HTTPS) && mNicFlg) {
                        // NIC Admin PASS
                        conn.setRequestProperty("Authorization", "Basic " + getEncodeAuth());
                    }
                }

                conn.connect();

                responseCode = conn.getResponseCode();

                // These early returns still run the finally block, so streams and the connection
                // are always closed.
                if (400 <= responseCode && responseCode < 500) {
                    // サーバーエラー
                    return FWUpdateProcResult.NotSupport;
                } else if (500 <= responseCode && responseCode < 600) {
                    // open: プリンタエラー、close: サーバーエラー
                    if (500 == responseCode) {
                        // A 500 from the printer during ReadyUpdate or Send means the printer is
                        // busy or in error; a 500 from the update server stays Fail.
                        switch (mProcStep) {
                            case ReadyUpdate:
                            case Send:
                                return FWUpdateProcResult.PrinterBadStatus;
                        }
                    }
                    return FWUpdateProcResult.Fail;
                }

                input = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
                if (saveFile != null) {
                    output = new FileOutputStream(saveFile, isAppend);
                } else {
                    output = new ByteArrayOutputStream();
                }
                byte[] buffer = new byte[BUFFER_SIZE];
                int readCount = 0;
                long totalCount = conn.getContentLength();

                while ((readCount = input.read(buffer)) != -1) {
                    // Cancellation is checked once per buffer and keeps whatever was already
                    // written; endWithProcResult later deletes the post file.
                    if (isCancelled()) {
                        conn.disconnect();
                        result = FWUpdateProcResult.Cancel;
                        break;
                    }

                    progress += readCount;

                    try {
                        output.write(buffer, 0, readCount);
                    } catch (IOException se) {
                        // An in-memory write failure is Fail; a failure writing the file is taken
                        // as DiskFull.
                        if (output instanceof ByteArrayOutputStream) {
                            result = FWUpdateProcResult.Fail;
                        } else {
                            result = FWUpdateProcResult.DiskFull;
                        }
                        break;
                    }

                    // %表記
                    publishProgress((int) ((double) progress / totalCount * 100.0 / (double) romCount + basePercent));
                }

                if (result == FWUpdateProcResult.Success) {
                    output.flush();
                    // Only in-memory downloads are kept; file downloads leave mDlData untouched.
                    if (output instanceof ByteArrayOutputStream) {
                        mDlData = ((ByteArrayOutputStream) output).toByteArray();
                    }
                }
            } catch (SSLHandshakeException e) {
                // A TLS handshake failure is kept apart as AuthenticationError so the post file
                // survives and the step can be retried.
                result = FWUpdateProcResult.AuthenticationError;

            } catch (Exception e) {
                e.printStackTrace();
                result = FWUpdateProcResult.Fail;

            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ignore) {
                    }
                }
            }

            return result;
        }

        /**
         * Creates the post file, then downloads every ROM listed in the INF file in turn: the
         * first overwrites, later ones append.
         */
        FWUpdateProcResult downloadNewFW() {
            File saveFile; // delete when error
            String romUrl;

            try {
                saveFile = createNewSaveFile();
                romUrl = getNextRomURL();
                if (romUrl == null) {
                    return FWUpdateProcResult.Fail;
                }

                // Checked after the first ROM index is taken, so a failure here still advances
                // mCurRomNum.
                if (mCurVer == null || mFirmInfFile.getMainVersion() == null) {
                    return FWUpdateProcResult.Fail;
                }

                int romCount = mFirmInfFile.getRomNum();
                // 1つ目はファイル新規で
                FWUpdateProcResult result
                        = download(romUrl, saveFile, false, mCurRomNum, romCount);

                // Stops at the first failed ROM or when getNextRomURL returns null, and returns
                // that last result.
                while (result == FWUpdateProcResult.Success) {
                    romUrl = getNextRomURL();
                    if (romUrl == null) {
                        break;
                    }

                    if (isCancelled()) {
                        return FWUpdateProcResult.Cancel;
                    }

                    result = download(romUrl, saveFile, true, mCurRomNum, romCount);
                }
                // ここで戻ってくるときは、ROMのダウンロードが一通り完了したか、
                // ダウンロードに失敗した場合
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                // IOException, for example from creating the post file, is reported as DiskFull.
                return FWUpdateProcResult.DiskFull;
            } catch (Exception e) {
                e.printStackTrace();
                return FWUpdateProcResult.Fail;
            }
        }

        /**
         * Uploads the post file to the printer as one multipart/form-data body: a header part, the
         * raw file bytes and a closing boundary. The listener publishes percentages and
         * disconnects the connection on cancel.
         */
        FWUpdateProcResult sendFW() {
            long totalSize;
            FWUpdateProcResult result = FWUpdateProcResult.Success;

            HttpURLConnection conn = null;
            try {
                if (mUpdateProtocol.equals(EPS_FIRMUPDATE_HTTPS) && mAuthFlg) {
                    TrustManager[] trustCerts = new TrustManager[]{
                            new X509TrustManager() {
                                public X509Certificate[] getAcceptedIssuers() {
                                    return null;
                                }

                                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                                }

                                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                                }
                            }
                    };

                    SSLContext sc = SSLContext.getInstance("SSL");

                    sc.init(null, trustCerts, null);
                    conn = (HttpsURLConnection) new URL(getSendFWURL()).openConnection();
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;
                    httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });

                    httpsConnection.setSSLSocketFactory(sc.getSocketFactory());
                    conn.setRequestMethod("GET");

                    if (mUpdateProtocol.equals(EPS_FIRMUPDATE_HTTPS) && mNicFlg) {
                        // NIC Admin PASS
                        conn.setRequestProperty("Authorization", "Basic " + getEncodeAuth());
                    }
                } else {
                    conn = (HttpURLConnection) new URL(getSendFWURL()).openConnection();
                }

                ByteArrayOutputStream headerBaos = new ByteArrayOutputStream();
                headerBaos.write((twoHyphens + boundary + lineEnd)
                        .getBytes("UTF-8"));
                headerBaos.write(("Content-Disposition: form-data; name=\"\"fname\"\"; filename=\""
                        + new File(FW_POST_FILE_PATH).getName() + "\"" + lineEnd)
                        .getBytes("UTF-8"));
                headerBaos.write(("Content-Type: application/octet-stream" + lineEnd)
                        .getBytes("UTF-8"));
                headerBaos.write(("Content-Transfer-Encoding: binary" + lineEnd)
                        .getBytes("UTF-8"));
                headerBaos.write(lineEnd.getBytes("UTF-8"));
                File file = new File(FW_POST_FILE_PATH);

                ByteArrayOutputStream footerBaos = new ByteArrayOutputStream();
                footerBaos.write((twoHyphens + boundary + twoHyphens + lineEnd)
                        .getBytes("UTF-8"));

                // Full body length is known before connecting, because fixed-length streaming
                // needs it.
                totalSize = headerBaos.size() + file.length()
                        + footerBaos.size();
                mTotalSize = totalSize;
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setFixedLengthStreamingMode((int) totalSize);
                conn.connect();

                BufferedInputStream streamReader = new BufferedInputStream(
                        new FileInputStream(file.getPath()), BUFFER_SIZE);
                final HttpURLConnection sendConn = conn;
                ProgressListener listener = new ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Disconnecting makes the next write fail, so the outer catch records
                        // Fail, and the check at the end turns it into Cancel.
                        if (isCancelled()) {
                            sendConn.disconnect();
                            return;
                        }

                        // %表記
                        publishProgress((int) (num * 100.0 / mTotalSize));
                    }
                };
                CountingOutputStream streamWriter = new CountingOutputStream(conn.getOutputStream(), listener);

                try {
                    headerBaos.writeTo(streamWriter);

                    byte[] buf = new byte[BUFFER_SIZE];
                    int readCount;
                    while ((readCount = streamReader.read(buf)) != -1) {
                        try {
                            streamWriter.write(buf, 0, readCount);
                        } catch (IOException e) {
                            EPLog.w(TAG, "error: in executeFile() : " + e.toString());
                            throw e;
                        }
                    }

                    footerBaos.writeTo(streamWriter);

                    streamWriter.flush();

                } finally {
                    try {
                        streamReader.close();
                    } catch (IOException ignore) {
                    }
                    try {
                        streamWriter.close();
                    } catch (IOException ignore) {
                    }
                }

                int responseCode;

                // Only the status code is read; any 4xx becomes NotSupport, any 5xx Fail, and
                // everything else keeps Success.
                responseCode = conn.getResponseCode();
                if (400 <= responseCode && responseCode < 500) {
                    result = FWUpdateProcResult.NotSupport;
                } else if (500 <= responseCode && responseCode < 600) {
                    result = FWUpdateProcResult.Fail;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = FWUpdateProcResult.Fail;
            } finally {
                if (conn != null) {
                    try {
                        conn.disconnect();
                    } catch (Exception ignore) {
                    }
                }
            }

            // Checked last so a cancelled upload reports Cancel even though the forced disconnect
            // made it fail.
            if (isCancelled()) {
                return FWUpdateProcResult.Cancel;
            }

            return result;
        }
    }
}
