/*
 * Activity that browses a remote storage account, with only Evernote wired in, either to pick a
 * file to fetch or to pick a folder for uploading the local files named in the intent. onCreate
 * checks the network, creates or reuses a static Evernote session, picks a list builder for the
 * "BROWSE_FOLDER_FOR" mode and calls buildElements, which either shows a sign-in prompt or
 * refreshes the list. The builders get mHandler, and its messages open and close progress, error,
 * login and upload dialogs or finish the activity. Login state lives in static flags shared with
 * the inner dialogs, so SetRelogin and mIsRelog have to be updated together.
 */
package epson.server.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.epson.iprint.storage.StorageSecureStore;
import com.evernote.client.conn.ApplicationInfo;
import com.evernote.client.oauth.android.AuthenticationResult;

import epson.common.Utils;
import epson.print.CommonDefine;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.server.builder.AbstractListBuilder;
import epson.server.builder.FileListBuilder;
import epson.server.builder.FileListUploadBuilder;
import epson.server.service.EvernoteSession;
import epson.server.utils.MyUtility;

import java.io.File;
import java.util.ArrayList;

public class FolderViewer extends Activity {
	private final int DOWNLOAD_DIALOG = 0;
	private final int UPLOAD_DIALOG = 1;
	
	/**
	 * Message codes handled by mHandler. They share one switch with FINISH_WHEN_LOGIN_FAIL and
	 * CREATE_DIALOG, so every value must stay distinct from those as well.
	 */
	private static final int FINISH = 16;
	private static final int CLOSE_OPENED_ERROR_DIALOG = 17;
	private static final int LOGIN_FAIL = 18;	
	
	private static final int PREPARE_UPLOAD = 5;
	private static final int UPLOADING = 6;
	private static final int UPLOAD_FINISH = 7;
	private static final int DOWNLOADING = 3;
	private static final int DOWNLOAD_FINISH = 4;
	private static final int DONT_SUPPORT_FILE_TYPE = 9;
	
	/**
	 * Handler code that starts sign-in again: OAuth for Evernote, the in-app login dialog for any
	 * other server.
	 */
	protected static final int FINISH_WHEN_LOGIN_FAIL = 0;
	
	/**
	 * Handler code for an error. arg1 carries the error code that picks the dialog text, and arg2
	 * an extra code; a non-zero arg2 gives the dialog's OK button a follow-up action.
	 */
	protected static final int CREATE_DIALOG = 1;

	// server and browse mode values carried in the intent
	private static final int EVERNOTE = 1;
	/**
	 * Values of the "BROWSE_FOLDER_FOR" extra. A missing extra means browsing to get a file.
	 */
	private static final int BROWSE_FILE_FOR_GET = 0;
	private static final int BROWSE_FOLDER_FOR_THE_FILE_FOR_UPLOAD = 1;

	private ViewGroup mLayout;
    private EditText mInputLoginName;
    private EditText mInputLoginPass;
	private AlertDialog mConfirmCancelDownUp;
	/**
	 * Static, so it outlives this instance. setListBuilder replaces it each time, and onDestroy
	 * notifies whichever builder is current.
	 */
	public static AbstractListBuilder mListBuilder;

	/**
	 * Read from the "ChosenSite" extra, which defaults to EVERNOTE. Every server-specific switch
	 * in this class keys on it.
	 */
	private int mSelectedServer;
	private int mGoal;
	/**
	 * Local file paths to upload, taken from the "SAVING_FILE_PATH" extra. In upload mode,
	 * setListBuilder iterates it and UploadDialog reads entry 0, so it has to be present and
	 * non-empty there.
	 */
	protected ArrayList<String> mSaveFilePath;
	
	private String mServerName = null;
	/**
	 * Static Evernote login flag, refreshed from the session by isRelogin and overwritten by
	 * SetRelogin.
	 */
	private static Boolean m_EvernoteLogined = false;
	
	/**
	 * Static flag. When true, buildElements refreshes the list directly instead of showing the
	 * sign-in prompt.
	 */
	private static Boolean mIsRelog = false;
	private boolean mIsDestroy = false;
	/**
	 * Set when the login dialog is left with Back. After a login error, it stops the next login
	 * dialog from prefilling stored credentials.
	 */
	private boolean mIsPressBack = false;
	/**
	 * Marks a login retry after a failure, so the login dialog prefills only the username.
	 */
	private boolean mIsLoginError = false;
	private boolean mBrowseForGet = false;
	/**
	 * Set by CREATE_DIALOG and cleared by UPLOADING. UPLOAD_FINISH returns RESULT_OK and finishes
	 * only while it is false.
	 */
	private boolean mIsErrors = false;
	
	/**
	 * Created once in onCreate and then reused by later instances of this activity, because it is
	 * static.
	 */
	public static EvernoteSession everNoteSession = null;
	/**
	 * Counts CREATE_DIALOG messages since the last error-dialog OK. Only the first one shows a
	 * dialog, so a burst of errors produces a single popup.
	 */
	private int count = 0;
	
