package com.epson.cameracopy.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.epson.iprint.backend.BackendCommonUtility;
import com.epson.iprint.backend.BackendMenuDataExecution;
import com.epson.mobilephone.common.PrintingLib.define.Constants;
import com.epson.mobilephone.common.escpr.MediaInfo;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.ExternalFileUtils;
import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.common.dialog.CustomProgressDialog;
import epson.common.helper.ExtrasCompat;
import epson.print.ActivityIACommon;
import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.inkrpln.GetSubscriptionStatusTask;
import epson.print.inkrpln.InkReplnHelper;
import epson.print.inkrpln.InkRplnProgressDialog;
import epson.print.inkrpln.InkRplnRepository;
import epson.print.inkrpln.PrintSettingDependencyBuilder;
import epson.print.screen.PageRangeSetting;
import epson.print.screen.PrintSetting;
import epson.print.screen.PrinterInfoDetail;
import epson.print.screen.SearchPrinterScr;
import epson.print.service.EpsonService;
import epson.print.service.IEpsonService;
import epson.print.service.IEpsonServiceCallback;
import epson.print.widgets.CustomTitleAlertDialogBuilder;
import epson.print.widgets.LongTapRepeatAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares its state between the UI thread, the mHandler steps and the EpsonService binder
 * callbacks; while progressGetOption is visible every row is inert, so a chain runs to its end
 * before the user can change another value.
 */
public class CameraPrintSettingActivity extends ActivityIACommon implements View.OnClickListener {

    /**
     * Intent extra keys read from the SearchPrinterScr result: the chosen MyPrinter parcelable and
     * the SimpleAP SSID; EXTRA_SIMPLEAP is also sent to that screen when it is started.
     */
    private static final String EXTRA_PRINTER = "myprinter";
    private static final String EXTRA_SIMPLEAP = "simpleap";

    /**
     * Result codes checked after getSupportedMedia; EPS_ERR_COMM_ERROR is also the arg1 that
     * SHOW_ERROR_DIALOG uses to choose the generic "cannot get info from printer" text.
     */
    private final int EPS_ERR_NONE = 0;
    private final int EPS_ERR_OPR_FAIL = -1000;
    private final int EPS_ERR_COMM_ERROR = -1100;
    private final int EPS_ERR_PRINTER_NOT_SET = -1351;

    /**
     * Request codes for startActivityForResult; onActivityResult routes each result by these
     * values.
     */
    private static final int REQUEST_CODE_PRINTER = 0;
    private static final int REQUEST_CODE_INFO = 1;
    private static final int REQUEST_CODE_PAGE_RANGE = 2;
    private static final int REQUEST_CODE_INK_REPLENISH_PROGRESS = 4;

    /**
     * Brightness, contrast and saturation are kept in the closed range -50..50, and the matching
     * minus or plus button is disabled at each end.
     */
    private static final int COLOR_VALUE_MIN = -50;
    private static final int COLOR_VALUE_MAX = 50;
    private MyPrinter printer;
    /**
     * Scratch lookup table, created for one label and released with destructor() right after
     * getStringId, so that no instance stays alive between uses.
     */
    private MediaInfo.AbstractInfo mLookupTable;
    /**
     * Size-to-type table loaded from the settings; it records the last paper type chosen for each
     * paper size, and onDestroy releases it.
     */
    private MediaInfo.AbstractInfo mPaperSizeType;
    private TextView printerName;
    private TextView paperSizeInfo;
    private TextView paperTypeInfo;
    private TextView layoutInfo;
    private TextView qualityInfo;
    private TextView paperSourceInfo;
    private TextView copies;
    private Button copiesMinus;
    private Button copiesPlus;
    private TextView colorInfo;
    private TextView duplexInfo;
    private TextView feedDirectionInfo;
    private TextView printDateInfo;
    private String printerDeviceId;
    private String printerId;
    private String printerIp;
    private String printerSerialNo;
    private String printerEmailAddress;
    private int printerLocation;
    /**
     * Printer language from the current printer or getPrinterLang; updateSettingView shows the
     * feed-direction row only for some of its values.
     */
    private int lang = 1;
    private int startValue;
    private int endValue;
    private boolean printAll;
    private boolean isDocumentSetting = true;
    /**
     * Page count handed to PageRangeSetting; onCreate sets it to 1 whatever the intent carries.
     */
    private int sheets = 1;
    private int paperSize;
    private int paperType;
    private int layout;
    private int quality;
    private int paperSource;
    private int color;
    private int duplex;
    private int feedDirection;
    private int copiesValue;
    private int printdate;
    /**
     * Result code returned to the caller when the Done menu item saves the settings.
     */
    private static final int SETTING_DONE = 3;
    /**
     * Copies stay within 1..30; a button is disabled when the value reaches its limit.
     */
    private static final int COPIES_MIN = 1;
    private static final int COPIES_MAX = 30;
    private boolean mWaiteInkReplenProgress;
    /**
     * Set to true when the supported-media query succeeds or when the service reports that it can
     * continue, and to false when the query fails; the value is only logged here.
     */
    boolean isInfoAvai = false;
    private TextView brightness;
    private Button brightnessMinus;
    private Button brightnessPlus;
    private int brightnessValue;
    private TextView contrast;
    private Button contrastMinus;
    private Button contrastPlus;
    private int contrastValue;
    private TextView saturation;
    private Button saturationMinus;
    private Button saturationPlus;
    private int saturationValue;
    /**
     * Source type passed to getColor; after onCreate it is 2 in both branches.
     */
    private int mRemoteSrcType;
    private boolean disablePrintArea = false;
    /**
     * Set once a printer is chosen on the search screen; saveChanged then makes the ink-replenish
     * data permanent, while onBack deletes the temporary data.
     */
    private boolean mPrinterSelectDone;
    private GetSubscriptionStatusTask mGetSubsStatusTask;
    private boolean mIsSubscribedPrinter;

