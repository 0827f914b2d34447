/*
 * Shows the copy scale screen, where the user picks auto fit, full size, a custom percentage, or a
 * preset from a list. onCreate reads the option key from the intent and installs a listener that
 * writes each changed option item into copyComponent. It then builds a CopyMagnificationValue for
 * the magnification item and an XScaleValue for the item whose key name matches the intent key.
 * Each selection path, and back, sets isKeepSimpleAPConnection before finishing, so onPause leaves
 * the printer connection up. Leaving the screen any other way disconnects it.
 */
package epson.print.copy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.copy.Component.ecopycomponent.ECopyComponent;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem;
import epson.print.widgets.LongTapRepeatAdapter;

import java.util.ArrayList;

public class CopyScaleActivity extends ActivityBase {
    private String TAG = "CppyScaleActivity";
    /**
     * Key name taken from the intent's "Key" extra; it is the action bar title and is matched
     * case-insensitively against option key names. If the extra is absent it is null,
     * equalsIgnoreCase(null) is false, and no XScaleValue is built.
     */
    String settingItemKey;

    /**
     * Shared by every value object built here; each constructor hands it to
     * setOptionValueChangedListener, so it must be assigned before buildCopyOptions runs.
     */
    OptionItemChangedListener optionValueChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EPLog.i(TAG, "onCreate");

        setContentView(R.layout.copy_scale);
        Intent intent=getIntent();
        if(intent!=null)
        {
            settingItemKey=intent.getStringExtra("Key");
            setActionBar(string(settingItemKey),true);
        }
        ViewUtils.setWindowInsets(this);

        // Every change is pushed to copyComponent. Only a magnification change also rebuilds its
        // value, through a one-item list, which replaces the CopyMagnificationValue in
        // optionValueMap so its text is re-read from the item.
        this.optionValueChangedListener = new OptionItemChangedListener() {
            @Override
            public void onOptionItemChanged(ECopyOptionItem optionItem) {
                ArrayList<ECopyOptionItem> optionItems = new ArrayList<ECopyOptionItem>();
                copyComponent.setCopyOptionItem(optionItem);
                if (optionItem.getKey() == ECopyOptionItem.ECopyOptionItemKey.CopyMagnification) {
                    optionItems.add(optionItem);
                    buildCopyOptions(optionItems);
                }
            }
        };

