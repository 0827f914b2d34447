/*
 * Runs the add-printer screen: a local tab discovers printers on the network, and remote and IP
 * tabs list registered printers that can be added, edited or deleted. Local discovery runs a
 * blocking library search on a background thread, a Wi-Fi Direct/SimpleAP scan and a Bluetooth LE
 * scan, and merges their results into one list through mHandler. Picking a printer goes through
 * mHandler messages in a fixed order: support-check dialogs, PROBE_PRINTER (probe, set printer,
 * save media and area files), optionally PROBE_SCANNER, then SELECT_PRINTER. SELECT_PRINTER starts
 * a subscription check that finishes the screen with a result. printer_location,
 * isFinishSearchPrinter and isSearchSimpleAp are shared with the search thread, and
 * interruptSearch must run before a tab is rebuilt or another screen opens.
 */
package epson.maintain.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.helper.AnalyticsPreferences;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.SmartPanelDialogData;
import com.epson.mobilephone.common.EpLog;
import com.epson.mobilephone.common.ble.BleWork;
import com.epson.mobilephone.common.ble.BleWorkActivity;
import com.epson.mobilephone.common.ble.util.BLEUtility;
import com.epson.mobilephone.common.bluetoothcore.BluetoothScanDevice;
import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.maintain2.MaintainPrinter2;
import com.epson.mobilephone.common.wifidirect.ActivityWiFiDirectStart;
import com.epson.mobilephone.common.wifidirect.MacAddrUtils;
import com.epson.mobilephone.common.wifidirect.SearchWiFiDirectPrinterTask;
import com.epson.mobilephone.common.wifidirect.WiFiControl;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.common.wifidirect.WiFiDirectPrinterListUtils;

import epson.common.CheckSupportedPrinterHelper;
import epson.common.ExternalFileUtils;
import epson.common.RxAsynctask;
import epson.common.Utils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.common.dialog.smartpanel.SmartPanelDialog;
import epson.print.ActivityIACommon;
import epson.print.CustomTitleDialogFragment;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.inkrpln.GetSubscriptionStatusTask;
import epson.print.screen.ActivityIpPrinterSetting;
import epson.print.screen.ActivityPrinterSetting;
import epson.print.screen.PrintSetting;
import epson.print.screen.WorkingDialog;
import epson.print.widgets.AbstractListBuilder;
import epson.print.widgets.ListControlHelper;
import epson.print.widgets.PrinterInfoBuilder;
import epson.print.widgets.PrinterInfoECBuilder;
import epson.print.widgets.PrinterInfoIpBuilder;
import epson.scan.lib.EscanLibException;
import epson.scan.lib.ScanSettingHelper;
import epson.scan.lib.escanLib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * プリンター検索・選択画面
 *
 */
