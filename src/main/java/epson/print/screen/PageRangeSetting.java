/*
 * Lets the user choose a start and end page, or all pages, within 1..sheets, and returns the
 * choice to the caller as an activity result. onCreate reads the page count and initial values
 * from the intent extras, and the plus/minus buttons step start and end. Typed values are checked
 * by onUserDoneEditing whenever a field loses focus, a step button is pressed or Done is chosen.
 * The fields start, end and sheets are shared by all these paths. A step button is enabled only
 * when its step keeps 1 <= start <= end <= sheets.
 */
package epson.print.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.widgets.LongTapRepeatAdapter;

public class PageRangeSetting extends ActivityIACommon implements View.OnClickListener{

	Switch btnPrintAll;
	Button startPagePlus;
	Button startPageMinus;
	EditText startPage;
	EditText endPage;
	Button endPagePlus;
	Button endPageMinus;
	/**
	 * Current range and total page count. start and end are what Done returns, while the EditText
	 * contents can differ from them until onUserDoneEditing adopts or restores the typed text.
	 */
	int start;
	int end;
	int sheets;

	/**
	 * The fields are sized for at least this many digits, even when the page count has fewer.
	 */
	private final int EDIT_TEXT_MIN_CHARACTER_WIDTH = 3;
	/**
	 * Left and right padding, in pixels, applied to both page fields.
	 */
	private final int EDIT_TEXT_PADDING_SPACE = 5;

    public static final String PREFS_NAME ="PrintSetting";