        // Runs after the listener assignment above; built earlier, every value would register a
        // null listener and its clicks would not reach copyComponent.
        buildCopyOptions(copyComponent.getCopyOptionItems());


    }

    @Override
    void buildCopyOptions(ArrayList<ECopyOptionItem> optionItems) {
        EPLog.i(TAG, "buildCopyOptions");
        // Each item is checked against both conditions. If one item matches both, the XScaleValue
        // put second replaces the CopyMagnificationValue under that key.
        for(ECopyOptionItem optionItem : optionItems){
            // Create Value
            ECopyOptionItem.ECopyOptionItemKey key = optionItem.getKey();
            if (key == ECopyOptionItem.ECopyOptionItemKey.CopyMagnification){
                optionValueMap.put(key, new CopyMagnificationValue(optionItem));
            }
            if(key.name().equalsIgnoreCase(settingItemKey)){
                optionValueMap.put(key, new XScaleValue(optionItem));
            }
        }
    }



    @Override
    public void onBack(OnBackPressedCallback callback) {
        // Back counts as navigation within the copy flow, so the connection is kept across
        // onPause.
        this.isKeepSimpleAPConnection = true;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // disconnect start check
        if (!WiFiDirectManager.isNeedConnect(this, "printer")) {
            // No connection is needed now, so the flag is reset and a later resume may try
            // reconnecting again.
            this.isTryConnectSimpleAp = false;
            return;
        }
        // Reconnects at most once while the flag stays set; a successful reconnect also marks the
        // connection to be kept.
        if (!this.isTryConnectSimpleAp) {
            this.isTryConnectSimpleAp = true;
            if (WiFiDirectManager.reconnect(this, "printer", -1)) {
                this.isKeepSimpleAPConnection = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set only by back, a selection or a successful reconnect; without it, pausing
        // tears the connection down.
        if(!this.isKeepSimpleAPConnection){
            // disconnect simple AP Connection
            WiFiDirectManager.disconnect(this, "printer", printerIp);
        }
    }

    /**
     * List option whose choices are split by index: 0, 1 and 2 are the fixed Auto Fit, Full Size
     * and Custom rows, and index 3 onward are presets shown in the ListView.
     */
    class XScaleValue extends ListOptionValue {
        /**
         * Indices into choices for the three fixed rows, compared with selectedItemPos.
         */
        final int AUTOFIT = 0;
        final int FULLSIZE = 1;
        final int CUSTOM = 2;

        /**
         * Display row for one preset: its localized name and the percentage copyComponent returns
         * for the current copy type.
         */
        private class ScaleInfo {
            int scaleNum;
            String scalePresetName;
            ScaleInfo (ECopyComponent.ECopyType copyType, ECopyOptionItem.ECopyOptionItemChoice choice){
                this.scalePresetName = string(choice.name());
                this.scaleNum = copyComponent.getCopyValue(
                        copyType,
                        choice
                );
            }
        }

        /**
         * Shows each preset as its name and "N %", with an active icon on the selected row.
         */
        private class ScaleAdapter extends ArrayAdapter<ScaleInfo> {
            private ArrayList<ScaleInfo> items;
            private LayoutInflater inflater;
            public ScaleAdapter(Context context, int textViewResourceId, ArrayList<ScaleInfo> objects) {
                super(context, textViewResourceId, objects);
                this.items = objects;
                this.inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;

                // Reuses a recycled row when the ListView supplies one and inflates a new row only
                // otherwise.
                if (v == null) {
                    v = inflater.inflate(R.layout.setting_item, null);
                }

                String scalePresetName = items.get(position).scalePresetName;
                TextView settingName = (TextView) v.findViewById(R.id.setting_name);
                settingName.setText(scalePresetName);

                int scaleNum = items.get(position).scaleNum;
                TextView settingValue = (TextView) v.findViewById(R.id.setting_value);
                settingValue.setText(String.valueOf(scaleNum) + " %");

                // the list starts with the first preset choice (index 3)
                if (position == selectedItemPos - 3) {
                    // For example, with choice 5 selected, list row 2 gets the icon.
                    ImageView activeIcon = (ImageView) v.findViewById(R.id.setting_active_icon);
                    activeIcon.setVisibility(View.VISIBLE);
                } else {
                    ImageView activeIcon = (ImageView) v.findViewById(R.id.setting_active_icon);
                    activeIcon.setVisibility(View.GONE);
                }
                return v;
            }
        }

        /**
         * Filled by getArrayAdapter and shared with the adapter.
         */
        ArrayList<ScaleInfo> presetArray = new ArrayList<ScaleInfo>();
        /**
         * Index in choices of the selected choice. It stays 0 when nothing matches, which marks
         * Auto Fit as active.
         */
        int selectedItemPos;

        /**
         * bindOption comes first because capabilitySetting reads choices and selected. The
         * listener is set last; the click handlers read changedListener only when clicked.
         */
        XScaleValue(ECopyOptionItem optionItem) {
            super();
            bindOption(optionItem);
            capabilitySetting(optionItem, CopyScaleActivity.this);
            setOptionValueChangedListener(optionValueChangedListener);

        }

        /**
         * Skips the three fixed choices. With 7 keys, choices 3 to 6 become list rows 0 to 3. The
         * bound comes from getKeyArray while the items come from choices, so both must have the
         * same length.
         */
        ScaleAdapter getArrayAdapter(XScaleValue value, Context context) {
            //ListViewの文言の作成
            for ( int i = 3; i < value.getKeyArray().length; i++) {
                ScaleInfo scaleInfo = new ScaleInfo(copyType, value.choices.get(i));
                presetArray.add(scaleInfo);
            }
            ScaleAdapter adapter = new ScaleAdapter(context, R.layout.setting_item, presetArray);
            return adapter;
        }

        /**
         * First finds the selected index, then marks the fixed rows, then wires the clicks, then
         * fills the preset list.
         */
        void capabilitySetting(ECopyOptionItem optionItem, Context context) {

            for (int i = 0; i < this.choices.size(); i++) {
                // Compared by reference; the first match wins.
                if (this.selected == this.choices.get(i)) {
                    this.selectedItemPos = i;
                    break;
                }
            }

            //Auto Fit
            LinearLayout autoFitView = (LinearLayout) findViewById(R.id.auto_fit);
            if (selectedItemPos == AUTOFIT ) {
                ImageView activeIcon = (ImageView) findViewById(R.id.auto_select_icon);
                activeIcon.setVisibility(View.VISIBLE);
            } else {
                ImageView activeIcon = (ImageView) findViewById(R.id.auto_select_icon);
                activeIcon.setVisibility(View.GONE);
            }
            // Selecting Auto Fit applies choice 0, notifies the listener, keeps the connection and
            // closes the screen.
            autoFitView.setOnClickListener( new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    selected = choices.get(AUTOFIT);
                    XScaleValue.this.optionItem.selectChoice(selected);
                    if (changedListener != null) {
                        changedListener.onOptionItemChanged(XScaleValue.this.optionItem);
                    }
                    isKeepSimpleAPConnection = true;
                    CopyScaleActivity.this.finish();
                }
            });


            //Full Size
            LinearLayout fullSizeView = (LinearLayout) findViewById(R.id.full_size);
            if (selectedItemPos == FULLSIZE) {
                ImageView activeIcon = (ImageView) findViewById(R.id.full_select_icon);
                activeIcon.setVisibility(View.VISIBLE);
            } else {
                ImageView activeIcon = (ImageView) findViewById(R.id.full_select_icon);
                activeIcon.setVisibility(View.GONE);
            }
            // Same flow as Auto Fit, with choice 1.
            fullSizeView.setOnClickListener( new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    selected = choices.get(FULLSIZE);
                    XScaleValue.this.optionItem.selectChoice(selected);
                    if (changedListener != null) {
                        changedListener.onOptionItemChanged(XScaleValue.this.optionItem);
                    }
                    isKeepSimpleAPConnection = true;
                    CopyScaleActivity.this.finish();
                }
            });

            //Custom
            if (selectedItemPos == CUSTOM) {
                // Only the Custom icon is set here; its click handler lives in
                // CopyMagnificationValue.
                ImageView activeIcon = (ImageView) findViewById(R.id.custom_select_icon);
                activeIcon.setVisibility(View.VISIBLE);
            } else {
                ImageView activeIcon = (ImageView) findViewById(R.id.custom_select_icon);
                activeIcon.setVisibility(View.GONE);
            }

            ListView listView = (ListView) findViewById(R.id.scale_list);
            // List rows map to choices offset by 3, matching the adapter.
            listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Row 0 selects choice 3, the first preset.
                    selected = choices.get(position + 3);
                    XScaleValue.this.optionItem.selectChoice(selected);
                    if (changedListener != null) {
                        changedListener.onOptionItemChanged(XScaleValue.this.optionItem);
                    }
                    isKeepSimpleAPConnection = true;
                    CopyScaleActivity.this.finish();
                }
            });
            // The adapter reads selectedItemPos, computed at the top of this method.
            listView.setAdapter(getArrayAdapter(this, context));

        }
    }

    /**
     * Holds the numeric custom magnification shown in the CopyMagnification text. Tapping the
     * custom row opens a dialog with step buttons, and confirming switches the scale to Custom and
     * stores the clamped value.
     */
    class CopyMagnificationValue extends NumberOptionValue {

        /**
         * Step button for the dialog, created with 1 for up and -1 for down.
         */
        class CountCustomScale extends Counter{
            public CountCustomScale(int amount) {
                super(amount);
            }
            public void onClick(View v) {
                try {
                    // The typed text is re-read each press, so manual edits are honored. If it
                    // does not parse, the clamp is skipped too and the previous value is shown
                    // again.
                    value = Integer.valueOf(editText.getText().toString());
                    // The value is clamped to the item's range. For example, with a range of 25 to
                    // 400, 399 plus 1 gives 400 and 25 minus 1 gives 25.
                    value = Math.min(Math.max(optionItem.getMinimumValue(), value + addition), optionItem.getMaximumValue());
                }catch(NumberFormatException ignored) {
                }
                editText.setText(String.valueOf(value));
                // Buttons disable at the bounds, so a long press stops having an effect at the
                // limit.
                if (value >= optionItem.getMaximumValue()) {
                    countUp.setEnabled(false);
                } else {
                    countUp.setEnabled(true);
                }
                if (value <= optionItem.getMinimumValue()) {
                    countDown.setEnabled(false);
                } else {
                    countDown.setEnabled(true);
                }
            }
        }

        CopyMagnificationValue(ECopyOptionItem optionItem){
            super();
            bindOption(R.id.CopyMagnification,optionItem);
            clickCustomScale();
            setOptionValueChangedListener(optionValueChangedListener);
        }

        /**
         * The autofit sentinel value is shown as "---" instead of a number.
         */
        @Override
        void bindOption(int id,ECopyOptionItem optionItem) {
            this.optionItem = optionItem;
            this.editText = (TextView) findViewById(id);

            this.value = optionItem.getSelectedValue();
            if (this.value == ECopyOptionItem.CopyMagnificationAutofitValue) {
                this.editText.setText("---");
            } else {
                this.editText.setText(String.valueOf(this.value));
            }


            // Follows the item's enabled state.
            this.editText.setEnabled(optionItem.isEnabled());
        }

        /**
         * Builds a fresh dialog view on every tap of the custom row.
         */
        void clickCustomScale() {
            LinearLayout copyScaleCustom = (LinearLayout) findViewById(R.id.copy_scale_custom);
            copyScaleCustom.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {

                            LayoutInflater factory = LayoutInflater.from(CopyScaleActivity.this);
                            final View entryView = factory.inflate(R.layout.copy_custom_scale, null);

                            // editText is re-pointed at the dialog field, so the counters and OK
                            // read the dialog rather than the screen.
                            editText = (TextView) entryView.findViewById(R.id.SettingCopyMagnification);

                            // The autofit sentinel has no percentage, so the dialog starts at 100.
                            value = optionItem.getSelectedValue();
                            if (value == ECopyOptionItem.CopyMagnificationAutofitValue){
                                value = 100;
                            }
                            editText.setText(String.valueOf(value));

                            countUp = (Button) entryView.findViewById(R.id.SettingButonCopyMagnificationCountUp);
                            countUp.setOnClickListener(new CountCustomScale(1));

                            // Exact comparisons, so a stored value outside the range leaves both
                            // buttons enabled until the first step clamps it.
                            if (value == optionItem.getMaximumValue()) {
                                countUp.setEnabled(false);
                            } else {
                                countUp.setEnabled(true);
                            }

                            LongTapRepeatAdapter.bless(countUp);

                            countDown = (Button) entryView.findViewById(R.id.SettingButonCopyMagnificationCountDown);
                            countDown.setOnClickListener(new CountCustomScale(-1));
                            if (value == optionItem.getMinimumValue()) {
                                countDown.setEnabled(false);
                            } else {
                                countDown.setEnabled(true);
                            }

                            LongTapRepeatAdapter.bless(countDown);

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CopyScaleActivity.this);
                            alertDialogBuilder.setTitle(R.string.XScale_Custom);
                            alertDialogBuilder.setView(entryView);
                            // Order matters: XScale is switched to Custom and reported first, then
                            // the magnification value is parsed, clamped, stored and reported.
                            alertDialogBuilder.setPositiveButton(CopyScaleActivity.this.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Relies on an XScale entry in optionValueMap, which exists
                                    // only when the intent key matched XScale.
                                    ListOptionValue xscale = (ListOptionValue) optionValueMap.get(ECopyOptionItem.ECopyOptionItemKey.XScale);
                                    xscale.optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.XScale_Custom);

                                    if (changedListener != null ){
                                        changedListener.onOptionItemChanged(xscale.optionItem);
                                    }

                                    try {
                                        // If the text does not parse, value keeps its last state
                                        // from the dialog or counters.
                                        value = Integer.valueOf(editText.getText().toString());
                                    } catch (NumberFormatException ignored) {
                                    }
                                    // For example, with a range of 25 to 400, 500 becomes 400 and
                                    // 10 becomes 25.
                                    value = Math.min(Math.max(optionItem.getMinimumValue(), value), optionItem.getMaximumValue());
                                    optionItem.selectValue(value);
                                    if (changedListener != null ){
                                        changedListener.onOptionItemChanged(optionItem);
                                    }
                                    isKeepSimpleAPConnection = true;
                                    // Releases any held step button before the activity closes.
                                    onDismissDialog();
                                    CopyScaleActivity.this.finish();
                                }
                            });
                            alertDialogBuilder.setNegativeButton(CopyScaleActivity.this.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel changes no option and keeps the screen open.
                                    onDismissDialog();
                                }
                            });
                            alertDialogBuilder.show();

                            // Registers the activity's shared listener again each time the dialog
                            // opens.
                            setOptionValueChangedListener(getOuterActivity().optionValueChangedListener);
                        }
                    }
            );
        }

        // Sends a touch-up to both buttons so a running long-tap repeat stops
        void onDismissDialog() {

            // A synthetic up event at 0,0 with no meta state; its event time is 10 ms after its
            // down time.
            MotionEvent me = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 10,
                    MotionEvent.ACTION_UP,
                    0, 0, 0
            );

            // Both buttons are assigned only once the dialog has been opened.
            countDown.dispatchTouchEvent(me);
            countUp.dispatchTouchEvent(me);
        }

        final CopyScaleActivity getOuterActivity(){
            return CopyScaleActivity.this;
        }
    }
}
