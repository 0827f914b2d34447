/*
 * Activity that shows one print setting as a selectable list and returns the chosen value to its
 * caller. The caller's intent picks the setting through "ID", supplies the allowed values as an
 * int array extra, and passes the current value in "curValue". onCreate stores that array.
 * buildElements then creates the list builder, picks a MediaInfo lookup table and a title, and
 * posts a message to mHandler. The handler fills the list later from the stored array, or from the
 * saved PrintSetting value when no array came. Tapping a row sets the result and finishes;
 * onDestroy releases the builder and the lookup table.
 */
package epson.print.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.epson.mobilephone.common.escpr.MediaInfo;

import epson.common.Utils;
import epson.print.ActivityIACommon;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.widgets.AbstractListBuilder;
import epson.print.widgets.CommonDataKinds;
import epson.print.widgets.LayoutEx;
import epson.print.widgets.PrinterInfoDetailBuilder;

public class PrinterInfoDetail extends ActivityIACommon {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the array extra that matches "ID" is read, and the other arrays stay null; the
		// handler treats a null array as "offer the saved setting". An "ID" with no case here
		// leaves all of them null.
		Bundle extra = getIntent().getExtras();
		id = extra.getInt("ID");
		switch (id) {
		case R.id.printdate:
			printdate_info = getIntent().getIntArrayExtra("PRINTDATE_INFO");
			break;
		case R.id.paper_source:
			paper_source_info = getIntent().getIntArrayExtra("PAPER_SOURCE_INFO");
			break;
		case R.id.color:
			color_info = getIntent().getIntArrayExtra("COLOR_INFO");
			break;
		case R.id.paper_size:
			paper_size_info = getIntent().getIntArrayExtra("PAPER_SIZE_INFO");
			break;
		case R.id.paper_type:
			paper_type_info = getIntent().getIntArrayExtra("PAPER_TYPE_INFO");
			break;
		case R.id.layout:
			layout_info = getIntent().getIntArrayExtra("LAYOUT_INFO");
			break;
		case R.id.quality:
			quality_info = getIntent().getIntArrayExtra("PRINT_QUALITY_INFO");
			break;
		case R.id.duplex:
			duplex_info = getIntent().getIntArrayExtra("DUPLEX_INFO");
			break;
		case R.id.feed_direction:
			feed_direction_info = getIntent().getIntArrayExtra("FEED_DIRECTION_INFO");
			break;
		}

		sizeIndex = extra.getInt("sizeIndex");
		typeIndex = extra.getInt("typeIndex");
		isDocumentSetting = extra.getBoolean("isDocumentSetting");

