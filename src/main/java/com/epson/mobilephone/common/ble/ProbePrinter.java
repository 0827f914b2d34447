/*
 * Looks through the bound EpsonService for the printer whose reported address contains a given
 * 12-character MAC, then makes it the current printer and reports success or failure through the
 * BleWorkActivity callback. A caller builds it with create and the chained setters, binds the
 * service with bindEpsonService, which retries every second until onServiceConnected has set
 * mEpsonService, and then calls search. A matching result posts SELECT_PRINTER to mHandler, which
 * runs printerProbeTask to probe the printer, read its language, cache its media and area files,
 * and then select it. A FINISH result with no match, or a failed probe, reports false. Unbinding
 * clears mEpsonService, so the service must be bound again before another search.
 */
package com.epson.mobilephone.common.ble;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.ExternalFileUtils;
import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.MyPrinter;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.scan.lib.EscanLibException;
import epson.scan.lib.ScanSettingHelper;
import epson.scan.lib.escanLib;

import java.io.File;
import java.io.IOException;

/*

プリンターの変更を行う為の処理
プリンター検索と、変更を行う。

 */
public class ProbePrinter {

    /**
     * Search time limit passed to the service's setTimeOut at the start of each search.
     */
    static final int PROBE_TIMEOUT_SEC = 60 * 3; //180秒

    /**
     * Static lock shared by all instances; only search takes it, around the reset of
     * isPrinterFound.
     */
    private static final Object onFindPrinterLockObj = new Object();

    private IEpsonService mEpsonService; //民生ライブラリ(IEpsonService.Stub)インスタンス
    /**
     * Cleared after its first call in callbackCompletion, so each callback set through
     * setBleCallback receives at most one result.
     */
    private BleWorkActivity.CallbackWork completion;

    private Context context;
    /**
     * Must be exactly 12 characters for search to run. It is matched by plain substring
     * containment against each result's ipAddr string.
     */
    private String macAddress;
    /**
     * Written from the service callback and read in the callback and in unbindEpsonService;
     * volatile makes the write visible across threads. It is reset at each search and set on a
     * match.
     */
    private volatile boolean isPrinterFound;
    private static escanLib mScanner = new escanLib();

    /**
     * Message codes dispatched by mHandler; BIND_SERVICE below is also one of them.
     */
    private final int SEARCH_PRINTER = 1;
    private final int CANCEL_FIND_PRINTER = 2;
    private final int SELECT_PRINTER = 4;

    private final int BIND_SERVICE = 17;
    /**
     * Milliseconds between posting SELECT_PRINTER and CANCEL_FIND_PRINTER after a match, so the
     * select message is queued ahead of the cancel.
     */
    private final int DELAY = 100;

    //民生ライブラリ(IEpsonService.Stub)用ServiceConnection
    private ServiceConnection mEpsonConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            EpLog.i();
            //民生ライブラリに接続できたので、ここでmEpsonServiceを初期化
            mEpsonService = IEpsonService.Stub.asInterface(service);
            // Registering mCallback here means search results can only arrive after the connection
            // exists; a RemoteException leaves mEpsonService set but with no callback registered.
            if (mEpsonService != null) {
                try {
                    //ここでコールバックを登録
                    mEpsonService.registerCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With mEpsonService cleared, bindEpsonService binds again and search throws until the
            // service reconnects.
            EpLog.i("ComponentName " + name);
            //接続が解除された場合
            mEpsonService = null;
        }
    };

