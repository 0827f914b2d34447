/*
 * Shows one basic scan setting (color, resolution, scan size or source) as a choice list and
 * returns the pick to the caller. onCreate reads the current value, the device limits and the
 * supported lists from the launching intent. makeListCorespondenceOptions turns them into a
 * label-to-value map, plus paper-guide rows for the source screen, and setListCorespondenceOptions
 * binds them. Color, resolution and size return on the first tap. Source stays open so the ADF
 * paper guide can also be set, and it returns both values from onBack.
 */
package epson.scan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;

import epson.common.CustomListRow;
import epson.common.CustomListRowAdapter;
import epson.common.CustomListRowImpl;
import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.scan.lib.ScanSizeHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ScanSettingsDetailActivity extends ActivityIACommon {

    private static final String SCAN_SETTINGS_LAST_VALUE = "SCAN_SETTINGS_LAST_VALUE";
    private static final String SCAN_SUPPORTED_RESOLUTION_LIST = "SCAN_SUPPORTED_RESOLUTION_LIST";
    private static final String SCAN_SUPPORTED_SIZE_LIST = "SCAN_SUPPORTED_SIZE_LIST";

    private CustomListRowAdapter mlAdapter;
    private ScanSettingsDetailAdapter ssdAdapter;

    // view
    private List<CustomListRow> items;
    /**
     * Label-to-value pairs for the main list, shown in insertion order. A repeated label keeps its
     * first position and the last value put.
     */
    LinkedHashMap<String, Integer> lhmListOptionValue;

    private ListView listSelect;                // 選択肢
    private ListView listSelect2; // 選択肢

    int screenId;
    int lastValue;
    /**
     * Supported resolutions and size codes from the caller. Only the screen that uses each array
     * reads it, so the other may be absent.
     */
    int[] listResolution;
    int[] listSize;
    /**
     * ADF dimensions; a value of 0 or less in either one means no ADF choice is offered.
     */
    int adfWidth;
    int adfHeight;
    /**
     * Paper-guide choice: 0 is the right-aligned row and 1 the center-aligned row. Other values
     * build no guide rows.
     */
    private int lastAdfGuid;
    String screenTitle;
    private String strSelText;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scan_settings_detail_2);
        Bundle bundle = this.getIntent().getExtras();

        // The title string id picks the screen for every switch in this class.
        screenId = bundle.getInt("SCAN_SETTINGS_DETAIL_TITLE");
        lastValue = bundle.getInt(SCAN_SETTINGS_LAST_VALUE);
        adfWidth = bundle.getInt("SCAN_REFS_OPTIONS_ADF_WIDTH");
        adfHeight = bundle.getInt("SCAN_REFS_OPTIONS_ADF_HEIGHT");
        listResolution = bundle.getIntArray(SCAN_SUPPORTED_RESOLUTION_LIST);
        listSize = bundle.getIntArray(SCAN_SUPPORTED_SIZE_LIST);
        lastAdfGuid = bundle.getInt("SCAN_REFS_SETTINGS_ADF_PAPER_GUIDE");

        listSelect = findViewById(R.id.lvScannerSettingOptions);
        listSelect2 = findViewById(R.id.lvScannerSettingOptions2);

        context = this;

        // Order matters: the set step reads screenTitle, items and the map built by the make step.
        makeListCorespondenceOptions(screenId);
        setListCorespondenceOptions(screenId);

        setActionBar(getTitle().toString(), true);

        ViewUtils.setWindowInsets(this);
    }

    private void makeListCorespondenceOptions(int listID) {
        //--- チェックマークの設定 ---//
        items = new ArrayList<>();
        lhmListOptionValue = new LinkedHashMap<>();
        switch (listID) {
            // This screen only gets a title; setListCorespondenceOptions returns before binding
            // any list for it.
            case R.string.str_advance_setting:
                screenTitle = getString(R.string.str_advance_setting);
                break;
            case R.string.str_settings_color_title:
                screenTitle = getString(R.string.str_settings_color_title);
                lhmListOptionValue.put(getString(R.string.str_settings_color_color), 1);
                lhmListOptionValue.put(getString(R.string.str_settings_color_grayscale), 2);
                lhmListOptionValue.put(getString(R.string.str_settings_color_monochrome), 3);
                break;
            case R.string.str_settings_resolution_title:
                screenTitle = getString(R.string.str_settings_resolution_title);
                // Only 75, 150 and 300 dpi are kept. For example, a supported list {75, 100, 150,
                // 300, 600} gives three rows, in that order, each valued at its dpi.
                for (int i = 0; i < listResolution.length; i++) {
                    if (listResolution[i] == 75 || listResolution[i] == 150 || listResolution[i] == 300) {
                        lhmListOptionValue.put(String.format(getString(R.string.str_settings_resolution), listResolution[i]), listResolution[i]);
                    }
                }
                break;
            case R.string.str_scanning_size:
                screenTitle = getString(R.string.str_scanning_size);
                // Each size code is shown under its name from ScanSizeHelper. Two codes with the
                // same name would collapse into one row.
                for (int size : listSize) {
                    lhmListOptionValue.put(getString(ScanSizeHelper.getScanSizeName(size)), size);
                }
                break;
            case R.string.str_settings_source_title: {
                screenTitle = getString(R.string.str_settings_source_title);
                lhmListOptionValue.put(getString(R.string.str_settings_source_doctable), 0); // 原稿台
                // The document table (0) is always offered; the ADF (1) is added only when the
                // caller reports a usable ADF size.
                if (adfWidth > 0 && adfHeight > 0)
                    lhmListOptionValue.put(getString(R.string.str_settings_source_adf), 1); // ADF

                // Paper-guide rows are built whatever the source is; their list is hidden later
                // unless the ADF is selected.
                if (lastAdfGuid == 0) {                                             // 送纸位置(ＡＤＦ)設定
                    items.add(CustomListRowImpl.create().addText(getString(R.string.str_settings_right_aligned)).prefixImage(R.drawable.adf_left_adst).suffixImage(R.drawable.selected));
                    items.add(CustomListRowImpl.create().addText(getString(R.string.str_settings_center_aligned)).prefixImage(R.drawable.adf_center_adst));
                } else if (lastAdfGuid == 1) {
                    items.add(CustomListRowImpl.create().addText(getString(R.string.str_settings_right_aligned)).prefixImage(R.drawable.adf_left_adst));
                    items.add(CustomListRowImpl.create().addText(getString(R.string.str_settings_center_aligned)).prefixImage(R.drawable.adf_center_adst).suffixImage(R.drawable.selected));
                }
                break;
            }

        }
    }


    private void setListCorespondenceOptions(int listID) {
        //--- ListViewに対しlistDataのサイズを取得し設定 ---//
        setTitle(screenTitle);
        // Source is the only screen with a second list. The listed cases share the main-list setup
        // below, and any other screen id leaves both lists unbound.
        switch (listID) {

            case R.string.str_settings_color_title:
            case R.string.str_settings_resolution_title:
            case R.string.str_scanning_size:
                break;

            case R.string.str_settings_source_title:
                mlAdapter = new CustomListRowAdapter(this, R.layout.com_customline_row, items);
                listSelect2.setAdapter(mlAdapter);
                listSelect2.setOnItemClickListener(mListOptionClick2);

                // The guide list is shown only while the ADF (value 1) is the chosen source.
                if (lastValue == 1) {
                    listSelect2.setVisibility(View.VISIBLE);
                } else {
                    listSelect2.setVisibility(View.GONE);
                }
                break;
            default:
                return;
        }

        ssdAdapter = new ScanSettingsDetailAdapter(getBaseContext(), lhmListOptionValue, lastValue);
        listSelect.setAdapter(ssdAdapter);
        listSelect.setOnItemClickListener(mListOptionClick);
    }

    private AdapterView.OnItemClickListener mListOptionClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            if (view.getTag() instanceof ScanSettingsDetailAdapter.DetailSettingHolder) {
                ScanSettingsDetailAdapter.DetailSettingHolder detail;
                detail = (ScanSettingsDetailAdapter.DetailSettingHolder) view.getTag();

                // Source does not return on tap. It moves the check mark by updating the adapter's
                // selected value and redrawing, and shows the guide list only for the ADF.
                if (screenId == R.string.str_settings_source_title) {
                    lastValue = detail.value;
                    strSelText = detail.text.getText().toString();
                    ssdAdapter.setSelected(lastValue);
                    ssdAdapter.notifyDataSetChanged();

                    if (lastValue == 1) {
                        listSelect2.setVisibility(View.VISIBLE);
                    } else {
                        listSelect2.setVisibility(View.GONE);
                    }

                } else {

                    // The launching intent is reused as the result, so its incoming extras go back
                    // along with the chosen value and label.
                    Intent intent = ScanSettingsDetailActivity.this.getIntent();
                    switch (screenId) {
                        case R.string.str_settings_color_title:
                            intent.putExtra("SCAN_REFS_SETTINGS_COLOR", detail.value);
                            intent.putExtra("SCAN_REFS_SETTINGS_COLOR_NAME", detail.text.getText().toString());
                            break;
                        case R.string.str_settings_resolution_title:
                            intent.putExtra("SCAN_REFS_SETTINGS_RESOLUTION", detail.value);
                            intent.putExtra("SCAN_REFS_SETTINGS_RESOLUTION_NAME", detail.text.getText().toString());
                            break;
                        case R.string.str_scanning_size:
                            // The chosen size code is written under the chosen-size key, and the
                            // same code and label are also written under the color keys.
                            intent.putExtra("SCAN_REFS_SCANNER_CHOSEN_SIZE", detail.value);
                            intent.putExtra("SCAN_REFS_SETTINGS_COLOR", detail.value);
                            intent.putExtra("SCAN_REFS_SETTINGS_COLOR_NAME", detail.text.getText().toString());
                            break;
                    }

                    // All non-source screens return RESULT_OK and close on the first tap.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    };

    private AdapterView.OnItemClickListener mListOptionClick2 = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EPLog.i("mListOptionClick2", "[position]" + position);
            EPLog.i("mListOptionClick2", "[id]" + id);

            // The row index becomes the guide value, so the rows must stay in the order
            // right-aligned (0), center-aligned (1).
            lastAdfGuid = position;
            Integer iconLeft = R.drawable.adf_left_adst;
            String guidLeft = getString(R.string.str_settings_right_aligned);
            Integer iconCenter = R.drawable.adf_center_adst;
            String guidCenter = getString(R.string.str_settings_center_aligned);
            Integer iconSelect = R.drawable.selected;

            // Both rows are rebuilt with their labels and icons so that only the tapped one shows
            // the selected suffix image.
            switch (position) {
                case 0:
                    mlAdapter.setList(0, CustomListRowImpl.create().addText(guidLeft).prefixImage(iconLeft).suffixImage(iconSelect));
                    mlAdapter.setList(1, CustomListRowImpl.create().addText(guidCenter).prefixImage(iconCenter));
                    break;
                case 1:
                    mlAdapter.setList(0, CustomListRowImpl.create().addText(guidLeft).prefixImage(iconLeft));
                    mlAdapter.setList(1, CustomListRowImpl.create().addText(guidCenter).prefixImage(iconCenter).suffixImage(iconSelect));
                    break;
            }
            mlAdapter.notifyDataSetChanged();
        }
    };


    @Override
    public void onBack(OnBackPressedCallback backPressedCallback) {
        // Every screen except source cancels on back, because those screens already returned on
        // tap.
        Intent intent = this.getIntent();
        switch (screenId) {
            case R.string.str_settings_color_title:
            case R.string.str_settings_resolution_title:
            case R.string.str_scanning_size:
            default:
                setResult(RESULT_CANCELED, intent);
                break;
            case R.string.str_settings_source_title:
                // The source label is derived from lastValue, not from the tapped text, so the
                // name sent always matches the value.
                if (lastValue == 1) {
                    strSelText = getString(R.string.str_settings_source_adf);
                } else {
                    strSelText = getString(R.string.str_settings_source_doctable);
                }

                intent.putExtra("SCAN_REFS_SETTINGS_SOURCE", lastValue);
                intent.putExtra("SCAN_REFS_SETTINGS_SOURCE_NAME", strSelText);
                intent.putExtra("SCAN_REFS_SETTINGS_ADF_PAPER_GUIDE", lastAdfGuid);
                setResult(RESULT_OK, intent);
                break;
        }
        finish();
    }
}