	/**
	 * Created during field initialisation, so it posts to the thread that constructs the activity,
	 * the main thread, where dialogs and views may be touched.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		// Kept across messages so that later messages can dismiss the dialogs opened by earlier
		// ones.
		Dialog errorDialog;
		DownloadUploadDialog downUpDialog;

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case FINISH:
					finish();
					break;
				
				// A login dialog opened here has mIsLoginError set. Its onCreate then prefills
				// only the stored username, not the password.
				case FINISH_WHEN_LOGIN_FAIL:
					switch (mSelectedServer) {
					case EVERNOTE:
						everNoteSession.logOut();
						everNoteSession.authenticate(getBaseContext());
						break;
					default:
						Dialog login = new LogInDialog(FolderViewer.this, android.R.style.Theme_Translucent_NoTitleBar);
						mIsLoginError = true;
						try {
							login.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					}
					break;

				case CLOSE_OPENED_ERROR_DIALOG:
					if (errorDialog != null) {
						if (errorDialog.isShowing()) {
							try {
								errorDialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
					
				case LOGIN_FAIL:
					try {
						Utils.makeMessageBox(FolderViewer.this, getString(R.string.str_log_in_failed), getString(R.string.str_ok)).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					break;					

				// Hides the list spinner and opens the download progress dialog, which has a
				// Cancel button.
				case DOWNLOADING:
					findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
					downUpDialog = new DownloadUploadDialog(FolderViewer.this,
							android.R.style.Theme_Translucent_NoTitleBar, DOWNLOADING_CASE);
					try {
						downUpDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				// Closes the cancel confirmation first, if it is still open, so it cannot act on a
				// download that has already ended.
				case DOWNLOAD_FINISH:
					if ((mConfirmCancelDownUp != null)&&(mConfirmCancelDownUp.isShowing())) {
						mConfirmCancelDownUp.cancel();
					}
					if ((downUpDialog != null) && (downUpDialog.isShowing())) {
						try {
							downUpDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;

				// Opens the dialog that asks for the upload file name and type.
				case PREPARE_UPLOAD:
					Dialog uploadDialog = new UploadDialog(FolderViewer.this, android.R.style.Theme_Translucent_NoTitleBar);
					try {
						uploadDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				// Clears the error flag at the start of each upload, so only errors that arrive
				// during this upload block the RESULT_OK finish.
				case UPLOADING:
					mIsErrors = false;
					findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
					downUpDialog = new DownloadUploadDialog(FolderViewer.this,
							android.R.style.Theme_Translucent_NoTitleBar, UPLOADING_CASE);
					try {
						downUpDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case UPLOAD_FINISH:
					try {
						if ((downUpDialog != null) && (downUpDialog.isShowing())) {
							downUpDialog.dismiss();
						}
						// Returns the original intent as the result. The caller gets RESULT_OK
						// only when no CREATE_DIALOG arrived since UPLOADING.
						if(!mIsErrors){
							Intent _intent = getIntent();
							setResult(RESULT_OK, _intent);
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				// Example: two errors arrive before the user taps OK. count goes to 1, and that
				// dialog is shown. count then goes to 2, so the second dialog is built but never
				// shown.
				case CREATE_DIALOG:
					count ++;
					mIsErrors = true;
					final int errorCode = msg.arg1;
					EPLog.e("FolderViewer::handleMessage", "CREATE_DIALOG::" + errorCode + "::" + msg.arg2);
					
					// A non-zero arg2 becomes the dialog's extra code and enables its OK-button
					// follow-up. A zero arg2 makes a plain dialog.
					if(msg.arg2 != 0){
						errorDialog = new ErrorDialog(FolderViewer.this, android.R.style.Theme_Translucent_NoTitleBar, errorCode, msg.arg2, true);	
					}				
					else{
						errorDialog = new ErrorDialog(FolderViewer.this, android.R.style.Theme_Translucent_NoTitleBar, errorCode, 0, false);
					}
					
					// Closes any progress dialog so the error dialog is not shown behind it.
					if((downUpDialog != null) && (downUpDialog.isShowing())){
						downUpDialog.dismiss();
					}
					
					try {
						if(errorDialog.isShowing() && errorDialog != null){
						}else if( count == 1){
							errorDialog.show();
						}	
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
					
				case DONT_SUPPORT_FILE_TYPE:
					EPLog.e("FolderViewer::handleMessage", "DONT_SUPPORT_FILE_TYPE::");

					try {
						Utils.makeMessageBox(FolderViewer.this, getString(R.string.error), 
								getString(R.string.str_donot_support), getString(R.string.str_ok)).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
			// Returning false lets Handler.handleMessage run as well, which does nothing by
			// default.
			return false;
		}
	});

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		EPLog.i("FolderViewer", "onCreate");
		// Set up before any login dialog calls getSharedSecureStore to save credentials.
		StorageSecureStore.initSharedSecureStore(getApplicationContext());

		if (!epson.print.Util.Utils.getInstance().isNetworkAvailable(getBaseContext())){
		     final AlertDialog alertDialog = new AlertDialog.Builder(this).create();  
		     alertDialog.setTitle(R.string.unknow_error_title);	    
		     // Not cancellable, so Back cannot leave a screen with no content. The key listener
		     // additionally consumes the search key.
		     alertDialog.setCancelable(false);
	         alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        	 
	           	@Override
	        	 public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent event) {
	           		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
	        			return true;
	           		}
	     				return false;
	           	}
	         });
	         alertDialog.setMessage(getString(R.string.unknow_error_mes));  
	         alertDialog.setButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {  
	     		@Override  
	     		public void onClick(DialogInterface dialog, int which) {
	     			alertDialog.dismiss();
					Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
					mHandler.sendEmptyMessage(FolderViewer.FINISH);
	     		}  
	         });        
	         alertDialog.show();
		} else {
			mSelectedServer = this.getIntent().getIntExtra("ChosenSite", EVERNOTE);
			
			switch (mSelectedServer) {
				case EVERNOTE:
					EPLog.i("FolderViewer", "EverNote");
					// Built only when no earlier instance has made one. A previously saved
					// authentication result gives a session that is already signed in.
					if (everNoteSession == null) {
						try {
							PackageInfo packageInfo = getBaseContext().getPackageManager().
									getPackageInfo(getBaseContext().getPackageName(), 0);
							final ApplicationInfo info = new ApplicationInfo("YOUR_EVERNOTE_CONSUMER_KEY", 
									"YOUR_EVERNOTE_CONSUMER_SECRET", 
									"www.evernote.com",
									getBaseContext().getString(R.string.app_name), 
									packageInfo.versionName);
							
							AuthenticationResult authResultEvernote = EvernoteSession.loadAuthenticationResult();
							
							if (authResultEvernote != null) {
								everNoteSession = new EvernoteSession(info, authResultEvernote, new File(CommonDefine.DEFAULT_TEMP_FOLDER));
							} else {
								everNoteSession = new EvernoteSession(info, new File(CommonDefine.DEFAULT_TEMP_FOLDER));
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
			}

			// BROWSE_FILE_FOR_GET is the default, so the upload layout is used only when the
			// caller asks for it.
			mGoal = this.getIntent().getIntExtra("BROWSE_FOLDER_FOR", BROWSE_FILE_FOR_GET);
			mSaveFilePath = this.getIntent().getStringArrayListExtra("SAVING_FILE_PATH");

			// setListBuilder must run first: buildElements and setContentView both use the mLayout
			// it inflates. An exception from buildElements is only logged, so the layout is still
			// set.
			this.setListBuilder();
			try {
				buildElements();
			} catch (Exception e) {
				e.printStackTrace();
			}
			setContentView(mLayout);
		}
	}

	/**
	 * Inflates the layout for the current mode, creates the matching builder on the shared
	 * handler, then points the builder at the selected server. In upload mode it also shows the
	 * total size of the files to upload.
	 */
	private void setListBuilder() {
		switch (mGoal) {
			case BROWSE_FILE_FOR_GET:
				mLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.folder_content_layout, null);
				mBrowseForGet = true;
				mListBuilder = new FileListBuilder(getBaseContext(), mLayout, mHandler, mBrowseForGet);
				break;

			case BROWSE_FOLDER_FOR_THE_FILE_FOR_UPLOAD:
				mLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.folder_content_layout_for_upload, null);
				mBrowseForGet = false;
				Long fileSizeInByte = 0L;	
				
