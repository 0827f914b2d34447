/*
 * Lets the user register or edit a remote printer identified by an email address and an optional
 * access key. onCreate fills the fields from the caller's PRINTER_EMAIL_ADDRESS extra and any
 * stored record for it. The Done menu item or the save button checks the name, address and key,
 * then posts SAVE_DONE to mHandler, which starts setRemotePrintTask. That task registers the
 * printer with the remote service off the UI thread, stores the returned details (dropping the old
 * record if the address changed) and posts FINISH, which returns the saved MyPrinter.
 * LocalTextWatcher reacts to a typed "@" by appending a default mail domain and opening a domain
 * choice dialog.
 */
package epson.print.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.epson.mobilephone.common.wifidirect.WiFiDirectManager;

import epson.common.RxAsynctask;
import epson.common.Utils;
import epson.print.ActivityIACommon;
import epson.print.EPPrinterInfo;
import epson.print.EPPrinterManager;
import epson.print.IprintApplication;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.print.ecclient.EpsonConnectAccess;
import epson.print.widgets.CustomTitleAlertDialogBuilder;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityPrinterSetting extends ActivityIACommon
		implements StringListSelectDialog.OnItemSelectedListener, View.OnClickListener {
	private static final String DIALOG_TAG_DOMAIN_SELECT = "domain-select-dialog";
	/**
	 * Extra key under which the FINISH message returns mMyPrinter to the caller.
	 */
	public static final String KEY_MYPRINTER = "my_printer";
	/**
	 * Assigned only in savePrinterInfo; FINISH sends whatever value it holds at that moment.
	 */
	MyPrinter mMyPrinter;

	private static final int REQUEST_CODE_PRINTER = 0;	//WLANプリンタ選択呼び出し

	/**
	 * Message codes for mHandler; every UI change below, including those from the background task,
	 * is posted through these codes.
	 */
	private final int CLEAR_PRINTER_NAME = 1;
	private final int CLEAR_EMAIL_ADDRESS = 2;
	private final int CLEAR_ACCESS_KEY = 3;
	private final int UPDATE_ACCESSKEY_LAYOUT = 4;
	private final int SAVE_DONE = 5;
	private final int SHOW_ERROR_MESSAGE = 6;
	private final int FINISH = 7;

	/**
	 * Local status codes for showErrorMessage. They share its switch with service statuses such as
	 * -1100 and -1201 to -1209, so their values must stay distinct from those.
	 */
	private final int SUPPORTED_REMOTE_PRINT = 1;
	private final int NOT_SUPPORTED_REMOTE_PRINT = 2;
	private final int ERROR_GET_INFO_FROM_PRINTER = -1;
	private final int ERROR_PRINTER_NAME_EMPTY = -2;
	private final int ERROR_PRINTER_NAME_OVER_MAX_LENGTH = -3;
	private final int ERROR_PRINTER_EMAIL_ADDRESS_EMPTY = -4;
	private final int ERROR_PRINTER_ALREADY_REGISTERED = -5;

	/**
	 * Limits are compared with String.length(), so they count UTF-16 units, not bytes.
	 */
	private final int PRINTER_NAME_MAX_SIZE = 63;
	private final int EMAIL_ADDRESS_MAX_SIZE = 180;
	private final int ACCESS_KEY_MIN_SIZE = 6;
	private final int ACCESS_KEY_MAX_SIZE = 32;

	private Bundle bundle = null;
	private String printerName = "";
	private String printerEmailAddress = "";
	private String printerAccessKey = "";
	/**
	 * Address at the moment the screen opened. An unchanged address skips the duplicate check, and
	 * a changed address causes the old record to be deleted after a successful save.
	 */
	private String oldPrinterEmailAddress = "";

	private TextView printerNameText = null;
	private EditText printerNameEdit = null;
	private Button clearPrinterNameButton = null;
	private FrameLayout printerNameLayout = null;
	private TextView printerEmailText = null;
	private EditText printerEmailAddressEdit = null;
	private Button clearPrinterEmailAddressButton = null;
	private TextView accessKeyText = null;
	private FrameLayout accessKeyLayout = null;
	private EditText accessKeyEdit = null;
	private Button clearAccessKeyButton = null;
	private LinearLayout getprinterAdress = null;
	private LinearLayout getprinterAdressLink = null;
	private Context context = null;

	/**
	 * Chosen once per activity instance, from the staging flag at construction time.
	 */
	private final String MAIL_DOMAIN_NAME = IprintApplication.isConnectStaging() ?
			"stg-print.epsonconnect.com" : "print.epsonconnect.com";
	private static final String MAIL_DOMAIN_CHINA = "print.rpt.epson.com.cn";	// 中国本土向けのメールアドレスのドメイン

	/**
	 * Kept in a field so onItemSelected can tell it to ignore the next programmatic text change.
	 */
	private LocalTextWatcher mLocalTextWatcher;

	/**
	 * Runs on the looper from Utils.getAppropriateLooper(), so the background task can post view
	 * updates here instead of touching views directly.
	 */
	Handler mHandler = new Handler(Utils.getAppropriateLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case CLEAR_PRINTER_NAME:
				printerNameEdit.setText("");
				break;
			case CLEAR_EMAIL_ADDRESS:
				printerEmailAddressEdit.setText("");
				break;
			case CLEAR_ACCESS_KEY:
				accessKeyEdit.setText("");
				break;
			case UPDATE_ACCESSKEY_LAYOUT:
				// For this message, arg1 carries a View visibility constant such as View.VISIBLE.
				accessKeyText.setVisibility(msg.arg1);
				accessKeyLayout.setVisibility(msg.arg1);
				accessKeyEdit.requestFocus();
				break;
			case SAVE_DONE:
				new setRemotePrintTask().execute();
				break;
			case SHOW_ERROR_MESSAGE:
				// A zero arg1 means there is nothing to report, so no dialog is shown.
				if (msg.arg1 != 0) {
					showErrorMessage(msg.arg1);
				}
				break;
			case FINISH:
				// The registered printer goes back with RESULT_OK; the back path uses a different
				// result code.
				Intent data = new Intent();
				data.putExtra(ActivityPrinterSetting.KEY_MYPRINTER, mMyPrinter);		//add the registered printer to Intent
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
			return true;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ソフトウェアキーボードを初期状態で表示しない
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		setContentView(R.layout.epsonconnect_printer_setting_layout);
		this.context = this;

		setActionBar(R.string.epsonconnect_str_regist_printer, true);
		ViewUtils.setWindowInsets(this);

		printerNameText = (TextView)findViewById(R.id.printer_name_text);
		printerNameEdit = (EditText)findViewById(R.id.printer_name_edit);
		clearPrinterNameButton = (Button)findViewById(R.id.clear_printer_name_btn);
		printerNameLayout = (FrameLayout)findViewById(R.id.printer_name_layout);
		printerEmailText = (TextView)findViewById(R.id.printer_email_text);
		printerEmailAddressEdit = (EditText)findViewById(R.id.printer_email_address_edit);
		clearPrinterEmailAddressButton = (Button)findViewById(R.id.clear_printer_email_address_btn);
		accessKeyText = (TextView)findViewById(R.id.access_key_text);
		accessKeyLayout = (FrameLayout)findViewById(R.id.access_key_layout);
		accessKeyEdit = (EditText)findViewById(R.id.access_key_edit);
		clearAccessKeyButton = (Button)findViewById(R.id.clear_access_key_btn);
		getprinterAdress = (LinearLayout)findViewById(R.id.get_mailadress);
		getprinterAdressLink = (LinearLayout)findViewById(R.id.rlPrinterSettings);


		// リスナ登録
		clearPrinterNameButton.setOnClickListener(this);
		clearPrinterEmailAddressButton.setOnClickListener(this);
		clearAccessKeyButton.setOnClickListener(this);
		getprinterAdressLink.setOnClickListener(this);
		mLocalTextWatcher = new LocalTextWatcher();
		printerEmailAddressEdit.addTextChangedListener(mLocalTextWatcher);

		// 表示ON/OFF設定のため他のレイアウトを不可視状態にします。
		printerNameText.setVisibility(View.GONE);
		printerNameLayout.setVisibility(View.GONE);
		accessKeyText.setVisibility(View.GONE);
		accessKeyLayout.setVisibility(View.GONE);

		// With no address extra the screen stays in new-registration mode: the name and key rows
		// stay hidden and a warning label is shown.
		Intent intent = getIntent();
		if (intent != null) {
			this.bundle = intent.getExtras();

			if (bundle != null) {
				this.printerEmailAddress = bundle.getString("PRINTER_EMAIL_ADDRESS");
				if (this.printerEmailAddress == null || this.printerEmailAddress.equals("")) {
					this.printerEmailAddress = "";
					printerEmailText.setText(R.string.epsonconnect_str_remote_print_email_address_warning);
				}
				printerEmailAddressEdit.setText(this.printerEmailAddress);
				oldPrinterEmailAddress = printerEmailAddress;

				// A non-empty address switches to edit mode: the title changes and any stored
				// record fills the name and key fields.
				if (!this.printerEmailAddress.equals("")) {
					EPPrinterManager printerMgr = new EPPrinterManager(ActivityPrinterSetting.this);
					EPPrinterInfo info = printerMgr.loadRemotePrinterInfo(this.printerEmailAddress);
					if (info != null) {
                        // Shows the user-defined name when one exists, otherwise the name stored
                        // for the printer.
                        this.printerName = (info.userDefName == null) ? info.printerName : info.userDefName;
                        printerNameEdit.setText(this.printerName);
						printerNameText.setVisibility(View.VISIBLE);
						printerNameLayout.setVisibility(View.VISIBLE);
						this.printerAccessKey = info.printerAccessKey;
						// The key row is revealed only when a key was stored; otherwise it stays
						// hidden until the service reports -1203.
						if (!this.printerAccessKey.equals("")) {
							accessKeyEdit.setText(this.printerAccessKey);
							accessKeyText.setVisibility(View.VISIBLE);
							accessKeyLayout.setVisibility(View.VISIBLE);
						}
						// The printer-address lookup link is hidden once a stored record is found.
						getprinterAdress.setVisibility(View.GONE);
					}
					printerEmailText.setText(R.string.epsonconnect_str_print_email);
					setTitle(getString(R.string.epsonconnect_str_edit_printer));
				}
			}
		}
	}

	/**
	 * The chosen item comes back through onItemSelected.
	 */
	private void showMailDomainSelectDialog() {
		String[] items = {MAIL_DOMAIN_NAME, MAIL_DOMAIN_CHINA};
		StringListSelectDialog.newInstance(items).show(getSupportFragmentManager(), DIALOG_TAG_DOMAIN_SELECT);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.clear_printer_name_btn) {
			this.mHandler.sendEmptyMessage(CLEAR_PRINTER_NAME);
		} else if (id == R.id.clear_printer_email_address_btn) {
			this.mHandler.sendEmptyMessage(CLEAR_EMAIL_ADDRESS);
		} else if (id == R.id.clear_access_key_btn) {
			this.mHandler.sendEmptyMessage(CLEAR_ACCESS_KEY);
		} else if (id == R.id.save_button) {
			Message msg = null;
			// The name is checked only while its row is visible, which happens only in edit mode
			// with a stored record.
			if (printerNameLayout.getVisibility() == View.VISIBLE) {
				this.printerName = printerNameEdit.getText().toString();
				if(this.printerName.length() <= 0) {
					msg = new Message();
					msg.what = SHOW_ERROR_MESSAGE;
					msg.arg1 = ERROR_PRINTER_NAME_EMPTY;
					this.mHandler.sendMessage(msg);
					return;
				} else if(this.printerName.length() > PRINTER_NAME_MAX_SIZE){
					msg = new Message();
					msg.what = SHOW_ERROR_MESSAGE;
					msg.arg1 = ERROR_PRINTER_NAME_OVER_MAX_LENGTH;
					this.mHandler.sendMessage(msg);
					return;
				}
			}
			this.printerEmailAddress = printerEmailAddressEdit.getText().toString();
			if(this.printerEmailAddress.length() <= 0) {
				msg = new Message();
				msg.what = SHOW_ERROR_MESSAGE;
				msg.arg1 = ERROR_PRINTER_EMAIL_ADDRESS_EMPTY;
				this.mHandler.sendMessage(msg);
				return;
			} else if(this.printerEmailAddress.length() > EMAIL_ADDRESS_MAX_SIZE) {
				msg = new Message();
				msg.what = SHOW_ERROR_MESSAGE;
				msg.arg1 = -1203;	// 不正なアクセスキーのエラーとして表示
				this.mHandler.sendMessage(msg);
				return;
			} else {
				// The duplicate check runs only when the address differs from the one the screen
				// opened with. Re-saving the same record therefore passes, while typing an address
				// that is already stored fails.
				if (!oldPrinterEmailAddress.equals(printerEmailAddress) && !isEnableRegistPrinter(printerEmailAddress)) {
					msg = new Message();
					msg.what = SHOW_ERROR_MESSAGE;
					msg.arg1 = ERROR_PRINTER_ALREADY_REGISTERED;
					this.mHandler.sendMessage(msg);
					return;
				}
			}
			this.printerAccessKey = accessKeyEdit.getText().toString();
			boolean isErrorPrinterAccessKey = false;
			// With the key row visible the key must be 6 to 32 characters; hidden, only more than
			// 32 is rejected. An empty key always passes the check at the next step: "abc" with
			// the row visible is rejected, "" is not.
			if(accessKeyLayout.getVisibility() == View.VISIBLE){
				if((this.printerAccessKey.length() < ACCESS_KEY_MIN_SIZE) || (this.printerAccessKey.length() > ACCESS_KEY_MAX_SIZE)) {
					isErrorPrinterAccessKey = true;
				}
			} else {
				if(this.printerAccessKey.length() > ACCESS_KEY_MAX_SIZE) {
					isErrorPrinterAccessKey = true;
				}
			}
			if (isErrorPrinterAccessKey && this.printerAccessKey.length() != 0) {
				msg = new Message();
				msg.what = SHOW_ERROR_MESSAGE;
				msg.arg1 = -1203;	// 不正なアクセスキー
				this.mHandler.sendMessage(msg);
				return;
			}
			this.mHandler.sendEmptyMessage(SAVE_DONE);
		} else if (id == R.id.rlPrinterSettings) {
			// Opens PrinterFinder with an empty PRINTER_NAME under REQUEST_CODE_PRINTER.
			Intent intent = new Intent(this, PrinterFinder.class);

			Bundle bundle = new Bundle();
			bundle.putString("PRINTER_NAME","");

            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_PRINTER);
		}
	}

	/**
	 * Called when the "Done" menu item is selected.
	 */
	void onDone(){
		// Repeats the save-button checks in onClick step by step, so a rule changed in one place
		// must also be changed in the other.
		Message msg = null;
		if (printerNameLayout.getVisibility() == View.VISIBLE) {
			this.printerName = printerNameEdit.getText().toString();
			if(this.printerName.length() <= 0) {
				msg = new Message();
				msg.what = SHOW_ERROR_MESSAGE;
				msg.arg1 = ERROR_PRINTER_NAME_EMPTY;
				this.mHandler.sendMessage(msg);
				return;
			} else if(this.printerName.length() > PRINTER_NAME_MAX_SIZE){
				msg = new Message();
				msg.what = SHOW_ERROR_MESSAGE;
				msg.arg1 = ERROR_PRINTER_NAME_OVER_MAX_LENGTH;
				this.mHandler.sendMessage(msg);
				return;
			}
		}
		this.printerEmailAddress = printerEmailAddressEdit.getText().toString();
		if(this.printerEmailAddress.length() <= 0) {
			msg = new Message();
			msg.what = SHOW_ERROR_MESSAGE;
			msg.arg1 = ERROR_PRINTER_EMAIL_ADDRESS_EMPTY;
			this.mHandler.sendMessage(msg);
			return;
		} else if(this.printerEmailAddress.length() > EMAIL_ADDRESS_MAX_SIZE) {
			msg = new Message();
			msg.what = SHOW_ERROR_MESSAGE;
			msg.arg1 = -1203;	// 不正なアクセスキーのエラーとして表示
			this.mHandler.sendMessage(msg);
			return;
		} else {
			if (!oldPrinterEmailAddress.equals(printerEmailAddress) && !isEnableRegistPrinter(printerEmailAddress)) {
				msg = new Message();
				msg.what = SHOW_ERROR_MESSAGE;
				msg.arg1 = ERROR_PRINTER_ALREADY_REGISTERED;
				this.mHandler.sendMessage(msg);
				return;
			}
		}
		this.printerAccessKey = accessKeyEdit.getText().toString();
		boolean isErrorPrinterAccessKey = false;
		if(accessKeyLayout.getVisibility() == View.VISIBLE){
			if((this.printerAccessKey.length() < ACCESS_KEY_MIN_SIZE) || (this.printerAccessKey.length() > ACCESS_KEY_MAX_SIZE)) {
				isErrorPrinterAccessKey = true;
			}
		} else {
			if(this.printerAccessKey.length() > ACCESS_KEY_MAX_SIZE) {
				isErrorPrinterAccessKey = true;
			}
		}
		if (isErrorPrinterAccessKey && this.printerAccessKey.length() != 0) {
			msg = new Message();
			msg.what = SHOW_ERROR_MESSAGE;
			msg.arg1 = -1203;	// 不正なアクセスキー
			this.mHandler.sendMessage(msg);
			return;
		}
		this.mHandler.sendEmptyMessage(SAVE_DONE);
	}

	@Override
	public void onBack(OnBackPressedCallback callback){
		// Ends with result code 18 and no extras, unlike the RESULT_OK path in the FINISH message.
		setResult(18);
		finish();
	}

	/**
	 * The progress dialog is created in onPreExecute and dismissed in onPostExecute; a false
	 * result leaves the screen open for correction.
	 */
	private class setRemotePrintTask extends RxAsynctask<Void, Void, Boolean> {
		WorkingDialog progress = null;

		@Override
		protected void onPreExecute() {
			this.progress = new WorkingDialog(context);
			this.progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean result = false;
			int status = 0;

			WiFiDirectManager.setPriorityToSimpleAP(ActivityPrinterSetting.this, false);

			// Status 0 means the registration succeeded; any other value ends the task with false.
			status = EpsonConnectAccess.registRemotePrinter(ActivityPrinterSetting.this, printerEmailAddress, printerAccessKey);
			// The first -1203 while the key row is hidden only reveals and focuses that row so the
			// user can enter a key and save again. A -1203 with the row already visible shows the
			// invalid-key dialog.
			if(status == -1203){	// 不正なアクセスキー
				Message msg = new Message();
				if(accessKeyLayout.getVisibility() != View.VISIBLE){
					msg = new Message();
					msg.what = UPDATE_ACCESSKEY_LAYOUT;
					msg.arg1 = View.VISIBLE;
					mHandler.sendMessage(msg);
				} else {
					msg.what = SHOW_ERROR_MESSAGE;
					msg.arg1 = status;
					mHandler.sendMessage(msg);
				}
				return result;
			} else if(status != 0){
				Message msg = new Message();
				msg.what = SHOW_ERROR_MESSAGE;
				msg.arg1 = status;
				mHandler.sendMessage(msg);
				return result;
			} else {
				// A null printer info still counts as success. In that case nothing is saved or
				// deleted and FINISH still runs.
				EpsonConnectAccess.RemotePrinterInfo remotePrinterInfo = EpsonConnectAccess.getPrinterInfo(ActivityPrinterSetting.this, printerEmailAddress, printerAccessKey);
				if (remotePrinterInfo != null) {
					// An old record is deleted only when editing (the old address is non-empty)
					// and the address was changed.
					if (!oldPrinterEmailAddress.equals("") && !oldPrinterEmailAddress.equals(printerEmailAddress)) {
						deletePrinterInfo(oldPrinterEmailAddress);
					}
					savePrinterInfo(remotePrinterInfo);
				}
				result = true;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(this.progress.isShowing()){
				this.progress.dismiss();
			}
			if(result){
				mHandler.sendEmptyMessage(FINISH);
			}
		}
	}

	/**
	 * Maps a status to a title and message. Statuses with a title use
	 * CustomTitleAlertDialogBuilder and the rest use a plain AlertDialog; both have a single OK
	 * button that does nothing.
	 */
	public void showErrorMessage(int status){
		String title = "";
		String message = "";

		switch (status) {
		case ERROR_GET_INFO_FROM_PRINTER:
			title = getString(R.string.epsonconnect_str_error_get_info_from_printer_title);
			message = getString(R.string.epsonconnect_str_error_get_info_from_printer);
			break;
		case ERROR_PRINTER_NAME_EMPTY:
			message = getString(R.string.epsonconnect_str_printer_name_error_empty);
			break;
		case ERROR_PRINTER_NAME_OVER_MAX_LENGTH:
			message = getString(R.string.epsonconnect_str_printer_name_error_over_max_length);
			break;
		case ERROR_PRINTER_EMAIL_ADDRESS_EMPTY:
			message = getString(R.string.epsonconnect_str_remote_print_email_address_warning);
			break;
		case -1209:
		case -1208:		// サーバビジー
			title = getString(R.string.ECC_ERR_SVR_BUSY_TITLE);
			// The status is shown in hex as a 32-bit two's complement value: -1208 becomes
			// "0XFFFFFB48".
			message = getString(R.string.ECC_ERR_SVR_BUSY) +
					"0X" + Integer.toHexString(status).toUpperCase() +
					getString(R.string.ECC_ERR_SVR_BUSY2);
			break;
		case -1100:		// 通信エラー
			title = getString(R.string.EC_ERR_COMM_ERROR_TITLE);
			message = getString(R.string.EC_ERR_COMM_ERROR);
			break;
		case NOT_SUPPORTED_REMOTE_PRINT:
			message = getString(R.string.epsonconnect_str_not_supported_remote_print);
			break;
		case ERROR_PRINTER_ALREADY_REGISTERED:
			message = getString(R.string.epsonconnect_str_remote_print_email_address_already_registered);
			break;
		case -1201:		// 未登録
			title = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED_TITLE);
			message = getString(R.string.ECC_ERR_SVR_NOT_REGISTERED);
			break;
		case -1202:		// 不正なリモート
			title = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID_TITLE);
			message = getString(R.string.ECC_ERR_SVR_REMOTE_INVALID);
			break;
		case -1203:		// 不正なアクセスキー
			title = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY_TITLE);
			message = getString(R.string.ECC_ERR_SVR_INVALID_ACCESSKEY);
			break;
		// Any unlisted status lands here, including SUPPORTED_REMOTE_PRINT.
		default:
			title = getString(R.string.ECC_ERR_SVR_GENERAL_TITLE);
			message = getString(R.string.ECC_ERR_SVR_GENERAL4);
			break;
		}

		// An empty title means the status is a local input error, shown without a title.
		if (title.length() > 0) {
			new CustomTitleAlertDialogBuilder(context)
				.setCancelable(false)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();

		} else {
			new AlertDialog.Builder(context)
				.setCancelable(false)
				.setMessage(message)
				.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
		}
	}

	/**
	 * True when no remote printer record is stored under this address.
	 */
	boolean isEnableRegistPrinter(String remotePrinter) {
		EPPrinterManager printerMgr = new EPPrinterManager(this);
		EPPrinterInfo info = printerMgr.loadRemotePrinterInfo(remotePrinter);
		return info == null;
	}

	/**
	 * Updates the record stored under the current address, or creates one. The printerName slot
	 * gets the device id, while the display name goes to userDefName.
	 */
	public void savePrinterInfo(EpsonConnectAccess.RemotePrinterInfo itemData) {
		EPPrinterManager printerMgr = new EPPrinterManager(this);
		EPPrinterInfo info = printerMgr.loadRemotePrinterInfo(this.printerEmailAddress);
		if(info == null){
			info = new EPPrinterInfo();
		}
		// An empty name falls back to the printer name from the service, or "" if the service gave
		// none.
		if(this.printerName.length() <= 0){	//プリンタ名指定なし
		    this.printerName = (itemData.mPrinterName == null) ?  "" : itemData.mPrinterName;	//プリンタ名称取得
		}
		info.printerName = itemData.mDeviceId;			//プリンタ名称(UI表示)::リモートID(WIFIプリンタ名(印刷設定の変更)に表示される
		info.printerID = "";							//プリンタID
		info.printerIP = "";							//プリンタIP
		info.printerSerialNo = itemData.mSerialNumber; 	// プリンタシリアルNo
		info.printerLocation = 2; // プリンタ接続場所(0:未設定1:ローカル2:インターネット)
		info.printerEmailAddress = this.printerEmailAddress;
		info.printerAccessKey = this.printerAccessKey;
		info.userDefName = this.printerName;
		printerMgr.saveRemotePrinterInfo(info);

		// 保存したプリンタ情報を呼び出し元に渡すためmMyPrinterを生成
		mMyPrinter = new MyPrinter(itemData.mDeviceId, "", "", itemData.mSerialNumber, printerEmailAddress);
	}

	/**
	 * Returns whatever deleteRemotePrinterInfo reports; the caller in the task ignores it.
	 */
	public boolean deletePrinterInfo(String remoteMailAddress) {
		EPPrinterManager printerMgr = new EPPrinterManager(this);
		return printerMgr.deleteRemotePrinterInfo(remoteMailAddress);
	}

	@Override
	public void onItemSelected(String mailDomain) {
		// Sets the skip flag first so the setText inside replaceMailDomainEditText is not handled
		// as typing.
		mLocalTextWatcher.skipNextInputConversion();
		replaceMailDomainEditText(deleteFirstAtMark(mailDomain));
	}

	private String getDefaultMailDomain() {
		if(guessIfMainlandChina()) {
			return MAIL_DOMAIN_CHINA;
		} else {
			return MAIL_DOMAIN_NAME;
		}
	}

	private boolean guessIfMainlandChina() {
		// Compares against the ISO 15924 code for Simplified Han. Locale.getScript() returns ""
		// when the locale has no script, so such locales fall back to the standard domain.
		return "Hans".equals(Locale.getDefault().getScript());
	}

	private void replaceMailDomainEditText(String  domain) {
		String email = printerEmailAddressEdit.getText().toString();
		String newEmail = replaceMailDomain(domain, email);
		printerEmailAddressEdit.setText(newEmail);
		printerEmailAddress = newEmail;
	}

	static String replaceMailDomain(String  domain, String email) {
		Pattern pat = Pattern.compile("@(.*)$");
		Matcher mat = pat.matcher(email);
		if(!mat.find()) {
			return email + '@' + domain;
		}
		return mat.replaceFirst("") + '@' + domain;
	}

	static String deleteFirstAtMark(String mailAddress) {
		// Removes at most one leading "@": "@x.com" gives "x.com", "@@x" gives "@x", and "x.com"
		// is unchanged.
		Pattern pat = Pattern.compile("^@?");
		Matcher mat = pat.matcher(mailAddress);
		return mat.replaceFirst("");
	}

	/**
	 * Three-state machine. NORMAL means the text had no "@" before the change, IGNORE means it
	 * already had one, and SKIP means the next onTextChanged comes from this class's own setText
	 * and must be passed over.
	 */
	private class LocalTextWatcher implements TextWatcher{
		private final int INPUT_STATUS_NORMAL = 0;
		private final int INPUT_STATUS_SKIP = 1;
		private final int INPUT_STATUS_IGNORE = 2;
		private int inputStatus = INPUT_STATUS_NORMAL;

		void skipNextInputConversion() {
			inputStatus = INPUT_STATUS_SKIP;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			String text = s.toString();
			// Takes the before-change text into account only when no skip is pending, so a pending
			// SKIP is never overwritten.
			if (inputStatus == INPUT_STATUS_NORMAL && text.contains("@")) {
				inputStatus = INPUT_STATUS_IGNORE;
			}
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = s.toString();
			switch (inputStatus) {
				case INPUT_STATUS_SKIP:
					inputStatus = INPUT_STATUS_NORMAL;
					break;
				default:
					// start points at the first inserted character. For deletions at the end start
					// equals the length, which falls to the else branch.
					if ((start < text.length()) && (text.charAt(start) == '@')) {
						// 既に"@"を含むアドレスに"@"が入力された場合は、入力された"@"を取り除く
						if (inputStatus == INPUT_STATUS_IGNORE) {
							// SKIP is set before setText because setText calls the watcher again;
							// the nested onTextChanged resets the state to NORMAL and then
							// setSelection puts the cursor where the "@" was.
							inputStatus = INPUT_STATUS_SKIP;
							printerEmailAddress = text.substring(0, start) + text.substring(start + 1);
							printerEmailAddressEdit.setText(printerEmailAddress);
							printerEmailAddressEdit.setSelection(start);
						} else if (inputStatus == INPUT_STATUS_NORMAL) {
							inputStatus = INPUT_STATUS_SKIP;
							// Typing "@" after "abc" gives "abc@" plus the default domain, then
							// opens the dialog so the user can choose the other domain.
							printerEmailAddress = text.substring(0, start + 1) + getDefaultMailDomain();
							printerEmailAddressEdit.setText(printerEmailAddress);
							showMailDomainSelectDialog();
						} else {
							inputStatus = INPUT_STATUS_NORMAL;
						}
					} else {
						// Any change that does not insert "@" resets to NORMAL, so the next
						// beforeTextChanged re-checks the text.
						inputStatus = INPUT_STATUS_NORMAL;
					}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EPLog.e("ActiviyPrinterSettings","onResume()");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Done item in this menu is routed to onDone by onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu_done, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuSettingsDone) {
			onDone();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
