/*
 * Shows one advanced scan setting, either two-sided scanning or gamma, as a list of choices and
 * hands the pick back to the calling screen. onCreate reads the current values from the launching
 * intent, getListCorespondenceOptions builds the label-to-value map and the rotation rows, and
 * setListCorespondenceOptions binds them to the two ListViews. A gamma tap returns its result and
 * closes at once. A two-sided tap only updates the screen and the fields, and onBack sends
 * lastValue and lastAdfRotate back when the user leaves.
 */
package epson.scan.activity;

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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ScanSettingsAdvanceDetailActivity extends ActivityIACommon {

	/**
	 * Extra key for the setting's current value; it is read here and passed to the adapter so the
	 * matching row shows the check mark.
	 */
	static final private String SCAN_SETTINGS_LAST_VALUE = "SCAN_SETTINGS_LAST_VALUE";

	private CustomListRowAdapter mlAdapter;
	private ScanSettingsDetailAdapter ssdAdapter;

	// view
	private List<CustomListRow> items;
	/**
	 * Maps each shown label to the value it stands for. Insertion order is display order, and a
	 * repeated label would overwrite the earlier value but keep its first position.
	 */
	private LinkedHashMap<String, Integer> lhmListOptionValue;

	private ListView listSelect;				// 選択肢
	private ListView listSelect2; // 選択肢

	private int screenId;
	private int lastValue;
	/**
	 * 0 selects the scan_counter_direction row and 1 the scan_same_direction row. Any other value
	 * builds no rotation rows at all.
	 */
	private int lastAdfRotate; // 片面原稿回転選択
	/**
	 * Bundle.getInt gives 0 when the extra is missing, so a caller that leaves it out gets no
	 * "Yes" choice.
	 */
	private int supportedAdfDuplex; // Duplex support by ADF
	private String screenTitle;
	private String strSelText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scan_settings_detail_2);
		Bundle bundle = this.getIntent().getExtras();

		// The title string id doubles as the screen selector for every switch in this class.
		screenId = bundle.getInt("SCAN_SETTINGS_DETAIL_TITLE");
		lastValue = bundle.getInt(SCAN_SETTINGS_LAST_VALUE);
		supportedAdfDuplex = bundle.getInt("SCAN_REFS_OPTIONS_SUPPORTED_ADF_DUPLEX");
		lastAdfRotate = bundle.getInt("SCAN_REFS_SETTINGS_ROTATE");

		listSelect = findViewById(R.id.lvScannerSettingOptions);
		listSelect2 = findViewById(R.id.lvScannerSettingOptions2);

		// Must run before setListCorespondenceOptions, which reads screenTitle, items and
		// lhmListOptionValue filled here.
		getListCorespondenceOptions(screenId);
		setListCorespondenceOptions(screenId);

		setActionBar(getTitle().toString(), true);

		ViewUtils.setWindowInsets(this);
	}

	private void getListCorespondenceOptions(int listID){
		//--- チェックマークの設定 ---//
		items = new ArrayList<>();
		lhmListOptionValue = new LinkedHashMap<>();
		switch(listID){
		case R.string.str_settings_2sided_title: {
			screenTitle  = getString(R.string.str_settings_2sided_title);

			// "Yes" (1) is offered only when the ADF supports duplex, so on a simplex device the
			// list holds just "No" (0).
			if (supportedAdfDuplex == 1)
				lhmListOptionValue.put(getString(R.string.str_yes), 1);

			lhmListOptionValue.put(getString(R.string.str_no), 0);

			if (lastAdfRotate == 0) {
				items.add(CustomListRowImpl.create().addText(" ").prefixImage(R.drawable.scan_counter_direction).suffixImage(R.drawable.selected));
				items.add(CustomListRowImpl.create().addText("").prefixImage(R.drawable.scan_same_direction));
			} else if (lastAdfRotate == 1) {
				items.add(CustomListRowImpl.create().addText(" ").prefixImage(R.drawable.scan_counter_direction));
				items.add(CustomListRowImpl.create().addText("").prefixImage(R.drawable.scan_same_direction).suffixImage(R.drawable.selected));
			}
			break;
		}
		case R.string.str_settings_gamma_title:
			screenTitle  = getString(R.string.str_settings_gamma_title);
			lhmListOptionValue.put(getString(R.string.str_settings_gamma_10),0);
			lhmListOptionValue.put(getString(R.string.str_settings_gamma_18),1);
			break;
		}
	}


	/**
	 * Sets the title and binds both lists. Only the two-sided screen uses the rotation list; gamma
	 * falls through to the shared main-list setup.
	 */
	private void setListCorespondenceOptions(int listID){
		//--- ListViewに対しlistDataのサイズを取得し設定 ---//
		setTitle(screenTitle);
		switch(listID){
		case R.string.str_settings_gamma_title:
			break;
		case R.string.str_settings_2sided_title:
			mlAdapter = new CustomListRowAdapter(this, R.layout.com_customline_row, items);
			listSelect2.setAdapter(mlAdapter);
			listSelect2.setOnItemClickListener(mListOptionClick2);

			// The rotation choice matters only when two-sided scanning is on, so the second list
			// is hidden unless the current value is 1.
			if(lastValue == 1) {
				listSelect2.setVisibility(View.VISIBLE);
			} else {
				listSelect2.setVisibility(View.GONE);
			}

			break;
		}
		ssdAdapter = new ScanSettingsDetailAdapter(getBaseContext(), lhmListOptionValue, lastValue);
		listSelect.setAdapter(ssdAdapter);
		listSelect.setOnItemClickListener(mListOptionClick);
	}

	private AdapterView.OnItemClickListener mListOptionClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
			// Taps on rows whose tag is not an adapter holder are ignored; the holder carries the
			// row's value and label.
			if(view.getTag() instanceof ScanSettingsDetailAdapter.DetailSettingHolder){
				ScanSettingsDetailAdapter.DetailSettingHolder detail;
				detail = (ScanSettingsDetailAdapter.DetailSettingHolder) view.getTag();

				Intent intent = ScanSettingsAdvanceDetailActivity.this.getIntent();
				switch(screenId)
				{
					case R.string.str_settings_2sided_title:
						// Two-sided stays open so the rotation can still be picked. The check mark
						// moves by resetting the adapter's selected value and redrawing, and the
						// rotation list is shown or hidden the same way as at start.
						lastValue = detail.value;
						strSelText = detail.text.getText().toString();
						ssdAdapter.setSelected(lastValue);
						ssdAdapter.notifyDataSetChanged();

						if(lastValue == 1){
							listSelect2.setVisibility(View.VISIBLE);
						} else {
							listSelect2.setVisibility(View.GONE);
						}
						break;
					case R.string.str_settings_gamma_title:
						// The launching intent is reused as the result, so its incoming extras go
						// back along with these.
						intent.putExtra("SCAN_REFS_SETTINGS_GAMMA", detail.value);
						intent.putExtra("SCAN_REFS_SETTINGS_GAMMA_NAME", detail.text.getText().toString());
						setResult(RESULT_OK, intent);
						finish();
						break;
				}
			}
		}
	};

	////////////////////////////// 片面選択メソッド ///////////////////////////////
	private AdapterView.OnItemClickListener mListOptionClick2 = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			EPLog.i("mListOptionClick2", "[position]" + position);
			EPLog.i("mListOptionClick2", "[id]" + id);

			// The tapped row index is stored directly as the rotation value, so row order must
			// match the 0/1 meaning used in onCreate.
			lastAdfRotate = position;
			Integer iconLeft = R.drawable.scan_counter_direction;
			Integer iconCenter = R.drawable.scan_same_direction;
			Integer iconSelect = R.drawable.selected;

			// Both rows are rebuilt so that only the tapped one carries the selected suffix image.
			switch (position) {
				case 0:
					mlAdapter.setList(0, CustomListRowImpl.create().addText("").prefixImage(iconLeft).suffixImage(iconSelect));
					mlAdapter.setList(1, CustomListRowImpl.create().addText("").prefixImage(iconCenter));
					break;
				case 1:
					mlAdapter.setList(0, CustomListRowImpl.create().addText("").prefixImage(iconLeft));
					mlAdapter.setList(1, CustomListRowImpl.create().addText("").prefixImage(iconCenter).suffixImage(iconSelect));
					break;
			}
			mlAdapter.notifyDataSetChanged();
		}
	};
	////////////////////////////// 片面選択メソッド ///////////////////////////////

	@Override
	public void onBack(OnBackPressedCallback backPressedCallback) {
		// Back is how the two-sided screen returns its result. Gamma already returned on tap, so
		// leaving it this way cancels.
		Intent intent = this.getIntent();
		switch(screenId)
		{
			case R.string.str_settings_2sided_title:
				// The label is derived from lastValue here, replacing any text captured on tap, so
				// the name always matches the value sent.
				if(lastValue == 1){
					strSelText = getString(R.string.str_yes);
				} else {
					strSelText = getString(R.string.str_no);
				}
				intent.putExtra("SCAN_REFS_SETTINGS_2SIDED", lastValue);
				intent.putExtra("SCAN_REFS_SETTINGS_2SIDED_NAME", strSelText);
				intent.putExtra("SCAN_REFS_SETTINGS_ROTATE", lastAdfRotate); // 片面原稿回転選択
				setResult(RESULT_OK, intent);
				break;
			case R.string.str_settings_gamma_title:
				setResult(RESULT_CANCELED, intent);
				break;
		}
		finish();
	}
}