    //民生ライブラリ(IEpsonService.Stub)用コールバック
    private IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {
        @Override
        public void onGetStatusState() throws RemoteException {
            EpLog.i();
        }

        @Override
        public void onGetInkState() throws RemoteException {
            EpLog.i();
        }

        @Override
        public void onFindPrinterResult(String name, String uri, String ipAddr, String printer, String InfoExtra) throws RemoteException {
            EpLog.i("find      :" + name + ":" + uri + ":★" + ipAddr + "★:" + printer);
            // A result whose name contains FINISH marks the end of the search; if no match came
            // before it, the service is unbound and false is reported.
            if (name.contains("FINISH")) {
                EpLog.i(" !!  FINISH  !!");
                if (!isPrinterFound) {
                    unbindEpsonService();
                    EpLog.i(" !!  確認失敗  !!");
                    callbackCompletion(false);
                }
            } else if (ipAddr.contains(macAddress)) {
                EpLog.i(" !!  FIND    OK    !! :" + macAddress + ": ◆");
                isPrinterFound = true;
                MyPrinter myPrinter = new MyPrinter(name, uri, ipAddr, printer);
                Message m = mHandler.obtainMessage();
                m.obj = myPrinter;
                m.what = SELECT_PRINTER;
                mHandler.sendMessage(m);
                mHandler.sendEmptyMessageDelayed(CANCEL_FIND_PRINTER, DELAY);
            }
        }

        @Override
        public void onNotifyProgress(int p1, int p2) throws RemoteException {
            EpLog.i();
        }

        @Override
        public void onNotifyContinueable(int code) throws RemoteException {
            EpLog.i();
        }

        @Override
        public void onNotifyError(int type, int code, boolean isCancelable)
                throws RemoteException {
            EpLog.i();
        }

        @Override
        public void onNotifyEndJob(int code) throws RemoteException {
            EpLog.i();
        }
    };

