/*
 * Lets the user pick a scanner and returns its scanner properties as the activity result. The
 * device comes either from a live local search or from a stored list of devices registered by IP
 * address. The local search runs the escan library's find on a background task while a Wi-Fi
 * Direct search runs in parallel. Both report to one main-thread Handler, and a pair of flags lets
 * whichever search ends last update the result text. Choosing a device passes through support and
 * smart-panel dialogs. It then either hands off to a Wi-Fi Direct connect screen or starts a task
 * that queries the scanner and finishes the activity. A single-permit semaphore ensures only one
 * background task uses the escan library at a time, and a back press must wait for that permit
 * before the driver is released.
 */
package epson.scan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.epson.iprint.prtlogger.di.ManualInjector;
import com.epson.iprint.prtlogger.helper.AnalyticsPreferences;
import com.epson.iprint.prtlogger.helper.AnalyticsUtils;
import com.epson.iprint.prtlogger.model.AnalyticsData;
import com.epson.iprint.prtlogger.model.SmartPanelDialogData;
import com.epson.mobilephone.common.wifidirect.ActivityWiFiDirectStart;
import com.epson.mobilephone.common.wifidirect.MacAddrUtils;
import com.epson.mobilephone.common.wifidirect.SearchWiFiDirectPrinterTask;
import com.epson.mobilephone.common.wifidirect.WiFiControl;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;
import com.epson.mobilephone.common.wifidirect.WiFiDirectPrinterListUtils;

import epson.common.CheckSupportedPrinterHelper;
import epson.common.RxAsynctask;
import epson.common.Utils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.common.dialog.smartpanel.SmartPanelDialog;
import epson.maintain.activity.PrinterNotFoundDialogCreator;
import epson.print.ActivityIACommon;
import epson.print.CustomLayoutDialogFragment;
import epson.print.CustomTitleDialogFragment;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.screen.ActivityIpPrinterSetting;
import epson.print.screen.WorkingDialog;
import epson.print.widgets.ListControlHelper;
import epson.print.widgets.PrinterInfoBuilder;
import epson.scan.lib.CancelableFind;
import epson.scan.lib.CancelablePropertyTaker;
import epson.scan.lib.EscanLibException;
import epson.scan.lib.escanLib;

import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Screen that owns the escan driver from onCreate until releaseAndFinish. It drives device search
 * and selection, and it receives results from the smart-panel dialogs and the not-found dialog
 * through the implemented callbacks.
 */
