/*
 * Lets the user pick the input unit, document table (0) or ADF (1), and for ADF the document
 * alignment, right (0) or center (1). The upper list is a ScanSettingsDetailAdapter over those two
 * values; the lower CustomListRowAdapter marks the chosen alignment with a suffix image and is
 * visible only while ADF is selected. The choices live in lastValue and lastAdfGuide, seeded from
 * the start intent, and going back returns both in a result intent read by the static getters. A
 * negative starting alignment turns the alignment part off: the lower list stays empty and -1 is
 * returned.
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
import epson.print.Util.ViewUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class InputUnitSettingActivity extends ActivityIACommon {

    /**
     * Sentinel meaning no alignment: passed in to turn alignment off, and returned when it was off
     * or the result is missing.
     */
    public static final int IGNORE_ADF_ALIGNMENT = -1;

    private ListView listSelect;
    private ListView listSelect2;
    private ScanSettingsDetailAdapter ssdAdapter;
    private CustomListRowAdapter mlAdapter;
    private static final String SCAN_SETTINGS_LAST_VALUE = "SCAN_SETTINGS_LAST_VALUE";
    private static final String SCAN_SETTINGS_ADF_ALIGNMENT = "adf-alignment";

    /**
     * Input unit code, 0 for document table or 1 for ADF.
     */
    private int lastValue;
    /**
     * Alignment row position, or negative when alignment is not offered.
     */
    private int lastAdfGuide;
    private boolean displayAdfAlignment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_settings_detail_2);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Requires the extras from getStartIntent; Bundle.getInt reads a missing key as 0, so an
        // absent alignment shows the right-aligned row as chosen.
        lastValue = bundle.getInt(SCAN_SETTINGS_LAST_VALUE);
        lastAdfGuide= bundle.getInt(SCAN_SETTINGS_ADF_ALIGNMENT);

        // Example: starting with -1 sets this false, so onBack returns -1 whatever is tapped.
        if(lastAdfGuide>=0){
            displayAdfAlignment = true;
        }else{
            displayAdfAlignment = false;
        }


        listSelect = (ListView)findViewById(R.id.lvScannerSettingOptions);
        listSelect2 = (ListView)findViewById(R.id.lvScannerSettingOptions2);

        makeListCorrespondenceOptions();

        setActionBar(getTitle().toString(), true);
        ViewUtils.setWindowInsets(this);
    }

    private final AdapterView.OnItemClickListener mListOptionClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
            // The row's tag holds its value, so lastValue takes the adapter's value rather than
            // the click position.
            ScanSettingsDetailAdapter.DetailSettingHolder holder = (ScanSettingsDetailAdapter.DetailSettingHolder) view.getTag();
            lastValue = holder.value;
            ssdAdapter.setSelected(lastValue);
            // Redraws the upper list so the new selection mark appears.
            ssdAdapter.notifyDataSetChanged();
            if (lastValue == 1) {
                listSelect2.setVisibility(View.VISIBLE);
            } else {
                listSelect2.setVisibility(View.GONE);
            }
        }
    };

    /**
     * ADF原稿位置の選択
     */
    private final AdapterView.OnItemClickListener mListOptionClick2 = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Both rows are rebuilt so only the tapped one carries the selected image; positions
            // other than 0 and 1 change nothing.
            lastAdfGuide = position;

            Integer imgRet = R.drawable.adf_left_adst;
            Integer imgCenter = R.drawable.adf_center_adst;
            Integer imgSelected  = R.drawable.selected;

            switch(position){
                case 0:
                    mlAdapter.setList(0, CustomListRowImpl.create().addText(getString(R.string.str_settings_right_aligned)).prefixImage(imgRet).suffixImage(imgSelected));
                    mlAdapter.setList(1, CustomListRowImpl.create().addText(getString(R.string.str_settings_center_aligned)).prefixImage(imgCenter));
                    break;
                case 1:
                    mlAdapter.setList(0, CustomListRowImpl.create().addText(getString(R.string.str_settings_right_aligned)).prefixImage(imgRet));
                    mlAdapter.setList(1, CustomListRowImpl.create().addText(getString(R.string.str_settings_center_aligned)).prefixImage(imgCenter).suffixImage(imgSelected));
                    break;
                default:
                    break;
            }

            mlAdapter.notifyDataSetChanged();
        }
    };


    private void makeListCorrespondenceOptions() {

        setTitle(getString(R.string.str_settings_source_title));

        Integer imgRet = R.drawable.adf_left_adst;
        Integer imgSelected  = R.drawable.selected;
        Integer imgCenter = R.drawable.adf_center_adst;

        List<CustomListRow> list = new ArrayList<>();

        // Only 0 and 1 build rows; any other value, such as -1, leaves the list empty, so ADF
        // shows no alignment choices.
        switch(lastAdfGuide){
            case 0:
                list.add(CustomListRowImpl.create().addText(getString(R.string.str_settings_right_aligned)).prefixImage(imgRet).suffixImage(imgSelected));
                list.add(CustomListRowImpl.create().addText(getString(R.string.str_settings_center_aligned)).prefixImage(imgCenter));
                break;
            case 1:
                list.add(CustomListRowImpl.create().addText(getString(R.string.str_settings_right_aligned)).prefixImage(imgRet));
                list.add(CustomListRowImpl.create().addText(getString(R.string.str_settings_center_aligned)).prefixImage(imgCenter).suffixImage(imgSelected));
                break;
            default:
                break;
        }

        mlAdapter = new CustomListRowAdapter(this, R.layout.com_customline_row, list);

        listSelect2.setAdapter(mlAdapter);
        listSelect2.setOnItemClickListener(mListOptionClick2);

        if (lastValue == 1) { // ADF
            listSelect2.setVisibility(View.VISIBLE);
        } else { // それ以外
            listSelect2.setVisibility(View.GONE);
        }

        // LinkedHashMap keeps insertion order, so the document table is listed first; the map
        // values are the codes stored in lastValue.
        LinkedHashMap <String, Integer> settingsOptions = new LinkedHashMap <String, Integer>();
        settingsOptions.put(getString(R.string.str_settings_source_doctable), 0);
        settingsOptions.put(getString(R.string.str_settings_source_adf), 1);

        ssdAdapter = new ScanSettingsDetailAdapter(getBaseContext(), settingsOptions, lastValue);
        listSelect.setAdapter(ssdAdapter);

        listSelect.setOnItemClickListener(mListOptionClick);
    }

    @Override
    public void onBack(OnBackPressedCallback callback) {
        Intent intent = new Intent();
        // This literal key is read only by getInputUnit and differs from the start-intent key.
        intent.putExtra("SCAN_REFS_SETTINGS_SOURCE", lastValue);
        // The alignment is returned even if ADF was deselected, as long as alignment was offered
        // at start.
        intent.putExtra(SCAN_SETTINGS_ADF_ALIGNMENT, (displayAdfAlignment) ? lastAdfGuide : IGNORE_ADF_ALIGNMENT);
        setResult(RESULT_OK, intent);
        finish();
    }

    public static Intent getStartIntent(Context context, int inputUnit, int adfAlignment) {
        Intent intent = new Intent(context, InputUnitSettingActivity.class);
        intent.putExtra(SCAN_SETTINGS_LAST_VALUE, inputUnit);
        intent.putExtra(SCAN_SETTINGS_ADF_ALIGNMENT, adfAlignment);
        return intent;
    }

    public static int getInputUnit(Intent returnIntent) {

        // A missing result reads as 0, the document table.
        if(returnIntent == null){ return 0; }
        return returnIntent.getIntExtra("SCAN_REFS_SETTINGS_SOURCE",0);
    }

    public static int getAdfAlignment(Intent returnIntent) {

        if(returnIntent == null){ return IGNORE_ADF_ALIGNMENT; }
        return returnIntent.getIntExtra(SCAN_SETTINGS_ADF_ALIGNMENT,IGNORE_ADF_ALIGNMENT);
    }


}
