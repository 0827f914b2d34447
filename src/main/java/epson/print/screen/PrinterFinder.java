/*
 * Lists printers found by the bound EpsonService, but only those that answer an HTTP GET on
 * /PRESENTATION/EPSONCONNECT with 200 or a 3xx code; tapping one returns its name, IP and ID to
 * the caller and opens that page in a browser. onCreate binds the service and builds the list;
 * onResume posts SEARCH_PRINTER to mHandler, which reposts itself every DELAY ms until the service
 * is connected and then starts the search. The service callback turns each result into an
 * UPDATE_PRINTER message, and a null or "FINISH" name ends the search. New IDs are probed on a
 * background task before they are added. Service errors are remapped and shown in one dialog at a
 * time.
 */
package epson.print.screen;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.epson.mobilephone.common.escpr.MediaInfo;

import epson.common.IPAddressUtils;
import epson.common.RxAsynctask;
import epson.common.Utils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.common.httpclient.IAHttpClient;
import epson.print.ActivityIACommon;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.AbstractListBuilder;
import epson.print.widgets.PrinterInfoBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 *
 * プリンター検索Activity.
 *
 */
public class PrinterFinder extends ActivityIACommon implements CustomDialog.DialogCallback, CustomDialog.ClickListener {
    //メッセージ送信の遅延時間（ミリ秒）
    private static final int DELAY = 100;

    //ダイアログ表示中フラグ
    private boolean isDialogOpen;

    Context mContext;

    //プリンター一覧を保持する変数
    private ArrayList<String> printerList = new ArrayList<>();

    //本当に発見したか判定するためにグローバルに定義
    private static boolean foundPrinter = false;

    /**
     * Guards printerList and foundPrinter, which are touched both by handler messages and by the
     * service callback's onNotifyError.
     */
    private static final Object mLock = new Object();

    //意味のない連続呼び出しを防ぐためのチェック
    private Boolean isFocused = true;

    //画面のレイアウト
    ViewGroup mLayout;

    //内部のリスト
    AbstractListBuilder mBuilder;

    //検索ボタン
    Button mSearchButton;

    //検索中に表示するプログレスバー
    ProgressBar mProgressBar;

    /**
     * Binder proxy that stays null until onServiceConnected and is null again after a disconnect
     * or onDestroy; each handler case checks it before use.
     */
    private IEpsonService mEpsonService = null;

    /**
     * Error code from the latest onNotifyError after remapping; onCreateDialog reads it and may
     * rewrite it again from the preference.
     */
    int curError;

    //用来标识prefer,dialog
    private static final String DIALOG_INFORM = "tag_dialog_inform";
    /**
     * Created in onCreate; shows dialogs by tag and calls back onCreateDialog to build them and
     * onClickDialog on button presses.
     */
    CustomDialogManager mCustomDialogManager;

    //点击联动候补选项是否
    boolean mIsClickSelect = false;

    //Messageのセット値について
    //プリンター名（String）
    private final String PRINTER_NAME = "name";
    //プリンターIP（String）
    private final String PRINTER_IP = "ip";
    //プリンターID（String）
    private final String PRINTER_ID = "id";
    //選択されたプリンターのindex値
    private final String PRINTER_INDEX = "index";
    /**
     * Bundle key for the common device name reported by the service, which is copied into the
     * MyPrinter built after a successful probe.
     */
    private final String PRINTER_COMMON_DEVICENAME = "common_devicename";

