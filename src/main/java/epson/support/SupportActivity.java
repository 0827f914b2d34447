/*
 * Builds a support menu screen whose rows open web pages, other screens, license and privacy
 * documents, and a backend announcement flow, plus a switch that stores agreement to sending usage
 * information. Tapping the announcement row asks the activity-scoped view model to fetch
 * notifications; its info and progress LiveData events then open the announcement view, show an
 * empty or error dialog, or toggle a progress dialog. The usage switch is wrapped so its listener
 * runs only while the screen is resumed and never during programmatic updates. Turning it on
 * launches an invitation screen, and the stored agreement is re-read when that screen returns.
 * onPause and onResume keep the view model's active flag in step and start an announcement the
 * view model has flagged as pending.
 */
package epson.support;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.epson.iprint.backend.BackendCommonUtility;
import com.epson.iprint.backend.BackendInfoExecution;
import com.epson.iprint.backend.BackendInfoParam;
import com.epson.iprint.backend.BackendViewModel;
import com.epson.iprint.util.EpsonKeyProvider;
import com.epson.mobilephone.common.license.InfoDisplayActivity;
import com.epson.mobilephone.common.license.InfoWebDisplayActivity;
import com.epson.mobilephone.common.license.OffLineOneButtonDialogFragment;
import com.epson.mobilephone.common.license.UserSurveyInvitationActivity;
import com.epson.mobilephone.common.license.Util;
import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.IprintLicenseInfo;
import epson.common.IprintUserSurveyInfo;
import epson.common.Utils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.common.dialog.CustomProgressDialog;
import epson.print.ActivityIACommon;
import epson.print.CommonDefine;
import epson.print.R;
import epson.print.ThreeButtonDialog;
import epson.print.Util.BuyInkUrl;
import epson.print.Util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Handles the license, privacy and open-source rows through onClick, and builds the two
 * notification dialogs by tag through onCreateDialog.
 */
