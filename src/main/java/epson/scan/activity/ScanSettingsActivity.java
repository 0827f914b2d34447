/*
 * Shows the selected scanner and its scan settings, lets the user change each one in a separate
 * screen, and returns the result to the caller. onCreate loads the stored settings into the
 * working ScannerInfo and takes a snapshot copy. Each row opens a sub-screen with
 * startActivityForResult, and onActivityResult writes the returned value back into the working
 * copy and its label. Choosing a scanner first runs the backend menu-data task, then disconnects
 * in the background, then opens the search screen; if the screen is paused when the task ends,
 * onResume starts the search instead. On Done, the working copy is compared with the snapshot,
 * saved, and sent back with the result.
 */
package epson.scan.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.epson.iprint.backend.BackendCommonUtility;
import com.epson.iprint.backend.BackendMenuDataExecution;
import com.epson.iprint.shared.SharedParamScan;
import com.epson.mobilephone.common.PrintingLib.define.Constants;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.RxAsynctask;
import epson.common.Utils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.common.dialog.CustomProgressDialog;
import epson.common.helper.ExtrasCompat;
import epson.print.ActivityIACommon;
import epson.print.EPPrinterManager;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.scan.lib.ScanCommonParams;
import epson.scan.lib.ScanInfoStorage;
import epson.scan.lib.ScanSettingHelper;
import epson.scan.lib.ScanSizeHelper;
import epson.scan.lib.ScannerInfo;