    private Context mContext = null;
    private CustomProgressDialog mProgressDialog;
    private final boolean mCameraCopy = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);
        setActionBar(R.string.str_btn_printer_settings, true);
        ViewUtils.setWindowInsets(this);
        mProgressDialog = CustomProgressDialog.getInstance();

        bindEpsonService();
        mContext = this;
        mRemoteSrcType = 2;

        // In document mode the intent may supply a sheet count and a print-area flag, and the
        // page-range row becomes clickable.
        isDocumentSetting = getIntent().getBooleanExtra("PRINT_DOCUMENT", false);

        if (isDocumentSetting) {
            sheets = getIntent().getIntExtra("SHEETS", 1);
            disablePrintArea = getIntent().getBooleanExtra("PRINTAREA",false);
            mRemoteSrcType = 1;
        }
        // Only a single sheet is supported here
        sheets = 1;
        mRemoteSrcType = 2;

        printerName = (TextView) findViewById(R.id.printer_name);
        paperSizeInfo = (TextView) findViewById(R.id.paper_size_info);
        paperTypeInfo = (TextView) findViewById(R.id.paper_type_info);
        layoutInfo = (TextView) findViewById(R.id.layout_info);
        qualityInfo = (TextView) findViewById(R.id.quality_info);
        paperSourceInfo = (TextView) findViewById(R.id.paper_source_info);
        copies = (TextView) findViewById(R.id.copies);
        copiesMinus = (Button) findViewById(R.id.copies_minus_button);
        copiesPlus = (Button) findViewById(R.id.copies_plus_button);
        LongTapRepeatAdapter.bless(copiesMinus);
        LongTapRepeatAdapter.bless(copiesPlus);
        colorInfo = (TextView) findViewById(R.id.color_info);
        duplexInfo = (TextView) findViewById(R.id.duplex_info);
        feedDirectionInfo = (TextView) findViewById(R.id.feed_direction_info);
        printDateInfo = (TextView) findViewById(R.id.printdate_info);
        brightness = (TextView) findViewById(R.id.brightness);
        brightnessMinus = (Button) findViewById(R.id.brightness_minus_button);
        brightnessPlus = (Button) findViewById(R.id.brightness_plus_button);
        contrast = (TextView) findViewById(R.id.contrast);
        contrastMinus = (Button) findViewById(R.id.contrast_minus_button);
        contrastPlus = (Button) findViewById(R.id.contrast_plus_button);
        saturation = (TextView) findViewById(R.id.saturation);
        saturationMinus = (Button) findViewById(R.id.saturation_minus_button);
        saturationPlus = (Button) findViewById(R.id.saturation_plus_button);

        progressGetOption = findViewById(R.id.progressGetOption);

        // Preview flag read from the Epson Connect preferences; it defaults to true when the key
        // is absent.
        enableShowPreview = getSharedPreferences("PREFS_EPSON_CONNECT", Context.MODE_PRIVATE).getBoolean("ENABLE_SHOW_PREVIEW", true);
        loadConfig();
        setClickListener();
        updatePrinterIcon();

        // With a known printer, a saved supported-media file lets the chain start at
        // GET_PAPER_SIZE without contacting the printer; if the file is missing or cannot be
        // copied, PROBE_PRINTER searches for the printer first. Without a printer the chain still
        // runs and falls back to built-in lists.
        if (printerId != null) {
            undoFlag = false;
            if (loadSupportedMediaFile()) {
                mHandler.sendEmptyMessage(GET_PAPER_SIZE);
            } else {
                mHandler.sendEmptyMessage(PROBE_PRINTER);
            }
        } else {
            mHandler.sendEmptyMessage(GET_PAPER_SIZE);
        }
    }

    /**
     * Hides the location icon while the name shows the "scan" label, meaning no printer is set;
     * otherwise it picks the icon by location. A location outside 1..3 keeps whatever image was
     * shown before.
     */
    private void updatePrinterIcon() {
        if (printerName.getText().equals(getString(R.string.str_lbl_title_scan))) {
            ((ImageView)findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.GONE);
            return;
        }

        ((ImageView)findViewById(R.id.imageViewPrinterLocation)).setVisibility(View.VISIBLE);

        // printer location: 1 = local, 2 = remote, 3 = IP
        switch (printerLocation) {
            case 1:
                ((ImageView)findViewById(R.id.imageViewPrinterLocation)).setImageResource(R.drawable.print_local);
                break;
            case 2:
                ((ImageView)findViewById(R.id.imageViewPrinterLocation)).setImageResource(R.drawable.print_remote);
                break;
            case 3:
                ((ImageView)findViewById(R.id.imageViewPrinterLocation)).setImageResource(R.drawable.print_ip);
                break;
        }
    }

    /**
     * Routes every row and stepper button to onClick; the page-range row is wired only in document
     * mode.
     */
    private void setClickListener() {
        copiesMinus.setOnClickListener(this);
        copiesPlus.setOnClickListener(this);
        brightnessMinus.setOnClickListener(this);
        brightnessPlus.setOnClickListener(this);
        contrastMinus.setOnClickListener(this);
        contrastPlus.setOnClickListener(this);
        saturationMinus.setOnClickListener(this);
        saturationPlus.setOnClickListener(this);


        if (isDocumentSetting) findViewById(R.id.page_range_setting).setOnClickListener(this);
        findViewById(R.id.printer).setOnClickListener(this);
        findViewById(R.id.paper_size).setOnClickListener(this);
        findViewById(R.id.paper_type).setOnClickListener(this);
        findViewById(R.id.layout).setOnClickListener(this);
        findViewById(R.id.quality).setOnClickListener(this);
        findViewById(R.id.paper_source).setOnClickListener(this);
        findViewById(R.id.color).setOnClickListener(this);
        findViewById(R.id.duplex).setOnClickListener(this);
        findViewById(R.id.feed_direction).setOnClickListener(this);
        findViewById(R.id.printdate).setOnClickListener(this);
    }

    public static final String TAG = "CameraPrintSetting";


    /**
     * Fills the fields and labels from the current printer and the stored camera-copy settings.
     * curPrinter is dereferenced below without a null check, so MyPrinter.getCurPrinter must
     * return an object here.
     */
    private void loadConfig() {
        MyPrinter curPrinter = MyPrinter.getCurPrinter(this);
        if (curPrinter != null && (curPrinter.getName() != null)) {
            printerName.setText(curPrinter.getUserDefName(this));
        } else {
            printerName.setText(getString(R.string.str_lbl_title_scan));
        }
        printerDeviceId = curPrinter.getName();
        printerId = curPrinter.getPrinterId();
        printerIp = curPrinter.getIp();
        printerSerialNo = curPrinter.getSerialNo();
        printerEmailAddress = curPrinter.getEmailAddress();
        printerLocation = curPrinter.getLocation();
        // A location of 0 is treated as 1, so the icon switch and the location checks in the save
        // and probe code see a known value.
        if (printerLocation == 0) {
            printerLocation = 1;
        }
        autoConnectSsid = WiFiDirectManager.getConnectInfo(this, "printer");

        //load settings
        PrintSetting ps = new PrintSetting(this, PrintSetting.Kind.cameracopy);
        ps.loadSettings();

        // Each option follows the same pattern: take the stored code, show its string through a
        // fresh lookup table, then release the table.
        mLookupTable = new MediaInfo.PaperSize();
        paperSize = ps.paperSizeValue;
        paperSizeInfo.setText(getString(mLookupTable.getStringId(paperSize)));
        mLookupTable.destructor();

        mLookupTable = new MediaInfo.PaperType();
        paperType = ps.paperTypeValue;
        paperTypeInfo.setText(getString(mLookupTable.getStringId(paperType)));
        mLookupTable.destructor();

        // Loads the stored size-to-type pairs and records the current pair, so that choosing this
        // size again restores this type.
        mPaperSizeType = ps.loadPaperSizeTypePear();

        mPaperSizeType.putID(paperSize, paperType);

        mLookupTable = new MediaInfo.Layout();
        layout = ps.layoutValue;
        layoutInfo.setText(getString(mLookupTable.getStringId(layout)));
        mLookupTable.destructor();

        mLookupTable = new MediaInfo.Quality();
        quality = ps.qualityValue;
        qualityInfo.setText(getString(mLookupTable.getStringId(quality)));
        mLookupTable.destructor();

        mLookupTable = new MediaInfo.PaperSource();
        paperSource = ps.paperSourceValue;
        paperSourceInfo.setText(getString(mLookupTable.getStringId(paperSource)));
        mLookupTable.destructor();

        mLookupTable = new MediaInfo.Color();
        color = ps.colorValue;
        colorInfo.setText(getString(mLookupTable.getStringId(color)));
        mLookupTable.destructor();

        // Starts with each copies button enabled unless the stored value sits on its limit; for
        // example a stored 30 disables plus and leaves minus enabled.
        copiesValue = ps.copiesValue;
        copies.setText(String.valueOf(copiesValue));
        copiesMinus.setEnabled(copiesValue != COPIES_MIN);
        copiesPlus.setEnabled(copiesValue != COPIES_MAX);


        brightnessValue = ps.brightnessValue;
        contrastValue = ps.contrastValue;
        saturationValue = ps.saturationValue;

        mLookupTable = new MediaInfo.Duplex();
        duplex = ps.duplexValue;
        duplexInfo.setText(getString(mLookupTable.getStringId(duplex)));
        mLookupTable.destructor();

        mLookupTable = new MediaInfo.FeedDirection();
        feedDirection = ps.feedDirectionValue;
        feedDirectionInfo.setText(getString(mLookupTable.getStringId(feedDirection)));
        mLookupTable.destructor();

        lang = curPrinter.getLang();

        // Document mode shows the saved page range as "start..end", e.g. 2 and 5 give "2..5";
        // camera-copy mode shows the print-date option instead.
        if (isDocumentSetting) {
            printAll = ps.printAll;
            startValue = ps.startValue;
            endValue = ps.endValue;
            ((TextView) findViewById(R.id.page_range_value)).setText(startValue + ".." + endValue);
        } else {
            mLookupTable = new MediaInfo.PrintDate();
            printdate = ps.printdate;
            printDateInfo.setText(getString(mLookupTable.getStringId(printdate)));
            mLookupTable.destructor();

        }

    }

    /**
     * Restores the saved supported-media file into both the working copy and the previous copy. It
     * returns false when the saved file is missing or a copy throws. The area-info file is
     * optional: it is copied only if it exists, but a copy error still returns false.
     */
    private boolean loadSupportedMediaFile() {
        ExternalFileUtils extUtils = ExternalFileUtils.getInstance(this);

        File file = extUtils.getSavedSupportedMedia();
        File dstFile = extUtils.getSupportedMedia();
        File preDstFile = extUtils.getPreSupportedMedia();

        EPLog.i(TAG, "call loadSupportedMedia");
        try {
            if (!file.exists()) {
                EPLog.w("loadSupportedMedia", file.getName() + " not exist");
                return false;
            }

            Utils.copyFile(file, dstFile);
            Utils.copyFile(file, preDstFile);
        } catch (Exception e) {
            EPLog.w("loadSupportedMedia", "failure " + e.getMessage());
            return false;
        }

        // Area info is copied only after the media file succeeded, so a false result from the
        // first block leaves the area files as they were.
        file = extUtils.getSavedAreaInfo();
        dstFile = extUtils.getAreaInfo();
        preDstFile = extUtils.getPreAreaInfo();

        try {
            if (file.exists()) {
                Utils.copyFile(file, dstFile);
                Utils.copyFile(file, preDstFile);
            }
        } catch (Exception e) {
            EPLog.w("loadSupportedMedia", "failure " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Keeps the working and previous supported-media files in step. With isPreScreen false the
     * working file is copied over the previous one (accepting the new data); with true the
     * previous file is copied back over the working one (undoing it).
     */
    private boolean updateSupportedMediaFile(boolean isPreScreen) {
        ExternalFileUtils extUtils = ExternalFileUtils.getInstance(this);
        EPLog.i(TAG, "call updateSupportedMedia");

        File srcFile = extUtils.getSupportedMedia();
        File dstFile = extUtils.getPreSupportedMedia();

        // Swapping source and destination turns the same copy code into a restore.
        if (isPreScreen) {
            File tmp = dstFile;
            dstFile = srcFile;
            srcFile = tmp;
        }

        try {
            Utils.copyFile(srcFile, dstFile);
        } catch (Exception e) {
            if (srcFile != null) {
                if (srcFile.exists()) srcFile.delete();
            }

            if (dstFile != null) {
                if (dstFile.exists()) dstFile.delete();
            }
            EPLog.w("updateSupportedMediaFile", "failure " + e.getMessage());
            return false;
        }

        srcFile = extUtils.getAreaInfo();
        dstFile = extUtils.getPreAreaInfo();

        if (isPreScreen) {
            File tmp = dstFile;
            dstFile = srcFile;
            srcFile = tmp;
        }

        try {
            // The area-info copy is skipped when the source file does not exist, but that case
            // still counts as success.
            if (srcFile.exists())
                Utils.copyFile(srcFile, dstFile);
        } catch (Exception e) {
            if (srcFile != null) {
                if (srcFile.exists()) srcFile.delete();
            }

            if (dstFile != null) {
                if (dstFile.exists()) dstFile.delete();
            }
            EPLog.w("updateSupportedMediaFile", "failure " + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Copies the working supported-media file to the saved slot used at the next start. Area info
     * is saved only for location 1 or 3; for any other location the area info is removed. A
     * missing working file returns false early.
     */
    private boolean saveSupportedMediaFile() {
        ExternalFileUtils extUtils = ExternalFileUtils.getInstance(this);

        EPLog.i(TAG, "call saveSupportedMedia");

        File file = extUtils.getSupportedMedia();
        File dstFile = extUtils.getSavedSupportedMedia();

        try {
            if (!file.exists()) {
                EPLog.w("updateSupportedMediaFile", file.getName() + " not exist");
                return false;
            }

            Utils.copyFile(file, dstFile);
        } catch (Exception e) {
            EPLog.w("saveSupportedMediaFile", "failure " + e.getMessage());
            return false;
        }

        file = extUtils.getAreaInfo();
        dstFile = extUtils.getSavedAreaInfo();

        // keep area info only for local (1) and IP (3) printers
        if (printerLocation == 1 || printerLocation == 3) {
            try {
                if (!file.exists()) {
                    EPLog.w("updateSupportedMediaFile", file.getName() + " not exist");
                    return false;
                }

                Utils.copyFile(file, dstFile);
            } catch (Exception e) {
                EPLog.w("saveSupportedMediaFile", "failure " + e.getMessage());
                return false;
            }
        } else {
            EPLog.i(TAG,"delete AreaInfo");
            extUtils.removeAreaInfo();
        }

        return true;
    }

    /**
     * Commits the screen state: it marks settings as saved, makes the edited printer current,
     * writes every option value, the size-type pairs and the media files, and stores or clears the
     * Wi-Fi connect info.
     */
    private void saveChanged() {

        SharedPreferences sp = getSharedPreferences("PrintSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("PrintSettingSaved", 1);
        editor.apply();

        // The printer is rebuilt from the individual fields because onPrinterSelectEnd and
        // resetSettings change those fields, not a MyPrinter object.
        MyPrinter curPrinter = new MyPrinter(printerDeviceId, printerIp, printerId, printerSerialNo, printerEmailAddress, printerLocation);
        curPrinter.setLang(lang);
        curPrinter.setCurPrinter(this);

        PrintSetting ps = new PrintSetting(this, PrintSetting.Kind.cameracopy);
        ps.paperSizeValue = paperSize;
        ps.paperTypeValue = paperType;
        ps.layoutValue = layout;
        ps.qualityValue = quality;
        ps.paperSourceValue = paperSource;
        ps.colorValue = color;
        ps.duplexValue = duplex;
        ps.feedDirectionValue = feedDirection;
        ps.copiesValue = copiesValue;

        ps.brightnessValue = brightnessValue;
        ps.contrastValue = contrastValue;
        ps.saturationValue = saturationValue;

        if (isDocumentSetting) {
            ps.printAll = printAll;
            ps.startValue = startValue;
            ps.endValue = endValue;
        } else {
            ps.printdate = printdate;
        }
        ps.saveSettings();

        // The cast assumes loadPaperSizeTypePear returned a MediaInfo.PaperSizeType.
        ps.savePaperSizeTypePear((MediaInfo.PaperSizeType)mPaperSizeType);
        saveSupportedMediaFile();

        //save autoConnect ssid
        if (autoConnectSsid != null && autoConnectSsid.length() > 0) {
            WiFiDirectManager.setConnectInfo(this, autoConnectSsid, "printer", curPrinter.getName());
        } else {
            WiFiDirectManager.resetConnectInfo(this, "printer");
        }

        // Commits the IP and remote printer edits that onBack would otherwise roll back.
        EPPrinterManager epm = new EPPrinterManager(mContext);
        epm.commitIPPrinterInfo();
        epm.commitRemotePrinterInfo();

        // Ink-replenish data is kept permanently only when a printer was selected during this
        // screen.
        if (mPrinterSelectDone) {
            new InkRplnRepository(false).savePermanently(this);
        }
    }

    /**
     * Stops a running subscription task and unbinds before releasing the size-type table.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GetSubscriptionStatusTask.closeTask(mGetSubsStatusTask);
        unbindEpsonService();
        EPLog.i("SettingScr", "onDestroy");
        mPaperSizeType.destructor();

    }

    /**
     * Binds only when no service is connected; the connection callback sets mEpsonService and
     * registers mCallback.
     */
    private void bindEpsonService() {
        EPLog.v("SettingScr", "bindEpsonService");
        if (mEpsonService == null) {
            Intent service = new Intent(this, EpsonService.class);
            bindService(service, mEpsonConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unregisters the callback before unbinding. If unregisterCallback throws, the unbind and the
     * reset to null are skipped.
     */
    private void unbindEpsonService() {
        EPLog.v("SettingScr", "unbindEpsonService");
        if (mEpsonService != null) {
            try {
                mEpsonService.unregisterCallback(mCallback);
                unbindService(mEpsonConnection);
                mEpsonService = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True means the last option query fell back to defaults or failed. GET_ADVANCED then restores
     * the previous supported-media file instead of accepting the working one.
     */
    boolean undoFlag = true;

    @Override
    public void onClick(View v) {

        // While the progress view is visible a chain is running, so taps are ignored.
        if(progressGetOption.getVisibility() != View.GONE) return;

        // Any tap cancels a printer search that may still be running in the service.
        if (mEpsonService != null) {
            try {
                mEpsonService.cancelSearchPrinter();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        switch (v.getId()) {
            // Opens page-range editing with the current values; a RESULT_OK reply is applied in
            // onActivityResult and then refreshed through GET_ADVANCED.
            case R.id.page_range_setting:
                Intent intent = new Intent(this, PageRangeSetting.class);
                intent.putExtra("SHEETS", sheets);
                intent.putExtra("printAll", printAll);
                intent.putExtra("startValue", startValue);
                intent.putExtra("endValue", endValue);
                startActivityForResult(intent, REQUEST_CODE_PAGE_RANGE);
                break;

            case R.id.printer:
                    // isClicked blocks repeated taps until onResume clears it. When the backend
                    // task finishes while the screen is paused, the search is deferred and
                    // onResume starts it.
                    if(isClicked) return;
                    isClicked = true;
                    mProgressDialog.showProgress(getSupportFragmentManager());
                    BackendCommonUtility.setRouteMenuData(BackendCommonUtility.Route.PrintSetting);
                    new BackendMenuDataExecution(this, () -> {
                        isBackendFinish = true;
                        mProgressDialog.dismissProgress();
                        if (isActivityActive) {
                            isPendingStartActivity = false;
                            printerSearchExecute();
                        } else {
                            isPendingStartActivity = true;
                        }
                    }).execute();
                    return;

            case R.id.paper_size:
                launchDetailScreen(paperSize, v.getId());
                return;
            case R.id.paper_type:
                launchDetailScreen(paperType, v.getId());
                return;
            case R.id.layout:
                launchDetailScreen(layout, v.getId());
                return;
            case R.id.quality:
                launchDetailScreen(quality, v.getId());
                return;
            // When the printer reports at most one paper source, the detail screen gets the fixed
            // code 0x80 as its current value instead of paperSource.
            case R.id.paper_source:
                // With a single paper source only 0x80 is offered
                final int paperSourceCode;
                if (paper_source_info != null && paper_source_info.length <= 1) {
                    paperSourceCode = 0x80;
                } else {
                    paperSourceCode = paperSource;
                }
                launchDetailScreen(paperSourceCode, v.getId());
                return;
            case R.id.color:
                launchDetailScreen(color, v.getId());
                return;
            case R.id.duplex:
                launchDetailScreen(duplex, v.getId());
                return;
            case R.id.feed_direction:
                launchDetailScreen(feedDirection, v.getId());
                return;
            case R.id.printdate:
                launchDetailScreen(printdate, v.getId());
                return;
            // Each step moves by one and clamps. For example, brightness -49 minus one gives -50,
            // which disables minus; the opposite button is re-enabled after any step.
            case R.id.brightness_minus_button:
                brightnessValue--;
                if (brightnessValue <= COLOR_VALUE_MIN) {
                    brightnessValue = COLOR_VALUE_MIN;
                    brightnessMinus.setEnabled(false);
                } else {
                    brightnessMinus.setEnabled(true);
                }
                brightnessPlus.setEnabled(true);
                brightness.setText(String.valueOf(brightnessValue));
                return;
            case R.id.brightness_plus_button:
                brightnessValue++;
                if (brightnessValue >= COLOR_VALUE_MAX) {
                    brightnessValue = COLOR_VALUE_MAX;
                    brightnessPlus.setEnabled(false);
                } else {
                    brightnessPlus.setEnabled(true);
                }
                brightnessMinus.setEnabled(true);
                brightness.setText(String.valueOf(brightnessValue));
                return;
            case R.id.contrast_minus_button:
                contrastValue--;
                if (contrastValue <= COLOR_VALUE_MIN) {
                    contrastValue = COLOR_VALUE_MIN;
                    contrastMinus.setEnabled(false);
                } else {
                    contrastMinus.setEnabled(true);
                }
                contrastPlus.setEnabled(true);
                contrast.setText(String.valueOf(contrastValue));
                return;
            case R.id.contrast_plus_button:
                contrastValue++;
                if (contrastValue >= COLOR_VALUE_MAX) {
                    contrastValue = COLOR_VALUE_MAX;
                    contrastPlus.setEnabled(false);
                } else {
                    contrastPlus.setEnabled(true);
                }
                contrastMinus.setEnabled(true);
                contrast.setText(String.valueOf(contrastValue));
                return;
            case R.id.saturation_minus_button:
                saturationValue--;
                if (saturationValue <= COLOR_VALUE_MIN) {
                    saturationValue = COLOR_VALUE_MIN;
                    saturationMinus.setEnabled(false);
                } else {
                    saturationMinus.setEnabled(true);
                }
                saturationPlus.setEnabled(true);
                saturation.setText(String.valueOf(saturationValue));
                return;
            case R.id.saturation_plus_button:
                saturationValue++;
                if (saturationValue >= COLOR_VALUE_MAX) {
                    saturationValue = COLOR_VALUE_MAX;
                    saturationPlus.setEnabled(false);
                } else {
                    saturationPlus.setEnabled(true);
                }
                saturationMinus.setEnabled(true);
                saturation.setText(String.valueOf(saturationValue));
                return;
            // Copies use the same stepping as the colour values, within 1..30; for example 2 minus
            // one gives 1 and disables minus.
            case R.id.copies_minus_button:
                copiesValue--;
                if (copiesValue <= COPIES_MIN) {
                    copiesValue = COPIES_MIN;
                    copiesMinus.setEnabled(false);
                } else {
                    copiesMinus.setEnabled(true);
                }
                copiesPlus.setEnabled(true);
                copies.setText(String.valueOf(copiesValue));
                return;
            case R.id.copies_plus_button:
                copiesValue++;
                if (copiesValue >= COPIES_MAX) {
                    copiesValue = COPIES_MAX;
                    copiesPlus.setEnabled(false);
                } else {
                    copiesPlus.setEnabled(true);
                }
                copiesMinus.setEnabled(true);
                copies.setText(String.valueOf(copiesValue));
                return;
        }
    }

    /**
     * Starts printer selection. Unbinding first means that handler steps arriving meanwhile wait
     * for the rebind done after the search returns.
     */
    private void printerSearchExecute() {
        unbindEpsonService();
        GetSubscriptionStatusTask.closeTask(mGetSubsStatusTask);

        // The Wi-Fi Direct and SimpleAP disconnects run in the background; the printer row stays
        // unclickable until the search screen has been launched.
        new RxAsynctask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                findViewById(R.id.printer).setClickable(false);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                WiFiDirectManager.disconnect(CameraPrintSettingActivity.this, "printer", printerIp);
                WiFiDirectManager.disconnectSimpleAP(CameraPrintSettingActivity.this, autoConnectSsid, printerIp);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Intent intent2 = new Intent(CameraPrintSettingActivity.this, SearchPrinterScr.class);
                Bundle extras = new Bundle();
                extras.putString("PRINTER_ID", printerId);
                extras.putString("PRINTER_IP", printerIp);
                extras.putString("PRINTER_EMAIL_ADDRESS", printerEmailAddress);
                extras.putInt("PRINTER_LOCATION", printerLocation);
                extras.putString(EXTRA_SIMPLEAP, autoConnectSsid);
                intent2.putExtras(extras);
                startActivityForResult(intent2, REQUEST_CODE_PRINTER);
                findViewById(R.id.printer).setClickable(true);
            }
        }.execute();
    }

    /**
     * Opens the option picker with the row id, current value and size/type indices. The candidate
     * list is attached under a row-specific key; feed direction and print date carry no list.
     */
    void launchDetailScreen(int curValue, int id) {
        Intent intent = new Intent(this, PrinterInfoDetail.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ID", id);
        bundle.putInt("sizeIndex", sizeIndex);
        bundle.putInt("typeIndex", typeIndex);
        bundle.putInt("curValue", curValue);
        bundle.putBoolean("isDocumentSetting", isDocumentSetting);

        switch (id) {
            case R.id.paper_size:
                bundle.putIntArray("PAPER_SIZE_INFO", paper_size_info);
                break;
            case R.id.paper_type:
                bundle.putIntArray("PAPER_TYPE_INFO", paper_type_info);
                break;
            case R.id.layout:
                bundle.putIntArray("LAYOUT_INFO", layout_info);
                break;
            case R.id.quality:
                bundle.putIntArray("PRINT_QUALITY_INFO", quality_info);
                break;
            case R.id.paper_source:
                // With a single paper source only 0x80 is offered
                final int [] paperSourceInfo;
                if (paper_source_info != null && paper_source_info.length <= 1) {
                    paperSourceInfo = new int[]{ 0x80 };
                } else {
                    paperSourceInfo = paper_source_info;
                }
                bundle.putIntArray("PAPER_SOURCE_INFO", paperSourceInfo);
                break;
            case R.id.color:
                bundle.putIntArray("COLOR_INFO", color_info);
                break;
            case R.id.duplex:
                bundle.putIntArray("DUPLEX_INFO", duplex_info);
                break;
            default:
                break;
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_CODE_INFO);
    }

    /**
     * Applies the result of the search, ink-replenish, page-range or detail screen. Detail results
     * change the value and label, and options that depend on them are re-queried from the first
     * affected handler step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        EPLog.i(getCallingPackage(), "requestCode = " + requestCode + " resultCode = " + resultCode);
        if (requestCode == REQUEST_CODE_PRINTER) {
            onPrinterSelectEnd(resultCode, intent);
        } else if (requestCode == REQUEST_CODE_INK_REPLENISH_PROGRESS) {
            endInkReplAndGoProbePrinter();
        } else if (requestCode == REQUEST_CODE_PAGE_RANGE) {
            if (resultCode == Activity.RESULT_OK) {
                printAll = intent.getExtras().getBoolean("printAll");
                startValue = intent.getExtras().getInt("startValue");
                endValue = intent.getExtras().getInt("endValue");
                mHandler.sendEmptyMessage(GET_ADVANCED);

            }
        } else if (requestCode == REQUEST_CODE_INFO) {
            if (resultCode == Activity.RESULT_OK) {
                int curValue = intent.getExtras().getInt("curValue");
                switch (intent.getExtras().getInt("ID")) {
                    case R.id.paper_size:
                        // A new paper size takes the type last paired with that size, then
                        // re-queries from paper type onward, because the type list depends on the
                        // size.
                        sizeIndex = intent.getExtras().getInt("INDEX");
                        mLookupTable = new MediaInfo.PaperSize();
                        paperSizeInfo.setText(getString(mLookupTable.getStringId(curValue)));
                        mLookupTable.destructor();
                        paperSize = curValue;
                        // getID returns the type remembered for this size in the pair table.
                        paperType = mPaperSizeType.getID(curValue);

                        undoFlag = false;
                        mHandler.sendEmptyMessage(GET_PAPER_TYPE);
                        break;
                    // A new paper type updates the pair table and re-queries from layout onward.
                    case R.id.paper_type:
                        typeIndex = intent.getExtras().getInt("INDEX");
                        mLookupTable = new MediaInfo.PaperType();
                        paperTypeInfo.setText(getString(mLookupTable.getStringId(curValue)));
                        mLookupTable.destructor();
                        paperType = curValue;
                        mPaperSizeType.putID(paperSize, paperType);
                        undoFlag = false;
                        mHandler.sendEmptyMessage(GET_LAYOUT);
                        break;
                    // A layout or paper-source change re-queries only duplex and the advanced
                    // step, because the duplex list depends on layout and source.
                    case R.id.layout:
                        mLookupTable = new MediaInfo.Layout();
                        layoutInfo.setText(getString(mLookupTable.getStringId(curValue)));
                        mLookupTable.destructor();
                        layout = curValue;

                        undoFlag = false;
                        mHandler.sendEmptyMessage(GET_DUPLEX);
                        break;
                    // Quality, colour, duplex, feed direction and print date affect no other list,
                    // so only the value and label change.
                    case R.id.quality:
                        mLookupTable = new MediaInfo.Quality();
                        qualityInfo.setText(getString(mLookupTable.getStringId(curValue)));
                        mLookupTable.destructor();
                        quality = curValue;
                        break;
                    case R.id.paper_source:
                        mLookupTable = new MediaInfo.PaperSource();
                        paperSourceInfo.setText(getString(mLookupTable.getStringId(curValue)));
                        mLookupTable.destructor();
                        // With a single source the picker was given 0x80, so the stored
                        // paperSource is kept and only the label changes.
                        if (paper_source_info != null && paper_source_info.length > 1) {
                            paperSource = curValue;
                        }
                        undoFlag = false;
                        mHandler.sendEmptyMessage(GET_DUPLEX);
                        break;
                    case R.id.color:
                        mLookupTable = new MediaInfo.Color();
                        colorInfo.setText(getString(mLookupTable.getStringId(curValue)));
                        mLookupTable.destructor();
                        color = curValue;
                        break;
                    case R.id.duplex:
                        mLookupTable = new MediaInfo.Duplex();
                        duplexInfo.setText(getString(mLookupTable.getStringId(curValue)));
                        mLookupTable.destructor();
                        duplex = curValue;
                        break;
                    case R.id.feed_direction:
                        mLookupTable = new MediaInfo.FeedDirection();
                        feedDirectionInfo.setText(getString(mLookupTable.getStringId(curValue)));
                        mLookupTable.destructor();
                        feedDirection = curValue;
                        break;
                    case R.id.printdate:
                        mLookupTable = new MediaInfo.PrintDate();
                        printDateInfo.setText(getString(mLookupTable.getStringId(curValue)));
                        mLookupTable.destructor();
                        printdate = curValue;
                        break;
                    default:
                        break;
                }
            }
        }

        // Runs for every request code, so the location icon follows any change to the printer.
        updatePrinterIcon();
    }

    /**
     * On OK, adopts the chosen printer and shows the user-defined name for remote or IP printers.
     * It then runs the subscription check, which leads to the ink-replenish dialog or straight to
     * probing. On cancel it rebinds and clears the printer only if its remote or IP registration
     * has gone.
     */
    private void onPrinterSelectEnd(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            printer = ExtrasCompat.getParcelableCompat(intent.getExtras(), EXTRA_PRINTER, MyPrinter.class);
            printerName.setText(printer.getName());
            printerDeviceId = printer.getName();
            printerId = printer.getPrinterId();
            printerIp = printer.getIp();
            printerSerialNo = printer.getSerialNo();
            printerEmailAddress = printer.getEmailAddress();
            printerLocation = printer.getLocation();

            EPPrinterManager epm = new EPPrinterManager(this);
            if (printerLocation == 2) {
                EPPrinterInfo epi = epm.loadRemotePrinterInfo(printerEmailAddress);
                if (epi != null && epi.userDefName != null && epi.userDefName.length() > 0) {
                    printerName.setText(epi.userDefName);
                }
            } else if (printerLocation == 3) {
                EPPrinterInfo epi = epm.loadIpPrinterInfo(printerId);
                if (epi != null && epi.userDefName != null && epi.userDefName.length() > 0) {
                    printerName.setText(epi.userDefName);
                }
            }

            // The search screen returns the SimpleAP SSID; saveChanged stores it, or clears the
            // stored info when it is empty.
            autoConnectSsid = intent.getExtras().getString(EXTRA_SIMPLEAP);
            Utils.savePref(getApplicationContext(), "PrintSetting", "RE_SEARCH", true);

            undoFlag = false;

            mPrinterSelectDone = true;
            mWaiteInkReplenProgress = true;
            // If a check is already running its callback is swapped for this one, so no second
            // task is started.
            if (GetSubscriptionStatusTask.isIsRunning(mGetSubsStatusTask)) {
                mGetSubsStatusTask.replaceCallback(mGetSubsTaskCallback);
            }else{
                mGetSubsStatusTask = new GetSubscriptionStatusTask(mGetSubsTaskCallback);
                mGetSubsStatusTask.execute();
            }
        } else {
            // printerSearchExecute unbound the service, so the cancel path must bind it again.
            bindEpsonService();
            EPPrinterManager epm = new EPPrinterManager(this);
            // reset only when a remote or IP printer is no longer registered
            boolean isMissing = false;
            if (printerLocation == 2) {
                isMissing = epm.loadRemotePrinterInfo(printerEmailAddress) == null;
            } else if (printerLocation == 3) {
                isMissing = epm.loadIpPrinterInfo(printerId) == null;
            }
            if (isMissing) {
                resetSettings();
            }
        }
    }


    /**
     * Receives the subscription result: ink-replenish-capable printers open InkRplnProgressDialog
     * first, whose result comes back as REQUEST_CODE_INK_REPLENISH_PROGRESS; the others probe at
     * once.
     */
    private final GetSubscriptionStatusTask.Callback mGetSubsTaskCallback = new GetSubscriptionStatusTask.Callback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onGetSubsTaskFinished(boolean isSubscribed) {
            mIsSubscribedPrinter = isSubscribed;

            if (InkReplnHelper.isReadyInk1Supported(printerId, mIsSubscribedPrinter)) {
                final Intent startIntent = InkRplnProgressDialog.getStartIntent2(
                        getApplicationContext(),
                        new PrintSettingDependencyBuilder(printerId, printerIp, printerSerialNo, printerLocation, printerDeviceId));
                startActivityForResult(startIntent, REQUEST_CODE_INK_REPLENISH_PROGRESS);
            }else {
                endInkReplAndGoProbePrinter();
            }
        }
    };

    /**
     * Shared exit of both ink-replenish paths. The probe is delayed 100 ms and, like every step,
     * retries until the rebound service is connected.
     */
    private void endInkReplAndGoProbePrinter() {
        mWaiteInkReplenProgress = false;
        bindEpsonService();
        mHandler.sendEmptyMessageDelayed(PROBE_PRINTER, 100);
    }

    /**
     * Sets row visibility from the queried data: the page range, duplex rows and print date are
     * hidden, and the colour arrow appears only when the printer offers two or more colours.
     */
    void updateSettingView() {
        setVisibilityPageRange(false);
        if (color_info != null) {
            if (color_info.length <= 1) {
                ((ImageView) findViewById(R.id.color_next_screen_imv)).setVisibility(View.GONE);
            } else {
                ((ImageView) findViewById(R.id.color_next_screen_imv)).setVisibility(View.VISIBLE);
            }
        } else {
            ((ImageView) findViewById(R.id.color_next_screen_imv)).setVisibility(View.GONE);
        }
        findViewById(R.id.duplex_view).setVisibility(View.GONE);
        findViewById(R.id.duplex).setVisibility(View.GONE);
        // feed direction is shown only for printer languages 2 and 3
        if (lang == 2
                || lang == 3) {
            findViewById(R.id.feed_direction_view).setVisibility(View.VISIBLE);
            findViewById(R.id.feed_direction).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.feed_direction_view).setVisibility(View.GONE);
            findViewById(R.id.feed_direction).setVisibility(View.GONE);
        }
        findViewById(R.id.printdate).setVisibility(View.GONE);
    }

    /**
     * Message codes for mHandler; the steps chain through these values in a fixed order, not in
     * numeric order.
     */
    private final int GET_SUPPORTED_MEDIA = 0;
    private final int GET_PAPER_SIZE = 1;
    private final int GET_PAPER_TYPE = 2;
    private final int GET_LAYOUT = 3;
    private final int GET_QUALITY = 4;
    private final int GET_PAPER_SOURCE = 5;
    private final int GET_COLOR = 6;
    private final int GET_DUPLEX = 32;
    private final int GET_ADVANCED = 64;
    private final int SEARCH_BY_ID = 7;
    private final int SEARCH_ERROR = 16;
    private final int PROBE_PRINTER = 17;
    private final int SHOW_ERROR_DIALOG = 18;
    /**
     * Positions of the chosen size and type in the printer's lists; the service expects these
     * indices, not media codes, in getPaperType, getLayout, getQuality and the other queries.
     */
    private int sizeIndex = 0;
    private int typeIndex = 0;

    //for supported media.
    private int[] info = null;
    /**
     * Candidate lists from the last chain; launchDetailScreen hands them to the picker and
     * resetSettings clears them.
     */
    private int[] paper_source_info = null;
    private int[] color_info = null;
    private int[] paper_size_info = null;
    private int[] paper_type_info = null;
    private int[] layout_info = null;
    private int[] quality_info = null;
    private int[] duplex_info = null;

    /**
     * Asks the service for the printer language, except for remote printers. The value is 1 when
     * the printer is remote, the service is unbound, or the call throws.
     */
    int getPrinterLang() {
        int ret = 1;
        if (printerLocation != 2) {
            if (mEpsonService != null) {
                try {
                    ret = mEpsonService.getLang();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    ret = 1;
                }
            }
        }
        EPLog.d(TAG, "getPrinterLang called : ret = " + ret);
        return ret;
    }

    Boolean isNotLoading = true;
    /**
     * Runs the option-query chain. Each message first locks the screen; only GET_ADVANCED, the
     * default branch, resetSettings and the error dialog's OK unlock it. A step that finds the
     * service unbound posts itself again after 100 ms.
     */
    Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            EPLog.i("SettingScr", "handleMessage call setScreenState = false");
            setScreenState(false);

            PrintSetting.Kind kind = PrintSetting.Kind.cameracopy;
            PrintSetting boot2check = new PrintSetting(CameraPrintSettingActivity.this, kind);

            switch (msg.what) {
                // Remote printers (location 2) skip the local search and go straight to the media
                // query. Other printers are searched, and the callback's onNotifyContinueable or
                // onNotifyError moves on.
                case PROBE_PRINTER:
                    if (mEpsonService != null) {
                        try {
                            if (printerLocation != 2) {
                                // Search type 1 is used for local printers and 2 for IP printers.
                                int searchType = 1;
                                if (printerLocation == 3) {
                                    searchType = 2;
                                }
                                int ret = mEpsonService.searchPrinters(printerId, printerIp, searchType);
                                // on success the service answers through the callback
                                if (ret != 0) {
                                    // A non-zero return from searchPrinters re-posts the probe
                                    // after 100 ms, with no limit on retries.
                                    mHandler.sendEmptyMessageDelayed(PROBE_PRINTER, 100);
                                }
                            } else {
                                mHandler.sendEmptyMessage(GET_SUPPORTED_MEDIA);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(PROBE_PRINTER, 100);
                    }
                    break;

                // Fetches supported media in the background and then starts the per-option chain,
                // or shows the error dialog on a failure code.
                case GET_SUPPORTED_MEDIA:
                    // Closes any running subscription task before the media query.
                    GetSubscriptionStatusTask.closeTask(mGetSubsStatusTask);
                    if (mEpsonService != null) {
                        new RxAsynctask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... voids) {
                                // Remote printers need the access key stored for their email
                                // address; if no entry exists, an empty key is sent.
                                boolean isRemote = false;
                                String curPrinterAccessId = "";
                                if (printerLocation == 2) {
                                    isRemote = true;
                                    EPPrinterManager epm = new EPPrinterManager(mContext);
                                    EPPrinterInfo epi = epm.loadRemotePrinterInfo(printerEmailAddress);
                                    if (epi != null) {
                                        curPrinterAccessId = epi.printerAccessKey;
                                    }
                                }

                                int ret = EPS_ERR_OPR_FAIL;
                                try {
                                    ExternalFileUtils extUtils = ExternalFileUtils.getInstance(CameraPrintSettingActivity.this);
                                    String supportedMediaDir = extUtils.getSupportedMediaDir();
                                    extUtils.createTempFolder(supportedMediaDir);
                                    ret = mEpsonService.getSupportedMedia(isRemote, isDocumentSetting ? 1 : 2, printerEmailAddress, curPrinterAccessId);

                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }

                                return ret;
                            }


                            @Override
                            protected void onPostExecute(Integer ret) {
                                // Only the listed failure codes stop the chain; any other result,
                                // including 0, continues with GET_PAPER_SIZE. The failure path
                                // always reports EPS_ERR_COMM_ERROR, whatever the actual code was.
                                if (ret != EPS_ERR_COMM_ERROR
                                        && ret != EPS_ERR_PRINTER_NOT_SET
                                        && ret != EPS_ERR_OPR_FAIL
                                        && ret != -1201
                                        && ret != -1202
                                        && ret != -1203) {
                                    EPLog.i("SettingScr", "mEpsonService.getSupportedMedia()");
                                    isInfoAvai = true;
                                    mHandler.sendEmptyMessage(GET_PAPER_SIZE);
                                } else {
                                    isInfoAvai = false;
                                    Message msg = new Message();
                                    msg.what = SHOW_ERROR_DIALOG;
                                    msg.arg1 = EPS_ERR_COMM_ERROR;
                                    mHandler.sendMessage(msg);
                                }
                                EPLog.i("SettingScr", "isInfoAvai = " + isInfoAvai);
                            }
                        }.execute();
                    } else {
                        mHandler.sendEmptyMessageDelayed(GET_SUPPORTED_MEDIA, 100);
                    }
                    break;
                // Picks the paper size and sizeIndex, preferring the current size, then the
                // default, then the first entry.
                case GET_PAPER_SIZE:
                    if (mEpsonService != null) {
                        EPLog.i("SettingScr", "GET_PAPER_SIZE");
                        info = null;
                        try {
                            info = mEpsonService.getPaperSize();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            undoFlag = true;
                        }
                        // With no answer from the printer, a built-in list of common sizes is used
                        // and undoFlag marks the data as not confirmed.
                        if (info == null) {
                            undoFlag = true;
                            info = new int[]{Constants.PaperName.EPS_MSID_A4.getCode(), Constants.PaperName.EPS_MSID_A3.getCode(), Constants.PaperName.EPS_MSID_B4.getCode(), Constants.PaperName.EPS_MSID_B5.getCode(), Constants.PaperName.EPS_MSID_LETTER.getCode(), Constants.PaperName.EPS_MSID_LEGAL.getCode(), Constants.PaperName.EPS_MSID_POSTCARD.getCode(), Constants.PaperName.EPS_MSID_4X6.getCode(), Constants.PaperName.EPS_MSID_L.getCode()};
                        }

                        // An empty array from the service does not match this check, so the chain
                        // stops here with the screen still locked.
                        if (info != null && info.length > 0) {

                            if (info.length <= 1) {
                                ((ImageView) findViewById(R.id.paper_size_next_screen_imv)).setVisibility(View.GONE);
                            } else {
                                ((ImageView) findViewById(R.id.paper_size_next_screen_imv)).setVisibility(View.VISIBLE);
                            }

                            // The search leaves sizeIndex at info.length when nothing matches. For
                            // example, with info of length 3, a size not in the list and a default
                            // found at position 1, the second loop gives sizeIndex 1 and makes
                            // paperSize that default.
                            for (sizeIndex = 0; sizeIndex < info.length; sizeIndex++) {
                                if (paperSize == info[sizeIndex]) break;
                            }
                            if (sizeIndex >= info.length) {
                                int size = boot2check.getDefaultPaperSize();
                                for (sizeIndex = 0; sizeIndex < info.length; sizeIndex++) {
                                    if (size == info[sizeIndex]) {
                                        paperSize = size;
                                        break;
                                    }
                                }
                            }
                            if (sizeIndex >= info.length) {
                                sizeIndex = 0;
                                paperSize = info[sizeIndex];
                            }

                            // paper_size_info ends up referring to the same array as info.
                            paper_size_info = new int[info.length];
                            paper_size_info = info;

                            mLookupTable = new MediaInfo.PaperSize();
                            paperSizeInfo.setText(getString(mLookupTable.getStringId(paperSize)));
                            mLookupTable.destructor();
                            mHandler.sendEmptyMessage(GET_PAPER_TYPE);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(GET_PAPER_SIZE, 100);
                    }
                    break;
                // Picks the paper type for the chosen sizeIndex, after removing media codes 91, 92
                // and 93 from the list.
                case GET_PAPER_TYPE:
                    if (mEpsonService != null) {
                        EPLog.i("SettingScr", "GET_PAPER_TYPE");
                        info = null;
                        try {
                            info = mEpsonService.getPaperType(sizeIndex);
                        } catch (RemoteException e) {
                            undoFlag = true;
                            e.printStackTrace();
                        }

                        // Returns null for null input, so the fallback below still applies.
                        info = removeCddvdMedia(info);

                        if (info == null) {
                            undoFlag = true;
                            if (info == null) {
                                info = new int[]{Constants.MediaName.EPS_MTID_PLAIN.getCode(), Constants.MediaName.EPS_MTID_PGPHOTO.getCode()};
                            }
                        }

                        if (info != null && info.length > 0) {

                            if (info.length <= 1) {
                                ((ImageView) findViewById(R.id.paper_type_next_screen_imv)).setVisibility(View.GONE);
                            } else {
                                ((ImageView) findViewById(R.id.paper_type_next_screen_imv)).setVisibility(View.VISIBLE);
                            }

                            // Fallback order: current type, default type, PLAIN1, AUTO_PLAIN, then
                            // the first entry. Each failed search leaves typeIndex at info.length,
                            // which triggers the next search.
                            for (typeIndex = 0; typeIndex < info.length; typeIndex++) {
                                if (paperType == info[typeIndex]) break;
                            }

                            if (typeIndex >= info.length) {
                                int type = boot2check.getDefaultPaperType();
                                for (typeIndex = 0; typeIndex < info.length; typeIndex++) {
                                    if (type == info[typeIndex]) {
                                        paperType = type;
                                        break;
                                    }
                                }
                            }
                            if (typeIndex >= info.length) {
                                int type = Constants.MediaName.EPS_MTID_PLAIN1.getCode();
                                for (typeIndex = 0; typeIndex < info.length; typeIndex++) {
                                    if (type == info[typeIndex]) {
                                        paperType = type;
                                        break;
                                    }
                                }
                                if (typeIndex >= info.length) {
                                    type = Constants.MediaName.EPS_MTID_AUTO_PLAIN.getCode();
                                    for (typeIndex = 0; typeIndex < info.length; typeIndex++) {
                                        if (type == info[typeIndex]) {
                                            paperType = type;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (typeIndex >= info.length) {
                                typeIndex = 0;
                                paperType = info[typeIndex];
                            }

                            paper_type_info = new int[info.length];
                            paper_type_info = info;

                            mLookupTable = new MediaInfo.PaperType();
                            paperTypeInfo.setText(getString(mLookupTable.getStringId(paperType)));
                            mLookupTable.destructor();
                            mHandler.sendEmptyMessage(GET_LAYOUT);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(GET_PAPER_TYPE, 100);
                    }
                    break;
                // Chooses the layout for the size and type indices and builds the picker list
                // without layouts 8 and 4.
                case GET_LAYOUT:
                    if (mEpsonService != null) {
                        EPLog.i("SettingScr", "GET_LAYOUT");
                        info = null;
                        try {
                            info = mEpsonService.getLayout(sizeIndex, typeIndex);
                        } catch (RemoteException e) {
                            undoFlag = true;
                            e.printStackTrace();
                        }

                        boolean isDocumentSetting = CameraPrintSettingActivity.this.isDocumentSetting;

                        if (info == null) {
                            undoFlag = true;
                            if (info == null) {
                                // When the query fails, codes 2 and 1 are offered.
                                info = new int[]{2, 1};
                            }
                        }

                        if (info != null && info.length > 0) {
                            if (info.length <= 1) {
                                ((ImageView) findViewById(R.id.layout_next_screen_imv)).setVisibility(View.GONE);
                            } else {
                                ((ImageView) findViewById(R.id.layout_next_screen_imv)).setVisibility(View.VISIBLE);
                            }

                            int i;
                            for (i = 0; i < info.length; i++) {
                                EPLog.v("layout info", "layout info " + info[i]);
                                if (layout == info[i]) {
                                    break;
                                }
                            }

                            // A layout missing from the list becomes the first entry.
                            if (i >= info.length) {
                                layout = info[0];
                            }

                            mLookupTable = new MediaInfo.Layout();
                            // The selected layout 8 is shown as 2. For example, info [8] keeps
                            // layout 8 from the search, turns it into 2, filters the list to
                            // empty, and the fallback below makes layout_info [2].
                            if (layout == 8) {
                                layout = 2;
                            }
                            // Layouts 8 and 4 are not offered on the next screen
                            ArrayList<Integer> removedItems = new ArrayList();
                            // Only layout_info is filtered; the chosen layout is taken from the
                            // unfiltered list, so a selected 4 stays selected.
                            for (int j = 0; j < info.length; j++){
                                if(info[j] != 8){
                                    removedItems.add(info[j]);
                                }
                            }

                            while(removedItems.remove((Integer) 4)){};

                            // The picker always gets at least one entry.
                            if (removedItems.size() == 0) {
                                removedItems.add(2);
                            }

                            layout_info = new int[removedItems.size()];
                            for (int j=0; j < removedItems.size(); j++) {
                                layout_info[j] = removedItems.get(j);
                            }
                            layoutInfo.setText(getString(mLookupTable.getStringId(layout)));
                            mLookupTable.destructor();
                            mHandler.sendEmptyMessage(GET_QUALITY);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(GET_LAYOUT, 100);
                    }
                    break;
                // Chooses the quality, keeping the current value if listed and otherwise taking
                // the first; a failed query offers code 2 only.
                case GET_QUALITY:
                    if (mEpsonService != null) {
                        EPLog.i("SettingScr", "GET_QUALITY");
                        info = null;
                        try {
                            info = mEpsonService.getQuality(sizeIndex, typeIndex);
                        } catch (RemoteException e) {
                            undoFlag = true;
                            e.printStackTrace();
                        }
                        if (info == null) {
                            undoFlag = true;
                            info = new int[1];
                            info[0] = 2;
                        }
                        if (info != null && info.length > 0) {
                            if (info.length <= 1) {
                                ((ImageView) findViewById(R.id.quality_next_screen_imv)).setVisibility(View.GONE);
                            } else {
                                ((ImageView) findViewById(R.id.quality_next_screen_imv)).setVisibility(View.VISIBLE);
                            }

                            int i;
                            for (i = 0; i < info.length; i++) {
                                if (quality == info[i]) {
                                    break;
                                }
                            }

                            if (i >= info.length) {
                                quality = info[0];
                            }

                            quality_info = new int[info.length];
                            quality_info = info;

                            mLookupTable = new MediaInfo.Quality();
                            qualityInfo.setText(getString(mLookupTable.getStringId(quality)));
                            mLookupTable.destructor();
                            mHandler.sendEmptyMessage(GET_PAPER_SOURCE);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(GET_QUALITY, 100);
                    }
                    break;
                // Chooses the paper source; a failed query leaves the single code 0x80. The result
                // feeds GET_DUPLEX, where paperSource is checked.
                case GET_PAPER_SOURCE:
                    if (mEpsonService != null) {
                        EPLog.i("SettingScr", "GET_PAPER_SOURCE");
                        paper_source_info = null;

                        try {
                            paper_source_info = mEpsonService.getPaperSource(sizeIndex, typeIndex, printerLocation);
                        } catch (RemoteException e) {
                            undoFlag = true;
                            e.printStackTrace();
                        }

                        if (paper_source_info == null) {
                            undoFlag = true;
                            paper_source_info = new int[1];
                            paper_source_info[0] = 0x80;
                        }

                        if (paper_source_info != null && paper_source_info.length > 0) {
                            int i;
                            for (i = 0; i < paper_source_info.length; i++) {
                                if (paperSource == paper_source_info[i]) {
                                    break;
                                }
                            }

                            if (i >= paper_source_info.length) {
                                paperSource = paper_source_info[0];
                            }

                            // With one source the label shows 0x80 and the row arrow is hidden,
                            // while paperSource keeps the value chosen above.
                            final int duplexCode;
                            if (!(paper_source_info != null && paper_source_info.length <= 1)) {
                                ((ImageView) findViewById(R.id.paper_source_next_screen_imv)).setVisibility(View.VISIBLE);
                                duplexCode = paperSource;
                            } else {
                                ((ImageView) findViewById(R.id.paper_source_next_screen_imv)).setVisibility(View.GONE);
                                duplexCode = 0x80;
                            }

                            mLookupTable = new MediaInfo.PaperSource();
                            paperSourceInfo.setText(getString(mLookupTable.getStringId(duplexCode)));
                            mLookupTable.destructor();

                            mHandler.sendEmptyMessage(GET_COLOR);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(GET_PAPER_SOURCE, 100);
                    }
                    break;
                // Builds the duplex options from the service's bitmask, the paper source and the
                // layout, then picks the current value or the first entry, and continues to
                // GET_ADVANCED.
                case GET_DUPLEX:
                    if (mEpsonService != null) {
                        EPLog.i("SettingScr", "GET_DUPLEX");
                        duplex_info = null;
                        int i = 0;

                        int duplexEnabled = 0;
                        try {
                            duplexEnabled = mEpsonService.getDuplex(sizeIndex, typeIndex);
                        } catch (RemoteException e) {
                            undoFlag = true;
                            e.printStackTrace();
                        }

                        boolean isDup = false;
                        // Without a printer id, plain paper always gets the three duplex options,
                        // whatever the bitmask says.
                        if (printerId == null) {
                            if (paperType == Constants.MediaName.EPS_MTID_PLAIN.getCode()) {
                                isDup = true;
                                duplex_info = new int[3];
                                duplex_info[i++] = 0;
                                duplex_info[i++] = 1;
                                duplex_info[i++] = 2;
                            }
                        }

                        // A mask of 0 or paper source 16 allows only 0. Layout 1 needs bit 2: for
                        // example mask 3 gives 3 & 2 = 2, so [0,1,2], while mask 1 gives [0]. Any
                        // other layout with a non-zero mask gets all three.
                        if (isDup == false) {
                            if (duplexEnabled == 0 || paperSource == 16) {
                                duplex_info = new int[1];
                                duplex_info[i++] = 0;
                            } else if (layout == 1) {
                                if ((duplexEnabled & 2) != 0) {
                                    duplex_info = new int[3];
                                    duplex_info[i++] = 0;
                                    duplex_info[i++] = 1;
                                    duplex_info[i++] = 2;
                                } else {
                                    duplex_info = new int[1];
                                    duplex_info[i++] = 0;
                                }
                            } else {
                                duplex_info = new int[3];
                                duplex_info[i++] = 0;
                                duplex_info[i++] = 1;
                                duplex_info[i++] = 2;
                            }
                        }

                        // duplex_info is never null here, so the duplex value is always matched
                        // against it.
                        if (duplex_info != null && duplex_info.length > 0) {
                            for (i = 0; i < duplex_info.length; i++) {
                                if (duplex == duplex_info[i]) {
                                    break;
                                }
                            }

                            if (i >= duplex_info.length) {
                                duplex = duplex_info[0];
                            }

                            mLookupTable = new MediaInfo.Duplex();
                            duplexInfo.setText(getString(mLookupTable.getStringId(duplex)));
                            mLookupTable.destructor();
                        }
                        EPLog.i("SettingScr", "get Color setScreenState = true");
                        mHandler.sendEmptyMessage(GET_ADVANCED);
                    } else {
                        mHandler.sendEmptyMessageDelayed(GET_DUPLEX, 100);
                    }
                    break;
                // Chooses the colour; remote printers pass true and mRemoteSrcType. A null or
                // empty answer falls back to [0,1], although undoFlag is set only for null.
                case GET_COLOR:
                    if (mEpsonService != null) {
                        EPLog.i("SettingScr", "GET_COLOR");
                        color_info = null;
                        boolean remote = false;
                        if (printerLocation == 2) {
                            remote = true;
                        }

                        try {
                            color_info = mEpsonService.getColor(remote, mRemoteSrcType, sizeIndex, typeIndex);
                        } catch (RemoteException e) {
                            undoFlag = true;
                            e.printStackTrace();
                        }

                        if (color_info == null) {
                            undoFlag = true;
                        }

                        if (color_info == null || color_info.length <= 0) {
                            // if some error happened, returns as highest spec.
                            int i = 0;
                            color_info = new int[2];
                            color_info[i++] = 0;
                            color_info[i++] = 1;
                        }

                        if (color_info != null && color_info.length > 0) {
                            int i;
                            for (i = 0; i < color_info.length; i++) {
                                if (color == color_info[i]) {
                                    break;
                                }
                            }

                            if (i >= color_info.length) {
                                color = color_info[0];
                            }

                            mLookupTable = new MediaInfo.Color();
                            colorInfo.setText(getString(mLookupTable.getStringId(color)));
                            mLookupTable.destructor();
                            mHandler.sendEmptyMessage(GET_DUPLEX);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(GET_COLOR, 100);
                    }
                    break;
                // Final step: refreshes the page range, feed direction, print date and the three
                // colour values with their button limits, unlocks the screen, then accepts or
                // undoes the working supported-media file according to undoFlag.
                case GET_ADVANCED:
                    ((TextView) findViewById(R.id.page_range_value)).setText(startValue + ".." + endValue);
                    mLookupTable = new MediaInfo.FeedDirection();
                    feedDirectionInfo.setText(getString(mLookupTable.getStringId(feedDirection)));
                    mLookupTable.destructor();
                    mLookupTable = new MediaInfo.PrintDate();
                    printDateInfo.setText(getString(mLookupTable.getStringId(printdate)));
                    mLookupTable.destructor();
                    brightness.setText(String.valueOf(brightnessValue));
                    brightnessMinus.setEnabled(brightnessValue != COLOR_VALUE_MIN);
                    brightnessPlus.setEnabled(brightnessValue != COLOR_VALUE_MAX);
                    contrast.setText(String.valueOf(contrastValue));
                    contrastMinus.setEnabled(contrastValue != COLOR_VALUE_MIN);
                    contrastPlus.setEnabled(contrastValue != COLOR_VALUE_MAX);
                    saturation.setText(String.valueOf(saturationValue));
                    saturationMinus.setEnabled(saturationValue != COLOR_VALUE_MIN);
                    saturationPlus.setEnabled(saturationValue != COLOR_VALUE_MAX);
                    updateSettingView();
                    setScreenState(true);
                    updateSupportedMediaFile(undoFlag);
                    break;

                // The only sender in this class sets arg1 to EPS_ERR_COMM_ERROR, which selects the
                // generic text; other codes look up a [message, title, …] entry, with a
                // placeholder entry when none exists.
                case SHOW_ERROR_DIALOG:
                    if ((msg.arg1 == EPS_ERR_COMM_ERROR) || (msg.arg1 == EPS_ERR_OPR_FAIL)) {
                        String title = getString(R.string.epsonconnect_str_error_get_info_from_printer_title);
                        String detail = getString(R.string.epsonconnect_str_error_get_info_from_printer);
                        showErrorDialog(title, detail);
                    } else {
                        Integer[] errorAry = MediaInfo.ErrorTable.getStringId(msg.arg1);
                        if (errorAry == null) {
                            errorAry = new Integer[]{R.string.NOT_IMPLEMENT, R.string.NOT_IMPLEMENT_TITLE, 1};
                        }
                        // index 1 holds the title, index 0 the message
                        showErrorDialog(getText(errorAry[1]).toString(), getText(errorAry[0]).toString());
                    }
                    // After the dialog is shown the printer is cleared, so the screen is left
                    // without a printer until one is chosen again.
                    resetSettings();
                    break;
                // Any unknown message code resets the printer label and unlocks the screen.
                default:
                    EPLog.i("SettingScr","default");
                    printerName.setText(getString(R.string.str_lbl_title_scan));
                    findViewById(R.id.imageViewPrinterLocation).setVisibility(View.GONE);
                    setScreenState(true);
                    break;
            }
            return true;
        }

        /**
         * Removes the CD/DVD media types from the list.
         */
        private int[] removeCddvdMedia(int[] array) {
            // Copies into a list, removes every occurrence of each listed code, and copies back,
            // keeping the order. For example [1,91,2,92] gives [1,2].
            if (array == null) return null;

            List<Integer> newArray = new ArrayList<Integer>();
            int i = 0;
            for (int val : array)
                newArray.add(val);
            final Integer[] removeElements = {
                    91,
                    92,
                    93,
            };
            for (Integer element : removeElements) {
                while (newArray.remove(element));
            }
            int[] newIntArray = new int[newArray.size()];
            for (i = 0; i < newArray.size(); i++) {
                newIntArray[i] = newArray.get(i);
            }
            return newIntArray;
        }
    });

    private IEpsonService mEpsonService = null;
    private boolean enableShowPreview = false;

    /**
     * Tracks the EpsonService binding. mEpsonService stays null until onServiceConnected, which is
     * what the handler steps poll for.
     */
    private ServiceConnection mEpsonConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            EPLog.v("SettingScr", "onServiceDisconnected");

            try {
                mEpsonService.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mEpsonService = null;
        }

        // Registers mCallback as soon as the interface is available, so that search results and
        // notifications reach this screen.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established; get a client-side representation of the
            // IDL interface from the raw service object.
            mEpsonService = IEpsonService.Stub.asInterface(service);

            EPLog.v("SettingScr", "onServiceConnected");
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
     * Binder callbacks from the service. The two that continue the flow move work onto mHandler,
     * instead of touching the UI from the binder thread.
     */
    private final IEpsonServiceCallback mCallback = new IEpsonServiceCallback.Stub() {
        @Override
        public void onGetStatusState() throws RemoteException {
        }

        @Override
        public void onGetInkState() throws RemoteException {
        }

        @Override
        public void onFindPrinterResult(String printerid, String ipadrs, String printername, String serialNo, String emailAddress) throws RemoteException {
            // Only the IP address of a found printer is kept; the other values are ignored.
            printerIp = ipadrs;
        }

        @Override
        public void onNotifyProgress(int progress, int max) throws RemoteException {
        }

        // An error from the search still continues to the media query, which then works with
        // whatever the service has.
        @Override
        public void onNotifyError(int errorKind, int errcode, boolean canCancelPr) throws RemoteException {
            EPLog.i("IEpsonServiceCallback", "onNotifyError errorCode = " + errcode);
            isInfoAvai = true; //fail over to default value if error rised.
            lang = getPrinterLang();
            undoFlag = false;
            mHandler.sendEmptyMessage(GET_SUPPORTED_MEDIA);
        }

        @Override
        public void onNotifyEndJob(int kind) throws RemoteException {
        }

        // Only waitingPin 0 continues to the media query; other values are only logged.
        @Override
        public void onNotifyContinueable(int waitingPin) throws RemoteException {
            EPLog.i("IEpsonServiceCallback", "onNotifyContinueable code = " + waitingPin);
            if (waitingPin == 0) {
                isInfoAvai = true;
                lang = getPrinterLang();
                undoFlag = false;
                mHandler.sendEmptyMessage(GET_SUPPORTED_MEDIA);
            }
        }
    };


    //Page Range
    void setVisibilityPageRange(boolean isVisible) {
        // Shows or hides the page-range row together with its separator.
        if (isVisible) {
            findViewById(R.id.page_range_setting).setVisibility(View.VISIBLE);
            findViewById(R.id.page_range_separator).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.page_range_setting).setVisibility(View.GONE);
            findViewById(R.id.page_range_separator).setVisibility(View.GONE);
        }
    }

    /**
     * Makes the page-range row clickable and shows its arrow and value, or disables it and hides
     * both.
     */
    void setClickablePageRange(boolean b) {
        findViewById(R.id.page_range_setting).setClickable(b);
        if (b) {
            findViewById(R.id.page_range_next_screen_imv).setVisibility(View.VISIBLE);
            findViewById(R.id.page_range_value).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.page_range_next_screen_imv).setVisibility(View.GONE);
            findViewById(R.id.page_range_value).setVisibility(View.GONE);
        }
    }

    /**
     * Forgets the printer and every candidate list, so pickers get null lists and a later save
     * stores no printer details. It then hides the icon and unlocks the screen.
     */
    void resetSettings() {
        printerDeviceId = null;
        printerId = null;
        printerEmailAddress = null;
        printerIp = null;
        printerLocation = 0;

        info = null;
        paper_source_info = null;
        color_info = null;
        paper_size_info = null;
        paper_type_info = null;
        layout_info = null;
        quality_info = null;
        duplex_info = null;

        // An empty SSID makes saveChanged clear the stored connect info.
        autoConnectSsid = "";

        printerName.setText(getString(R.string.str_lbl_title_scan));
        findViewById(R.id.imageViewPrinterLocation).setVisibility(View.GONE);

        updateSettingView();
        setScreenState(true);
    }


    /**
     * Leaves without saving: it cancels any search, restores the saved media files over the
     * working ones, rolls back remote and IP printer edits, and drops temporary ink data.
     */
    @Override
    public void onBack(OnBackPressedCallback callback) {
        if (mEpsonService != null) {
            try {
                mEpsonService.cancelSearchPrinter();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        loadSupportedMediaFile();
        EPPrinterManager epm = new EPPrinterManager(mContext);
        epm.rollbackRemotePrinterInfo();
        epm.rollbackIPPrinterInfo();
        new InkRplnRepository(false).deleteTemporaryData(this);

        super.onBack(callback);
    }

    View progressGetOption;


    /**
     * Shows the progress view and disables every row while a query runs, or hides it and
     * re-enables them; the stepper buttons are left as they are.
     */
    private void setScreenState(Boolean isOn) {
        if (isOn) progressGetOption.setVisibility(View.GONE);
        else progressGetOption.setVisibility(View.VISIBLE);

        findViewById(R.id.printer).setClickable(isOn);
        findViewById(R.id.paper_size).setClickable(isOn);
        findViewById(R.id.paper_type).setClickable(isOn);
        findViewById(R.id.layout).setClickable(isOn);
        findViewById(R.id.quality).setClickable(isOn);
        findViewById(R.id.paper_source).setClickable(isOn);
        findViewById(R.id.color).setClickable(isOn);
        findViewById(R.id.duplex).setClickable(isOn);
        findViewById(R.id.feed_direction).setClickable(isOn);
        findViewById(R.id.printdate).setClickable(isOn);

    }

    /**
     * Shows a modal error dialog whose OK unlocks the screen, and restores the previous
     * supported-media file.
     */
    public void showErrorDialog(String title, String detail) {
        new CustomTitleAlertDialogBuilder(CameraPrintSettingActivity.this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(detail)
                .setNegativeButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ポップアップをOK押下した場合はボタンクリックON状態へ戻して操作可にする
                        setScreenState(true);
                        dialog.cancel();
                    }
                })
                .create()
                .show();

        // エラーの場合、直前の状態でmediainfoファイルを更新する
        updateSupportedMediaFile(true);
    }

    private String autoConnectSsid;

    private boolean isTryConnectSimpleAp = false;

    private boolean isRetryAfterConnectSimpleAp = false;

    /**
     * Starts a printer search that was deferred while the screen was paused, then clears the click
     * guard. Local printers are re-read only when isRetryAfterConnectSimpleAp is set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        EPLog.e("SettingScr", "onResume()");
        if (isBackendFinish && isPendingStartActivity) {
            isBackendFinish = false;
            printerSearchExecute();
        }
        isActivityActive = true;
        isClicked = false;

        if (printerId != null && printerLocation == 1) {
            if (isRetryAfterConnectSimpleAp) {
                undoFlag = false;
                if (loadSupportedMediaFile()) {
                    mHandler.sendEmptyMessage(GET_PAPER_SIZE);
                } else {
                    mHandler.sendEmptyMessage(PROBE_PRINTER);
                }
            }
        }
    }

    /**
     * isClicked guards the printer row; isActivityActive, isBackendFinish and
     * isPendingStartActivity carry a finished backend task over a pause.
     */
    private boolean isClicked;
    private boolean isActivityActive;
    protected boolean isBackendFinish;
    protected boolean isPendingStartActivity;

    /**
     * Every pause drops the Wi-Fi Direct and SimpleAP links to the printer; a search started later
     * reconnects as needed.
     */
    @Override
    protected void onPause() {
        EPLog.d("SettingScr", "onPause");
        super.onPause();
        GetSubscriptionStatusTask.closeTask(mGetSubsStatusTask);
        isActivityActive = false;

        // Ends any long-tap repeat on the copies buttons only when the screen is finishing.
        if (isFinishing()) {
            deleteLongTapMessage();
        }

        WiFiDirectManager.disconnect(this, "printer", printerIp);
        WiFiDirectManager.disconnectSimpleAP(this, autoConnectSsid, printerIp);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Done saves all settings and returns SETTING_DONE with the original intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSettingsDone:
                saveChanged();
                setResult(SETTING_DONE, getIntent());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sends a synthetic ACTION_UP to both copies buttons, so any touch in progress on them ends.
     */
    protected void deleteLongTapMessage() {
        MotionEvent mEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_UP, 0, 0, 0);
        copiesMinus.dispatchTouchEvent(mEvent);
        copiesPlus.dispatchTouchEvent(mEvent);
    }

    /**
     * A configuration change also ends touches in progress on the copies buttons.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        deleteLongTapMessage();
    }
}
