/*
 * Lets the user pick where files handed in by the launching intent should be saved, and forwards
 * them to UploadScreen in the chosen mode. The intent's extras decide whether the local save
 * section is shown and which path list is carried. Each of the three buttons starts UploadScreen
 * with the same path list and a different "for" value. The local memory button first makes sure
 * the media permission is held. A denied-then-granted request comes back through onActivityResult,
 * which finishes the same save.
 */
package epson.server.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;

import epson.common.ExternalFileUtils;
import epson.common.Utils;
import epson.print.ActivityIACommon;
import epson.print.ActivityRequestPermissions;
import epson.print.CommonDefine;
import epson.print.R;
import epson.print.Util.EPLog;
import epson.print.Util.ViewUtils;
import epson.server.utils.Define;

import java.util.ArrayList;

public class StorageServer extends ActivityIACommon implements CommonDefine{

	/**
	 * Stays an empty list unless the intent asks for saving. In that case it is replaced by the
	 * intent's path list, and whichever list it holds is passed on by every button.
	 */
	private ArrayList<String> mScanedFilePath = new ArrayList<>();
	/**
	 * Request code given to the permission request and matched in onActivityResult to resume the
	 * local save.
	 */
	private static final int REQEST_RUNTIMEPERMMISSION = 1;

	/**
	 * Set only in initStorageItem: true when the caller passes FOR_PRINT_LOGGER_CALL_FROM_SCAN,
	 * false otherwise.
	 */
	boolean mScanSaveAction = false;
	public static final String FOR_PRINT_LOGGER_CALL_FROM = "forLoggerCallFrom";
	public static final int FOR_PRINT_LOGGER_CALL_FROM_NO_INFO = 0;
	public static final int FOR_PRINT_LOGGER_CALL_FROM_SCAN = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.choose_storage_server);
        setActionBar(R.string.save_to_title_name, true);
        ViewUtils.setWindowInsets(this);
        initStorageItem();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the permission request is handled. Any result other than RESULT_OK leaves the user
		// on this screen without saving.
		switch(requestCode)
		{
			case REQEST_RUNTIMEPERMMISSION:
				if(resultCode == Activity.RESULT_OK)
				{
					saveLocalMemory();
				}
				break;
		}
	}

	void initStorageItem()
    {
    	Intent intent = getIntent();
    	// A caller that omits the extra gets FOR_PRINT_LOGGER_CALL_FROM_NO_INFO, so
    	// mScanSaveAction ends up false.
    	int forLoggerCallFrom = intent.getIntExtra(FOR_PRINT_LOGGER_CALL_FROM, FOR_PRINT_LOGGER_CALL_FROM_NO_INFO);
		if (forLoggerCallFrom == FOR_PRINT_LOGGER_CALL_FROM_SCAN) {
			mScanSaveAction = true;
		} else {
			mScanSaveAction = false;
		}

		// Defaults to FOR_GETTING_FILE. Only FOR_SAVING_FILE loads the path list and reveals the
		// local save section.
		int toServerFor = intent.getIntExtra(Define.PICK_SERVER_FOR, Define.FOR_GETTING_FILE);

		if(toServerFor == Define.FOR_SAVING_FILE) {
			mScanedFilePath = intent.getStringArrayListExtra(Define.SAVING_FILE_PATH);

			findViewById(R.id.save_to_local_section).setVisibility(View.VISIBLE);
			setTitle(R.string.save_to_title_name);

    	}

    	findViewById(R.id.local_memory).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Where runtime permissions are not supported, the save goes straight ahead.
				if(ActivityRequestPermissions.isRuntimePermissionSupported())
				{
					String[] permission = Utils.getMediaPermission();

					// The same title is used twice, paired with two differently built storage
					// permission messages.
					String title[] = {getString(R.string.permission_dialog_title), getString(R.string.permission_dialog_title)};
					String message[] = {
							ActivityRequestPermissions.DialogParameter.setMessage2(StorageServer.this, getString(R.string.permission_dialog_message_storage))
							,ActivityRequestPermissions.DialogParameter.setMessage3A(StorageServer.this, getString(R.string.permission_dialog_message_storage), getString(R.string.permission_function_storage))};

					final ActivityRequestPermissions.Permission permissionMedia = new ActivityRequestPermissions.Permission(permission[0],title ,message);

					// When the permission is missing, the request runs asynchronously and the save
					// continues only from onActivityResult.
					if( !ActivityRequestPermissions.checkPermission(StorageServer.this, permission) ) {
						ActivityRequestPermissions.requestPermission(StorageServer.this, permissionMedia, REQEST_RUNTIMEPERMMISSION);
					}
					else
					{
						saveLocalMemory();
					}
				}
				else
				{
					saveLocalMemory();
				}
			}
		});

		findViewById(R.id.select_folder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectFolder();
			}
		});
    	    	
    	findViewById(R.id.open_in).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Open-in forwards the list with mode OPEN_IN and does no permission check.
				Intent intent = new Intent();
                intent.putStringArrayListExtra(Define.SAVING_FILE_PATH, mScanedFilePath);
    			intent.putExtra("for", Define.OPEN_IN);
    			intent.setClass(getBaseContext(), UploadScreen.class);
    			startActivity(intent);
			}
		});
    }
    
    /**
     * Shared by the local memory button and the permission result, so both paths start
     * UploadScreen the same way.
     */
    void saveLocalMemory()
    {
    	Intent intent = new Intent();
        intent.putStringArrayListExtra(Define.SAVING_FILE_PATH, mScanedFilePath);
    	intent.putExtra("for", Define.LOCAL);
    	intent.setClass(getBaseContext(), UploadScreen.class);
    	startActivity(intent);
    }

    void selectFolder()
	{
		Intent intent = new Intent();
		intent.putStringArrayListExtra(Define.SAVING_FILE_PATH, mScanedFilePath);
		intent.putExtra("for", Define.SELECT_FOLDER);
		intent.setClass(getBaseContext(), UploadScreen.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	@Override
	public void onBack(OnBackPressedCallback callback) {
		EPLog.i("StorageServer ", "(onBackPressed)");
		// Resets the download directory before the default back handling runs.
		ExternalFileUtils.getInstance(this).initDownloadDir();
		super.onBack(callback);
	}

}