public class ScanSettingsActivity extends ActivityIACommon
        implements CustomDialog.DialogCallback, CustomDialog.ClickListener {

    /**
     * Tag for showing the confirmation dialog through the dialog manager, and the only tag
     * onClickDialog acts on.
     */
    private static final String DIALOG_TAG_CONFIRM_SCAN_SETTING = "confirm-scan-setting";

    /**
     * Result extra key whose value is whether the settings still match the snapshot taken in
     * onCreate, as judged by isPreviousOriginValid.
     */
    public static final String NO_CLEAR_RESULT = "NO_CLEAR_RESULT";
    /**
     * Result extra key that backToScanScreen always sets to true.
     */
    public static final String IS_NEW_SAVE = "IS_NEW_SAVE";

    /**
     * Boolean extra read in onCreate; when true the color row is hidden and setColorModeClickable
     * never enables it.
     */
    public static final String HIDE_COLOR_MODE = "hide-color-mode";
    /**
     * Boolean extra read in onCreate; when true the resolution row is hidden and
     * setResolutionClickable never enables it.
     */
    public static final String HIDE_RESOLUTION = "hide-resolution";

    /**
     * Request code for the scanner search screen; onActivityResult routes it to
     * onScannerSelectResult whatever the result code.
     */
    private static final int REQUEST_CODE_SELECT_SCANNER = 1;
    /**
     * Request code for the settings screen opened when the chosen scanner reports EscI version 2;
     * result code 1 is treated as a scanner selection, and any other code is passed back to this
     * screen's caller.
     */
    private static final int REQUEST_CODE_CHANGE_ESC_I_VERSION = 100;
    private static final String SCAN_SETTINGS_LAST_DENSITY_STATUS =
            "SCAN_SETTINGS_LAST_DENSITY_STATUS";
    /**
     * Extra key that carries the current value of a setting to the detail screens.
     */
    private static final String SCAN_SETTINGS_LAST_VALUE = "SCAN_SETTINGS_LAST_VALUE";
    /**
     * Request code for the density screen; the result is read with the
     * ScanSettingsAdvanceDensityActivity helpers, not from fixed extra keys.
     */
    private static final int REQUEST_CODE_BRIGHTNESS = 8;
    private static final String SCAN_SETTINGS_LAST_DENSITY = "SCAN_SETTINGS_LAST_DENSITY";
    /**
     * Extra key for the 64-slot supported resolution list sent to the detail screen.
     */
    private static final String SCAN_SUPPORTED_RESOLUTION_LIST = "SCAN_SUPPORTED_RESOLUTION_LIST";
    /**
     * Extra key for the size list that startDetailSettingScreenForResult computes from the current
     * source.
     */
    private static final String SCAN_SUPPORTED_SIZE_LIST = "SCAN_SUPPORTED_SIZE_LIST";

    /**
     * Extra key for the SharedParamScan given to this screen; it is only forwarded when the other
     * settings screen is opened.
     */
    public final static String PARAM_KEY_EXTERNAL_DATA = "external-scan-params";

    /**
     * SSID for the simple-AP connection. It is loaded in onCreate, replaced when a scanner is
     * chosen, and set to empty on reset. On Done, a non-empty value is saved as connect info and
     * an empty one clears it.
     */
    private String autoConnectSsid = null;

    // true のとき、設定完了時に対応オプションと接続情報を保存する。
    private boolean isNeedSaveSupportedOptions = false;

    /**
     * Working copy that every setting change is written to; it is saved only in onSettingDone.
     */
    private ScannerInfo scanInfo;
    /**
     * Copy of scanInfo taken near the end of onCreate; isPreviousOriginValid compares against it
     * to detect changes.
     */
    private ScannerInfo siOrigin;
    private ScanInfoStorage mScanInfoStorage;

    /**
     * Progress dialog shown while the backend menu-data task runs after the scanner row is tapped.
     */
    private CustomProgressDialog mProgressDialog;

    private boolean isActivityActive = false;   // Activity が表示状態か否か。
    /**
     * Set by the backend menu-data callback; onResume uses it together with isPendingStartActivity
     * to start a search that was put off.
     */
    private boolean isBackendFinish = false;
    /**
     * True when the backend callback arrived while the screen was paused, so the scanner search
     * waits for onResume.
     */
    private boolean isPendingStartActivity = false;

    /**
     * Same object as this; kept as the Context passed to the preference and save helpers.
     */
    private Context context;

    private boolean mHideResolution;

    private boolean mHideColorMode;

    private AlertDialog errorDialog;

    /**
     * External scan parameters read from the starting intent and forwarded unchanged to the other
     * settings screen.
     */
    private SharedParamScan mExternalIntentData;

    private TextView tvScannerName;
    private TextView tvScannerSource;
    private TextView tvScannerSize;
    private TextView tvScannerColor;
    private TextView tvScannerResolution;
    private TextView tvScanner2Sided;
    private TextView tvScannerDensity;
    private TextView tvScannerGamma;

    private LinearLayout llScanName;
    private LinearLayout llScanSettingsSource;
    private LinearLayout llScanSettingsSize;
    private LinearLayout llScanSettingsColor;
    private LinearLayout llScanSettingsResolution;

    private LinearLayout llScanSettingsAdvance2Sided;
    private LinearLayout llScanSettingsDensity;
    private LinearLayout llScanSettingsGamma;

    private View viewScanSettingsSource;
    private View viewScanSettingsAdvance2Sided;

    private View mBrightnessSeparator;

    /**
     * While this view is shown, taps on source, color and resolution are ignored and Done does
     * nothing; onStop hides it.
     */
    private View progressGetOption;

    private CustomDialogManager mCustomDialogManager;
    /**
     * Blocks repeated taps on the scanner row until onResume clears it.
     */
    private boolean isClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before getScannerSavedSettings, because every loader reads through this
        // storage.
        mScanInfoStorage = ScanInfoStorage.getInstance();

        setContentView(R.layout.scan_settings_main);

        setActionBar(R.string.str_lbl_title_scan_settings,true);
        ViewUtils.setWindowInsets(this);

        mProgressDialog = CustomProgressDialog.getInstance();

        // Set before getScannerSavedSettings, which reads the resolution preferences through
        // this.context.
        this.context = this;

        llScanName = findViewById(R.id.llScannerName);
        llScanName.setOnClickListener(mLLScanNameClick);

        llScanSettingsSource = findViewById(R.id.llScanSettingsSource);
        llScanSettingsSource.setOnClickListener(mLLScanSettingsSource);

        llScanSettingsSize = findViewById(R.id.llScanSettingsSize);
        llScanSettingsSize.setOnClickListener(mLLScanSettingsSize);

        viewScanSettingsSource = findViewById(R.id.viewScanSettingsSource);

        llScanSettingsColor = findViewById(R.id.llScanSettingsColor);
        llScanSettingsColor.setOnClickListener(mLLScanSettingsColor);

        llScanSettingsResolution = findViewById(R.id.llScanSettingsResolution);
        llScanSettingsResolution.setOnClickListener(mLLScanSettingsResolution);

        tvScannerName = findViewById(R.id.tvScannerName);
        tvScannerSource = findViewById(R.id.tvScannerSource);
        tvScannerSize = findViewById(R.id.tvScannerSize);
        tvScannerColor = findViewById(R.id.tvScannerColor);
        tvScannerResolution = findViewById(R.id.tvScannerResolution);

        progressGetOption = findViewById(R.id.progressGetOption);

        llScanSettingsAdvance2Sided = findViewById(R.id.llScanSettingsAdvance2Sided);
        llScanSettingsAdvance2Sided.setOnClickListener(mLLScanSettings2Sided);

        viewScanSettingsAdvance2Sided = findViewById(R.id.viewScanSettingsAdvance2Sided);

        llScanSettingsDensity = findViewById(R.id.llScanSettingsDensity);
        llScanSettingsDensity.setOnClickListener(mLLScanSettingsDensity);

        mBrightnessSeparator = findViewById(R.id.brightnessSeparator);

        llScanSettingsGamma = findViewById(R.id.llScanSettingsGamma);
        llScanSettingsGamma.setOnClickListener(mLLScanSettingsGamma);

        tvScanner2Sided = findViewById(R.id.tvScanner2Sided);
        tvScannerDensity = findViewById(R.id.tvScannerDensity);
        tvScannerGamma = findViewById(R.id.tvScannerGamma);

        // Set up before any dialog can be shown; onCreateDialog and onClickDialog are the
        // callbacks it uses.
        mCustomDialogManager = CustomDialogManager.initDialog(this);


        Intent intent = getIntent();
        // The assignment inside the condition both stores the flag and hides the row; the stored
        // flag later stops setResolutionClickable from enabling it.
        if (mHideResolution = intent.getBooleanExtra(HIDE_RESOLUTION, false)) {
            llScanSettingsResolution.setVisibility(View.GONE);
        }

        if (mHideColorMode = intent.getBooleanExtra(HIDE_COLOR_MODE, false)) {
            llScanSettingsColor.setVisibility(View.GONE);
        }

        mExternalIntentData =
                ExtrasCompat.getSerializableExtraCompat(intent, PARAM_KEY_EXTERNAL_DATA, SharedParamScan.class);

        // Starts empty and is filled from storage by getScannerSavedSettings.
        scanInfo = new ScannerInfo();
        getScannerSavedSettings();
        // With no scanner stored, the settings are replaced with blank defaults and their rows
        // stay non-clickable.
        if (scanInfo.getIp().equals("")) {          // スキャナー未選択の場合
            setBlankSettings();                     // スキャン設定項目をブランクに設定。
            showNewSelectedScannerInfo();
        }
        else {                                      // スキャナー選択済みの場合
            // Only rows not hidden by the starting extras become clickable.
            setResolutionClickable();
            setColorModeClickable();
        }

        // The snapshot is taken before a scanner passed in the intent is applied, so such a
        // scanner counts as a change when compared with the stored settings.
        siOrigin = new ScannerInfo(scanInfo);

        // Applies a scanner handed over by the other settings screen, or clears the scanner when
        // that handover has no printer set.
        updateScannerInfoIfEscIVersionChanged(getIntent());
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Starts the search the backend callback put off while paused; clearing isBackendFinish
        // makes sure it runs only once.
        if (isBackendFinish) {
            if (isPendingStartActivity) {
                isBackendFinish = false;
                scanSearchExecute();
            }
        }
        isActivityActive = true;
        // Allows the scanner row to be tapped again after returning from another screen.
        this.isClicked = false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        isActivityActive = false;
    }

    /**
     * With no property wrapper in the intent nothing changes. A wrapper without a printer set
     * clears the scanner and blanks the settings. Otherwise its scanner info is applied, and the
     * supported options are marked to be saved on Done.
     */
    private void updateScannerInfoIfEscIVersionChanged(Intent intent) {

        ScannerPropertyWrapper propertyWrapper =
                SettingActivityParams.getScannerPropertyWrapper(intent);

        if (propertyWrapper != null) {
            if (!propertyWrapper.isPrinterSet()) {
                resetSettings();
                return;
            }
            ScannerInfo newScannerInfo = propertyWrapper.getI1ScannerInfo();
            if (newScannerInfo != null) {
                isNeedSaveSupportedOptions = true;
                updateSelectedScannerInfo(newScannerInfo, propertyWrapper.getSimpleApSsid());
            }
        }
    }

    /**
     * スキャナーの接続種別に応じたアイコンを表示する。
     * モデル名が空の場合はアイコンを隠す。
     */
    private void updatePrinterIcon() {
        if (scanInfo.isModelNameEmpty()) {
            ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.GONE);
            return;
        }

        ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.VISIBLE);
        // Locations 1, 2 and 3 choose the local, remote and IP icons; any other value leaves the
        // previous image showing.
        switch (scanInfo.getLocation()) {
            case 1:
                ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setImageResource(R.drawable.print_local);
                break;
            case 2:
                ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setImageResource(R.drawable.print_remote);
                break;
            case 3:
                ((ImageView) findViewById(R.id.imageViewPrinterLocation)).setImageResource(R.drawable.print_ip);
                break;
            default:
                break;
        }
    }

    /**
     * Fills scanInfo and most labels from storage in order: connectivity and name, source, color,
     * resolution, supported values, then the remaining scan settings, the resolution list and the
     * SSID.
     */
    private void getScannerSavedSettings() {
        EPLog.i("epson.scan.activity.ScanSettingsActivity", "Start get saved option");

        loadRefScannerName();
        loadRefScannerSourceSetting();
        loadRefScannerColorSetting();
        loadRefScannerResolutionSetting();
        loadRefScannerBasicOptions();

        // Sets the size to unknown first, so that is the value used when loadScanSetting does not
        // supply one.
        scanInfo.setSizeValue(Constants.PaperName.EPS_MSID_UNKNOWN.getCode());
        mScanInfoStorage.loadScanSetting(this, scanInfo);

        // Reads 64 resolution slots from preference keys with suffixes 0 to 63; the count matches
        // the int[64] used when a new scanner is chosen.
        int[] resolutionList = new int[64];
        for (int i = 0; i < 64; i++) {
            resolutionList[i] = Utils.getPrefInt(this.context, "epson.scanner.supported.Options", "SCAN_REFS_OPTIONS_RESOLUTION_" + i);
        }
        scanInfo.setSupportedResolutionList(resolutionList);

        // SSID later used to disconnect before a search and saved again on Done.
        this.autoConnectSsid = WiFiDirectManager.getConnectInfo(this, "scanner");

        updateScanner2SidedSetting(scanInfo.getTwoSidedScanningName(), scanInfo.getSupportedAdfDuplex());

        // Density is shown inverted: a stored 128 shows as 127, and a stored 0 shows as 255.
        tvScannerDensity.setText(String.valueOf(255 - scanInfo.getDensityValue()));
        tvScannerGamma.setText(scanInfo.getGammaName());
    }

    @Deprecated
    private void loadRefScannerName() {
        mScanInfoStorage.loadScannerConnectivityInfo(this, scanInfo);

        displayScannerName();
        updatePrinterIcon();
    }

    /**
     * For location 3, the name registered for the scanner id in EPPrinterManager comes first. If
     * that is null, the model name is used, and if the model name is null or empty, the generic
     * scan title is shown.
     */
    private void displayScannerName() {
        if (scanInfo.getLocation() == 3) {
            String name = new EPPrinterManager(this).getIpPrinterUserName(scanInfo.getScannerId());
            if (name != null) {
                tvScannerName.setText(name);
                return;
            }
        }

        String modelName = scanInfo.getModelName();
        if (modelName != null && ! modelName.isEmpty()) {
            tvScannerName.setText(modelName);
        } else {
            tvScannerName.setText(R.string.str_lbl_title_scan);
        }
    }

    @Deprecated
    private void loadRefScannerSourceSetting() {
        mScanInfoStorage.loadSupportedAdfSize(this, scanInfo);
        mScanInfoStorage.loadReadUnitValue(this, scanInfo);

        tvScannerSource.setText(getString(scanInfo.getSourceName()));

        // When both ADF dimensions are 0 the source row and its separator are hidden.
        if( scanInfo.getSupportedAdfHeight() == 0 && scanInfo.getSupportedAdfWidth() == 0 ) {
            llScanSettingsSource.setVisibility(View.GONE);
            viewScanSettingsSource.setVisibility(View.GONE);
        } else {
            llScanSettingsSource.setVisibility(View.VISIBLE);
            viewScanSettingsSource.setVisibility(View.VISIBLE);
        }
    }

    @Deprecated
    private void loadRefScannerColorSetting() {
        mScanInfoStorage.loadColorValue(this, scanInfo);
        tvScannerColor.setText(getString(scanInfo.getColorName()));
    }

    @Deprecated
    private void loadRefScannerResolutionSetting() {
        mScanInfoStorage.loadResolution(this, scanInfo);
        tvScannerResolution.setText(scanInfo.getResolutionName(this));
    }

    private void loadRefScannerBasicOptions() {
        mScanInfoStorage.loadSupportedValue(this, scanInfo);
    }

    /**
     * Turns off the scanner row while the current connections are dropped in the background, then
     * opens the search screen and turns the row back on.
     */
    private void scanSearchExecute() {
        this.llScanName.setClickable(false);

        new RxAsynctask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {

                // スキャナー検索の前に現在の接続を切断する。
                WiFiDirectManager.disconnect(getApplicationContext(), "scanner", scanInfo.getIp());

                // Also drops the simple-AP connection for the saved SSID before searching.
                WiFiDirectManager.disconnectSimpleAP(getApplicationContext(), autoConnectSsid, scanInfo.getIp());

                return null;
            }

            @Override
            protected void onPostExecute(Void ret) {


                // The search screen receives the current scanner id, location and SSID; its result
                // comes back under REQUEST_CODE_SELECT_SCANNER.
                Intent scanSearchIntent = ScanSearchActivity.getStartIntent(getApplicationContext(),
                        scanInfo.getScannerId(), scanInfo.getLocation(), autoConnectSsid);

                startActivityForResult(scanSearchIntent, REQUEST_CODE_SELECT_SCANNER);

                llScanName.setClickable(true);
            }
        }.execute();
    }

    private final View.OnClickListener mLLScanNameClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag is cleared only in onResume, so a second tap before this screen is covered
            // and shown again does nothing.
            if (isClicked) {
                return;
            }
            isClicked = true;

            mProgressDialog.showProgress(getSupportFragmentManager());

            // Sets the route before the backend task runs.
            BackendCommonUtility.setRouteMenuData(BackendCommonUtility.Route.ScanSetting);

            // The callback dismisses the progress dialog, then starts the search now if the screen
            // is active, or leaves it to onResume if not.
            new BackendMenuDataExecution(ScanSettingsActivity.this, () -> {

                isBackendFinish = true;

                mProgressDialog.dismissProgress();

                if (isActivityActive) {
                    isPendingStartActivity = false;
                    scanSearchExecute();
                } else {
                    isPendingStartActivity = true;
                }
            }).execute();
        }
    };

    private final View.OnClickListener mLLScanSettingsSource = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignored when no scanner is selected or supported options are still loading.
            if (scanInfo.getIp().equals("") || (progressGetOption != null && progressGetOption.isShown())) {
                return;
            }
            startInputUnitSettingActivity();
        }
    };

    private final View.OnClickListener mLLScanSettingsSize = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Request code 11 is handled as the scan size in onActivityResult; unlike source,
            // color and resolution, this tap is not blocked when no scanner is selected.
            startDetailSettingScreenForResult("SCAN_SETTINGS_DETAIL_TITLE", R.string.str_scanning_size, scanInfo.getSizeValue(), 11);
        }
    };

    private final View.OnClickListener mLLScanSettingsColor = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (scanInfo.getIp().equals("") || (progressGetOption != null && progressGetOption.isShown())) {
                return;
            }

            // Request code 5 comes back as the color value.
            ScanSettingsActivity.this.startDetailSettingScreenForResult("SCAN_SETTINGS_DETAIL_TITLE", R.string.str_settings_color_title, scanInfo.getColorValue(), 5);
        }
    };

    private final View.OnClickListener mLLScanSettingsResolution = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (scanInfo.getIp().equals("") || (progressGetOption != null && progressGetOption.isShown())) {
                return;
            }
            // Request code 6 comes back as the resolution value.
            ScanSettingsActivity.this.startDetailSettingScreenForResult("SCAN_SETTINGS_DETAIL_TITLE", R.string.str_settings_resolution_title, scanInfo.getResolutionValue(), 6);

        }
    };

    private final View.OnClickListener mLLScanSettings2Sided = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Request code 7 comes back as the two-sided value, its name and the rotation flag.
            goToSettingAdvanceDetailsScreen("SCAN_SETTINGS_DETAIL_TITLE", R.string.str_settings_2sided_title, scanInfo.getTwoSidedScanningValue(), 7);
        }
    };

    private final View.OnClickListener mLLScanSettingsDensity = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToSettingAdvanceDensityScreen();
        }
    };

    private final View.OnClickListener mLLScanSettingsGamma = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 9 comes back as the gamma value and its name.
            goToSettingAdvanceDetailsScreen("SCAN_SETTINGS_DETAIL_TITLE", R.string.str_settings_gamma_title, scanInfo.getGammaValue(), 9);
        }
    };

    private void startInputUnitSettingActivity() {

        // Opens only when both ADF width and height are positive; request code 4 returns the
        // source and the paper guide.
        if (scanInfo.getSupportedAdfWidth() > 0 && scanInfo.getSupportedAdfHeight() > 0) {
            Intent inputUnitIntent = InputUnitSettingActivity.getStartIntent(this,
                    scanInfo.getSourceValue(), scanInfo.getAdfPaperGuide());
            startActivityForResult(inputUnitIntent, 4);
        }
    }


    /**
     * Sends the title resource id under the caller's key, the current value, ADF size, resolution
     * list, paper guide, and the size list supported for the current source.
     */
    private void startDetailSettingScreenForResult(String settingTitleSupportedKey, int settingTitleIndex, int lastSettingIndex, int requestCode) {
        Intent intent = new Intent(this, ScanSettingsDetailActivity.class);
        intent.putExtra(settingTitleSupportedKey, settingTitleIndex);
        intent.putExtra(SCAN_SETTINGS_LAST_VALUE, lastSettingIndex);
        intent.putExtra("SCAN_REFS_OPTIONS_ADF_WIDTH", scanInfo.getSupportedAdfWidth());
        intent.putExtra("SCAN_REFS_OPTIONS_ADF_HEIGHT", scanInfo.getSupportedAdfHeight());
        intent.putExtra(SCAN_SUPPORTED_RESOLUTION_LIST, scanInfo.getSupportedResolutionList());
        intent.putExtra("SCAN_REFS_SETTINGS_ADF_PAPER_GUIDE", scanInfo.getAdfPaperGuide());

        int[] supportedSizeList = new int[0];
        // Source 1 uses the ADF dimensions and the current two-sided value; source 0 uses the
        // basic dimensions with two-sided 0. Any other source sends an empty list, and all cases
        // use the basic resolution.
        switch (scanInfo.getSourceValue()) {
            case 1:
                supportedSizeList = ScanSizeHelper.getSupportedScanSizeList(scanInfo.getSourceValue(), scanInfo.getTwoSidedScanningValue()
                        , scanInfo.getSupportedAdfWidth(), scanInfo.getSupportedAdfHeight(), scanInfo.getSupportedBasicResolution());
                break;
            case 0:
                supportedSizeList = ScanSizeHelper.getSupportedScanSizeList(scanInfo.getSourceValue(), 0, scanInfo.getSupportedBasicWidth(), scanInfo.getSupportedBasicHeight(), scanInfo.getSupportedBasicResolution());
                break;
        }
        intent.putExtra(SCAN_SUPPORTED_SIZE_LIST, supportedSizeList);

        intent.setAction(Intent.ACTION_VIEW);

        startActivityForResult(intent, requestCode);
    }

    private void goToSettingAdvanceDensityScreen() {
        Intent intent = ScanSettingsAdvanceDensityActivity.getStartIntent(
                this, scanInfo.getDensityValue(), scanInfo.isDensityStatus());

        startActivityForResult(intent, REQUEST_CODE_BRIGHTNESS);
    }

    private void goToSettingAdvanceDetailsScreen(String settingTitleSupportedKey, int settingTitleIndex, int lastSettingIndex, int requestCode) {
        Intent intent = new Intent(this, ScanSettingsAdvanceDetailActivity.class);
        intent.putExtra(settingTitleSupportedKey, settingTitleIndex);
        intent.putExtra(SCAN_SETTINGS_LAST_VALUE, lastSettingIndex);
        intent.putExtra("SCAN_REFS_OPTIONS_SUPPORTED_ADF_DUPLEX", scanInfo.getSupportedAdfDuplex());
        // The rotation flag is sent as 1 or 0 and read back the same way in onActivityResult.
        intent.putExtra("SCAN_REFS_SETTINGS_ROTATE", scanInfo.isAdfDuplexRotaitonYes() ? 1 : 0);
        intent.setAction(Intent.ACTION_VIEW);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The two scanner-selection requests are handled whatever the result code; all other
        // requests change settings only on RESULT_OK.
        switch (requestCode) {
            case REQUEST_CODE_SELECT_SCANNER:
                onScannerSelectResult(resultCode, intent);
                return;
            case REQUEST_CODE_CHANGE_ESC_I_VERSION:
                // 1 is RESULT_FIRST_USER, the code onScannerSelectResult uses when returning a
                // scanner to the screen that started it, so it is treated as a selection.
                if (resultCode == 1) {
                    onScannerSelectResult(RESULT_OK, intent);
                } else {
                    // Any other result is passed straight back to this screen's caller and this
                    // screen closes too.
                    setResult(resultCode, intent);
                    finish();
                }
                return;
        }

        if (resultCode == RESULT_OK) {
            Bundle transferData = intent.getExtras();
            switch (requestCode) {
                case 11:
                    scanInfo.setSizeValue(transferData.getInt("SCAN_REFS_SCANNER_CHOSEN_SIZE"));
                    tvScannerSize.setText(getString(ScanSizeHelper.getScanSizeName(scanInfo.getSizeValue())));
                    break;
                case 5:
                    scanInfo.setColorValue(transferData.getInt("SCAN_REFS_SETTINGS_COLOR"));
                    tvScannerColor.setText(getString(scanInfo.getColorName()));
                    break;

                case 6:
                    scanInfo.setResolutionValue(transferData.getInt("SCAN_REFS_SETTINGS_RESOLUTION"));
                    tvScannerResolution.setText(scanInfo.getResolutionName(this));
                    break;

                case 7:
                    scanInfo.setTwoSidedScanningValue(transferData.getInt("SCAN_REFS_SETTINGS_2SIDED"));
                    // Only a name equal to the yes string shows yes; any other name shows no.
                    int twoSidedNameResId = !transferData.getString("SCAN_REFS_SETTINGS_2SIDED_NAME").equals(getString(R.string.str_yes)) ? R.string.str_no : R.string.str_yes;
                    tvScanner2Sided.setText(twoSidedNameResId);
                    scanInfo.setAdfDuplexRotaitonYes(transferData.getInt("SCAN_REFS_SETTINGS_ROTATE") == 1);
                    // Turning two-sided on forces source 1, the source whose size list uses the
                    // two-sided value.
                    if (scanInfo.getTwoSidedScanningValue() == 1) {
                        scanInfo.setSourceValue(1);
                        tvScannerSource.setText(getString(scanInfo.getSourceName()));
                    }
                    // Size goes back to unknown because the supported sizes depend on source and
                    // two-sided, which may have just changed.
                    scanInfo.setSizeValue(Constants.PaperName.EPS_MSID_UNKNOWN.getCode());
                    tvScannerSize.setText(getString(ScanSizeHelper.getScanSizeName(scanInfo.getSizeValue())));
                    break;
                case REQUEST_CODE_BRIGHTNESS:
                    scanInfo.setDensityValue(ScanSettingsAdvanceDensityActivity.getDensityFromReturnIntent(intent));
                    scanInfo.setDensityStatus(ScanSettingsAdvanceDensityActivity.getChangeAble(intent));
                    // Shown inverted like in onCreate; for example, a returned 200 shows as 55.
                    tvScannerDensity.setText(String.valueOf(255 - scanInfo.getDensityValue()));
                    break;
                case 9:
                    scanInfo.setGammaValue(transferData.getInt("SCAN_REFS_SETTINGS_GAMMA"));
                    // A name equal to the gamma-1.0 string shows that label; any other name shows
                    // the gamma-1.8 label.
                    int gammaNameResId = !transferData.getString("SCAN_REFS_SETTINGS_GAMMA_NAME").equals(getString(R.string.str_settings_gamma_10)) ? R.string.str_settings_gamma_18 : R.string.str_settings_gamma_10;
                    tvScannerGamma.setText(gammaNameResId);
                    break;

                case 4:
                    scanInfo.setSourceValue(InputUnitSettingActivity.getInputUnit(intent));
                    int adfAlignment = InputUnitSettingActivity.getAdfAlignment(intent);
                    // A negative alignment means none was returned, so the existing paper guide is
                    // kept.
                    if (adfAlignment >= 0) {
                        scanInfo.setAdfPaperGuide(adfAlignment);
                    }
                    tvScannerSource.setText(scanInfo.getSourceName());
                    // Source 0 clears two-sided, matching the size list, which passes 0 for
                    // two-sided with that source.
                    if (scanInfo.getSourceValue() == 0) {
                        scanInfo.setTwoSidedScanningValue(0);
                    }
                    updateScanner2SidedSetting(scanInfo.getTwoSidedScanningName(), scanInfo.getSupportedAdfDuplex());
                    // Size is reset after a source change for the same reason as after a two-sided
                    // change.
                    scanInfo.setSizeValue(Constants.PaperName.EPS_MSID_UNKNOWN.getCode());
                    tvScannerSize.setText(getString(ScanSizeHelper.getScanSizeName(scanInfo.getSizeValue())));
                    break;
                default:
                    break;
            }

        }
        EPLog.i(getLocalClassName(), "back to settings");
    }

    /**
     * On RESULT_OK with a wrapper, a scanner reporting EscI version 2 is either returned to the
     * caller with RESULT_FIRST_USER, when the starting intent asks for that, or passed to the
     * other settings screen along with the hide flags and external data. Other versions are
     * applied here. A cancelled search only checks that an IP scanner is still registered.
     */
    private void onScannerSelectResult(int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            ScannerPropertyWrapper propertyWrapper =
                    SettingActivityParams.getScannerPropertyWrapper(intent);
            if (propertyWrapper != null) {

                if (propertyWrapper.getEscIVersion() == 2) {
                    if (SettingActivityParams.returnIfEscIVersionChanged(getIntent())) {
                        setResult(RESULT_FIRST_USER, SettingActivityParams.getSettingReturnIntent(propertyWrapper));
                        finish();
                        return;
                    }
                    Intent changeIntent = SettingActivityParams.getChangeSettingActivityStartIntent(
                            this, propertyWrapper, true, mHideColorMode, mHideResolution,
                            mExternalIntentData, getIntent());
                    startActivityForResult(changeIntent, REQUEST_CODE_CHANGE_ESC_I_VERSION);
                } else {
                    ScannerInfo newScannerInfo = propertyWrapper.getI1ScannerInfo();

                    if (newScannerInfo != null) {
                        updateSelectedScannerInfo(newScannerInfo, propertyWrapper.getSimpleApSsid());
                    }
                }
            }
        } else {
            updateIpAddressPrinter();
        }
    }

    /**
     * A location-3 scanner whose id is no longer in the IP printer list is cleared, along with its
     * settings.
     */
    private void updateIpAddressPrinter() {
        boolean isIpAddressPrinter = scanInfo.getLocation() == 3;
        if (isIpAddressPrinter) {
            EPPrinterManager manager = new EPPrinterManager(this);
            if (!manager.doseContainScannerIdInIpPrinterList(scanInfo.getScannerId())) {
                resetSettings();
            }
        }
    }

    /**
     * Copies the new scanner's id, IP, location and model, then updates the name and icon. The
     * supported-option helper runs first on zeroed options and then on the new scanner's options,
     * with the blank values in between. Defaults from ScanCommonParams are applied last.
     */
    private void updateSelectedScannerInfo(ScannerInfo newScannerInfo, String autoConnectSsid) {
        isNeedSaveSupportedOptions = true;

        scanInfo.setScannerId(newScannerInfo.getScannerId());
        scanInfo.setIp(newScannerInfo.getIp());
        scanInfo.setLocation(newScannerInfo.getLocation());
        scanInfo.setModelName(newScannerInfo.getModelName());

        this.autoConnectSsid = autoConnectSsid;

        displayScannerName();
        updatePrinterIcon();

        // 対応オプションと対応解像度を一旦すべて 0 にしてからスキャン設定を更新する。
        scanInfo.setSupportedOptions(new int[7]);
        scanInfo.setSupportedResolutionList(new int[64]);
        ScanSettingHelper.updateNewSelectedScannerSupportedOptions(scanInfo);

        setBlankSettings();                 // スキャン設定項目をブランク化する。
        {
            scanInfo.setSupportedOptions(newScannerInfo.getSupportedOptions());
            scanInfo.setSupportedResolutionList(newScannerInfo.getSupportedResolutionList());

            ScanSettingHelper.updateNewSelectedScannerSupportedOptions(scanInfo);
            // Applies the stored common defaults on top of the blank values, after the new
            // scanner's supported options are in place.
            ScanSettingHelper.setDefaultSettings3(ScanCommonParams.load(this), scanInfo);
        }
        showNewSelectedScannerInfo();


        if (!scanInfo.getIp().equals("")) {
            // スキャナーが選択されている場合は、各設定項目をクリック可とする。
            setResolutionClickable();
            setColorModeClickable();
            llScanSettingsDensity.setClickable(true);
            llScanSettingsGamma.setClickable(true);
        }
    }

    // スキャン設定項目をブランク化する。
    private void setBlankSettings() {

        // Source 0 with no ADF size and no duplex hides the source and two-sided rows when
        // showNewSelectedScannerInfo runs next.
        scanInfo.setSourceValue(0);
        scanInfo.setSupportedAdfHeight(0);
        scanInfo.setSupportedAdfWidth(0);
        scanInfo.setSupportedAdfDuplex(0);

        scanInfo.setTwoSidedScanningValue(0);

        scanInfo.setResolutionValue(150); // dpi

        scanInfo.setSizeValue(Constants.PaperName.EPS_MSID_UNKNOWN.getCode());
        scanInfo.setColorValue(1);

        scanInfo.setDensityStatus(false);
        // Density 128 shows as 127 because of the inverted display.
        scanInfo.setDensityValue(128);
        scanInfo.setGammaValue(1);

        // Rows stay disabled until a scanner is selected; updateSelectedScannerInfo turns them
        // back on.
        llScanSettingsResolution.setClickable(false);
        llScanSettingsColor.setClickable(false);

        llScanSettingsDensity.setClickable(false);
        llScanSettingsGamma.setClickable(false);

    }

    /**
     * Refreshes the source, two-sided, size, color, resolution, density and gamma labels from
     * scanInfo; the scanner name and icon are handled elsewhere.
     */
    private void showNewSelectedScannerInfo() {

        displayNewDocumentSourceSetting();

        tvScannerSize.setText(getString(ScanSizeHelper.getScanSizeName(scanInfo.getSizeValue())));
        tvScannerColor.setText(getString(scanInfo.getColorName()));
        tvScannerResolution.setText(scanInfo.getResolutionName(this));

        tvScannerDensity.setText(String.valueOf(255 - scanInfo.getDensityValue()));
        tvScannerGamma.setText(scanInfo.getGammaName());

    }

    private void displayNewDocumentSourceSetting() {
        if( scanInfo.getSupportedAdfHeight() == 0 && scanInfo.getSupportedAdfWidth() == 0 ) {
            llScanSettingsSource.setVisibility(View.GONE);
            viewScanSettingsSource.setVisibility(View.GONE);
        } else {
            llScanSettingsSource.setVisibility(View.VISIBLE);
            viewScanSettingsSource.setVisibility(View.VISIBLE);
            // The source label is refreshed only when the row is visible.
            tvScannerSource.setText(getString(scanInfo.getSourceName()));
        }

        updateScanner2SidedSetting(
                scanInfo.getTwoSidedScanningName(),
                scanInfo.getSupportedAdfDuplex());
    }

    /**
     * Always sets the label; the row and its separator show only when supportedAdfDuplex equals 1.
     */
    private void updateScanner2SidedSetting(int twoSidedNameResId, int supportedAdfDuplex) {
        tvScanner2Sided.setText(twoSidedNameResId);
        if( supportedAdfDuplex != 1 ) {
            // 両面スキャン非対応の場合は、両面スキャン設定を隠す。
            llScanSettingsAdvance2Sided.setVisibility(View.GONE);
            viewScanSettingsAdvance2Sided.setVisibility(View.GONE);
        } else {
            llScanSettingsAdvance2Sided.setVisibility(View.VISIBLE);
            viewScanSettingsAdvance2Sided.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolution becomes clickable only when the starting intent did not hide it.
     */
    private void setResolutionClickable() {
        if (!mHideResolution) {
            llScanSettingsResolution.setClickable(true);
        }
    }

    /**
     * Color becomes clickable only when the starting intent did not hide it.
     */
    private void setColorModeClickable() {
        if (!mHideColorMode) {
            llScanSettingsColor.setClickable(true);
        }
    }

    /**
     * Rolls back the IP printer changes in EPPrinterManager and returns RESULT_CANCELED without
     * saving scanInfo; backToScanScreen commits them instead.
     */
    @Override
    public void onBack(OnBackPressedCallback callback) {
        EPPrinterManager manager = new EPPrinterManager(this);
        manager.rollbackIPPrinterInfo();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onSettingDone() {
        // Done is ignored while option loading is in progress.
        if (progressGetOption.getVisibility() != View.GONE) {
            return;
        }

        // Marks the settings for a re-search once a scanner with an IP is set.
        if (!scanInfo.isReSearch()) {
            if (scanInfo.getIp().equals("") == false) {
                scanInfo.setReSearch(true);
            }
        }

        // Supported options and connect info are saved only after a scanner was chosen or handed
        // over on this screen.
        if (isNeedSaveSupportedOptions) {
            ScanSettingHelper.saveSupportedOptionToRef(context, scanInfo);

            if( autoConnectSsid != null && autoConnectSsid.length() > 0 ) {
                WiFiDirectManager.setConnectInfo(this, autoConnectSsid, "scanner", scanInfo.getModelName());
            } else {
                WiFiDirectManager.resetConnectInfo(this, "scanner");
            }
        }
        isNeedSaveSupportedOptions = false;

        // Compared before saving, using the snapshot from onCreate.
        boolean isDefaultSettings = isPreviousOriginValid(scanInfo);
        // Records version 1 with these settings; scanners reporting version 2 are sent to the
        // other settings screen instead.
        ScanInfoStorage.saveEscIVersion(this, 1);
        ScanSettingHelper.saveAllUserSettingsToRef(context, scanInfo);

        backToScanScreen(isDefaultSettings);
    }

    /**
     * Commits the IP printer changes, then reuses the starting intent as the result, adding the
     * save marker and the two flags.
     */
    private void backToScanScreen(boolean isDefaultSettings) {
        EPPrinterManager manager = new EPPrinterManager(this);
        manager.commitIPPrinterInfo();

        Intent intent = getIntent();
        intent.putExtra("ACT_RESULT", "ACT_RESULT_SAVE");
        intent.putExtra(IS_NEW_SAVE, true);
        intent.putExtra(NO_CLEAR_RESULT, isDefaultSettings);
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    protected void onStop() {
        super.onStop();
        EPLog.i(getLocalClassName(), "scannsetting screen, onStop");
        // Hides the loading view so Done is not blocked when the screen returns.
        progressGetOption.setVisibility(View.GONE);

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Clears the scanner id, IP and model, sets location 1 and an empty SSID, then blanks and
     * refreshes every setting, the name and the icon.
     */
    private void resetSettings() {
        scanInfo.setScannerId("");
        scanInfo.setIp("");
        scanInfo.setModelName("");
        scanInfo.setLocation(1);
        autoConnectSsid = "";

        setBlankSettings();                 // スキャン設定項目をブランク化する。
        showNewSelectedScannerInfo();
        displayScannerName();
        updatePrinterIcon();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menuSettingsDone) {
            final Bundle extras = getIntent().getExtras();
            boolean isDefaultSettings = isPreviousOriginValid(scanInfo);
            // A missing extras bundle counts as zero pages.
            int pages = extras != null ? extras.getInt("scan-pages") : 0;
            // Confirmation is skipped when nothing changed or no pages exist; for example, 3 pages
            // with a changed color shows the dialog first.
            if (isDefaultSettings || pages == 0) {
                onSettingDone();
            } else {
                mCustomDialogManager.showDialog(DIALOG_TAG_CONFIRM_SCAN_SETTING);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when all nine compared fields match the snapshot; scan size is not compared, so
     * changing only the size still returns true.
     */
    private boolean isPreviousOriginValid(ScannerInfo scannerInfo) {
        return scannerInfo.getModelName().equals(siOrigin.getModelName()) &&
                scannerInfo.getSourceValue() == siOrigin.getSourceValue() &&
                scannerInfo.getColorValue() == siOrigin.getColorValue() &&
                scannerInfo.getResolutionValue() == siOrigin.getResolutionValue() &&
                scannerInfo.getTwoSidedScanningValue() == siOrigin.getTwoSidedScanningValue() &&
                scannerInfo.isAdfDuplexRotaitonYes() == siOrigin.isAdfDuplexRotaitonYes() &&
                scannerInfo.getAdfPaperGuide() == siOrigin.getAdfPaperGuide() &&
                scannerInfo.getDensityValue() == siOrigin.getDensityValue() &&
                scannerInfo.getGammaValue() == siOrigin.getGammaValue();
    }

    @Override
    public CustomDialog.Builder onCreateDialog(String dialogTag) {
        // Builds the same yes/no dialog for any tag, with this activity as the button listener.
        CustomDialog.Builder builder = new CustomDialog.Builder()
                .setCustomTitle(null)
                .setMessage(getString(R.string.scan_alert_change_setting))
                .setPositiveButton(getString(R.string.str_yes), this)
                .setNegativeButton(getString(R.string.str_no), this)
                .setNotDefaultButtonStyle(true);

        return builder;
    }

    @Override
    public void onClickDialog(String dialogTag, int which) {

        switch (dialogTag) {
            case DIALOG_TAG_CONFIRM_SCAN_SETTING:
                // Only yes saves and closes; no leaves the screen open for more changes.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onSettingDone();
                }
                break;
        }
    }
}