    //Messageのタイプについて
    //プリンター検索（設定画面のスキャンボタン、Activity表示、スキャン開始状態）
    private final int SEARCH_PRINTER = 1;
    //プリンター検索のキャンセル（BACKボタンを押す）
    private final int CANCEL_FIND_PRINTER = 2;
    //UpdatePrinterInfo（プリンターが見つかった場合にリストへ追加）
    private final int UPDATE_PRINTER = 3;
    //SelectPrinterInfo（プリンターが選択された）
    private final int SELECT_PRINTER = 4;
    //　内部通知エラーダイアログ処理のメッセージ
    private final int INFORM_DIALOG = 5;
    //　Display find printer result to listview
    private final int DISPLAY_FIND_RESULT = 6;
    //　プリンター検索が完了している場合は、isFinishSearchPrinterのフラグがONとなる
    private boolean isFinishSearchPrinter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding is asynchronous, so mEpsonService is still null when onResume first posts
        // SEARCH_PRINTER; the handler keeps reposting that message until onServiceConnected sets
        // it.
        if (mEpsonService == null) {
            bindService(new Intent(this, EpsonService.class), mEpsonConnection, Context.BIND_AUTO_CREATE);
        }

        // 変数初期化
        printerList.clear();

        // Inflated without a parent and attached later by setContentView; buildElements must run
        // after this because it looks up every view inside mLayout.
        mLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.search_printer_layout, null);
        buildElements();

        //候補選択フラグ
        mIsClickSelect = false;
        setContentView(mLayout);
        mContext = this;
        mCustomDialogManager = CustomDialogManager.initDialog(this);
        setActionBar(R.string.remoteprinter_get_emailadress, true);

        //setup
        ViewUtils.setWindowInsets(this);
    }

    /**
     * UI要素を構築する
     */
    private void buildElements() {
        // The local/remote switch is not used on this screen, so it is removed from the layout.
        View localRemoteSelectLayout = mLayout.findViewById(R.id.rl_localremoteselect);
        localRemoteSelectLayout.setVisibility(View.GONE);
        //検索ボタン
        mSearchButton = (Button) mLayout.findViewById(R.id.function_button);
        //プログレスバー
        mProgressBar = (ProgressBar) mLayout.findViewById(R.id.progress_bar);

        //初期は検索ボタンをEnable=falseにする。
        searchButtonSetEnabled(false);

        //プログレスバーは初期ではONにする
        mProgressBar.setVisibility(View.VISIBLE);

        // IAアクティビティの不要の要素はないように見せるため、非表示=GONEにする
        mLayout.findViewById(R.id.ble_wifi_setting).setVisibility(View.GONE);
        mLayout.findViewById(R.id.not_found_printer_epsonsn).setVisibility(View.GONE);

        // Epson Connect形式の画面用
        // 変数初期化
        mBuilder = new PrinterInfoBuilder(this.getBaseContext(), mLayout, 0, 2);

        // The caller's PRINTER_NAME extra is handed to the builder through setResource before the
        // list is built.
        Bundle bundle = getIntent().getExtras();
        String msg = bundle.getString("PRINTER_NAME");
        mBuilder.setResource(msg);

        // リスト構築
        mBuilder.build();
        mBuilder.refresh();

        // リスト選択時の動作
        ListView listView = (ListView) mLayout.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // isFocused is set false on the first tap and is never reset in this class, so
                // only one tap sends SELECT_PRINTER; the activity finishes after handling it.
                if (isFocused) {
                    isFocused = false;
                    // Marks that a printer was chosen, so a later end-of-search message does not
                    // update the text, progress bar or button of a screen that is closing.
                    mIsClickSelect = true;
                    // 選択されたプリンター情報をメッセージに設定する
                    Message listMsg = mHandler.obtainMessage();
                    listMsg.what = SELECT_PRINTER;
                    Bundle printerInfo = new Bundle();
                    printerInfo.putInt(PRINTER_INDEX, position);
                    // position indexes the builder's data vector; the same index is later passed
                    // to setCurPrinter in the SELECT_PRINTER case.
                    printerInfo.putString(PRINTER_NAME, ((MyPrinter) mBuilder.getData().elementAt(position)).getName());
                    printerInfo.putString(PRINTER_ID, ((MyPrinter) mBuilder.getData().elementAt(position)).getPrinterId());
                    printerInfo.putString(PRINTER_IP, ((MyPrinter) mBuilder.getData().elementAt(position)).getIp());
                    listMsg.setData(printerInfo);
                    mHandler.sendMessageDelayed(listMsg, DELAY);
                }
            }
        });

        // 検索ボタン押下でプリンタリストのクリア
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the seen-ID list under the lock lets printers that were already listed
                // be probed and added again by the new search.
                synchronized (mLock) {
                    printerList.clear();
                    mBuilder.refresh();
                }
                //再度プリンタ検索処理を実行するため、mIsFinishSearchPrinterをFALSEに戻す。
                isFinishSearchPrinter = false;
                //再度プリンタ検索処理が飛ぶため、検索ボタンをEnable=falseにする。
                searchButtonSetEnabled(false);
                //再度プリンタ検索処理が飛ぶため、プログレスバーをONする。
                mProgressBar.setVisibility(View.VISIBLE);
                TextView tv_ni = (TextView) mLayout.findViewById(R.id.empty);
                tv_ni.setText(getString(R.string.searching_text));
                // The search itself is sent through the handler after DELAY ms, so it follows the
                // same retry path as the search started by onResume.
                mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER, DELAY);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEpsonService != null) {
            //プリンター検索が完了している場合は、検索のキャンセルのメッセージを送信しない
            if (!isFinishSearchPrinter) {
                // Activity finish時にスキャン終了メッセージを送信
                mHandler.sendEmptyMessageDelayed(CANCEL_FIND_PRINTER, 200);
            }
            try {
                // The callback is unregistered before unbinding so the service stops sending
                // results to this activity.
                mEpsonService.unregisterCallback(mCallback);
                unbindService(mEpsonConnection);
                mEpsonService = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Without this, a pending SEARCH_PRINTER would find mEpsonService null and keep reposting
        // itself after the activity is gone.
        mHandler.removeMessages(SEARCH_PRINTER);
        // リストの後処理
        mBuilder.destructor();
    }

    public void onBack(OnBackPressedCallback callback) {
        if(mEpsonService != null) {
            try {
                // Stops any running search directly through the service before the default back
                // handling runs.
                mEpsonService.cancelSearchPrinter();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        super.onBack(callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EPLog.e("Epson", "PrinterFinder.java call onResume()");
        // スキャン開始メッセージを送信
        mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER, DELAY);
        EPLog.d("PrinterFinder", "Send CHECK_PRINTER Message.");
    }

    @Override
    protected void onPause() {
        EPLog.d("SearchPrinterScr", "onPause");
        super.onPause();
    }

    // プリンタ検索の完了あるいはリスト選択用のハンドラ
    Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message paramMessage) {
            int i = paramMessage.what;
            switch (i) {
                case SEARCH_PRINTER:
                    if (mEpsonService != null) {
                        try {

                            //プリンター検索中はボタンを非活性化する。
                            isFinishSearchPrinter = false;
                            searchButtonSetEnabled(false);
                            //プリンター検索中は、プログレスバーを表示する。
                            mProgressBar.setVisibility(View.VISIBLE);
                            //プリンター検出中
                            TextView tv_ni = (TextView) mLayout.findViewById(R.id.empty);
                            tv_ni.setText(getString(R.string.searching_text));
                            // The arguments are passed to the service as they stand; results come
                            // back through mCallback.onFindPrinterResult.
                            mEpsonService.searchPrinters(null, null, 1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Retry loop: while the service is not bound, the search request is
                        // re-queued every DELAY ms.
                        mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER, DELAY);
                    }
                    break;

                case CANCEL_FIND_PRINTER:
                    if (mEpsonService != null) {
                        try {
                            mEpsonService.cancelSearchPrinter();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case UPDATE_PRINTER: {
                    // 発見されたプリンター情報から、MyPrinterインスタンスを構築してリストに反映する
                    Bundle printerInfo = paramMessage.getData();
                    // 検索終了通知の場合は、検索結果を表示する
                    if (printerInfo.getString(PRINTER_NAME) == null || printerInfo.getString(PRINTER_NAME).contentEquals("FINISH")) {
                        if (!mIsClickSelect) {
                            TextView tv_ni = (TextView) mLayout.findViewById(R.id.empty);
                            if (mBuilder.getData().size() > 0) {
                                // For languages other than Japanese the count is formatted into
                                // the string, for example 3 listed printers gives the string with
                                // 3 filled in; Japanese shows the string unformatted.
                                if (!Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPAN.getLanguage())
                                        && !Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage())) {
                                    tv_ni.setText(String.format(getString(R.string.numberOfPrintersAvailable),
                                            Integer.valueOf(mBuilder.getData().size())));
                                } else {
                                    tv_ni.setText(getString(R.string.numberOfPrintersAvailable));
                                }
                            } else {
                                // With no printers in the list, the error title string is shown in
                                // the empty-list text.
                                tv_ni.setText(getString(R.string.EPS_PRNERR_COMM_TITLE1));
                            }
                            mBuilder.getAdapter().notifyDataSetChanged();
                            mProgressBar.setVisibility(View.GONE);
                            searchButtonSetEnabled(true);
                            isFinishSearchPrinter = true;
                        }
                        break;
                    }

                    // プリンタ情報追加処理
                    //IDを保存して重複を管理する。
                    synchronized (mLock) {
                        // An ID is added to printerList only in onPostExecute after a successful
                        // probe, so an ID reported again while its probe is running, or after a
                        // failed probe, is probed again.
                        if (!printerList.contains(printerInfo.getString(PRINTER_ID))) {
                            new RxAsynctask<Void, Void, MyPrinter[]>() {
                                @Override
                                protected MyPrinter[] doInBackground(Void... params) {
                                    MyPrinter[] result = null;
                                    // The probe targets the printer's reported IP with the
                                    // EPSONCONNECT presentation path; buildURL formats the
                                    // address.
                                    String url = IPAddressUtils.buildURL("http", printerInfo.getString(PRINTER_IP), "/PRESENTATION/EPSONCONNECT");
                                    IAHttpClient.HttpGet httpGet = new IAHttpClient.HttpGet(url);
                                    IAHttpClient httpClient = new IAHttpClient();
                                    // Redirects are not followed, so a 3xx answer is judged by its
                                    // own status code and still counts as success.
                                    httpClient.setFollowRedirects(false);
                                    IAHttpClient.HttpResponse httpResponse = null;
                                    try {
                                        // An IOException leaves httpResponse null, so the task
                                        // returns null and the printer is not listed.
                                        httpResponse = httpClient.execute(httpGet);
                                    } catch (IOException e) {
                                        EPLog.d("httpResponse", "IOException");
                                    }
                                    if (httpResponse != null) {
                                        int res = httpResponse.getResponseCode();
                                        EPLog.d("Response", "res : " + res);
                                        // Accepted codes are 200 and 300 to 399; for example 302
                                        // is accepted, while 404 is logged as NotFound and 500 as
                                        // Error, and both return null.
                                        if (HttpURLConnection.HTTP_OK == res || 300 <= res && res < 400) {
                                            MyPrinter printer = new MyPrinter(printerInfo.getString(PRINTER_NAME),
                                                    printerInfo.getString(PRINTER_IP), printerInfo.getString(PRINTER_ID), null);
                                            printer.setCommonDeviceName(printerInfo.getString(PRINTER_COMMON_DEVICENAME));
                                            // A one-element array carries the printer to
                                            // onPostExecute, which reads only result[0].
                                            result = new MyPrinter[]{printer};
                                        } else {
                                            if (HttpURLConnection.HTTP_NOT_FOUND == res) {
                                                EPLog.d("Response", "NotFound:" + url);
                                            } else {
                                                EPLog.d("Response", "Error:" + url);
                                            }
                                        }
                                    }
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(MyPrinter[] result) {
                                    // A null result means the probe failed, so neither the list
                                    // nor printerList changes.
                                    if (result != null) {
                                        //プリンタの条件を満たした場合、プリンタリストへの反映を行う
                                        ((PrinterInfoBuilder) mBuilder).addPrinter(result[0]);

                                        //プリンター一覧にプリンターIDを登録
                                        printerList.add(printerInfo.getString(PRINTER_ID));
                                    }
                                }
                            }.execute();
                            // Set as soon as a new ID is queued for probing, before the probe
                            // result is known; onNotifyError overwrites it from the preference.
                            foundPrinter = true;
                        }
                    }

                    break;
                }
                case SELECT_PRINTER: {
                    if (mEpsonService != null) {
                        try {
                            // Tells the service which printer was chosen, using the position in
                            // this screen's list.
                            mEpsonService.setCurPrinter(paramMessage.getData().getInt(PRINTER_INDEX));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent intent = new Intent();
                    Bundle printerInfo = new Bundle();
                    printerInfo.putString("PRINTER_NAME", paramMessage.getData().getString(PRINTER_NAME));
                    printerInfo.putString("PRINTER_IP", paramMessage.getData().getString(PRINTER_IP));
                    printerInfo.putString("PRINTER_ID", paramMessage.getData().getString(PRINTER_ID));
                    intent.putExtras(printerInfo);
                    // The result is stored before finish so the caller receives name, IP and ID
                    // with RESULT_OK.
                    setResult(RESULT_OK, intent);
                    Uri uri = Uri.parse(IPAddressUtils.buildURL("http", paramMessage.getData().getString(PRINTER_IP), "/PRESENTATION/EPSONCONNECT"));
                    // The variable is reused for the browser intent; the result intent was already
                    // stored by setResult.
                    intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    finish();
                    break;
                }
                case INFORM_DIALOG:
                    // isDialogOpen keeps one error dialog at a time; later errors update curError
                    // but show nothing until OK resets the flag in onClickDialog.
                    if (!isDialogOpen) {
                        isDialogOpen = true;
                        EPLog.i("mHandler", "curError = " + curError);

                        mCustomDialogManager.showDialog(DIALOG_INFORM);
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    });

    private ServiceConnection mEpsonConnection = new ServiceConnection() {

        // Clears the proxy so later handler messages skip the service calls, while SEARCH_PRINTER
        // goes back to its retry loop.
        public void onServiceDisconnected(ComponentName className) {
            try {
                mEpsonService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mEpsonService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the binder in the IEpsonService interface; callbacks are registered at once so
            // search results reach mCallback.
            mEpsonService = IEpsonService.Stub.asInterface(service);
            if (mEpsonService != null) {
                try {
                    mEpsonService.registerCallback(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    };

    /**
     * Service→Applicationのイベント通知に関するハンドラ
     */
    private IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {
        public void onGetStatusState()
                throws RemoteException {
        }

        public void onGetInkState()
                throws RemoteException {
        }

        public void onNotifyEndJob(int jobId) throws RemoteException {

        }

        // Each printer, and the end-of-search marker, arrives here and is forwarded as
        // UPDATE_PRINTER with its fields in a Bundle.
        public void onFindPrinterResult(String name, String ip, String id, String type, String commonDeviceName)
                throws RemoteException {
            Message msg = Message.obtain();
            msg.what = UPDATE_PRINTER;
            Bundle printerInfo = new Bundle();
            printerInfo.putString(PRINTER_NAME, name);
            printerInfo.putString(PRINTER_IP, ip);
            printerInfo.putString(PRINTER_ID, id);
            printerInfo.putString(PRINTER_COMMON_DEVICENAME, commonDeviceName);
            msg.setData(printerInfo);
            // sendMessage sets the handler as the message target, so the obtained Message needs no
            // explicit target.
            mHandler.sendMessage(msg);
        }

        public void onNotifyError(int what, int how, boolean isContinue) throws RemoteException {
            synchronized (mLock) {
                //再検索設定の有無によって通知するエラーを切り替える
                foundPrinter = Utils.getPrefBoolean(getApplicationContext(), "PrintSetting", "RE_SEARCH");
                // Example: how -1300 or -1351 with RE_SEARCH false becomes -1100; -1300, -1351 or
                // -1100 with RE_SEARCH true becomes -11001; any other code passes through
                // unchanged.
                if (((how == -1300) || (how == -1351)) && !foundPrinter) {
                    how = -1100;
                } else if (((how == -1300) || (how == -1351) || (how == -1100)) && foundPrinter) {
                    how = -11001;
                }
            }

            // Written outside the lock; onCreateDialog reads this value when the dialog is built.
            curError = how;
            mHandler.sendEmptyMessage(INFORM_DIALOG);
        }

        public void onNotifyProgress(int what, int position) throws RemoteException {

        }

        public void onNotifyContinueable(int mess) throws RemoteException {

        }
    };

    /**
     * エラー通知ダイアログを生成する
     */
    public CustomDialog.Builder onCreateDialog(String tag) {
        CustomDialog.Builder ret = null;
        switch (tag) {
            case DIALOG_INFORM:
                EPLog.i("DIALOG_INFORM", "curError = " + curError);

                // For the two remapped codes the choice is made again from the current RE_SEARCH
                // preference, so it can differ from the choice made in onNotifyError.
                if ((curError == -1100) || (curError == -11001)) {
                    //再検索設定の有無によってエラーを切り替える
                    if (Utils.getPrefBoolean(getApplicationContext(), "PrintSetting", "RE_SEARCH")) {
                        curError = -11001;
                    } else {
                        curError = -1100;
                    }
                }
                // The table returns the message string ID at index 0 and the title at index 1; an
                // unknown code falls back to the NOT_IMPLEMENT pair.
                Integer[] descriptions = MediaInfo.ErrorTable.getStringId(curError);
                if (descriptions == null)
                    descriptions = new Integer[]{R.string.NOT_IMPLEMENT, R.string.NOT_IMPLEMENT_TITLE};
                String message = getString(descriptions[0]);
                String SSID = Utils.getSSID(this);
                // Wifi接続かつ再検索エラーの場合は、SSID付きのエラーメッセージに書き換える
                if (Utils.isConnectedWifi(this)) {
                    if (curError == -11001) {
                        if (SSID != null) {
                            message = String.format(getString(R.string.EPS_ERR_PRINTER_NOT_FOUND_RESEARCH), SSID);
                        }
                    }
                }

                // Not cancelable, so the OK button is the only way to close it, and pressing OK is
                // what clears isDialogOpen.
                return new CustomDialog.Builder()
                        .setTitle(getString(descriptions[1]))
                        .setMessage(message)
                        .setNegativeButton(getString(R.string.str_ok), this)
                        .setCancelable(false)
                        .setNotDefaultButtonStyle(true);
        }
        return ret;
    }

    /**
     * ダイアログのボタン押下時の処理
     */
    public void onClickDialog(String tag, int id) {
        switch (tag) {
            case DIALOG_INFORM:
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        isDialogOpen = false;
                        break;
                }
                break;
        }
    }

    /**
     * Always makes the button visible and sets its enabled state to flag; it is called while
     * searching (false) and when a search finishes (true).
     */
    public void searchButtonSetEnabled(boolean flag) {
        // 検索ボタンをEnable=false/trueに設定なプログラム
        mSearchButton.setVisibility(View.VISIBLE);
        if (flag) {
            mSearchButton.setEnabled(true);
        } else {
            mSearchButton.setEnabled(false);
        }
    }
}
