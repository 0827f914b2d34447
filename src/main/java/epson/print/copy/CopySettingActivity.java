/*
 * Lists the choices of one copy option, named by the intent's "Key" extra, marks the current
 * choice, and applies the one the user taps. A tap shows the loading indicator, selects the
 * choice, and the listener writes it into copyComponent. The component reports the result through
 * optionListener, which dismisses loading and then closes the screen on success or shows an error
 * dialog. onCreate rebinds the component's option context to that listener before the list is
 * built. Connection handling on resume and pause matches the scale screen.
 */
package epson.print.copy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.copy.Component.ecopycomponent.ECopyComponent;
import epson.print.copy.Component.ecopycomponent.ECopyOptionItem;

import java.util.ArrayList;

public class CopySettingActivity extends ActivityBase {
    private String TAG = "CopySettingActivity";
    /**
     * Matched case-insensitively against option key names; null when the extra is absent, which
     * builds no value.
     */
    String settingItemKey;

    OptionItemChangedListener optionValueChangedListener;
    /**
     * Receives the component's answer to a changed option; it is the only place this screen
     * finishes after a selection.
     */
    ECopyComponent.ICopyOptionListener optionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EPLog.i(TAG, "onCreate");

        setContentView(R.layout.copy_setting);
        Intent intent=getIntent();
        if(intent!=null)
        {
            settingItemKey=intent.getStringExtra("Key");
            setActionBar(string(settingItemKey),true);
        }
        ViewUtils.setWindowInsets(this);

        // Only updates the model; the result arrives later through optionListener.
        this.optionValueChangedListener = new OptionItemChangedListener() {
            @Override
            public void onOptionItemChanged(ECopyOptionItem optionItem) {
                // model update
                copyComponent.setCopyOptionItem(optionItem);
            }
        };

        this.optionListener = new ECopyComponent.ICopyOptionListener() {
            @Override
            public void onCopyOptionChanged(
                    ECopyOptionItem receivedCopyOptionItem,
                    ArrayList<ECopyOptionItem> NextreceivedCopyOptionItems,
                    CopyOptionChangedError error) {

                // Dismissed on both outcomes, pairing with loading.show() in the item click.
                loading.dismiss();

                // A null error means the change was accepted.
                if (error == null) {
                    finish();
                } else {
                    errorDialog edialog = new errorDialog(CopySettingActivity.this);
                    // The first two reason strings are passed as the dialog's two texts; the
                    // screen stays open so another choice can be tried.
                    String[] texts = edialog.getReasonText(error);
                    edialog.showErrorDialog(texts[0], texts[1]);
                }
            }
        };

        // Rebinding the current context with this screen's listener routes change results here. It
        // must happen before any item can be tapped.
        this.optionContext = copyComponent.getBindedCopyOptionContext();
        copyComponent.bindCopyOptionContext(optionContext, optionListener);


        // Build view for each option item
        buildCopyOptions(copyComponent.getCopyOptionItems());
    }

    @Override
    void buildCopyOptions(ArrayList<ECopyOptionItem> optionItems) {
        EPLog.i(TAG, "buildCopyOptions");
        for(ECopyOptionItem optionItem : optionItems){
            // Create Value
            ECopyOptionItem.ECopyOptionItemKey key = optionItem.getKey();
            // Only the item named by the intent gets a view; the rest are ignored.
            if(key.name().equalsIgnoreCase(settingItemKey)){
                optionValueMap.put(key, new OthersettingValue(optionItem));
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
        // Disconnects only when the pause is not part of navigation within the copy flow.
        if(!this.isKeepSimpleAPConnection){
            // disconnect simple AP Connection
            WiFiDirectManager.disconnect(this, "printer", printerIp);
        }
    }

    /**
     * List view over every choice of one option item, with no fixed rows, so list rows map one to
     * one to choices.
     */
    class OthersettingValue extends ListOptionValue {

        private class SettingAdapter extends ArrayAdapter<String> {
            private String[] items;
            private LayoutInflater inflater;
            public SettingAdapter(Context context, int textViewResourceId, String[] objects) {
                super(context, textViewResourceId, objects);
                this.items = objects;
                this.inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;

                if (v == null) {
                    v = inflater.inflate(R.layout.setting_item, null);
                }

                String s = items[position];
                TextView settingName = (TextView) v.findViewById(R.id.setting_name);
                settingName.setText(s);

                // Row index equals choice index here, unlike the scale screen's offset of 3.
                if (position == selectedItemPos) {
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
         * Index in choices of the current choice; stays 0, marking the first row, if none matches.
         */
        int selectedItemPos;

        /**
         * bindOption comes first because capabilitySetting reads choices and selected.
         */
        OthersettingValue(ECopyOptionItem optionItem) {
            super();
            bindOption(optionItem);
            capabilitySetting(optionItem, CopySettingActivity.this);
            setOptionValueChangedListener(optionValueChangedListener);

        }

        SettingAdapter getArrayAdapter(OthersettingValue value, Context context) {
            //ListViewの文言の作成
            String[] keyNames = value.getKeyArray();
            SettingAdapter adapter = new SettingAdapter(context, R.layout.setting_item, keyNames);
            return adapter;
        }

        void capabilitySetting(ECopyOptionItem optionItem, Context context) {
            ListView listView = (ListView) findViewById(R.id.copy_setting_list);
            listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Loading stays up until optionListener receives the component's result.
                    loading.show();

                    ECopyOptionItem.ECopyOptionItemChoice selectChoice = choices.get(position);
                    OthersettingValue.this.optionItem.selectChoice(selectChoice);
                    if (changedListener != null) {
                        changedListener.onOptionItemChanged(OthersettingValue.this.optionItem);
                    }
                    // Set here, but finishing is left to optionListener once the change is
                    // confirmed.
                    isKeepSimpleAPConnection = true;
                }
            });

            listView.setAdapter(getArrayAdapter(this, context));

            // Runs after setAdapter, but rows are drawn at layout time, after onCreate returns, so
            // getView sees the final index.
            for (int i = 0; i < this.choices.size(); i++) {
                if (this.selected == this.choices.get(i)) {
                    this.selectedItemPos = i;
                    break;
                }
            }
        }


    }


}