		// The layout must be inflated before buildElements, which attaches the builder to it and
		// looks up its list view.
		mLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.setting_detail, null);
		buildElements();
		setContentView(mLayout);

		setActionBar(getTitle().toString(), true);

        ViewUtils.setWindowInsets(this);
	}

	private void buildElements() {
		mBuilder = new PrinterInfoDetailBuilder(getBaseContext(), mLayout);
		mBuilder.build();
		// The caller's current value goes to the builder before any rows exist; the rows arrive
		// later from the handler.
		mBuilder.setResource(getIntent().getExtras().getInt("curValue"));
		mBuilder.refresh();

		EPLog.i("buildElements", "id = " + id);
		// Each case pairs the setting with its lookup table and title, then posts a message whose
		// code selects a branch in mHandler. The rows are added when that message is handled, not
		// during this call.
		switch (id)

		{
		case R.id.printdate:

			mLookupTable = new MediaInfo.PrintDate();

			setTitle(getString(R.string.date_print));

			mHandler.sendEmptyMessage(GET_PRINTDATE);

			break;
		case R.id.paper_source:
			mLookupTable = new MediaInfo.PaperSource();

			setTitle(getString(R.string.paper_source));

			mHandler.sendEmptyMessage(GET_PAPER_SOURCE);

			break;
		case R.id.color:
			mLookupTable = new MediaInfo.Color();

			setTitle(getString(R.string.color));

			mHandler.sendEmptyMessage(GET_COLOR);

			break;

		case R.id.paper_size:
			mLookupTable = new MediaInfo.PaperSize();

			setTitle(getString(R.string.paper_size));

			mHandler.sendEmptyMessage(GET_PAPER_SIZE);

			break;

		case R.id.paper_type:
			mLookupTable = new MediaInfo.PaperType();

			setTitle(getString(R.string.paper_type));

			mHandler.sendEmptyMessage(GET_PAPER_TYPE);

			break;
		case R.id.layout:
			mLookupTable = new LayoutEx();

			setTitle(getString(R.string.layout));
			mHandler.sendEmptyMessage(GET_BORDER);
			break;

		case R.id.quality:
			mLookupTable = new MediaInfo.Quality();

			setTitle(getString(R.string.quality));

			mHandler.sendEmptyMessage(GET_QUALITY);

			break;
		case R.id.duplex:
			mLookupTable = new MediaInfo.Duplex();

			setTitle(getString(R.string.duplex));

			mHandler.sendEmptyMessage(GET_DUPLEX);

			break;
		case R.id.feed_direction:
			mLookupTable = new MediaInfo.FeedDirection();

			setTitle(getString(R.string.feed_direction));

			mHandler.sendEmptyMessage(GET_FEED_DIRECTION);
			break;
		// These two settings read no array from the intent. Their rows are fixed to the values 1
		// and 0 and are added right away, not through mHandler.
		case R.id.apf_setting_layout:
			
			setTitle(R.string.apf_setting_title);
			
			mLookupTable = new MediaInfo.ApfState();
			int info[] = { 1, 0 };
			((PrinterInfoDetailBuilder) mBuilder).addPrinterInfo(info, mLookupTable);
			
			break;
		case R.id.sharpness_setting_layout:
			
			setTitle(R.string.sharpness_setting_title);
			
			mLookupTable = new MediaInfo.SharpnessState();
			int info1[] = { 1, 0 };
			((PrinterInfoDetailBuilder) mBuilder).addPrinterInfo(info1, mLookupTable);
			
			break;
		}

		ListView list = (ListView)mLayout.findViewById(android.R.id.list);
		// The result carries the setting's ID, the value of the tapped row and its position, so
		// the caller can tell which setting changed and to what.
		list.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("ID", PrinterInfoDetail.this.id);
				bundle.putInt("curValue", ((CommonDataKinds.PrinterInfo)mBuilder.getData().elementAt(position)).getValue());
				bundle.putInt("INDEX", position);

				intent.putExtras(bundle);

				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mBuilder.destructor();
		// mLookupTable stays null when ID matched none of the cases in buildElements.
		if (mLookupTable != null) {
			mLookupTable.destructor();
		}
	}

	ViewGroup mLayout;
	AbstractListBuilder mBuilder;
	MediaInfo.AbstractInfo mLookupTable;
	boolean isDocumentSetting;

	
	private int printdate_info[] = null;
	private int paper_source_info[] = null;
	private int color_info[] = null;
	private int paper_size_info[] = null;
	private int paper_type_info[] = null;
	private int feed_direction_info[] = null;
	private int layout_info[] = null;
	private int quality_info[] = null;
	private int duplex_info[] = null;
	int id;

	/**
	 * Message codes posted by buildElements and switched on in mHandler; they are separate from
	 * the R.id values used for "ID".
	 */
	private final int GET_PAPER_SIZE = 1;
	private final int GET_PAPER_TYPE = 2;
	private final int GET_BORDER = 3;
	private final int GET_QUALITY = 4;
	private final int GET_PAPER_SOURCE = 5;
	private final int GET_COLOR = 6;
	private final int GET_DUPLEX = 7;
	private final int GET_FEED_DIRECTION = 8;
	private final int GET_PRINTDATE = 18;
	private int sizeIndex = 0;
	private int typeIndex = 0;

	/**
	 * Shared by every message the handler processes, so it keeps the last array built.
	 */
	private int info[] = null;
	/**
	 * Runs on the looper from Utils.getAppropriateLooper() and turns a message code into the int
	 * array of values shown as rows, each mapped through mLookupTable.
	 */
	Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(android.os.Message msg) {
			EPLog.i("handleMessage", "msg.what = " + msg.what);

	    	// Settings are reloaded on each message, so the fallback value comes from the stored
	    	// document or photo settings, as chosen by isDocumentSetting.
	    	PrintSetting.Kind kind = PrintSetting.Kind.photo;
	    	if (isDocumentSetting)
	    		kind = PrintSetting.Kind.document;

	    	PrintSetting mSetting = new PrintSetting(PrinterInfoDetail.this, kind);
	    	mSetting.loadSettings();

			switch (msg.what) {
			// Print date and feed direction always offer fixed values, 0 to 3 and 0 to 1; no
			// intent array is consulted for them.
			case GET_PRINTDATE:
				info = new int[4];
				info[0] = 0;
				info[1] = 1;
				info[2] = 2;
				info[3] = 3;
				break;
			case GET_PAPER_SIZE:
				// When the caller gave no list, the only row offered is the saved value.
				if (paper_size_info != null) {
					info = new int[paper_size_info.length];
					info = paper_size_info;
				} else {
					info = new int[1];
					info[0] = mSetting.paperSizeValue;
				}
				break;
			case GET_PAPER_SOURCE:
				if (paper_source_info != null) {
					info = new int[paper_source_info.length];
					info = paper_source_info;			    
				} else {
					info = new int[1];
					info[0] = mSetting.paperSourceValue;
				}
				break;
			case GET_COLOR:
				if (color_info != null) {
					info = new int[color_info.length];
					info = color_info;
				} else {
					info = new int[1];
					info[0] = mSetting.colorValue;
				}
				break;
			case GET_FEED_DIRECTION:
				info = new int[2];
				info[0] = 0;
				info[1] = 1;
				break;
			case GET_PAPER_TYPE:
				if (paper_type_info != null) {
					info = new int[paper_type_info.length];
					info = paper_type_info;
				} else {
					info = new int[1];
					info[0] = mSetting.paperTypeValue;
				}
				break;
			case GET_BORDER:
				if (layout_info != null) {
					info = new int[layout_info.length];
					info = layout_info;

					// drop layout value 8 from the offered choices
					for (int i = 0; i < info.length; i++) {
						if (info[i] == 8) {
							if (info.length == 1) {
								info = null;
							} else {
								int newInfo[] = new int[info.length-1];
								System.arraycopy(info, 0, newInfo, 0, i);
								System.arraycopy(info, i+1, newInfo, i, info.length-1-i);

								info = null;
								info = newInfo;
							}
							break;
						}
					}
				} else {
					info = new int[1];
					info[0] = mSetting.layoutValue;
				}
				break;
			case GET_QUALITY:
				EPLog.e("CMV","Get Quality");
				if (quality_info != null) {
					info = new int[quality_info.length];
					info = quality_info;
				} else {
					info = new int[1];
					info[0] = mSetting.qualityValue;
				}
				break;
			case GET_DUPLEX:
				if (duplex_info != null) {
					info = new int[duplex_info.length];
					info = duplex_info;
				} else {
					info = new int[1];
					info[0] = mSetting.duplexValue;
				}
				break;
			}
			// info is null when the only layout value was removed, and then no rows are added.
			if (info != null) {
				((PrinterInfoDetailBuilder) mBuilder).addPrinterInfo(info, mLookupTable);
			}
			return true;
		}
	});
}