public class SupportActivity extends ActivityIACommon implements CommonDefine, View.OnClickListener,
		ThreeButtonDialog.DialogCallback, CustomDialog.DialogCallback, CustomDialog.ClickListener {

	/**
	 * Tags passed to CustomDialogManager.showDialog and matched again in onCreateDialog to pick
	 * the message; the two values must stay distinct.
	 */
	private static final String ERROR_NOTIFICATION = "error_notification_dialog";
	private static final String EMPTY_NOTIFICATION = "empty_notification_dialog";

	/**
	 * onActivityResult refreshes the switch only for this request code.
	 */
	private static final int REQUEST_CODE_USER_SURVEY = 1;

	private static final String TUTORIAL_URL = "https://www.epsonconnect.com/iguide/";
	private static final String TRADEMARK_HEAD_URL = "https://support.epson.net/appinfo/trademark/";
	private static final String CANCEL_EPSON_SERVICE_HEAD_URL = "https://support.epson.net/appinfo/iprint/unsubscribe/";
	/**
	 * The %s is filled by getPrinterSupportUrl with a language code.
	 */
	private static final String SUPPORTED_URL = "https://support.epson.net/appinfo/iprint/%s/";
	/**
	 * Created in onCreate before updateUserSurveySwitch, which dereferences it, so that order must
	 * be kept.
	 */
	private SwitchAdapter mUserSurveySwitch;
	private CustomProgressDialog mProgressDialog;
	private CustomDialogManager mCustomDialogManager;

	/**
	 * Obtained through ViewModelProvider so it is scoped to this activity; it also carries the
	 * isActivityActive and isPendingStartActivity flags used in onPause and onResume.
	 */
	private BackendViewModel backendViewModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_support);

		mProgressDialog = CustomProgressDialog.getInstance();
		mCustomDialogManager = CustomDialogManager.initDialog(this);

		backendViewModel = new ViewModelProvider(this).get(BackendViewModel.class);
		// A null result from getContentIfNotHandled is skipped, so an event that was already
		// handled does nothing when observed again.
		backendViewModel.info.observe(this, info -> {
			Integer infoState = info.getContentIfNotHandled();
			if (infoState == null) {
				return;
			}
			// Code 1 opens the announcement view, 2 shows the no-promotion dialog and 3 the
			// load-failure dialog; any other value is ignored.
			switch (infoState) {
				case 1: // Goto Information Screen
					BackendCommonUtility.goToBackendInfoActivity(backendViewModel, this, "backend.view.mode.announcement", null);
					break;
				case 2:
					mCustomDialogManager.showDialog(EMPTY_NOTIFICATION);
					break;
				case 3:
					mCustomDialogManager.showDialog(ERROR_NOTIFICATION);
					break;
				default:
					break;
			}
		});

		// Same single-use handling: true shows the progress dialog in this activity's fragment
		// manager, false dismisses it.
		backendViewModel.progressState.observe(this, progress -> {
			Boolean isShowProgress = progress.getContentIfNotHandled();
			if (isShowProgress != null) {
				if (isShowProgress) {
					mProgressDialog.showProgress(getSupportFragmentManager());
				} else {
					mProgressDialog.dismissProgress();
				}
			}
		});

        setActionBar(R.string.title_support, true);

		ViewUtils.setWindowInsets(this);

        {
            View val = findViewById(R.id.linearLayoutIprintNews);
            val.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBackendInformation();
                }
            });
		}

        // Resolved once here and captured by the FAQ listener below.
        final String FaqUrl = BuyInkUrl.getFaqUrlString(SupportActivity.this);
        {
            View val = findViewById(R.id.linearLayoutFAQ);
            val.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(FaqUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
		}

        {
            View val = findViewById(R.id.linearLayoutTutorial);
            val.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse(TUTORIAL_URL);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
		}

		final Switch userSurveySwitch = findViewById(R.id.tb_send_usageinformation);
		// The real listener is wrapped in SwitchAdapter, which starts with forwarding disabled, so
		// no change reaches it until onResume enables it.
		mUserSurveySwitch = new SwitchAdapter(userSurveySwitch,
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						// Turning the switch on while offline is reverted at once and an offline
						// dialog is shown; the revert fires this listener again with false, which
						// reaches onCheckChanged(false) and stores the agreement as off.
						if(isChecked && (!Util.isDeviceOnline(userSurveySwitch.getContext()))){
							userSurveySwitch.setChecked(false);
							OffLineOneButtonDialogFragment.show(SupportActivity.this, "unable_use_function");
						}else {
							onCheckChanged(isChecked);
						}
					}
				}
		);
		// Loads the stored state without reaching the listener.
		updateUserSurveySwitch();

        {
            View val = findViewById(R.id.linearLayoutAbout);
            val.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(SupportActivity.this, SupportAboutActivity.class);
                    startActivity(intent);
                }
            });
		}

        {
            View val = findViewById(R.id.linearLayoutPrinterList);
            val.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The default locale's language, for example "fr", selects the path segment
                    // through getPrinterSupportUrl.
                    final Uri uri = Uri.parse(getPrinterSupportUrl(BuyInkUrl.getSupportedLanguageHashMap(), Locale.getDefault().getLanguage()));
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }

		findViewById(R.id.linearLayoutLicense).setOnClickListener(this);
		findViewById(R.id.linearLayoutPrivacy).setOnClickListener(this);
		findViewById(R.id.ossLicenseLayout).setOnClickListener(this);

		findViewById(R.id.linearLayoutDeviceInformation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(SupportActivity.this, DeviceInformationActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.linearLayoutTrademark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Uri uri = Uri.parse(TRADEMARK_HEAD_URL);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		findViewById(R.id.linear_layout_cancel_epson_service).setOnClickListener(v -> {
			final Uri uri = Uri.parse(CANCEL_EPSON_SERVICE_HEAD_URL);
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		});

		// Only for Simplified Chinese: shows the extra contact lines and makes the address line
		// open the page named in resources.
		if (Utils.isSimplifiedChinese()) { // ChinaOnly
			findViewById(R.id.text_ecc_web_contact_us).setVisibility(View.VISIBLE);
			findViewById(R.id.text_ecc_web_address).setVisibility(View.VISIBLE);
			findViewById(R.id.text_ecc_web_address).
					setOnClickListener(v -> openWebPage(getString(R.string.ecc_web_address_contact)));
		}
	}

	/**
	 * If no activity can handle the ACTION_VIEW intent, a generic error dialog is shown instead of
	 * letting the exception escape.
	 */
	public void openWebPage(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Web Page error
			showGeneralErrorDialog();
		}
	}

	/**
	 * Title-only alert whose OK button just dismisses it.
	 */
	public void showGeneralErrorDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(SupportActivity.this).create();
		alertDialog.setTitle(getString(R.string.error));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.ok),(dialog, which) -> alertDialog.dismiss());
		alertDialog.show();
	}

	/**
	 * Turning off stores the refusal directly; turning on stores nothing here and opens the
	 * invitation screen instead, after which onActivityResult re-syncs the switch with whatever
	 * was stored.
	 */
	private void onCheckChanged(boolean isChecked) {
		IprintUserSurveyInfo iPrintUserSurveyInfo = new IprintUserSurveyInfo();
		if (!isChecked) {
			iPrintUserSurveyInfo.setUserSurveyAgreement(this, false);
			return;
		}
		startUserSurveyInvitationActivity();
	}

	private void startUserSurveyInvitationActivity() {
		// Started for result so that REQUEST_CODE_USER_SURVEY brings control back to
		// updateUserSurveySwitch, whatever the result code.
		startActivityForResult(UserSurveyInvitationActivity.getStartIntent(this, new IprintUserSurveyInfo(), new IprintLicenseInfo()),
				REQUEST_CODE_USER_SURVEY);
	}

	@Override
	public void onClick(View v) {
		// License and privacy go through startDocumentDisplayActivity with types 1 and 2; the
		// open-source notice uses type 3 with InfoDisplayActivity.
		if (v.getId() == R.id.linearLayoutLicense) {
			startDocumentDisplayActivity(1);
		} else if (v.getId() == R.id.linearLayoutPrivacy) {
			startDocumentDisplayActivity(2);
		} else if (v.getId() == R.id.ossLicenseLayout) {
			startActivity(InfoDisplayActivity.getStartIntent(this, new IprintLicenseInfo(), 3));
		}
	}

	/**
	 * Credentials are read on every call but passed on only when the stored license server
	 * preference is not "Production".
	 */
	private void startDocumentDisplayActivity(int documentType) {
		final IprintLicenseInfo licenseInfo = new IprintLicenseInfo();
		final Intent intent;
		final EpsonKeyProvider epsonKeyProvider = EpsonKeyProvider.INSTANCE;
		final String userId = epsonKeyProvider.getLicenseUserId();
		final String secret = epsonKeyProvider.getLicensePassword();
		// Exact, case-sensitive comparison; any other value, including a differently cased one,
		// takes the credentialed branch.
		if (IprintLicenseInfo.getPreferenceLicenseServerValue().equals("Production")) {
			intent = InfoWebDisplayActivity.getStartIntent(this, licenseInfo, documentType);
		} else {
			// Non-production servers need credentials
			intent = InfoWebDisplayActivity.getStartIntent(this, licenseInfo, documentType, userId, secret);
		}
		startActivity(intent);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Other request codes are ignored; the result code and returned data are not inspected.
        switch (requestCode) {
            case REQUEST_CODE_USER_SURVEY:
                updateUserSurveySwitch();
                break;
        }
    }

	/**
	 * Reads the stored preference on each call; used at creation and after the invitation returns.
	 */
	private void updateUserSurveySwitch() {
		IprintUserSurveyInfo iPrintUserSurveyInfo = new IprintUserSurveyInfo();
		mUserSurveySwitch.setCheckWithoutCallback(
				iPrintUserSurveyInfo.isUserSurveyEnabled());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// With forwarding off, switch changes made while paused, such as view state restoration,
		// neither start the invitation nor overwrite the stored agreement.
		mUserSurveySwitch.setListenerEnabled(false);
		// Cleared here and set again at the end of onResume, so the view model sees the screen as
		// active only while it is resumed.
		backendViewModel.isActivityActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mUserSurveySwitch.setListenerEnabled(true);

		// Restart BackendInformationView
		if (backendViewModel.isPendingStartActivity) {
			// The flag is cleared before starting, so the pending announcement start runs once.
			backendViewModel.isPendingStartActivity = false;
			BackendCommonUtility.goToBackendInfoActivity(backendViewModel, this, "backend.view.mode.announcement", null);
		}
		backendViewModel.isActivityActive = true;
	}

	/**
	 * Gate between a Switch and the real listener: check changes are forwarded only while
	 * mOriginalChangeListenerEnabled is true.
	 */
	private static class SwitchAdapter implements CompoundButton.OnCheckedChangeListener {

		private Switch mSwitch;
		private boolean mOriginalChangeListenerEnabled;
		private CompoundButton.OnCheckedChangeListener mOriginalListener;

		public SwitchAdapter(Switch sw, CompoundButton.OnCheckedChangeListener listener) {
			mSwitch = sw;
			mOriginalListener = listener;

			mOriginalChangeListenerEnabled = false;

			mSwitch.setOnCheckedChangeListener(this);
		}

		public void setListenerEnabled(boolean enabled) {
			mOriginalChangeListenerEnabled = enabled;
		}

		public void setCheckWithoutCallback(boolean checked) {
			// Saves the gate, closes it, sets the state and restores the gate; because setChecked
			// notifies its listener synchronously, the programmatic change never reaches the real
			// listener.
			final boolean enabled = mOriginalChangeListenerEnabled;
			mOriginalChangeListenerEnabled = false;
			mSwitch.setChecked(checked);
			mOriginalChangeListenerEnabled = enabled;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			// A null real listener makes this a no-op.
			if (mOriginalChangeListenerEnabled && mOriginalListener != null) {
				mOriginalListener.onCheckedChanged(buttonView, isChecked);
			}
		}


	}

	@Override
	public CustomDialog.Builder onCreateDialog(String tag) {
		// Both tags give a non-cancelable dialog whose OK button reports to onClickDialog; an
		// unknown tag yields null.
		switch (tag) {
			case EMPTY_NOTIFICATION:
				return new CustomDialog.Builder()
						.setTitle(null)
						.setMessage(getString(R.string.backend_no_promotion_to_show))
						.setPositiveButton(getString(R.string.ok), this)
						.setCancelable(false)
						.setNotDefaultButtonStyle(true);
			case ERROR_NOTIFICATION:
				return new CustomDialog.Builder()
						.setTitle(null)
						.setMessage(getString(R.string.backend_failure_load_promotion))
						.setPositiveButton(getString(R.string.ok), this)
						.setCancelable(false)
						.setNotDefaultButtonStyle(true);
			default:
				return null;
		}
	}

	@Override
	public void onClickDialog(String tag, int btnId) {

	}

	@Override
	public void callback(int msg) {

	}

	/**
	 * Choose language from the supported language map for the printer support url.
	 * Chinese: If language is "zh", check the Locale script; if value is "Hant" choose TW,
	 * else use the value from the map.
	 * The language code is inserted as a path segment of the url. If the language
	 * is not in the supported map, the default language EN is used.
	 * @param map Supported HashMap
	 * @param countryCode like en, fr etc.
	 * @return the url which is supportable.
	 */
	private String getPrinterSupportUrl(HashMap<String, String> map, String countryCode) {
		String url;
		String supLang;
		// Examples: "zh" with script "Hant" gives the segment "tw"; "zh" with any other script, or
		// another mapped language, uses the map value unchanged; an unmapped code such as "xx"
		// falls back to Locale.US's language, "en".
		if (map.containsKey(countryCode)) {
			if (countryCode.equals("zh") &&
					Locale.getDefault().getScript().equalsIgnoreCase("hant")) {
				supLang = "TW";
				url = String.format(SUPPORTED_URL, supLang.toLowerCase());
			} else {
				url = String.format(SUPPORTED_URL, map.get(countryCode));
			}
		} else {
			supLang = Locale.US.getLanguage();
			url = String.format(SUPPORTED_URL, supLang);
		}
		return url;
	}

	/**
	 * Start backend information activity.
	 * Load and check information from Backend Information server.
	 */
	private void startBackendInformation() {
		// Do not give priority to Simple AP
		WiFiDirectManager.setPriorityToSimpleAP(this, false);

		// Two parameter sets differing only in bootType, "4" then "1", are sent together in that
		// order.
		BackendInfoParam paramOffline = new BackendInfoParam(this);
		paramOffline.bootType = "4";
		BackendInfoParam paramOnline = new BackendInfoParam(this);
		paramOnline.bootType = "1";
		ArrayList<BackendInfoParam> param = new ArrayList<>(Arrays.asList(paramOffline, paramOnline));

		// The outcome arrives through the info and progressState observers registered in onCreate.
		backendViewModel.getBackendNotification(param, BackendInfoExecution.InfoScreen.ANNOUNCEMENT);
	}
}
