/*
 * Runs a bound Android service that wraps the native EscprLib print driver for local printers and
 * an EcClientLib client for remote printing, and offers both to clients through the binder stub
 * built in the constructor. Clients register callbacks in the static mCallbacks list. Driver
 * messages arriving on mHandler, and direct calls from print threads, are rebroadcast to every
 * registered callback under mLock. Printer search runs on a SearchingThread that first waits for
 * any active print to be cancelled. Local jobs run on LocalPrintThread or PrintAndLayoutThread,
 * and remote jobs on the thread built by createECPrintingThread. The status flags bPrinting,
 * bCancelPrinting and bSearching are shared between these threads and guarded by separate static
 * lock objects, and the driver is initialised in onBind or on the first search and released in
 * onUnbind.
 */
package epson.print.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.epson.cameracopy.printlayout.ImageAndLayout;
import com.epson.iprint.apf.ApfEpImageAdapter;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.storage.StorageSecureStore;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.PrintingLib.define.Constants;
import com.epson.mobilephone.common.escpr.EscprLib;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.ExternalFileUtils;
import epson.common.Info_paper;
import epson.common.Utils;
import epson.print.EPImage;
import epson.print.EPImageCreator;
import epson.print.EPImageList;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.Util.EPLog;
import epson.print.ecclient.EcClientLib;
import epson.print.ecclient.EcClientLibUtil;
import epson.print.ecclient.EpsJobAttrib;
import epson.print.ecclient.EpsMediaSize;
import epson.print.ecclient.EpsMediaType;
import epson.print.ecclient.EpsSupportedMedia;
import epson.print.screen.PrintSetting;
import epson.print.screen.PrintSetting.Kind;
import epson.provider.SharedPreferencesProvider;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class EpsonService extends Service implements ApfEpImageAdapter.ProgressCallback, PrintService {

    static final int EPS_MSID_LEGAL = 2;
    /**
     * Sentinel for timeout_sec meaning no search timeout was given; SearchingThread treats any
     * value not above it as a 60-second search.
     */
    static final int NOT_SET_TIMEOUT = -1;
    /**
     * Upper bound on the one-second status polls in waitIfSimpleAp after its initial five-second
     * sleep, so that wait lasts roughly half an hour at most.
     */
    static final int DISABLE_SIMPLE_AP_TIMEOUT = 30 * 60;
    static final int EPS_MSID_A3 = 62;
    static final int EPS_MSID_B4 = 63;

    /**
     * Layout id that createPrintImage uses to pick borderless paper dimensions for remote
     * printers, and that updatePrinterSettings checks before turning duplex off.
     */
    private static final int EPS_MLID_BORDERLESS = 1;

    // ---==エラーコード=====---
    public static final int EPS_ERR_NONE = 0;
    public static final int EPS_ERR_MEMORY_ALLOCATION = -1001;
    public static final int MEDIA_INFO_MEMORY_ERROR = -5201;

    /**
     * Progress type codes sent as the first argument of onNotifyProgress, so listeners can tell
     * page-print progress apart from APF preprocessing progress.
     */
    public static final int PROGRESS_NOTIFY_TYPE_PRINTING = 1;
    public static final int PROGRESS_NOTIFY_TYPE_APF = 2;

    /**
     * Driver wrapper obtained once from EscprLib.getInstance; every local driver call in this
     * class goes through it, so printer selection and job state live in this one object.
     */
    private final EscprLib mEscprLib = EscprLib.getInstance();

    private final String TAG = "EpsonService";

    // This is the Binder given to clients
    private final IEpsonService.Stub mBinder;
    /**
     * Static, so it outlives a single service instance; searchPrinters and onBind initialise the
     * driver only while it is false, and onUnbind clears it after release_driver.
     */
    private static boolean isInitDriver = false; // check to init print driver or not

    /**
     * Text that javaDebugCB prints to standard output and then clears.
     */
    public String debugString;//特定の場所でこの文字列の内容を出力する場合に使う

    /**
     * Static cancel request flag read between steps by print threads, createPrintImage and
     * updateApfProgress; confirmCancel and setCancelPrinting set it, and the remote print thread
     * resets it at start and end.
     */
    private static volatile boolean bCancelPrinting;
    // タイムアウト時間(秒) 指定無い時は -1
    private int timeout_sec = NOT_SET_TIMEOUT;
    /**
     * Set when the first search result is broadcast and cleared at the start and end of each
     * search, always under mLockSearchingStatus.
     */
    public static boolean bNotifyPrinter = false;
    /**
     * Search parameters that searchPrinters stores for the next SearchingThread, which reads them
     * when search_printer2 is called.
     */
    private String id;
    private String ip;
    private int probeMethod;
    /**
     * Set true by SearchingThread when a search given a non-empty id returns EPS_ERR_NONE.
     */
    boolean bSetPrinter = false;

    /**
     * True while a print job runs; confirmCancel uses it to route a cancel to the driver, and
     * SearchingThread waits until it clears before searching.
     */
    private volatile boolean bPrinting = false;
    /**
     * True only between the start of search_printer2 and its return or interruption;
     * isSearchingPrinter reads it under mLockSearchingStatus.
     */
    private volatile boolean bSearching = false;

    /**
     * Page index the helper thread in the remote print loop renders in the background; the loop
     * writes it before the helper thread starts.
     */
    private int mCreatetSheetIndex = 0;

    /**
     * Latest search thread; it is replaced on each search and not cleared, so cancelSearchPrinter
     * may run against a thread that already finished, which just returns quickly.
     */
    private SearchingThread searchingPrinter = null;
    /**
     * Thread running a remote or layout print; print() starts the remote one after
     * createECPrintingThread builds it.
     */
    private Thread printingThread = null;
    /**
     * Image creator currently rendering inside createPrintImage, published under mCancelLock so
     * confirmCancel can call requestStop; it is null between renders.
     */
    volatile EPImageCreator mEPImageCreator;
    // ------status of print job-------
    private final int EPS_PRNST_BUSY = 2;
    private final int EPS_PRNST_ERROR = 4;
    private final int EPS_PRNERR_COMM = 102;
    private final int EPS_ERR_PRINTER_NOT_SET = -1351; // 0xFFFFFFFFFFFFFAB9;
    private final int EPS_PRNERR_NOERROR = 0;
    // ---------------

    private String mailAddress = "";
    private String accessKey = "";
    private String clientId = null;

    /**
     * Cleared when a search thread starts and set when cancel_search_printer returns -1305 during
     * a running driver search.
     */
    private boolean bEnd;
    // -----------------------------

    public static final String PREFS_NAME = "PrintSetting";
    /**
     * Most recent local print thread; confirmCancel and SearchingThread interrupt it to stop a
     * running job.
     */
    private LocalPrintThread mLocalPrintThread;
    /**
     * Job attributes shared by job creation, setEpsonConnectCopies and the change-settings call,
     * so a change-settings request sends whatever was stored last.
     */
    private EpsJobAttrib epsJobattrib = new EpsJobAttrib();
    /**
     * Counts search threads: searchPrinters raises it and each SearchingThread lowers it on exit;
     * a value above 1 is only logged.
     */
    private volatile int mSearchCount = 0;

    /**
     * Static callback registry; every broadcast in this class runs beginBroadcast to
     * finishBroadcast inside mLock, because RemoteCallbackList allows only one broadcast at a
     * time.
     */
    static final RemoteCallbackList<IEpsonServiceCallback> mCallbacks = new RemoteCallbackList<IEpsonServiceCallback>();

    /**
     * mLock serialises binder driver queries and all callback broadcasts; mLockPrintingStatus and
     * mLockSearchingStatus guard the status flags; mPrinting is held for a whole remote job and
     * exposed by getPrintLockObject; mConnect serialises rendering-status and preview requests;
     * mCancelLock guards mEPImageCreator.
     */
    private static final Object mLock = new Object();
    private static final Object mLockPrintingStatus = new Object();
    private static final Object mLockSearchingStatus = new Object();
    private static final Object mPrinting = new Object();
    private static final Object mConnect = new Object();
    private static final Object mCancelLock = new Object();

    /**
     * Main-looper handler for the job watchdog: epsNotifyPage re-arms it to fire 60 seconds after
     * the latest page progress, and onNotifyEndJob and epsNotifyError disarm it.
     */
    private static final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * When the watchdog fires, every listener gets onNotifyError with type 0, code -1300 and
     * isCanceled true, through the static broadcast that does not touch the timer.
     */
    private static final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            EPLog.e("EpsonService", "runnable after 1 minute timeout");
            // 印刷ジョブが終了しなかった場合は強制終了扱いにする
            onNotifyError(0, -1300, true);
        }
    };


    /**
     * Installed on the driver by SearchingThread through setHanlder; each message is handled on
     * the looper chosen by Utils.getAppropriateLooper, which is where the eps* broadcasts then
     * run.
     */
    Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // what 30 carries a page percent in arg1; 2 carries error type and code in arg1 and
            // arg2 and a Boolean cancel flag in obj; 0 carries a search-result string; 1 carries a
            // continue code. Other values are ignored but still reported as handled.
            switch (msg.what) {
                case 30:
                    epsNotifyPage(msg.arg1);
                    break;
                case 2:
                    epsNotifyError(msg.arg1, msg.arg2, (Boolean) msg.obj);
                    break;
                case 0:
                    epsNotifyDataChange((String) msg.obj);
                    break;
                case 1:
                    epsNotifyContinueable(msg.arg1);
                    break;
                default:
                    break;
            }
            return true;
        }
    });


    /**
     * Reloads remote-login data: clearRemotePrinterInfo runs first so cached store data is
     * dropped, then the client id comes from preferences and the address and access key from the
     * current printer. onBind, ensureLogin and refreshRemotePrinterLogin all call it.
     */
    private void updateLoginInfo() {
        clearRemotePrinterInfo();
        clientId = SharedPreferencesProvider.getInstace(this).getString(
                "PRINTER_CLIENT_ID", null);
        EpLog.d("▲clientId = " + clientId);
        MyPrinter printer = MyPrinter.getCurPrinter(this);
        mailAddress = printer.getEmailAddress();
        accessKey = printer.getRemotePrinterAccessKey(this);
    }

    /**
     * Builds the binder once per service instance; the stub keeps its own EcClientLib, login flag
     * and maximum upload size, so remote session state lasts as long as this service object.
     */
    public EpsonService() {
        mBinder = new IEpsonService.Stub() {
            int mRemotePrintMaxFileSize = 0;
            EcClientLib mEcClientLib;
            boolean mEpsonConnectlogin;
            {
                // The client is initialised when the stub is created, before any binder call, and
                // the login flag starts false so the first ensureLogin performs a real login.
                mEcClientLib = new EcClientLib();
                mEcClientLib.Initialize();
                mEpsonConnectlogin = false;
            }

            /**
             * コールバックの登録を解除する
             */
            @Override
            public void unregisterCallback(IEpsonServiceCallback cb) throws RemoteException {
                if (cb != null) {
                    mCallbacks.unregister(cb);
                }
            }

            /**
             * コールバックを登録する
             */
            @Override
            public void registerCallback(IEpsonServiceCallback cb) throws RemoteException {
                // A null callback is ignored here and in unregisterCallback; RemoteCallbackList
                // also drops an entry on its own when the client's process dies.
                if (cb != null) {
                    mCallbacks.register(cb);
                }
            }

            /**
             * プリンタ検索を開始する
             */
            @Override
            public synchronized int searchPrinters(String id, String ip, int probeMethod)
                    throws RemoteException {
                // The first-result flag is cleared so the coming search reports its first printer
                // afresh.
                synchronized (mLockSearchingStatus) {
                    bNotifyPrinter = false;
                }
                // The new parameters are stored before the previous thread is stopped; that thread
                // already passed them to the driver, so only the new thread reads these values.
                EpsonService.this.id = id;
                EpsonService.this.ip = ip;
                EpsonService.this.probeMethod = probeMethod;

                // Stops the previous search: the overridden interrupt also asks the driver to
                // cancel if search_printer2 is running, and join waits for the thread with no time
                // limit.
                if (searchingPrinter != null) {
                    EPLog.d(TAG, "searchPrinters() search intterrupt()");
                    searchingPrinter.interrupt();
                    try {
                        searchingPrinter.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The new thread lowers the counter when its run ends, so a count above 1 here
                // only means another search thread had not yet exited; the search still proceeds.
                mSearchCount++;
                if (mSearchCount > 1) {
                    EPLog.e(TAG, "search count error! mSearchCount => " + mSearchCount);
                }
                // If the driver is not marked initialised it is released and set up again with the
                // supported-media directory before searching; here the flag is set before
                // init_driver runs.
                if (isInitDriver == false) {
                    mEscprLib.release_driver();
                    isInitDriver = true;
                    mEscprLib.init_driver(getApplicationContext(), ExternalFileUtils.getInstance(getApplicationContext()).getSupportedMediaDir());
                }
                // createSearchingThread is synchronized on the service object, a different monitor
                // from the stub that this method holds.
                createSearchingThread();
                searchingPrinter.start();

                return EPS_ERR_NONE;
            }

            /**
             * プリンタ検索を停止する
             */
            @Override
            public synchronized int cancelSearchPrinter() throws RemoteException {

                EPLog.e("Epson", "cancelSearchPrinter() call");
                // With no search thread ever created there is nothing to stop.
                if (searchingPrinter == null) {
                    EPLog.e("Epson", "cancelSearchPrinter() finish1");
                    return EPS_ERR_NONE;
                }

                // Interrupts and waits up to one second, then keeps interrupting and waiting one
                // second at a time while the thread is RUNNABLE, for at most 61 retries, so the
                // call can block about 62 seconds. A thread that is blocked or waiting ends the
                // loop at once.
                searchingPrinter.interrupt();
                try {
                    int retryCount = 0;
                    EPLog.d(TAG, "searchingPrinter.join() enter");
                    searchingPrinter.join(1000L);
                    while (Thread.State.RUNNABLE.equals(searchingPrinter.getState())) {
                        retryCount++;
                        if (retryCount > 61) {
                            EPLog.w(TAG, "mSearchThread.join() timeout");
                            break;
                        }

                        EPLog.d(TAG, "retry doCancelFindPrinter() " + retryCount);
                        searchingPrinter.interrupt();
                        searchingPrinter.join(1000L);
                    }

                    EPLog.d(TAG, "searchingPrinter.join() leave");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                EPLog.e("Epson", "cancelSearchPrinter() finish");
                return EPS_ERR_NONE;
            }

            /**
             * 印刷タイムアウトを設定する
             */
            @Override
            public void setTimeOut(int timeout_sec) throws RemoteException {
                EpLog.d(TAG, "timeout = " + timeout_sec);
                // Affects only searches started afterwards, because SearchingThread reads
                // timeout_sec when it begins.
                EpsonService.this.timeout_sec = timeout_sec;
            }

            /**
             * プリンタを選択する
             */
            @Override
            public int setCurPrinter(int index) throws RemoteException {
                EPLog.d(TAG, "setCurPrinter(): " + index);

                // Any running search is stopped first, which can take up to about a minute;
                // set_printer then runs under mLock and its driver result is returned unchanged.
                cancelSearchPrinter();
                EPLog.e("Epson", "Finish cancelSearchPrinter()");
                synchronized (mLock) {
                    EPLog.d(TAG, "Start set_printer()");
                    int result = mEscprLib.set_printer(index);
                    EPLog.d(TAG, "setCurPrinter: result = " + result);
                    return result;
                }

            }

            /**
             * 印刷処理を開始する
             */
            @Override
            public int print(EPImageList epImageList, String printerSetting,
                             boolean isPrintDate) throws RemoteException {
                EpLog.i();
                boolean isRemotePrinter;
                // PRINTER_LOCATION 2 selects the remote path; any other stored value, including
                // the default 0, prints locally.
                int isIndexPrinter = SharedPreferencesProvider.getInstace(EpsonService.this).getInt(
                        "PRINTER_LOCATION", 0);
                if (isIndexPrinter == 2) {
                    isRemotePrinter = true;
                } else {
                    isRemotePrinter = false;
                }
                EpLog.i("☆☆　　　　 isRemotePrinter  " + isRemotePrinter);
                // printerSetting must be a Kind constant name; Kind.valueOf throws
                // IllegalArgumentException otherwise.
                Kind kind = Kind.valueOf(printerSetting);

                // Both paths return at once with 0; the outcome of the job reaches clients only
                // through the callbacks.
                if (isRemotePrinter) {
                    createECPrintingThread(kind, epImageList);
                    if (printingThread != null) {
                        printingThread.start();
                    }
                } else {
                    startLocalNonPdfPrintThread(kind, epImageList, isPrintDate);
                }

                return 0;
            }

            @Override
            public int printLocalPdf(String filePath, String startXu, String endYu,
                                     boolean isRemote, int start, int end,
                                     boolean isPrintDate) {
                // startXu and endYu are passed on as the two password arguments of the PDF
                // rendering controller, and start and end as its page range.
                startPdfPrintThread(filePath, startXu, endYu, isRemote, start, end,
                        isPrintDate);
                return 0;
            }

            /**
             * レイアウトの割り付け印刷を開始する
             */
            @Override
            public int printWithImagesAndLayouts(List<ImageAndLayout> imagesAndLayouts,
                                                 boolean isPrintDate) {
                // Replaces printingThread with a layout print thread and starts it; the call
                // returns 0 whatever that thread does.
                printingThread = new PrintAndLayoutThread(EpsonService.this, imagesAndLayouts, isPrintDate);
                printingThread.start();

                return 0;
            }

            /**
             * 印刷処理をキャンセルする
             */
            @Override
            public int cancelPrint() throws RemoteException {
                // Goes straight to the driver without mLock and without setting bCancelPrinting;
                // confirmCancel is the path that also stops image rendering and interrupts the
                // local print thread.
                return mEscprLib.cancel_print();
            }

            /**
             * プリンタに最適化された使用言語のインデックス取得
             */
            @Override
            public int getLang() throws RemoteException {
                synchronized (mLock) {
                    return mEscprLib.get_lang();
                }
            }

            /**
             * サポートされている用紙情報の取得 SUPPORTED_MEDIAに使用している
             */
            @Override
            public int getSupportedMedia(boolean isUseEpsonConnect, int sourceType,
                                         String mailAdress, String accessKey) throws RemoteException {
                // Takes mPrinting before mLock, the same order as the remote print thread, so this
                // call waits for a running remote job. The remote case logs in, fetches the media
                // table and writes the supported-media file; otherwise the driver's
                // get_supported_media2 code is returned.
                synchronized (mPrinting) {
                    synchronized (mLock) {
                        synchronized (mPrinting) {
                            if (isUseEpsonConnect) {
                                return EpsonConnectGetSupportedMedia(sourceType, mailAdress, accessKey);
                            }
                            return mEscprLib.get_supported_media2();
                        }
                    }
                }
            }

            /**
             * 用紙サイズの一覧を取得する
             */
            @Override
            public int[] getPaperSize() throws RemoteException {
                synchronized (mLock) {
                    return mEscprLib.get_paper_size();
                }
            }

            /**
             * 用紙種類の一覧を取得する
             */
            @Override
            public int[] getPaperType(int index) throws RemoteException {
                // index is a position in the getPaperSize array, not a size id;
                // updatePrinterSettings passes the matched paperSize_index, and the layout,
                // quality and duplex queries take the same pair of indices.
                synchronized (mLock) {
                    return mEscprLib.get_paper_type(index);
                }
            }

            @Override
            public int[] getLayout(int paperSize, int paperType) throws RemoteException {
                synchronized (mLock) {
                    return mEscprLib.get_layout(paperSize, paperType);
                }
            }

            @Override
            public int[] getQuality(int paperSize, int paperType) throws RemoteException {
                synchronized (mLock) {
                    return mEscprLib.get_quality(paperSize, paperType);
                }
            }

            @Override
            public int[] getPaperSource(int paperSize, int paperType, int mediaResolution)
                    throws RemoteException {
                synchronized (mLock) {
                    // Only the size and type indices are passed to the driver.
                    return mEscprLib.get_paper_source(paperSize, paperType);
                }
            }

            @Override
            public int[] getColor(boolean bEpsonConnect, int sourceType, int paperSize,
                                  int paperType) throws RemoteException {
                synchronized (mLock) {
                    int[] color;
                    // The remote list is built from a bit mask kept by EcClientLib, the remote
                    // mask for sourceType 1 and the local mask for any other value: bit 0 adds
                    // mode 0 and bit 1 adds mode 1. Example: mask 3 gives {0, 1}, mask 2 gives
                    // {1}, mask 0 gives an empty array.
                    if (bEpsonConnect) {

                        ArrayList<Integer> colorList = new ArrayList<Integer>();

                        int colorModeByte;
                        if (sourceType == 1) {
                            colorModeByte = mEcClientLib.mColorModeAtRemote;
                        } else {
                            colorModeByte = mEcClientLib.mColorModeAtLocal;
                        }
                        if ((colorModeByte & 1) != 0) {
                            colorList.add(0);
                        }

                        if ((colorModeByte & 2) != 0) {
                            colorList.add(1);
                        }

                        int size = colorList.size();
                        color = new int[colorList.size()];

                        for (int i = 0; i < size; i++) {
                            color[i] = colorList.get(i);
                        }
                    } else {
                        color = mEscprLib.get_color(paperSize, paperType);
                    }
                    return color;
                }
            }

            @Override
            public int getDuplex(int paperSize, int paperType) throws RemoteException {
                synchronized (mLock) {
                    return mEscprLib.get_duplex(paperSize, paperType);
                }
            }

            /**
             * 印刷中状態の取得
             */
            @Override
            public boolean isPrinting() {
                synchronized (mLockPrintingStatus) {
                    return bPrinting;
                }
            }

            /**
             * プリンタ検索中状態の取得
             */
            @Override
            public boolean isSearchingPrinter() {
                synchronized (mLockSearchingStatus) {
                    return bSearching;
                }
            }

            /**
             * 印刷中のキャンセル
             */
            @Override
            public int confirmCancel(boolean isCancel) {
                EPLog.e("JOHN DOE", "confirmCancel() call");
                EPLog.v("cancel ", "iscancel " + isCancel);
                // A false answer changes nothing and returns EPS_ERR_NONE.
                if(!isCancel){
                    return EPS_ERR_NONE;
                }
                // The cancel flag is raised first so print threads stop at their next check, then
                // any running image render is asked to stop under mCancelLock.
                synchronized (mLockPrintingStatus) {
                    bCancelPrinting = true;
                    synchronized (mCancelLock) {
                        if (mEPImageCreator != null) {
                            mEPImageCreator.requestStop();
                        }
                    }
                    // During a job the local print thread is interrupted and the driver told to
                    // cancel; otherwise a running search is cancelled, which can block for about a
                    // minute while mLockPrintingStatus is held. With neither running only the flag
                    // changes.
                    if (bPrinting) {
                        if (mLocalPrintThread != null) {
                            mLocalPrintThread.interrupt();
                        }
                        EPLog.e("john doe", "confirm_cancel: " + isCancel);
                        mEscprLib.confirm_cancel(isCancel);
                    } else if (isSearchingPrinter()) {
                        try {
                            cancelSearchPrinter();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    return EPS_ERR_NONE;
                }
            }

            @Override
            public int confirmContinueable(boolean isContinue) {
                EPLog.e("JOHN DOE", "confirmContinueable() call: " + isContinue);
                // Forwards the decision straight to the driver and returns its code.
                return mEscprLib.confirm_continue(isContinue);
            }

            /**
             * プリンタの変化に対応する
             */
            @Override
            public int updatePrinterSettings(String printerSetting) {
                // Loads the saved settings of the given kind, checks each value against what the
                // current local printer reports, replaces unsupported values and saves; returns -1
                // without saving when sizes or types cannot be read, 0 otherwise.
                EpLog.w(TAG, "call updatePrinterSettings() :: " + Binder.getCallingPid());
                int[] pPaperSize, pPaperType, pLayout, pQuality, pPaperSource;

                PrintSetting setting = new PrintSetting(EpsonService.this, Kind.valueOf(printerSetting));
                setting.loadSettings();

                int paperSize = setting.paperSizeValue;
                int paperType = setting.paperTypeValue;
                int layout = setting.layoutValue;
                int quality = setting.qualityValue;
                int paperSource = setting.paperSourceValue;
                int duplex = setting.duplexValue;
                int color = setting.colorValue;

                int[] pColor;
                int paperSize_index = 0;
                int paperType_index = 0;
                int layout_index = 0;
                int quality_index = 0;
                int paperSource_index = 0;
                try {
                    pPaperSize = getPaperSize();
                    // A null or empty size list ends the check with -1 and leaves the stored
                    // settings untouched.
                    if (pPaperSize == null || pPaperSize.length == 0) {
                        EPLog.w(TAG, "updatePrinterSettings Failed getPaperSize");
                        return -1;
                    }

                    // 見つからない場合は length のまま
                    paperSize_index = pPaperSize.length;
                    for (int i = 0; i < pPaperSize.length; i++) {
                        if (paperSize == pPaperSize[i]) {
                            paperSize_index = i;
                            break;
                        }
                    }
                    // Size fallback order is saved value, then the setting's default size, then
                    // the first reported size. Example: saved 7 with reported {3, 5} and default 5
                    // gives index 1 and size 5; default 9 would give index 0 and size 3.
                    if (paperSize_index >= pPaperSize.length) {
                        int defaultPaperSize = setting.getDefaultPaperSize();
                        for (int i = 0; i < pPaperSize.length; i++) {
                            if (defaultPaperSize == pPaperSize[i]) {
                                paperSize = pPaperSize[i];
                                paperSize_index = i;
                                EPLog.w(TAG, "updatePrinterSettings paperSize = " + paperSize);
                                break;
                            }
                        }
                    }
                    if (paperSize_index >= pPaperSize.length) {
                        paperSize_index = 0;
                        paperSize = pPaperSize[0];
                        EPLog.w(TAG, "updatePrinterSettings paperSize = " + paperSize);
                    }

                    // Types depend on the size index, so they are queried only after the size is
                    // settled.
                    pPaperType = getPaperType(paperSize_index);
                    if (pPaperType == null || pPaperType.length == 0) {
                        EPLog.w(TAG, "updatePrinterSettings Failed getPaperType");
                        return -1;
                    }

                    paperType_index = pPaperType.length;
                    for (int i = 0; i < pPaperType.length; i++) {
                        if (paperType == pPaperType[i]) {
                            paperType_index = i;
                            break;
                        }
                    }
                    if (paperType_index >= pPaperType.length) {
                        int defaultPaperType = setting.getDefaultPaperType();
                        for (int i = 0; i < pPaperType.length; i++) {
                            if (defaultPaperType == pPaperType[i]) {
                                paperType = pPaperType[i];
                                paperType_index = i;
                                EPLog.w(TAG, "updatePrinterSettings paperType = " + paperType);
                                break;
                            }
                        }
                    }
                    // When neither the saved nor the default type is listed, photo settings try
                    // EPS_MTID_MATTE; other kinds try EPS_MTID_PLAIN1, then EPS_MTID_AUTO_PLAIN;
                    // the first reported type is the last resort.
                    if (paperType_index >= pPaperType.length) {
                        if (Kind.photo.compareTo(Kind.valueOf(printerSetting)) == 0) {
                            int autoPhotogenuineMediaId = Constants.MediaName.EPS_MTID_MATTE.getCode();
                            for (int i = 0; i < pPaperType.length; i++) {
                                if (autoPhotogenuineMediaId == pPaperType[i]) {
                                    paperType = pPaperType[i];
                                    paperType_index = i;
                                    EPLog.w(TAG, "updatePrinterSettings paperType = " + paperType);
                                    break;
                                }
                            }
                        } else {
                            int autoPlainMediaId = Constants.MediaName.EPS_MTID_PLAIN1.getCode();
                            for (int i = 0; i < pPaperType.length; i++) {
                                if (autoPlainMediaId == pPaperType[i]) {
                                    paperType = pPaperType[i];
                                    paperType_index = i;
                                    EPLog.w(TAG, "updatePrinterSettings paperType = " + paperType);
                                    break;
                                }
                            }
                            if (paperType_index >= pPaperType.length) {
                                int autoPhotogenuineMediaId = Constants.MediaName.EPS_MTID_AUTO_PLAIN.getCode();
                                for (int i = 0; i < pPaperType.length; i++) {
                                    if (autoPhotogenuineMediaId == pPaperType[i]) {
                                        paperType = pPaperType[i];
                                        paperType_index = i;
                                        EPLog.w(TAG, "updatePrinterSettings paperType = " + paperType);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (paperType_index >= pPaperType.length) {
                        paperType_index = 0;
                        paperType = pPaperType[0];
                        EPLog.w(TAG, "updatePrinterSettings paperType = " + paperType);
                    }

                    // A null layout list and an unmatched saved value both give layout 2 at index
                    // 0; an empty list counts as unmatched.
                    pLayout = getLayout(paperSize_index, paperType_index);
                    if (pLayout != null) {
                        layout_index = pLayout.length;
                        for (int i = 0; i < pLayout.length; i++) {
                            if (layout == pLayout[i]) {
                                layout_index = i;
                                layout = pLayout[i];
                                break;
                            }
                        }
                        if (layout_index >= pLayout.length) {
                            // 非対応のみの場合はEPS_MLID_BORDERS
                            layout_index = 0;
                            layout = 2;
                            EPLog.w(TAG, "updatePrinterSettings layout = EPS_MLID_BORDERS");
                        }
                    } else {
                        layout_index = 0;
                        layout = 2;
                        EPLog.w(TAG, "updatePrinterSettings layout = EPS_MLID_BORDERS");
                    }

                    // Quality keeps a matched value, otherwise takes the first reported quality,
                    // or 2 when the list is null or empty.
                    pQuality = getQuality(paperSize_index, paperType_index);
                    if (pQuality != null) {
                        quality_index = pQuality.length;
                        for (int i = 0; i < pQuality.length; i++) {
                            if (quality == pQuality[i]) {
                                quality_index = i;
                                quality = pQuality[i];
                                break;
                            }
                        }
                        if (quality_index >= pQuality.length) {
                            if (pQuality.length > 0) {
                                quality_index = 0;
                                quality = pQuality[0];
                            } else {
                                quality_index = 0;
                                quality = 2;
                            }
                            EPLog.w(TAG, "updatePrinterSettings quality = " + quality);
                        }
                    } else {
                        quality_index = 0;
                        quality = 2;
                        EPLog.w(TAG, "updatePrinterSettings quality = " + quality);
                    }

                    // Paper source keeps a matched value, otherwise takes the first reported
                    // source, or 0 when the list is null or empty.
                    pPaperSource = getPaperSource(paperSize_index, paperType_index, 0);
                    if (pPaperSource != null) {
                        paperSource_index = pPaperSource.length;
                        for (int i = 0; i < pPaperSource.length; i++) {
                            if (paperSource == pPaperSource[i]) {
                                paperSource_index = i;
                                paperSource = pPaperSource[i];
                                break;
                            }
                        }
                        if (paperSource_index >= pPaperSource.length) {
                            if (pPaperSource.length > 0) {
                                paperSource = pPaperSource[0];
                            } else {
                                paperSource = 0;
                            }
                            EPLog.w(TAG, "updatePrinterSettings paperSource = " + (paperSource));
                        }
                    } else {
                        paperSource = 0;
                        EPLog.w(TAG, "updatePrinterSettings paperSource = EPS_MPID_NOT_SPEC");
                    }

                    // Duplex is turned off when the size and type report no duplex at all, or when
                    // the layout is borderless and bit 2 of the duplex value is set. Example: dupl
                    // 3, layout 1, duplex 1 gives duplex 0; dupl 1 with the same layout keeps
                    // duplex 1.
                    int dupl = getDuplex(paperSize_index, paperType_index);
                    if ((dupl == 0 || ((layout == EPS_MLID_BORDERLESS) && (dupl & 2) != 0)) && duplex != 0) {
                        duplex = 0;
                        EPLog.w(TAG, "updatePrinterSettings duplex = EPS_DUPLEX_NONE");
                    }

                    int pcolor_index = 0;
                    // Passing false asks the local driver; color keeps a matched value, otherwise
                    // the first reported mode, or 0 for a null or empty list.
                    pColor = getColor(false, 0, paperSize_index, paperType_index);
                    if (pColor != null) {
                        pcolor_index = pColor.length;
                        for (int i = 0; i < pColor.length; i++) {
                            if (color == pColor[i]) {
                                pcolor_index = i;
                                color = pColor[i];
                                break;
                            }
                        }
                        if (pcolor_index >= pColor.length) {
                            if (pColor.length > 0) {
                                pcolor_index = 0;
                                color = pColor[0];
                            } else {
                                pcolor_index = 0;
                                color = 0;
                            }
                            EPLog.w(TAG, "updatePrinterSettings color = " + (color));
                        }
                    } else {
                        pcolor_index = 0;
                        color = 0;
                        EPLog.w(TAG, "updatePrinterSettings color = " + (color));
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return -1;
                }
                // Values are written back only after every check has passed; fields not checked
                // here keep their loaded values.
                setting.paperSizeValue = paperSize;
                setting.paperTypeValue = paperType;
                setting.layoutValue = layout;
                setting.qualityValue = quality;
                setting.paperSourceValue = paperSource;
                setting.duplexValue = duplex;
                setting.colorValue = color;

                setting.saveSettings();
                return 0;
            }

            @Override
            public int EpsonConnectUpdatePrinterSettings(String printerSetting) {
                // Remote counterpart of updatePrinterSettings: it fetches the media table for the
                // setting's remote source type, checks size, type, source, layout, quality, duplex
                // and color against it and saves. If the fetch fails it deletes the cached media
                // files, saves defaults and returns -1.
                EpLog.d(TAG, "EpsonConnectUpdatePrinterSettings() called.");
                int paper_source;
                int paper_size;
                int paper_type;
                int layout;
                int quality;
                int duplex;
                int color;

                PrintSetting mPrintSetting = PrintSetting.getInstance(EpsonService.this, printerSetting);
                mPrintSetting.loadSettings();

                paper_size = mPrintSetting.paperSizeValue;
                paper_type = mPrintSetting.paperTypeValue;
                layout = mPrintSetting.layoutValue;
                quality = mPrintSetting.qualityValue;
                paper_source = mPrintSetting.paperSourceValue;
                duplex = mPrintSetting.duplexValue;
                color = mPrintSetting.colorValue;

                int ret;
                int paper_size_index = 0;
                int paper_type_index = 0;

                try {
                    boolean bUsePriority = false;
                    // Priority to the simple AP is turned off before contacting the remote
                    // service; SearchingThread turns it on for local searches.
                    WiFiDirectManager.setPriorityToSimpleAP(EpsonService.this, bUsePriority);

                    int remoteSourceType = mPrintSetting.getUpdateSettingsRemoteSourceType();
                    // getSupportedMedia(true, ...) logs in with the stored credentials, writes the
                    // supported-media file and waits for any remote job holding mPrinting; the
                    // table used below is then read from EcClientLib for the same source type.
                    ret = getSupportedMedia(true, remoteSourceType, null, null);

                    EpsSupportedMedia supportedMedia = null;
                    int colorMode = 0;
                    // Source types 1, 2 and 3 select the remote, photo and local table and color
                    // mask; any other value returns -1 without saving or deleting anything.
                    switch (remoteSourceType) {
                        case 1: //リモート
                            supportedMedia = mEcClientLib.mMediaAtRemote;
                            colorMode = mEcClientLib.mColorModeAtRemote;
                            break;
                        case 2: //写真
                            supportedMedia = mEcClientLib.mMediaAtPhoto;
                            colorMode = mEcClientLib.mColorModeAtPhoto;
                            break;
                        case 3: //ローカル
                            supportedMedia = mEcClientLib.mMediaAtLocal;
                            colorMode = mEcClientLib.mColorModeAtLocal;
                            break;
                        default:
                            EPLog.e(TAG, "remoteSourceType is invalid.");
                            return -1;
                    }

                    if (ret == EPS_ERR_NONE) {
                        boolean flag = false;
                        // Size lookup goes saved id, then default id, then index 0, matching on
                        // mMediaSizeID.
                        for (int j = 0; j < supportedMedia.mSizeList.length; j++) {

                            if (paper_size == supportedMedia.mSizeList[j].mMediaSizeID) {
                                paper_size_index = j;
                                flag = true;
                                break;
                            }

                        }
                        // デフォルトの用紙サイズ
                        if (flag == false) {
                            int defaultPaperSizeId = mPrintSetting.getDefaultPaperSize();
                            for (int j = 0; j < supportedMedia.mSizeList.length; j++) {
                                if (defaultPaperSizeId == supportedMedia.mSizeList[j].mMediaSizeID) {
                                    paper_size_index = j;
                                    flag = true;
                                    EPLog.w(TAG, "EpsonConnectUpdatePrinterSettings " +
                                            "paperSize_index = " + paper_size_index);
                                    break;
                                }
                            }
                            if (flag == false) {
                                // 仕方ないので、０番目の用紙サイズ
                                paper_size_index = 0;
                            }
                        }

                        flag = false;
                        // Types come from the chosen size entry, with the same saved, default and
                        // first-entry fallback on mMediaTypeId.
                        for (int k = 0; k < supportedMedia.mSizeList[paper_size_index].mTypeList.length; k++) {

                            if (paper_type == supportedMedia.mSizeList[paper_size_index].mTypeList[k].mMediaTypeId) {
                                paper_type_index = k;
                                flag = true;
                                break;
                            }

                        }
                        // デフォルトの用紙種類
                        if (flag == false) {
                            int defaultPaperTypeId = mPrintSetting.getDefaultPaperType();
                            for (int k = 0; k < supportedMedia.mSizeList[paper_size_index].mTypeList.length; k++) {
                                if (defaultPaperTypeId == supportedMedia.mSizeList[paper_size_index].mTypeList[k].mMediaTypeId) {
                                    paper_type_index = k;
                                    flag = true;
                                    EPLog.w(TAG, "EpsonConnectUpdatePrinterSettings " +
                                            "paperType_index = " + paper_type_index);
                                    break;
                                }
                            }
                            if (flag == false) {
                                // 仕方ないので、０番目の用紙種類
                                paper_type_index = 0;
                            }
                        }

                        // Stored ids are replaced by the entries actually chosen, so a fallback is
                        // saved as the new setting.
                        paper_size = supportedMedia.mSizeList[paper_size_index].mMediaSizeID;
                        paper_type = supportedMedia.mSizeList[paper_size_index].mTypeList[paper_type_index].mMediaTypeId;


                        EpsMediaType selectedEpsMediaType = supportedMedia.mSizeList[paper_size_index].mTypeList[paper_type_index];
                        // mPaperSource is a bit mask; if it lacks any bit of the saved source, the
                        // first supported bit in the fixed order 1, 2, 4, 8, 0x10, 0x80, 0x8000,
                        // 0x20, 0x40 is taken, or 2 when none is set. A saved 0 always passes the
                        // check. Example: mask 0x0C with saved 2 gives 4.
                        if ((selectedEpsMediaType.mPaperSource & paper_source) != paper_source) {
                            if ((selectedEpsMediaType.mPaperSource & 1) == 1) {
                                paper_source = 1;
                            } else if ((selectedEpsMediaType.mPaperSource & 2) == 2) {
                                paper_source = 2;
                            } else if ((selectedEpsMediaType.mPaperSource & 4) == 4) {
                                paper_source = 4;
                            } else if ((selectedEpsMediaType.mPaperSource & 8) == 8) {
                                paper_source = 8;
                            } else if ((selectedEpsMediaType.mPaperSource & 0x10) == 0x10) {
                                paper_source = 0x10;
                            } else if ((selectedEpsMediaType.mPaperSource & 0x80) == 0x80) {
                                paper_source = 0x80;
                            } else if ((selectedEpsMediaType.mPaperSource & 0x8000) == 0x8000) {
                                paper_source = 0x8000;
                            } else if ((selectedEpsMediaType.mPaperSource & 0x20) == 0x20) {
                                paper_source = 0x20;
                            } else if ((selectedEpsMediaType.mPaperSource & 0x40) == 0x40) {
                                paper_source = 0x40;
                            } else {
                                paper_source = 2;
                            }
                        }

                        // A saved layout of 0 passes the mask test and becomes 2; other
                        // unsupported layouts take the first set bit of 1, 2, 4 and 8, or 2.
                        // Example: mask 6 with saved 1 gives 2.
                        if ((selectedEpsMediaType.mLayout & layout) == layout) {
                            if (layout == 0) {
                                layout = 2;
                            }
                        } else if ((selectedEpsMediaType.mLayout & 1) == 1) {
                            layout = 1;
                        } else if ((selectedEpsMediaType.mLayout & 2) == 2) {
                            layout = 2;
                        } else if ((selectedEpsMediaType.mLayout & 4) == 4) {
                            layout = 4;
                        } else if ((selectedEpsMediaType.mLayout & 8) == 8) {
                            layout = 8;
                        } else {
                            layout = 2;
                        }

                        // Quality follows the same rule with bits 1, 2 and 4. Example: mask 5 with
                        // saved 2 gives 1, and a saved 0 becomes 2.
                        if ((selectedEpsMediaType.mQuality & quality) == quality) {
                            if (quality == 0) {
                                quality = 2;
                            }
                        } else if ((selectedEpsMediaType.mQuality & 1) == 1) {
                            quality = 1;
                        } else if ((selectedEpsMediaType.mQuality & 2) == 2) {
                            quality = 2;
                        } else if ((selectedEpsMediaType.mQuality & 4) == 4) {
                            quality = 4;
                        } else {
                            quality = 2;
                        }

                        // Duplex is cleared only when the media type reports 0; any nonzero
                        // mDuplex keeps the saved value.
                        if (selectedEpsMediaType.mDuplex == 0) {
                            duplex = 0;
                        }

                        // Bit n of colorMode allows color value n; an unsupported color becomes 0
                        // if bit 0 is set, else 1 if bit 1 is set, else 0. Example: mask 2 with
                        // saved 0 gives 1.
                        if (((1 << color) & colorMode) == 0) {
                            if ((colorMode & 1) != 0) {
                                color = 0;
                            } else if ((colorMode & 2) != 0) {
                                color = 1;
                            } else {
                                color = 0;
                            }
                        }

                        // Multi-page layout and print date are reset to 0 whenever remote settings
                        // are saved, on both the success and the failure path.
                        mPrintSetting.paperSizeValue = paper_size;
                        mPrintSetting.paperTypeValue = paper_type;
                        mPrintSetting.layoutValue = layout;
                        mPrintSetting.layoutMultiPageValue = 0;
                        mPrintSetting.qualityValue = quality;
                        mPrintSetting.paperSourceValue = paper_source;
                        mPrintSetting.duplexValue = duplex;
                        mPrintSetting.colorValue = color;
                        mPrintSetting.printdate = 0;
                        mPrintSetting.saveSettings();
                        return EPS_ERR_NONE;
                    }
                    // On a failed fetch both cached supported-media files are deleted, and default
                    // size and type, layout 2, quality 2, source 2 and no duplex are saved; color
                    // keeps its loaded value.
                    ExternalFileUtils instance = ExternalFileUtils.getInstance(getApplicationContext());
                    instance.getSupportedMedia().delete();
                    instance.getSavedSupportedMedia().delete();
                    mPrintSetting.paperSizeValue = mPrintSetting.getDefaultPaperSize();
                    mPrintSetting.paperTypeValue = mPrintSetting.getDefaultPaperType();
                    mPrintSetting.layoutValue = 2;
                    mPrintSetting.layoutMultiPageValue = 0;
                    mPrintSetting.qualityValue = 2;
                    mPrintSetting.paperSourceValue = 2;
                    mPrintSetting.duplexValue = 0;
                    mPrintSetting.printdate = 0;
                    mPrintSetting.saveSettings();
                    return -1;
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            public int EpsonConnectCreateJob(
                    int jobType, String selectedFileName,
                    int mMediaSizeIdx, int mMediaTypeIdx,
                    int mPrintLayout, int mPrintQuality, int mPaperSource, int mColorMode,
                    int mBrightness, int mContrast, int mSaturation,
                    int mPrintDirection, int mDuplex, int mCopies,
                    int mPageFrom, int mPageTo) {
                EPLog.d(TAG, "EpsonConnectCreateJob() called.");
                // Clears any earlier cancel request in EcClientLib before the new job starts.
                mEcClientLib.resetCancel();
                // Arguments are copied into the shared epsJobattrib, which the change-settings
                // call also sends later.
                epsJobattrib.mMediaSizeIdx = mMediaSizeIdx;
                epsJobattrib.mMediaTypeIdx = mMediaTypeIdx;
                epsJobattrib.mPrintLayout = mPrintLayout;
                epsJobattrib.mPrintQuality = mPrintQuality;
                epsJobattrib.mPaperSource = mPaperSource;
                // Color is remapped for the job: 1 becomes 2 and every other value becomes 1.
                // Example: color 0 is sent as 1.
                if (mColorMode == 1) {
                    epsJobattrib.mColorMode = 2;
                } else {
                    epsJobattrib.mColorMode = 1;
                }
                epsJobattrib.mBrightness = mBrightness;
                epsJobattrib.mContrast = mContrast;
                epsJobattrib.mSaturation = mSaturation;
                epsJobattrib.mPrintDirection = mPrintDirection;
                epsJobattrib.mDuplex = mDuplex;
                epsJobattrib.mCopies = mCopies;

                int fileSize = 0;
                int page_from = mPageFrom;
                int page_to = mPageTo;

                int retreturn;
                // Each new job forces a fresh login; a failing login code is returned as is.
                retreturn = ensureLogin(true);
                if (retreturn != EPS_ERR_NONE) {
                    return retreturn;
                }

                // Only job type 1 sends a file size and page range. File.length is 0 for a missing
                // file, and the int cast keeps only the low 32 bits of larger sizes.
                if (jobType == 1) {
                    fileSize = (int) (new File(selectedFileName)).length();
                } else {
                    fileSize = 0;
                    page_from = 0;
                    page_to = 0;
                }

                String jobName = null;
                try {
                    // A failure in getCreateJobFileName returns -1; a null name falls back to a
                    // fixed name, one for job type 2 and one for every other type.
                    jobName = EcClientLibUtil.getCreateJobFileName(jobType, selectedFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
                if (jobName == null) {
                    if (jobType != 2) {

                        jobName = "iPrint";

                    } else {
                        jobName = "iPrint Photo";
                    }
                }

                int result = EPS_ERR_NONE;
                try {
                    // The maximum upload size is read from the job info right after CreateJob and
                    // served later by the max-file-size getter. A NullPointerException is logged,
                    // and result keeps the CreateJob code, or EPS_ERR_NONE if CreateJob itself
                    // threw.
                    result = mEcClientLib.CreateJob(jobType, jobName, fileSize, epsJobattrib, page_from, page_to);
                    mRemotePrintMaxFileSize = mEcClientLib.mEccJobInfo.mMaxFileSize;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public int EpsonConnectChangePrintSetting() {
                EPLog.d(TAG, "EpsonConnectChangePrintSetting() called.");
                String emailAddress4Json;
                String accessKey4Json;

                emailAddress4Json = mailAddress;
                accessKey4Json = accessKey;

                int result;
                // Credentials from the last updateLoginInfo are JSON-quoted and sent with the
                // shared epsJobattrib, so copies stored by setEpsonConnectCopies are included.
                emailAddress4Json = EcClientLibUtil.quoteForJsonString(emailAddress4Json);
                accessKey4Json = EcClientLibUtil.quoteForJsonString(accessKey4Json);

                result = mEcClientLib.ChangePrintSetting(epsJobattrib, emailAddress4Json,
                        accessKey4Json, false);

                return result;
            }

            @Override
            public int EpsonConnectUploadFile(String srcPdf, int didx) {
                EPLog.d(TAG, "EpsonConnectUploadFile() called. - " + srcPdf);
                int returnUpload;
                int uploadSize;
                // Reuses the current session unless none is recorded; the remote print thread
                // passes 1-based page numbers as didx, and the file size is cast to int as in job
                // creation.
                returnUpload = ensureLogin(false);
                if (returnUpload != EPS_ERR_NONE) {
                    return returnUpload;
                }

                File uploadFile = new File(srcPdf);
                uploadSize = (int) (uploadFile).length();
                returnUpload = mEcClientLib.UploadFile(srcPdf, uploadSize, didx);

                return returnUpload;
            }

            @Override
            public int EpsonConnectStartPrint(int startPage, int endPage) {
                EPLog.d(TAG, "EpsonConnectStartPrint() called.");
                int result = mEcClientLib.StartPrint(startPage, endPage);

                return result;
            }

            @Override
            public int EpsonConnectEndJob() {
                EPLog.d(TAG, "EpsonConnectEndJob() called.");
                int result = mEcClientLib.EndJob();
                mEcClientLib.resetCancel();
                return result;
            }

            @Override
            public int EpsonConnectCheckSupportedFileType(String file) {
                EPLog.d(TAG, "EpsonConnectCheckSupportedFileType() called.");
                // Accepts every file: it returns 0 without inspecting the argument.
                return 0;
            }

            @Override
            public int EpsonConnectGetRenderingStatus(int[] status) {
                // status needs at least two slots; it is preset to {1, 0} and overwritten with the
                // render status and completed page count only when the request succeeds. mConnect
                // keeps status and preview requests from running at the same time.
                synchronized (mConnect) {
                    status[0] = 1;
                    status[1] = 0;
                    int ret;
                    ret = mEcClientLib.GetRenderingStatus();
                    if (ret == EPS_ERR_NONE) {
                        status[0] = mEcClientLib.mRenderStatus;
                        status[1] = mEcClientLib.mCompletePage;
                    }
                    return ret;
                }

            }

            @Override
            public int EpsonConnectGetPreview(int index, String srcPdf) {
                synchronized (mConnect) {
                    EPLog.d(TAG, "EpsonConnectGetPreview() called.");
                    int ret;
                    ret = mEcClientLib.DownloadPreview(index, srcPdf);
                    return ret;
                }
            }

            @Override
            public int EpsonConnectGetSupportedMedia(int remoteSourceType, String emailAddress, String accessKey) {
                // Writes the selected media table to the supported-media file and copies it to the
                // saved file. Returns 0 on success, the login or capability code when those fail,
                // and -1 for a bad source type or an I/O error.
                String fileName = ExternalFileUtils.getInstance(getApplicationContext()).getSupportedMedia().getPath();

                boolean bUsePriority = false;
                WiFiDirectManager.setPriorityToSimpleAP(EpsonService.this, bUsePriority);

                // 手入力でメールアドレスがある場合は、まずは、そのメールアドレスでログインする。
                if (emailAddress != null && emailAddress.length() > 0) {

                    // A typed-in address always logs in again with that address and the given key.
                    // The login flag is cleared first and not set back on success, so the next
                    // ensureLogin logs in again with the stored credentials.
                    mEpsonConnectlogin = false;
                    String emailAddress4Json = emailAddress;
                    String accessKey4Json = accessKey;
                    int result;
                    emailAddress4Json = EcClientLibUtil.quoteForJsonString(emailAddress4Json);
                    accessKey4Json = EcClientLibUtil.quoteForJsonString(accessKey4Json);
                    String clientId = EpsonService.this.clientId;
                    result = mEcClientLib.Login(emailAddress4Json, accessKey4Json, clientId);
                    if (result != EPS_ERR_NONE) {
                        return result;
                    }
                } else {
                    // Without an address the stored credentials are used, logging in only if no
                    // session is recorded.
                    int retreturn;
                    retreturn = ensureLogin(false);
                    if (retreturn != EPS_ERR_NONE) {
                        return retreturn;
                    }
                }

                int httpCode;
                // The media tables read below are taken from EcClientLib after GetCapability
                // succeeds; a nonzero capability code is returned before any file is touched.
                httpCode = mEcClientLib.GetCapability();

                if (httpCode != EPS_ERR_NONE) {
                    return httpCode;
                }

                EpsSupportedMedia epsSupportedMedia = null;
                switch (remoteSourceType) {
                    case 1: //リモート
                        epsSupportedMedia = mEcClientLib.mMediaAtRemote;
                        break;
                    case 2: //写真
                        epsSupportedMedia = mEcClientLib.mMediaAtPhoto;
                        break;
                    case 3: //ローカル
                        epsSupportedMedia = mEcClientLib.mMediaAtLocal;
                        break;
                    default:
                        EPLog.e(TAG, "sourceType is invalid.");
                        return -1;
                }
                try {
                    File file = new File(fileName);
                    DataOutputStream dos = new DataOutputStream(
                            new FileOutputStream(file));

                    // File layout, every int little-endian: jpeg size limit and size count, then
                    // for each size its id and type count followed by one record per type of type
                    // id, layout, quality, source and duplex, then resolution and a constant 1.
                    // The 32-byte buffer holds the largest record of 20 bytes and is flushed after
                    // each. Example: one size with two types gives 8 + 8 + 40 + 8 = 64 bytes.
                    ByteBuffer buf = ByteBuffer.wrap(new byte[32]);
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    buf.clear();

                    buf.putInt(epsSupportedMedia.mJpegSizeLimit);
                    int nMedia = epsSupportedMedia.mSizeList.length;
                    buf.putInt(nMedia);
                    dos.write(buf.array(), 0, buf.position());
                    buf.clear();

                    for (int i = 0; i < nMedia; i++) {
                        EpsMediaSize epsMediaSize = epsSupportedMedia.mSizeList[i];
                        int mediaSizeId = epsMediaSize.mMediaSizeID;
                        int nk = epsMediaSize.mTypeList.length;
                        buf.putInt(mediaSizeId);
                        buf.putInt(nk);
                        dos.write(buf.array(), 0, buf.position());
                        buf.clear();

                        for (int j = 0; j < nk; j++) {
                            EpsMediaType epsMediaType = epsMediaSize.mTypeList[j];
                            int mediaTypeId = epsMediaType.mMediaTypeId;
                            int layout = epsMediaType.mLayout;
                            int quality = epsMediaType.mQuality;
                            int paperSource = epsMediaType.mPaperSource;
                            int duplex = epsMediaType.mDuplex;
                            buf.putInt(mediaTypeId);
                            buf.putInt(layout);
                            buf.putInt(quality);
                            buf.putInt(paperSource);
                            buf.putInt(duplex);
                            dos.write(buf.array(), 0, buf.position());
                            buf.clear();

                        }
                    }

                    buf.putInt(epsSupportedMedia.mResolution);
                    buf.putInt(1);
                    dos.write(buf.array(), 0, buf.position());
                    buf.clear();

                    dos.close();
                    EPLog.i("EpsonService", "finishu output SUPPORTED_MEDIA for EC. filename = " + fileName + " sourceType = " + remoteSourceType
                            + " filesize = " + file.length());

                    // The saved copy is the second file that the remote settings update deletes
                    // when a fetch fails.
                    File savedSupportedMedia = ExternalFileUtils.getInstance(getApplicationContext()).getSavedSupportedMedia();
                    Utils.copyFile(file, savedSupportedMedia);
                } catch (IOException e) {
                    EPLog.e(TAG, "get_epsonconnect_supported_media(): IOExceptin.");
                    e.printStackTrace();
                    return -1;
                }
                return 0;
            }

            @Override
            public int ensureLogin(boolean forceLogin) {
                // 確実にRemotePrinterにログインしたい場合にこのメソドッドを使う
                updateLoginInfo();
                // Credentials are always reloaded first; without forceLogin an existing session is
                // reused. The flag is set only after Login returns EPS_ERR_NONE, so a failed login
                // is tried again on the next call.
                if (forceLogin) {
                    mEpsonConnectlogin = false;
                }
                if (!mEpsonConnectlogin) {
                    String emailAddress4Json = mailAddress;
                    String emailAddress5Json = accessKey;

                    int result;
                    emailAddress4Json = EcClientLibUtil.quoteForJsonString(emailAddress4Json);
                    emailAddress5Json = EcClientLibUtil.quoteForJsonString(emailAddress5Json);
                    String clientId = EpsonService.this.clientId;
                    result = mEcClientLib.Login(emailAddress4Json, emailAddress5Json, clientId);

                    if (result != EPS_ERR_NONE) {
                        return result;
                    }
                    mEpsonConnectlogin = true;
                }
                return EPS_ERR_NONE;
            }

            @Override
            public int EpsonConnectLogout() throws RemoteException {
                int ret = EPS_ERR_NONE;
                EPLog.d(TAG, "EpsonConnectLogout() called.");
                try {
                    // Any exception from Logout is logged and reported as EPS_ERR_NONE.
                    ret = mEcClientLib.Logout();
                } catch (Exception e) {
                    EPLog.d(TAG, "EpsonConnectLogout() failed to process.");
                    return EPS_ERR_NONE;
                }
                return ret;
            }

            @Override
            public int EpsonConnectGetRemotePrintMaxFileSize() {
                // Stays 0 until a job has been created on this binder.
                return mRemotePrintMaxFileSize;
            }

            @Override
            public void EpsonConnectCancel() {
                // The cancel state remains in EcClientLib until resetCancel runs at the next job
                // creation or job end.
                mEcClientLib.cancel();
            }

            @Override
            public void refreshRemotePrinterLogin() {
                updateLoginInfo();
            }
        };
    }

    public void javaDebugCB()
    {
        // Prints debugString to standard output and then empties it.
        System.out.println(this.debugString);
        this.debugString = "";
    }

	/**
	 * Re-arms the watchdog, then sends the percent to all listeners as
	 * PROGRESS_NOTIFY_TYPE_PRINTING. The driver reaches it through message 30, and the remote
	 * print thread calls it directly with 0, 25, 50, 75 and 100 for each page.
	 */
	public void epsNotifyPage(int percent)
    {
        // 通知が来るたびにタイムアウト(1分)のタイマーを再設定する
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 60 * 1000);

        EPLog.d(" Д percent = " + percent);
        synchronized (mLock) {
            // A RemoteException from one listener is logged and the loop goes on, so the others
            // still receive the update; finishBroadcast always follows beginBroadcast.
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i)
                            .onNotifyProgress(EpsonService.PROGRESS_NOTIFY_TYPE_PRINTING,
                                    percent);
                } catch (RemoteException e) {
                    EPLog.e("Epson", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * 検索結果を通知する
     */
    public void epsNotifyDataChange(String dataString) {
        EpLog.d(" *****************  epsNotifyDataChange() call: " + dataString);
        // If the string splits into fewer than three fields, the whole string becomes the name and
        // the other fields stay empty.
        String name = dataString;
        String ip = "";
        String firmNo = "";
        String snm = "";
        String opt = "";
        String[] pDataStr = dataString.split("\\|\\|");

        // Marks that the current search has reported at least one printer; SearchingThread clears
        // it again when the search ends.
        synchronized (mLockSearchingStatus) {
            if (bNotifyPrinter == false) {
                bNotifyPrinter = true;
            }
        }
        synchronized (mLock) {
            // Fields are split on the two-character separator ||: five or more give name, ip,
            // firmNo, snm and opt, with any extra fields ignored; four leave opt empty; three
            // leave snm empty too. Example: a||b||c gives name a, ip b, firmNo c.
            if (pDataStr.length >= 5) {
                name = pDataStr[0];
                ip = pDataStr[1];
                firmNo = pDataStr[2];
                snm = pDataStr[3];
                snm = snm != null ? snm : "";
                opt = pDataStr[4];
                opt = opt != null ? opt : "";
            } else if (pDataStr.length == 4) {
                name = pDataStr[0];
                ip = pDataStr[1];
                firmNo = pDataStr[2];
                snm = pDataStr[3];
                snm = snm != null ? snm : "";
            } else if (pDataStr.length == 3) {
                name = pDataStr[0];
                ip = pDataStr[1];
                firmNo = pDataStr[2];
            }

            final int N = mCallbacks.beginBroadcast();

            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onFindPrinterResult(name, ip, firmNo, snm, opt);
                } catch (RemoteException e) {
                    EPLog.e("Epson", e.toString());
                }

            }
            mCallbacks.finishBroadcast();

        }
    }

    private void clearRemotePrinterInfo() {
        // Drops the secure-store cache and rolls back remote printer info, so the reads that
        // follow in updateLoginInfo do not use cached values.
        StorageSecureStore.invalidateCache();
        EPPrinterManager epPrinterManager = new EPPrinterManager(getApplicationContext());
        epPrinterManager.rollbackRemotePrinterInfo();
    }

    private synchronized void createSearchingThread() {
        EPLog.e("Epson", "createSearchingThread() call");
        // Only constructs the thread; searchPrinters starts it after replacing the field.
        searchingPrinter = new SearchingThread();
    }

    // 【ドライバ：印刷】 APFの下処理
    @Override
    public boolean updateApfProgress(int percent) {
        // true: 進捗が進む
        if (bCancelPrinting == true) {
            return false;
        }
        // APF progress is broadcast as PROGRESS_NOTIFY_TYPE_APF; once printing is cancelled, false
        // is returned and nothing is broadcast.
        notifyProgress(EpsonService.PROGRESS_NOTIFY_TYPE_APF, percent);
        return true;
    }

    private void stopSearchingThread() throws RemoteException {
        // With no search thread ever created there is nothing to stop; otherwise the binder's
        // cancel runs and may block for up to about a minute.
        if (searchingPrinter == null) {
            return;
        }
        mBinder.cancelSearchPrinter();
    }

    private void startLocalNonPdfPrintThread(Kind printerSetting, EPImageList epImageList,
                                             boolean isPrintDate) {
        // The new thread replaces mLocalPrintThread, so later cancels interrupt the latest job.
        LegacyRenderingController renderingController = new LegacyRenderingController(this, epImageList, printerSetting);
        mLocalPrintThread = new LocalPrintThread(EpsonService.this, renderingController, isPrintDate);
        mLocalPrintThread.start();
    }

    private void startPdfPrintThread(String pdf, String pswdProtected,
                                     String pswdDefault, boolean isRemote, int startPage,
                                     int endPage, boolean isPrintDate) {

        // The page range travels to the controller as a two-element array {startPage, endPage}.
        PdfRenderingController renderingController =
                new PdfRenderingController(this, pdf, pswdProtected,
                        pswdDefault, isRemote, new int[]{startPage, endPage});
        mLocalPrintThread = new LocalPrintThread(this, renderingController, isPrintDate);
        mLocalPrintThread.start();
    }

    // 【ドライバ：印刷】 EPSON Connect の印刷開始
    private synchronized int createECPrintingThread(final Kind printerSetting,
                                                    final EPImageList epImageList) {
        // 【ドライバ：印刷】 EPSON Connect メイン処理
        printingThread = new Thread() {
            // The whole remote job holds mPrinting, so getSupportedMedia and users of
            // getPrintLockObject wait for it. Job types 2 and 3 create a job, then render, convert
            // and upload each image while the next page renders on a helper thread, then start
            // printing, end the job and log out. Job type 1 sends the settings and starts
            // printing. A failure or cancel throws to the catch, which reports result.
            public void run() {
                synchronized (mPrinting) {
                    EpLog.d(TAG, "createECPrintingThread() called.");

                    int result = EPS_ERR_NONE;

                    PrintSetting printSetting = new PrintSetting(EpsonService.this, printerSetting);
                    printSetting.loadSettings();
                    int mMediaSizeIdx = printSetting.paperSizeValue;
                    int mMediaTypeIdx = printSetting.paperTypeValue;
                    int mPrintLayout = printSetting.layoutValue;
                    int mPrintQuality = printSetting.qualityValue;
                    int mPaperSource = printSetting.paperSourceValue;
                    int mColor = printSetting.colorValue;
                    int mCopies = printSetting.copiesValue;
                    int mBrightness = printSetting.brightnessValue;
                    int mContrast = printSetting.contrastValue;
                    int mSaturation = printSetting.saturationValue;
                    int mDuplex = printSetting.duplexValue;
                    int mPrintDirection = printSetting.feedDirectionValue;

                    // While bPrinting is set, confirmCancel routes cancels to the driver and a new
                    // search waits; the finally block clears both flags.
                    bPrinting = true;
                    bCancelPrinting = false;
                    int pageCount = 1;
                    // SOURCE_TYPE defaults to 2; values other than 1, 2 and 3 skip both branches
                    // and go straight to the finally block.
                    int jobType = SharedPreferencesProvider.getInstace(EpsonService.this)
                            .getInt("SOURCE_TYPE", 2);
                    Thread thread = null;
                    try {

                        WiFiDirectManager.setPriorityToSimpleAP(EpsonService.this, false);

                        // The first image gives the job's source: its web URL for type 3, its
                        // loaded file name for type 2.
                        EPImage epImage = epImageList.get(0);
                        if (jobType == 2 || jobType == 3) {
                            String downloadPdf = (jobType == 3) ? epImage.webUrl : epImage.loadImageFileName;
                            result = epsonConnectCreateJob(jobType, downloadPdf,
                                    mMediaSizeIdx, mMediaTypeIdx, mPrintLayout, mPrintQuality,
                                    mPaperSource, mColor, mBrightness, mContrast,
                                    mSaturation, mPrintDirection, mDuplex, mCopies,
                                    0, 0);
                            if (result != EPS_ERR_NONE) {
                                throw new Exception();
                            }
                            // A cancel at this point reports EPS_ERR_NONE instead of an error
                            // code; the catch still broadcasts onNotifyError with that value.
                            if (bCancelPrinting) {
                                result = EPS_ERR_NONE;
                                throw new Exception();
                            }
                            // Page 0 is rendered on this thread before the loop; each pass then
                            // has the helper thread render page pageCount+1 while the current page
                            // uploads.
                            createPrintImage(epImageList, 0, mMediaSizeIdx, mColor,
                                    0, mPrintLayout, 0, mPrintQuality, 0);
                            for (pageCount = 0; pageCount < epImageList.size(); pageCount++) {
                                epImage = epImageList.get(pageCount);
                                result = EPS_ERR_NONE;
                                epsNotifyPage(0);
                                if (bCancelPrinting) {
                                    throw new Exception();
                                }
                                // The helper thread reads the field rather than a local copy, and
                                // it is written just before the thread starts.
                                final int nextPage = pageCount + 1;
                                mCreatetSheetIndex = nextPage;

                                // 次ページの印刷イメージは別スレッドで生成する
                                thread = new Thread() {
                                    public void run() {
                                        createPrintImage(epImageList, mCreatetSheetIndex, mMediaSizeIdx,
                                                mColor, 0, mPrintLayout, 0,
                                                mPrintQuality, 0);
                                    }
                                };
                                // On the last page the helper thread is built but not started, so
                                // the joins below return at once.
                                if (nextPage < epImageList.size()) {
                                    thread.start();
                                }
                                epsNotifyPage(25);
                                // 印刷イメージデータの生成
                                result = new EPImageCreator(getApplicationContext()).createJpegImage(epImage, 100);
                                if (result != EPS_ERR_NONE) {
                                    result = -1200;
                                    throw new Exception();
                                }
                                epsNotifyPage(50);
                                if (bCancelPrinting) {
                                    result = EPS_ERR_NONE;
                                    throw new Exception();
                                }
                                // ESPON Connect へJpgアップロード
                                result = epsonConnectUploadFile(epImage.decodeImageFileName, nextPage);
                                if (result != EPS_ERR_NONE) {
                                    throw new Exception();
                                }
                                epsNotifyPage(75);
                                if (bCancelPrinting) {
                                    result = EPS_ERR_NONE;
                                    throw new Exception();
                                }
                                // Waits for the next page's render before reporting 100 percent
                                // for this one.
                                thread.join();
                                epsNotifyPage(100);
                                if (bCancelPrinting) {
                                    result = EPS_ERR_NONE;
                                    throw new Exception();
                                }
                            }

                            if (bCancelPrinting) {
                                result = EPS_ERR_NONE;
                                throw new Exception();
                            }
                            // Printing starts with range 0, 0 only after every page is uploaded;
                            // EndJob and Logout follow, any nonzero step aborts, and EndJob runs
                            // again in finally.
                            result = epsonConnectStartPrint(0, 0);
                            if (result != EPS_ERR_NONE) {
                                throw new Exception();
                            }
                            result = epsonConnectEndJob();
                            if (result != EPS_ERR_NONE) {
                                throw new Exception();
                            }
                            result = epsonConnectLogout();
                            if (result != EPS_ERR_NONE) {
                                throw new Exception();
                            }
                        } else if (jobType == 1) {
                            epsNotifyPage(0);
                            if (bCancelPrinting) {
                                throw new Exception();
                            }
                            // Copies from the setting go into the shared job attributes before the
                            // change-settings call sends them.
                            setEpsonConnectCopies(mCopies);
                            result = epsonConnectChangePrintSetting();
                            if (result != EPS_ERR_NONE) {
                                throw new Exception();
                            }
                            epsNotifyPage(50);
                            if (bCancelPrinting) {
                                result = EPS_ERR_NONE;
                                throw new Exception();
                            }
                            int startPage = printSetting.startValue;
                            int endPage = printSetting.endValue;
                            // The saved page range is sent only when preview display is enabled
                            // (default true) and printAll is false; otherwise 0, 0 is sent.
                            boolean isShowPreview = SharedPreferencesProvider.getInstace(EpsonService.this,
                                    "PREFS_EPSON_CONNECT").getBoolean("ENABLE_SHOW_PREVIEW", true);
                            if (!isShowPreview || printSetting.printAll) {
                                startPage = 0;
                                endPage = 0;
                            }
                            if (bCancelPrinting) {
                                result = EPS_ERR_NONE;
                                throw new Exception();
                            }
                            result = epsonConnectStartPrint(startPage, endPage);
                            if (result != EPS_ERR_NONE) {
                                throw new Exception();
                            }
                            epsNotifyPage(100);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Errors are broadcast directly with type 0 and isCanceled false, which
                        // leaves the watchdog armed; onNotifyEndJob in finally disarms it.
                        synchronized (mLock) {
                            final int N = mCallbacks.beginBroadcast();
                            for (int i = 0; i < N; i++) {
                                try {
                                    mCallbacks.getBroadcastItem(i)
                                            .onNotifyError(0, result, false);
                                } catch (RemoteException remoteErr) {
                                    EPLog.e(TAG, remoteErr.toString());
                                }
                            }
                            mCallbacks.finishBroadcast();
                        }
                    } finally {
                        try {
                            // Waits for a started helper thread, ends the remote job for types
                            // other than 1, records analytics (1 for type 1, otherwise the
                            // pageCount reached) and reports the end with result. Example: three
                            // images printed in full record 3; a cancel during page index 1
                            // records 1.
                            if (thread != null) {
                                thread.join();
                            }
                            if (jobType != 1) {
                                epsonConnectEndJob();
                            }
                            if (jobType == 1) {
                                AnalyticsUtils.savePrintInfo(EpsonService.this, 1);
                            } else {
                                AnalyticsUtils.savePrintInfo(EpsonService.this, pageCount);
                            }

                            onNotifyEndJob(result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The flags are reset even when the cleanup above throws, since those
                        // exceptions are caught and logged.
                        bPrinting = false;
                        bCancelPrinting = false;
                    }

                }
            }

        };

        // Returns before the thread runs; print() starts it.
        return EPS_ERR_NONE;
    }

    /**
     * Renders page pg of the list to a print-ready file and returns its path, or null after a
     * cancel or any exception. It publishes its EPImageCreator under mCancelLock so confirmCancel
     * can stop it, chooses the target pixel size, sets epImage.rotate from the printer language,
     * duplex side and shape, and picks one of four creator methods by rendering mode and
     * multi-page layout.
     */
    @Override
    public String createPrintImage(EPImageList epImageList, int pg, int mMediaSizeIdx,
                                   int mColor, int mDuplex, int mPrintLayout, int mLayoutMultiPage,
                                   int mPrintQuality, int copies) {
        EpLog.d();
        EPImage epImage = epImageList.get(pg);
        EPImageCreator epcreator = new EPImageCreator(getApplicationContext());
        synchronized (mCancelLock) {
            mEPImageCreator = epcreator;
        }
        System.gc();
        try {
            if (bCancelPrinting) {
                throw new Exception();
            }
            // The driver's printable area serves local printers; for remote printers it is
            // replaced below.
            int[] paper_size = mEscprLib.get_printable_area();
            MyPrinter.getCurPrinter(this);
            boolean isRemotePrinter = MyPrinter.isRemotePrinter(this);
            EpLog.i(" ☆☆ isRemotePrinter  " + isRemotePrinter);
            if (isRemotePrinter) {
                // Remote size comes from Info_paper: layout 2 uses bordered dimensions and
                // EPS_MLID_BORDERLESS the borderless ones; any other layout leaves the new array
                // at {0, 0}.
                Info_paper ifi = Info_paper.getInfoPaper(getApplicationContext(), mMediaSizeIdx);
                paper_size = new int[2];

                if (mPrintLayout == 2) {
                    //縁あり
                    paper_size[0] = ifi.getPaper_width_boder();
                    paper_size[1] = ifi.getPaper_height_boder();
                } else if (mPrintLayout == EPS_MLID_BORDERLESS) {
                    ///縁なし
                    paper_size[0] = ifi.getPaper_width_boderless();
                    paper_size[1] = ifi.getPaper_height_boderless();
                }
                // With a nonzero rendering mode and an image not larger than the page in at least
                // one dimension, the target shrinks to the image while keeping the page ratio.
                // Example: page 1000x1400 and image 800x1600 give width 800 and height
                // 1400/1000*800 = 1120.
                if (epImageList.getRenderingMode() != 0) {
                    if (epImage.srcWidth <= paper_size[0] || epImage.srcHeight <= paper_size[1]) {
                        if (epImage.srcWidth > paper_size[0]) {
                            float rate = (float) paper_size[0] / (float) paper_size[1];
                            paper_size[1] = epImage.srcHeight;
                            paper_size[0] = (int) (rate * paper_size[1]);
                        } else if (epImage.srcHeight > paper_size[1]) {
                            float rate = (float) paper_size[1] / (float) paper_size[0];
                            paper_size[0] = epImage.srcWidth;
                            paper_size[1] = (int) (rate * paper_size[0]);
                        } else if (epImage.srcWidth < epImage.srcHeight) {
                            float rate = (float) paper_size[1] / (float) paper_size[0];
                            paper_size[0] = epImage.srcWidth;
                            paper_size[1] = (int) (rate * paper_size[0]);
                        } else {
                            float rate = (float) paper_size[0] / (float) paper_size[1];
                            paper_size[1] = epImage.srcHeight;
                            paper_size[0] = (int) (rate * paper_size[1]);
                        }
                    }
                }
            }
            // Rotation starts from 0 on every call, so a value left from an earlier render is
            // discarded.
            epImage.rotate = 0;

            boolean needRotate = false;
            boolean isLandScape;

            // isLandScape is true when the width does not exceed the height.
            if (paper_size[0] <= paper_size[1]) {
                isLandScape = true;
            } else {
                isLandScape = false;
            }
            // lang comes through the binder's getLang, which takes mLock.
            int lang = mBinder.getLang();
            switch (lang) {
                // Language 1: a single-page layout turns 90 degrees when isLandScape equals the
                // image's isPaperLandScape.
                case 1:
                    if (mLayoutMultiPage == 0) {
                        if (isLandScape == true) {
                            if (epImage.isPaperLandScape) {
                                epImage.rotate += 90;
                            }
                        } else {
                            if (!epImage.isPaperLandScape) {
                                epImage.rotate += 90;
                            }
                        }
                    }

                    // Rotate 180 for backside
                    if ((pg % 2) == 1) {
                        // Odd page indices, the back sides, turn 180 degrees for duplex 1 when
                        // width does not exceed height, or for duplex 2 otherwise.
                        if (isLandScape == true) {

                            if (mDuplex == 1) {
                                epImage.rotate += 180;
                            }
                        } else {
                            if (mDuplex == 2) {
                                epImage.rotate += 180;
                            }
						}
                    }
                    break;
                // Languages 2, 3, 5 and 6 only turn single-page images with isPaperLandScape set
                // by 90 degrees; duplex adds no rotation.
                case 2:
                case 3:
                case 5:
                case 6:
                    if (mLayoutMultiPage == 0) {
                        if (epImage.isPaperLandScape) {
                            epImage.rotate += 90;
                        }
                    }
                    break;
                case 4:
                case 7:
                    // Languages 4 and 7: when the driver says the size needs rotation, width and
                    // height swap, needRotate goes to the creator, single-page images without
                    // isPaperLandScape turn 90 degrees, and odd pages in duplex 2 turn 180.
                    if (mEscprLib.pageS_needRotate2(mMediaSizeIdx)) {
                        int temp = paper_size[0];
                        paper_size[0] = paper_size[1];
                        paper_size[1] = temp;
                        // EPSON（Java版）が作成する jpg で、回転しなくてはならないケース
                        if(mLayoutMultiPage == 0)
                        {
                            if(!epImage.isPaperLandScape)
                            {
                                epImage.rotate += 90;
                            }
                        }
                        needRotate = true;

                        if (mDuplex == 2) {
                            // Rotate 180 for backside
                            if ((pg % 2) == 1) {
                                epImage.rotate += 180;
                            }
                        }
                    } else {

                        // Without driver rotation, images with isPaperLandScape turn 90 degrees,
                        // and odd pages in duplex 1 turn 180.
                        if (mLayoutMultiPage == 0) {
                            if (epImage.isPaperLandScape) {
                                epImage.rotate += 90;
                            }
                        }

                        // Rotate 180 for backside
                        if ((pg % 2) == 1) {

                            if (mDuplex == 1) {
                                epImage.rotate += 180;
                            }
						}
                    }

                    break;
                default:
                    break;
            }
            // Remote printers take EPImageCreator's resolution for lang and quality, local ones
            // the driver's job resolution; this getLang is the service's own driver call, made
            // without mLock.
            int start_max_resolution = getStartPageResolution(isRemotePrinter, mPrintQuality, getLang());
            int mode = epImageList.getRenderingMode();
            // Mode 1 uses the creator methods that also take duplex and rotation flags; other
            // modes use the _origi and _org variants. In both, single-page output is in
            // decodeImageFileName, while multi-page layouts return a new file name.
            if (mode == 1) {

                // 割り付け印刷
                if (mLayoutMultiPage != 0) {
                    epImage.printImageFileName = epcreator.createMultiPrintImage(getApplicationContext(), mLayoutMultiPage,
                            start_max_resolution, epImageList, pg, paper_size[0], paper_size[1],
                            mMediaSizeIdx, mColor, copies, epImage.rotate, needRotate, mDuplex);
                } else {
                    epcreator.createPrintImage(getApplicationContext(), epImage, start_max_resolution, paper_size[0], paper_size[1],
                            mMediaSizeIdx, mPrintLayout, mLayoutMultiPage, mColor, copies, isRemotePrinter, needRotate, mDuplex);
                    epImage.printImageFileName = epImage.decodeImageFileName;
                }

            }
			else {
                if (mLayoutMultiPage == 0) {

                    epcreator.createPrintImage_origi(getApplicationContext(), epImage, start_max_resolution, paper_size[0], paper_size[1],
                            mMediaSizeIdx, mPrintLayout, mColor, copies, isRemotePrinter);
                    epImage.printImageFileName = epImage.decodeImageFileName;

                } else {
                    EpLog.d("割り付け画像を生成");
                    epImage.printImageFileName = epcreator.createMultiPrintImage_org(getApplicationContext(), mLayoutMultiPage, start_max_resolution,
                            epImageList, pg, paper_size[0], paper_size[1],
                            mMediaSizeIdx, mColor, copies, epImage.rotate);
                }
            }
        } catch (Exception e) {
            // Any exception, including the cancel check at the top, leaves a null file name for
            // the caller.
            epImage.printImageFileName = null;
        }
        // The creator is unpublished whether or not rendering succeeded, so a later confirmCancel
        // does not reach a finished render.
        synchronized (mCancelLock) {
            mEPImageCreator = null;
        }
        return epImage.printImageFileName;
    }

    private int getStartPageResolution(boolean isRemotePrinter, int quality, int lang) {
        // Chooses the resolution source by printer location; the quality and lang arguments matter
        // only for remote printers.
        if (isRemotePrinter) {
            return EPImageCreator.getPrintAreaResolution(lang, quality);
        } else {
            return mEscprLib.get_start_job_resolution2();
        }

    }

    /**
     * These wrappers let the print thread call binder methods as plain in-process Java calls,
     * without IPC.
     */
    int epsonConnectCreateJob(int jobType, String selectedFileName, int mMediaSizeIdx,
                              int mMediaTypeIdx, int mPrintLayout, int mPrintQuality, int mPaperSource,
                              int mColorMode, int mBrightness, int mContrast, int mSaturation,
                              int mPrintDirection, int mDuplex, int mCopies, int mPageFrom, int mPageTo)
            throws RemoteException {
        return mBinder.EpsonConnectCreateJob(jobType, selectedFileName, mMediaSizeIdx,
                mMediaTypeIdx, mPrintLayout, mPrintQuality, mPaperSource, mColorMode,
                mBrightness, mContrast, mSaturation, mPrintDirection, mDuplex,
                mCopies, mPageFrom, mPageTo);
    }

    int epsonConnectEndJob() throws RemoteException {
        return mBinder.EpsonConnectEndJob();
    }

    int epsonConnectLogout() throws RemoteException {
        return mBinder.EpsonConnectLogout();
    }

    int epsonConnectUploadFile(String srcPdf, int didx)
            throws RemoteException {
        return mBinder.EpsonConnectUploadFile(srcPdf, didx);
    }

    int epsonConnectChangePrintSetting() throws RemoteException {
        return mBinder.EpsonConnectChangePrintSetting();
    }

    int epsonConnectStartPrint(int startPage, int endPage) throws RemoteException {
        return mBinder.EpsonConnectStartPrint(startPage, endPage);
    }

    void setEpsonConnectCopies(int copies) {
        // Stored in the shared job attributes and sent by the next change-settings call.
        epsJobattrib.mCopies = copies;
    }

    @Override
    public void waitIfSimpleAp() {
        // Other connections return at once. Through a simple AP it sleeps five seconds, then polls
        // get_printer_status once a second until status[0] is 0 or DISABLE_SIMPLE_AP_TIMEOUT polls
        // have run; an interrupt ends the wait early.
        boolean isSimpleAP = WiFiDirectManager.isSimpleAP(getApplicationContext());
        if (isSimpleAP) {
            try {
                Thread.sleep(5000);
                int status[];
                int loopCount = 0;
                do {
                    status = getPrinterStatus();
                    Thread.sleep(1000);
                } while (++loopCount < DISABLE_SIMPLE_AP_TIMEOUT && status[0] != 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setApfFlag(boolean flag) {
        mEscprLib.epsWrapperSetFlagProcessingAPF(flag);
    }

    @Override
    public int startJob(int paper_size, int paper_type, int layout,
                        int quality, int paper_source, int color, int mDuplex, int mCopies,
                        int mBrightness, int mContrast, int mSaturation,
                        boolean run_thread) {
        EPLog.d("service:: paperSize = " + paper_size + " paperType = " + paper_type + " layout = " + layout);
        // Passes every job parameter to start_job2 in the same order, run_thread included, and
        // returns the driver's code.
        return mEscprLib.start_job2(paper_size, paper_type, layout, quality, paper_source, color, mDuplex, mCopies,
                mBrightness, mContrast, mSaturation, run_thread);
    }

    @Override
    public int getStartJobResolution() {
        return mEscprLib.get_start_job_resolution2();
    }

    @Override
    public int startPage() {
        // These driver calls run without mLock, unlike the binder's query methods.
        return mEscprLib.start_page();
    }

    @Override
    public int endJob() {
        return mEscprLib.end_job();
    }

    @Override
    public int printPage() {
        return mEscprLib.print_page();
    }

    @Override
    public int getLang() {
        return mEscprLib.get_lang();
    }

    @Override
    public int endPage(boolean endJob) {
        return mEscprLib.end_page(endJob);

    }

    @Override
    public int initImage(String filename) {
        return mEscprLib.init_image(filename);
    }

    @Override
    public int releaseImage() {
        return mEscprLib.release_image();
    }

    @Override
    public int[] getPrintableArea() {
        return mEscprLib.get_printable_area();
    }

    @Override
    public int[] getLocalPrinterLayout1AreaSize(int layout) {
        // Layout 0 returns the driver's printable area itself; any other layout asks Info_paper
        // for the area of that multi-page layout, using the printable width, height and job
        // resolution.
        int[] printableAreaSize = mEscprLib.get_printable_area();
        if (layout == 0) {
            return printableAreaSize;
        } else {
            int startJobResolution = mEscprLib.get_start_job_resolution2();
            return Info_paper.getMultiLayoutArea(layout, printableAreaSize[0], printableAreaSize[1], startJobResolution);
        }
    }

    @Override
    public boolean pageSneedRotate(int paperSize) {
        return mEscprLib.pageS_needRotate2(paperSize);
    }

    @Override
    public int[] getPrinterStatus() {
        return mEscprLib.get_printer_status();
    }

    @Override
    public Object getPrintLockObject() {
        // Hands out the lock the remote print thread holds for a whole job, so other print threads
        // and getSupportedMedia can serialise against it.
        return mPrinting;
    }

    @Override
    public void setCancelPrinting(boolean bCancel) {
        // These setters write the volatile flags without mLockPrintingStatus.
        bCancelPrinting = bCancel;
    }

    @Override
    public boolean getCancelPrinting() {
        return bCancelPrinting;
    }

    @Override
    public void setPrinting(boolean isPrinting) {
        bPrinting = isPrinting;
    }

    @Override
    public void notifyEndJob(int result) {
        // Going through onNotifyEndJob also stops the watchdog.
        onNotifyEndJob(result);

    }

    @Override
    public Context getLocalApplicationContext() {
        return getApplicationContext();
    }

    @Override
    public void onCreate() {
        EpLog.i();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        EpLog.i();
        try {
            // Initialises the driver once if needed and reloads login data; failures are only
            // logged, so the binder is returned even when setup fails.
            if (isInitDriver == false) {

                // Here the flag is set after init_driver returns, so an exception leaves it false
                // and a later bind tries again.
                mEscprLib.init_driver(getApplicationContext(), ExternalFileUtils.getInstance(getApplicationContext()).getSupportedMediaDir());
                isInitDriver = true;
            }
            updateLoginInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        EpLog.i();
        // Releases and re-initialises the driver unconditionally, then reloads client id and
        // credentials like updateLoginInfo but without clearing cached remote data.
        mEscprLib.release_driver();
        isInitDriver = false;
        mEscprLib.init_driver(getApplicationContext(), ExternalFileUtils.getInstance(getApplicationContext()).getSupportedMediaDir());
        isInitDriver = true;

        clientId = SharedPreferencesProvider.getInstace(this).getString(
                "PRINTER_CLIENT_ID", null);
        EpLog.d("▲clientId = " + clientId);
        MyPrinter printer = MyPrinter.getCurPrinter(this);
        mailAddress = printer.getEmailAddress();
        accessKey = printer.getRemotePrinterAccessKey(this);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        EpLog.i();
        // Detaches mHandler from the driver, releases the driver and clears the flag, so the next
        // search or bind initialises it again.
        mEscprLib.setHanlder(null);
        mEscprLib.release_driver();
        isInitDriver = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        EpLog.i();
        super.onDestroy();
    }



    /**
     * Runs one printer search. It first waits, cancelling as it goes, until no print is active;
     * then it marks searching, installs mHandler on the driver and blocks in search_printer2;
     * finally it clears the flags and lowers mSearchCount. Its interrupt override also cancels the
     * driver search.
     */
    class SearchingThread extends Thread {

        /**
         * True only while search_printer2 runs, so interrupt knows when a driver cancel is needed.
         */
        private volatile boolean mExecuting_search_printer = false;

        @Override
        public void run() {
            // Reset here so bEnd reflects only this search's cancel.
            bEnd = false;
            int dataPtr, searchTimeOut;
            boolean bCancel = false;

            // プリント中の場合、キャンセルが完了するまで待つ
            while (true) {
                // interrupted() clears the interrupt status; a cancel before the search starts
                // ends the thread without calling the driver search.
                if (interrupted()) {
                    EPLog.e(TAG, "user cancel searching printer");
                    bCancel = true;
                    break;
                }
                // While bPrinting stays true, each pass interrupts the local print thread and
                // tells the driver to cancel again, then sleeps a second.
                synchronized (mLockPrintingStatus) {
                    if (!bPrinting) {
                        break;
                    }
                    if (mLocalPrintThread != null) {
                        mLocalPrintThread.interrupt();
                    }
                    EPLog.e("john doe", "confirm_cancel: " + true);
                    mEscprLib.confirm_cancel(true);
                }
                try {
                    sleep(1000);
                    EPLog.e(TAG, "sleep some second to waiting printing thread");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    bCancel = true;
                }
            }
            // A cancelled thread lowers mSearchCount here because it skips the normal end of run.
            if (bCancel) {
                EPLog.e(TAG, "bCancel = true");
                mSearchCount--;
                return;
            }

            synchronized (mLockSearchingStatus) {
                bSearching = true;
                mExecuting_search_printer = true;
            }

            EPLog.e(TAG, "begin search printer");

            // A timeout of 0 or more is used as given; -1 or lower means 60 seconds.
            if (timeout_sec > NOT_SET_TIMEOUT) {
                searchTimeOut = timeout_sec;
            } else {
                searchTimeOut = 60;
            }

            boolean bUsePriority = true;
            // Priority to the simple AP is turned on for the search, while the remote-service
            // calls turn it off.
            WiFiDirectManager.setPriorityToSimpleAP(EpsonService.this, bUsePriority);

            mEscprLib.setHanlder(mHandler);
            EpLog.d("SearchingThread : search_printer2 ☆☆　timeout = " + searchTimeOut);
            // Blocks in the driver search for up to searchTimeOut; mHandler was set just before so
            // driver messages reach the broadcasts.
            dataPtr = mEscprLib.search_printer2(id, ip, probeMethod, searchTimeOut);
            if (dataPtr == EPS_ERR_NONE && id != null && id.length() > 0) {
                bSetPrinter = true;
            }
            // The flags are cleared under the same lock that isSearchingPrinter and searchPrinters
            // use.
            synchronized (mLockSearchingStatus) {
                bSearching = false;
                bNotifyPrinter = false;
                mExecuting_search_printer = false;
            }
            mSearchCount--;
            EPLog.e("Epson", "search printer finish");
        }

        @Override
        public void interrupt() {
            // cancel_search_printer is called only while the driver search runs; a -1305 result
            // also clears the executing flag and sets bEnd. Thread.interrupt and the bSearching
            // reset happen in every case.
            if (mExecuting_search_printer) {
                int result = mEscprLib.cancel_search_printer();
                if (result == -1305) { //0xFFFFFFFFFFFFFAE7) {
                    mExecuting_search_printer = false;
                    bEnd = true;
                }
            }
            super.interrupt();
            synchronized (mLockSearchingStatus) {
                bSearching = false;
            }
        }
    }

    /**
     * Static form of epsNotifyPage without the watchdog re-arm, usable by code that holds no
     * service reference.
     */
    public static void onNotifyProgress(int percent) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i)
                            .onNotifyProgress(EpsonService.PROGRESS_NOTIFY_TYPE_PRINTING,
                                    percent);
                } catch (RemoteException e) {
                    EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * Lets the caller choose the progress type, as updateApfProgress does with
     * PROGRESS_NOTIFY_TYPE_APF.
     */
    public static void notifyProgress(int type, int percent) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i)
                            .onNotifyProgress(type, percent);
                } catch (RemoteException e) {
                    EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    public static void onNotifyContinueable(int result) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i)
                            .onNotifyContinueable(result);
                } catch (RemoteException e) {
                    EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();

        }
    }

    /**
     * Same broadcast as the static onNotifyContinueable; mHandler calls this form for message 1.
     */
    public void epsNotifyContinueable(int result) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i)
                            .onNotifyContinueable(result);
                } catch (RemoteException e) {
                    EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();

        }
    }

    public static void onNotifyEndJob(int resultCode) {
        // 通信完了通知なのでタイマー停止
        timeoutHandler.removeCallbacks(timeoutRunnable);

        // Every listener gets the end code; a listener that throws is logged and skipped.
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i)
                            .onNotifyEndJob(resultCode);
                } catch (RemoteException e) {
                    EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    /**
     * Unlike epsNotifyError, this static form leaves the watchdog armed; the watchdog runnable
     * itself reports through it.
     */
    public static void onNotifyError(int type, int errorCode, boolean isCanceled) {
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onNotifyError(type, errorCode, isCanceled);
                } catch (RemoteException e) {
                    EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }

    @Override
    public void epsNotifyError(int type, int errorCode, boolean isCanceled) {
        // 通信完了通知なのでタイマー停止
        timeoutHandler.removeCallbacks(timeoutRunnable);

        // Reached from mHandler for message 2; the timer is stopped before listeners get the error
        // type, code and cancel flag.
        synchronized (mLock) {
            final int N = mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    mCallbacks.getBroadcastItem(i).onNotifyError(type, errorCode, isCanceled);
                } catch (RemoteException e) {
                    EPLog.e("NotificationService", e.toString());
                }
            }
            mCallbacks.finishBroadcast();
        }
    }
}
