/*
 * Screen for picking a value for one copy option, whose key name comes in the "Key" intent extra.
 * onCreate rebinds the component's current option context with this screen's listener. It then
 * builds a list value only for the option whose key name matches the extra, which fills the list
 * and marks the current choice. Tapping a row shows loading and pushes the changed item to the
 * component. The option callback then dismisses loading and shows an error or finishes. onResume
 * and onPause manage the "printer" Wi-Fi Direct link, and isKeepSimpleAPConnection decides whether
 * pausing disconnects.
 */
package epson.print.rpcopy;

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
import epson.print.rpcopy.Component.ecopycomponent.ECopyComponent;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionItem;

import java.util.ArrayList;

public class CopySettingActivity extends ActivityBase {
    private String TAG = "CopySettingActivity";
    /**
     * Null if the intent has no "Key" extra; equalsIgnoreCase then matches nothing, and the list
     * stays empty.
     */
    String settingItemKey;
    ECopyComponent.ICopyOptionListener optionListener;
    ActivityBase.OptionItemChangedListener optionValueChangedListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EPLog.i(TAG, "onCreate");
        setContentView(R.layout.copy_setting);

        // Intentからの情報を設定
        Intent intent = getIntent();
        if (intent != null) {
            settingItemKey = intent.getStringExtra("Key");
            String title = getDisplayString(settingItemKey);
            setActionBar(title, true);
        }

        // Add padding to avoid system bars and cutouts.
        ViewUtils.setWindowInsets(this);

        optionValueChangedListener = new ActivityBase.OptionItemChangedListener() {
            public void onOptionItemChanged(ECopyOptionItem item) {
                // Pushes the item into the component, which reports the outcome through
                // optionListener.
                copyComponent.setCopyOptionItem(item);
            }
        };

        optionListener = new ECopyComponent.ICopyOptionListener() {
            public void onCopyOptionChanged(ECopyOptionItem item, ArrayList<ECopyOptionItem> modifiedItems, ECopyComponent.ICopyOptionListener.CopyOptionChangedError error) {
                loading.dismiss();
                // On error the screen stays open so another value can be chosen; only a change
                // without error closes it.
                if (error != null) {
                    ActivityBase.errorDialog errorDlg = new ActivityBase.errorDialog(CopySettingActivity.this);
                    String[] info = errorDlg.getReasonText(error);
                    String msg = info[0];
                    String title = info[1];
                    errorDlg.showErrorDialog(msg, title);
                } else {
                    finish();
                }
            }
        };

        // The existing context is rebound with this screen's listener so change results reach this
        // activity.
        mECopyOptionContext = copyComponent.getBindedCopyOptionContext();
        copyComponent.bindCopyOptionContext(mECopyOptionContext, optionListener);

        ArrayList<ECopyOptionItem> items = copyComponent.getCopyOptionItems();
        buildCopyOptions(items);
    }

    protected void onResume() {
        super.onResume();
        // When no reconnect is needed the flag is reset; otherwise the reconnect is tried once
        // until that reset, and success keeps the link across onPause.
        if (!WiFiDirectManager.isNeedConnect(this, "printer")) {
            isTryConnectSimpleAp = false;
        } else {
            if (!isTryConnectSimpleAp) {
                isTryConnectSimpleAp = true;
                if (WiFiDirectManager.reconnect(this, "printer", -1)) {
                    isKeepSimpleAPConnection = true;
                }
            }
        }
    }
    
    protected void onPause() {
        super.onPause();
        // The link is dropped on pause unless a row tap, back, or a successful reconnect asked to
        // keep it.
        if (!isKeepSimpleAPConnection) {
            WiFiDirectManager.disconnect(this, "printer", printerIp);
        }
    }

    public void onBack(OnBackPressedCallback callback) {
        isKeepSimpleAPConnection = true; // 別ページ遷移時にSimpleApに接続
        finish();
    }

    void buildCopyOptions(ArrayList<ECopyOptionItem> copyOptions) {
        EPLog.i(TAG, "buildCopyOptions");

        for (ECopyOptionItem item : copyOptions) {
            ECopyOptionItem.ECopyOptionItemKey key = item.getKey();
            // The key's enum name is compared ignoring case, so an extra of "copies" matches
            // Copies; enum names are unique, so at most one item gets a value.
            if (key.name().equalsIgnoreCase(settingItemKey)) {
                OthersettingValue value = new OthersettingValue(item);
                optionValueMap.put(key, value);
            }
        }
    }

    class OthersettingValue extends ActivityBase.ListOptionValue {
        int selectedItemPos;

        OthersettingValue(ECopyOptionItem copyOption) {
            super();
            // bindOption runs first, since capabilitySetting reads choices and selected from this
            // value.
            bindOption(copyOption);
            capabilitySetting(copyOption, CopySettingActivity.this);

            // Set after the click listener is installed; the click handler reads changedListener
            // when tapped, so it still sees it.
            setOptionValueChangedListener(optionValueChangedListener);
        }

        SettingAdapter getArrayAdapter(OthersettingValue listOptionValue, Context con) {
            String[] array = listOptionValue.getKeyArray();

            SettingAdapter adapter = new SettingAdapter(con, R.layout.setting_item, array);
            return adapter;
        }


        void capabilitySetting(ECopyOptionItem copyOption, Context con) {
            // The activity's single list view gets this value's click listener and adapter.
            ListView list = findViewById(R.id.copy_setting_list);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    loading.show();
                    // The tapped row position picks the choice at the same index in choices.
                    ECopyOptionItem.ECopyOptionItemChoice selected = choices.get(position);
                    optionItem.selectChoice(selected);
                    if (changedListener != null) {
                        changedListener.onOptionItemChanged(optionItem);
                    }
                    // Keeps the link up while the screen finishes after a successful change.
                    isKeepSimpleAPConnection = true; // 別ページ遷移時にSimpleApに接続
                }
            });

            SettingAdapter adapter = getArrayAdapter(this, con);
            list.setAdapter(adapter);

            // Update selecting item check mark
            for (int i = 0; i < choices.size(); i++) {
                // Compared by identity; if selected is not among choices, selectedItemPos stays 0
                // and the first row is checked.
                if (selected == choices.get(i)) {
                    selectedItemPos = i;
                    return;
                }
            }
        }

        private class SettingAdapter extends ArrayAdapter<String> {
            private String[] items;
            private LayoutInflater inflater;

            public SettingAdapter(Context context, int layoutId, String[] items) {
                super(context, layoutId, items);

                this.items = items;
                this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            public View getView(int position, View old, ViewGroup parent) {
                View view = old;
                // Reuses the recycled row when given one, and otherwise inflates a new row without
                // a parent.
                if (old == null) {
                    view = inflater.inflate(R.layout.setting_item, null);
                }

                String key = this.items[position];
                TextView nameText = view.findViewById(R.id.setting_name);
                nameText.setText(key);


                // Update selecting item check mark
                if (position == selectedItemPos) {
                    ImageView imageView = view.findViewById(R.id.setting_active_icon);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    ImageView imageView = view.findViewById(R.id.setting_active_icon);
                    imageView.setVisibility(View.GONE);
                }

                return view;
            }
        }    //setting adapter
    }
}
