/*
 * Shows and edits the repeat-copy settings of the current printer and starts a copy job from them.
 * On each resume the activity reads the current printer, may reconnect Wi-Fi Direct, then posts
 * PROBE_PRINTER to mHandler. ProbePrinter then probes the printer in the background and registers
 * its IP with the shared copy component. On success UPDATE_SETTING creates or rebinds a copy
 * option context. Every edit goes to copyComponent.setCopyOptionItem and comes back through
 * optionListener, which redraws the affected rows in buildCopyOptions. Clear-all and the Wi-Fi
 * flags in ActivityBase are shared state that these callbacks drive step by step.
 */
package epson.print.rpcopy;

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

import androidx.activity.OnBackPressedCallback;

import com.epson.mobilephone.common.maintain2.MaintainPrinter2;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.rpcopy.Component.ecopycomponent.ECopyComponent;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionContext;
import epson.print.rpcopy.Component.ecopycomponent.ECopyOptionItem;
import epson.print.widgets.LongTapRepeatAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class CopyActivity extends ActivityBase implements View.OnClickListener {

	private String TAG = "CopyActivty";
	private RadioButton mNormalCopyButton;
	/**
	 * Holds options saved per printer: written when a copy starts, and read back in
	 * fetchCopyOptionContext only when printerId matches the printer saved with them.
	 */
	private settingPreference presettings = new settingPreference();
	/**
	 * State of the clear-all walk: clearindex is the index of the next option item to reset, and
	 * doClear is true while the walk runs; both are reset on an option error or when clearindex
	 * reaches the item count.
	 */
	private int clearindex = 0;
	private boolean doClear = false;
	/**
	 * Result codes handed to the caller through setResult before finish().
	 */
	public static final int RESULT_CHANGE_TO_NORMAL_COPY = 0;
	public static final int RESULT_BACK_TO_HOME = -1;
	/**
	 * Passed to mPrinter.doInitDriver before every probe.
	 */
	private static final int EPS_COMM_BID = 2;
	private MaintainPrinter2 mPrinter;
	/**
	 * Taken from MyPrinter.getLocation on each resume; only the values 1 and 3 enable probing and
	 * the Wi-Fi Direct disconnect in onPause.
	 */
	private int printerLocation;
	/**
	 * Kept so onPause can cancel a probe still running.
	 */
	private ProbePrinter task;
	private String ipAdress;
	private ViewGroup mLayout;
	private errorDialog errordialog;
	CopyProcess copyProcess;
	/**
	 * Set from the background probe once probe and set-printer both succeed; onResume then skips
	 * probing and posts UPDATE_SETTING, and a started Wi-Fi Direct reconnect clears it so the
	 * printer is probed again.
	 */
	boolean bProbedPrinter = false;

	ECopyComponent.ICopySystemSettings systemSettings;
	ECopyComponent.ICopyOptionListener optionListener;
	OptionItemChangedListener optionValueChangedListener;

	/**
	 * Message codes for mHandler; the probe result and onResume only ever post them, so dialog and
	 * option work runs on the handler's looper.
	 */
	private final int PROBE_PRINTER = 0;
	private final int COMM_ERROR = 1;
	private final int UPDATE_SETTING = 2;
	Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			EPLog.i(TAG, "HandlerCallback");
			switch (msg.what) {
			case UPDATE_SETTING:
				EPLog.i(TAG, "UPDATE_SETTING");
				// A null context means none was created yet (or onCreate just reset it), so one is
				// created asynchronously; otherwise the component's bound context is rebound with
				// this activity's listener and every item is redrawn, for example after returning
				// from CopySettingActivity.
				if (mECopyOptionContext == null) {
					fetchCopyOptionContext();
				} else {
					mECopyOptionContext = copyComponent.getBindedCopyOptionContext();
					copyComponent.bindCopyOptionContext(mECopyOptionContext, optionListener);
					buildCopyOptions(copyComponent.getCopyOptionItems());
				}
				break;
			case PROBE_PRINTER:
				EPLog.i(TAG, "PROBE_PRINTER");
				// A fresh task is made for each probe and kept in task so onPause can cancel it.
				task = new ProbePrinter();
				task.execute();
				break;
			case COMM_ERROR:
				EPLog.i(TAG, "COMM_ERROR");
				// Closing this dialog leaves the screen with RESULT_BACK_TO_HOME.
				showErrorDialog(getString(R.string.EPS_PRNERR_COMM_TITLE),
						getString(R.string.EPS_PRNERR_COMM5));
				break;
			}
			return true;
		}

	});

	/**
	 * Binds the copies field and its up/down buttons through the NumberOptionValue helpers; edits
	 * are reported to optionValueChangedListener, which forwards them to the copy component.
	 */
	class CopiesValue extends NumberOptionValue {

		public CopiesValue(ECopyOptionItem item) {
			int id = R.id.SettingEditCopies;
			int upButtonId = R.id.SettingButonCopiesCountUp;
			int downButtonId = R.id.SettingButonCopiesCountDown;

			bindOption(id, item);
			bindCountUp(upButtonId);
			bindCountDown(downButtonId);
			setOptionValueChangedListener(optionValueChangedListener);
		}
	}

	/**
	 * Shows density as an image from the density_images array instead of a number, with its own
	 * up/down buttons.
	 */
	class XDensityValue extends NumberOptionValue {

		ImageView image;
		TypedArray images = getResources().obtainTypedArray(R.array.density_images);

		public XDensityValue(ECopyOptionItem item) {
			int id = R.id.density_image;
			int upButtonId = R.id.SettingButonXDensityCountUp;
			int downButtonId = R.id.SettingButonXDensityCountDown;
			bindOption(id, item);

			bindCountUp(upButtonId);
			bindCountDown(downButtonId);
			setOptionValueChangedListener(optionValueChangedListener);
		}

		/**
		 * Overrides the base binding so the view is an ImageView; the drawable index is the
		 * selected value plus four, so a value of 0 shows index 4 and a value of -2 shows index 2.
		 */
		void bindOption(int resourceId, ECopyOptionItem optionItem) {
			this.optionItem = optionItem;
			value = optionItem.getSelectedValue();
			image = (ImageView) findViewById(resourceId);
			image.setImageDrawable(images.getDrawable(value + 4));
			image.setEnabled(optionItem.isEnabled());
		}

		/**
		 * The up button is enabled or disabled only from the value at bind time; a later change is
		 * shown when buildCopyOptions builds a new XDensityValue for the changed item.
		 */
		void bindCountUp(int buttonId) {
			countUp = (Button) findViewById(buttonId);

			// Uses CounterImage rather than the base counter so a click goes through updateImage.
			countUp.setOnClickListener(new CounterImage(1));
			if (value == optionItem.getMaximumValue()) {
				countUp.setEnabled(false);
			} else {
				countUp.setEnabled(true);
			}
		}

		void bindCountDown(int buttonId) {
			countDown = (Button) findViewById(buttonId);
			countDown.setOnClickListener(new CounterImage(-1));
			if (value == optionItem.getMinimumValue()) {
				countDown.setEnabled(false);
			} else {
				countDown.setEnabled(true);
			}
		}

		class CounterImage extends Counter implements View.OnClickListener {

			public CounterImage(int amount) {
				super(amount);
			}

			/**
			 * Adds amount to value, selects the new value in the item and, if a listener is set,
			 * reports the item; the image itself is redrawn only when the component's change
			 * callback rebuilds this row.
			 */
			void updateImage(int amount) {
				value += amount;
				optionItem.selectValue(value);
				if (changedListener != null) {
					changedListener.onOptionItemChanged(optionItem);
				}
			}

			@Override
			public void onClick(View view) {
				// differ is the amount given to the constructor: +1 for the up button, -1 for the
				// down button.
				updateImage(differ);
			}
		}
	}

	/**
	 * Used for failures that end the screen: whichever button closes the dialog, the activity
	 * finishes with RESULT_BACK_TO_HOME.
	 */
	private void showErrorDialog(String title, String message) {
		errordialog = new errorDialog(this);
		errordialog.showErrorDialog(title, message, DialogButtons.Ok, new IClose() {

			@Override
			public void onClose(ClickButton which) {
				returnToHome();
			}
		});
	}

	/**
	 * The layout must be set before setupUi and setClickListener look up views; the two listeners
	 * built here are first needed once onResume has started the probe.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copy);
		copyComponent.getRemoteOperationUUID(this);
		// Null makes the first UPDATE_SETTING create a new option context.
		this.mECopyOptionContext = null;
		this.mLayout = (ViewGroup) findViewById(R.id.relative_layout);
		setupUi();
		setClickListener();
		setActionBar(R.string.FunctionName_iPrint_Copy, true);
		ViewUtils.setWindowInsets(this);
		if (this.mPrinter == null) {
			this.mPrinter = MaintainPrinter2.getInstance();
		}
		// Forwards every edit from the number controls to the component; the result returns
		// through optionListener.
		optionValueChangedListener = new OptionItemChangedListener() {
			@Override
			public void onOptionItemChanged(ECopyOptionItem optionItem) {
				copyComponent.setCopyOptionItem(optionItem);
			}
		};
		optionListener = new ECopyComponent.ICopyOptionListener() {

			@Override
			public void onCopyOptionChanged(ECopyOptionItem optionItem, ArrayList<ECopyOptionItem> relatedOptionItems,
					ECopyComponent.ICopyOptionListener.CopyOptionChangedError error) {
				// On an error any clear-all walk is abandoned and the loading indicator dismissed;
				// a communication error ends the screen, while any other error only shows a dialog
				// and leaves the current rows as they are.
				if (error != null) {
					doClear = false;
					clearindex = 0;
					loading.dismiss();
					errorDialog dialog = new errorDialog(CopyActivity.this);
					String[] messages = dialog.getReasonText(error);
					String title = messages[0];
					String message = messages[1];
					if (error == ECopyComponent.ICopyOptionListener.CopyOptionChangedError.ErrorCommunication) {
						showErrorDialog(title, message);
					} else {
						dialog.showErrorDialog(title, message);
					}
					return;
				}
				ArrayList<ECopyOptionItem> optionItemList = new ArrayList<ECopyOptionItem>();
				// While clearing, each callback resets the next item instead of drawing; with 12
				// items the first 11 callbacks call allClear again, and the twelfth ends the walk
				// and redraws the whole list.
				if (doClear) {
					if (clearindex != copyComponent.getCopyOptionItems().size()) {
						allClear();
						return;
					} else {
						doClear = false;
						clearindex = 0;
						optionItemList.addAll(copyComponent.getCopyOptionItems());
					}
				}
				// Outside a clear-all walk only the changed item and the items the component
				// reports as related are redrawn.
				optionItemList.add(optionItem);
				if (relatedOptionItems != null) {
					optionItemList.addAll(relatedOptionItems);
				}
				buildCopyOptions(optionItemList);
			}
		};
	}

	@Override
	public void onResume() {
		EPLog.v(TAG, "onResume()");
		super.onResume();
		// Reset on every resume so that leaving this screen drops the Wi-Fi Direct link unless a
		// settings screen is opened again.
		isKeepSimpleAPConnection = false;
		getPrinterInfo();
		// While a copy job runs, the job is told not to disconnect Wi-Fi and no probe is started.
		if ((copyProcess != null) && copyProcess.isProccessing()) {
			copyProcess.setDisconnectWifi(false);
			return;
		}
		// Only one reconnect is tried per attempt: if it starts, the connection is kept and
		// bProbedPrinter cleared so a later resume probes again; if isTryConnectSimpleAp was
		// already set, or the reconnect fails, control falls through to the error below.
		if (!WiFiDirectManager.isNeedConnect(this, "printer")) {
			isTryConnectSimpleAp = false;
		} else if (!isTryConnectSimpleAp) {
			isTryConnectSimpleAp = true;
			boolean result = WiFiDirectManager.reconnect(this, "printer", -1);
			if (result) {
				isKeepSimpleAPConnection = true;
				bProbedPrinter = false;
				return;
			}

		}
		// Reached with the flag set only after a reconnect was already tried or just failed, so
		// the screen ends with a communication error.
		if (isTryConnectSimpleAp) {
			EPLog.i(TAG, "Wifi Direct reconnect fail");
			showErrorDialog(getString(R.string.EPS_PRNERR_COMM_TITLE),
					getString(R.string.EPS_PRNERR_COMM5));
			return;
		}
		// Dismissed again in buildCopyOptions or on an option error.
		loading.show();
		if (!bProbedPrinter) {
			mHandler.sendEmptyMessage(PROBE_PRINTER);
		} else {
			mHandler.sendEmptyMessage(UPDATE_SETTING);
		}
	}

	@Override
	public void onPause() {
		EPLog.v(TAG, "onPause()");
		super.onPause();
		// Applies only to printer locations 1 and 3: the probe is cancelled, and the Wi-Fi Direct
		// link is either handed to a running copy job through setDisconnectWifi(true) or dropped
		// unless a settings screen was opened.
		if ((this.printerLocation == 1)
				|| (this.printerLocation == 3)) {
			if (this.task != null) {
				this.task.cancel(true);
			}
			if ((copyProcess != null) && copyProcess.isProccessing()) {
				copyProcess.setDisconnectWifi(true);
			} else if (!isKeepSimpleAPConnection) {
				// Disconnect Wifi Direct connection.
				WiFiDirectManager.disconnect(this, "printer", printerIp);
			}

		}
		// Stops any long-tap repeat still running on the counter buttons before the activity goes
		// away.
		if (isFinishing()) {
			deleteLongTapMessage();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBack(OnBackPressedCallback callback) {
		returnToHome();
	}


	/**
	 * Hides the scale and document type rows, shows the repeat-copy rows, and sets up the copy
	 * type tabs.
	 */
	private void setupUi() {
		findViewById(R.id.scale).setVisibility(View.GONE);
		findViewById(R.id.document_type_separator).setVisibility(View.GONE);
		findViewById(R.id.document_type).setVisibility(View.GONE);
		findViewById(R.id.repeat_copy_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.remove_background_separator).setVisibility(View.VISIBLE);
		findViewById(R.id.remove_background_layout).setVisibility(View.VISIBLE);
		RadioGroup group = (RadioGroup) findViewById(R.id.copy_type_group);
		group.setVisibility(View.VISIBLE);
		mNormalCopyButton = (RadioButton) findViewById(R.id.normal_copy_tab);
		mNormalCopyButton.setChecked(false);
		// Checking the normal copy tab finishes this screen with RESULT_CHANGE_TO_NORMAL_COPY so
		// the caller can switch modes.
		mNormalCopyButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					switchToNormalCopy();
				}
			}
		});
		// do this after setChecked(false)
		RadioButton button = (RadioButton) findViewById(R.id.repeat_copy_tab);
		// Checking the repeat tab unchecks the normal tab through the group, which fires its
		// listener with isChecked false, so no switch happens.
		button.setChecked(true);
	}

	/**
	 * Cut-line rows are shown only when the bound context offers the XCutLine item.
	 */
	private void setupUiPostCommunication() {
		findViewById(R.id.print_cut_line_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.print_cut_line_style_separator).setVisibility(View.VISIBLE);
		findViewById(R.id.print_cut_line_style_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.print_cut_line_weight_separator).setVisibility(View.VISIBLE);
		findViewById(R.id.print_cut_line_weight_layout).setVisibility(View.VISIBLE);
	}

	private void switchToNormalCopy() {
		setResult(RESULT_CHANGE_TO_NORMAL_COPY);
		finish();
	}

	private void returnToHome() {
		setResult(RESULT_BACK_TO_HOME);
		finish();
	}
	private void setClickListener() {

		findViewById(R.id.color).setOnClickListener(this);
		findViewById(R.id.scale).setOnClickListener(this);
		findViewById(R.id.paper_size).setOnClickListener(this);
		findViewById(R.id.paper_type).setOnClickListener(this);
		findViewById(R.id.paper_source).setOnClickListener(this);
		findViewById(R.id.document_type).setOnClickListener(this);
		findViewById(R.id.quality).setOnClickListener(this);
		findViewById(R.id.copy_setting_clear_all).setOnClickListener(this);
		findViewById(R.id.copy_button).setOnClickListener(this);
		findViewById(R.id.repeat_copy_layout).setOnClickListener(this);
		findViewById(R.id.remove_background_layout).setOnClickListener(this);
		// Gives the four counter buttons long-tap repeat; deleteLongTapMessage later stops it by
		// sending ACTION_UP.
		LongTapRepeatAdapter.bless(findViewById(R.id.SettingButonCopiesCountUp));
		LongTapRepeatAdapter.bless(findViewById(R.id.SettingButonCopiesCountDown));
		LongTapRepeatAdapter.bless(findViewById(R.id.SettingButonXDensityCountUp));
		LongTapRepeatAdapter.bless(findViewById(R.id.SettingButonXDensityCountDown));
	}

	private void setClickListenerPostCommunication() {
		findViewById(R.id.print_cut_line_layout).setOnClickListener(this);
		findViewById(R.id.print_cut_line_style_layout).setOnClickListener(this);
		findViewById(R.id.print_cut_line_weight_layout).setOnClickListener(this);
	}

	/**
	 * Each setting row opens CopySettingActivity with a "Key" extra naming the option key to edit;
	 * clear-all starts the reset walk, and the copy button saves the options and starts a
	 * CopyProcess.
	 */
	@Override
	public void onClick(View v) {
		Intent intentReason = new Intent();
		int vid = v.getId();
		switch (vid) {
		case R.id.color:
			intentReason.setClass(getBaseContext(), CopySettingActivity.class);
			intentReason.putExtra("Key", ECopyOptionItem.ECopyOptionItemKey.ColorEffectsType.name());
			startActivityAndKeepSimpleAp(intentReason);
			break;
		case R.id.repeat_copy_layout:
			intentReason.setClass(getBaseContext(), CopySettingActivity.class);
			intentReason.putExtra("Key", ECopyOptionItem.ECopyOptionItemKey.RepeatLayout.name());
			startActivityAndKeepSimpleAp(intentReason);
			break;
		case R.id.remove_background_layout:
			intentReason.setClass(getBaseContext(), CopySettingActivity.class);
			intentReason.putExtra("Key", ECopyOptionItem.ECopyOptionItemKey.RemoveBackground.name());
			startActivityAndKeepSimpleAp(intentReason);
			break;
		case R.id.print_cut_line_layout:
			intentReason.setClass(getBaseContext(), CopySettingActivity.class);
			intentReason.putExtra("Key", ECopyOptionItem.ECopyOptionItemKey.XCutLine.name());
			startActivityAndKeepSimpleAp(intentReason);
			break;
		case R.id.print_cut_line_style_layout:
			intentReason.setClass(getBaseContext(), CopySettingActivity.class);
			intentReason.putExtra("Key", ECopyOptionItem.ECopyOptionItemKey.XCutLineStyle.name());
			startActivityAndKeepSimpleAp(intentReason);
			break;
		case R.id.print_cut_line_weight_layout:
			intentReason.setClass(getBaseContext(), CopySettingActivity.class);
			intentReason.putExtra("Key", ECopyOptionItem.ECopyOptionItemKey.XCutLineWeight.name());
			startActivityAndKeepSimpleAp(intentReason);
			break;
		case R.id.paper_size:
			intentReason.setClass(getBaseContext(), CopySettingActivity.class);
			intentReason.putExtra("Key", ECopyOptionItem.ECopyOptionItemKey.PrintMediaSize.name());
			startActivityAndKeepSimpleAp(intentReason);
			break;
		case R.id.paper_type:
			intentReason.setClass(getBaseContext(), CopySettingActivity.class);
			intentReason.putExtra("Key", ECopyOptionItem.ECopyOptionItemKey.PrintMediaType.name());
			startActivityAndKeepSimpleAp(intentReason);
			break;
		case R.id.paper_source:
			intentReason.setClass(getBaseContext(), CopySettingActivity.class);
			intentReason.putExtra("Key", ECopyOptionItem.ECopyOptionItemKey.PrintMediaSource.name());
			startActivityAndKeepSimpleAp(intentReason);
			break;
		case R.id.quality:
			intentReason.setClass(getBaseContext(), CopySettingActivity.class);
			intentReason.putExtra("Key", ECopyOptionItem.ECopyOptionItemKey.PrintQuality.name());
			startActivityAndKeepSimpleAp(intentReason);
			break;
		case R.id.copy_setting_clear_all:
			allClear();
			break;
		case R.id.copy_button:
			EPLog.i(TAG, "NOW_PRINTER:" + printerId);
			// Saves the current options so the next session with the same printer restores them.
			presettings.saveCopyOptions(copyComponent.getCopyOptionItems());
			copyProcess = new CopyProcess(this);
			copyProcess.startCopy(getApplicationContext());
			break;
		}
	}
	/**
	 * The flag is set before launching so the onPause that follows does not drop the Wi-Fi Direct
	 * link while the settings screen is shown.
	 */
	void startActivityAndKeepSimpleAp(Intent intent) {
		isKeepSimpleAPConnection = true;
		this.startActivity(intent);
	}

	/**
	 * Resets one item per call: it takes the item at clearindex, advances the index, selects its
	 * default and sends it to the component; the component's callback calls allClear again until
	 * every item is done. clearindex must be below the item count.
	 */
	void allClear() {
		this.doClear = true;
		loading.show();
		ECopyOptionItem optionItem = copyComponent.getCopyOptionItems().get(clearindex++);
		ECopyOptionItem.ECopyOptionItemKey key = optionItem.getKey();
		switch (key) {
		case ColorEffectsType:
			optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.ColorEffectsType_Color);
			break;
		case PrintMediaSize:
			// Locale.US has the language "en", so any English locale, such as en_GB, gets Letter
			// when the printer offers it; every other case gets A4.
			if (Locale.getDefault().getLanguage().equalsIgnoreCase(
					Locale.US.getLanguage())) {
				if (optionItem.getSelectableChoices().contains(
						ECopyOptionItem.ECopyOptionItemChoice.PrintMediaSize_Letter)) {
					optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaSize_Letter);
					break;
				}
			}
			optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaSize_A4);
			break;
		case PrintMediaType:
			optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaType_Stationery);
			break;
		case PrintMediaSource:
			optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.PrintMediaSource_Bottom);
			break;
		case PrintQuality:
			optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.PrintQuality_Normal);
			break;
		case Copies:
			// Numeric items go back to the default the component supplies.
			optionItem.selectValue(optionItem.getDefaultValue());
			break;
		case XDensity:
			optionItem.selectValue(optionItem.getDefaultValue());
			break;
		case RepeatLayout:
			optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.RepeatLayout_twoRepeat);
			break;
		case RemoveBackground:
			optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.XRemoveBackground_Off);
			break;
		case XCutLine:
			optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.XCutLine_Off);
			break;
		case XCutLineStyle:
			optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.XCutLineStyle_Dash);
			break;
		case XCutLineWeight:
			optionItem.selectChoice(ECopyOptionItem.ECopyOptionItemChoice.XCutLineWidth_Dash);
			break;
		// Keys not listed keep their value but are still sent to the component, so the walk
		// continues.
		default:
			break;
		}
		// Sending the item triggers onCopyOptionChanged, which drives the next step of the walk.
		copyComponent.setCopyOptionItem(optionItem);
	}

	/**
	 * Creates an option context for copyType asynchronously; an error shows a dialog that ends the
	 * screen, and otherwise the context is bound, cut-line rows shown if supported, and the
	 * options either restored or pushed to the component.
	 */
	void fetchCopyOptionContext() {
		ECopyComponent.createCopyOptionContext(copyComponent, copyType, new ECopyComponent.ICopyOptionContextListener() {

					@Override
					public void onCopyOptionContextCreated(ECopyComponent.ECopyType copyType, ECopyOptionContext copyOptionContext,
							ECopyComponent.ICopyOptionContextListener.ContextCreationError error) {
						// Stored before the error check, so a failed creation leaves whatever the
						// callback returned.
						mECopyOptionContext = copyOptionContext;
						if (error != null) {
							errordialog = new errorDialog(CopyActivity.this);
							String[] messages = errordialog.getReasonText(error);
							String title = messages[0];
							String message = messages[1];
							errordialog.showErrorDialog(title, message, DialogButtons.Ok, new IClose() {

								@Override
								public void onClose(ClickButton which) {
									returnToHome();
								}
							});
							return;
						}
						copyComponent.bindCopyOptionContext(mECopyOptionContext,optionListener);
						ArrayList<ECopyOptionItem> optionItems = copyComponent.getCopyOptionItems();
						ECopyOptionContext context = copyComponent.getBindedCopyOptionContext();
						if ((context != null) && context.hasCopyOptionItemOf(ECopyOptionItem.ECopyOptionItemKey.XCutLine)) {
							// Communication option.
							setupUiPostCommunication();
							setClickListenerPostCommunication();
						}
						if (ActivityBase.printerId.equalsIgnoreCase(presettings.loadPrePrinter())) {
							// Same printer as the saved options: they are restored through
							// presettings.
							presettings.setCopyOptions(optionItems);
						} else {
							// Different printer: each item is sent back to the component, and each
							// resulting callback draws that item's row.
							for (ECopyOptionItem optionItem : optionItems) {
								copyComponent.setCopyOptionItem(optionItem);
							}
						}
					}

				});
	}

	@Override
	void buildCopyOptions(ArrayList<ECopyOptionItem> optionItems) {

		for (ECopyOptionItem optionItem:optionItems) {
			ECopyOptionItem.ECopyOptionItemKey key = optionItem.getKey();
			switch (key) {
			case PrintMediaType:
				EPLog.i(TAG, "show " + key.name() + ":" + optionItem.getSelectedChoice() + " setting");
				updateSetting(R.id.copy_paper_type_info, optionItem);
				break;
			case PrintMediaSize:
				EPLog.i(TAG, "show " + key.name() + ":" + optionItem.getSelectedChoice() + " setting");
				updateSetting(R.id.copy_paper_size_info, optionItem);
				break;
			case ColorEffectsType:
				EPLog.i(TAG, "show " + key.name() + ":" + optionItem.getSelectedChoice() + " setting");
				updateSetting(R.id.copy_color_info, optionItem);
				break;
			case PrintMediaSource:
				EPLog.i(TAG, "show " + key.name() + ":" + optionItem.getSelectedChoice() + " setting");
				updateSetting(R.id.copy_paper_source_info, optionItem);
				break;
			case Copies:
				optionValueMap.put(key, new CopiesValue(optionItem));
				break;
			case XDensity:
				optionValueMap.put(key, new XDensityValue(optionItem));
				break;
			case PrintQuality:
				EPLog.i(TAG, "show " + key.name() + ":" + optionItem.getSelectedChoice() + " setting");
				updateSetting(R.id.copy_quality_info, optionItem);
				break;
			case RepeatLayout:
				updateSetting(R.id.repeat_copy_layout_value, optionItem);
				break;
			case RemoveBackground:
				updateSetting(R.id.remove_background_value, optionItem);
				break;
			case XCutLine:
				updateSetting(R.id.print_cut_line_value, optionItem);
				break;
			case XCutLineStyle:
				updateSetting(R.id.print_cut_line_style_value, optionItem);
				break;
			case XCutLineWeight:
				updateSetting(R.id.print_cut_line_weight_value, optionItem);
				break;
			}
			// Called once per item; dismissing more than once is how the indicator is closed after
			// any non-empty list.
			loading.dismiss();
		}
	}

	/**
	 * With no selected choice the row keeps its previous text; otherwise it shows the display
	 * string for the choice's enum name.
	 */
	void updateSetting(int textViewId, ECopyOptionItem optionItem) {
		TextView textView = (TextView) mLayout.findViewById(textViewId);

		if (optionItem.getSelectedChoice() == null) {
			EPLog.w("CopyActivity", "updateSetting() choice == null");
			return;
		}
		textView.setText(getDisplayString(optionItem.getSelectedChoice().name()));
	}

	/**
	 * Refreshes the shared printerId and printerIp on every resume, so later probes and copies use
	 * the current printer.
	 */
	private void getPrinterInfo() {
		MyPrinter printer = MyPrinter.getCurPrinter(this);
		ActivityBase.printerId = printer.getPrinterId();
		ActivityBase.printerIp = printer.getIp();
		this.printerLocation = printer.getLocation();
	}

	/**
	 * Probes the printer off the UI thread and reports through mHandler: UPDATE_SETTING on
	 * success, COMM_ERROR otherwise.
	 */
	private class ProbePrinter extends RxAsynctask<Void, Void, Boolean>{

		public ProbePrinter () {
			super();
		}
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean ret = false;
			EPLog.i(TAG, "ProbePrinter doInBackground");
			// Only locations 1 and 3 with a known printerId are probed; any other printer returns
			// false and ends in the communication error dialog.
			if (((printerLocation == 1) || (printerLocation == 3))
					&& (printerId != null)) {

				mPrinter.doInitDriver(CopyActivity.this, EPS_COMM_BID);
				// Any non-zero result from the probe or from doSetPrinter aborts with false.
				if (mPrinter.doProbePrinter(60, printerId, printerIp, printerLocation) != 0) {
					return ret;
				}
				int setPrinterResult = mPrinter.doSetPrinter();
				EPLog.i(TAG, "Set Printer result: " + setPrinterResult);
				if (setPrinterResult != 0) {
					return ret;
				}

				// Kept for systemSettings, through which the component asks for the printer
				// address.
				ipAdress = mPrinter.doGetIp();
				EPLog.i(TAG, "IPAdress : " + ipAdress);
				bProbedPrinter = true;
				// Register Copy settings.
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
				ECopyComponent component = ECopyComponent.sharedComponent();
				component.setSystemSettings(systemSettings);
				// The connection timeout is set to 30 * 1000, that is 30000.
				component.setProperty(ECopyComponent.Property.RequestConnectionTimeout, 30 * 1000);
				ret = true;
			}
			return ret;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			EPLog.i(TAG, "ProbePrinter onPostExecute");
			if (result) {
				mHandler.sendEmptyMessage(UPDATE_SETTING);
			} else {
				mHandler.sendEmptyMessage(COMM_ERROR);
			}
		}

		@Override
		protected void onCancelled() {
			EPLog.i(TAG, "ProbePrinter onCancelled");
			mPrinter.doCancelFindPrinter();
		}

	}

	/**
	 * Sends an ACTION_UP event to the long-tap repeat buttons
	 * so that their repeating stops.
     */
	protected void deleteLongTapMessage(){
		// The up event is stamped 10 after its down time, and the same event object goes to all
		// four buttons.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 10;
		float x = (float)0.0;
		float y = (float)0.0;
		int metaState = 0;

		MotionEvent motionEvent = MotionEvent.obtain(
				downTime,
				eventTime,
				MotionEvent.ACTION_UP,
				x,
				y,
				metaState);

		findViewById(R.id.SettingButonCopiesCountUp).dispatchTouchEvent(motionEvent);
		findViewById(R.id.SettingButonCopiesCountDown).dispatchTouchEvent(motionEvent);
		findViewById(R.id.SettingButonXDensityCountUp).dispatchTouchEvent(motionEvent);
		findViewById(R.id.SettingButonXDensityCountDown).dispatchTouchEvent(motionEvent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// A configuration change also stops any running long-tap repeat.
		deleteLongTapMessage();
	}
}