    /**
     * Handles the message codes on Utils.getAppropriateLooper() in order of arrival. Returning
     * false lets Handler.handleMessage run as well, and its default implementation does nothing.
     */
    private Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case SEARCH_PRINTER:
                    // search throws IllegalStateException when the service or callback is not
                    // ready; it is logged here so that handling of later messages continues.
                    try {
                        search();
                    } catch (IllegalStateException e) {
                        EpLog.e(e.getMessage());
                    }
                    break;
                //Cancel everything
                case CANCEL_FIND_PRINTER:
                    interruptSearch();
                    break;
                //Select printer
                case SELECT_PRINTER:
                    MyPrinter myPrinter = (MyPrinter) message.obj;
                    // The probe and caching steps run in printerProbeTask's doInBackground, not on
                    // the handler's looper.
                    new printerProbeTask(context, myPrinter).execute();
                    break;
                case BIND_SERVICE:
                    bindEpsonService();
                    break;
                default:
                    EpLog.i("not handled (" + message.what + ")");
                    break;
            }
            return false;
        }
    });


    /**
     * Instances come only from create and are then configured through the chained setters.
     */
    private ProbePrinter() {
    }

    public static ProbePrinter create() {
        ProbePrinter probePrinter = new ProbePrinter();
        return probePrinter;
    }

    public ProbePrinter setContext(Context context) {
        this.context = context;
        return this;
    }

    public ProbePrinter setMacAddress(String address) {
        EpLog.d("★" + address + "★\u3000");
        this.macAddress = address;
        return this;
    }

    public ProbePrinter setBleCallback(BleWorkActivity.CallbackWork completion) {
        this.completion = completion;
        return this;
    }

    //民生ライブラリでプリンターを検索する
    public void search() throws IllegalStateException {
        // Checking the required field
        if (mEpsonService == null || completion == null) {
            EpLog.e("Required field is not set.");
            throw new IllegalStateException("Required field is not set.");
        }
        // Runs only with a MAC of exactly 12 characters; any other length, or null, throws before
        // a search starts.
        if (macAddress == null || macAddress.length() != 12 || completion == null) {
            EpLog.e("Required field is not set.");
            throw new IllegalStateException("Required field is not set.");
        }
        // The checks above already require mEpsonService to be set by an earlier bindEpsonService;
        // this call returns before any new connection arrives, so it does not supply the service
        // to the lines below.
        context.bindService(new Intent(context, EpsonService.class),
                mEpsonConnection, Context.BIND_AUTO_CREATE);

        //Search printers
        try {
            synchronized (onFindPrinterLockObj) {
                // The flag is reset before starting, so a FINISH from this search is judged only
                // on matches from this search.
                isPrinterFound = false;
            }
            EpLog.d("mEpsonService.searchPrinters");
            // The time limit is set before searchPrinters so that it applies to this search.
            mEpsonService.setTimeOut(PROBE_TIMEOUT_SEC); //探索時間を設定
            mEpsonService.searchPrinters(null, null, 1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void interruptSearch() {
        EpLog.d();
        // Drops any queued SEARCH_PRINTER first. The cancel and the unbind happen only while
        // mEpsonService is set, so the method can be called when no service is bound.
        mHandler.removeMessages(SEARCH_PRINTER);
        // リソースの開放
        if (mEpsonService != null) {
            try {
                EpLog.i("cancelSearchPrinter");
                mEpsonService.cancelSearchPrinter();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        unbindEpsonService();
    }

    //民生ライブラリ接続
    public void bindEpsonService() {

        //民生ライブラリと接続する

        if (mEpsonService == null) {
            // bindService returns before onServiceConnected runs, so the check below normally sees
            // null on the first pass and schedules BIND_SERVICE again in 1000 ms. The retries stop
            // on the first pass after the connection has arrived.
            context.bindService(new Intent(context,
                    EpsonService.class), mEpsonConnection, Context.BIND_AUTO_CREATE);
        }

        // 未接続の場合は、時間をおいて再接続する
        if (mEpsonService == null) {
            EpLog.e("mEpsonService NULL");
            mHandler.sendEmptyMessageDelayed(BIND_SERVICE, 1000);
            return;
        }
        EpLog.i("bindEpsonService OK !!");
    }

    //民生ライブラリ接続解除
    void unbindEpsonService() {
        EpLog.i();
        if (mEpsonService != null) {
            // When no printer was found, a CANCEL_FIND_PRINTER is queued for 200 ms later.
            if (!isPrinterFound) {
                //探索キャンセル
                mHandler.sendEmptyMessageDelayed(CANCEL_FIND_PRINTER, 200);
                EpLog.i("1");
            }

            //民生ライブラリ(IEpsonService.Stub)のコールバックを開放
            try {
                EpLog.i("2");
                EpLog.i("unregisterCallback");
                // The callback is unregistered before unbinding so the service stops calling into
                // this object. If unregisterCallback throws, unbindService is skipped and
                // mEpsonService stays set.
                mEpsonService.unregisterCallback(mCallback);
                //民生ライブラリの接続を解除
                context.unbindService(mEpsonConnection);
                mEpsonService = null;
            } catch (RemoteException e) {
                EpLog.e("unregisterCallback   mEpsonService");
            }
            EpLog.i("3");
        }
    }


    void callbackCompletion(boolean ret) {
        // Clearing completion after the call turns any later call, such as a second result, into a
        // no-op.
        if (completion != null) {
            completion.call(ret);
            completion = null;
        }
    }

    //プリンター選択
    private void selectPrinter(MyPrinter myPrinter) {
        //選択されたプリンターに変更する（使用するプリンターを選択する）
        myPrinter.setCurPrinter(context.getApplicationContext());

        //プリンターが変更された場合は新たにオプションを取得する
        Utils.savePref(context.getApplicationContext(), "PrintSetting",
                "RE_SEARCH", true);

        // Wi-Fiダイレクト接続情報をリセット
        WiFiDirectManager.resetConnectInfo(context.getApplicationContext(),
                "printer");
    }


    /*
     スキャン機能確認
     */
    private class scanProbeTask extends RxAsynctask<Context, Void, Context> {

        private MyPrinter mPrinter;

        scanProbeTask(MyPrinter printer) {
            mPrinter = printer;
        }

        @Override
        protected Context doInBackground(Context... context) {
            int ret;
            int openCount;

            Context appContext = context[0].getApplicationContext();

            EpLog.i("スキャナ検索処理");
            ret = mScanner.escanWrapperInitDriver(appContext);
            // -1050 の場合はドライバーが既に初期化済みのため、解放しない
            if ((ret != 0) && (ret != -1050)) {
                EpLog.i("Scan 機能不明");
                return context[0];
            } else {
                openCount = (ret == -1050) ? 1 : 0;
            }

            try {
                //スキャナ情報を検索して、取得する。
                ScanSettingHelper.recodeScannerInfo(mScanner, appContext, mPrinter);
                EpLog.i("Scan 機能あり");
            } catch (EscanLibException e1) {
                // スキャナ情報が存在しない？
                EpLog.i("Scan 機能なし");
                return context[0];
            } catch (IOException e1) {
                // スキャナ情報が存在しない？
                EpLog.i("Scan 機能なし");
                return context[0];
            } finally {
                if (openCount == 0) {
                    mScanner.escanWrapperReleaseDriver();

                }

            }

            EpLog.i("YYY");
            return context[0];
        }

        @Override
        protected void onPostExecute(Context context) {
            EpLog.i("スキャナ検索onPostExecute");
            callbackCompletion(true);
        }
    }

    /**
     * 選択プリンタサポート機能をキャッシュ
     */
    private class printerProbeTask extends RxAsynctask<Void, Void, Integer> {

        private Context mContext;
        private MaintainPrinter2 mPrinter;
        private MyPrinter mMyPrinter;

        public printerProbeTask(Context ctx, MyPrinter myPrinter) {
            mPrinter = MaintainPrinter2.getInstance();
            mContext = ctx;
            mMyPrinter = myPrinter;
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // 1 プリンタ設定
            int ret = mPrinter.doProbePrinter(60, mMyPrinter.getPrinterId(),
                    mMyPrinter.getIp(), 3);
            // Each step returns its nonzero library code at once and skips the rest; onPostExecute
            // treats any nonzero value as failure.
            if (ret != 0) {
                return ret;
            }
            mPrinter.setMSearchPos(0);
            ret = mPrinter.doSetPrinter();
            if (ret != 0) {
                return ret;
            }

            // 2 印刷言語取得
            mMyPrinter.setLang(mPrinter.doGetLang());

            // 3 メディア種別キャッシュ取得
            ExternalFileUtils fileUtils = ExternalFileUtils.getInstance(mContext);
            // The media directory is created before the library writes its supported-media data
            // into it.
            fileUtils.createTempFolder(fileUtils.getSupportedMediaDir());
            ret = mPrinter.getMEscpLib().epsWrapperGetSupportedMedia(ExternalFileUtils.getInstance(mContext).getSupportedMediaDir());
            if (ret != 0) {
                return ret;
            } else {
                // A failed copy is only logged; ret stays 0, so the printer is still selected.
                File file = fileUtils.getSupportedMedia();
                File outPutFile = fileUtils.getSavedSupportedMedia();
                try {
                    Utils.copyFile(file, outPutFile);
                    EpLog.i("Success epsWrapperGetSupportedMedia");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // エリア指定ファイルのキャッシュ
            File areaFile = fileUtils.getAreaInfo();
            // The area-info copy runs only after the media step succeeded, and a failure here is
            // likewise only logged.
            File outPutArea = fileUtils.getSavedAreaInfo();
            try {
                Utils.copyFile(areaFile, outPutArea);
                EpLog.i("Success copy AreaInfo");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // ret is 0 here, because every nonzero result has already returned above.
            return ret;
        }

        @Override
        protected void onPostExecute(Integer ret) {

            // On success, selectPrinter sets the current printer, sets the RE_SEARCH flag and
            // resets the Wi-Fi Direct info before true is reported. On failure, false is reported
            // and the selection is left unchanged.
            if (ret == 0) {
                // 選択処理
                selectPrinter(mMyPrinter);
                callbackCompletion(true);
            } else {
                callbackCompletion(false);
            }
        }
    }
}