	public PageRangeSetting() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.page_range_layout);
		setActionBar(R.string.page_range, true);
		ViewUtils.setWindowInsets(this);
		btnPrintAll = (Switch) findViewById(R.id.print_all_toggle_button);

		// Defaults to 10 pages when the caller gives no count; the end value then defaults to this
		// count.
		sheets =  getIntent().getIntExtra("SHEETS", 10);
		startPage =(EditText) findViewById(R.id.start_page_value);
		// The assignment inside the call stores the initial value in start as well as showing it.
		startPage.setText(String.valueOf(start = getIntent().getExtras().getInt("startValue", 1)));
		endPage =(EditText) findViewById(R.id.end_page_value);
		endPage.setText(String.valueOf(end = getIntent().getExtras().getInt("endValue", sheets)));
		startPagePlus = (Button) findViewById(R.id.start_page_plus_button);
		startPageMinus = (Button) findViewById(R.id.start_page_minus_button);
		endPagePlus = (Button) findViewById(R.id.end_page_plus_button);
		endPageMinus = (Button) findViewById(R.id.end_page_minus_button);
		startPagePlus.setOnClickListener(this);
		startPageMinus.setOnClickListener(this);
		endPagePlus.setOnClickListener(this);
		endPageMinus.setOnClickListener(this);
		// The three checks below disable any step that would leave the range: minus at page 1,
		// plus at the last page, and both inward steps when start equals end.
		if(start == 1) {
			startPageMinus.setEnabled(false);
			if(start < end){
				startPagePlus.setEnabled(true);
			}else{
				startPagePlus.setEnabled(false);
			}
		}
		if(end == sheets) {
			endPagePlus.setEnabled(false);
			if(end > start){
				endPageMinus.setEnabled(true);
			}else{
				endPageMinus.setEnabled(false);
			}
		}
		if(start == end){
			startPagePlus.setEnabled(false);
			endPageMinus.setEnabled(false);
		}
		LongTapRepeatAdapter.bless(startPagePlus);
		LongTapRepeatAdapter.bless(endPagePlus);
		LongTapRepeatAdapter.bless(startPageMinus);
		LongTapRepeatAdapter.bless(endPageMinus);

		// With print all on, the step buttons are hidden, the fields are disabled and the range is
		// forced to 1..sheets, so a start or end passed in the extras is replaced.
		boolean printAllPages = getIntent().getExtras().getBoolean("printAll", false);
		btnPrintAll.setChecked(printAllPages);
		setRangeEditTextUI(!printAllPages);

		//初期表示時ONOFF状態によって変える
		if (btnPrintAll.isChecked()) {
			startPagePlus.setVisibility(View.GONE);
			startPageMinus.setVisibility(View.GONE);
			endPagePlus.setVisibility(View.GONE);
			endPageMinus.setVisibility(View.GONE);
			start = 1;
			end = sheets;
			startPage.setText(String.valueOf(1));
			endPage.setText(String.valueOf(sheets));
			if(start == 1) {
				startPageMinus.setEnabled(false);
				if(start < end){
					startPagePlus.setEnabled(true);
				}
			}
			if(end == sheets) {
				endPagePlus.setEnabled(false);
				if(end > start){
					endPageMinus.setEnabled(true);
				}
			}
		}

		// Turning the switch off shows start and end again. Because the on branch already set them
		// to 1 and sheets, switching on and then off leaves the full range rather than an earlier
		// custom one.
		btnPrintAll.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						if (btnPrintAll.isChecked()) {
							startPagePlus.setVisibility(View.GONE);
							startPageMinus.setVisibility(View.GONE);
							endPagePlus.setVisibility(View.GONE);
							endPageMinus.setVisibility(View.GONE);
							setRangeEditTextUI(false);
							start = 1;
							end = sheets;
							startPage.setText(String.valueOf(1));
							endPage.setText(String.valueOf(sheets));
						} else {
							setRangeEditTextUI(true);
							startPagePlus.setVisibility(View.VISIBLE);
							startPageMinus.setVisibility(View.VISIBLE);
							if(start == 1) {
								startPageMinus.setEnabled(false);
								if(start < end){
									startPagePlus.setEnabled(true);
								}
							}
							endPagePlus.setVisibility(View.VISIBLE);
							endPageMinus.setVisibility(View.VISIBLE);
							startPage.setText(String.valueOf(start));
							endPage.setText(String.valueOf(end));
							if(end == sheets) {
								endPagePlus.setEnabled(false);
								if(end > start){
									endPageMinus.setEnabled(true);
								}
							}
						}
					}
				});

		// Runs after start, end and sheets are set, because sizing measures the end field and then
		// writes end back into it.
		setPageRangeField();
	}

	@Override
	public void onClick(View v) {
		// Each step first commits any typed value through onUserDoneEditing, so it starts from the
		// validated start and end rather than from edited text.
		switch(v.getId()){
		case R.id.start_page_minus_button:
			dismissKeyboardAndClearFocus(getCurrentFocus());
			onUserDoneEditing();
			if(start > 1 ){
				// Pre-decrement updates start and the shown text together; moving start down
				// always makes room for start plus and end minus.
				startPage.setText(String.valueOf(--start));
				startPagePlus.setEnabled(true);
				endPageMinus.setEnabled(true);
				if(start == 1){
					startPageMinus.setEnabled(false);
				}
			}
			break;
		case R.id.end_page_minus_button:
			dismissKeyboardAndClearFocus(getCurrentFocus());
			onUserDoneEditing();
			if(end > start){
				// When end reaches start, both inward buttons are disabled: start 4, end 5 becomes
				// 4..4.
				endPage.setText(String.valueOf(--end));
				if(start > 1){
					startPageMinus.setEnabled(true);
				}else{
					startPageMinus.setEnabled(false);
				}
				endPagePlus.setEnabled(true);
				if(end == start){
					endPageMinus.setEnabled(false);
					startPagePlus.setEnabled(false);
				}
			}
			break;
		case R.id.start_page_plus_button:
			dismissKeyboardAndClearFocus(getCurrentFocus());
			onUserDoneEditing();
			if(start < end){
				startPage.setText(String.valueOf(++start));
				startPageMinus.setEnabled(true);
				if(start == end){
					startPagePlus.setEnabled(false);
					endPageMinus.setEnabled(false);
				}
			}
			break;
		case R.id.end_page_plus_button:
			dismissKeyboardAndClearFocus(getCurrentFocus());
			onUserDoneEditing();
			// end can grow only up to sheets; reaching it disables end plus.
			if(end < sheets){
				endPage.setText(String.valueOf(++end));
				endPageMinus.setEnabled(true);
				startPagePlus.setEnabled(true);
				if(end == sheets){
					endPagePlus.setEnabled(false);
				}
			}
			break;
		}
	}

	/**
	 * Sizes both fields from the measured width of the longest allowed value and installs the
	 * listeners that commit edits.
	 */
	private void setPageRangeField(){
		// Measures the field while it shows sheets, the longest number allowed, then puts end
		// back; with 250 pages a three-digit text is measured.
		endPage.setText(String.valueOf(sheets));
		int sheetsDigits = String.valueOf(sheets).length();
		endPage.measure(0, 0);
		endPage.setText(String.valueOf(end));
		// Width covers at least three digits: with 2 pages (1 digit) and a measured width of 40,
		// the width becomes 40 / 1 * 3 = 120. With 1234 pages the digit count itself is used.
		int editTextMinWidth = getProperEditTextWidth(sheetsDigits, EDIT_TEXT_MIN_CHARACTER_WIDTH);
		if(sheetsDigits > EDIT_TEXT_MIN_CHARACTER_WIDTH){
			editTextMinWidth = getProperEditTextWidth(sheetsDigits, sheetsDigits);
		}

		//start/end ページ番号表示eizのlayout引き伸ばし、paddingの値設定および、入力制限
		ViewGroup.LayoutParams paramsStartPage = startPage.getLayoutParams();
		// Adds a fixed 10 pixels on top of the computed width before the fields take it.
		editTextMinWidth += 10;
		paramsStartPage.width = editTextMinWidth;
		ViewGroup.LayoutParams paramsEndPage = startPage.getLayoutParams();
		paramsEndPage.width = editTextMinWidth;
		startPage.setLayoutParams(paramsStartPage);
		endPage.setLayoutParams(paramsEndPage);
		startPage.setPadding(EDIT_TEXT_PADDING_SPACE,0,EDIT_TEXT_PADDING_SPACE,0);
		endPage.setPadding(EDIT_TEXT_PADDING_SPACE,0,EDIT_TEXT_PADDING_SPACE,0);

		// Losing focus is where typed values are committed; the Done key and touches on the layout
		// only clear focus, which then reaches this listener.
		startPage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean gainedFocus) {
				if(!gainedFocus){
					onUserDoneEditing();
				}
			}
		});

		startPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					dismissKeyboardAndClearFocus(v);
					return true;
				}
				return false;
			}
		});

		endPage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean gainedFocus) {
				if(!gainedFocus){
					onUserDoneEditing();
				}
			}
		});

		endPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					dismissKeyboardAndClearFocus(v);
					return true;
				}
				return false;
			}
		});

		// Returning false lets the touch go on to other handlers after the keyboard is hidden.
		findViewById(R.id.linear_layout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				dismissKeyboardAndClearFocus(view);
				return false;
			}
		});
	}

	/**
	 * The per-digit width comes from integer division first, so the remainder is dropped: 47 / 2 *
	 * 3 = 69. Both fields are also limited to sheetsDigits characters, so no number longer than
	 * the page count can be typed.
	 */
	int getProperEditTextWidth(int sheetsDigits, int defaultDigits){
		int minWidth = endPage.getMeasuredWidth()/sheetsDigits * defaultDigits;
		startPage.setFilters(new InputFilter[] {new InputFilter.LengthFilter(sheetsDigits)});
		endPage.setFilters(new InputFilter[] {new InputFilter.LengthFilter(sheetsDigits)});
		return minWidth;
	}

	/**
	 * Enabled fields get the bordered background; disabled ones lose their background and take no
	 * input.
	 */
	private void setRangeEditTextUI(Boolean enabled){
		if(enabled){
			startPage.setBackground(getDrawable(R.drawable.page_range_border));
			endPage.setBackground(getDrawable(R.drawable.page_range_border));
			startPage.setEnabled(true);
			endPage.setEnabled(true);
		}else{
			startPage.setBackground(null);
			endPage.setBackground(null);
			startPage.setEnabled(false);
			endPage.setEnabled(false);
		}
	}

	private void hideSoftKeyboard(Activity activity, View view) {
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	/**
	 * Clearing focus on both fields fires their focus listeners, which validate the typed values;
	 * v is null when nothing has focus, and then only the focus is cleared.
	 */
	void dismissKeyboardAndClearFocus(View v){
		if (v != null) {
			hideSoftKeyboard(this, v);
		}
		startPage.clearFocus();
		endPage.clearFocus();
	}

	/**
	 * Checks the typed range against 1..sheets and either adopts it or corrects the fields,
	 * returning true only when both values are accepted as typed. Empty or non-numeric text
	 * restores the last stored start and end. A start below 1 becomes 1 and an end above sheets
	 * becomes sheets; in these two cases the other field's text is not copied into start or end.
	 */
	private boolean onUserDoneEditing(){
		if(startPage.getText().toString().isEmpty() || endPage.getText().toString().isEmpty()){
			startPage.setText(String.valueOf(start), TextView.BufferType.EDITABLE);
			endPage.setText(String.valueOf(end), TextView.BufferType.EDITABLE);
			return false;
		}
		int pageFrom;
		int pageTo;
		try {
			pageFrom = Integer.parseInt(startPage.getText().toString());
			pageTo = Integer.parseInt(endPage.getText().toString());
		} catch (NumberFormatException nfe) {
			EPLog.e("Error : Epson PageRangeSetting edittext value invalid");
			startPage.setText(String.valueOf(start), TextView.BufferType.EDITABLE);
			endPage.setText(String.valueOf(end), TextView.BufferType.EDITABLE);
			return false;
		}
		if (pageFrom < 1) {
			startPage.setText(String.valueOf(start = 1), TextView.BufferType.EDITABLE);
			setPlusMinusButton();
			return false;
		}
		if (pageTo > sheets) {
			endPage.setText(String.valueOf(end = sheets), TextView.BufferType.EDITABLE);
			setPlusMinusButton();
			return false;
		}
		// When start passes end, the changed field is pulled to the other's stored value: typing
		// start 9 with end 5 sets start to 5, and otherwise typing end 2 with start 4 sets end to
		// 4.
		if (pageFrom > pageTo) {
			if (pageFrom != start) {
				startPage.setText(String.valueOf(start = end), TextView.BufferType.EDITABLE);
			} else if(pageTo != end) {
				endPage.setText(String.valueOf(end = start), TextView.BufferType.EDITABLE);
			}
			setPlusMinusButton();
			return false;
		}
		end = pageTo;
		start = pageFrom;
		setPlusMinusButton();
		return true;
	}

	void setPlusMinusButton(){
		// End minus also stays off when end is 1, and each button is recomputed from start, end
		// and sheets alone.
		endPageMinus.setEnabled(!(end == 1 || end == start));
		endPagePlus.setEnabled(end != sheets);
		startPageMinus.setEnabled(start != 1);
		startPagePlus.setEnabled(start != end);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_done, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuSettingsDone:
				// Commits any typed value first, so the result carries the validated start and end
				// under the same keys onCreate reads.
				onUserDoneEditing();
				Intent returnIntent = new Intent();
				Bundle b = new Bundle();
				b.putBoolean("printAll", btnPrintAll.isChecked());
				b.putInt("startValue", start);
				b.putInt("endValue", end);
				returnIntent.putExtras(b);
				setResult(RESULT_OK, returnIntent);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
