/*
 * Entry screen for memory card access, offering a write flow and a read flow. On first creation it
 * checks the local storage environment, runs an SMB version check behind a working dialog, and
 * clears stored SMB auth info. Error and SMB dialogs are created and handled by tag through
 * CustomDialogManager. Each button sets mLaunchType (1 write, 2 read) and calls
 * startMemcardStorageCheck. The overridden launchWriterActivity and launchReaderActivity open the
 * photo folder screen and MemcardImageGrid. Reading first requires media permission, and the
 * result of that request returns through onActivityResult.
 */
package com.epson.memcardacc;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import epson.common.Utils;
import com.epson.photopicker.common.ui.CustomDialog;
import com.epson.photopicker.common.ui.CustomDialogManager;
import epson.print.ActivityRequestPermissions;
import epson.print.MyPrinter;
import epson.print.R;
import epson.print.Util.ViewUtils;
import epson.print.activity.AFolderPhoto;
import epson.print.screen.WorkingDialog;

public class MemcardTop extends MemcardTopSuper
    implements CustomDialog.DialogCallback,CustomDialog.ClickListener
{
    // ダイアログのタグ
    private static final String DIALOG_COM_ERROR = "dialog_com_error";
    /**
     * These tags are used to show the dialogs and are matched again in onCreateDialog and
     * onClickDialog.
     */
    private static final String DIALOG_SMB_VERSION = "dialog_smb_version";


    /**
     * Created lazily by onStartProcess and reused if the check starts again.
     */
    WorkingDialog progress;

    /**
     * Request code for the permission request; onActivityResult continues the read flow only for
     * this code.
     */
    private static final int REQEST_RUNTIMEPERMMISSION = 1;

    private CustomDialogManager mCustomDialogManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //拡張ストレージが使えるか確認する。

        mBitmapCache = MemcardBitmapCache.getInstance(this);
        // onCreate does not return after showing the alert, so the rest of the setup still runs
        // while it is up; the Close button finishes the activity.
        if (mBitmapCache == null || !mBitmapCache.checkEnv()) {
            new MemcardTempAlertDialog().showAlertDialog(MemcardTop.this, new MemcardTempAlertDialog.DialogCallback() {
                @Override
                public void onPositiveCallback() {
                    MemcardTop.this.finish();
                }
            });
        }

        mCustomDialogManager = CustomDialogManager.initDialog(this);

        CheckSMBVersionTask.CheckSMBVersionCallback callback = new CheckSMBVersionTask.CheckSMBVersionCallback() {
            @Override
            public void onStartProcess() {
                if (progress == null) {
                    progress = new WorkingDialog(MemcardTop.this);
                }

                if (!progress.isShowing()) {
                    progress.show();
                }
            }

            @Override
            public void onGetSMBVersionProcess(boolean result) {
                // These callbacks dereference progress directly, so they depend on onStartProcess
                // having run first and created it.
                if (progress.isShowing()) {
                    progress.dismiss();
                }

                // A false result shows the SMB setting dialog, which either opens the printer's
                // web page or closes this screen.
                if (!result) {
                    mCustomDialogManager.showDialog(DIALOG_SMB_VERSION);
                }
            }

            @Override
            public void onFailedProcess() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                mCustomDialogManager.showDialog(DIALOG_COM_ERROR);
            }
        };

        // Skipped when the activity is recreated from saved state, so the check is not repeated
        // and the auth info is not cleared again.
        if (savedInstanceState == null) {
            new CheckSMBVersionTask(callback).execute(); // Check SMB version information.
            CifsAccess.clearSmbAuthInfo();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_memcard_top);

        setActionBar(R.string.FunctionName_iPrint_MemoryCard, true);
        /*
         *  上下左右にViewが収まるようにWindowInsetsを設定する
         */
        ViewUtils.setWindowInsets(this);
        // 0 means nothing is being launched; while mLaunchType is non-zero, both copy buttons
        // return early.
        mLaunchType = 0; // 起動種別なし
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful permission result continues to the reader; otherwise mLaunchType stays
        // 0 and the buttons remain usable.
        if(requestCode == REQEST_RUNTIMEPERMMISSION
                && resultCode == RESULT_OK) {
            startReader();
        }
    }

    /**
     * Add photos onto a memcard.
     * @param view Refer to Android button event specifications.
     */
    public void copy_term_to_mem(View view)
    {
        if(mLaunchType != 0) {
            return;
        }

        // Set before the storage check so that a second tap during the check is ignored.
        mLaunchType = 1; // 書き込み
        startMemcardStorageCheck();
    }

    /**
     * Copy the files from a memcard to a mobile terminal.
     * @param view Refer to Android button event specifications.
     */
    public void copy_term_from_mem(View view)
    {
        if(mLaunchType != 0) {
            return;
        }

        // Without runtime permission support, the read flow starts straight away.
        if(ActivityRequestPermissions.isRuntimePermissionSupported()) {
            String[] permissions = Utils.getMediaPermission();
            String dialogTitle = getString(R.string.permission_dialog_title);

            String[] dialogTitleList = {
                    dialogTitle,
                    dialogTitle,
            };
            String[] dialogMessageList = {
                    ActivityRequestPermissions.DialogParameter.setMessage2(this,
                            getString(R.string.permission_dialog_message_storage)),
                    ActivityRequestPermissions.DialogParameter.setMessage3A(this,
                            getString(R.string.permission_dialog_message_storage),
                            getString(R.string.permission_function_storage)),
            };

            // The dialog parameter carries only the first permission, while checkPermission below
            // tests the whole array.
            ActivityRequestPermissions.Permission permissionParameter =
                    new ActivityRequestPermissions.Permission(
                            permissions[0],
                            dialogTitleList,
                            dialogMessageList);

            // Request to permission.
            if(!ActivityRequestPermissions.checkPermission(this,
                    permissions)) {
                // The flow resumes in onActivityResult with REQEST_RUNTIMEPERMMISSION once the
                // request finishes.
                ActivityRequestPermissions.requestPermission(this,
                        permissionParameter,
                        REQEST_RUNTIMEPERMMISSION);
                return;
            }
        }

        startReader();
    }

    void startReader(){
        mLaunchType = 2; // 読み込み
        startMemcardStorageCheck();
    }

    public void back_home_button_clicked(View view) {
        finish();
    }

    @Override
    public void launchWriterActivity(){
        Intent i = new Intent(this, AFolderPhoto.class);
        // Opens the photo folder screen in its non-print mode for the write flow.
        i.putExtra("isForPhotoPrint", false);
        startActivity(i);
    }

    @Override
    protected int getStorageSetType() {
        return 1;
    }

    @Override
    public CustomDialog.Builder onCreateDialog(String actionFrom) {
        // Decide dialogs with DialogID.
        // Case of taking dialogs returns custom dialogs. 
        CustomDialog.Builder builder = null;

        // An unknown tag leaves the builder null.
        switch(actionFrom) {
            case DIALOG_COM_ERROR:
                builder = new CustomDialog.Builder(R.style.TextDialogAppearanceBlack)
                        .setTitle(getString(R.string.memcard_comm_error_title))
                        .setMessage(getString(R.string.memcard_comm_error_message))
                        .setPositiveButton(getString(R.string.str_ok),this)
                        .setCancelable(false)
                        .setNotDefaultButtonStyle(true);
                break;

            case DIALOG_SMB_VERSION:
                builder = new CustomDialog.Builder(R.style.TextDialogAppearanceBlack)
                        .setTitle(null)
                        .setMessage(getString(R.string.str_smb_setting))
                        .setPositiveButton(getString(R.string.str_change_printer_setting),this)
                        .setNegativeButton(getString(R.string.str_cancel),this)
                        .setCancelable(false)
                        .setNotDefaultButtonStyle(true);
                break;
        }

        return builder;
    }

    //Handling of Dialog closure.
    @Override
    public void onClickDialog(String actionFrom, int which) {
        // Decide dialogs with DialogID and DialogButtons.
        // Action to close the Activity from Dialog.

        switch(actionFrom) {
            case DIALOG_COM_ERROR:
                if(which ==  DialogInterface.BUTTON_POSITIVE) {
                    this.finish();
                }
                break;
            case DIALOG_SMB_VERSION:
                // Cancel closes this screen; the positive button opens the printer's settings page
                // instead.
                if(which == DialogInterface.BUTTON_NEGATIVE) {
                    this.finish();
                }else if(which == DialogInterface.BUTTON_POSITIVE) {
                    startSMBWebConfig();
                }
                break;
        }
    }

    private void startSMBWebConfig() {
        // Builds the root web address of the current printer's IP; this screen is then finished
        // after the browser intent is sent.
        String url = "http://" + MyPrinter.getCurPrinter().getIp() + "/";
        Uri uri = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        finish();
    }


    @Override
    public void launchReaderActivity(int storageType) {
        Intent intent = new Intent(MemcardTop.this, MemcardImageGrid.class);
        // This key is the same string as MemcardReadProgress.MEMCARD_STORAGE_TYPE, so the chosen
        // storage type can be passed through to the copy.
        intent.putExtra("memcard_storage_type", storageType);
        startActivity(intent);
    }
}