				for(String file: mSaveFilePath){
					File fileAttachment = new File(file);
					fileSizeInByte += fileAttachment.length();	
				}
				// Example: two files of 300,000 and 400,000 bytes sum to 700,000. Long division by
				// 1024 gives 683, which is over 500, so 683/1024 ≈ 0.667 goes to mathRound with 2
				// and is shown in MB.
				float fileSizeInKb = fileSizeInByte / 1024;
	
				if(fileSizeInKb > 500){
					((TextView) mLayout.findViewById(R.id.file_size)).setText(
							MyUtility.mathRound(fileSizeInKb/1024, 2) + "MB");
				}
				else{
					((TextView) mLayout.findViewById(R.id.file_size)).setText(
							MyUtility.mathRound(fileSizeInKb, 2) + "KB");
				}

				mListBuilder = new FileListUploadBuilder(getBaseContext(), mLayout, mHandler, mSaveFilePath, mBrowseForGet);
				break;

			// Any other mode inflates nothing and keeps whatever builder the static field already
			// holds.
			default:
				break;
		}
		mListBuilder.setResource(mSelectedServer);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EPLog.i("FolderViewer", "onResume");
		boolean bLoginEvernote = false;

		epson.print.Util.Utils delUtil = new epson.print.Util.Utils();
		delUtil.deleteTempFoler(CommonDefine.EPSONIPRINT_DOWNLOAD_FOLDER);
		switch (mSelectedServer) {
			case EVERNOTE:
				bLoginEvernote = everNoteSession.isLoggedIn();
				if (everNoteSession.completeAuthentication()) {
					if (!bLoginEvernote && everNoteSession.isLoggedIn()) {
						EPLog.i("FolderViewer", "onResume Success Login Evernote");
						everNoteSession.saveAuthenticationResult();
						buildElements();
					}
				} else {
					EPLog.i("FolderViewer", "onResume Failed Login Evernote");
					everNoteSession.logOut();
					MyUtility.resetAutoLoginFlag(getBaseContext(),
							EVERNOTE);			
					buildElements();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EPLog.i("FolderViewer", "onDestroy");
		mIsDestroy = true;
		if (mListBuilder != null) {
			mListBuilder.notifyDestroyed();
		}
	}

	/**
	 * Refreshes the static Evernote flag from the live session and returns it. For any other
	 * server it returns false without touching the flags.
	 */
	protected Boolean isRelogin(int nSelectedServer){
		Boolean ret = false;
		
		switch (nSelectedServer) {
			case EVERNOTE:
				m_EvernoteLogined = everNoteSession.isLoggedIn();
				ret = m_EvernoteLogined;
				break;
			default:
				break;
		}
		return ret;
	}
	/**
	 * Only EVERNOTE has a flag; for other servers the call does nothing.
	 */
	public static void SetRelogin(int nSelectedServer, Boolean isRelogin) {
		switch (nSelectedServer) {
			case EVERNOTE:
				m_EvernoteLogined = isRelogin;
				break;
			default:
				break;
		}
	}

	/**
	 * Sets the title and builds the list. It then takes one of three paths: auto-login not allowed
	 * and no relog means a sign-in prompt whose button posts FINISH_WHEN_LOGIN_FAIL; relog means
	 * an immediate refresh; otherwise Evernote is signed out and sent to authenticate, while other
	 * servers refresh and are marked as logged in.
	 */
	public void buildElements() {
		switch (mSelectedServer) {
			case EVERNOTE:
				mServerName = getString(R.string.evernote);
				break;
			default:
				break;
		}
		((TextView) mLayout.findViewById(R.id.title_name)).setText(mServerName);
		
		mListBuilder.build();

		// Must follow build, so the branch below sees the current session state.
		mIsRelog = isRelogin(mSelectedServer);
		
		EPLog.i("buildElements", "mIsRelog = " + mIsRelog);
		
		// In upload mode the save button starts disabled and grey.
		if (mGoal == BROWSE_FOLDER_FOR_THE_FILE_FOR_UPLOAD) {
			mLayout.findViewById(R.id.upload_file_name_file_type_section).setVisibility(View.GONE);
			mLayout.findViewById(R.id.save_section).setVisibility(View.VISIBLE);
			mLayout.findViewById(R.id.save_button).setEnabled(false);
			((Button) mLayout.findViewById(R.id.save_button)).setTextColor(Color.GRAY);
		}

		// Clears the auto-login flag and the relog flag together, so a later resume or back press
		// sees the account as signed out.
		if (!MyUtility.canAutoLogin(getBaseContext(), mSelectedServer) && !mIsRelog) { 
			MyUtility.resetAutoLoginFlag(getBaseContext(), mSelectedServer);
			SetRelogin(mSelectedServer, false);
			
			TextView signInRequest = (TextView) mLayout.findViewById(android.R.id.empty);
			signInRequest.setText(getString(R.string.sign_in_request));
			signInRequest.setTypeface(null, Typeface.BOLD);
			signInRequest.setTextSize(18);
			signInRequest.setVisibility(View.VISIBLE);
			
			mLayout.findViewById(android.R.id.list).setVisibility(View.GONE);
			mLayout.findViewById(android.R.id.progress).setVisibility(View.GONE);

			Button title_right_button = (Button) mLayout.findViewById(R.id.title_right_button);
			title_right_button.setText(getString(R.string.sign_in_btn_label));
			title_right_button.setEnabled(true);
			title_right_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click that arrives after onDestroy is ignored.
					if (!mIsDestroy) {
						mHandler.sendEmptyMessage(FINISH_WHEN_LOGIN_FAIL);
					}
				}
			});
			
			if (mGoal == BROWSE_FILE_FOR_GET) {
				mLayout.findViewById(R.id.divider_sever).setVisibility(View.GONE);
			}
		} else {
			EPLog.i("buildElements()","mListBuilder.refresh()");
			if (mIsRelog) {			
				mListBuilder.refresh();
				if (mGoal == BROWSE_FILE_FOR_GET) {
					mLayout.findViewById(R.id.divider_sever).setVisibility(View.GONE);
				}							
			} else {
				// Auto-login is allowed but there is no session yet. For Evernote this starts
				// OAuth again, and onResume picks up the result when the activity returns.
				switch (mSelectedServer) {
					case EVERNOTE:						
						everNoteSession.logOut();
						everNoteSession.authenticate(getBaseContext());
						break;
					default:
						mListBuilder.refresh();	
						SetRelogin(mSelectedServer, true);
						
						if (mGoal == BROWSE_FILE_FOR_GET) {
							mLayout.findViewById(R.id.divider_sever).setVisibility(View.GONE);
						}
						break;
				}
			}
		}	
	}

	/**
	 * Rebuilds the screen in the same order as onCreate: builder and layout first, then elements,
	 * then the content view.
	 */
	protected void refreshServer() {
		setListBuilder();
		try {
			buildElements();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setContentView(mLayout);
	}
	
	@Override
	public void onBackPressed() {
		EPLog.i("FolderViewer ", "(onBackPressed)");
		
		if (mGoal == BROWSE_FILE_FOR_GET && (MyUtility.canAutoLogin(getBaseContext(), mSelectedServer) || mIsRelog)) {
			EPLog.e("FolderViewer", "...Back activity................");
			
			try {
				((FileListBuilder) mListBuilder).handleBackPress();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Static, so other classes can mark the account signed out without an instance.
	 */
	public static void resetIsRelog(int nSelectedServer) {
		SetRelogin(nSelectedServer, false);
		EPLog.i("resetIsRelog", "mIsRelog = false");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		EPLog.i("onActivityResult", "IN");
	}
	
	/*********************************************
	 * *
	 * POP-UPS DIALOG AT HERE *
	 * *
	 *********************************************/

	/*
	 * error dialog
	 */
	private class ErrorDialog extends Dialog {

		/**
		 * Picks the title and message in onCreate. Codes outside 0–4 and 16 leave the layout's own
		 * text.
		 */
		private int mErrorCode;
		private int mExtraCode;

		/**
		 * When true, the OK button runs the follow-up chosen by mExtraCode.
		 */
		private boolean mIsCloseDialog;

		public ErrorDialog(Context context, int theme, int errorCode, int extraCode, boolean isCloseDialog) {
			super(context, theme);
			mErrorCode = errorCode;
			mIsCloseDialog = isCloseDialog;
			mExtraCode = extraCode;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);

			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.my_dialog_layout, null);

			switch (mErrorCode) {
			case 0:
				((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.authenticate_error_title));
				((TextView) view.findViewById(R.id.dialog_content)).setText(getString(R.string.authenticate_error_mes));
				break;

			case 1:
				((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.download_error_title));
				((TextView) view.findViewById(R.id.dialog_content)).setText(getString(R.string.download_error_mes));
				break;

			case 2:
				((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.upload_error_title));
				((TextView) view.findViewById(R.id.dialog_content)).setText(getString(R.string.upload_error_mes));
				break;

			case 3:
				((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.error));
				((TextView) view.findViewById(R.id.dialog_content)).setText(getString(R.string.network_error_mes));
				break;
				
			case 4:
				((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.upload_error_title));
				((TextView) view.findViewById(R.id.dialog_content)).setText(getString(R.string.str_error_Filename));
				break;
			case 16:
				((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.unknow_error_title));
				((TextView) view.findViewById(R.id.dialog_content)).setText(getString(R.string.unknow_error_mes));
				break;
			default:
				break;
			}
			
			((Button) view.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					// Resetting count lets the next CREATE_DIALOG show a dialog again.
					count = 0;
					if (mIsCloseDialog) {
						// Extra code 21 clears the relog flag and restarts sign-in as a login
						// retry. Extra code 3 posts UPLOAD_FINISH, which closes the progress
						// dialog and finishes only if mIsErrors is false.
						if(mExtraCode == 21){
							
							// display login dialog
							SetRelogin(mSelectedServer, false);
							mIsLoginError = true;
							mHandler.sendEmptyMessage(FINISH_WHEN_LOGIN_FAIL);
						}
						if(mExtraCode == 3){
							mHandler.sendEmptyMessage(UPLOAD_FINISH);
						}
					}
				}
			});

			setContentView(view);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = false;
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_SEARCH)) {
				result = true;
			}
			return result;
		}
	}

	/**
	 * Collects a username and password, saves them in the secure store under per-server keys, then
	 * calls buildElements so the outer screen reloads. It prefills stored credentials when the
	 * account was marked as relogging.
	 */
	private class LogInDialog extends Dialog {

		private String mPasswordKey = null;
		private String mUsernameKey = null;
		private View view;

		public LogInDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			view = getLayoutInflater().inflate(R.layout.login_screen_layout, null);
		    setContentView(view);

			// Reads the activity's intent, because the dialog has none of its own.
			int chosenSite = getIntent().getIntExtra("ChosenSite", EVERNOTE);

			switch (chosenSite) {
				case EVERNOTE:
					// Keys for the secure store. Any other server leaves them null.
					mUsernameKey = "FolderViewer.EVERNOTE_USERNAME";
					mPasswordKey = "FolderViewer.EVERNOTE_PASSWORD";
					break;
				default:
					break;
			}

			((TextView) view.findViewById(R.id.title_name)).setText(mServerName);
			((Button) view.findViewById(R.id.title_right_button)).setText(getString(R.string.sign_in_btn_label));
			
			((Button) view.findViewById(R.id.title_right_button)).setOnClickListener(new View.OnClickListener() {
				// Marks the account as relogging before buildElements, so the rebuild refreshes
				// the list instead of showing the sign-in prompt again. OVERWRITE_IF_EXIST
				// replaces earlier credentials.
				@Override
				public void onClick(View v) {
					int chosenSite = getIntent().getIntExtra("ChosenSite", EVERNOTE);
					SetRelogin(chosenSite, true);
					mIsRelog = true;
					mIsLoginError = false;
					EPLog.i("LoginDialog (onclick)", "mIsRelog = " + String.valueOf(mIsRelog));
					
					String username = ((EditText) findViewById(R.id.login_username_content)).getText().toString();
					String password = ((EditText) findViewById(R.id.login_password_content)).getText().toString();
					StorageSecureStore store = StorageSecureStore.getSharedSecureStore();
					store.put(mUsernameKey, username,
							StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
					store.put(mPasswordKey, password,
							StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
					
					if (mGoal == BROWSE_FOLDER_FOR_THE_FILE_FOR_UPLOAD) {
						mLayout.findViewById(R.id.save_button).setEnabled(false);
						((Button) mLayout.findViewById(R.id.save_button)).setTextColor(Color.GRAY);
					}
					buildElements();
					LogInDialog.this.dismiss();
				}
			});

			mInputLoginName = ((EditText) view.findViewById(R.id.login_username_content));
			mInputLoginName.setOnFocusChangeListener(new View.OnFocusChangeListener() {  
	    		@Override  
	    		public void onFocusChange(View v, boolean hasFocus) {  
	    		    // Moves the caret back to the start when the field loses focus.
	    		    if (!hasFocus) { 
	    		    	mInputLoginName.extendSelection(0);
	    		    	mInputLoginName.setSelection(0);
	    		    }
	            }  
	       });  
			
			mInputLoginPass = ((EditText) view.findViewById(R.id.login_password_content));
			
			mInputLoginName.addTextChangedListener(new TextWatcher(){
			    @Override
			    public void onTextChanged(CharSequence s, int start,int before, int count){	
			    }

			    @Override  
			    public void beforeTextChanged(CharSequence s, int start,int count, int after){
			    } 

			    @Override  
			    public void afterTextChanged(Editable s){
			    	// Each field's clear button is visible only while that field has text.
			    	if(mInputLoginName.getText().toString().length() > 0){
			    		view.findViewById(R.id.clear_id_btn).setVisibility(View.VISIBLE);
			    	}
			    	else{
			    		view.findViewById(R.id.clear_id_btn).setVisibility(View.GONE);
			    	}
			    }
			});

			mInputLoginPass.addTextChangedListener(new TextWatcher(){
			    @Override
			    public void onTextChanged(CharSequence s, int start,int before, int count){	
			    }

			    @Override  
			    public void beforeTextChanged(CharSequence s, int start,int count, int after){
			    } 

			    @Override  
			    public void afterTextChanged(Editable s){
			    	if(mInputLoginPass.getText().toString().length() > 0){
			    		view.findViewById(R.id.clear_password_btn).setVisibility(View.VISIBLE);
			    	}
			    	else{
			    		view.findViewById(R.id.clear_password_btn).setVisibility(View.GONE);
			    	}
			    }
			});
			
			view.findViewById(R.id.clear_id_btn).setOnClickListener(new View.OnClickListener(){			
				@Override
				public void onClick(View v) {
					mInputLoginName.getText().clear();					
				}	
			});
			
			view.findViewById(R.id.clear_password_btn).setOnClickListener(new View.OnClickListener(){			
				@Override
				public void onClick(View v) {
					mInputLoginPass.getText().clear();
				}	
			});
			
			// Re-reads the login flag so the prefill check below uses the session's current state.
			mIsRelog = isRelogin(chosenSite);
			
			EPLog.i("LoginDialog", "mIsRelog = " + String.valueOf(mIsRelog));		
			
			// Same as mIsRelog && (!mIsLoginError || !mIsPressBack). Prefill happens only for an
			// account marked as relogging, and after a login error only if the user has not backed
			// out of a login dialog.
			if (mIsRelog && !mIsLoginError || (mIsRelog && !mIsPressBack&& mIsLoginError)) {
				String username, password;
				String authenticate = "";
				
				if (mIsRelog) {
					mHandler.sendEmptyMessage(LOGIN_FAIL);
				}
				// Expects "username password" split at the first space. Example: "user1 pass word"
				// gives "user1" and "pass word". The string must contain a space, since indexOf
				// returns -1 otherwise and substring(0, -1) throws.
				authenticate = MyUtility.authenticate(FolderViewer.this, mSelectedServer);
				username = authenticate.substring(0, authenticate.indexOf(" "));
				password = authenticate.substring(authenticate.indexOf(" ") + 1);
				
				// The literal text "null" in either part means nothing is stored, so the fields
				// stay empty.
				if (!username.equals("null") && !password.equals("null")) {
					// After a login error, only the username is refilled from
					// MyUtility.authenticateUsename and the password is left blank.
					if(mIsLoginError){
						username = MyUtility.authenticateUsename(FolderViewer.this, mSelectedServer);
						mInputLoginName.setText(username);
					}else{
						mInputLoginPass.setText(password);
						mInputLoginName.setText(username);
					}	
				}
			}	
		}

		@Override
		protected void onStop() {
			super.onStop();

			String username = ((EditText) findViewById(R.id.login_username_content)).getText().toString();
			String password = ((EditText) findViewById(R.id.login_password_content)).getText().toString();
			StorageSecureStore store = StorageSecureStore.getSharedSecureStore();
			store.put(mUsernameKey, username, StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
			store.put(mPasswordKey, password, StorageSecureStore.EXEC_MODE.OVERWRITE_IF_EXIST);
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = false;
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_SEARCH)) {

				result = true;

			} else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
				EPLog.i("LoginDialog", "onKeyDown = KEYCODE_BACK");
				result = super.onKeyDown(keyCode, event);
			}
			return result;
		}
	
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			SetRelogin(mSelectedServer, false);
			mIsRelog = false;	
			
			EPLog.i("LoginDialog (onBackPressed)", "mIsRelog = " + String.valueOf(mIsRelog));
		
			((TextView) mLayout.findViewById(android.R.id.empty)).setText(getString(R.string.sign_in_request));
			((TextView) mLayout.findViewById(android.R.id.empty)).setTypeface(null,	Typeface.BOLD);
			((TextView) mLayout.findViewById(android.R.id.empty)).setTextSize(18);
			((TextView) mLayout.findViewById(android.R.id.empty)).setVisibility(View.VISIBLE);
			mLayout.findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
			
			if (mGoal == BROWSE_FOLDER_FOR_THE_FILE_FOR_UPLOAD) {
				mLayout.findViewById(R.id.upload_file_name_file_type_section).setVisibility(View.INVISIBLE);
				mLayout.findViewById(R.id.save_button).setEnabled(false);
				((Button) mLayout.findViewById(R.id.save_button)).setTextColor(Color.GRAY);
			}
			mLayout.findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);

			((Button) mLayout.findViewById(R.id.title_right_button)).setText(getString(R.string.sign_in_btn_label));
			((Button) mLayout.findViewById(R.id.title_right_button)).setEnabled(true);
			((Button) mLayout.findViewById(R.id.title_right_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!mIsDestroy) {
						mHandler.sendEmptyMessage(FINISH_WHEN_LOGIN_FAIL);
					}
				}
			});
			
			// Remembered so that a later login dialog opened after an error does not prefill
			// credentials.
			mIsPressBack = true;
			if(!mInputLoginPass.equals("") && !mInputLoginName.equals("")){
				mInputLoginPass.getText().clear();
				mInputLoginName.getText().clear();
			}
		}
	}

	/**
	 * Modes for DownloadUploadDialog, passed by the DOWNLOADING and UPLOADING handler cases.
	 */
	private static final int DOWNLOADING_CASE = 0;
	private static final int UPLOADING_CASE = 1;

	/**
	 * Progress popup. An upload uses a simplified layout with no buttons. A download uses the full
	 * layout with a progress bar and a Cancel button that asks for confirmation before notifying
	 * the builder.
	 */
	private class DownloadUploadDialog extends Dialog {

		private int mCase;

		public DownloadUploadDialog(Context context, int theme, int downOrUp) {
			super(context, theme);
			mCase = downOrUp;
		}
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			View view;
			if(mCase == UPLOADING_CASE){
				view = getLayoutInflater().inflate(R.layout.my_dialog_layout_simplify, null);
				TextView downNotification = (TextView) view.findViewById(R.id.uloading_notification);
				if(mSelectedServer == EVERNOTE){

					if(mCase != UPLOADING_CASE){
						downNotification.setText(R.string.downloading_notification);
					}
				}
			}else{
				view = getLayoutInflater().inflate(R.layout.my_dialog_layout, null);
				view.findViewById(R.id.download_upload_progress).setVisibility(View.VISIBLE);
				view.findViewById(R.id.ok).setEnabled(true);
				
				switch (mCase) {
				case DOWNLOADING_CASE:
					((TextView) view.findViewById(R.id.dialog_title)).setText(getString(R.string.downloading_dialog_title));
					((TextView) view.findViewById(R.id.dialog_content)).setText(FolderViewer.this.getString(R.string.downloading_notification));
				
					((Button) view.findViewById(R.id.ok)).setText(getString(R.string.str_cancel));
					((Button) view.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(FolderViewer.this);
							builder.setMessage(R.string.str_msg_scan_cancel).setCancelable(false)
									.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
										// Shows a cancelling message and disables Cancel so it
										// cannot be pressed twice. The dialog itself stays open
										// until DOWNLOAD_FINISH closes it.
										public void onClick(final DialogInterface dialog, final int id) {
											((TextView) view.findViewById(R.id.dialog_content)).setText(R.string.EPS_PRNST_CANCELLING_TITLE);
											view.findViewById(R.id.ok).setEnabled(false);
											mListBuilder.notifyCanceledByUser();
											dialog.cancel();
										}
									}).setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
										public void onClick(final DialogInterface dialog, final int id) {
											dialog.cancel();
										}
									});
							// Kept in a field so DOWNLOAD_FINISH can close the confirmation if the
							// download ends while it is open.
							mConfirmCancelDownUp = builder.create();
							mConfirmCancelDownUp.setOnKeyListener(new DialogInterface.OnKeyListener() {
				        		 
				            	@Override
				        		 public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent event) {
				            		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
				         		return true;
				            	}
				     				return false;
				            	}
				          });
							try {
								mConfirmCancelDownUp.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					});
					break;
				default:
					break;
				}
			}
			setContentView(view);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = false;
			// Consumes the search key so it cannot interrupt the transfer.
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_SEARCH)) {
				result = true;
			}
			return result;
		}

		// back is ignored while downloading or uploading
		@Override
		public void onBackPressed() {
			EPLog.i("FolderViewer", "user press back..");
		}
	}

	/**
	 * Asks for the upload file name and type, then hands them to FileListUploadBuilder and
	 * rebuilds the outer screen. The type starts as "jpeg", and the name starts as the last path
	 * segment of the first file to upload.
	 */
	private class UploadDialog extends Dialog implements RadioGroup.OnCheckedChangeListener {

		private String fileType; // pdf and jpeg

		public UploadDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			final View view = getLayoutInflater().inflate(R.layout.upload_dialog, null);
			setContentView(view);
			
			final RadioGroup chooseFileType = (RadioGroup) view.findViewById(R.id.file_type_for_upload);
			chooseFileType.check(R.id.jpeg_type);
			fileType = "jpeg";
			chooseFileType.setOnCheckedChangeListener(this);

			((TextView) view.findViewById(R.id.title_name)).setText(mServerName);

			final EditText newFileName = (EditText) view.findViewById(R.id.upload_dialog_file_name);
			String displayFileName = mSaveFilePath.get(0);
			// Example: "/sdcard/x/photo.jpg" becomes "photo.jpg". A path with no '/' gives
			// lastIndexOf -1, so the whole string is kept.
			displayFileName = displayFileName.substring(displayFileName.lastIndexOf('/') + 1);
			newFileName.setText(displayFileName);

			((Button) view.findViewById(R.id.title_left_button)).setText(getString(R.string.str_save));
			((Button) view.findViewById(R.id.title_right_button)).setText(getString(R.string.sign_out_btn_label));
			((Button) view.findViewById(R.id.save_button)).setText(getString(R.string.upload_btn_label));
			((Button) view.findViewById(R.id.save_button)).setTextColor(Color.WHITE);

			((Button) view.findViewById(R.id.title_right_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Signs out for this screen only: clears the relog flag and closes the dialog
					// without passing any save attributes.
					SetRelogin(mSelectedServer, false);
					mIsRelog = false;
					EPLog.i("UploadDialog (title_right_button)", "mIsRelog = " + String.valueOf(mIsRelog));		
					dismiss();
				}
			});

			// The view was set as the content, so the dialog's own findViewById finds the save
			// button.
			findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					((FileListUploadBuilder) mListBuilder).setSaveAttribute(newFileName.getText().toString()
							,fileType);

					// With relog set, this refreshes the list so the user can pick the target
					// folder.
					buildElements();

					// back to server screen
					dismiss();
				}
			});
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = false;

			if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_SEARCH)) {
				result = true;
			}

			return result;
		}

		@Override
		public void onBackPressed() {
			// Tells the builder the upload was abandoned, so its upload flag is cleared.
			super.onBackPressed();
			EPLog.e("FolderViewer::UploadDialog", "onBackPressed");
			((FileListUploadBuilder) mListBuilder).resetUploadFlag();

		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only the two radio ids change the type; any other id leaves the last choice.
			switch (checkedId) {
			case R.id.pdf_type:
				fileType = "pdf";
				EPLog.e("FolderViewer", ".."+fileType);
				break;

			case R.id.jpeg_type:
				fileType = "jpeg";
				EPLog.e("FolderViewer", ".."+fileType);
				break;

			default:
				break;
			}
		}
	}
}