public class MaintainPrinterSearchActivity extends ActivityIACommon
        implements CustomTitleDialogFragment.Callback, CustomDialog.DialogCallback, CustomDialog.ClickListener {

    private static final String TAG = "MaintainPrinterSearchActivity";

    /**
     * Item ids of the context menu built in onCreateContextMenu; onContextItemSelected switches on
     * them.
     */
    private final static int Menu_Delete = 1;
    private final static int Menu_Edit = 2;

    /**
     * Delay in milliseconds for most handler posts made from click and dialog callbacks.
     */
    private final static int DELAY = 100;

    /**
     * Bundle key under which isP2PNeedToShowDialog is saved and restored across activity
     * recreation.
     */
    public static final String P2P_DIALOG_STATE = "p2p_dialog_state";

    private MaintainPrinterSearchActivityViewModel mMaintainPrinterSearchActivityViewModel;

    /**
     * Protocol bit masks; only EPS_PROTOCOL_ALL is passed to doFindPrinter. 0xd0 is NET 0xc0 plus
     * USB 0x10, and 0xc0 is RAW 0x80 plus LPR 0x40.
     */
    private static final int EPS_PROTOCOL_ALL = 0xd0; //すべてのプロトコル
    private static final int EPS_PROTOCOL_NET = 0xc0; //ネットワーク
    private static final int EPS_PROTOCOL_USB = 0x10; //USB
    private static final int EPS_PROTOCOL_RAW = 0x80; //RAW設定
    private static final int EPS_PROTOCOL_LPR = 0x40; //LPR設定

    /**
     * Extra key holding the subscription result in the Intent returned with result code 1.
     */
    public static final String SUBSCRIPTION_KEY_VALUE = "SUBSCRIPTION_KEY_VALUE";
    /**
     * Non-null only while a subscription check is pending; cleared by its finish callback or by
     * closeGetSubsStatusTask.
     */
    private GetSubscriptionStatusTask mGetSubsStatusTask;

    ViewGroup mLayout;
    LinearLayout ln_remote_layout;
    Button mAddButton;

    RadioButton mLocalButton;  //ローカルボタン
    RadioButton mIpButton;  //IPボタン
    RadioButton mRemoteButton; //リモートボタン
    TextView mTextDetail;
    ProgressBar mProgressBar;
    View mWiFiSettingButton;
    private RelativeLayout mBleButton;
    View mAboutRemoteButton;
    Button mSearchButton;

    /**
     * Created lazily and shared by the printer-probe and scanner-probe tasks, so the dialog stays
     * up from the first task into the second.
     */
    WorkingDialog progress;

    private TextView mListEmptyMessageTextView;

    /**
     * Shared library wrapper used for discovery, probing and setting the selected printer.
     */
    private MaintainPrinter2 mPrinter = MaintainPrinter2.getInstance();

    private ListView mListView;
    /**
     * Replaced on every buildElements call with the builder type that matches printer_location.
     */
    AbstractListBuilder mBuilder;

    private AdapterView.AdapterContextMenuInfo listItemIndex;

    /**
     * Set when a list item is tapped, so displaySearchResult leaves the count text and the
     * not-found dialog alone; search() clears it.
     */
    boolean mIsClickSelect = false;

    /**
     * Guards against a second tap while one selection is in progress. A tap sets it false, and it
     * is set true again by search(), a dialog click, a cancelled Wi-Fi Direct start or a failed
     * probe.
     */
    private Boolean isFocused = true;

    /**
     * True between onResume and onPause; the printer-not-found dialog is only shown while it is
     * true.
     */
    private boolean mActivityForegroundLifetime;

    /**
     * True whenever no discovery thread is considered running. search() sets it false and
     * interruptSearch or the thread sets it back, mostly under mLock.
     */
    private volatile boolean isFinishSearchPrinter = true; //検索終了フラグ
    private Thread mSearchThread; //プリンター検索スレッド

    /**
     * Static, so the lock is shared by every instance of this screen as well as its search
     * threads.
     */
    private static final Object mLock = new Object();

    private Context mContext = null;  //本画面のContext
    /**
     * List index chosen by long-click for delete or edit; -1 means none, and DELETE_PRINTER does
     * nothing unless it is 0 or more.
     */
    private int mDeletePos = -1;  //削除する項目

    /**
     * init fills printerName and exactly one of the next three fields, depending on the saved
     * printer's location.
     */
    private String printerName = ""; //登録済みのプリンター名を保持
    private String printerId = ""; //登録済みのプリンターIDを保持
    private String printerEmailAddress = ""; //登録済みのメールアドレスを保持
    private String printerKey = ""; //登録済みのプリンターキーを保持

    /**
     * 1 is local, 2 remote and 3 IP, per the switch comments; written from the UI thread and read
     * by the probe task in the background.
     */
    private volatile int printer_location = 0;
    /**
     * connectionType and connectionMethod record how the printer was reached; connectionMethod is
     * passed to SmartPanelDialogData when a dialog button is clicked.
     */
    private int connectionType ;
    private String connectionMethod;

    private boolean isJapaneseLocale = false;

    /**
     * Static scanner library instance, opened and released around each PROBE_SCANNER run.
     */
    private static escanLib mScanner = new escanLib();
    private SearchWiFiDirectPrinterTask searchWiFiDirectPrinter = null;
    /**
     * Makes search() ask to enable Wi-Fi at most once per activity instance; after that a search
     * runs without the Wi-Fi Direct scan.
     */
    private boolean bCheckWiFiStatus = false;
    /**
     * True while a Wi-Fi Direct/SimpleAP scan is pending. While it is true the discovery thread
     * skips FINISH_FIND_PRINTER, and the end-of-scan FOUND_SIMPLEAP message posts it instead.
     */
    private volatile boolean isSearchSimpleAp = false;

    WiFiDirectPrinterListUtils wiFiDirectPrinterListUtils = null;
    ListControlHelper helper = null;

    private boolean bRejectLocationPermission = false;
    private boolean bRejectNearbyPermission = false;

    /**
     * Checked by SEARCH_PRINTER so that a new search is dropped while a probe is still running.
     */
    RxAsynctask<Void, Void, Integer> probePrinterThread = null;

    private BleWork mBleWork = null;
    private BLEUtility.BleWorkCallback mBleFind = null;
    /**
     * The printer held while the smart-panel guide dialog is open; the dialog's negative button
     * continues with it.
     */
    private Object msgObjCancelSmartPanel = null;
    /**
     * Set when a tapped local entry is a SimpleAP name; it sends the support check to the Wi-Fi
     * Direct return path and decides whether the dialog's negative button finishes the screen.
     */
    private boolean isP2PNeedToShowDialog = false;

    private CustomDialogManager mCustomDialogManager;

    /**
     * Builds the layout and the first tab, then sets up the action bar, permission request,
     * ViewModel and BLE worker. The local search itself starts from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale.JAPAN and Locale.JAPANESE both report the language "ja", so this is a single
        // check for Japanese; it picks the Wi-Fi button's text.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPAN.getLanguage()) ||
                Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage())){
            isJapaneseLocale = true;
        } else{
            isJapaneseLocale = false;
        }
        final ViewGroup layout = (ViewGroup)getLayoutInflater().inflate(R.layout.search_printer_layout, null);
        mLayout = layout;

        mCustomDialogManager = CustomDialogManager.initDialog(this);

        // These lookups must run before init, because buildElements sets the visibility of
        // mWiFiSettingButton and ln_remote_layout and would throw on null views.
        addWiFiSetupButton(); //WiFiセットアップボタン追加
        addAboutRemoteButton();  //リモートプリントについてボタン追加

        // buildElements also uses the list view and the empty-message view, so they are looked up
        // before init as well.
        mListEmptyMessageTextView = (TextView) mLayout.findViewById(R.id.list_empty_message);
        mListView = (ListView) layout.findViewById(android.R.id.list);

        // 本画面の初期化
        init();

        setContentView(layout);
        mContext = this;
        mIsClickSelect = false;
        // Remote and IP tabs run no search, so their count is shown right away. Because
        // displaySearchResult makes the search button visible, it is hidden again afterwards.
        if( printer_location != 1 ) {
            //リモートまたはIP選択時は「検索」ボタンを消す
            displaySearchResult();
            mSearchButton.setVisibility(View.GONE);
            TextView textView = (TextView) layout.findViewById(R.id.empty);
            textView.setVisibility(View.GONE); // リモート選択時は「0件」を非表示
        }
        // These run after init, so mBleButton is still null during the first buildElements; that
        // is why buildElements checks it for null.
        setNotFoundPrinterButton();
        setBleWifiSetupButton();

        setActionBar(R.string.title_addprint, true);
        ViewUtils.setWindowInsets(this);
        // 位置情報の権限の要求
        epson.print.Util.Utils.requestLocationPermission(this, bRejectLocationPermission);
        isFocused = true;

         // ViewModelProvider keeps this object across configuration changes. It carries the chosen
         // device name, the printer, the IP setting result and the manual-IP flag between handlers
         // and dialog callbacks.
         mMaintainPrinterSearchActivityViewModel = new ViewModelProvider(this).get(MaintainPrinterSearchActivityViewModel.class);

        mBleWork = new BleWork(this);
    }

    // 本画面の初期化
    private void init() {
        // 現在選択されているプリンターの状況を取得
        MyPrinter printer = MyPrinter.getCurPrinter(this);
        printer_location = printer.getLocation();
        if (printer_location == 0) {
            printer_location = 1;
        }
        printerName = printer.getName();
        switch(printer_location) {
        case 2: //リモート
            printerEmailAddress = printer.getEmailAddress();
            break;        
        case 3: //IP
            printerKey = printer.getPrinterId();
            break;
        default: //ローカル
            printerId = printer.getPrinterId();
            break;
        }


        buildElements();

    }

    /**
     * The BLE button stays hidden until the BLE callback finds devices, and its tag holds the
     * filtered device list. A click stops both searches and passes that list to BleWorkActivity;
     * its result (BLE_SET_PRINTER) finishes this screen.
     */
    private void setBleWifiSetupButton() {
        mBleButton = mLayout.findViewById( R.id.ble_wifi_setting );
        mBleButton.setVisibility(View.GONE);
        mBleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interruptSearch();
                BleWork.blePrinterCheckStop();

                ArrayList<BluetoothScanDevice> cnList = (ArrayList<BluetoothScanDevice>) mBleButton.getTag();
                Intent intent = new Intent(getApplicationContext(), BleWorkActivity.class);
                intent.putParcelableArrayListExtra("BluetoothScanDevice", cnList);
                startActivityForResult(intent, BLE_SET_PRINTER);
            }
        });
    }

    private void setNotFoundPrinterButton() {
        mLayout.findViewById(R.id.not_found_printer_epsonsn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(PrinterNotFoundDialogCreator.getStartIntent(getApplicationContext()));
            }
        });
    }

    /**
     * Button text depends on isJapaneseLocale. A click opens the Wi-Fi Direct start screen with
     * request code 9, handled in onActivityResult case 9.
     */
    void addWiFiSetupButton()
    {
        mWiFiSettingButton = mLayout.findViewById(R.id.rlWifiSettings);
        if (isJapaneseLocale)
            ((TextView) mWiFiSettingButton).setText(R.string.str_goto_wifidirect_settings);
        else
            ((TextView) mWiFiSettingButton).setText(R.string.str_wifidirect_settings);
        mWiFiSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startWifiPrinterSelect();
            }
        });
    }

    private void startWifiPrinterSelect()
    {
        Intent i = new Intent(this, ActivityWiFiDirectStart.class);
        startActivityForResult(i, 9);
    }

    /**
     * Links the remote-print help frame to a web page opened through ACTION_VIEW, and keeps the
     * remote-only layout for buildElements to show or hide.
     */
    void addAboutRemoteButton()
    {
        mAboutRemoteButton = mLayout.findViewById(R.id.AboutRemoteFrame);
        ln_remote_layout = (LinearLayout)mLayout.findViewById(R.id.ln_remote);
        mAboutRemoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://remote-print.example/iguide/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds the tab for printer_location: a new list builder, its data and all button
     * listeners. It runs from init and from each tab button, and resets the UI to the searching
     * state before hiding controls that the tab lacks.
     */
    private void buildElements() {
        // ボタンを取得
        mSearchButton = (Button) mLayout.findViewById(R.id.function_button);
        mProgressBar = (ProgressBar) mLayout.findViewById(R.id.progress_bar);
        mAddButton = (Button) mLayout.findViewById(R.id.edit_button);

        mTextDetail = (TextView) mLayout.findViewById(R.id.detail);

        // Besides disabling the button, this also makes it visible; the remote and IP cases hide
        // it again below.
        searchButtonSetEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        mAddButton.setVisibility(View.GONE);
        mTextDetail.setVisibility(View.VISIBLE);
        mWiFiSettingButton.setVisibility(View.VISIBLE);

        // 接続先切り替えボタンを取得
        mLocalButton = (RadioButton) mLayout.findViewById(R.id.btn_local);
        mIpButton = (RadioButton) mLayout.findViewById(R.id.btn_ip);
        mRemoteButton = (RadioButton) mLayout.findViewById(R.id.btn_remote);

        Utils.setDrawble2TextView(this, mLocalButton, R.drawable.printer_selector_icon_local);
        Utils.setDrawble2TextView(this, mIpButton, R.drawable.printer_selector_icon_ip);
        Utils.setDrawble2TextView(this, mRemoteButton, R.drawable.printer_selector_icon_remote);

        TextView emptyView = null;

        switch(printer_location) {
        case 1: //ローカル
            // The local tab shows no empty view; it reports counts or "none" through the
            // R.id.empty text instead.
            mListView.setEmptyView(null);   //空リスト時の表示を無効にする
            mListEmptyMessageTextView.setText(null);  //メッセージを表示させないようにする
            mListEmptyMessageTextView.setVisibility(View.GONE);
            mBuilder = new PrinterInfoBuilder(getBaseContext(),
                                             mLayout, 0, 1);
            // The SSID stored for "printer" marks the current entry in the list, and
            // WiFiDirectPrinterListUtils uses it when merging discovered printers into the
            // builder's data.
            String curSSID = WiFiDirectManager.getConnectInfo(this, "printer");
            mBuilder.setResource(WiFiDirectPrinterListUtils.getCurPrinterString( this,printerId,curSSID));
            helper = new ListControlHelper((PrinterInfoBuilder) mBuilder);
            wiFiDirectPrinterListUtils = new WiFiDirectPrinterListUtils(this, mBuilder.getData(), helper, curSSID);
            mLocalButton.setChecked( true );
            mTextDetail.setText( R.string.str_detailtext_local );

            mLayout.findViewById(R.id.not_found_printer_epsonsn).setVisibility(View.VISIBLE);

            // Shows the BLE button only if an earlier scan left a device list in its tag.
            if (mBleButton != null && mBleButton.getTag() != null) {
                mBleButton.setVisibility(View.VISIBLE);
            }
            break;
        case 2: //リモート
            mAddButton.setVisibility(View.VISIBLE);
            emptyView = mListEmptyMessageTextView;
            emptyView.setText(R.string.printer_list_empty_message);
            mBuilder = new PrinterInfoECBuilder(getBaseContext(), mLayout);
            mBuilder.setResource(printerEmailAddress);
            mRemoteButton.setChecked( true );
            mTextDetail.setText( R.string.str_detailtext_remote );

            mSearchButton.setVisibility(View.GONE);
            mWiFiSettingButton.setVisibility(View.GONE);
            mLayout.findViewById(R.id.not_found_printer_epsonsn).setVisibility(View.GONE);

            if (mBleButton != null) mBleButton.setVisibility(View.GONE);
            break;
        case 3: //IP
            mAddButton.setVisibility(View.VISIBLE);
            emptyView = mListEmptyMessageTextView;
            emptyView.setText(R.string.printer_list_empty_message);
            mBuilder = new PrinterInfoIpBuilder(getBaseContext(), mLayout, 0);
            mBuilder.setResource(printerKey);
            mIpButton.setChecked( true );
            mTextDetail.setText( R.string.str_detailtext_ip );

            mSearchButton.setVisibility(View.GONE);

            mWiFiSettingButton.setVisibility(View.GONE);

            mLayout.findViewById(R.id.not_found_printer_epsonsn).setVisibility(View.GONE);

            if (mBleButton != null) mBleButton.setVisibility(View.GONE);
        }
        // emptyView stays null for the local tab, so the empty view set earlier is cleared here.
        mBuilder.build();
        mBuilder.refresh();
        mListView.setEmptyView(emptyView);
        if (printer_location == 2)
           ln_remote_layout.setVisibility(View.VISIBLE);
        else
           ln_remote_layout.setVisibility(View.GONE);
        // 登録プリンター一覧のクリックイベントにListenerを設定
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps until the previous selection resets isFocused.
                if (!isFocused) return;
                isFocused = false;
                mIsClickSelect = true;

                // メッセージオブジェクトを生成
                Message msg = mHandler.obtainMessage();
                // obtainMessage leaves what at 0 unless a branch sets it. A what of 0 lands in the
                // discovery-result case with an empty Bundle, which its null checks skip, so those
                // branches only post a no-op.
                msg.obj = mBuilder.getData().elementAt(position);
                final MyPrinter myPrinter = (MyPrinter)msg.obj;
                String tmpIp = myPrinter.getIp(); //Printerのipを取得
                String deviceName = myPrinter.getName();
                mMaintainPrinterSearchActivityViewModel.deviceName = deviceName;
                mMaintainPrinterSearchActivityViewModel.myPrinter = myPrinter;


                switch(printer_location) {
                case 1: //ローカル
                    // SimpleAP names skip the support checks here; they are checked later, when
                    // the Wi-Fi Direct screen returns in onActivityResult case 9.
                    isP2PNeedToShowDialog = WiFiControl.isSimpleAP(deviceName);
                    connectionType = AnalyticsUtils.getConnectionType(getApplicationContext());
                    AnalyticsPreferences.saveConnectionPath(connectionType);
                    connectionMethod = AnalyticsData.CONNECTION_METHOD_LOCAL;
                    if (!isP2PNeedToShowDialog) {
                        // Three outcomes follow. If check 11 fails, a not-supported dialog is
                        // shown, in its smart-panel form when check 10 passes, otherwise with an
                        // analytics report. If both checks pass, the smart-panel guide opens and
                        // the printer is kept for its negative button. Otherwise control falls
                        // through to connect or probe.
                        if (!CheckSupportedPrinterHelper.getInstance().isSupported(
                                getApplicationContext(),
                                deviceName,
                                11)) {
                            if (CheckSupportedPrinterHelper.getInstance().isSupported(
                                    getApplicationContext(),
                                    deviceName,
                                    10)) {
                                mCustomDialogManager.showDialog("dialog_guide_not_supported_to_smartpanel");
                                BleWork.blePrinterCheckStop();
                                mHandler.sendMessageDelayed(msg,DELAY);
                            } else {
                                mCustomDialogManager.showDialog("dialog_guide_not_supported");
                                ManualInjector.getAnalyticsInstance().sendUnsupportedPrinter(ManualInjector.getUnsupportedPrinterModel(myPrinter));
                                BleWork.blePrinterCheckStop();
                                mHandler.sendMessageDelayed(msg,DELAY);
                            }
                            break;
                        } else {
                            if (CheckSupportedPrinterHelper.getInstance().isSupported(
                                    getApplicationContext(),
                                    deviceName,
                                    10)) {
                                mCustomDialogManager.showDialog("dialog_guide_to_smartpanel");
                                msgObjCancelSmartPanel = msg.obj;
                                BleWork.blePrinterCheckStop();
                                mHandler.sendMessageDelayed(msg,DELAY);
                                break;
                            }
                        }
                    }

                    // A printer reached through a Wi-Fi Direct connection type is connected
                    // through the Wi-Fi Direct screen (request 9) after stopping the search; any
                    // other printer is probed directly.
                    if (!WiFiControl.ConnectType.NONE.equals(WiFiDirectManager.getConnectType(MaintainPrinterSearchActivity.this, tmpIp))) {
                        interruptSearch();
                        WiFiDirectManager.connect(MaintainPrinterSearchActivity.this, tmpIp, 9);

                    } else {
                        msg.what = PROBE_PRINTER;
                    }
                    BleWork.blePrinterCheckStop();
                    mHandler.sendMessageDelayed(msg,DELAY);
                    break;
                // IP entries get the same support dialogs as local ones but never a Wi-Fi Direct
                // connection; only a printer that passes check 11 and fails check 10 is probed.
                case 3: //IP
                    connectionType = AnalyticsUtils.getConnectionType(getApplicationContext());
                    AnalyticsPreferences.saveConnectionPath(connectionType);
                    connectionMethod = AnalyticsData.CONNECTION_METHOD_MANUAL_IP;
                    if (!CheckSupportedPrinterHelper.getInstance().isSupported(
                            getApplicationContext(),
                            deviceName,
                            11)) {
                        if (CheckSupportedPrinterHelper.getInstance().isSupported(
                                getApplicationContext(),
                                deviceName,
                                10)) {
                            mCustomDialogManager.showDialog("dialog_guide_not_supported_to_smartpanel");
                        } else {
                            mCustomDialogManager.showDialog("dialog_guide_not_supported");
                            ManualInjector.getAnalyticsInstance().sendUnsupportedPrinter(ManualInjector.getUnsupportedPrinterModel(myPrinter));
                        }
                    } else if (CheckSupportedPrinterHelper.getInstance().isSupported(
                            getApplicationContext(),
                            deviceName,
                            10)) {
                        mCustomDialogManager.showDialog("dialog_guide_to_smartpanel");
                        msgObjCancelSmartPanel = msg.obj;
                    } else {
                        msg.what = PROBE_PRINTER;
                    }

                    BleWork.blePrinterCheckStop();
                    mHandler.sendMessageDelayed(msg,DELAY);
                    break;
                // Remote printers need no probe and are selected directly.
                default: //リモート or その他
                    msg.what = SELECT_PRINTER;
                    BleWork.blePrinterCheckStop();
                    mHandler.sendMessageDelayed(msg,DELAY);
                    break;
                }
            }
        });

        // Returning true on the local tab consumes the long-click so no context menu opens. Other
        // tabs record the index and return false so the registered context menu appears.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (1 == printer_location) {
                    return true;
                } else {
                    mDeletePos = position;
                    registerForContextMenu(mListView);
                }
                return false;
            }
        });

        // The add button is shown only on the remote and IP tabs. Each of them refuses a 33rd
        // entry: a size of 32 or more shows the limit dialog.
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(printer_location) {
                case 2: //リモート
                    if(mBuilder.getData().size() >= 32 ) {
                        new AlertDialog.Builder(mContext)
                                .setCancelable(false)
                                .setTitle(getString(R.string.epsonconnect_err_regist_remote_printer_max_size_title))
                                .setMessage(getString(R.string.epsonconnect_err_regist_remote_printer_max_size))
                                .setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return;
                    }

                    // リモートプリントの警告表示設定を取得
                    SharedPreferences prefs = getSharedPreferences("PREFS_EPSON_CONNECT", 0);
                    boolean isShowWarningMessage = prefs.getBoolean("ENABLE_SHOW_WARNING", true);
                    if (isShowWarningMessage) {
                        new AlertDialog.Builder(mContext)
                                .setCancelable(false)
                                .setMessage(getString(R.string.epsonconnect_str_remote_print_warning)+ "\n\n"
                                        + getString(R.string.epsonconnect_str_remote_print_warning2))
                                .setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Message msg = new Message();
                                        msg.what = EDIT_PRINTER;
                                        msg.obj = null;
                                        mHandler.sendMessage(msg);
                                    }
                                })
                                .setNegativeButton(getString(R.string.str_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        Message msg = new Message();
                        msg.what = EDIT_PRINTER;
                        msg.obj = null;
                        mHandler.sendMessage(msg);
                    }
                    break;

                case 3: //IP
                    if(mBuilder.getData().size() >= 32 ) {
                        new AlertDialog.Builder(mContext)
                                .setCancelable(false)
                                .setTitle(getString(R.string.epsonconnect_err_regist_remote_printer_max_size_title))
                                .setMessage(getString(R.string.epsonconnect_err_regist_remote_printer_max_size))
                                .setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return;
                    }
                    Message msg = new Message();
                    msg.what = EDIT_IPPRINTER;
                    msg.obj = null;
                    mHandler.sendMessage(msg);
                    break;
                }
            }
        });

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search is only possible on the local tab.
                if (1 == printer_location) {
                    mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER, DELAY);
                }
            }
        });

        // Switching to local stops any search before buildElements replaces the builder, then
        // schedules a fresh search.
        mLocalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(1 == printer_location) return;

                mAddButton.setVisibility(View.GONE);
                View view = mLayout.findViewById(R.id.empty);
                view.setVisibility(View.VISIBLE); 
                printer_location = 1;
                interruptSearch();

                buildElements();
                mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER, DELAY);
            }
        });

        // The old builder is refreshed before being replaced; the registered count is shown and
        // the search button, which displaySearchResult makes visible, is hidden again.
        mRemoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(2 == printer_location) return;

                printer_location = 2;
                interruptSearch();
                View view = mLayout.findViewById(R.id.empty);
                view.setVisibility(View.GONE); //0件表示を非表示
                mBuilder.refresh();
                buildElements();
                displaySearchResult(); //登録プリンター件数表示
                mSearchButton.setVisibility(View.GONE);
            }
        });

        mIpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(3 == printer_location) return;

                printer_location = 3;
                interruptSearch();
                View view = mLayout.findViewById(R.id.empty);
                view.setVisibility(View.GONE); //0件表示を非表示
                mBuilder.refresh();
                buildElements();
                displaySearchResult(); //検索結果表示
                mSearchButton.setVisibility(View.GONE);
            }
        });

    }

    //編集
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.str_edit_bookmark);
        menu.add(0, Menu_Delete, 0, R.string.str_delete);
        menu.add(0, Menu_Edit, 0, R.string.str_edit_bookmark);
    }

    //編集メニュー選択後のイベント
    public boolean onContextItemSelected(MenuItem item) {
        listItemIndex = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (listItemIndex == null) {
            return true;
        }

        switch (item.getItemId()) {
        case Menu_Delete:
            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            // OK is attached as the negative button and Cancel as the positive one; only OK posts
            // DELETE_PRINTER.
            ad.setCancelable(false)
                    .setTitle(getString(R.string.delete_file))
                    .setIcon(getResources().getDrawable(R.drawable.delete_file))
                    .setNegativeButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int whitch) {
                            final Message msg = mHandler.obtainMessage();
                            msg.what = DELETE_PRINTER;
                            mHandler.sendMessageDelayed(msg,DELAY);
                        }
                    })
                    .setPositiveButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int whitch) {
                        }
                    })
                    .show();
            break;
        case Menu_Edit:
            final Message msg = new Message();
            // Picks the remote or IP settings screen; the selected entry goes along so that screen
            // edits it instead of adding a new one.
            switch(printer_location) {
              case 2: //リモート
                  msg.what = EDIT_PRINTER;
                  break;
              case 3: //IP
                  msg.what = EDIT_IPPRINTER;
                  break;
            }
            msg.obj = mBuilder.getData().elementAt(mDeletePos);
            mHandler.sendMessage(msg);
            break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        closeGetSubsStatusTask();
        mBuilder.destructor();
        super.onDestroy();
    }

    /**
     *
     * 「もどる」ボタン押下時の処理
     *
     */
    @Override
    public void onBack(OnBackPressedCallback callback) {
        final EPPrinterManager pm = new EPPrinterManager(this);
        pm.rollbackRemotePrinterInfo();
        pm.rollbackIPPrinterInfo();
        finish();
    }

    /**
     *
     * Activity起動時処理
     *
     */
    @Override
    protected void onResume() {
        mActivityForegroundLifetime = true;
        super.onResume();
        EpLog.i(TAG, "onResume()");

        dismissPrinterNotFoundDialog();
        if (printer_location == 1) {

            mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER, 300);
            EpLog.d(TAG, "Send CHECK_PRINTER Message.");
        }

        if (printer_location == 1) {//ローカルの時
            // A null tag means no BLE scan has reported yet. callBackFuncs must run first because
            // it creates the mBleFind callback that blePrinterCheck uses.
            if( mBleButton.getTag() == null && BleWork.isStartBleProcess(MaintainPrinterSearchActivity.this, false)) {
                EpLog.e("blePrinterCheck");
                callBackFuncs();
                mBleWork.blePrinterCheck(mContext, mBleFind);
            }
        }
    }

    /**
     *
     *Activity操作停止時
     *
     */
    @Override
    protected void onPause() {
        EpLog.i();
        super.onPause();
        mActivityForegroundLifetime = false;
        interruptSearch();
        BleWork.blePrinterCheckStop();
        closeGetSubsStatusTask();
        removeAllDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop(){
        EpLog.i();
        super.onStop();
    }



    /**
     * The task shows the progress bar while running. When it finishes, the result is returned with
     * code 1 and the subscription flag, and the screen closes.
     */
    private GetSubscriptionStatusTask.Callback getSubsTaskCallback () {
        return new GetSubscriptionStatusTask.Callback() {

            @Override
            public void onStart() {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onGetSubsTaskFinished(boolean isSubscribed) {
                mProgressBar.setVisibility(View.GONE);
                final Intent intent = new Intent();
                intent.putExtra(SUBSCRIPTION_KEY_VALUE, isSubscribed);
                setResult(1, intent);
                mGetSubsStatusTask = null;
                finish();
            }
        };
    }

    /**
     * cancel(true) plus clearing the field means a callback from this task no longer reaches the
     * activity through this field.
     */
    private void closeGetSubsStatusTask() {
        if(mGetSubsStatusTask != null) {
            EpLog.d("check subscription", "closeTask = true");
            mGetSubsStatusTask.cancel(true);
            mGetSubsStatusTask = null;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning screen first stops the search, so no discovery results arrive while the
        // result is handled.
        interruptSearch();

        switch (requestCode) {

        // After saving a remote printer, the returned printer becomes current and is committed,
        // area info is removed, and the subscription check then finishes the screen.
        case 7: //リモートプリンター設定
            if (resultCode == RESULT_OK) {
                mBuilder.refresh();
                MyPrinter myPrinter = data.getParcelableExtra("my_printer");
                myPrinter.setCurPrinter(this);

                Utils.commitEPPrinterInfo(mContext);

                ExternalFileUtils.getInstance(this).removeAreaInfo();
                doCheckSubscriptionTask();
            }
            break;

        // The Wi-Fi Direct screen returns the printer as name, ip, id and serial_no extras, which
        // then go through the support checks.
        case 9: //Wi-Fi Directプリンター選択
            if (resultCode == RESULT_OK) {
                AnalyticsPreferences.saveConnectionPath(connectionType  = AnalyticsUtils.getConnectionType(getApplicationContext()));
                connectionMethod = AnalyticsData.CONNECTION_METHOD_LOCAL;
                mMaintainPrinterSearchActivityViewModel.deviceName = data.getStringExtra("name");
                final MyPrinter myPrinter = new MyPrinter(
                        data.getStringExtra("name"), data.getStringExtra("ip"), data.getStringExtra("id"), data.getStringExtra("serial_no"));

                if (!CheckSupportedPrinterHelper.getInstance().isSupported(
                        getApplicationContext(),
                        data.getStringExtra("name"),
                        11)) {
                    if (CheckSupportedPrinterHelper.getInstance().isSupported(
                            getApplicationContext(),
                            data.getStringExtra("name"),
                            10)) {
                        mCustomDialogManager.showDialog("dialog_guide_not_supported_to_smartpanel");
                    } else {
                        mCustomDialogManager.showDialog("dialog_guide_not_supported");
                        ManualInjector.getAnalyticsInstance().sendUnsupportedPrinter(ManualInjector.getUnsupportedPrinterModel(myPrinter));
                    }
                    // Clearing the flag here means an unsupported SimpleAP printer does not later
                    // trigger the P2P finish in onClickDialog.
                    isP2PNeedToShowDialog = false;
                    return;
                }

                boolean isBackFromManualIpDialog = data.getBooleanExtra("EXTRA_WIFI_DIRECT_MANUAL", false);

                Message msg = mHandler.obtainMessage();
                msg.obj = myPrinter; // used in PROBE_PRINTER
                // The smart-panel guide is shown only when the printer came from a SimpleAP tap or
                // the manual-IP path of that screen and check 10 passes; otherwise the printer is
                // probed.
                if ((isP2PNeedToShowDialog || isBackFromManualIpDialog) && CheckSupportedPrinterHelper.getInstance().isSupported(
                        getApplicationContext(),
                        data.getStringExtra("name"),
                        10)){
                    mCustomDialogManager.showDialog("dialog_guide_to_smartpanel");
                    msgObjCancelSmartPanel = msg.obj;
                    break;
                }
                msg.what = PROBE_PRINTER;
                mHandler.sendMessage(msg);

                data.getBooleanExtra("easysetup",false);
            } else {
                isFocused = true;
                mIsClickSelect = false;
            }
            break;

        // Returning from the BLE setup screen always finishes this screen, whatever the result
        // code.
        case BLE_SET_PRINTER: //Bluetooth経由のWi-Fi設定
            EpLog.i();
            finish();
            break;

        // The nearby-devices request follows the location result. Each rejection flag is passed
        // into later requests of the same kind.
        case 14: //位置情報の権限
            epson.print.Util.Utils.requestNearbyPermission(this, bRejectNearbyPermission);
            if (resultCode != RESULT_OK) {
                bRejectLocationPermission = true;
            }
            break;
        case 16: //近接デバイスの権限
            if (resultCode != RESULT_OK) {
                bRejectNearbyPermission = true;
            }
            break;
        // After saving an IP printer, the result goes through the same support checks. The raw
        // Intent is kept in the ViewModel because probePrinter, called now or later from the guide
        // dialog's negative button, rebuilds the printer from it.
        case 10: //IPプリンター設定
            if (resultCode == RESULT_OK) {
                AnalyticsPreferences.saveConnectionPath(connectionType  = AnalyticsUtils.getConnectionType(getApplicationContext()));
                connectionMethod = AnalyticsData.CONNECTION_METHOD_MANUAL_IP;
                mMaintainPrinterSearchActivityViewModel.deviceName = data.getStringExtra("name");
                final MyPrinter myPrinter = new MyPrinter(
                        data.getStringExtra("PRINTER_NAME"),
                        data.getStringExtra("PRINTER_IP"),
                        data.getStringExtra("PRINTER_ID"),
                        data.getStringExtra("PRINTER_SERIAL_NO"),
                        "", 3);
                mMaintainPrinterSearchActivityViewModel.myPrinter = myPrinter;

                if (!CheckSupportedPrinterHelper.getInstance().isSupported(
                        getApplicationContext(),
                        data.getStringExtra("PRINTER_NAME"),
                        11)) {
                    if (CheckSupportedPrinterHelper.getInstance().isSupported(
                            getApplicationContext(),
                            data.getStringExtra("PRINTER_NAME"),
                            10)) {
                        mCustomDialogManager.showDialog("dialog_guide_not_supported_to_smartpanel");
                    } else {
                        mCustomDialogManager.showDialog("dialog_guide_not_supported");
                        ManualInjector.getAnalyticsInstance().sendUnsupportedPrinter(ManualInjector.getUnsupportedPrinterModel(myPrinter));
                    }

                } else {
                    mMaintainPrinterSearchActivityViewModel.intentData = data;
                    if (CheckSupportedPrinterHelper.getInstance().isSupported(
                            getApplicationContext(),
                            data.getStringExtra("PRINTER_NAME"),
                            10)) {
                        // Tells onClickDialog that a negative answer should probe the stored IP
                        // printer instead of msgObjCancelSmartPanel.
                        mMaintainPrinterSearchActivityViewModel.isManualIPPrinterEdited = true;
                        mCustomDialogManager.showDialog("dialog_guide_to_smartpanel");
                        mBuilder.refresh();
                        break;
                    }
                    probePrinter();
                    mBuilder.refresh();
                    break;
                }
            } else {
                break;
            }
            break;
        }
    }


    /**
     * 登録プリンタ数表示
     */
    public void displaySearchResult() {
        if(!mIsClickSelect){
            if(mBuilder.getData().size() > 0) {
                // For Japanese the count string is set without format arguments; elsewhere the
                // count is filled in, for example 3 entries fill in 3.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPAN.getLanguage()) ||
                        Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage())) {
                    ((TextView) mLayout.findViewById(R.id.empty)).setText(getString(R.string.numberOfPrintersAvailable));
                } else {
                    ((TextView) mLayout.findViewById(R.id.empty)).setText(String.format(getString(R.string.numberOfPrintersAvailable), mBuilder.getData().size()));
                }
            } else {
                ((TextView) mLayout.findViewById(R.id.empty)).setText(R.string.str_printer_search_result_none);

                if (printer_location == 1 && mActivityForegroundLifetime) {
                    boolean isDirectPrint = WiFiDirectManager.getCurSSID(this) == null;
                    PrinterNotFoundDialogCreator.getPrinterNotFoundDialog(this,
                            isDirectPrint,
                            DIALOG_ID_PRINTER_NOT_FOUND_WITH_WEB_GUIDANCE)
                            .show(getSupportFragmentManager(), DIALOG_TAG_PRINTER_NOT_FOUND);
                }
            }
        }
        mProgressBar.setVisibility(View.GONE);
        searchButtonSetEnabled(true);
    }

    /**
     * Looks up the not-found dialog by its fragment tag, so one created in an earlier resume is
     * also found.
     */
    private void dismissPrinterNotFoundDialog() {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(DIALOG_TAG_PRINTER_NOT_FOUND);
        if (dialog != null) {
            dialog.dismiss();

        }
    }

    /**
     * Exceptions from dismissal are ignored so that onPause always goes on.
     */
    void removeAllDialog() {
        try {
            dismissPrinterNotFoundDialog();
        } catch (Exception e){}
    }

    /**
     * 印刷設定をクリア
     */
    private void clearPreference() {
        PrintSetting settings = new PrintSetting(this, null);
        settings.clearSettings();
    }

    //================== Search Thread ==================

    private static final int DIALOG_ID_PRINTER_NOT_FOUND_WITH_WEB_GUIDANCE = 1;
    private static final String DIALOG_TAG_PRINTER_NOT_FOUND = "printer_not_found_dialog";

    /**
     * Always makes the button visible as well; callers on remote and IP tabs hide it again.
     */
    public void searchButtonSetEnabled(boolean enabled) {
        mSearchButton.setVisibility(View.VISIBLE);

        if(enabled) {
            mSearchButton.setEnabled(true);
        } else {
            mSearchButton.setEnabled(false);
        }
    }

    /**
     * Starts a local search. It stops any previous one, clears both lists under mLock, and sets
     * the UI to searching. It then starts the Wi-Fi Direct scan (delayed 5000 ms when an SSID is
     * stored, immediately when Wi-Fi is on) and finally the blocking library search on a new
     * thread.
     */
    private void search() {
        interruptSearch();
        synchronized (mLock) {
            mBuilder.refresh();
            wiFiDirectPrinterListUtils.clearPrinterInfoList();
        }

        mIsClickSelect = false;
        isFinishSearchPrinter = false;
        searchButtonSetEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        ((TextView)mLayout.findViewById(R.id.empty)).setText(getString(R.string.searching_text));

        isFocused = true;

        if (WiFiDirectManager.getCurSSID(this) != null) {
            mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER_P2P, 5000);
            isSearchSimpleAp = true;
        } else if (WiFiDirectManager.isWifiEnabled(this)) {
            mHandler.sendEmptyMessage(SEARCH_PRINTER_P2P);
            isSearchSimpleAp = true;
        } else if (!bCheckWiFiStatus) {
            bCheckWiFiStatus = true;
            WiFiDirectManager.enableWiFi(this, -1);
            return;
        }
        WiFiDirectManager.setPriorityToSimpleAP(MaintainPrinterSearchActivity.this, true);

        // The library posts discovery results to mHandler, where case 0 reads their Bundle keys.
        mPrinter.getMEscpLib().setHanlder(mHandler);
        mSearchThread = new Thread() {
            @Override
            public void run() {
                synchronized (mLock) {
                    isFinishSearchPrinter = false;
                }

                // プリンタ検索実行
                mPrinter.doFindPrinter(EPS_PROTOCOL_ALL, 60);

                // If interruptSearch has already set the flag, no finish message is sent.
                // Otherwise FINISH_FIND_PRINTER is posted only when no SimpleAP scan is pending,
                // since the scan's end posts it otherwise.
                if (!isFinishSearchPrinter) {
                    synchronized (mLock) {
                        isFinishSearchPrinter = true;
                        if (!isSearchSimpleAp) {
                            mHandler.sendEmptyMessage(FINISH_FIND_PRINTER);
                        }
                    }
                }
            }
        };
        mSearchThread.start();
    }

    /**
     * Drops queued search, discovery-result and SimpleAP messages and stops the Wi-Fi Direct scan.
     * If a library search is running, it cancels it and waits for the thread. Runs on the calling
     * thread, so it blocks there while waiting.
     */
    private void interruptSearch() {
        EPLog.d(TAG, "interruptSearch()");
        mHandler.removeMessages(SEARCH_PRINTER);
        mHandler.removeMessages(SEARCH_PRINTER_P2P);
        mHandler.removeMessages(0); // プリンタ情報通知
        mHandler.removeMessages(FOUND_SIMPLEAP);

        synchronized (mLock) {
            if (searchWiFiDirectPrinter != null) {
                searchWiFiDirectPrinter.interrupt();
                searchWiFiDirectPrinter = null;
            }
            isSearchSimpleAp = false;

            // 検索終了済みならキャンセル不要
            if (isFinishSearchPrinter) {
                return;
            }

            isFinishSearchPrinter = true;
        }

        mPrinter.doCancelFindPrinter();

        if (null != mSearchThread && mSearchThread.isAlive()) {
            mSearchThread.interrupt();

            try {
                EPLog.d(TAG, "mSearchThread.join() enter");
                // Waits 1 s, then retries the cancel and another 1 s wait while the thread stays
                // RUNNABLE. counter reaches 61 after 61 retries, so the wait is capped at about 62
                // seconds.
                mSearchThread.join(1000);
                int counter = 0;
                while(Thread.State.RUNNABLE.equals(mSearchThread.getState())) {
                    if(counter++ > 60) {
                        EPLog.w(TAG, "mSearchThread.join() timeout");
                        break;
                    }
                    EPLog.d(TAG, "retry doCancelFindPrinter()");
                    mPrinter.doCancelFindPrinter();
                    mSearchThread.join(1000);
                }
                EPLog.d(TAG, "mSearchThread.join() leave");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mProgressBar.setVisibility(View.GONE);
    }

    //================== Search Thread ==================

    // Handlerのメッセージ種別
    private final int SEARCH_PRINTER = 1;
    private final int CANCEL_FIND_PRINTER = 2;
    private final int SELECT_PRINTER = 4;
    private final int FINISH_FIND_PRINTER = 5;
    private final int DELETE_PRINTER = 6;
    private final int EDIT_PRINTER = 7;
    private final int FOUND_SIMPLEAP = 8;
    private final int CONNECT_SIMPLEAP = 9;
    private final int EDIT_IPPRINTER = 10;
    private final int PROBE_PRINTER = 11;
    private final int PROBE_SCANNER = 12;
    private final int SEARCH_PRINTER_P2P = 13;

    private final int BLE_SET_PRINTER = 15;

    /**
     * Bundle keys read from discovery-result messages (what 0).
     */
    private final String PRINTER_INDEX = "index";
    private final String PRINTER_NAME = "name";
    private final String PRINTER_IP = "ip";
    private final String PRINTER_ID = "id";
    private final String PRINTER_SERIAL_NO = "serial_no";
    private final String PRINTER_COMMON_DEVICENAME = "common_devicename";

    /**
     * Handles every message for the screen on the looper from Utils.getAppropriateLooper.
     * Returning false passes each message on to Handler.handleMessage, which does nothing here.
     */
    Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            MyPrinter myPrinter;

            switch (msg.what) {
            // プリンタ情報通知
            case 0: {
                final Bundle printerData = msg.getData();
                if (printerData.getString(PRINTER_NAME) != null && printerData.getString(PRINTER_IP) != null
                        && printerData.getString(PRINTER_ID) != null) {
                    String commonDeviceName = printerData.getString(PRINTER_COMMON_DEVICENAME);
                    EpLog.d("commonDeviceName = " + commonDeviceName);
                    MyPrinter foundPrinter = new MyPrinter(printerData.getString(PRINTER_NAME),
                            printerData.getString(PRINTER_IP), printerData.getString(PRINTER_ID),
                            printerData.getString(PRINTER_SERIAL_NO));
                    foundPrinter.setCommonDeviceName(commonDeviceName);
                    if (!CheckSupportedPrinterHelper.getInstance().isSupported(
                            getApplicationContext(), printerData.getString(PRINTER_NAME), 11)
                            && !CheckSupportedPrinterHelper.getInstance().isSupported(
                            getApplicationContext(), printerData.getString(PRINTER_NAME), 10)) {
                        ManualInjector.getAnalyticsInstance().sendUnsupportedPrinter(ManualInjector.getUnsupportedPrinterModel(foundPrinter));
                        break;
                    }
                    wiFiDirectPrinterListUtils.addPrinter(foundPrinter,
                            Integer.valueOf(printerData.getString(PRINTER_INDEX)), foundPrinter.getIp(),
                            MacAddrUtils.getMacAddressFromPrinterId(foundPrinter.getPrinterId()));
                }
                break;
            }
            // A search request is dropped, not retried, while a probe task is running or outside
            // the local tab.
            case SEARCH_PRINTER:
                //ローカルプリンター検索かつプリンタープローブ処理が実行中でない場合のみ
                if (printer_location == 1) {
                    if (probePrinterThread != null && RxAsynctask.Status.RUNNING.equals(probePrinterThread.getStatus())) {
                        EPLog.d(TAG, "Cancel serch. probePrinterThread is running.");
                    }
                    else {
                        search();
                    }
                }
                break;
            case CANCEL_FIND_PRINTER:
                // Keeps the search going while Wi-Fi is on and a SimpleAP scan is pending.
                if (WiFiDirectManager.isWifiEnabled(getApplicationContext()) && isSearchSimpleAp) {
                    // SimpleAP検索中はキャンセルしない
                } else {
                    interruptSearch();
                }
                break;
            case SEARCH_PRINTER_P2P:
                // Results come back as FOUND_SIMPLEAP messages; a null task means no scan started,
                // so the flag is cleared to let the discovery thread post the finish message.
                searchWiFiDirectPrinter = WiFiDirectManager.searchWiFiDirectPrinter(MaintainPrinterSearchActivity.this,
                        mHandler, FOUND_SIMPLEAP, 60);
                if (searchWiFiDirectPrinter == null) {
                    isSearchSimpleAp = false;
                }
                break;
            case FOUND_SIMPLEAP:
                final Bundle data = msg.getData();
                // An empty Bundle marks the end of the scan. FINISH_FIND_PRINTER is posted here
                // only if the discovery thread is already done; otherwise the thread posts it,
                // since the flag is now false.
                if (data == null || data.isEmpty()) {
                    isSearchSimpleAp = false;
                    if (isFinishSearchPrinter) {
                        mHandler.sendEmptyMessage(FINISH_FIND_PRINTER);
                    }
                } else {
                    final String ssid = data.getString("ssid");
                    String name = data.getString("name");
                    final String macaddr = data.getString("addr_infra");
                    // The SSID stands in for a missing name and is used as the ip; the
                    // infrastructure MAC is used as the id, and the entry is added at index 0.
                    if (name == null) {
                        name = ssid;
                    }
                    final MyPrinter tmpPrinter = new MyPrinter(
                            name, ssid, macaddr, "");
                    wiFiDirectPrinterListUtils.addPrinter(tmpPrinter, 0, ssid, macaddr);
                }
                break;
            // Stops searching, then opens the IP printer settings screen with request code 10. An
            // empty PRINTER_KEY means adding a new printer.
            case EDIT_IPPRINTER:
                interruptSearch();
                myPrinter = null;
                if (msg.obj != null)
                    myPrinter = (MyPrinter) msg.obj;
                Intent ip_intent = new Intent(MaintainPrinterSearchActivity.this, ActivityIpPrinterSetting.class);
                Bundle ip_bundle = new Bundle();
                if (myPrinter != null && myPrinter.getPrinterId() != null) {
                    ip_bundle.putString("PRINTER_KEY", myPrinter.getPrinterId());
                } else {
                    ip_bundle.putString("PRINTER_KEY", "");
                }
                mDeletePos = -1;

                ip_intent.putExtras(ip_bundle);
                startActivityForResult(ip_intent, 10);
                break;
            // Stops searching, then opens the remote printer settings screen with request code 7.
            // An empty email address means adding a new printer.
            case EDIT_PRINTER:
                interruptSearch();
                myPrinter = null;
                if (msg.obj != null)
                    myPrinter = (MyPrinter) msg.obj;
                Intent intent = new Intent(MaintainPrinterSearchActivity.this, ActivityPrinterSetting.class);
                Bundle bundle = new Bundle();
                if (myPrinter != null && myPrinter.getEmailAddress() != null) {
                    bundle.putString("PRINTER_EMAIL_ADDRESS", myPrinter.getEmailAddress());
                } else {
                    bundle.putString("PRINTER_EMAIL_ADDRESS", "");
                }
                mDeletePos = -1;
                intent.putExtras(bundle);
                startActivityForResult(intent, 7);
                break;
            // プリンタ削除処理
            case DELETE_PRINTER:
                //削除するプリンターが選択されている場合
                if ((mDeletePos >= 0)) {
                    switch (printer_location) {
                    case 2: // リモート
                        final EPPrinterManager pm2 = new EPPrinterManager(mContext);
                        if (pm2.deleteRemotePrinterInfo(
                                ((MyPrinter) mBuilder.getData().elementAt(
                                        mDeletePos)).getEmailAddress())) {
                            clearPreference();
                            setResult(201);
                        }
                        BaseAdapter adapter2 =  mBuilder.getAdapter();
                        mBuilder.getData().remove(mDeletePos);
                        adapter2.notifyDataSetChanged();
                        break;
                    case 3: // IP
                        final EPPrinterManager pm3 = new EPPrinterManager(mContext);
                        if (pm3.deleteIpPrinterInfo(((MyPrinter) mBuilder.getData().elementAt(mDeletePos)).getPrinterId())) {
                            clearPreference();
                            setResult(201);
                        }
                        BaseAdapter adapter3 =  mBuilder.getAdapter();
                        mBuilder.getData().remove(mDeletePos);
                        adapter3.notifyDataSetChanged();
                        break;
                    }
                    displaySearchResult();

                    // プリンタ一覧更新
                    Utils.commitEPPrinterInfo(mContext);
                    if (printer_location != 1) {
                        mSearchButton.setVisibility(View.GONE);
                    }
                    mDeletePos = -1;
                }
                break;
            case FINISH_FIND_PRINTER:
                // The flag is already true here, so interruptSearch only drops queued messages and
                // stops the SimpleAP scan before the result is shown.
                interruptSearch();
                // 検索結果を表示
                displaySearchResult();
                break;
            // Final step of a selection: stop BLE and any search, make the printer current and
            // flag RE_SEARCH in the PrintSetting preferences. For local and IP it stores the Wi-Fi
            // Direct connection info keyed by the printer's MAC, or resets it; for remote it
            // removes area info. It then commits and starts the subscription check that closes the
            // screen.
            case SELECT_PRINTER:
                BleWork.blePrinterCheckStop();
                if (isFinishSearchPrinter == false || isSearchSimpleAp == true) {
                    EPLog.i(TAG, "cancelSearch for SELECT_PRINTER");
                    interruptSearch();
                }

                myPrinter = (MyPrinter) msg.obj;
                myPrinter.setCurPrinter(MaintainPrinterSearchActivity.this);

                Utils.savePref(getApplicationContext(), "PrintSetting", "RE_SEARCH", true);

                if ((printer_location == 1) ||
                        (printer_location == 3)) {
                    String curSsid = WiFiDirectManager.getCurConnectInfo(MaintainPrinterSearchActivity.this, MacAddrUtils.getMacAddressFromPrinterId(myPrinter.getPrinterId()));
                    if (curSsid != null) {
                        WiFiDirectManager.setConnectInfo(MaintainPrinterSearchActivity.this, curSsid, "printer", myPrinter.getName());
                    } else {
                        WiFiDirectManager.resetConnectInfo(MaintainPrinterSearchActivity.this, "printer");
                    }
                }

                //リモートプリンター選択時は地域情報を削除する
                if (printer_location == 2) {
                    ExternalFileUtils.getInstance(MaintainPrinterSearchActivity.this).removeAreaInfo();
                }

                Utils.commitEPPrinterInfo(mContext);

                doCheckSubscriptionTask();
                break;
            // プリンタ一覧選択処理
            case PROBE_PRINTER:
                final MyPrinter m = (MyPrinter) msg.obj;
                if (isFinishSearchPrinter == false) {
                    EPLog.i(TAG, "cancelSearch for PROBE_PRINTER");
                    interruptSearch();
                }

                probePrinterThread = new RxAsynctask<Void, Void, Integer>(){
                    @Override
                    protected void onPreExecute() {
                        if (progress == null) {
                            progress = new WorkingDialog(MaintainPrinterSearchActivity.this);
                        }
                        if (!progress.isShowing()) {
                            progress.show();
                        }
                    }

                    @Override
                    protected Integer doInBackground(Void... params) {
                        String curSsid = WiFiDirectManager.getCurConnectInfo(MaintainPrinterSearchActivity.this, MacAddrUtils.getMacAddressFromPrinterId(m.getPrinterId()));
                        // A local printer without stored Wi-Fi Direct info is addressed by its
                        // discovery index. Anything else is probed by id and ip and then used at
                        // index 0.
                        if ((printer_location == 1) &&
                                (curSsid == null)) {
                            // indexセット
                            mPrinter.setMSearchPos(m.getPrinterIndex());
                        } else {
                            // プリンタプローブ実行
                            int resProbePrinter = mPrinter.doProbePrinter(60, m.getPrinterId(),m.getIp(),3);
                            if (resProbePrinter != 0) {
                                return resProbePrinter;
                            }

                            mPrinter.setMSearchPos(0);
                        }

                        int supportedMediaErrorCode = 0;

                        int resSetPrinter = mPrinter.doSetPrinter();
                        if( resSetPrinter != 0 ) {
                            return resSetPrinter;
                        } else {
                            m.setLang(mPrinter.doGetLang());

                            {
                                ExternalFileUtils externalFileUtils = ExternalFileUtils.getInstance(MaintainPrinterSearchActivity.this);
                                externalFileUtils.createTempFolder(externalFileUtils.getSupportedMediaDir());

                                // 取得した対応メディア情報を外部ストレージに退避
                                supportedMediaErrorCode = mPrinter.getMEscpLib().epsWrapperGetSupportedMedia(ExternalFileUtils.getInstance(getApplicationContext()).getSupportedMediaDir());
                                // Supported-media data is written to the media folder and copied
                                // to its saved location. A copy failure is only logged and does
                                // not change the result code.
                                if(supportedMediaErrorCode != 0) return supportedMediaErrorCode;

                                File supportedMediaFile = externalFileUtils.getSupportedMedia();
                                File savedSupportedMediaFile = externalFileUtils.getSavedSupportedMedia();
                                try {
                                    Utils.copyFile(supportedMediaFile, savedSupportedMediaFile);
                                    EPLog.i(TAG, "Success epsWrapperGetSupportedMedia");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            {
                                ExternalFileUtils externalFileUtils = ExternalFileUtils.getInstance(MaintainPrinterSearchActivity.this);
                                File areaInfoFile = externalFileUtils.getAreaInfo();
                                File savedAreaInfoFile = externalFileUtils.getSavedAreaInfo();
                                try {
                                    Utils.copyFile(areaInfoFile, savedAreaInfoFile);
                                    EPLog.i(TAG, "Success copy AreaInfo");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        return supportedMediaErrorCode;
                    }

                    @Override
                    protected void onPostExecute(Integer resultCode) {
                        if (resultCode == 0) {
                            // The progress dialog stays up for PROBE_SCANNER, which runs for local
                            // printers and for IP printers that carry a scanner id; other printers
                            // are selected directly.
                            if ((m.getLocation() == 1) ||
                                (m.getLocation() == 3 && m.getScannerId() != null)) {
                                Message scannerMessage = mHandler.obtainMessage();
                                scannerMessage.what = PROBE_SCANNER;
                                scannerMessage.obj = m;
                                mHandler.sendMessage(scannerMessage);
                            } else {
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }

                                Message successMessage;
                                successMessage = mHandler.obtainMessage();
                                successMessage.what = SELECT_PRINTER;
                                successMessage.obj = (Object) m;
                                mHandler.sendMessage(successMessage);
                            }
                        } else {
                            // Error codes map to a body and title pair (index 0 and 1); codes
                            // missing from the table fall back to the not-implemented pair. Codes
                            // -1100 and -1000 get their own message, and isFocused is reset so
                            // another entry can be tapped.
                            Integer[] errMessage = MediaInfo.ErrorTable.getStringId(resultCode);

                            if (progress.isShowing()) {
                                progress.dismiss();
                            }

                            if (errMessage == null ) {
                                errMessage = new Integer[] {R.string.NOT_IMPLEMENT,	// メッセージ本文
                                                            R.string.NOT_IMPLEMENT_TITLE,
                                                            1};
                            }

                            if ( resultCode == -1100 || resultCode == -1000 ){
                                Utils.makeMessageBox(MaintainPrinterSearchActivity.this,
                                                    getString(R.string.epsonconnect_str_error_get_info_from_printer_title),
                                                    getString(R.string.epsonconnect_str_error_get_info_from_printer),
                                                    getString(R.string.str_ok)).show();
                            } else {
                                Utils.makeMessageBox(MaintainPrinterSearchActivity.this,
                                                    getString(errMessage[1]),
                                                    getString(errMessage[0]),
                                                    getString(R.string.str_ok)).show();
                            }
                            isFocused = true;
                        }
                    }

                }.execute();
                break;
            // Records scanner info for the selected printer. Driver init returning 0 continues,
            // -1050 continues without a later release, and any other code fails. Whatever the
            // outcome, SELECT_PRINTER follows, so a scanner failure never blocks printer
            // selection.
            case PROBE_SCANNER:
                final MyPrinter scannerPrinter = (MyPrinter)msg.obj;

                if (isFinishSearchPrinter == false) {
                    EPLog.i(TAG, "cancelSearch for PROBE_SCANNER");
                    interruptSearch();
                }

                new RxAsynctask<Void, Void, Boolean>(){
                    @Override
                    protected void onPreExecute() {
                        if (progress == null) {
                            progress = new WorkingDialog(MaintainPrinterSearchActivity.this);
                        }
                        if (!progress.isShowing()) {
                            progress.show();
                        }
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean isSuccess = false;
                        boolean isOpenResult = true;
                        switch (mScanner.escanWrapperInitDriver(MaintainPrinterSearchActivity.this)) {
                        case 0:
                            break;
                        case -1050:
                            isOpenResult = false;
                            break;
                        default:
                            return false;
                        }

                        try {
                            ScanSettingHelper.recodeScannerInfo(mScanner, getApplicationContext(), scannerPrinter);
                            isSuccess = true;
                        } catch (EscanLibException e) {
                            isSuccess = false;
                        } catch (IOException e) {
                            isSuccess = false;
                        } finally {
                            if (isOpenResult) {
                                mScanner.escanWrapperReleaseDriver();
                            }
                        }
                        return isSuccess;
                    }

                    @Override
                    protected void onPostExecute(Boolean isSuccess) {
                        if (progress.isShowing()) {
                            progress.dismiss();
                        }

                        Message successMessage;
                        successMessage = mHandler.obtainMessage();
                        successMessage.what = SELECT_PRINTER;
                        successMessage.obj = (Object) scannerPrinter;
                        mHandler.sendMessage(successMessage);
                    }

                }.execute();
                break;
            }

            return false;
        }
    });

    //================== Bluetooth Thread ==================
    private void callBackFuncs() {
        mBleFind = new BLEUtility.BleWorkCallback() {
            @Override
            public void call(Object obj) {
                ArrayList<BluetoothScanDevice> mDevicelist = (ArrayList<BluetoothScanDevice>) obj;
                EpLog.d(" ★★　mDevicelist "+ mDevicelist.size());
                ArrayList<BluetoothScanDevice> mDeviceDrop = printerCheckList(mDevicelist);

                if ((printer_location == 1) && mDeviceDrop.size() > 0) {
                    mBleButton.setVisibility(View.VISIBLE);
                }
                mBleButton.setTag(mDeviceDrop);
            }
        };
    }

    /**
     *
     * Bluetooth Check list printer name.
     *
     */
    private ArrayList<BluetoothScanDevice> printerCheckList(ArrayList<BluetoothScanDevice> scanList) {

        // Keeps every scanned device except one whose name equals the registered printer's name
        // and whose service UUID matches the constant, compared ignoring case.
        ArrayList<BluetoothScanDevice> cnList = new ArrayList<BluetoothScanDevice>();

        String InstallPrinter = "802a0000-4ef4-4e59-b573-2bed4a4ac159";

        for (int i = 0; i < scanList.size(); i ++) {
            BluetoothScanDevice cn = scanList.get(i);

            if (!(cn.getDeviceName().equals(printerName) &&
                    (cn.getServiceUuid()).equalsIgnoreCase(InstallPrinter))) {
                cnList.add(cn);
            }
        }

        return cnList;
    }


    //================== Bluetooth Thread ==================

    //================== Subscription Thred ==================

    private void doCheckSubscriptionTask() {
        // If a check is already running, only its callback is replaced, so it reports to this
        // activity; otherwise a new task starts. Either way, completion finishes the screen.
        EpLog.d("check subscription","REQUEST_CODE_SELECT_PRINTER started");
        EpLog.d("check subscription","REQUEST_CODE_SELECT_PRINTER mGetSubsStatusTask = "+mGetSubsStatusTask);
        if( GetSubscriptionStatusTask.isIsRunning(mGetSubsStatusTask) ) {
            EpLog.d("check subscription","REQUEST_CODE_SELECT_PRINTER isIsRunning = true");
            mGetSubsStatusTask.replaceCallback(getSubsTaskCallback());
        } else {
            EpLog.d("check subscription","REQUEST_CODE_SELECT_PRINTER isIsRunning = false");
            EpLog.d("check subscription","REQUEST_CODE_SELECT_PRINTER mGetSubsStatusTask = "+mGetSubsStatusTask);

            mGetSubsStatusTask = new GetSubscriptionStatusTask(getSubsTaskCallback());
            mGetSubsStatusTask.execute();
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(P2P_DIALOG_STATE, isP2PNeedToShowDialog);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isP2PNeedToShowDialog = savedInstanceState.getBoolean(P2P_DIALOG_STATE);
    }

    @Override
    public CustomDialog.Builder onCreateDialog(String dialogName) {
        return SmartPanelDialog.createDialog(dialogName, this);
    }

    @Override
    public void onClickDialog(String dialogName, int which) {
        SmartPanelDialog.clickDialog(dialogName, which,
                new SmartPanelDialogData(connectionMethod, AnalyticsData.FUNCTION_ID_PRINTER_LIST, mMaintainPrinterSearchActivityViewModel.myPrinter));
        isFocused = true;
        Message msg = mHandler.obtainMessage();
        switch (dialogName) {
            case "dialog_guide_to_smartpanel":
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (mMaintainPrinterSearchActivityViewModel.isManualIPPrinterEdited) {
                        mMaintainPrinterSearchActivityViewModel.isManualIPPrinterEdited = false;
                        probePrinter();
                        break;
                    }
                    MyPrinter myPrinter = (MyPrinter) msgObjCancelSmartPanel;
                    String printerIp = myPrinter.getIp();
                    if (WiFiControl.ConnectType.WiFiP2P.equals(WiFiDirectManager.getConnectType(MaintainPrinterSearchActivity.this, printerIp)) && isP2PNeedToShowDialog) {
                        isP2PNeedToShowDialog = false;
                        finish();
                    } else  if (!WiFiControl.ConnectType.NONE.equals(WiFiDirectManager.getConnectType(MaintainPrinterSearchActivity.this, printerIp))) {
                        interruptSearch();
                        WiFiDirectManager.connect(MaintainPrinterSearchActivity.this, printerIp, 9);
                    } else {
                        msg.what = PROBE_PRINTER;
                        msg.obj = msgObjCancelSmartPanel;
                        BleWork.blePrinterCheckStop();
                        mHandler.sendMessageDelayed(msg, DELAY);
                    }
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    SmartPanelDialog.intentToSmartPanel(this, mMaintainPrinterSearchActivityViewModel.myPrinter);
                    finish();
                }
                break;
            case "dialog_guide_not_supported_to_smartpanel":
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    SmartPanelDialog.intentToSmartPanel(this, mMaintainPrinterSearchActivityViewModel.myPrinter);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLocalNegativeCallback(int buttonId) {
        // nop
    }

    @Override
    public void onLocalPositiveCallback(int buttonId) {
        switch (buttonId) {
            case DIALOG_ID_PRINTER_NOT_FOUND_WITH_WEB_GUIDANCE:
                startActivity(PrinterNotFoundDialogCreator.getStartIntent(this));
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the IP printer from the Intent saved by onActivityResult case 10, so intentData
     * must be set before the call. The scanner id it copies decides whether PROBE_SCANNER runs
     * after a successful probe.
     */
    private void probePrinter(){
        final Message msg = mHandler.obtainMessage();
        MyPrinter tmpPrinter = new MyPrinter(mMaintainPrinterSearchActivityViewModel.intentData.getStringExtra("PRINTER_NAME"),
                mMaintainPrinterSearchActivityViewModel.intentData.getStringExtra("PRINTER_IP"),
                mMaintainPrinterSearchActivityViewModel.intentData.getStringExtra("PRINTER_ID"),
                mMaintainPrinterSearchActivityViewModel.intentData.getStringExtra("PRINTER_SERIAL_NO"),
                "",
                3);
        tmpPrinter.setScannerId(mMaintainPrinterSearchActivityViewModel.intentData.getStringExtra("SCAN_REFS_SCANNER_ID"));
        msg.obj = tmpPrinter;
        msg.what = PROBE_PRINTER;
        mHandler.sendMessage(msg);
    }

}
