/*
 * Runs the copy settings screen. On resume it reads the current printer, may reconnect Wi-Fi
 * Direct, and then posts a message to mHandler. That message either starts a background printer
 * probe or rebuilds the settings from the copy component. A successful probe gives the shared copy
 * component the printer IP, checks whether repeat copy is offered, and posts UPDATE_SETTING, which
 * creates or rebinds an option context with optionListener. Each option change comes back through
 * optionListener into buildCopyOptions, which redraws counters and text rows; clear-all steps
 * through the option list one item per callback, using clearindex and doClear as shared state.
 */
package epson.print.copy;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.epson.mobilephone.common.maintain2.MaintainPrinter2;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.copy.Component.ecopycomponent.ECopyComponent;
import epson.print.copy.Component.ecopycomponent.ECopyOptionContext;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem.ECopyOptionItemKey;
import epson.print.copy.Component.eremoteoperation.ERemoteDevice;
import epson.print.copy.Component.eremoteoperation.ERemoteOperation;
import epson.print.widgets.LongTapRepeatAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class CopyActivity extends ActivityBase implements View.OnClickListener {
    private String TAG = "CopyActivty";

    /**
     * Root view inflated in onCreate; updateSetting looks up the text rows through it.
     */
    private ViewGroup mLayout;
    /**
     * The copy button saves the options here, and fetchCopyOptionContext restores them when the
     * saved printer id matches the current printer.
     */
    private settingPreference presettings = new settingPreference();

    /**
     * Replaced each time showErrorDialog or the error branch of fetchCopyOptionContext runs.
     */
    private errorDialog errordialog;
    /**
     * Index in getCopyOptionItems of the next option allClear will reset; allClear post-increments
     * it, and it returns to 0 when the walk completes or an option error arrives.
     */
    private int clearindex = 0;
    /**
     * True while a clear-all walk is running, so optionListener continues the walk instead of only
     * redrawing.
     */
    private boolean doClear = false;

    /**
     * Created by the copy button; onResume and onPause check isProccessing so that a running copy
     * decides when Wi-Fi is dropped.
     */
    CopyProcess copyProcess;
    /**
     * Set by ProbePrinter on success, after which onResume only refreshes the settings. Cleared
     * when a Wi-Fi Direct reconnect starts, so the next resume probes again.
     */
    boolean bProbedPrinter = false;
    /**
     * Kept so that onPause can cancel a probe that is still running.
     */
    private ProbePrinter task;
    /**
     * Address returned by the probe; both systemSettings and checkRepeatCopyFunction read it.
     */
    private String ipAdress;
    private int printerLocation;
    private static final int REQUEST_CODE_REPEAT_COPY = 12;
    /**
     * Passed to doInitDriver before every probe.
     */
    private static final int EPS_COMM_BID = 2;
    /**
     * Used both as the copy component's RequestConnectionTimeout and as the remote device's
     * request timeout.
     */
    private static final int CONNECTION_TIMEOUT = 30000;
    /**
     * PROBE_PRINTER, COMM_ERROR and UPDATE_SETTING are the message codes mHandler handles.
     */
    private final int PROBE_PRINTER = 0;
    private final int COMM_ERROR = 1;
    private final int UPDATE_SETTING = 2;
    /**
     * Filled from MaintainPrinter2.getInstance in onCreate if it is still null, and used by
     * ProbePrinter.
     */
    private MaintainPrinter2 mPrinter;
    ECopyComponent.ICopyOptionListener optionListener;
    ECopyComponent.ICopySystemSettings systemSettings;
    OptionItemChangedListener optionValueChangedListener;
    /**
     * This group is hidden when the printer does not report repeat copy.
     */
    private RadioGroup mCopyTypeGroup;
    private RadioButton mNormalCopyButton;
    private RadioButton mRepeatCopyButton;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        copyComponent.getRemoteOperationUUID(this);

        // A null context makes the first UPDATE_SETTING call fetchCopyOptionContext instead of
        // rebinding an existing context.
        optionContext = null;
        mLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.copy, null);
        setContentView(mLayout);

        setupUi();
        setActionBar(R.string.FunctionName_iPrint_Copy, true);
        ViewUtils.setWindowInsets(this);

        if (mPrinter == null) {
            mPrinter = MaintainPrinter2.getInstance();
        }

        // Number counters report edits here; the item goes to the copy component, and its answer
        // comes back in optionListener.
        optionValueChangedListener = new OptionItemChangedListener() {
            @Override
            public void onOptionItemChanged(ECopyOptionItem item) {
                copyComponent.setCopyOptionItem(item);
            }
        };

        // Receives the component's answer to each setCopyOptionItem call. An error cancels any
        // clear-all walk and shows a dialog; otherwise the changed and related rows are rebuilt.
        optionListener = new ECopyComponent.ICopyOptionListener() {
            @Override
            public void onCopyOptionChanged(ECopyOptionItem item, final ArrayList<ECopyOptionItem> relatedItems,
                                            ECopyComponent.ICopyOptionListener.CopyOptionChangedError error) {
                if (error != null) {
                    doClear = false;
                    clearindex = 0;
                    loading.dismiss();
                    errorDialog errdialog = new errorDialog(CopyActivity.this);
                    final String[] reason = errdialog.getReasonText(error);
                    final String title = reason[0];
                    final String msg = reason[1];
                    // Communication errors use the dialog that finishes the activity; other errors
                    // show a plain dialog and the screen stays open.
                    if (error == ECopyComponent.ICopyOptionListener.CopyOptionChangedError.ErrorCommunication) {
                        showErrorDialog(title, msg);
                    } else {
                        errdialog.showErrorDialog(title, msg);
                    }
                    return;
                }
                final ArrayList<ECopyOptionItem> items = new ArrayList<>();
                // With 10 options, clear-all resets option 0 and the answer sees clearindex 1 !=
                // 10, so it resets the next option. After option 9 is reset, clearindex is 10 and
                // the walk ends here.
                if (doClear) {
                    if (clearindex != copyComponent.getCopyOptionItems().size()) {
                        allClear();
                        return;
                    }
                    doClear = false;
                    clearindex = 0;
                    // The whole list is queued so every row is redrawn; the item and related items
                    // are still appended below, so some rows are built twice.
                    items.addAll(copyComponent.getCopyOptionItems());
                }
                items.add(item);
                if (relatedItems != null) {
                    items.addAll(relatedItems);
                }
                buildCopyOptions(items);
            }
        };
    }

    public void onResume() {
        EPLog.v(TAG, "onResume()");
        super.onResume();

        // Reset on each resume; only a Wi-Fi Direct reconnect, the settings screens or the repeat
        // copy screen set it again before leaving.
        isKeepSimpleAPConnection = false;

        getPrinterInfo();

        // A running copy keeps the Wi-Fi link, and nothing on the screen is refreshed.
        if (copyProcess != null && copyProcess.isProccessing()) {
            copyProcess.setDisconnectWifi(false);
            return;
        }


        // A reconnect is tried once while a connection is needed. If it starts, this resume stops
        // and a later resume probes. If it fails, or a connection is still needed on the next
        // resume, the error dialog below is shown.
        if (WiFiDirectManager.isNeedConnect(this, "printer")) {
            if (isTryConnectSimpleAp == false) {
                isTryConnectSimpleAp = true;

                if (WiFiDirectManager.reconnect(this, "printer", -1)) {
                    isKeepSimpleAPConnection = true;
                    bProbedPrinter = false;
                    return;
                }
            }
        } else {
            isTryConnectSimpleAp = false;
        }

        if (isTryConnectSimpleAp) {
            EPLog.i(TAG, "Wifi Direct reconnect fail");
            showErrorDialog(getString(R.string.EPS_PRNERR_COMM_TITLE), getString(R.string.EPS_PRNERR_COMM5));
            return;
        }

        // The loading indicator is dismissed by buildCopyOptions or by an error in optionListener.
        loading.show();
        if (!bProbedPrinter) {
            mHandler.sendEmptyMessage(PROBE_PRINTER);
        } else {
            mHandler.sendEmptyMessage(UPDATE_SETTING);
        }

    }

    public void onPause() {
        EPLog.v(TAG, "onPause()");
        super.onPause();

        // Only for locations 1 and 3: cancel the probe, then let a running copy drop Wi-Fi later,
        // or disconnect now unless a sub-screen asked to keep the simple AP link.
        if (printerLocation == 1 ||
                printerLocation == 3) {
            if (task != null) {
                task.cancel(true);
            }
            if (copyProcess != null && copyProcess.isProccessing()) {
                copyProcess.setDisconnectWifi(true);
            } else {
                if (!isKeepSimpleAPConnection) {
                    WiFiDirectManager.disconnect(this, "printer", printerIp);
                }
            }
        }

        // Only when finishing, synthetic ACTION_UP events end any long-tap repeat on the counter
        // buttons.
        if (isFinishing()) {
            deleteLongTapMessage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_REPEAT_COPY:
                // A successful repeat copy closes this screen as well. Any other result rechecks
                // normal copy, so the repeat tab can fire its listener again, because that
                // listener acts only on becoming checked.
                if (resultCode == RESULT_OK) {
                    finish();
                } else {
                    mNormalCopyButton.setChecked(true);
                }
                break;
        }
    }

    private void setupUi() {
        findViewById(R.id.color).setOnClickListener(this);
        findViewById(R.id.scale).setOnClickListener(this);
        findViewById(R.id.paper_size).setOnClickListener(this);
        findViewById(R.id.paper_type).setOnClickListener(this);
        findViewById(R.id.paper_source).setOnClickListener(this);
        findViewById(R.id.document_type).setOnClickListener(this);
        findViewById(R.id.quality).setOnClickListener(this);
        findViewById(R.id.copy_setting_clear_all).setOnClickListener(this);
        findViewById(R.id.copy_button).setOnClickListener(this);

        // These four counter buttons are registered with LongTapRepeatAdapter;
        // deleteLongTapMessage later sends each of them ACTION_UP.
        LongTapRepeatAdapter.bless(findViewById(R.id.SettingButonCopiesCountUp));
        LongTapRepeatAdapter.bless(findViewById(R.id.SettingButonCopiesCountDown));
        LongTapRepeatAdapter.bless(findViewById(R.id.SettingButonXDensityCountUp));
        LongTapRepeatAdapter.bless(findViewById(R.id.SettingButonXDensityCountDown));

        mCopyTypeGroup = (RadioGroup) findViewById(R.id.copy_type_group);

        mNormalCopyButton = (RadioButton) findViewById(R.id.normal_copy_tab);
        // Normal copy starts checked; checking the repeat tab in the same group triggers
        // switchToRepeatCopy.
        mNormalCopyButton.setChecked(true);
        mNormalCopyButton.setEnabled(false);
        mNormalCopyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // no-op
            }
        });

        mRepeatCopyButton = (RadioButton) findViewById(R.id.repeat_copy_tab);
        mRepeatCopyButton.setChecked(false);
        mNormalCopyButton.setEnabled(false);
        mRepeatCopyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if(isChecked) {
                    switchToRepeatCopy();
                }
            }
        });
    }

    /**
     * Whatever button closes this dialog, the activity finishes.
     */
    private void showErrorDialog(String title, String msg) {
        errordialog = new errorDialog(this);
        errordialog.showErrorDialog(title,msg,DialogButtons.Ok,new IClose() {
            @Override
            public void onClose(ClickButton button) {
                finish();
            }
        });
    }

    private void switchToRepeatCopy() {
        // Set so that the onPause caused by opening the repeat copy screen keeps the Wi-Fi Direct
        // link; onActivityResult handles its result.
        isKeepSimpleAPConnection = true;
        Intent intent = new Intent(this, epson.print.rpcopy.CopyActivity.class);
        startActivityForResult(intent, REQUEST_CODE_REPEAT_COPY);
    }

    @Override
    public void onClick(View v) {
        // Each settings row opens an editor activity with the option key's name under "Key"; scale
        // has its own activity.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.color:
                intent.setClass(getBaseContext(), CopySettingActivity.class);
                intent.putExtra("Key", ECopyOptionItemKey.ColorEffectsType.name());
                startActivityAndKeepSimpleAp(intent);
                break;
            case R.id.scale:
                intent.setClass(getBaseContext(), CopyScaleActivity.class);
                intent.putExtra("Key", ECopyOptionItemKey.XScale.name());
                startActivityAndKeepSimpleAp(intent);
                break;
            case R.id.paper_size:
                intent.setClass(getBaseContext(), CopySettingActivity.class);
                intent.putExtra("Key", ECopyOptionItemKey.PrintMediaSize.name());
                startActivityAndKeepSimpleAp(intent);
                break;
            case R.id.paper_source:
                intent.setClass(getBaseContext(), CopySettingActivity.class);
                intent.putExtra("Key", ECopyOptionItemKey.PrintMediaSource.name());
                startActivityAndKeepSimpleAp(intent);
                break;
            case R.id.paper_type:
                intent.setClass(getBaseContext(), CopySettingActivity.class);
                intent.putExtra("Key", ECopyOptionItemKey.PrintMediaType.name());
                startActivityAndKeepSimpleAp(intent);
                break;
            case R.id.quality:
                intent.setClass(getBaseContext(), CopySettingActivity.class);
                intent.putExtra("Key", ECopyOptionItemKey.PrintQuality.name());
                startActivityAndKeepSimpleAp(intent);
                break;
            case R.id.document_type:
                intent.setClass(getBaseContext(), CopySettingActivity.class);
                intent.putExtra("Key", ECopyOptionItemKey.ScanContentType.name());
                startActivityAndKeepSimpleAp(intent);
                break;
            case R.id.copy_setting_clear_all:
                allClear();
                break;
            case R.id.copy_button:
                EPLog.i(TAG, "NOW_PRINTER:" + printerId);
                // Options are saved with the printer before copying, so fetchCopyOptionContext can
                // restore them for the same printer.
                presettings.saveCopyOptions(copyComponent.getCopyOptionItems());
                copyProcess = new CopyProcess(this);
                copyProcess.startCopy(getApplicationContext());
                break;
        }


    }

    void startActivityAndKeepSimpleAp(Intent intent) {
        // Set before startActivity so the following onPause skips the Wi-Fi Direct disconnect.
        isKeepSimpleAPConnection = true;
        startActivity(intent);
    }

    // Resets one option per call; onCopyOptionChanged continues with the next one
    void allClear() {
        // Must be true before setCopyOptionItem so the answer continues the walk. clearindex must
        // be below the list size; optionListener stops calling once it reaches the size.
        doClear = true;
        loading.show();
        ECopyOptionItem item = copyComponent.getCopyOptionItems().get(clearindex++);
        ECopyOptionItem.ECopyOptionItemKey key = item.getKey();

        // Keys not listed here keep their current choice but are still sent, so the walk still
        // advances.
        switch (key) {
            case Copies:
            case XDensity:
            case CopyMagnification:
                // Numeric options go back to the item's own default value.
                item.selectValue(item.getDefaultValue());
                break;
            case XScale:
                item.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.XScale_Autofit);
                break;
            case PrintMediaSize:
                // Letter is chosen when the default language equals that of Locale.US and the
                // printer offers Letter; a UK English locale also has language "en" and gets
                // Letter too. All other locales get A4.
                if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.US.getLanguage()) &&
                        item.getSelectableChoices().contains(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaSize_Letter)) {
                    item.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaSize_Letter);
                } else {
                    item.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaSize_A4);
                }
                break;
            case PrintMediaSource:
                item.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaSource_Bottom);
                break;
            case PrintQuality:
                item.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.PrintQuality_Normal);
                break;
            case PrintMediaType:
                item.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaType_Stationery);
                break;
            case ColorEffectsType:
                item.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.ColorEffectsType_Color);
                break;
            case ScanContentType:
                item.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.ScanContentType_Mixed);
                break;

        }
        // Sending the item produces an optionListener callback, which calls allClear again for the
        // next index.
        copyComponent.setCopyOptionItem(item);

    }

    /**
     * Density counter that shows an image instead of a number. It overrides the base binding to
     * pick a drawable and to disable the buttons at the item's limits.
     */
    class XDensityValue extends NumberOptionValue {
        ImageView image;
        TypedArray images;

        public XDensityValue(ECopyOptionItem copyOptionItem) {
            super();
            // Loaded before bindOption, because bindOption reads a drawable from it.
            images = getResources().obtainTypedArray(R.array.density_images);
            bindOption(R.id.density_image, copyOptionItem);
            bindCountUp(R.id.SettingButonXDensityCountUp);
            bindCountDown(R.id.SettingButonXDensityCountDown);
            setOptionValueChangedListener(optionValueChangedListener);

        }

        /**
         * A click adds the step to value, selects it on the item and notifies the listener. The
         * image and button states update when buildCopyOptions builds a new XDensityValue from the
         * component's answer.
         */
        class CounterImage extends Counter implements View.OnClickListener {
            public CounterImage(int amount) {
                super(amount);
            }

            void updateImage(int amount) {
                value += amount;
                optionItem.selectValue(value);
                if (changedListener != null) {
                    changedListener.onOptionItemChanged(optionItem);
                }
            }

            @Override
            public void onClick(View view) {
                updateImage(addition);
            }
        }

        @Override
        void bindOption(int id, ECopyOptionItem copyOptionItem) {
            optionItem = copyOptionItem;
            value = copyOptionItem.getSelectedValue();

            image = (ImageView) findViewById(id);
            // The drawable index is the selected value plus 4; a value of 0 picks index 4 and -2
            // picks index 2.
            image.setImageDrawable(images.getDrawable(value + 4));
            image.setEnabled(copyOptionItem.isEnabled());
        }

        @Override
        void bindCountUp(int id) {
            countUp = (Button) findViewById(id);
            countUp.setOnClickListener(new CounterImage(1));
            // The up button is disabled only when value equals the maximum exactly; for example,
            // with maximum 2 and value 2 it is off.
            if (value == optionItem.getMaximumValue()) {
                countUp.setEnabled(false);
            } else {
                countUp.setEnabled(true);
            }
        }

        @Override
        void bindCountDown(int id) {
            countDown = (Button) findViewById(id);
            countDown.setOnClickListener(new CounterImage(-1));
            // Mirrors bindCountUp: the down button is disabled only at the exact minimum.
            if (value == optionItem.getMinimumValue()) {
                countDown.setEnabled(false);
            } else {
                countDown.setEnabled(true);
            }
        }
    }

    /**
     * Copies counter that uses the base number binding on the copies text field and buttons.
     */
    class CopiesValue extends NumberOptionValue {

        public CopiesValue(ECopyOptionItem copyOptionItem) {
            super();
            bindOption(R.id.SettingEditCopies, copyOptionItem);
            bindCountUp(R.id.SettingButonCopiesCountUp);
            bindCountDown(R.id.SettingButonCopiesCountDown);
            setOptionValueChangedListener(optionValueChangedListener);
        }
    }

    void fetchCopyOptionContext() {
        // On success the context is bound so that answers reach optionListener. Saved options are
        // applied when the saved printer matches; otherwise each current item is sent back, and
        // the callbacks that follow draw the rows. On error, closing the dialog finishes the
        // activity.
        copyComponent.createCopyOptionContext(copyType, new ECopyComponent.ICopyOptionContextListener() {
            @Override
            public void onCopyOptionContextCreated(ECopyComponent.ECopyType type, ECopyOptionContext copyOptionContext,
                                                   final ECopyComponent.ICopyOptionContextListener.ContextCreationError error) {
                // Assigned before the error check; a later UPDATE_SETTING rebinds from the
                // component once this is non-null.
                optionContext = copyOptionContext;
                if (error == null) {
                    copyComponent.bindCopyOptionContext(optionContext, optionListener);
                    ArrayList<ECopyOptionItem> options = copyComponent.getCopyOptionItems();
                    if (ActivityBase.printerId.equalsIgnoreCase(presettings.loadPrePrinter())) {
                        presettings.setCopyOptions(options);
                    } else {
                        for (ECopyOptionItem item : options) {
                            copyComponent.setCopyOptionItem(item);
                        }
                    }

                } else {
                    errordialog = new errorDialog(CopyActivity.this);
                    final String[] reason = errordialog.getReasonText(error);
                    final String title = reason[0];
                    final String msg = reason[1];
                    errordialog.showErrorDialog(title,msg,DialogButtons.Ok,new IClose() {
                        @Override
                        public void onClose(ClickButton button) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    void updateSetting(final int texview, ECopyOptionItem copyOptionItem) {
        TextView valueTextview = (TextView) mLayout.findViewById(texview);

        // Custom scale shows the magnification held by the CopyMagnification counter, for example
        // the custom label followed by "90 %"; that entry must already be in optionValueMap.
        if (copyOptionItem.getSelectedChoice() == ECopyOptionItem.ECopyOptionItemChoice.XScale_Custom) {
            NumberOptionValue value = (NumberOptionValue) optionValueMap.get(ECopyOptionItem.ECopyOptionItemKey.CopyMagnification);
            valueTextview.setText(
                    getString(R.string.XScale_CustomSetting) + String.valueOf(value.value) + " %");
        } else {
            // Other choices show the string resource named after the choice's enum name.
            valueTextview.setText(
                    string(copyOptionItem.getSelectedChoice().name()));
        }
    }

    @Override
    void buildCopyOptions(ArrayList<ECopyOptionItem> copyOptionItems) {
        // Numeric keys get a fresh binding object stored in optionValueMap; choice keys update
        // their text row.
        for (ECopyOptionItem item : copyOptionItems) {
            ECopyOptionItem.ECopyOptionItemKey key = item.getKey();

            switch (key) {
                case Copies:
                    optionValueMap.put(ECopyOptionItem.ECopyOptionItemKey.Copies, new CopiesValue(item));
                    break;
                case XDensity:
                    optionValueMap.put(key, new XDensityValue(item));
                    break;
                case CopyMagnification:
                    optionValueMap.put(ECopyOptionItem.ECopyOptionItemKey.CopyMagnification, new CopyMagnificationValue(item));
                    break;
                case PrintMediaType:
                    EPLog.i(TAG, "show " + key.name() + ":" + item.getSelectedChoice() + " setting");
                    updateSetting(R.id.copy_paper_type_info, item);
                    break;
                case XScale:
                    EPLog.i(TAG, "show " + key.name() + ":" + item.getSelectedChoice() + " setting");
                    updateSetting(R.id.copy_scale_info, item);
                    break;
                case PrintQuality:
                    EPLog.i(TAG, "show " + key.name() + ":" + item.getSelectedChoice() + " setting");
                    updateSetting(R.id.copy_quality_info, item);
                    break;
                case PrintMediaSize:
                    EPLog.i(TAG, "show " + key.name() + ":" + item.getSelectedChoice() + " setting");
                    updateSetting(R.id.copy_paper_size_info, item);
                    break;
                case PrintMediaSource:
                    EPLog.i(TAG, "show " + key.name() + ":" + item.getSelectedChoice() + " setting");
                    updateSetting(R.id.copy_paper_source_info, item);
                    break;
                case ScanContentType:
                    EPLog.i(TAG, "show " + key.name() + ":" + item.getSelectedChoice() + " setting");
                    updateSetting(R.id.copy_document_type_info, item);
                    break;
                case ColorEffectsType:
                    EPLog.i(TAG, "show " + key.name() + ":" + item.getSelectedChoice() + " setting");
                    updateSetting(R.id.copy_color_info, item);
                    break;
            }
            // Runs once per item, so any non-empty list dismisses loading; an empty list leaves it
            // showing.
            loading.dismiss();
        }
    }

    /**
     * Runs on the looper from Utils.getAppropriateLooper, so probe start, errors and setting
     * refreshes are handled one at a time.
     */
    final Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            EPLog.i(TAG, "HandlerCallback");
            switch (msg.what) {
                case PROBE_PRINTER:
                    EPLog.i(TAG, "PROBE_PRINTER");
                    task = new ProbePrinter();
                    task.execute();
                    break;
                case COMM_ERROR:
                    EPLog.i(TAG, "COMM_ERROR");
                    showErrorDialog(getString(R.string.EPS_PRNERR_COMM_TITLE), getString(R.string.EPS_PRNERR_COMM5));
                    break;
                case UPDATE_SETTING:
                    EPLog.i(TAG, "UPDATE_SETTING");
                    // The first refresh creates a context; later refreshes rebind the component's
                    // bound context to this listener and redraw from its current items.
                    if (optionContext == null) {
                        fetchCopyOptionContext();
                    } else {
                        optionContext = copyComponent.getBindedCopyOptionContext();
                        copyComponent.bindCopyOptionContext(optionContext, optionListener);
                        buildCopyOptions(copyComponent.getCopyOptionItems());
                    }
                    break;
            }
            return true;
        }
    });

    private class ProbePrinter extends RxAsynctask<Void, Void, Boolean> {
        /**
         * Volatile because doInBackground writes it and onPostExecute reads it.
         */
        private volatile boolean mRepeatCopyAvailable;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            EPLog.i(TAG, "ProbePrinter doInBackground");

            boolean bRc = false;

            mRepeatCopyAvailable = false;

            // Other locations, or a null printerId, return false, which posts COMM_ERROR.
            if (printerLocation == 1 ||
                    printerLocation == 3) {
                if (printerId != null) {
                    mPrinter.doInitDriver(CopyActivity.this, EPS_COMM_BID);
                    int result = mPrinter.doProbePrinter(60, printerId, printerIp, printerLocation);
                    // Zero is the success code checked for both the probe and doSetPrinter.
                    if (result == 0) {
                        result = mPrinter.doSetPrinter();
                        EPLog.i(TAG, "Set Printer result: " + result);
                        if (result == 0) {
                            ipAdress = mPrinter.doGetIp();
                            EPLog.i(TAG, "IPAdress : " + ipAdress);

                            bProbedPrinter = true;
                            // Supplies the IP found by this probe; getThickPaper always returns 0.
                            systemSettings = new ECopyComponent.ICopySystemSettings() {
                                @Override
                                public String getPrinterIPAddress() {
                                    EPLog.i(TAG, "getPrinterIPAddress : " + ipAdress);
                                    return ipAdress;
                                }

                                @Override
                                public int getThickPaper() {
                                    return 0;
                                }
                            };
                            // This local holds the shared instance from sharedComponent; the
                            // settings and timeout are set on it before any option context is
                            // created.
                            ECopyComponent copyComponent = ECopyComponent.sharedComponent();
                            copyComponent.setSystemSettings(systemSettings);
                            copyComponent.setProperty(ECopyComponent.Property.RequestConnectionTimeout, CONNECTION_TIMEOUT);
                            // Runs the blocking function query on this background thread.
                            mRepeatCopyAvailable = checkRepeatCopyFunction();
                            bRc = true;
                        }
                    }
                }
            }

            return bRc;
        }

        @Override
        protected void onCancelled() {
            EPLog.i(TAG, "ProbePrinter onCancelled");
            // Asks the printer layer to stop its search when the task is cancelled.
            mPrinter.doCancelFindPrinter();
        }

        @Override
        protected void onPostExecute(Boolean bResult) {
            EPLog.i(TAG, "ProbePrinter onPostExecute");
            // Runs after both success and failure, so a failed probe hides the copy type group.
            changeRepeatCopyButtonState(mRepeatCopyAvailable);
            if (bResult) {
                mHandler.sendEmptyMessage(UPDATE_SETTING);
            } else {
                mHandler.sendEmptyMessage(COMM_ERROR);
            }
        }
    }

    private void getPrinterInfo() {

        MyPrinter myPrinter;

        // Read on each resume, so a printer change made elsewhere applies before probing.
        myPrinter = MyPrinter.getCurPrinter(this);
        printerId = myPrinter.getPrinterId();
        printerIp = myPrinter.getIp();
        printerLocation = myPrinter.getLocation();
    }

    private boolean checkRepeatCopyFunction() {

        boolean available = false;
        ERemoteDevice dm = new ERemoteDevice();
        dm.setHostIP(ipAdress);
        dm.setRequestConnectionTimeout(CONNECTION_TIMEOUT);

        // Asks the device for its function list using the app's remote operation UUID. A failed
        // request or a list without repeat_copy gives false.
        ERemoteDevice.ERemoteDeviceFunctionsResult r = dm.executeGetFunctionsCommand(Utils.getRemoteOperationUUID(getApplicationContext()));
        if(r.success()) {
            available = r.functions().contains(ERemoteOperation.ERemoteParam.repeat_copy);
        }
        return available;
    }

    private void changeRepeatCopyButtonState(final boolean available) {
        int visible = View.VISIBLE;
        boolean enable = true;
        // When repeat copy is unavailable, the whole group is hidden, not only the repeat button.
        if(!available) {
            visible = View.GONE;
            enable = false;
        }
        mCopyTypeGroup.setVisibility(visible);
        mRepeatCopyButton.setEnabled(enable);
    }

    protected void deleteLongTapMessage() {

        // One synthetic ACTION_UP event with zero coordinates is sent to each of the four counter
        // buttons.
        MotionEvent ev = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_UP, 0, 0, 0);
        View view = findViewById(R.id.SettingButonCopiesCountUp);
        view.dispatchTouchEvent(ev);
        view = findViewById(R.id.SettingButonCopiesCountDown);
        view.dispatchTouchEvent(ev);
        view = findViewById(R.id.SettingButonXDensityCountUp);
        view.dispatchTouchEvent(ev);
        view = findViewById(R.id.SettingButonXDensityCountDown);
        view.dispatchTouchEvent(ev);
    }

    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        // A configuration change also ends long-tap repeats, just as finishing does in onPause.
        deleteLongTapMessage();
    }
}