public class ScanSearchActivity extends ActivityIACommon implements CustomTitleDialogFragment.Callback, CustomDialog.DialogCallback, CustomDialog.ClickListener {
    /**
     * Id given to every not-found dialog built by getPrinterNotFoundDialog;
     * onLocalPositiveCallback acts only on this id.
     */
    private static final int DIALOG_ID_PRINTER_NOT_FOUND_WITH_WEB_GUIDANCE = 1;
    private static final String DIALOG_TAG_PRINTER_NOT_FOUND = "printer_not_found_dialog";
    /**
     * Item ids added in onCreateContextMenu and switched on in onContextItemSelected.
     */
    private static final int Menu_Delete = 1;
    private static final int Menu_Edit = 2;
    /**
     * Extra keys written by getStartIntent and read back in onCreate, so the two must stay in
     * step.
     */
    private static final String PARAM_KEY_SCANNER_ID = "scanner-id";
    private static final String PARAM_KEY_SCANNER_LOCATION = "scanner-location";
    private static final String PARAM_KEY_SCANNER_SSID = "scanner-ssid";
    private static final String TAG = "ScanSearch";
    // Serializes access to the escan library between the background tasks
    private static final Semaphore sEscanLibSemaphore;
    String connectionMethod;
    int connectionType;
    private AlertDialog errorDialog;
    private AdapterView.AdapterContextMenuInfo listItemIndex;
    /**
     * Set by a back press and read from background threads, so it is volatile. It makes the
     * handler drop search messages and makes the capability task stop at its next check.
     */
    private volatile boolean mActivityBackRequested;
    /**
     * True only between onResume and onPause. It keeps the not-found dialog from being shown while
     * the screen is not in the foreground.
     */
    private boolean mActivityForegroundLifetime;
    Button mAddButton;
    ScannerListAdapter mBuilder;
    private CustomDialogManager mCustomDialogManager;
    /**
     * Position saved by a long press and used by both delete and edit. It is reset to -1 once
     * used, and DELETE_PRINTER ignores negative values.
     */
    int mDeletePos;
    private escanLib mEscanLib;
    private FindScannerTask mFindScannerTask;
    private GetScannerCapabilityAndFinishTask mGetScannerCapabilityAndFinishTask;
    RadioButton mIpButton;
    ViewGroup mLayout;
    private TextView mListEmptyMessageTextView;
    private ListView mListView;
    RadioButton mLocalButton;
    private String mMyPrinterForSimpleApDisconnect;
    /**
     * True while the WorkingDialog of the capability task is up. onBack returns early while it is
     * set, so back presses are ignored during the query.
     */
    private volatile boolean mProgress;
    ProgressBar mProgressBar;
    WorkingDialog mProgressDialog;
    private ScanSearchActivityViewModel mScanSearchActivityViewModel;
    /**
     * Read by FindScannerTask in the background; interruptSearch sets it and search clears it
     * before starting a new find.
     */
    private volatile boolean mScannerFindCancelRequested;
    Button mSearchButton;
    private String mSimpleApSsid;
    TextView mTextDetail;
    View mWiFiSettingButton;
    private String scannerId;
    /**
     * Key of the entry to show as current in the IP list; it is only filled when the screen starts
     * in location 3.
     */
    private String scannerKey;
    /**
     * Selects the list mode: 1 is the local search list and 3 is the stored IP list. onCreate maps
     * a requested 0 to 1.
     */
    private int scanner_location;
    private TextView tvResult;
    private Context mContext = null;
    private boolean isJapaneseLocale = false;
    /**
     * False from the start of search until FindScannerTask ends. The end of the Wi-Fi Direct
     * search checks it so the result text is only updated once both searches are done.
     */
    private volatile boolean isFinishSearchScanner = true;
    private SearchWiFiDirectPrinterTask searchWiFiDirectPrinter = null;
    /**
     * Ensures search asks to enable Wi-Fi at most once per activity instance. Later searches with
     * Wi-Fi off go on with the escan find only.
     */
    private boolean bCheckWiFiStatus = false;
    /**
     * True while the Wi-Fi Direct search runs. It is cleared when that search ends or fails to
     * start, and FindScannerTask.onPostExecute defers the result update while it is true.
     */
    private volatile boolean isSearchSimpleAp = false;
    private String connectionInfo = null;
    WiFiDirectPrinterListUtils wiFiDirectPrinterListUtils = null;
    ListControlHelper helper = null;
    /**
     * Device remembered when the smart-panel offer is shown, so a negative answer in onClickDialog
     * can go on with that device.
     */
    private Object msgObjCancelSmartPanel = null;
    /**
     * Set when the tapped local entry is a simple AP device. It is saved across recreation and
     * decides whether a Wi-Fi Direct connect result still offers the smart panel.
     */
    private boolean isP2PNeedToShowDialog = false;
    private boolean bRejectLocationPermission = false;
    private boolean bRejectNearbyPermission = false;
    private boolean isSelected = false;
    /**
     * Guards item taps against double selection. It becomes false on a tap and is set back to true
     * by forceSetPrinterSearchEnd or by any smart-panel dialog click.
     */
    private Boolean isFocused = true;
    /**
     * Bundle keys of the ADD_SCANER message; the handler reads the same keys as literals.
     */
    private final String SCANER_NAME = "name";
    private final String SCANER_IP = "ip";
    private final String SCANER_ID = "id";
    private final String SCANER_INDEX = "index";
    private final String SCANER_LOCATION = "location";
    private final String COMMONDEVICENAME = "commonDeviceName";
    /**
     * Message codes for mHandler. CONNECT_SIMPLEAP and EDIT_IPPRINTER also serve as request codes
     * for startActivityForResult, so onActivityResult matches on them.
     */
    private final int SEARCH_SCANER = 1;
    private final int SELECT_SCANER = 4;
    private final int FINISH_FIND_SCANER = 5;
    private final int FOUND_SIMPLEAP = 6;
    private final int CONNECT_SIMPLEAP = 7;
    private final int ADD_SCANER = 8;
    private final int DELETE_PRINTER = 9;
    private final int EDIT_IPPRINTER = 10;
    private final int PROBE_SCANNER = 11;
    private final int SEARCH_PRINTER_P2P = 12;
    /**
     * Delay in milliseconds used when posting search, delete and similar messages.
     */
    private final int DELAY = 100;
    /**
     * Main-thread hub for search events. It receives messages from the escan find (via
     * setScanHandler and findScanner), from the Wi-Fi Direct search and from the UI. The callback
     * returns false in every path.
     */
    private Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // After finishing or a back press, late search messages are dropped, so nothing
            // touches the list or starts a new search while the screen is closing.
            if ((ScanSearchActivity.this.isFinishing() || ScanSearchActivity.this.mActivityBackRequested) && (message.what == SEARCH_SCANER || message.what == ADD_SCANER || message.what == FINISH_FIND_SCANER || message.what == FOUND_SIMPLEAP)) {
                return false;
            }
            switch (message.what) {
                case SEARCH_SCANER:
                    ScanSearchActivity.this.search();
                    break;
                // End of the escan find: it stops any remaining searching, then shows the count or
                // the not-found message.
                case FINISH_FIND_SCANER:
                    ScanSearchActivity.this.interruptSearch();
                    ScanSearchActivity.this.updateFindScannerResult();
                    break;
                // A bundle with data is one Wi-Fi Direct device to add. A null or empty bundle
                // marks the end of that search, and the result text is then updated only if the
                // escan find has already finished.
                case FOUND_SIMPLEAP:
                    Bundle data = message.getData();
                    if (data != null && !data.isEmpty()) {
                        String ssid = data.getString("ssid");
                        String name = data.getString("name");
                        String addrInfra = data.getString("addr_infra");
                        if (name == null) {
                            name = ssid;
                        }
                        MyPrinter myPrinter = new MyPrinter(name, ssid, addrInfra, "");
                        ScanSearchActivity.this.wiFiDirectPrinterListUtils.addPrinter(myPrinter, 0, ssid, addrInfra);
                        break;
                    } else {
                        ScanSearchActivity.this.isSearchSimpleAp = false;
                        if (ScanSearchActivity.this.isFinishSearchScanner) {
                            ScanSearchActivity.this.updateFindScannerResult();
                        }
                        break;
                    }
                // Device found by the escan find. It is ignored outside the local list and when
                // the name is null.
                case ADD_SCANER:
                    if (ScanSearchActivity.this.scanner_location != 1) {
                        break;
                    } else {
                        Bundle data2 = message.getData();
                        if (data2.getString("name") != null) {
                            MyPrinter myPrinter2 = new MyPrinter(data2.getString("name"), data2.getString("ip"), "", "");
                            myPrinter2.setScannerId(data2.getString("id"));
                            myPrinter2.setCommonDeviceName(data2.getString("commonDeviceName"));
                            // Only devices that pass one of the two support checks are listed,
                            // keyed by IP and by the MAC taken from the scanner id; others are
                            // only reported to analytics.
                            if (CheckSupportedPrinterHelper.getInstance().isSupported(ScanSearchActivity.this.mContext, data2.getString("name"), 11) || CheckSupportedPrinterHelper.getInstance().isSupported(ScanSearchActivity.this.mContext, data2.getString("name"), 10)) {
                                ScanSearchActivity.this.wiFiDirectPrinterListUtils.addPrinter(myPrinter2, 0, myPrinter2.getIp(), MacAddrUtils.getMacAddressFromScannerId(myPrinter2.getScannerId()));
                                break;
                            } else {
                                ManualInjector.getAnalyticsInstance().sendUnsupportedPrinter(ManualInjector.getUnsupportedPrinterModel(myPrinter2));
                                break;
                            }
                        }
                    }
                    break;
                // Deletion is confirmed through the context menu. Only location 3 removes the
                // stored IP entry and the row, and the position is cleared in either case.
                case DELETE_PRINTER:
                    if (ScanSearchActivity.this.mDeletePos >= 0) {
                        if (ScanSearchActivity.this.scanner_location == 3) {
                            new EPPrinterManager(ScanSearchActivity.this.mContext).deleteIpPrinterInfo(((MyPrinter) ScanSearchActivity.this.mBuilder.getData().elementAt(ScanSearchActivity.this.mDeletePos)).getPrinterId());
                            BaseAdapter adapter = ScanSearchActivity.this.mBuilder.getAdapter();
                            ScanSearchActivity.this.mBuilder.getData().remove(ScanSearchActivity.this.mDeletePos);
                            adapter.notifyDataSetChanged();
                        }
                        ScanSearchActivity.this.mDeletePos = -1;
                    }
                    break;
                // Opens the IP device editor. A null obj, or a device without an id, passes an
                // empty key, which the add button uses to create a new entry.
                case EDIT_IPPRINTER:
                    ScanSearchActivity.this.interruptSearch();
                    MyPrinter myPrinter3 = message.obj != null ? (MyPrinter) message.obj : null;
                    Intent intent = new Intent(ScanSearchActivity.this, ActivityIpPrinterSetting.class);
                    Bundle bundle = new Bundle();
                    if (myPrinter3 != null && myPrinter3.getPrinterId() != null) {
                        bundle.putString("PRINTER_KEY", myPrinter3.getPrinterId());
                    } else {
                        bundle.putString("PRINTER_KEY", "");
                    }
                    ScanSearchActivity.this.mDeletePos = -1;
                    intent.putExtras(bundle);
                    ScanSearchActivity.this.startActivityForResult(intent, EDIT_IPPRINTER);
                // The EDIT_IPPRINTER case has no break of its own and falls into this shared
                // break; CONNECT_SIMPLEAP itself needs no handling here.
                case CONNECT_SIMPLEAP:
                default:
                    break;
                case PROBE_SCANNER:
                    break;
                // Starts the Wi-Fi Direct search that reports each device and its end as
                // FOUND_SIMPLEAP. If it cannot start, the flag is cleared so the escan find's end
                // updates the result alone.
                case SEARCH_PRINTER_P2P:
                    ScanSearchActivity.this.searchWiFiDirectPrinter = WiFiDirectManager.searchWiFiDirectPrinter(ScanSearchActivity.this, ScanSearchActivity.this.mHandler, FOUND_SIMPLEAP, 60);
                    if (ScanSearchActivity.this.searchWiFiDirectPrinter == null) {
                        ScanSearchActivity.this.isSearchSimpleAp = false;
                    }
                    break;
            }
            return false;
        }
    });
    /**
     * Extra names of the result intent that onActivityResult turns into a MyPrinter.
     */
    private final String PRINTER_NAME = "name";
    private final String PRINTER_IP = "ip";
    private final String PRINTER_ID = "id";
    private final String PRINTER_SERIAL = "serial";

    /**
     * Startup order matters here. The layout is inflated before addWiFiSetupButton looks up its
     * view, and setContentView comes before buildElements because that method uses the activity's
     * findViewById. tvResult is bound before buildElements changes its visibility. The search
     * itself does not start here; onResume posts it.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Japanese locale switches the Wi-Fi button text here; updateFindScannerResult repeats the
        // same check for the count text.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPAN.getLanguage()) || Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage())) {
            this.isJapaneseLocale = true;
        } else {
            this.isJapaneseLocale = false;
        }
        this.mLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.search_printer_layout, null);
        this.mCustomDialogManager = CustomDialogManager.initDialog(this);
        // Must run before buildElements, which sets the visibility of mWiFiSettingButton.
        addWiFiSetupButton();
        this.mEscanLib = new escanLib();
        this.mEscanLib.escanWrapperInitDriver(this);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        this.scanner_location = extras.getInt("scanner-location");
        // The requested value is kept because a requested 0 becomes list mode 1 but still reads
        // the scanner id and SSID extras.
        int requestedLocation = this.scanner_location;
        if (requestedLocation == 0) {
            this.scanner_location = 1;
        }
        // For the IP list the scanner-id extra names the stored entry to mark. For the other modes
        // it is the scanner id and is paired with the SSID extra.
        if (requestedLocation != 3) {
            this.scannerId = extras.getString("scanner-id");
            this.connectionInfo = extras.getString("scanner-ssid");
        } else {
            this.scannerKey = extras.getString("scanner-id");
        }
        setContentView(this.mLayout);
        this.tvResult = (TextView) this.mLayout.findViewById(R.id.empty);
        this.tvResult.setText(getString(R.string.lbl_scanner_search_processing));
        this.mListEmptyMessageTextView = (TextView) this.mLayout.findViewById(R.id.list_empty_message);
        this.mListView = (ListView) this.mLayout.findViewById(android.R.id.list);
        EPLog.i("epson.scan.activity.ScanSearchActivity", "builElements");
        buildElements();
        setNotFoundPrinterButton();
        setActionBar(R.string.title_addprint, true);
        ViewUtils.setWindowInsets(this);
        this.mContext = this;
        this.isFocused = true;
        // The view model keeps the chosen device, name, editor result intent and edit flag that
        // the dialog callbacks read later.
        this.mScanSearchActivityViewModel = new ViewModelProvider(this).get(ScanSearchActivityViewModel.class);
        epson.print.Util.Utils.requestLocationPermission(this, this.bRejectLocationPermission);
    }

    /**
     * The help link under the list opens the same not-found guidance screen as the dialog's
     * positive button.
     */
    private void setNotFoundPrinterButton() {
        this.mLayout.findViewById(R.id.not_found_printer_epsonsn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanSearchActivity.this.startActivity(PrinterNotFoundDialogCreator.getStartIntent(ScanSearchActivity.this.getApplicationContext()));
            }
        });
    }

    /**
     * Button that opens the Wi-Fi Direct setup screen with request code CONNECT_SIMPLEAP; the
     * result comes back to onActivityResult.
     */
    void addWiFiSetupButton() {
        this.mWiFiSettingButton = this.mLayout.findViewById(R.id.rlWifiSettings);
        if (this.isJapaneseLocale) {
            ((TextView) this.mWiFiSettingButton).setText(R.string.str_goto_wifidirect_settings);
        } else {
            ((TextView) this.mWiFiSettingButton).setText(R.string.str_wifidirect_settings);
        }
        this.mWiFiSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanSearchActivity.this.startWifiPrinterSelect();
            }
        });
    }

    private void startWifiPrinterSelect() {
        Intent intent = new Intent(this, ActivityWiFiDirectStart.class);
        startActivityForResult(intent, CONNECT_SIMPLEAP);
    }

    /**
     * Rebuilds the list for the current scanner_location and is called again on each tab switch.
     * Each call replaces mBuilder and its adapter, and then attaches all listeners again.
     */
    private void buildElements() {
        this.mLocalButton = (RadioButton) this.mLayout.findViewById(R.id.btn_local);
        this.mIpButton = (RadioButton) this.mLayout.findViewById(R.id.btn_ip);
        this.mSearchButton = (Button) this.mLayout.findViewById(R.id.function_button);
        this.mProgressBar = (ProgressBar) this.mLayout.findViewById(R.id.progress_bar);
        this.mAddButton = (Button) this.mLayout.findViewById(R.id.edit_button);
        this.mTextDetail = (TextView) this.mLayout.findViewById(R.id.detail);
        this.mTextDetail.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_remote).setVisibility(View.GONE);
        this.mIpButton.setBackground(getResources().getDrawable(R.drawable.printer_selector_background_remote));
        this.mLayout.findViewById(R.id.ble_wifi_setting).setVisibility(View.GONE);
        Utils.setDrawble2TextView(this, this.mLocalButton, R.drawable.printer_selector_icon_local);
        Utils.setDrawble2TextView(this, this.mIpButton, R.drawable.printer_selector_icon_ip);
        TextView textView = null;
        // Local mode shows the search controls, starts with the search button disabled until a
        // search ends, and binds the Wi-Fi Direct list helper to the same data the adapter shows.
        if (this.scanner_location != 3) {
            this.mListView.setEmptyView(null);
            this.mListEmptyMessageTextView.setText((CharSequence) null);
            this.mListEmptyMessageTextView.setVisibility(View.GONE);
            this.mAddButton.setVisibility(View.GONE);
            this.mSearchButton.setVisibility(View.VISIBLE);
            searchButtonSetEnabled(false);
            this.mProgressBar.setVisibility(View.VISIBLE);
            this.tvResult.setVisibility(View.VISIBLE);
            this.mWiFiSettingButton.setVisibility(View.VISIBLE);
            this.mBuilder = new ScannerListAdapter(this, this.mLayout, 2);
            this.mBuilder.setResource(WiFiDirectPrinterListUtils.getCurPrinterString(this, this.scannerId, this.connectionInfo));
            this.helper = new ListControlHelper((PrinterInfoBuilder) this.mBuilder.getBuilder());
            this.wiFiDirectPrinterListUtils = new WiFiDirectPrinterListUtils(this, this.mBuilder.getData(), this.helper, this.connectionInfo);
            this.mLocalButton.setChecked(true);
            this.mTextDetail.setText(R.string.str_detailtext_local_scan);
            this.mLayout.findViewById(R.id.not_found_printer_epsonsn).setVisibility(View.VISIBLE);
        } else {
            // IP mode shows the add button and an empty-list message instead of the search
            // controls, and it has no Wi-Fi Direct helper.
            this.mListEmptyMessageTextView.setText(R.string.printer_list_empty_message);
            textView = this.mListEmptyMessageTextView;
            this.mAddButton.setVisibility(View.VISIBLE);
            this.mSearchButton.setVisibility(View.GONE);
            this.mProgressBar.setVisibility(View.GONE);
            this.tvResult.setVisibility(View.GONE);
            this.mWiFiSettingButton.setVisibility(View.GONE);
            this.mBuilder = new ScannerListAdapter(this, this.mLayout, 1);
            this.mBuilder.setResource(this.scannerKey);
            this.mIpButton.setChecked(true);
            this.mTextDetail.setText(R.string.str_detailtext_ip_scan);
            this.mLayout.findViewById(R.id.not_found_printer_epsonsn).setVisibility(View.GONE);
        }
        // build creates the views and refresh loads the data; the empty view is set only in IP
        // mode, since textView stays null otherwise.
        this.mBuilder.build();
        this.mBuilder.refresh();
        this.mListView.setEmptyView(textView);
        // A tap runs the chosen entry through support checks. It then offers the smart panel,
        // hands off to a Wi-Fi Direct connect, or starts the capability query, and each path ends
        // with a return.
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!ScanSearchActivity.this.isFocused.booleanValue()) {
                    return;
                }
                ScanSearchActivity.this.isFocused = false;
                MyPrinter myPrinter = (MyPrinter) ScanSearchActivity.this.mBuilder.getData().elementAt(position);
                String name = myPrinter.getName();
                ScanSearchActivity.this.mScanSearchActivityViewModel.deviceName = name;
                ScanSearchActivity.this.mScanSearchActivityViewModel.myPrinter = myPrinter;
                // Locations other than 1 and 3 skip all checks and go straight to the capability
                // query.
                int location = ScanSearchActivity.this.scanner_location;
                if (location != 1) {
                    if (location != 3) {
                        myPrinter.setLocation(ScanSearchActivity.this.scanner_location);
                        ScanSearchActivity.this.mSimpleApSsid = ScanSearchActivity.this.getSimpleApSsid(myPrinter);
                        ScanSearchActivity.this.startGetCapabilityAndFinishTask(myPrinter);
                        return;
                    }
                    ScanSearchActivity.this.connectionType = AnalyticsUtils.getConnectionType(ScanSearchActivity.this.getApplicationContext());
                    AnalyticsPreferences.saveConnectionPath(ScanSearchActivity.this.connectionType);
                    ScanSearchActivity.this.connectionMethod = AnalyticsData.CONNECTION_METHOD_MANUAL_IP;
                    // In the IP list an entry failing the first check gets one of two
                    // not-supported dialogs. An entry passing both checks is offered the smart
                    // panel, and the entry is kept for a negative answer.
                    if (!CheckSupportedPrinterHelper.getInstance().isSupported(ScanSearchActivity.this.getApplicationContext(), name, 11)) {
                        if (!CheckSupportedPrinterHelper.getInstance().isSupported(ScanSearchActivity.this.getApplicationContext(), name, 10)) {
                            ScanSearchActivity.this.mCustomDialogManager.showDialog("dialog_guide_not_supported");
                            ManualInjector.getAnalyticsInstance().sendUnsupportedPrinter(ManualInjector.getUnsupportedPrinterModel(myPrinter));
                            return;
                        }
                        ScanSearchActivity.this.mCustomDialogManager.showDialog("dialog_guide_not_supported_to_smartpanel");
                        return;
                    }
                    if (CheckSupportedPrinterHelper.getInstance().isSupported(ScanSearchActivity.this.getApplicationContext(), name, 10)) {
                        ScanSearchActivity.this.mCustomDialogManager.showDialog("dialog_guide_to_smartpanel");
                        ScanSearchActivity.this.msgObjCancelSmartPanel = myPrinter;
                        return;
                    }
                    String ip = myPrinter.getIp();
                    // A device that needs a Wi-Fi Direct connection stops the search first. The
                    // connect screen's result then resumes the flow in onActivityResult under
                    // CONNECT_SIMPLEAP.
                    if (!WiFiControl.ConnectType.NONE.equals(WiFiDirectManager.getConnectType(ScanSearchActivity.this, ip))) {
                        ScanSearchActivity.this.interruptSearch();
                        WiFiDirectManager.connect(ScanSearchActivity.this, ip, CONNECT_SIMPLEAP);
                        return;
                    } else {
                        myPrinter.setLocation(ScanSearchActivity.this.scanner_location);
                        ScanSearchActivity.this.mSimpleApSsid = ScanSearchActivity.this.getSimpleApSsid(myPrinter);
                        ScanSearchActivity.this.startGetCapabilityAndFinishTask(myPrinter);
                        return;
                    }
                }
                // Local list path: analytics records a local connection, and simple AP entries
                // skip the support checks, which are done after the connect instead.
                ScanSearchActivity.this.connectionType = AnalyticsUtils.getConnectionType(ScanSearchActivity.this.getApplicationContext());
                AnalyticsPreferences.saveConnectionPath(ScanSearchActivity.this.connectionType);
                ScanSearchActivity.this.connectionMethod = AnalyticsData.CONNECTION_METHOD_LOCAL;
                ScanSearchActivity.this.isP2PNeedToShowDialog = WiFiControl.isSimpleAP(name);
                if (!ScanSearchActivity.this.isP2PNeedToShowDialog) {
                    if (!CheckSupportedPrinterHelper.getInstance().isSupported(ScanSearchActivity.this.getApplicationContext(), name, 11)) {
                        if (CheckSupportedPrinterHelper.getInstance().isSupported(ScanSearchActivity.this.getApplicationContext(), name, 10)) {
                            ScanSearchActivity.this.mCustomDialogManager.showDialog("dialog_guide_not_supported_to_smartpanel");
                            return;
                        }
                        ScanSearchActivity.this.mCustomDialogManager.showDialog("dialog_guide_not_supported");
                        ManualInjector.getAnalyticsInstance().sendUnsupportedPrinter(ManualInjector.getUnsupportedPrinterModel(myPrinter));
                        return;
                    }
                    if (CheckSupportedPrinterHelper.getInstance().isSupported(ScanSearchActivity.this.getApplicationContext(), name, 10)) {
                        ScanSearchActivity.this.mCustomDialogManager.showDialog("dialog_guide_to_smartpanel");
                        ScanSearchActivity.this.msgObjCancelSmartPanel = myPrinter;
                        return;
                    }
                }
                // Same connect-or-query step as the IP branch, shared by simple AP entries and
                // supported local entries.
                String ip2 = myPrinter.getIp();
                if (!WiFiControl.ConnectType.NONE.equals(WiFiDirectManager.getConnectType(ScanSearchActivity.this, ip2))) {
                    ScanSearchActivity.this.interruptSearch();
                    WiFiDirectManager.connect(ScanSearchActivity.this, ip2, CONNECT_SIMPLEAP);
                    return;
                }
                myPrinter.setLocation(ScanSearchActivity.this.scanner_location);
                ScanSearchActivity.this.mSimpleApSsid = ScanSearchActivity.this.getSimpleApSsid(myPrinter);
                ScanSearchActivity.this.startGetCapabilityAndFinishTask(myPrinter);
            }
        });
        // In the local list a long press is consumed and no menu opens. Otherwise the position is
        // saved and returning false lets the context menu show.
        this.mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (ScanSearchActivity.this.scanner_location == 1) {
                    return true;
                }
                ScanSearchActivity.this.mDeletePos = position;
                ScanSearchActivity.this.registerForContextMenu(ScanSearchActivity.this.mListView);
                return false;
            }
        });
        // Adds an IP device through the editor. Once the list holds 32 entries only a notice is
        // shown and no editor opens.
        this.mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ScanSearchActivity.this.scanner_location != 3) {
                    return;
                }
                if (ScanSearchActivity.this.mBuilder.getData().size() >= 32) {
                    new AlertDialog.Builder(ScanSearchActivity.this.mContext).setCancelable(false).setTitle(ScanSearchActivity.this.getString(R.string.epsonconnect_err_regist_remote_printer_max_size_title)).setMessage(ScanSearchActivity.this.getString(R.string.epsonconnect_err_regist_remote_printer_max_size)).setPositiveButton(ScanSearchActivity.this.getString(R.string.str_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                    return;
                }
                Message message = new Message();
                message.what = EDIT_IPPRINTER;
                message.obj = null;
                ScanSearchActivity.this.mHandler.sendMessage(message);
            }
        });
        // The search is posted instead of called so it runs after the click returns; search itself
        // stops any search in progress.
        this.mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanSearchActivity.this.mHandler.sendEmptyMessageDelayed(SEARCH_SCANER, DELAY);
            }
        });
        // Switching tabs rebuilds the list. Moving to the local list posts a new search, while
        // moving to the IP list stops the current one first.
        this.mLocalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ScanSearchActivity.this.scanner_location == 1) {
                    return;
                }
                ScanSearchActivity.this.scanner_location = 1;
                ScanSearchActivity.this.buildElements();
                ScanSearchActivity.this.mHandler.sendEmptyMessageDelayed(SEARCH_SCANER, DELAY);
            }
        });
        this.mIpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ScanSearchActivity.this.scanner_location == 3) {
                    return;
                }
                ScanSearchActivity.this.interruptSearch();
                ScanSearchActivity.this.scanner_location = 3;
                ScanSearchActivity.this.buildElements();
            }
        });
    }

    /**
     * Menu shown after a long press on an IP list entry; its items are handled in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.str_edit_bookmark);
        contextMenu.add(0, Menu_Delete, 0, R.string.str_delete);
        contextMenu.add(0, Menu_Edit, 0, R.string.str_edit_bookmark);
    }

    /**
     * A null menu info is treated as handled with no action. Both items use mDeletePos from the
     * long press rather than the menu info's position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        this.listItemIndex = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (this.listItemIndex == null) {
            return true;
        }
        switch (menuItem.getItemId()) {
            case Menu_Delete:
                // The confirm action sits on the negative button and posts DELETE_PRINTER; the
                // positive button cancels and does nothing.
                new AlertDialog.Builder(this.mContext).setCancelable(false).setTitle(getString(R.string.delete_file)).setIcon(getResources().getDrawable(R.drawable.delete_file)).setNegativeButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Message message = ScanSearchActivity.this.mHandler.obtainMessage();
                        message.what = DELETE_PRINTER;
                        ScanSearchActivity.this.mHandler.sendMessageDelayed(message, DELAY);
                    }
                }).setPositiveButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
                return true;
            case Menu_Edit:
                Message message = new Message();
                if (this.scanner_location == 3) {
                    message.what = EDIT_IPPRINTER;
                }
                // Passes the long-pressed device so EDIT_IPPRINTER can open the editor on its id.
                message.obj = this.mBuilder.getData().elementAt(this.mDeletePos);
                this.mHandler.sendMessage(message);
                return true;
            default:
                return true;
        }
    }

    /**
     * Stops the searches before the adapter is torn down, so pending search messages are removed
     * first.
     */
    @Override
    protected void onDestroy() {
        EPLog.i("epson.scan.activity.ScanSearchActivity", "Destroy search screen");
        interruptSearch();
        this.mBuilder.destructor();
        super.onDestroy();
    }

    /**
     * A free permit means no background task holds the escan library, so the driver can be
     * released at once. Otherwise the search is stopped and CancelWaitTask waits for the permit
     * before finishing.
     */
    @Override
    public void onBack(OnBackPressedCallback onBackPressedCallback) {
        if (this.mProgress) {
            return;
        }
        this.mActivityBackRequested = true;
        if (sEscanLibSemaphore.availablePermits() > 0) {
            releaseAndFinish();
            return;
        }
        interruptSearch();
        new CancelWaitTask().execute(new Void[0]);
    }

    /**
     * Releases the driver created in onCreate and finishes with RESULT_CANCELED; both back paths
     * end here.
     */
    private void releaseAndFinish() {
        this.mEscanLib.escanWrapperReleaseDriver();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Handles results from the Wi-Fi Direct connect screen, the IP editor and two
     * permission-related requests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // With no data, request code 14 goes on to ask for the nearby permission and notes a
        // non-OK result as a location rejection. Code 16 notes a non-OK result as a nearby
        // rejection. Any other code only re-enables selection.
        if (intent == null) {
            if (requestCode != 14) {
                if (requestCode != 16) {
                    forceSetPrinterSearchEnd();
                    return;
                } else {
                    if (resultCode != RESULT_OK) {
                        this.bRejectNearbyPermission = true;
                        return;
                    }
                    return;
                }
            }
            epson.print.Util.Utils.requestNearbyPermission(this, this.bRejectNearbyPermission);
            if (resultCode != RESULT_OK) {
                this.bRejectLocationPermission = true;
                return;
            }
            return;
        }
        // Built from the name, ip, id and serial extras for use in either branch below.
        MyPrinter myPrinter = new MyPrinter(intent.getStringExtra("name"), intent.getStringExtra("ip"), intent.getStringExtra("id"), intent.getStringExtra("serial"));
        // After a Wi-Fi Direct connect a non-OK result re-enables selection. An OK result sets
        // isSelected so onResume does not start a new search, then runs the support checks that
        // simple AP taps skipped.
        if (requestCode == CONNECT_SIMPLEAP) {
            if (resultCode != RESULT_OK) {
                forceSetPrinterSearchEnd();
                return;
            }
            this.connectionType = AnalyticsUtils.getConnectionType(getApplicationContext());
            AnalyticsPreferences.saveConnectionPath(this.connectionType);
            this.connectionMethod = AnalyticsData.CONNECTION_METHOD_LOCAL;
            this.isSelected = true;
            intent.getBooleanExtra("easysetup", false);
            this.mScanSearchActivityViewModel.deviceName = intent.getStringExtra("name");
            if (!CheckSupportedPrinterHelper.getInstance().isSupported(getApplicationContext(), intent.getStringExtra("name"), 11)) {
                if (CheckSupportedPrinterHelper.getInstance().isSupported(getApplicationContext(), intent.getStringExtra("name"), 10)) {
                    this.mCustomDialogManager.showDialog("dialog_guide_not_supported_to_smartpanel");
                } else {
                    this.mCustomDialogManager.showDialog("dialog_guide_not_supported");
                    ManualInjector.getAnalyticsInstance().sendUnsupportedPrinter(ManualInjector.getUnsupportedPrinterModel(myPrinter));
                }
                this.isP2PNeedToShowDialog = false;
                return;
            }
            boolean wifiDirectManual = intent.getBooleanExtra("EXTRA_WIFI_DIRECT_MANUAL", false);
            Message message = this.mHandler.obtainMessage();
            message.obj = myPrinter;
            // The smart panel is offered here only for a simple AP tap or a manual Wi-Fi Direct
            // setup. Otherwise the connected device goes straight to the capability query.
            if ((this.isP2PNeedToShowDialog || wifiDirectManual) && CheckSupportedPrinterHelper.getInstance().isSupported(getApplicationContext(), intent.getStringExtra("name"), 10)) {
                this.mCustomDialogManager.showDialog("dialog_guide_to_smartpanel");
                this.msgObjCancelSmartPanel = message.obj;
                return;
            } else {
                myPrinter.setLocation(this.scanner_location);
                this.mSimpleApSsid = getSimpleApSsid(myPrinter);
                startGetCapabilityAndFinishTask(myPrinter);
                return;
            }
        }
        // The editor returns the device under PRINTER_NAME for the support checks and under name
        // for the view model; the list is refreshed to show the saved entry.
        if (requestCode == EDIT_IPPRINTER && resultCode == RESULT_OK) {
            this.connectionType = AnalyticsUtils.getConnectionType(getApplicationContext());
            AnalyticsPreferences.saveConnectionPath(this.connectionType);
            this.connectionMethod = AnalyticsData.CONNECTION_METHOD_MANUAL_IP;
            this.mScanSearchActivityViewModel.deviceName = intent.getStringExtra("name");
            this.mScanSearchActivityViewModel.myPrinter = myPrinter;
            this.mBuilder.refresh();
            if (!CheckSupportedPrinterHelper.getInstance().isSupported(getApplicationContext(), intent.getStringExtra("PRINTER_NAME"), 11)) {
                if (CheckSupportedPrinterHelper.getInstance().isSupported(getApplicationContext(), intent.getStringExtra("PRINTER_NAME"), 10)) {
                    this.mCustomDialogManager.showDialog("dialog_guide_not_supported_to_smartpanel");
                    return;
                } else {
                    this.mCustomDialogManager.showDialog("dialog_guide_not_supported");
                    ManualInjector.getAnalyticsInstance().sendUnsupportedPrinter(ManualInjector.getUnsupportedPrinterModel(myPrinter));
                    return;
                }
            }
            // The editor result is kept in the view model because probePrinter reads it, now or
            // after a negative answer to the smart-panel offer.
            this.mScanSearchActivityViewModel.intentData = intent;
            if (CheckSupportedPrinterHelper.getInstance().isSupported(getApplicationContext(), intent.getStringExtra("PRINTER_NAME"), 10)) {
                this.mScanSearchActivityViewModel.isManualIPPrinterEdited = true;
                this.mCustomDialogManager.showDialog("dialog_guide_to_smartpanel");
                return;
            }
            probePrinter();
            this.mBuilder.refresh();
        }
    }

    /**
     * Resets the library and the list, then starts the Wi-Fi Direct search and the escan find in
     * parallel. The result text updates when the later of the two ends.
     */
    private void search() {
        interruptSearch();
        this.mScannerFindCancelRequested = false;
        this.mEscanLib.resetEscanLib();
        this.mBuilder.refresh();
        this.mBuilder.destructor();
        this.wiFiDirectPrinterListUtils.clearPrinterInfoList();
        // When a network SSID is present the Wi-Fi Direct search waits 5000 ms. If Wi-Fi is simply
        // on it starts at once.
        if (WiFiDirectManager.getCurSSID(this) != null) {
            this.mHandler.sendEmptyMessageDelayed(SEARCH_PRINTER_P2P, 5000L);
            this.isSearchSimpleAp = true;
        } else if (WiFiDirectManager.isWifiEnabled(this)) {
            this.mHandler.sendEmptyMessage(SEARCH_PRINTER_P2P);
            this.isSearchSimpleAp = true;
        } else if (!this.bCheckWiFiStatus) {
            this.bCheckWiFiStatus = true;
            WiFiDirectManager.enableWiFi(this, -1);
            return;
        }
        WiFiDirectManager.setPriorityToSimpleAP(this, true);
        searchButtonSetEnabled(false);
        this.mProgressBar.setVisibility(View.VISIBLE);
        this.tvResult.setText(getString(R.string.lbl_scanner_search_processing));
        this.isFinishSearchScanner = false;
        // Found devices arrive as ADD_SCANER messages and the end of the find as
        // FINISH_FIND_SCANER, both through this handler.
        this.mEscanLib.setScanHandler(this.mHandler);
        this.mFindScannerTask = new FindScannerTask(this.mEscanLib);
        this.mFindScannerTask.execute(new Void[0]);
    }

    /**
     * Stops both searches and drops their queued messages. FINISH_FIND_SCANER is not removed, and
     * the cancelled FindScannerTask skips its own result update.
     */
    private void interruptSearch() {
        this.mScannerFindCancelRequested = true;
        this.mHandler.removeMessages(SEARCH_SCANER);
        this.mHandler.removeMessages(SEARCH_PRINTER_P2P);
        EPLog.i("epson.scan.activity.ScanSettingsActivity", "Cancel search scanner");
        this.mHandler.removeMessages(ADD_SCANER);
        this.mHandler.removeMessages(FOUND_SIMPLEAP);
        if (this.searchWiFiDirectPrinter != null) {
            this.searchWiFiDirectPrinter.interrupt();
            this.searchWiFiDirectPrinter = null;
        }
        this.isSearchSimpleAp = false;
        FindScannerTask findScannerTask = this.mFindScannerTask;
        if (findScannerTask != null) {
            findScannerTask.cancelFind();
        }
    }

    /**
     * With results, the Japanese text has no count, while other locales format the count, e.g. 3
     * devices fill the placeholder with 3. With none, the not-found dialog appears only in the
     * foreground, because showing a fragment dialog after the state is saved throws.
     */
    private void updateFindScannerResult() {
        if (isFinishing()) {
            return;
        }
        this.mProgressBar.setVisibility(View.GONE);
        searchButtonSetEnabled(true);
        int size = this.mBuilder.getData().size();
        if (size > 0) {
            if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPAN.getLanguage()) || Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.JAPANESE.getLanguage())) {
                this.tvResult.setText(getString(R.string.lbl_scanner_search_result));
                return;
            } else {
                this.tvResult.setText(String.format(getString(R.string.lbl_scanner_search_result), Integer.valueOf(size)));
                return;
            }
        }
        this.tvResult.setText(R.string.lbl_scanner_search_result_none);
        if (this.mActivityForegroundLifetime) {
            showPrinterNotFoundDialog(getPrinterNotFoundDialog(this.isSearchSimpleAp));
        }
    }

    /**
     * A Wi-Fi Direct search still running gets the no-Wi-Fi message. Otherwise the RE_SEARCH
     * preference picks the re-search text. When it is set and Wi-Fi is connected with a known
     * SSID, e.g. HomeNet, the title gains a second line "SSID: HomeNet".
     */
    private DialogFragment getPrinterNotFoundDialog(boolean searchingSimpleAp) {
        String message;
        String title;
        if (searchingSimpleAp) {
            message = getString(R.string.EPS_PRNERR_COMM1_NOWIFI);
            title = getString(R.string.str_err_msg_scan_not_found_title);
        } else {
            String notFoundTitle = getString(R.string.str_err_msg_scan_not_found_title);
            if (Utils.getPrefBoolean(getApplicationContext(), "epson.scanner.SelectedScanner", "RE_SEARCH")) {
                String researchMessage = getString(R.string.str_err_msg_scan_not_found_research);
                String ssid = Utils.getSSID(this);
                // Without a Wi-Fi connection or SSID the dialog has no browse button, shown by the
                // 0 positive label, and no guide line.
                if (!Utils.isConnectedWifi(this) || ssid == null) {
                    return CustomLayoutDialogFragment.newInstance(DIALOG_ID_PRINTER_NOT_FOUND_WITH_WEB_GUIDANCE, researchMessage, notFoundTitle, 0, R.string.str_btn_close);
                }
                message = researchMessage;
                title = notFoundTitle + "\nSSID: " + ssid;
            } else {
                message = getString(R.string.str_err_msg_scan_not_found);
                title = notFoundTitle;
            }
        }
        // All other cases append the guide text and offer a browse button, whose press is handled
        // in onLocalPositiveCallback.
        String messageWithGuide = message + "\n\n" + getString(R.string.confirm_browse_wlan_setup_info);
        return CustomLayoutDialogFragment.newInstance(DIALOG_ID_PRINTER_NOT_FOUND_WITH_WEB_GUIDANCE, messageWithGuide, title, R.string.browse_site, R.string.str_btn_close);
    }

    @Override
    public void onLocalPositiveCallback(int dialogId) {
        if (dialogId != DIALOG_ID_PRINTER_NOT_FOUND_WITH_WEB_GUIDANCE) {
            return;
        }
        startActivity(PrinterNotFoundDialogCreator.getStartIntent(this));
    }

    @Override
    public void onLocalNegativeCallback(int dialogId) {
    }

    /**
     * The dialog is tagged so dismissPrinterNotFoundDialog can find it again, for example in
     * onResume.
     */
    private void showPrinterNotFoundDialog(DialogFragment dialogFragment) {
        if (isFinishing()) {
            return;
        }
        dialogFragment.show(getSupportFragmentManager(), DIALOG_TAG_PRINTER_NOT_FOUND);
    }

    /**
     * Errors from dismissing the dialog are swallowed so onPause can go on.
     */
    void removeAllDialog() {
        try {
            dismissPrinterNotFoundDialog();
        } catch (Exception e) {
        }
    }

    private void dismissPrinterNotFoundDialog() {
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_TAG_PRINTER_NOT_FOUND);
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Also makes the button visible, so calling it after a search shows the button in either mode.
     */
    public void searchButtonSetEnabled(boolean enabled) {
        this.mSearchButton.setVisibility(View.VISIBLE);
        if (enabled) {
            this.mSearchButton.setEnabled(true);
        } else {
            this.mSearchButton.setEnabled(false);
        }
    }

    /**
     * Each return to the foreground clears a stale not-found dialog and, in search modes, posts
     * one fresh search, after removing any queued one, unless a device is being connected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EPLog.e("Epson", "ScanSearchActivity.java call onResume()");
        this.mActivityForegroundLifetime = true;
        dismissPrinterNotFoundDialog();
        if (this.scanner_location != 3) {
            if (!this.isSelected) {
                this.mHandler.removeMessages(SEARCH_SCANER);
                this.mHandler.sendEmptyMessageDelayed(SEARCH_SCANER, DELAY);
            }
            EPLog.d("ScanSearchActivity", "Send CHECK_PRINTER Message.");
        }
    }

    /**
     * Leaving the foreground stops the search and cancels any capability query. The not-found
     * dialog is kept only while a device is being connected.
     */
    @Override
    protected void onPause() {
        EPLog.d("SearchPrinterScr", "onPause");
        super.onPause();
        this.mActivityForegroundLifetime = false;
        interruptSearch();
        if (!this.isSelected) {
            removeAllDialog();
        }
        GetScannerCapabilityAndFinishTask getScannerCapabilityAndFinishTask = this.mGetScannerCapabilityAndFinishTask;
        if (getScannerCapabilityAndFinishTask != null) {
            getScannerCapabilityAndFinishTask.cancelTask();
        }
    }

    /**
     * Runs the escan library's find on a background thread while holding the semaphore. Each path
     * returns true; what matters is whether the find was cancelled.
     */
    private class FindScannerTask extends RxAsynctask<Void, Void, Boolean> {
        private CancelableFind mCancelableFind;

        FindScannerTask(escanLib escanlib) {
            this.mCancelableFind = new CancelableFind();
            this.mCancelableFind.setEscanLib(escanlib);
        }

        @Override
        protected Boolean doInBackground(Void... voidArr) {
            if (ScanSearchActivity.this.mScannerFindCancelRequested) {
                return true;
            }
            try {
                // Holding the permit makes the capability task and CancelWaitTask wait until
                // findScanner returns. cancelFind is the way to make it return early.
                ScanSearchActivity.sEscanLibSemaphore.acquire();
                this.mCancelableFind.setEscanLib(ScanSearchActivity.this.mEscanLib);
                this.mCancelableFind.findScanner(ScanSearchActivity.this.getApplicationContext(), ScanSearchActivity.this.mHandler);
                return true;
            } catch (InterruptedException e) {
                return true;
            } finally {
                ScanSearchActivity.sEscanLibSemaphore.release();
            }
        }

        /**
         * A cancelled find leaves the result to whoever cancelled it. While the Wi-Fi Direct
         * search runs, its end message updates the text instead.
         */
        @Override
        protected void onPostExecute(Boolean bool) {
            ScanSearchActivity.this.isFinishSearchScanner = true;
            if (this.mCancelableFind.isCanceled() || ScanSearchActivity.this.isSearchSimpleAp) {
                return;
            }
            ScanSearchActivity.this.updateFindScannerResult();
        }

        public void cancelFind() {
            this.mCancelableFind.cancel();
        }
    }

    /**
     * Queries the chosen device's scanner properties in the background under the semaphore, then
     * finishes the activity with them or shows a mapped error.
     */
    private class GetScannerCapabilityAndFinishTask extends RxAsynctask<Void, Void, Boolean> {
        private boolean mCancelRequested;
        private CancelablePropertyTaker mCancelablePropertyTaker;
        private EscanLibException mEscanErrorCode;
        private MyPrinter mMyPrinter;
        private escanLib mEscanLib = null;
        private ScannerPropertyWrapper mScannerPropertyWrapper = null;

        public GetScannerCapabilityAndFinishTask(escanLib escanlib, MyPrinter myPrinter) {
            this.mEscanLib = escanlib;
            this.mMyPrinter = myPrinter;
            this.mEscanErrorCode = null;
        }

        /**
         * Back and cancel are checked before the query and again after it, because the query can
         * block; a request made meanwhile turns success into false.
         */
        @Override
        protected Boolean doInBackground(Void... voidArr) {
            if (ScanSearchActivity.this.mActivityBackRequested) {
                return false;
            }
            try {
                try {
                    ScanSearchActivity.sEscanLibSemaphore.acquire();
                    if (ScanSearchActivity.this.mActivityBackRequested) {
                        return false;
                    }
                    if (this.mCancelRequested) {
                        return false;
                    }
                    // Created under the task's lock so cancelTask, on the main thread, either sees
                    // no taker or cancels the one in use.
                    synchronized (this) {
                        this.mCancelablePropertyTaker = new CancelablePropertyTaker(this.mEscanLib);
                    }
                    this.mScannerPropertyWrapper = this.mCancelablePropertyTaker.getScannerProperty(this.mMyPrinter);
                    if (ScanSearchActivity.this.mActivityBackRequested) {
                        return false;
                    }
                    if (this.mCancelRequested) {
                        return false;
                    }
                    // No property wrapper is turned into an escan error with code -1300, so the
                    // error dialog can map it like a library failure.
                    if (this.mScannerPropertyWrapper == null) {
                        this.mEscanErrorCode = new EscanLibException(1, -1300);
                        return false;
                    }
                    // On success the driver is released here, before the activity finishes through
                    // localFinish.
                    this.mEscanLib.escanWrapperReleaseDriver();
                    return true;
                } catch (EscanLibException e) {
                    this.mEscanErrorCode = e;
                    return false;
                }
            } catch (InterruptedException e2) {
                return true;
            } finally {
                // Runs on every exit, so any Wi-Fi Direct link made for this device is dropped and
                // the semaphore is returned even after an error.
                ScanSearchActivity.this.disconnectSimpleAp();
                ScanSearchActivity.sEscanLibSemaphore.release();
            }
        }

        /**
         * On failure selection is enabled again. The error dialog is skipped when the task was
         * cancelled or no escan error was recorded, for example after a back press.
         */
        @Override
        protected void onPostExecute(Boolean bool) {
            if (ScanSearchActivity.this.isFinishing()) {
                return;
            }
            ScanSearchActivity.this.dismissProgress();
            if (bool.booleanValue()) {
                ScanSearchActivity.this.localFinish(this.mScannerPropertyWrapper);
                return;
            }
            ScanSearchActivity.this.forceSetPrinterSearchEnd();
            if (this.mCancelRequested || this.mEscanErrorCode == null) {
                return;
            }
            ScanSearchActivity.this.showErrorDialog(this.mEscanErrorCode);
        }

        @Override
        protected void onPreExecute() {
            ScanSearchActivity.this.showProgress();
        }

        /**
         * Sets the flag that doInBackground checks and cancels a query in progress, taking the
         * same lock as the taker's creation.
         */
        void cancelTask() {
            this.mCancelRequested = true;
            synchronized (this) {
                if (this.mCancelablePropertyTaker != null) {
                    this.mCancelablePropertyTaker.cancel();
                }
            }
        }
    }

    /**
     * Waits for the semaphore held by a running task, drops the Wi-Fi Direct link, and then
     * finishes through releaseAndFinish on the main thread.
     */
    class CancelWaitTask extends RxAsynctask<Void, Void, Void> {
        CancelWaitTask() {
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            try {
                ScanSearchActivity.sEscanLibSemaphore.acquire();
                ScanSearchActivity.this.disconnectSimpleAp();
                ScanSearchActivity.sEscanLibSemaphore.release();
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ScanSearchActivity.this.releaseAndFinish();
        }
    }

    static {
        // One permit, so at most one of FindScannerTask, the capability task or CancelWaitTask
        // uses the escan library at a time.
        sEscanLibSemaphore = new Semaphore(1);
    }

    /**
     * The library version in the exception picks the table: 1 uses the I1 mapping and any other
     * value uses the I2 mapping. Both return the title id at index 0 and the message id at index
     * 1.
     */
    void showErrorDialog(EscanLibException escanLibException) {
        if (isFinishing()) {
            return;
        }
        int[] titleAndMessageId = escanLibException.getEscIVersion() != 1 ? getEscanI2ErrorTitleAndMessageId(escanLibException.getEscanLibErrorCode()) : getEscanI1ErrorTitleAndMessageId(escanLibException.getEscanLibErrorCode());
        this.errorDialog = Utils.makeMessageBox(this, getString(titleAndMessageId[0]), getString(titleAndMessageId[1]), getString(R.string.str_ok));
        this.errorDialog.show();
    }

    /**
     * For example, -1100 or 5 map to the communication strings, while any code not listed, such as
     * -7, gets the generic internal error strings.
     */
    private static int[] getEscanI1ErrorTitleAndMessageId(int errorCode) {
        if (errorCode == -1501 || errorCode == 6) {
            return new int[]{R.string.str_err_msg_scan_busy_title, R.string.str_err_msg_scan_busy};
        }
        if (errorCode == -500001) {
            return new int[]{R.string.EPS_PRNERR_COMM_TITLE2, R.string.str_ipprinter_comerror};
        }
        if (errorCode == -1306) {
            return new int[]{R.string.fw_not_supported, R.string.str_scanner_not_supported_msg};
        }
        if (errorCode == -1300) {
            return new int[]{R.string.str_err_msg_scan_not_found_title, R.string.str_err_msg_scan_not_found_research};
        }
        if (errorCode != -1100 && errorCode != 5) {
            return new int[]{R.string.str_err_msg_scan_generic_internal_title, R.string.str_err_msg_scan_generic_internal};
        }
        return new int[]{R.string.str_err_msg_scan_comm_title, R.string.str_err_msg_scan_comm};
    }

    /**
     * For example, -214 maps to the communication strings, and -201 gets a blank title with the
     * out-of-memory text as the message.
     */
    private static int[] getEscanI2ErrorTitleAndMessageId(int errorCode) {
        int[] titleAndMessageId = new int[2];
        if (errorCode == -1501 || errorCode == -213) {
            titleAndMessageId[0] = R.string.str_err_msg_scan_busy_title;
            titleAndMessageId[1] = R.string.str_err_msg_scan_busy;
        } else if (errorCode == -1306) {
            titleAndMessageId[0] = R.string.fw_not_supported;
            titleAndMessageId[1] = R.string.str_scanner_not_supported_msg;
        } else if (errorCode == -1300) {
            titleAndMessageId[0] = R.string.str_err_msg_scan_not_found_title;
            titleAndMessageId[1] = R.string.str_err_msg_scan_not_found_research;
        } else if (errorCode == -1100 || errorCode == -1114 || errorCode == -214) {
            titleAndMessageId[0] = R.string.str_err_msg_scan_comm_title;
            titleAndMessageId[1] = R.string.str_err_msg_scan_comm;
        } else if (errorCode == -202 || errorCode == -201 || errorCode == -102 || errorCode == -101) {
            titleAndMessageId[0] = R.string.str_blank;
            titleAndMessageId[1] = R.string.str_err_msg_out_of_memory_title;
        } else {
            titleAndMessageId[0] = R.string.str_err_msg_scan_generic_internal_title;
            titleAndMessageId[1] = R.string.str_err_msg_scan_generic_internal;
        }
        return titleAndMessageId;
    }

    /**
     * Lets list taps through again and clears the connecting state, so onResume resumes searching.
     */
    private void forceSetPrinterSearchEnd() {
        this.isFocused = true;
        this.isSelected = false;
    }

    /**
     * Adds the Wi-Fi Direct SSID found at selection to the properties and returns them with
     * RESULT_OK.
     */
    private void localFinish(ScannerPropertyWrapper scannerPropertyWrapper) {
        scannerPropertyWrapper.setSimpleApSsid(this.mSimpleApSsid);
        setResult(RESULT_OK, SettingActivityParams.getScanSearchReturnIntent(scannerPropertyWrapper));
        finish();
    }

    /**
     * The MAC comes from the scanner id, or from the printer id if that gives none. A device with
     * no current Wi-Fi Direct connection yields an empty string.
     */
    private String getSimpleApSsid(MyPrinter myPrinter) {
        String macAddressFromScannerId = MacAddrUtils.getMacAddressFromScannerId(myPrinter.getScannerId());
        if (macAddressFromScannerId == null) {
            macAddressFromScannerId = MacAddrUtils.getMacAddressFromPrinterId(myPrinter.getPrinterId());
        }
        String curConnectInfo = WiFiDirectManager.getCurConnectInfo(this, macAddressFromScannerId);
        return curConnectInfo != null ? curConnectInfo : "";
    }

    /**
     * mProgress stays true until dismissProgress, which blocks back presses while the query runs.
     */
    private void showProgress() {
        this.mProgress = true;
        this.mProgressDialog = new WorkingDialog(this);
        this.mProgressDialog.show();
    }

    /**
     * Called from the capability task's onPostExecute, so the flag is cleared on both success and
     * failure.
     */
    private void dismissProgress() {
        if (this.mProgressBar != null && this.mProgressDialog.isShowing()) {
            this.mProgressDialog.dismiss();
        }
        this.mProgress = false;
    }

    /**
     * The IP is recorded for disconnectSimpleAp. The search is stopped first so the find task ends
     * and frees the semaphore the query needs.
     */
    private void startGetCapabilityAndFinishTask(MyPrinter myPrinter) {
        this.mMyPrinterForSimpleApDisconnect = myPrinter.getIp();
        interruptSearch();
        this.mGetScannerCapabilityAndFinishTask = new GetScannerCapabilityAndFinishTask(this.mEscanLib, myPrinter);
        this.mGetScannerCapabilityAndFinishTask.execute(new Void[0]);
    }

    /**
     * Called from background tasks; it drops both the Wi-Fi Direct link and any simple AP link to
     * the recorded device.
     */
    private void disconnectSimpleAp() {
        WiFiDirectManager.disconnect(getApplicationContext(), "scanner", this.mMyPrinterForSimpleApDisconnect);
        WiFiDirectManager.disconnectSimpleAP(getApplicationContext(), WiFiDirectManager.getCurSSID(this), this.mMyPrinterForSimpleApDisconnect);
    }

    /**
     * Builds the launch intent with the extras onCreate reads; location 3 makes scannerId the key
     * of the stored entry to mark.
     */
    public static Intent getStartIntent(Context context, String scannerId, int location, String ssid) {
        Intent intent = new Intent(context, ScanSearchActivity.class);
        intent.putExtra(PARAM_KEY_SCANNER_LOCATION, location);
        intent.putExtra(PARAM_KEY_SCANNER_ID, scannerId);
        intent.putExtra(PARAM_KEY_SCANNER_SSID, ssid);
        return intent;
    }

    /**
     * Every dialog tag shown through mCustomDialogManager is built by SmartPanelDialog.
     */
    @Override
    public CustomDialog.Builder onCreateDialog(String tag) {
        return SmartPanelDialog.createDialog(tag, this);
    }

    /**
     * Each click is logged with the current device and frees list taps. A negative answer to the
     * smart-panel offer goes on to scan, probing the edited IP device or connecting or querying
     * the remembered one. A simple AP device already on Wi-Fi Direct closes the screen instead.
     */
    @Override
    public void onClickDialog(String tag, int which) {
        SmartPanelDialog.clickDialog(tag, which, new SmartPanelDialogData(this.connectionMethod, AnalyticsData.FUNCTION_ID_SCANNER_LIST, this.mScanSearchActivityViewModel.myPrinter));
        this.isFocused = true;
        // Negative on the smart panel offer continues with the scan flow. Positive on either smart
        // panel dialog opens the smart panel and closes this screen.
        if (tag.equals("dialog_guide_to_smartpanel")) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (this.mScanSearchActivityViewModel.isManualIPPrinterEdited) {
                    this.mScanSearchActivityViewModel.isManualIPPrinterEdited = false;
                    probePrinter();
                    return;
                }
                MyPrinter myPrinter = (MyPrinter) this.msgObjCancelSmartPanel;
                String ip = myPrinter.getIp();
                if (WiFiControl.ConnectType.WiFiP2P.equals(WiFiDirectManager.getConnectType(this, ip)) && this.isP2PNeedToShowDialog) {
                    this.isP2PNeedToShowDialog = false;
                    finish();
                    return;
                }
                if (!WiFiControl.ConnectType.NONE.equals(WiFiDirectManager.getConnectType(this, ip))) {
                    interruptSearch();
                    WiFiDirectManager.connect(this, ip, CONNECT_SIMPLEAP);
                    return;
                }
                myPrinter.setLocation(this.scanner_location);
                this.mSimpleApSsid = getSimpleApSsid(myPrinter);
                startGetCapabilityAndFinishTask(myPrinter);
                return;
            }
            if (which != DialogInterface.BUTTON_POSITIVE) {
                return;
            }
        } else if (!tag.equals("dialog_guide_not_supported_to_smartpanel") || which != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        SmartPanelDialog.intentToSmartPanel(this, this.mScanSearchActivityViewModel.myPrinter);
        finish();
    }

    /**
     * Needs the editor's result intent in the view model. It builds an IP device, location 3, from
     * the editor's name, IP and scanner id extras and starts the query.
     */
    private void probePrinter() {
        Intent intent = this.mScanSearchActivityViewModel.intentData;
        String printerName = intent.getStringExtra("PRINTER_NAME");
        String printerIp = intent.getStringExtra("PRINTER_IP");
        String refsScannerId = intent.getStringExtra("SCAN_REFS_SCANNER_ID");
        MyPrinter myPrinter = new MyPrinter(printerName, printerIp, refsScannerId, null);
        myPrinter.setLocation(3);
        startGetCapabilityAndFinishTask(myPrinter);
    }

    /**
     * The flag is kept across recreation so a later connect result or dialog click still knows
     * whether the tap came from a simple AP entry.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("p2p_dialog_state", this.isP2PNeedToShowDialog);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.isP2PNeedToShowDialog = bundle.getBoolean("p2p_dialog_state");
    }
}
